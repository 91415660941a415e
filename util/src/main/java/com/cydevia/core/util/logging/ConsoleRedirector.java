/*
 * Captures everything printed to System.out or System.err while a runnable executes and returns it
 * as a trimmed string, restoring the original stream afterwards even if the runnable throws.
 */
package com.cydevia.core.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.jetbrains.annotations.NotNull;

public class ConsoleRedirector {

    @NotNull
    public static String redirectOut(Runnable runnable) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream orig = System.out;
        try {
            // The replacement is JVM-wide, so output from other threads during the run is captured
            // too.
            System.setOut(new PrintStream(out, true));
            runnable.run();
        } finally {
            System.setOut(orig);
        }
        return out.toString().trim();
    }

    @NotNull
    public static String redirectErr(Runnable runnable) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream orig = System.err;
        try {
            System.setErr(new PrintStream(out, true));
            runnable.run();
        } finally {
            System.setErr(orig);
        }
        return out.toString().trim();
    }

    private ConsoleRedirector() {
    }
}
