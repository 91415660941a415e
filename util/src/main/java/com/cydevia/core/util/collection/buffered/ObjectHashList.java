package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link List} interface using internal storage and hashing. Allows for quick
 * {@link #indexOf(Object)} and {@link #contains(Object)} operations.
 * <p>
 * Calls to {@link #set(int, Object)} and {@link #remove(int)} throw an {@link UnsupportedOperationException}.
 * <p>
 * If only various hashtable-like features are required (like {@link List#contains(Object)}) it can be
 * used instead of e.g. from java libraries for dealing with many objects as it does not use
 * conventional memory, but attached storages.
 */
public class ObjectHashList extends AbstractList implements IDisposable {

  @NotNull
  private final ObjectList data;
  /**
   * Hash codes of all elements in ascending order, so equal hashes sit next to each other.
   */
  @NotNull
  private final IntList dataHC;
  /**
   * Parallel to dataHC: entry i is the index in data of the element whose hash is dataHC.get(i).
   * Both lists have one entry per element of data.
   */
  @NotNull
  private final IntList dataHCP;

  /**
   * Default version.
   */
  public ObjectHashList(File storageDir, int initialIndexCapacity,
      int initialDataCapacity,
      @Nullable IObjectSerializer serializer,
      int fileVersion) {
    this(storageDir, initialIndexCapacity, initialDataCapacity, serializer, fileVersion, false);
  }

  /**
   * Creates appropriate storage factories based on other parameters.
   */
  public ObjectHashList(File storageDir, int initialIndexCapacity,
      int initialDataCapacity,
      @Nullable IObjectSerializer serializer,
      int fileVersion,
      boolean cache) {
    // Storage factory for index
    IStorageFactory indexSF = new RAFStorageFactory(2, 
        new File(storageDir, "data.ix"), fileVersion, cache);
    // Storage factory for data
    IStorageFactory dataSF = new RAFStorageFactory(4, 
        new File(storageDir, "data"), fileVersion, cache);
    // Storage factory for hashes
    IStorageFactory dataHCSF = new RAFStorageFactory(1,
        new File(storageDir, "data.hc"), fileVersion, cache);
    // Storage factory for element indexes in hashes
    IStorageFactory dataHCPSF = new RAFStorageFactory(1,
        new File(storageDir, "data.hcp"), fileVersion, cache);
    this.data = new ObjectList(initialIndexCapacity, initialDataCapacity, indexSF, dataSF, serializer);
    this.dataHC = new IntList(initialIndexCapacity, dataHCSF);
    // Kept sorted. indexOf reports a missing hash as a negative value, which addHashes turns back
    // into the insertion point.
    dataHC.setSorted(true, false);
    this.dataHCP = new IntList(initialIndexCapacity, dataHCPSF);
  }

  /**
   * Main implementation.
   */
  public ObjectHashList(@NotNull ObjectList data,
      int initialIndexCapacity,
      @Nullable IStorageFactory dataHCSF,
      @Nullable IStorageFactory dataHCPSF) {
    this.data = data;
    this.dataHC = new IntList(initialIndexCapacity, dataHCSF);
    dataHC.setSorted(true, false);
    this.dataHCP = new IntList(initialIndexCapacity, dataHCPSF);
  }

  /**
   * Returns whatever item with same hash code, not necessarly with same data.
   * Returned index should be used only in conjunction with {@link #dataHCP} index.
   * 
   * @return index of whatever hash code that is equal to <code>hc</code>, or a negative value if there is none
   */
  private int anyIndexFor(int hc) {
    return dataHC.indexOf(hc);
  }

  /**
   * Returns valid index in {@link #data} or -1.
   */
  private int indexFor(@Nullable Object o, int hc, int ix) {
    // A negative ix means no element has this hash.
    if (ix >= 0) {
      // Beginning at element <ix> look for <o> in hash chain
      int index = dataHCP.get(ix);
      // Check if element at index "ix" is equal
      if (ObjectUtils.equalsWithNull(data.get(index), o)) {
        return index;
      }
      // Check all previous elements with the same hash code
      for (int i = ix - 1; i >= 0; i--) {
        if (hc != dataHC.get(i)) {
          break;
        }
        index = dataHCP.get(i);
        if (ObjectUtils.equalsWithNull(data.get(index), o)) {
          return index;
        }
      }
      // Check all next elements with the same hash code
      int s = dataHC.size();
      for (int i = ix + 1; i < s; i++) {
        if (hc != dataHC.get(i)) {
          break;
        }
        index = dataHCP.get(i);
        if (ObjectUtils.equalsWithNull(data.get(index), o)) {
          return index;
        }
      }
    }
    return -1;
  }

  /**
   * Returns valid index in data or -1.
   */
  private int indexFor(Object o, int hc) {
    return indexFor(o, hc, anyIndexFor(hc));
  }

  @Override
  public int size() {
    return data.size();
  }

  @Override
  public boolean contains(@Nullable Object o) {
    if (indexOf(o) >= 0) {
      return true;
    }
    return false;
  }

  @Override
  public int indexOf(@Nullable Object o) {
    return indexFor(o, ObjectHashMap.hash(o));
  }

  @Override
  @Nullable
  public Object get(int index) {
    return data.get(index);
  }

  @Override
  public void add(int index, @Nullable Object o) {
    // Unlike addIfNotPresent, this adds equal elements more than once.
    addHashes(index, o);
    data.add(index, o);
  }

  /**
   * If the object is already in the list, it is not added. Either way the index of <code>o</code> is returned.
   * If the object was added, <code>true</code> is stored in <code>addedRef</code> if it is not
   * <code>null</code>; otherwise <code>addedRef</code> is left unchanged.
   * 
   * @see #add(int, Object)
   */
  public int addIfNotPresent(@Nullable Object o, @Nullable boolean[] addedRef) {
    int hc = ObjectHashMap.hash(o);
    int anyix = anyIndexFor(hc);
    int ix = indexFor(o, hc, anyix);
    if (ix < 0) {
      // New elements are always appended, so addHashes has no dataHCP pointers to shift.
      ix = size();
      addHashes(ix, hc, anyix);
      data.add(ix, o);
      if (addedRef != null) {
        addedRef[0] = true;
      }
    }
    return ix;
  }

  private void addHashes(int index, @Nullable Object o) {
    int hc = ObjectHashMap.hash(o);
    addHashes(index, hc, anyIndexFor(hc));
  }

  private void addHashes(int index, int hc, int anyix) {
    // If the hash code doesn't exist yet, insert at the sorted position
    int ix = (anyix >= 0 ? anyix : -anyix - 1);
    dataHC.add(ix, hc);

    int s = dataHCP.size();
    // Inserting into data moves every later element one place right, so each pointer at or past
    // index must follow. This is a full scan of dataHCP.
    if (index < s) {
      // Increase positions pointing to data's index if necessary
      for (int i = 0; i < s; i++) {
        int j = dataHCP.get(i);
        if (j >= index) {
          dataHCP.set(i, (j + 1));
        }
      }
    }

    // Added after the shift so the new pointer itself is not incremented.
    dataHCP.add(ix, index);
  }

  @Override
  @Nullable
  public Object set(int index, @Nullable Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  @Nullable
  public Object remove(int index) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    data.clear();
    dataHC.clear();
    dataHCP.clear();
  }

  /**
   * Checks the lists. Hashes must be sorted and every hash must match the element it points to.
   * 
   * @throws IllegalStateException
   */
  public void check() {
    // Declared outside the try so the wrapping exception reports where checking stopped.
    int i = 0;
    int s = 0;
    try {
      // Check if sorted
      s = size();
      int[] hc = new int[s];
      for (i = 0; i < s; i++) {
        hc[i] = dataHC.get(i);
      }
      int[] hc2 = new int[s];
      System.arraycopy(hc, 0, hc2, 0, s);
      // The hashes are sorted exactly when a sorted copy equals the original.
      Arrays.sort(hc2);
      if (!Arrays.equals(hc, hc2)) {
        throw new IllegalStateException("'dataHC' not sorted");
      }
      // Check hash codes
      for (i = 0; i < s; i++) {
        int ix = dataHCP.get(i);
        Object o = data.get(ix);
        int hash = ObjectHashMap.hash(o);
        if (hc[i] != hash) {
          throw new IllegalStateException("Wrong hash for data with index " + ix
              + ". Expected: " + hc[i] + ", got: " + hash + ", data: " + data);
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
    data.wakeup();
    dataHC.wakeup();
    dataHCP.wakeup();
  }

  /**
   * Makes all storages sleep according to their implementation's method ({@link IStorageFactory#sleep()}).
   * 
   * @see #wakeup
   */
  public void sleep() {
    data.sleep();
    dataHC.sleep();
    dataHCP.sleep();
  }

  /**
   * Return <code>true</code> if the underlying storages around.
   */
  public boolean isWokenUp() {
    // Only the data storage is consulted.
    return data.isWokenUp();
  }

  @Override
  public void dispose() {
    data.dispose();
    dataHC.dispose();
    dataHCP.dispose();
  }

  /**
   * Dumps a representation of the data.
   */
  public void dumpData(@NotNull OutputStream out) throws IOException {
    int s = size();
    for (int i = 0; i < s; i++) {
      data.dumpElement(out, i);
    }
  }
}
