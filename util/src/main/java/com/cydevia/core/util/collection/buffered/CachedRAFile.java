/*
 * Keeps a whole file's bytes in a byte array and serves all reads and writes from that array. On
 * first use it takes the array from a shared static map under its identifier, or otherwise reads
 * it from the wrapped IRAFile. Each written byte is marked in a BitSet. flush sets the file length
 * if it changed and writes back only the contiguous dirty runs. It then parks the array in the
 * shared map, so the next load under the same identifier skips the disk read; calls after flush
 * reload lazily with the position reset to zero.
 */
package com.cydevia.core.util.collection.buffered;

import java.io.IOException;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read and write optimized box for RAF. Content is stored in
 * memory with lazy write after flush.
 */
public class CachedRAFile implements IRAFile {
	/**
	 * Arrays parked by flush, keyed by identifier. load removes the entry it takes, so at most one
	 * instance holds a given parked array; invalidate drops an entry so the next load rereads the
	 * file.
	 */
	@NotNull
	private static final Map<Object, byte[]> caches = Collections.synchronizedMap(new HashMap<Object, byte[]>());
	@NotNull
	private final IRAFile file;
	@NotNull
	private final Object identifier;
	/**
	 * Null between flush and the next load. Every public method except flush and close calls load
	 * before touching it.
	 */
	private byte[] cache;
	private int position;
	/**
	 * Bit i set means byte i has been written since the last load. Bits beyond a shrunk length are
	 * cleared so flush never copies past the array.
	 */
	private BitSet dirty;
	private boolean lengthDirty;

	static void invalidate(@NotNull Object identifier) {
		caches.remove(identifier);
	}

	public CachedRAFile(@NotNull IRAFile file, @NotNull Object identifier) {
		this.file = file;
		this.identifier = identifier;
	}

	private void load() throws IOException {
		if (cache == null) {
			cache = caches.remove(identifier);
			if (cache == null) {
				cache = new byte[(int) file.length()];
				// The file is read from offset 0 and then sought back to 0, leaving the wrapped
				// file at its start.
				file.seek(0);
				file.read(cache);
				file.seek(0);
			}
			// The position resets on each load, so a seek made before flush does not carry over to
			// the next use.
			position = 0;
			dirty = new BitSet();
			lengthDirty = false;
		}
	}

	@Override
	public long length() throws IOException {
		load();
		return cache.length;
	}

	@Override
	public void setLength(long length) throws IOException {
		load();
		if (cache.length != length) {
			adjustCacheSize(length);
		}
	}

	/**
	 * Keeps the common prefix when resizing; shrinking from 10 to 6 bytes copies bytes 0..5 and
	 * clears dirty bits 6..9. lengthDirty makes flush call setLength.
	 */
	private void adjustCacheSize(long size) {
		byte[] old = cache;
		cache = new byte[(int) size];
		System.arraycopy(old, 0, cache, 0, Math.min(old.length, (int) size));
		if (cache.length < old.length) {
			dirty.clear(cache.length, old.length);
		}
		lengthDirty = true;
	}

	@Override
	public void seek(long position) throws IOException {
		load();
		this.position = (int) position;
	}

	private int read() {
		// Nothing grows the array here, so reading past the end throws
		// ArrayIndexOutOfBoundsException.
		return cache[position++] & 0xff;
	}

	private void write(int v) {
		dirty.set(position);
		cache[position++] = (byte) v;
	}

	@Override
	public int readInt() throws IOException {
		load();
		int ch1 = read();
		int ch2 = read();
		int ch3 = read();
		int ch4 = read();
		// Big-endian: the bytes 0x01, 0x02, 0x03, 0x04 give 0x01020304.
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	@Override
	public void writeInt(int v) throws IOException {
		load();
		// Grows the array just enough, so an int written at position 10 of a 12-byte cache makes
		// it 14 bytes.
		if (position + 4 > cache.length) {
			adjustCacheSize(position + 4);
		}
		write((v >>> 24) & 0xFF);
		write((v >>> 16) & 0xFF);
		write((v >>> 8) & 0xFF);
		write((v >>> 0) & 0xFF);
	}

	@Override
	public long readLong() throws IOException {
		load();
		// Java evaluates left to right, so the high word is read first; the mask keeps the low
		// word's sign bit from subtracting from the result.
		return ((long) readInt() << 32) + (readInt() & 0xFFFFFFFFL);
	}

	@Override
	public void writeLong(long v) throws IOException {
		load();
		if (position + 8 > cache.length) {
			adjustCacheSize(position + 8);
		}
		write((int) (v >>> 56) & 0xFF);
		write((int) (v >>> 48) & 0xFF);
		write((int) (v >>> 40) & 0xFF);
		write((int) (v >>> 32) & 0xFF);
		write((int) (v >>> 24) & 0xFF);
		write((int) (v >>> 16) & 0xFF);
		write((int) (v >>> 8) & 0xFF);
		write((int) (v >>> 0) & 0xFF);
	}

	@Override
	public int read(@NotNull byte[] value) throws IOException {
		load();
		// Copies at most the remaining bytes, so at the end it returns 0 rather than -1.
		int read = Math.min(cache.length - position, value.length);
		System.arraycopy(cache, position, value, 0, read);
		position += read;
		return read;
	}

	@Override
	public void write(@NotNull byte[] value) throws IOException {
		load();
		int newPosition = position + value.length;
		if (newPosition > cache.length) {
			adjustCacheSize(newPosition);
		}
		System.arraycopy(value, 0, cache, position, value.length);
		// Marks the range from the old position up to, but not including, newPosition.
		dirty.set(position, newPosition);
		position = newPosition;
	}

	@Override
	@Nullable
	public String readUTF() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeUTF(@Nullable String value) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void flush() throws IOException {
		if (cache != null) {
			if (lengthDirty) {
				file.setLength(cache.length);
			}
			int j;
			// write each contiguous run of dirty bytes
			for (int i = dirty.nextSetBit(0); i >= 0; i = dirty.nextSetBit(j)) {
				j = dirty.nextClearBit(i);
				byte[] buffer = new byte[j - i];
				System.arraycopy(cache, i, buffer, 0, buffer.length);
				file.seek(i);
				file.write(buffer);
			}
			// The array is handed over rather than dropped, so another CachedRAFile with the same
			// identifier can reuse it.
			caches.put(identifier, cache);
			cache = null;
			dirty = null;
			lengthDirty = false;
		}
	}

	@Override
	public void close() throws IOException {
		// Flushing first sends dirty bytes to the file before the wrapped file is closed.
		flush();
		file.close();
	}
}
