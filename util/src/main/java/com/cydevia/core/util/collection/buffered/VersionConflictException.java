/*
 * IOException that records a file and two version numbers; it passes no message to the superclass,
 * so getMessage() returns null.
 */
package com.cydevia.core.util.collection.buffered;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class VersionConflictException extends IOException{
	
	private static final long serialVersionUID = -2243165209630338836L;
	
	
	@NotNull
	private final File file;
	/**
	 * Both versions are stored as given; the constructor does not check how they compare.
	 */
	private final int oldVersion;
	private final int newVersion;
	
	public VersionConflictException(@NotNull File file, int oldVersion, int newVersion) {
		super();
		this.file = file;
		this.oldVersion = oldVersion;
		this.newVersion = newVersion;
	}
	
	@NotNull
	public File getFile() {
		return file;
	}
	public int getOldVersion() {
		return oldVersion;
	}
	public int getNewVersion() {
		return newVersion;
	}
	
	
}
