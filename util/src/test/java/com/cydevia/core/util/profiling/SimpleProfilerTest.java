/*
 * Tests SimpleProfiler's counter aggregation and log output, its disabled default, and
 * TimeMeasure.getTimeString, including calls from many threads at once. The first test turns the
 * profiler on through a system property and captures its log4j logger into a StringWriter. Its
 * finally block removes the appender, clears the property and reinitialises, so later tests see a
 * disabled profiler with no probes.
 */
package com.cydevia.core.util.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.core.util.TimeMeasure;

import java.io.StringWriter;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class SimpleProfilerTest {

    @Test
    public void countersAreLoggedPerIterationAndInTotal() {
        // The property is set before reinit and the probes, so this test runs with the profiler
        // enabled.
        System.setProperty("simple.profiler.enabled", "true");
        StringWriter out = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
        Logger.getLogger(SimpleProfiler.class).addAppender(appender);
        try {
            SimpleProfiler.reinit();
            // Both probes fall in the first iteration, so their counters add up: 2 + 3 = 5 hits.
            SimpleProfiler.probe("db", new SimpleProfiler.Measurement[] { new SimpleProfiler.Counter("hits", 2) });
            SimpleProfiler.probe("db", new SimpleProfiler.Measurement[] { new SimpleProfiler.Counter("hits", 3) });
            new SimpleProfiler.MeasurementLogger().run();
            // In the second iteration the log is expected to show hits:10 both for the iteration
            // and in total, not 5 + 10 = 15.
            SimpleProfiler.probe("db", new SimpleProfiler.Measurement[] { new SimpleProfiler.Counter("hits", 10, true) });
            new SimpleProfiler.MeasurementLogger().run();
        } finally {
            Logger.getLogger(SimpleProfiler.class).removeAppender(appender);
            System.clearProperty("simple.profiler.enabled");
            SimpleProfiler.reinit();
        }
        String log = out.toString();
        // (?s) lets .* span several log lines. Durations are matched as any digits because timing
        // varies between runs.
        assertTrue(log, log.matches("(?s).*probe:db,iteration:1,duration:\\d+,hits:5,.*probe:db,total,duration:\\d+,hits:5,.*"));
        assertTrue(log, log.matches("(?s).*probe:db,iteration:2,duration:\\d+,hits:10,.*probe:db,total,duration:\\d+,hits:10,.*"));
    }

    @Test
    public void disabledProfilerRecordsNothing() {
        // No property is set here, so probes must stay empty. This relies on the first test
        // clearing the property in its finally block.
        SimpleProfiler.reinit();
        SimpleProfiler.probe("off", new SimpleProfiler.Measurement[] { new SimpleProfiler.Counter("hits", 1) });
        assertTrue(SimpleProfiler.probes.isEmpty());
    }

    @Test
    public void timeStringsFromManyThreads() throws Exception {
        // 90500 ms is under two minutes, so it prints as seconds only. 150250 ms splits into 2
        // min. and 30.25 s.
        assertEquals("90.5 s.", TimeMeasure.getTimeString(90500));
        assertEquals("2 min. 30.25 s.", TimeMeasure.getTimeString(150250));
        // several threads share the one number format
        assertTrue(IntStream.range(0, 20000).parallel().allMatch(i -> TimeMeasure.getTimeString(1000L * i + 125).equals(expected(1000L * i + 125))));
    }

    /**
     * Builds the expected string for values ending in 125 ms. For example, 125125 ms gives 125 s,
     * which becomes "2 min. 5.125 s.", while 90125 ms stays "90.125 s.". Only values above 120000
     * ms use minutes.
     */
    private static String expected(long millis) {
        long seconds = millis / 1000;
        if (millis > 120000) {
            return (seconds / 60) + " min. " + (seconds % 60) + ".125 s.";
        }
        return seconds + ".125 s.";
    }
}
