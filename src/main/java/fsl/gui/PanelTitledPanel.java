/*
 * Draws the look-and-feel titled-border line around a panel and places an arbitrary component over
 * its top edge as the title. A subclass calls initialize with the title, its x inset and the core
 * content. The title goes on a higher layer at y 0, and the bordered panel is moved down by half
 * the title height so the border's top line runs level with the title's middle. initialize must
 * run before the panel is laid out, because the panel's insets read verticalOffset. A resize
 * listener keeps the panel filling the pane below that offset.
 */
package fsl.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.UIManager;
import javax.swing.border.Border;

public abstract class PanelTitledPanel extends JLayeredPane
{
	protected final static int EDGE_SPACE = 2;

	private int verticalOffset;
	private TitleReadyBorderedPanel panel;

	public class TitleReadyBorderedPanel extends JPanel
	{
		private final static int TOP_PADDING = 4, LEFT_PADDING = 10, BOTTOM_PADDING = 10, RIGHT_PADDING = 10;

		private Border pseudoBorder = UIManager.getBorder("TitledBorder.border");

		public Insets getInsets()
		{
			Insets borderInsets = pseudoBorder.getBorderInsets(this);
			// verticalOffset is added again inside the panel, which already sits verticalOffset
			// lower, to keep content clear of the title's lower half; a 20-pixel title gives
			// offset 10, and with a 1-pixel border top the content starts 10+1+4 = 15 pixels into
			// the panel. The sides add 2*EDGE_SPACE because paintComponent draws the border
			// EDGE_SPACE in from each side.
			return new Insets(verticalOffset + borderInsets.top + TOP_PADDING, 2 * EDGE_SPACE + borderInsets.left + LEFT_PADDING, 2 * EDGE_SPACE + borderInsets.bottom + BOTTOM_PADDING, 2 * EDGE_SPACE + borderInsets.right + RIGHT_PADDING);
		}

		public Insets getInsets(Insets insets)
		{
			Insets borderInsets = pseudoBorder.getBorderInsets(this);
			// Per the Swing contract a null argument gets a freshly allocated Insets instead of
			// being filled in.
			if (insets == null)
				return getInsets();

			insets.top = verticalOffset + borderInsets.top + TOP_PADDING;
			insets.left = 2 * EDGE_SPACE + borderInsets.left + LEFT_PADDING;
			insets.bottom = 2 * EDGE_SPACE + borderInsets.bottom + BOTTOM_PADDING;
			insets.right = 2 * EDGE_SPACE + borderInsets.right + RIGHT_PADDING;
			return insets;
		}

		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			pseudoBorder.getBorderInsets(this);

			// The border starts at the panel's top edge, the line the title overlaps, and stops
			// EDGE_SPACE short of the left, right and bottom edges.
			pseudoBorder.paintBorder(this, g, EDGE_SPACE, 0, getWidth() - 2 * EDGE_SPACE, getHeight() - EDGE_SPACE);
		}
	}

	protected void initialize(JComponent title, int titleInset, JComponent core)
	{
		setFocusTraversalPolicyProvider(true);
		setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());

		Dimension titlePreferredSize = title.getPreferredSize();
		title.setBounds(titleInset, 0, titlePreferredSize.width, titlePreferredSize.height);

		// Example: an 80x20 title with inset 8 gives offset 10 and a nominal width of 80 + 2*(8+2)
		// = 100, so the panel is never narrower than the title plus its inset on both sides.
		verticalOffset = titlePreferredSize.height / 2;
		int nominalSizeWidth = titlePreferredSize.width + 2 * (titleInset + EDGE_SPACE);

		panel = new TitleReadyBorderedPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		panel.setLayout(layout);
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(core, constraints);
		panel.add(core);

		Dimension minSize = panel.getPreferredSize();
		if (minSize.width < nominalSizeWidth)
			minSize.width = nominalSizeWidth;
		panel.setMinimumSize(minSize);
		panel.setPreferredSize(minSize);
		panel.setBounds(0, verticalOffset, minSize.width, minSize.height);
		// Layer 5 keeps the panel under the title on layer 6, so the title covers the border line
		// where they cross.
		add(panel, new Integer(5));

		add(title, new Integer(6));

		// JLayeredPane has no layout manager by default, so this listener is what resizes the
		// panel when the pane grows or shrinks.
		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				Dimension size = getSize();
				panel.setBounds(0, verticalOffset, size.width, size.height - verticalOffset);
				validate();
			}
		});

		// The preferred height adds verticalOffset because the panel begins that far below the
		// pane's top.
		setPreferredSize(new Dimension(minSize.width, minSize.height + verticalOffset));
	}
}
