/*
 * Static helpers around the Jericho parser. They parse a UTF-8 stream into its single root
 * element, find child elements by name, cut an element's markup or inner content out of its source
 * text, and append generated tags, CDATA and XML-escaped text to a StringBuilder. No state is kept
 * between calls.
 */
package com.cydevia.core.util.xml;

import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.EndTag;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

/**
 * Helpers for Jericho API.
 */
public class JerichoHelper
{
   public static Element parseUTF8Stream(InputStream stream) throws IOException
   {
      // The whole stream is read before decoding, and the bytes are decoded as UTF-8 regardless of
      // any encoding declared in the content.
      byte[] bytes = StreamUtils.suckStreamThenClose(stream);
      String string = new String(bytes, "UTF-8");
      return getRootElement(new Source(string));
   }

   private static Element getRootElement(Source source)
   {
      List<Element> childElements = source.getChildElements();
      // Returns null unless there is exactly one top-level element, for example for empty input or
      // for two sibling roots.
      return childElements.size() == 1 ? childElements.get(0) : null;
   }

   public static Element getChildElement(Element parent, String tag)
   {
      for (Element child : parent.getChildElements())
      {
         // Names are compared exactly; the first match is returned, or null when none matches.
         if (tag.equals(child.getName()))
            return child;
      }
      return null;
   }

   public static List<Element> getChildElements(Element parent, String tag)
   {
      List<Element> result = new ArrayList<Element>();
      for (Element child : parent.getChildElements())
      {
         if (tag.equals(child.getName()))
            result.add(child);
      }
      return result;
   }

   public static String toString(Element e)
   {
      // Begin and end are offsets into the whole source text, so the substring is this element's
      // own markup, tags included.
      return e.getSource().toString().substring(e.getBegin(), e.getEnd());
   }

   public static String getXMLContent(Element e)
   {
      // Text between the start and end tags, e.g. "x" for <a>x</a>; "" for <a/>, and up to the
      // element's end when it has no end tag.
      int endTagLength = e.getEndTag() == null ? 0 : e.getEndTag().length();
      return e.getSource().toString().substring(e.getBegin() + e.getStartTag().length(), e.getEnd() - endTagLength);
   }

   public static String unfoldCDATA(String xml)
   {
      // The markers are stripped only when they wrap the whole string; leading or trailing
      // whitespace leaves it unchanged.
      if (xml.startsWith("<![CDATA[") && xml.endsWith("]]>"))
         xml = xml.substring("<![CDATA[".length(), xml.length() - "]]>".length());
      return xml;
   }

   public static void appendElementStart(StringBuilder builder, String tag)
   {
      builder.append(StartTag.generateHTML(tag, Collections.EMPTY_MAP, false));
   }

   public static void appendElementEnd(StringBuilder builder, String tag)
   {
      builder.append(EndTag.generateHTML(tag));
   }

   public static void appendCDATA(StringBuilder builder, String content)
   {
      builder.append("<![CDATA[");
      // Content is written verbatim, with no escaping.
      builder.append(content);
      builder.append("]]>");
   }

   public static void appendChildElementWithText(StringBuilder builder, String tag, String text)
   {
      builder.append(StartTag.generateHTML(tag, Collections.EMPTY_MAP, false));
      // Unlike appendCDATA, the text is escaped for XML before it goes between the tags.
      builder.append(EscapeChars.forXML(text));
      builder.append(EndTag.generateHTML(tag));
   }
}
