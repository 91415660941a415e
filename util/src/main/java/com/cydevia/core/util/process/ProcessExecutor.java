package com.cydevia.core.util.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Basic CLI program execution API with better control over streams and watcher callbacks.
 */
public class ProcessExecutor {

    private static final int BUFFER_SIZE = 1024;

    /** Callback interface for process calls. */
    public interface IProcessWatcher {
        /** The arguments with which the process is going to be started. */
        void arguments(String cmd, String[] args, String[] envp, File dir);

        /** A line of output from the process is being read. */
        void output(String line);

        /** A line of error output from the process is being read. */
        void error(String line);

    }

    /** No-op implementation of IProcessWatcher that also receives a notification when the process is started. */
    public static class ProcessWatcherExtended implements IProcessWatcher {

        public void arguments(String cmd, String[] args, String[] envp, File dir) {
            // do nothing
        }

        public void output(String line) {
            // do nothing
        }

        public void error(String line) {
            // do nothing
        }

        /**
         * Notification that the process is started and its stdin, to be used with watcher. This
         * default closes stdin, so a child that reads it sees the end of its input.
         */
        public void started(@NotNull OutputStream outputStream) {
            try {
                outputStream.close();
            } catch (IOException e) {
                // the child has ended already
            }
        }
    }

    /**
     * Shared, stateless default used when no watcher is given.
     */
    private static IProcessWatcher NULL_WATCHER = new ProcessWatcherExtended();

    /** Executes a given command and waits for it's output to finish. */
    public static int execute(String cmd, String[] args, String[] envp, File dir) throws IOException {
        return execute(cmd, args, envp, dir, null);
    }

    /** Executes a given command and waits for it's output to finish. */
    public static int execute(String cmd, String[] args, String[] envp, File dir, IProcessWatcher watcher) throws IOException {
        // Returned when waitFor is interrupted.
        int status = -999;
        if (cmd == null) {
            throw new NullPointerException("Command not set");
        }
        if (watcher == null) {
            watcher = NULL_WATCHER;
        }

        // The command becomes the first element, followed by args: "ls" with ["-l"] gives ["ls",
        // "-l"]. args must not be null.
        String[] argsAll = new String[args.length + 1];
        argsAll[0] = cmd;
        System.arraycopy(args, 0, argsAll, 1, args.length);
        Process proc = null;

        Thread outThread = null;
        Thread errThread = null;
        try {
            // The watcher is told before the start, so it also sees a call whose exec then throws.
            watcher.arguments(cmd, args, envp, dir);
            proc = Runtime.getRuntime().exec(argsAll, envp, dir);

            // Both streams are drained on their own threads so the child never blocks on a full
            // pipe. The extended watcher gets stdin only after that.
            outThread = readFrom(proc.getInputStream(), watcher, false);
            errThread = readFrom(proc.getErrorStream(), watcher, true);
            if (watcher instanceof ProcessWatcherExtended) {
                ProcessWatcherExtended extendedWatcher = (ProcessWatcherExtended) watcher;
                extendedWatcher.started(proc.getOutputStream());
            } else {
                // nobody writes to a plain watcher's child, so it sees the end of its input
                proc.getOutputStream().close();
            }
            // wait for the process to terminate
            try {
                status = proc.waitFor();
            } catch (InterruptedException ex) {
                // interrupted while waiting, status stays -999; the child is stopped and the
                // caller keeps its interrupt
                proc.destroy();
                Thread.currentThread().interrupt();
            }
            return status;
        } finally {

            // wait for output to be read completely
            if (outThread != null) {
                // Joining before return makes sure every output line reached the watcher. The
                // threads are null when exec itself failed.
                try {
                    outThread.join();
                } catch (InterruptedException ex) {
                    // the caller keeps its interrupt
                    Thread.currentThread().interrupt();
                }
            }

            // wait for error to be read completely
            if (errThread != null) {
                try {
                    errThread.join();
                } catch (InterruptedException ex) {
                    // the caller keeps its interrupt
                    Thread.currentThread().interrupt();
                }
            }

            if (proc != null) {
                // Destroyed only after both readers have finished.
                proc.destroy();
            }
        }
    }

    /**
     * Callbacks run on the two reader threads concurrently, so a watcher must tolerate calls from
     * both. Lines are decoded with the platform default charset and lose their terminators.
     */
    private static Thread readFrom(final InputStream is, final IProcessWatcher watcher, final boolean error) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(is), BUFFER_SIZE);
                try {
                    String s = in.readLine();
                    while (s != null) {
                        if (error) {
                            watcher.error(s);
                        } else {
                            watcher.output(s);
                        }
                        s = in.readLine();
                    }
                } catch (IOException ex) {
                    // stop reading on I/O error
                } finally {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        // nothing we can do ...
                    }
                }
            }
        });
        thread.start();
        return thread;
    }
}
