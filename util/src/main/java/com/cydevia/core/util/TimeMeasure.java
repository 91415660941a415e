/*
 * Records the wall-clock time at construction and reports the time since then, formatted as
 * seconds or, above two minutes, as minutes and seconds.
 */
package com.cydevia.core.util;

import com.cydevia.core.util.types.ThreadSafeNumberFormatWrapper;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Very simple class to measure execution of arbitrary code portions.
 * Measurement starts automatically in constructor.
 * 
 */
public class TimeMeasure {
    private long start;
    
    public TimeMeasure() {
        start = System.currentTimeMillis();
    }
    
    public long getStart() {
        return this.start;
    }
    
    public long getElapsed() {
        return System.currentTimeMillis() - this.start;
    }
    
    @Override
    public String toString() {
        return new StringBuilder(" [ TIME ").append(getTimeString(getElapsed())).append(" ]").toString();
    }
    
    /**
     * One formatter shared by all callers, giving up to three fraction digits with no trailing
     * zeros.
     */
    private final static NumberFormat df = new ThreadSafeNumberFormatWrapper(new DecimalFormat("0.###"));
    
    public static String getTimeString(long period) {
        StringBuffer buffer = new StringBuffer(10);
        
        double seconds = period/1000.0;
        
        // Minutes are split off only above 120 s. For 150500 ms this gives 150.5 s, then 2 minutes
        // with 30.5 s left, so "2 min. 30.5 s.". For 120000 ms the result stays "120 s.".
        if (seconds > 120) {
            int minutes = (int) (seconds/60);
            
            seconds -= minutes * 60;
            
            buffer.append(minutes).append(" min. ");
        }
        
        buffer.append(df.format(seconds)).append(" s.");
        
        return buffer.toString();
    }
}
