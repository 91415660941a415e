/*
 * Tests the HTML helpers. HTMLCleaner turns Word-exported HTML and descriptions into normalized
 * XHTML fragments with generated ids. HtmlTransformer replays HTML as a sequence of calls on an
 * IFormattedTextBuilder. It also covers the parsers for colors, sizes, rectangles, CSS styles and
 * fonts.
 */
package com.cydevia.core.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.types.Text;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class HtmlTest {

    @Test
    public void wordHtmlIsCleaned() {
        // The input mixes features the cleaner must handle: a head with a style, a conditional
        // comment, uppercase tags, unquoted attributes, empty spans, a repeated id, loose text, a
        // paragraph inside a list item, an empty item, and a table without tbody.
        String word = "<html xmlns:o=\"urn:schemas-microsoft-com:office:office\"><head><style>p.MsoNormal{margin:0}</style></head>"
                + "<body lang=EN-US><!--[if gte mso 9]><xml><o:OfficeDocumentSettings/></xml><![endif]-->"
                + "<P class=MsoNormal><span style='font-size:11pt'>Hello</span><span></span> <SPAN>World</SPAN></P>"
                + "Loose text <i>here</i><div id=\"keep\">kept</div><div id=\"keep\">repeated</div>"
                + "<ul><li><p>item</p></li><li></li></ul><table class=\"layout-fixed\"><tr><td>cell</td></tr></table></body></html>";
        // Expected result: head and comments are gone, the empty span is dropped, and the bare
        // SPAN is unwrapped. Attributes get quotes, and loose text is wrapped in a p. Each
        // top-level block gets cydevia_cleaned_N, numbered 0 to 4 in document order, unless it has
        // an id not used before. So the second "keep" becomes cydevia_cleaned_2. The p inside li
        // is unwrapped, the empty li gets br, and the table gains tbody while losing its class.
        assertEquals("<p class=\"MsoNormal\" id=\"cydevia_cleaned_0\"><span style=\"font-size:11pt\">Hello</span> World</p>"
                + "<p id=\"cydevia_cleaned_1\">Loose text <i>here</i></p><div id=\"keep\">kept</div><div id=\"cydevia_cleaned_2\">repeated</div>"
                + "<ul id=\"cydevia_cleaned_3\"><li>item</li><li><br/></li></ul>"
                + "<table id=\"cydevia_cleaned_4\"><tbody><tr><td>cell</td></tr></tbody></table>", HTMLCleaner.cleanFromWord(word));
        // With null and false no ids are added, and the escaped &lt; stays escaped.
        assertEquals("<p>a &lt; b</p>", HTMLCleaner.cleanFromWord("a &lt; b", null, false));

        // With true the h1 is flattened into its text followed by a br, and the following
        // paragraph's markup is removed.
        assertEquals("Title<br/>para", HTMLCleaner.cleanWiDesc(Text.html("<h1>Title</h1><p>para</p>"), true).getContent());
        Text plain = new Text("<b>not html</b>", false);
        // Text not marked as HTML is returned as the very same object.
        assertSame(plain, HTMLCleaner.cleanWiDesc(plain, false));
        // A null description yields a Text with empty content rather than null.
        assertEquals("", HTMLCleaner.cleanWiDesc(null, false).getContent());
        // a part without an id gets a new one
        assertEquals("cydevia_x_1", new DocumentPartIdGenerator(new HashSet<>(Arrays.asList("cydevia_x_0")), "x").assignNewUniqueId(null));
    }

    @Test
    public void everyLooseRunOfADescriptionIsWrappedIntoAParagraph() {
        // Loose runs before and after a paragraph are each wrapped in their own p.
        assertEquals("<p>a</p><p>b</p><p>c</p>", HTMLCleaner.cleanWiDesc(Text.html("a<p>b</p>c"), false).getContent());
    }

    @Test
    public void htmlIsReplayedOnABuilder() {
        final List<String> calls = new ArrayList<>();
        // The dynamic proxy records every builder call as the method name plus its arguments and
        // returns null, so the expected list shows the exact call order.
        IFormattedTextBuilder builder = (IFormattedTextBuilder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { IFormattedTextBuilder.class }, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        HtmlTransformer.transformHtml(builder, "<p style=\"font-weight: bold; color: rgb(255, 0, 0); font-size: 12pt\">Bold "
                + "<font color=\"#00f\" face=\"Arial\">blue</font><br>"
                + "<a href=\"http://localhost/x\">link</a><a name=\"top\">named</a></p>"
                + "<ul><li>one</li><li><ol><li>nested</li></ol></li></ul>"
                + "<table><tr><td>a</td><td><u>b</u></td></tr></table>");
        // The p's style properties open before paragraph[true] and close in reverse order after
        // paragraph[false]. The font tag opens color then family and closes them in reverse.
        // "#00f" expands to 0,0,255. An a with href produces anchor calls, while an a with only a
        // name yields just its text. u maps to textDecoration, and a nested ol is another
        // list[true] inside the item.
        assertEquals(Arrays.asList("fontWeight[true, true]", "fontColor[true, Color[255,0,0]]", "fontSize[true, HTMLSize[12.0pt]]", "paragraph[true]",
                "text[Bold ]", "fontColor[true, Color[0,0,255]]", "fontFamily[true, Arial]", "text[blue]", "fontFamily[false, Arial]",
                "fontColor[false, Color[0,0,255]]", "newLine", "anchor[true, http://localhost/x]", "text[link]", "anchor[false, http://localhost/x]",
                "text[named]", "paragraph[false]", "fontSize[false, HTMLSize[12.0pt]]", "fontColor[false, Color[255,0,0]]", "fontWeight[false, true]",
                "list[true]", "listItem[true]", "text[one]", "listItem[false]", "list[true]", "listItem[true]", "text[nested]", "listItem[false]",
                "list[false]", "list[false]", "table[true]", "tableRow[true]", "tableCell[true, false]", "text[a]", "tableCell[false, false]",
                "tableCell[true, true]", "textDecoration[true, true]", "text[b]", "textDecoration[false, true]", "tableCell[false, true]",
                "tableRow[false]", "table[false]"), calls);
    }

    @Test
    public void colorsAndSizes() {
        // Each digit of a three-digit hex color is doubled, so A becomes aa; letter case does not
        // matter.
        assertEquals(Color.getColor(0xaa, 0xbb, 0xcc), HTMLColorParser.parse("#ABC"));
        assertEquals(Color.getColor(0, 128, 0), HTMLColorParser.parse("Green"));
        assertEquals(Color.getColor(1, 2, 3), HTMLColorParser.parse(" rgb(1,2, 3) "));
        // Five hex digits, a component above 255, an unknown name and null all give null instead
        // of throwing.
        assertNull(HTMLColorParser.parse("#12345"));
        assertNull(HTMLColorParser.parse("rgb(256, 0, 0)"));
        assertNull(HTMLColorParser.parse("chartreuse"));
        assertNull(HTMLColorParser.parse(null));

        // 12 pt converts to 16 px, at 4/3 pixels per point.
        assertEquals(16, HTMLSize.fromString("12pt").getPixels());
        // A percentage is resolved against the size passed in: 25% of 200 px is 50.
        assertEquals(50, HTMLSize.fromString("25%").getPixels(HTMLSize.fromPixels(200)));
        assertNull(HTMLSize.fromString("12.5px"));
        // A bare number counts as pixels, so "3" equals 3 px, and the rectangles compare equal.
        assertEquals(new HTMLRectangle(HTMLSize.fromPixels(3), HTMLSize.fromString("3")), new HTMLRectangle(HTMLSize.fromPixels(3), HTMLSize.fromPixels(3)));
        HTMLRectangle half = new HTMLRectangle(HTMLSize.fromString("50%"), HTMLSize.fromPixels(3));
        assertEquals(half.hashCode(), new HTMLRectangle(HTMLSize.fromString("50%"), HTMLSize.fromPixels(3)).hashCode());
        // Property names and this value are lowercased and surrounding spaces trimmed, and each
        // property is written back with its trailing semicolon.
        assertEquals("color: red;font-family: Arial;", CSSStyle.parse(" COLOR : Red ; font-family:Arial;").toStyleString());
        assertEquals("10.5", Font.parseFont("Arial", 10.5f).getFontSize().getSizeString());
    }
}
