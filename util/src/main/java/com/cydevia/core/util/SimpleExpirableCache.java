package com.cydevia.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Simple cache capable of automatic clearing based on its maximum size and entry
 * live time. The cache size will not be greater than <tt>maxSize</tt> entries.
 * If the maximum number of entries is reached, the least used (<i>LRU</i>
 * discipline) is removed. Also any entries outdated are not valid.
 * An entry is considered outdated when the time of put/update plus <tt>maxAge</tt>
 * is less then the current time. 
 */
public final class SimpleExpirableCache {

    private final static Logger classLog = Logger.getLogger(SimpleExpirableCache.class);

    protected final int maxSize;
    private final long maxAge;
    protected final String name;
    protected final Logger log;

    public SimpleExpirableCache(final String name, final int maxSize, final long maxAge) {
        this(name, maxSize, maxAge, classLog);
    }

    public SimpleExpirableCache(final String name, final int maxSize, final long maxAge, final Logger log) {
        this.maxSize = maxSize;
        this.maxAge = maxAge;
        if (name == null) {
            throw new IllegalArgumentException("Cache name is null");
        }
        if (maxSize < 1) {
            throw new IllegalArgumentException("Max. size is less than 1");
        }
        // maxAge is in milliseconds, because it is compared against System.currentTimeMillis().
        if (maxAge < 1) {
            throw new IllegalArgumentException("Max. age is less than 1");
        }
        if (log == null) {
            // Unlike SimpleCache, a null logger is rejected here rather than replaced by the class
            // logger.
            throw new IllegalArgumentException("log is null");
        }
        this.name = name;
        this.log = log;
    }

    // Just statistics
    private int stat_hit = 0;
    private int stat_miss = 0;
    private int stat_put = 0;
    private int stat_remove_hit = 0;
    private int stat_remove_miss = 0;
    protected int stat_remove_eldest = 0;
    private int stat_remove_expired = 0;

    /**
     * The timestamp is set only when an item is created. Each put() therefore restarts the age,
     * while a get() refreshes LRU order but not the age.
     */
    private static final class CacheItem {
        public long time;
        public Object value;
        public CacheItem(Object value) {
            this.value = value;
            this.time = System.currentTimeMillis();
        }
    }

    /**
     * This initializer runs before the constructor body. That is fine because removeEldestEntry
     * reads maxSize, log and name only when put() is called.
     */
    private Map map = new LinkedHashMap(16, 0.75f, true) {
        private static final long serialVersionUID = -2882093115742028706L;

        @Override
        protected boolean removeEldestEntry(final Map.Entry eldest) {
            boolean ret = size() > maxSize;
            if (ret && log.isDebugEnabled()) {
                stat_remove_eldest++;
                log.debug(name + ": remove eldest" + toStringInternal());
            }
            return ret;
        }
    };

    /**
     * Get cached value.
     *
     * @param key Key to find value for. It cannot be <code>null</code>.
     * @return Cache value or <code>null</code>.
     */
    public synchronized Object get(final Object key) {
        Object value = null;
        // Expired entries are removed only when they are read here. Until then they still occupy
        // slots and count toward maxSize.
        CacheItem item = (CacheItem)map.get(key);
        if (item != null) {
            // An entry exactly maxAge old is still valid. Example: put at t=1000 with maxAge 500
            // is a hit at t=1500 and expires at t=1501.
            if (item.time + maxAge < System.currentTimeMillis()) {
                // too old
                map.remove(key);
                if (log.isDebugEnabled()) {
                    stat_remove_expired++;
                    log.debug(name + ": cache expired for " + key + toStringInternal());
                }
            } else {
                value = item.value;
            }
        }
        // An expired entry is counted both as expired and as a miss.
        if (log.isDebugEnabled()) {
            if (value == null) {
                stat_miss++;
                log.debug(name + ": cache miss for " + key + toStringInternal());
            } else {
                stat_hit++;
                log.debug(name + ": cache hit for " + key + toStringInternal());
            }
        }
        return value;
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
        if (value == null) {
            throw new NullPointerException("value");
        }
        map.put(key, new CacheItem(value));
        if (log.isDebugEnabled()) {
            stat_put++;
            log.debug(name + ": cache put [" + key + ", " + value + "]" + toStringInternal());
        }
    }

    /**
     * Purges cache.
     */
    public synchronized void purge() {
        map.clear();
        if (log.isDebugEnabled()) {
            log.debug(name + ": cache purged" + toStringInternal());
        }
    }

    public synchronized Object remove(final Object key) {
        Object value = null;
        // No age check is made here, so remove() can return a value that get() would already treat
        // as expired.
        CacheItem item = (CacheItem)map.remove(key);
        if (item != null) {
            value = item.value;
        }
        if (log.isDebugEnabled()) {
            if (value != null) {
                stat_remove_hit++;
                log.debug(name + ": cache removed " + key + toStringInternal());
            } else {
                stat_remove_miss++;
                log.debug(name + ": cache removed unknown " + key + toStringInternal());
            }
        }
        return value;
    }

    /**
     * Simple dump of cache properties and current state. Returns cache name,
     * configuration parameters and statisctics.
     */
    @Override
    public synchronized String toString() {
        return name + toStringInternal();
    }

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
        buf.append(", remove expired ");
        buf.append(stat_remove_expired);
        buf.append(", max age ");
        buf.append(maxAge);
        buf.append(")");
        return buf.toString();
    }

}
