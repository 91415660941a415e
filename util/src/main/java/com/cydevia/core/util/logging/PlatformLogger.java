/*
 * Sends log calls to an Eclipse ILog as IStatus entries tagged with the bundle's symbolic name and
 * a fixed code taken at construction. An IStatus message is logged as it is, ignoring the given
 * severity and exception.
 */
package com.cydevia.core.util.logging;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("UnusedDeclaration")
public class PlatformLogger extends Logger {

    private ILog log;

    private String pluginId;

    private int code;

    public PlatformLogger(ILog log, int code) {
        this.log = log;
        this.pluginId = log.getBundle().getSymbolicName();
        this.code = code;
    }

    @Override
    public int getLevel() {
        // Reporting ALL makes every level check true, so no call is filtered here.
        return Logger.ALL;
    }

    @Override
    public void log(int severity, Object message, Throwable exception) {
        IStatus status;
        if (message instanceof IStatus) {
            status = (IStatus) message;
        } else {
            status = new Status(levelToSeverity(severity), pluginId, code, String.valueOf(message), exception);
        }
        log.log(status);
    }

    private int levelToSeverity(int level) {
        switch (level) {
            case Logger.FATAL:
                return IStatus.ERROR;
            case Logger.ERROR:
                return IStatus.ERROR;
            case Logger.WARN:
                return IStatus.WARNING;
            case Logger.INFO:
                return IStatus.INFO;
            // DEBUG, ALL, OFF and unknown values become OK, while FATAL and ERROR both become
            // ERROR.
            default:
                return IStatus.OK;
        }
    }
}
