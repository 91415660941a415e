/*
 * Tests DateUtils: day and month stepping at month ends in the leap year 2024, comparisons that
 * look only at the calendar day, RFC 2822 formatting, and calls from many threads that go through
 * its shared state. Dates are built with GregorianCalendar in the default time zone, and months
 * are the zero-based Calendar constants.
 */
package com.cydevia.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.stream.IntStream;

import org.junit.Test;

public class DateUtilsTest {

    /**
     * Seconds and milliseconds are zero, in the default time zone.
     */
    private static Date date(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month, day, hour, minute).getTime();
    }

    @Test
    public void calendarArithmetic() {
        Date d = date(2024, Calendar.MARCH, 31, 15, 30);
        assertEquals(date(2024, Calendar.MARCH, 31, 0, 0), DateUtils.clearTime(d));
        assertTrue(DateUtils.isDateOnly(DateUtils.clearTime(d)));
        assertFalse(DateUtils.isDateOnly(d));
        assertEquals(date(2024, Calendar.APRIL, 1, 15, 30), DateUtils.nextDay(d));
        assertEquals(date(2024, Calendar.MARCH, 30, 15, 30), DateUtils.prevDay(d));
        // the day is clamped to the end of a shorter month
        assertEquals(date(2024, Calendar.FEBRUARY, 29, 15, 30), DateUtils.prevMonth(d, 31));
        // April has 30 days, so the requested day 31 becomes April 30.
        assertEquals(date(2024, Calendar.APRIL, 30, 15, 30), DateUtils.nextMonth(d, 31));
        // The day argument sets the day of the target month, here 10.
        assertEquals(date(2024, Calendar.MAY, 10, 15, 30), DateUtils.nextMonth(date(2024, Calendar.APRIL, 20, 15, 30), 10));
        // the same weekday on or before (after) the same day of the previous (next) month
        assertEquals(date(2024, Calendar.FEBRUARY, 25, 15, 30), DateUtils.prevMonth(d));
        assertEquals(date(2024, Calendar.MAY, 5, 15, 30), DateUtils.nextMonth(d));
        assertTrue(DateUtils.lessThan(date(2024, Calendar.MARCH, 30, 23, 0), d));
        // Only the day counts: 01:00 on the same day is not less, even though it is earlier than
        // 15:30.
        assertFalse(DateUtils.lessThan(date(2024, Calendar.MARCH, 31, 1, 0), d));
        assertTrue(DateUtils.equals(date(2024, Calendar.MARCH, 31, 1, 0), d));
        assertTrue(DateUtils.greaterThan(date(2025, Calendar.JANUARY, 1, 0, 0), d));
    }

    @Test
    public void rfc2822FormatIsSharedSafelyBetweenThreads() throws Exception {
        // The zone offset follows the seconds and depends on the default time zone, so only the
        // prefix is checked.
        assertTrue(DateUtils.formatRFC2822DateTime(date(2004, Calendar.JULY, 2, 13, 4)).startsWith("2 Jul 2004 13:04:00 "));
        // formatting from several threads at once gives what a format of its own gives
        assertTrue(IntStream.range(0, 20000).parallel().allMatch(i -> {
            // 86400000 ms is one day, so the dates step by 37 days across many years.
            Date d = new Date(86400000L * 37 * i);
            return DateUtils.formatRFC2822DateTime(d).equals(new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US).format(d));
        }));
    }

    @Test
    public void sharedCalendarIsUsedByOneThreadAtATime() {
        assertTrue(IntStream.range(0, 20000).parallel().allMatch(i -> {
            // Days stay within 1..28, so changing the month never rolls the date into the next
            // month or year, and the year must come back unchanged.
            Date d = date(2000 + i % 50, i % 12, 1 + i % 28, 12, 0);
            return DateUtils.getYear(DateUtils.setMonth(d, (i + 1) % 12)) == 2000 + i % 50;
        }));
    }

    @Test
    public void monthLabelsDoNotDependOnTheCallBefore() {
        // The shared calendar is reachable from this package; it is left mid-year here so the
        // month labels are checked against a leftover state.
        DateUtils.calendar.setTime(date(2024, Calendar.JUNE, 15, 12, 0));
        DateUtils.getWeekShortLabels("EEE");
        assertEquals("[01, 02, 03, 04, 05, 06, 07, 08, 09, 10, 11, 12]", Arrays.toString(DateUtils.getMonthLabels("MM")));
    }
}
