/*
 * A thread context whose value is TRUE while an instance of the subclass is open on the current
 * thread.
 */
package com.cydevia.core.util.threads;

import org.jetbrains.annotations.NotNull;

public abstract class ThreadBasicContext extends ThreadValueContext<Boolean> {

    public ThreadBasicContext() {
        super(Boolean.TRUE);
    }

    /**
     * After the outermost instance closes, the restored backup is null, so this returns false.
     * While nested instances remain open, it stays true.
     */
    protected static boolean isIn(@NotNull Class context) {
        return getContextValue(context) != null;
    }

}
