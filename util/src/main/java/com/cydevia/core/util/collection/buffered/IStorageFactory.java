package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.IDisposable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies the storage the buffered lists read and write. The lists ignore the storage returned by
 * allocate in their constructors and reach it only through getData, so allocate must make the new
 * storage the current data.
 */
public interface IStorageFactory extends IDisposable {

	/**
	 * Allocate and initialize a new storage with a given capacity. 
	 * If the specified space is explicitly backed by an underlying list 
	 * (e.g. a file) then this method will explicitly create that list
	 * and all its data. This can take time if a lot of memory should be
	 * allocated beforehand.
	 * @param capacity capacity of new storage.
	 * @param limit limit of the new storage. A negative value leaves a new storage empty.
	 * @return allocated storage.
	 * @throws IOException 
	 */
	@NotNull
	IStorage allocate(long capacity, long limit) throws IOException;

	@NotNull
	IStorage getData();

	void wakeup() throws IOException;
	
	int sleep();
	
	boolean isWokenUp();
}
