/*
 * Wraps another list cell renderer and, for rows whose index is in the given set, returns the
 * delegate's component with a horizontal separator placed beneath it.
 */
package fsl.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashSet;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

public class SeparatorCapableListCellRenderer implements ListCellRenderer
{
	private ListCellRenderer delegate;
	private HashSet<Integer> separatorIndices;
	/**
	 * A single panel and separator are reused for every marked row, since a renderer's component
	 * is painted and then released before the next row is asked for.
	 */
	private JPanel separatorPanel = new JPanel(new BorderLayout());
	private JSeparator separator = new JSeparator();

	public SeparatorCapableListCellRenderer(ListCellRenderer delegate, HashSet<Integer> separatorIndices)
	{
		this.delegate = delegate;
		this.separatorIndices = separatorIndices;
	}

	public ListCellRenderer getDelegate()
	{
		return delegate;
	}

	public Component getListCellRendererComponent(JList l, Object o, int i, boolean a, boolean b)
	{
		Component c = delegate.getListCellRendererComponent(l, o, i, a, b);

		// Index -1 is the combo box's display area rather than a list row, so it never gets a
		// separator.
		if (i != -1 && separatorIndices.contains(i))
		{
			// Clearing first drops the previous row's component, which is otherwise still in the
			// shared panel.
			separatorPanel.removeAll();
			separatorPanel.add(c, BorderLayout.CENTER);
			separatorPanel.add(separator, BorderLayout.SOUTH);
			return separatorPanel;
		}
		else return c;
	}
}
