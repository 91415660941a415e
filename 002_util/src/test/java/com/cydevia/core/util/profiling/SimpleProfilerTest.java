package com.cydevia.core.util.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.core.util.TimeMeasure;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class SimpleProfilerTest {

    @Test
    public void countersAreLoggedPerIterationAndInTotal() {
        System.setProperty("simple.profiler.enabled", "true");
        StringWriter out = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
        Logger.getLogger(SimpleProfiler.class).addAppender(appender);
        try {
            SimpleProfiler.reinit();
            SimpleProfiler.probe("db", new SimpleProfiler.Measurement[] { new SimpleProfiler.Counter("hits", 2) });
            SimpleProfiler.probe("db", new SimpleProfiler.Measurement[] { new SimpleProfiler.Counter("hits", 3) });
            new SimpleProfiler.MeasurementLogger().run();
            SimpleProfiler.probe("db", new SimpleProfiler.Measurement[] { new SimpleProfiler.Counter("hits", 10, true) });
            new SimpleProfiler.MeasurementLogger().run();
        } finally {
            Logger.getLogger(SimpleProfiler.class).removeAppender(appender);
            System.clearProperty("simple.profiler.enabled");
            SimpleProfiler.reinit();
        }
        String log = out.toString();
        assertTrue(log, log.matches("(?s).*probe:db,iteration:1,duration:\\d+,hits:5,.*probe:db,total,duration:\\d+,hits:5,.*"));
        assertTrue(log, log.matches("(?s).*probe:db,iteration:2,duration:\\d+,hits:10,.*probe:db,total,duration:\\d+,hits:10,.*"));
    }

    @Test
    public void disabledProfilerRecordsNothing() {
        SimpleProfiler.reinit();
        SimpleProfiler.probe("off", new SimpleProfiler.Measurement[] { new SimpleProfiler.Counter("hits", 1) });
        assertTrue(SimpleProfiler.probes.isEmpty());
    }

    @Test
    public void timeStringsFromManyThreads() throws Exception {
        assertEquals("90.5 s.", TimeMeasure.getTimeString(90500));
        assertEquals("2 min. 30.25 s.", TimeMeasure.getTimeString(150250));
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Boolean>> results = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                final int offset = t;
                results.add(pool.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        for (int i = 0; i < 2000; i++) {
                            long millis = 1000L * (offset * 2000 + i) + 125;
                            if (!TimeMeasure.getTimeString(millis).equals(expected(millis))) {
                                return false;
                            }
                        }
                        return true;
                    }
                }));
            }
            for (Future<Boolean> result : results) {
                assertTrue(result.get());
            }
        } finally {
            pool.shutdownNow();
        }
    }

    private static String expected(long millis) {
        long seconds = millis / 1000;
        if (millis > 120000) {
            return (seconds / 60) + " min. " + (seconds % 60) + ".125 s.";
        }
        return seconds + ".125 s.";
    }
}
