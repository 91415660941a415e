package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.IDisposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A list of longs that can be buffered out on outside storage (e.g. disk).
 * Stores the data in an IStorageFactory.
 * 
 */
public class LongList implements IDisposable {

	// to improve search performance: indicates that the data is sorted in descending (TRUE) 
	// or ascending (FALSE) order or not sorted (NULL)
	private Boolean sorted = null;
	/**
	 * Holds the data and is also the lock for all list operations.
	 */
	@NotNull
	private final IStorageFactory storageFactory;

	public LongList() {
		this(0, null);
	}
	
	public LongList(int initialCapacity) {
		this(initialCapacity, null);
	}
	
	public LongList(@Nullable IStorageFactory storageFactory) {
		this(0, storageFactory);
	}
	
	public LongList(int initialCapacity, @Nullable IStorageFactory storageFactory) {
		if (storageFactory == null) {	// should be done in configuration but is as default more useful
			// A null factory is replaced by a default in-memory one.
			storageFactory = new MemoryBufferedStorageFactory(2);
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
	 * You are responsible that the data is really ordered! No check at all!
	 * @param sorted
	 * @param descending ignored if sorted == FALSE
	 */
	public void setSorted(boolean sorted, boolean descending) {
		// With sorted false the flag becomes null and descending is ignored.
		this.sorted = sorted ? descending : null;
	}


	/**
	 * Ensure that the capacity of the data is big
	 * enough for the specified number of values.
	 * If a new storage is needed it is allocated with the requested
	 * number of values as capacity and limit.
	 */
	@NotNull
	private IStorage ensureCapacity(int minCapacity) {
		// Callers hold the lock. It grows exactly to minCapacity, so every add beyond the capacity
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

	public long get(int ix) {
		synchronized (storageFactory) {
			int s = size();
			if ((ix >= s) || (ix < 0)) {
				throw new IndexOutOfBoundsException("Index: "+ix+", size: "+s);
			}
			return storageFactory.getData().getLong(ix);
		}
	}

	public int add(long value) {
		synchronized (storageFactory) {
			int ix = -1;
			// With a sort order set, the value is inserted at its ordered position. Example
			// descending [9,6,2], add 5: the search returns -3, decoded to 2, giving [9,6,5,2].
			if (sorted != null) {
				ix = binarySearch(value, sorted, null);
				if (ix < 0) {
					ix = - (ix + 1);
				}
			}
			else {
				// Without a sort order the value is appended.
				ix = size();
			}
			add(ix, value);
			return ix;
		}
	}

	public void add(int ix, long value) {
		synchronized (storageFactory) {
			int s = size();
			if ((ix > s) || (ix < 0)) {
				throw new IndexOutOfBoundsException("Index: "+ix+", size: "+s);
			}

			// copy whats next
			IStorage data = ensureCapacity(s + 1);
			// The limit is raised before slicing so the slice reaches the new last slot. Trimming
			// it by one shifts exactly the s-ix old values right. The value goes in only after the
			// shift so it is not moved along.
			data.setLimit(s + 1);
			data.setPosition(ix);
			IStorage tmp = data.slice();
			tmp.setLimit(tmp.getLimit() - 1);
			data.setPosition(ix + 1);
			data.put(tmp);
	
			// set value
			data.putLong(ix, value);
			data.setLimit(s + 1);
		}
	}

	/**
	 * Does not keep the sort order; with setSorted active the caller must.
	 */
	public long set(int ix, long value) {
		synchronized (storageFactory) {
			int s = size();
			if ((ix >= s) || (ix < 0)) {
				throw new IndexOutOfBoundsException("Index: "+ix+", size: "+s);
			}

			IStorage data = storageFactory.getData();
			long oldValue = data.getLong(ix);
			data.putLong(ix, value);
	
			return oldValue;
		}
	}

	public long remove(int ix) {
		synchronized (storageFactory) {
			int s = size();
			if ((ix >= s) || (ix < 0)) {
				throw new IndexOutOfBoundsException("Index: "+ix+", size: "+s);
			}

			IStorage data = storageFactory.getData();
			long oldValue = data.getLong(ix);
	
			// Example s=4, ix=1: the values 2..3 move to 1..2. When ix is the last index, nothing
			// moves.
			int numMoved = s - ix - 1;
			if (numMoved > 0) {
				data.setPosition(ix + 1);
				IStorage tmp = data.slice();
				data.setPosition(ix);
				data.put(tmp);
			}
			s--;
			// Zeroed while index s is still below the limit.
			data.putLong(s, 0L);		// reset value
			data.setLimit(s);
	
			return oldValue;
		}
	}

	public void clear() {
		synchronized (storageFactory) {
			IStorage data = storageFactory.getData();
			// The sorted flag stays as it was.
			data.clear();
		}
	}

	public int indexOf(long value) {
		synchronized (storageFactory) {
			// Sorted lists return the encoded negative insertion point for a missing value, not
			// -1. With duplicates, any one match may come back.
			if (sorted != null) {
				return binarySearch(value, sorted, null);
			}
			else {
				IStorage data = storageFactory.getData();
				int s = size();
				for (int i = 0; i < s; i++) {
					if (data.getLong(i) == value) {
						return i;
					}
				}
				return -1;
			}
		}
	}

	/**
	 * Return all indexes of a long that is contained in the list.
	 */
	@NotNull
	public int[] indexesOf(long value) {
		synchronized (storageFactory) {
			int minix;
			int maxix;
			if (sorted != null) {
				// Both directions yield the first index of the run and one past its last. Example
				// descending [8,4,4,1], value 4: the bounds are 1 and 3, so the result is {1,2}.
				// An absent value gives an empty array.
				minix = binarySearch(value, sorted, sorted);
				maxix = binarySearch(value, sorted, !sorted);
				int s = maxix-minix;
				int[] indexes = new int[s];
				for (int i = 0; i < s; i++) {
					indexes[i] = i+minix;
				}
				return indexes;
			}
			else {
				List<Integer> ind = new ArrayList<>();
				IStorage data = storageFactory.getData();
				int s = size();
				for (int i = 0; i < s; i++) {
					if (data.getLong(i) == value) {
						ind.add(new Integer(i));
					}
				}
				int s2 = ind.size();
				int[] indexes = new int[s2];
				for (int i = 0; i < s2; i++) {
					indexes[i] = ind.get(i);
				}
				return indexes;
			}
		}
	}

	private long minmax(boolean max) {
		synchronized (storageFactory) {
			int s = size();
			// An empty list returns Long.MIN_VALUE from max and Long.MAX_VALUE from min.
			long mm = max ? Long.MIN_VALUE : Long.MAX_VALUE;
			if (!isEmpty()) {
				IStorage data = storageFactory.getData();
				if(sorted == null) {
					for(int i = 0; i < s; i++) {
						mm = max ? Math.max(mm, data.getLong(i)) : Math.min(mm, data.getLong(i));
					}
				}
				else {
					// For a sorted list the extreme sits at one end. Example: max on an ascending
					// list reads the last index, max on a descending list reads index 0.
					mm = max ^ sorted ? data.getLong(s-1) : data.getLong(0);
				}
			}
			return mm;
		}
	}
	
	public long min() {
		return minmax(false);
	}
	
	public long max() {
		return minmax(true);
	}

	/**
	 * Based on the assumption that the sorting and search order is equal.
	 * We don't care the order, it just works!
	 * 
	 * @param targetValue
	 * @param descending whether the data is sorted in descending order
	 * @param forHighest for lowest or for highest entry of equal values
	 * @return if forHighest == null: -(insertion index + 1) if not found else index; if forHighest != null: insertion index
	 */
	private int binarySearch(long targetValue, boolean descending, @Nullable Boolean forHighest) {
		// Callers hold the lock. An empty list returns -1 with forHighest null, otherwise 0.
		int low = 0;
		int high = size() - 1;
		IStorage data = storageFactory.getData();
		
		while (low <= high) {
			int mid = (low + high) >> 1;
			long midVal = data.getLong(mid);
	
			if(midVal < targetValue) {
				// on descending order:
				// search in lower half
				// on ascending order:
				// search in upper half
				if(descending) {
					high = mid - 1;
				}
				else {
					low = mid + 1;
				}
			}
			else if(midVal > targetValue) {
				// on descending order:
				// search in upper half
				// on ascending order:
				// search in lower half
				if(descending) {
					low = mid + 1;
				}
				else {
					high = mid - 1;
				}
			}
			else {
				// equal 
				if(forHighest == null) {
					return mid; // key found
				}
				else {
					// on descending order:
					// for lowest entry: search in upper half
					// for highest entry: search in lower half
					// on ascending order:
					// for lowest entry: search in lower half
					// for highest entry: search in upper half
					if(forHighest ^ descending) {
						low = mid + 1;
					}
					else {
						high = mid - 1;
					}
				}
			}
		}
		if(forHighest != null) {
			// low is the boundary of the equal run, which is the insertion point when the value is
			// absent.
			return low;
		}
		else {
			return -(low + 1);  // key not found: bits have to be inverted to decode
		}
	}

	@NotNull
	public List<Long> toLongList(@Nullable List<Long> list) {
		synchronized (storageFactory) {
			int s = size();
			if (list == null) {
				// A supplied list is appended to, not cleared.
				list = new ArrayList<>(s);
			}
			IStorage data = storageFactory.getData();
			for (int i = 0; i < s; i++) {
				list.add(new Long(data.getLong(i)));
			}
			return list;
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
				// get re-enters the same lock. i lives outside the loop so the message names the
				// failing index.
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
