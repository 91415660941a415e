package com.cydevia.core.util.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Listeners registered under a type. Each change copies the list, so firing needs no lock.
 */
public class EventListenerList {

   private static final class Entry {
      final Object listener;
      final Class<?> type;

      Entry(Object listener, Class<?> type) {
         this.listener = listener;
         this.type = type;
      }
   }

   @NotNull
   private volatile List<Entry> entries = new ArrayList<>();

   public synchronized void add(@NotNull Object listener, @NotNull Class<?> type) {
      List<Entry> copy = new ArrayList<>(entries);
      copy.add(new Entry(listener, type));
      entries = copy;
   }

   /**
    * Removes the last registration of the listener under the type, if any.
    */
   public synchronized void remove(@NotNull Object listener, @NotNull Class<?> type) {
      List<Entry> copy = new ArrayList<>(entries);
      for (int i = copy.size() - 1; i >= 0; i--) {
         if (copy.get(i).listener == listener && copy.get(i).type == type) {
            copy.remove(i);
            entries = copy;
            return;
         }
      }
   }

   /**
    * The listeners registered under the type, in registration order, as an array of that type.
    */
   @NotNull
   public Object[] getListeners(@NotNull Class<?> type) {
      List<Object> result = new ArrayList<>();
      for (Entry entry : entries) {
         if (entry.type == type) {
            result.add(entry.listener);
         }
      }
      return result.toArray((Object[]) Array.newInstance(type, result.size()));
   }
}
