/*
 * Tests the per-thread context classes. Nested ThreadValueContext instances restore the outer
 * value when closed, and ThreadBasicContext marks presence. DisposableContext runs its registered
 * disposers when it closes. It also covers ThreadNDC and Speedometer, cancellation through
 * ProgressMonitorContext across ParallelWorkers threads, and ParallelExecutionWaitPoints holding
 * the first thread at a named point.
 */
package com.cydevia.core.util.threads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.core.util.DisposableContext;
import com.cydevia.core.util.ParallelExecutionWaitPoints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadContextsTest {

    private static class User extends ThreadValueContext<String> {
        User(String name) {
            super(name);
        }

        /**
         * Returns the value of the innermost User open on this thread, or null when none is open.
         */
        static String current() {
            return getContextValue(User.class);
        }
    }

    private static class Batch extends ThreadBasicContext {
        static boolean active() {
            return isIn(Batch.class);
        }
    }

    @Test
    public void nestedContextsRestoreTheirValuesAndDisposeOnClose() {
        List<String> disposed = new ArrayList<>();
        // try-with-resources closes in reverse order: disposables first, then outer.
        try (User outer = new User("alice"); DisposableContext disposables = new DisposableContext()) {
            // register returns true here because a DisposableContext is open on this thread.
            assertTrue(DisposableContext.register(() -> disposed.add("first")));
            assertTrue(DisposableContext.register(() -> disposed.add("second")));
            try (User inner = new User("bob"); Batch batch = new Batch()) {
                assertEquals("bob", User.current());
                assertTrue(Batch.active());
                // Two User contexts are open, yet User appears only once, so dump lists each open
                // context class a single time.
                assertEquals(Arrays.asList(User.class.getName(), DisposableContext.class.getName(), Batch.class.getName()), ThreadContextManager.dump());
            }
            assertEquals("alice", User.current());
            assertFalse(Batch.active());
            // Closing the inner block must not run the disposers; they belong to the still-open
            // DisposableContext.
            assertTrue(disposed.isEmpty());
        }
        // The disposers ran when the DisposableContext closed, in the order they were registered.
        assertEquals(Arrays.asList("first", "second"), disposed);
        assertNull(User.current());
        assertFalse(DisposableContext.isIn());

        String name = Thread.currentThread().getName();
        ThreadNDC.push("request 1");
        ThreadNDC.push("step 2");
        // The thread's name comes first, followed by the pushed entries from oldest to newest.
        assertArrayEquals(new String[] { name, "request 1", "step 2" }, ThreadNDC.getAllNDCs());
        ThreadNDC.pop();
        ThreadNDC.pop();
        // After both pops the thread name must be unchanged.
        assertEquals(name, Thread.currentThread().getName());

        // With arguments 2 and 10000, the first two touches return false and the third returns
        // true.
        Speedometer meter = new Speedometer(2, 10000);
        assertFalse(meter.touch());
        assertFalse(meter.touch());
        assertTrue(meter.touch());
    }

    @Test
    public void cancellationSparesThePrivilegedThreadAndSurvivesWrapping() throws Exception {
        // Two worker threads are created by a factory that makes daemon threads whose names start
        // with "worker-".
        ParallelWorkers<String> workers = new ParallelWorkers<>(2, new DaemonThreadFactory("worker"));
        try {
            // The test thread itself is canceled, yet checkCanceled right after must not throw for
            // it. Meanwhile the task it submits observes the cancellation on the worker thread.
            ProgressMonitorContext.hardCancel(Thread.currentThread());
            ProgressMonitorContext.checkCanceled();
            workers.addTask(() -> {
                assertTrue(Thread.currentThread().isDaemon());
                try {
                    ProgressMonitorContext.checkCanceled();
                    return "not canceled";
                } catch (ProgressMonitorContext.OperationCanceled e) {
                    return "canceled";
                }
            });
            workers.addTask(() -> Thread.currentThread().getName());
            List<String> results = new ArrayList<>();
            for (Future<String> future : workers.getAllFutures()) {
                results.add(future.get());
            }
            assertEquals("canceled", results.get(0));
            assertTrue(results.get(1), results.get(1).startsWith("worker-"));
        } finally {
            // Undoes the cancellation in finally, so a failed assertion cannot leave the thread
            // canceled for later tests.
            ProgressMonitorContext.unCancel();
            workers.dispose();
        }
        ProgressMonitorContext.OperationCanceled canceled = new ProgressMonitorContext.OperationCanceled();
        try {
            // The OperationCanceled sits two causes deep, and the exact same instance must be
            // rethrown. With no such cause in the chain, as in the next call, the method just
            // returns.
            ProgressMonitorContext.maybeRethrowCanceled(new RuntimeException(new IllegalStateException(canceled)));
            fail();
        } catch (ProgressMonitorContext.OperationCanceled e) {
            assertSame(canceled, e);
        }
        ProgressMonitorContext.maybeRethrowCanceled(new RuntimeException());
    }

    @Test
    public void waitPointsHoldTheFirstThreadOnly() throws Exception {
        // The first thread to reach "point" is held; the 20000 is the limit on how long it waits.
        ParallelExecutionWaitPoints.stopFirstThreadAt("point", 20000);
        CountDownLatch passed = new CountDownLatch(1);
        Thread first = new Thread(() -> {
            ParallelExecutionWaitPoints.performWait("point");
            passed.countDown();
        });
        first.start();
        // Polls up to 500 times, every 10 ms, until the first thread is parked in a timed wait.
        // This makes sure the test thread arrives second.
        for (int i = 0; i < 500 && first.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(10);
        }
        // the next thread to arrive does not wait
        ParallelExecutionWaitPoints.performWait("point");
        // The latch still counts 1, so the first thread is still held after the second passed
        // through.
        assertEquals(1, passed.getCount());
        ParallelExecutionWaitPoints.restartWaitingThreads("point");
        // Releasing the point lets the held thread continue and count the latch down.
        assertTrue(passed.await(5, TimeUnit.SECONDS));
    }
}
