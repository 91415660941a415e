package com.cydevia.core.util.xml;

/**
 * <code>HTMLRectangle</code> wraps width and height of an object.
 */
public class HTMLRectangle
{

   /**
    * The object's width. Must not be <code>null</code>.
    */
   private HTMLSize width;

   /**
    * The object's height. Must not be <code>null</code>.
    */
   private HTMLSize height;

   /**
    * Creates a new <code>HTMLRectangle</code> object.
    */
   public HTMLRectangle(HTMLSize width, HTMLSize height)
   {
      // Both sizes are rejected when null, so the getters, equals and hashCode never need null
      // checks.
      if (width == null)
         throw new IllegalArgumentException("width is null");
      if (height == null)
         throw new IllegalArgumentException("height is null");
      this.width = width;
      this.height = height;
   }

   /**
    * Gets the width. Never returns <code>null</code>.
    */
   public HTMLSize getWidth()
   {
      return width;
   }

   /**
    * Gets the height. Never returns <code>null</code>.
    */
   public HTMLSize getHeight()
   {
      return height;
   }

   // overrides

   @Override
   public int hashCode()
   {
      // Equal rectangles have equal sizes and so equal size hashes, which keeps the hash
      // consistent with equals, percentages included.
      return 2 * width.hashCode() + height.hashCode();
   }

   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof HTMLRectangle))
         return false;
      HTMLRectangle r = (HTMLRectangle) obj;
      if (r.width.equals(width) && r.height.equals(height))
         return true;
      return false;
   }

   /**
    * Returns string representation suitable for debugging only.
    */
   @Override
   public String toString()
   {
      return String.format("HTMLRectangle[w:%s,h:%s]", width, height);
   }
}
