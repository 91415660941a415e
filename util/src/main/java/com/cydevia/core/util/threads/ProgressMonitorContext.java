/*
 * Holds one process-wide cancel flag that any thread can poll through checkCanceled, except one
 * optional privileged thread that keeps running. The flag is raised by hardCancel and cleared by
 * unCancel.
 */
package com.cydevia.core.util.threads;

import com.cydevia.core.util.exceptions.ExceptionUtils;

import org.eclipse.core.runtime.OperationCanceledException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProgressMonitorContext {

    /**
     * It extends Error rather than Exception, so catch (Exception) blocks do not swallow it. asOCE
     * wraps it as the cause of an OperationCanceledException.
     */
    public static class OperationCanceled extends Error {
        public OperationCanceledException asOCE() {
            return (OperationCanceledException) new OperationCanceledException().initCause(this);
        }
    }

    private static boolean canceled = false;

    @Nullable
    private static Thread privilegedThread = null;

    public static void checkCanceled() {
        if (isCanceled()) {
            throw new OperationCanceled();
        }
    }

    /**
     * The privileged thread is replaced on every call, and null exempts no thread.
     */
    public static synchronized void hardCancel(@Nullable Thread privilegedThread) {
        canceled = true;
        ProgressMonitorContext.privilegedThread = privilegedThread;
    }

    /**
     * Clears only the flag. The privileged thread stays recorded, but it has no effect until the
     * next hardCancel.
     */
    public static synchronized void unCancel() {
        canceled = false;
    }

    /**
     * Lets a catch-all handler pass cancellation on: if findException locates an OperationCanceled
     * in th, that instance is rethrown.
     */
    public static void maybeRethrowCanceled(@NotNull Throwable th) {
        OperationCanceled oc = (OperationCanceled) ExceptionUtils.findException(th, OperationCanceled.class);
        if (oc != null) {
            throw oc;
        }
    }

    public static synchronized boolean isCanceled() {
        // True for every thread except the privileged one once the flag is set. Example: after
        // hardCancel(t), thread t sees false and all others see true.
        return canceled && Thread.currentThread() != privilegedThread;
    }

    private ProgressMonitorContext() {}

}
