/*
 * Callback that receives property change events from a notifier.
 */
package com.cydevia.core.util.event;

public interface IPropertyChangeListener extends IEventListener {

   void propertyChange(IPropertyChangeEvent event);
}
