/*
 * Unchecked exception for configuration errors, created only through a factory that names the
 * missing required property.
 */
package com.cydevia.core.config;

import org.jetbrains.annotations.NotNull;

public class ConfigurationException extends RuntimeException {

    private ConfigurationException(@NotNull String message) {
        super(message);
    }

    public static ConfigurationException requiredPropertyMissing(@NotNull String propertyName) {
        return new ConfigurationException("Required configuration property is not set: " + propertyName);
    }
}
