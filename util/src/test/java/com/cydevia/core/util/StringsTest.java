/*
 * Tests StringUtils helpers, CharEscaper, SingleSlashSplitter and MIME content-type parsing, using
 * small inputs with edge cases: nesting, missing delimiters, whitespace, and missing separators or
 * values.
 */
package com.cydevia.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class StringsTest {

    @Test
    public void stringHelpers() throws Exception {
        // The limit of 6 includes the three dots, so three characters of the text remain; with
        // false the end is kept instead.
        assertEquals("abc...", StringUtils.getShortened("abcdefgh", 6));
        assertEquals("...fgh", StringUtils.getShortened("abcdefgh", 6, false));
        // Pieces are trimmed and the empty piece between the commas is dropped.
        assertArrayEquals(new String[] { "a", "b" }, StringUtils.splitNoEmptyTrimmed(" a , ,b ", ","));
        // Nesting is followed: the inner ")" does not end the match, the one after "c" does; with
        // no closing bracket the result is empty.
        assertEquals("a(b)c", StringUtils.extractContentBetween("f(a(b)c)d", '(', ')'));
        assertEquals("", StringUtils.extractContentBetween("f(a", '(', ')'));
        // Runs of spaces, tabs and newlines, and trailing whitespace, are ignored.
        assertTrue(StringUtils.equalsButTheWhiteSpaces("a b\n", "a\tb"));
        assertFalse(StringUtils.equalsButTheWhiteSpaces("a b", "a c"));
        // The first region spans a newline, so the dot in the pattern must match line breaks here.
        assertEquals(Arrays.asList("<x>\n</x>", "<x/>"), StringUtils.getRegions("<x>\n</x> <x/>", "<x>.*?</x>|<x/>"));
        assertEquals(3, StringUtils.countChar("a.b.c.", '.'));
        assertEquals("a/b", StringUtils.join(Arrays.asList("a", "b"), "/"));
        assertEquals("name", StringUtils.removeSuffix(StringUtils.removePrefix("my-name.txt", "my-"), ".txt"));
        assertTrue(StringUtils.containsForeignChars("naïve"));
        assertEquals("žluť", StringUtils.readToString(new ByteArrayInputStream("žluť".getBytes(StandardCharsets.UTF_8))));
        // Only leading whitespace goes; the trailing space stays.
        assertEquals("x ", StringUtils.trimStart("\t x "));
        // Only one trailing slash is removed.
        assertEquals("a/", StringUtils.removeSlashAtEnd("a//"));

        CharEscaper escaper = new CharEscaper('\\', ',');
        // The comma gets a backslash before it and the backslash is doubled: "a,b\" becomes
        // "a\,b\\".
        assertEquals("a\\,b\\\\", escaper.escape("a,b\\"));
        assertEquals("a,b\\", escaper.unescape(escaper.escape("a,b\\")));

        // The split is at the first slash only, so the rest keeps its slash.
        SingleSlashSplitter split = new SingleSlashSplitter("a/b/c", null, null);
        assertEquals("a", split.getValue1());
        assertEquals("b/c", split.getValue2());
        // With no slash the whole string is the second value and the first takes the default.
        SingleSlashSplitter noSeparator = new SingleSlashSplitter("x", "default", null);
        assertEquals("default", noSeparator.getValue1());
        assertEquals("x", noSeparator.getValue2());
    }

    @Test
    public void mimeContentTypes() {
        // The media type and the parameter name come out in lower case, the value keeps its case,
        // and the quotes are stripped.
        MIMEContentType type = MIMEUtils.getMIMEContentType("Text/HTML; Charset=\"UTF-8\"");
        assertEquals("text/html", type.getFullMediaType());
        assertEquals("UTF-8", type.getParameter(MIMEUtils.TYPE_PARAM_CHARSET));
        assertEquals("text/html; charset=\"UTF-8\"", type.getCanonizedForm());
        // Equality ignores quotes and spacing around the parameter.
        assertEquals(type, new MIMEContentType("text/html;charset=UTF-8"));
        assertNull(new MIMEContentType("image/png").getParameter("charset"));
        // A type with no subtype and a parameter with no value are both rejected.
        for (String bad : new String[] { "text", "text/plain; charset" }) {
            try {
                MIMEUtils.getMIMEContentType(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
