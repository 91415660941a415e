/*
 * Stores a list of arbitrary objects in serialized form, with nulls allowed: each element's bytes
 * are appended to a byte store, and a parallel index of longs records where they are. get, add,
 * set and remove go through the index to reach the bytes and run the serializer on each access.
 * realSizeRef counts only the bytes still referenced, so space left by replaced or removed
 * elements can be detected. check and defrag reclaim that space by rebuilding both stores. The
 * sleep, wakeup and dispose calls pass through to the index and the byte store.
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

public class ObjectList extends AbstractList implements IDisposable {
    
    /**
     * Holds the serialized elements back to back; bytes of removed or outgrown values stay here
     * until the list is rebuilt.
     */
    @NotNull
    private final ByteArrayList data;
    /**
     * One entry per element: the byte offset in the high 32 bits and the byte length in the low 32
     * bits, or -1 for a null element.
     */
    @NotNull
    private final LongList index;
    @NotNull
    private final IObjectSerializer serializer;
    /**
     * Number of live bytes in data; it is a one-element array so getImpl can add to it as an
     * accumulator during check.
     */
    @NotNull
    private final int[] realSizeRef = new int[1];
    
    public ObjectList() {
        this(0, 0, null, null, null);
    }
    
    public ObjectList(int initialIndexCapacity, int initialDataCapacity) {
        this(initialIndexCapacity, initialDataCapacity, null, null, null);
    }
    
    public ObjectList(@Nullable IStorageFactory indexSF, @Nullable IStorageFactory dataSF) {
        this(0, 0, indexSF, dataSF, null);
    }
    
    public ObjectList(int initialIndexCapacity, int initialDataCapacity,
            @Nullable IStorageFactory indexSF, @Nullable IStorageFactory dataSF,
            @Nullable IObjectSerializer serializer) {
        data = new ByteArrayList(initialDataCapacity, dataSF);
        index = new LongList(initialIndexCapacity, indexSF);
        // A null serializer falls back to IObjectSerializer.DEFAULT.
        this.serializer = serializer != null ? serializer : IObjectSerializer.DEFAULT;
    }
    
    @NotNull
    private byte[] ser(@Nullable Object o) {
        try {
            return serializer.serialize(o);
        } catch (Exception e) {
            // Serializer exceptions leave this method unchecked, so List methods need no throws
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
    private Object getImpl(int ix, @Nullable int[] sizeRef) {
        int s = size();
        if (ix >= s || ix < 0)
            throw new IndexOutOfBoundsException("Index: " + ix + ", size: " + s);
        long ind = index.get(ix);
        if (ind == -1)
            return null;
        // Decodes the packed entry; for example, (100L << 32) | 20 gives offset 100 and count 20.
        int offset = (int)(ind >> 32);
        int count = (int)ind;
        // Only check passes a sizeRef, to total the live bytes while it reads every element.
        if (sizeRef != null)
            sizeRef[0] += count;
        byte[] b = data.get(offset, count);
        return deser(b);
    }
    
    @Override
    public void add(int ix, @Nullable Object value) {
        int s = size();
        if (ix > s || ix < 0)
            throw new IndexOutOfBoundsException("Index: " + ix + ", size: " + s);
        long ind = -1;
        if (value != null) {
            byte[] b = ser(value);
            // Packs the current end of data (where the new bytes will land) with their length;
            // null values store -1 and write no bytes.
            ind = data.size() << 32 | b.length;
            data.add(b);
            realSizeRef[0] += b.length;
        }
        index.add(ix, ind);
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
        long ind = index.get(ix);
        Object oldValue = null;
        int oldValueLength = 0;
        int offset = 0;
        if (ind != -1) {
            offset = (int)(ind >> 32);
            int count = (int)ind;
            byte[] b = data.get(offset, count);
            oldValue = !noReturn ? deser(b) : null;
            oldValueLength = b.length;
        }
        ind = -1;
        if (value != null) {
            byte[] b = ser(value);
            // A value no longer than the old one overwrites the old slot; a longer one is
            // appended, leaving the old bytes dead. For example, old 30 bytes and new 12 reuses
            // the offset with length 12.
            boolean add = b.length > oldValueLength;
            if (add)
                offset = (int)data.add(b);
            else
                data.set(offset, b, true);
            // Adjusts the live byte count by the growth or shrink of this element.
            realSizeRef[0] += b.length - oldValueLength;
            ind = ((long)offset) << 32 | b.length;
        }
        index.set(ix, ind);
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
        // Only the index entry is dropped; the bytes stay in data, and only the live count
        // shrinks.
        long ind = index.remove(ix);
        if (ind == -1)
            return null;
        int offset = (int)(ind >> 32);
        int count = (int)ind;
        realSizeRef[0] -= count;
        return !noReturn ? deser(data.get(offset, count)) : null;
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
            // Recomputed from scratch by adding up the length of every non-null element.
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
            // Any failure while reading or deserializing is reported with the element index where
            // it happened.
            throw new IllegalStateException("Error when checking index " + i + 
                    " (size " + s + ")", ex);
        }
    }
    
    private void maybeDefrag(@Nullable Object[] content) {
        // Rebuilds once data holds more than twice the live bytes; for example, 1000 stored bytes
        // against 400 live triggers it, against 500 it does not.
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
        // Content must already be deserialized before this clear; addAll then re-serializes each
        // element and appends it in order, so the data holds no gaps.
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
    
    /**
     * Reports the state of the byte store only, not the index.
     */
    public boolean isWokenUp() {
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
        long ind = index.get(ix);
        if (ind > -1) {
            int offset = (int)(ind >> 32);
            int count = (int)ind;
            b = data.get(offset, count);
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
