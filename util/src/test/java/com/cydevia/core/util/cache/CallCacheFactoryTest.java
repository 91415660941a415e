/*
 * Tests CallCacheFactory proxies that answer repeated calls from a cache. A filter picks which
 * methods are cached, proxies created with one binding object share a cache, and a null filter
 * returns the target itself. Exceptions thrown by the target reach the caller unchanged.
 */
package com.cydevia.core.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CallCacheFactoryTest {

    /**
     * find gives the same answer for the same name, while now changes on every call, so now is the
     * one to leave out of the cache.
     */
    public interface Service {
        String find(String name);

        String now();
    }

    public interface Reader {
        String read(String path) throws IOException;
    }

    @Test
    public void acceptedCallsAreServedFromTheCache() {
        final List<String> calls = new ArrayList<>();
        Service target = new Service() {
            @Override
            public String find(String name) {
                calls.add(name);
                return name == null ? null : name.toUpperCase();
            }

            @Override
            public String now() {
                calls.add("now");
                return "t" + calls.size();
            }
        };
        // Accepts every method except now.
        CallCacheFactory.CallFilter<Service> filter = CallCacheFactory.combineFiltersWithAnd(CallCacheFactory.acceptAllFilter(Service.class),
                CallCacheFactory.negateFilter(CallCacheFactory.acceptMethodNamesFilter(Service.class, "now")));
        Service cached = CallCacheFactory.createCallCache(Service.class, target, filter, null);

        assertEquals("A", cached.find("a"));
        assertEquals("A", cached.find("a"));
        // The null result is cached too: calls records null only once.
        assertEquals(null, cached.find(null));
        assertEquals(null, cached.find(null));
        assertEquals("B", cached.find("b"));
        // Trace: calls holds a, null, b, now, so its size is 4 and the answer is t4; now is not
        // cached, so the next call runs again and gives t5.
        assertEquals("t4", cached.now());
        assertEquals("t5", cached.now());
        assertEquals("[a, null, b, now, now]", calls.toString());

        // proxies bound to one shared key share one cache
        Object binding = new Object();
        // The filter names find by its parameter types.
        Service first = CallCacheFactory.createCallCache(Service.class, target, CallCacheFactory.acceptMethodFilter(Service.class, "find", String.class), binding);
        Service second = CallCacheFactory.createCallCache(Service.class, target, CallCacheFactory.acceptMethodFilter(Service.class, "find", String.class), binding);
        first.find("c");
        second.find("c");
        assertEquals("[a, null, b, now, now, c]", calls.toString());
        // Without a filter there is nothing to cache, and the target itself comes back.
        assertSame(target, CallCacheFactory.createCallCache(Service.class, target, null, null));
    }

    @Test
    public void theProxyThrowsWhatTheTargetThrew() {
        // read declares IOException, so the proxy must throw this same instance and not wrap it in
        // the reflective InvocationTargetException.
        IOException thrown = new IOException("no such file");
        Reader cached = CallCacheFactory.createCallCache(Reader.class, path -> {
            throw thrown;
        }, CallCacheFactory.acceptAllFilter(Reader.class), null);
        try {
            cached.read("a");
            fail();
        } catch (IOException e) {
            assertSame(thrown, e);
        }
    }
}
