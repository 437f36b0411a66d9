package fsl.gui;

import fsl.util.Logger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 *  <P> DataSetListPanel.java </P>
 *  <P> Allows for the creation of a variable number of <CODE>DataSet</CODE> objects. </P>
 */
public class DataSetListPanel extends JPanel implements DefaultButtonChanger, PrivateParameterComponentContainer {

    /** A user of the DataSetListPanel. Note that we want methods to obtain the 'DataSet' given some 'ParameterComponent' objects. **/
    
    public interface User extends ParameterUser {
        
        /** Returns a data set given the list of specifiers **/
        
        public DataSet createDataSet(DataSetListPanel host);

    }

    /** A data set allows us to obtain a new element for a particular column and store objects in the list. **/

    public interface DataSet {
    
        /** Returns the number of columns. **/
        
        public int getColumnCount();
        
        /** Returns the Displayable element for the specified column. In practice, whatever is returned should have a readable <CODE>toString()</CODE> method. **/
        
        public Object getDisplayableElementForColumn(int column);
    
    }

    /** User Of The DataSetListPanel **/
    
    protected HashSet<ParameterUser> users = new HashSet();

    /** Specifiers (if needed) **/
    
    protected HashSet<ParameterComponent> specifiers;
    
    /** The user to call for creation **/
    
    protected User dataSetSupplier;
    
    /** Minimum number of data sets **/
    
    protected int minDataSets;
    
    /** Maximum number of data sets **/
    
    protected int maxDataSets;
    
    /** Data sets **/
    
    protected JTable dataSets;
    protected DefaultTableModel dataSetsModel;
    protected ArrayList<DataSet> dataSetsList = new ArrayList();
    
    /** Constructor **/
    
        /**
     * Constructor
     * @param dataSetSupplier The user of the DataSetListPanel
     * @param label A descriptive label for the panel
     * @param maxDataSets the maximum number of <CODE>DataSet</CODE> objects that can be created
     * @param minDataSets the minimum number of <CODE>DataSet</CODE> objects that can be created
     * @param columnWidths the preferredWidths for each of the columns in the JTable
     * @param columnNames the titles for each of the columns
     * @param visibleRows the number of rows that should be visible without the vertical scroll bar being present
     * @param buttonsOnRight <CODE>true</CODE> if the buttons should be on the right side of the table, <CODE>false</CODE> otherwise
     */
    public DataSetListPanel(User dataSetSupplier, String label, HashSet<ParameterComponent> specifiers, int minDataSets, int maxDataSets,
            int[] columnWidths, String[] columnNames, int visibleRows, boolean buttonsOnRight) {
        this(dataSetSupplier, label, specifiers, minDataSets, maxDataSets, columnWidths, columnNames, visibleRows, buttonsOnRight, true, null);
    }
    
    /**
     * Constructor
     * @param dataSetSupplier The user of the DataSetListPanel
     * @param label A descriptive label for the panel
     * @param maxDataSets the maximum number of <CODE>DataSet</CODE> objects that can be created
     * @param minDataSets the minimum number of <CODE>DataSet</CODE> objects that can be created
     * @param columnWidths the preferredWidths for each of the columns in the JTable
     * @param columnNames the titles for each of the columns
     * @param visibleRows the number of rows that should be visible without the vertical scroll bar being present
     * @param buttonsOnRight <CODE>true</CODE> if the buttons should be on the right side of the table, <CODE>false</CODE> otherwise
     */
    public DataSetListPanel(User dataSetSupplier, String label, HashSet<ParameterComponent> specifiers, int minDataSets, int maxDataSets,
            int[] columnWidths, String[] columnNames, int visibleRows, boolean buttonsOnRight, boolean repeatsAllowed, ParameterComponent.ReadyUnreadyLED led) {
        // A null supplier is accepted here. add() then logs a bug instead of creating a data set.
        if (dataSetSupplier != null) {
            this.dataSetSupplier = dataSetSupplier;
            users.add(dataSetSupplier);
        }
        this.specifiers = specifiers;
        this.minDataSets = minDataSets;
        this.maxDataSets = maxDataSets;
        this.repeatsAllowed = repeatsAllowed;
        // specifiers must not be null. Registering as their user routes their validity changes to
        // parameterValidityChanged.
        for (ParameterComponent component : specifiers)
            component.addUser(this);
    
        // If the descriptive label is blank, set the string to null.
        if (label != null)
            if (label.equals(""))
                label = null;
    
        // Intialize the layout manager for the panel.
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(layout);
       
        // Add the top and bottom padding.
        constraints.gridx = 0;
        // Fills rows 1 and 3 only. Row 1 separates the label (row 0) from the table (row 2) by 4
        // pixels, or 0 without a label. Row 3 gives 10 pixels above the button row 4.
        for (int i = 1; i < 4; i += 2) {
            JPanel verticalPadding = new JPanel();
            verticalPadding.setPreferredSize(new Dimension(0, i == 3 ? 10 : (label == null ? 0 : 4)));
            constraints.gridy = i;
            layout.setConstraints(verticalPadding, constraints);
            add(verticalPadding);
        }
        
        // Add the middle padding
        JPanel horizontalPadding = new JPanel();
        // Column 1 is a 10-pixel gap between the table (column 0) and buttons placed on the right
        // (column 2).
        horizontalPadding.setPreferredSize(new Dimension(10, 0));
        constraints.gridx = 1;
        constraints.gridy = 0;
        layout.setConstraints(horizontalPadding, constraints);
        add(horizontalPadding);
        
        // Add the descriptive label (if one exists)
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        if (label != null) {
            JLabel labelComponent = new JLabel(label);
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.gridwidth = 3;
            layout.setConstraints(labelComponent, constraints);
            add(labelComponent);
        }
        
        // Action listener between the add/remove buttons
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Both buttons share this listener; any source other than add is treated as
                // remove.
                if (e.getSource() == add)
                    add();
                else
                    remove();
            }
        };
       
        // Set up the table
        dataSetsModel = new DefaultTableModel(columnNames, 0);
        dataSets = new JTable(dataSetsModel);
        dataSets.setCellSelectionEnabled(false);
        dataSets.setRowSelectionAllowed(true);
        dataSets.setColumnSelectionAllowed(false);
        dataSets.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        int columnWidthSum = 0;
        // columnWidths may cover fewer columns than columnNames, but not more.
        for (int i = 0; i < columnWidths.length; i++) {
            dataSets.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
            columnWidthSum += columnWidths[i];
        }
        // For example, a row height of 16 and 5 visible rows give an 80-pixel viewport.
        int visibleHeight = dataSets.getRowHeight() * visibleRows;
        dataSets.setPreferredScrollableViewportSize(new Dimension(columnWidthSum, visibleHeight));
        // Keeps the preferred column widths as given; only the resize handler changes them.
        dataSets.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        dataSets.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                if (!ignoreSelectionChange)
                    remove.setEnabled(dataSets.getSelectedRow() > -1);
            }
        });
        
        // Create a listener that widens the first column to fill any extra width of the scroll pane.
       
        class TableResizeHandler extends ComponentAdapter {
        
            private JScrollPane scrollPane;
            
            public TableResizeHandler(JScrollPane scrollPane) {
                this.scrollPane = scrollPane;
            }
        
            public void componentResized(ComponentEvent event) {
                if (!resizeTableColumns)
                    return;
                // Before the first add, unused viewport width goes to column 0. For example, a
                // viewport of 300 and a table of 250 widen column 0 by 50.
                int extraWidth = scrollPane.getViewport().getExtentSize().width - dataSets.getWidth();
                if (extraWidth > 0) {
                    TableColumn column = dataSets.getColumnModel().getColumn(0);
                    column.setPreferredWidth(column.getPreferredWidth() + extraWidth);
                    validate();
                }
            }
        }
        
        // Add the table
        JScrollPane scrollPane = new JScrollPane(dataSets);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // If every allowed row fits, no scroll bar is needed. Otherwise the bar is always shown,
        // so the viewport width does not jump as rows are added.
        scrollPane.setVerticalScrollBarPolicy(visibleRows >= maxDataSets ? JScrollPane.VERTICAL_SCROLLBAR_NEVER : JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.addComponentListener(new TableResizeHandler(scrollPane));
        constraints.gridx = 0;
        constraints.gridy = 2;
        // On the right, the table spans rows 2 to 4 beside both buttons. Below, it spans all three
        // columns.
        constraints.gridwidth = (buttonsOnRight ? 1 : 3);
        constraints.gridheight = (buttonsOnRight ? 3 : 1);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        layout.setConstraints(scrollPane, constraints);
        add(scrollPane);
        
        // Create the remove button
        remove = new JButton("Remove");
        
        // Add the add button
        add = new JButton("Add");
        // Runs only after add and dataSets exist, because it enables add from the current state.
        // At this point the list is empty, so add is enabled only when every specifier is valid
        // and maxDataSets is above zero.
        parameterValidityChanged(null, false);
        // Add takes the size of the remove button so the two buttons match.
        add.setMinimumSize(remove.getMinimumSize());
        add.setPreferredSize(remove.getPreferredSize());
        add.addActionListener(al);
        constraints.gridx = buttonsOnRight ? 2 : 0;
        constraints.gridy = buttonsOnRight ? 2 : 4;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        layout.setConstraints(add, constraints);
        add(add);
        
        remove.setEnabled(false);
        remove.addActionListener(al);
        constraints.gridx = 2;
        constraints.gridy = 4;
        // On the right, weighty pushes spare height below remove so the buttons stay at the top.
        // Below the table, weightx keeps remove next to the gap rather than centred.
        constraints.anchor = buttonsOnRight ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
        constraints.weightx = buttonsOnRight ? 0.0 : 1.0;
        constraints.weighty = buttonsOnRight ? 1.0 : 0.0;
        layout.setConstraints(remove, constraints);
        add(remove);
        
        // Set the LED if there was one
        if (led != null) {
            this.led = led;
            // hasValidParameters is read after the table exists. With an empty list, it is true
            // only when minDataSets is 0 or less.
            this.led.setStatus(hasValidParameters());
        }
    
    }
    
    /**
     * Returns the Parameter components objects used by the Data Set Specifiers
     * @return the set of all ParameterComponent objects used by the Data Set Specifiers
     */
    public HashSet<ParameterComponent> getPrivateParameterComponents() {
        return specifiers;
    }
    
    protected JButton add;
    protected JButton remove;
    protected boolean ignoreSelectionChange = false;
    
    /** A flag to disable column resizing (cleared the first time an element is added). **/
    
    protected boolean resizeTableColumns = true;
    
    /** Realize the DefaultButtonChanger interface. **/
    
    public JButton getPreferredDefaultButton(Component invoker) {
        // If the focus is on the list panel as a whole, we want the add button to be the default button to allow for quick additions
        if (this.isAncestorOf(invoker))
            return add;
        
        // If the focus is within the data set specifiers, the add button becomes the default button as well.
        boolean componentIsSpecifier = false;
        // Every specifier must be a JComponent, or this cast fails while iterating.
        for (JComponent specifier : (HashSet<JComponent>) (HashSet) specifiers)
            if (specifier == invoker || specifier.isAncestorOf(invoker)) {
                componentIsSpecifier = true;
                break;
            }
        
        return componentIsSpecifier ? add : null;
    }
    
    /** Notify whomever uses this that parameters have changed **/

    public void parameterValidityChanged(ParameterComponent component, boolean valid) {
        parameterComponentChanged();
    }

    /** Trickles changes up to the user **/

    public void parameterComponentChanged() {
        boolean specifiersValid = true;
        for (ParameterComponent pc : specifiers)
            if (!pc.hasValidParameters()) {
                specifiersValid = false;
                break;
            }
        // Called on every specifier change. Add needs valid specifiers, an enabled table and room
        // below maxDataSets.
        add.setEnabled(specifiersValid && dataSets.isEnabled() && dataSetsList.size() < maxDataSets);
    }

    /** Realize the ParameterComponent interface. **/

    /**
     * Adds a user of the DataSetListPanel
     * @param user the new user to be added
     */    
    public void addUser(ParameterUser user) {
        if (user != null) {
            users.add(user);
            if (user instanceof User)
                dataSetSupplier = (User) user;
        }
    }
    
    /**
     * Determines whether the parameters are valid (if we have enough data sets)
     * @return whether the parameters are valid (if the minimum number of data sets are present)
     */
    public boolean hasValidParameters() {
        // A disabled panel always counts as valid, whatever the row count.
        return !dataSets.isEnabled() || (dataSetsList.size() >= minDataSets && dataSetsList.size() <= maxDataSets);
    }
    
    /**
     * Enables or disables the DataSetListPanel
     * Note that, if enabled, the panel will only be editable is the maximum number of data sets has not been exceeded
     * @param enabled whether the panel is enabled or not
     */
    public void enableOrDisable(boolean enabled) {
        // Validity is compared before and after. A change here can only be a flip, so the new
        // value is !wasReady.
        boolean wasReady = hasValidParameters();
        if (enabled && dataSetsList.size() < maxDataSets) {
            boolean specifiersValid = true;
            for (ParameterComponent pc : specifiers)
                if (!pc.hasValidParameters()) {
                    specifiersValid = false;
                    break;
                }
            add.setEnabled(specifiersValid);
        }
        else
            add.setEnabled(false);
        dataSets.setEnabled(enabled);
        remove.setEnabled(enabled && dataSets.getSelectedRow() > -1);
        if (wasReady != hasValidParameters()) {
            if (led != null)
                led.setStatus(!wasReady);
            for (ParameterUser user : users)
                user.parameterValidityChanged(this, !wasReady);
        }
    }
    
    /**
     * Returns the width of the descriptive label (can be 0)
     * @return the width of the descriptive label (can be 0)
     */
    public int getDescriptiveLabelWidth() {
        // This panel always reports no label width, and the setter ignores its argument.
        return 0;
    }
    
    /**
     * Sets the descriptive label's width
     */
    public void setDescriptiveLabelWidth(int width) {
    }
    
    /** Specific to DataSetListPanel **/

    /**
     * Returns the data sets stored in the panel
     * @return the data sets stored in the panel
     */    
    public ArrayList<DataSet> getDataSets() {
        // Returns the live list, so callers see later adds and removes.
        return dataSetsList;
    }

    /** Ready light (if there is one) **/
    
    private ParameterComponent.ReadyUnreadyLED led;
    
    /** Used by the add method to determine whether repeat elements are allowed **/
    
    private boolean repeatsAllowed = false;
    
    /** Adds a new element to the list and back to the table **/
    
    protected void add() {
    
        // Cleared on every attempt, including failed or duplicate ones, so the first column stops
        // growing once the user starts adding.
        resizeTableColumns = false;
        
        // Create a new data set by using the data set supplier to turn the specifiers into a viable data set.
        if (dataSetSupplier == null) {
            Logger.logBug("Data set supplier not present.", new Exception());
            return;
        }
        
        DataSet dataSet = dataSetSupplier.createDataSet(this);

        
        // Duplicates are found with DataSet.equals. A rejected duplicate adds nothing and leaves
        // the specifiers uncleared.
        if (repeatsAllowed || dataSetsList.indexOf(dataSet) == -1) {
            
                dataSetsList.add(dataSet);
                
                // Convert the dataset into a viabale format to be added to the table.
                Object[] correctDataSet = new Object[dataSet.getColumnCount()];
                for (int j = 0; j < correctDataSet.length; j++)
                    correctDataSet[j] = dataSet.getDisplayableElementForColumn(j);
                dataSetsModel.addRow(correctDataSet);
                
                // Clear all of the specifiers
                for (ParameterComponent component : specifiers)
                    if (component instanceof ClearableParameterComponent)
                        ((ClearableParameterComponent) component).clear();
                
                // Check to see if we have now added enough data sets.
                if (dataSetsList.size() == minDataSets) {
                    if (led != null)
                        led.setStatus(true);
                    for (ParameterUser user : users)
                        user.parameterValidityChanged(this, true);
                }
                
                // Disable the add button if the maximum number of data sets has been reached.
                if (dataSetsList.size() == maxDataSets)
                    add.setEnabled(false);
                    
                // Enable the remove button if there was no previously selected data set.
                if (dataSets.getSelectedRow() == -1) {
                    // In SINGLE_SELECTION mode the selection model keeps only the second index.
                    // This therefore selects the last row, which is the one just added, not the
                    // whole range.
                    dataSets.getSelectionModel().setSelectionInterval(0, dataSetsList.size() - 1);
                    remove.setEnabled(true);
                }
        }
    }
    
    /** Removes the specified element **/
    
    protected void remove() {
        // Stops the selection listener from toggling the remove button while rows shift. The
        // button state is set explicitly once the selection settles.
        ignoreSelectionChange = true;
        int selectedRow = dataSets.getSelectedRow();
        // Relies on a row being selected. The remove button is enabled only while a row is
        // selected.
        dataSetsList.remove(selectedRow);
        dataSetsModel.removeRow(selectedRow);
        if (dataSetsList.size() > selectedRow)
            dataSets.getSelectionModel().setSelectionInterval(0, selectedRow);
        else if (dataSetsList.size() > 0)
            dataSets.getSelectionModel().setSelectionInterval(0, selectedRow - 1);
        ignoreSelectionChange = false;
        remove.setEnabled(dataSets.getSelectedRow() > -1);
        
        // Notify the users if there are now too few data sets.
        if (dataSetsList.size() == minDataSets - 1) {
            if (led != null)
                led.setStatus(false);
            for (ParameterUser user : users)
                user.parameterValidityChanged(this, false);
        }
        
        // Enable the add button again if there are now fewer than the maximum number of data sets.
        if (dataSetsList.size() == maxDataSets - 1) {
            boolean specifiersValid = true;
            for (ParameterComponent pc : specifiers)
                if (!pc.hasValidParameters()) {
                    specifiersValid = false;
                    break;
                }
            add.setEnabled(specifiersValid);
        }

    }

}
