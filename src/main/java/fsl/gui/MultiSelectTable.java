package fsl.gui;

import java.awt.AWTEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/** A custom table class in which plain mouse clicks act as CTRL-clicks, so that each click toggles
	a row without clearing the rest of the selection. */
public class MultiSelectTable extends JTable
{
	public MultiSelectTable()
	{	super();
		}
	
	/** Conventional MultiSelectTable constructors */
	public MultiSelectTable(int numRows, int numColumns)
	{	super(numRows, numColumns);
		}
	
	/** Conventional MultiSelectTable constructors */
	public MultiSelectTable(Object[][] data, Object[] columnNames)
	{	super(data, columnNames);
		}
	
	/** Conventional MultiSelectTable constructors */
	public MultiSelectTable(TableModel dataModel)
	{	super(dataModel);
		}
	
	/** Conventional MultiSelectTable constructors */
	public MultiSelectTable(TableModel dataModel, TableColumnModel columnModel)
	{	super(dataModel, columnModel);
		}
	
	/** Conventional MultiSelectTable constructors */
	public MultiSelectTable(TableModel dataModel,
			TableColumnModel columnModel,
			ListSelectionModel selectionModel)
	{	super(dataModel, columnModel, selectionModel);
		}
	
	/** Conventional MultiSelectTable constructors */
	public MultiSelectTable(Vector rowData, Vector columnNames)
	{	super(rowData, columnNames);
		}

	/** Adds the CTRL modifier to mouse events that have neither the SHIFT nor the CTRL modifier. */
	protected void processEvent(AWTEvent e)
	{
		if (e instanceof MouseEvent)
		{
			MouseEvent me = (MouseEvent)e;
			if (!me.isShiftDown() && !me.isControlDown())
				e = new MouseEvent(me.getComponent(), me.getID(), me.getWhen(), me.getModifiers() + InputEvent.CTRL_MASK, me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger());
			}
		super.processEvent(e);
		}
	}
