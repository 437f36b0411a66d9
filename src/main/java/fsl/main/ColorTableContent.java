/*
 * Lets the user edit a 256-entry color lookup table inside a dialog, loading it from a file and
 * offering to write it back to the same file. The file holds 768 bytes: all 256 red values, then
 * all green, then all blue. The table is shown as a one-row JTable of 2-pixel columns, one per
 * entry. Its column selection is kept in step with two spinners of per-index value labels, guarded
 * by a shared flag so each side's listener does not re-trigger the other. The Single and Linear
 * buttons then recolor the selected range in place.
 */
package fsl.main;

import fsl.depict.MappedRasterDepictable;
import fsl.gui.DialogContent;
import fsl.gui.ModalDialog;
import fsl.gui.OrientableFlowLayout;
import fsl.gui.UserCommunicator;
import fsl.util.Logger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerListModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class ColorTableContent extends DialogContent
{
  private UserCommunicator userCommunicator;
  private File colorTableFile;
  private JTable colorTable;
  /**
   * One label per table index, 0 to 255; both spinners step through this same array, so a spinner
   * value maps back to a column index.
   */
  private ValueLabel[] values;
  private MappedRasterDepictable.ColorLabelInfo colorLabelInfo;
  private ColorTableModel tableModel;
  private SpinnerListModel lowerBound;
  private SpinnerListModel upperBound;
  private JButton singleButton;
  private JButton linearButton;

  /**
   * Spinner entry that shows a label but compares and hashes by table index, so two entries with
   * equal label text stay distinct.
   */
  private class ValueLabel
  {
    private String label;
    private int index;

    public ValueLabel(String lab, int i)
    {
      label = lab;
      index = i;
    }

    public String toString()
    {
      return label;
    }

    public int hashCode()
    {
      return index;
    }

    public boolean equals(Object o)
    {
      return o instanceof ValueLabel && index == ((ValueLabel) o).index;
    }
  }

  /**
   * Exposes the color array as a single row with one column per entry; the array is held by
   * reference, so callers that edit getColors() in place must call populate() to fire a repaint.
   */
  private class ColorTableModel extends AbstractTableModel
  {
    private Color[] colors;

    public int getRowCount()
    {
      return 1;
    }

    public int getColumnCount()
    {
      return 256;
    }

    public String getColumnName(int column)
    {
      return null;
    }

    public Object getValueAt(int row, int column)
    {
      return colors[column];
    }

    public Class getColumnClass(int column)
    {
      return Color.class;
    }

    public boolean isCellEditable(int row, int column)
    {
      return false;
    }

    public void setValueAt(Object aValue, int row, int column)
    {
      colors[column] = (Color) aValue;
      fireTableCellUpdated(row, column);
    }

    public void clear()
    {
      for (int c = 0; c < colors.length; c++)
      {
        colors[c] = Color.black;
      }

      fireTableDataChanged();
    }

    public Color[] getColors()
    {
      return colors;
    }

    public void populate(Color[] cs)
    {
      colors = cs;
      fireTableDataChanged();
    }
  }

  /**
   * Paints each cell in its entry's color and marks selected columns with 4-pixel top and bottom
   * bars in the table's selection color; the bars use the table background when unselected.
   */
  private class ColorTableCellRenderer extends JLabel implements TableCellRenderer
  {
    private Border selectedBorder;
    private Border unselectedBorder;

    public ColorTableCellRenderer()
    {
      setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
    {
      setBackground((Color) value);

      if (isSelected)
      {
        // Borders are built on first use and reused, since the table's colors are read only at
        // that moment.
        if (selectedBorder == null)
        {
          selectedBorder = BorderFactory.createMatteBorder(4, 0, 4, 0, colorTable.getSelectionBackground());
        }

        setBorder(selectedBorder);
      }
      else
      {
        if (unselectedBorder == null)
        {
          unselectedBorder = BorderFactory.createMatteBorder(4, 0, 4, 0, colorTable.getBackground());
        }

        setBorder(unselectedBorder);
      }

      return this;
    }
  }

  /**
   * Sub-dialog that picks the two end colors of a linear ramp, starting from the colors currently
   * at the selection's ends.
   */
  private class InterpolationContent extends DialogContent
  {
    private Color[] colors;
    private JLabel[] colorPanels;

    public InterpolationContent(Color lowC, Color upC)
    {
      colors = new Color[2];
      colors[0] = lowC;
      colors[1] = upC;

      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      setLayout(layout);

      // add space around panel
      c.gridx = 0;
      for (int i = 0; i < 5; i += 2)
      {
        JPanel spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(0, (i == 0 ? 5 : 10)));
        c.gridy = i;
        layout.setConstraints(spacer, c);
        add(spacer);
      }
      c.gridy = 0;
      for (int i = 0; i < 7; i += 2)
      {
        JPanel spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(5, 0));
        c.gridx = i;
        layout.setConstraints(spacer, c);
        add(spacer);
      }

      // set up lower bounds color stuff
      JLabel lowL = new JLabel("Lower Color Boundary: ");
      c.gridx = 1;
      c.gridy = 1;
      c.anchor = GridBagConstraints.WEST;
      layout.setConstraints(lowL, c);
      add(lowL);

      colorPanels = new JLabel[2];
      colorPanels[0] = new JLabel("    ");
      colorPanels[0].setOpaque(true);
      colorPanels[0].setBackground(colors[0]);
      colorPanels[0].setBorder(BorderFactory.createLoweredBevelBorder());
      c.gridx = 3;
      layout.setConstraints(colorPanels[0], c);
      add(colorPanels[0]);

      JButton chooseL = new JButton("Change...");
      chooseL.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          chooseColor(0);
        }
      });
      c.gridx = 5;
      layout.setConstraints(chooseL, c);
      add(chooseL);

      // set up upper bounds color stuff
      JLabel upL = new JLabel("Upper Color Boundary: ");
      c.gridx = 1;
      c.gridy = 3;
      c.anchor = GridBagConstraints.WEST;
      layout.setConstraints(upL, c);
      add(upL);

      colorPanels[1] = new JLabel("    ");
      colorPanels[1].setOpaque(true);
      colorPanels[1].setBackground(colors[1]);
      colorPanels[1].setBorder(BorderFactory.createLoweredBevelBorder());
      c.gridx = 3;
      layout.setConstraints(colorPanels[1], c);
      add(colorPanels[1]);

      JButton chooseU = new JButton("Change...");
      chooseU.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          chooseColor(1);
        }
      });
      c.gridx = 5;
      layout.setConstraints(chooseU, c);
      add(chooseU);
    }

    public boolean validateInput(ModalDialog d)
    {
      return true;
    }

    public Color getLowerColor()
    {
      return colors[0];
    }

    public Color getUpperColor()
    {
      return colors[1];
    }

    /**
     * A null result from the color chooser leaves the old color and swatch unchanged.
     */
    private void chooseColor(int which)
    {
      Color color = userCommunicator.getUserColor(this, colors[which]);

      if (color != null)
      {
        colors[which] = color;
        colorPanels[which].setBackground(color);
      }
    }
  }

  /**
   * Set while one listener is pushing a selection into the other widget, so the listener on that
   * widget returns at once instead of echoing the change back.
   */
  private boolean selectionChanging = false;

  public ColorTableContent(UserCommunicator u, MappedRasterDepictable.ColorLabelInfo l, File f)
  {
    userCommunicator = u;
    colorLabelInfo = l;
    colorTableFile = f;

    // set up grid bag
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    setLayout(layout);

    // add space around edges
    c.gridx = 0;
    for (int i = 0; i < 5; i += 2)
    {
      JPanel spacer = new JPanel();
      spacer.setPreferredSize(new Dimension(0, (i == 0 ? 5 : (i == 2 ? 15 : 10))));
      c.gridy = i;
      layout.setConstraints(spacer, c);
      add(spacer);
    }
    c.gridy = 0;
    for (int i = 0; i < 15; i += 2)
    {
      JPanel spacer = new JPanel();
      spacer.setPreferredSize(new Dimension((i == 10 ? 25 : (i == 12 ? 15 : 5)), 0));
      c.gridx = i;
      layout.setConstraints(spacer, c);
      add(spacer);
    }

    // set up color table stuff and put it in beveled panel
    tableModel = new ColorTableModel();
    Color[] tableInfo = getColorTableColors();
    // A read failure yields null; the fallback is a gray ramp where entry i is (i, i, i), e.g.
    // entry 128 is mid-gray.
    if (tableInfo == null)
    {
      u.showMessageDialog("The color table file does not exist or is corrupted, and therefore a default color table will be used instead.", 2);
      tableInfo = new Color[256];

      for (int i = 0; i < tableInfo.length; i++)
      {
        tableInfo[i] = new Color(i, i, i);
      }
    }

    tableModel.populate(tableInfo);
    colorTable = new JTable(tableModel);
    colorTable.setBackground(getBackground());
    colorTable.setDefaultRenderer(Color.class, new ColorTableCellRenderer());
    // Single-interval selection keeps the chosen columns contiguous, so the min and max indices
    // fully describe the range the buttons act on.
    colorTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    colorTable.setCellSelectionEnabled(true);
    colorTable.setShowVerticalLines(false);
    colorTable.setShowHorizontalLines(true);
    colorTable.setIntercellSpacing(new Dimension(0, 0));
    colorTable.setShowGrid(false);

    // Fixing every column at 2 pixels makes the 256 entries form a 512-pixel-wide strip.
    for (int i = 0; i < colorTable.getColumnCount(); i++)
    {
      colorTable.getColumnModel().getColumn(i).setPreferredWidth(2);
      colorTable.getColumnModel().getColumn(i).setMinWidth(2);
      colorTable.getColumnModel().getColumn(i).setMaxWidth(2);
    }

    colorTable.setRowHeight(30);
    JPanel tablePanel = new JPanel();
    tablePanel.setLayout(new OrientableFlowLayout(1, 5, 5, 1));
    tablePanel.setBorder(BorderFactory.createLoweredBevelBorder());
    tablePanel.add(colorTable);
    c.gridy = 1;
    c.gridx = 1;
    // The table spans columns 1 through 13, the full width between the edge spacers.
    c.gridwidth = 13;
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1.0;
    c.weightx = 1.0;
    layout.setConstraints(tablePanel, c);
    add(tablePanel);

    // create value wrappers for list model
    values = new ValueLabel[256];

    for (int i = 0; i < 256; i++)
    {
      String label = colorLabelInfo.getLongColorLabel(i);
      values[i] = new ValueLabel(label, i);
    }

    // selected values label
    JLabel valueSelection = new JLabel("Selected Values: ");
    c.gridy = 3;
    c.gridwidth = 1;
    c.weighty = 0.0;
    c.weightx = 0;
    layout.setConstraints(valueSelection, c);
    add(valueSelection);

    // begin value spinner
    c.gridx = 3;
    c.weightx = 1.0;
    lowerBound = createListSpinnerForPanel(values[0], values, layout, c);

    // 'to' label between spinners
    JLabel between = new JLabel(colorLabelInfo.getUnits() + " to ");
    c.gridx = 5;
    c.weightx = 0;
    layout.setConstraints(between, c);
    add(between);

    // end value spinner
    c.gridx = 7;
    c.weightx = 1.0;
    upperBound = createListSpinnerForPanel(values[0], values, layout, c);

    // label on right of spinners
    JLabel units = new JLabel(colorLabelInfo.getUnits());
    c.gridx = 9;
    c.weightx = 0;
    layout.setConstraints(units, c);
    add(units);

    // color changing buttons
    singleButton = new JButton("Single...");
    singleButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        changeToSingleColor();
      }
    });
    singleButton.setEnabled(false);
    c.gridx = 11;
    layout.setConstraints(singleButton, c);
    add(singleButton);

    linearButton = new JButton("Linear...");
    linearButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        changeToLinearColors();
      }
    });
    linearButton.setEnabled(false);
    c.gridx = 13;
    layout.setConstraints(linearButton, c);
    add(linearButton);

    // add listeners to selection model
    colorTable.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        if (selectionChanging)
        {
          return;
        }

        selectionChanging = true;
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();

        if (lsm.isSelectionEmpty())
        {
          lowerBound.setValue(values[0]);
          upperBound.setValue(values[0]);

          singleButton.setEnabled(false);
          linearButton.setEnabled(false);
        }
        else
        {
          lowerBound.setValue(values[lsm.getMinSelectionIndex()]);
          upperBound.setValue(values[lsm.getMaxSelectionIndex()]);

          singleButton.setEnabled(true);
          // Interpolation needs at least two distinct ends, so Linear stays off for a one-column
          // selection; this also keeps the step divisor in changeToLinearColors nonzero.
          linearButton.setEnabled(lsm.getMinSelectionIndex() != lsm.getMaxSelectionIndex());
        }

        selectionChanging = false;
      }
    });

    // Shared by both spinners; it selects row 0 and the columns between the two spinner indices,
    // because with cell selection a cell shows as selected only when both its row and column are.
    ChangeListener updateSelChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        if (selectionChanging)
        {
          return;
        }

        selectionChanging = true;
        int lowerVal = indexOfValue((ValueLabel) lowerBound.getValue());
        int upperVal = indexOfValue((ValueLabel) upperBound.getValue());

        colorTable.getSelectionModel().setSelectionInterval(0, 0);
        // If the lower spinner is above the upper one, the range between them is still selected,
        // and the selection model reports its minimum and maximum in order.
        colorTable.getColumnModel().getSelectionModel().setSelectionInterval(lowerVal, upperVal);

        singleButton.setEnabled(true);
        linearButton.setEnabled(lowerVal != upperVal);
        selectionChanging = false;
      }
    };

    lowerBound.addChangeListener(updateSelChangeListener);
    upperBound.addChangeListener(updateSelChangeListener);
  }

  public boolean validateInput(ModalDialog d)
  {
    return true;
  }

  /**
   * Writes the three color planes in the same order getColorTableColors reads them; any I/O error
   * is logged rather than thrown, so a caller cannot tell that the save failed.
   */
  public void saveColorTable()
  {
    Color[] colors = tableModel.getColors();

    try
    {
      FileOutputStream out = new FileOutputStream(colorTableFile);

      for (int i = 0; i < 256; i++)
      {
        // Each component is 0 to 255, so its low 8 bits hold the whole value.
        out.write((byte) (colors[i].getRed()));
      }

      for (int i = 0; i < 256; i++)
      {
        out.write((byte) (colors[i].getGreen()));
      }

      for (int i = 0; i < 256; i++)
      {
        out.write((byte) (colors[i].getBlue()));
      }

      out.close();
    }
    catch (Exception e)
    {
      Logger.logProblem("Could not write out LUT file: " + e);
    }
  }

  /**
   * Linear search by index equality; an unmatched value falls back to index 0.
   */
  private int indexOfValue(ValueLabel val)
  {
    for (int i = 0; i < values.length; i++)
    {
      if (values[i].equals(val))
      {
        return i;
      }
    }

    return 0;
  }

  /**
   * Asks for one color, starting from the color at the range start, and writes it into every entry
   * of the selected range; cancelling leaves the table untouched.
   */
  private void changeToSingleColor()
  {
    ListSelectionModel sel = colorTable.getColumnModel().getSelectionModel();
    int min = sel.getMinSelectionIndex();
    int max = sel.getMaxSelectionIndex();

    if (min > max)
    {
      int temp = min;
      min = max;
      max = temp;
    }

    Color[] colors = tableModel.getColors();
    Color sample = userCommunicator.getUserColor(getParentDialog(), colors[min]);

    if (sample != null)
    {
      for (int i = min; i <= max; i++)
      {
        colors[i] = sample;
      }

      // The array was edited in place, and populate fires the data-changed event that repaints it.
      tableModel.populate(colors);
      // The row and column selection are set again after the data-changed event, so the edited
      // range stays highlighted and the buttons keep acting on it.
      colorTable.getSelectionModel().setSelectionInterval(0, 0);
      sel.setSelectionInterval(min, max);
    }
  }

  /**
   * Fills the selected range with evenly spaced colors between two user-chosen end colors; only
   * the red, green and blue components are interpolated.
   */
  private void changeToLinearColors()
  {
    ListSelectionModel sel = colorTable.getColumnModel().getSelectionModel();
    int min = sel.getMinSelectionIndex();
    int max = sel.getMaxSelectionIndex();

    if (min > max)
    {
      int temp = min;
      min = max;
      max = temp;
    }

    Color[] colors = tableModel.getColors();
    InterpolationContent con = new InterpolationContent(colors[min], colors[max]);

    if (userCommunicator.getUserInputViaDialog(getParentDialog(), "Linear Interpolation", con))
    {
      float[] min3 = con.getLowerColor().getRGBComponents(null);
      float[] max3 = con.getUpperColor().getRGBComponents(null);
      float[] diffs = new float[min3.length];
      float[] curColor = new float[min3.length];

      for (int i = 0; i < min3.length; i++)
      {
        // Per-index step for each component. For example, with min 0, max 4 and red going from 0.0
        // to 1.0, the step is 0.25, so entries 1, 2 and 3 get red 0.25, 0.5 and 0.75, which
        // becomes 64, 128 and 191.
        diffs[i] = (max3[i] - min3[i]) / (max - min);
        // Starts one step past the lower end, because the loop below fills only the interior
        // entries min+1 through max-1.
        curColor[i] = min3[i] + diffs[i];
      }

      // The end entries take the chosen colors exactly, so rounding drift from the accumulated
      // steps never reaches the ends.
      colors[min] = con.getLowerColor();

      for (int i = min + 1; i < max; i++)
      {
        // Adding 0.5 before truncating rounds each float component to the nearest 0-255 integer.
        colors[i] = new Color((int) (curColor[0] * 255.0f + 0.5f), (int) (curColor[1] * 255.0f + 0.5f), (int) (curColor[2] * 255.0f + 0.5f));

        for (int j = 0; j < diffs.length; j++)
        {
          curColor[j] += diffs[j];
        }
      }

      colors[max] = con.getUpperColor();
      tableModel.populate(colors);
      colorTable.getSelectionModel().setSelectionInterval(0, 0);
      sel.setSelectionInterval(min, max);
    }
  }

  /**
   * Builds a spinner over the shared value labels, sets its start value, and places it in the cell
   * already set in c. Only the model is returned, since the listeners and the selection code work
   * through the model alone.
   */
  private SpinnerListModel createListSpinnerForPanel(ValueLabel start, ValueLabel[] values, GridBagLayout layout, GridBagConstraints c)
  {
    SpinnerListModel listModel = new SpinnerListModel(values);
    JSpinner listSpinner = new JSpinner(listModel);
    listModel.setValue(start);
    layout.setConstraints(listSpinner, c);
    add(listSpinner);
    return listModel;
  }

  /**
   * Reads three planes of 256 bytes each (red, then green, then blue) and pairs entry i of each
   * plane into one Color. Any exception, including a missing file, is logged and yields null so
   * the constructor can fall back to the gray ramp.
   */
  private Color[] getColorTableColors()
  {
    Color[] colors = new Color[256];
    int[] fred = new int[256];
    int[] fgreen = new int[256];
    int[] fblue = new int[256];

    try
    {
      FileInputStream in = new FileInputStream(colorTableFile);
      byte b;

      for (int i = 0; i < 256; i++)
      {
        b = (byte) (in.read());
        // Turns the signed byte back into 0 to 255. For example, byte -1 (bits 11111111) gives 127
        // + 128 = 255, and byte 5 gives 5 + 0 = 5.
        fred[i] = (b & 127) + (((b & 128) != 0) ? 128 : 0);
      }

      for (int i = 0; i < 256; i++)
      {
        b = (byte) (in.read());
        fgreen[i] = (b & 127) + (((b & 128) != 0) ? 128 : 0);
      }

      for (int i = 0; i < 256; i++)
      {
        b = (byte) (in.read());
        fblue[i] = (b & 127) + (((b & 128) != 0) ? 128 : 0);
      }

      in.close();
    }
    catch (Exception e)
    {
      Logger.logProblem("Could not read in LUT file: " + e);
      return null;
    }

    for (int i = 0; i < colors.length; i++)
    {
      colors[i] = new Color(fred[i], fgreen[i], fblue[i]);
    }

    return colors;
  }

  /**
   * Walks up the component tree to the nearest ModalDialog, which serves as the owner for the
   * color chooser and the interpolation dialog. If none exists, it logs a bug and returns null.
   */
  private ModalDialog getParentDialog()
  {
    ModalDialog dialog = null;
    Component parent = getParent();

    while (parent != null && !(parent instanceof ModalDialog))
    {
      parent = parent.getParent();
    }

    if (parent == null)
    {
      Logger.logBug("No ModalDialog ancestor of content pane found.", new Exception());
    }

    dialog = (ModalDialog) parent;
    return dialog;
  }
}
