package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Map based on {@link IntList} and {@link ObjectList64} for dealing with many entries. All operations work
 * efficiently both for small and large maps and don't require memory but storage(s).
 * <p>
 * If only various hashtable-like features are required (like {@link Map#get(Object)}) it can be
 * used instead of e.g. from java libraries for dealing with many objects as it does not use
 * conventional memory, but attached storages.
 */
public class ObjectHashMap extends AbstractMap implements IDisposable {

  /**
   * keysHC here and dataHC in ObjectHashList are ordered by this value, so changing it breaks
   * lookups in storages filled earlier. A null key hashes to 0.
   */
  static int hash(@Nullable Object o) {
    if (o == null) {
      return 0;
    }
    // Supplemental hash spreading the bits of the object's hash code
    int h = o.hashCode();
    h += ~(h << 9);
    h ^= (h >>> 14);
    h += (h << 4);
    h ^= (h >>> 10);
    return h;
  }

  @NotNull
  private static final Comparator HASH_COMPARATOR = new Comparator() {
    @Override
    public int compare(Object o1, Object o2) {
      int hc1 = hash(((Entry)o1).getKey());
      int hc2 = hash(((Entry)o2).getKey());
      // Compared explicitly because subtracting would overflow for hashes far apart, e.g.
      // Integer.MAX_VALUE and -1.
      if (hc1 < hc2) {
        return -1;
      } else if (hc1 > hc2) {
        return 1;
      }
      return 0;
    }
  };

  /**
   * keys, keysHC and vals are parallel lists ordered by key hash, and index i in each belongs to
   * the same entry. There is no pointer list, so an insertion moves all later entries.
   */
  @NotNull
  private final ObjectList64 keys;
  @NotNull
  private final IntList keysHC;
  /**
   * {@link Map} values. Can be null if this {@link Map} is used as a {@link Set}. 
   */
  private final ObjectList64 vals;
  /**
   * When true, put and remove skip reading the old value and return null.
   */
  private final boolean permanentNoReturn;

  /**
   * Creates appropriate storage factories based on other parameters using normal files.
   * <p>
   * @param permanentNoReturn namely if <code>false</code> returning old value may decrease performance,
   *                          when <code>true</code> {@value null} will always be returned
   */
  public ObjectHashMap(@NotNull File storageDir,
      int initialCapacity,
      int initialDataCapacity,
      @Nullable IObjectSerializer keysSerializer,
      @Nullable IObjectSerializer valuesSerializer,
      int fileVersion,
      boolean permanentNoReturn) {
    this(storageDir, initialCapacity, initialDataCapacity, keysSerializer, valuesSerializer,
      fileVersion, false, permanentNoReturn, false);
  }

  /**
   * Creates appropriate storage factories based on other parameters using normal files.
   * <p>
   * @param permanentNoReturn namely if <code>false</code> returning old value may decrease performance,
   *                          when <code>true</code> {@value null} will always be returned
   */
  public ObjectHashMap(@NotNull File storageDir,
      int initialCapacity,
      int initialDataCapacity,
      @Nullable IObjectSerializer keysSerializer,
      @Nullable IObjectSerializer valuesSerializer,
      int fileVersion,
      boolean permanentNoReturn,
      boolean cachedIndexes) {
    this(storageDir, initialCapacity, initialDataCapacity, keysSerializer, valuesSerializer,
      fileVersion, false, permanentNoReturn, cachedIndexes);
  }

  /**
   * Creates appropriate storage factories based on other parameters using normal files.
   * If <code>setUsage</code> is <code>true</code> only {@link Set} operations are used (and values are not
   * written to file).
   * @param setUsage if this is a {@link ObjectHashMap} to be used only as a {@link Set}
   * @param permanentNoReturn if <code>false</code> returning old value may decrease performance,
   *                          when <code>true</code> {@value null} will always be returned
   */
  public ObjectHashMap(@NotNull File storageDir,
      int initialCapacity,
      int initialDataCapacity,
      @Nullable IObjectSerializer keysSerializer, 
      @Nullable IObjectSerializer valuesSerializer,
      int fileVersion,
      boolean setUsage,
      boolean permanentNoReturn,
      boolean cachedIndexes) {
    // With setUsage no value storages are created, so vals stays null and the values serializer is
    // not used.
    this(initialCapacity, initialDataCapacity,
        // Storage factory for indexes
        new RAFStorageFactory(5, new File(storageDir, "keys.ix"), fileVersion),
        // Storage factory for data
        new RAFStorageFactory(4, new File(storageDir, "keys"), fileVersion),
        // Storage factory for hashes
        new RAFStorageFactory(1, new File(storageDir, "keys.hc"), fileVersion, cachedIndexes),
        // Storage factory for indexes
        (!setUsage ? new RAFStorageFactory(5, new File(storageDir, "vals.ix"), fileVersion) :
          null),
        // Storage factory for data
        (!setUsage ? new RAFStorageFactory(4, new File(storageDir, "vals"), fileVersion) : null),
        keysSerializer,
        valuesSerializer,
        permanentNoReturn);
  }

  /**
   * Main implementation. If <code>valsDataSF</code> is <code>null</code> this is used as {@link Set}
   * (no values are written to file).
   * @param permanentNoReturn if <code>false</code> returning old value may decrease performance,
   *                          when <code>true</code> {@value null} will always be returned
   */
  public ObjectHashMap(int initialCapacity,
      int initialDataCapacity,
      @Nullable IStorageFactory keysIndexSF,
      @Nullable IStorageFactory keysDataSF,
      @Nullable IStorageFactory keysHCSF,
      @Nullable IStorageFactory valsIndexSF,
      @Nullable IStorageFactory valsDataSF,
      @Nullable IObjectSerializer keysSerializer, 
      @Nullable IObjectSerializer valuesSerializer,
      boolean permanentNoReturn) {
    this.keys = new ObjectList64(initialCapacity, initialDataCapacity, keysIndexSF, keysDataSF, keysSerializer);
    this.keysHC = new IntList(initialCapacity, keysHCSF);
    keysHC.setSorted(true, false);
    this.vals = valsDataSF != null
      ? new ObjectList64(initialCapacity, initialDataCapacity, valsIndexSF, valsDataSF, valuesSerializer)
      : null;
    this.permanentNoReturn = permanentNoReturn;
  }

  /**
   * Returns a synchronized view of this map, similar to {@link Collections#synchronizedMap(Map)}.
   */
  @NotNull
  public Map synchronizedMap() {
    return new SynchronizedMap(this);
  }

  /**
   * Returns whatever {@link Map} entry with same hash code, not necessarly with same key.
   * Returned index should be used only in conjunction with {@link ObjectHashMap#indexFor(Object, int, int)} and used
   * collections.
   * 
   * @return index of an occurrence of the <code>keyHC</code> in {@link #keysHC}, or a negative value if there is none
   */
  private int anyIndexFor(int keyHC) {
    return keysHC.indexOf(keyHC);
  }

  /**
   * Returns index in {@link #keysHC} or {@link #keys} or -1.
   */
  private int indexFor(@Nullable Object key, int keyHC, int ix) {
    // A negative ix means no key has this hash.
    if (ix >= 0) {
      // Beginning at element <ix> look for <key> in hash chain
      // Check if element at index "ix" is equal
      if (ObjectUtils.equalsWithNull(keys.get(ix), key)) {
        return ix;
      }
 
      // Check all previous elements with the same hash code
      for (int i = ix - 1; i >= 0; i--) {
        if (keyHC != keysHC.get(i)) {
          break;
        }
        if (ObjectUtils.equalsWithNull(keys.get(i), key)) {
          return i;
        }
      }
      // Check all next elements with the same hash code
      int s = keys.size();
      for (int i = ix + 1; i < s; i++) {
        if (keyHC != keysHC.get(i)) {
          break;
        }
        if (ObjectUtils.equalsWithNull(keys.get(i), key)) {
          return i;
        }
      }
    }
    return -1;
  }
  
  /**
   * Returns index in {@link #keysHC} or {@link #keys} or -1.
   */
  private int indexFor(@Nullable Object key, int keyHC) {
    return indexFor(key, keyHC, anyIndexFor(keyHC));
  }

  private int indexFor(@Nullable Object key) {
    return indexFor(key, hash(key));
  }

  /**
   * Removes element at index <code>ix</code> from all used lists.
   */
  private void remove(int ix) {
    // Every list is updated at the same index so that they stay parallel.
    keys.remove(ix, true);
    keysHC.remove(ix);
    if (vals != null) {
      vals.remove(ix, true);
    }
  }

  /**
   * Old values may not be returned to avoid degrading performance if {@link #permanentNoReturn} is <code>true</code>.
   */
  @Override
  @Nullable
  public Object put(@Nullable Object key, @Nullable Object value) {
    return put(key, value, permanentNoReturn);
  }

  /**
   * @see #put(Object, Object) 
   */
  @Nullable
  public Object put(@Nullable Object key, @Nullable Object value, boolean noReturn) {
    int keyHC = hash(key);
    int anyix = anyIndexFor(keyHC);
    int ix = indexFor(key, keyHC, anyix);
    // The old value must be read before putImpl overwrites it. With noReturn the read from storage
    // is skipped.
    Object old = (!noReturn && ix >= 0 && vals != null ? vals.get(ix) : null);
    putImpl(key, keyHC, value, anyix, ix);
    return old;
  }

  /**
   * Main implementation for adding a key-value pair.
   * @param anyix is any index with same hash code, or the negative result of {@link #anyIndexFor(int)}
   *              if there is none.
   * @param ix index of the key if it exists, <code>-1</code> otherwise. Used for optimization.
   */
  private int putImpl(@Nullable Object key, int keyHC, @Nullable Object value, int anyix, int ix) {
    if (ix >= 0) {
      // Replace items if already there
      if (vals != null) {
        vals.set(ix, value, true);
      }
    } else {
      // Add new element
      ix = (anyix >= 0 ? anyix : -anyix - 1);
      // The same index is used in all lists to keep them parallel.
      keys.add(ix, key);
      keysHC.add(ix, keyHC);
      if (vals != null) {
        vals.add(ix, value);
      }
    }
    return ix;
  }

  @Override
  public void putAll(Map m) {
    if (!m.isEmpty()) {
      // With existing entries each pair must be looked up, so old values are not collected.
      if (!isEmpty()) {
        // if the data already exists
        // old values are not returned since it is a performance intense operation in general
        for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
          Entry e = (Entry)i.next();
          put(e.getKey(), e.getValue(), true);
        }
      } else {
        // if there is no data yet, sort by hash and append in order
        int s = m.size();
        Entry[] e = (Entry[])m.entrySet().toArray(new Entry[s]);
        Arrays.sort(e, HASH_COMPARATOR);
        for (int i = 0; i < s; i++) {
          Object key = e[i].getKey();
          putImpl(key, hash(key), e[i].getValue(), i, -1);
        }
      }
    }
  }

  @Override
  public int size() {
    // keysHC holds one entry per key.
    return keysHC.size();
  }

  @Override
  @Nullable
  public Object get(@Nullable Object key) {
    int ix = indexFor(key);
    return (ix >= 0 && vals != null ? vals.get(ix) : null);
  }

  @Override
  public boolean containsKey(@Nullable Object key) {
    if (indexFor(key) >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns previous value. Please note as opposed to {@link HashMap}, {@link ObjectHashMap}
   * might not have any previous value (it will return {@value null}) if {@link #permanentNoReturn}
   * is <code>true</code>.
   */
  @Override
  @Nullable
  public Object remove(@Nullable Object key) {
    return remove(key, permanentNoReturn);
  }

  /**
   * @see #remove(Object) 
   */
  @Nullable
  public Object remove(@Nullable Object key, boolean noReturn) {
    Object ret = null;
    int ix = indexFor(key);
    if (ix >= 0) {
      if (!noReturn && vals != null) {
        ret = vals.get(ix);
      }
      remove(ix);
    }
    return ret;
  }

  @Override
  public void clear() {
    keys.clear();
    keysHC.clear();
    if (vals != null) {
      vals.clear();
    }
  }

  @Override
  public boolean containsValue(@Nullable Object value) {
    // This is a linear scan. A map used as a set holds no values and reports false.
    if (vals != null) {
      int s = vals.size();
      for (int i = 0; i < s; i++) {
        if (ObjectUtils.equalsWithNull(vals.get(i), value)) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  @Override
  @NotNull
  public Set entrySet() {
    return new AbstractSet() {
      @Override
      public int size() {
        return ObjectHashMap.this.size();
      }

      @Override
      public Iterator iterator() {
        return new Iterator() {

          private int cursor = 0;
          // -1 means there is no element that remove may delete.
          private int lastRet = -1;

          @Override
          public boolean hasNext() {
            if (cursor < size()) {
              return true;
            } else {
              return false;
            }
          }

          @Override
          public void remove() {
            if (lastRet == -1) {
              throw new IllegalStateException();
            }
            // lastRet is reset afterwards, so a second remove without next throws.
            ObjectHashMap.this.remove(lastRet);
            // Removal shifts later entries left, so the cursor steps back to avoid skipping the
            // next one.
            if (lastRet < cursor) {
              cursor--;
            }
            lastRet = -1;
          }

          @Override
          public Object next() {
            if (!hasNext()) {
              throw new NoSuchElementException();
            } else {
              Entry e = new Entry() {

                // The entry is bound to a position, not a key; after a put or remove it reflects
                // whatever entry then sits at eix.
                private final int eix = cursor;

                @Override
                public Object getKey() {
                  return keys.get(eix);
                }

                @Override
                public Object getValue() {
                  return (vals != null ? vals.get(eix) : null);
                }

                @Override
                public Object setValue(Object val) {
                  // In a map used as a set nothing is stored and null is returned.
                  Object old = null;
                  if (vals != null) {
                    old = vals.get(eix);
                    vals.set(eix, val);
                  }
                  return old;
                }

                @Override
                public boolean equals(Object o) {
                  if (!(o instanceof Map.Entry)) {
                    return false;
                  } else {
                    Entry that = (Entry)o;
                    if (ObjectUtils.equalsWithNull(this.getKey(), that.getKey())
                        && ObjectUtils.equalsWithNull(this.getValue(), that.getValue())) {
                      return true;
                    }
                    return false;
                  }
                }

                @Override
                public int hashCode() {
                  // Key hash XOR value hash, the combination Map.Entry specifies.
                  return ObjectUtils.hashCodeWithNull(getKey()) ^ ObjectUtils.hashCodeWithNull(getValue());
                }

                @Override
                public String toString() {
                  return getKey() + "=" + getValue();
                }
              };

              lastRet = cursor++;
              return e;
            }
          }

        };
      }
    };
  }

  /**
   * Checks the lists. Hashes must be sorted and every hash must match its key.
   * 
   * @throws IllegalStateException
   */
  public void check() {
    int i = 0;
    int s = 0;
    try {
      // Check if sorted
      s = size();
      int[] hc = new int[s];
      for (i = 0; i < s; i++) {
        hc[i] = keysHC.get(i);
      }
      int[] hc2 = new int[s];
      System.arraycopy(hc, 0, hc2, 0, s);
      Arrays.sort(hc2);
      if (!Arrays.equals(hc, hc2)) {
        throw new IllegalStateException("'keysHC' not sorted");
      }
      // Check hash codes
      for (i = 0; i < s; i++) {
        Object key = keys.get(i);
        int keyHC = hash(key);
        if (hc[i] != keyHC) {
          throw new IllegalStateException("Wrong hash for key with index " + i
              + ". Expected: " + hc[i] + ", got: " + keyHC + ", key: " + key);
        }
        // Check if key is there
        if (!containsKey(key)) {
          throw new IllegalStateException("Key with index " + i + " not found: " + key);
        }
      }
    } catch (RuntimeException ex) {
      throw new IllegalStateException("Error when checking index " + i + " (size " + s + ")", ex);
    }
  }

  /**
   * Makes all storages ready according to their implementation's method ({@link IStorageFactory#wakeup()}).
   * 
   * @see #sleep
   */
  public void wakeup() throws IOException {
    keys.wakeup();
    keysHC.wakeup();
    if (vals != null) {
      vals.wakeup();
    }
  }

  /**
   * Makes all storages sleep according to their implementation's method ({@link IStorageFactory#sleep()}).
   * 
   * @see #wakeup
   */
  public void sleep() {
    keys.sleep();
    keysHC.sleep();
    if (vals != null) {
      vals.sleep();
    }
  }

  @Override
  public void dispose() {
    keys.dispose();
    keysHC.dispose();
    if (vals != null) {
      vals.dispose();
    }
  }
}
