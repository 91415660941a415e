/*
 * Bridges java.util.logging into log4j: a single shared handler forwards each record to the log4j
 * logger of the same name, with the level mapped to a log4j level and the message built by
 * formatMessage, which fills in the record's parameters. install attaches that handler to a JUL
 * logger in place of all its existing handlers.
 */
package com.cydevia.core.util.logging;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.log4j.Level;

public class Log4jHandler extends Handler {

    public Log4jHandler() {
        setFormatter(new MsgFormatter());
    }

    @Override
    public void close() throws SecurityException {
        // nothing
    }

    @Override
    public void flush() {
        // nothing
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null) {
            return;
        }
        org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(record.getLoggerName());
        Level level = convertFromJavaToLog4j(record.getLevel());
        String msg = getFormatter().formatMessage(record);
        log4j.log(level, msg, record.getThrown());
    }

    private static final class MsgFormatter extends Formatter {

        public MsgFormatter() {
            //nop
        }

        @Override
        public String format(LogRecord record) {
            return null;
        }
    }

    /**
     * Compares JUL integer values by range, e.g. FINE (500) is below INFO (800) and becomes DEBUG,
     * WARNING (900) becomes WARN, and SEVERE (1000) or anything higher becomes FATAL.
     */
    private Level convertFromJavaToLog4j(java.util.logging.Level level) {
        if (level.intValue() < java.util.logging.Level.INFO.intValue()) {
            return Level.DEBUG;
        }
        if (level.intValue() < java.util.logging.Level.WARNING.intValue()) {
            return Level.INFO;
        }
        if (level.intValue() < java.util.logging.Level.SEVERE.intValue()) {
            return Level.WARN;
        }
        return Level.FATAL;
    }

    private static final Handler handler = new Log4jHandler();

    public static Handler getInstance() {
        return handler;
    }

    public static void install(java.util.logging.Logger logger) {
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            // Identity comparison against the shared instance makes a repeated install a no-op
            // that leaves the handler list untouched.
            if (handler.equals(getInstance())) {
                return;
            }
        }
        for (Handler handler : handlers) {
            logger.removeHandler(handler);
        }
        logger.addHandler(getInstance());
    }

    public static void install(String name) {
        install(java.util.logging.Logger.getLogger(name));
    }

    public static void install() {
        // The empty name selects the JUL root logger.
        install("");
    }
}
