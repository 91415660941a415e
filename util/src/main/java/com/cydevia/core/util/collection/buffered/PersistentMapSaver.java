/*
 * Runs queued save requests one at a time, in FIFO order, on a single daemon thread. The
 * constructor submits a task that blocks on the queue. Each request taken is submitted as a task
 * that runs it and then blocks on the queue again to submit the next one, so the executor never
 * holds more than one pending task. addSaveRequest skips a request that is already waiting, as
 * judged by its equals.
 */
package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.threads.DaemonThreadFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the save requests of a saver one at a time on its own daemon thread.
 */
class PersistentMapSaver {
    private static final Logger logger = Logger.getLogger(PersistentMapSaver.class);

    @NotNull
    private final BlockingQueue<AsynchronousSavingPersistentMapImpl.SaveRequest> saveRequestsQueue = new LinkedBlockingQueue<>();

    private class ExecutorSaveTask implements Runnable {

        @NotNull
        private final AsynchronousSavingPersistentMapImpl.SaveRequest request;

        public ExecutorSaveTask(@NotNull AsynchronousSavingPersistentMapImpl.SaveRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                request.run();
            } finally {
                // In finally, so a request that throws still lets the loop go on to the next one.
                executeNextInQueueOrWait();
            }
        }
    }

    private final ExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("AsynchronousSavingExecutor"));

    public PersistentMapSaver() { // starts the loop that waits for save requests
        executorService.submit(new Runnable() {

            @Override
            public void run() {
                executeNextInQueueOrWait();
            }
        });
    }

    private void executeNextInQueueOrWait() {
        try {
            executorService.submit(new ExecutorSaveTask(saveRequestsQueue.take())); // will wait until some save
            // request appears in the queue
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void addSaveRequest(@NotNull AsynchronousSavingPersistentMapImpl.SaveRequest request, @NotNull Runnable saveRequestAdded) {
        synchronized (saveRequestsQueue) {
            // Check and add share one lock, so two threads cannot queue the same request twice.
            // The callback runs only for a request that is really added, and before the saving
            // thread can take it.
            if (!saveRequestsQueue.contains(request)) {
                saveRequestAdded.run();
                saveRequestsQueue.add(request);
            }
        }
    }

}
