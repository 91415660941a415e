/*
 * Loads and saves an object through a FileStorage. load returns the object's default when storage
 * reports no file, and otherwise deserializes from a buffered stream. persist and delete run under
 * one lock, so a write and a delete cannot interleave. Failures are logged and rethrown as
 * MapStorageRuntimeException.
 */
package com.cydevia.core.util.collection.buffered;

import java.io.BufferedOutputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DiskMapStorage implements MapStorage {

	private static final Logger logger = Logger.getLogger(DiskMapStorage.class);

	@NotNull
	private final FileStorage storage;

	private final Object fileLock = new Object();

	public DiskMapStorage(@NotNull FileStorage storage) {
		this.storage = storage;
	}

	@NotNull
	@Override
	public <T> T load(@NotNull CanBeDeserialized<T> object) {
		// Reads take no lock; only persist and delete use fileLock.
		if (!storage.fileExists()) {
			return object.createDefault();
		} else {
			try (InputStream bufferedIn = storage.createBufferedInputStream()) {
				return object.deserialize(bufferedIn);
			} catch (Exception e) {
				logger.error("Critical Error: Could not load map from file. " + storage.toString(), e);
				throw new MapStorageRuntimeException(e);
			}
		}
	}

	@Override
	public void persist(@NotNull CanBeSerialized object) {
		synchronized (fileLock) {
			persistMapIntoFile(object);
		}
	}

	private void persistMapIntoFile(@NotNull CanBeSerialized object) {
		// try-with-resources closes the stream, which flushes its buffer; an exception raised
		// while closing is wrapped the same way.
		try (BufferedOutputStream bufferedOut = storage.createBufferedOutputStream()) {
			object.serialize(bufferedOut);
		} catch (Exception e) {
			logger.error("Critical Error: Could not write map into file. " + storage.toString(), e);
			throw new MapStorageRuntimeException(e);
		}
	}

	@Override
	public void delete() {
		synchronized (fileLock) {
			storage.delete();
		}
	}

}
