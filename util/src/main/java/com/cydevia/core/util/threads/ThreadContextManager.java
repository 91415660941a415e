/*
 * Keeps one stack of open thread contexts per thread, which ThreadContext pushes on creation and
 * pops on close. dump lists the open contexts by class, and printDump writes that list to standard
 * output.
 */
package com.cydevia.core.util.threads;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ThreadContextManager {

    @NotNull
    private static final ThreadLocal<ThreadContextManagerImpl> instance = ThreadLocal.withInitial(() -> new ThreadContextManagerImpl());

    private ThreadContextManager() {
    }

    public static void push(@NotNull ThreadContext context) {
        instance.get().push(context);
    }

    public static void pop(@NotNull ThreadContext context) {
        instance.get().pop(context);
    }

    @NotNull
    public static List<String> dump() {
        return instance.get().dump();
    }

    public static void printDump() {
        instance.get().printDump();
    }

    private static class ThreadContextManagerImpl {

        @NotNull
        private static final Logger log = Logger.getLogger(ThreadContextManagerImpl.class);

        @NotNull
        private final Stack<ThreadContext> contextStack = new Stack<>();

        public void push(@NotNull ThreadContext context) {
            contextStack.push(context);
        }

        public void pop(@NotNull ThreadContext context) {
            // The top entry is always removed, even when it is not the given context, so a close
            // out of order drops the wrong entry and only logs. Popping an empty stack throws
            // EmptyStackException.
            if (contextStack.pop() != context) {
                log.error("Thread context stack corrupted");
            }
        }

        @NotNull
        public List<String> dump() {
            List<String> contextDumps = new LinkedList<>();
            Set<Class<?>> classes = new HashSet<>();
            // Iterates from the oldest pushed context to the newest, keeping one entry per class.
            // For nested contexts of the same class, only the outermost one's toString appears.
            for (ThreadContext context : contextStack) {
                if (!classes.contains(context.getClass())) {
                    contextDumps.add(context.toString());
                    classes.add(context.getClass());
                }
            }
            return Collections.unmodifiableList(contextDumps);
        }

        public void printDump() {
            System.out.println("Thread Context Dump:");
            List<String> contextDumps = dump();
            if (contextDumps.isEmpty()) {
                System.out.println("\t<EMPTY>");
            }
            for (String contextDump : contextDumps) {
                System.out.println("\t" + contextDump);
            }
        }

    }

}
