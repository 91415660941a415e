/*
 * Declares random-access file operations: length, seeking, int and long values, raw byte arrays,
 * strings and close. CachedRAFile both implements it and delegates to it for its wrapped file.
 */
package com.cydevia.core.util.collection.buffered;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link java.io.RandomAccessFile} abstraction.
 */
public interface IRAFile {
	long length() throws IOException;

	void setLength(long length) throws IOException;

	void seek(long position) throws IOException;

	int readInt() throws IOException;

	void writeInt(int value) throws IOException;

	long readLong() throws IOException;

	void writeLong(long value) throws IOException;

	/**
	 * In CachedRAFile this returns the number of bytes copied, which is 0 at the end.
	 */
	int read(@NotNull byte[] value) throws IOException;

	void write(@NotNull byte[] value) throws IOException;

	@Nullable
	String readUTF() throws IOException;

	void writeUTF(@Nullable String value) throws IOException;

	void close() throws IOException;

}
