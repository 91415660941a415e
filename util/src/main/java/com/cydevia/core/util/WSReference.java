/*
 * Holds a lazily created value either strongly or through a weak reference, and calls the supplied
 * ICreator whenever the value is absent or has been collected. The mode is encoded by which field
 * is in use: a non-null weakRef means weak mode, and setWeak moves the current referent between
 * the two fields. Weak references are registered with the optional reference queue. When a name is
 * given they print as that name, so code polling the queue can tell which object was cleared.
 */
package com.cydevia.core.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Reference that is either weak or strong and recreates its referent on demand.
 * 
 * Just usage sample:
 * 
 *  WSReference<Object> wRef = new WSReference<Object>(
 *          true, new ICreator<Object>() {
 *              public Object create() {
 *                  return new Object();    // create concrete instance here
 *                  }
 *              }
 *          );
 *  
 *  Object obj = wRef.get();
 *  
 */
public class WSReference<T> {

    private WeakReference<T> weakRef = null;
    private T strongRef = null;
    private final ICreator<T> creator;
    private final ReferenceQueue<T> refQueue;
    private final String queuedObjectName;
    
    public WSReference(boolean weak, ICreator<T> creator) {
        this(weak, null, null, creator);
    }
    
    public WSReference(boolean weak, ReferenceQueue<T> refQueue, String queuedObjectName, ICreator<T> creator) {
        if (creator == null) {
            throw new IllegalArgumentException("'creator' cannot be null");
        }
        this.creator = creator;
        this.refQueue = refQueue;
        this.queuedObjectName = queuedObjectName;
        // In weak mode this wraps null, so weakRef is non-null and the mode is weak before any
        // value exists; the first get then creates the value.
        setWeak(weak);
    }
    
    public synchronized T peek() {
        return isWeak() ? weakRef.get() : strongRef;
    }
    
    public synchronized T get() {
        T referent = peek();
        // The creator runs under this object's lock, so concurrent first calls create only one
        // value. A null result is stored, and the creator runs again on the next get.
        if (referent == null) {
            referent = creator.create();
            if (isWeak()) {
                weakRef = wrap(referent);
            } else {
                strongRef = referent;
            }
        }
        return referent;
    }

    public synchronized boolean isWeak() {
        if (weakRef != null) {
            return true;
        }
        return false;
    }

    public synchronized void setWeak(boolean weak) {
        if (weak && !isWeak()) {
            // bind to weak reference
            weakRef = wrap(strongRef);
            strongRef = null;
        } else if (!weak && isWeak()) {
            // promote to strong ref
            strongRef = weakRef.get();
            weakRef = null;
        }
    }
    
    private WeakReference<T> wrap(T referent) {
        return queuedObjectName != null ? new NamedWeakReference<T>(referent, refQueue) : 
            new WeakReference<T>(referent, refQueue);
    }

    public static interface ICreator<T> {
        T create();
    }
    
    private class NamedWeakReference<U> extends WeakReference<U> {
        
        public NamedWeakReference(U referent, ReferenceQueue<U> refQueue) {
            super(referent, refQueue);
        }

        @Override
        public String toString() {
            return queuedObjectName;
        }
        
    }
        
}
