/*
 * Carries only the change source it was created with, and returns it unchanged.
 */
package com.cydevia.core.util.event;

public class ChangeEvent implements IChangeEvent {

   private final IChangeSource source;

   public ChangeEvent(IChangeSource source) {
      this.source = source;
   }

   @Override
   public IChangeSource getChangeSource() {
      return source;
   }
}
