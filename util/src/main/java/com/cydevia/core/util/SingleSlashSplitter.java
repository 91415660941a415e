/*
 * Splits a string at the first occurrence of a separator, which is '/' unless given, into two
 * parts that the getters return. A null input leaves both parts at their defaults.
 */
package com.cydevia.core.util;

import org.jetbrains.annotations.Nullable;

/**
 * Splits a string at the first occurrence of a separator character
 * (by default '/') without using regex.
 */
public class SingleSlashSplitter
{
    @Nullable
    private String value1;
    @Nullable
    private String value2;

    public SingleSlashSplitter(@Nullable String value, @Nullable String value1Default, @Nullable String value2Default)
    {
        this(value, '/', value1Default, value2Default);
    }

    public SingleSlashSplitter(@Nullable String value, char splitter, @Nullable String value1Default, @Nullable String value2Default)
    {
        value1 = value1Default;
        value2 = value2Default;

        if (value != null)
        {
            int index = value.indexOf(splitter);
            if (index < 0)
            {
                // With no separator, the whole string becomes the second part and the first part
                // keeps its default.
                value2 = value;
            }
            else
            {
                // Only the first separator splits, so "a/b/c" gives "a" and "b/c", and "/x" gives
                // "" and "x".
                value1 = value.substring(0, index);
                value2 = value.substring(index + 1);
            }
        }
    }

    @Nullable
    public String getValue1()
    {
        return value1;
    }

    public String getValue2()
    {
        return value2;
    }
}
