/*
 * Change event that also carries the array of elements affected by the change.
 */
package com.cydevia.core.util.event;

public class ElementChangeEvent  extends ChangeEvent implements IElementChangeEvent {

   private Object[] elements;

   public ElementChangeEvent(IChangeSource source, Object[] elements) {
      super(source);
      this.elements = elements;
   }

   /* (non-Javadoc)
    * @see com.cydevia.core.util.event.IElementChangeEvent#getElements()
    */
   @Override
   public Object[] getElements() {
      // Returns the array passed to the constructor itself, not a copy.
      return elements;
   }
}
