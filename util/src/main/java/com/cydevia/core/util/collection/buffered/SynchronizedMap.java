/*
 * Wraps a map so that every call locks on the backing map object itself, then forwards to it. The
 * entry set it hands out adds its own wrapping: the set, its iterator and each entry it yields
 * lock on that same map for every call. Code that synchronizes on the map from getBackingMap()
 * therefore shares one lock with all of the wrapper's operations. AbstractMap builds its other
 * methods on these overrides.
 */
package com.cydevia.core.util.collection.buffered;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SynchronizedMap extends AbstractMap {
	/**
	 * Holds the entries and also serves as the monitor for every synchronized block in this class,
	 * including those in the entry-set, iterator and entry wrappers.
	 */
	@NotNull
	private final Map backingMap;

	/**
	 * Stores the given reference, so changes made straight to that map show through the wrapper.
	 * The constructor is package-private, so only classes in this package can create one.
	 */
	SynchronizedMap(@NotNull Map backingMap) {
		this.backingMap = backingMap;
	}

	/**
	 * Returns the wrapped map itself; a caller holding its lock keeps all of this wrapper's
	 * methods out until it releases it.
	 */
	public Map getBackingMap() {
		return backingMap;
	}

	@Override
	public void clear() {
		synchronized (backingMap) {
			backingMap.clear();
		}
	}

	@Override
	public boolean containsKey(Object key) {
		synchronized (backingMap) {
			return backingMap.containsKey(key);
		}
	}

	@Override
	public boolean containsValue(Object value) {
		synchronized (backingMap) {
			return backingMap.containsValue(value);
		}
	}

	@Override
	public Object get(Object key) {
		synchronized (backingMap) {
			return backingMap.get(key);
		}
	}

	@Override
	public boolean isEmpty() {
		synchronized (backingMap) {
			return backingMap.isEmpty();
		}
	}

	@Override
	public Set keySet() {
		synchronized (backingMap) {
			return backingMap.keySet();
		}
	}

	@Override
	public void putAll(Map map) {
		synchronized (backingMap) {
			backingMap.putAll(map);
		}
	}

	@Override
	public Object remove(Object key) {
		synchronized (backingMap) {
			return backingMap.remove(key);
		}
	}

	@Override
	public int size() {
		synchronized (backingMap) {
			return backingMap.size();
		}
	}

	@Override
	public Collection values() {
		synchronized (backingMap) {
			return backingMap.values();
		}
	}

	@Override
	public Object put(Object key, Object value) {
		synchronized (backingMap) {
			return backingMap.put(key, value);
		}
	}

	/**
	 * Fetches the backing entry set under the lock, then wraps it. Each wrapped call takes the
	 * lock on its own, so a pass over several next() calls is not one atomic step unless the
	 * caller holds the backing map's lock around the loop.
	 */
	@Override
	public Set entrySet() {
		Set backingSet;
		synchronized (backingMap) {
			backingSet = backingMap.entrySet();
		}
		// AbstractSet builds contains, remove and its other methods on iterator() and size(), so
		// they too run with a lock on each step.
		return new AbstractSet() {
			@Override
			public boolean add(Object o) {
				synchronized (backingMap) {
					return backingSet.add(o);
				}
			}

			@Override
			public int size() {
				synchronized (backingMap) {
					return backingSet.size();
				}
			}

			@Override
			public Iterator iterator() {
				Iterator backingIterator;
				synchronized (backingMap) {
					backingIterator = backingSet.iterator();
				}
				return new Iterator() {
					@Override
					public boolean hasNext() {
						synchronized (backingMap) {
							return backingIterator.hasNext();
						}
					}

					@Override
					public void remove() {
						synchronized (backingMap) {
							backingIterator.remove();
						}
					}

					@Override
					public Object next() {
						Map.Entry backingEntry;
						synchronized (backingMap) {
							backingEntry = (Map.Entry) backingIterator.next();
						}
						// Each next() returns a new wrapper around the backing entry, so setValue
						// writes through to the map under the lock.
						return new Map.Entry() {
							@Override
							public Object setValue(Object value) {
								synchronized (backingMap) {
									return backingEntry.setValue(value);
								}
							}

							@Override
							public Object getValue() {
								synchronized (backingMap) {
									return backingEntry.getValue();
								}
							}

							@Override
							public Object getKey() {
								synchronized (backingMap) {
									return backingEntry.getKey();
								}
							}

							// Equality and hash come from the wrapped entry, so a wrapper compares
							// like a plain entry with the same key and value.
							@Override
							public boolean equals(Object o) {
								synchronized (backingMap) {
									return backingEntry.equals(o);
								}
							}

							@Override
							public int hashCode() {
								synchronized (backingMap) {
									return backingEntry.hashCode();
								}
							}
						};
					}
				};
			}
		};
	}
}
