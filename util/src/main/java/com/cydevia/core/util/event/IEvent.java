package com.cydevia.core.util.event;

/**
 * Marker interface for events.
 */
public interface IEvent {
   // marker interface
}
