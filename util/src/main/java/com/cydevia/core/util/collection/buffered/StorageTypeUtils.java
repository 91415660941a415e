/*
 * Maps the element type codes used by the storage classes to byte sizes and converts between
 * element indexes and byte counts.
 */
package com.cydevia.core.util.collection.buffered;

public class StorageTypeUtils {

  public static final int TYPE_CHAR = 0;

  public static final int TYPE_INT = 1;

  public static final int TYPE_LONG = 2;

  public static final int TYPE_STRING = 3;

  public static final int TYPE_BYTE_ARRAY = 4;

  public static final int TYPE_LONG_INT = 5;

  /**
   * Byte size per type code; TYPE_STRING and TYPE_BYTE_ARRAY count single bytes. An unknown code
   * makes the conversions below throw ArrayIndexOutOfBoundsException.
   */
  private static final int[] sizeOf = { // index must be equal to above
                                      // TYPE_*-constants
          /* TYPE_CHAR */2,
          /* TYPE_INT */4,
          /* TYPE_LONG */8,
          /* TYPE_STRING */1,
          /* TYPE_BYTE_ARRAY */1,
          /* TYPE_LONG_INT */12, };

  public static IllegalStateException createExceptionForUnknownType(int type) {
    return new IllegalStateException("Unknown type: " + type);
  }

  public static long index2bytes(long index, int type) {
    return index * sizeOf[type];
  }

  public static long bytes2index(long bytes, int type) {
    // Rounds down: 25 bytes of TYPE_LONG are 3 elements.
    return bytes / sizeOf[type];
  }

  public static int toInt(long l) {
    // Only the upper bound is checked; negative values pass through unchanged.
    if (l > Integer.MAX_VALUE) {
      throw new UnsupportedOperationException("Cannot convert to int, value too big: " + l);
    }
    return (int) l;
  }

  private StorageTypeUtils() {
  }
}
