package com.cydevia.core.util.threads;

import java.util.LinkedList;

/**
 * Enables detection of very fast repeated executions.
 */
public class Speedometer {

    private final int maxTouches;
    private final long interval;
    private final LinkedList<Long> touches = new LinkedList<Long>();

    /**
     * Constructs a speedometer.
     * An instance of this class shall be used as a short-time memory.
     *
     * @param maxTouches accepted maximum number of calls (per <CODE>interval</CODE>)
     * @param interval time interval in milliseconds
     */
    public Speedometer(int maxTouches, long interval) {
        this.maxTouches = maxTouches;
        this.interval = interval;
    }

    /**
     * To be called each time an operation needs to measure speed.
     * If the last maxTouches touches took less than interval (ms), true is returned.
     *
     * @return true if too many operations executed in too short time span.
     */
    public synchronized boolean touch() {
        long now = System.currentTimeMillis();
        touches.add(now);

        if (touches.size() > this.maxTouches) {
            // The list holds at most maxTouches entries between calls. This compares now with the
            // touch maxTouches calls back. With (20, 100), the 21st touch within 100 ms of the 1st
            // returns true.
            if ((now - touches.removeFirst()) < this.interval) {
                return true;
            }
        }

        return false;
    }

    public synchronized void clear() {
        touches.clear();
    }
}
