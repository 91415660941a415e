package com.cydevia.core.util.event;

/**
 * Marker interface for event listeners.
 */
public interface IEventListener {
   // marker interface
}
