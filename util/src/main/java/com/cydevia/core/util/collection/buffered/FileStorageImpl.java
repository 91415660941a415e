/*
 * Implements FileStorage over a single Path with java.nio.file streams. Writing creates missing
 * parent directories and truncates earlier content. delete logs failures instead of throwing.
 */
package com.cydevia.core.util.collection.buffered;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

final class FileStorageImpl implements FileStorage {

	private static final Logger logger = Logger.getLogger(FileStorageImpl.class);

	@NotNull
	private final Path filePath;

	FileStorageImpl(@NotNull Path filePath) {
		this.filePath = filePath;
	}

	@Override
	@NotNull
	public BufferedOutputStream createBufferedOutputStream() throws IOException {
		// fileExists is also false for an empty file, so mkdirs can run when the file exists;
		// mkdirs does nothing when the folders are already present.
		if (!fileExists()) {
			// if parent folder does not exist then create missing
			// folders
			filePath.toFile().getAbsoluteFile().getParentFile().mkdirs();
		}
		// TRUNCATE_EXISTING keeps a shorter new content from leaving old bytes at the end.
		return new BufferedOutputStream(Files.newOutputStream(filePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING));
	}

	@Override
	public String toString() {
		return String.format("FileStorage located on path '%s'", filePath.toString());
	}

	@Override
	@NotNull
	public BufferedInputStream createBufferedInputStream() throws IOException {
		return new BufferedInputStream(Files.newInputStream(filePath, StandardOpenOption.READ));
	}

	@Override
	public boolean fileExists() {
		File file = filePath.toFile();
		// A zero-length file counts as absent, so DiskMapStorage treats it as having no saved
		// data.
		if (file.exists() && file.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void delete() {
		try {
			// deleteIfExists returns false for a missing file without an error, so only real I/O
			// failures reach the warning.
			Files.deleteIfExists(filePath);
		} catch (IOException e) {
			logger.warn("Could not delete file on path " + filePath, e);
		}
	}

}
