/*
 * Forwards every map operation straight to a delegate PersistentMap, except save(), which hands
 * one reusable SaveRequest to a saver shared by all instances for background execution. The saver
 * also receives saveRequestAddedCallback, and each run of that callback adds one marker to
 * activeRequests. When a request finishes, whether or not the save threw, its finish callback
 * takes one marker back and notifies waiters. waitUntilSaveFinished blocks on the same queue's
 * monitor until no markers are left. forceSave skips this bookkeeping and saves in the caller's
 * thread.
 */
package com.cydevia.core.util.collection.buffered;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AsynchronousSavingPersistentMapImpl<K, V> implements AsynchronousSavingPersistentMap<K, V> {
    private static final Logger logger = Logger.getLogger(AsynchronousSavingPersistentMapImpl.class);
    
    private static final PersistentMapSaver MAP_SAVER = new PersistentMapSaver();
    
    @NotNull
    private final PersistentMap<K, V> delegateMap;
    
    public AsynchronousSavingPersistentMapImpl(@NotNull PersistentMap<K, V> delegateMap) {
        this.delegateMap = delegateMap;
        // Takes back one marker and wakes all waiters. The notify is in finally, so waiters are
        // woken even when the take is interrupted.
        this.saveRequest = new SaveRequest(delegateMap, new Runnable() {
            
            @Override
            public void run() {
                synchronized (activeRequests) {
                    try {
                        // take() blocks when no marker is present, and it does so while holding
                        // the activeRequests monitor. Each completion therefore has to be matched
                        // by an earlier run of saveRequestAddedCallback.
                        AsynchronousSavingPersistentMapImpl.this.activeRequests.take();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    } finally {
                        AsynchronousSavingPersistentMapImpl.this.activeRequests.notifyAll();
                    }
                }
            }
        });
    }
    
    /**
     * Static, so it holds no reference to the outer map. A RuntimeException from save is logged
     * and swallowed, and the finally block still runs the callback, so the marker count is
     * restored either way.
     */
    static class SaveRequest implements Runnable {
        
        @NotNull
        private final PersistentMap delegateMap;
        
        @NotNull
        private final Runnable finishedCallback;
        
        public SaveRequest(@NotNull PersistentMap delegateMap, @NotNull Runnable finishedCallback) {
            this.delegateMap = delegateMap;
            this.finishedCallback = finishedCallback;
        }
        
        @Override
        public void run() {
            try {
                delegateMap.save();
            } catch (RuntimeException e) {
                logger.error("Exception occurred during saving.", e);
                return;
            } finally {
                finishedCallback.run();
            }
        }
        
    }
    
    @NotNull
    private final Runnable saveRequestAddedCallback = new Runnable() {
        
        @Override
        public void run() {
            // Adding to an unbounded LinkedBlockingQueue never blocks. The markers are told apart
            // only by how many there are.
            activeRequests.add(new Object());
        }
    };
    
    @NotNull
    private final SaveRequest saveRequest;
    
    /**
     * Serves both as a counter of pending saves and as the monitor that waiters and completion
     * callbacks synchronize on.
     */
    @NotNull
    private final BlockingQueue<Object> activeRequests = new LinkedBlockingQueue<Object>();
    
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
    public V computeIfNull(@NotNull K key, @NotNull Function<K, V> mappingFunction,
            @Nullable Consumer<V> computedConsumer) {
        return delegateMap.computeIfNull(key, mappingFunction, computedConsumer);
    }
    
    @Override
    @Nullable
    public V remove(@NotNull K key) {
        return delegateMap.remove(key);
    }
    
    @Override
    public void save() {
        // The same SaveRequest instance is passed on every call, so every background save writes
        // the delegate's contents as they stand at the moment it runs.
        MAP_SAVER.addSaveRequest(saveRequest, saveRequestAddedCallback);
    }
    
    @Override
    public void waitUntilSaveFinished() {
        synchronized (activeRequests) {
            // The loop condition is checked again after each wakeup, because a notify from one
            // completion can leave other markers still queued.
            while (!activeRequests.isEmpty()) {
                try {
                    activeRequests.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
    
    @Override
    public void delete() {
        delegateMap.delete();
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
     * Saves the delegate map synchronously in the calling thread.
     */
    public void forceSave() {
        // Does not touch activeRequests, so waitUntilSaveFinished neither waits for it nor
        // reflects it.
        delegateMap.save();
    }
}
