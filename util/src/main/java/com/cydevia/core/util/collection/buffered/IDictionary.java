package com.cydevia.core.util.collection.buffered;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The same string always maps to the same key once added. get returns the string that add assigned
 * to that key.
 */
public interface IDictionary {

	/**
	 * Returns the integer key associated with the specified value. If the
	 * value is already in the dictionary, its associated key is returned. If
	 * not, the value is added to the dictionary. In this case, this method
	 * returns a new integer key for the associate value.
	 */
	public abstract int add(@NotNull String key) throws IOException;

	/**
	 * Returns the String value associated with the specified integer key.
	 */
	@Nullable
	public abstract String get(int key) throws IOException;

}
