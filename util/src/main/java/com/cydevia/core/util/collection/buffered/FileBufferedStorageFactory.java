/*
 * Backs an IStorage with a memory-mapped read-write file. allocate resizes the file and remaps it.
 * sleep unmaps while remembering the storage limit, and wakeup remaps at the file's current length
 * and restores that limit. The type code picks a char view (0) or a long view (2) of the mapping
 * and drives StorageTypeUtils' index-to-byte conversion. dispose unmaps, closes and deletes the
 * file.
 */
package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.jetbrains.annotations.NotNull;

public class FileBufferedStorageFactory implements IStorageFactory {
	@NotNull
	private final File file;
	@NotNull
	private final RandomAccessFile f;
	private final int type;
	private MappedByteBuffer mbb = null;
	private IStorage storage = null;
	/**
	 * The limit carried across unmap and map: allocate sets it from size, and unmap saves it from
	 * the storage.
	 */
	private long buflimit;

	public FileBufferedStorageFactory(int type, @NotNull File f) throws FileNotFoundException {
		this.type = type;
		this.file = f;
		this.f = new RandomAccessFile(f, "rw");
	}

	@Override
	@NotNull
	public IStorage allocate(long capacity, long size) throws IOException {
		// Grows with 10% headroom plus one, and only when the request exceeds the current
		// capacity: a current 100 and a request of 200 give 221, while a request of 50 keeps 100.
		// While unmapped the current capacity counts as 0, so any request grows.
		long oldCapacity = (storage != null) ? storage.getCapacity() : 0;
		long newCapacity = oldCapacity;
		if (newCapacity < capacity) {
			newCapacity = (capacity * 11 / 10) + 1;
		}
		unmap();
		// A negative size becomes a limit of 0.
		buflimit = Math.max(size, 0);
		map(true, StorageTypeUtils.index2bytes(newCapacity, type));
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

	@Override
	public void wakeup() throws IOException {
		if (storage == null) {
			map(false, 0);
		}
	}

	@Override
	public int sleep() {
		return unmap();
	}

	@Override
	public boolean isWokenUp() {
		if (storage != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void dispose() {
		unmap();
		StreamUtils.safeClose(f);
		file.delete();
	}

	/**
	 * With setLength the file is resized to the given byte length; otherwise whatever length is on
	 * disk is mapped.
	 */
	private void map(boolean setLength, long length) throws IOException {
		if (setLength) {
			f.setLength(length);
		} else {
			length = f.length();
		}
		mbb = f.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, length);
		switch (type) {
		case 0:
			storage = new BufferedStorage(mbb.asCharBuffer(), type);
			break;
		case 2:
			storage = new BufferedStorage(mbb.asLongBuffer(), type);
			break;
		default:
			throw StorageTypeUtils.createExceptionForUnknownType(type);
		}
		// Restores the limit after every mapping, including wakeup.
		storage.setLimit(buflimit);
	}

	/**
	 * Returns the mapped byte count, or 0 if nothing was mapped. force writes mapped changes to
	 * the file before the reference is dropped.
	 */
	private int unmap() {
		if (storage != null) {
			buflimit = storage.getLimit();
		}
		storage = null;
		int u = 0;
		if (mbb != null) {
			u = mbb.limit();
			mbb.force();
		}
		mbb = null;
		return u;
	}

}
