package com.cydevia.core.util.collection.buffered;

/**
 * Persistent map implementation that is saving all data in background thread.
 */
public interface AsynchronousSavingPersistentMap<K, V> extends PersistentMap<K, V> {
	
	/**
	 * Waits until previously requested save operation is finished. 
	 * Returns immediately if no save actions are running/scheduled.
	 */
	void waitUntilSaveFinished();
	
}
