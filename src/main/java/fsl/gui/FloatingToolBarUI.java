package fsl.gui;

import fsl.util.Logger;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * The user interface of a floatable {@link ToolBar}: dragging the tool bar
 * moves it, when the mouse is released, through
 * {@link ToolBarContainer#moveToolBar} (into another place of a tool bar
 * container, or into a window of its own) instead of into Swing's own
 * floating window.
 */
public class FloatingToolBarUI extends BasicToolBarUI
{
	public FloatingToolBarUI()
	{
		super();
	}

	protected MouseInputListener createDockingListener()
	{
		return new MouseInputAdapter()
		{
			/** the point of the tool bar where the drag started */
			private Point pressOffset = null;
			/** whether the tool bar is being dragged */
			private boolean dragging = false;

			public void mousePressed(MouseEvent event)
			{
				if (!toolBar.isEnabled() || !toolBar.isFloatable())
					return;
				pressOffset = event.getPoint();
				dragging = false;
			}

			public void mouseDragged(MouseEvent event)
			{
				if (pressOffset == null)
					return;
				if (!dragging)
				{
					dragging = true;
					toolBar.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}
			}

			public void mouseReleased(MouseEvent event)
			{
				if (pressOffset == null)
					return;
				Point offset = pressOffset;
				pressOffset = null;
				if (!dragging)
					return;
				dragging = false;
				toolBar.setCursor(null);
				try
				{
					ToolBarContainer.moveToolBar((ToolBar)toolBar, event.getLocationOnScreen(), offset);
				}
				catch (Exception exception)
				{
					Logger.logBug("Bug while moving a tool bar.", exception);
				}
			}
		};
	}
}
