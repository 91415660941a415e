/*
 * Holds entries in two parallel arrays, keys kept sorted so every lookup is a binary search, and
 * adding or removing a key reallocates both arrays to exactly the new length. No spare capacity is
 * ever held, so memory stays minimal while each change costs a full array copy. The entry-set view
 * walks these arrays by index and reads them live.
 */
package com.cydevia.core.util.collection;

import com.cydevia.core.util.ObjectUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Memory saving, but cpu-time expensive map implementation.
 */
public class MemorySavingMap<K extends Comparable, V> extends AbstractMap<K, V> implements Serializable {

  private static final long serialVersionUID = 7614395713728075121L;
  /**
   * Shared zero-length arrays, so a new or cleared map allocates nothing.
   */
  private static final Comparable[] EMPTY_KEYS = {};
  private static final Object[] EMPTY_VALS = {};

  /**
   * Sorted ascending by compareTo with no duplicates; vals[i] belongs to keys[i] and both arrays
   * always have the same length.
   */
  @NotNull private Comparable[] keys = EMPTY_KEYS;
  @NotNull private Object[] vals = EMPTY_VALS;

  /**
   * Opens an empty slot at index by copying into arrays one longer: keys [a, c] with index 1
   * become [a, null, c], and the caller fills the slot.
   */
  private void insert(final int index) {
    Comparable[] oldKeys = keys;
    keys = new Comparable[oldKeys.length + 1];
    System.arraycopy(oldKeys, 0, keys, 0, index);
    System.arraycopy(oldKeys, index, keys, index + 1, oldKeys.length - index);

    Object[] oldVals = vals;
    vals = new Object[oldVals.length + 1];
    System.arraycopy(oldVals, 0, vals, 0, index);
    System.arraycopy(oldVals, index, vals, index + 1, oldVals.length - index);
  }

  /**
   * Builds arrays one shorter that skip the given index, shifting later pairs left by one.
   */
  private void remove(final int index) {
    Comparable[] oldKeys = keys;
    keys = new Comparable[oldKeys.length - 1];
    System.arraycopy(oldKeys, 0, keys, 0, index);
    System.arraycopy(oldKeys, index + 1, keys, index, oldKeys.length - index - 1);

    Object[] oldVals = vals;
    vals = new Object[oldVals.length - 1];
    System.arraycopy(oldVals, 0, vals, 0, index);
    System.arraycopy(oldVals, index + 1, vals, index, oldVals.length - index - 1);
  }

  /**
   * Returns the slot when found, otherwise -(insertionPoint) - 1, so keys must be mutually
   * comparable.
   */
  private int indexOf(final Comparable key) {
    return Arrays.binarySearch(keys, key);
  }

  /**
   * {@inheritDoc}
   * 
   * @param key
   *          not null
   */
  public V put(final K key, final V value) {
    V ret = null;
    int ix = indexOf(key);
    if (ix >= 0) {
      // Change the existing value for the key.
      ret = (V) vals[ix];

      vals[ix] = value;
    } else {
      // insert new pair to both arrays
      ix = -ix - 1;
      insert(ix);
      keys[ix] = key;
      vals[ix] = value;
    }
    return ret;
  }

  public int size() {
    return keys.length;
  }

  public V get(final Object key) {
    // A key that is not Comparable fails this cast with ClassCastException.
    int ix = indexOf((Comparable) key);
    return (V) (ix >= 0 ? vals[ix] : null);
  }

  public boolean containsKey(final Object key) {
    if (indexOf((Comparable) key) >= 0)
      return true;
    else
      return false;
  }

  public V remove(final Object key) {
    V ret = null;
    int ix = indexOf((Comparable) key);
    if (ix >= 0) {
      ret = (V) vals[ix];
      remove(ix);
    }
    return ret;
  }

  public void clear() {
    // Swaps back to the shared empty arrays instead of allocating new ones.
    keys = EMPTY_KEYS;
    vals = EMPTY_VALS;

  }

  public boolean containsValue(final Object value) {
    // Values are unsorted, so this is a linear scan; equalsWithNull lets a null value match a
    // stored null.
    for (Object val : vals) {
      if (ObjectUtils.equalsWithNull(val, value)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Set<Entry<K, V>> entrySet() {

    // Each call returns a fresh view whose size follows the map's current arrays.
    return new AbstractSet<Entry<K, V>>() {

      public int size() {
        return MemorySavingMap.this.size();
      }

      public Iterator<Entry<K, V>> iterator() {
        return new Iterator<Entry<K, V>>() {

          // cursor is the index of the next entry; lastRet is the index last returned by next, or
          // -1 before next and after remove.
          private int cursor = 0;
          private int lastRet = -1;

          public boolean hasNext() {
            if (cursor < size())
              return true;
            else
              return false;
          }

          public void remove() {
            if (lastRet == -1) {
              throw new IllegalStateException();
            }
            MemorySavingMap.this.remove(lastRet);
            // Removal shifts later pairs left, so stepping cursor back makes the next call return
            // the pair that moved into the freed slot.
            if (lastRet < cursor) {
              cursor--;
            }
            lastRet = -1;
          }

          public Entry<K, V> next() {
            if (!hasNext()) {
              throw new NoSuchElementException();
            }
            final Entry<K, V> e = new Entry<K, V>() {

              // The entry keeps an array index, not the key, so it reads and writes whatever pair
              // sits at that index at the time of the call.
              private final int eix = cursor;

              public K getKey() {
                return (K) keys[eix];
              }

              public V getValue() {
                return (V) vals[eix];
              }

              public V setValue(final V val) {
                V old = (V) vals[eix];
                vals[eix] = val;
                return old;
              }

              public boolean equals(final Object o) {
                if (!(o instanceof Entry)) {
                  return false;
                }
                final Entry that = (Entry)o;
                // Uses getKey().equals directly because stored keys are not null.
                if (getKey().equals(that.getKey()) && ObjectUtils.equalsWithNull(getValue(), that.getValue())) {
                  return true;
                }

                return false;
              }

              public int hashCode() {
                return getKey().hashCode() ^ ObjectUtils.hashCodeWithNull(getValue());
              }

              public String toString() {
                return getKey() + "=" + getValue();
              }
            };
            lastRet = cursor++;
            return e;
          }
        };
      }
    };

  }

  private synchronized void writeObject(final ObjectOutputStream out) throws IOException {
    // Writes the two arrays as ordinary fields with default serialization.
    out.defaultWriteObject();
  }

}
