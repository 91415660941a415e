package com.cydevia.core.util.event;

public abstract class AbstractChangeSource implements IChangeSource {

   protected AbstractChangeSource() {
   }

   /**
    * The list of change listeners
    */
   protected final EventListenerList listenerList = new EventListenerList();

   @Override
   public void addChangeListener(IChangeListener listener) {
      listenerList.add(listener, IChangeListener.class);
   }

   @Override
   public void removeChangeListener(IChangeListener listener) {
      listenerList.remove(listener, IChangeListener.class);
   }
   
   /**
    * Event for use with #fireChange when you don't have any information to add with the event.
    */
   private final IChangeEvent defaultEvent = new ChangeEvent(this); 
   
   /**
    * Calls change on every registered listener with the shared defaultEvent, which carries only
    * this source. Does nothing when no listener is registered.
    */
   protected void  fireChange() {
      IChangeListener[] listeners = (IChangeListener[]) listenerList.getListeners(IChangeListener.class);
      for (IChangeListener listener : listeners) {
         listener.change(defaultEvent);
      }
   }
}
