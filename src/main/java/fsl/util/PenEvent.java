/*
 * Defines a MouseEvent subtype that adds no fields or behaviour of its own, so it can be told
 * apart from ordinary mouse events.
 */
package fsl.util;

import java.awt.Component;
import java.awt.event.MouseEvent;

public class PenEvent extends MouseEvent {

   public PenEvent(Component source,
            int id,
            long when,
            int modifiers,
            int x,
            int y,
            int clickCount,
            boolean popupTrigger,
            int button) {
      // Forwards all nine arguments unchanged, in MouseEvent's own order with button last, so
      // validation and state come from MouseEvent.
      super(source, id, when, modifiers, x, y, clickCount, popupTrigger, button);
   }
}
