/*
 * Writes each log call whose severity is at or below the configured level as one text line, with
 * severities up to ERROR (OFF, FATAL, ERROR) sent to the error stream and the rest to the standard
 * one. The line holds a timestamp, the thread name in brackets, a six-character severity label and
 * the logger name, then " - " and the message if one is given; an exception's stack trace follows
 * on the same stream.
 */
package com.cydevia.core.util.logging;

import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("UnusedDeclaration")
public class SimplePrintStreamLogger extends Logger {

    /**
     * Indexed by the severity constants 0 to 6; labels are padded to equal width so names line up
     * in columns.
     */
    private static final String[] severities = new String[] { "[off] ", "FATAL ", "ERROR ", " WARN ", " INFO ", "DEBUG ", "[all] " };

    private static final DateFormat dateFormat = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS "));

    private String name;

    private int level;

    private PrintStream stream;

    private PrintStream errorStream;

    public SimplePrintStreamLogger(String name, int level, PrintStream stream, PrintStream errorStream, boolean duplicateErrors) {
        this.name = name;
        this.level = level;
        this.stream = stream;
        this.errorStream = errorStream;
    }

    public SimplePrintStreamLogger(String name, int level, PrintStream stream) {
        this(name, level, stream, stream, false);
    }

    public SimplePrintStreamLogger(String name, int level, boolean errorsToStandardStream, boolean errorsToErrorStream) {
        // With errorsToErrorStream false, errors go to System.out along with everything else.
        this(name, level, System.out, errorsToErrorStream ? System.err : System.out, errorsToStandardStream && errorsToErrorStream);
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void log(int severity, Object message, Throwable exception) {
        if (severity <= level) {
            PrintStream st = severity <= ERROR ? errorStream : stream;
            String timestamp = dateFormat == null ? "" : dateFormat.format(new Date());
            String threadName = "[" + Thread.currentThread().getName() + "] ";
            // A severity outside 0..6 is labelled with the logger's own level instead.
            String severityLabel = severity >= 0 && severity < severities.length ? severities[severity] : severities[level];
            st.print(timestamp + threadName + severityLabel + name);
            if (message != null) {
                st.print(" - " + String.valueOf(message));
            }
            st.println();
            if (exception != null) {
                exception.printStackTrace(st);
            }
        }
    }

}
