/*
 * Checks listener handling in AbstractChangeSource through a small subclass that exposes
 * fireChange: a change fired before any listener is registered reaches nobody, registered
 * listeners are called in registration order with the source as the event origin, and a removed
 * listener is no longer called.
 */
package com.cydevia.core.util.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChangeSourceTest {

   private static class Source extends AbstractChangeSource {
      void changed() {
         fireChange();
      }
   }

   @Test
   public void listenersAreNotifiedUntilRemoved() {
      Source source = new Source();
      final List<String> calls = new ArrayList<>();
      IChangeListener first = new IChangeListener() {
         @Override
         public void change(IChangeEvent event) {
            assertSame(source, event.getChangeSource());
            calls.add("first");
         }
      };
      IChangeListener second = event -> calls.add("second");
      // Fired before any listener is registered, so it adds nothing to calls.
      source.changed();
      source.addChangeListener(first);
      source.addChangeListener(second);
      source.changed();
      source.removeChangeListener(first);
      source.changed();
      assertEquals("[first, second, second]", calls.toString());
      // Reads the listener list directly: adding change listeners puts no entries under
      // IPropertyChangeListener.
      assertEquals(0, source.listenerList.getListeners(IPropertyChangeListener.class).length);
   }
}
