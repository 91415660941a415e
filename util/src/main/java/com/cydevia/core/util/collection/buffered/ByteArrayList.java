/*
 * Keeps a growable byte sequence in an IStorage obtained from a factory, using the storage limit
 * as the current size. Each read or write locks on the factory and fetches the current storage
 * from it again, because ensureCapacity may have the factory allocate a new one. Without a factory
 * argument, a memory factory of type 4 (bytes) is used. Insertion shifts the tail right with a
 * slice and a bulk put, then writes the new bytes into the gap. The lifecycle methods are passed
 * straight to the factory without locking.
 */
package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.IDisposable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ByteArrayList implements IDisposable {
	
	@NotNull
    private final IStorageFactory storageFactory;

    public ByteArrayList() {
        this(0, null);
    }

    public ByteArrayList(long initialCapacity) {
        this(initialCapacity, null);
    }

    public ByteArrayList(@Nullable IStorageFactory storageFactory) {
        this(0, storageFactory);
    }

    public ByteArrayList(long initialCapacity, @Nullable IStorageFactory storageFactory) {
        if (storageFactory == null) {
            // byte storage type
            storageFactory = new MemoryBufferedStorageFactory(4);
        }
        
        this.storageFactory = storageFactory;
        
		try {
			// Negative initial capacities are clamped to 0. The returned storage is ignored here
			// because later calls read it back through getData.
			storageFactory.allocate(Math.max(initialCapacity, 0), -1);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
    }
    
    @NotNull
    private IStorage ensureCapacity(long minCapacity) {
    	IStorage data = storageFactory.getData();
        // Grows to exactly the requested capacity with no headroom. For example, adding 5 bytes to
        // a full 10-byte storage requests 15.
        if (minCapacity > data.getCapacity()) {
    		try {
				data = storageFactory.allocate(minCapacity, minCapacity);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
        }

        return data;
    }

    public long size() {
    	// The lock is reentrant, so methods that already hold it can call size() freely.
    	synchronized (storageFactory) {
            return storageFactory.getData().getLimit();
		}
    }

    public boolean isEmpty() {
        if (size() == 0) {
            return true;
        }

        return false;
    }

    @NotNull
    public byte[] get(long ix, int length) {
    	synchronized (storageFactory) {
	        long s = size();
	        if (ix > s || ix < 0) {
	            throw new IndexOutOfBoundsException("Index: " + ix + ", size: " + s);
	        }
	
	        IStorage data = storageFactory.getData();
	        byte[] value = new byte[length];
	        data.getBytes(ix, value);
	        return value;
    	}
    }
    
    @Nullable
    public String getString(long ix) {
    	synchronized (storageFactory) {
	        long s = size();
	        if (ix > s || ix < 0) {
	            throw new IndexOutOfBoundsException("Index: " + ix + ", size: " + s);
	        }
	        
			IStorage data = storageFactory.getData();
			return data.getString(ix);
    	}
    }

    public long add(@NotNull byte[] value) {
    	synchronized (storageFactory) {
	        // Holding the lock across size() and the insert keeps the returned index equal to
	        // where the bytes were written.
	        long ix = size();
	        add(ix, value);
	        return ix;
    	}
    }

    public void add(long ix, @NotNull byte[] value) {
    	synchronized (storageFactory) {
	        long s = size();
	        if (ix > s || ix < 0) {
	            throw new IndexOutOfBoundsException("Index: " + ix + ", size: " + s);
	        }
	        
	        int len = value.length;
	        IStorage data = ensureCapacity(s + len);
	        data.setLimit(s + len);
	        
	        // Trace with size 10, ix 4 and len 3: the limit becomes 13, the slice covers bytes 4
	        // to 12, and trimming its limit by 3 leaves the old bytes 4 to 9. Those bytes are
	        // copied to 7 to 12, and the new bytes then go into 4 to 6.
	        data.setPosition(ix);
	        IStorage tmp = data.slice();
	        tmp.setLimit(tmp.getLimit() - len);
	        data.setPosition(ix + len);
	        data.put(tmp);
	        
	        data.putBytes(ix, value);
	        data.setLimit(s + len);
    	}
    }

    @Nullable
    public byte[] set(long ix, @NotNull byte[] value, boolean noReturn) {
    	synchronized (storageFactory) {
	        long s = size();
	        int len = value.length;
	        // The whole range must lie inside the current size. With size 10, ix 8 and len 3, 8 +
	        // 3 - 1 = 10 is not below 10, so the call throws.
	        if (ix + len - 1 >= s || ix < 0) {
	            throw new IndexOutOfBoundsException("Index: " + ix + ", size: " + s + ", length: " + len);
	        }
	        IStorage data = storageFactory.getData();
	        byte[] old = null;
	        // When noReturn is true, the old bytes are not copied out and the method returns null.
	        if (!noReturn) {
	        	old = new byte[len];
	        	data.getBytes(ix, old);
	        }
	        data.putBytes(ix, value);
	        return old;
    	}
    }
	
	public void clear() {
		synchronized (storageFactory) {
			IStorage is = storageFactory.getData();
			// Sets the limit to 0, so size() becomes 0 while the stored bytes remain in place.
			is.clear();
		}
	}

	public void wakeup() throws IOException {
		storageFactory.wakeup();
	}

	public void sleep() {
		storageFactory.sleep();
	}
	
	public boolean isWokenUp() {
		return storageFactory.isWokenUp();
	}

	public void dispose() {
		storageFactory.dispose();
	}
}
