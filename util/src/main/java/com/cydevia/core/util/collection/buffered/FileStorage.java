/*
 * Abstracts one file that can be rewritten from scratch, read, tested for existence and deleted
 * through buffered streams; create returns the Path-based implementation.
 */
package com.cydevia.core.util.collection.buffered;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public interface FileStorage {

	static @NotNull FileStorage create(@NotNull Path filePath) {
		return new FileStorageImpl(filePath);
	}

	@NotNull
	BufferedOutputStream createBufferedOutputStream() throws IOException;

	@NotNull
	BufferedInputStream createBufferedInputStream() throws IOException;

	boolean fileExists();

	void delete();

}
