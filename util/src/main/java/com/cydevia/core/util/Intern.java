package com.cydevia.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps at most maxSize strings and evicts the least recently used one.
 */
public class Intern {
    /**
     * The dictionary for interned Strings. Each entry maps from a String to itself.
     */
    @NotNull
    private final Map<String, String> dict;

    public Intern(final int maxSize) {
        dict = new LinkedHashMap<String, String>(maxSize, 0.75f /*default*/, true /* access-order */) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                if (size() > maxSize) {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Returns a String that is equal to the parameter String, taken from the pool of recently used Strings.
     * 
     * @param s
     *            The String to be fetched from the pool
     * @return the String from the pool
     */
    @Nullable
    public String intern(@Nullable String s) {
        if (s == null) {
            return null;
        }
        // Locks even for lookups, because get reorders an access-ordered map.
        synchronized (dict) {
            String interned = dict.get(s);
            if (interned == null) {
                // Copying means the pool holds its own instance rather than the caller's.
                interned = new String(s);
                dict.put(interned, interned);
            }
            return interned;
        }
    }

}
