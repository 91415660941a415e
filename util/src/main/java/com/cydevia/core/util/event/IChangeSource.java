/*
 * Lets change listeners register for and unregister from its events.
 */
package com.cydevia.core.util.event;

public interface IChangeSource {

   void addChangeListener(IChangeListener listener);

   void removeChangeListener(IChangeListener listener);
}
