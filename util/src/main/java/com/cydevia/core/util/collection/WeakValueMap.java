package com.cydevia.core.util.collection;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** A map which wraps all the values with WeakReferences and does automatic cleanup of defunct entries.
 * It supports iterating all entries of the map.
 * 
 * @see WeakReference
 * @see ReferenceQueue
 */
public class WeakValueMap extends AbstractMap {
    // placeholder stored in place of null values
    private static final Object NULL_VALUE = new Object();
    /**
     * Holds SoftValue/WeakValue wrappers, never raw values, keyed by the caller's keys; reading it
     * directly yields references.
     */
    private final Map storage;
    private final boolean useSoftReferences;
    
    /**
     * A value (either a WeakReference or a SoftReference) which contains a reference
     * to a key it was associated with.
     */
    private interface SWValue {
        Object getKey();
    }
    
    /**
     * Keeps the key so that, once the referent is cleared and this reference is enqueued,
     * expungeStaleEntries can remove the mapping by key.
     */
    private static class SoftValue extends SoftReference implements SWValue {
        private final Object key;
        
        public SoftValue(Object key, Object value, ReferenceQueue queue) {
            super(value, queue);
            this.key = key;
        }
        
        public Object getKey() {
            return key;
        }
        
        /**
         * Equality follows the referents rather than reference identity. The hash is taken from
         * the referent and drops to 0 once it is cleared.
         */
        public boolean equals(Object o) {
            return eq(this, o);
        }
        
        public int hashCode() {
            return hcNull(get());
        }
    }
    
    private static class WeakValue extends WeakReference implements SWValue {
        private final Object key;
        
        public WeakValue(Object key, Object value, ReferenceQueue queue) {
            super(value, queue);
            this.key = key;
        }
        
        public Object getKey() {
            return key;
        }
        
        public boolean equals(Object o) {
            return eq(this, o);
        }
        
        public int hashCode() {
            return hcNull(get());
        }
    }
    
    /**
     * Only two References can be equal; a wrapper never equals a plain value. Since unwrap maps
     * NULL_VALUE to null, a cleared wrapper equals one holding a null value.
     */
    private static boolean eq(Object o1, Object o2) {
        if (o1 instanceof Reference && o2 instanceof Reference) {
            return eqNull(unwrap(o1), unwrap(o2));
        }
        
        return false;
    }
    
    /**
     * Null-tolerant equality: true when both are null or o1.equals(o2).
     */
    private static boolean eqNull(Object o1, Object o2) {
        if (o1 != o2 && (o1 == null? o2 != null: !o1.equals(o2))) {
            return false;
        }
        
        return true;
    }
    
    private static int hcNull(Object o) {
        return o != null? o.hashCode(): 0;
    }
    
    private static Reference wrap(Object key,
            Object value,
            ReferenceQueue queue,
            boolean useSoftReferences) {
        // The placeholder is strongly held by a static field and is never collected, so entries
        // with null values never expire. A reference to null itself would look the same as a
        // cleared one.
        if (value == null) {
            // storage does not accept nulls, but we can
            value = NULL_VALUE;
        }
        
        return useSoftReferences?
                new SoftValue(key, value, queue): new WeakValue(key, value, queue);
    }
    
    /**
     * Returns null for an absent mapping, a null value and a collected value alike, so callers
     * cannot tell them apart. A non-Reference means raw values were put into the storage directly.
     */
    private static Object unwrap(Object wrapped) {
        if (wrapped == null) {
            return null;
        }
        
        if (!(wrapped instanceof Reference)) {
            throw new IllegalStateException("Wrapped object is not Reference");
        }
        
        Object o = ((Reference) wrapped).get();
        return o == NULL_VALUE? null: o;
    }
    
    /**
     * Every wrapper registers here, and the collector enqueues it when its referent is cleared.
     */
    private final ReferenceQueue queue = new ReferenceQueue();
    
    /** Constructs a new instance with the specified <code>storage</code>.
     * Note that WeakValueMap will change the <code>storage</code> content by putting SW references into it,
     * and it is the caller's responsibility that he doesn't cause collisions by doing it himself.
     * 
     * @param storage the storage to be used to keep this map's entries; cannot be <code>null</code>;
     * note also that the stored references should be thread-safe.
     * 
     * @throws IllegalArgumentException if the supplied <code>storage</code> is <code>null</code>
     */
    public WeakValueMap(Map storage) {
        this(storage, false);
    }
    
    /** Constructs a new instance with the specified <code>storage</code> and reference type.
     * Note that WeakValueMap will change the <code>storage</code> content by putting SW references into it,
     * and it is the caller's responsibility that he doesn't cause collisions by doing it himself.
     * 
     * @param storage the storage to be used to keep this map's entries; cannot be <code>null</code>;
     * note also that the stored references should be thread-safe.
     * @param useSoftReferences if <code>true</code>, SoftReferences will be used, otherwise WeakReferences.
     * 
     * @throws IllegalArgumentException if the supplied <code>storage</code> is <code>null</code>
     */
    public WeakValueMap(Map storage, boolean useSoftReferences) {
        if (storage == null) {
            throw new IllegalArgumentException("'storage' cannot be null.");
        }
        
        this.storage = storage;
        this.useSoftReferences = useSoftReferences;
    }
    
    /*
     * Performs automatic cleanup of defunct (enqueued) entries.
     */
    private void expungeStaleEntries() {
        // 'queue' is thread-safe;
        // We don't need to lock queue to ensure that the reference isn't put in queue right now,
        // because that could only happen iff get() returned null, and there are no references possible
        // to that wrapper outside (only the private methods of the storage have them).
        Reference r;
        while ((r = queue.poll()) != null) {
            // The key may hold a newer wrapper by now; only the enqueued one is removed.
            Object key = ((SWValue) r).getKey();
            if (storage.get(key) == r) {
                storage.remove(key);
            }
        }
    }
    
    public Object put(Object key, Object value) {
        expungeStaleEntries();
        return unwrap(storage.put(key, wrap(key, value, queue, useSoftReferences)));
    }
    
    /**
     * Checks the storage only, so a key whose value was cleared but not yet enqueued still reports
     * true while get() returns null.
     */
    public boolean containsKey(Object key) {
        expungeStaleEntries();
        return storage.containsKey(key);
    }
    
    public Object get(Object key) {
        expungeStaleEntries();
        return unwrap(storage.get(key));
    }
    
    public Object remove(Object key) {
        expungeStaleEntries();
        return unwrap(storage.remove(key));
    }
    
    /**
     * Expunges once, when the view is created. The view stays live over the storage, so size() may
     * still count entries collected later, and getValue() returns null for them.
     */
    public Set entrySet() {
        expungeStaleEntries();
        
        return new AbstractSet() {
            private final Set innerSet = storage.entrySet();
            
            public int size() {
                return innerSet.size();
            }
            
            public Iterator iterator() {
                return new Iterator() {
                    private final Iterator innerIt = innerSet.iterator();
                    
                    public void remove() {
                        innerIt.remove();
                    }
                    
                    public boolean hasNext() {
                        return innerIt.hasNext();
                    }
                    
                    public Object next() {
                        return new Map.Entry() {
                            private final Map.Entry innerEntry = (Map.Entry) innerIt.next();
                            
                            public Object getKey() {
                                return innerEntry.getKey();
                            }
                            
                            public Object getValue() {
                                return unwrap(innerEntry.getValue());
                            }
                            
                            // Re-wraps with the entry's own key so that a later collection
                            // expunges the right mapping.
                            public Object setValue(Object o) {
                                return unwrap(innerEntry.setValue(wrap(
                                        innerEntry.getKey(),
                                        o,
                                        queue,
                                        useSoftReferences)));
                            }
                            
                            // Compares unwrapped keys and values, so this entry can equal an
                            // ordinary Map.Entry as the Map.Entry contract requires.
                            public boolean equals(Object o) {
                                if (!(o instanceof Map.Entry)) {
                                    return false;
                                }
                                
                                Map.Entry that = (Map.Entry) o;
                                
                                if (!eqNull(getKey(), that.getKey())) {
                                    return false;
                                }
                                
                                if (!eqNull(getValue(), that.getValue())) {
                                    return false;
                                }
                                
                                return true;
                            }
                            
                            // Key hash XOR value hash, with null counted as 0, as the Map.Entry
                            // contract requires.
                            public int hashCode() {
                                return hcNull(getKey()) ^ hcNull(getValue());
                            }
                        };
                    }
                };
            }
        };
    }
}
