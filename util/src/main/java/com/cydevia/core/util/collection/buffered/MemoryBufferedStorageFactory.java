package com.cydevia.core.util.collection.buffered;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Storage factory keeping the data in a memory buffer.
 */
public class MemoryBufferedStorageFactory implements IStorageFactory {

  private final boolean direct;

  /**
   * @see StorageTypeUtils for the constants
   */
  private final int type;

  private IStorage storage = null;

  /**
   * Default instance.
   * 
   * @see StorageTypeUtils for the supported types
   */
  public MemoryBufferedStorageFactory(int type) {
    this(type, false);
  }

  /**
   * @see StorageTypeUtils for the supported types
   */
  public MemoryBufferedStorageFactory(int type, boolean direct) {
    this.type = type;
    this.direct = direct;
  }

  @Override
  @NotNull
  public IStorage allocate(long capacity, long size) throws IOException {
    // Growth is measured against the current storage; with none allocated yet, the old capacity
    // counts as 0.
    long oldCapacity = (storage != null ? storage.getCapacity() : 0);
    long newCapacity = oldCapacity;
    if (newCapacity < capacity) {
      // Grows with about 10% headroom, e.g. a request for 100 gives 111. A request not above the
      // current capacity keeps that capacity, but a fresh buffer is still allocated.
      newCapacity = capacity * 11 / 10 + 1;
    }

    IStorage oldData = storage;
    Buffer buf = null;

    if (direct) {
      // Direct buffers are allocated in bytes and then viewed as the element type, so the element
      // count is converted to bytes first.
      newCapacity = StorageTypeUtils.index2bytes(newCapacity, type);
    }
    switch (type) {
    case 0:
      buf = (direct ? ByteBuffer.allocateDirect((int)newCapacity).asCharBuffer() :
        CharBuffer.allocate((int)newCapacity));
      break;
    case 1:
      buf = (direct ? ByteBuffer.allocateDirect((int)newCapacity).asIntBuffer() :
        IntBuffer.allocate((int)newCapacity));
      break;
    case 2:
      buf = (direct ? ByteBuffer.allocateDirect((int)newCapacity).asLongBuffer() :
        LongBuffer.allocate((int)newCapacity));
      break;
    case 4:
      buf = (direct ? ByteBuffer.allocateDirect((int)newCapacity) :
        ByteBuffer.allocate((int)newCapacity));
      break;
    case 5:
      buf = (direct ? ByteBuffer.allocateDirect((int)newCapacity) :
        ByteBuffer.allocate((int)StorageTypeUtils.index2bytes(newCapacity, type)));
      break;
    default:
      throw StorageTypeUtils.createExceptionForUnknownType(type);
    }
    storage = new BufferedStorage(buf, type);
    // A negative size keeps the old limit, so a new storage starts empty.
    storage.setLimit(size >= 0 ? size : (oldData != null ? oldData.getLimit() : 0));
    if (oldData != null) {
      // The previous storage is rewound and copied into the new one, so reallocating carries its
      // contents over.
      oldData.rewind();
      storage.put(oldData);
    }
    return storage;
  }

  @Override
  @NotNull
  public IStorage getData() {
    if (storage == null) {
      throw new IllegalStateException("Not allocated or mapped.");
    }
    return storage;
  }

  /**
   * For this type nothing is necessary, it is already awake and fully ready.
   * 
   * @see #sleep
   */
  @Override
  public void wakeup() throws IOException {
  }

  /**
   * The data is already in memory and nothing can be done, there are no resources to free-up.
   * 
   * @see #wakeup
   */
  @Override
  public int sleep() {
    return 0;
  }

  /**
   * Awake as soon as the storage has been allocated.
   * 
   * @see #wakeup
   * @see #sleep
   */
  @Override
  public boolean isWokenUp() {
    // True from the first allocate until dispose.
    return storage != null ? true : false;
  }

  @Override
  public void dispose() {
    // there is no backing file (and it cannot be created)
    storage = null;
  }
}
