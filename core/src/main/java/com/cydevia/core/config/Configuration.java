/*
 * Holds the process-wide IConfiguration, creating the default one lazily and letting callers
 * replace or clear it; all three methods synchronize on the class.
 */
package com.cydevia.core.config;

import com.cydevia.core.config.impl.DefaultConfiguration;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Configuration {

    @Nullable
    private static IConfiguration instance;

    @NotNull
    public static synchronized IConfiguration getInstance() {
        // After override(null) or revert, the next call builds a fresh DefaultConfiguration.
        if (instance == null) {
            instance = new DefaultConfiguration();
        }
        return ObjectUtils.notNull(instance);
    }

    private Configuration() {
    }

    public static synchronized void override(@Nullable IConfiguration configuration) {
        instance = configuration;
    }

    public static synchronized void revert() {
        instance = null;
    }

}
