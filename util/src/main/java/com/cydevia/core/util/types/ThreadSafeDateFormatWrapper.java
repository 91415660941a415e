package com.cydevia.core.util.types;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A DateFormat that may be shared by threads: each thread formats and parses with its own copy of
 * the wrapped format.
 */
public class ThreadSafeDateFormatWrapper extends DateFormat {

    @NotNull
    private final ThreadLocal<DateFormat> formats;

    public ThreadSafeDateFormatWrapper(@NotNull final DateFormat format) {
        final DateFormat prototype = (DateFormat) format.clone();
        formats = ThreadLocal.withInitial(() -> (DateFormat) prototype.clone());
        // DateFormat's own equals, hashCode and getters read these fields.
        calendar = prototype.getCalendar();
        numberFormat = prototype.getNumberFormat();
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return formats.get().format(date, toAppendTo, fieldPosition);
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        return formats.get().parse(source, pos);
    }
}
