package com.cydevia.core.util.exceptions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The first throwable of the given class (or a subclass) in the cause chain, starting with th
     * itself; null when there is none.
     */
    @Nullable
    public static Throwable findException(@Nullable Throwable th, @NotNull Class<? extends Throwable> cls) {
        for (Throwable t = th; t != null; t = (t.getCause() == t) ? null : t.getCause()) {
            if (cls.isInstance(t)) {
                return t;
            }
        }
        return null;
    }
}
