package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.IDisposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A list of ints that can be buffered out on outside storage (e.g. disk).
 * Stores the data in an IStorageFactory.
 *
 */
public class IntList implements IDisposable {

	// to improve search performance: indicates that the data is sorted in descending (TRUE) 
	// or ascending (FALSE) order or not sorted (NULL)
	private Boolean sorted = null;
	/**
	 * Holds the data and is also the lock for every list operation, so two lists sharing one
	 * factory also share one lock.
	 */
	@NotNull
	private final IStorageFactory storageFactory;

	public IntList() {
		this(0, null);
	}
	
	public IntList(int initialCapacity) {
		this(initialCapacity, null);
	}
	
	public IntList(@Nullable IStorageFactory storageFactory) {
		this(0, storageFactory);
	}
	
	public IntList(int initialCapacity, @Nullable IStorageFactory storageFactory) {
		// A null factory is replaced by a default in-memory one.
		if (storageFactory == null) {	// should be done in configuration but is as default more useful
			storageFactory = new MemoryBufferedStorageFactory(1);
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
		// With sorted false the flag becomes null and descending is ignored; with sorted true the
		// flag holds the descending direction.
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
		// Not synchronized itself; callers already hold the storageFactory lock. Growth is exactly
		// to minCapacity, so every add beyond the capacity allocates again.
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
			// The element count is the storage limit, not its capacity.
			return StorageTypeUtils.toInt(storageFactory.getData().getLimit());
		}
	}

	public boolean isEmpty() {
		if (size() == 0) {
			return true;
		}
		return false;
	}

	public int get(int ix) {
		synchronized (storageFactory) {
			int s = size();
			if ((ix >= s) || (ix < 0)) {
				throw new IndexOutOfBoundsException("Index: "+ix+", size: "+s);
			}
			return storageFactory.getData().getInt(ix);
		}
	}

	public int add(int value) {
		synchronized (storageFactory) {
			int ix = -1;
			// With a sort order set, the value goes to its ordered position, so the order is kept.
			// Example ascending [1,3,5], add 4: the search returns -3, decoded to 2, giving
			// [1,3,4,5]. If an equal value exists, the value goes in at the index the search
			// found.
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

	public void add(int ix, int value) {
		synchronized (storageFactory) {
			int s = size();
			if ((ix > s) || (ix < 0)) {
				throw new IndexOutOfBoundsException("Index: "+ix+", size: "+s);
			}

			// copy whats next
			IStorage data = ensureCapacity(s + 1);
			// The limit is raised first so the slice runs from ix to the new last slot. Trimming
			// it by one copies exactly the s-ix old elements one step right. Example s=3, ix=1:
			// the old elements 1..2 move to 2..3. The value is written only after the shift,
			// otherwise the shift would move it to ix+1.
			data.setLimit(s + 1);
			data.setPosition(ix);
			IStorage tmp = data.slice();
			tmp.setLimit(tmp.getLimit() - 1);
			data.setPosition(ix + 1);
			data.put(tmp);
	
			// set value
			data.putInt(ix, value);
			data.setLimit(s + 1);
		}
	}

	/**
	 * Does not keep the sort order; with setSorted active the caller must keep the values ordered.
	 */
	public int set(int ix, int value) {
		synchronized (storageFactory) {
			int s = size();
			if ((ix >= s) || (ix < 0)) {
				throw new IndexOutOfBoundsException("Index: "+ix+", size: "+s);
			}

			IStorage data = storageFactory.getData();
			int oldValue = data.getInt(ix);
			data.putInt(ix, value);
	
			return oldValue;
		}
	}

	public int remove(int ix) {
		synchronized (storageFactory) {
			int s = size();
			if ((ix >= s) || (ix < 0)) {
				throw new IndexOutOfBoundsException("Index: "+ix+", size: "+s);
			}

			IStorage data = storageFactory.getData();
			int oldValue = data.getInt(ix);
	
			// Shifts the tail left by one; when ix is the last index, nothing moves. Example s=4,
			// ix=1: the elements 2..3 move to 1..2 and slot 3 is freed.
			int numMoved = s - ix - 1;
			if (numMoved > 0) {
				data.setPosition(ix + 1);
				IStorage tmp = data.slice();
				data.setPosition(ix);
				data.put(tmp);
			}
			s--;
			// The freed slot is zeroed before the limit shrinks, because afterwards index s lies
			// past the limit.
			data.putInt(s, 0);		// reset value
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

	public int indexOf(int value) {
		synchronized (storageFactory) {
			// Sorted lists return the encoded negative insertion point when the value is missing,
			// not -1. With duplicates, any one matching index may come back.
			if (sorted != null) {
				return binarySearch(value, sorted, null);
			}
			else {
				IStorage data = storageFactory.getData();
				int s = size();
				for (int i = 0; i < s; i++) {
					if (data.getInt(i) == value) {
						return i;
					}
				}
				return -1;
			}
		}
	}

	/**
	 * Return all indexes of an int that is contained in the list.
	 */
	@NotNull
	public int[] indexesOf(int value) {
		synchronized (storageFactory) {
			int minix;
			int maxix;
			if (sorted != null) {
				// The two searches give the first index of the equal run and one past its last,
				// whatever the direction. Example ascending [2,5,5,7], value 5: the bounds are 1
				// and 3, so the result is {1,2}. A missing value gives equal bounds and an empty
				// array.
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
				List<Integer> ind = new ArrayList<Integer>();
				IStorage data = storageFactory.getData();
				int s = size();
				for (int i = 0; i < s; i++) {
					if (data.getInt(i) == value) {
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

	private int minmax(boolean max) {
		synchronized (storageFactory) {
			int s = size();
			// An empty list returns Integer.MIN_VALUE from max and Integer.MAX_VALUE from min.
			int mm = max ? Integer.MIN_VALUE : Integer.MAX_VALUE;
			if (!isEmpty()) {
				IStorage data = storageFactory.getData();
				if(sorted == null) {
					for(int i = 0; i < s; i++) {
						mm = max ? Math.max(mm, data.getInt(i)) : Math.min(mm, data.getInt(i));
					}
				}
				else {
					// sorted: the extreme value is at the first or the last index
					mm = max ^ sorted ? data.getInt(s-1) : data.getInt(0);
				}
			}
			return mm;
		}
	}
	
	public int min() {
		return minmax(false);
	}
	
	public int max() {
		return minmax(true);
	}

	/**
	 * Based on the assumption that the sorting and search order is equal.
	 * We don't care the order, it just works!
	 * 
	 * @param targetValue
	 * @param descending whether the data is sorted in descending order
	 * @param forHighest for lowest or for highest entry of equal values
	 * @return if forHighest == null: -(insertion index + 1) if not found else index; if not null: index
	 */
	private int binarySearch(int targetValue, boolean descending, @Nullable Boolean forHighest) {
		// Callers hold the lock. An empty list gives high=-1, so the loop is skipped: the result
		// is -1 with forHighest null, otherwise 0.
		int low = 0;
		int high = size() - 1;
		IStorage data = storageFactory.getData();
		
		while (low <= high) {
			int mid = (low + high) >> 1;
			int midVal = data.getInt(mid);
	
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
		// low is the boundary of the equal run, which is the insertion point when the value is
		// absent.
		if(forHighest != null) {
			return low;
		}
		else {
			// Adding 1 keeps insertion point 0 apart from found index 0 (it becomes -1).
			return -(low + 1);  // key not found: bits have to be inverted to decode
		}
	}

	@NotNull
	public List<Integer> toIntegerList(@Nullable List<Integer> list) {
		synchronized (storageFactory) {
			// Appends to a supplied list without clearing it.
			int s = size();
			if (list == null) {
				list = new ArrayList<Integer>(s);
			}
			IStorage data = storageFactory.getData();
			for (int i = 0; i < s; i++) {
				list.add(new Integer(data.getInt(i)));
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
	
	public boolean isWokenUp() {
		return storageFactory.isWokenUp();
	}
	
	@Override
	public void dispose() {
		// Disposes the factory even when the caller supplied it.
		storageFactory.dispose();
	}

}
