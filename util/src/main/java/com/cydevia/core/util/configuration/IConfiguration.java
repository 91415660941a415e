package com.cydevia.core.util.configuration;

/**
 * Named values with typed getters; a missing or unconvertible value gives the caller's default.
 */
public interface IConfiguration {

    /**
     * Has no values, so every getter returns its default. It ends a chain of parents.
     */
    IConfiguration EMPTY_CONFIGURATION = new AbstractConfiguration() {
        @Override
        protected Object getValue(String name) {
            return null;
        }
    };

    Object getObject(String name, Object defaultValue);

    String getString(String name, String defaultValue);

    Object getObject(String name, Class cls, Object defaultValue);

    boolean getBoolean(String name, boolean defaultValue);

    int getInt(String name, int defaultValue);

    long getLong(String name, long defaultValue);

    float getFloat(String name, float defaultValue);

    double getDouble(String name, double defaultValue);
}
