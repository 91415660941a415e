/*
 * Ties a per-thread set of IDisposable objects to the outermost DisposableContext open on the
 * thread. That root context creates the state when it is constructed. In close it disposes each
 * registered object in registration order and then drops the state. Nested contexts share the
 * state and close without disposing, and register and unregister act only while a context is open
 * and not disposing.
 */
package com.cydevia.core.util;

import com.cydevia.core.util.threads.ThreadContext;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  {@link ThreadContext} with support for registration and disposing of {@link IDisposable} objects.
 */
public class DisposableContext extends ThreadContext {

    private static class ContextState {
        public final Set<IDisposable> disposables = new LinkedHashSet<IDisposable>();
        /**
         * Set while disposeAll runs, so a register or unregister call made from inside a dispose
         * method returns false instead of changing the set being iterated.
         */
        public boolean locked = false;
    }

    @NotNull
    private static final Logger log = Logger.getLogger(DisposableContext.class);

    @NotNull
    private static final ThreadLocal<ContextState> contextStateTL = new ThreadLocal<ContextState>();

    /**
     * Initialized before the constructor body runs, so it records whether an enclosing context
     * already existed on this thread.
     */
    private final boolean rootDisposableContext = !DisposableContext.isIn();

    public DisposableContext() {
        super();
        if (rootDisposableContext) {
            contextStateTL.set(new ContextState());
        }
    }

    @Override
    public void close() {
        if (rootDisposableContext) {
            disposeAll();
            // Removing the state ends the scope for this thread; isIn then reports false and
            // register returns false until a new root context is created.
            contextStateTL.remove();
        }

        super.close();
    }

    public static boolean isIn() {
        if (contextStateTL.get() != null) {
            return true;
        }

        return false;
    }

    public static boolean isRegistered(@NotNull final IDisposable disp) {
        final ContextState state = contextStateTL.get();

        if ((state != null) && state.disposables.contains(disp)) {
            return true;
        }

        return false;
    }

    public static boolean register(@NotNull final IDisposable disp) {
        final ContextState state = contextStateTL.get();

        if (isChangeable(state) && state.disposables.add(disp)) {
            return true;
        }

        return false;
    }

    public static boolean unregister(@NotNull final IDisposable disp) {
        final ContextState state = contextStateTL.get();

        if (isChangeable(state) && state.disposables.remove(disp)) {
            return true;
        }

        return false;
    }

    private static void disposeAll() {
        final ContextState state = contextStateTL.get();

        if (isChangeable(state) && !state.disposables.isEmpty()) {
            try {
                state.locked = true;

                for (final IDisposable d : state.disposables) {
                    try {
                        // A failing dispose is logged and the remaining objects are still
                        // disposed.
                        d.dispose();
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                    }
                }

                state.disposables.clear();
            } finally {
                state.locked = false;
            }
        }
    }

    private static boolean isChangeable(@Nullable final ContextState state) {
        if ((state != null) && !state.locked) {
            return true;
        }

        return false;
    }
}
