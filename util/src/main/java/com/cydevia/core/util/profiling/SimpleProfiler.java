/*
 * Gathers named counters that callers report per probe, keeps both a running total and a
 * per-interval value for each, and logs them periodically. probe() finds or creates a Probe in the
 * shared probes map and folds each Measurement into the matching InternalCounter while holding
 * that probe's lock. MeasurementLogger takes the same locks to write two log lines per probe and
 * then start the probe's next iteration. reinit() reads the system properties, clears all probes
 * and reschedules the daemon timer; the static initializer calls it when the class loads and also
 * adds a shutdown hook that logs once more.
 */
package com.cydevia.core.util.profiling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Maintains probes, invokes them and logs the measurements to the Cydevia log
 * file in certain intervals.
 * 
 */
@SuppressWarnings("all")
public final class SimpleProfiler
{
    
    static final Logger log = Logger.getLogger(SimpleProfiler.class);
    
    // to disable constructor instantiation because it is a utility class
    private SimpleProfiler()
    {
    }
    
    private static final String PROPERTY_PROFILER_PREFIX = "simple.profiler.";
    private static final String PROPERTY_PROFILER_ENABLED = PROPERTY_PROFILER_PREFIX + "enabled";
    private static final String PROPERTY_PROFILER_INTERVAL = PROPERTY_PROFILER_PREFIX + "interval";
    
    private static final int DEFAULT_INTERVAL_IN_MINS = 60;
    
    /**
     * Read without a lock by probe() and MeasurementLogger on other threads; only reinit() writes
     * it, so volatile makes a new value visible to them.
     */
    private static volatile boolean enabled;
    
    public static boolean isEnabled()
    {
        return enabled;
    }
    
    /**
     * Value object handed to probe(); within one probe, measurements with equal names accumulate
     * into the same internal entry.
     */
    public static abstract class Measurement
    {
        private final String name;
        
        public Measurement(String name)
        {
            if (name == null)
            {
                throw new IllegalArgumentException("name is null");
            }
            this.name = name;
        }
        
        public String getName()
        {
            return name;
        }
    }
    
    /**
     * With reset false the value is added to the stored totals, otherwise it replaces them; for
     * example, a total of 5 becomes 8 after Counter("x", 3) but 3 after Counter("x", 3, true).
     */
    public static final class Counter extends Measurement
    {
        private final long value;
        private final boolean reset;
        
        public Counter(String name, long value)
        {
            this(name, value, false);
        }
        
        public Counter(String name, long value, boolean reset)
        {
            super(name);
            this.value = value;
            this.reset = reset;
        }
        
        public long getValue()
        {
            return value;
        }
        
        public boolean isReset()
        {
            return reset;
        }
    }
    
    /**
     * Accumulated state owned by a Probe, as opposed to the one-shot Measurement objects that
     * callers pass in.
     */
    private static abstract class InternalMeasurement extends Measurement
    {
        public InternalMeasurement(String name)
        {
            super(name);
        }
        
        public abstract void add(Measurement measurement);
        
        public abstract void nextIteration();
        
        public abstract String getValueString();
        
        public abstract String getIterationValueString();
    }
    
    /**
     * value is the running total since creation or the last reset, and iterationValue is the
     * amount since the last nextIteration().
     */
    private static final class InternalCounter extends InternalMeasurement
    {
        public InternalCounter(String name)
        {
            super(name);
        }
        
        private long value = 0;
        private long iterationValue = 0;
        
        public long getValue()
        {
            return value;
        }
        
        public long getIterationValue()
        {
            return iterationValue;
        }
        
        public void add(Measurement measurement)
        {
            // The cast holds because Probe.getMeasurement creates an InternalCounter only when the
            // reported type is Counter.
            Counter counter = (Counter) measurement;
            if (counter.isReset())
            {
                value = counter.getValue();
                iterationValue = counter.getValue();
            }
            else
            {
                value += counter.getValue();
                iterationValue += counter.getValue();
            }
        }
        
        public void nextIteration()
        {
            // Only the per-interval amount is cleared; the running total keeps growing across
            // iterations.
            iterationValue = 0;
        }
        
        public String getValueString()
        {
            return String.valueOf(getValue());
        }
        
        public String getIterationValueString()
        {
            return String.valueOf(getIterationValue());
        }
    }
    
    /**
     * Not thread-safe by itself: probe() and MeasurementLogger both synchronize on the Probe
     * instance before touching it; iteration counts from 1.
     */
    static final class Probe
    {
        
        private final String name;
        
        public Probe(String name)
        {
            if (name == null)
            {
                throw new IllegalArgumentException("name is null");
            }
            this.name = name;
        }
        
        private Map measurements = new HashMap();
        private final long creationTime = System.currentTimeMillis();
        
        private long iteration = 1;
        private long lastIterationTime = System.currentTimeMillis();
        
        public String getName()
        {
            return name;
        }
        
        public InternalMeasurement getMeasurement(String name, Class type)
        {
            InternalMeasurement measurement = (InternalMeasurement) measurements.get(name);
            if (measurement == null)
            {
                // Compares classes exactly; any other Measurement subclass throws, and probe()
                // catches and logs it, leaving earlier entries of the same array already added.
                if (type.equals(Counter.class))
                {
                    measurement = new InternalCounter(name);
                    measurements.put(name, measurement);
                }
                else
                {
                    throw new IllegalArgumentException("Unknown measurement type " + type.getName());
                }
            }
            return measurement;
        }
        
        /**
         * Returns a sorted copy, so the logger sees names in case-insensitive order and never
         * iterates the live map.
         */
        public List getMeasurements()
        {
            List ret = new ArrayList(measurements.values());
            Collections.sort(ret, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    Measurement measurement1 = (Measurement) o1;
                    Measurement measurement2 = (Measurement) o2;
                    return measurement1.getName().compareToIgnoreCase(measurement2.getName());
                }
            });
            return ret;
        }
        
        public void nextIteration()
        {
            for (Iterator iter = measurements.values().iterator(); iter.hasNext();)
            {
                InternalMeasurement measurement = (InternalMeasurement) iter.next();
                measurement.nextIteration();
            }
            // The iteration number and its start time feed the "iteration" and "duration" fields
            // of the next log line.
            iteration++;
            lastIterationTime = System.currentTimeMillis();
        }
        
        public long getIteration()
        {
            return iteration;
        }
        
        public long getLastIterationTime()
        {
            return lastIterationTime;
        }
        
        public long getCreationTime()
        {
            return creationTime;
        }
        
    }
    
    /**
     * Also locked explicitly by getProbe, so the lookup and the insert happen atomically, and by
     * the logger while copying values, because iterating a synchronized map's view needs the
     * caller to hold its lock.
     */
    static Map probes = Collections.synchronizedMap(new HashMap());
    
    private static Probe getProbe(String probeName)
    {
        Probe ret;
        synchronized (probes)
        {
            Probe probe = (Probe) probes.get(probeName);
            if (probe == null)
            {
                probe = new Probe(probeName);
                probes.put(probeName, probe);
            }
            ret = probe;
        }
        return ret;
    }
    
    /**
     * Does nothing while disabled; failures such as a null array, a null name or an unsupported
     * type are logged at error level and never reach the caller.
     */
    public static void probe(String probeName, Measurement[] measurements)
    {
        try
        {
            if (!isEnabled())
            {
                return;
            }
            Probe probe = getProbe(probeName);
            // Holding the probe lock keeps the logger from writing or resetting iteration values
            // halfway through one batch.
            synchronized (probe)
            {
                for (Measurement measurement : measurements)
                {
                    InternalMeasurement internalMeasurement = probe.getMeasurement(measurement.getName(), measurement.getClass());
                    internalMeasurement.add(measurement);
                }
            }
        }
        catch (Exception e)
        {
            if (log.isEnabledFor(Priority.ERROR))
            {
                log.error("ERROR IN PROFILER", e);
            }
        }
    }
    
    /**
     * Writes two lines per probe, for example "probe:db,iteration:3,duration:3600000,hits:12,"
     * followed by "probe:db,total,duration:10800000,hits:40,", with a trailing comma after each
     * field.
     */
    static final class MeasurementLogger extends TimerTask
    {
        
        @Override
        public void run()
        {
            if (!isEnabled())
            {
                return;
            }
            List probesToLog;
            synchronized (probes)
            {
                // Copies the probes into a list so the map lock is released before any logging,
                // and probes created meanwhile wait for the next run.
                probesToLog = new ArrayList(probes.values());
            }
            Collections.sort(probesToLog, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    Probe probe1 = (Probe) o1;
                    Probe probe2 = (Probe) o2;
                    return probe1.getName().compareToIgnoreCase(probe2.getName());
                }
            });
            for (Iterator iter = probesToLog.iterator(); iter.hasNext();)
            {
                Probe probe = (Probe) iter.next();
                synchronized (probe)
                {
                    long now = System.currentTimeMillis();
                    
                    if (log.isInfoEnabled())
                    {
                        
                        // first write measurement of last iteration
                        StringBuffer buf = new StringBuffer();
                        buf.append("probe:");
                        buf.append(probe.getName());
                        buf.append(',');
                        buf.append("iteration:");
                        buf.append(probe.getIteration());
                        buf.append(',');
                        buf.append("duration:");
                        // Milliseconds since the iteration began, which is roughly one timer
                        // interval except on the first run and in the shutdown hook.
                        buf.append((now - probe.getLastIterationTime()));
                        buf.append(',');
                        
                        for (Iterator measurementsIter = probe.getMeasurements().iterator(); measurementsIter.hasNext();)
                        {
                            InternalMeasurement measurement = (InternalMeasurement) measurementsIter.next();
                            buf.append(measurement.getName());
                            buf.append(':');
                            buf.append(measurement.getIterationValueString());
                            buf.append(',');
                        }
                        
                        log.info(buf);
                        
                        // write accumulated measurement
                        buf = new StringBuffer();
                        buf.append("probe:");
                        buf.append(probe.getName());
                        buf.append(',');
                        buf.append("total");
                        buf.append(',');
                        buf.append("duration:");
                        buf.append((now - probe.getCreationTime()));
                        buf.append(',');
                        
                        for (Iterator measurementsIter = probe.getMeasurements().iterator(); measurementsIter.hasNext();)
                        {
                            InternalMeasurement measurement = (InternalMeasurement) measurementsIter.next();
                            buf.append(measurement.getName());
                            buf.append(':');
                            buf.append(measurement.getValueString());
                            buf.append(',');
                        }
                        
                        log.info(buf);
                    }
                    
                    // Runs even when info logging is off, so iteration values are cleared and
                    // counted on every run either way.
                    probe.nextIteration();
                }
            }
        }
    }
    
    private static volatile Timer timer = null;
    
    /**
     * Initializes and re-initializes this class.
     * 
     */
    public static void reinit()
    {
        if (log.isInfoEnabled())
        {
            log.info("Initialization");
        }
        
        // Boolean.getBoolean yields true only if the system property equals "true", ignoring case;
        // if the property is missing or has any other value, the profiler is disabled.
        enabled = Boolean.getBoolean(PROPERTY_PROFILER_ENABLED);
        
        // Cancelling the old timer first keeps repeated reinit() calls from leaving several logger
        // tasks scheduled.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        
        // Throws away all data gathered so far, whatever the new enabled state is.
        probes.clear();
        
        if (isEnabled())
        {
            // A daemon timer thread does not keep the JVM from exiting.
            timer = new Timer(true);
            // Converts minutes to milliseconds: the default of 60 gives 60 * 60 * 1000 = 3,600,000
            // ms, used both as the first delay and as the period; Timer.schedule rejects a period
            // of 0 or less.
            long interval = ((Integer.getInteger(PROPERTY_PROFILER_INTERVAL, DEFAULT_INTERVAL_IN_MINS)).intValue() * 60) * 1000;
            timer.schedule(new MeasurementLogger(), interval, interval);
        }
    }
    
    /**
     * Runs once when the class loads; the shutdown hook runs the logger one last time, which
     * writes nothing if the profiler is disabled by then.
     */
    static
    {
        reinit();
        Runtime.getRuntime().addShutdownHook(new Thread(new MeasurementLogger()));
    }
}
