/*
 * Forwards each map operation to an AsynchronousSavingPersistentMap, except that save() only files
 * a request. One static MapSaver keeps the time of the latest request for each map. A daemon
 * thread checks those times every 3 seconds, and once a request is more than 10 seconds old it
 * drops it and saves the map if the map reports changes. A new save() resets the time, so a map
 * saved again and again is written only after requests stop. delete and forceSaveSynchronous drop
 * any pending request while holding the map's lock, then act at once.
 */
package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.threads.DaemonThreadFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeBasedPersistentMap<K, V> implements PersistentMap<K, V> {
    private static final Logger logger = Logger.getLogger(TimeBasedPersistentMap.class);
    /**
     * Shared by all instances; it is built when the class loads, which also starts the saving
     * thread.
     */
    private static final MapSaver mapSaver = new MapSaver();
    
    private static class MapSaver {
        /**
         * In milliseconds. With checks at 1000, 4000, 7000, 10000 and 13000 ms, a request at 2000
         * ms is 8000 ms old at 10000 and is saved at 13000 (11000 > 10000).
         */
        private static final long saveExecutionDelay = 10000;

        // Saves maps whose last save request is older than the delay
        private class Task implements Runnable {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // ConcurrentHashMap's iterator does not fail while save() merges new entries from
                // other threads, and it.remove() drops the current entry.
                Iterator<Map.Entry<PersistentMap, Long>> it = lastSaveRequests.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<PersistentMap, Long> entry = it.next();
                    boolean save = false;
                    PersistentMap map = entry.getKey();
                    // Holding the map's lock makes check, remove and save atomic with save, delete
                    // and forceSaveSynchronous, which take the same lock.
                    synchronized (map) {
                        Long lastSaveTime = entry.getValue();
                        logger.debug("Save Request Invoked");
                        // A request that is too young stays for a later run. A request old enough
                        // is removed even when the map reports no changes, in which case no save
                        // happens.
                        if (currentTime - lastSaveTime > saveExecutionDelay) {
                            it.remove();
                            save = map.modifiedFromLastSave();
                        }
                        // A failing map is logged, so the task goes on to run for the others.
                        if (save) {
                            try {
                                map.save();
                                logger.debug("Save Request Done");
                            } catch (RuntimeException e) {
                                logger.error("Save Request Failed", e);
                            }
                        }
                    }
                }
            }
        }

        @NotNull
		private final ConcurrentMap<PersistentMap, Long> lastSaveRequests = new ConcurrentHashMap<>();

        public MapSaver() {
            // The first check runs 1000 ms after construction and then every 3000 ms. The daemon
            // thread does not keep the JVM alive.
            Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("TimeBasedPersistentMapExecutor")).scheduleAtFixedRate(new Task(), 1000, 1000 * 3, TimeUnit.MILLISECONDS);
        }

        public void save(@NotNull AsynchronousSavingPersistentMap map) {
            synchronized (map) {
	            // merge inserts the current time, or replaces an existing time with the current
	            // time without reading it. Holding the map's lock keeps this from interleaving
	            // with the task's check and remove.
	            lastSaveRequests.merge(map, new Long(System.currentTimeMillis()), (o, v) -> new Long(System.currentTimeMillis()));
            }
        }

        public void delete(@NotNull AsynchronousSavingPersistentMap map) {
            synchronized (map) {
                // Removing the request and waiting for a save already under way keep a pending save
                // from running after the delete.
                lastSaveRequests.remove(map);
                map.waitUntilSaveFinished();
                map.delete();
            }
        }

        public void forceSaveSynchronous(@NotNull AsynchronousSavingPersistentMap map) {
            synchronized (map) {
                // Drops any pending request so the task will not save again. Then it saves whether
                // or not the map reports changes, and waits so the call returns only after that
                // save has finished.
                lastSaveRequests.remove(map);
                map.save();
                map.waitUntilSaveFinished();
            }
        }
    }

    @NotNull
    private final AsynchronousSavingPersistentMap<K, V> delegateMap;

    public TimeBasedPersistentMap(@NotNull AsynchronousSavingPersistentMap<K, V> delegateMap) {
        this.delegateMap = delegateMap;
    }

    @Override
    @Nullable
    public V put(@NotNull K key, @Nullable V value) {
        return delegateMap.put(key, value);
    }

	@Override
	public void forEach(@NotNull BiConsumer<K, V> action) {
		delegateMap.forEach(action);
	}
	
    @Override
    public int size() {
        return delegateMap.size();
    }

    @Override
    @Nullable
    public V get(@NotNull K key) {
        return delegateMap.get(key);
    }

    @Override
    @Nullable
    public V computeIfNull(@NotNull K key, @NotNull Function<K, V> mappingFunction, @Nullable Consumer<V> computedConsumer) {
        return delegateMap.computeIfNull(key, mappingFunction, computedConsumer);
    }

    @Override
    @Nullable
    public V remove(@NotNull K key) {
        return delegateMap.remove(key);
    }

	@Override
	public void save() {
		// Returns at once; the actual save runs later on the saver thread.
		mapSaver.save(delegateMap);
	}


	@Override
	public void delete() {
        mapSaver.delete(delegateMap);
	}

	@Override
	public void iterateEntries(@NotNull Consumer<Iterator<Map.Entry<K, V>>> consumer) {
		delegateMap.iterateEntries(consumer);
	}
	
	@Override
	public boolean removeIfExists(@NotNull K key) {
		return delegateMap.removeIfExists(key);
	}

	@Override
	public boolean isEmpty() {
		return delegateMap.isEmpty();
	}

	@Override
	public boolean modifiedFromLastSave() {
		return delegateMap.modifiedFromLastSave();
	}

	@Override
	public void clear() {
		delegateMap.clear();
	}

	/**
	 * Not part of the PersistentMap interface; callers need this concrete type to write
	 * immediately.
	 */
	public void forceSaveSynchronous() {
		mapSaver.forceSaveSynchronous(delegateMap);
	}
}
