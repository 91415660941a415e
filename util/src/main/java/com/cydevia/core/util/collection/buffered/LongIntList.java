package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.IDisposable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A list of LongInt (long offset, int count) kept together for better cpu caching,
 * because all data goes often together, that can be buffered out on outside storage (e.g. disk).
 * Stores the data in an IStorageFactory.
 * 
 */
public class LongIntList implements IDisposable {

	/**
	 * Holds the data and is also the lock for all list operations.
	 */
	@NotNull
	private final IStorageFactory storageFactory;

	public LongIntList() {
		this(0, null);
	}
	
	public LongIntList(int initialCapacity) {
		this(initialCapacity, null);
	}
	
	public LongIntList(@Nullable IStorageFactory storageFactory) {
		this(0, storageFactory);
	}
	
	public LongIntList(int initialCapacity, @Nullable IStorageFactory storageFactory) {
		if (storageFactory == null) {	// should be done in configuration but is as default more useful
			// A null factory is replaced by a default in-memory one.
			storageFactory = new MemoryBufferedStorageFactory(5);
		}
		this.storageFactory = storageFactory;
		try {
			// A negative initial capacity is clamped to 0.
			storageFactory.allocate(Math.max(initialCapacity,0), -1);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}


	/**
	 * Ensure that the capacity of the data is big
	 * enough for the specified number of values.
	 * If a new storage is needed it is allocated with the requested
	 * number of values as capacity and limit.
	 */
	@NotNull
	private IStorage ensureCapacity(int minCapacity) {
		// Callers hold the lock. It grows exactly to minCapacity, so each add beyond the capacity
		// allocates again.
		IStorage data = storageFactory.getData();
		if (minCapacity > data.getCapacity()) {
			try {
				data = storageFactory.allocate(minCapacity, minCapacity);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}
		return data;
	}

	public int size() {
		synchronized (storageFactory) {
			return StorageTypeUtils.toInt(storageFactory.getData().getLimit());
		}
	}

	public boolean isEmpty() {
		if (size() == 0) {
			return true;
		}
		return false;
	}

	@NotNull
	public LongInt get(int ix) {
		synchronized (storageFactory) {
			int s = size();
			if ((ix >= s) || (ix < 0)) {
				throw new IndexOutOfBoundsException("Index: "+ix+", size: "+s);
			}
			return storageFactory.getData().getLongInt(ix);
		}
	}

	public int add(@NotNull LongInt value) {
		synchronized (storageFactory) {
			// There is no sort order here; add always appends.
			int ix = size();
			add(ix, value);
			return ix;
		}
	}

	public void add(int ix, @NotNull LongInt value) {
		synchronized (storageFactory) {
			int s = size();
			if ((ix > s) || (ix < 0)) {
				throw new IndexOutOfBoundsException("Index: "+ix+", size: "+s);
			}

			// copy whats next
			IStorage data = ensureCapacity(s + 1);
			// Raising the limit first lets the slice reach the new last slot. Trimming it by one
			// copies the s-ix old entries one step right, e.g. s=2, ix=0 moves entries 0..1 to
			// 1..2. The value is written only after this shift.
			data.setLimit(s + 1);
			data.setPosition(ix);
			IStorage tmp = data.slice();
			tmp.setLimit(tmp.getLimit() - 1);
			data.setPosition(ix + 1);
			data.put(tmp);
	
			// set value
			data.putLongInt(ix, value);
			data.setLimit(s + 1);
		}
	}

	@NotNull
	public LongInt set(int ix, @NotNull LongInt value) {
		synchronized (storageFactory) {
			int s = size();
			if ((ix >= s) || (ix < 0)) {
				throw new IndexOutOfBoundsException("Index: "+ix+", size: "+s);
			}

			IStorage data = storageFactory.getData();
			LongInt oldValue = data.getLongInt(ix);
			data.putLongInt(ix, value);
	
			return oldValue;
		}
	}

	@NotNull
	public LongInt remove(int ix) {
		synchronized (storageFactory) {
			int s = size();
			if ((ix >= s) || (ix < 0)) {
				throw new IndexOutOfBoundsException("Index: "+ix+", size: "+s);
			}

			IStorage data = storageFactory.getData();
			LongInt oldValue = data.getLongInt(ix);

			// Shifts the tail left by one; removing the last entry moves nothing.
			int numMoved = s - ix - 1;
			if (numMoved > 0) {
				data.setPosition(ix + 1);
				IStorage tmp = data.slice();
				data.setPosition(ix);
				data.put(tmp);
			}
			s--;
			// Blanked before the limit shrinks, while index s is still inside the limit.
			data.putLongInt(s, LongInt.ZERO);		// reset value
			data.setLimit(s);
	
			return oldValue;
		}
	}

	public void clear() {
		synchronized (storageFactory) {
			IStorage data = storageFactory.getData();
			data.clear();
		}
	}

	/**
	 * If this list is backed by a file this can help to check that every data can be read correctly from the storage.
	 */
	public void check() {
		synchronized (storageFactory) {
			int i = 0;
			int s = 0;
			try {
				s = size();
				for (; i < s; i++) {
					get(i);
				}
			}
			catch (RuntimeException ex) {
				throw new IllegalStateException("Error when checking index " + i + " (size " + s + ")", ex);
			}
		}
	}

	public void wakeup() throws IOException {
		storageFactory.wakeup();
	}
	
	public void sleep() {
		storageFactory.sleep();
	}
	
	@Override
	public void dispose() {
		// Disposes the factory even when the caller supplied it.
		storageFactory.dispose();
	}

}
