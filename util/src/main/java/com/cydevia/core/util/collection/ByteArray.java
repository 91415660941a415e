/*
 * Wraps a byte array so it can act as a map key or set element, with equality and hash taken from
 * the array contents rather than identity.
 */
package com.cydevia.core.util.collection;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class ByteArray {
  @NotNull public final byte[] b;

  public ByteArray(@NotNull byte[] b) {this.b = b;}

  @Override
  public boolean equals(final Object o) {
    if (o instanceof ByteArray && Arrays.equals(((ByteArray)o).b, b)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(b);
  }
}
