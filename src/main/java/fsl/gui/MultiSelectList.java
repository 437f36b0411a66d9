package fsl.gui;

import java.awt.AWTEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

/** A list in which plain mouse clicks act as CTRL-clicks, so that each click toggles an item
	without clearing the rest of the selection. */
public class MultiSelectList extends JList
{
	/** List constructors */
	public MultiSelectList(ListModel dataModel)
	{	super(dataModel);
	}
	
	/** List constructors */
	public MultiSelectList(Object[] listData)
	{	super(listData);
	}
	
	/** List constructors */
	public MultiSelectList(Vector listData)
	{	super(listData);
	}
	
	/** List constructors */
	public MultiSelectList()
	{	super();
	}
	
	/** Adds the CTRL modifier to mouse events that have neither the SHIFT nor the CTRL modifier. */
	protected void processEvent(AWTEvent e)
	{
		if (e instanceof MouseEvent)
		{
			MouseEvent me = (MouseEvent)e;
			if (!me.isShiftDown() && !me.isControlDown())
			{
				e = new MouseEvent(me.getComponent(), me.getID(), me.getWhen(), me.getModifiers() + InputEvent.CTRL_MASK, me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger());
				}
			}
		super.processEvent(e);
		}
}
