/*
 * Gives configurations typed getters on top of one lookup. Subclasses implement only getValue.
 * Each getter passes the raw value and the caller's default to ConversionHelper.
 */
package com.cydevia.core.util.configuration;

import com.cydevia.core.util.types.ConversionHelper;

public abstract class AbstractConfiguration implements IConfiguration {

    protected AbstractConfiguration() {
    }

    /**
     * A null result means "no value"; each getter then falls back to the caller's default.
     */
    protected abstract Object getValue(String name);

    @Override
    public Object getObject(String name, Object defaultValue) {
        // Unlike the other getters, this one does no conversion: a stored value of any type comes
        // back as is, and only null gives the default.
        Object value = getValue(name);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }


    @Override
    public String getString(String name, String defaultValue) {
        return ConversionHelper.getString(getValue(name), defaultValue);
    }

    @Override
    public Object getObject(String name, Class cls, Object defaultValue) {
        return ConversionHelper.getObject(getValue(name), cls, defaultValue);
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        return ConversionHelper.getBoolean(getValue(name), defaultValue);
    }

    @Override
    public int getInt(String name, int defaultValue) {
        return ConversionHelper.getInt(getValue(name), defaultValue);
    }

    @Override
    public long getLong(String name, long defaultValue) {
        return ConversionHelper.getLong(getValue(name), defaultValue);
    }

    @Override
    public float getFloat(String name, float defaultValue) {
        return ConversionHelper.getFloat(getValue(name), defaultValue);
    }

    @Override
    public double getDouble(String name, double defaultValue) {
        return ConversionHelper.getDouble(getValue(name), defaultValue);
    }


}
