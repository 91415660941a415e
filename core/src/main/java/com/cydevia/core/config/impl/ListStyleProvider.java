package com.cydevia.core.config.impl;

import com.cydevia.core.config.IListStyleProvider;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * List numbering styles from the property com.cydevia.ui.listStyle: one HTML ordered-list type
 * character (1, a, A, i, I) per nesting level, repeating when the levels go deeper.
 */
public class ListStyleProvider implements IListStyleProvider {

    private static final String PROPERTY = "com.cydevia.ui.listStyle";
    private static final String DEFAULT_STYLE = "1aiAI";

    @NotNull
    private final SystemValueReader reader;

    public ListStyleProvider(@NotNull SystemValueReader reader) {
        this.reader = reader;
    }

    @Override
    @NotNull
    public String getStyle() {
        return ObjectUtils.notNull(reader.readString(PROPERTY, DEFAULT_STYLE));
    }

    /**
     * Level 0 is the outermost list.
     */
    @Override
    public char getType(int level) {
        String style = getStyle();
        return style.charAt(level % style.length());
    }
}
