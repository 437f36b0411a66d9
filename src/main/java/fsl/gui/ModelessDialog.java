package fsl.gui;

import fsl.util.Logger;
import fsl.util.StateHolder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A dialog with one "Close" button whose location, size and visibility are kept in a StateHolder
 * under keys built from its title.
 */
public class ModelessDialog extends JDialog
{
	protected static ArrayList<ModelessDialog> dialogs =
		new ArrayList<ModelessDialog>();
	
	public static ArrayList<ModelessDialog> getDialogs()
	{
		return dialogs;
	} // end of getDialogs()
	
	protected JOptionPane optionPane;
	protected String title;
	protected Container content;
	protected StateHolder stateHolder;
	
	public ModelessDialog(JFrame parent, String title, Container content,
	  StateHolder stateHolder)
	{
		super(parent, title);
		
		this.title = title;
		this.stateHolder = stateHolder;
		
		// Each constructed dialog appends itself. getDialogs returns this same list, so callers
		// see and can change it.
		dialogs.add(this);
		
		// Display one button on the bottom saying "Close"
		
		String[] options = new String[1];
		options[0] = "Close";
		// Message type and option type are both -1, that is PLAIN_MESSAGE and DEFAULT_OPTION. The
		// options array supplies the single "Close" button.
		optionPane = new JOptionPane(null, -1, -1, null, options);
		
		replaceContentPane(content);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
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
					if (selection == optionPane.UNINITIALIZED_VALUE)
						return;
					
					// Reset the value and close the dialog
					
					optionPane.setValue(optionPane.UNINITIALIZED_VALUE);
					// Any button selection disposes the dialog; closing the window does the same
					// through DISPOSE_ON_CLOSE.
					dispose();
				} // end of try
				catch (Exception ex)
				{
					Logger.logBug("Bug during property change.", ex);
				} // end of catch
			} // end of propertyChange(...)
		}); // end of addPropertyChangeListener(...)
		
		super.setContentPane(optionPane);
		
		pack();
	} // end of ModelessDialog(...)
	
	public void finishInitialization(boolean isShown)
	{
		// An explicit flag overrides the saved visibility. The no-argument form passes null to use
		// the saved state.
		finishInit(new Boolean(isShown));
	} // end of finishInitialization(isShown)
	
	public void finishInitialization()
	{
		finishInit(null);
	} // end of finishInitialization()
	
	/**
	 * Returns the panel's content pane. This overrides JDialog.
	 *
	 * @return the dialog's content pane
	 */
	public Container getContentPane()
	{
		// The content pane where we add components is the first component inside
		// the option pane, which itself represents this frame's content pane.
		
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
		
		replaceContentPane(c);
		pack();
	} // end of setContentPane(c)
	
	/**
	 * Sets the panel's content pane.
	 *
	 * @param c the dialog's content pane
	 */
	protected void replaceContentPane(Container c)
	{
		content = c;
		
		// Remove and re-add the "Close" button panel
		
		Component p = (Component)optionPane.getComponent(1);
		optionPane.removeAll();
		optionPane.add(content, BorderLayout.CENTER);
		optionPane.add(p, BorderLayout.SOUTH);
	} // end of replaceContentPane(c)
	
	/**
	 * Restores the dialog's location, size and visibility from the state
	 * holder and keeps them saved there. Runs on the event dispatch thread.
	 *
	 * @param show whether to show the dialog, or null to use the saved state
	 */
	public void finishInit(Boolean show)
	{
		// Off the event dispatch thread, this reruns itself there and blocks the caller until it
		// finishes. Any failure is logged, not thrown.
		if (!SwingUtilities.isEventDispatchThread())
		{
			try
			{
				class FinishInit implements Runnable
				{
					private Boolean show;
					
					public FinishInit(Boolean show)
					{
						this.show = show;
					} // end of FinishInit(show)
					
					public void run()
					{
						finishInit(show);
					} // end of run()
				} // end of class FinishInit
				
				SwingUtilities.invokeAndWait(new FinishInit(show));
			} // end of try
			catch (Exception e)
			{
				Logger.logBug("Error.", e);
			} // end of catch
			
			return;
		} // end of if ( ... )
		
		// Keys are the title plus a suffix, for example "Tools.location", so dialogs sharing a
		// title share saved state. A missing entry is filled from the current value and saved
		// instead of applied.
		Point location = (Point)stateHolder.get(this, getTitle() +
			".location");
		if (location == null)
		{
			stateHolder.add(this, getTitle() + ".location", getLocation());
			stateHolder.save();
		} // end of if ( ... )
		else
			setLocation(location);
		
		Dimension size = (Dimension)stateHolder.get(this, getTitle() +
			".size");
		if (size == null)
		{
			stateHolder.add(this, getTitle() + ".size", getSize());
			stateHolder.save();
		} // end of if ( ... )
		else
			setSize(size);
		
		// With show null and nothing saved, the current visibility is recorded and left unchanged.
		if (show == null)
		{
			show = (Boolean)stateHolder.get(this, getTitle() +
				".show");
			if (show == null)
			{
				stateHolder.add(this, getTitle() + ".show",
					new Boolean(isVisible()));
				stateHolder.save();
			} // end of if ( ... )
			else
				setVisible(show.booleanValue());
		} // end of if ( ... )
		else
			setVisible(show.booleanValue());
		
		// Every move, resize, show or hide saves the state at once. Each call to finishInit adds
		// another set of these listeners.
		addComponentListener(new ComponentListener() {
			public void componentMoved(ComponentEvent e)
			{
				try
				{
					stateHolder.add(ModelessDialog.this, getTitle() +
						".location", getLocation());
					stateHolder.save();
				} // end of try
				catch (Exception ex)
				{
					Logger.logBug("Bug during component change.", ex);
				} // end of catch
			} // end of componentMoved(e)
			
			public void componentResized(ComponentEvent e)
			{
				try
				{
					stateHolder.add(ModelessDialog.this, getTitle() +
						".size", getSize());
					stateHolder.save();
				} // end of try
				catch (Exception ex)
				{
					Logger.logBug("Bug during component change.", ex);
				} // end of catch
			} // end of componentResized(e)
			
			public void componentShown(ComponentEvent e)
			{
				try
				{
					stateHolder.add(ModelessDialog.this, getTitle() +
						".show", new Boolean(true));
					stateHolder.save();
				} // end of try
				catch (Exception ex)
				{
					Logger.logBug("Bug during component change.", ex);
				} // end of catch
			} // end of componentShown(e)
			
			public void componentHidden(ComponentEvent e)
			{
				try
				{
					stateHolder.add(ModelessDialog.this, getTitle() +
						".show", new Boolean(false));
					stateHolder.save();
				} // end of try
				catch (Exception ex)
				{
					Logger.logBug("Bug during component change.", ex);
				} // end of catch
			} // end of componentHidden(e)
		}); // end of addComponentListener(...)
		
		addWindowListener(new WindowAdapter() {
			// Disposal records the dialog as hidden, so it is not shown on the next restore.
			public void windowClosed(WindowEvent e)
			{
				try
				{
					stateHolder.add(ModelessDialog.this, getTitle() +
						".show", new Boolean(false));
					stateHolder.save();
				} // end of try
				catch (Exception ex)
				{
					Logger.logBug("Bug during window closure.", ex);
				} // end of catch
			} // end of windowClosed(...)
		}); // end of addWindowListener(...)
	} // end of finishInit(show)
} // end of ModelessDialog
