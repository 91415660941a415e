/*
 * Adapts one NIO Buffer to IStorage by translating element indices, limits and positions into
 * buffer positions. For the long-int type each element spans unit bytes, so capacity, limit and
 * position are divided or multiplied by unit, and getLongInt/putLongInt use absolute byte offsets.
 * Every other type maps one element to one buffer slot. Typed accessors cast the buffer to one NIO
 * class, so only the accessor that matches the constructed buffer works. Bulk put and slice switch
 * on type to reach the concrete buffer class.
 */
package com.cydevia.core.util.collection.buffered;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps one NIO buffer whose class is selected by type: 0 char, 1 int, 2 long, 4 byte, 5 long-int
 * pairs (a byte buffer of 12-byte elements). An accessor for any other buffer class throws
 * ClassCastException; the String operations are unsupported.
 */
public class BufferedStorage implements IStorage {
    private final int type;
    private final Buffer buffer;
    /**
     * Buffer positions per element: 12 for long-int pairs, otherwise 1.
     */
    private final int unit;

    public BufferedStorage(Buffer buffer, int type) {
        this.buffer = buffer;
        this.type = type;
        // index2bytes(1, type) gives the byte size of one element. Any other type keeps unit at 1,
        // so the divisions and multiplications below leave values unchanged.
        this.unit = type == StorageTypeUtils.TYPE_LONG_INT ? (int) StorageTypeUtils.index2bytes(1, type) : 1;
    }

    public int getInt(long index) {
        return ((IntBuffer) buffer).get(StorageTypeUtils.toInt(index));
    }

    public long getLong(long index) {
        return ((LongBuffer) buffer).get(StorageTypeUtils.toInt(index));
    }

    @Nullable
    public String getString(long index) {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the position and then does a relative bulk get, so the position advances by
     * value.length. The get throws BufferUnderflowException if fewer than value.length bytes
     * remain before the limit.
     */
    public int getBytes(long index, @NotNull byte[] value) {
        buffer.position(StorageTypeUtils.toInt(index));
        ((ByteBuffer) this.buffer).get(value);
        return value.length;
    }

    @NotNull
    public LongInt getLongInt(long index) {
        if (type != StorageTypeUtils.TYPE_LONG_INT) {
            throw new UnsupportedOperationException();
        }
        // Example: index 3 gives offset 36; the long is read from bytes 36 to 43 and the int from
        // bytes 44 to 47. These absolute reads leave the position unchanged.
        int offset = StorageTypeUtils.toInt(index) * unit;
        return new LongInt(((ByteBuffer) buffer).getLong(offset), ((ByteBuffer) buffer).getInt(offset + 8));
    }

    public void putInt(long index, int value) {
        ((IntBuffer) buffer).put(StorageTypeUtils.toInt(index), value);
    }

    public void putLong(long index, long value) {
        ((LongBuffer) buffer).put(StorageTypeUtils.toInt(index), value);
    }

    public void putString(long index, @Nullable String value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Relative bulk put: it starts at index, leaves the position just past the written bytes, and
     * throws BufferOverflowException if the bytes would pass the limit.
     */
    public void putBytes(long index, @Nullable byte[] value) {
        buffer.position(StorageTypeUtils.toInt(index));
        ((ByteBuffer) this.buffer).put(value);
    }

    public void putLongInt(long index, @Nullable LongInt value) {
        if (type != StorageTypeUtils.TYPE_LONG_INT) {
            throw new UnsupportedOperationException();
        }
        // Writes the LongInt offset as a long at offset and its count as an int at offset + 8; a
        // null value fails with NullPointerException.
        int offset = StorageTypeUtils.toInt(index) * unit;
        ((ByteBuffer) buffer).putLong(offset, value.offset).putInt(offset + 8, value.count);
    }

    /**
     * Copies the remaining part of the other buffer (its position up to its limit) into this
     * buffer at this position, advancing both positions. The argument must be a BufferedStorage
     * whose buffer has the same NIO class.
     */
    public void put(@NotNull IStorage storage) {
        Buffer that = ((BufferedStorage) storage).buffer;
        switch (type) {
        case 0:
            ((CharBuffer) buffer).put((CharBuffer) that);
            break;
        case 1:
            ((IntBuffer) buffer).put((IntBuffer) that);
            break;
        case 2:
            ((LongBuffer) buffer).put((LongBuffer) that);
            break;
        case 4:
        case 5:
            ((ByteBuffer) buffer).put((ByteBuffer) that);
            break;
        default:
            throw StorageTypeUtils.createExceptionForUnknownType(type);
        }
    }

    public long getCapacity() {
        // Integer division drops a trailing partial element. For example, a 100-byte buffer with
        // unit 12 reports 8 elements.
        return buffer.capacity() / unit;
    }

    public long getLimit() {
        return buffer.limit() / unit;
    }

    public void setLimit(long limit) {
        buffer.limit(StorageTypeUtils.toInt(limit * unit));
    }

    public long getPosition() {
        return buffer.position() / unit;
    }

    public void setPosition(long position) {
        buffer.position(StorageTypeUtils.toInt(position * unit));
    }

    @NotNull
    public IStorage slice() {
        switch (type) {
        case 0:
            return new BufferedStorage(((CharBuffer)buffer).slice(), type);
        case 1:
            return new BufferedStorage(((IntBuffer)buffer).slice(), type);
        case 2:
            return new BufferedStorage(((LongBuffer)buffer).slice(), type);
        case 4:
        case 5:
            return new BufferedStorage(((ByteBuffer)buffer).slice(), type);
        default:
            throw StorageTypeUtils.createExceptionForUnknownType(type);
        }
    }

    public void rewind() {
        buffer.rewind();
    }

    /**
     * Empties the storage: position and limit go to 0, the contents are not erased.
     */
    public void clear() {
        buffer.clear();
        buffer.limit(0);
    }
}
