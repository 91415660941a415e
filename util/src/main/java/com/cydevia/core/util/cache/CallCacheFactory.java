/*
 * Puts an object behind a dynamic proxy of one interface, so that calls accepted by a CallFilter
 * are answered from a SimpleCache keyed by method and arguments. Calls can also be counted through
 * SimpleProfiler. CallCacheInvocationHandler asks the filter about each call, builds a CallKey
 * from the Method and the argument array, and returns the stored CallValue on a hit. On a miss it
 * invokes the target and stores the result. Handlers created with equal non-null
 * sharedCacheBinding values use one cache held in a static weak map, so they share entries. Three
 * system properties, read once when the class loads, switch caching and profiling and bound the
 * cache size.
 */
package com.cydevia.core.util.cache;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.profiling.SimpleProfiler;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/*
 * Creates proxies that cache the results of calls accepted by a filter.
 */
public class CallCacheFactory {
    
    /**
     * Read once when the class loads: caching stays on unless this property is true, so setting
     * the property later does not change the flag.
     */
    private static final boolean CACHING_ENABLED = !Boolean.getBoolean("cydevia.disable.call.cache");
    static final boolean PROFILING_ENABLED = Boolean.getBoolean("cydevia.enable.call.cache.profiling");
    /**
     * Passed to every SimpleCache created here; Integer.getInteger falls back to 1000000 when the
     * property is absent or not a valid integer.
     */
    static final int MAX_CACHE_SIZE = Integer.getInteger("cydevia.max.call.cache.size", 1000000);
    
    private CallCacheFactory() {
    }
    
    /**
     * Returns obj itself, not a proxy, when caching is off or when there is neither a filter nor
     * profiling. With a null filter and profiling on, the proxy only counts calls and caches none.
     * The proxy implements only intf and is defined in obj's class loader, so callers must use it
     * through intf; obj must be non-null on this path.
     */
    public static <T> T createCallCache(final Class<T> intf, T obj, CallFilter<T> filter, Object sharedCacheBinding) {
        if (!CACHING_ENABLED || (filter == null && !PROFILING_ENABLED)) {
            return obj;
        } else {
            return (T)Proxy.newProxyInstance(
                    obj.getClass().getClassLoader(), new Class[] { intf }, 
                    new CallCacheInvocationHandler<T>(obj, filter, sharedCacheBinding));
        }
    }
    
    public static<T> CallFilter<T> combineFiltersWithAnd(final CallFilter<T> ... filters) {
        return new AndCallFilter<T>(filters);
    }

    public static<T> CallFilter<T> combineFiltersWithOr(final CallFilter<T> ... filters) {
        return new OrCallFilter<T>(filters);
    }
    
    public static<T> CallFilter<T> negateFilter(final CallFilter<T> filter) {
        return new NotCallFilter<T>(filter);
    }
    
    public static<T> CallFilter<T> acceptAllFilter(final Class<T> intf) {
        return new AcceptAllFilter<T>();
    }
    
    /**
     * Resolves the public method once through Class.getMethod, so the name and parameter types
     * must match exactly. A lookup failure or security refusal becomes IllegalArgumentException.
     */
    public static <T> CallFilter<T> acceptMethodFilter(Class<T> intf, String name, Class ... parameterTypes) {
        Method method;
        try {
            method =  intf.getMethod(name, parameterTypes);
        } catch (SecurityException e) {
            throw new IllegalArgumentException("Unknown method '" + name + "': " + 
                    e.getLocalizedMessage(), e);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Unknown method '" + name + "': " + 
                    e.getLocalizedMessage(), e);
            
        }
        return new AcceptMethodFilter<T>(method);
    }
    
    /**
     * Matches by name only, so every overload that has one of the given names is accepted.
     */
    public static <T> CallFilter<T> acceptMethodNamesFilter(Class<T> intf, final String ... methodNames) {
        return new AcceptMethodNamesFilter<T>(methodNames);
    }
    
    /**
     * Decides for each call whether its result may be read from and stored in the cache. It
     * receives the target, the invoked interface method and the raw argument array, which is null
     * for a method without arguments.
     */
    public static interface CallFilter<T> {
        boolean acceptMethod(T obj, Method method, Object[] args);
    }
    
    
    private final static class AndCallFilter<T> implements CallFilter<T> {
        private final CallFilter<T>[] filters;
        public AndCallFilter(final CallFilter<T> ... filters) {
            if (filters == null) {
                throw new IllegalArgumentException("filters is null");
            }
            this.filters = filters;
        }
        
        /**
         * Checks the filters in order and stops at the first one that refuses.
         */
        public boolean acceptMethod(T obj, Method method, Object[] args) {
            for (CallFilter<T> filter : filters) {
                if (!filter.acceptMethod(obj, method, args)) {
                    return false;
                }
            }
            // Reached only when no filter refused; an empty filter array gives false, so an empty
            // AND accepts nothing.
            return this.filters.length > 0;
        }
    }
    
    private final static class OrCallFilter<T> implements CallFilter<T> {
        private final CallFilter<T>[] filters;
        public OrCallFilter(final CallFilter<T> ... filters) {
            if (filters == null) {
                throw new IllegalArgumentException("filters is null");
            }
            this.filters = filters;
        }
        
        public boolean acceptMethod(T obj, Method method, Object[] args) {
            for (CallFilter<T> filter : filters) {
                if (filter.acceptMethod(obj, method, args)) {
                    return true;
                }
            }
            // No filter accepted, which is also the result for an empty array.
            return false;
        }
    }
    
    private final static class NotCallFilter<T> implements CallFilter<T> {
        private final CallFilter<T> filter;
        public NotCallFilter(final CallFilter<T> filter) {
            if (filter == null) {
                throw new IllegalArgumentException("filter is null");
            }
            this.filter = filter;
        }

        @Override
        public boolean acceptMethod(T obj, Method method, Object[] args) {
            // Inverts the wrapped filter, so negating acceptAllFilter gives a filter that caches
            // nothing.
            return !filter.acceptMethod(obj, method, args);
        }
    }
    
    
    private final static class AcceptAllFilter<T> implements CallFilter<T> {
        public AcceptAllFilter() {
        }
        
        public boolean acceptMethod(T obj, Method method, Object[] args) {
            return true;
        }
    }
    
    private final static class AcceptMethodFilter<T> implements CallFilter<T> {
        private final Method method;
        public AcceptMethodFilter(final Method method) {
            if (method == null) {
                throw new IllegalArgumentException("method is null");
            }
            this.method = method;
        } 
        
        public boolean acceptMethod(T obj, Method method, Object[] args) {
            // Method.equals compares declaring class, name, parameter types and return type, so
            // only the exact method resolved at creation matches.
            return this.method.equals(method);
        }
    }
    
    private final static class AcceptMethodNamesFilter<T> implements CallFilter<T> {
        private final Set<String> methodNames = new HashSet<String>();
        public AcceptMethodNamesFilter(final String ... methodNames) {
            for (String methodName : methodNames) {
                this.methodNames.add(methodName);
            }
        } 
        
        public boolean acceptMethod(T obj, Method method, Object[] args) {
            return methodNames.contains(method.getName());
        }
    }
    
    
    /**
     * Wraps the argument array so it can form part of a map key: equality is element by element in
     * position order.
     */
    private final static class CallArgs {
        private final Object[] args;
        
        public CallArgs(Object[] args) {
            this.args = args;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CallArgs) {
                CallArgs other = (CallArgs)obj;
                // A null array, which the proxy passes for methods without arguments, equals only
                // another null array.
                if (this.args == null) {
                    if (other.args == null) {
                        return true;
                    }
                    return false;
                } else if (this.args.length == other.args.length) {
                    for (int i = 0; i < this.args.length; i++) {
                        Object arg = this.args[i];
                        Object other_arg = other.args[i];
                        if (!ObjectUtils.equalsWithNull(arg, other_arg)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            if (this.args == null) {
                return 0;
            }
            // XOR of the non-null element hashes, so order does not change it: (a, b) and (b, a)
            // get the same hash and are told apart only by equals. A null array and an empty one
            // both hash to 0.
            int ret = 0;
            for (Object arg : this.args) {
                if (arg != null) {
                    ret ^= arg.hashCode();
                }
            }
            return ret;
        }
    }
    
    /**
     * Key for one call: the invoked Method plus its arguments. The target object is not part of
     * the key, so handlers that share a cache answer each other's calls that have the same method
     * and arguments.
     */
    private final static class CallKey {
        private final Method method;
        private final CallArgs args;
        
        public CallKey(final Method method, final Object[] args) {
            if (method == null) {
                throw new IllegalArgumentException("method is null");
            }
            this.method = method;
            this.args = new CallArgs(args);
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CallKey) {
                CallKey other = (CallKey)obj;
                if (this.method.equals(other.method) &&
                    this.args.equals(other.args)) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            return this.method.hashCode() ^ this.args.hashCode();
        }
    }
    
    /**
     * Holder for a cached result, so a call that returned null is still stored as a non-null
     * entry; a null from the cache lookup therefore means only a miss.
     */
    private final static class CallValue {
        private final Object value;
        public CallValue(Object value) {
            this.value = value;
        }
        public Object getValue() {
            return this.value;
        }
    }
    
    /**
     * Proxy handler that keeps the target, the filter and one cache for the proxy's whole
     * lifetime.
     */
    private final static class CallCacheInvocationHandler<T> implements InvocationHandler {
        private final T obj;
        private final CallFilter<T> filter;
        private final SimpleCache cache;

        public CallCacheInvocationHandler(T obj, CallFilter<T> filter, Object sharedCacheBinding) {
            if (obj == null) {
                throw new IllegalArgumentException("obj is null");
            }
            this.obj = obj;
            this.filter = filter;
            this.cache = createCache(sharedCacheBinding);
        }
        
        /**
         * Shared by all handlers; maps a binding to its cache, matched with equals and hashCode.
         * WeakHashMap drops an entry once its binding is no longer strongly reachable elsewhere,
         * so a later handler with an equal binding then gets a fresh, empty cache.
         */
        private final static Map<Object, SimpleCache> sharedCaches = Collections.synchronizedMap(new WeakHashMap<Object, SimpleCache>());
        
        private SimpleCache createCache(Object sharedCacheBinding) {
            // The check and the put run under the map's own lock, so equal bindings get one cache.
            synchronized (sharedCaches) {
                if (sharedCacheBinding != null && sharedCaches.containsKey(sharedCacheBinding)) {
                    return sharedCaches.get(sharedCacheBinding);
                } else {
                    // The name comes from the binding's toString, or for an unshared cache from
                    // this handler's default toString; for example, a binding printing "orders"
                    // gives "CallCache.orders".
                    String cacheName = String.valueOf(sharedCacheBinding != null ? sharedCacheBinding : this);
                    SimpleCache cache = new SimpleCache("CallCache." + cacheName, MAX_CACHE_SIZE, null, 1);
                    if (sharedCacheBinding != null) {
                        sharedCaches.put(sharedCacheBinding, cache);
                    }
                    return cache;
                }
            }
        }

        /**
         * Counts only when both this factory's profiling property and SimpleProfiler are on. Each
         * event is counted twice, under the full call signature and under the cache-wide
         * signature, so both per-call and per-cache totals exist.
         */
        private void probe(String name, Method method, Object[] args) {
            if (PROFILING_ENABLED && SimpleProfiler.isEnabled()) {
                SimpleProfiler.probe(getInvocationSignature(method, args), new SimpleProfiler.Measurement [] { new SimpleProfiler.Counter(name, 1L) });
                SimpleProfiler.probe(getCacheSignature(), new SimpleProfiler.Measurement [] { new SimpleProfiler.Counter(name, 1L) });
            }
        }
        
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Every call through the proxy is counted as "call", whether or not it is cacheable;
            // the filter is asked on every call, so its answer may depend on the arguments.
            probe("call", method, args);
            boolean fromCache = filter != null && filter.acceptMethod(obj, method, args);
            CallKey key = null;
            if (fromCache) {
                probe("cache_get", method, args);
                // Arguments are held by reference in the key, so an argument object must not be
                // changed after the call, or the stored key changes with it.
                key = new CallKey(method, args);
                CallValue value = (CallValue)this.cache.get(key);
                if (value != null) {
                    probe("cache_hit", method, args);
                    // A hit returns the same result object each time, so callers receiving a
                    // cached result see each other's changes to it.
                    return value.getValue();
                }
                probe("cache_miss", method, args);
            }

            Object ret;
            try {
                // Invokes the real target reflectively; InvocationTargetException is unwrapped, so
                // the proxy's caller gets the target's own exception. Because that throw comes
                // before the put, failed calls are not cached.
                ret = method.invoke(obj, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Lookup and store are not locked together, so two threads missing on the same key
            // both call the target, and the later put replaces the earlier result.
            if (fromCache) {
                this.cache.put(key, new CallValue(ret));
            }
            return ret;
        }

        private String getCacheSignature() {
            // Cache name plus Class.toString of the target, for example "CallCache.orders.class
            // com.example.OrderServiceImpl".
            return this.cache.getName() + '.' + obj.getClass();
        }
        
        /**
         * Builds the per-call profiling key: cache signature, then the Method's toString, then
         * each argument rendered by the helper below inside parentheses. A null argument array
         * gives empty parentheses.
         */
        private String getInvocationSignature(Method method, Object[] args) {
            StringBuilder buf =  new StringBuilder();
            buf.append(getCacheSignature());
            buf.append('.');
            buf.append(method.toString());
            buf.append('(');
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    Object arg = args[i];
                    if (i > 0) {
                        buf.append(',');
                    }
                    buf.append(getInvocationSignature(arg));
                }
            }
            buf.append(')');
            return buf.toString();
        }

        /**
         * Renders one argument recursively: arrays in square brackets, collections in angle
         * brackets, maps in braces with key:value entries, strings in double quotes, anything else
         * by toString. For example, arguments "a", an int array {1, 2} and null render as
         * "a",[1,2],null.
         */
        private String getInvocationSignature(Object arg) {
            if (arg == null) {
                return "null";
            }
            if (arg.getClass().isArray()) {
                StringBuilder buf = new StringBuilder();
                buf.append('[');
                // Array.getLength and Array.get work for primitive arrays too, boxing each
                // element, so int[] and Object[] take the same path.
                int s = Array.getLength(arg);
                for (int i = 0; i < s; i++) {
                    Object item = Array.get(arg, i);
                    if (i > 0) {
                        buf.append(',');
                    }
                    buf.append(getInvocationSignature(item));
                }
                buf.append(']');
               return buf.toString();
            } else if (arg instanceof Collection) {
                Collection col = (Collection)arg;
                StringBuilder buf = new StringBuilder();
                buf.append('<');
                boolean first = true;
                for (Object item : col) {
                    if (!first) {
                       buf.append(',');
                    }
                    first = false;
                    buf.append(getInvocationSignature(item));
                }
                buf.append('>');
               return buf.toString();
            } else if (arg instanceof Map) {
                Map map = (Map)arg;
                StringBuilder buf = new StringBuilder();
                buf.append('{');
                boolean first = true;
                for (Object entry : map.entrySet()) {
                    if (!first) {
                       buf.append(',');
                    }
                    first = false;
                    buf.append(getInvocationSignature(entry));
                }
                buf.append('}');
               return buf.toString();
            } else if (arg instanceof Map.Entry) {
                // Map entries reach this branch from the map case above and render as key:value.
                Map.Entry entry = (Map.Entry)arg;
                StringBuilder buf = new StringBuilder();
                buf.append(getInvocationSignature(entry.getKey()));
                buf.append(':');
                buf.append(getInvocationSignature(entry.getValue()));
               return buf.toString();
            } else if (arg instanceof String) {
               return '"' + arg.toString() + '"';
            }
            return  arg.toString();
        }
        
    }        
}
