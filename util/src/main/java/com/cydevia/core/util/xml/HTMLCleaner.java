/*
 * Cleans HTML fragments by parsing them into a DOM with HTMLHelper, reshaping the body in place
 * through a series of passes, and writing the body's children back out with its own serializer.
 * cleanWiDesc either does the full module cleanup or only wraps loose content in paragraphs. The
 * module cleanup removes comments, empty text and editor-only elements, simplifies spans, and then
 * flattens headings and paragraphs into runs separated by br. cleanFromWord removes comments and
 * empty text, simplifies spans, wraps loose content, prunes paragraphs and empty anchors, and can
 * then assign ids to top-level elements. Many passes make one change and return true, so their
 * callers loop until a pass reports no change, because each change invalidates the live NodeList
 * being walked.
 */
package com.cydevia.core.util.xml;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.types.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLCleaner {

    /**
     * Id prefixes that mark editor-only elements; isEditorElement matches them with startsWith,
     * and removeEditorElements drops the matching elements during module cleanup.
     */
    private static final String CYDEVIA_EDITOR_FIELDS_CONTAINER = "cydevia_editor_fields_container"; //$NON-NLS-1$
    private static final String CYDEVIA_EDITOR_FIELD_EQUALS = "cydevia_editor_field="; //$NON-NLS-1$
    private static final String CYDEVIA_EDITOR_INSERT_FIELD_EQUALS = "cydevia_editor_insert_field="; //$NON-NLS-1$

    /**
     * Lower-case names; every lookup lower-cases the tag name first, so H1 and h1 both match.
     */
    private static final Set<String> HEADINGS = Collections
            .unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] { "h1", "h2", "h3", "h4", "h5", "h6" }))); //$NON-NLS-1$

    /**
     * Containers whose direct p and div children removeRedundantParagraphs unwraps.
     */
    private static final Set<String> REDUNDANT_PARAGRAPHS_CONTAINERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] { "li" }))); //$NON-NLS-1$

    /**
     * Top-level nodes outside this set are wrapped into paragraphs by wrapLooseContentInParagraphs.
     */
    private static final Set<String> ALLOWED_TOP_LEVEL_TAGS;
    static {
        HashSet<String> tmp = new HashSet<String>(HEADINGS);
        tmp.addAll(Arrays.asList(new String[] { "div", "p", "table", "img", "ul", "ol" })); //$NON-NLS-1$
        ALLOWED_TOP_LEVEL_TAGS = Collections.unmodifiableSet(tmp);
    }

    /**
     * Tags written with an explicit closing tag even when empty, so an empty div becomes
     * "<div></div>", while a childless br or img becomes "<br/>" or "<img/>".
     */
    private static final Set<String> NEVER_SHORT_FORM_TAGS;
    static {
        HashSet<String> tmp = new HashSet<String>(HEADINGS);
        tmp.addAll(Arrays.asList(new String[] { "div", "p", "table", "tr", "td", "th", "span", "ul", "ol", "li", "a", "b", "i" })); //$NON-NLS-1$
        NEVER_SHORT_FORM_TAGS = Collections.unmodifiableSet(tmp);
    }

    private static final String BR = "br"; //$NON-NLS-1$

    private static final Logger log = Logger.getLogger(HTMLCleaner.class);
    /**
     * Read once when the class loads, so the log level at that moment decides whether the debug
     * lines run.
     */
    private static final boolean debug = log.isDebugEnabled();

    @NotNull
    public static Text cleanWiDesc(@Nullable Text text, boolean fromModule) {
        // A null text gives an empty HTML text, and plain text is returned unchanged without
        // parsing.
        if (text == null) {
            return Text.html(""); //$NON-NLS-1$
        }
        if (text.isPlain()) {
            return text;
        }
        String contentString = text.getContent();
        if (debug) {
            log.debug("in: html: " + contentString); //$NON-NLS-1$
        }
        Document doc = HTMLHelper.parseHTMLAsDOM(contentString, false);
        Node body = HTMLHelper.getBody(doc);
        // module content gets the full cleanup, otherwise only loose content is wrapped into paragraphs
        if (fromModule) {
            cleanUpContent(body);
        } else {
            // Empty body on purpose: each call wraps one run of loose nodes and returns true, so
            // the loop ends when a pass finds nothing left to wrap.
            while (wrapLooseContentInParagraphs(body)) {
            }
        }

        StringBuilder sb = new StringBuilder();
        childrenToString(body.getChildNodes(), sb);

        if (debug) {
            log.debug("out: html: " + sb);
        } //$NON-NLS-1$
        return Text.html(sb.toString());
    }

    public static String cleanFromWord(String text) {
        // Passing a null generator makes the full overload build one from the ids already on
        // top-level elements, and ids are still assigned.
        return cleanFromWord(text, null);
    }

    /**
     * Cleans HTML text: conversion to simplest possible HTML, removal of comments, empty text and redundant
     * elements, and unique id assignment to top level elements
     * 
     * @param text
     *            HTML text as String
     * @param idGenerator
     *            idGenerator that is supposed to already contain the predefined ids (for example of tables). Can be
     *            null - will generate based on the text....
     * @return cleaned HTML string
     */
    public static String cleanFromWord(String text, DocumentPartIdGenerator idGenerator) {
        return cleanFromWord(text, idGenerator, true);
    }

    /**
     * Cleans HTML text: conversion to simplest possible HTML, removal of comments, empty text and redundant
     * elements, and optionally unique id assignment to top level elements
     * 
     * @param text
     *            HTML text as String
     * @param idGenerator
     *            idGenerator that is supposed to already contain the predefined ids (for example of tables). Can be
     *            null - will generate based on the text....
     * @param generateIds
     *            - whether unique ids should be assigned to top level elements.
     * @return cleaned HTML string
     */
    public static String cleanFromWord(@Nullable String text, @Nullable DocumentPartIdGenerator idGenerator, boolean generateIds) {
        if (text == null) {
            return ""; //$NON-NLS-1$
        }
        if (debug) {
            log.debug("in: text = " + text); //$NON-NLS-1$
        }

        Document doc = HTMLHelper.parseHTMLAsDOM(text, false);

        Node body = cleanFromWord(doc);

        if (generateIds) {
            assignUniqueTopLevelIds(body, idGenerator);
        }

        // get HTML string from DOM

        String result = getInnerHTMLString(body);

        if (debug) {
            log.debug("out: html: " + result); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * Cleans the parsed document in place and returns its body; no ids are assigned on this path.
     */
    public static Node cleanFromWord(Document doc) {
        Node body = HTMLHelper.getBody(doc);
        cleanUpWordContent(body);
        return body;
    }

    /**
     * Converts DOM node into HTML string
     * 
     * @param node
     *            in XML DOM representation
     * @return HTML as a single String
     */
    public static String getInnerHTMLString(Node node) {
        // Writes only the children, so the node's own tag does not appear in the result.
        StringBuilder sb = new StringBuilder();
        childrenToString(node.getChildNodes(), sb);
        return sb.toString();
    }

    /*
     * Assigns unique ids to top level elements (except headings) that do not have one yet. Elements with an id that
     * is already used on the same level get a new id as well.
     */
    private static void assignUniqueTopLevelIds(Node body, DocumentPartIdGenerator idGenerator) {
        if (idGenerator == null) {
            // The fallback generator is seeded with the ids already present on top-level elements.
            idGenerator = new DocumentPartIdGenerator(getExistingIds(body), "cleaned"); //$NON-NLS-1$
        }

        // Ids kept so far, in document order. Given two top-level divs with id="x", the first
        // keeps x and the second gets a new id from the generator. Only direct children of the
        // body are checked, and headings are skipped entirely, so their ids are neither replaced
        // nor recorded.
        final Set<String> processedIds = new LinkedHashSet<String>();

        NodeList childNodes = body.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element) {
                Element element = (Element) node;
                String tagName = element.getTagName().toLowerCase();
                if (!HEADINGS.contains(tagName)) {
                    String id = element.getAttribute("id"); //$NON-NLS-1$
                    // Missing, blank or repeated ids are replaced; the old value is passed to the
                    // generator.
                    if (id == null || id.trim().isEmpty() || processedIds.contains(id)) {
                        id = idGenerator.assignNewUniqueId(id);
                        element.setAttribute("id", id); //$NON-NLS-1$
                    }
                    processedIds.add(id);
                }
            }
        }
    }

    /*
     * Returns the set of global id value that already exist
     */
    public static LinkedHashSet<String> getExistingIds(Node body) {
        // Looks only at direct children of the body and keeps first-seen order; blank ids are
        // skipped.
        LinkedHashSet<String> existingIds = new LinkedHashSet<String>();
        NodeList childNodes = body.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element) {
                Element element = (Element) node;
                String id = element.getAttribute("id"); //$NON-NLS-1$
                if (id != null && !id.trim().isEmpty()) {
                    existingIds.add(id);
                }
            }
        }
        return existingIds;
    }

    private static void childrenToString(NodeList children, StringBuilder sb) {
        // The length is read once; the serializer does not change the tree, so it stays valid.
        int s = children.getLength();
        for (int i = 0; i < s; i++) {
            toString(children.item(i), sb);
        }
    }

    private static void toString(Node node, StringBuilder sb) {
        NodeList children = node.getChildNodes();
        // Comments and other childless non-element nodes fall through every branch and produce no
        // output.
        boolean shortForm = children.getLength() == 0;

        String tag = node instanceof Element ? ((Element) node).getTagName().toLowerCase() : null;
        if (tag != null) {
            // Short form is used only when the element has no children and its tag is not in
            // NEVER_SHORT_FORM_TAGS.
            shortForm &= !NEVER_SHORT_FORM_TAGS.contains(tag);
            sb.append("<").append(tag); //$NON-NLS-1$

            NamedNodeMap attrs = node.getAttributes();
            int s = attrs.getLength();
            for (int i = 0; i < s; i++) {
                Attr attr = (Attr) attrs.item(i);
                // Attributes are written in NamedNodeMap order, and each value is escaped the same
                // way as text.
                sb.append(" ").append(attr.getName()).append("=").append("\"") //$NON-NLS-1$
                        .append(convertHTMLToPlain(attr.getValue())).append("\""); //$NON-NLS-1$
            }

            if (shortForm) {
                sb.append("/"); //$NON-NLS-1$
            }
            sb.append(">"); //$NON-NLS-1$
        }
        if (node instanceof org.w3c.dom.Text) {
            String data = ((org.w3c.dom.Text) node).getData();
            data = convertHTMLToPlain(data);
            sb.append(data);
        }

        if (!shortForm) {
            childrenToString(children, sb);
            sb.append("</").append(tag).append(">"); //$NON-NLS-1$
        }
    }

    /**
     * Replaces &, <, > and double quotes with entities. Used for both text and attribute values.
     */
    private static String convertHTMLToPlain(String str) {
        // The ampersand is replaced first so later entities are not escaped twice: "a<b" becomes
        // "a&lt;b", not "a&amp;lt;b".
        str = str.replace("&", "&amp;"); //$NON-NLS-1$ //$NON-NLS-2$
        str = str.replace("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$
        str = str.replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
        str = str.replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$
        return str;
    }

    private static void cleanUpContent(Node parent) {
        // repeat while something gets removed
        for (boolean changed = true; changed; changed = removeCommentsAndEmptyText(parent)) {
        }

        removeEditorElements(parent);

        // drop empty spans and spans without attributes
        removeEmptySpansOrWithoutAttrs(parent);

        // Runs heading and paragraph flattening until a pass changes nothing.
        for (boolean changed = true; changed; changed = cleanUpContentImpl(parent)) {
        }
    }

    /**
     * Works only on direct children of parent and stops at the first change, since that change
     * shifts the live NodeList. Body "<h1>T</h1><p>A</p><p>B</p>" takes four passes: the heading
     * becomes p, then each p is unwrapped with br appended to all but the last, giving
     * "T<br/>A<br/>B".
     */
    private static boolean cleanUpContentImpl(Node parent) {
        boolean changed = false;

        NodeList children = parent.getChildNodes();
        int s = children.getLength();
        for (int i = 0; !changed && i < s; i++) {
            Node child = children.item(i);

            if (!(child instanceof Element)) {
                continue;
            }

            if (isHeadingTag(child)) {
                renameNode(child, "p"); // rename heading to paragraph //$NON-NLS-1$
                changed = true;
            } else if (isTag(child, "p") && !isCaptionParagraph(child)) { //$NON-NLS-1$
                // simplify the paragraph:
                // - if there is another node after it then add <br/> to its end
                // - move children
                if (i + 1 < s) {
                    // The br is added only when the paragraph has a following sibling, so the last
                    // paragraph's content ends without a break.
                    child.appendChild(parent.getOwnerDocument().createElement(BR));
                }
                removeNodeKeepChildren(child);
                changed = true;
            }
        }

        return changed;
    }

    private static boolean isCaptionParagraph(@NotNull Node child) {
        Node classAttribute = child.getAttributes().getNamedItem("class");//$NON-NLS-1$
        // The class value must match exactly, so an attribute listing this class among others does
        // not mark a caption.
        if (classAttribute != null && "cydevia-rte-caption-paragraph".equals(classAttribute.getNodeValue())) {//$NON-NLS-1$
            return true;
        }
        return false;
    }

    private static void cleanUpWordContent(Node parent) {
        // repeat while something gets removed
        for (boolean changed = true; changed; changed = removeCommentsAndEmptyText(parent)) {
        }

        removeEmptySpansOrWithoutAttrs(parent);

        for (boolean changed = true; changed; changed = wrapLooseContentInParagraphs(parent)) {
        }

        removeRedundantParagraphs(parent);
        removeEmptyAnchors(parent);
    }

    private static void removeEmptyAnchors(Node parent) {
        NodeList s = parent.getChildNodes();
        // Walks backwards so removing a child does not shift the children still to be visited.
        for (int i = s.getLength() - 1; i >= 0; i--) {
            Node child = s.item(i);
            // An anchor is removed only if it is childless when reached, even with attributes; it
            // is checked before its children are cleaned, so an anchor emptied by inner removals
            // stays.
            if (isTag(child, "a") && child.getChildNodes().getLength() == 0) { //$NON-NLS-1$
                parent.removeChild(child);
            } else {
                removeEmptyAnchors(child);
            }
        }

    }

    /**
     * Wraps the first maximal run of direct children that are text or are not allowed at top
     * level, then returns true; the caller repeats for later runs. For "a<b>x</b><table/>c", one
     * pass gives "<p>a<b>x</b></p><table/>c" and the next wraps "c".
     */
    private static boolean wrapLooseContentInParagraphs(Node parent) {
        boolean changed = false;
        NodeList children = parent.getChildNodes();
        for (int i = 0; !changed && i < children.getLength(); i++) {
            final Node child = children.item(i);
            // Also drops a class attribute whose value is exactly layout-fixed from each table
            // visited, across every pass.
            if (isTag(child, "table") && child.hasAttributes()//$NON-NLS-1$
                    && child.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) child;
                if ("layout-fixed".equals(element.getAttribute("class"))) {//$NON-NLS-1$//$NON-NLS-2$
                    element.removeAttribute("class");//$NON-NLS-1$
                }
            }
            if (shouldBeInParagraph(child)) {
                Element p = child.getOwnerDocument().createElement("p"); //$NON-NLS-1$
                // After the insert the new p sits at index i, so the run continues at i + 1; each
                // moved node shifts its successor into that index.
                parent.insertBefore(p, child);
                for (Node n = child; n != null && shouldBeInParagraph(n); n = i + 1 < children.getLength() ? children.item(i + 1) : null) {
                    n.getParentNode().removeChild(n);
                    p.appendChild(n);
                }
                changed = true;
            }
        }
        return changed;
    }

    private static boolean shouldBeInParagraph(Node node) {
        // Comments also count as loose here, since they are neither text nor an allowed element.
        if (node instanceof org.w3c.dom.Text || !isOneOfTags(node, ALLOWED_TOP_LEVEL_TAGS)) {
            return true;
        }
        return false;
    }

    /*
     * <li> tags just must not contain <p> or <div> tags; empty paragraphs are removed
     */
    private static void removeRedundantParagraphs(Node parent) {
        // Recurses through the whole tree; the li case unwraps p and div children in place, and
        // the p case drops empty paragraphs.
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (isOneOfTags(child, REDUNDANT_PARAGRAPHS_CONTAINERS)) {
                NodeList chch = child.getChildNodes();
                for (int j = 0; j < chch.getLength(); j++) {
                    Node item = chch.item(j);
                    if (isTag(item, "p") || isTag(item, "div")) { //$NON-NLS-1$
                        removeNodeKeepChildren(item);
                        chch = child.getChildNodes();
                    }
                }
                // append a break to make li tags not empty
                if (chch.getLength() == 0) {
                    // A li left without children gets a br.
                    child.appendChild(child.getOwnerDocument().createElement(BR));
                }
            } else if (isTag(child, "p")) { //$NON-NLS-1$
                // remove empty paragraphs <p></p>
                if (child.getChildNodes().getLength() == 0) {
                    child.getParentNode().removeChild(child);
                    i--;
                }
                // Exactly two children are checked, so "<p><br><br></p>" becomes "<p></p>" while
                // three breaks are left alone.
                if (child.getChildNodes().getLength() == 2) {
                    removeRedundantBreakInParagraph(child);
                }
            }
            removeRedundantParagraphs(child);
        }
    }

    /*
     * Remove inner breaks if paragraph only consists of 2 breaks <p><br><br></p>
     */
    private static void removeRedundantBreakInParagraph(Node node) {
        Node first = node.getChildNodes().item(0);
        Node second = node.getChildNodes().item(1);

        if (isTag(first, BR) && isTag(second, BR)) {
            node.removeChild(first);
            node.removeChild(second);
        }

    }

    /**
     * Depth-first, stopping at the first removal because it shifts the live list; the caller
     * repeats. Only text of length zero counts as empty, so whitespace-only text is kept.
     */
    private static boolean removeCommentsAndEmptyText(Node parent) {
        boolean changed = false;
        NodeList children = parent.getChildNodes();
        int s = children.getLength();
        for (int i = 0; !changed && i < s; i++) {
            Node child = children.item(i);

            changed |= removeIfEmptyText(child);
            if (!changed) {
                changed |= removeIfComment(child);
            }
            if (!changed) {
                changed |= removeCommentsAndEmptyText(child);
            }
        }
        return changed;
    }

    private static void removeNodeKeepChildren(Node node) {
        // Children are inserted before the node in their order, and then the node is removed.
        moveChildren(node, node.getParentNode(), node);
        node.getParentNode().removeChild(node);
    }

    private static void renameNode(Node node, String newTagName) {
        // The replacement element is created without attributes, so a heading's id or class is
        // lost when it becomes p.
        Element newel = node.getOwnerDocument().createElement(newTagName);
        node.getParentNode().insertBefore(newel, node);
        moveChildren(node, newel, null);
        node.getParentNode().removeChild(node);
    }

    private static void moveChildren(Node sourceParent, Node targetParent, Node refChild) {
        NodeList children = sourceParent.getChildNodes();
        // The count is fixed before the loop and item(0) is taken each time, because every removal
        // shifts the remaining children forward.
        int s = children.getLength();
        for (int i = 0; i < s; i++) {
            Node child = children.item(0);
            child = sourceParent.removeChild(child);
            if (refChild != null) {
                targetParent.insertBefore(child, refChild);
            } else {
                targetParent.appendChild(child);
            }
        }
    }

    private static boolean removeIfEmptyText(Node node) {
        if (node instanceof org.w3c.dom.Text) {
            String data = ((org.w3c.dom.Text) node).getData();
            if (data.length() == 0) {
                node.getParentNode().removeChild(node);
                return true;
            }
        }
        return false;
    }

    private static boolean removeIfComment(Node node) {
        if (node instanceof Comment) {
            node.getParentNode().removeChild(node);
            return true;
        }
        return false;
    }

    /*
     * Removes empty spans and spans without attributes, joins adjacent spans with equal attributes
     */
    private static void removeEmptySpansOrWithoutAttrs(Node parent) {
        // A span with no children and no non-blank id is removed; a span with attributes absorbs
        // the next matching span; a span without attributes is unwrapped. Spans with class
        // cydevia-rte-link are left as they are. After each change, i is decremented so the same
        // index is examined again, and the guard resets i to 0 if it drops below zero.
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (i < 0) {
                i = 0;
            }
            Node node = children.item(i);
            if (isSpan(node) && !"cydevia-rte-link".equals(((Element) node).getAttribute("class"))) { //$NON-NLS-1$ //$NON-NLS-2$
                Element span = (Element) node;
                if (span.getChildNodes().getLength() == 0 && StringUtils.getNullIfEmptyTrimmed(span.getAttribute("id")) == null) { //$NON-NLS-1$
                    span.getParentNode().removeChild(span);
                    i--;
                } else if (span.getAttributes().getLength() != 0) {
                    // try join nearest span
                    List<Node> whiteTextNodes = new ArrayList<Node>();
                    Node next = null;
                    // The scan skips whitespace-only text and stops at the first span, the first
                    // text with content (no merge then), or any other node.
                    for (int j = i + 1; next == null && j < children.getLength(); j++) {
                        Node n = children.item(j);
                        if (n instanceof org.w3c.dom.Text) {
                            if (((org.w3c.dom.Text) n).getData().trim().length() == 0) {
                                whiteTextNodes.add(n);
                            } else {
                                next = n;
                            }
                        } else if (isSpan(n)) {
                            next = n;
                        } else {
                            break;
                        }
                    }
                    if (next != null && isSpan(next)) {
                        Element nextSpan = (Element) next;
                        // Merge example: '<span class="b">x</span> <span class="b">y</span>'
                        // becomes '<span class="b">x y</span>'; re-examining the same index lets
                        // it absorb a third matching span.
                        if (equals(span.getAttributes(), nextSpan.getAttributes())) {
                            // move nodes (including white text) from the next span to span
                            for (Node n : whiteTextNodes) {
                                n.getParentNode().removeChild(n);
                                span.appendChild(n);
                            }
                            moveChildren(nextSpan, span, null);
                            nextSpan.getParentNode().removeChild(nextSpan);
                            i--;
                        }
                    }
                } else {
                    removeNodeKeepChildren(span);
                    i--;
                }
            }
            removeEmptySpansOrWithoutAttrs(node);
        }
    }

    private static boolean equals(NamedNodeMap nnm1, NamedNodeMap nnm2) {
        // With equal sizes, the union of names equals each map's names exactly when every name is
        // present in both and the values match.
        if (nnm1.getLength() != nnm2.getLength()) {
            return false;
        }
        Set<String> allnames = new HashSet<String>();
        int s = nnm1.getLength();
        for (int i = 0; i < s; i++) {
            allnames.add(nnm1.item(i).getNodeName());
        }
        int s1 = nnm2.getLength();
        for (int i = 0; i < s1; i++) {
            allnames.add(nnm2.item(i).getNodeName());
        }
        for (String name : allnames) {
            Node n1 = nnm1.getNamedItem(name);
            Node n2 = nnm2.getNamedItem(name);
            if (n1 == null || n2 == null || !ObjectUtils.equalsWithNull(n1.getNodeValue(), n2.getNodeValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Spans whose id starts with cydevia-comment: or cydevia_wiki are not treated as spans here,
     * so they are never removed, unwrapped or merged.
     */
    private static boolean isSpan(Node node) {
        if (isTag(node, "span") && !StringUtils.getEmptyIfNull(((Element) node).getAttribute("id")).startsWith("cydevia-comment:") && //$NON-NLS-1$
                !isIdBeginningWith((Element) node, "cydevia_wiki")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    private static boolean isHeadingTag(Node node) {
        return isOneOfTags(node, HEADINGS);
    }

    private static boolean isTag(Node node, String tagName) {
        // Case-insensitive, and false for any node that is not an Element, including null.
        return (node instanceof Element && tagName.equalsIgnoreCase(((Element) node).getTagName()));
    }

    private static boolean isOneOfTags(Node node, Set<String> tagNames) {
        return (node instanceof Element && tagNames.contains(((Element) node).getTagName().toLowerCase()));
    }

    private static void removeEditorElements(Node parent) {
        NodeList childNodes = parent.getChildNodes();
        // Matches are collected and removed after the loop, so indices in the live list stay
        // valid; a matched element is removed with its whole subtree and is not searched.
        List<Node> toRemove = new ArrayList<Node>();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element) {
                Element element = (Element) node;
                if (isEditorElement(element)) {
                    toRemove.add(node);
                } else {
                    removeEditorElements(node);
                }
            } else {
                removeEditorElements(node);
            }
        }
        for (Node node : toRemove) {
            parent.removeChild(node);
        }
    }

    private static boolean isEditorElement(Element element) {
        // An element counts as editor-only if its id starts with any of the five prefixes.
        if (isEditorFieldsContainerElement(element) || isEditorFieldElement(element) ||
                isEditorFieldInsertMarkerElement(element) || isIdBeginningWith(element, "cydevia_type_icon") //$NON-NLS-1$
                || isIdBeginningWith(element, "cydevia_editor_clear_both")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    private static boolean isEditorFieldsContainerElement(Element element) {
        String id = element.getAttribute("id"); //$NON-NLS-1$
        if (id != null && id.startsWith(CYDEVIA_EDITOR_FIELDS_CONTAINER)) {
            return true;
        }
        return false;
    }

    private static boolean isEditorFieldElement(Element element) {
        String id = element.getAttribute("id"); //$NON-NLS-1$
        if (id != null && id.startsWith(CYDEVIA_EDITOR_FIELD_EQUALS)) {
            return true;
        }
        return false;
    }

    private static boolean isEditorFieldInsertMarkerElement(Element element) {
        String id = element.getAttribute("id"); //$NON-NLS-1$
        if (id != null && id.startsWith(CYDEVIA_EDITOR_INSERT_FIELD_EQUALS)) {
            return true;
        }
        return false;
    }

    private static boolean isIdBeginningWith(Element element, String idPrefix) {
        // A null element never matches.
        if (element != null) {
            String id = element.getAttribute("id"); //$NON-NLS-1$
            if (id != null && id.startsWith(idPrefix)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Private so the class, whose members are all static, is never instantiated.
     */
    private HTMLCleaner() {
    }
}
