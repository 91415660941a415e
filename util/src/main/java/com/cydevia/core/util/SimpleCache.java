package com.cydevia.core.util;

import com.cydevia.core.util.collection.WeakValueMap;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Simple cache capable of automatic clearing based on its maximum size. There
 * will be no more than <tt>maxSize</tt> entries in cache. If the maximum is
 * reached, the least used (<i>LRU</i> discipline) is removed.
 */
public final class SimpleCache {

    /** Hard references to cache values. */
    public static final int USE_HARD_REFERENCES = 0;

    /** Values in cache refered by soft references. */
    public static final int USE_SOFT_REFERENCES = 1;

    /** Values in cache refered by weak references. */
    public static final int USE_WEAK_REFERENCES = 2;

    protected final static Logger classLog = Logger.getLogger(SimpleCache.class);

    protected final int maxSize;

    protected final String name;

    /** Just for convenience, never <code>null</code>.  */
    protected final Logger log;

    // Just statistics
    private int stat_hit = 0;
    private int stat_miss = 0;
    private int stat_put = 0;
    private int stat_remove_hit = 0;
    private int stat_remove_miss = 0;
    protected int stat_remove_eldest = 0;

    /** Actual map. */
    private final Map<Object, Object> map;

    /**
     * Create cache with the given name and size. Default logger is used.
     * Use hard references to cache values.
     *
     * @param name Human readable cache name.
     * @param maxSize Max. size of cache content. It cannot be less than 1.
     */
    public SimpleCache(final String name, final int maxSize) {
        this(name, maxSize, classLog, USE_HARD_REFERENCES);
    }

    /**
     * Create cache with the given name, logger and size.
     * 
     * @param name Human readable cache name.
     * @param maxSize Max. size of cache content. It cannot be less than 1.
     * @param log Logger to use or <code>null</code> if default shouild be
     *            used.
     * 
     * @param referencesType Type of references to cache values. It may be one
     *            of {@link #USE_HARD_REFERENCES},
     *            {@link #USE_SOFT_REFERENCES} or
     *            {@link #USE_WEAK_REFERENCES}. For values
     *            {@link #USE_SOFT_REFERENCES} and
     *            {@link #USE_WEAK_REFERENCES} some values in the cache can
     *            disappear unexpectedly.
     */
    public SimpleCache(final String name, final int maxSize, Logger log, final int referencesType) {
        this.maxSize = maxSize;
        if (name == null) {
            throw new IllegalArgumentException("Cache name is null");
        }
        if (maxSize < 1) {
            throw new IllegalArgumentException("Max. size is less than 1");
        }
        if (log == null) {
            log = classLog;
        }
        this.name = name;
        this.log = log;
        // The third constructor argument makes the map access-ordered, so get() moves an entry to
        // the end. removeEldestEntry then drops the least recently used entry, which gives the LRU
        // discipline.
        Map<Object, Object> m = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            private static final long serialVersionUID = 2555908184366691380L;

            @Override
            protected boolean removeEldestEntry(final Map.Entry eldest) {
                // This runs after every insertion, so size can exceed maxSize by at most one, and
                // removing one entry restores the bound. Example: with maxSize 2, the third
                // distinct put makes size 3 and the eldest entry goes.
                boolean ret = size() > maxSize;
                // The eviction counter, like every other statistic, only advances while debug
                // logging is enabled. Evictions themselves happen regardless.
                if (ret && SimpleCache.this.log.isDebugEnabled()) {
                    stat_remove_eldest++;
                    SimpleCache.this.log.debug(SimpleCache.this.name + ": remove eldest" + toStringInternal());
                }
                return ret;
            }
        };
        // Any value above USE_HARD_REFERENCES wraps the LRU map. The flag passed is true only for
        // USE_SOFT_REFERENCES, so every other positive value gets false. Zero and negative values
        // keep hard references.
        if (referencesType > USE_HARD_REFERENCES) {
            m = new WeakValueMap(m, referencesType == USE_SOFT_REFERENCES);
        }
        this.map = m;
    }

    public synchronized int size() {
        return map.size();
    }

    /**
     * Get cached value.
     *
     * @param key Key to find value for. It cannot be <code>null</code>.
     * @return Cache value or <code>null</code>.
     */
    public synchronized Object get(final Object key) {
        // On an access-ordered map a lookup reorders entries. That makes get() a structural
        // change, which is why it needs the same lock as put().
        Object ret = map.get(key);
        if (log.isDebugEnabled()) {
            if (ret == null) {
                stat_miss++;
                log.debug(name + ": cache miss for " + key + toStringInternal());
            } else {
                stat_hit++;
                log.debug(name + ": cache hit for " + key + toStringInternal());
            }
        }
        return ret;
    }

    /**
     * Put value into cache.
     *
     * @param key Key under which value will be cached. It cannot be
     *            <code>null</code>.
     * @param value Value to cache. It cannot be <code>null</code>.
     * 
     * @throws NullPointerException
     *             If <code>value</code> is <code>null</code>.
     */
    public synchronized void put(final Object key, final Object value) {
        // A null value is refused because get() uses null to report a miss.
        if (value == null) {
            throw new NullPointerException("value");
        }
        map.put(key, value);
        if (log.isDebugEnabled()) {
            stat_put++;
            log.debug(name + ": cache put [" + key + ", " + value + "]" + toStringInternal());
        }
    }

    /**
     * Purges cache.
     */
    public synchronized void purge() {
        // Statistics are kept across a purge.
        map.clear();
        if (log.isDebugEnabled()) {
            log.debug(name + ": cache purged" + toStringInternal());
        }
    }

    /**
     * Removes cache value.
     *
     * @param key Key to find value for. It cannot be <code>null</code>.
     *
     * @return Cache value or <code>null</code>.
     */
    public synchronized Object remove(final Object key) {
        Object ret = map.remove(key);
        if (log.isDebugEnabled()) {
            if (ret != null) {
                stat_remove_hit++;
                log.debug(name + ": cache removed " + key + toStringInternal());
            } else {
                stat_remove_miss++;
                log.debug(name + ": cache removed unknown " + key + toStringInternal());
            }
        }
        return ret;
    }

    /**
     * Test to see if the cache contains the key.
     *
     * @param key Key to find value for. It cannot be <code>null</code>.
     * @return <tt>true</tt> if presents.
     */
    public synchronized boolean contains(final Object key) {
        // Unlike get(), this is not counted in the hit or miss statistics.
        return map.containsKey(key);
    }

    /**
     * Get set of cached keys.
     *
     * @return Set of cached keys.
     */
    public synchronized Set keySet() {
        // The copy is taken under the lock, so callers can iterate it while the cache keeps
        // changing. Keys come least recently used first.
        return new LinkedHashSet<Object>(map.keySet());
    }

    /** Get cache name. */
    public String getName() {
        return name;
    }

    /**
     * Simple dump of cache properties and current state. Returns cache name,
     * configuration parameters and statisctics.
     */
    @Override
    public synchronized String toString() {
        return name + toStringInternal();
    }

    /**
     * This is not synchronized itself. It is only called from synchronized methods and from
     * removeEldestEntry, which runs inside put() under the lock.
     */
    protected String toStringInternal() {
        StringBuffer buf = new StringBuffer();
        buf.append(" (cache size ");
        buf.append(map.size());
        buf.append('/');
        buf.append(maxSize);
        buf.append(", hits ");
        buf.append(stat_hit);
        buf.append(", misses ");
        buf.append(stat_miss);
        buf.append(", puts ");
        buf.append(stat_put);
        buf.append(", remove hits ");
        buf.append(stat_remove_hit);
        buf.append(", remove misses ");
        buf.append(stat_remove_miss);
        buf.append(", remove eldest ");
        buf.append(stat_remove_eldest);
        buf.append(")");
        return buf.toString();
    }
}
