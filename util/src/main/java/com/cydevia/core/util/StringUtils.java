package com.cydevia.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * String utility methods.
 */
public class StringUtils {

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private static final String DOTS = "...";
    private static final String ENCODING_UTF8 = "UTF-8";

    /**
     * Return same string if not <code>null</code> or empty string if
     * <code>null</code>.
     *
     * @param str String to check for <code>null</code>.
     */
    @NotNull
    public static String getEmptyIfNull(final String str) {
        return ( str == null ) ? "" : str;
    }

    /**
     * Return trimmed string, or empty if <code>null</code>.
     *
     * @param str String to check for <code>null</code>.
     */
    @NotNull
    public static String getEmptyIfNullTrimmed(@Nullable final String str) {
        return ( str == null ) ? "" : str.trim();
    }

    /**
     * Return same string if not empty or <code>null</code> if empty/
     *
     * @param str String.
     */
    public static String getNullIfEmpty(final String str) {
        return ( str != null && str.length() != 0 ) ? str : null;
    }

    public static String getNullIfEmptyTrimmed(String str) {
        // The trimmed value is assigned inside the condition, so the trimmed string is what gets
        // returned.
        if (str != null && (str = str.trim()).length() != 0) {
            return str;
        }
        return null;
    }

    /**
     * Shorten string to a represent it in just a max a certain number of characters. Last
     * three characters are dots.
     *
     * @param str String to shorten.
     * @param maxNumOfChars Max. number of characters to show.
     */
    public static String getShortened(String str, int maxNumOfChars) {
        return getShortened(str, maxNumOfChars, true);
    }

    /**
     * Shorten string to a represent it in just a max a certain number of characters. Cut from
     * the end or start of string. Last or first three characters are dots.
     *
     * @param str String to shorten.
     * @param maxNumOfChars Max. number of characters that will be shown.
     * @param ending Flag if end should be cut or not.
     */
    public static String getShortened(String str, int maxNumOfChars, boolean ending) {
        // The limit is raised to at least the length of the dots, so the substring indices below
        // never go negative. Example: a limit of 1 on "abcdef" yields "...".
        maxNumOfChars = Math.max(DOTS.length(), maxNumOfChars);

        if (str != null && str.length() > maxNumOfChars) {
            if (ending) {
                // Example: "abcdefgh" with limit 6 gives "abc...".
                str = str.substring(0, maxNumOfChars - DOTS.length()) + DOTS;
            } else {
                // Example: "abcdefgh" with limit 6 starts at 8 - 6 + 3 = 5 and gives "...fgh".
                str = DOTS + str.substring(str.length() - maxNumOfChars + DOTS.length());  
            } 
        }
        return str;
    }

    /**
     * Trim string to the given maximum numer of characters.
     * 
     * @param string
     *            string to trim
     * @param len
     *            max. number of characters
     */
    public static String trimToLength(final String string, final int len) {
        int l = string.length();
        // string must not be null, and a negative len makes substring throw.
        int alen = l < len ? l : len;
        return string.substring(0, alen);
    }

    public static String remove(final String src, final String delimiter) {
        if (src == null) {
            return null;
        }
        // delimiter is a regular expression, so characters such as "." or "|" match as regex
        // syntax. Example: remove("a-b-c", "-") gives "abc".
        String[] s = src.split(delimiter);
        StringBuffer sb = new StringBuffer();
        for (String element : s) {
            sb.append(element);
        }
        return sb.toString();
    }

    @NotNull
    public static String[] splitNoEmptyTrimmed(@Nullable final String src, @NotNull final String regex) {
        List<String> tmp = new ArrayList<String>();
        if (src != null) {
            // Pieces are trimmed, and blank ones are dropped. Example: " a , ,b " split on ","
            // gives ["a", "b"].
            String[] s = src.split(regex);
            for (String element : s) {
                String s1 = getNullIfEmptyTrimmed(element);
                if (s1 != null) {
                    tmp.add(s1);
                }
            }
        }
        return tmp.toArray(new String[tmp.size()]);
    }

    public static int indexOfIgnoreCase(String s, String what) {
        return s.toLowerCase().indexOf(what.toLowerCase());
    }

    /**
     * Tells whether or not the char sequence contains only whitespace characters.
     * 
     * @param csq String to be checked
     * @return <code>true</code> if all characters are whitespace
     */
    public static boolean isWhitespace(String csq) {
        boolean isWhitespace = true;
        // An empty string counts as whitespace. The loop stops at the first non-whitespace
        // character.
        for (int i = 0, s = csq.length(); isWhitespace && i < s; i++) {
            isWhitespace &= Character.isWhitespace(csq.charAt(i));
        }
        return isWhitespace;
    }

    /**
     * Returns copy of string with prefix removed. If prefix is <code>null</code> or string
     * does not start with prefix, original string is returned.
     *
     * @param s String.
     * @param prefix Prefix to remove.
     */
    public static String removePrefix(String s, String prefix) {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }
        if (prefix != null && s.startsWith(prefix)) {
            return s.substring(prefix.length());
        }
        return s;
    }

    @NotNull
    public static String join(@NotNull Iterable<String> collection, @NotNull String separator) {
        StringBuilder builder = new StringBuilder();
        Iterator<String>it = collection.iterator();
        while (it.hasNext()) {
            String item = it.next();
            builder.append(item);
            // The separator goes only between items, and an empty collection gives "".
            if (it.hasNext()) {
                builder.append(separator);
            }
        }

        return builder.toString();
    }

    /**
     * Returns copy of string with suffix removed. If suffix is <code>null</code> or string
     * does not end with suffix, original string is returned.
     *
     * @param s String.
     * @param suffix Suffix to remove.
     */
    public static String removeSuffix(String s, String suffix) {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }
        if (suffix != null && s.endsWith(suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }
        return s;
    }

    /**
     * Checks if the string contains any foreign characters
     *
     * @param s
     *            string to check
     * @return <code>true</code> if string contains any character that is not in range <strong>0x00<strong> to <strong>0x7F<strong>
     */
    public static boolean containsForeignChars(@NotNull final String s) {
        for (int i = 0; i < s.length(); i++) {
            // This tests UTF-16 code units, so each half of a surrogate pair counts as foreign.
            if (s.charAt(i) > 127) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if string contains invalid chars
     *
     * @param s
     *            string to check
     * @param invalidChars
     *            characters to check
     * @return <code>true</code> if this string contains specified invalid charts
     */
    public static boolean containsInvalidChars(@NotNull final String s, @NotNull final String invalidChars) {
        for (int i = 0, len = invalidChars.length(); i < len; i++) {
            char c = invalidChars.charAt(i);
            if (s.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsChars(@NotNull String str, char @NotNull ... chars) {
        // chars() yields int code units, which are compared directly with each char.
        return str.chars().anyMatch(ch -> {
            for (char testedChar : chars) {
                if (ch == testedChar) {
                    return true;
                }
            }
            return false;
        });
    }

    @NotNull
    public static String readToString(InputStream inputStream) throws IOException {
        return readToString(inputStream, true);
    }

    @NotNull
    public static String readToString(InputStream inputStream, boolean close) throws IOException {
        return new String(StreamUtils.suckStream(inputStream, close), ENCODING_UTF8);
    }

    /**
     * This uses Character.isWhitespace, which classifies some characters differently from
     * String.trim(), so results can differ from trim().
     */
    public static String trimStart(@NotNull String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return str.substring(i);
            }
        }
        return "";
    }

    public static String trimEnd(@NotNull String str) {
        for (int i = str.length() - 1; i >= 0; i--) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return str.substring(0, i + 1);
            }
        }
        return "";
    }

    private StringUtils() {
    }

    /**
     * Compares two strings ignoring differences in whitespace.
     *
     * @param str1 the first {@code String} object to be compared.
     * @param str2 the second {@code String} object to be compared.
     * @return the value {@code true} if both strings are equal once whitespace
     *          characters are skipped; {@code false} otherwise.
     */
    public static boolean equalsButTheWhiteSpaces(@NotNull String str1, @NotNull String str2) {
        int i = 0;
        int j = 0;
        int s1 = str1.length();
        int s2 = str2.length();

        // On a mismatch, whitespace is skipped in one string at a time. Example: "a b" and "ab"
        // compare equal, and so do "a b" and "a\tb".
        while (i < s1 && j < s2) {
            char ch1 = str1.charAt(i);
            char ch2 = str2.charAt(j);
            if (ch1 != ch2) { // ok, String.equals would fail here
                boolean w1 = Character.isWhitespace(ch1);
                boolean w2 = Character.isWhitespace(ch2);

                if (!w1 && !w2) {
                    return false;
                } else if (w2) { // second string contains whitespace, skip it
                    j++;
                } else if (w1) {
                    // first string contains whitespace, skip it
                    i++;
                }
            } else {
                i++;
                j++;
            }
        }
        // Leftover characters in either string are allowed only if they are whitespace.
        while (i < s1) {
            if (!Character.isWhitespace(str1.charAt(i))) {
                return false;
            }
            i++;
        }
        while (j < s2) {
            if (!Character.isWhitespace(str2.charAt(j))) {
                return false;
            }
            j++;
        }
        return true;
    }

    /**
     * search for all regions that match to this regex
     * @param content the content of a file from which will be searched
     * @param pattern the regex as string
     * @return all regions that match to this regex
     */
    @NotNull
    public static List<String> getRegions(@NotNull String content, @NotNull String pattern) {
        // DOTALL lets "." match line breaks, so one match can span several lines. group(0) is the
        // whole match.
        Pattern pat = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher matcher = pat.matcher(content);
        List<String> occurrences = new ArrayList<String>();
        while (matcher.find())
            occurrences.add(matcher.group(0));
        return occurrences;
    }

    /**
     * @param text string where the character should be found
     * @param c the charackter that will be counted into string
     * @return number of occurrences of this character in the string
     */
    public static int countChar(@NotNull String text, char c) {
        int nr = 0;
        int idx = text.indexOf(c);
        while (idx > -1 && idx < text.length()) {
            nr++;
            idx = text.indexOf(c, idx+1);
        }
        return nr;
    }

    /**
     * @param content string that contains the limiters characters
     * @param limit1 first limiter character
     * @param limit2 last limiter character
     * @return the substring contained by limiters
     */
    @NotNull
    public static String extractContentBetween(String content, char limit1, char limit2) {
        // Nested limiters are counted. Example: "f(a(b)c)d" with '(' and ')' gives "a(b)c". When
        // limit1 equals limit2 the count never drops, so the result is "".
        int start = content.indexOf(limit1);
        if (start > -1) {
            int balanced = 1;
            int end = start + 1;
            StringBuilder in = new StringBuilder();
            while(balanced > 0 && end < content.length()) {
                char c = content.charAt(end);
                if (content.charAt(end) == limit1)
                    balanced++;
                else if (content.charAt(end) == limit2)
                    balanced--;
                end++;
                in.append(c);
            }
            // An unclosed opening limiter yields "".
            if (balanced>0)
                return "";
            // The last appended character is always the limit2 that brought the count to zero.
            in.setLength(in.length()-1); // remove the last limit2
            return in.toString();
        }
        return "";
    }

    @NotNull
    public static String removeSlashAtEnd(@NotNull final String url) {
        String ret = url;
        if (ret.length() > 0) {
            // Only one trailing slash is removed. Example: "a//" becomes "a/".
            if (ret.charAt(ret.length() - 1) == '/')
                ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    @NotNull
    public static String repeat(@NotNull String string, int count) {
        // A zero or negative count gives "".
        if (count > 0) {
            StringBuilder builder = new StringBuilder(string.length() * count);
            for (int i = 0; i < count; ++i) {
                builder.append(string);
            }
            return builder.toString();
        } else {
            return "";
        }
    }
}
