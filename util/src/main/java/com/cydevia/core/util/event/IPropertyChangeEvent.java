package com.cydevia.core.util.event;

/**
 * Describes one named property of a notifier changing from an old value to a new one. Either value
 * may be null.
 */
public interface IPropertyChangeEvent extends IEvent {

   /**
    * Returns the notifier of this bean property change event.
    *
    * @return the notifier
    */
   IPropertyChangeNotifier getSource();

   /**
    * Returns the changed property.
    *
    * @return property id
    */
   String getProperty();

   /**
    * Returns the old value of the property, or <code>null</code> if subclass does
    * not support or throws an exception.
    *
    * @return old property value, or <code>null</code>
    */
   Object getOldValue();

   /**
    * Returns the new value of the property, or <code>null</code> if subclass does
    * not support or throws an exception.
    *
    * @return new property value, or <code>null</code>
    */
   Object getNewValue();
}
