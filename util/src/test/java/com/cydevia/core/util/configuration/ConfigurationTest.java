/*
 * Covers the configuration helpers: typed lookups through layered BasicConfiguration objects with
 * parent fallback and defaults, resolving $[name] references between properties with
 * PropertiesResolver, and expanding variables with VariableExpander. The assertions fix what
 * happens to escaped, cyclic, unclosed and unknown references.
 */
package com.cydevia.core.util.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydevia.core.util.properties.PropertiesResolver;
import com.cydevia.core.util.variables.VariableExpander;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void layeredConfigurationConvertsOrFallsBack() {
        Map<String, Object> parentValues = new HashMap<>();
        parentValues.put("port", "8080");
        parentValues.put("name", "parent");
        Map<String, Object> childValues = new HashMap<>();
        childValues.put("name", "child");
        childValues.put("ratio", "0.25");
        childValues.put("debug", "TRUE");
        childValues.put("size", "big");
        childValues.put("hidden", null);
        childValues.put("count", 12L);
        // The child layer is read first and the parent is consulted for keys the child lacks, so
        // "name" gives "child" while "port" comes from the parent.
        IConfiguration configuration = new BasicConfiguration(childValues, new BasicConfiguration(parentValues));

        assertEquals("child", configuration.getString("name", null));
        // The parent stores "8080" as a string; getInt converts it.
        assertEquals(8080, configuration.getInt("port", 1));
        assertEquals(0.25, configuration.getDouble("ratio", 1), 0.0);
        assertEquals(0.25f, configuration.getFloat("ratio", 1), 0.0f);
        assertTrue(configuration.getBoolean("debug", false));
        // A Long value of 12 is returned by getInt as 12.
        assertEquals(12, configuration.getInt("count", 0));
        // "big" is not a number, so getLong and getInt return the defaults passed, 5 and 7, and
        // getBoolean returns its default true.
        assertEquals(5, configuration.getLong("size", 5));
        assertEquals(7, configuration.getInt("size", 7));
        assertTrue(configuration.getBoolean("size", true));
        assertEquals("dflt", configuration.getString("missing", "dflt"));
        // a key mapped to null hides the parent's value
        parentValues.put("hidden", "x");
        assertEquals("dflt", configuration.getString("hidden", "dflt"));
        // getObject returns the value only as the requested class: the Long is returned for
        // Long.class, and String.class gives the default null.
        assertEquals(12L, configuration.getObject("count", Long.class, null));
        assertNull(configuration.getObject("count", String.class, null));
        // The shared empty configuration answers every key with the default.
        assertEquals(3, IConfiguration.EMPTY_CONFIGURATION.getInt("any", 3));
    }

    @Test
    public void propertyReferencesAndVariablesAreExpanded() {
        Properties properties = new Properties();
        properties.setProperty("app", "/opt/app");
        properties.setProperty("lib", "$[app]/lib");
        // Trace: $[lib] becomes "/opt/app/lib" after lib's own $[app] is resolved, $[app] becomes
        // "/opt/app", and the backslash-escaped reference is kept literally together with its
        // backslash.
        properties.setProperty("cp", "$[lib]:$[app]/x \\$[app]");
        // a and b refer to each other; resolution stops with a holding "$[a]" instead of looping.
        properties.setProperty("a", "$[b]");
        properties.setProperty("b", "$[a]");
        properties.setProperty("unclosed", "start $[abc");
        properties.setProperty("url", "http://$[app]:80/$[broken");
        PropertiesResolver.resolveReferenceKeys(properties);
        assertEquals("/opt/app/lib:/opt/app/x \\$[app]", properties.getProperty("cp"));
        assertEquals("$[a]", properties.getProperty("a"));
        // an unclosed reference is left as it is
        assertEquals("start $[abc", properties.getProperty("unclosed"));
        // A closed reference before an unclosed one is still replaced; only the unclosed tail is
        // kept.
        assertEquals("http:///opt/app:80/$[broken", properties.getProperty("url"));

        // Provider that knows only names starting with "k" and gives each name upper-cased as its
        // value.
        VariableExpander expander = new VariableExpander(new VariableExpander.IVariablesProvider() {
            @Override
            public boolean isKnown(String name) {
                return name.startsWith("k");
            }

            @Override
            public String getValue(String name) {
                return name.toUpperCase();
            }
        });
        // Unknown names stay exactly as written.
        assertEquals("K1 and $[u]", expander.expandVariables("$[k1] and $[u]"));
        assertEquals("Hi K, see $[open", expander.expandVariables("Hi $[k], see $[open"));
        // expanded() is true because the last call replaced a variable; getSingleVariable is null
        // because that input was more than a single reference.
        assertTrue(expander.expanded());
        assertNull(expander.getSingleVariable());
        // The whole input is one reference, so getSingleVariable then gives its name, "k2".
        assertEquals("K2", expander.expandVariables("$[k2]"));
        assertEquals("k2", expander.getSingleVariable());
        expander.setExpandUnknownVariables(true);
        // With unknown variables expanded, $[u] becomes empty, leaving "x", and expanded() then
        // reports false.
        assertEquals("x", expander.expandVariables("x$[u]"));
        assertFalse(expander.expanded());
    }
}
