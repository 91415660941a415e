package com.cydevia.core.util.threads;

import com.cydevia.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Pushes/pop thread Nested Diagnostic Context.
 * Contexts may be nested.
 * <p>
 * Extremely fast repeated invocations of {@link #push} are automatically eliminated.
 *
 * @see #push(java.lang.String)
 */
public class ThreadNDC {

    /**
     * Delimeter used between NDC data in {@link Thread} name.
     */
    public static final String SEPARATOR = " | ";

    /**
     * Special "key" meaning turn on (or off) a behavior needed for testing.
     */
    public static final String TESTING_MODE = new String("TESTING_MODE");
    private static volatile boolean speedometerOff = false;

    private static class ThreadState {
        @NotNull private final Speedometer meter = new Speedometer(20, 100);
        @NotNull private final Deque<String> stack = new LinkedList<>();

        public ThreadState() {
        }

        public boolean nameChangeAllowed(String name) {
            // See #push for details
            boolean allowed = speedometerOff || !meter.touch();

            // A null entry still records the push, so the matching pop sees null and leaves the
            // name alone. This keeps push and pop paired.
            stack.push(allowed ? name : null);
            return allowed;
        }

        public String getOriginalName() {
            return stack.pop();
        }

    }

    /**
     * Each thread has its own rate meter and stack of earlier names.
     */
    @NotNull private static final ThreadLocal<ThreadState> stateTL = new ThreadLocal<ThreadState>() {
        @Override
        protected ThreadState initialValue() {
            return new ThreadState();
        }
    };

    /**
     * Pushes message into Nested Diagnostic Context.
     * Context could be then obtained by {@link #getAllNDCs}.
     * Extremely fast repeated invocations are automatically eliminated.
     *
     * @param message context data.
     * @see #getAllNDCs
     */
    public static void push(@NotNull String message) {

        // Enables/disables testing mode: the speedometerOff flag is turned ON/OFF.
        if (message == TESTING_MODE) {
            // Affects all threads. Each push of TESTING_MODE flips the flag again.
            speedometerOff = !speedometerOff; // this will turn testing mode on/off
            return;
        }

        Thread t = Thread.currentThread();
        String name = t.getName();
        // Allowed unless this thread pushed more than 20 times within 100 ms. A disallowed push
        // leaves the thread name unchanged.
        if (stateTL.get().nameChangeAllowed(name)) {
            //push only if allowed
            t.setName(name + SEPARATOR + message);
        }
    }

    /**
     * Restores the thread name from before the last {@link #push}.
     */
    public static void pop() {
        String originalName = stateTL.get().getOriginalName();
        if (originalName != null) {
            Thread.currentThread().setName(originalName);
        }
    }

    /**
     * Retrieves the base thread name followed by all values pushed by {@link #push},
     * from the very first to the last.
     *
     * @return array with all NDC in thread
     */
    public static String[] getAllNDCs() {
        String threadName = Thread.currentThread().getName();
        List<String> result = new ArrayList<>();

        // A thread named "main | a | b" gives ["main", "a", "b"]. A pushed message that itself
        // contains SEPARATOR is split as well.
        int i = threadName.indexOf(SEPARATOR);
        while (i >= 0) {
            result.add(threadName.substring(0, i));
            threadName = threadName.substring(i + SEPARATOR.length());
            i = threadName.indexOf(SEPARATOR);
        }

        result.add(threadName);
        return result.toArray(StringUtils.EMPTY_STRING_ARRAY);
    }

    private ThreadNDC() {
    }

}
