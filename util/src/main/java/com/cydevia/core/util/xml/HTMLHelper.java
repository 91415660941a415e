package com.cydevia.core.util.xml;

import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parses HTML as a browser would (jsoup) into a W3C DOM with html, head and body elements. Tag and
 * attribute names come out in lower case.
 */
public class HTMLHelper {

    private HTMLHelper() {
    }

    @NotNull
    public static Document parseHTMLAsDOM(@NotNull String html) {
        return parseHTMLAsDOM(html, true);
    }

    /**
     * With namespaceAware, the elements are in the XHTML namespace.
     */
    @NotNull
    public static Document parseHTMLAsDOM(@NotNull String html, boolean namespaceAware) {
        return new W3CDom().namespaceAware(namespaceAware).fromJsoup(Jsoup.parse(html));
    }

    @NotNull
    public static Element getBody(@NotNull Document doc) {
        return (Element) doc.getElementsByTagName("body").item(0);
    }
}
