/*
 * Static helpers over the standard DOM API: parsing a file into a Document, finding elements by
 * tag name, reading text and walking siblings. The searches by name go through
 * getElementsByTagName, which looks at all descendants, not just children, in document order.
 */
package com.cydevia.core.util.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DOMHelper {

    private DOMHelper() {
    }

    @NotNull
    public static Document parseDocument(@NotNull File file) throws IOException, SAXException, ParserConfigurationException {
        // A factory with default settings, so the parser is not namespace aware and tag names are
        // matched as written, prefix included.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    /**
     * The first element of that name in the document, or null.
     */
    @Nullable
    public static Element getContainedElement(@NotNull Document document, @NotNull String name) {
        // item(0) is null on an empty list and a null cast is allowed, so no match returns null.
        return (Element) document.getElementsByTagName(name).item(0);
    }

    /**
     * All elements of that name below the element, in document order.
     */
    @NotNull
    public static List<Element> getContainedElements(@NotNull Element element, @NotNull String name) {
        List<Element> result = new ArrayList<>();
        // The element itself is not included even when its own name matches.
        for (Node node : getNodes(element.getElementsByTagName(name))) {
            result.add((Element) node);
        }
        return result;
    }

    @NotNull
    public static String getContainedText(@NotNull Element element) {
        // The text of all descendant nodes joined together, with the tags removed.
        return element.getTextContent();
    }

    /**
     * A snapshot, so it stays as it is while the tree changes.
     */
    @NotNull
    public static List<Node> getNodes(@NotNull NodeList nodes) {
        List<Node> result = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            // The list from getElementsByTagName is live; copying it lets callers remove or move
            // nodes while iterating.
            result.add(nodes.item(i));
        }
        return result;
    }

    @Nullable
    public static Element getNextSiblingElement(@NotNull Element element) {
        Node node = element.getNextSibling();
        // Text, comment and other non-element nodes are skipped; null when no element follows.
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
