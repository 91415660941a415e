package com.cydevia.core.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements thread specific output redirection for {@link System#out} 
 * and {@link System#err} streams so minimizing limitation of shared 
 * streams usage in multithreaded application environment.
 *
 */
public final class ThreadOutputRedirector implements IDisposable {
    
    private ThreadOutputRedirector() {
    }
    
    /**
     * Created eagerly; all callers share this one instance and its per-thread state.
     */
    private static ThreadOutputRedirector instance = new ThreadOutputRedirector();
    
    /**
     * @return instance of {@link ThreadOutputRedirector}
     */
    public static ThreadOutputRedirector getInstance() {
        return instance;
    }
    
    /*
     * (non-Javadoc)
     * @see com.cydevia.core.util.IDisposable#dispose()
     */
    public void dispose() {
        uninstall();
    }
    
    /**
     * The returned stream looks up the calling thread's replacement on every write and flush. This
     * lets one shared System.out or System.err send each thread's output to its own target;
     * threads without a replacement write to the given stream.
     */
    OutputStream createOutputStreamForRedirection(
            final PrintStream stream, final boolean errorStream) {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        return new OutputStream() {

            public void write(int b) throws IOException {
                OutputStream os = getOutputStream(errorStream, stream);
                os.write(b);
            }

            public void write(byte[] b) throws IOException {
                OutputStream os = getOutputStream(errorStream, stream);
                os.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                OutputStream os = getOutputStream(errorStream, stream);
                os.write(b, off, len);
            }

            public void flush() throws IOException {
                OutputStream os = getOutputStream(errorStream, stream);
                os.flush();
            }
        };
    }
    
    /**
     * Keeps the stream it replaced so destroyStreams can put it back; the instanceof checks on
     * System.out and System.err rely on this type to avoid wrapping twice.
     */
    private final class StreamRedirector extends PrintStream {
        private final PrintStream stream;
        private final boolean errorStream;

        public StreamRedirector(PrintStream stream, boolean errorStream) {
            super(createOutputStreamForRedirection(stream, errorStream));
            this.stream = stream;
            this.errorStream = errorStream;
        }
        
        public PrintStream getStream() {
            return stream;
        }

        public boolean isErrorStream() {
            return errorStream;
        }
        
    }

    private ThreadLocal threadOutputStream = new ThreadLocal();
    private ThreadLocal threadErrorStream = new ThreadLocal();
    /**
     * Threads that have installed and not yet uninstalled; the original streams come back only
     * when the last of them uninstalls.
     */
    private final Set<Thread> installedThreads = new HashSet<>();

    /**
     * Yields the thread's replacement, or defaultStream when the thread never called install,
     * passed null for that stream, or has called uninstall.
     */
    OutputStream getOutputStream(boolean errorStream,
            OutputStream defaultStream) {
        if (defaultStream == null) {
            throw new IllegalArgumentException("defaultStream is null");
        }
        OutputStream ret = (OutputStream) (errorStream ? threadErrorStream.get()
                : threadOutputStream.get());
        if (ret == null) {
            ret = defaultStream;
        }
        return ret;
    }

    /**
     * @param outputStream
     *            thread specific replacement output stream
     * @param errorStream
     *            thread specific replacement error stream
     */
    public void install(OutputStream outputStream, OutputStream errorStream) {
        // These settings affect only the calling thread, but System.out and System.err are
        // replaced for every thread.
        threadOutputStream.set(outputStream);
        threadErrorStream.set(errorStream);

        // Replace System.out and System.err with redirectors,
        // unless redirectors are already installed
        installStreams();
    }

    /**
     * Flushes the redirecting {@link System#out} and {@link System#err},
     * restores the original streams once no other thread has its replacements
     * installed, and removes the replacement streams of the calling thread.
     */
    public void uninstall() {
        // flush and restore the original System.err and System.out
        destroyStreams();
        threadOutputStream.remove();
        threadErrorStream.remove();
    }

    /**
     * Synchronized with destroyStreams so the check and replace of each stream cannot interleave
     * with another thread's install or uninstall.
     */
    private synchronized void installStreams() {
        installedThreads.add(Thread.currentThread());
        if (!(System.out instanceof StreamRedirector)) {
            System.setOut(new StreamRedirector(System.out, false));
        }

        if (!(System.err instanceof StreamRedirector)) {
            System.setErr(new StreamRedirector(System.err, true));
        }

    }

    /**
     * Flushing before restoring pushes pending output through the redirector while it is still in
     * place.
     */
    private synchronized void destroyStreams() {
        installedThreads.remove(Thread.currentThread());
        if (!installedThreads.isEmpty()) {
            return;
        }
        if (System.out instanceof StreamRedirector) {
            StreamRedirector redir = (StreamRedirector)System.out;
            redir.flush();
            System.setOut(redir.getStream());
        }
        if (System.err instanceof StreamRedirector) {
            StreamRedirector redir = (StreamRedirector)System.err;
            redir.flush();
            System.setErr(redir.getStream());
        }
    }
}
