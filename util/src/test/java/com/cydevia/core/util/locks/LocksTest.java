/*
 * Tests the locking helpers: KeyLocks per-key locks, FileLock and ReentrantFileLock lock files,
 * and LockUtils running code under a ReentrantLock. Threads are ordered with latches, and every
 * wait has a time limit so a hang becomes a failure.
 */
package com.cydevia.core.util.locks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.core.util.RunnableWEx;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keyLockBlocksOtherThreadsOfTheSameKeyOnly() throws Exception {
        final KeyLocks<String> locks = new KeyLocks<>();
        final CountDownLatch otherKeyDone = new CountDownLatch(1);
        final CountDownLatch sameKeyDone = new CountDownLatch(1);
        // try-with-resources releases "a" at the end of the block, which is what lets the thread
        // waiting on the same key finish.
        try (KeyLocks<String>.KeyLock lock = locks.lock("a")) {
            // re-entry by the owner does not block
            locks.lock("a").unlock();
            new Thread(() -> {
                locks.lock("b").unlock();
                otherKeyDone.countDown();
            }).start();
            new Thread(() -> {
                locks.lock("a").unlock();
                sameKeyDone.countDown();
            }).start();
            assertTrue(otherKeyDone.await(5, TimeUnit.SECONDS));
            // Still blocked after 300 ms while "a" is held; the other key finished without
            // waiting.
            assertFalse(sameKeyDone.await(300, TimeUnit.MILLISECONDS));
        }
        assertTrue(sameKeyDone.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void fileLocksRunTheTaskAndCountNesting() throws Exception {
        // The "sub" directory does not exist yet; after the run the lock file exists as a file.
        File lockFile = new File(tmp.getRoot(), "sub/lock");
        assertEquals("done", FileLock.runWith(lockFile, new RunnableWEx<String>() {
            @Override
            public String runWEx() {
                return "done";
            }
        }));
        assertTrue(lockFile.isFile());
        // a second thread of this JVM waits for the first one's lock
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            try {
                FileLock.runWith(lockFile, () -> {
                    entered.countDown();
                    // The holder keeps the file lock until release is counted down, at most five
                    // seconds.
                    return release.await(5, TimeUnit.SECONDS);
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        holder.start();
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        // Releases the holder after 300 ms, while the main thread is already waiting in runWith
        // for the same file.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            release.countDown();
        }).start();
        // The task sees a count of 0 only if it ran after the holder let go; "too early" would
        // mean it did not wait.
        assertEquals("second", FileLock.runWith(lockFile, () -> release.getCount() == 0 ? "second" : "too early"));
        holder.join();

        ReentrantFileLock lock = new ReentrantFileLock(new File(tmp.getRoot(), "reentrant/lock"));
        // tryLock and lock by the same thread nest, two unlocks balance them, and a third unlock
        // throws IllegalStateException.
        assertTrue(lock.tryLock());
        lock.lock();
        lock.unlock();
        lock.unlock();
        try {
            lock.unlock();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void lockUtilsWrapFailuresAndRelease() {
        ReentrantLock lock = new ReentrantLock();
        // doWithLock returns what the task returns.
        assertEquals(Integer.valueOf(7), LockUtils.doWithLock(lock, () -> 7));
        final AtomicBoolean held = new AtomicBoolean();
        try {
            // The task runs with the lock held; its exception comes back wrapped in a
            // RuntimeException with the original as cause, and the lock is released afterwards.
            LockUtils.doWithLockVoid(lock, () -> {
                held.set(lock.isHeldByCurrentThread());
                throw new IllegalStateException("x");
            });
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        assertTrue(held.get());
        assertFalse(lock.isLocked());
    }
}
