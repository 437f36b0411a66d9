package fsl.gui;

import fsl.util.DrawingColorInfo;
import fsl.util.Logger;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// This class manages GUI components and wraps them in registered event handlers so that other software
// components do not need to worry about the layout of the GUI or how its components work.  Each
// component is registered with a string identifier, which is used for referencing the component in
// subsequent calls, and events from the component are passed on to the input handler.
//
// GUI components can be registered as command buttons, toggle buttons, choice components, dynamic
// choice components, and basic components.
//
// Command buttons invoke one or more commands on the input handler.  Toggles pass a selected or
// deselected state.  Choice components pass the selected option (the choice).
//
// Dynamic choice components differ from choice components in that the supported choices are set at
// run time through setDynamicChoiceOptions.
//
// Along with these components, a label can be registered as the "background processing" indicator;
// its icon shows whether any background tasks are counted as ongoing.
//
// Separately from this, "exclusive set" containers can be registered with an identifier; the choice
// for the set is read from and passed to these containers.
public class ComponentManager {

  // These special command values allow a command component to set a toggle or a choice.  A SETTOGGLE
  // command is followed by the toggle identifier and the state ("true", in any case, or "1" for
  // selected; anything else for deselected).  A SETCHOICE command is followed by the choice identifier
  // and the choice.
  public static final String SET_TOGGLE = "SETTOGGLE";
  public static final String SET_CHOICE = "SETCHOICE";

  // These constants specify the behavior of a component in the component database.
  public static final int NONE = 0;
  public static final int COMMAND = 1;
  public static final int TOGGLE = 2;
  public static final int CHOICE = 3;

  private HashMap<JComponent,String[]> identifiers;
  private HashMap<String,Integer> types;
  private HashMap<String,HashSet<JComponent>> components;
  private HashMap<JComponent,Object> parameters;
  private HashMap<String,ArrayList<String>> choiceOptions;
  private HashMap<String,HashSet<DynamicChoice>> dynamicChoiceComponents;
  private HashMap<String,String[]> dynamicChoiceOptions;
  private HashMap<String,HashSet<ExclusiveSetContainer>> exclusiveSetContainers;
  private InputHandler inputHandler;

  private ActionListener genericActionListener;
  private ItemListener genericItemListener;
  private ChangeListener genericChangeListener;

  private boolean eventBeingProcessed;

  private ImageIcon readyIcon;
  private ImageIcon busyIcon;
  private JLabel backgroundProcessingLabel;
  private int backgroundTasksCounter;

  public ComponentManager(InputHandler inputHandler) {
    this.eventBeingProcessed = false;
    this.readyIcon = null;
    this.busyIcon = null;
    this.backgroundProcessingLabel = null;
    this.backgroundTasksCounter = 0;

    this.inputHandler = inputHandler;
    identifiers = new HashMap<JComponent,String[]>();
    types = new HashMap<String,Integer>();
    components = new HashMap<String,HashSet<JComponent>>();
    parameters = new HashMap<JComponent,Object>();
    choiceOptions = new HashMap<String,ArrayList<String>>();
    dynamicChoiceComponents = new HashMap<String,HashSet<DynamicChoice>>();
    dynamicChoiceOptions = new HashMap<String,String[]>();
    exclusiveSetContainers = new HashMap<String,HashSet<ExclusiveSetContainer>>();

    genericActionListener = new ActionListener() {
      //not thread-safe
      public void actionPerformed(final ActionEvent e) {
        if (eventBeingProcessed)
          return;

        Object obj = e.getSource();

        if (!(obj instanceof JComponent)) {
          Logger.logBug("Cannot handle event from non-JComponent source; type is " +
                              obj.getClass().getName() + ".", null);
          return;
        }
        eventBeingProcessed = true;

        JComponent source = null;
        Object parameter = null;
        String[] commands;

        synchronized (identifiers) {
          source = (JComponent)obj;
          commands = identifiers.get(source);
          parameter = getParameter(source);
        }

        if (source instanceof JToggleButton || source instanceof JRadioButtonMenuItem) {
          String value = e.getActionCommand();
          setChoice(commands[0], value);
          try { inputHandler.handleChoiceEvent(commands[0], value, parameter); }
          catch (Exception ex2) { Logger.logBug("Bug during handling of choice event.", ex2); };
        }
        else if (source instanceof JButton || source instanceof JMenuItem) {
          if (commands.length > 1)
            try { inputHandler.multipleCommandsStarting(); }
            catch (Exception ex2) { Logger.logBug("Bug during multiple commands starting.", ex2); };

          for (int i = 0; i < commands.length; i++) {
            if (commands[i].equals(ComponentManager.SET_TOGGLE)) {
              if (i + 2 >= commands.length) {
                Logger.logBug("SETTOGGLE command does not include the identifier and state as required.", null);
                continue;
              }
              boolean selected = (commands[i+2].toLowerCase().equals("true") || commands[i+2].equals("1"));

              if (selected != getToggle(commands[i+1])) {
                setToggle(commands[i+1], selected);
                try { inputHandler.handleToggleEvent(commands[i+1], selected, parameter); }
                catch (Exception ex2) { Logger.logBug("Bug during toggle event.", ex2); };
              }
              i += 2;
            }
            else if (commands[i].equals(ComponentManager.SET_CHOICE)) {
              if (i + 2 >= commands.length) {
                Logger.logBug("SETCHOICE command does not include the identifier and choice as required.", null);
                continue;
              }
              String value = commands[i+2];

              if (!value.equals(getChoice(commands[i+1]))) {
                setChoice(commands[i+1], value);
                try { inputHandler.handleChoiceEvent(commands[i+1], value, parameter); }
                catch (Exception ex2) { Logger.logBug("Bug during choice event.", ex2); };
              }
              i += 2;
            }
            else {
              try { inputHandler.handleCommandEvent(commands[i], parameter); }
              catch (Exception ex2) { Logger.logBug("Bug during command event.", ex2); };
            }
          }

          if (commands.length > 1)
            try { inputHandler.multipleCommandsFinished(); }
            catch (Exception ex2) { Logger.logBug("Bug during multiple commands finishing.", ex2); };
        }
        else
          Logger.logBug("Cannot handle event from component of type " + source.getClass().getName() + ".", null);

        eventBeingProcessed = false;
      }
    };

    genericItemListener = new ItemListener() {
      //not thread-safe
      public void itemStateChanged(final ItemEvent e) {
        if (eventBeingProcessed)
          return;

        Object obj = e.getSource();

        if (!(obj instanceof JComponent)) {
          Logger.logBug("Cannot handle event from non-JComponent source; type is " +
                              obj.getClass().getName() + ".", null);
          return;
        }
        eventBeingProcessed = true;

        JComponent source = null;
        Object parameter = null;
        String[] commands;

        synchronized (identifiers) {
          source = (JComponent)obj;
          commands = identifiers.get(source);
          parameter = getParameter(source);
        }

        if (source instanceof JToggleButton || source instanceof JCheckBoxMenuItem) {
          boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
          setToggle(commands[0], selected);
          try { inputHandler.handleToggleEvent(commands[0], selected, parameter); }
          catch (Exception ex2) { Logger.logBug("Bug during toggle event.", ex2); };
        }
        else if (source instanceof ColorComboBox) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            String value = DrawingColorInfo.getStringFromColor((Color)e.getItem());
            setChoice(commands[0], value);
            try { inputHandler.handleChoiceEvent(commands[0], value, parameter); }
            catch (Exception ex2) { Logger.logBug("Bug during choice event.", ex2); };
          }
        }
        else if (source instanceof JComboBox) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            Object item = e.getItem();
            String value = null;

            if (item instanceof String)
              value = (String)item;
            else
              value = ((MappedComboBoxItem)item).getValue();

            setChoice(commands[0], value);
            try { inputHandler.handleChoiceEvent(commands[0], value, parameter); }
            catch (Exception ex2) { Logger.logBug("Bug during choice event.", ex2); };
          }
        }
        else
          Logger.logBug("Cannot handle event from component of type " + source.getClass().getName() + ".", null);

        eventBeingProcessed = false;
      }
    };

    genericChangeListener = new ChangeListener() {
      //not thread-safe
      public void stateChanged(ChangeEvent e) {
        if (eventBeingProcessed)
          return;

        Object obj = e.getSource();

        if (!(obj instanceof JComponent)) {
          Logger.logBug("Cannot handle event from non-JComponent source; type is " +
                              obj.getClass().getName() + ".", null);
          return;
        }
        // Only the final value of a slider drag is passed on.
        if (obj instanceof JSlider && ((JSlider)obj).getValueIsAdjusting())
          return;

        eventBeingProcessed = true;

        JComponent source = null;
        Object parameter = null;
        String[] commands;

        synchronized (identifiers) {
          source = (JComponent)obj;
          commands = identifiers.get(source);
          parameter = getParameter(source);
        }

        if (source instanceof JSlider) {
          String value = Integer.toString(((JSlider)source).getValue());
          setChoice(commands[0], value);
          try { inputHandler.handleChoiceEvent(commands[0], value, parameter); }
          catch (Exception ex2) { Logger.logBug("Bug during choice event.", ex2); };
        }
        else
          Logger.logBug("Cannot handle event from component of type " + source.getClass().getName() + ".", null);

        eventBeingProcessed = false;
      }
    };
  }

  // Used to specify the background processing label and the icons it shows when no background
  // processing is ongoing and when some is.
  public void registerBackgroundProcessingLabel(ImageIcon readyIcon, ImageIcon busyIcon, JLabel backgroundProcessingLabel) {
    this.readyIcon = readyIcon;
    this.busyIcon = busyIcon;
    this.backgroundProcessingLabel = backgroundProcessingLabel;
  }

  // Used to associate a button or menu item with a single command, which is passed to the input
  // handler together with the given parameter.
  public void registerCommandComponent(final AbstractButton comp, String command, Object parameter) {
    if (!(comp instanceof JButton) && !(comp instanceof JMenuItem)) {
      Logger.logBug("Component is of incorrect type " + comp.getClass().getName() + ".", null);
      return;
    }

    synchronized (identifiers) {
      types.put(command, ComponentManager.COMMAND);

      recordComponentAssociations(comp, new String[] {command}, parameter);
    }

    comp.addActionListener(genericActionListener);
  }

  // Used to unregister a command associated with a button.
  public void unregisterCommandComponent(final AbstractButton comp, String command) {
    if (!(comp instanceof JButton) && !(comp instanceof JMenuItem)) {
      Logger.logBug("Component is of incorrect type " + comp.getClass().getName() + ".", null);
      return;
    }

    synchronized (identifiers) {
      types.remove(command);

      deleteComponentAssociations(comp, new String[] {command});
    }

    comp.removeActionListener(genericActionListener);
  }

  // Used to associate a button or menu item with several commands that are invoked in order without
  // parameters.  The commands may include SETTOGGLE and SETCHOICE entries.
  public void registerCommandsComponent(final AbstractButton comp, String[] commands) {
    if (!(comp instanceof JButton) && !(comp instanceof JMenuItem)) {
      Logger.logBug("Component is of incorrect type " + comp.getClass().getName() + ".", null);
      return;
    }

    synchronized (identifiers) {
      // Note that for generality, associations with the same command for multiple components are
      // permitted.

      for (int i = 0; i < commands.length; i++)
        types.put(commands[i], ComponentManager.COMMAND);

      recordComponentAssociations(comp, commands, null);
    }

    comp.addActionListener(genericActionListener);
  }

  // Used to unregister a set of commands associated with a button.  This must exactly match
  // what was used in the registration method.
  public void unregisterCommandsComponent(final AbstractButton comp, String[] commands) {
    if (!(comp instanceof JButton) && !(comp instanceof JMenuItem)) {
      Logger.logBug("Component is of incorrect type " + comp.getClass().getName() + ".", null);
      return;
    }

    synchronized (identifiers) {
      for (int i = 0; i < commands.length; i++)
        types.remove(commands[i]);

      deleteComponentAssociations(comp, commands);
    }

    comp.removeActionListener(genericActionListener);
  }

  // Used to associate a toggle button or check box menu item with a single toggle that is passed a
  // boolean state (true for selected and false for deselected).
  public void registerToggleComponent(final AbstractButton comp, String command, Object parameter) {
    if (!(comp instanceof JToggleButton) && !(comp instanceof JCheckBoxMenuItem)) {
      Logger.logBug("Component is of incorrect type " + comp.getClass().getName() + ".", null);
      return;
    }

    synchronized (identifiers) {
      types.put(command, ComponentManager.TOGGLE);

      recordComponentAssociations(comp, new String[] {command}, parameter);
    }

    comp.addItemListener(genericItemListener);
  }

  // Used to unregister a toggle button from the input handling.
  public void unregisterToggleComponent(final AbstractButton comp, String command) {
    if (!(comp instanceof JToggleButton) && !(comp instanceof JCheckBoxMenuItem)) {
      Logger.logBug("Component is of incorrect type " + comp.getClass().getName() + ".", null);
      return;
    }

    synchronized (identifiers) {
      types.remove(command);

      deleteComponentAssociations(comp, new String[] {command});
    }

    comp.removeItemListener(genericItemListener);
  }

  // Used to associate a toggle button, radio button menu item, combo box or slider with a choice.
  // The options the component offers are added to the choice options of the identifier:  the items
  // of a combo box, every integer in the range of a slider, or the action command of a button.
  // Several components may be registered for the same choice.
  public void registerChoiceComponent(final JComponent comp, String command, Object parameter) {
    if (!(comp instanceof JToggleButton) && !(comp instanceof JRadioButtonMenuItem) &&
        !(comp instanceof JComboBox) && !(comp instanceof JSlider)) {
      Logger.logBug("Component is of incorrect type " + comp.getClass().getName() + ".", null);
      return;
    }

    synchronized (identifiers) {
      types.put(command, ComponentManager.CHOICE);
      ArrayList<String> options = choiceOptions.get(command);
      if (options == null) {
        options = new ArrayList<String>();
        choiceOptions.put(command, options);
      }

      if (comp instanceof JComboBox) {
        JComboBox box = (JComboBox)comp;
        for (int i = 0; i < box.getItemCount(); i++) {
          String str = null;
          if (box instanceof ColorComboBox)
            str = DrawingColorInfo.getStringFromColor((Color)(box.getItemAt(i)));
          else if (box.getItemAt(i) instanceof MappedComboBoxItem)
            str = ((MappedComboBoxItem)box.getItemAt(i)).getValue();
          else
            str = (String)box.getItemAt(i);
          if (!options.contains(str))
            options.add(str);
        }
      }
      else if (comp instanceof JSlider) {
        JSlider slider = (JSlider)comp;
        for (int i = slider.getMinimum(); i <= slider.getMaximum(); i++) {
          String str = Integer.toString(i);
          if (!options.contains(str))
            options.add(str);
        }
      }
      else {
        String actionCommand = ((AbstractButton)comp).getActionCommand();
        if (!options.contains(actionCommand))
          options.add(actionCommand);
      }

      recordComponentAssociations(comp, new String[] {command}, parameter);
    }

    if (comp instanceof JComboBox)
      ((JComboBox)comp).addItemListener(genericItemListener);
    else if (comp instanceof JSlider)
      ((JSlider)comp).addChangeListener(genericChangeListener);
    else
      ((AbstractButton)comp).addActionListener(genericActionListener);
  }

  // Used to unregister a choice component.  The choice options recorded for the identifier are kept.
  public void unregisterChoiceComponent(final JComponent comp, String choice) {
    if (!(comp instanceof JToggleButton) && !(comp instanceof JRadioButtonMenuItem) &&
        !(comp instanceof JComboBox) && !(comp instanceof JSlider)) {
      Logger.logBug("Component is of incorrect type " + comp.getClass().getName() + ".", null);
      return;
    }

    synchronized (identifiers) {
      types.remove(choice);

      deleteComponentAssociations(comp, new String[] {choice});
    }

    if (comp instanceof JComboBox)
      ((JComboBox)comp).removeItemListener(genericItemListener);
    else if (comp instanceof JSlider)
      ((JSlider)comp).removeChangeListener(genericChangeListener);
    else
      ((AbstractButton)comp).removeActionListener(genericActionListener);
  }

  // Used to associate a dynamic choice component with a given identifier.  Unlike choice components,
  // the possible choices are not taken from the component but are given when the dynamic choice
  // options are set.
  public void registerDynamicChoiceComponent(final JComponent comp, String command) {
    if (!(comp instanceof DynamicChoice)) {
      Logger.logBug("Component is of incorrect type " + comp.getClass().getName() + ".", null);
      return;
    }

    synchronized (identifiers) {
      recordComponentAssociations(comp, new String[] {command}, null);

      if (comp instanceof DynamicChoiceComboBox) {
        types.put(command, ComponentManager.CHOICE);
        ((JComboBox)comp).addItemListener(genericItemListener);
      }

      HashSet<DynamicChoice> choiceComponents = dynamicChoiceComponents.get(command);
      if (choiceComponents == null) {
        choiceComponents = new HashSet<DynamicChoice>();
        dynamicChoiceOptions.put(command, new String[0]);
      }

      choiceComponents.add((DynamicChoice)comp);
      dynamicChoiceComponents.put(command, choiceComponents);
    }
  }

  // Used to unregister a dynamic choice component.  When the last component of the identifier is
  // removed, its dynamic choice options are removed as well.
  public void unregisterDynamicChoiceComponent(final JComponent comp, String choice) {
    if (!(comp instanceof DynamicChoice)) {
      Logger.logBug("Component is of incorrect type " + comp.getClass().getName() + ".", null);
      return;
    }

    synchronized (identifiers) {
      deleteComponentAssociations(comp, new String[] {choice});

      if (comp instanceof DynamicChoiceComboBox) {
        types.remove(choice);
        ((JComboBox)comp).removeItemListener(genericItemListener);
      }

      HashSet<DynamicChoice> choiceComponents = dynamicChoiceComponents.get(choice);
      if (choiceComponents != null) {
        choiceComponents.remove(comp);

        if (choiceComponents.size() == 0) {
          dynamicChoiceComponents.remove(choice);
          dynamicChoiceOptions.remove(choice);
        }
      }
    }
  }

  public void registerExclusiveSetContainer(ExclusiveSetContainer container, String command) {
    synchronized (identifiers) {
      HashSet<ExclusiveSetContainer> containers = exclusiveSetContainers.get(command);
      if (containers == null)
        containers = new HashSet<ExclusiveSetContainer>();

      containers.add(container);
      exclusiveSetContainers.put(command, containers);
    }
  }

  public void unregisterExclusiveSetContainer(ExclusiveSetContainer container, String command) {
    synchronized (identifiers) {
      HashSet<ExclusiveSetContainer> containers = exclusiveSetContainers.get(command);
      if (containers != null) {
        containers.remove(container);

        if (containers.size() == 0)
          exclusiveSetContainers.remove(command);
      }
    }
  }

  // Used to register a basic component to an identifier, so that it can be enabled, given text or
  // given a background color through the identifier.  If the identifier is already associated with
  // another component this method will simply add to the association and not replace it.
  public void registerBasicComponent(JComponent comp, String command) {
    synchronized (identifiers) {
      recordComponentAssociations(comp, new String[] {command}, null);
    }
  }

  // Used to unregister a basic component from an identifier.
  public void unregisterBasicComponent(JComponent comp, String command) {
    synchronized (identifiers) {
      deleteComponentAssociations(comp, new String[] {command});
    }
  }

  // Indicates whether a component is registered to a given identifier.
  public boolean identifierExists(String command) {
    synchronized (identifiers) {
      return components.get(command) != null;
    }
  }

  // Returns a list of all registered identifiers that start with the specified prefix.
  public ArrayList<String> getIdentifiers(String prefix) {
    synchronized (identifiers) {
      ArrayList<String> narrowedSet = new ArrayList<String>();
      for (String key : types.keySet()) {
        if (key.startsWith(prefix))
          narrowedSet.add(key);
      }
      return narrowedSet;
    }
  }

  // Used to reset the counter for background processes to zero.  It also sets the ready icon on the
  // background processing label.
  public void resetBackgroundTasksCounter() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        //not thread-safe
        public void run() {
          resetBackgroundTasksCounter();
        }
      });
      return;
    }

    synchronized (identifiers) {
      backgroundTasksCounter = 0;
      backgroundProcessingLabel.setIcon(readyIcon);
    }
  }

  // Used to increment the counter for background processes.  If the counter is greater than zero,
  // the background processing label is marked with the busy icon.
  public void incrementBackgroundTasksCounter() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        //not thread-safe
        public void run() {
          incrementBackgroundTasksCounter();
        }
      });
      return;
    }

    synchronized (identifiers) {
      if (++backgroundTasksCounter > 0)
        backgroundProcessingLabel.setIcon(busyIcon);
    }
  }

  // Used to decrement the counter for background processes.  If the counter has reached zero,
  // the background processing label is marked with the ready icon.  Note that negative values
  // of the counter are not allowed.
  public void decrementBackgroundTasksCounter() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        //not thread-safe
        public void run() {
          decrementBackgroundTasksCounter();
        }
      });
      return;
    }

    synchronized (identifiers) {
      if (--backgroundTasksCounter < 0)
        backgroundTasksCounter = 0;

      if (backgroundTasksCounter == 0)
        backgroundProcessingLabel.setIcon(readyIcon);
    }
  }

  // Returns whether a component is enabled based on its identifier.  If there are multiple components
  // registered to the same identifier, then only the first is considered.
  public boolean getEnabled(String command) {
    synchronized (identifiers) {
      HashSet<JComponent> comps = components.get(command);
      if (comps == null) {
        Logger.logProblem("Cannot find components associated with identifier \"" + command + "\".");
        return false;
      }

      return comps.iterator().next().isEnabled();
    }
  }

  // Enables or disables all components of an identifier, which has no effect on the enabling/disabling
  // of other components.
  public void setEnabled(final String command, final boolean state) {
    if (!SwingUtilities.isEventDispatchThread()) {
      class SetEnabled implements Runnable {
        private String command;
        private boolean state;
        public SetEnabled(String command, boolean state) { this.command = command; this.state = state; }
        //not thread-safe
        public void run() { setEnabled(command, state); }
      }

      SwingUtilities.invokeLater(new SetEnabled(command, state));
      return;
    }

    synchronized (identifiers) {
      HashSet<JComponent> comps = components.get(command);
      if (comps == null) {
        Logger.logProblem("Cannot find components associated with identifier \"" + command + "\".");
        return;
      }

      for (JComponent comp : comps)
        comp.setEnabled(state);
    }
  }

  // Enables or disables all components having an identifier with the specified prefix.
  public void setAllEnabled(final String prefix, final boolean state) {
    if (!SwingUtilities.isEventDispatchThread()) {
      class SetAllEnabled implements Runnable {
        private String prefix;
        private boolean state;
        public SetAllEnabled(String prefix, boolean state) { this.prefix = prefix; this.state = state; }
        //not thread-safe
        public void run() { setAllEnabled(prefix, state); }
      }

      SwingUtilities.invokeLater(new SetAllEnabled(prefix, state));
      return;
    }

    synchronized (identifiers) {
      for (String key : components.keySet()) {
        if (key.startsWith(prefix)) {
          HashSet<JComponent> comps = components.get(key);
          if (comps == null) {
            Logger.logProblem("Cannot find components associated with identifier \"" + key + "\".");
            continue;
          }

          for (JComponent comp : comps)
            comp.setEnabled(state);
        }
      }
    }
  }

  // Returns whether a toggle is selected based on its identifier.  Returns false if the identifier
  // does not correspond to a toggle component.
  public boolean getToggle(String command) {
    synchronized (identifiers) {
      HashSet<JComponent> comps = components.get(command);
      if (comps == null) {
        Logger.logProblem("Cannot find components associated with identifier \"" + command + "\".");
        return false;
      }

      for (JComponent comp : comps)
        if (comp instanceof JToggleButton || comp instanceof JCheckBoxMenuItem)
          return ((AbstractButton)comp).isSelected();

      return false;
    }
  }

  // Selects or deselects a toggle based on its identifier.  Events fired by the components while
  // they are updated are ignored.
  public void setToggle(final String command, final boolean state) {
    if (!SwingUtilities.isEventDispatchThread()) {
      class SetToggle implements Runnable {
        private String command;
        private boolean state;
        public SetToggle(String command, boolean state) { this.command = command; this.state = state; }
        //not thread-safe
        public void run() { setToggle(command, state); }
      }

      SwingUtilities.invokeLater(new SetToggle(command, state));
      return;
    }

    synchronized (identifiers) {
      HashSet<JComponent> comps = components.get(command);
      if (comps == null) {
        Logger.logProblem("Cannot find components associated with identifier \"" + command + "\".");
        return;
      }

      boolean oldEventBeingProcessed = eventBeingProcessed;
      eventBeingProcessed = true;
      for (JComponent comp : comps)
        if (comp instanceof JToggleButton || comp instanceof JCheckBoxMenuItem)
          ((AbstractButton)comp).setSelected(state);
      eventBeingProcessed = oldEventBeingProcessed;
    }
  }

  // Returns the selected choice based on its identifier, which will be null if no choice is selected
  // or the identifier does not correspond to a choice component.
  public String getChoice(String command) {
    synchronized (identifiers) {
      HashSet<JComponent> comps = components.get(command);
      if (comps == null) {
        Logger.logProblem("Cannot find components associated with identifier \"" + command + "\".");
        return null;
      }

      for (JComponent comp : comps) {
        if (comp instanceof JToggleButton || comp instanceof JRadioButtonMenuItem) {
          if (((AbstractButton)comp).isSelected())
            return ((AbstractButton)comp).getActionCommand();
        }
        else if (comp instanceof ColorComboBox) {
          if (((ColorComboBox)comp).getSelectedIndex() != -1)
            return DrawingColorInfo.getStringFromColor((Color)((ColorComboBox)comp).getSelectedItem());
        }
        else if (comp instanceof JComboBox) {
          if (((JComboBox)comp).getSelectedIndex() != -1) {
            Object obj = ((JComboBox)comp).getSelectedItem();
            if (obj instanceof String)
              return (String)obj;
            else
              return ((MappedComboBoxItem)obj).getValue();
          }
        }
        else if (comp instanceof JSlider)
          return Integer.toString(((JSlider)comp).getValue());
      }

      return null;
    }
  }

  // Sets the choice based on its identifier; a null option clears the selection.  Events fired by
  // the components while they are updated are ignored.
  public void setChoice(final String command, final String option) {
    if (!SwingUtilities.isEventDispatchThread()) {
      class SetChoice implements Runnable {
        private String command;
        private String option;
        public SetChoice(String command, String option) { this.command = command; this.option = option; }
        //not thread-safe
        public void run() { setChoice(command, option); }
      }

      SwingUtilities.invokeLater(new SetChoice(command, option));
      return;
    }

    synchronized (identifiers) {
      HashSet<JComponent> comps = components.get(command);
      if (comps == null) {
        Logger.logProblem("Cannot find components associated with identifier \"" + command + "\".");
        return;
      }

      boolean oldEventBeingProcessed = eventBeingProcessed;
      eventBeingProcessed = true;
      for (JComponent comp : comps) {
        if (comp instanceof JToggleButton || comp instanceof JRadioButtonMenuItem)
          ((AbstractButton)comp).setSelected(option != null ? ((AbstractButton)comp).getActionCommand().equals(option) : false);
        else if (comp instanceof ColorComboBox)
          ((ColorComboBox)comp).setSelectedItem(option != null ? DrawingColorInfo.getColorFromString(option) : null);
        else if (comp instanceof JComboBox) {
          if (option != null) {
            int i = 0;
            for (; i < ((JComboBox)comp).getItemCount(); i++) {
              Object obj = ((JComboBox)comp).getItemAt(i);
              if ((obj instanceof MappedComboBoxItem && ((MappedComboBoxItem)obj).getValue().equals(option)) || obj.equals(option))
                break;
            }
            if (i < ((JComboBox)comp).getItemCount())
              ((JComboBox)comp).setSelectedIndex(i);
          }
          else
            ((JComboBox)comp).setSelectedIndex(-1);
        }
        else if (comp instanceof JSlider) {
          if (option != null) {
            boolean valid = true;
            int value = 0;

            try { value = Integer.parseInt(option); }
            catch (Exception e2) {
              Logger.logBug("Cannot parse choice \"" + option + "\" into an integer; slider component " +
                                  "will not be updated with new choice value.", null);
              valid = false;
            }

            if (valid)
              ((JSlider)comp).setValue(value);
          }
          else
            ((JSlider)comp).setValue(0);
        }
      }
      eventBeingProcessed = oldEventBeingProcessed;
    }
  }

  // Returns the possible choices associated with a component identifier.
  public String[] getChoiceOptions(String command) {
    synchronized (identifiers) {
      ArrayList<String> options = choiceOptions.get(command);
      if (options == null) {
        Logger.logProblem("Cannot find choice options associated with identifier \"" + command + "\".");
        return null;
      }

      String[] narrowedSet = new String[options.size()];
      for (int i = 0; i < narrowedSet.length; i++)
        narrowedSet[i] = options.get(i);

      return narrowedSet;
    }
  }

  // Returns the possible choices associated with a dynamic choice component.
  public String[] getDynamicChoiceOptions(String command) {
    synchronized (identifiers) {
      return dynamicChoiceOptions.get(command);
    }
  }

  // Sets the possible choices associated with a dynamic choice identifier, with all components
  // registered to it being updated to have the same options.  Events fired by the components while
  // they are updated are ignored.
  public void setDynamicChoiceOptions(final String command, String[] options) {
    if (!SwingUtilities.isEventDispatchThread()) {
      class SetDynamicChoiceOptions implements Runnable {
        private String command;
        private String[] options;
        public SetDynamicChoiceOptions(String command, String[] options) { this.command = command; this.options = options; }
        //not thread-safe
        public void run() { setDynamicChoiceOptions(command, options); }
      }

      SwingUtilities.invokeLater(new SetDynamicChoiceOptions(command, options));
      return;
    }

    synchronized (identifiers) {
      if (options == null)
        options = new String[0];

      String[] oldOptions = dynamicChoiceOptions.get(command);
      if (oldOptions == null) {
        Logger.logProblem("Cannot find components associated with identifier \"" + command + "\".");
        return;
      }

      if (oldOptions.length == options.length) {
        // Check to see if the new list of options is equal, element by element, to the old list.

        int i = 0;
        for (; i < options.length; i++)
          if (!(options[i] == oldOptions[i] || options[i] != null && oldOptions[i] != null && options[i].equals(oldOptions[i])))
            break;
        if (i == options.length) {
          Logger.logVerbose("Not changing options for choice \"" + command + "\"; new option list is equivalent to old option list.");
          return;
        }
      }

      boolean oldEventBeingProcessed = eventBeingProcessed;
      eventBeingProcessed = true;
      HashSet<DynamicChoice> choices = dynamicChoiceComponents.get(command);
      for (DynamicChoice choice : choices)
        choice.setChoiceOptions(options, this);
      dynamicChoiceOptions.put(command, options);
      eventBeingProcessed = oldEventBeingProcessed;
    }
  }

  public String getExclusiveSetChoice(String command) {
    synchronized (identifiers) {
      HashSet<ExclusiveSetContainer> containers = exclusiveSetContainers.get(command);
      if (containers == null) {
        Logger.logProblem("Cannot find components associated with identifier \"" + command + "\".");
        return null;
      }

      return containers.iterator().next().getChoiceForSet(command);
    }
  }

  public void setExclusiveSetChoice(final String command, final String choice) {
    if (!SwingUtilities.isEventDispatchThread()) {
      class SetExclusiveSetChoice implements Runnable {
        private String command;
        private String choice;
        public SetExclusiveSetChoice(String command, String choice) { this.command = command; this.choice = choice; }
        //not thread-safe
        public void run() { setExclusiveSetChoice(command, choice); }
      }

      SwingUtilities.invokeLater(new SetExclusiveSetChoice(command, choice));
      return;
    }

    synchronized (identifiers) {
      HashSet<ExclusiveSetContainer> containers = exclusiveSetContainers.get(command);
      if (containers == null) {
        Logger.logProblem("Cannot find components associated with identifier \"" + command + "\".");
        return;
      }

      for (ExclusiveSetContainer container : containers)
        container.useChoiceForSet(command, choice, this);
    }
  }

  // Returns the label text associated with a label component.
  public String getText(String command) {
    synchronized (identifiers) {
      HashSet<JComponent> comps = components.get(command);
      if (comps == null) {
        Logger.logProblem("Cannot find components associated with identifier \"" + command + "\".");
        return null;
      }

      JComponent comp = comps.iterator().next();
      if (comp instanceof JLabel)
        return ((JLabel)comp).getText();

      Logger.logVerbose("Cannot find label associated with identifier \"" + command + "\".");
      return null;
    }
  }

  // Sets the label text associated with a label component.
  public void setText(final String command, final String text, final boolean syncNotAsync) {
    if (!SwingUtilities.isEventDispatchThread()) {
      class SetText implements Runnable {
        private String command;
        private String text;
        public SetText(String command, String text) { this.command = command; this.text = text; }
        //not thread-safe
        public void run() { setText(command, text, false); }
      }

      if (syncNotAsync) {
        try { SwingUtilities.invokeAndWait(new SetText(command, text)); }
        catch (Exception e2) { Logger.logBug("Error while attempting to set the text.", e2); }
      }
      else
        SwingUtilities.invokeLater(new SetText(command, text));

      return;
    }

    synchronized (identifiers) {
      HashSet<JComponent> comps = components.get(command);
      if (comps == null) {
        Logger.logProblem("Cannot find components associated with identifier \"" + command + "\".");
        return;
      }

      for (JComponent comp : comps) {
        if (comp instanceof JLabel) {
          JLabel label = ((JLabel)comp);
          label.setText(text);
          label.paintImmediately(0, 0, label.getWidth(), label.getHeight());
        }
        else
          Logger.logProblem("Cannot set text of component of type " + comp.getClass().getName() + ".");
      }
    }
  }

  // Sets the background color of the components of an identifier; a null color makes them transparent.
  public void setBackground(final String command, final Color color) {
    if (!SwingUtilities.isEventDispatchThread()) {
      class SetBackground implements Runnable {
        private String command;
        private Color color;
        public SetBackground(String command, Color color) { this.command = command; this.color = color; }
        //not thread-safe
        public void run() { setBackground(command, color); }
      }

      SwingUtilities.invokeLater(new SetBackground(command, color));
      return;
    }

    synchronized (identifiers) {
      HashSet<JComponent> comps = components.get(command);
      if (comps == null) {
        Logger.logProblem("Cannot find components associated with identifier \"" + command + "\".");
        return;
      }

      for (JComponent comp : comps) {
        if (color != null) {
          comp.setOpaque(true);
          comp.setBackground(color);
        }
        else
          comp.setOpaque(false);
        comp.paintImmediately(0, 0, comp.getWidth(), comp.getHeight());
      }
    }
  }

  String getIdentifier(JComponent comp) {
    synchronized (identifiers) {
      String[] commands = identifiers.get(comp);
      return commands == null ? null : commands[0];
    }
  }

  int getType(String command) {
    synchronized (identifiers) {
      Integer type = types.get(command);
      return type == null ? ComponentManager.NONE : type.intValue();
    }
  }

  void setToggleAndFireEvent(String command, boolean state) {
    synchronized (identifiers) {
      setToggle(command, state);
    }
    inputHandler.handleToggleEvent(command, state, null);
  }

  void setChoiceAndFireEvent(String command, String option) {
    synchronized (identifiers) {
      setChoice(command, option);
    }
    inputHandler.handleChoiceEvent(command, option, null);
  }

  // SETTOGGLE and SETCHOICE entries are followed by an identifier and a value; only the identifier is
  // associated with the component, and a SETCHOICE value is added to the choice options.
  private void recordComponentAssociations(JComponent comp, String[] commands, Object parameter) {
    identifiers.put(comp, commands);

    for (int i = 0; i < commands.length; i++) {
      boolean ext = false;

      if (commands[i].equals(ComponentManager.SET_TOGGLE) || commands[i].equals(ComponentManager.SET_CHOICE)) {
        i++;
        if (i == commands.length)
          break;
        ext = true;
      }

      HashSet<JComponent> comps = components.get(commands[i]);
      if (comps == null)
        comps = new HashSet<JComponent>();

      comps.add(comp);
      components.put(commands[i], comps);

      if (ext) {
        i++;
        if (i == commands.length)
          break;

        if (commands[i-2].equals(ComponentManager.SET_CHOICE)) {
          ArrayList<String> options = choiceOptions.get(commands[i-1]);
          if (options == null) {
            options = new ArrayList<String>();
            choiceOptions.put(commands[i-1], options);
          }
          if (!options.contains(commands[i]))
            options.add(commands[i]);
        }
      }
    }

    if (parameter != null)
      parameters.put(comp, parameter);
  }

  private void deleteComponentAssociations(JComponent comp, String[] commands) {
    identifiers.remove(comp);

    for (int i = 0; i < commands.length; i++) {
      boolean ext = false;

      if (commands[i].equals(ComponentManager.SET_TOGGLE) || commands[i].equals(ComponentManager.SET_CHOICE)) {
        i++;
        if (i == commands.length)
          break;
        ext = true;
      }

      HashSet<JComponent> comps = components.get(commands[i]);
      if (comps != null) {
        comps.remove(comp);

        if (comps.size() == 0)
          components.remove(commands[i]);
      }

      if (ext) {
        i++;
        if (i == commands.length)
          break;
      }
    }

    parameters.remove(comp);
    // The choice options recorded for the identifiers are kept.
  }

  private Object getParameter(JComponent source) {
    Object parameter = parameters.get(source);
    if (parameter == null)
      return null;
    if (parameter instanceof ParameterGenerator)
      return ((ParameterGenerator)parameter).generate(source);
    return parameter;
  }

  public interface ParameterGenerator {
    public Object generate(JComponent source);
  }
}
