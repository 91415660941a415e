/*
 * Sends Callable tasks to a fixed-size pool and keeps their futures, in submission order, so
 * callers can collect the results later.
 */
package com.cydevia.core.util.threads;

import com.cydevia.core.util.IDisposable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class ParallelWorkers<T> implements IDisposable {

    private final ExecutorService threadPool;
    private final List<Future<T>> futures = new ArrayList<>();
    
    public ParallelWorkers(int numberOfThreads, ThreadFactory threadFactory) {
        threadPool = Executors.newFixedThreadPool(numberOfThreads, threadFactory);
    }

    public void addTask(Callable<T> task) {
        // Each future is added as its task is submitted; the list grows until the object is
        // dropped.
        futures.add(threadPool.submit(task));
    }

    public Collection<Future<T>> getAllFutures() {
        // Returns the live internal list, so tasks added later show up in it too.
        return futures;
    }
    
    @Override
    public void dispose() {
        // Stops new submissions without waiting; tasks already queued still run, and their futures
        // stay in the list.
        threadPool.shutdown();
    }

}
