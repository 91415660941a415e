/*
 * Wraps a RandomAccessFile that is opened only on first use: each read, write, seek and length
 * call goes through raf(), which asks the provider for the file once and keeps it. Closing before
 * any access does nothing.
 */
package com.cydevia.core.util.collection.buffered;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link RandomAccessFile} implementation, the default one.
 */
public class NormalRAFile implements IRAFile {

  /**
   * Creates the underlying file lazily on first access.
   */
  public interface IRAFProvider {

    /**
     * Called once per instance if it succeeds; if it throws, raf stays null and the next access
     * calls it again.
     */
    @NotNull
    RandomAccessFile create() throws IOException;
  }

  @NotNull
  private final IRAFProvider provider;

  /**
   * Null until first access; close does not reset it, so later calls reach the closed file.
   */
  private RandomAccessFile raf;

  public NormalRAFile(@NotNull IRAFProvider provider) {
    this.provider = provider;
  }

  @NotNull
  private RandomAccessFile raf() throws IOException {
    if (raf == null) {
      raf = provider.create();
    }
    return raf;
  }

  @Override
  public long length() throws IOException {
    return raf().length();
  }

  @Override
  public void setLength(long length) throws IOException {
    raf().setLength(length);
  }

  @Override
  public void seek(long position) throws IOException {
    raf().seek(position);
  }

  @Override
  public int readInt() throws IOException {
    return raf().readInt();
  }

  @Override
  public void writeInt(int i) throws IOException {
    raf().writeInt(i);
  }

  @Override
  public long readLong() throws IOException {
    return raf().readLong();
  }

  @Override
  public void writeLong(long value) throws IOException {
    raf().writeLong(value);
  }

  @Override
  public int read(@NotNull byte[] value) throws IOException {
    return raf().read(value);
  }

  @Override
  public void write(@NotNull byte[] value) throws IOException {
    raf().write(value);
  }

  @Override
  @Nullable
  public String readUTF() throws IOException {
    // Reads a two-byte length followed by modified UTF-8 bytes, the format writeUTF produces.
    return raf().readUTF();
  }

  @Override
  public void writeUTF(@Nullable String value) throws IOException {
    raf().writeUTF(value);
  }

  @Override
  public void close() throws IOException {
    // Checking the field rather than calling raf() keeps close from creating the file just to
    // close it.
    if (raf != null) {
      raf.close();
    }
  }
}
