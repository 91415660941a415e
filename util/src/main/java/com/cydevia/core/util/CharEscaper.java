/*
 * Escapes a set of control characters, and the escape character itself, by putting one escape
 * character before each, and reverses that. read consumes a StringBuilder token by token. It stops
 * at the first unescaped control character and deletes what it consumed, so repeated calls walk
 * through a delimited string.
 */
package com.cydevia.core.util;

public class CharEscaper {
    private final char escapeChar;
    private char[] controlChars;

    public CharEscaper(char escapeChar, char... controlChars) {
        this.escapeChar = escapeChar;
        this.controlChars = controlChars;
    }

    public String escape(String input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if ((c == escapeChar) || isControlChar(c)) {
                sb.append(escapeChar);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private boolean isControlChar(char c) {
        for (char controlChar : controlChars) {
            if (c == controlChar) {
                return true;
            }
        }
        return false;
    }

    public String unescape(String input) {
        StringBuilder r = new StringBuilder();

        boolean escaped = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            // An unescaped escape character is dropped and makes the next character literal; a
            // lone escape character at the end of the input is lost.
            if ((c == escapeChar) && !escaped) {
                escaped = true;
            } else {
                r.append(c);
                escaped = false;
            }
        }

        return r.toString();
    }

    public String readUpToChar(StringBuilder input, char controlChar, boolean unescape) {
        return read(input, controlChar, unescape, true);
    }

    public String readUpToCharOrEnd(StringBuilder input, char controlChar, boolean unescape) {
        return read(input, controlChar, unescape, false);
    }

    public String read(StringBuilder s, char controlChar, boolean unescape, boolean controlCharRequired) {
        StringBuilder r = new StringBuilder();
        boolean escaped = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if ((c == escapeChar) && !escaped) {
                escaped = true;
            } else {
                if ((c == controlChar) && !escaped) {
                    // Removes the token and its delimiter from the buffer so the next call starts
                    // right after it.
                    s.delete(0, i + 1);
                    return r.toString();
                }

                // When not unescaping, the escape prefix is copied into the token as it stood.
                if (escaped && !unescape) {
                    r.append(escapeChar);
                }
                r.append(c);
                escaped = false;
            }
        }
        if (!controlCharRequired) {
            s.delete(0, s.length());
            return r.toString();
        }
        // No delimiter was found and one is required, so this returns null and leaves the buffer
        // unchanged.
        return null;
    }
}
