/*
 * Stores a list of objects in serialized form, with nulls allowed. Each element's bytes are
 * appended to a byte store, and an index of LongInt pairs records a 64-bit offset and an int
 * length for each element. get, add, set and remove reach the bytes through the index and run the
 * serializer on every access. A long live-byte counter lets check rebuild the list when dead bytes
 * from replaced or removed elements outweigh the live ones. Sleep, wakeup and dispose are
 * forwarded to both stores.
 */
package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.ThrowableUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This list keeps 64bit data offsets in its index
 * and tracks the size of data as a long.
 */
public class ObjectList64 extends AbstractList implements IDisposable {
    
    /**
     * Serialized elements lie back to back here; replaced or removed values leave dead bytes until
     * the list is rebuilt.
     */
    @NotNull
    private final ByteArrayList data;
    /**
     * One LongInt per element (offset and count), or LongInt.MINUS for a null element.
     */
    @NotNull
    private final LongIntList index;
    @NotNull
    private final IObjectSerializer serializer;
    /**
     * Live byte count held in a long; it is a one-element array so getImpl can add to it as an
     * accumulator during check.
     */
    @NotNull
    private final long[] realSizeRef = new long[1];
    
    public ObjectList64() {
        this(0, 0, null, null, null);
    }
    
    public ObjectList64(int initialIndexCapacity, int initialDataCapacity) {
        this(initialIndexCapacity, initialDataCapacity, null, null, null);
    }
    
    public ObjectList64(@Nullable IStorageFactory indexSF, @Nullable IStorageFactory dataSF) {
        this(0, 0, indexSF, dataSF, null);
    }
    
    public ObjectList64(int initialIndexCapacity, int initialDataCapacity,
            @Nullable IStorageFactory indexSF, @Nullable IStorageFactory dataSF,
            @Nullable IObjectSerializer serializer) {
        data = new ByteArrayList(initialDataCapacity, dataSF);
        index = new LongIntList(initialIndexCapacity, indexSF);
        // A null serializer falls back to IObjectSerializer.DEFAULT.
        this.serializer = serializer != null ? serializer : IObjectSerializer.DEFAULT;
    }
    
    @NotNull
    private byte[] ser(@Nullable Object o) {
        try {
            return serializer.serialize(o);
        } catch (Exception e) {
            // Serializer exceptions are turned into unchecked ones so List methods need no throws
            // clause.
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
            // Gives the method a terminating statement, since the compiler treats the helper call
            // as one that may return.
            throw new ThrowableUtils.UnreachableStatementError();
        }
    }
    
    @Nullable
    private Object deser(@NotNull byte[] b) {
        try {
            return serializer.deserialize(b);
        } catch (Exception e) {
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
            throw new ThrowableUtils.UnreachableStatementError();
        }
    }
    
    @Override
    public int size() {
        return index.size();
    }
    
    @Override
    public boolean isEmpty() {
        if (size() == 0) {
            return true;
        }
        return false;
    }
    
    @Override
    @Nullable
    public Object get(int ix) {
        return getImpl(ix, null);
    }
    
    @Nullable
    private Object getImpl(int ix, @Nullable long[] sizeRef) {
        int s = size();
        if (ix >= s || ix < 0)
            throw new IndexOutOfBoundsException("Index: " + ix + ", size: " + s);
        LongInt offlen = index.get(ix);
        // The sentinel is compared with equals, so a null element needs no read of the byte store.
        if (LongInt.MINUS.equals(offlen))
            return null;
        // Only check supplies sizeRef, to add up the live bytes of every element.
        if (sizeRef != null)
            sizeRef[0] += offlen.count;
        byte[] b = data.get(offlen.offset, offlen.count);
        return deser(b);
    }
    
    @Override
    public void add(int ix, @Nullable Object value) {
        int s = size();
        if (ix > s || ix < 0)
            throw new IndexOutOfBoundsException("Index: " + ix + ", size: " + s);
        LongInt offlen = LongInt.MINUS;
        if (value != null) {
            byte[] b = ser(value);
            // The offset is the one returned by data.add for the appended bytes; null values store
            // MINUS and write nothing.
            offlen = new LongInt(data.add(b), b.length);
            realSizeRef[0] += offlen.count;
        }
        index.add(ix, offlen);
    }
    
    @Override
    @Nullable
    public Object set(int ix, @Nullable Object value) {
        return set(ix, value, false);
    }
    
    @Nullable
    public Object set(int ix, @Nullable Object value, boolean noReturn) {
        int s = size();
        if (ix >= s || ix < 0)
            throw new IndexOutOfBoundsException("Index: " + ix + ", size: " + s);
        LongInt offlen = index.get(ix);
        Object oldValue = null;
        int oldValueLength = 0;
        if (!LongInt.MINUS.equals(offlen)) {
            byte[] b = data.get(offlen.offset, offlen.count);
            oldValue = !noReturn ? deser(b) : null;
            oldValueLength = b.length;
        }
        if (value != null) {
            byte[] b = ser(value);
            // A new value no longer than the old one is written over the old offset with its own
            // length; a longer one is appended and the old bytes become dead. For example, old 40
            // bytes and new 50 moves the element to the end of data.
            boolean add = b.length > oldValueLength;
            if (add)
                offlen = new LongInt(data.add(b), b.length);
            else {
                data.set(offlen.offset, b, true);
                offlen = new LongInt(offlen.offset, b.length);
            }
            // Adds the size difference; old 40 and new 10 lowers the live count by 30.
            realSizeRef[0] += offlen.count - oldValueLength;
        } else {
            offlen = LongInt.MINUS;
        }
        index.set(ix, offlen);
        return oldValue;
    }
    
    @Override
    @Nullable
    public Object remove(int ix) {
        return remove(ix, false);
    }
    
    @Nullable
    public Object remove(int ix, boolean noReturn) {
        int s = size();
        if (ix >= s || ix < 0)
            throw new IndexOutOfBoundsException("Index: " + ix + ", size: " + s);
        // Only the index entry goes; the bytes stay in data, and just the live count drops.
        LongInt offlen = index.remove(ix);
        if (LongInt.MINUS.equals(offlen))
            return null;
        realSizeRef[0] -= offlen.count;
        return !noReturn ? deser(data.get(offlen.offset, offlen.count)) : null;
    }
    
    @Override
    public void clear() {
        index.clear();
        data.clear();
        realSizeRef[0] = 0;
    }
    
    public void check() {
        check(true);
    }
    
    private void check(boolean defrag) {
        int s = 0;
        int i = 0;
        try {
            s = size();
            // Reset so the loop below rebuilds the live total from every element's length.
            realSizeRef[0] = 0;
            Object[] content = defrag ? new Object[s] : null;
            for (i = 0; i < s; i++) {
                Object o = getImpl(i, realSizeRef);
                if (content != null)
                    content[i] = o;
            }
            if (content != null)
                maybeDefrag(content);
        } catch (RuntimeException ex) {
            // Wraps any failure with the element index and size at the time it happened.
            throw new IllegalStateException("Error when checking index " + i + 
                    " (size " + s + ")", ex);
        }
    }
    
    private void maybeDefrag(@Nullable Object[] content) {
        // Rebuilds only when data holds more than twice the live bytes; for example, 900 stored
        // against 400 live triggers it, against 450 it does not.
        boolean needsDefrag = data.size() > (realSizeRef[0] << 1);
        if (!needsDefrag)
            return;
        if (content != null)
            defragImpl(content);
        else
            defragImpl(toArray());
    }
    
    public void defrag() {
        defragImpl(toArray());
    }
    
    private void defragImpl(@NotNull Object[] content) {
        // Content is deserialized before this clear; addAll then re-serializes and appends each
        // element in order, so the data holds no gaps.
        clear();
        addAll(Arrays.asList(content));
    }
    
    public void wakeup() throws IOException {
        index.wakeup();
        data.wakeup();
    }
    
    /** Sleep index along with data. */
    public void sleep() {
        index.sleep();
        data.sleep();
    }
    
    public boolean isWokenUp() {
        // Reports the byte store's state only, not the index.
        return data.isWokenUp();
    }
    
    /** Dispose index along with data. */
    @Override
    public void dispose() {
        index.dispose();
        data.dispose();
    }
    
    public void dumpElement(@NotNull OutputStream out, int ix) throws IOException {
        int len = -1;
        byte[] b = null;
        LongInt offlen = index.get(ix);
        if (!LongInt.MINUS.equals(offlen)) {
            b = data.get(offlen.offset, offlen.count);
            len = b.length;
        }
        // length is written low-order byte first
        out.write(len);
        out.write(len >>> 8);
        out.write(len >>> 16);
        out.write(len >>> 24);
        if (b != null)
            out.write(b);
    }
    
}
