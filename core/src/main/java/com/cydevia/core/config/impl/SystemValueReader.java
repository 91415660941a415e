/*
 * Reads typed settings from JVM system properties. Optional settings fall back to a
 * caller-supplied default, and required ones throw ConfigurationException. Every reader except
 * readStrings goes through getPropertyIfSet, so a value that ObjectUtils.emptyString reports as
 * empty counts as unset. A number that fails to parse is logged and replaced by the default rather
 * than propagated. The only state is the logger, so each call sees the live property value.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.ConfigurationException;
import com.cydevia.core.util.ObjectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemValueReader {

    @NotNull
    private static final Logger log = Logger.getLogger(SystemValueReader.class);

    @NotNull
    private static final SystemValueReader instance = new SystemValueReader();

    @NotNull
    public static SystemValueReader getInstance() {
        return instance;
    }

    /**
     * Protected rather than private, so subclasses can exist alongside the shared instance.
     */
    protected SystemValueReader() {
    }

    public int readInt(@NotNull String property, int defaultValue) {
        String value = getPropertyIfSet(property);
        if(value != null) {
            try {
                // Integer.valueOf rejects surrounding whitespace and out-of-range text such as "
                // 42" or "3000000000", both landing in the catch below.
                return Integer.valueOf(value);
            } catch(NumberFormatException e) {
                log.error(getInvalidValueMessage(property, value, e.getMessage()));
            }
        }
        return defaultValue;
    }

    public long readLong(@NotNull String property, long defaultValue) {
        String value = getPropertyIfSet(property);
        if(value != null) {
            try {
                return Long.valueOf(value);
            } catch(NumberFormatException e) {
                log.error(getInvalidValueMessage(property, value, e.getMessage()));
            }
        }
        return defaultValue;
    }

    public @NotNull String readString(@NotNull String property) {
        String value = getPropertyIfSet(property);
        if(value == null) {
            throw ConfigurationException.requiredPropertyMissing(property);
        }
        return value;
    }

    public @Nullable String readString(@NotNull String property, @Nullable String defaultValue) {
        String value = getPropertyIfSet(property);
        if(value != null) {
            return value;
        } else {
            return defaultValue;
        }
    }

    public @NotNull File readFile(@NotNull String property) {
        String value = getPropertyIfSet(property);
        if(value == null) {
            throw ConfigurationException.requiredPropertyMissing(property);
        }
        return new File(value);
    }

    public boolean readBoolean(@NotNull String property, boolean defaultValue) {
        String value = getPropertyIfSet(property);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a set value such
        // as "yes" yields false, not the default.
        return  value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    @NotNull
    private String getInvalidValueMessage(@NotNull  String property, @NotNull String value, @NotNull String reason) {
        return new StringBuilder("Configuration property '")
                .append(property).append("' has invalid value '").append(value)
                .append("': ").append(reason).toString();
    }

    private @Nullable String getPropertyIfSet(@NotNull String property){
        String value = System.getProperty(property) ;
        return !ObjectUtils.emptyString(value) ? value : null;
    }

    @NotNull
    public Collection<String> readStrings(@NotNull String property, @NotNull final List<String> defaultValue) {
        // Reads the raw property rather than using getPropertyIfSet, so an empty value produces an
        // empty collection instead of the default.
        final String value = System.getProperty(property);
        if(value == null) {
            return defaultValue;
        }

        Collection<String> result = new ArrayList<>();
        // For example "admin, ,user " splits into three pieces that trim to "admin", "" and
        // "user", and the blank one is dropped.
        for (final String element : value.split(",")) {
            final String role = element.trim();
            if (role.length() > 0) {
                result.add(role);
            }
        }
        // Parsed results are read-only, while the default list is returned exactly as the caller
        // passed it.
        return Collections.unmodifiableCollection(result);
    }
}
