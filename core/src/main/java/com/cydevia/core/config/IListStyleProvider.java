/*
 * Supplies a list style string and a type character for each nesting level.
 */
package com.cydevia.core.config;

import org.jetbrains.annotations.NotNull;

public interface IListStyleProvider {

    @NotNull
    String getStyle();

    char getType(int level);
}
