/*
 * Implements the project's integer-level Logger on top of a log4j logger, translating levels both
 * ways. getLevel reports the effective log4j level, which is inherited from ancestors when none is
 * set directly, and log maps the severity to a log4j Level before delegating.
 */
package com.cydevia.core.util.logging;

import org.apache.log4j.Level;

public class Log4jLogger extends Logger {

    private org.apache.log4j.Logger logger;

    public Log4jLogger(String name) {
        logger = org.apache.log4j.Logger.getLogger(name);
    }

    public Log4jLogger(Class clazz) {
        logger = org.apache.log4j.Logger.getLogger(clazz);
    }

    public Log4jLogger() {
        logger = org.apache.log4j.Logger.getRootLogger();
    }

    @Override
    public int getLevel() {
        return Log4jLogger.levelToInt(logger.getEffectiveLevel());
    }

    @Override
    public void log(int severity, Object message, Throwable exception) {
        logger.log(Log4jLogger.intToLevel(severity), message, exception);
    }

    /**
     * Null, DEBUG itself and any log4j level not matched below all fall through to DEBUG, so an
     * unknown level is treated as verbose rather than off.
     */
    private static int levelToInt(Level level) {
        if (level == null) {
            return Logger.DEBUG;
        }
        if (level.equals(Level.OFF)) {
            return Logger.OFF;
        }
        if (level.equals(Level.FATAL)) {
            return Logger.FATAL;
        }
        if (level.equals(Level.ERROR)) {
            return Logger.ERROR;
        }
        if (level.equals(Level.WARN)) {
            return Logger.WARN;
        }
        if (level.equals(Level.INFO)) {
            return Logger.INFO;
        }
        if (level.equals(Level.ALL)) {
            return Logger.ALL;
        }
        return Logger.DEBUG;
        // just in case
    }

    private static Level intToLevel(int level) {
        switch(level) {
            case Logger.OFF:
                return Level.OFF;
            case Logger.FATAL:
                return Level.FATAL;
            case Logger.ERROR:
                return Level.ERROR;
            case Logger.WARN:
                return Level.WARN;
            case Logger.INFO:
                return Level.INFO;
            case Logger.ALL:
                return Level.ALL;
            // DEBUG and any out-of-range value, e.g. 7 or -1, map to log4j DEBUG.
            default:
                return Level.DEBUG;
        }
    }
}
