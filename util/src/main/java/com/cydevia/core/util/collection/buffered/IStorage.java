/*
 * Declares indexed get and put of ints, longs, strings, byte arrays and LongInt values over
 * persistent storage. Capacity, limit and position work in buffer style, alongside slice, rewind
 * and clear. FileBufferedStorageFactory builds it on mapped char or long buffers.
 */
package com.cydevia.core.util.collection.buffered;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistent (eg. mapped byte buffer) storage.
 */
public interface IStorage {
	int getInt(long index);

	long getLong(long index);

	@Nullable
	String getString(long index);

	int getBytes(long index, @NotNull byte[] array);

	@NotNull
	LongInt getLongInt(long index);

	void putInt(long index, int value);

	void putLong(long index, long value);

	void putString(long index, @Nullable String value);

	void putBytes(long index, @NotNull byte[] array);

	void putLongInt(long index, @NotNull LongInt value);

	void put(@NotNull IStorage data);

	long getCapacity();

	/**
	 * This limit is what FileBufferedStorageFactory saves on sleep and restores on wakeup.
	 */
	long getLimit();

	void setLimit(long limit);

	long getPosition();

	void setPosition(long position);

	/* sub-storage */
	@NotNull
	IStorage slice();

	void rewind();

	void clear();

}
