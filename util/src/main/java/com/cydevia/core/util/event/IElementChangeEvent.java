/*
 * Change event that also exposes the elements the change affected.
 */
package com.cydevia.core.util.event;

public interface IElementChangeEvent extends IChangeEvent {

   Object[] getElements();

}
