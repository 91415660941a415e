package com.cydevia.core.util.xml;

import com.cydevia.core.util.FileHelper;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Lower-case HTML attribute names, plus helpers for image content types and heading tags.
 */
public class HtmlConstants
{

   public static final String ID = "id";

   public static final String COLSPAN = "colspan";

   public static final String ROWSPAN = "rowspan";

   public static final String STYLE = "style";
   
   public static final String TITLE = "title";
   
   public static final String CLASS = "class";

   /**
    * Enumeration of image content types and their associated file extensions.
    */
   public enum ImgContentType
   {
      /**
       * The first extension listed for each type is its preferred one; WMF and EMF are the types
       * flagged as needing conversion.
       */
      PNG("image/png", false, "png"), JPEG("image/jpeg", false, "jpeg", "jpg"), GIF("image/gif", false, "gif"),
      BMP("image/bmp", false, "bmp"), WMF("image/x-wmf", true, "wmf"), EMF("image/x-emf", true, "emf");

      private final String contentType;
      private final boolean conversionNeeded;
      private final List<String> fileExt;

      ImgContentType(String contentType, boolean conversionNeeded, String... fileExt)
      {
         this.contentType = contentType;
         this.conversionNeeded = conversionNeeded;
         this.fileExt = Arrays.asList(fileExt);
      }

      public String getContentType()
      {
         return contentType;
      }

      public List<String> getFileExtensions()
      {
         return fileExt;
      }

      public boolean isConversionNeeded()
      {
         return conversionNeeded;
      }

      public String getFormatName()
      {
         // Text after the last slash, e.g. "image/x-wmf" gives "x-wmf".
         return contentType.substring(contentType.lastIndexOf('/') + 1);
      }

      public String getPreferredFileExtension()
      {
         return fileExt.get(0);
      }

      /**
       * Fixes possibly mismatched file's extension according to its actual {@link ImgContentType}.
       * <p>
       * If the extension is not any of needed {@link HtmlConstants.ImgContentType} a new extension is taken from the preferred
       * one and append to just the name itself.
       * <p>
       * For example:
       * 
       * <pre>
       *       pic.jpg -> BMP -> pic.bmp
       *       pic.jpg -> PNG -> pic.png
       * </pre>
       * 
       * @param fileName the file name to fix
       * @return adjusted file name
       */
      public String fixFileExtension(String fileName)
      {
         String extension = FileHelper.getExtension(fileName);
         // Matching is case-insensitive and keeps the name as given, so "pic.JPG" stays unchanged
         // for JPEG.
         if (!fileExt.contains(extension.toLowerCase()))
         {
            fileName = FileHelper.removeExtension(fileName) + "." + getPreferredFileExtension();
         }
         return fileName;
      }

      /**
       * Gets {@link HtmlConstants.ImgContentType} based on its content type.
       */
      public static ImgContentType fromContentType(String contentType)
      {
         for (ImgContentType option : values())
         {
            // Case-insensitive; an unknown or null content type gives null.
            if (option.getContentType().equalsIgnoreCase(contentType))
            {
               return option;
            }
         }
         return null;
      }

      /**
       * Gets {@link HtmlConstants.ImgContentType} based on file extension of the file.
       */
      public static ImgContentType fromFileName(String fileName)
      {
         String extension = FileHelper.getExtension(fileName);
         return fromFileExtension(extension);
      }
      
      private static ImgContentType fromFileExtension(String extension)
      {
         // Extensions are stored in lower case, so the input is lower-cased first; an unknown
         // extension gives null.
         extension = extension.toLowerCase();
         for (ImgContentType option : values())
         {
            if (option.fileExt.contains(extension))
            {
               return option;
            }
         }
         return null;
      }

      /**
       * Checks if the extension belongs to one of the known image content types.
       */
      public static boolean isSupportedImageExtension(String extension)
      {
         if(fromFileExtension(extension) != null)
         {
            return true;
         }
         return false;
      }
   }

   public static boolean isHeading(Element e)
   {
      return isHeadingTag(e.getTagName());
   }

   public static boolean isHeadingTag(String tag)
   {
      // Only h1 to h6, in any letter case, count as headings.
      String t = tag.toLowerCase();
      if (!t.equals("h1") && !t.equals("h2") && !t.equals("h3") && !t.equals("h4") && !t.equals("h5") && !t.equals("h6"))
         return false;
      return true;
   }

}
