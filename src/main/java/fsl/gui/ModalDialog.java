package fsl.gui;

import fsl.util.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * A modal dialog with a content pane, buttons at the bottom, and an
 * optional "No" button. Clicking on the "OK" button makes it so
 * that execute() returns JOptionPane.YES_OPTION. Otherwise,
 * execute() returns JOptionPane.NO_OPTION (if there is a no button)
 * or JOptionPane.CANCEL_OPTION (if there is no no button).
 */
public class ModalDialog extends JDialog implements ParameterUser
{
	/** The result value for the OK button. */
	protected int resultForOkay;
	
	/** The result of the execute method. */
	protected int result;
	
	/** The dialog's option pane. */
	protected OptionPane optionPane;
	
	/** The dialog's content pane. */
	protected JPanel content;
	
	/** The OK/Yes button. */
	protected JButton okayButton;
	
	/**
	 * The parameter components from the dialog's child components. Whenever one
	 * is invalidated, the OK button goes through all of these are makes sure that
	 * they're all valid. If so, it enables the OK button; otherwise it disables
	 * the OK button.
	 */
	protected HashSet<ParameterComponent> parameterComponents =
		new HashSet<ParameterComponent>();
	
	/**
	 * The position of the dialog, or null if the dialog is centered. If it is
	 * specified, then the dialog is positioned so that it's centered on this
	 * point if possible.
	 */
	protected Point centerPoint = null;
	
	/**
	 * Creates a new modal dialog.
	 *
	 * @param parent  the parent dialog for this window
	 * @param title   the dialog's title
	 * @param content the content pane for this window
	 */
	public ModalDialog(Dialog parent, String title, DialogContent content)
	{
		super(parent, title, true);
		finishConstruction(content, JOptionPane.OK_CANCEL_OPTION);
	} // end of ModalDialog(...)
	
	/**
	 * Creates a new modal dialog.
	 *
	 * @param parent  the parent dialog for this window
	 * @param title   the dialog's title
	 * @param content the content pane for this window
	 * @param centerPoint where to position the dialog, or null if it is centered
	 */
	public ModalDialog(Dialog parent, String title, DialogContent content,
	  Point centerPoint)
	{
		super(parent, title, true);
		this.centerPoint = centerPoint;
		finishConstruction(content, JOptionPane.OK_CANCEL_OPTION);
	} // end of ModalDialog(...)
	
	/**
	 * Creates a new modal dialog.
	 *
	 * @param parent  the parent dialog for this window
	 * @param title   the dialog's title
	 * @param content the content pane for this window
	 * @param centerPoint where to position the dialog, or null if it is centered
	 * @param optionType the type of option pane to use;
	 *                   e.g., JOptionPane.OK_CANCEL_OPTION
	 */
	public ModalDialog(Dialog parent, String title, DialogContent content,
	  Point centerPoint, int optionType)
	{
		super(parent, title, true);
		this.centerPoint = centerPoint;
		finishConstruction(content, optionType);
	} // end of ModalDialog(...)
	
	/**
	 * Creates a new modal dialog.
	 *
	 * @param parent  the parent frame for this window
	 * @param title   the dialog's title
	 * @param content the content pane for this window
	 */
	public ModalDialog(Frame parent, String title, DialogContent content)
	{
		super(parent, title, true);
		finishConstruction(content, JOptionPane.OK_CANCEL_OPTION);
	} // end of ModalDialog(...)
	
	/**
	 * Creates a new modal dialog.
	 *
	 * @param parent  the parent frame for this window
	 * @param title   the dialog's title
	 * @param content the content pane for this window
	 * @param centerPoint where to position the dialog, or null if it is centered
	 */
	public ModalDialog(Frame parent, String title, DialogContent content,
	  Point centerPoint)
	{
		super(parent, title, true);
		this.centerPoint = centerPoint;
		finishConstruction(content, JOptionPane.OK_CANCEL_OPTION);
	} // end of ModalDialog(...)
	
	/**
	 * Creates a new modal dialog.
	 *
	 * @param parent  the parent frame for this window
	 * @param title   the dialog's title
	 * @param content the content pane for this window
	 * @param centerPoint where to position the dialog, or null if it is centered
	 * @param optionType the type of option pane to use;
	 *                   e.g., JOptionPane.OK_CANCEL_OPTION
	 */
	public ModalDialog(Frame parent, String title, DialogContent content,
	  Point centerPoint, int optionType)
	{
		super(parent, title, true);
		this.centerPoint = centerPoint;
		finishConstruction(content, optionType);
	} // end of ModalDialog(...)
	
	/**
	 * Performed when a parameter component's validity changes.
	 *
	 * @param component the component whose state has changed
	 * @param state whether the changed component has a valid parameter
	 */
	public void parameterValidityChanged(ParameterComponent component,
		boolean state)
	{
		parameterComponentChanged();
	} // end of parameterValidityChanged(component,state)
	
	/**
	 * Performed when a user parameter component has changed.
	 */
	public void parameterComponentChanged()
	{
		if (okayButton == null)
			return;
		
		// An empty set, or one where every visible component is valid, enables OK. The loop stops
		// at the first invalid component.
		boolean validInputs = true;
		for (ParameterComponent component : parameterComponents)
		{
			// Components not attached to a window or option pane are skipped, so they never block
			// OK.
			if (!isVisible(component))
				continue;
			if (!component.hasValidParameters())
			{
				validInputs = false;
				break;
			} // end of if ( ... )
		} // end of for ( ... )
		
		okayButton.setEnabled(validInputs);
	} // end of parameterComponentChanged()
	
	/**
	 * Returns the panel's content pane. This overrides JDialog.
	 *
	 * @return the dialog's content pane
	 */
	public Container getContentPane()
	{
		// The content pane where we add components is the first component inside
		// the option pane, which itself represents this frame's content pane.
		//   ContentPane --> OptionPane --> ContentPane --> DialogContent
		
		return (Container)super.getContentPane().getComponent(0);
	} // end of getContentPane()
	
	/**
	 * Sets the panel's content pane. Do not invoke this method directly!
	 *
	 * @param c the dialog's content pane
	 */
	public void setContentPane(Container c)
	{
		// The content pane where we add components is the first component inside
		// the option pane, which itself represents this panel's content pane.
		
		replaceContentPane((DialogContent)c);
		pack();
	} // end of setContentPane(c)
	
	/**
	 * Displays the dialog and blocks execution of the thread in which this
	 * method is invoked. When the dialog is closed, the result can be found
	 * in result.
	 *
	 * @return the dialog's result value; YES_OPTION/OK_OPTION to continue,
	 *         CANCEL_OPTION to stop
	 */
	public int execute()
	{
		if (centerPoint != null)
		{
			Dimension dialogSize = getSize();
			
			// Centers the dialog on the point, then clamps it inside the parent. For example,
			// point (100,100) and size 300x200 give (-50,0); with the parent at x=0, x is clamped
			// to 0.
			int upperX = centerPoint.x - dialogSize.width / 2;
			int upperY = centerPoint.y - dialogSize.height / 2;
			
			Rectangle parentBounds = getParent().getBounds();
			
			if (upperX < parentBounds.x)
				upperX = parentBounds.x;
			else if (upperX + dialogSize.width > parentBounds.x + parentBounds.width)
				upperX = parentBounds.x + parentBounds.width - dialogSize.width;
			
			if (upperY < parentBounds.y)
				upperY = parentBounds.y;
			else if (upperY + dialogSize.height > parentBounds.y + parentBounds.height)
				upperY = parentBounds.y + parentBounds.height - dialogSize.height;
			
			setLocation(upperX, upperY);
		} // end of if ( ... )
		else
			setLocationRelativeTo(getParent());
		
		// The dialog is modal, so this blocks until ok(), no() or cancel() hides it. The result is
		// read after that.
		setVisible(true);
		return result;
	} // end of execute()
	
	/**
	 * Invokes the OK button's code. It is used to resume execution on the
	 * dialog.
	 */
	public void invokeOK()
	{
		ok();
	} // end of invokeOK()
	
	/**
	 * Enables/disables the OK button.
	 *
	 * @param flag whether the button is enabled or disabled
	 */
	public void enableOK(boolean flag)
	{
		if (okayButton == null)
			Logger.logBug("Cannot set enabled state of OK button.", new Exception());
		else
			okayButton.setEnabled(flag);
	} // end of enableOK(flag)
	
	/**
	 * Completes construction of the dialog. This must be called once for every
	 * variant of the constructor.
	 *
	 * @param content the content pane for this window
	 * @param optionType the type of option pane to use;
	 *                   e.g., JOptionPane.OK_CANCEL_OPTION
	 */
	protected void finishConstruction(DialogContent content, int optionType)
	{
		// 0 yes option; 1 no option; 2 cancel option
		this.result = JOptionPane.CANCEL_OPTION;
		// Both branches give 0, so resultForOkay is 0 for every option type; 0 is also the value
		// ok() stores as the result.
		this.resultForOkay = optionType == JOptionPane.YES_NO_CANCEL_OPTION ||
			optionType == JOptionPane.YES_NO_OPTION ? 0 : 0;
		
		// Create the option pane holding the buttons
		
		optionPane = new OptionPane(null, -1, optionType);
		
		// Search the button panel breadth-first for the OK/Yes button
		
		ArrayList<Component> componentQueue = new ArrayList<Component>();
		// Component 1 of the option pane is taken as the button panel; replaceContentPane relies
		// on the same index.
		componentQueue.add(optionPane.getComponent(1));
		// Breadth-first search, so the first OK, Okay or Yes button in that order wins, matched
		// without regard to case. If none is found, okayButton stays null and ok() checks the
		// parameters itself.
		while (componentQueue.size() > 0)
		{
			// Find the button associated with the OK/yes button
			
			Component component = (Component)componentQueue.remove(0);
			
			if (component instanceof JButton)
			{
				JButton button = (JButton)component;
				String buttonText = button.getText().toLowerCase();
				if (buttonText.equals("ok") || buttonText.equals("okay") ||
					buttonText.equals("yes"))
				{
					okayButton = button;
					break;
				} // end of if ( ... )
			} // end of if ( ... )
			
			// Add the contents of the container to be checked
			
			if (component instanceof Container)
			{
				Component[] components = ((Container)component).getComponents();
				if (components != null)
				{
					for (int i = 0; i < components.length; i++)
						componentQueue.add(components[i]);
				} // end of if ( ... )
			} // end of if ( ... )
		} // end of while ( ... )
		
		if (okayButton == null)
		{
			Logger.logBug("Unable to find OK/Yes button for dialog; button " +
				"cannot be disabled.", new Exception());
		} // end of if ( ... )
		
		// Must follow the button search, because replaceContentPane ends by updating okayButton's
		// enabled state and does nothing while it is null.
		replaceContentPane(content);
		// Closing the window is routed to the listeners below, so it always sets a result before
		// hiding.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		// Close operation calls cancel
		
		if (optionType == JOptionPane.OK_CANCEL_OPTION ||
			optionType == JOptionPane.YES_NO_CANCEL_OPTION)
		{
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e)
				{
					try
					{
						cancel();
					} // end of try
					catch (Exception ex)
					{
						Logger.logBug("Bug during window closing.", ex);
					} // end of catch
				} // end of windowClosing(...)
			}); // end of addWindowListener(...)
		} // end of if ( ... )
		
		// Close operation calls no
		
		else if (optionType == JOptionPane.YES_NO_OPTION)
		{
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e)
				{
					try
					{
						no();
					} // end of try
					catch (Exception ex)
					{
						Logger.logBug("Bug during window closing.", ex);
					} // end of catch
				} // end of windowClosing(...)
			}); // end of addWindowListener(...)
		} // end of else if ( ... )
		
		// Close operation calls ok
		
		else
		{
			// With only an OK button, closing acts like OK, and the dialog stays open if
			// validation fails.
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e)
				{
					try
					{
						ok();
					} // end of try
					catch (Exception ex)
					{
						Logger.logBug("Bug during window closing.", ex);
					} // end of catch
				} // end of windowClosing(...)
			}); // end of addWindowListener(...)
		} // end of else
		
		// Execute code based on whether the user did something via the buttons
		
		optionPane.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				try
				{
					// Ignore events from hidden dialogs or extraneous properties
					
					if (!isVisible() || e.getSource() != optionPane ||
						!e.getPropertyName().equals("value")) return;
					
					// Ignore this event if it wasn't a button selection
					
					Object selection = optionPane.getValue();
					if (selection == OptionPane.UNINITIALIZED_VALUE)
						return;
					
					// Reset the value so that the next selection is reported
					
					optionPane.setValue(OptionPane.UNINITIALIZED_VALUE);
					// Both constants are compared as boxed Integers. Any other value, such as a
					// closed option, counts as cancel.
					if (selection.equals(JOptionPane.YES_OPTION) ||
						selection.equals(JOptionPane.OK_OPTION))
					{
						ok();
					} // end of if ( ... )
					else if (selection.equals(JOptionPane.NO_OPTION))
					{
						no();
					} // end of else if ( ... )
					else
					{
						cancel();
					} // end of else
				} // end of try
				catch (Exception ex)
				{
					Logger.logBug("Bug during property change.", ex);
				} // end of catch
			} // end of propertyChange(...)
		}); // end of addPropertyChangeListener(...)
		
		// Calls JDialog's own setContentPane, because this class overrides it to swap only the
		// inner content.
		super.setContentPane(optionPane);
		
		pack();
	} // end of finishConstruction(content,optionType)
	
	/**
	 * Returns the JRootPane associated with this JDialog: an opaque
	 * DynamicDefaultButtonRootPane.
	 *
	 * @return  the JRootPane
	 */
	protected JRootPane createRootPane()
	{
		DynamicDefaultButtonRootPane rp = new DynamicDefaultButtonRootPane();
		rp.setOpaque(true);
		return rp;
	} // end of createRootPane()
	
	/**
	 * Returns whether a parameter component is visible in any way, shape, or
	 * form. It is visible if its topmost ancestor is a window or an option
	 * pane.
	 *
	 * @param component the parameter component to check for visibility
	 * @return whether the component is visible
	 */
	protected boolean isVisible(ParameterComponent component)
	{
		// Walks up to the topmost ancestor. An OptionPane root counts because content sits in the
		// option pane before the pane is put in the dialog.
		Component p = (Component)component, pnext = p.getParent();
		while (pnext != null)
			pnext = (p = pnext).getParent();
		return p instanceof Window || p instanceof OptionPane;
	} // end of isVisible(component)
	
	/**
	 * Called when the user presses the "Cancel" button.
	 */
	protected void cancel()
	{
		result = JOptionPane.CANCEL_OPTION;
		setVisible(false);
	} // end of cancel()
	
	/**
	 * Called when the user presses the "OK" button.
	 */
	protected void ok()
	{
		// Make sure the validateInput method reports that everything is okay
		
		boolean contentAllowsOk = true;
		// validateInput runs on every OK press, even when the parameter check below fails.
		if (content instanceof DialogContent)
			contentAllowsOk = ((DialogContent)content).validateInput(this);
		
		// Count the number of components with invalid parameters
		
		int parameterIssues = 0;
		// Parameters are counted here only when there is no OK button to disable. Otherwise the
		// button's enabled state already gates OK.
		if (okayButton == null)
		{
			for (ParameterComponent component : parameterComponents)
			{
				if (!isVisible(component))
					continue;
				if (!component.hasValidParameters())
					parameterIssues++;
			} // end of for ( ... )
			if (parameterIssues > 0)
			{
				OptionPane.showMessageDialog(this, "At least one parameter " +
					"is invalid.", "FXC", JOptionPane.INFORMATION_MESSAGE);
			} // end of if parameterIssues
		} // end of if ( ... )
		
		// If everything is okay, then clicking on this button implies "yes"
		
		if (contentAllowsOk && parameterIssues == 0)
		{
			// The result is set only when OK is accepted; otherwise the dialog stays open and
			// result keeps its last value.
			result = resultForOkay;
			setVisible(false);
		} // end of if ( ... )
	} // end of ok()
	
	/**
	 * Called when the user presses the "No" button.
	 */
	protected void no()
	{
		result = JOptionPane.NO_OPTION;
		setVisible(false);
	} // end of no()
	
	/**
	 * Sets the panel's content pane.
	 *
	 * @param c the dialog's content pane
	 */
	protected void replaceContentPane(DialogContent c)
	{
		content = c;
		
		// Remove and re-add the button panel below the new content
		
		parameterComponents.clear();
		// The button panel is saved before removeAll. Content is added first so it is component 0,
		// which getContentPane reads, and the buttons are component 1, which the next call reads.
		Component p = (Component)optionPane.getComponent(1);
		optionPane.removeAll();
		optionPane.add(content, BorderLayout.CENTER);
		optionPane.add(p, BorderLayout.SOUTH);
		
		// The set is rebuilt for the new content, and each component reports validity changes back
		// to this dialog.
		parameterComponents =
			ContainerPanel.getChildParameterComponents(content);
		for (ParameterComponent component : parameterComponents)
			component.addUser(this);
		
		// Sets the OK button's state for the new content right away.
		parameterValidityChanged(null, true);
	} // end of replaceContentPane(c)
} // end of ModalDialog
