package com.cydevia.core.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Allows you to define waiting points in source code, where you can defer parallel threads to a
 * point they can finish together.
 * 
 */
public class ParallelExecutionWaitPoints {
    
    static private Logger logger = Logger.getLogger(ParallelExecutionWaitPoints.class);
    
    /**
     * Holds WaitEvent objects. Because they compare by wait point id, at most one event per id can
     * be pending.
     */
    static private Set scheduledEvents = new HashSet();
    
    /**
     * WaitPoints are registered per id and never removed.
     */
    static private Set waitPoints = new HashSet();
    
    static private class WaitEvent {
        private WaitPoint waitPoint;
        
        private int timeout;
        
        public WaitEvent(WaitPoint waitPoint, int timeout) {
            this.waitPoint = waitPoint;
            this.timeout = timeout;
        }
        
        public int getTimeout() {
            return timeout;
        }
        
        /**
         * @return Returns the wait Point.
         */
        public WaitPoint getWaitPoint() {
            return waitPoint;
        }
        
        /**
         * Timeout is ignored, so events with the same id but different timeouts are equal.
         */
        public boolean equals(Object obj) {
            if (obj instanceof WaitEvent) {
                return ((WaitEvent) obj).getWaitPoint().equals(waitPoint);
            }
            return false;
        }
        
        public int hashCode() {
            return waitPoint.hashCode();
        }
        
    }
    
    static private class WaitPoint {
        private String id;
        
        private Object monitor = new Object();
        
        public WaitPoint(String id) {
            this.id = id;
        }
        
        public Object getMonitor() {
            return monitor;
        }
        
        /**
         * @return Returns the id.
         */
        public String getId() {
            return id;
        }
        
        /**
         * Compares by id only, so id must not be null.
         */
        public boolean equals(Object obj) {
            if (obj instanceof WaitPoint) {
                return ((WaitPoint) obj).getId().equals(id);
            }
            
            return false;
        }
        
        public int hashCode() {
            return id.hashCode();
        }
    }
    
    /**
     * Performs waiting at a specified WaitPoint (given by its <code>waitPointId</code>) if possible
     * (actually waiting on WaitPoint is done only if WaitEvent for the Waitpoint exists in schedule
     * ergo <code>stopFirstThreadAt()
     * </code> method was called before.)
     * 
     * @see com.cydevia.core.util.ParallelExecutionWaitPoints#stopFirstThreadAt(String, int)
     * 
     * @param waitPointId
     *            The waiting point which specifies the point at which threads
     */
    static public void performWait(String waitPointId) {
        // Removes the event before waiting, so only the first thread to arrive per scheduled event
        // waits. Later threads pass straight through.
        WaitEvent performEvent = null;
        synchronized (scheduledEvents) {
            for (Iterator i = scheduledEvents.iterator(); i.hasNext();) {
                WaitEvent event = (WaitEvent) i.next();
                if (event.getWaitPoint().getId().equals(waitPointId)) {
                    performEvent = event;
                    i.remove();
                    break;
                }
            }
        }
        
        if (performEvent != null) {
            // The scheduledEvents lock is already released here, so other threads can schedule or
            // look up while this one waits.
            synchronized (performEvent.getWaitPoint().getMonitor()) {
                try {
                    logger.debug("Starting waiting on WaitPoint '" + waitPointId + "'");
                    // A timeout of 0 waits until notified, with no time limit. Interruption ends
                    // the wait silently.
                    performEvent.getWaitPoint().getMonitor().wait(performEvent.getTimeout());
                    logger.debug("Finished waiting on WaitPoint '" + waitPointId + "'");
                } catch (InterruptedException e) {
                    // this is allowed to happen
                }
            }
        }
    }
    
    /**
     * Retrieves a WaitPoint instance from waitPoints set
     * 
     * @param waitPointId
     *            The ID identifying the WaitPoint
     * 
     * @return WaitPoint object having the ID, or <code>null</code> if there is none
     */
    static private WaitPoint getWaitPoint(String waitPointId) {
        synchronized (waitPoints) {
            for (Iterator i = waitPoints.iterator(); i.hasNext();) {
                WaitPoint wp = (WaitPoint) i.next();
                if (wp.getId().equals(waitPointId)) {
                    return wp;
                }
            }
        }
        return null;
    }
    
    /**
     * 
     * Schedules a WaitEvent, which postpones further execution of threads that reach the WaitPoint
     * given by the <code>waitPointId</code>.
     * 
     * @see com.cydevia.core.util.ParallelExecutionWaitPoints#performWait(String)
     * 
     * 
     * @param waitPointId
     *            A string identifying the WaitPoint, on which the event should be scheduled.
     * @param timeout
     *            Timeout specifies the ms time interval before any of the threads waiting on the
     *            <code>waitPointId</code> are released again.
     */
    static public void stopFirstThreadAt(String waitPointId, int timeout) {
        // The lookup and the insert take the waitPoints lock together, so one id has one
        // WaitPoint.
        WaitPoint waitPoint;
        synchronized (waitPoints) {
            waitPoint = getWaitPoint(waitPointId);
            if (waitPoint == null) {
                waitPoint = new WaitPoint(waitPointId);
                waitPoints.add(waitPoint);
            }
        }
        
        // If an event for this id is still pending, the add does nothing and the earlier timeout
        // stays in force.
        synchronized (scheduledEvents) {
            scheduledEvents.add(new WaitEvent(waitPoint, timeout));
        }
    }
    
    /**
     * Wakes up threads (if any) waiting on the WaitPoint given by its <code>waitPointId</code>.
     * 
     * @param waitPointId
     *            Identifier of WaitPoint, for which to restart threads.
     */
    static public void restartWaitingThreads(String waitPointId) {
        
        // notifyAll wakes only threads already waiting. A thread reaching performWait later still
        // waits on its scheduled event.
        WaitPoint waitPoint = getWaitPoint(waitPointId);
        
        if (waitPoint == null) {
            return;
        }
        
        Object monitor = waitPoint.getMonitor();
        
        synchronized (monitor) {
            monitor.notifyAll();
        }
        
    }
    
}
