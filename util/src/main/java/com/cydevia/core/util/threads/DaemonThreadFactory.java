/*
 * A thread factory that makes daemon threads, named either name-1, name-2 and so on, or all with
 * the same plain name.
 */
package com.cydevia.core.util.threads;

import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {

    private final String name;
    private int number;

    public DaemonThreadFactory(String name) {
        this(name, true);
    }

    public DaemonThreadFactory(String name, boolean useNumbering) {
        this.name = name;
        number = useNumbering ? 1 : 0;
    }

    @Override
    public Thread newThread(Runnable r) {
        // With numbering, number starts at 1 and increases with each thread. Without it, number
        // stays 0 and every thread gets the bare name.
        Thread t = new Thread(r, number > 0 ? name + '-' + (number++) : name);
        t.setDaemon(true);
        return t;
    }
}
