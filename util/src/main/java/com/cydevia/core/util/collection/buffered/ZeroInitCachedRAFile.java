/*
 * Serves IRAFile reads and writes from a growable byte array with its own length and position, and
 * copies the whole image to the wrapped file when flushed. The dirty flag is set by every write
 * and length change, so flush skips the copy when nothing changed. Bytes past length are always
 * zero, so a gap left by seeking beyond the end and then writing reads back as zeros.
 */
package com.cydevia.core.util.collection.buffered;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps a newly created (empty) file in memory, so its many small first writes cost no I/O. The
 * image is written through to the wrapped file on flush and close. Once the file grows large,
 * getCached hands the wrapped file back to be used directly.
 */
public class ZeroInitCachedRAFile implements IRAFile {

    @NotNull
    private final IRAFile file;
    @NotNull
    private byte[] data = new byte[0];
    /**
     * The logical size; data.length is only capacity and may be larger.
     */
    private int length;
    private int position;
    private boolean dirty;

    public ZeroInitCachedRAFile(@NotNull IRAFile file) {
        this.file = file;
    }

    /**
     * The wrapped file; flush first, so it holds everything written here.
     */
    @NotNull
    public IRAFile getCached() {
        return file;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public void setLength(long newLength) {
        int len = StorageTypeUtils.toInt(newLength);
        ensureCapacity(len);
        if (len < length) {
            // Zeroing the cut tail keeps every byte past length zero, so growing again later reads
            // zeros, not old data.
            Arrays.fill(data, len, length, (byte) 0);
        }
        length = len;
        dirty = true;
    }

    private void ensureCapacity(int len) {
        if (len > data.length) {
            // Doubling keeps repeated one-byte writes cheap: capacity 4 needing 5 becomes 8.
            data = Arrays.copyOf(data, Math.max(len, data.length * 2));
        }
    }

    @Override
    public void seek(long newPosition) {
        position = StorageTypeUtils.toInt(newPosition);
    }

    private int read() throws IOException {
        if (position >= length) {
            throw new EOFException();
        }
        return data[position++] & 0xff;
    }

    private void write(int v) {
        ensureCapacity(position + 1);
        data[position++] = (byte) v;
        length = Math.max(length, position);
        dirty = true;
    }

    @Override
    public int readInt() throws IOException {
        // Java evaluates the operands left to right, so bytes 01 02 03 04 give 0x01020304, most
        // significant byte first.
        return (read() << 24) | (read() << 16) | (read() << 8) | read();
    }

    @Override
    public void writeInt(int v) {
        write(v >>> 24);
        write(v >>> 16);
        write(v >>> 8);
        write(v);
    }

    @Override
    public long readLong() throws IOException {
        // The mask stops the low int's sign extension from overwriting the high half: a low int of
        // -1 would otherwise make the whole result -1.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    @Override
    public void writeLong(long v) {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    @Override
    public int read(@NotNull byte[] value) {
        if (position >= length) {
            return -1;
        }
        int read = Math.min(length - position, value.length);
        System.arraycopy(data, position, value, 0, read);
        position += read;
        return read;
    }

    @Override
    public void write(@NotNull byte[] value) {
        ensureCapacity(position + value.length);
        System.arraycopy(value, 0, data, position, value.length);
        position += value.length;
        length = Math.max(length, position);
        dirty = true;
    }

    @Override
    @Nullable
    public String readUTF() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeUTF(@Nullable String value) {
        throw new UnsupportedOperationException();
    }

    public void flush() throws IOException {
        if (dirty) {
            file.setLength(length);
            file.seek(0);
            // setLength comes first so the wrapped file shrinks to match, and the copy trims spare
            // capacity. dirty is cleared only after the write returns, so a failed flush is
            // repeated by the next one.
            file.write(Arrays.copyOf(data, length));
            dirty = false;
        }
    }

    @Override
    public void close() throws IOException {
        flush();
        file.close();
    }
}
