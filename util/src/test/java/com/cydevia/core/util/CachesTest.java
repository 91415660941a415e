/*
 * Tests the util package's caches. They cover a size-bounded cache that evicts the least recently
 * used entry, a bounded interner, and a loader cache that calls its get hook only when a key is
 * not yet cached. They also cover a cache whose entries expire and weak-valued storage that lets
 * values go once nothing else holds them. Garbage collection is not guaranteed on one request, so
 * the weak test loops over System.gc until every weak value is gone or fifty rounds pass.
 */
package com.cydevia.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cydevia.core.util.collection.WeakValueMap;

import java.lang.ref.Reference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CachesTest {

    @Test
    public void leastRecentlyUsedEntriesAreEvicted() throws Exception {
        // Capacity two, so a third put must push one entry out.
        SimpleCache cache = new SimpleCache("test", 2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading "a" makes it the most recently used, so the put of "c" evicts "b" rather than
        // "a".
        cache.get("a");
        cache.put("c", 3);
        assertEquals(2, cache.size());
        assertTrue(cache.contains("a"));
        assertFalse(cache.contains("b"));
        assertEquals(3, cache.remove("c"));

        // With room for one string, interning "y" pushes "x" out, so a later equal "x" comes back
        // as a new instance, not the first.
        Intern intern = new Intern(1);
        String first = intern.intern(new String("x"));
        assertSame(first, intern.intern(new String("x")));
        intern.intern("y");
        assertNotSame(first, intern.intern(new String("x")));

        final AtomicInteger loads = new AtomicInteger();
        AbstractCache loader = new AbstractCache() {
            @Override
            protected Object get(Object id) {
                loads.incrementAndGet();
                return "none".equals(id) ? null : "value of " + id;
            }
        };
        // Trace of the hook calls: the first getCached(1) loads (1), the second is served from the
        // cache, "none" loads (2), reset empties the cache, and getCached(1) loads again (3).
        assertEquals("value of 1", loader.getCached(1));
        assertEquals("value of 1", loader.getCached(1));
        assertNull(loader.getCached("none"));
        loader.reset();
        loader.getCached(1);
        assertEquals(3, loads.get());
    }

    @Test
    public void entriesExpire() throws Exception {
        SimpleExpirableCache cache = new SimpleExpirableCache("expiring", 10, 50);
        cache.put("k", "v");
        assertEquals("v", cache.get("k"));
        // After the 100 ms sleep the entry is expected to have expired, so get returns null.
        Thread.sleep(100);
        assertNull(cache.get("k"));
    }

    @Test
    public void weakValuesGoWhenNothingElseHoldsThem() throws Exception {
        Map<Object, Object> storage = new HashMap<>();
        WeakValueMap map = new WeakValueMap(storage);
        Object kept = new Object();
        map.put("kept", "earlier");
        // The map stores each value wrapped in a Reference; the test keeps this first wrapper so
        // it can enqueue it after the key has been given a new value.
        Reference<?> earlier = (Reference<?>) storage.get("kept");
        map.put("kept", kept);
        // the earlier wrapper, enqueued late, does not take the new value with it
        earlier.enqueue();
        // Nothing else holds this value, so a collection may clear it.
        map.put("dropped", new Object());
        SimpleCache weakCache = new SimpleCache("weak", 10, null, SimpleCache.USE_WEAK_REFERENCES);
        weakCache.put("dropped", new Object());
        final AtomicInteger created = new AtomicInteger();
        // Each call to the supplier counts one creation; get creates the first object without
        // keeping it, so it too can be collected.
        WSReference<Object> reference = new WSReference<>(true, () -> {
            created.incrementAndGet();
            return new Object();
        });
        reference.get();
        for (int i = 0; i < 50 && (map.get("dropped") != null || reference.peek() != null || weakCache.get("dropped") != null); i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(map.get("dropped"));
        assertNull(weakCache.get("dropped"));
        // Only "kept" is left, since the local variable still holds its value.
        assertEquals(1, map.size());
        assertSame(kept, map.get("kept"));
        assertNull(reference.peek());
        // The cleared reference makes get create a second object, and setWeak(false) holds it
        // strongly, so the next collection leaves it in place.
        Object strong = reference.get();
        reference.setWeak(false);
        System.gc();
        assertSame(strong, reference.peek());
        assertEquals(2, created.get());
    }
}
