/*
 * Records the startup status both in memory and in a one-line file, and lets threads block until
 * startup is reported as successful. One shared instance guards its state with its own monitor.
 * setStatus stores the text, wakes any waiting threads and overwrites the file, while
 * waitUntilStartedOk waits until the stored text equals the started-OK constant.
 */
package com.cydevia.core.boot;

import com.cydevia.core.util.logging.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.eclipse.core.runtime.Platform;

public class StatusFile {
    public static final String PROPERTY_NAME = "com.cydevia.core.boot.status.location";
    public static final String FILE_NAME = ".status";
    /**
     * Computed once when the class loads. The system property wins; otherwise the file sits beside
     * the platform log file, and later property changes have no effect.
     */
    public static final String FILE_WITH_PATH = System.getProperty(PROPERTY_NAME, Platform.getLogFileLocation().removeLastSegments(1).append(FILE_NAME).toString());
    public static final String STATUS_STARTED_OK = "Started OK";

    private static final Logger log = Logger.getLogger(StatusFile.class);
    private static final StatusFile theInstance = new StatusFile();

    public static StatusFile getInstance() {
        return theInstance;
    }

    private String lastStatus = null;

    public synchronized void setStatus(String statusText) {
        lastStatus = statusText;
        // Waiting threads resume only after this synchronized method returns, so they see the file
        // write already finished.
        this.notifyAll();
        Writer w = null;
        try {
            File f = new File(FILE_WITH_PATH).getAbsoluteFile();
            // Missing parent directories are created, and FileWriter with append false truncates,
            // so the file holds only the latest status.
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            w = new FileWriter(f, false);
            w.write(statusText + "\n");
        } catch (IOException e) {
            // Failure is only logged; the in-memory status and the waiter wakeup have already
            // happened.
            log.error("Unable to write status file, status = " + statusText + ", location = " + FILE_WITH_PATH, e);
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public synchronized String getStatus() {
        return lastStatus;
    }

    public synchronized void waitUntilStartedOk() {
        // The loop rechecks after every wakeup, since any status change notifies and only the
        // exact Started OK text ends the wait. An interrupt aborts the wait with a
        // RuntimeException.
        while (!STATUS_STARTED_OK.equals(lastStatus)) {
            try {
                this.wait();
            } catch (InterruptedException ie) {
                throw new RuntimeException(ie);
            }
        }
    }

}
