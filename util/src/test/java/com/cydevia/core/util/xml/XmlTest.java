/*
 * Tests the XML helpers. JerichoHelper parses UTF-8 streams, finds child elements, reads inner
 * content and CDATA, and builds escaped XML text. XSLTransformationUtils applies a stylesheet to a
 * document. It also covers image content-type mapping, XMLSchemaTypeHelper parsing, and Duration
 * parsing and formatting, where malformed input raises DataFormatException.
 */
package com.cydevia.core.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.htmlparser.jericho.Element;

import org.junit.Test;

public class XmlTest {

    /**
     * Encodes explicitly as UTF-8, so the non-ASCII text does not depend on the platform charset.
     */
    private static ByteArrayInputStream utf8(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void jerichoAndXslt() throws Exception {
        Element root = JerichoHelper.parseUTF8Stream(utf8("<doc><item id=\"1\">žluť &amp; co</item><item>two</item><data><![CDATA[<raw>]]></data><empty/></doc>"));
        assertEquals(2, JerichoHelper.getChildElements(root, "item").size());
        // getXMLContent returns the inner markup as written, so &amp; stays escaped, while the
        // UTF-8 letters are decoded.
        assertEquals("žluť &amp; co", JerichoHelper.getXMLContent(JerichoHelper.getChildElement(root, "item")));
        // unfoldCDATA strips the CDATA wrapper and returns the raw text inside it.
        assertEquals("<raw>", JerichoHelper.unfoldCDATA(JerichoHelper.getXMLContent(JerichoHelper.getChildElement(root, "data"))));
        assertEquals("", JerichoHelper.getXMLContent(JerichoHelper.getChildElement(root, "empty")));
        // A missing child gives null; getChildElement returned the first "item" above.
        assertNull(JerichoHelper.getChildElement(root, "none"));
        // A stream with two top-level elements is not parsed as a document, so null is returned.
        assertNull(JerichoHelper.parseUTF8Stream(utf8("<a/><b/>")));
        StringBuilder built = new StringBuilder();
        JerichoHelper.appendElementStart(built, "x");
        JerichoHelper.appendChildElementWithText(built, "y", "a<b & \"c\"");
        JerichoHelper.appendCDATA(built, "<z>");
        JerichoHelper.appendElementEnd(built, "x");
        // Text given to appendChildElementWithText has <, & and " escaped, while appendCDATA
        // writes its text unescaped inside the wrapper.
        assertEquals("<x><y>a&lt;b &amp; &quot;c&quot;</y><![CDATA[<z>]]></x>", built.toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XSLTransformationUtils.transform(utf8("<doc><item>a</item><item>b</item></doc>"), out,
                utf8("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
                        + "<xsl:template match=\"/\"><xsl:for-each select=\"doc/item\"><xsl:value-of select=\".\"/>;</xsl:for-each></xsl:template></xsl:stylesheet>"));
        // The stylesheet's text output writes each item's value followed by a semicolon.
        assertEquals("a;b;", out.toString("UTF-8"));
        // The content type is matched regardless of case, and the file's .jpg extension is
        // replaced with .png.
        assertEquals("pic.png", HtmlConstants.ImgContentType.fromContentType("IMAGE/PNG").fixFileExtension("pic.jpg"));
        assertEquals(HtmlConstants.ImgContentType.JPEG, HtmlConstants.ImgContentType.fromFileName("photo.JPG"));
    }

    @Test
    public void schemaValuesAndDurations() throws Exception {
        assertEquals(-12, XMLSchemaTypeHelper.parseInteger("-12"));
        // As in XML Schema booleans, "1" and "true" are true and "0" and "false" are false; "yes"
        // is rejected below.
        assertTrue(XMLSchemaTypeHelper.parseBoolean("1"));
        assertFalse(XMLSchemaTypeHelper.parseBoolean("false"));
        // A dateTime with no zone is compared to a calendar in the default time zone, on a leap
        // day. A date without a time part is rejected.
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 23, 59, 1).getTime(), XMLSchemaTypeHelper.parseDateTime("2024-02-29T23:59:01"));
        for (Runnable bad : new Runnable[] { () -> XMLSchemaTypeHelper.parseBoolean("yes"), () -> XMLSchemaTypeHelper.parseInteger("1.5"),
                () -> XMLSchemaTypeHelper.parseDateTime("2024-02-29") }) {
            try {
                bad.run();
                fail();
            } catch (DataFormatException expected) {
            }
        }

        // The leading minus makes the duration negative, while each field keeps its positive
        // value. toString writes the same text back, seconds fraction included.
        Duration duration = new Duration("-P1Y2M3DT4H5M6.5S");
        assertTrue(duration.isNegative());
        assertEquals(2, duration.getMonths());
        assertEquals(5, duration.getMinutes());
        assertEquals(6.5, duration.getSeconds(), 0.0);
        assertEquals("-P1Y2M3DT4H5M6.5S", duration.toString());
        // Zero date fields are omitted, but the time part always carries hours, minutes and
        // seconds, so PT2M becomes PT0H2M0S.
        assertEquals("PT0H2M0S", new Duration("PT2M").toString());
        // Rejected inputs: fields out of order (years after months, minutes after seconds), a T
        // with no fields, a missing P, and a fractional day.
        for (String bad : new String[] { "P1M2Y", "PT", "1D", "P1.5D", "PT1S2M" }) {
            try {
                new Duration(bad);
                fail(bad);
            } catch (DataFormatException expected) {
            }
        }
    }
}
