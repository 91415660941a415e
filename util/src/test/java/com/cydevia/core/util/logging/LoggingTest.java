/*
 * Checks the logging facade and console redirection. The first test attaches a WriterAppender with
 * the pattern "%p %c %m%n" to the log4j logger "logging.test", then logs through
 * Logger.getLogger("logging", "test") and through java.util.logging with Log4jHandler installed,
 * and compares the captured text. It also checks SimplePrintStreamLogger output. The second test
 * checks ConsoleRedirector capture and per-thread System.out routing by ThreadOutputRedirector.
 */
package com.cydevia.core.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.core.util.ThreadOutputRedirector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LoggingTest {

    @Test
    public void facadeAndJavaLoggingReachLog4j() {
        StringWriter out = new StringWriter();
        // The output shows "logging.test" as the category, so Logger.getLogger("logging", "test")
        // reaches this log4j logger.
        org.apache.log4j.Logger target = org.apache.log4j.Logger.getLogger("logging.test");
        WriterAppender appender = new WriterAppender(new PatternLayout("%p %c %m%n"), out);
        target.addAppender(appender);
        // At WARN, info is off; the level is lowered to DEBUG before the debug call.
        target.setLevel(Level.WARN);
        try {
            Logger logger = Logger.getLogger("logging", "test");
            assertTrue(logger.isWarnEnabled());
            assertFalse(logger.isInfoEnabled());
            logger.info("hidden");
            logger.error("broken", new IllegalStateException("cause"));
            target.setLevel(Level.DEBUG);
            logger.debug("details");

            java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("logging.test");
            // Without parent handlers, records go only through the handler installed below.
            julLogger.setUseParentHandlers(false);
            Log4jHandler.install(julLogger);
            // Installing a second time still leaves one handler.
            Log4jHandler.install(julLogger);
            assertEquals(1, julLogger.getHandlers().length);
            // "{0}" is logged literally with no parameters filled in, and severe comes out as
            // FATAL.
            julLogger.warning("from {0}");
            julLogger.severe("severe");
        } finally {
            // Removes the appender and resets the level so later use of this logger is not changed
            // by the test.
            target.removeAppender(appender);
            target.setLevel(null);
        }
        String log = out.toString();
        // An error logged with an exception is followed by the exception line of its stack trace.
        assertTrue(log, log.startsWith("ERROR logging.test broken\njava.lang.IllegalStateException: cause\n"));
        assertTrue(log, log.endsWith("DEBUG logging.test details\nWARN logging.test from {0}\nFATAL logging.test severe\n"));
        assertFalse(log, log.contains("hidden"));

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Logger simple = new SimplePrintStreamLogger("simple", Logger.WARN, new PrintStream(printed, true));
        simple.warn("careful");
        simple.info("skipped");
        // Expected line: date and time with milliseconds, a bracketed field, the level padded to "
        // WARN", the logger name and the message; info is below WARN and not printed.
        assertTrue(printed.toString(), printed.toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[.*\\]  WARN simple - careful\\R"));
    }

    @Test
    public void consoleOutputIsRedirectedPerThread() throws Exception {
        assertEquals("captured", ConsoleRedirector.redirectOut(() -> System.out.println("captured")));
        // Captured text is trimmed: "to err " comes back as "to err".
        assertEquals("to err", ConsoleRedirector.redirectErr(() -> System.err.print("to err ")));

        ByteArrayOutputStream mine = new ByteArrayOutputStream();
        ByteArrayOutputStream others = new ByteArrayOutputStream();
        ByteArrayOutputStream theirs = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Output of threads with nothing installed goes to the "others" stream, replaced here for
        // the test.
        System.setOut(new PrintStream(others, true));
        try {
            // Installed for the main thread only; the thread started below still prints to
            // "others".
            ThreadOutputRedirector.getInstance().install(mine, null);
            System.out.print("main thread");
            CountDownLatch done = new CountDownLatch(1);
            new Thread(() -> {
                System.out.print("other thread");
                done.countDown();
            }).start();
            done.await();
            // a thread still installed keeps its own target after the main thread uninstalls
            CountDownLatch installed = new CountDownLatch(1);
            CountDownLatch uninstalled = new CountDownLatch(1);
            Thread stillInstalled = new Thread(() -> {
                ThreadOutputRedirector.getInstance().install(theirs, null);
                installed.countDown();
                try {
                    uninstalled.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                System.out.print("still mine");
                ThreadOutputRedirector.getInstance().uninstall();
            });
            stillInstalled.start();
            installed.await();
            // The main thread uninstalls while stillInstalled keeps its own target, and the "
            // after" printed below goes to "others" again.
            ThreadOutputRedirector.getInstance().uninstall();
            uninstalled.countDown();
            stillInstalled.join();
            System.out.print(" after");
        } finally {
            System.setOut(original);
        }
        assertEquals("main thread", mine.toString());
        assertEquals("still mine", theirs.toString());
        assertEquals("other thread after", others.toString());
    }
}
