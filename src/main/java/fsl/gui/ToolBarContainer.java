package fsl.gui;

import fsl.util.Logger;
import fsl.util.StateHolder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * floatingContainers and dialogs are parallel lists: the dialog at position i holds the container
 * at position i. Every add, remove or reorder must touch both at the same index, or
 * dialogs.get(floatingContainers.indexOf(c)) returns another container's window.
 */
public class ToolBarContainer extends JPanel {
	// Constants used when instructing the ToolBarContainer to change the orientation of a ToolBar.
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	
	/**
	 * Stays null until initialize is called; methods that need it log the problem and return.
	 */
	protected static StateHolder stateHolder = null;
	
	// A reference to the main frame of the application.
	protected static JFrame mainFrame = null;
	
	// The ToolBarContainer representing the main container of the toolbars.  This container should
	// never disappear.
	protected static ToolBarContainer mainContainer = new ToolBarContainer();
	
	// An ArrayList of ToolBarContainers representing each of the pop-out toolbars that can be
	// moved by the user.
	protected static ArrayList<ToolBarContainer> floatingContainers =
		new ArrayList<ToolBarContainer>();
	
	// An ArrayList storing each of the JDialogs corresponding to the floating ToolBarContainers.
	protected static ArrayList<JDialog> dialogs = new ArrayList<JDialog>();
	
	protected String identifier = null;
	
	// The orientation of the toolbars in this container.
	protected int orientation = HORIZONTAL;
	
	// The context menu used for changing the container's orientation.
	protected PopupMenu menu = null;
	
	// A list of all the toolbars currently in the container.
	protected ArrayList<ToolBar> toolbars = new ArrayList<ToolBar>();
	
	/**
	 * Public API to initialize the ToolBarContainer library.  This function should be called prior
	 * to attempting to use any of the other methods in the ToolBarContainer library.
	 * 		
	 * @param initialMainFrame a reference to the main window of the application.
	 * @param initialStateHolder a reference to an object of type StateHolder which saves the toolbar
	 * state information after every update.
	 */
	public static void initialize(JFrame initialMainFrame, StateHolder initialStateHolder) {
		stateHolder = initialStateHolder;
		mainFrame = initialMainFrame;
		
		if (initialMainFrame != null)
		{
			// For resizing the mainContainer as the size of its containing frame changes.
			initialMainFrame.addComponentListener(new ComponentAdapter()
		    {
		    	public void componentResized(ComponentEvent evt)
		        {
		    		// The main container wraps toolbars at its own current width, so a frame
		    		// resize must recompute it.
		    		mainContainer.computeSize();
		        }
		    });
		}
	}

	/**
	 * Public API method to retreive a reference to the main toolbar container.
	 * 
	 * @return the main ToolBarContainer.
	 */
	public static ToolBarContainer getMainContainer() {
		return mainContainer;
	}
	
	/**
	 * Public API method to add a toolbar.
	 * 
	 * @param bar a reference to the toolbar to be added.
	 * @param visible whether or not the toolbar is initially visible.
	 */
	public static void addToolBar(ToolBar bar, boolean visible)
	{
		int i;
		int index;
		int afterIndex;
		Dimension oldDimension;
		JDialog dialog;
		ToolBarContainer container;
		Component[] components;
		ArrayList stringList;
		
		// If the ToolBar passed in is already loaded, redirect the request to showToolBar().
		if (getContainerOfToolBar(bar) == null)
		{
			// Check to verify that the name of the new ToolBar is unique.
			for (i = 0; i < mainContainer.toolbars.size(); i++)
			{
				if (bar.getName().equals(mainContainer.toolbars.get(i).getName()))
				{
					Logger.logBug("Toolbar name \"" + bar.getName() + "\" is already being used " +
								  "by another toolbar.", null);
					return;
				}
			}
			for (i = 0; i < floatingContainers.size(); i++)
			{
				container = floatingContainers.get(i);
				for (index = 0; index < container.toolbars.size(); index++)
				{
					if (bar.getName().equals(container.toolbars.get(index).getName()))
					{
						Logger.logBug("Toolbar name \"" + bar.getName() + "\" is already being used " +
								  	  "by another toolbar.", null);
						return;
					}
				}
			}

			// Check to see if the ToolBar has been in the ToolBarContainer before using the
			// stateHolder and restore it to its previous location if possible.
			container = getContainerOfToolBar(bar.getName());
			if (container != null)
			{
				bar.setOrientation(container.orientation == HORIZONTAL ? 0 : 1);
				
				// Insert the toolbar into the container at the position it was previously located.
				stringList = getArrayListOfStrings(container.getClass(), container.identifier);
				// Insertion point from saved state: scan the names stored after this bar's name
				// and stop at the first one currently loaded in the container. The new bar goes in
				// front of it. If the name is absent, indexOf gives -1 and the scan starts at the
				// beginning.
				i = stringList.indexOf(bar.getName()) + 1;
				index = 0;
				while (i < stringList.size())
				{
					String toolBarName = (String)stringList.get(i);
					for (index = 0; index < container.toolbars.size(); index++)
						if (toolBarName.equals(container.toolbars.get(index).getName()))
							break;
					if (index < container.toolbars.size()) break;
					i++;
				}
				if (i < stringList.size())
				{
					i = index;
					container.toolbars.add(i, bar);
					
					if (visible)
					{
						components = container.getComponents();
						// The toolbars list also holds hidden bars. Search the following entries
						// for the first one that is actually a component, and insert before it; if
						// none is visible, append.
						for (i++; i < container.toolbars.size(); i++)
						{
							ToolBar testBar = (ToolBar)container.toolbars.get(i);
							for (index = 0; index < components.length; index++)
								if (testBar == components[index])
									break;
							if (index < components.length) break;
						}
						if (i < container.toolbars.size())
							container.add(bar, index);
						else
							container.add(bar);
					}
				}
				else
				{
					container.toolbars.add(bar);
					
					if (visible)
						container.add(bar);
				}

				// Deal with the mess that is the task of updating the user interface.
				if (visible)
				{
					oldDimension = container.getPreferredSize();
					container.computeSize();
					if (container != mainContainer)
					{
						dialog = (JDialog)dialogs.get(floatingContainers.indexOf(container));
						container.repackFloatingWindow(dialog, oldDimension);
						// A count of 1 means this bar is the first visible one, so the dialog,
						// hidden until now, is shown.
						if (container.getComponentCount() == 1)
							dialog.setVisible(true);
					}
				}
			}
			else
			{
				mainContainer.toolbars.add(bar);
				bar.setOrientation(0);
				
				if (visible)
				{
					mainContainer.add(bar);
					mainContainer.computeSize();
				}
				
				mainContainer.saveState();
			}
		}
		else
		{
			showToolBar(bar, visible);
		}
	}
	
	/**
	 * Public API method to change a toolbar's visibility.
	 * 
	 * @param bar the ToolBar to be hidden or shown.
	 * @param visible whether the ToolBar is shown or hidden.
	 */
	public static void showToolBar(ToolBar bar, boolean visible)
	{
		int i;
		int index = 0;
		boolean inContainer = false;
		Dimension oldDimension;
		JDialog dialog;
		ToolBarContainer container;
		Component[] components;
		
		// Find which container holds the ToolBar.
		container = getContainerOfToolBar(bar);
		if (container == null)
		{
			Logger.logBug("Instructed to show or hide a toolbar that has not been added " +
						  "to the ToolBarContainer.", null);
			return;
		}
		
		// Find out whether or not the ToolBar is already in the container.
		for (i = 0; i < container.getComponentCount(); i++)
		{
			if (container.getComponent(i) == bar)
			{
				inContainer = true;
				break;
			}
		}
		
		if (visible && !inContainer)
		{
			oldDimension = container.getPreferredSize();
			
			// Add it to the ToolBarContainer in the position specified in the toolbars list.
			index = container.toolbars.indexOf(bar);
			if (index == 0)
			{
				container.add(bar, 0);
			}
			else if (index == container.toolbars.size() - 1 ||
					 container.getComponentCount() == 0)
			{
				container.add(bar);
			}
			else
			{
				components = container.getComponents();
				// Same placement rule as in addToolBar: put the bar in front of the next toolbar
				// in list order that is currently shown, otherwise at the end.
				for (i = index + 1; i < container.toolbars.size(); i++)
				{
					ToolBar testBar = (ToolBar)container.toolbars.get(i);
					for (index = 0; index < components.length; index++)
						if (components[index] == testBar)
							break;
					if (index < components.length) break;
				}
				if (index < components.length)
					container.add(bar, index);
				else
					container.add(bar);
			}
			
			// Deal with things like revalidating the container with the new ToolBar and repacking
			// the window holding the container if necessary.
			container.computeSize();
			if (container != mainContainer)
			{
				dialog = (JDialog)dialogs.get(floatingContainers.indexOf(container));
				container.repackFloatingWindow(dialog, oldDimension);
				if (!dialog.isVisible())
					dialog.setVisible(true);
			}
		}
		else if (!visible && inContainer)
		{
			oldDimension = container.getPreferredSize();
			
			container.remove(bar);
			
			// Deal with things like revalidating the container with the new ToolBar and repacking
			// the window holding the container if necessary.
			container.computeSize();
			if (container != mainContainer)
			{
				dialog = (JDialog)dialogs.get(floatingContainers.indexOf(container));
					
				// Hiding the JDialog if the last toolbar goes away.
				if (container.getComponents().length == 0)
					dialog.setVisible(false);
				
				container.repackFloatingWindow(dialog, oldDimension);
			}
		}
	}
	
	/**
	 * Public API method for moving a toolbar.  Accounts for possible rearrangement within
	 * the source container as well as the possible creation of a new floating toolbar.
	 * 
	 * @param bar the ToolBar to be moved.
	 * @param newLocation the new location of the ToolBar in screen coordinates.
	 * @param originalOffset the point on the toolbar that the user originally dragged the 
	 * 		  toolbar from in ToolBar coordinates.  This is necessary to lock the location of
	 * 		  the cursor on the ToolBar while the user is dragging it.
	 */
	public static void moveToolBar(ToolBar bar, Point newLocation, Point originalOffset)
	{
		boolean inContainer = false;
		int i;
		int index;
		Dimension oldDimension;
		Component[] components;
		ToolBarContainer sourceContainer = null;
		ToolBarContainer newContainer;
		
		// Find the container the toolbar is coming from.
		if (mainContainer.toolbars.indexOf(bar) == -1)
		{
			for (i = 0; i < floatingContainers.size(); i++)
			{
				sourceContainer = floatingContainers.get(i);
				if (sourceContainer.toolbars.indexOf(bar) != -1)
				{
					break;
				}
			}
		}
		else
		{
			sourceContainer = mainContainer;
		}
		
		// Verify that we have retrieved a valid ToolBarContainer.
		if (sourceContainer == null)
		{
			Logger.logBug("Instructed to move a toolbar that has not been added to the " +
						  "ToolBarContainer.", null);
			return;
		}
			
		// Find out whether this ToolBar is a member of the ToolBarContainer's Component list.
		for (i = 0; i < sourceContainer.getComponentCount(); i++)
		{
			if (bar == sourceContainer.getComponent(i))
			{
				inContainer = true;
			}
		}

		// Find where the user dropped the toolbar.
		newContainer = getContainerAtPoint(newLocation);
		
		if (newContainer == null)
		{
			// The dialog's top-left corner is placed so the grabbed point stays under the cursor.
			// A drop at (500,300) grabbed at (20,5) puts the dialog at (480,295).
			Point dialogLocation = new Point(newLocation.x - originalOffset.x,
											 newLocation.y - originalOffset.y);
			
			// If the toolbar is already the only toolbar in a pop-up toolbar window, move that window.
			if (sourceContainer != mainContainer && sourceContainer.toolbars.size() == 1)
			{
				dialogs.get(floatingContainers.indexOf(sourceContainer)).setLocation(dialogLocation);
				sourceContainer.saveState();
				return;
			}

			// Remove the toolbar from the container where it originated.
			sourceContainer.removeFromContainer(bar, inContainer);

			// Add the toolbar to a new pop-up container.
			newContainer = new ToolBarContainer(bar.getOrientation() == 0 ?
					   						 HORIZONTAL : VERTICAL);
			newContainer.toolbars.add(bar);
			// A hidden toolbar is recorded in the list only; its new dialog is built but left
			// hidden.
			if (inContainer) newContainer.add(bar);
			// The container is added to floatingContainers before createFloatingWindow appends its
			// dialog, so both lists get the same index. saveState must come after, because it
			// reads the location from that dialog.
			floatingContainers.add(newContainer);
			saveFloaterList();
			JDialog dialog = newContainer.createFloatingWindow(dialogLocation);
			newContainer.saveState();
			
			if (inContainer)
				dialog.setVisible(true);
		}
		else
		{
			// Return if the toolbar would be dropped into the pop-up container which is being
			// dragged by the user.
			if (sourceContainer != mainContainer && sourceContainer == newContainer &&
				newContainer.toolbars.size() == 1)
			{
				return;
			}
			
			// The drop index is measured while the bar is still among the components. If the bar
			// sits before that index, removing it shifts later components down by one. For
			// example, with components [A, bar, C] and a drop index of 3, removal leaves [A, C]
			// and the bar must go in at 2.
			index = newContainer.getIndexAtPoint(newLocation);
			if (sourceContainer == newContainer && inContainer)
				for (i = 0; i < index; i++)
					if (newContainer.getComponent(i) == bar)
					{
						index--;
						break;
					}
			
			// Remove the toolbar from the container where it originated.
			sourceContainer.removeFromContainer(bar, inContainer);
			
			// Add the toolbar to the container.
			bar.setOrientation(newContainer.orientation == HORIZONTAL ? 0 : 1);
			if (index < newContainer.getComponentCount())
			{
				bar.setOrientation(newContainer.orientation == HORIZONTAL ? 0 : 1);
				// The bar goes into the toolbars list directly before the toolbar now shown at the
				// drop index, so the list order follows the component order.
				newContainer.toolbars.add(newContainer.toolbars.indexOf(newContainer.getComponent(index)),
									   bar);
				
				if (inContainer)
				{
					oldDimension = newContainer.getPreferredSize();
					newContainer.add(bar, index);
					newContainer.computeSize();
					if (newContainer != mainContainer)
					{
						JDialog dialog = dialogs.get(floatingContainers.indexOf(newContainer));
						newContainer.repackFloatingWindow(dialog, oldDimension);
					}
				}
			}
			else
			{
				newContainer.toolbars.add(bar);
				if (inContainer)
				{
					oldDimension = newContainer.getPreferredSize();
					newContainer.add(bar);
					newContainer.computeSize();
					if (newContainer != mainContainer)
					{
						JDialog dialog = dialogs.get(floatingContainers.indexOf(newContainer));
						newContainer.repackFloatingWindow(dialog, oldDimension);
						if (newContainer.getComponentCount() == 1)
							dialog.setVisible(true);
					}
				}
			}
			newContainer.saveState();
		}
	}
	
	/**
	 * Public API method to alert the toolbar container that the size of a toolbar has changed.
	 * 
	 * @param bar the ToolBar that has changed size.
	 */
	public static void toolBarSizeHasChanged(ToolBar bar)
	{
		Dimension oldDimension;
		JDialog dialog;
		
		// Find out what container is holding the ToolBar.
		ToolBarContainer container = getContainerOfToolBar(bar);
		
		if (container == null)
		{
			Logger.logBug("Notified of a size change of a toolbar that has not been added to " +
						  "the ToolBarContainer.", null);
			return;
		}
		
		// Deal with all the user interface headaches stemming from changing a toolbar's size.
		bar.revalidate();
		bar.repaint();
		oldDimension = container.getPreferredSize();
		container.computeSize();
		if (container != mainContainer)
		{
			dialog = (JDialog)dialogs.get(floatingContainers.indexOf(container));
			container.repackFloatingWindow(dialog, oldDimension);
			if (!dialog.isVisible())
				dialog.setVisible(true);
		}
	}
	
	/**
	 * Retrieves the ToolBarContainer which holds the referenced ToolBar.
	 * 
	 * @param bar the ToolBar object of interest.
	 * @return the ToolBarContainer in which the ToolBar resides if it is loaded or null.
	 */
	protected static ToolBarContainer getContainerOfToolBar(ToolBar bar)
	{
		int i;
		
		// Check to see if the ToolBar is in the main container.
		if (mainContainer.toolbars.indexOf(bar) != -1)
		{
			return mainContainer;
		}
		else
		{
			// Check to see which (if any) floatingContainers hold this ToolBar.
			for (i = 0; i < floatingContainers.size(); i++)
			{
				if (floatingContainers.get(i).toolbars.indexOf(bar) != -1)
				{
					return floatingContainers.get(i);
				}
			}
		}
		return null;
	}
	
	/**
	 * Retrieves the ToolBarContainer which had previously held a referenced ToolBar.  This function
	 * is used to retrieve the ToolBar's preferred orientation and location.
	 * 
	 * @param barName the name of the ToolBar of interest.
	 * @return the ToolBarContainer in which the ToolBar resided before or null.
	 */
	protected static ToolBarContainer getContainerOfToolBar(String barName)
	{
		int i;
		int index;
		String containerIdentifier;
		ArrayList stringList = null;
		ToolBarContainer container;
		
		if (stateHolder == null)
		{
			Logger.logBug("Cannot search for toolbar without state holder object.", null);
			return null;
		}
		
		// Check the main container's ArrayList of ToolBars first to see if the requested ToolBar
		// is expected to be here.
		stringList = getArrayListOfStrings(mainContainer.getClass(), "main");
		if (stringList != null && stringList.indexOf(barName) != -1)
			return mainContainer;
		
		// Retrieve the list of floating containers from the main container's ArrayList of
		// ToolBars.
		stringList = getArrayListOfStrings(mainContainer.getClass(), "floaters");

		// If no pop-up containers exist, then the referenced ToolBar can't be found so return
		// null.
		if (stringList == null) return null;
		
		// Search through each pop-up ToolBarContainer to see which one we think this toolbar
		// should be in.
		for (i = 0; i < stringList.size(); i++)
		{
			containerIdentifier = (String)stringList.get(i);
			ArrayList toolbarList = getArrayListOfStrings(mainContainer.getClass(), containerIdentifier);
			if (toolbarList.indexOf(barName) != -1)
				break;
		}
		
		// If we did not find a container supposedly holding the ToolBar, then there is no reason
		// to search for the ToolBarContainer objects loaded previously.
		if (i == stringList.size()) return null;
		
		// Retrieve the pop-up container by searching for its identifier loaded by the ToolBar's name.
		String idToFind = (String)stringList.get(i);
		for (index = 0; index < floatingContainers.size(); index++)
			if (idToFind.equals(((ToolBarContainer)floatingContainers.get(index)).identifier))
				break;
		
		if (index < floatingContainers.size())
		{
			return (ToolBarContainer)floatingContainers.get(index);
		}
		else
		{
			// We need to construct the floating toolbar container, using the state holder object
			// to retrieve the information needed about the toolbar container.
			Integer pInteger = (Integer)stateHolder.get(mainContainer, idToFind + ".orientation");
			container = new ToolBarContainer(pInteger.intValue(), idToFind);
			floatingContainers.add(container);
			Point initialLocation =
				(Point)stateHolder.get(mainContainer, idToFind + ".location");
			container.createFloatingWindow(initialLocation);
			return container;
		}
	}
	
	/**
	 * Searches each of the floating toolbar containers and the main toolbar container for a toolbar
	 * located at the referenced location on the user's screen.
	 * 
	 * @param point the point on the user's screen at which to look for a ToolBarContainer.
	 * @return a ToolBarContainer object in which point is inside the associated visible Component.
	 */
	protected static ToolBarContainer getContainerAtPoint(Point point)
	{
		ToolBarContainer returnValue = null;
		int i;
		Point testPoint;
		Point tempPoint;
		
		// A null point means the main container; closeContainer uses this to send toolbars home.
		// With a null location, originalOffset is never read.
		if (point == null) return mainContainer;
		
		// Loop through the floating windows first.
		for (i = dialogs.size() - 1; i >= 0; i--)
		{
			testPoint = new Point(point);
			if (((JDialog)dialogs.get(i)).getBounds().contains(testPoint))
			{
				returnValue = (ToolBarContainer)floatingContainers.get(i);
				break;
			}
		}
		
		// If no floating window has matched, then try the main window.
		if (returnValue == null)
		{
			tempPoint = new Point(point);
			SwingUtilities.convertPointFromScreen(tempPoint, mainContainer);
			if (mainContainer.getBounds().contains(tempPoint))
				returnValue = mainContainer;
		}

		return returnValue;
	}
	
	/**
	 * Returns whether a given Point on the user's screen lies before or after the Component
	 * specified along either the X or the Y axis as indicated by orientation.
	 * 
	 * @param point the Point on the user's screen to compare against the size of the toolbar.
	 * @param testComponent the Component which may or may not lay before or after the referenced
	 * 		  point.
	 * @param orientation specifies which axis of the screen on which to perform the comparison.
	 * @return true if point lies after testComponent in terms of the specified axis.
	 */
	protected static boolean isPointAfter(Point point, Component testComponent, int orientation)
	{
		Rectangle boundsRect;
		Point testPoint;
		
		// The rectangle starts at (0,0) because the point is converted into the component's own
		// coordinates.
		boundsRect = new Rectangle(testComponent.getSize());
		
		// We need a temporary Point so point remains unchanged when converting to the
		// coordinate system of testComponent.
		testPoint = new Point(point);
		SwingUtilities.convertPointFromScreen(testPoint, testComponent);
		
		if (orientation == VERTICAL)
		{
			// Compare coordinates along the X axis first.
			if (boundsRect.x + boundsRect.width < testPoint.x)
			{
				return true;
			}
			else if (boundsRect.x <= testPoint.x && boundsRect.y + boundsRect.height < testPoint.y)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// Compare coordinates along the Y axis first to prioritize layout scanning from the top
			// of the screen to the bottom.
			if (boundsRect.y + boundsRect.height < testPoint.y)
			{
				return true;
			}
			else if (boundsRect.y <= testPoint.y && boundsRect.x + boundsRect.width < testPoint.x)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Generates a new ID by which a pop-up ToolBarContainer can be recognized.
	 * 
	 * @return a string such that when used as the key for a stored state setting, the string is
	 * 		   not used as the key for another stored state setting.
	 */
	protected static String generateUniqueIdentifier()
	{
		String returnValue;
		
		if (stateHolder == null)
		{
			Logger.logBug("Cannot construct unique identifier without state holder object.", null);
			return null;
		}
		
		int i = 0;
		while (true)
		{
			// Tries "float0", "float1", and so on, returning the first whose toolbar-list key
			// holds no stored value. Because deleteContainer removes that key, identifiers can be
			// reused.
			returnValue = "float" + i++;
			if (stateHolder.get(mainContainer, returnValue) == null)
				return returnValue;
		}
	}
	
	/**
	 * Saves the current list of floating toolbar container identifiers.  This information is
	 * necessary when loading previously stored toolbar states.
	 */
	protected static void saveFloaterList()
	{
		ArrayList stringList;
		
		if (stateHolder == null)
		{
			Logger.logBug("Cannot save floater list without state holder object.", null);
			return;
		}
		
		stringList = new ArrayList();
		for (int i = 0; i < floatingContainers.size(); i++)
			stringList.add(floatingContainers.get(i).identifier);
		
		stateHolder.add(mainContainer, "floaters", stringList);
		stateHolder.save();
	}
	
	/**
	 * Retrieves an ArrayList of Strings from the stateHolder object.
	 * 
	 * @param owner the object that associated the value of interest.
	 * @param key the key by which we can retrieve the stored ArrayList from the stateHolder.
	 * @return the ArrayList stored under key.
	 */
	protected static ArrayList<String> getArrayListOfStrings(Class owner, String key)
	{
		return (ArrayList<String>)ToolBarContainer.stateHolder.get(owner, key);
	}
	
	/**
	 * Constructor for the main ToolBarContainer.
	 */
	protected ToolBarContainer()
	{
		super(new OrientableFlowLayout(0, 0, 0));
		// "main" is the key under which the main container's toolbar names are stored and
		// searched.
		identifier = "main";
	}
	
	/**
	 * Constructor for creating a floating ToolBarContainer.
	 * 
	 * @param initialOrientation orientation of the floating ToolBarContainer.
	 */
	protected ToolBarContainer(int initialOrientation)
	{
		this(initialOrientation, ToolBarContainer.generateUniqueIdentifier());
	}
	
	/**
	 * Constructor for recreating a floating ToolBarContainer from state save data.
	 * 
	 * @param initialOrientation the orientation of the floating ToolBarContainer.
	 * @param initialIdentifier the key used to load the stored list of ToolBars to be held by
	 * 		  the post-construction floating ToolBarContainer.
	 */
	protected ToolBarContainer(int initialOrientation, String initialIdentifier)
	{
		super(new OrientableFlowLayout(0, 0, 0, initialOrientation));
		
		orientation = initialOrientation;
		identifier = initialIdentifier;
		
		// Construct menu which allows the user to rejoin or re-orient the toolbar container.
		menu = new PopupMenu();
		
		// This mouse listener catches right mouse clicks and displays the ToolBarContainer menu.
		MouseAdapter ma = new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
		    {
		        if (SwingUtilities.isRightMouseButton(e)) 
		        {
		        	menu.show(ToolBarContainer.this, e.getX(), e.getY());
		        }
		    }
		};
		addMouseListener(ma);
		
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Only the two orientation items are handled here; any other command, the rejoin
				// item, sends every toolbar back to the main window.
				if (e.getActionCommand() == "Horizontal")
				{
					setOrientation(HORIZONTAL);
				}
				else if (e.getActionCommand() == "Vertical")
				{
					setOrientation(VERTICAL);
				}
				else
				{
					closeContainer();
				}
			}
		};
		
		ButtonGroup orientationGroup = new ButtonGroup();
		JRadioButtonMenuItem horizontalMenuItem =
			new JRadioButtonMenuItem("Horizontal", orientation == HORIZONTAL);

		orientationGroup.add(horizontalMenuItem);
		horizontalMenuItem.addActionListener(actionListener);
		menu.add(horizontalMenuItem);
		JRadioButtonMenuItem verticalMenuItem =
			new JRadioButtonMenuItem("Vertical", orientation == VERTICAL);

		orientationGroup.add(verticalMenuItem);
		verticalMenuItem.addActionListener(actionListener);
		menu.add(verticalMenuItem);
		
		menu.addSeparator();
		JMenuItem rejoinWindowMenuItem = new JMenuItem("Rejoin Main Window");
		rejoinWindowMenuItem.addActionListener(actionListener);
		menu.add(rejoinWindowMenuItem);
	}
	
	public boolean isFocusPainted()
	{
		return false;
	}
	
	public boolean isFocusable()
	{
		return true;
	}
	
	/**
	 * Constructs a floating window hierarchy to hold a ToolBarContainer at a specified location on
	 * the screen.
	 * 
	 * @param initialLocation the location at which to display the JDialog holding the
	 * 		  ToolBarContainer.
	 * @return JDialog holding the ToolBarContainer.
	 */
	protected JDialog createFloatingWindow(Point initialLocation)
	{
		// Construct JDialog to hold container.
		JDialog dialog = new JDialog(ToolBarContainer.mainFrame, "Toolbar");
		dialog.setResizable(false);
		ToolBarContainer.dialogs.add(dialog);
		// Activation moves this window to the front of the lists; closing sends its toolbars back
		// to the main window.
		dialog.addWindowListener(new FloatingWindowListener(this));
		
		// Load toolbar into dialog.
		dialog.getContentPane().add(this, java.awt.BorderLayout.CENTER);
		dialog.pack();
		
		// Set the dialog's location.
		dialog.setLocation(initialLocation);
		
		dialog.addComponentListener(new ComponentAdapter()
		{
			// Every move of the window is saved so its location can be restored later.
			public void componentMoved(ComponentEvent evt)
			{
				saveState();
			}
		});
		
		return dialog;
	}
	
	protected void setOrientation(int newOrientation)
	{
		// Verify that the main container's orientation isn't being changed.
		if (this == mainContainer)
		{
			Logger.logBug("Caught attempt to change orientation of main toolbar container.", null);
			return;
		}
		
		// Only set the orientation if it is something new.
		if (orientation != newOrientation)
		{
			// Retrieve the size of the container and change its orientation.
			Dimension oldDimension;
			// The old size is taken before the layout changes so repackFloatingWindow can keep the
			// window's border offset.
			oldDimension = getPreferredSize();
			orientation = newOrientation;

			// Change the orientation of each ToolBar.
			for (int i = 0; i < toolbars.size(); i++)
				toolbars.get(i).setOrientation(newOrientation == HORIZONTAL ? 0 : 1);
			((OrientableFlowLayout)getLayout()).setOrientation(newOrientation == HORIZONTAL ? 0 : 1);

			// Determine the effect of the orientation change on the size of the container.
			computeSize();
			repackFloatingWindow((JDialog)dialogs.get(floatingContainers.indexOf(this)), oldDimension);

			saveState();
		}
	}
	
	/**
	 * Saves the current state of the toolbar container, orientation and the list of toolbars held
	 * to the stateHolder object and causes the object to save immediately.
	 */
	protected void saveState()
	{
		if (stateHolder == null)
		{
			Logger.logBug("Cannot save state of container without state holder object.", null);
			return;
		}
		
		// Add the ArrayList of toolbar names to be stored to the stateHolder object.
		ArrayList stringList = new ArrayList();
		for (int i = 0; i < toolbars.size(); i++)
		{
			ToolBar bar = (ToolBar)toolbars.get(i);
			stringList.add(bar.getName());
		}
		stateHolder.add(this, identifier, stringList);
		
		// Ensure that orientation and location are being stored for floating windows and not the
		// main toolbar container.
		if (this != mainContainer)
		{
			// This reads the location from the matching dialog, so a floater must be registered in
			// dialogs before its first save.
			stateHolder.add(this, this.identifier + ".orientation", new Integer(orientation));
			stateHolder.add(this, this.identifier + ".location",
							((JDialog)dialogs.get(floatingContainers.indexOf(this))).getLocation());
		}
		stateHolder.save();
	}
	
	protected void removeFromContainer(ToolBar bar, boolean inContainer) 	{
		toolbars.remove(bar);
		
		if (inContainer)
		{
			Dimension oldDimension = getPreferredSize();

			// If this bar is the last visible one in a floater, its dialog is hidden before the
			// bar is removed.
			if (this != mainContainer && getComponents().length == 1)
				((JDialog)dialogs.get(floatingContainers.indexOf(this))).setVisible(false);
			remove(bar);
			computeSize();
			if (this != mainContainer)
				repackFloatingWindow(dialogs.get(floatingContainers.indexOf(this)), oldDimension);
		}
		// Destroy this container if it has no toolbars left.
		if (this != mainContainer && toolbars.size() == 0)
		{
			deleteContainer();
		}
		else
		{
			saveState();
		}
	}

	/**
	 * To be called when the pop-up toolbar window's window close button is pushed.
	 */
	protected void closeContainer()
	{
		// Extract the toolbars from the container one at a time and move them back to the main
		// window.  The moveToolBar() function will take care of destroying the pop-up hierarchy.
		while (toolbars.size() > 0)
		{
			moveToolBar(toolbars.get(0), null, null);
		}
	}

	/**
	 * A destructor for the ToolBarContainer when it is empty and its JDialog is supposed to be
	 * hidden.
	 */
	protected void deleteContainer()
	{
		// The dialog must be looked up before this container leaves floatingContainers, since its
		// index is needed.
		JDialog dialog = (JDialog)dialogs.get(floatingContainers.indexOf(this));
		dialog.setVisible(false);
		floatingContainers.remove(this);
		dialogs.remove(dialog);

		// Remove stored state info for the container.
		if (stateHolder == null)
		{
			Logger.logBug("Cannot remove container state without state holder object.", null);
		}
		else
		{
			// The three keys written by saveState are removed, and the floater list is saved again
			// without this identifier.
			stateHolder.remove(this, this.identifier);
			stateHolder.remove(this, this.identifier + ".orientation");
			stateHolder.remove(this, this.identifier + ".location");
			ToolBarContainer.saveFloaterList();
		}
		
		dialog.getContentPane().remove(this);
		dialog.dispose();
	}
	
	/**
	 * Finds which of the Components in the container would be moved when a Component is dropped
	 * at a certain Point.
	 * 
	 * @param point a Point on the user's screen at which the associated object is being dropped.
	 * @return an integer stating that (if a ToolBar is being inserted), it should be positioned
	 * 		   at this integer object in the Component list held by the ToolBarContainer.
	 */
	protected int getIndexAtPoint(Point point)
	{
		int i;
		Point testPoint;
		
		if (point == null) return getComponentCount();
		
		// Find the component that this item should be inserted into.
		testPoint = new Point(point);
		SwingUtilities.convertPointFromScreen(testPoint, this);
		if (getBounds().contains(testPoint))
		{
			// Returns the index of the first component the point is not after, meaning the dropped
			// bar goes in front of it. A null point gives the end of the container.
			for (i = 0; i < getComponentCount(); i++)
			{
				if (!isPointAfter(point, getComponent(i), orientation))
					break;
			}
		}
		else
		{
			// A point outside the container goes to the end if it lies after the container in
			// reading order, otherwise to the front.
			if (isPointAfter(point, this, HORIZONTAL))
				return getComponentCount();
			else
				return 0;
		}
		return i;
	}
	
	/**
	 * Computes the amount of space needed to display all of the currently held ToolBars given
	 * the ToolBarContainer's orientation.
	 */
	protected void computeSize()
	{
		int i;
		
		// An empty container asks for no space at all.
		if (getComponentCount() == 0)
		{
			setPreferredSize(new Dimension(0, 0));
			revalidate();
			repaint();
			return;
		}

		// primaryIndex is 1 for a horizontal container, meaning toolbars are laid along the width
		// and lines stack by height; 0 swaps the axes.
		int primaryIndex = orientation == HORIZONTAL ? 1 : 0;
		int upperBound = 0;
		int primarySpace = 0;
		int secondarySpace = 0;
		int x = 0;
		int y = 0;
		
		Component[] components = getComponents();
		// The main container wraps at its own current width or height, so it follows the frame
		// size. A floating container wraps at the extent of its largest toolbar.
		if (this == mainContainer)
			upperBound = primaryIndex != 0 ? getWidth() : getHeight();
		else
			for (i = 0; i < components.length; i++)
			{
				Dimension testDimension = components[i].getPreferredSize();
				if (upperBound < (primaryIndex != 0 ? testDimension.width : testDimension.height))
					upperBound = (primaryIndex != 0 ? testDimension.width : testDimension.height);
			}
		
		Dimension totalDimension = new Dimension(0, 0);
		
		// Worked example, horizontal main container 300 wide, bars 200x30 and 150x25. The first
		// bar fits (primarySpace 200, secondarySpace 30). The second overflows (350 > 300), so x
		// becomes 30 and a new line starts at 150/25. The trailing add makes x 55, and the
		// preferred size is 200x55.
		for (i = 0; i < components.length; i++)
		{
			Dimension testDimension = components[i].getPreferredSize();

			// Track the largest extent along the primary axis.
			if (y < (primaryIndex != 0 ? testDimension.width : testDimension.height))
				y = (primaryIndex != 0 ? testDimension.width : testDimension.height);
			
			// If the component no longer fits on the current "line", start a new one.
			if (primarySpace + (primaryIndex != 0 ? testDimension.width : testDimension.height)
				> upperBound)
			{
				// A single component longer than upperBound on an empty line gets a line of its
				// own. Its thickness is added to x, and primarySpace stays 0 so the next component
				// starts a fresh line.
				if (primarySpace == 0)
				{
					x += primaryIndex != 0 ? testDimension.height : testDimension.width;
				}
				else
				{
					x += secondarySpace;
					secondarySpace = primaryIndex != 0 ? testDimension.height : testDimension.width;
					primarySpace = primaryIndex != 0 ? testDimension.width : testDimension.height;
				}
			}
			else
			{
				// Check to see whether the total size needs to be extended.
				primarySpace += (primaryIndex != 0 ? testDimension.width : testDimension.height);
				if (secondarySpace <
					(primaryIndex != 0 ? testDimension.height : testDimension.width))
					secondarySpace =
						(primaryIndex != 0 ? testDimension.height : testDimension.width);
			}
		}
		// Adds the thickness of the last line, which the loop never closes.
		if (primarySpace != 0)
			x += secondarySpace;

		if (primaryIndex != 0)
			setPreferredSize(new Dimension(y, x));
		else
			setPreferredSize(new Dimension(x, y));
		
		revalidate();
		repaint();
	}
	
	/**
	 * Resizes a floating toolbar container so as to display all of the toolbars it holds given
	 * that a certain number of them have changed size.
	 * 
	 * @param dialog the JDialog holding the floating toolbar container.
	 * @param oldSize the size of the ToolBarContainer before the toolbars changed their size.
	 */
	protected void repackFloatingWindow(JDialog dialog, Dimension oldSize)
	{
		// Outside of Windows, keep the offset between the window and the container when
		// resizing the window to the container's new preferred size.
		if (System.getProperty("os.name").indexOf("Windows") == -1)
		{
			// The difference between window and container size (border, title bar, insets) is
			// measured against the size before the change and reapplied to the new preferred size.
			// For example, a 220x80 window around a 200x55 container gives an offset of 20x25; a
			// new 150x110 container then gets a 170x135 window. Callers must capture oldSize
			// before computeSize.
			Dimension windowSize = dialog.getSize();
			Dimension windowOffset = new Dimension(windowSize.width - oldSize.width,
					   							   windowSize.height - oldSize.height);
			dialog.pack();
			Dimension preferredSize = this.getPreferredSize();
			dialog.setSize(preferredSize.width + windowOffset.width,
						   preferredSize.height + windowOffset.height);
		}
		else
		{
			dialog.pack();
		}
	}
	
	/**
	 * Moves this container and its dialog to the end of both lists together, keeping them aligned.
	 * The index is read before removal. The end of the list counts as frontmost, which
	 * getContainerAtPoint relies on.
	 */
	protected void floatingContainerRaised()
	{
		int index = ToolBarContainer.floatingContainers.indexOf(this);
		ToolBarContainer.floatingContainers.remove(index);
		ToolBarContainer.floatingContainers.add(this);
		
		JDialog dialog = (JDialog)ToolBarContainer.dialogs.get(index);
		ToolBarContainer.dialogs.remove(index);
		ToolBarContainer.dialogs.add(dialog);
	}
	
	/**
	 * A WindowListener class that will handle a floating toolbar container's display being raised
	 * to the front or closed.
	 */
	protected class FloatingWindowListener extends WindowAdapter
	{
		private ToolBarContainer container;
		
		public FloatingWindowListener(ToolBarContainer newContainer)
		{
			container = newContainer;
		}
		
		public void windowActivated(WindowEvent e)
		{
			container.floatingContainerRaised();
		}
		
		public void windowClosing(WindowEvent e)
		{
			container.closeContainer();
		}
	}
}
