package com.cydevia.core.util.xml;

/**
 * <code>HTMLSize</code> encapsulates size value and unit. Units are prepresented using enumeration {@link Unit}.
 */
public class HTMLSize
{

   /**
    * Size value, never <code>null</code>.
    */
   private Number size;

   /**
    * Size unit, never <code>null</code>.
    */
   private Unit unit;

   /**
    * Creates an instance of <code>HTMLSize</code>.
    */
   private HTMLSize(Number size, Unit unit)
   {
      this.size = size;
      this.unit = unit;
   }

   /**
    * Gets size value. Never returns <code>null</code>.
    */
   public Number getSize()
   {
      return size;
   }

   /**
    * Checks if this size can be converted to some other unit.
    * 
    * @param newUnit the other unit to be checked
    */
   public boolean canConvertTo(Unit newUnit)
   {
      // Only PX and PT convert into each other; any conversion from or to PERCENT reports false.
      if ((unit == Unit.PX || unit == Unit.PT) && (newUnit == Unit.PX || newUnit == Unit.PT))
         return true;
      return false;
   }

   /**
    * Converts this size to some other unit. Throws an <code>IllegalArgumentException</code> if
    * {@link #canConvertTo(com.cydevia.core.util.xml.HTMLSize.Unit)} returns <code>false</code>.
    * 
    * @param newUnit the other unit
    */
   public HTMLSize convertTo(Unit newUnit)
   {
      // The same unit returns this instance unchanged, including PERCENT to PERCENT.
      if (unit == newUnit)
         return this;
      if (unit == Unit.PX && newUnit == Unit.PT)
         return new HTMLSize(px2pt(size), Unit.PT);
      else if (unit == Unit.PT && newUnit == Unit.PX)
         return new HTMLSize(pt2px(size), Unit.PX);
      throw new IllegalArgumentException(String.format("Conversion %s->%s is not supported", unit.getId(), newUnit.getId()));
   }

   /**
    * Gets pixel value of this size. Points are converted to pixels; other units are not supported.
    */
   public int getPixels()
   {
      // Throws IllegalArgumentException for PERCENT; 12pt gives 16.0px, rounded to 16.
      return (int) Math.round(convertTo(Unit.PX).getSize().doubleValue());
   }

   /**
    * Percentages resolve against the parent's pixel value, e.g. 50% of 200px gives 100; other
    * units ignore the parent.
    */
   public int getPixels(HTMLSize parentSize)
   {
      if (this.unit == Unit.PERCENT)
      {
         return (int) Math.round(size.doubleValue() / 100 * parentSize.getPixels());
      }
      else
      {
         return getPixels();
      }
   }

   /**
    * Creates a new instance of <code>HTMLSize</code> from pixels.
    */
   public static HTMLSize fromPixels(int pixel)
   {
      return new HTMLSize(pixel, Unit.PX);
   }

   public static HTMLSize fromPercent(int percent)
   {
      return new HTMLSize(percent, Unit.PERCENT);
   }

   /**
    * Creates a new instance of <code>HTMLSize</code> from string representation.
    * 
    * @param sizeStr the size string representation in form <code>
    * "size unit"</code>
    */
   public static HTMLSize fromString(String sizeStr)
   {
      if (sizeStr != null)
      {
         sizeStr = sizeStr.trim();
         // Units are tried in declaration order and the first whose id ends the string wins.
         for (Unit unit : Unit.values())
         {
            if (sizeStr.endsWith(unit.getId()))
            {
               String numStr = sizeStr.substring(0, sizeStr.length() - unit.getId().length()).trim();
               Number num = null;
               switch (unit)
               {
                  case PX:
                  case PERCENT:
                     // Pixels and percentages must be whole numbers; "12.5px" yields null rather
                     // than falling back to another unit.
                     num = asInteger(numStr);
                     break;
                  case PT:
                     num = asDouble(numStr);
                     break;
               }
               return num != null ? new HTMLSize(num, unit) : null;
            }
         }
         // Without a unit suffix, a bare integer such as "12" is read as pixels.
         Integer num = asInteger(sizeStr);
         if (num != null)
            return new HTMLSize(num, Unit.PX);
      }
      // Null input and unrecognized text both yield null.
      return null;
   }

   /**
    * Tries to parse an integer value from string.
    */
   private static Integer asInteger(String s)
   {
      try
      {
         return Integer.valueOf(s);
      }
      catch (NumberFormatException e)
      {
         return null;
      }
   }

   /**
    * Tries to parse a double value from string.
    */
   private static Double asDouble(String s)
   {
      try
      {
         return Double.valueOf(s);
      }
      catch (NumberFormatException e)
      {
         return null;
      }
   }

   /**
    * Converts points to pixels.
    */
   private static Number pt2px(Number pt)
   {
      // 0.75 points per pixel: 12pt / 0.75 = 16.0px, and 16px * 0.75 = 12.0pt.
      return pt.doubleValue() / 0.75;
   }

   /**
    * Converts pixels to points.
    */
   private static Number px2pt(Number px)
   {
      return px.doubleValue() * 0.75;
   }

   /**
    * Returns string representation of size.
    */
   public String asString()
   {
      // No separator between value and unit, e.g. "12px" or "12.5pt".
      return size + unit.getId();
   }

   // overrides

   /**
    * Computes hash code which is consistent with the {@link #equals(Object)}.
    */
   @Override
   public int hashCode()
   {
      return 2 * size.hashCode() + unit.hashCode();
   }

   /**
    * Two sizes are considered equal if they have same unit and equal size values.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof HTMLSize))
         return false;
      HTMLSize o = (HTMLSize) obj;
      // Integer 12 and Double 12.0 are not equal, so 12px from fromPixels differs from a converted
      // 12.0px.
      if (o.unit == unit && o.size.equals(size)) // NOPMD - compare Numbers with .equals() is OK
         return true;
      return false;
   }

   /**
    * <pre>
    * HTMLSize[12.5pt]
    * HTMLSize[12px]
    * HTMLSize[100%]
    * </pre>
    * <p>
    * Warning: string value may change in the future.
    */
   @Override
   public String toString()
   {
      return String.format("HTMLSize[%s%s]", size, unit.getId());
   }

   /**
    * Size unit.
    */
   public enum Unit
   {
      /* Pixels, one pixel equals 3/4 PT. */
      PX("px"), /* Points. */
      PT("pt"), /* Percentage of a parent size. */
      PERCENT("%");

      private String id;

      private Unit(String id)
      {
         this.id = id;
      }

      /**
       * Returns ID of the unit to be used in string representation of size. Never returns <code>null</code>.
       */
      public String getId()
      {
         return id;
      }
   }
}
