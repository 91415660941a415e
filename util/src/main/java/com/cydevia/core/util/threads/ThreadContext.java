/*
 * A per-thread scope: creating one pushes it on the current thread's context stack, and close pops
 * it, so it suits try-with-resources.
 */
package com.cydevia.core.util.threads;

import org.jetbrains.annotations.NotNull;

public abstract class ThreadContext implements AutoCloseable {

    public ThreadContext() {
        ThreadContextManager.push(this);
    }

    @Override
    public void close() {
        // Must be called on the creating thread, in reverse order of creation; otherwise the
        // manager logs a corrupted stack.
        ThreadContextManager.pop(this);
    }

    @Override
    @NotNull
    public String toString() {
        return getClass().getName();
    }

}
