/*
 * Replays an HTML fragment as a stream of calls on an IFormattedTextBuilder by walking the parsed
 * DOM depth-first. The static entry point parses the string; traverseHtml handles one element at a
 * time, and traverseChildrenHtml sends text-like children to the builder and recurses into child
 * elements. For each element, formatting is taken first from the tag and then from its inline
 * style. Its start events are sent, then the element's structural start, its children and its
 * structural end, and finally the matching stop events. The builder is the only state, so the
 * nesting of the builder calls mirrors the nesting of the HTML.
 */
package com.cydevia.core.util.xml;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.graphics.Color;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class HtmlTransformer
{

   /**
    * Receives every output event; each transformer instance serves a single call of the static
    * entry point.
    */
   private IFormattedTextBuilder builder;

   public static void transformHtml(IFormattedTextBuilder builder, String html)
   {
      // A fresh transformer is created per call, so a builder is never held beyond one
      // transformation.
      new HtmlTransformer(builder).transformHtml(html);
   }

   private HtmlTransformer(IFormattedTextBuilder builder)
   {
      this.builder = builder;
   }

   private void transformHtml(String html)
   {
      Document htmlDoc = HTMLHelper.parseHTMLAsDOM(html);
      // When parsing yields no document or a document without a root element, the builder receives
      // no calls at all.
      if (htmlDoc != null && htmlDoc.getDocumentElement() != null)
      {
         traverseHtml(htmlDoc.getDocumentElement());
      }
   }

   private void traverseChildrenHtml(Element element)
   {
      // Children are visited in document order; node types not listed below, such as comments and
      // processing instructions, fall through the switch and are dropped.
      List<Node> childern = DOMHelper.getNodes(element.getChildNodes());
      for (Node child : childern)
      {
         switch (child.getNodeType())
         {
            case Node.CDATA_SECTION_NODE:
               builder.text(((CDATASection) child).getNodeValue());
               break;
            case Node.TEXT_NODE:
               builder.text(((Text) child).getNodeValue());
               break;
            case Node.ELEMENT_NODE:
               traverseHtml((Element) child);
               break;
            case Node.ENTITY_REFERENCE_NODE:
               builder.text(((EntityReference) child).getNodeValue());
               break;
            case Node.ENTITY_NODE:
               builder.text(((Entity) child).getNodeValue());
               break;
         }
      }
   }

   private void traverseHtml(Element element)
   {
      // The tag is reduced to its lowercased local name, so "B" and "html:b" both match "b".
      String tag = normalize(element.getTagName());
      // Attribute names are normalized the same way and values are trimmed, so lookups below use
      // lowercase keys such as "href".
      Map<String, String> attributes = normalize(element.getAttributes());

      // Integer fields start at 0, meaning unset, and object fields start at null; only fields set
      // below produce builder calls.
      Formatting formatting = new Formatting();
      // try formatting tags
      if (tag.equals("strong") || tag.equals("b"))
         formatting.weight = Formatting.WEIGHT_BOLD;
      else if (tag.equals("em") || tag.equals("i"))
         formatting.style = Formatting.STYLE_ITALIC;
      else if (tag.equals("u"))
         formatting.decoration = Formatting.DECORATION_UNDERLINED;
      else if (tag.equals("font"))
      {
         String colorStr = attributes.get("color");
         // A missing or unparseable color leaves fontColor unset rather than overriding anything.
         Color c = HTMLColorParser.parse(colorStr);
         if (c != null)
            formatting.fontColor = c;
         String faceStr = attributes.get("face");
         if (!ObjectUtils.emptyString(faceStr))
            formatting.fontFamily = faceStr;
      }

      // process style
      String stylesStr = attributes.get("style");
      // Inline style is applied after the tag, so it overrides it; for example <b
      // style="font-weight:normal"> ends with WEIGHT_NORMAL. Rules are applied in order, so a
      // later rule for the same property wins.
      if (stylesStr != null) // NOPMD AvoidDeeplyNestedIfStmts
      {
         CSSStyle style = CSSStyle.parse(stylesStr);
         for (CSSStyle.Rule rule : style.getRules())
         {
            if ("font-weight".equals(rule.getProperty()))
            {
               // Only the exact values "bold" and "normal" are recognized; anything else, such as
               // "700", leaves the weight as it was.
               if ("bold".equals(rule.getValue()))
                  formatting.weight = Formatting.WEIGHT_BOLD;
               else if ("normal".equals(rule.getValue()))
                  formatting.weight = Formatting.WEIGHT_NORMAL;
            }
            else if ("font-style".equals(rule.getProperty()))
            {
               if ("italic".equals(rule.getValue()))
                  formatting.style = Formatting.STYLE_ITALIC;
               else if ("normal".equals(rule.getValue()))
                  formatting.style = Formatting.STYLE_NORMAL;
            }
            else if ("font-family".equals(rule.getProperty()))
            {
               // Unlike the font tag's face attribute, the value is copied without an emptiness
               // check.
               formatting.fontFamily = rule.getValue();
            }
            else if ("font-size".equals(rule.getProperty()))
            {
               // "12pt" gives 12.0 pt and a bare "12" gives 12 px; an unparseable value such as
               // "large" yields null, which also clears a size set by an earlier rule, and then no
               // fontSize event is sent.
               formatting.fontSize = HTMLSize.fromString(rule.getValue());
            }
            else if ("text-decoration".equals(rule.getProperty()))
            {
               if ("underline".equals(rule.getValue()))
                  formatting.decoration = Formatting.DECORATION_UNDERLINED;
               else if ("none".equals(rule.getValue()))
                  formatting.decoration = Formatting.DECORATION_NORMAL;
            }
            else if ("color".equals(rule.getProperty()))
            {
               Color c = HTMLColorParser.parse(rule.getValue());
               if (c != null)
                  formatting.fontColor = c;
            }
         }
      }

      // Formatting starts before the structural start and stops after the structural end, so it
      // encloses the whole paragraph, list or table.
      formatting.start(builder);
      if (tag.equals("p"))
      {
         builder.paragraph(true);
         traverseChildrenHtml(element);
         builder.paragraph(false);
      }
      else if (tag.equals("a"))
      {
         String href = attributes.get("href");
         // Only an anchor with a non-empty href produces anchor calls; the same href is passed to
         // both the start and the end call.
         if (!ObjectUtils.emptyString(href))
         {
            builder.anchor(true, href); // Start Tag
            traverseChildrenHtml(element);
            builder.anchor(false, href); // End Tag
         }
         else
         {
            // a named anchor has no link, but its content is still text
            traverseChildrenHtml(element);
         }
      }
      else if (tag.equals("ul") || tag.equals("ol"))
      {
         builder.list(true);
         traverseChildrenHtml(element);
         builder.list(false);
      }
      else if (tag.equals("li"))
      {
         // an item holding only nested lists is not emitted as an item of its own
         boolean containsSublist = containsSublist(element);

         // containsSublist is computed once and reused, so listItem start and end calls always
         // come in pairs.
         if (!containsSublist)
         {
            builder.listItem(true);
         }
         traverseChildrenHtml(element);
         if (!containsSublist)
         {
            builder.listItem(false);
         }

      }
      else if (tag.equals("br"))
         builder.newLine();
      else if (tag.equals("table"))
      {
         builder.table(true);
         traverseChildrenHtml(element);
         builder.table(false);
      }
      else if (tag.equals("tr"))
      {
         builder.tableRow(true);
         traverseChildrenHtml(element);
         builder.tableRow(false);
      }
      else if (tag.equals("td") || tag.equals("th"))
      {
         // The cell's position is computed once so the start and end calls report the same
         // lastCell flag.
         boolean lastCell = lastCellInRow(element);
         builder.tableCell(true, lastCell);
         traverseChildrenHtml(element);
         builder.tableCell(false, lastCell);
      }
      else
      {
         // Any other tag, such as html, body, span or div, is transparent: only its formatting is
         // applied around its children.
         traverseChildrenHtml(element);
      }
      // Runs for every tag, including br, so each start event from above gets its stop.
      formatting.stop(builder);
   }

   /**
    * True only when every element child is ul or ol, at least one such child exists, and every
    * text child is empty per ObjectUtils.emptyString. For example, <li><ul>…</ul></li> gives true,
    * while <li>Item<ul>…</ul></li> gives false. CDATA sections count as Text here.
    */
   private boolean containsSublist(Element liElement)
   {
      boolean containsSublist = false;
      List<Node> children = DOMHelper.getNodes(liElement.getChildNodes());
      for (Node child : children)
      {
         if (child instanceof Text)
         {
            if (!ObjectUtils.emptyString((((Text) child).getNodeValue())))
            {
               return false;
            }
         }
         if (child instanceof Element)
         {
            Element childEl = (Element) child;
            String childTag = normalize(childEl.getTagName());
            if (childTag.equals("ul") || childTag.equals("ol"))
            {
               containsSublist = true;
            }
            else
            {
               return false;
            }
         }
      }
      return containsSublist;
   }

   private boolean lastCellInRow(Element tdElement)
   {
      // Only sibling elements are considered, so trailing whitespace text after the last td still
      // makes it the last cell.
      if (DOMHelper.getNextSiblingElement(tdElement) == null)
         return true;
      else
         return false;
   }

   /**
    * Formatting collected for a single element; it is discarded after that element's stop.
    */
   protected static class Formatting
   {
      public static final int WEIGHT_NORMAL = 1;
      public static final int WEIGHT_BOLD = 2;
      public int weight;

      public static final int STYLE_NORMAL = 1;
      public static final int STYLE_ITALIC = 2;
      public int style;

      public static final int DECORATION_NORMAL = 1;
      public static final int DECORATION_UNDERLINED = 2;
      public int decoration;

      public Color fontColor;
      public String fontFamily;
      public HTMLSize fontSize;

      /**
       * Start events are sent in this order: weight, style, decoration, color, family, size.
       */
      public void start(IFormattedTextBuilder builder)
      {
         if (weight > 0)
            builder.fontWeight(true, weight == WEIGHT_BOLD);
         if (style > 0)
            builder.fontStyle(true, style == STYLE_ITALIC);
         if (decoration > 0)
            builder.textDecoration(true, decoration == DECORATION_UNDERLINED);
         if (fontColor != null)
            builder.fontColor(true, fontColor);
         if (fontFamily != null)
            builder.fontFamily(true, fontFamily);
         if (fontSize != null)
            builder.fontSize(true, fontSize);
      }

      /**
       * Stop events are sent in the reverse of start's order, with the same arguments, so builders
       * that nest regions see them close correctly.
       */
      public void stop(IFormattedTextBuilder builder)
      {
         if (fontSize != null)
            builder.fontSize(false, fontSize);
         if (fontFamily != null)
            builder.fontFamily(false, fontFamily);
         if (fontColor != null)
            builder.fontColor(false, fontColor);
         if (decoration > 0)
            builder.textDecoration(false, decoration == DECORATION_UNDERLINED);
         if (style > 0)
            builder.fontStyle(false, style == STYLE_ITALIC);
         if (weight > 0)
            builder.fontWeight(false, weight == WEIGHT_BOLD);
      }
   }

   private String normalize(String nodeName)
   {
      // Everything up to the last colon is dropped, so "a:b:Td" becomes "td".
      if (nodeName.contains(":"))
         nodeName = nodeName.substring(nodeName.lastIndexOf(":") + 1, nodeName.length());
      return nodeName.toLowerCase();
   }

   private Map<String, String> normalize(NamedNodeMap attributes)
   {
      Map<String, String> result = new HashMap<String, String>();
      for (int i = 0; i < attributes.getLength(); i++)
      {
         Node n = attributes.item(i);
         // Names that normalize to the same key, such as "xml:id" and "id", overwrite each other;
         // the one read last wins.
         result.put(normalize(n.getNodeName()), n.getNodeValue().trim());
      }
      return result;
   }
}
