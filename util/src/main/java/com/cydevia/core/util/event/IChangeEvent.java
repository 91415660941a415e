/*
 * Event that reports which change source produced it.
 */
package com.cydevia.core.util.event;

public interface IChangeEvent extends IEvent {

   IChangeSource getChangeSource();
}
