/*
 * Reads names from a map and asks the parent configuration for any name the map lacks, so
 * configurations can be chained.
 */
package com.cydevia.core.util.configuration;

import java.util.Map;

public class BasicConfiguration extends AbstractConfiguration {

    protected final Map map;
    protected final IConfiguration parentConfiguration;

    public BasicConfiguration(Map map, IConfiguration parentConfiguration) {
        this.map = map;
        this.parentConfiguration = parentConfiguration;
    }

    public BasicConfiguration(Map map) {
        // With no parent given, lookups that miss the map go to EMPTY_CONFIGURATION.
        this(map, IConfiguration.EMPTY_CONFIGURATION);
    }

    @Override
    protected Object getValue(String name) {
        // Uses containsKey rather than a null check, so a key mapped to null here hides the
        // parent's value. For example, if the map holds "a"→null and the parent holds "a"→5,
        // getInt("a", 1) returns 1.
        return map.containsKey(name) ? map.get(name) : parentConfiguration.getObject(name, null);
    }
}
