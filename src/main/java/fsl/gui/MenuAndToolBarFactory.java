/*
 * Turns a line-oriented table, read through ConfigTable, into Swing menu bars, popup menus and
 * tool bars, and returns them as Product objects, or null after the first logged error. build
 * walks the lines, checkKeyword vets each first cell against the innermost open container, and
 * buildConstruct hands the line to one builder. Container builders push onto two parallel stacks:
 * contexts holds keywords with GLOBAL at the bottom, and parents holds the objects being filled.
 * END pops both in finishContainer. Exclusive sets also push identifiers and state-keeper sets on
 * two more stacks, and components are registered with componentManager under identifiers taken
 * from the line.
 */
package fsl.gui;

import fsl.util.ConfigTable;
import fsl.util.DrawingColorInfo;
import fsl.util.Logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
*  A MenuAndToolBarFactory object is used to build menus, tool bars, and
*  their components which all conform to the FacetedXplorer Look And Feel.
*  An intermediate file that specifies what to build is passed to the build
*  method.
*/
public class MenuAndToolBarFactory
{
	/** fxc.home config property descriptor */
	private static final String FXC_HOME = "fxc.home";

	/** used as keyword for "end of a container" */
	public static final String END = "END";

	// top-level containers:
	/** MenuBar descriptor */
	public static final String MENUBAR = "MENUBAR";
	/** PopupMenu descriptor */
	public static final String POPUPMENU = "POPUPMENU";
	/** ToolBar descriptor */
	public static final String TOOLBAR = "TOOLBAR";

	// menu/popup menu:
	/** Menu descriptor */
	public static final String MENU = "MENU";
	/** DynamicChoiceMenu descriptor */
	public static final String DYNAMICCHOICEMENU = "DYNAMICCHOICEMENU";
	/** ExclusiveMenu descriptor */
	public static final String EXCLUSIVEMENU = "EXCLUSIVEMENU";
	/** ExclusiveMenuChoice descriptor */
	public static final String MENUCHOICE = "MENUCHOICE";

	/** Heading descriptor */
	public static final String HEADING = "HEADING";
	/** Separator descriptor */
	public static final String SEPARATOR = "SEPARATOR";
	/** CommandItem descriptor */
	public static final String COMMANDITEM = "COMMANDITEM";
	/** ToggleItem descriptor */
	public static final String TOGGLEITEM = "TOGGLEITEM";
	/** ChoiceItem descriptor */
	public static final String CHOICEITEM = "CHOICEITEM";

	// toolBar:
	/** CommandButton descriptor */
	public static final String COMMANDBUTTON = "COMMANDBUTTON";
	/** ColoredCommandButton descriptor */
	public static final String COLOREDCOMMANDBUTTON = "COLOREDCOMMANDBUTTON";
	/** CheckBox descriptor */
	public static final String CHECKBOX = "CHECKBOX";
	/** ColoredCheckBox descriptor */
	public static final String COLOREDCHECKBOX = "COLOREDCHECKBOX";
	/** RadioButton descriptor */
	public static final String RADIOBUTTON = "RADIOBUTTON";
	/** ColoredRadioButton descriptor */
	public static final String COLOREDRADIOBUTTON = "COLOREDRADIOBUTTON";
	/** MenuButton descriptor */
	public static final String MENUBUTTON = "MENUBUTTON";
	/** ExclusiveSubToolBar descriptor */
	public static final String EXCLUSIVESUBTOOLBAR = "EXCLUSIVESUBTOOLBAR";
	/** SubToolBarChoice descriptor */
	public static final String SUBTOOLBARCHOICE = "SUBTOOLBARCHOICE";

	// ComboBoxes
	/** ComboBox descriptor */
	public static final String COMBOBOX = "COMBOBOX";
	/** DynamicChoiceComboBox descriptor */
	public static final String DYNAMICCHOICECOMBOBOX = "DYNAMICCHOICECOMBOBOX";
	/** ColorComboBox descriptor */
	public static final String COLORCOMBOBOX = "COLORCOMBOBOX";
	/** MappedComboBox descriptor */
	public static final String MAPPEDCOMBOBOX = "MAPPEDCOMBOBOX";

	/** string constant descriptor */
	private static final String GLOBAL = "GLOBAL";

	/**
	* Context keywords.
	*/
	private static final String[] CONTEXT_KEYWORDS =
	{ GLOBAL,
	  MENUBAR, MENU, EXCLUSIVEMENU, MENUCHOICE, POPUPMENU,
	  TOOLBAR, MENUBUTTON, EXCLUSIVESUBTOOLBAR, SUBTOOLBARCHOICE
	};

	/**
	* Essentially a list of the legal keywords in each context.
	*/
	private static final String[][] LEGAL_KEYWORDS_IN_CONTEXT =
	{ { MENUBAR, POPUPMENU, TOOLBAR },										// for GLOBAL
	  { MENU, EXCLUSIVEMENU, END },										// for MENUBAR
	  { MENU, DYNAMICCHOICEMENU, EXCLUSIVEMENU, HEADING, SEPARATOR,				// for MENU
	    COMMANDITEM, TOGGLEITEM, CHOICEITEM, END },
	  { MENUCHOICE, END },												// for EXCLUSIVEMENU
	  { MENU, DYNAMICCHOICEMENU, EXCLUSIVEMENU, HEADING, SEPARATOR,				// for MENUCHOICE
	    COMMANDITEM, TOGGLEITEM, CHOICEITEM, END },
	  { MENU, DYNAMICCHOICEMENU, EXCLUSIVEMENU, HEADING, SEPARATOR,				// for POPUPMENU
	    COMMANDITEM, TOGGLEITEM, CHOICEITEM, END },
	  { SEPARATOR, COMMANDBUTTON, COLOREDCOMMANDBUTTON,					// for TOOLBAR
	    CHECKBOX, COLOREDCHECKBOX, RADIOBUTTON, COLOREDRADIOBUTTON,
	    MENUBUTTON, COMBOBOX, DYNAMICCHOICECOMBOBOX, COLORCOMBOBOX,
	    MAPPEDCOMBOBOX, EXCLUSIVESUBTOOLBAR, END },
	  { HEADING, SEPARATOR, COMMANDITEM, TOGGLEITEM, CHOICEITEM, END },				// for MENUBUTTON
	  { SUBTOOLBARCHOICE, END },											// for EXCLUSIVESUBTOOLBAR
	  { SEPARATOR, COMMANDBUTTON, COLOREDCOMMANDBUTTON,					// for SUBTOOLBARCHOICE
	    CHECKBOX, COLOREDCHECKBOX, RADIOBUTTON, COLOREDRADIOBUTTON,
	    MENUBUTTON, COMBOBOX, DYNAMICCHOICECOMBOBOX, COLORCOMBOBOX,
	    MAPPEDCOMBOBOX, END }
	};

	/**
	* Constructs the product represented by the file, using the dedicated
	* componentManager to manage non-atomic components, and returns an array of
	* its products (menu bars, tool bars and popup menus).  If there is any
	* problem with format, null is returned.
	*/
	public static Product[] build(File file, ComponentManager componentManager)
	{
		// Each table line is one directive: cell 0 is the keyword and the later cells are its
		// arguments, read by index in the builders.
		ConfigTable table = new ConfigTable(file);
		// construction parameters
		ArrayList contexts = new ArrayList();
		// GLOBAL sits at the bottom so the context stack is never empty while lines are read;
		// checkKeyword always reads its top, and at top level only MENUBAR, POPUPMENU and TOOLBAR
		// pass.
		contexts.add(GLOBAL);
		// parents holds no GLOBAL entry, so it stays exactly one shorter than contexts; every
		// container builder pushes onto both and finishContainer pops both.
		ArrayList parents = new ArrayList();
		// Only top-level containers (menu bars, popup menus, tool bars) go here, in the order
		// their lines appear; nested menus and buttons live inside them.
		ArrayList products = new ArrayList();
		// One String[] per open EXCLUSIVEMENU or EXCLUSIVESUBTOOLBAR: set identifier, starting
		// choice and, for nested exclusive menus, the shared menu name and mnemonic;
		// finishContainer pops it when the set closes.
		ArrayList exclusiveSetInitVals = new ArrayList();
		// One HashSet per open exclusive set, parallel to exclusiveSetInitVals; MENUCHOICE and
		// SUBTOOLBARCHOICE ends read the top set to decide which identifiers they keep state for.
		ArrayList stateKeepers = new ArrayList();
		// A one-element array lets buildToolBar set the image prefix and finishContainer clear it,
		// while the button builders read it through buildConstruct.
		String[] imageDirectory = new String[1];
		// iterate through config table building things
		for(int line = 0; line < table.getLineCount(); line++)
		{
			// ignore blank line
			if(table.getColumnCount(line) == 0)
				continue;
			// check for bad context
			if(!checkKeyword(line, table.getCell(line, 0),
			                 (String)contexts.get(contexts.size() - 1)))
			{
				// A keyword that does not fit the current context stops the build at once; nothing
				// built so far is returned.
				return null;
			}
			// build specified entity
			if(!buildConstruct(line, table.getLine(line),
			                   contexts, parents, products,
			                   exclusiveSetInitVals, stateKeepers,
			                   imageDirectory, componentManager))
			{
				// Builders log their own message before returning false, so this only abandons the
				// build. Registrations made with componentManager on earlier lines are not undone
				// here.
				return null;
			}
		}
		// return products
		if(contexts.size() > 1
		   && contexts.size() > 1)
		{
			// the last element of contexts should be GLOBAL
			printErrorMessage(table.getLineCount(), "unfinished " +
			                  (String)contexts.get(contexts.size() - 1) +
			                  " definition.");
			// More than GLOBAL left on the stack means a container never saw its END. For example,
			// a file ending inside a MENU leaves [GLOBAL, MENUBAR, MENU], and the message names
			// MENU with a line number one past the last line.
			contexts.remove(contexts.size() - 1);
			return null;
		}
		// Copies the untyped list into a typed array, keeping definition order, so callers get
		// menu bars, popups and tool bars in file order.
		Product[] ret = new Product[products.size()];
		for(int p = 0; p < products.size(); p++)
			ret[p] = (Product)products.get(p);
		return ret;
	}

	/**
	* [anything in the FacetedXplorer Look And Feel package is Product]
	*/
	public interface Product
	{
	};

	// INTERNAL CLASSES: (LISTS OF CONSTITUTENT ELEMENTS)

	/**
	* Used internally.
	*/
	private static class ExclusiveMenuList extends ArrayList<ExclusiveMenu>
	{
		/** no-extra-operation constructor */
		public ExclusiveMenuList() { }
	};

	/**
	* Used internally.
	*/
	private static class ExclusiveSubToolBarList extends ArrayList<ExclusiveSubToolBar>
	{
		/** no-extra-operation constructor */
		public ExclusiveSubToolBarList() { }
	};

	// INTERNAL CLASSES: (COLOR-UPDATERS)

	/**
	* FlashColorListener switches background color of component.
	*/
	private static class FlashColorListener extends MouseAdapter
	{
		/** the component to give the flash-color when mouse enters region */
		JComponent component;
		/** the flash-color */
		Color insideColor;
		/** non-flash for when mouse isn't in region */
		Color outsideColor;
		/**
		* Constructor for FlashColorListener.
		* @param component the component to give the flash-color when mouse
		*                  enters its region
		* @param insideColor the flash-color
		*/
		public FlashColorListener(JComponent component, Color insideColor)
		{
			// The component whose background flips; the listener is added to this same component
			// by buildColoredCommandButton.
			this.component = component;
			this.insideColor = insideColor;
			// The resting color is captured once, here, so the mouse-exit handler restores
			// whatever background the component had when the listener was built.
			this.outsideColor = component.getBackground();
		}
		/**
		* May change the component background.
		* @param event the mouse event
		*/
		public void mouseEntered(MouseEvent event)
		{
			// A disabled component does not flash, but the exit handler below still resets the
			// color unconditionally, which is harmless because it is the resting color.
			if(component.isEnabled())
				component.setBackground(insideColor);
		}
		/**
		* Returns component background to non-flash.
		* @param event the mouse event
		*/
		public void mouseExited(MouseEvent event)
		{
			// Always restores the color captured at construction, whether or not the enter handler
			// changed it.
			component.setBackground(outsideColor);
		}
	};

	/**
	* SelectionColorListener switches a button's background color.
	*/
	private static class SelectionColorListener implements ItemListener
	{
		/** the button to change */
		AbstractButton button;
		/** color when button is selected */
		Color selectedColor;
		/** color when button is not selected */
		Color standardColor;
		/**
		* Constructor for SelectionColorListener.
		* @param button the button to change color when selection state changes
		* @param selectedColor the color when button is selected
		*/
		public SelectionColorListener(AbstractButton button, Color selectedColor)
		{
			// The button recolored on selection changes; buildColoredCheckBox and
			// buildColoredRadioButton attach this listener to that same button.
			this.button = button;
			this.selectedColor = selectedColor;
			// As in FlashColorListener, the unselected color is whatever background the button had
			// when the listener was attached.
			this.standardColor = button.getBackground();
		}
		/**
		* {@inheritDoc}.
		*/
		public void itemStateChanged(ItemEvent event)
		{
			// The event item is the button the listener is attached to, so its current selection
			// picks the color; both selecting and deselecting fire, and each restores the matching
			// color.
			button.setBackground(((AbstractButton)event.getItem()).isSelected()
			               ? selectedColor
			               : standardColor);
		}
	};

	// CONSTRUCTION UTILITIES:

	/**
	* Used internally to parse line.
	*/
	private static boolean buildConstruct(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents,
	               ArrayList products,
	               ArrayList exclusiveSetInitValues,
	               ArrayList stateKeepers,
	               String[] imageDirectory,
	               ComponentManager componentManager)
	{
		// end container
		if(line_strings[0].equals(END))
		{
			// END closes the innermost open container; finishContainer does the context-specific
			// finishing work and then pops contexts and parents.
			return finishContainer(line, line_strings,
			                       contexts, parents,
			                       exclusiveSetInitValues,
			                       stateKeepers, imageDirectory,
			                       componentManager);
		}
		// menu bar
		else if(line_strings[0].equals(MENUBAR))
		{
			// MENUBAR opens a top-level container and registers it as a product; the parents stack
			// is empty at this point because only GLOBAL is open.
			return buildMenuBar(line, line_strings,
			                    contexts, parents, products);
		}
		// menu
		else if(line_strings[0].equals(MENU))
		{
			// MENU opens a container, so the following item lines nest inside it until its END.
			return buildMenu(line, line_strings,
			                 contexts, parents, componentManager);
		}
		// dynamic choice menu
		else if(line_strings[0].equals(DYNAMICCHOICEMENU))
		{
			// A dynamic choice menu is a leaf: nothing is pushed, so no END follows it, and its
			// items are supplied through componentManager rather than by later lines.
			return buildDynamicChoiceMenu(line, line_strings,
			                              parents, componentManager);
		}
		// heading
		else if(line_strings[0].equals(HEADING))
		{
			// Headings and separators are leaves added straight to the current parent.
			return buildHeading(line, line_strings, parents);
		}
		// separator
		else if(line_strings[0].equals(SEPARATOR))
		{
			return buildSeparator(line, line_strings, parents);
		}
		// command menu item
		else if(line_strings[0].equals(COMMANDITEM))
		{
			// The item builders get contexts so they can tell a MENUBUTTON popup, whose lines
			// carry no accelerator cell, from an ordinary menu, whose lines do.
			return buildCommandItem(line, line_strings, contexts, parents,
			                        componentManager);
		}
		// toggle menu item
		else if(line_strings[0].equals(TOGGLEITEM))
		{
			return buildToggleItem(line, line_strings, contexts, parents,
			                       componentManager);
		}
		// choice menu item
		else if(line_strings[0].equals(CHOICEITEM))
		{
			return buildChoiceItem(line, line_strings, contexts, parents,
			                       componentManager);
		}
		// exclusive menu
		else if(line_strings[0].equals(EXCLUSIVEMENU))
		{
			// Exclusive menus are the only menu builders that touch the init-value and
			// state-keeper stacks; finishContainer pops those stacks when the matching END
			// arrives.
			return buildExclusiveMenu(line, line_strings,
			                          contexts, parents,
			                          exclusiveSetInitValues,
			                          stateKeepers);
		}
		// menu choice
		else if(line_strings[0].equals(MENUCHOICE))
		{
			// MENUCHOICE may only appear directly under EXCLUSIVEMENU (checkKeyword enforces
			// this), and it may read the init values its EXCLUSIVEMENU pushed.
			return buildMenuChoice(line, line_strings, contexts, parents,
			                       exclusiveSetInitValues);
		}
		// popup menu
		else if(line_strings[0].equals(POPUPMENU))
		{
			// POPUPMENU is a top-level product like MENUBAR.
			return buildPopupMenu(line, line_strings,
			                      contexts, parents, products);
		}
		// tool bar
		else if(line_strings[0].equals(TOOLBAR))
		{
			// TOOLBAR also gets the image-directory holder, because it sets the prefix its buttons
			// use.
			return buildToolBar(line, line_strings,
			                    contexts, parents, products, imageDirectory);
		}
		// command button
		else if(line_strings[0].equals(COMMANDBUTTON))
		{
			// The button builders receive the prefix string itself, captured at this call; for
			// example a prefix of "icons/" and an image cell of "save.gif" load "icons/save.gif".
			return buildCommandButton(line, line_strings,
			                          parents, imageDirectory[0],
			                          componentManager);
		}
		// colored command button
		else if(line_strings[0].equals(COLOREDCOMMANDBUTTON))
		{
			return buildColoredCommandButton(line, line_strings,
			                                 parents, imageDirectory[0],
			                                 componentManager);
		}
		// check box
		else if(line_strings[0].equals(CHECKBOX))
		{
			return buildCheckBox(line, line_strings,
			                     parents, imageDirectory[0], componentManager);
		}
		// colored check box
		else if(line_strings[0].equals(COLOREDCHECKBOX))
		{
			return buildColoredCheckBox(line, line_strings,
			                            parents, imageDirectory[0],
			                            componentManager);
		}
		// radio button
		else if(line_strings[0].equals(RADIOBUTTON))
		{
			return buildRadioButton(line, line_strings,
			                        parents, imageDirectory[0],
			                        componentManager);
		}
		// colored radio button
		else if(line_strings[0].equals(COLOREDRADIOBUTTON))
		{
			return buildColoredRadioButton(line, line_strings,
			                               parents, imageDirectory[0],
			                               componentManager);
		}
		// menu button
		else if(line_strings[0].equals(MENUBUTTON))
		{
			// MENUBUTTON opens its own context, whose parent is a popup menu, so item lines can
			// follow it until its END.
			return buildMenuButton(line, line_strings, contexts,
			                       parents, imageDirectory[0],
			                       componentManager);
		}
		// combo box
		else if(line_strings[0].equals(COMBOBOX))
		{
			// Combo boxes are leaves: all their choices are on the same line.
			return buildComboBox(line, line_strings, parents, componentManager);
		}
		// dynamic choice combo box
		else if(line_strings[0].equals(DYNAMICCHOICECOMBOBOX))
		{
			return buildDynamicChoiceComboBox(line, line_strings,
			                                  parents, componentManager);
		}
		// color combo box
		else if(line_strings[0].equals(COLORCOMBOBOX))
		{
			return buildColorComboBox(line, line_strings,
			                          parents, componentManager);
		}
		// mapped combo box
		else if(line_strings[0].equals(MAPPEDCOMBOBOX))
		{
			return buildMappedComboBox(line, line_strings,
			                          parents, componentManager);
		}
		// exlusive subtool bar
		else if(line_strings[0].equals(EXCLUSIVESUBTOOLBAR))
		{
			// EXCLUSIVESUBTOOLBAR works like EXCLUSIVEMENU for tool bars and pushes onto the same
			// init-value and state-keeper stacks.
			return buildExclusiveSubToolBar(line, line_strings,
			                                contexts, parents,
			                                exclusiveSetInitValues,
			                                stateKeepers);
		}
		// subtool bar choice
		else if(line_strings[0].equals(SUBTOOLBARCHOICE))
		{
			// Each SUBTOOLBARCHOICE opens a sub tool bar that collects the button lines up to its
			// END.
			return buildSubToolBarChoice(line, line_strings,
			                             contexts, parents);
		}
		// bad line
		printErrorMessage(line, "unrecognized keyword \"" +
		                        line_strings[0] + "\".");
		// bad line
		return false;
	}

	/**
	* Used internally to end any container.
	*/
	private static boolean finishContainer(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents,
	               ArrayList exclusiveSetInitValues,
	               ArrayList stateKeepers,
	               String[] imageDirectory,
	               ComponentManager componentManager)
	{
		// sanity check
		if(line_strings.length != 1)
		{
			// END takes no arguments; extra cells are an error rather than being ignored.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  END + "\".");
			return false;
		}
		// Guards the pops at the end of this method, which would fail on an empty parents stack.
		if(parents.size() == 0)
		{
			printErrorMessage(line, "unmatched " + END + ".");
			return false;
		}
		// context dependent work:
		String context = (String)contexts.get(contexts.size() - 1);
		// Closing one choice of an exclusive set: the choice works out which identifiers to keep
		// state for from the enclosing set's state-keeper set, then saves its state. Each choice
		// is saved here before the set's own END restores the starting choice.
		if(context.equals(MENUCHOICE) || context.equals(SUBTOOLBARCHOICE))
		{
			((ExclusiveSetChoice)parents.get(parents.size() - 1))
			               .determineIdentifiers(
			               (HashSet)stateKeepers.get(stateKeepers.size() - 1),
			               componentManager);
			((ExclusiveSetChoice)parents.get(parents.size() - 1))
			               .saveState(componentManager);
		}
		else if(context.equals(EXCLUSIVEMENU))
		{
			// The same array buildExclusiveMenu pushed: [0] is the set identifier and [1] is the
			// starting choice identifier.
			String[] e_dot = (String[])
			   exclusiveSetInitValues.get(exclusiveSetInitValues.size() - 1);
			// While an EXCLUSIVEMENU is open its parent entry is the list that buildMenuChoice
			// fills, one ExclusiveMenu per MENUCHOICE.
			ExclusiveMenuList l = (ExclusiveMenuList)
			               (parents.get(parents.size() - 1));
			ExclusiveMenu[] menus = new ExclusiveMenu[l.size()];
			ExclusiveMenu exclusiveSetInitVal = null;
			// Copies the choices into an array in definition order and remembers the one whose
			// identifier matches the starting choice; if several matched the last would win, but
			// buildMenuChoice rejects duplicates.
			for(int m = 0; m < menus.length; m++)
			{
				menus[m] = l.get(m);
				if(menus[m].getIdentifier().equals(e_dot[1]))
					exclusiveSetInitVal = menus[m];
			}
			// The entry below the list is whatever opened the exclusive set (a MenuBar or a
			// Menu-like parent), which must act as an ExclusiveSetContainer.
			ExclusiveSetContainer container = (ExclusiveSetContainer)
			               (parents.get(parents.size() - 2));
			// The set is attached to its container only now, once all its choices exist, and the
			// container is registered under the set identifier.
			container.addExclusiveSet(e_dot[0], menus, e_dot[1]);
			componentManager.registerExclusiveSetContainer(container,
			               e_dot[0]);
			// The starting choice is selected even if no choice matched it; in that case no saved
			// state is restored below.
			componentManager.setExclusiveSetChoice(e_dot[0], e_dot[1]);
			if(exclusiveSetInitVal != null)
				exclusiveSetInitVal.restoreState(componentManager);
			// Pops the init values and state keepers pushed by buildExclusiveMenu, keeping those
			// stacks in step with the open exclusive sets.
			exclusiveSetInitValues
			               .remove(exclusiveSetInitValues.size() - 1);
			stateKeepers.remove(stateKeepers.size() - 1);
		}
		else if(context.equals(EXCLUSIVESUBTOOLBAR))
		{
			// Same steps as the EXCLUSIVEMENU branch, but for tool-bar choices; [0] is the set
			// identifier and [1] the starting sub tool bar.
			String[] e_dot = (String[])
			               exclusiveSetInitValues
			               .get(exclusiveSetInitValues.size() - 1);
			// The list filled by buildSubToolBarChoice, one ExclusiveSubToolBar per
			// SUBTOOLBARCHOICE.
			ExclusiveSubToolBarList l = (ExclusiveSubToolBarList)
			               (parents.get(parents.size() - 1));
			ExclusiveSubToolBar[] menus = new ExclusiveSubToolBar[l.size()];
			ExclusiveSubToolBar exclusiveSetInitVal = null;
			// Finds the starting sub tool bar by identifier, as in the menu case.
			for(int m = 0; m < menus.length; m++)
			{
				menus[m] = l.get(m);
				if(menus[m].getIdentifier().equals(e_dot[1]))
					exclusiveSetInitVal = menus[m];
			}
			// The entry below the list is the ToolBar that opened this set, used here as an
			// ExclusiveSetContainer.
			ExclusiveSetContainer container = (ExclusiveSetContainer)
			               (parents.get(parents.size() - 2));
			// Attaches the finished set, registers the tool bar under the set identifier and
			// selects the starting choice.
			container.addExclusiveSet(e_dot[0], menus, e_dot[1]);
			componentManager.registerExclusiveSetContainer(container,
			               e_dot[0]);
			componentManager.setExclusiveSetChoice(e_dot[0], e_dot[1]);
			// Restores the state the starting sub tool bar saved at its END; this is skipped when
			// the starting identifier matched no choice.
			if(exclusiveSetInitVal != null)
				exclusiveSetInitVal.restoreState(componentManager);
			// Pops the stacks pushed by buildExclusiveSubToolBar.
			exclusiveSetInitValues
			               .remove(exclusiveSetInitValues.size() - 1);
			stateKeepers.remove(stateKeepers.size() - 1);
		}
		else if(context.equals(TOOLBAR))
		{
			((ToolBar)parents.get(parents.size() - 1)).addSeparator(
			               new Dimension(4, 4));
			// Clears the image prefix when the tool bar closes; the next TOOLBAR line sets it
			// again.
			imageDirectory[0] = null;
		}
		// disable empty menus
		else if(context.equals(MENU)
		   && parents.get(parents.size() - 1) instanceof Menu)
		{
			// A menu that received no items is left visible but disabled.
			Menu menu = (Menu)parents.get(parents.size() - 1);
			if(menu.getItemCount() == 0)
				menu.setEnabled(false);
		}
		// background processing label tool
		else if(context.equals(MENUBAR) && parents.get(parents.size() - 1) instanceof MenuBar)
		{
			// grab the menu bar:
			MenuBar menubar = (MenuBar)parents.get(parents.size() - 1);
			// add the idle/busy tool:
			menubar.add(Box.createHorizontalGlue());
			// Icons are loaded relative to the fxc.home system property, falling back to "../.."
			// when it is unset.
			ImageIcon idleIcon = new ImageIcon(System.getProperty(FXC_HOME, "../..") + "/fsl/data/config/buttons/ready.gif");
			ImageIcon busyIcon = new ImageIcon(System.getProperty(FXC_HOME, "../..") + "/fsl/data/config/buttons/busy.gif");
			// The label starts with the idle icon and sits at the right end of the menu bar,
			// because the glue added above takes up the free space and the strut leaves a 5-pixel
			// margin.
			JLabel label = new JLabel(idleIcon);
			menubar.add(label);
			menubar.add(Box.createHorizontalStrut(5));
			// register with the component manager:
			componentManager.registerBackgroundProcessingLabel(idleIcon, busyIcon, label);
		}
		// delete current context
		contexts.remove(contexts.size() - 1);
		// contexts and parents are popped together so they stay aligned for the next line.
		parents.remove(parents.size() - 1);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a MenuBar.
	*/
	private static boolean buildMenuBar(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents,
	               ArrayList products)
	{
		// sanity check
		if(line_strings.length != 2)
		{
			// MENUBAR takes exactly one argument, the menu bar name.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  MENUBAR + " menuBarName\".");
			return false;
		}
		// check for MENUBAR name conflict
		for(int p = 0; p < products.size(); p++)
		{
			// Names are compared only among MenuBar products, so a tool bar or popup with the same
			// name is allowed.
			if(products.get(p) instanceof MenuBar
			   && ((MenuBar)products.get(p)).
			                  getName().equals(line_strings[1]))
			{
				printErrorMessage(line, MENUBAR + " \"" +
				                        line_strings[1] +
				                        "\" is already defined.");
				return false;
			}
		}
		// make it
		MenuBar menuBar = new MenuBar(line_strings[1]);
		// and manage it
		contexts.add(MENUBAR);
		// Pushing the menu bar makes it the parent for the MENU and EXCLUSIVEMENU lines that
		// follow.
		parents.add(menuBar);
		// save it
		products.add(menuBar);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a Menu.
	*/
	private static boolean buildMenu(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents,
	               ComponentManager componentManager)
	{
		// figure out if this is menu bar's or menu's submenu
		String parentContext = (String)contexts.get(contexts.size() - 1);
		// Submenus (under MENU, MENUCHOICE or POPUPMENU) may give an optional fourth cell as an
		// identifier; a menu directly under MENUBAR must have exactly three cells. For example,
		// "MENU Recent R recentMenu" is accepted inside a MENU but rejected under MENUBAR.
		boolean multipleLength =
		               (parentContext.equals(MENU)
		                  || parentContext.equals(MENUCHOICE)
		                  || parentContext.equals(POPUPMENU));
		// sanity check
		if(((multipleLength && line_strings.length != 3)
		    && line_strings.length != 4)
		   || (!multipleLength && line_strings.length != 3))
		{
			// The message shows the argument form allowed in the current context.
			if(!multipleLength)
				printErrorMessage(line,
				                  "wrong number of args: should be \"" +
				                  MENU + " menuName mnemonic\".");
			else
				printErrorMessage(line,
				                  "wrong number of args: should be \"" +
				                  MENU + " menuName mnemonic " +
				                  "?menuIdentifier?\".");
			return false;
		}
		// check mnemonic
		if(!checkMnemonic(line, line_strings[2]))
			return false;
		// make it
		Menu menu = new Menu(line_strings[1]);
		// An empty mnemonic cell means no mnemonic; checkMnemonic has already ensured a non-empty
		// one is a single character.
		if(!line_strings[2].equals(""))
			menu.setMnemonic(line_strings[2].charAt(0));
		// and set up button if state wanted
		((JComponent)parents.get(parents.size() - 1)).add(menu);
		// Only the four-cell form is registered with componentManager, under the identifier in
		// cell 3.
		if(line_strings.length == 4)
			componentManager
			               .registerBasicComponent(menu, line_strings[3]);
		// manage menu
		contexts.add(MENU);
		// The new menu becomes the parent for the following item lines until its END.
		parents.add(menu);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a DynamicChoiceMenu.
	*/
	private static boolean buildDynamicChoiceMenu(
	               int line,
	               String[] line_strings,
	               ArrayList parents,
	               ComponentManager componentManager)
	{
		// sanity check
		if(line_strings.length != 4)
		{
			// DYNAMICCHOICEMENU needs a name, a mnemonic cell (possibly empty) and a choice
			// identifier.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  DYNAMICCHOICEMENU + " menuName mnemonic " +
			                  "choiceIdentifier\".");
			return false;
		}
		// check mnemonic
		if(!checkMnemonic(line, line_strings[2]))
			return false;
		// make it
		DynamicChoiceMenu menu = new DynamicChoiceMenu(
		               line_strings[1],
		               line_strings[3]);
		// Cell 3 is used twice: it is passed to the constructor and is also the identifier the
		// menu is registered under.
		if(!line_strings[2].equals(""))
			menu.setMnemonic(line_strings[2].charAt(0));
		// and set up button
		((JComponent)parents.get(parents.size() - 1)).add(menu);
		// The menu is added to its parent first and then registered; no context is pushed, so it
		// takes no END.
		componentManager.registerDynamicChoiceComponent(menu,
		               line_strings[3]);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a JMenuItem that serves as a heading.
	*/
	private static boolean buildHeading(int line,
	                                    String[] line_strings,
	                                    ArrayList parents)
	{
		// sanity check
		if(line_strings.length != 2)
		{
			// HEADING takes exactly one argument, the displayed text.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  HEADING + " text\".");
			return false;
		}
		// make it
		JMenuItem item = new JMenuItem(line_strings[1]);
		// The heading is set apart only by italic blue text; it is an ordinary JMenuItem with no
		// command registered.
		item.setFont(item.getFont().deriveFont(java.awt.Font.ITALIC));
		item.setForeground(java.awt.Color.blue);
		// manage it
		((JComponent)parents.get(parents.size() - 1)).add(item);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a Separator.
	*/
	private static boolean buildSeparator(int line,
	                                      String[] line_strings,
	                                      ArrayList parents)
	{
		// sanity check
		if(line_strings.length != 1)
		{
			// SEPARATOR takes no arguments.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  SEPARATOR + "\".");
			return false;
		}
		// make it
		Object parent = parents.get(parents.size() - 1);
		// Sub tool bars are checked before tool bars and get a plain 10x10 JToolBar.Separator; a
		// ToolBar uses its own addSeparator of the same size, and a popup menu (including a
		// MENUBUTTON popup) uses its menu separator.
		if(parent instanceof ExclusiveSubToolBar)
		{
			((ExclusiveSubToolBar)parent).add(new JToolBar.Separator(
			               new Dimension(10, 10)));
		}
		else if(parent instanceof ToolBar)
		{
			((ToolBar)parent).addSeparator(new Dimension(10, 10));
		}
		else if(parent instanceof PopupMenu)
		{
			((PopupMenu)parent).addSeparator();
		}
		else
		{
			((Menu)parent).addSeparator();
		}
		// done; no error
		return true;
	}

	/**
	* Used internally to build a CommandItem.
	*/
	private static boolean buildCommandItem(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents,
	               ComponentManager componentManager)
	{
		// commands start are also dependent on menu vs. menu button
		boolean commandsStartIn4Not5 = contexts.get(contexts.size() - 1)
		               .equals(MENUBUTTON);
		// sanity check
		if(commandsStartIn4Not5 && line_strings.length < 4)
		{
			// Inside a MENUBUTTON the form has no accelerator cell, so at least one command must
			// follow in cell 3.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  COMMANDITEM + " text mnemonic commandIdentifier...\".");
			return false;
		}
		else if(!commandsStartIn4Not5 && line_strings.length < 5)
		{
			// Elsewhere cell 3 is the accelerator (possibly empty) and commands start at cell 4.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  COMMANDITEM + " text mnemonic accelerator " +
			                  "commandIdentifier...\".");
			return false;
		}
		// Validates SETTOGGLE and SETCHOICE directives among the command cells before anything is
		// built.
		if(!ensureAnySettingsArgs(
		               line_strings,
		               (commandsStartIn4Not5 ? 3 : 4),
		               line))
		{
			return false;
		}
		// check mnemonic
		if(!checkMnemonic(line, line_strings[2]))
			return false;
		// accelerator:
		KeyStroke acc = null;
		// An empty accelerator cell means none; a non-empty one that KeyStroke cannot parse has
		// already been logged and ends the build.
		if(!commandsStartIn4Not5 && !line_strings[3].equals(""))
		{
			acc = parseAccelerator(line, line_strings[3]);
			if(acc == null)
				return false;
		}
		// commands:
		String[] commands = getCommands(
		               line_strings,
		               (commandsStartIn4Not5 ? 3 : 4));
		// make it
		JMenuItem item = new JMenuItem(line_strings[1]);
		if(!line_strings[2].equals(""))
			item.setMnemonic(line_strings[2].charAt(0));
		if(acc != null)
			item.setAccelerator(acc);
		// The item is registered with its commands before it is added to the current parent.
		componentManager.registerCommandsComponent(item, commands);
		// manage it
		((JComponent)parents.get(parents.size() - 1)).add(item);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a JCheckBoxMenuItem.
	*/
	private static boolean buildToggleItem(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents,
	               ComponentManager componentManager)
	{
		// commands start are also dependent on menu vs. menu button
		boolean isStartState4Not5 = contexts.get(contexts.size() - 1)
		               .equals(MENUBUTTON);
		// sanity check
		if(isStartState4Not5 && line_strings.length != 4
		   && line_strings.length != 5)
		{
			// Menu-button form: text, mnemonic, toggle identifier and optional start state (four
			// or five cells).
			printErrorMessage(line, "wrong number of args: should be \"" +
			                        TOGGLEITEM + " text mnemonic " +
			                        "toggleIdentifier ?startState?\".");
			return false;
		}
		else if(!isStartState4Not5 && line_strings.length != 5
		   && line_strings.length != 6)
		{
			// Menu form adds an accelerator cell, giving five or six cells.
			printErrorMessage(line, "wrong number of args: should be \"" +
			                        TOGGLEITEM + " text mnemonic " +
			                        "accelerator toggleIdentifier " +
			                        "?startState?\".");
			return false;
		}
		// check mnemonic
		if(!checkMnemonic(line, line_strings[2]))
			return false;
		// accelerator:
		KeyStroke acc = null;
		// Accelerator handling is the same as in buildCommandItem.
		if(!isStartState4Not5 && !line_strings[3].equals(""))
		{
			acc = parseAccelerator(line, line_strings[3]);
			if(acc == null)
				return false;
		}
		// make it
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(line_strings[1]);
		if(!line_strings[2].equals(""))
			item.setMnemonic(line_strings[2].charAt(0));
		if(acc != null)
			item.setAccelerator(acc);
		// and set up button
		boolean hasStartState = ((isStartState4Not5
		                             && line_strings.length == 5)
		                          || (!isStartState4Not5
		                             && line_strings.length == 6));
		boolean startIsTrue = false;
		if(hasStartState)
		{
			String string =
			               line_strings[(isStartState4Not5 ? 4 : 5)]
			               .toLowerCase();
			// Matching is case-insensitive and only "true" and "1" mean on; for example "TRUE"
			// selects the item and "yes" leaves it off.
			startIsTrue = (string.equals("true")
			                  || string.equals("1"));
		}
		// Registered under the toggle identifier in cell 3 (menu button) or cell 4 (menu).
		componentManager.registerToggleComponent(item,
		               line_strings[(isStartState4Not5 ? 3 : 4)],
		               null);
		// The toggle is set only when a start state was given; otherwise its value is left to
		// componentManager.
		if(hasStartState)
			componentManager.setToggle(
			               line_strings[(isStartState4Not5 ? 3 : 4)],
			               startIsTrue);
		// manage it
		((JComponent)parents.get(parents.size() - 1)).add(item);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a JRadioButtonMenuItem.
	*/
	private static boolean buildChoiceItem(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents,
	               ComponentManager componentManager)
	{
		// commands start are also dependent on menu vs. menu button
		boolean isStartState5Not6 = contexts.get(contexts.size() - 1)
		               .equals(MENUBUTTON);
		// sanity check
		if(isStartState5Not6 && line_strings.length != 5
		   && line_strings.length != 6)
		{
			// Menu-button form: text, mnemonic, choice identifier, choice value and optional start
			// state (five or six cells).
			printErrorMessage(line, "wrong number of args: should be \""
			                  + CHOICEITEM + " text mnemonic "
			                  + "choiceIdentifier choice "
			                  + "?startState?\".");
			return false;
		}
		else if(!isStartState5Not6 && line_strings.length != 6
		   && line_strings.length != 7)
		{
			// Menu form adds an accelerator cell, giving six or seven cells.
			printErrorMessage(line, "wrong number of args: should be \""
			                  + CHOICEITEM + " text mnemonic "
			                  + "accelerator choiceIdentifier choice "
			                  + "?startState?\".");
			return false;
		}
		// check mnemonic
		if(!checkMnemonic(line, line_strings[2]))
			return false;
		// accelerator:
		KeyStroke acc = null;
		if(!isStartState5Not6 && !line_strings[3].equals(""))
		{
			acc = parseAccelerator(line, line_strings[3]);
			if(acc == null)
				return false;
		}
		// make it
		JRadioButtonMenuItem item =
		               new JRadioButtonMenuItem(line_strings[1]);
		if(!line_strings[2].equals(""))
			item.setMnemonic(line_strings[2].charAt(0));
		if(acc != null)
			item.setAccelerator(acc);
		// The action command carries this item's choice value, which distinguishes it from the
		// other items registered under the same choice identifier.
		item.setActionCommand(line_strings[(isStartState5Not6 ? 4 : 5)]);
		// As with toggles, the start state is present only at the longest allowed length.
		boolean hasStartState = ((isStartState5Not6
		                             && line_strings.length == 6)
		                          || (!isStartState5Not6
		                             && line_strings.length == 7));
		boolean startIsTrue = false;
		if(hasStartState)
		{
			String string =
			               line_strings[(isStartState5Not6 ? 5 : 6)]
			               .toLowerCase();
			startIsTrue = (string.equals("true")
			                  || string.equals("1"));
		}
		// Many items can be registered under one choice identifier; they form one group of
		// alternatives.
		componentManager
			               .registerChoiceComponent(item,
			               line_strings[(isStartState5Not6 ? 3 : 4)],
			               null);
		// Only a true start state selects the choice, so "false" has the same effect as leaving
		// the cell out. For example, {CHOICEITEM, Red, R, "", color, red, true} calls
		// setChoice("color", "red").
		if(startIsTrue)
			componentManager
			                  .setChoice(
			                  line_strings[(isStartState5Not6 ? 3 : 4)],
			                  line_strings[(isStartState5Not6 ? 4 : 5)]);
		// manage it
		((JComponent)parents.get(parents.size() - 1)).add(item);
		// done; no error
		return true;
	}

	/**
	* Used internally to build an ExclusiveMenu.
	*/
	private static boolean buildExclusiveMenu(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents,
	               ArrayList exclusiveSetInitValues,
	               ArrayList stateKeepers)
	{
		// top-level menu or menu's submenu
		boolean notMultipleLength =
		               !(contexts.get(contexts.size() - 1).equals(MENUBAR));
		// sanity check
		if(notMultipleLength && line_strings.length < 5)
		{
			// When not directly under MENUBAR the form is: menu name, mnemonic, set identifier,
			// starting choice, then optional state keepers.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  EXCLUSIVEMENU + " menuName mnemonic " +
			                  "menuChoiceIdentifier " +
			                  "startingMenuChoice ?stateKeeper...?\".");
			return false;
		}
		else if(!notMultipleLength && line_strings.length < 3)
		{
			// Directly under MENUBAR there is no name or mnemonic here; each MENUCHOICE supplies
			// its own.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  EXCLUSIVEMENU + "menuChoiceIdentifier " +
			                  "startingMenuChoice ?stateKeeper...?\".");
			return false;
		}
		// check for duplicate menu name
		if((((ExclusiveSetContainer)
		               parents.get(parents.size() - 1))
		               .hasSet(line_strings[(notMultipleLength ? 3 : 1)])))
		{
			printErrorMessage(line,
			                  "" + EXCLUSIVEMENU + " \""
			                  + line_strings[(notMultipleLength ? 3 : 1)]
			                  + "\" is already defined in this "
			                  + MENUBAR + ".");
			return false;
		}
		// check mnemonic
		if(notMultipleLength && !checkMnemonic(line, line_strings[2]))
			return false;
		// add to exclusive set containers stack
		ExclusiveMenuList exclusiveMenuList = new ExclusiveMenuList();
		contexts.add(EXCLUSIVEMENU);
		parents.add(exclusiveMenuList);
		// In the nested form the menu name and mnemonic are stored in slots 2 and 3 so every
		// MENUCHOICE reuses them. For example, "EXCLUSIVEMENU View V mode basic" stores {mode,
		// basic, View, V}.
		String[] e_dot_stuff = new String[(notMultipleLength ? 4 : 2)];
		e_dot_stuff[0] =
		               line_strings[(notMultipleLength ? 3 : 1)];
		e_dot_stuff[1] =
		               line_strings[(notMultipleLength ? 4 : 2)];
		if(notMultipleLength)
		{
			e_dot_stuff[2] = line_strings[1];
			e_dot_stuff[3] = line_strings[2];
		}
		exclusiveSetInitValues.add(e_dot_stuff);
		HashSet stateKeeperSet = null;
		// A nested exclusive menu inherits a copy of the enclosing set's state keepers, so adding
		// to it leaves the outer set unchanged.
		if(stateKeepers.size() > 0)
			stateKeeperSet = new HashSet(
		                    (HashSet)stateKeepers
			                     .get(stateKeepers.size() - 1));
		else
			stateKeeperSet = new HashSet();
		// Cells after the starting choice (from 5 in the nested form, from 3 under MENUBAR) are
		// extra state-keeper identifiers.
		for(int arg = (notMultipleLength ? 5 : 3);
		    arg < line_strings.length;
		    arg++)
		{
			stateKeeperSet.add(line_strings[arg]);
		}
		// Pushed together with the init values so that finishContainer can pop both when this set
		// ends.
		stateKeepers.add(stateKeeperSet);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a MenuChoice.
	*/
	private static boolean buildMenuChoice(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents,
	               ArrayList exclusiveSetInitValues)
	{
		// top-level menu or menu's submenu
		boolean notMultipleLength =
		               !(contexts.get(contexts.size() - 2).equals(MENUBAR));
		// sanity check
		if(notMultipleLength && line_strings.length != 2)
		{
			// The context below EXCLUSIVEMENU decides the form: nested sets need only the choice
			// identifier.
			printErrorMessage(line, "wrong number of args: should be \""
			                  + MENUCHOICE + " menuChoice\".");
			return false;
		}
		else if(!notMultipleLength && line_strings.length != 4)
		{
			// Under MENUBAR each choice is a visible menu of its own, so it gives its own name and
			// mnemonic.
			printErrorMessage(line, "wrong number of args: should be \""
			                  + MENUCHOICE + " menuChoice menuName "
			                  + "mnemonic\".");
			return false;
		}
		// check for duplicate menuChoice identifier
		ExclusiveMenuList l = (ExclusiveMenuList)
		               (parents.get(parents.size() - 1));
		// Choice identifiers must be unique within one exclusive set; finishContainer later looks
		// up the starting choice by this identifier.
		for(int menu = 0; menu < l.size(); menu++)
		{
			if(l.get(menu).getIdentifier().equals(line_strings[1]))
			{
				printErrorMessage(line,
				                  "" + MENUCHOICE + " \""
				                  + line_strings[1]
				                  + "\" is already defined in this "
				                  + EXCLUSIVEMENU
				                  + ".");
				return false;
			}
		}
		// check mnemonic
		if(!notMultipleLength && !checkMnemonic(line, line_strings[3]))
			return false;
		// make it
		String[] e_dot_stuff = (notMultipleLength
		                      ? (String[])
		                          exclusiveSetInitValues
		                             .get(exclusiveSetInitValues.size()
		                             - 1)
		                      : null);
		// Continuing the example, a nested "MENUCHOICE basic" becomes ExclusiveMenu("View",
		// "basic") with mnemonic V taken from the stored values.
		ExclusiveMenu menu =
		       new ExclusiveMenu(
		          (notMultipleLength ? e_dot_stuff[2]
		                             : line_strings[2]),
		          line_strings[1]);
		if((notMultipleLength && !e_dot_stuff[3].equals(""))
		   || (!notMultipleLength && !line_strings[3].equals("")))
		{
			menu.setMnemonic((notMultipleLength ? e_dot_stuff[3]
			                                    : line_strings[3]).charAt(0));
		}
		// add to exclusive set containers stack
		l.add(menu);
		contexts.add(MENUCHOICE);
		parents.add(menu);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a PopupMenu.
	*/
	private static boolean buildPopupMenu(int line,
	                                      String[] line_strings,
	                                      ArrayList contexts,
	                                      ArrayList parents,
	                                      ArrayList products)
	{
		// sanity check
		if(line_strings.length != 2)
		{
			// POPUPMENU takes exactly one argument, its name, which becomes the popup's label.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  POPUPMENU + " menuName\".");
			return false;
		}
		// check for defined PopupMenu of this name
		for(int der = 0; der < products.size(); der++)
		{
			// Uniqueness is checked by label among PopupMenu products only.
			if(products.get(der) instanceof PopupMenu
			   && ((PopupMenu)products.get(der))
			               .getLabel().equals(line_strings[1]))
			{
				printErrorMessage(line, "" + POPUPMENU + " \"" +
				                  line_strings[1] + "\" is already " +
				                  "defined.");
				return false;
			}
		}
		// make it
		PopupMenu popupMenu = new PopupMenu(line_strings[1]);
		// manage it
		contexts.add(POPUPMENU);
		// The popup becomes the parent for item lines until its END.
		parents.add(popupMenu);
		// save it
		products.add(popupMenu);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a ToolBar.
	*/
	private static boolean buildToolBar(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents,
	               ArrayList products,
	               String[] imageDirectory)
	{
		// sanity check
		if(line_strings.length < 2 || line_strings.length > 4)
		{
			// TOOLBAR takes a name plus optional group and image-directory cells: two to four
			// cells.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  TOOLBAR + " toolBarName ?toolBarGroup? " +
			                  "?imageDirectory?\".");
			return false;
		}
		// check for TOOLBAR name conflict
		for(int p = 0; p < products.size(); p++)
		{
			// Names are compared only among ToolBar products.
			if(products.get(p) instanceof ToolBar
			                  && ((ToolBar)products.get(p))
			                  .getName().equals(line_strings[1]))
		         {
			         printErrorMessage(line, "" + TOOLBAR + " \""
			                           + line_strings[1]
			                           + "\" is already defined.");
			         return false;
		         }
		}
		// make it
		ToolBar toolBar;
		// An empty group cell is treated the same as an absent one.
		if(line_strings.length > 2 && !line_strings[2].equals(""))
		{
			toolBar = new ToolBar(line_strings[1], line_strings[2]);
		}
		else
		{
			toolBar = new ToolBar(line_strings[1]);
		}
		// Starts the tool bar with a 4x4 gap; finishContainer adds a matching one at the end.
		toolBar.addSeparator(new Dimension(4, 4));
		// and manage it
		contexts.add(TOOLBAR);
		parents.add(toolBar);
		// save it
		products.add(toolBar);
		// and set image-directory
		if(line_strings.length == 4 && !line_strings[3].equals(""))
		{
			// A separator is appended when missing, so button image names can be concatenated
			// directly. For example "icons" becomes "icons/", while "icons/" and "icons\" stay
			// unchanged.
			imageDirectory[0] = line_strings[3];
			if(!(imageDirectory[0].endsWith("/"))
			   && !(imageDirectory[0].endsWith("\\")))
			{
				imageDirectory[0] += "/";
			}
		}
		else
		{
			// With no directory cell, image names are used as they stand.
			imageDirectory[0] = "";
		}
		// done; no error
		return true;
	}

	/**
	* Used internally to build a ToolBarButton.
	*/
	private static boolean buildCommandButton(
	               int line,
	               String[] line_strings,
	               ArrayList parents,
	               String imageDirectory,
	               ComponentManager componentManager)
	{
		// sanity check
		if(line_strings.length < 4)
		{
			// COMMANDBUTTON needs an image, tooltip text and at least one command (four or more
			// cells).
			printErrorMessage(line, "wrong number of args: should be "
			                  + "\"" + COMMANDBUTTON + " "
			                  + "gifImageFile text commandIdentifier"
			                  + "...\".");
			return false;
		}
		// Commands start at cell 3, after the image and text cells.
		if(!ensureAnySettingsArgs(line_strings, 3, line))
			return false;
		String[] commands = getCommands(line_strings, 3);
		// make it:
		ToolBarButton button = new
			               ToolBarButton(new ImageIcon(imageDirectory
			               + line_strings[1]));
		button.setToolTipText(line_strings[2]);
		componentManager.registerCommandsComponent(button, commands);
		// and manage it
		Object parent = parents.get(parents.size() - 1);
		// Inside a SUBTOOLBARCHOICE the parent is the sub tool bar; otherwise it is the tool bar
		// itself.
		if(parent instanceof ExclusiveSubToolBar)
			((ExclusiveSubToolBar)parent).add(button);
		else
			((ToolBar)parent).add(button);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a ColoredCommandButton.
	*/
	private static boolean buildColoredCommandButton(
	               int line,
	               String[] line_strings,
	               ArrayList parents,
	               String imageDirectory,
	               ComponentManager componentManager)
	{
		// sanity check
		if(line_strings.length < 5)
		{
			// The colored variant puts a color cell before the commands, so it needs at least five
			// cells.
			printErrorMessage(line, "wrong number of args: should be "
			                  + "\"" + COLOREDCOMMANDBUTTON + " gifImageFile "
			                  + "text color commandIdentifier"
			                  + "...\".");
			return false;
		}
		if(!ensureAnySettingsArgs(line_strings, 4, line))
			return false;
		// The color is a field name of java.awt.Color such as "red" or "RED"; see parseColor.
		Color color = parseColor(line, line_strings[3]);
		if(color == null)
			return false;
		String[] commands = getCommands(line_strings, 4);
		// make it:
		ToolBarButton button = new
			               ToolBarButton(new ImageIcon(imageDirectory
			               + line_strings[1]));
		button.setToolTipText(line_strings[2]);
		// The button flashes the given color while the mouse is over it, if it is enabled.
		button.addMouseListener(new FlashColorListener(button, color));
		componentManager.registerCommandsComponent(button, commands);
		// and manage it
		Object parent = parents.get(parents.size() - 1);
		if(parent instanceof ExclusiveSubToolBar)
			((ExclusiveSubToolBar)parent).add(button);
		else
			((ToolBar)parent).add(button);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a ToolBarToggleButton.
	*/
	private static boolean buildCheckBox(
	               int line,
	               String[] line_strings,
	               ArrayList parents,
	               String imageDirectory,
	               ComponentManager componentManager)
	{
		// sanity check
		if(line_strings.length != 4 && line_strings.length != 5)
		{
			// CHECKBOX takes an image, text, toggle identifier and optional start state: four or
			// five cells.
			printErrorMessage(line,
			                  "wrong number of args: should be \""
			                  + CHECKBOX + " gifImageFile text "
			                  + "toggleIdentifier ?startState?\".");
			return false;
		}
		// make it
		ToolBarToggleButton button = new
		               ToolBarToggleButton(new ImageIcon(imageDirectory
		               + line_strings[1]));
		button.setToolTipText(line_strings[2]);
		// and set up button
		boolean hasStartState = (line_strings.length == 5);
		boolean startIsTrue = false;
		if(hasStartState)
		{
			// Only "true" or "1", in any case, turn it on.
			String string = line_strings[4].toLowerCase();
			startIsTrue = (string.equals("true")
			                  || string.equals("1"));
		}
		// Registered first, so the optional setToggle below applies to an identifier that already
		// has this button.
		componentManager.registerToggleComponent(button,
		               line_strings[3], null);
		if(hasStartState)
			componentManager.setToggle(line_strings[3], startIsTrue);
		// manage it
		Object parent = parents.get(parents.size() - 1);
		if(parent instanceof ExclusiveSubToolBar)
			((ExclusiveSubToolBar)parent).add(button);
		else
			((ToolBar)parent).add(button);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a ColoredToolBarToggleButton.
	*/
	private static boolean buildColoredCheckBox(int line,
	                                            String[] line_strings,
	                                            ArrayList parents,
	                                            String imageDirectory,
	                                            ComponentManager
	                                            componentManager)
	{
		// sanity check
		if(line_strings.length != 5 && line_strings.length != 6)
		{
			// Like CHECKBOX with a color cell inserted at 3, so five or six cells, with the
			// identifier at 4 and the start state at 5.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  COLOREDCHECKBOX + " gifImageFile " +
			                  "text color toggleIdentifier " +
			                  "?startState?\".");
			return false;
		}
		Color color = parseColor(line, line_strings[3]);
		if(color == null)
			return false;
		// make it
		ToolBarToggleButton button = new
		               ToolBarToggleButton(new ImageIcon(imageDirectory
		               + line_strings[1]));
		button.setToolTipText(line_strings[2]);
		// The listener is attached before the start state is applied, so a selection change made
		// then also recolors the button.
		button.addItemListener(new SelectionColorListener(button, color));
		// and set up button
		boolean hasStartState = (line_strings.length == 6);
		boolean startIsTrue = false;
		if(hasStartState)
		{
			String string = line_strings[5].toLowerCase();
			startIsTrue = (string.equals("true")
			                  || string.equals("1"));
		}
		componentManager.registerToggleComponent(button,
		               line_strings[4], null);
		if(hasStartState)
			componentManager.setToggle(
			               line_strings[4],
			               startIsTrue);
		// and manage it
		Object parent = parents.get(parents.size() - 1);
		if(parent instanceof ExclusiveSubToolBar)
			((ExclusiveSubToolBar)parent).add(button);
		else
			((ToolBar)parent).add(button);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a ToolBarToggleButton.
	*/
	private static boolean buildRadioButton(
	               int line,
	               String[] line_strings,
	               ArrayList parents,
	               String imageDirectory,
	               ComponentManager componentManager)
	{
		// sanity check
		if(line_strings.length != 5 && line_strings.length != 6)
		{
			// RADIOBUTTON takes an image, text, choice identifier, choice value and optional start
			// state: five or six cells.
			printErrorMessage(line,
			                  "wrong number of args: should be \""
			                  + RADIOBUTTON + " gifImageFile text "
			                  + "choiceIdentifier choice "
			                  + "?startState?\".");
			return false;
		}
		// make it
		ToolBarToggleButton button = new
		               ToolBarToggleButton(new ImageIcon(imageDirectory
		               + line_strings[1]));
		button.setToolTipText(line_strings[2]);
		// The action command carries the choice value, as with CHOICEITEM.
		button.setActionCommand(line_strings[4]);
		// and set up button
		boolean hasStartState = (line_strings.length == 6);
		boolean startIsTrue = false;
		if(hasStartState)
		{
			String string = line_strings[5].toLowerCase();
			startIsTrue = (string.equals("true")
			                  || string.equals("1"));
		}
		componentManager.registerChoiceComponent(button,
		               line_strings[3], null);
		// Only a true start state selects this value for the choice identifier.
		if(startIsTrue)
			componentManager
			                  .setChoice(
			                  line_strings[3], line_strings[4]);
		// manage it
		Object parent = parents.get(parents.size() - 1);
		if(parent instanceof ExclusiveSubToolBar)
			((ExclusiveSubToolBar)parent).add(button);
		else
			((ToolBar)parent).add(button);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a ColoredToolBarToggleButton.
	*/
	private static boolean buildColoredRadioButton(
	               int line,
	               String[] line_strings,
	               ArrayList parents,
	               String imageDirectory,
	               ComponentManager componentManager)
	{
		// sanity check
		if(line_strings.length != 6 && line_strings.length != 7)
		{
			// Color at 3, identifier at 4, value at 5 and optional start state at 6: six or seven
			// cells.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  COLOREDRADIOBUTTON + " gifImageFile " +
			                  "text color choiceIdentifier " +
			                  "choice ?startState?\".");
			return false;
		}
		Color color = parseColor(line, line_strings[3]);
		if(color == null)
			return false;
		// make it
		ToolBarToggleButton button = new
		               ToolBarToggleButton(new ImageIcon(imageDirectory
		               + line_strings[1]));
		button.setToolTipText(line_strings[2]);
		button.setActionCommand(line_strings[5]);
		// Recolors while selected; attached before any start state is applied.
		button.addItemListener(new SelectionColorListener(button, color));
		// and set up button
		boolean hasStartState = (line_strings.length == 7);
		boolean startIsTrue = false;
		if(hasStartState)
		{
			String string = line_strings[6].toLowerCase();
			startIsTrue = (string.equals("true")
			                  || string.equals("1"));
		}
		componentManager.registerChoiceComponent(button,
		               line_strings[4], null);
		if(startIsTrue)
			componentManager
			                  .setChoice(
			                  line_strings[4], line_strings[5]);
		// manage it
		Object parent = parents.get(parents.size() - 1);
		if(parent instanceof ExclusiveSubToolBar)
			((ExclusiveSubToolBar)parent).add(button);
		else
			((ToolBar)parent).add(button);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a ToolBarMenuButton.
	*/
	private static boolean buildMenuButton(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents,
	               String imageDirectory,
	               ComponentManager componentManager)
	{
		// sanity check
		if(line_strings.length != 3 && line_strings.length != 4)
		{
			// MENUBUTTON takes an image, text and an optional identifier: three or four cells.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  MENUBUTTON + " gifImageFile text " +
			                  "?menuButtonIdentifier?\".");
			return false;
		}
		// make it
		ToolBarMenuButton menuButton = new
		               ToolBarMenuButton(new ImageIcon(imageDirectory +
		               line_strings[1]));
		menuButton.setToolTipText(line_strings[2]);
		// and manage it
		Object parent = parents.get(parents.size() - 1);
		if(parent instanceof ExclusiveSubToolBar)
			((ExclusiveSubToolBar)parent).add(menuButton);
		else
			((ToolBar)parent).add(menuButton);
		// Only the four-cell form is registered with componentManager.
		if(line_strings.length == 4)
			componentManager.registerBasicComponent(menuButton,
			               line_strings[3]);
		// also add popupmenu for managing the menuButton's submenu
		PopupMenu popupMenu = new PopupMenu();
		menuButton.setMenu(popupMenu);
		// and add for managing Menu's
		contexts.add(MENUBUTTON);
		// The popup becomes the parent under the MENUBUTTON context, so following item lines use
		// the form without an accelerator cell and end at END.
		parents.add(popupMenu);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a ToolBarComboBox.
	*/
	private static boolean buildComboBox(
	               int line,
	               String[] line_strings,
	               ArrayList parents,
	               ComponentManager componentManager)
	{
		// sanity check
		if(line_strings.length < 5)
		{
			// COMBOBOX takes text, a choice identifier, a starting choice and at least one choice:
			// five or more cells.
			printErrorMessage(line,
				               "wrong number of args: should be \""
				               + COMBOBOX + " text choiceIdentifier "
				               + "startingChoice choice...\".");
			return false;
		}
		// make it
		ToolBarComboBox box = new ToolBarComboBox();
		// The drop-down shows up to 24 rows before scrolling.
		box.setMaximumRowCount(24);
		box.setToolTipText(line_strings[1]);
		// empty choices mark separator positions
		HashSet separators = null;
		// Counts the items added so far, so an empty cell records the index of the item it
		// follows. For example, choices {a, "", b, c} add a, b and c and record separator set {0},
		// meaning after "a"; an empty first choice records -1.
		int separatedIndex = 0;
		for(int choice = 4; choice < line_strings.length; choice++)
		{
			if(line_strings[choice] == null
			   || line_strings[choice].length() == 0)
			{
				if(separators == null)
					separators = new HashSet();
				separators.add(separatedIndex - 1);
			}
			else
			{
				box.addItem(line_strings[choice]);
				separatedIndex++;
			}
		}
		// The separator-aware renderer wraps the current one only when some empty cell was seen.
		if(separators != null)
			box.setRenderer(new
			               SeparatorCapableListCellRenderer(
			               box.getRenderer(), separators));
		// and set up comboBox
		componentManager.registerChoiceComponent(box,
		               line_strings[2], null);
		// The starting choice is always applied, whether or not it is among the listed items.
		componentManager.setChoice(line_strings[2], line_strings[3]);
		// and manage it
		Object parent = parents.get(parents.size() - 1);
		if(parent instanceof ExclusiveSubToolBar)
			((ExclusiveSubToolBar)parent).add(box);
		else
			((ToolBar)parent).add(box);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a ToolBarDynamicChoiceComboBox.
	*/
	private static boolean buildDynamicChoiceComboBox(
	               int line,
	               String[] line_strings,
	               ArrayList parents,
	               ComponentManager componentManager)
	{
		// sanity check
		if(line_strings.length != 3)
		{
			// DYNAMICCHOICECOMBOBOX takes only text and a choice identifier; no items come from
			// the line.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  DYNAMICCHOICECOMBOBOX + " text " +
			                  "choiceIdentifier\".");
			return false;
		}
		// make it
		ToolBarDynamicChoiceComboBox box =
			               new ToolBarDynamicChoiceComboBox();
		box.setMaximumRowCount(24);
		box.setToolTipText(line_strings[1]);
		// and set up comboBox
		componentManager.registerDynamicChoiceComponent(box,
		               line_strings[2]);
		// and manage it
		Object parent = parents.get(parents.size() - 1);
		if(parent instanceof ExclusiveSubToolBar)
			((ExclusiveSubToolBar)parent).add(box);
		else
			((ToolBar)parent).add(box);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a ToolBarColorComboBox.
	*/
	private static boolean buildColorComboBox(
	               int line,
	               String[] line_strings,
	               ArrayList parents,
	               ComponentManager componentManager)
	{
		// sanity check
		if(line_strings.length < 5)
		{
			// Same layout as COMBOBOX, but each choice cell is a color specification.
			printErrorMessage(line,
				               "wrong number of args: should be \""
				               + COLORCOMBOBOX + " text choiceIdentifier "
				               + "startingChoice choice...\".");
			return false;
		}
		// make it
		ToolBarColorComboBox box = new ToolBarColorComboBox();
		box.setMaximumRowCount(24);
		box.setToolTipText(line_strings[1]);
		for(int color = 4; color < line_strings.length; color++)
		{
			// Any color cell that DrawingColorInfo cannot convert ends the build; items are Color
			// objects rather than strings.
			Color colorObject = DrawingColorInfo.getColorFromString(line_strings[color]);
			if(colorObject == null)
			{
				printErrorMessage(line, "bad color specifier \""
				                        + line_strings[color] + "\": "
				                        + "should be \"redValue "
				                        + "greenValue blueValue\"");
				return false;
			}
			box.addItem(colorObject);
		}
		// and set up comboBox
		componentManager.registerChoiceComponent(box,
		               line_strings[2], null);
		// The starting choice is passed on as the text from cell 3.
		componentManager.setChoice(line_strings[2], line_strings[3]);
		// and manage it
		Object parent = parents.get(parents.size() - 1);
		if(parent instanceof ExclusiveSubToolBar)
			((ExclusiveSubToolBar)parent).add(box);
		else
			((ToolBar)parent).add(box);
		// done; no error
		return true;
	}

	/**
	* Used internally to build a ToolBarComboBox from
	* mapped value data.
	*/
	private static boolean buildMappedComboBox(
	               int line,
	               String[] line_strings,
	               ArrayList parents,
	               ComponentManager componentManager)
	{
		// sanity check
		if(line_strings.length < 6
		   || line_strings.length % 2 == 1)
		{
			// After the three fixed arguments choices come in pairs, so the length must be even
			// and at least 6: a length of 6 gives one pair at cells 4 and 5, and 8 gives two.
			printErrorMessage(line,
				               "wrong number of args: should be \""
				               + MAPPEDCOMBOBOX + " text choiceIdentifier "
				               + "startingChoice choiceName choice"
				               + "...\".");
			return false;
		}
		// make it
		ToolBarComboBox box = new ToolBarComboBox();
		box.setMaximumRowCount(24);
		box.setToolTipText(line_strings[1]);
		// Steps two cells at a time, pairing each cell with the next one in a MappedComboBoxItem.
		for(int choice = 4; choice < line_strings.length; choice += 2)
		{
			box.addItem(new MappedComboBoxItem(
			               line_strings[choice],
			               line_strings[choice + 1]));
		}
		// and set up comboBox
		componentManager.registerChoiceComponent(box,
		               line_strings[2], null);
		componentManager.setChoice(line_strings[2], line_strings[3]);
		// and manage it
		Object parent = parents.get(parents.size() - 1);
		if(parent instanceof ExclusiveSubToolBar)
			((ExclusiveSubToolBar)parent).add(box);
		else
			((ToolBar)parent).add(box);
		// done; no error
		return true;
	}

	/**
	* Used internally to build an ExclusiveSubToolBar.
	*/
	private static boolean buildExclusiveSubToolBar(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents,
	               ArrayList exclusiveSetInitValues,
	               ArrayList stateKeepers)
	{
		// sanity check
		if(line_strings.length < 3)
		{
			// EXCLUSIVESUBTOOLBAR takes a set identifier, a starting choice and optional state
			// keepers: three or more cells.
			printErrorMessage(line,
			                  "wrong number of args: should be \"" +
			                  EXCLUSIVESUBTOOLBAR + " " +
			                  "subToolBarChoiceIdentifier " +
			                  "startingSubToolBarChoice " +
			                  "?stateKeeper...?\".");
			return false;
		}
		// check for duplicate menu name
		if(((ToolBar)parents.get(parents.size() - 1))
			               .hasSet(line_strings[1]))
		{
			printErrorMessage(line,
			                  "" + EXCLUSIVESUBTOOLBAR + " "
			                  + "\"" + line_strings[1] + "\" is already "
			                  + "defined in this " + TOOLBAR + ".");
			return false;
		}
		// add to exclusive set containers stack
		ExclusiveSubToolBarList exclusiveSubToolBarList = new
					       ExclusiveSubToolBarList();
		// The list becomes the parent that each SUBTOOLBARCHOICE adds to.
		contexts.add(EXCLUSIVESUBTOOLBAR);
		parents.add(exclusiveSubToolBarList);
		// Only the set identifier and starting choice are stored; sub tool bars have no name or
		// mnemonic.
		String[] e_dot_stuff = new String[2];
		e_dot_stuff[0] = line_strings[1];
		e_dot_stuff[1] = line_strings[2];
		exclusiveSetInitValues.add(e_dot_stuff);
		HashSet stateKeeperSet = null;
		// Unlike nested exclusive menus, each sub tool bar set starts its own state-keeper set and
		// inherits nothing.
		stateKeeperSet = new HashSet();
		for(int arg = 3; arg < line_strings.length; arg++)
			stateKeeperSet.add(line_strings[arg]);
		stateKeepers.add(stateKeeperSet);
		// done; no error
		return true;
	}

	/**
	* Used internally to build an ExclusiveSubToolBarChoice.
	*/
	private static boolean buildSubToolBarChoice(
	               int line,
	               String[] line_strings,
	               ArrayList contexts,
	               ArrayList parents)
	{
		// sanity check
		if(line_strings.length != 2)
		{
			// SUBTOOLBARCHOICE takes only its identifier.
			printErrorMessage(line, "wrong number of args: should be \""
			                  + SUBTOOLBARCHOICE + " subToolBarChoice"
			                  + "\".");
			return false;
		}
		// check for duplicate menuChoice identifier
		ExclusiveSubToolBarList l = (ExclusiveSubToolBarList)
			               (parents.get(parents.size() - 1));
		// Identifiers must be unique within one exclusive sub tool bar set, because
		// finishContainer matches the starting choice by identifier.
		for(int subToolBar = 0; subToolBar < l.size(); subToolBar++)
		{
			if(l.get(subToolBar).getIdentifier()
			               .equals(line_strings[1]))
			{
				printErrorMessage(line,
				                  "" + SUBTOOLBARCHOICE + " \""
				                  + line_strings[1] + "\" is already defined"
				                  + " in this " + EXCLUSIVESUBTOOLBAR + ".");
				return false;
			}
		}
		// allocate
		ExclusiveSubToolBar exclusiveSubToolBar =
					       new ExclusiveSubToolBar(line_strings[1]);
		// The sub tool bar is both listed in the set and pushed as the parent for the button lines
		// up to its END.
		contexts.add(SUBTOOLBARCHOICE);
		l.add(exclusiveSubToolBar);
		parents.add(exclusiveSubToolBar);
		// done; no error
		return true;
	}

	// VALIDATION UTILITIES:

	/**
	* Tests the data pieces after index to find either all proper
	* settoggle or setchoice directives or none/no pieces.
	*/
	private static boolean ensureAnySettingsArgs(String[] data_pieces,
	                                                       int index,
	                                                       int line)
	{
		// Scans the command cells from index onward; each SETTOGGLE or SETCHOICE must be followed
		// by two cells, an identifier and a value.
		for(int arg = index; arg < data_pieces.length; arg++)
		{
			if(data_pieces[arg].equals("SETTOGGLE")
			   || data_pieces[arg].equals("SETCHOICE"))
			{
				// Too few cells left after a directive is an error. For example, "... SETCHOICE
				// color" at the end of a line fails.
				if(arg + 2 >= data_pieces.length)
				{
					String istr = (data_pieces[arg]
					               .equals("SETTOGGLE")
					            ? "toggle" : "choice");
					printErrorMessage(line,
					               "wrong number of args for setting of "
					               + istr + "within command: must be \""
					               + data_pieces[arg] + " " + istr
					               + "Identifier "
					               + (istr.equals("toggle")
					               ? "state" : "choice")
					               + "\".");
					return false;
				}
				// Skips the two argument cells, so a value spelled SETTOGGLE is not itself read as
				// a directive; with the loop's own increment, the scan resumes just after the
				// pair.
				arg += 2;
			}
		}
		return true;
	}

	/**
	* Utility for determining if a keyword is appropriate in a given context.
	*/
	private static boolean checkKeyword(int line,
	                                    String keyword,
	                                    String context)
	{
		// Every context ever pushed appears in CONTEXT_KEYWORDS, so this search always finds an
		// index.
		int context_index = 0;
		for(; context_index < CONTEXT_KEYWORDS.length; context_index++)
		{
			if(context.equals(CONTEXT_KEYWORDS[context_index]))
				break;
		}
		// LEGAL_KEYWORDS_IN_CONTEXT is indexed by position in CONTEXT_KEYWORDS, so a new context
		// needs a row at the same index. For example, TOOLBAR is index 6, whose row has no MENU,
		// so a MENU line inside a tool bar is rejected.
		for(int keyword_index = 0;
		    keyword_index <
		    LEGAL_KEYWORDS_IN_CONTEXT[context_index].length;
		    keyword_index++)
		{
			if(keyword.equals(LEGAL_KEYWORDS_IN_CONTEXT
			               [context_index][keyword_index]))
			{
				return true;
			}
		}
		// bad context
		printErrorMessage(line,
		               "unexpected keyword \""
		               + keyword + "\" for context \""
		               + context + "\".");
		return false;
	}

	/**
	* Utility for testing bad mnemonic.
	*/
	private static boolean checkMnemonic(int line, String mnemonic)
	{
		// Zero or one character is accepted; empty means no mnemonic. For example "F" passes and
		// "Fi" fails.
		if(mnemonic.length() > 1)
		{
			printErrorMessage(line,
			                  "bad mnemonic \"" + mnemonic + "\".");
			return false;
		}
		return true;
	}

	// PARSING UTILITIES:

	/**
	* Utility to convert a string to a keystroke.
	*/
	private static KeyStroke parseAccelerator(int line, String accelerator)
	{
		// KeyStroke.getKeyStroke(String) returns null for text it cannot parse, which is logged
		// here and passed back so callers can stop.
		KeyStroke acc = KeyStroke.getKeyStroke(accelerator);
		if(acc == null)
			printErrorMessage(line,
			                  "bad accelerator \"" + accelerator + "\".");
		return acc;
	}

	/**
	* Used to parse color string.
	*/
	private static Color parseColor(int line, String param)
	{
		Color color = null;
		try
		{
			// Looks up a public static field of java.awt.Color by exact name, so "red" and "RED"
			// work. A missing name, or a field that is not a Color, throws and is caught below.
			color = (Color)(java.awt.Color.class.getField(param).get(null));
		}
		catch(Exception exception)
		{
			printErrorMessage(line, "bad color \"" + param + "\".");
		}
		// Null after a logged error, otherwise the named color.
		return color;
	}

	/**
	* Utility used to copy over only the command identifiers.
	*/
	private static String[] getCommands(String[] data_items, int index)
	{
		// Callers' length checks keep index within the array. For example, length 6 with index 4
		// gives two commands.
		String[] commands = new String[data_items.length - index];
		for(int argv = index; argv < data_items.length; argv++)
			commands[argv - index] = data_items[argv];
		return commands;
	}

	// ERROR UTILITIES:

	/**
	* Used internally to signal an error encountered during parsing.
	*/
	private static void printErrorMessage(int lineNumber,
	                                      String msg)
	{
		// Line indexes are zero-based inside the parser; the message shows them one-based.
		Logger.logProblem("line " + (lineNumber + 1) + ": " + msg);
	}
}
