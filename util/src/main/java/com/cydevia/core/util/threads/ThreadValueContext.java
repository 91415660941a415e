package com.cydevia.core.util.threads;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pushes/pops typed values into thread context.
 * Contexts may be nested.
 * <p>
 * This class offers static getter {@link #getContextValue} to obtain its value of specific instances.
 *
 * @param <T> type of value stored in this context
 */
public abstract class ThreadValueContext<T> extends ThreadContext {

    /**
     * Per-thread values, keyed by the concrete class of the context.
     */
    @NotNull
    private static final ThreadLocal<Map<Class, Object>> contextValueMapTL = ThreadLocal.withInitial(() -> new HashMap<>());

    @Nullable
    private final T backupContextValue;

    public ThreadValueContext(@Nullable T value) {
        // Saves the value of any enclosing context of the same class, so that close can restore
        // it. This makes nesting work as long as contexts close in reverse order.
        backupContextValue = getContextValue();
        setContextValue(value);
    }

    @Override
    public void close() {
        // Restoring null leaves a null entry instead of removing it. getContextValue returns null
        // for that entry just as for a missing key.
        setContextValue(backupContextValue);
        super.close();
    }

    private void setContextValue(@Nullable T value) {
        setContextValue(getClass(), value);
    }

    @Nullable
    private T getContextValue() {
        return getContextValue(getClass());
    }

    private static <V> void setContextValue(@NotNull Class context, @Nullable V value) {
        contextValueMapTL.get().put(context, value);
    }

    @Nullable
    protected static <V> V getContextValue(@NotNull Class context) {
        return (V) contextValueMapTL.get().get(context);
    }

}
