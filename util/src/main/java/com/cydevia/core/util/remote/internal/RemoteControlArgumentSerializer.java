/*
 * Converts command arguments to and from the space-separated request line: serialize quotes an
 * argument only when needed, and deserialize splits a line back into arguments and undoes the
 * escapes.
 */
package com.cydevia.core.util.remote.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RemoteControlArgumentSerializer {
    private RemoteControlArgumentSerializer() {
    }

    private final static Pattern serializePattern = Pattern.compile("\\s|\"");

    /**
     * Null and empty both become a pair of quotes, so they still hold a position in the line; an
     * argument without whitespace or quotes is returned unchanged.
     */
    public static String serialize(String arg) {
        if (arg == null || arg.length() == 0) {
            return "\"\"";
        }
        // Backslashes are escaped before quotes and newlines so the backslashes those escapes add
        // are not doubled; other whitespace such as a tab stays literal inside the quotes.
        if (serializePattern.matcher(arg).find()) {
            // found spaces or quotes
            // quote and escape
            arg = arg.replace("\\", "\\\\");
            arg = arg.replace("\"", "\\\"");
            arg = arg.replace("\n", "\\n");
            arg = new StringBuilder().append('"').append(arg).append('"').toString();
        }
        return arg;
    }

    /**
     * Unquoted tokens run to the next space and keep every character as is; a quoted token ends at
     * the next unescaped quote, or at the end of the line. Example: a "b c" "" yields a, b c and
     * an empty string.
     */
    public static String[] deserialize(String line) {
        if (line == null) {
            return new String[0];
        }
        List<String> args = new ArrayList<String>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            switch (c) {
                case ' ':
                    ++i;
                    continue;
                case '"':
                    ++i;
                    StringBuilder arg = new StringBuilder();
                    boolean escaped = false;
                    quoted: for (; i < line.length(); ++i) {
                        char c2 = line.charAt(i);
                        if (escaped) {
                            escaped = false;
                            switch (c2) {
                                // Falls through into default so the converted newline is appended;
                                // any other escaped character, a quote or backslash included, is
                                // appended literally.
                                case 'n':
                                    // n means newline
                                    c2 = '\n';
                                default:
                                    arg.append(c2);
                                    break;
                            }
                        } else {
                            switch (c2) {
                                case '"':
                                    ++i;
                                    break quoted;
                                case '\\':
                                    escaped = true;
                                    break;
                                default:
                                    arg.append(c2);
                            }
                        }
                    }
                    args.add(arg.toString());
                    continue;
                default:
                    // i is set one past the space, so that space is skipped without another loop
                    // turn.
                    int j = line.indexOf(' ', i + 1);
                    if (j < 0) {
                        j = line.length();
                    }
                    args.add(line.substring(i, j));
                    i = j + 1;
                    continue;
            }
        }
        return args.toArray(new String[args.size()]);
    }
}
