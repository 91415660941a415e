package com.cydevia.core.util.types;

import com.cydevia.core.util.variables.ObjectHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Conversions in which a null or unconvertible value gives the default instead of an exception.
 */
public class ConversionHelper {

    private ConversionHelper() {
    }

    @Nullable
    public static String getString(@Nullable Object value, @Nullable String defaultValue) {
        return ObjectHelper.getString(value, defaultValue);
    }

    /**
     * The value itself when it is an instance of cls, otherwise the default.
     */
    @Nullable
    public static Object getObject(@Nullable Object value, Class cls, @Nullable Object defaultValue) {
        return cls.isInstance(value) ? value : defaultValue;
    }

    /**
     * Only a Boolean or the text true or false, in any case, is converted.
     */
    public static boolean getBoolean(@Nullable Object value, boolean defaultValue) {
        String text = String.valueOf(value);
        if (value instanceof Boolean || "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return ObjectHelper.getPBoolean(value, defaultValue);
        }
        return defaultValue;
    }

    public static int getInt(@Nullable Object value, int defaultValue) {
        try {
            return ObjectHelper.getInt(value, defaultValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLong(@Nullable Object value, long defaultValue) {
        return ObjectHelper.getPLongIfValid(value, defaultValue);
    }

    public static float getFloat(@Nullable Object value, float defaultValue) {
        try {
            return ObjectHelper.getPFloat(value, defaultValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double getDouble(@Nullable Object value, double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? defaultValue : Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
