/*
 * Turns text into a form that can stand inside XML content or a quoted attribute value, by
 * replacing each reserved character with its entity and copying every other character unchanged.
 */
package com.cydevia.core.util;

import org.jetbrains.annotations.NotNull;

public class EscapeChars {

    private EscapeChars() {
    }

    /**
     * Replaces the five characters that XML reserves with their entities.
     */
    @NotNull
    public static String forXML(@NotNull String text) {
        // Sized for the case of nothing to escape, growing as entities are added. Each input
        // character is looked at once, so an existing entity is escaped again: &lt; becomes
        // &amp;lt;.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
