package com.cydevia.core.util.xml;

import com.cydevia.core.util.graphics.Color;

/**
 * Receives formatted text as nested start/end events. Each method with a start flag is called with
 * true and later with false and the same further argument, and pairs nest as the HTML elements do;
 * text and newLine have no pair. From HtmlTransformer, tableCell gets lastCell true for a cell
 * with no following sibling element, and formatting calls enclose the structural calls of the same
 * element.
 */
public interface IFormattedTextBuilder
{

   /**
    * Appends textual content to the builder. Text is automatically escaped into CDATA or XML. All entities and line ends are
    * expected to be preserved/resolved. Regions with identical font-decoration should be kept within single text element.
    * <p>
    * Usually, only single call of {@link #text(String)} method should appear within the XML region established by
    * font-decoration start/stop.
    * 
    * @param text textual content to append
    */
   void text(String text);

   /**
    * Sets font-weight of subsequent texts to either 'normal' or 'bold'.
    * 
    * @param bold <code>true</code> for bold font-weight, <code>false</code> for normal font-weight
    */
   void fontWeight(boolean start, boolean bold);

   /**
    * Sets font-style of subsequent texts to either 'normal' or 'italic'.
    * 
    * @param italic <code>true</code> for italic font-style, <code>false</code> for normal font-style
    */
   void fontStyle(boolean start, boolean italic);

   /**
    * Sets text-decoration of subsequent texts to either 'none' or 'underline'.
    * 
    * @param underlined <code>true</code> for un underlined text, <code>false</code> for normal text
    */
   void textDecoration(boolean start, boolean underlined);

   /**
    * Sets font-color of subsequent texts.
    * 
    * @param color font-color of following elements
    */
   void fontColor(boolean start, Color color);

   /**
    * Sets font-family of subsequent texts.
    * 
    * @param family font-family of following elements
    */
   void fontFamily(boolean start, String family);

   /**
    * Sets font-size of subsequent texts.
    * 
    * @param size font-size of following elements
    */
   void fontSize(boolean start, HTMLSize size);

   /**
    * Inserts an ancor tag to the builder. Pair <i>start</i> is <code>true</code> forwards, <code>false</code> at the End of the
    * ancor tag.
    * 
    * @param url the URL (URI) to a resource
    */
   void anchor(boolean start, String url);

   /**
    * Inserts a single newline character.
    */
   void newLine();

   /**
    * Starts or ends a paragraph. Paragraphs can span over multiple lines.
    * 
    * @param start <code>true</code> to start paragraph, <code>false</code> otherwise
    */
   void paragraph(boolean start);

   /**
    * Starts or ends a list.
    * 
    * @param start <code>true</code> to start list, <code>false</code> otherwise
    */
   void list(boolean start);

   /**
    * Starts or ends a list item. List items can span over multiple lines.
    * 
    * @param start <code>true</code> to start list item, <code>false</code> otherwise
    */
   void listItem(boolean start);

   /**
    * Starts or ends a table.
    * 
    * @param start <code>true</code> for table start, <code>false</code> for table end.
    */
   void table(boolean start);

   /**
    * Starts or ends a table row
    * 
    * @param start <code>true</code> for table row start, <code>false</code> for table row end.
    */
   void tableRow(boolean start);

   /**
    * Starts or ends a table cell.
    * 
    * @param start <code>true</code> for table cell start, <code>false</code> for table cell end.
    */
   void tableCell(boolean start, boolean lastCell);
}
