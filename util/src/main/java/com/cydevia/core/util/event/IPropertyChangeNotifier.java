/*
 * Lets property change listeners register for and unregister from its events.
 */
package com.cydevia.core.util.event;

public interface IPropertyChangeNotifier {

   void addPropertyChangeListener(IPropertyChangeListener listener);

   void removePropertyChangeListener(IPropertyChangeListener listener);
}
