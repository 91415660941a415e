/*
 * Trims and lower-cases the input, maps a colour name to its hex form, then tries the hex pattern
 * and after it the rgb() pattern, building a Color from the first that matches.
 */
package com.cydevia.core.util.xml;

import com.cydevia.core.util.graphics.Color;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Reads an HTML/CSS colour value: #rgb, #rrggbb, rgb(r, g, b) or one of the 16 HTML colour names.
 */
public class HTMLColorParser {

    /**
     * \d{1,3} still admits values up to 999, so the range is checked after matching.
     */
    private static final Pattern RGB = Pattern.compile("rgb\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*\\)");
    /**
     * Lower-case digits only, since the input is lower-cased before matching.
     */
    private static final Pattern HEX = Pattern.compile("#([0-9a-f]{3}|[0-9a-f]{6})");

    private static final Map<String, String> NAMES = new HashMap<>();
    static {
        // Flat pairs of name and hex value; the loop steps by two and stores each name as #hex, so
        // names go through the hex path.
        String[] names = { "black", "000000", "silver", "c0c0c0", "gray", "808080", "white", "ffffff", "maroon", "800000", "red", "ff0000",
                "purple", "800080", "fuchsia", "ff00ff", "green", "008000", "lime", "00ff00", "olive", "808000", "yellow", "ffff00", "navy",
                "000080", "blue", "0000ff", "teal", "008080", "aqua", "00ffff" };
        for (int i = 0; i < names.length; i += 2) {
            NAMES.put(names[i], "#" + names[i + 1]);
        }
    }

    private HTMLColorParser() {
    }

    /**
     * Null for null or a value it does not know.
     */
    @Nullable
    public static Color parse(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // Locale.ENGLISH keeps lower-casing independent of the default locale.
        String s = value.trim().toLowerCase(Locale.ENGLISH);
        if (NAMES.containsKey(s)) {
            s = NAMES.get(s);
        }
        Matcher m = HEX.matcher(s);
        if (m.matches()) {
            String hex = m.group(1);
            if (hex.length() == 3) {
                // Each digit of the short form is doubled: #f80 becomes ff8800.
                hex = new StringBuilder().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1)).append(hex.charAt(1))
                        .append(hex.charAt(2)).append(hex.charAt(2)).toString();
            }
            int rgb = Integer.parseInt(hex, 16);
            // Six hex digits fit in 24 bits, so the red shift needs no mask: ff8800 gives 255, 136
            // and 0.
            return Color.getColor(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff);
        }
        m = RGB.matcher(s);
        if (m.matches()) {
            int r = Integer.parseInt(m.group(1));
            int g = Integer.parseInt(m.group(2));
            int b = Integer.parseInt(m.group(3));
            // rgb(256, 0, 0) matches the pattern but fails here and falls through to null.
            if (r <= 255 && g <= 255 && b <= 255) {
                return Color.getColor(r, g, b);
            }
        }
        return null;
    }
}
