/*
 * An immutable value pairing a string with a flag that marks it as HTML; html() is a shortcut for
 * that case.
 */
package com.cydevia.core.util.types;

import org.jetbrains.annotations.NotNull;

/**
 * A text value that is either plain or HTML.
 */
public class Text {

    @NotNull
    private final String content;
    private final boolean html;

    public Text(@NotNull String content, boolean html) {
        this.content = content;
        this.html = html;
    }

    @NotNull
    public static Text html(@NotNull String content) {
        return new Text(content, true);
    }

    /**
     * There is no HTML getter; callers test isPlain.
     */
    public boolean isPlain() {
        return !html;
    }

    @NotNull
    public String getContent() {
        return content;
    }
}
