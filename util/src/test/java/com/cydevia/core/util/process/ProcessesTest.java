/*
 * Tests the process-launching helpers by starting a fresh JVM that runs the nested Child class.
 * Child prints the child.property system property and its first stdin line to stdout, and prints
 * its arguments to stderr. It then exits with the code given as its first argument. Each test
 * compares the exit code and the captured streams. Carriage returns are stripped before comparing,
 * so the expected text holds for either line ending.
 */
package com.cydevia.core.util.process;

import static org.junit.Assert.assertEquals;

import com.cydevia.core.util.Executor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProcessesTest {

    /**
     * The child process: echoes its property, arguments and input, and exits with the code given.
     */
    public static class Child {
        /**
         * args[0] must parse as an int, since it becomes the exit code. readLine returns null when
         * stdin is already at its end, which prints "input=null" instead of blocking.
         */
        public static void main(String[] args) throws Exception {
            System.out.println("property=" + System.getProperty("child.property"));
            System.err.println("args=" + String.join(",", args));
            String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
            System.out.println("input=" + line);
            System.exit(Integer.parseInt(args[0]));
        }
    }

    /**
     * Uses the launcher of the JVM running the tests, so the child runs on the same Java
     * installation.
     */
    private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
    /**
     * Points to the location the test classes were loaded from, given to the child as its class
     * path so it can load Child by name.
     */
    private static final String CLASSES = new File(Child.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();

    @Test
    public void executorFeedsInputAndCollectsOutputAndExitCode() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringWriter err = new StringWriter();
        // The -D option must come before the class name to become a system property. Everything
        // after the class name ("3", "x") reaches Child as its arguments.
        int exit = Executor.execute(new String[] { JAVA, "-Dchild.property=p", "-cp", CLASSES, Child.class.getName(), "3", "x" },
                new ByteArrayInputStream("hello\n".getBytes()), out, err);
        assertEquals(3, exit);
        // Only the property and input lines go to stdout; the arguments line went to stderr and is
        // checked separately.
        assertEquals("property=p\ninput=hello\n", out.toString().replace("\r", ""));
        assertEquals("args=3,x\n", err.toString().replace("\r", ""));
    }

    /**
     * If the child were left waiting on a stdin that never ends, it would hang; the timeout turns
     * that into a failure.
     */
    @Test(timeout = 30000)
    public void aChildGivenNoInputSeesItsEnd() throws Exception {
        // No input is given here, so the child's readLine has to reach the end of stdin for the
        // child to exit with code 4.
        assertEquals(4, ProcessExecutor.execute(JAVA, new String[] { "-cp", CLASSES, Child.class.getName(), "4" }, null, null));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(5, Executor.execute(JAVA, new String[] { "-cp", CLASSES, Child.class.getName(), "5" }, null, null, out, new ByteArrayOutputStream()));
        // Both values print as "null": no -D option was passed, and stdin was empty.
        assertEquals("property=null\ninput=null\n", out.toString().replace("\r", ""));
    }

    @Test
    public void javaRunnerBuildsTheCommandAndWatchesTheOutput() throws Exception {
        JavaRunner runner = new JavaRunner();
        runner.addClassPathEntry(new File(CLASSES));
        runner.setClassName(Child.class.getName());
        runner.setProperty("child.property", "from runner");
        runner.addJVMOption("Xmx64m");
        runner.addArgument("0");
        runner.addArgument("two words");
        final List<String> lines = new ArrayList<>();
        // The output and error callbacks both add to one plain ArrayList, so they are synchronized
        // on the watcher to keep additions from the two streams from racing.
        runner.setWatcher(new ProcessExecutor.ProcessWatcherExtended() {
            @Override
            public synchronized void output(String line) {
                lines.add("out:" + line);
            }

            @Override
            public synchronized void error(String line) {
                lines.add("err:" + line);
            }

            @Override
            public void started(java.io.OutputStream stdin) {
                // started receives the child's stdin. Writing one line and then closing the stream
                // lets Child's readLine return "typed" instead of waiting for more.
                try {
                    stdin.write("typed\n".getBytes());
                    stdin.close();
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(0, runner.run());
        // stdout and stderr lines arrive in no fixed order, so they are sorted by natural String
        // order first: "err:" sorts before "out:", and "input" before "property".
        lines.sort(null);
        // "two words" shows up as a single argument, so the runner must pass an argument
        // containing a space without splitting it.
        assertEquals("[err:args=0,two words, out:input=typed, out:property=from runner]", lines.toString());
    }
}
