/*
 * Runs an external program and copies its standard streams on background threads, so its output
 * and error are drained while it runs. Every public entry point funnels into executeObjects. That
 * method starts the process and starts one copy thread per stream: input only if the caller gives
 * one, output and error always. When asked to wait, it returns the exit status only after joining
 * those threads. Each copy thread closes both of its ends when done, so the caller's input,
 * writers and output streams are closed once a waiting call returns, and copy failures are only
 * logged.
 */
package com.cydevia.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.apache.log4j.Logger;

public class Executor {
    private static final Logger log = Logger.getLogger(Executor.class);

    private Executor() {
    }

    /**
     * Size of each copy buffer, counted in chars in reader mode and in bytes in stream mode; every
     * copy thread allocates its own.
     */
    private static final int BUF_LEN = 100000;

    /**
     * Copies one source to one sink until end of input on its own thread; the constructor used
     * decides the mode, since only that pair of fields is set.
     */
    private static class AsyncCopyClass implements Runnable {
        private Reader r;
        private Writer w;
        private InputStream is;
        private OutputStream os;

        public AsyncCopyClass(Reader r, Writer w) {
            this.r = r;
            this.w = w;
        }

        public AsyncCopyClass(InputStream is, OutputStream os) {
            this.is = is;
            this.os = os;
        }

        public void run() {
            // A null input stream means the Reader/Writer constructor ran, so characters are
            // copied; otherwise raw bytes are copied.
            if (is == null) {
                try {
                    char[] buf = new char[BUF_LEN];
                    int len;
                    while ((len = r.read(buf)) != -1) {
                        w.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    // An error ends the copy and is not rethrown; the finally block still closes
                    // both ends, which on the process side tells the child its input has ended or
                    // releases its pipe.
                    log.error("AsyncCopyClass error", e);
                } finally {
                    try {
                        r.close();
                    } catch (IOException e) {
                    }
                    try {
                        w.close();
                    } catch (IOException ignore) {
                    }
                }
            } else {
                try {
                    byte[] buf = new byte[BUF_LEN];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    log.error("AsyncCopyClass error", e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Feeds the caller's stream into the child's standard input; the copy thread closes the
     * child's input when the caller's stream ends, so the child then sees end of input.
     */
    private static Thread writeInToProc(Process proc, InputStream is) {
        OutputStream os = new BufferedOutputStream(proc.getOutputStream());
        Thread t = new Thread(new AsyncCopyClass(is, os), "Executor.writeInToProc");
        t.start();
        return t;
    }

    private static Thread readOutFromProc(Process proc, Object obj) throws IOException {
        Thread t;
        // A Writer sink receives characters decoded with the platform default charset. Any other
        // object is cast to OutputStream, so a sink of another type fails here on the calling
        // thread with ClassCastException.
        if (obj instanceof Writer) {
            Reader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            Writer w = (Writer) obj;
            t = new Thread(new AsyncCopyClass(r, w), "Executor.readOutFromProc");
        } else {
            InputStream is = new BufferedInputStream(proc.getInputStream());
            OutputStream os = (OutputStream) obj;
            t = new Thread(new AsyncCopyClass(is, os), "Executor.readOutFromProc");
        }
        t.start();
        return t;
    }

    private static Thread readErrFromProc(Process proc, Object obj) throws IOException {
        Thread t;
        if (obj instanceof Writer) {
            Reader r = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            Writer w = (Writer) obj;
            t = new Thread(new AsyncCopyClass(r, w), "Executor.readErrFromProc");
        } else {
            InputStream is = new BufferedInputStream(proc.getErrorStream());
            OutputStream os = (OutputStream) obj;
            t = new Thread(new AsyncCopyClass(is, os), "Executor.readErrFromProc");
        }
        t.start();
        return t;
    }

    private static class NullOutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            // do nothing
        }
    }

    /**
     * Waits for the child and returns its exit status; both writers are closed when this returns.
     */
    public static int execute(String command, String[] args, String[] envp, File dir, Writer outWriter, Writer errWriter) throws IOException {
        return executeObjects(command, args, envp, dir, null, outWriter, errWriter, true);
    }

    /**
     * Starts the child with no input and discarded output, and returns -999 at once without
     * waiting for it or joining the copy threads.
     */
    public static int executeNoWait(String command, String[] args, String[] envp, File dir) throws IOException {
        return executeObjects(command, args, envp, dir, null, null, null, false);
    }

    public static int execute(String command, String[] args, String[] envp, File dir, OutputStream outStream, Writer errWriter) throws IOException {
        return executeObjects(command, args, envp, dir, null, outStream, errWriter, true);
    }

    public static int execute(String command, String[] args, String[] envp, File dir, Writer outWriter, OutputStream errStream) throws IOException {
        return executeObjects(command, args, envp, dir, null, outWriter, errStream, true);
    }

    public static int execute(String command, String[] args, String[] envp, File dir, OutputStream outStream, OutputStream errStream) throws IOException {
        return executeObjects(command, args, envp, dir, null, outStream, errStream, true);
    }

    /**
     * No separate command is given, so args[0] must name the program; envp and dir are null, so
     * the child inherits this process's environment and working directory.
     */
    public static int execute(String[] args, InputStream in, OutputStream out, Writer err) throws IOException {
        return executeObjects(null, args, null, null, in, out, err, true);
    }

    private static int executeObjects(String command, String[] args, String[] envp, File dir, InputStream inStream, Object outObject, Object errObject, boolean doWait) throws IOException {
        // Prepends the command, e.g. command "ls" with args {"-l", "/tmp"} becomes {"ls", "-l",
        // "/tmp"}; args must be non-null on this path.
        if (command != null) {
            String[] nargs = new String[args.length + 1];
            nargs[0] = command;
            System.arraycopy(args, 0, nargs, 1, args.length);
            args = nargs;
        }

        Process proc = null;
        Thread inThread = null;
        Thread outThread = null;
        Thread errThread = null;
        try {
            proc = Runtime.getRuntime().exec(args, envp, dir);
            if (inStream != null) {
                inThread = writeInToProc(proc, inStream);
            } else {
                // without input the child sees the end of its input at once
                proc.getOutputStream().close();
            }
            // A missing sink is replaced by a discarding stream, so the child's output is still
            // read out of the pipe rather than left unread.
            if (outObject == null) {
                outObject = new NullOutputStream();
            }
            if (errObject == null) {
                errObject = new NullOutputStream();
            }
            outThread = readOutFromProc(proc, outObject);
            errThread = readErrFromProc(proc, errObject);

            // -999 is returned whenever the call does not wait or the wait is interrupted.
            int status = -999;
            if (doWait) {
                try {
                    status = proc.waitFor();
                } catch (InterruptedException e) {
                    // the child is stopped and the caller keeps its interrupt
                    proc.destroy();
                    Thread.currentThread().interrupt();
                }
            }
            return status;
        } finally {
            // Joining ensures all output has reached the caller's sinks and they are closed before
            // the call returns; in no-wait mode the threads are left running.
            if (inThread != null && doWait) {
                try {
                    inThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (outThread != null && doWait) {
                try {
                    outThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (errThread != null && doWait) {
                try {
                    errThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // Runs last, after the joins; in no-wait mode the child is never destroyed here and
            // keeps running.
            if (proc != null && doWait) {
                proc.destroy();
            }
        }
    }
}
