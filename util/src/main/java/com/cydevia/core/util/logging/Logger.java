/*
 * Defines a logging facade with integer severities from OFF (0) to ALL (6), where a larger number
 * means more verbose. Subclasses supply getLevel and the three-argument log; every other method,
 * including the level checks and per-severity shortcuts, funnels into those two. The static
 * factories build a dotted name from a client object and always return a Log4jLogger.
 */
package com.cydevia.core.util.logging;

@SuppressWarnings("UnusedDeclaration")
public abstract class Logger {

    public final static int OFF = 0;

    public final static int FATAL = 1;

    public final static int ERROR = 2;

    public final static int WARN = 3;

    public final static int INFO = 4;

    public final static int DEBUG = 5;

    public final static int ALL = 6;

    public abstract int getLevel();

    /**
     * A severity is enabled when it is at or below the logger's level, e.g. with level INFO (4) a
     * WARN (3) passes and a DEBUG (5) does not.
     */
    public boolean isEnabledFor(int severity) {
        if (getLevel() >= severity) {
            return true;
        }
        return false;
    }

    public boolean isDebugEnabled() {
        if (getLevel() >= DEBUG) {
            return true;
        }
        return false;
    }

    public boolean isInfoEnabled() {
        if (getLevel() >= INFO) {
            return true;
        }
        return false;
    }

    public boolean isWarnEnabled() {
        if (getLevel() >= WARN) {
            return true;
        }
        return false;
    }

    public boolean isErrorEnabled() {
        if (getLevel() >= ERROR) {
            return true;
        }
        return false;
    }

    public void log(int severity, Object message) {
        log(severity, message, null);
    }

    public abstract void log(int severity, Object message, Throwable exception);

    public void debug(Object message) {
        log(DEBUG, message, null);
    }

    public void debug(Object message, Throwable exception) {
        log(DEBUG, message, exception);
    }

    public void info(Object message) {
        log(INFO, message, null);
    }

    public void info(Object message, Throwable exception) {
        log(INFO, message, exception);
    }

    public void warn(Object message) {
        log(WARN, message, null);
    }

    public void warn(Object message, Throwable exception) {
        log(WARN, message, exception);
    }

    public void error(Object message) {
        log(Logger.ERROR, message, null);
    }

    public void error(Object message, Throwable exception) {
        log(ERROR, message, exception);
    }

    public void fatal(Object message) {
        log(Logger.FATAL, message, null);
    }

    public void fatal(Object message, Throwable exception) {
        log(FATAL, message, exception);
    }

    public static Logger getLogger(Object client) {
        return getLogger(client, null);
    }

    /**
     * A String is used as the name, a Class gives its name, any other object gives its class name,
     * and null gives an empty name. The qualifier is appended after a dot, e.g. (String.class,
     * "io") gives "java.lang.String.io", but with an empty name it stands alone without the dot.
     */
    public static Logger getLogger(Object client, String qualifier) {
        String loggerName;
        if (client instanceof String) {
            loggerName = (String) client;
        } else if (client instanceof Class) {
            loggerName = ((Class) client).getName();
        } else if (client != null) {
            loggerName = client.getClass().getName();
        } else {
            loggerName = "";
        }
        if (qualifier != null) {
            if (loggerName.length() > 0) {
                loggerName = loggerName + ".";
            }
            loggerName = loggerName + qualifier;
        }
        return new Log4jLogger(loggerName);
    }
}
