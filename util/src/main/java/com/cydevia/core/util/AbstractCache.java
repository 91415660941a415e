/*
 * Lazy cache keyed by getKey(id): getCached answers from the map or loads through the subclass's
 * get and stores the result, while reset and remove evict entries.
 */
package com.cydevia.core.util;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCache {

    protected Map cache = new HashMap();

    public Object getCached(Object id) throws Exception {
        Object result = cache.get(getKey(id));
        if (result == null) {
            result = get(id);
            // Null results are not stored, so a value that is missing is looked up again on every
            // call.
            if (result == null) {
                return null;
            }

            cache.put(getKey(id), result);
        }
        return result;
    }

    protected Object getKey(Object id) throws Exception {
        return id;
    }

    public void reset() {
        cache.clear();
    }

    public void remove(Object id) throws Exception {
        cache.remove(getKey(id));
    }

    protected abstract Object get(Object id) throws Exception;
}
