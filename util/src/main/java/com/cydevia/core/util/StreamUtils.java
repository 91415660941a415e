package com.cydevia.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class StreamUtils {

    private final static String ENCODING_UTF8 = "UTF-8";
    private final static int BUF_SIZE = 1024;

    private StreamUtils() {
    }

    /**
     * Get contents of stream and close it when finished.
     * 
     * @param in
     *            Stream to suck.
     */
    public static byte[] suckStreamThenClose(final InputStream in) throws IOException {
        return suckStream(in, true);
    }

    /**
     * Get contents of stream and possibly close it when finished. Size of
     * buffer "BUF_SIZE" Bytes.
     * 
     * @param in
     *            Stream to suck.
     * @param close
     *            When <code>true</code> (recommended) stream will be closed
     *            after it's content is read.
     * @return See {@link #suckStream(InputStream, boolean, int)}.
     */
    public static byte[] suckStream(final InputStream in, final boolean close) throws IOException {
        return suckStream(in, close, -1);
    }

    /**
     * Get contents of stream and possibly close it when finished.
     * 
     * @param in Stream to suck.
     * @param close When <code>true</code> (recommended) stream will be closed
     * after it's content is read.
     * @param limit Number of bytes to read. When negative all.
     * 
     * @return Content of stream or part of it.
     */
    public static byte[] suckStream(final InputStream in, final boolean close, final int limit) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[BUF_SIZE];
            // Reads always take whole buffers, so up to BUF_SIZE bytes past limit may be consumed
            // from the stream without being returned.
            int bytesRead = in.read(buf);
            int bytesWritten = 0;
            while (bytesRead != -1) {
                if (limit >= 0) {
                    int remainingSpace = limit - bytesWritten;
                    // Example: with limit 1500, the first 1024 bytes are written in full. On the
                    // next read only 476 remain, those are written, and the loop stops at exactly
                    // 1500 bytes.
                    if (remainingSpace < bytesRead) {
                        out.write(buf, 0, remainingSpace);
                        break;
                    }
                }
                out.write(buf, 0, bytesRead);
                bytesWritten += bytesRead;
                bytesRead = in.read(buf);
            }
        } finally {
            // The stream is closed even when reading throws, as long as close is true.
            if (close) {
                in.close();
            }
        }

        return out.toByteArray();
    }

    /**
     * @param in
     *            source of data to be copied
     * @param out
     *            destination of copied data
     * @throws IOException
     *             standard IOException
     */
    public static void copy(final InputStream in, final OutputStream out) throws IOException {
        // Neither stream is closed here. The caller keeps ownership of both.
        InputStream buffIn = new BufferedInputStream(in);
        OutputStream buffOut = new BufferedOutputStream(out);

        int ch;
        while ((ch = buffIn.read()) != -1) {
            buffOut.write(ch);
        }
        // Without this flush, bytes still held by the buffered wrapper would never reach out.
        buffOut.flush();
    }

    public static void safeClose(final Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ioe) {
                // Close failures are only printed and never propagate to the caller.
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Tests if two streams have equal contents.
     * <code>null</code> is treated differently from zero
     * length input stream. When neither stream is <code>null</code>, both
     * are closed when finished.
     *
     * @param in1 First stream to compare.
     * @param in2 Second stream to compare.
     * @return <code>true</code> if both streams have equal contents.
     * @throws IOException If underlying streams break.
     */
    public static boolean equalStreams(final InputStream in1, final InputStream in2) throws IOException {

        // Two nulls count as equal, but a null and an empty stream do not.
        if (null == in1 && null == in2) {
            return true;
        }
        if (null == in1 || null == in2) {
            return false;
        }
        try {
            byte[] buf1 = new byte[BUF_SIZE];
            byte[] buf2 = new byte[BUF_SIZE];
            int read1;
            int read2;
            // Each buffer is filled as far as its stream allows, so streams that return their
            // bytes in chunks of different sizes are compared on the same byte ranges.
            do {
                read1 = IOUtils.read(in1, buf1);
                read2 = IOUtils.read(in2, buf2);
                if (read1 != read2) {
                    return false;
                }
                if (!Arrays.equals(buf1, buf2)) {
                    return false;
                }
            } while (read1 > 0);
            return true;
        } finally {
            safeClose(in1);
            safeClose(in2);
        }

    }

    /**
     * @param f file or directory to delete
     * @return <code>true</code> if directory and all files were deleted successfully
     */
    public static boolean recursiveDelete(File f) {
        boolean d = true;
        // listFiles() returns null for plain files, so recursion stops there. Children go first
        // because a directory with content cannot be deleted.
        File[] children = f.listFiles();
        if (children != null) {
            for (File element : children) {
                // The non-short-circuit &= keeps deleting after a failure and only records it in
                // the result.
                d &= recursiveDelete(element);
            }
        }
        d &= f.delete();
        return d;
    }

    public static InputStream getStringInputStream(@Nullable String s) {
        // A null string yields an empty stream, and text is always encoded as UTF-8.
        final byte[] bytes = s != null ? s.getBytes(Charset.forName(ENCODING_UTF8)) : new byte[0];
        return new ByteArrayInputStream(bytes);
    }
}
