/*
 * Runs a callback while holding a given ReentrantLock and unlocks in a finally block, so the lock
 * is freed whether the callback returns or throws.
 */
package com.cydevia.core.util.locks;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lock utility class
 */
public class LockUtils {

    @SuppressWarnings("unused")
    @Nullable
    public static <T> T doWithLock(@NotNull ReentrantLock lock, @NotNull Callable<T> callable) {
        lock.lock();
        try {
            return callable.call();
        } catch (Exception e) {
            // Any Exception, checked or not, leaves wrapped in a RuntimeException; Errors pass
            // through unwrapped.
            throw new RuntimeException("Lock operation error ", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * A Runnable cannot throw checked exceptions, so only runtime ones get wrapped here.
     */
    public static void doWithLockVoid(@NotNull ReentrantLock lock, @NotNull Runnable runnable) {
        lock.lock();
        try {
            runnable.run();
        } catch (Exception e) {
            throw new RuntimeException("Lock operation error ", e);
        } finally {
            lock.unlock();
        }
    }
}
