/*
 * Callback that receives a change event when a source changes.
 */
package com.cydevia.core.util.event;

public interface IChangeListener extends IEventListener {

   void change(IChangeEvent event);
}
