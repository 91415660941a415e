/*
 * Hands every format and parse call to a per-thread copy of one prototype, so threads never share
 * a format instance while it works.
 */
package com.cydevia.core.util.types;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.jetbrains.annotations.NotNull;

/**
 * A NumberFormat that may be shared by threads: each thread uses its own copy of the wrapped
 * format.
 */
public class ThreadSafeNumberFormatWrapper extends NumberFormat {

    @NotNull
    private final ThreadLocal<NumberFormat> formats;

    public ThreadSafeNumberFormatWrapper(@NotNull NumberFormat format) {
        // Cloned at once, so later changes to the caller's format do not reach the copies;
        // configure the format before wrapping it.
        final NumberFormat prototype = (NumberFormat) format.clone();
        // Each thread clones the prototype on its first call.
        formats = ThreadLocal.withInitial(() -> (NumberFormat) prototype.clone());
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        return formats.get().format(number, toAppendTo, pos);
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return formats.get().format(number, toAppendTo, pos);
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        return formats.get().parse(source, parsePosition);
    }
}
