package com.cydevia.core.util.locks;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.jetbrains.annotations.NotNull;

/**
 * Locking utility class which provides locks per key instance, eq by {@link Object#equals(Object)}.
 * A thread that already holds the lock for a key gets a no-op lock.
 */
public final class KeyLocks<K> {

    @NotNull
    private final ConcurrentMap<K, KeyLockImpl> keysPool = new ConcurrentHashMap<>();

    /**
     * Block thread execution until resource specified by the key is available
     * @param key - the key
     * @return the lock
     */
    @NotNull
    public KeyLock lock(@NotNull K key) {
        // Created once and reused across retries; its owner is the calling thread.
        KeyLockImpl keyLock = new KeyLockImpl(key);
        while (true) {
            // Only the thread whose lock is stored for the key goes on. Others wait for its
            // release and then try putIfAbsent again.
            KeyLockImpl existingLock = keysPool.putIfAbsent(key, keyLock);
            if (existingLock == null) {
                return keyLock;
            }
            // Re-entry by the owner returns a no-op lock, so only the outermost unlock frees the
            // key.
            if (Thread.currentThread() == existingLock.ownerThread) {
                return new KeyLock();
            }
            existingLock.await();
        }
    }

    public class KeyLock extends AbstractLock implements Lock, AutoCloseable {

        @Override
        public void lock() {
            //noop
        }

        public void await() {
            //noop
        }

        @Override
        public void unlock() {
            //noop
        }

        @Override
        public void close() {
            unlock();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public class KeyLockImpl extends KeyLock {

        @NotNull
        private final CountDownLatch latch = new CountDownLatch(1);
        @NotNull
        private final Thread ownerThread = Thread.currentThread();
        @NotNull
        private final K key;

        private KeyLockImpl(@NotNull K key) {
            this.key = key;
        }

        @Override
        public void lock() {
            //noop
        }

        @Override
        public void await() {
            try {
                // Waits at most one hour, then fails with the key and the owner thread name.
                if (!latch.await(1, TimeUnit.HOURS)) {
                    throw new RuntimeException(String.format("Waiting timeout for lock: %s, owner thread: %s", key, ownerThread.getName()));
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(ex);
            }
        }

        @Override
        public void unlock() {
            try {
                // The key is removed before waiters are released, so a woken thread finds the slot
                // free.
                keysPool.remove(key);
            } finally {
                latch.countDown();
            }
        }
    }
}
