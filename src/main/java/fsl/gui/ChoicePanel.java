package fsl.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  <P> ChoicePanel.java </P>
 *  <P> A JComboBox. </P>
 */
public class ChoicePanel extends JPanel implements ParameterComponent {
    
    // Components
    private JLabel descriptiveLabel;                // Label
    private JComboBox comboBox;                     // The JComboBox of choices
    private ReadyUnreadyLED led;                // The LED indicating whether a choice has been made
        
    /** Constructor **/
    
    /**
     * ChoicePanel Constructor
     * @param user The user of the panel
     * @param title The titled border for the panel (can be null)
     * @param label The descriptive label for the panel
     * @param choices The list of potential choices
     * @param choice The choice of the panel to start with
     */
    public ChoicePanel(ParameterUser user, String title, String label, Object[] choices, Object choice) {
        this(user, title, label, choices, choice, false, false);
    }
        
    /**
     * ChoicePanel Constructor
     * @param user The user of the panel
     * @param title The titled border for the panel (can be null)
     * @param label The descriptive label for the panel
     * @param choices The list of potential choices
     * @param choice The choice of the panel to start with
     */
    public ChoicePanel(ParameterUser user, String title, String label, Object[] choices, Object choice, boolean withLED) {
        this(user, title, label, choices, choice, withLED, false);
    }
        
    /**
     * ChoicePanel Constructor
     * @param user The user of the panel
     * @param title The titled border for the panel (can be null)
     * @param label The descriptive label for the panel
     * @param choices The list of potential choices
     * @param choice The choice of the panel to start with
     * @param withLED Whether an LED indicating readiness should be used
     * @param autoComplete Whether the ComboBox should be an autoComplete combo box
     */
    public ChoicePanel(ParameterUser user, String title, String label, Object[] choices, Object choice, boolean withLED, boolean autoComplete) {
    
        // Set up the border
        if (title != null)
            if (title.equals(""))
                title = null;
        if (title != null)
            setBorder(BorderFactory.createTitledBorder(title));
        
        // If the descriptive label is blank, set the string to null.
        if (label != null)
            if (label.equals(""))
                label = null;
        
        // Intialize the layout manager for the panel.
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(layout);
        
        // Add the top padding.
        if (title != null) {
            constraints.gridx = 0;
            for (int i = 0; i < 4; i += 2) {
                JPanel verticalPadding = new JPanel();
                verticalPadding.setPreferredSize(new Dimension(0, i == 0 ? 4 : 10));
                constraints.gridy = i;
                layout.setConstraints(verticalPadding, constraints);
                add(verticalPadding);
            }
        }
        
        // Add the horizontal gaps to keep all components aligned.
        constraints.gridy = 0;
        for (int i = 0; i < 7; i += 2) {
            JPanel horizontalPadding = new JPanel();
            horizontalPadding.setPreferredSize(new Dimension(i == 2 ? 0 : i == 4 ? (withLED ? 5 : 0) : title != null ? 10 : 0, 0));
            constraints.gridx = i;
            layout.setConstraints(horizontalPadding, constraints);
            add(horizontalPadding);
        }
        
        // Set up the constaints for the combo box and possible LED
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.WEST;
        
        // Add the descriptive label (if one exists)
        if (label != null) {
            descriptiveLabel = new JLabel(label + " ");
            layout.setConstraints(descriptiveLabel, constraints);
            add(descriptiveLabel);
        }
        
        // Add the combo box
        if (autoComplete)
            comboBox = new AutoCompleteComboBox(choices);
        else
            comboBox = new JComboBox(choices);
        comboBox.setSelectedItem(choice);
        constraints.gridx += 2;
        constraints.weightx = 1.0;
        layout.setConstraints(comboBox, constraints);
        add(comboBox);
        
        // If there is an LED, create it and add it.
        if (withLED) {
            led = new ReadyUnreadyLED(true);
            constraints.gridx += 2;
            constraints.weightx = 0.0;
            layout.setConstraints(led, constraints);
            add(led);
        }
    }
    
    /**
     * Adds the given user (does nothing as panel cannot obtain valid parameters)
     */
    public void addUser(ParameterUser user) {
    }
    
    /**
     * Checks for valid parameters (always true)
     */
    public boolean hasValidParameters() {
        return true;
    }
    
    /**
     * Enables or disables based on the specified boolean
     */
    public void enableOrDisable(boolean b) {
        comboBox.setEnabled(b);
    }
    
    /**
     * Returns the width of the descriptive label.
     * If one is not used, then 0 is returned.
     */
    public int getDescriptiveLabelWidth() {
        if (descriptiveLabel != null)
            return descriptiveLabel.getPreferredSize().width;
        else
            return 0;
    }
    
    /**
     * Sets the descriptive label's width
     * (Does nothing if the panel has not descriptive label)
     */
    public void setDescriptiveLabelWidth(int width) {
        if (descriptiveLabel != null) {
            Dimension descriptiveLabelSize = descriptiveLabel.getPreferredSize();
            descriptiveLabelSize.width = width;
            descriptiveLabel.setPreferredSize(descriptiveLabelSize);
        }
    }
    
    /**
     * Returns the selected choice in the combo box.
     */
    public Object getChoice() {
        return comboBox.getSelectedItem();
    }
    
    /**
     * Sets the selected choice in the combo box.
     */
    public void setChoice(Object choice) {
        comboBox.setSelectedItem(choice);
    }

}
