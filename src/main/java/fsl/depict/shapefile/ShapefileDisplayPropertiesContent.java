/*
 * Builds the Swing content of a modal dialog that edits a shapefile's display settings: which
 * feature property decides color, the color and visibility of each value or value range of that
 * property, and the font of annotation labels. The constructor lays out an identification row, a
 * color panel and a label panel, then loadShapefileProperties fills the property combo box and the
 * MappingTableModel from the ShapefileDisplayProperties object. Each table edit (split, combine,
 * range, color, visibility) is written straight into the current Property, after which the model
 * is repopulated from that property's lists and the row selection is restored. Label settings are
 * likewise written into properties at once and echoed in a sample label by updateLabelWidgets.
 * Button enablement follows the table selection and whether the property is text, integer or
 * floating.
 */
package fsl.depict.shapefile;

import fsl.gui.ColorTableCellRenderer;
import fsl.gui.DialogContent;
import fsl.gui.ModalDialog;
import fsl.gui.NumberRangePanel;
import fsl.gui.OptionPane;
import fsl.gui.PanelTitledPanel;
import fsl.gui.ParameterComponent;
import fsl.gui.ParameterUser;
import fsl.gui.SearchDocument;
import fsl.gui.ToggleDetailPanel;
import fsl.gui.UserCommunicator;
import fsl.util.DisplayPalette;
import fsl.util.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * ShapefileDisplayPropertiesContent displays the different display
 * properties (color rendering) that can be applied to a Shapefile's
 * features based on their assigned information.
 *
 */
public class ShapefileDisplayPropertiesContent
        extends DialogContent {

    /**
     * Puts a checkbox in the title position of a panel by handing both to
     * PanelTitledPanel.initialize; the label panel uses it so the Show Annotation Labels box heads
     * the font controls.
     */
    private class CheckboxTitledPanel
            extends PanelTitledPanel {

        public CheckboxTitledPanel(JCheckBox titleBox, JPanel panel) {
            initialize(titleBox, 5, panel);
        }
    }

    /**
     * ChangeRangeContent lets the user edit the bounds, visibility and
     * color of a range of values.
     *
     */
    private class ChangeRangeContent extends DialogContent implements ParameterUser {

        /**
         * Toggle whose detail component is the color swatch; its state is what getVisible reports
         * back to changeRange.
         */
        private ToggleDetailPanel visibilityPanel;
        /**
         * Created by one of the two constructors before initialize runs, because initialize places
         * it in the layout.
         */
        private NumberRangePanel numberRange;
        private ColorSwatchPanel colorSwatch;
        /**
         * Set by the constructor that was used; it only changes the wording of the validation
         * message, since integer bounds may be equal while floating bounds must differ.
         */
        private boolean intValues;

        /**
         * Holds no color field of its own: the swatch's background is the chosen color, and
         * getColor reads it back from there.
         */
        private class ColorSwatchPanel extends JPanel implements ParameterComponent {

            private JPanel colorSwatch;
            private JButton changeButton;

            public ColorSwatchPanel(Color initialColor) {
                super();

                GridBagLayout gb = new GridBagLayout();
                GridBagConstraints gbc = new GridBagConstraints();
                setLayout(gb);

                // The listener refers to colorSwatch, which is assigned further down; this works
                // because the listener only runs on a later click, after the constructor has
                // finished.
                changeButton = new JButton("Change...");
                changeButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        Color initialColor =
                                colorSwatch.getBackground();
                        // The chooser starts from the current swatch color; a null result is
                        // treated as a cancel and leaves the swatch unchanged.
                        Color color =
                                userCommunicator.getUserColor(
                                        getDialogParent(ChangeRangeContent.this), initialColor);
                        if (color != null) {
                            colorSwatch.setBackground(color);
                        }
                    }
                });
                colorSwatch = new JPanel();
                // Makes the swatch a square whose side equals the button's preferred height, so
                // both line up in one row.
                colorSwatch.setPreferredSize(new Dimension(changeButton.getPreferredSize().height,
                        changeButton.getPreferredSize().height));
                colorSwatch.setBackground(initialColor);
                colorSwatch.setBorder(BorderFactory.createLoweredBevelBorder());
                gbc.gridx = 1;
                gbc.gridy = 1;
                gb.setConstraints(colorSwatch, gbc);
                add(colorSwatch);

                // A fixed 10-pixel gap column between swatch and button.
                JPanel div = new JPanel();
                div.setPreferredSize(new Dimension(10, 0));
                gbc.gridx = 2;
                gb.setConstraints(div, gbc);
                add(div);

                gbc.gridx = 3;
                // Giving the button's cell all the extra width, with a WEST anchor and no fill,
                // keeps the button at its natural size next to the swatch.
                gbc.weightx = 1.0;
                gbc.anchor = GridBagConstraints.WEST;
                gbc.fill = GridBagConstraints.NONE;
                gb.setConstraints(changeButton, gbc);
                add(changeButton);
            }

            public Color getColor() {
                return colorSwatch.getBackground();
            }

            // ParameterComponent operative methods...
            public void addUser(ParameterUser newUser) {
            }

            /**
             * Any color is acceptable, so this component never reports invalid parameters.
             */
            public boolean hasValidParameters() {
                return true;
            }

            /**
             * Only the button is disabled; the swatch stays visible so the color can still be seen
             * while the range is hidden.
             */
            public void enableOrDisable(boolean shouldEnable) {
                changeButton.setEnabled(shouldEnable);
            }

            public int getDescriptiveLabelWidth() {
                return 0;
            }

            public void setDescriptiveLabelWidth(int labelWidth) {
            }
        }

        /**
         * Integer ranges use a step of 1 and the " to " separator, so both shown bounds are
         * inclusive values the user can enter.
         */
        public ChangeRangeContent(int absoluteMinimum, int absoluteMaximum,
                int selectedLowerBound, int selectedUpperBound,
                Boolean visibility, Color color) {
            super();

            // Passes this dialog content as the ParameterUser that the range panel reports to.
            numberRange = new NumberRangePanel(this, null,
                    "Range:", " to ", absoluteMinimum, absoluteMaximum,
                    1, true, selectedLowerBound, selectedUpperBound);
            intValues = true;

            // initialize has to come after numberRange is built, because it adds numberRange to
            // the layout.
            initialize(color, visibility);
        }

        public ChangeRangeContent(double absoluteMinimum, double absoluteMaximum,
                double selectedLowerBound, double selectedUpperBound,
                Boolean visibility, Color color) {
            super();

            // The step shrinks tenfold for each tenfold shrink of the span; e.g. min 0 and max 50
            // give d = 50, which fails d > 100 and passes d > 10, so step = 0.1; d = 0.5 gives
            // 0.001; any span of 1e-8 or less gets 1e-11.
            double d = absoluteMaximum - absoluteMinimum;
            double step =
                    d > 100.0 ? 1.0 :
                    d > 10.0 ? 0.1 :
                    d > 1.0 ? 0.01 :
                    d > 0.1 ? 0.001 :
                    d > 0.01 ? 0.0001 :
                    d > 0.001 ? 0.00001 :
                    d > 0.0001 ? 0.000001 :
                    d > 0.00001 ? 0.0000001 :
                    d > 0.000001 ? 0.00000001 :
                    d > 0.0000001 ? 0.000000001 :
                    d > 0.00000001 ? 0.0000000001 : 0.00000000001;
            // The " ≤ x < " separator shows a floating range as half-open, lower bound included
            // and upper bound excluded.
            numberRange =
                    new NumberRangePanel(this, null,
                            "Range:", " \u2264 x < ",
                            absoluteMinimum, absoluteMaximum, step, false,
                            selectedLowerBound, selectedUpperBound,
                            "0.################E0##");
            intValues = false;

            initialize(color, visibility);
        }

        /**
         * Returning false keeps the dialog open after the message, so the caller only sees bounds
         * that the range panel accepts.
         */
        public boolean validateInput(ModalDialog modalDialog) {
            if (numberRange.hasValidParameters()) {
                return true;
            }
            OptionPane.showMessageDialog(modalDialog,
                    "The range's lower bound must be "
                    + (intValues ? "less than or equal to " : "less than ")
                    + "the upper bound.");
            return false;
        }

        /**
         * The integer getters are meant for a dialog built with the int constructor and the double
         * getters for the double one; changeRange calls only the matching pair.
         */
        public int getIntegerLower() {
            return numberRange.getIntegerLower();
        }

        public int getIntegerUpper() {
            return numberRange.getIntegerUpper();
        }

        public double getDoubleLower() {
            return numberRange.getDoubleLower();
        }

        public double getDoubleUpper() {
            return numberRange.getDoubleUpper();
        }

        /**
         * Returns the toggle's Boolean state, which changeRange stores as the new range's
         * visibility.
         */
        public Boolean getVisible() {
            return visibilityPanel.getState();
        }

        public Color getColor() {
            return colorSwatch.getColor();
        }

        // ParameterUser operative methods...
        public void parameterValidityChanged(ParameterComponent parameterComponent,
                boolean isValid) {
        }

        /**
         * The ParameterUser callbacks do nothing; bounds are checked only when the dialog calls
         * validateInput.
         */
        public void parameterComponentChanged() {
        }

        /**
         * Grid: spacer rows 0, 2 and 4 and spacer columns 0 and 2 frame the content, with the
         * number range at row 1 and the visibility toggle at row 3, both in column 1.
         */
        private void initialize(Color color, Boolean visibility) {
            GridBagLayout gb = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            setLayout(gb);

            gbc.gridx = 0;
            // i takes 0, 2 and 4, giving gap heights 10, 16 and 10; the taller 16-pixel gap
            // separates the range from the visibility toggle.
            for (int i = 0; i < 6; i += 2) {
                JPanel div = new JPanel();
                div.setPreferredSize(new Dimension(0, (i == 2 ? 16 : 10)));
                gbc.gridy = i;
                gb.setConstraints(div, gbc);
                add(div);
            }

            gbc.gridy = 0;
            // i takes 0 and 2, giving 10-pixel margins left and right of column 1.
            for (int i = 0; i < 4; i += 2) {
                JPanel div = new JPanel();
                div.setPreferredSize(new Dimension(10, 0));
                gbc.gridx = i;
                gb.setConstraints(div, gbc);
                add(div);
            }

            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gb.setConstraints(numberRange, gbc);
            add(numberRange);

            // The swatch has to exist before the toggle panel, which takes it as its detail
            // component.
            colorSwatch = new ColorSwatchPanel(color);
            visibilityPanel = new ToggleDetailPanel(this,
                    "Show using color:", false, colorSwatch, visibility);
            gbc.gridy = 3;
            gb.setConstraints(visibilityPanel, gbc);
            add(visibilityPanel);
        }
    }

    /**
     * MappingTableModel models the table of possible values with
     * their associated settings for the selected property.
     *
     */
    private class MappingTableModel
            extends AbstractTableModel
            implements SearchDocument.SearchableItemListModel {

        /**
         * Needed by the selection methods below; it stays null until setTable is called, so those
         * methods must not run before that.
         */
        private JTable table = null;
        /**
         * Three parallel lists indexed by row; they must stay the same length, because the row
         * count is read from values alone.
         */
        private ArrayList<String> values = new ArrayList<String>();
        private ArrayList<Boolean> showFlags = new ArrayList<Boolean>();
        private ArrayList<Color> colors = new ArrayList<Color>();

        public MappingTableModel() {
            super();
        }

        public void setTable(JTable table) {
            this.table = table;
        }

        public int getRowCount() {
            return values.size();
        }

        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int column) {
            return (column == 0 ? "Value" : (column == 1 ? "Visible" : "Color"));
        }

        /**
         * Each branch is cast to Serializable so that the nested conditional has one common type.
         */
        public Object getValueAt(int row, int column) {
            return (column == 0 ? (Serializable) values.get(row) :
                    (column == 1 ? (Serializable) showFlags.get(row) :
                    (Serializable) colors.get(row)));
        }

        /**
         * Declaring Boolean for the Visible column lets JTable use its standard checkbox renderer
         * and editor; the Color column gets an explicit renderer in createColorConfigurationPanel.
         */
        public Class getColumnClass(int column) {
            return (column == 0 ? String.class :
                    (column == 1 ? Boolean.class : Color.class));
        }

        /**
         * Only the Visible checkbox can be edited in place; colors change through the Color...
         * button or a double-click instead.
         */
        public boolean isCellEditable(int row, int column) {
            return (column == 1);
        }

        /**
         * A visibility edit is also passed to the current property through
         * propertyVisibilityChanged, so a checkbox click takes effect at once; the other columns
         * only change the model's lists.
         */
        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                values.set(row, (String) value);
            } else if (column == 1) {
                showFlags.set(row, (Boolean) value);
                propertyVisibilityChanged(row, (Boolean) value);
            } else {
                colors.set(row, (Color) value);
            }
            fireTableCellUpdated(row, column);
        }

        public void clear() {
            values.clear();
            showFlags.clear();
            colors.clear();
            fireTableDataChanged();
        }

        /**
         * The given lists become the model's storage. The full data-changed event makes JTable
         * redraw every row and clear its selection, which is why the editing methods reselect rows
         * after calling this.
         */
        public void populate(
                ArrayList<String> newValues, ArrayList<Boolean> newShowFlags,
                ArrayList<Color> newColors) {
            values = newValues;
            showFlags = newShowFlags;
            colors = newColors;
            fireTableDataChanged();
        }

        // SearchableItemListModel methods...
        public int getSize() {
            // getSize and getElementAt present the Value column as a list to the search document.
            return getRowCount();
        }

        public Object getElementAt(int index) {
            return getValueAt(index, 0);
        }

        /**
         * Binary search on the Value column using String.compareTo, so it only works when values
         * are sorted in that order; e.g. for [apple, pear, plum] and "plum", pos 1 gives "pear" <
         * "plum", so min = 2, and pos 2 matches and returns 2.
         */
        public int getIndexOf(Object obj) {
            String seekValue = obj.toString();

            // Perform a binary search...
            int min = 0;
            int max = getRowCount() - 1;
            while (min <= max) {
                int pos = (min + max) / 2;
                int comparison =
                        seekValue.compareTo(getValueAt(pos, 0).toString());
                if (comparison == 0) {
                    return pos;
                } else if (comparison > 0) {
                    min = pos + 1;
                } else {
                    max = pos - 1;
                }
            }
            return -1;
        }

        /**
         * Reports the first selected row, or -1 when none is selected.
         */
        public int getSelectedIndex() {
            int[] selectedRows = table.getSelectedRows();
            return (selectedRows == null || selectedRows.length == 0 ? -1 : selectedRows[0]);
        }

        public Object getSelectedItem() {
            int selectedRow = getSelectedIndex();
            return (selectedRow == -1 ? null : getValueAt(selectedRow, 0));
        }

        /**
         * Replaces the whole selection with one row and then scrolls to it; the cast requires the
         * table to sit directly in a JViewport, as it does inside the JScrollPane.
         */
        public void setSelectedIndex(int index) {
            table.getSelectionModel().clearSelection();
            table.getSelectionModel().addSelectionInterval(index, index);

            JViewport viewport = (JViewport) table.getParent();
            Rectangle viewportRect = viewport.getViewRect();
            Rectangle selectedRect = table.getCellRect(index, 0, false);

            // getCellRect is in table coordinates, while scrollRectToVisible here works relative
            // to the viewport's view; e.g. a cell at y 200 with the view at y 150 becomes y 50.
            selectedRect.setLocation(selectedRect.x - viewportRect.x,
                    selectedRect.y - viewportRect.y);
            viewport.scrollRectToVisible(selectedRect);
        }

        /**
         * A value that is not found leaves the current selection and scroll position as they are.
         */
        public void setSelectedItem(Object obj) {
            int itemIndex = getIndexOf(obj);
            if (itemIndex != -1) {
                setSelectedIndex(itemIndex);
            }
        }
    }

    /**
     * SearchableTable is a table that can be searched through a
     * SearchDocument; a failed search beeps.
     *
     */
    private class SearchableTable extends JTable
            implements SearchDocument.SearchableComponent {

        public SearchableTable(MappingTableModel dataModel) {
            super(dataModel);
        }

        /**
         * Called when a search finds nothing; it gives only an audible beep.
         */
        public void searchFailed() {
            getToolkit().beep();
        }

        public void searchKeyPressed() {
        }
    }
    /**
     * Sizes are kept as strings so the combo box can show them directly; the font-size listener
     * parses the chosen one back with Integer.parseInt.
     */
    private static final String[] FONT_SIZES = {
        "6", "7", "8", "9", "10", "11", "12", "14", "16", "18",
        "20", "22", "24", "26", "28", "36"
    };
    /**
     * True while loadShapefileProperties refills the combo box, so the action events fired by
     * removeAllItems, addItem and setSelectedIndex are ignored by propertySelected.
     */
    private boolean updating = false;
    private UserCommunicator userCommunicator;
    private ShapefileDisplayProperties properties;
    private DisplayPalette displayPalette;
    /**
     * The property mapping shown in the table; every split, combine, range, color and visibility
     * edit goes to it. It stays null until a mapping index other than -1 is loaded or chosen.
     */
    private ShapefileDisplayProperties.Property property;
    private JComboBox colorProperty;
    private MappingTableModel colorMappings;
    /**
     * Document of the search field; its model is colorMappings only for text properties and null
     * otherwise, so searching applies only to text values.
     */
    protected SearchDocument searchDocument;
    private JLabel searchLabel;
    private JTextField searchField;
    private SearchableTable colorMappingTable;
    private JButton splitButton;
    private JButton combineButton;
    private JButton rangeButton;
    private JButton changeColorButton;
    private JCheckBox showingLabels;
    private JLabel fontNameLabel;
    private JComboBox fontName;
    private JLabel fontSizeLabel;
    private JComboBox fontSize;
    private JCheckBox fontBold;
    private JCheckBox fontItalic;
    private JButton changeFontColor;
    private JLabel sampleLabel;

    /**
     * Builds the three panels and then loads the current settings; loading comes last because it
     * touches the combo box, table, search field and buttons that the panels create.
     */
    public ShapefileDisplayPropertiesContent(
            final UserCommunicator userComm,
            String shapefileName,
            ShapefileDisplayProperties shapefileDisplayProperties,
            DisplayPalette displayPalette) {
        super();

        userCommunicator = userComm;
        properties = shapefileDisplayProperties;
        this.displayPalette = displayPalette;

        // Setup the content pane for this dialog...
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gb);

        // Setup the dialog by creating the panel...
        gbc.gridx = 0;
        JPanel div = null;
        // y takes 0, 2, 4 and 6, giving 10-pixel gaps above, between and below the content rows 1,
        // 3 and 5.
        for (int y = 0; y < 8; y += 2) {
            div = new JPanel();
            div.setPreferredSize(new Dimension(0, 10));
            gbc.gridy = y;
            gb.setConstraints(div, gbc);
            add(div);
        }

        gbc.gridy = 0;
        // x takes 0 and 2, giving 10-pixel margins on both sides of content column 1.
        for (int x = 0; x < 4; x += 2) {
            div = new JPanel();
            div.setPreferredSize(new Dimension(10, 0));
            gbc.gridx = x;
            gb.setConstraints(div, gbc);
            add(div);
        }

        // One listener serves all color-panel controls and picks the handler by the action command
        // string that createColorConfigurationPanel sets on each; any other command is only
        // logged.
        ActionListener updateListener = new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                if (event.getActionCommand().equals("propertySelector")) {
                    propertySelected();
                } else if (event.getActionCommand().equals("splitRange")) {
                    splitRange();
                } else if (event.getActionCommand().equals("combineRanges")) {
                    combineRanges();
                } else if (event.getActionCommand().equals("changeRange")) {
                    changeRange();
                } else if (event.getActionCommand().equals("changeColor")) {
                    changePropertyColor();
                } else {
                    // Error, unknown actionCommand received...
                    Logger.logProblem("Unknown command received: "
                            + event.getActionCommand());
                }
            }
        };

        // Setup the shapefile identification panel...
        GridBagLayout idGb = new GridBagLayout();
        GridBagConstraints idGbc = new GridBagConstraints();
        JPanel identifyPanel = new JPanel(idGb);
        JLabel shapefileLabel1 = new JLabel("Shapefile:  ");
        idGbc.gridy = 0;
        idGbc.gridx = 0;
        idGb.setConstraints(shapefileLabel1, idGbc);
        identifyPanel.add(shapefileLabel1);
        JLabel shapefileLabel2 = new JLabel(shapefileName);
        // The shapefile name sits in a sunken label that takes the row's extra width.
        shapefileLabel2.setBorder(BorderFactory.createLoweredBevelBorder());
        idGbc.gridx = 1;
        idGbc.fill = GridBagConstraints.HORIZONTAL;
        idGbc.weightx = 1.0;
        idGb.setConstraints(shapefileLabel2, idGbc);
        identifyPanel.add(shapefileLabel2);
        // These fill and weight settings stay on the shared constraints, so the color and label
        // panels added below also stretch horizontally.
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gb.setConstraints(identifyPanel, gbc);
        add(identifyPanel);

        // Setup the color mapping panel...
        JPanel colorMappingPanel = createColorConfigurationPanel(updateListener);
        gbc.gridy = 3;
        gb.setConstraints(colorMappingPanel, gbc);
        add(colorMappingPanel);

        // Setup the label configuration panel...
        CheckboxTitledPanel labelConfigurationPanel =
                createLabelConfigurationPanel();
        gbc.gridy = 5;
        gb.setConstraints(labelConfigurationPanel, gbc);
        add(labelConfigurationPanel);

        // Load the current properties...
        loadShapefileProperties();
    }

    // Operative method implementation...
    public boolean validateInput(ModalDialog modalDialog) {
        // Every edit is written into properties as it happens, so there is nothing left to check
        // when the dialog closes.
        return true;
    }

    /**
     * Even rows and columns hold spacers and odd ones hold controls: column 1 has the property
     * label, combo box and the four buttons, column 3 the mapping label and the table, column 5
     * the Find label and column 7 the search field.
     */
    private JPanel createColorConfigurationPanel(
            ActionListener updateListener) {
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel colorConfigurationPanel = new JPanel(gb);
        colorConfigurationPanel.setBorder(BorderFactory.createTitledBorder(
                "Feature Colors"));

        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        JPanel div = null;
        // y runs 0 to 12 with gap heights 3, 5, 10, 10, 10, 20 and 10; only row 4 has weighty, so
        // extra height opens between the combo box and the buttons, which sit at rows 5 to 11.
        for (int y = 0; y < 14; y += 2) {
            div = new JPanel();
            div.setPreferredSize(new Dimension(0,
                    (y == 0 ? 3 : (y == 2 ? 5 : (y == 10 ? 20 : 10)))));
            gbc.gridy = y;
            gbc.weighty = (y == 4 ? 1.0 : 0);
            gb.setConstraints(div, gbc);
            colorConfigurationPanel.add(div);
        }

        gbc.gridy = 0;
        // x runs 0 to 8; column 4 alone takes extra width, pushing the Find label and search field
        // to the right of the mapping label, and column 6 is a narrower 5-pixel gap before the
        // field.
        for (int x = 0; x < 10; x += 2) {
            div = new JPanel();
            div.setPreferredSize(new Dimension((x == 6 ? 5 : 10), 0));
            gbc.gridx = x;
            gbc.fill = (x == 4 ? GridBagConstraints.HORIZONTAL :
                    GridBagConstraints.NONE);
            gbc.weightx = (x == 4 ? 1.0 : 0);
            gb.setConstraints(div, gbc);
            colorConfigurationPanel.add(div);
        }

        // Create the controls used to select and display the
        // different color mappings...
        JLabel propertyLabel = new JLabel("Determining Property:    ");
        gbc.gridy = 1;
        gbc.gridx = 1;
        gb.setConstraints(propertyLabel, gbc);
        colorConfigurationPanel.add(propertyLabel);

        gbc.gridx = 3;
        JLabel mappingLabel = new JLabel("Colors for Values:");
        gbc.gridx = 3;
        gbc.anchor = GridBagConstraints.WEST;
        gb.setConstraints(mappingLabel, gbc);
        colorConfigurationPanel.add(mappingLabel);

        searchLabel = new JLabel("Find:");
        gbc.gridx = 5;
        gb.setConstraints(searchLabel, gbc);
        colorConfigurationPanel.add(searchLabel);

        searchField = new JTextField(20);
        searchField.addKeyListener(new KeyAdapter() {

            // Up and down keys in the search field move the table selection one row. With nothing
            // selected the index starts at -1, so Down selects row 0 while Up gives -2 and is
            // ignored; steps past either end are also ignored.
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() == KeyEvent.VK_UP
                        || ke.getKeyCode() == KeyEvent.VK_DOWN) {
                    int newIndex = colorMappings.getSelectedIndex()
                            + (ke.getKeyCode() == KeyEvent.VK_UP ? -1 : 1);
                    if (newIndex < 0 || newIndex >= colorMappings.getSize()) {
                        return;
                    }
                    colorMappings.setSelectedIndex(newIndex);
                }
            }
        });

        gbc.gridx = 7;
        gb.setConstraints(searchField, gbc);
        colorConfigurationPanel.add(searchField);

        // Its action command sends selection changes to propertySelected through the shared
        // listener.
        colorProperty = new JComboBox();
        colorProperty.setMaximumRowCount(20);
        colorProperty.setActionCommand("propertySelector");
        colorProperty.addActionListener(updateListener);
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gb.setConstraints(colorProperty, gbc);
        colorConfigurationPanel.add(colorProperty);

        // Order matters: the model needs the table for its selection methods, and the search
        // document is tied to both the table and the field before it becomes the field's document,
        // so typing runs the search.
        colorMappings = new MappingTableModel();
        colorMappingTable = new SearchableTable(colorMappings);
        colorMappings.setTable(colorMappingTable);
        searchDocument = new SearchDocument(null, colorMappingTable, searchField);
        searchField.setDocument(searchDocument);
        colorMappingTable.setColumnSelectionAllowed(false);
        // Column widths come from the table font: 32 X widths for Value and 7 for each of Visible
        // and Color; their sum and ten row heights set the visible area of the scroll pane.
        int columnWidth =
                colorMappingTable.getFontMetrics(colorMappingTable.getFont()).
                stringWidth("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        colorMappingTable.getColumnModel().getColumn(0).
                setPreferredWidth(columnWidth);
        int columnTotalWidth = columnWidth;
        columnWidth =
                colorMappingTable.getFontMetrics(colorMappingTable.getFont()).
                stringWidth("XXXXXXX");
        colorMappingTable.getColumnModel().getColumn(1).
                setPreferredWidth(columnWidth);
        columnTotalWidth += columnWidth;
        columnWidth =
                colorMappingTable.getFontMetrics(colorMappingTable.getFont()).
                stringWidth("XXXXXXX");
        colorMappingTable.getColumnModel().getColumn(2).
                setPreferredWidth(columnWidth);
        colorMappingTable.getColumnModel().getColumn(2).
                setCellRenderer(
                new ColorTableCellRenderer(4, 4));
        columnTotalWidth += columnWidth;
        int viewportHeight = colorMappingTable.getRowHeight() * 10;
        Dimension size = new Dimension(columnTotalWidth, viewportHeight);
        colorMappingTable.setPreferredScrollableViewportSize(size);
        JScrollPane scrollPane = new JScrollPane(colorMappingTable);
        scrollPane.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // The table spans columns 3 to 7 and rows 3 to 11, beside the combo box and buttons, and
        // fills all extra space in both directions.
        gbc.gridx = 3;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = 5;
        gbc.gridheight = 9;
        gbc.fill = GridBagConstraints.BOTH;
        gb.setConstraints(scrollPane, gbc);
        colorConfigurationPanel.add(scrollPane);

        // Buttons start disabled; tableSelectionChanged enables them once rows are selected.
        splitButton = new JButton("Split");
        splitButton.setActionCommand("splitRange");
        splitButton.addActionListener(updateListener);
        splitButton.setEnabled(false);
        // Resets the weights and spans left over from the scroll pane, since the same constraints
        // object is reused for the buttons.
        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.weighty = 0;
        gbc.weightx = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gb.setConstraints(splitButton, gbc);
        colorConfigurationPanel.add(splitButton);

        combineButton = new JButton("Combine");
        combineButton.setActionCommand("combineRanges");
        combineButton.addActionListener(updateListener);
        combineButton.setEnabled(false);
        gbc.gridy = 7;
        gb.setConstraints(combineButton, gbc);
        colorConfigurationPanel.add(combineButton);

        rangeButton = new JButton("Range...");
        rangeButton.setActionCommand("changeRange");
        rangeButton.addActionListener(updateListener);
        rangeButton.setEnabled(false);
        gbc.gridy = 9;
        gb.setConstraints(rangeButton, gbc);
        colorConfigurationPanel.add(rangeButton);

        changeColorButton = new JButton("Color...");
        changeColorButton.setActionCommand("changeColor");
        changeColorButton.addActionListener(updateListener);
        changeColorButton.setEnabled(false);
        gbc.gridy = 11;
        gb.setConstraints(changeColorButton, gbc);
        colorConfigurationPanel.add(changeColorButton);

        // Add the final listeners...
        colorMappingTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            // On each selection change the buttons are updated, the first selected value is copied
            // into the search field, and the search document is told that the selection changed.
            public void valueChanged(ListSelectionEvent lse) {
                tableSelectionChanged();
                searchField.setText((String) colorMappings.getSelectedItem());
                searchDocument.itemSelected();
            }
        });
        colorMappingTable.addMouseListener(new MouseAdapter() {

            // A double-click on the Value or Color column adds that row to the selection and opens
            // the color chooser; the Visible column is excluded because clicking there toggles the
            // checkbox.
            public void mouseClicked(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    Point clickPoint = me.getPoint();
                    int row = colorMappingTable.rowAtPoint(clickPoint);
                    int col = colorMappingTable.columnAtPoint(clickPoint);

                    if (row != -1 && col != 1) {
                        colorMappingTable.getSelectionModel().
                                addSelectionInterval(row, row);
                        changePropertyColor();
                    }
                }
            }
        });
        return colorConfigurationPanel;
    }

    /**
     * The listeners are made first because the widgets created below register them; each handler
     * writes one setting into properties and then refreshes the sample through updateLabelWidgets.
     */
    private CheckboxTitledPanel createLabelConfigurationPanel() {
        // Define the crossover listeners and update methods...
        ActionListener updateListener = new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                if (event.getSource() == fontName) {
                    properties.setFontName((String) fontName.getSelectedItem());
                    updateLabelWidgets();
                } else if (event.getSource() == fontSize) {
                    // Items come only from FONT_SIZES, so parsing should not fail; if it does, the
                    // error is logged and the size is left unchanged.
                    int size = 0;
                    try {
                        size = Integer.parseInt((String) fontSize.getSelectedItem());
                    } catch (Exception x) {
                        Logger.logBug("SHOULDN'T HAPPEN.", x);
                        return;
                    }
                    properties.setFontSize(size);
                    updateLabelWidgets();
                } else if (event.getSource() == changeFontColor) {
                    Color existingFontColor = properties.getFontColor();
                    // A null color is treated as a cancel and leaves the font color as it was.
                    Color newFontColor =
                            userCommunicator.getUserColor(getDialogParent(ShapefileDisplayPropertiesContent.this),
                            existingFontColor);
                    if (newFontColor != null) {
                        properties.setFontColor(newFontColor);
                        updateLabelWidgets();
                    }
                }
            }
        };

        ItemListener itemListener = new ItemListener() {

            // Dispatches on the source checkbox; any box other than Bold or Italic is taken as the
            // Show Annotation Labels box.
            public void itemStateChanged(ItemEvent e) {
                if (e.getItemSelectable() == fontBold) {
                    properties.setFontBold(e.getStateChange()
                            == ItemEvent.SELECTED);
                } else if (e.getItemSelectable() == fontItalic) {
                    properties.setFontItalic(e.getStateChange()
                            == ItemEvent.SELECTED);
                } else {
                    properties.setShowingLabels(e.getStateChange()
                            == ItemEvent.SELECTED);
                }
                updateLabelWidgets();
            }
        };

        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel labelConfigurationPanel = new JPanel(gb);

        // Grid: font controls at row 0, a 10-pixel gap at row 1, and the sample at row 2, all
        // anchored left.
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;

        JPanel div = new JPanel();
        div.setPreferredSize(new Dimension(0, 10));
        gbc.gridy = 1;
        gb.setConstraints(div, gbc);
        labelConfigurationPanel.add(div);

        JPanel fontPanel = new JPanel();
        fontPanel.setLayout(new BoxLayout(fontPanel, BoxLayout.X_AXIS));
        fontNameLabel = new JLabel("Font:");
        fontPanel.add(fontNameLabel);
        fontPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        String[] familyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getAvailableFontFamilyNames();
        fontName = new JComboBox(familyNames);
        // The initial selection is made before the listener is added, so filling in current values
        // does not write them back into properties; the size box and checkboxes follow the same
        // order.
        fontName.setSelectedItem(properties.getFontName());
        fontName.addActionListener(updateListener);
        fontPanel.add(fontName);

        fontPanel.add(Box.createRigidArea(new Dimension(12, 0)));
        fontSizeLabel = new JLabel("Size:");
        fontPanel.add(fontSizeLabel);
        fontPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        fontSize = new JComboBox(FONT_SIZES);
        fontSize.setSelectedItem(Integer.toString(properties.getFontSize()));
        fontSize.addActionListener(updateListener);

        fontPanel.add(fontSize);
        fontPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        fontBold = new JCheckBox("Bold", properties.isFontBold());
        fontBold.addItemListener(itemListener);
        fontPanel.add(fontBold);

        fontPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        fontItalic = new JCheckBox("Italic", properties.isFontItalic());
        fontItalic.addItemListener(itemListener);
        fontPanel.add(fontItalic);

        fontPanel.add(Box.createRigidArea(new Dimension(7, 0)));
        changeFontColor = new JButton("Color...");
        changeFontColor.addActionListener(updateListener);
        fontPanel.add(changeFontColor);
        gbc.gridy = 0;
        gb.setConstraints(fontPanel, gbc);
        labelConfigurationPanel.add(fontPanel);

        // The sample is fixed at the font row's preferred width and 60 pixels high, with minimum,
        // maximum and preferred sizes all equal, so changing fonts never resizes the dialog.
        int panelWidth = fontPanel.getPreferredSize().width;
        final Dimension sampleLabelSize = new Dimension(panelWidth, 60);
        JPanel sampleTextBorderPanel = new JPanel(new BorderLayout());
        sampleTextBorderPanel.setBorder(
                BorderFactory.createLoweredBevelBorder());

        sampleLabel = new JLabel("");
        // Uses the display palette's background color, so the sample shows the label color against
        // the same background used for display.
        sampleLabel.setBackground(displayPalette.getBackgroundColor());
        sampleLabel.setOpaque(true);
        sampleLabel.setHorizontalAlignment(JLabel.CENTER);
        sampleLabel.setMinimumSize(sampleLabelSize);
        sampleLabel.setMaximumSize(sampleLabelSize);
        sampleLabel.setPreferredSize(sampleLabelSize);

        sampleTextBorderPanel.add(sampleLabel, BorderLayout.CENTER);
        gbc.gridy = 2;
        gb.setConstraints(sampleTextBorderPanel, gbc);
        labelConfigurationPanel.add(sampleTextBorderPanel);
        // Safe to call before showingLabels exists, because updateLabelWidgets reads the flag from
        // properties, not from the checkbox.
        updateLabelWidgets();

        // Create the main panel...
        showingLabels = new JCheckBox("Show Annotation Labels",
                properties.isShowingLabels());
        showingLabels.addItemListener(itemListener);
        return new CheckboxTitledPanel(showingLabels, labelConfigurationPanel);
    }

    /**
     * Derives every widget state from properties rather than from the widgets, so it gives the
     * same result no matter which control triggered it.
     */
    private void updateLabelWidgets() {
        boolean show = properties.isShowingLabels();
        // The style flags add up because Font.PLAIN is 0, Font.BOLD is 1 and Font.ITALIC is 2;
        // bold and italic together give 3.
        int fontStyle = (properties.isFontBold() ? Font.BOLD : Font.PLAIN)
                + (properties.isFontItalic() ? Font.ITALIC : Font.PLAIN);
        int fontSizeValue = properties.getFontSize();

        // With labels off, the sample is blank and all font controls are disabled, but the Show
        // Annotation Labels box itself stays enabled so labels can be turned back on.
        sampleLabel.setText(show ? "Sample text" : "");
        sampleLabel.setFont(new Font(properties.getFontName(), fontStyle,
                properties.getFontSize()));
        sampleLabel.setForeground(properties.getFontColor());

        fontNameLabel.setEnabled(show);
        fontName.setEnabled(show);
        fontSizeLabel.setEnabled(show);
        fontSize.setEnabled(show);
        fontBold.setEnabled(show);
        fontItalic.setEnabled(show);
        changeFontColor.setEnabled(show);
    }

    private void loadShapefileProperties() {
        // Begin update operation...
        updating = true;

        // Load the color mapping information...
        colorProperty.removeAllItems();
        // Names are added in mapping order, so a combo box index equals a mapping index for
        // setCurrentPropertyMapping and getPropertyMapping.
        for (int p = 0; p < properties.getNumberOfPropertyMappings(); p++) {
            colorProperty.addItem(properties.getPropertyMapping(p).getName());
        }
        int selectedProperty = properties.getCurrentPropertyMappingsIndex();
        colorProperty.setSelectedIndex(selectedProperty);
        // With index -1 the table is not filled and property keeps its previous value, null on
        // first load.
        if (selectedProperty != -1) {
            property = properties.getPropertyMapping(selectedProperty);
            colorMappings.populate(property.getDisplayablePropertyValues(),
                    property.getVisibilities(), property.getColors());
        }

        // Update the property display widgets...
        boolean isTextProperty = selectedProperty != -1
                && property instanceof ShapefileDisplayProperties.TextProperty;
        searchLabel.setEnabled(isTextProperty);
        searchField.setEnabled(isTextProperty);
        // The search field and label are enabled only for text properties, and only then does the
        // search document get a model.
        searchDocument.setModel(isTextProperty ? colorMappings : null);

        // Sets the buttons for the freshly loaded table, which has no selection yet.
        tableSelectionChanged();

        // End update operation...
        updating = false;
    }

    private void propertySelected() {
        if (updating) {
            return;	// We're just loading the data...
        }
        int selectedProperty = colorProperty.getSelectedIndex();
        // An index of -1 is ignored, leaving the current property and table as they are.
        if (selectedProperty == -1) {
            return;	// Ignore the strange case of this happening...
        }
        // Records the choice in properties first, then shows that mapping's values; repopulating
        // clears the selection, which tableSelectionChanged then reflects.
        properties.setCurrentPropertyMapping(selectedProperty);
        property = properties.getPropertyMapping(selectedProperty);
        colorMappings.populate(property.getDisplayablePropertyValues(),
                property.getVisibilities(), property.getColors());
        boolean isTextProperty = property instanceof ShapefileDisplayProperties.TextProperty;
        searchLabel.setEnabled(isTextProperty);
        searchField.setEnabled(isTextProperty);
        searchDocument.setModel(isTextProperty ? colorMappings : null);
        tableSelectionChanged();
    }

    private void splitRange() {
        int[] selectedRows = colorMappingTable.getSelectedRows();
        ArrayList<Integer> newSelectedRows = new ArrayList<Integer>();

        // The row after each split row is treated as the new upper half, so both halves are
        // reselected afterwards.
        if (property instanceof ShapefileDisplayProperties.IntegerProperty) {
            // Split any single selected range into two by the
            // middle of the selected integer range.
            ShapefileDisplayProperties.IntegerProperty integerProperty =
                    (ShapefileDisplayProperties.IntegerProperty)property;
            int newRowsCreated = 0;
            // newRowsCreated shifts each later selected row by the number of rows already added
            // above it; a range spanning only one value (upper - lower = 1) is kept whole and adds
            // no row.
            for (int i = 0; i < selectedRows.length; i++) {
                int lowerBound = integerProperty.getRangeBoundary(
                        selectedRows[i] + newRowsCreated);
                int upperBound = integerProperty.getRangeBoundary(
                        selectedRows[i] + newRowsCreated + 1);
                if (upperBound - lowerBound > 1) {
                    Boolean visibility = integerProperty.isVisible(
                            selectedRows[i] + newRowsCreated);
                    Color color = integerProperty.getColor(
                            selectedRows[i] + newRowsCreated);
                    // Integer midpoint; e.g. bounds 10 and 20 give 10 / 2 + 10 = 15, and bounds 10
                    // and 13 give 3 / 2 + 10 = 11.
                    int newLowerBound =
                            ((upperBound - lowerBound) / 2) + lowerBound;
                    integerProperty.createNewRange(newLowerBound, upperBound, visibility, color);
                    newSelectedRows.add(Integer.valueOf(
                            selectedRows[i] + newRowsCreated));
                    newSelectedRows.add(Integer.valueOf(
                            selectedRows[i] + newRowsCreated + 1));
                    newRowsCreated++;
                } else {
                    newSelectedRows.add(Integer.valueOf(
                            selectedRows[i] + newRowsCreated));
                }
            }
        } else {
            // Split any single selected range into two by the
            // middle of the selected floating point range.
            ShapefileDisplayProperties.FloatingProperty floatingProperty =
                    (ShapefileDisplayProperties.FloatingProperty)property;
            // Every selected floating range is split, so exactly i rows have been added above the
            // i-th selected row, and i serves as the offset.
            for (int i = 0; i < selectedRows.length; i++) {
                double lowerBound = floatingProperty.getRangeBoundary(
                        selectedRows[i] + i);
                double upperBound = floatingProperty.getRangeBoundary(
                        selectedRows[i] + i + 1);
                // e.g. bounds 0.0 and 1.0 give 0.5 as the start of the upper half.
                double newLowerBound =
                        ((upperBound - lowerBound) / 2.0) + lowerBound;
                floatingProperty.createNewRange(newLowerBound, upperBound,
                        floatingProperty.isVisible(selectedRows[i] + i),
                        floatingProperty.getColor(selectedRows[i] + i));
                newSelectedRows.add(Integer.valueOf(selectedRows[i] + i));
                newSelectedRows.add(Integer.valueOf(selectedRows[i] + i + 1));
            }
        }

        // Reselect the table...
        ListSelectionModel selectionModel = colorMappingTable.getSelectionModel();
        // Brackets the repopulate and reselect as one adjusting sequence; ending it fires a last
        // selection event once the new rows are selected.
        selectionModel.setValueIsAdjusting(true);
        // Repopulating clears the table selection, so the rows collected above are selected again
        // one interval at a time.
        colorMappings.populate(property.getDisplayablePropertyValues(),
                property.getVisibilities(), property.getColors());
        selectionModel.clearSelection();
        for (int row = 0; row < newSelectedRows.size(); row++) {
            selectionModel.addSelectionInterval(newSelectedRows.get(row),
                    newSelectedRows.get(row));
        }
        selectionModel.setValueIsAdjusting(false);
    }

    private void combineRanges() {
        // Requires at least one selected row; the button is enabled only when two or more are
        // selected. JTable returns the rows in ascending order, so the first and last entries are
        // the outer ranges.
        int[] selectedRows = colorMappingTable.getSelectedRows();
        Boolean visibility = property.isVisible(selectedRows[0]);
        Color color = property.getColor(selectedRows[0]);
        if (property instanceof ShapefileDisplayProperties.IntegerProperty) {
            ShapefileDisplayProperties.IntegerProperty integerProperty =
                    (ShapefileDisplayProperties.IntegerProperty)property;
            // The merged range runs from the first row's lower boundary to the last row's upper
            // boundary, so unselected rows in between are covered as well; e.g. boundaries 0, 10,
            // 20, 30, 40 with rows 1 to 3 selected give 10 to 40, keeping row 1's color and
            // visibility.
            int lowerBound = integerProperty.getRangeBoundary(selectedRows[0]);
            int upperBound = integerProperty.getRangeBoundary(
                    selectedRows[selectedRows.length - 1] + 1);
            integerProperty.createNewRange(lowerBound, upperBound, visibility, color);
        } else {
            ShapefileDisplayProperties.FloatingProperty floatingProperty =
                    (ShapefileDisplayProperties.FloatingProperty)property;
            double lowerBound = floatingProperty.getRangeBoundary(selectedRows[0]);
            double upperBound = floatingProperty.getRangeBoundary(
                    selectedRows[selectedRows.length - 1] + 1);
            floatingProperty.createNewRange(lowerBound, upperBound, visibility, color);
        }

        // Reselect the appropriate row...
        ListSelectionModel selectionModel = colorMappingTable.getSelectionModel();
        selectionModel.setValueIsAdjusting(true);
        colorMappings.populate(property.getDisplayablePropertyValues(),
                property.getVisibilities(), property.getColors());
        selectionModel.clearSelection();
        // The merged range is reselected at the first selected row's index.
        selectionModel.addSelectionInterval(selectedRows[0], selectedRows[0]);
        selectionModel.setValueIsAdjusting(false);
    }

    private void changeRange() {
        int[] selectedRows = colorMappingTable.getSelectedRows();
        Boolean visibility = property.isVisible(selectedRows[0]);
        Color color = property.getColor(selectedRows[0]);
        if (property instanceof ShapefileDisplayProperties.IntegerProperty) {
            ShapefileDisplayProperties.IntegerProperty integerProperty =
                    (ShapefileDisplayProperties.IntegerProperty)property;
            int lowerBound = integerProperty.getRangeBoundary(selectedRows[0]);
            int upperBound = integerProperty.getRangeBoundary(selectedRows[selectedRows.length - 1] + 1);
            // The dialog shows integer bounds inclusively while the stored upper boundary is the
            // next range's start, so one is subtracted except for the last row, whose upper
            // boundary is the maximum; e.g. a stored upper bound of 20 is shown as 19.
            int offset =
                    selectedRows[selectedRows.length - 1] + 1
                    == integerProperty.getSize() ? 0 : 1;
            ChangeRangeContent content =
                    new ChangeRangeContent(integerProperty.getMinimum(),
                    integerProperty.getMaximum(), lowerBound,
                    upperBound - offset, visibility, color);
            // A false result is treated as a cancel, and nothing is changed.
            if (!userCommunicator.getUserInputViaDialog(getDialogParent(this),
                    "Create Range", content)) {
                return;
            }
            // Turns the inclusive upper bound back into a boundary by adding one unless it equals
            // the maximum; e.g. an entered 10 to 19 becomes createNewRange(10, 20).
            integerProperty.createNewRange(content.getIntegerLower(),
                    content.getIntegerUpper()
                    + (content.getIntegerUpper() == integerProperty.getMaximum()
                    ? 0 : 1),
                    content.getVisible(), content.getColor());
            // Reselects the row whose lower boundary equals the new lower bound; if none matches,
            // the original first selected row is reselected.
            for (int i = 0; i < integerProperty.getSize(); i++) {
                if (integerProperty.getRangeBoundary(i)
                        == content.getIntegerLower()) {
                    selectedRows[0] = i;
                    break;
                }
            }
        } else {
            ShapefileDisplayProperties.FloatingProperty floatingProperty =
                    (ShapefileDisplayProperties.FloatingProperty)property;
            // Floating ranges are shown half-open in the dialog, matching their stored boundaries,
            // so no offset is applied.
            double lowerBound = floatingProperty.getRangeBoundary(selectedRows[0]);
            double upperBound = floatingProperty.getRangeBoundary(
                    selectedRows[selectedRows.length - 1] + 1);
            ChangeRangeContent content =
                    new ChangeRangeContent(floatingProperty.getMinimum(),
                    floatingProperty.getMaximum(),
                    lowerBound, upperBound, visibility, color);
            if (!userCommunicator.getUserInputViaDialog(getDialogParent(
                    this), "Create Range", content)) {
                return;
            }
            floatingProperty.createNewRange(content.getDoubleLower(),
                    content.getDoubleUpper(),
                    content.getVisible(), content.getColor());
            for (int i = 0; i < floatingProperty.getSize(); i++) {
                // Uses exact double equality between the stored boundary and the value the dialog
                // returned.
                if (floatingProperty.getRangeBoundary(i)
                        == content.getDoubleLower()) {
                    selectedRows[0] = i;
                    break;
                }
            }
        }

        // Reselect the appropriate row...
        ListSelectionModel selectionModel =
                colorMappingTable.getSelectionModel();
        selectionModel.setValueIsAdjusting(true);
        colorMappings.populate(property.getDisplayablePropertyValues(),
                property.getVisibilities(), property.getColors());
        selectionModel.clearSelection();
        selectionModel.addSelectionInterval(selectedRows[0], selectedRows[0]);
        selectionModel.setValueIsAdjusting(false);
    }

    private void changePropertyColor() {
        // Requires a selected row; the button is enabled only then, and a double-click adds its
        // row first. The first row's color starts the chooser.
        int[] selectedRows = colorMappingTable.getSelectedRows();
        Color existingColor = property.getColor(selectedRows[0]);
        Color newColor =
                userCommunicator.getUserColor(getDialogParent(this), existingColor);
        // A null result is treated as a cancel, and no color changes.
        if (newColor == null) {
            return;
        }

        ListSelectionModel selectionModel =
                colorMappingTable.getSelectionModel();
        selectionModel.setValueIsAdjusting(true);
        // The new color goes to every selected row, then the model is refreshed and the same rows
        // are reselected.
        for (int i = 0; i < selectedRows.length; i++) {
            property.setColor(selectedRows[i], newColor);
        }
        colorMappings.populate(property.getDisplayablePropertyValues(),
                property.getVisibilities(), property.getColors());
        selectionModel.clearSelection();
        for (int i = 0; i < selectedRows.length; i++) {
            selectionModel.addSelectionInterval(selectedRows[i], selectedRows[i]);
        }
        selectionModel.setValueIsAdjusting(false);
    }

    /**
     * Called from the model's setValueAt, so a checkbox click updates the property immediately.
     */
    private void propertyVisibilityChanged(int row, Boolean visibility) {
        property.setVisibility(row, visibility);
    }

    private void tableSelectionChanged() {
        int[] selectedRows = colorMappingTable.getSelectedRows();
        boolean rowsAreSelected = (selectedRows != null
                && selectedRows.length > 0);
        // Color can change for any selection; the other buttons depend on the property kind: none
        // apply to text values, and for number ranges Range needs one row and Combine at least
        // two.
        changeColorButton.setEnabled(rowsAreSelected);
        if (property instanceof ShapefileDisplayProperties.TextProperty) {
            splitButton.setEnabled(false);
            combineButton.setEnabled(false);
            rangeButton.setEnabled(false);
        } else if (property instanceof ShapefileDisplayProperties.IntegerProperty) {
            if (rowsAreSelected) {
                ShapefileDisplayProperties.IntegerProperty integerProperty =
                        (ShapefileDisplayProperties.IntegerProperty)property;
                boolean rangeSelectionPossible = false;
                for (int i = 0; i < selectedRows.length; i++) {
                    // An integer selection can be split only if some selected row spans more than
                    // one value; e.g. boundaries 5 and 6 give 1 and cannot be split, while 5 and 8
                    // can.
                    if (integerProperty.getRangeBoundary(selectedRows[i] + 1)
                            - integerProperty.getRangeBoundary(selectedRows[i]) > 1) {
                        rangeSelectionPossible = true;
                        break;
                    }
                }
                splitButton.setEnabled(rangeSelectionPossible);
                combineButton.setEnabled(selectedRows.length > 1);
            } else {
                splitButton.setEnabled(false);
                combineButton.setEnabled(false);
            }
            rangeButton.setEnabled(rowsAreSelected);
        } else {
            // Floating ranges can always be halved, so any selection enables Split.
            splitButton.setEnabled(rowsAreSelected);
            combineButton.setEnabled(rowsAreSelected && selectedRows.length > 1);
            rangeButton.setEnabled(rowsAreSelected);
        }
    }

    /**
     * Return the Component that is the ModalDialog which is the given
     * Component's ancestor.
     * 
     * @param comp Component - child of the parent ModalDialog.
     * @return Component - the ancestor ModalDialog.
     */
    private Component getDialogParent(Component comp) {
        Component parent = null;
        // Walks up the parent chain until it finds a ModalDialog; the color chooser and range
        // dialog use the result as their parent.
        for (parent = comp.getParent();
                parent != null && !(parent instanceof ModalDialog); parent =
                parent.getParent()) {
            ; // If there are no ModalDialog parents we have a problem.
        }
        // Without such an ancestor the problem is logged and null is returned to the caller.
        if (parent == null) {
            Logger.logBug("No ModalDialog ancestor of content pane found.",
                    new Exception());
        }
        return parent;
    }
}
