package fsl.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JRootPane;

/**
 * A root pane whose default button follows the focus: each DefaultButtonChanger under the content
 * pane may propose one for the new focus owner.
 */
public class DynamicDefaultButtonRootPane extends JRootPane
{
   /**
    * Whether or not the default button will be allowed to change dynamically,
    * depending on the component that has the focus.
    */
   protected boolean dynamic = false;
   
   /**
    * The default button used when no DefaultButtonChanger proposes one.
    */
   protected JButton baseDefaultButton = null;

   /**
    * List of components in this GUI which are traced and can trigger a change in the default button.
    */
   protected ArrayList<DefaultButtonChanger> dbcList = null;
   
   /**
    * Listener registered with the focus manager while this root pane is displayable.
    */
   private PropertyChangeListener focusListener = null;

   public DynamicDefaultButtonRootPane()
   {
      focusListener =
         new PropertyChangeListener()
         {
         /**
          * Lets the changers pick the default button whenever the focus owner changes.
          */
         public void propertyChange(PropertyChangeEvent e)
         {
            if ("focusOwner".equals(e.getPropertyName()))
            { 
               // The new focus owner can be null when no component holds the focus; it is passed
               // on as is.
               allowDefaultButtonToBeChanged((Component)e.getNewValue());
            }
         }
      };
   }

   public void addNotify()
   {
      super.addNotify();
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(focusListener);
   }

   /**
    * The focus manager is global, so the listener must be removed here, or it keeps calling this
    * pane after the pane is taken down.
    */
   public void removeNotify()
   {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(focusListener);
      super.removeNotify();
   }
   
   public void setDefaultButtonDynamic(boolean dynamic2)
   {
      if (dynamic == dynamic2)
         return;

      dynamic = dynamic2; 
      // Disabling drops the list, which stops the focus handling and makes the next enable capture
      // a fresh base button.
      if (dynamic)
         compileChangerList();
      else
         dbcList = null;
   }
   
   /**
    * Recompiles the changer list each time the layout is redone.
    */
   public void doLayout()
   {
      // Components may have been added or removed, so the changer list is rebuilt after each
      // layout.
      super.doLayout();
      if (dynamic)
         compileChangerList();
   }
   
   protected void compileChangerList()
   {
      // The base button is captured only on the first compile after enabling; otherwise a later
      // compile would take a dynamically chosen button as the base.
      if (dbcList == null)
         baseDefaultButton = getDefaultButton();
      dbcList = new ArrayList<DefaultButtonChanger>();
      
      // Breadth-first walk from the content pane; the resulting list order decides which changer
      // wins.
      ArrayList<Component> todo = new ArrayList<Component>();
      todo.add(getContentPane());
      while(todo.size() > 0)
      {
         Component component = todo.remove(0);
         
         if (component instanceof DefaultButtonChanger)
           dbcList.add((DefaultButtonChanger)component);

         if (component instanceof Container)
         {
            Component[] children = ((Container) component).getComponents();
            if (children != null)
            {
               for (int i = 0; i < children.length; i++)
               {
                  todo.add(children[i]);
               }
            }
         }
      }
      
      // update the default button for the component that currently has the focus
      Container container = getTopLevelAncestor();
      if ((container != null) && (container instanceof Window))
      { 
        allowDefaultButtonToBeChanged(((Window)container).getMostRecentFocusOwner());
      }
   }
   
   protected void allowDefaultButtonToBeChanged(Component c)
   {
      if (dbcList == null)
         return;
      
      JButton newDef = null;
      // The first changer that proposes a button wins; when none does, the base button is
      // restored.
      for (int x = 0; x < dbcList.size(); x++)
      {
         newDef = dbcList.get(x).getPreferredDefaultButton(c);
         if (newDef != null)
            break;
      }
      setDefaultButton((newDef == null) ? baseDefaultButton : newDef);
   }
}
