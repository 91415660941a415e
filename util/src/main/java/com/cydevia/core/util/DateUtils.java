/*
 * Calendar helpers that read and shift date fields, build month and weekday labels, compare dates
 * by calendar day and clear the time of day. Most getters and setters reuse one static Calendar
 * built for a locale taken from the dateutils.locale system property. They are synchronized on the
 * class, so calls nested inside them (getDayOfWeek inside prevMonth, setDay inside nextMonth)
 * reenter the same lock and work on the same calendar. Day rolling, time clearing and comparison
 * build a fresh Calendar per call and take no lock.
 */
package com.cydevia.core.util;

import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class DateUtils {
    /**
     * 24*60*60*1000 = 86,400,000 fits in an int, so this int arithmetic does not overflow before
     * widening to long.
     */
    public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    public static final long HOUR = 60 * 60 * 1000L;
    public static final long DAY = 24 * HOUR;

    protected static final int countMonths = 12;
    protected static final int countDays = 7;
    /**
     * Set once at class load and used by every Calendar and formatter here, except isDateOnly and
     * the RFC 2822 formatter.
     */
    protected static Locale locale = configureDateLocale();
    /**
     * Shared calendar. Most methods overwrite its time before reading it, and they are
     * synchronized on the class so that two threads never use it at once. Methods that create
     * their own Calendar leave it alone.
     */
    protected static Calendar calendar = Calendar.getInstance(locale);

    /**
     * Parses dateutils.locale as language[_country[_variant]], for example "cs_CZ" gives language
     * cs and country CZ; an unset property, an empty value or more than three segments keeps the
     * JVM default locale.
     */
    private static Locale configureDateLocale() {

        Locale userLocale = Locale.getDefault();

        String dateLocale = System.getProperty("dateutils.locale");

        if (dateLocale != null) {

            StringTokenizer tok = new StringTokenizer(dateLocale, "_");
            int segments = tok.countTokens();

            try {
                switch (segments) {
                case 1:
                    userLocale = new Locale(tok.nextToken());
                    break;
                case 2:
                    userLocale = new Locale(tok.nextToken(), tok.nextToken());
                    break;
                case 3:
                    userLocale = new Locale(tok.nextToken(), tok.nextToken(), tok.nextToken());

                }
            } catch (NoSuchElementException e) {

            }
        }

        return userLocale;
    }

    public static synchronized String[] getMonthLabels(String format) {
        String[] months = new String[countMonths];
        // Moves the shared calendar to 1 January of whatever year it last held, so the twelve
        // rolls below yield January through December; roll changes only the month and never the
        // year.
        calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1);
        // The MEDIUM date instance only supplies a SimpleDateFormat for the locale; applyPattern
        // then replaces its pattern entirely.
        SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        formatter.applyPattern(format);
        for (int i = 0; i < countMonths; i++) {
            months[i] = formatter.format(calendar.getTime());
            calendar.roll(Calendar.MONTH, true);
        }
        return months;
    }

    public static synchronized String[] getWeekShortLabels(String format) {
        String[] weekLabels = new String[countDays];
        // Moves the shared calendar to the first day of the week it currently holds, then rolls
        // DAY_OF_WEEK, which wraps within the week, to label each weekday in order; with Monday
        // first the labels run Monday through Sunday.
        calendar.set(Calendar.DAY_OF_WEEK, getFirstDayOfWeek(calendar));
        SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        formatter.applyPattern(format);
        for (int i = 0; i < countDays; i++) {
            weekLabels[i] = formatter.format(calendar.getTime());
            calendar.roll(Calendar.DAY_OF_WEEK, true);
        }
        return weekLabels;
    }

    public static int getFirstDayOfWeek(Calendar calendar) {
        // For the Czech country code, Monday is returned whatever first day the passed calendar
        // was built with.
        if (DateUtils.locale.getCountry().equals("CZ")) {
            return Calendar.MONDAY;
        }

        return calendar.getFirstDayOfWeek();
    }

    public static synchronized Date setYear(Date date, int year) {
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // Month, day and time of day are kept; with the default lenient calendar, 29 February
        // moved to a non-leap year becomes 1 March.
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    public static synchronized Date setMonth(Date date, int month) {
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DATE);
        // Setting day 1 first lets getActualMaximum measure the target month; the old day is then
        // clamped, so 31 January with month 1 (February, zero-based) in a leap year gives 29
        // February.
        calendar.set(year, month, 1);
        int dayMax = calendar.getActualMaximum(Calendar.DATE);
        if (dayMax < day) {
            calendar.set(year, month, dayMax);
        } else {
            calendar.set(year, month, day);
        }
        return calendar.getTime();
    }

    public static synchronized Date setDay(Date date, int day) {
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // Days out of range roll over leniently; for example, day 0 gives the last day of the
        // previous month.
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    public static synchronized int getYear(Date date) {
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    public static synchronized int getMonth(Date date) {
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH);
    }

    public static synchronized int getDay(Date date) {
        calendar.setTime(date);
        return calendar.get(Calendar.DATE);
    }

    public static synchronized int getDayOfWeek(Date date) {
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Works on its own Calendar, so it needs no lock; add carries into month and year, so 31
     * December moved up gives 1 January.
     */
    public static Date roolDay(Date date, boolean up) {
        Calendar calendar = Calendar.getInstance(DateUtils.locale);
        calendar.setTime(date);
        if (up) {
            calendar.add(Calendar.DATE, 1);
        } else {
            calendar.add(Calendar.DATE, -1);
        }
        return calendar.getTime();
    }

    /**
     * A negative steps value reverses the direction that up selects.
     */
    public static Date roolDay(Date date, int steps, boolean up) {
        Calendar calendar = Calendar.getInstance(DateUtils.locale);
        calendar.setTime(date);
        if (up) {
            calendar.add(Calendar.DATE, steps);
        } else {
            calendar.add(Calendar.DATE, -steps);
        }
        return calendar.getTime();
    }


    public static long rollDay(long date, boolean up) {
        return roolDay(new Date(date), up).getTime();
    }

    public static synchronized Date getDateFirstWeekDay(Date date) {
        calendar.setTime(date);
        // The date is returned unchanged when it already falls on the first weekday, except on the
        // 1st of a month. In that case the do loop below steps at least once, so the result lands
        // a full week earlier.
        if (getDayOfWeek(date) == getFirstDayOfWeek(calendar) && getDay(date) != 1) {
            return date;
        }
        do {
            calendar.add(Calendar.DATE, -1);
        } while (calendar.get(Calendar.DAY_OF_WEEK) != getFirstDayOfWeek(calendar));
        return calendar.getTime();
    }

    public static Date nextDay(Date date) {
        return roolDay(date, true);
    }

    public static long nextDay(long date) {
        return rollDay(date, true);
    }

    public static Date prevDay(Date date) {
        return roolDay(date, false);
    }

    public static long prevDay(long date) {
        return rollDay(date, false);
    }

    public static synchronized Date prevMonth(Date date) {
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // Weekday of the input, read before the shared calendar moves; getDayOfWeek reenters the
        // class lock and resets the calendar to this same date.
        int week = getDayOfWeek(date);
        // The same day in the previous month, clamped to its length; the lenient calendar turns
        // month -1 into December of the year before.
        calendar.set(year, month - 1, 1);
        int dayMax = calendar.getActualMaximum(Calendar.DATE);
        if (dayMax < day) {
            calendar.set(year, month - 1, dayMax);
        } else {
            calendar.set(year, month - 1, day);
        }
        // step back until the same day of week is reached
        do {
            calendar.add(Calendar.DATE, -1);
        } while (calendar.get(Calendar.DAY_OF_WEEK) != week);
        // The do loop steps at least once, so the result is 1 to 7 days before the clamped day:
        // Wednesday 15 March 2023 maps to 15 February, also a Wednesday, and then back a full week
        // to 8 February.
        return calendar.getTime();
    }

    public static synchronized Date prevMonth(Date date, int dayPrev) {
        calendar.setTime(date);
        int day = calendar.get(Calendar.DATE);
        // Day 1 before the month step lets getActualMaximum measure the previous month.
        calendar.set(Calendar.DATE, 1);
        calendar.add(Calendar.MONTH, -1);
        int dayMax = calendar.getActualMaximum(Calendar.DATE);
        // The input's own day, not dayPrev, decides the clamp, so starting from 31 March 2023 the
        // result is 28 February whatever dayPrev is.
        if (dayMax < day) {
            // calendar.getTime() is evaluated before setDay reloads the shared calendar, and the
            // lock is reentrant, so the nested call works on that value.
            return setDay(calendar.getTime(), dayMax);
        }
        return setDay(calendar.getTime(), dayPrev);
    }

    public static synchronized Date nextMonth(Date date) {
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // Weekday of the input, read before the calendar moves to the next month.
        int week = getDayOfWeek(date);
        // As in prevMonth, the same day in the next month, clamped to its length.
        calendar.set(year, month + 1, 1);
        int dayMax = calendar.getActualMaximum(Calendar.DATE);
        if (dayMax < day) {
            calendar.set(year, month + 1, dayMax);
        } else {
            calendar.set(year, month + 1, day);
        }
        // step forward until the same day of week is reached
        do {
            calendar.add(Calendar.DATE, 1);
        } while (calendar.get(Calendar.DAY_OF_WEEK) != week);
        // The result is 1 to 7 days after the clamped day: Wednesday 15 March 2023 maps to
        // Saturday 15 April and then forward to Wednesday 19 April.
        return calendar.getTime();
    }

    public static synchronized Date nextMonth(Date date, int dayNext) {
        calendar.setTime(date);
        int day = calendar.get(Calendar.DATE);
        // Same scheme as prevMonth(Date, int): day 1, one month forward, then clamp by the input's
        // day or set dayNext.
        calendar.set(Calendar.DATE, 1);
        calendar.add(Calendar.MONTH, 1);
        int dayMax = calendar.getActualMaximum(Calendar.DATE);
        if (dayMax < day) {
            return setDay(calendar.getTime(), dayMax);
        }
        return setDay(calendar.getTime(), dayNext);
    }

    /**
     * Clear Calendar fields Hours, Minutes, Seconds, Millisecond to Zero
     * @param calendar the calendar to clear the time
     * @return the current calendar for inline call
     */
    public static final Calendar clearTime(Calendar calendar) {
        // Only the fields are set; the calendar recomputes its instant when it is next read, for
        // example through getTime.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Clear Fields Hours, Minutes, Seconds, Millisecond to Zero
     * @param date the date to clear the time
     * @return the date without time
     */
    public static Date clearTime(Date date) {
        // A private Calendar per call leaves the shared one untouched, so this needs no lock.
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        return clearTime(calendar).getTime();
    }
    
    /**
     * Clear Fields Hours, Minutes, Seconds, Millisecond to Zero
     * @param time the date in millis to clear the time
     * @return the date without time millis
     */
    public static long clearTime(long time) {
        // Midnight is computed in the JVM default time zone, so the returned millis depend on it.
        return clearTime(new Date(time)).getTime();
    }

    /**
     * Compares only year, month and day of month in the default time zone: 10:00 and 23:00 on the
     * same day are neither less nor greater, and equals reports them as equal.
     */
    public static boolean lessThan(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance(locale);
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance(locale);
        calendar2.setTime(date2);
        boolean result;
        if (calendar1.get(Calendar.YEAR) < calendar2.get(Calendar.YEAR)
                || (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                        && calendar1.get(Calendar.MONTH) < calendar2.get(Calendar.MONTH))
                || (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                        && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                        && calendar1.get(Calendar.DAY_OF_MONTH) < calendar2.get(Calendar.DAY_OF_MONTH))) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Mirror of lessThan with the comparisons reversed; time of day is ignored.
     */
    public static boolean greaterThan(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance(locale);
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance(locale);
        calendar2.setTime(date2);
        boolean result;
        if (calendar1.get(Calendar.YEAR) > calendar2.get(Calendar.YEAR)
                || (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                        && calendar1.get(Calendar.MONTH) > calendar2.get(Calendar.MONTH))
                || (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                        && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                        && calendar1.get(Calendar.DAY_OF_MONTH) > calendar2.get(Calendar.DAY_OF_MONTH))) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * True when both dates fall on the same calendar day, whatever their times.
     */
    public static boolean equals(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance(locale);
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance(locale);
        calendar2.setTime(date2);
        boolean result;
        if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                && calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Setting DAY_OF_WEEK resolves within the week the calendar already holds and keeps the time
     * of day; the shared calendar is not used.
     */
    public static Date getFirstDayOfCurrentWeek(Date today) {
        Calendar todayCal = Calendar.getInstance(locale);
        todayCal.setTime(today);

        int firstDayOfWeek = getFirstDayOfWeek(todayCal);

        todayCal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);

        return todayCal.getTime();
    }

    /**
     * Date-time format based on the Rfc 2822 specification:
     * For example: 2 Jul 2004 13:04:07 +0200
     */
    private static final DateFormat rfc2822_df = new ThreadSafeDateFormatWrapper(
            new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US));

    /**
     * The formatter is fixed to Locale.US rather than the class locale, so month names come out in
     * English, as in "Jul".
     */
    public static String formatRFC2822DateTime(Date d) {
        return rfc2822_df.format(d); // rfc2822_df is thread-safe.
    }

    /**
     * Uses the JVM default locale and zone rather than the class locale; only exact midnight
     * counts, so 00:00:00.001 gives false.
     */
    public static boolean isDateOnly(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                && calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0) {
            return true;
        }
        return false;
    }
    
    /**
     *  get time in format 10.123
     */
    public static String formatSeconds(float seconds) {
        // String.format uses the default locale, so the decimal separator may be a comma, as in
        // "10,123".
        return String.format("%.3f", seconds);
    }

}
