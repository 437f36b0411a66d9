/*
 * Shows a Swing toolbar that can host named exclusive sets: each set owns several sub-toolbars,
 * and at most one of them has its components shown inline at a time. addExclusiveSet registers a
 * set with a base insertion index and can show an initial choice. useChoiceForSet later swaps the
 * shown components, saving the outgoing sub-toolbar's state and restoring the incoming one through
 * the given ComponentManager. The three maps are keyed by set name and must stay in step; a set is
 * known once setCurrentChoices holds it, and an empty string there means no choice is shown. Mouse
 * releases on the toolbar and its buttons are forwarded to the enclosing ToolBarContainer.
 */
package fsl.gui;

import fsl.util.Logger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ToolBar extends JToolBar implements MenuAndToolBarFactory.Product, ExclusiveSetContainer
{
   /**
    * Shared by every ToolBar, and fetched through getRightClickListener by ToolBarButton and
    * ToolBarColorComboBox.
    */
   private static final MouseListener RIGHT_CLICK_LISTENER;
   static
   {
      //toolbar separators use the basic toolbar separator UI
      UIManager.put("ToolBarSeparatorUI", "javax.swing.plaf.basic.BasicToolBarSeparatorUI");
      //one shared listener forwards mouse releases to the enclosing ToolBarContainer
      RIGHT_CLICK_LISTENER = new MouseAdapter()
         {
            public void mouseReleased(MouseEvent event)
            {
               try
               {
                  Component cause = (Component)event.getSource();
                  // Climbs the parent chain from the clicked component; the first ToolBarContainer
                  // found receives the event.
                  while(cause != null && !(cause instanceof ToolBarContainer))
                  {
                     cause = cause.getParent();
                  }
                  // A component that is not inside any ToolBarContainer drops the release
                  // silently.
                  if (cause == null)
                  {
                     return;
                  }
                  // Coordinates are translated from the source's space into the container's, so
                  // the container sees the point relative to itself.
                  MouseEvent innerEvent = SwingUtilities.convertMouseEvent((Component)event.getSource(), event, cause);
                  cause.dispatchEvent(innerEvent);
               }
               catch (Exception exception){Logger.logBug("Bug during mouse release.", exception);}
            }
         };
   }
   public static MouseListener getRightClickListener(){return RIGHT_CLICK_LISTENER;}

   /**
    *    mappings of exclusive set name to the index this toolbar should display a set's subtoolbar at when exclusive
    */
   private HashMap<String,Integer> setIndices = new HashMap();

   /**
    *    the group this toolbar belongs to
    */
   private String group;

   /**
    *    mappings of exclusive set name to its sub toolbars
    */
   private HashMap<String,ExclusiveSubToolBar[]> setSubToolBars = new HashMap();

   /**
    *    mappings of exclusive set name to currently selected identifier
    */
   private HashMap<String,String> setCurrentChoices = new HashMap();

   public ToolBar(String name)
   {
      this(name, null);
   }
   /**
    * The group is only stored and returned by getGroup; the shared listener is attached so that
    * releases on the bar itself reach its container.
    */
   public ToolBar(String name, String group)
   {
      super(name);
      this.group = group;
      addMouseListener(RIGHT_CLICK_LISTENER);
   }
   public void printDiagnostics()
   {
      Logger.logVerbose("Size is " + getMinimumSize() + "/" + getPreferredSize() + ", contains:");
      for (int i = 0; i < getComponentCount(); i++)
      {
         Component component = getComponent(i);
         Logger.logVerbose("    " + component.getClass() + " aligned vertically as " + component.getAlignmentY());
      }
   }
   /**
    * This overloads add(JComponent) only, so components passed through other add overloads, such
    * as the indexed add used by useChoiceForSet, keep their own alignment.
    */
   public void add(JComponent component)
   {
      //separators are aligned flush left in the toolbar
      if (component instanceof JToolBar.Separator)
      {
         component.setAlignmentX(Component.LEFT_ALIGNMENT);
      }
      super.add(component);
   }
   /**
    * Builds the separator here so it can be left-aligned before insertion, matching separators
    * passed to add.
    */
   public void addSeparator()
   {
      JToolBar.Separator separator = new JToolBar.Separator();
      separator.setAlignmentX(Component.LEFT_ALIGNMENT);
      super.add(separator);
   }
   public void addSeparator(Dimension size)
   {
      JToolBar.Separator separator = new JToolBar.Separator(size);
      separator.setAlignmentX(Component.LEFT_ALIGNMENT);
      super.add(separator);
   }
   /**
    * Floatable toolbars get a fresh FloatingToolBarUI instead of the look and feel's toolbar UI;
    * non-floatable ones fall back to the standard UI lookup.
    */
   public void updateUI()
   {
      if (isFloatable())
      {
         setUI(new FloatingToolBarUI());
         //always invalidate so the layout gets recalculated
         invalidate();
      }
      else
      {
         super.updateUI();
      }
   }
   /**
    * Calling updateUI afterwards switches the UI to match the new floatable state right away.
    */
   public void setFloatable(boolean floatable)
   {
      super.setFloatable(floatable);
      updateUI();
   }
   public String getGroup(){return group;}
   /**
    * Returns false and adds nothing when the choices are not an ExclusiveSubToolBar array or the
    * set name is already registered; a null or empty initial identifier means no shown choice.
    */
   public boolean addExclusiveSet(String setName, ExclusiveSetChoice[] stuff, String initial)
   {
      // The check is on the array's runtime type, so an ExclusiveSetChoice[] holding only
      // subtoolbars is still rejected.
      if (!(stuff instanceof ExclusiveSubToolBar[]))
      {
         Logger.logBug("Error: choices must be subtoolbars.", null);
         return false;
      }
      ExclusiveSubToolBar[] newClasses = (ExclusiveSubToolBar[])stuff;

      if (setSubToolBars.get(setName) != null)
      {
         Logger.logBug("Error: duplicate set name \"" + setName + "\".", null);
         return false;
      }

      //if there are set choices already activated that come before this one, we need to calculate the
      //appropriate index
      int index = getComponentCount();
      // Subtracts the components of every set's shown choice, so the stored index is where this
      // set would sit if no choices were shown; for example, 5 components with one shown
      // 2-component choice give index 3.
      for (String name : setCurrentChoices.keySet())
      {
         ExclusiveSubToolBar[] toolbars = setSubToolBars.get(name);
         String choiceName = setCurrentChoices.get(name);
         if (!choiceName.equals(""))
         {
            for (int i = 0; i < toolbars.length; i++)
            {
               if (toolbars[i].getIdentifier().equals(choiceName))
               {
                  index -= toolbars[i].getComponents().length;
                  break;
               }
            }
         }
      }
      setIndices.put(setName, index);
      setSubToolBars.put(setName, newClasses);
      setCurrentChoices.put(setName, initial == null ? "" : initial);
      // The initial choice's components are appended at the end; an identifier that matches no
      // subtoolbar adds nothing but is still recorded as the current choice.
      if (initial != null && !initial.equals(""))
      {
         int i = 0;
         for ( ; i < newClasses.length; i++)
         {
            if (newClasses[i].getIdentifier().equals(initial))
            {
               break;
            }
         }
         if (i < newClasses.length)
         {
            JComponent[] homeless = newClasses[i].getComponents();
            for (int j = 0; j < homeless.length; j++)
            {
               add(homeless[j]);
            }
         }
      }
      return true;
   }
   public boolean hasSet(String setName)
   {
      return setCurrentChoices.get(setName) != null;
   }
   public String getChoiceForSet(String setName)
   {
      return setCurrentChoices.get(setName);
   }
   /**
    * Switches the shown choice of a set, with null or empty meaning none, and returns false
    * without changes for an unknown set or identifier; the manager is only passed on to the
    * subtoolbars' saveState and restoreState.
    */
   public boolean useChoiceForSet(String setName, String choiceName, ComponentManager manager)
   {
      String currChoiceName = setCurrentChoices.get(setName);
      if (currChoiceName == null)
      {
         Logger.logBug("Error: unknown set \"" + setName + "\".", null);
         return false;
      }
      if (choiceName == null)
      {
         choiceName = "";
      }
      int newChoice = -1;
      ExclusiveSubToolBar[] allToolBars = setSubToolBars.get(setName);
      if (!choiceName.equals(""))
      {
         int i = 0;
         for ( ; i < allToolBars.length; i++)
         {
            if (allToolBars[i].getIdentifier().equals(choiceName))
            {
               newChoice = i;
               break;
            }
         }
         // Reaching the end of the loop means no identifier matched.
         if (i == allToolBars.length)
         {
            Logger.logBug("Error: unknown choice \"" + choiceName + "\" for set \"" + setName + "\".", null);
            return false;
         }
      }
      // State is saved and restored only on a real change, so reselecting the current choice
      // leaves both subtoolbars' state untouched.
      if (!choiceName.equals(currChoiceName))
      {
         //remember the old choice's state
         if (!currChoiceName.equals(""))
         {
            int oldChoice = 0;
            for ( ; oldChoice < allToolBars.length; oldChoice++)
            {
               if (allToolBars[oldChoice].getIdentifier().equals(currChoiceName))
               {
                  break;
               }
            }
            if (oldChoice < allToolBars.length)
            {
               allToolBars[oldChoice].saveState(manager);
            }
         }
         //restore the new choice's stored state, if any
         if (newChoice != -1)
         {
            allToolBars[newChoice].restoreState(manager);
         }
      }
      if (choiceName.equals(""))
      {
         if (currChoiceName.equals(""))
         {
            //already at the "none" choice
            return true;
         }
         //remove existing old members from the toolbar
         int oldChoice = 0;
         for ( ; oldChoice < allToolBars.length; oldChoice++)
         {
            if (allToolBars[oldChoice].getIdentifier().equals(currChoiceName))
            {
               JComponent[] homeless = allToolBars[oldChoice].getComponents();
               for (int i = 0; i < homeless.length; i++)
               {
                  remove(homeless[i]);
               }
               break;
            }
         }
         setCurrentChoices.put(setName, "");
      }
      else
      {
         if (currChoiceName.equals(choiceName))
         {
            //already at the suggested choice, we're done
            return true;
         }

         int index;
         if (!currChoiceName.equals(""))
         {
            //lets find the old choice's current index so we can replace it with the new choice
            ExclusiveSubToolBar oldChoice = null;
            for (int i = 0; i < allToolBars.length; i++)
            {
               if (allToolBars[i].getIdentifier().equals(currChoiceName))
               {
                  oldChoice = allToolBars[i];
                  break;
               }
            }
            // The old choice's first component marks where the replacement goes; its position is
            // found before removal so that the new members take the same slot.
            Component[] all = getComponents();
            JComponent[] old = oldChoice.getComponents();
            for (index = 0; index < all.length && all[index] != old[0]; index++){}
            for (int i = 0; i < old.length; i++)
            {
               remove(old[i]);
            }
         }
         else
         {
            //lets figure out this sets index, with regard to the current state of all modified sets
            index = setIndices.get(setName);
            int baseIndex = index;
            // Adds the component counts of shown choices in sets whose base index lies below this
            // one; for example, base 3 with an earlier set showing 2 components gives index 5.
            for (String otherName : setIndices.keySet())
            {
               int otherIndex = setIndices.get(otherName);
               if (otherIndex < baseIndex)
               {
                  String otherChoiceName = setCurrentChoices.get(otherName);
                  if (!otherChoiceName.equals(""))
                  {
                     ExclusiveSubToolBar[] choices = setSubToolBars.get(otherName);
                     int i = 0;
                     for ( ; i < choices.length; i++)
                     {
                        if (choices[i].getIdentifier().equals(setCurrentChoices.get(otherName)))
                        {
                           index += choices[i].getComponents().length;
                           break;
                        }
                     }
                  }
               }
            }
         }

         //add new choice members
         JComponent[] newMembers = allToolBars[newChoice].getComponents();
         // Inserting in reverse at one index keeps the members' order: C, then B, then A at index
         // 2 leave A, B, C at positions 2 to 4. An index at or past the end is sent as -1, which
         // appends.
         for (int j = newMembers.length - 1; j >= 0; j--)
         {
            add(newMembers[j], index >= getComponentCount() ? -1 : index);
         }
         setCurrentChoices.put(setName, choiceName);
      }
      if (isFloatable())
      {
         //let the containing toolbar container relayout for the changed size
         ToolBarContainer.toolBarSizeHasChanged(this);
      }
      return true;
   }
}
