/*
 * Builds a dialog panel with, for each field, a label, then either an editable text field or a
 * read-only color description, plus an optional color combo box; fields marked as sharing a line
 * are placed side by side. The constructor lays everything out on a GridBagLayout grid and keeps
 * the caller's fieldValues and currentColors arrays by reference. validateInput copies the
 * widgets' text (HTML-escaped) and combo selections back into those arrays. updateFields pushes
 * the arrays' current contents back into the widgets. Colors-only fields show a color description
 * that an item listener refreshes whenever their combo box selection changes.
 */
package fsl.bundle;

import fsl.gui.ColorComboBox;
import fsl.gui.DialogContent;
import fsl.gui.ModalDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Panel contents for SlideTextTemplate editing dialog. */
public class SlideTextContent extends DialogContent {

    /**
     * Per field, true means the value is shown as a read-only color description label rather than
     * an editable text field.
     */
    private boolean[] colorsOnly;
    /**
     * The caller's array itself, not a copy; validateInput overwrites its entries with escaped
     * text.
     */
    private String[] fieldValues;
    /**
     * The caller's array of selected color indices, read by updateFields and written by
     * validateInput.
     */
    private int[] currentColors;
    /**
     * Holds a JLabel for colors-only fields and a JTextField otherwise; the casts elsewhere depend
     * on this matching colorsOnly.
     */
    private JComponent[] textFields;
    /**
     * Entries stay null for fields whose fieldColors entry is null.
     */
    private ColorComboBox[] colorComboBoxes;

    /**
     * Every array is indexed by field and read up to fieldNames.length. A null fieldColors[i]
     * means no combo box. When fieldColors[i] is non-null, colorIndices[i] must be a valid index
     * into it.
     */
    public SlideTextContent(String[] fieldNames, boolean[] isFieldOnSameLine,
            boolean[] isFieldColorsOnly, String[] initialFieldValues,
            Color[][] fieldColors, int[] colorIndices) {
        colorsOnly = isFieldColorsOnly;
        fieldValues = initialFieldValues;
        currentColors = colorIndices;
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        this.setLayout(layout);
        /* Count the number of lines and find the maximum number of
         * single-spaced components in any line. */
        int maxComponentsPerLine = 1, componentsPerLine = 1,
                numberOfLines = 1;
        // isFieldOnSameLine[0] is never read, so field 0 always starts the first line. Example:
        // flags {x, false, true, true} give two lines, and the maximum is 3 components.
        for (int i = 1; i < fieldNames.length; i++) {
            if (isFieldOnSameLine[i]) {
                componentsPerLine += 1;
            } else {
                if (maxComponentsPerLine < componentsPerLine) {
                    maxComponentsPerLine = componentsPerLine;
                }
                componentsPerLine = 1;
                numberOfLines += 1;
            }
        }
        // The last line is only compared here, because the loop compares only when a new line
        // starts.
        if (maxComponentsPerLine < componentsPerLine) {
            maxComponentsPerLine = componentsPerLine;
        }
        /* Make a table of how many single-spaced components are on each
         * line. */
        int[] componentLineTable = new int[numberOfLines];
        for (int i = 0; i < componentLineTable.length; i++) {
            componentLineTable[i] = 1;
        }
        int line = 0;
        // Same walk as above, now recording counts per line. The example gives the table {1, 3}.
        for (int i = 1; i < fieldNames.length; i++) {
            if (isFieldOnSameLine[i]) {
                componentLineTable[line] += 1;
            } else {
                line += 1;
            }
        }
        int numberOfFieldColumns = maxComponentsPerLine;
        /* Place spacer panels between the rows and columns. */
        constraints.gridx = 0;
        // Spacers sit on even grid rows and fields on odd rows 2*line+1, so numberOfLines+1
        // spacers bracket every field row. The top spacer is only 5 high.
        for (int i = 0; i < numberOfLines + 1; i++) {
            JPanel horizontalSpacer = new JPanel();
            horizontalSpacer.setPreferredSize(new Dimension(0, i == 0 ? 5 : 10));
            constraints.gridy = i * 2;
            layout.setConstraints(horizontalSpacer, constraints);
            this.add(horizontalSpacer);
        }
        constraints.gridy = 0;
        // Each field slot spans five grid columns: spacer at a multiple of 5, then label at +1,
        // text at +2, spacer at +3 and combo box at +4.
        for (int i = 0; i < maxComponentsPerLine + 1; i++) {
            JPanel verticalSpacer = new JPanel();
            verticalSpacer.setPreferredSize(new Dimension(10, 0));
            constraints.gridx = i * 5;
            layout.setConstraints(verticalSpacer, constraints);
            this.add(verticalSpacer);
        }
        // A throwaway field sized like one that has a combo box; its preferred size is reused so
        // colors-only labels line up with text fields.
        JTextField tempTextField = new JTextField
                (numberOfFieldColumns == 1 ? 25 : numberOfFieldColumns == 2 ? 18 :
                 numberOfFieldColumns == 3 ? 10 : 5);
        Dimension dimension = tempTextField.getPreferredSize();
        tempTextField = null;
        /* Place the labels, text fields, and color combo boxes. */
        JLabel label;
        constraints.anchor = GridBagConstraints.WEST;
        textFields = new JComponent[fieldNames.length];
        colorComboBoxes = new ColorComboBox[fieldNames.length];
        int tempRow = 0, tempCol = 0;
        for (int i = 0; i < fieldNames.length; i++) {
            /* Place the label. */
            constraints.gridwidth = 1;
            constraints.gridx = tempCol * 5 + 1;
            constraints.gridy = tempRow * 2 + 1;
            // A colon is appended only to non-empty names.
            label = new JLabel(fieldNames[i] + (fieldNames[i] == null ||
                    fieldNames[i].equals("") ? "" : ": "));
            constraints.weightx = 0.0;
            constraints.fill =
                    GridBagConstraints.NONE;
            layout.setConstraints(label, constraints);
            this.add(label);
            /* Place the text label or field. */
            if (isFieldColorsOnly[i]) {
                // With no color list the label is left empty.
                textFields[i] = new JLabel(fieldColors[i] == null ? "" :
                        SlideTextTemplate.colorToDescription(fieldColors[i][colorIndices[i]]));
                textFields[i].setBorder(BorderFactory.createLoweredBevelBorder());
                textFields[i].setPreferredSize(dimension);
            } else {
                String tempValue = convertFromHTML(initialFieldValues[i]);
                // Fields narrow as more share a line. Fields without a combo box get extra
                // columns, since they also span three grid cells.
                textFields[i] = new JTextField
                        (tempValue,
                                (numberOfFieldColumns == 1 ? (fieldColors[i] == null ? 30 : 25) :
                                 numberOfFieldColumns == 2 ? (fieldColors[i] == null ? 23 : 18) :
                                 numberOfFieldColumns == 3 ? (fieldColors[i] == null ? 15 : 10) :
                                 numberOfFieldColumns == 4 ? (fieldColors[i] == null ? 8 : 5) :
                                 (fieldColors[i] == null ? 5 : 3)));
                ((JTextField)textFields[i]).setCaretPosition(tempValue.length());
                ((JTextField)textFields[i]).moveCaretPosition(0);
            }
            constraints.gridx += 1;
            // A lone field on its line stretches so its right edge meets the widest line. With 3
            // slots and no colors the span is (3-1)*5+3 = 13 cells, gridx 2 to 14, ending at the
            // third slot's combo column, 10+4.
            if (componentLineTable[tempRow] == 1) {
                constraints.gridwidth =
                        (numberOfFieldColumns - 1) * 5 + (fieldColors[i] == null ? 3 : 1);
            } else {
                constraints.gridwidth = fieldColors[i] == null ? 3 : 1;
            }
            constraints.weightx = 1.0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            layout.setConstraints(textFields[i], constraints);
            this.add(textFields[i]);
            /* Place a color combo box. */
            if (fieldColors[i] != null) {
                JPanel horizontalSpacer = new JPanel();
                horizontalSpacer.setPreferredSize(new Dimension(10, 0));
                // The spacer and combo box follow whatever span the text took, so on a stretched
                // line the combo lands in the last slot's combo column.
                constraints.gridx += constraints.gridwidth;
                constraints.gridwidth = 1;
                constraints.weightx = 0.0;
                layout.setConstraints(horizontalSpacer, constraints);
                this.add(horizontalSpacer);
                colorComboBoxes[i] = new ColorComboBox(fieldColors[i]);
                if (isFieldColorsOnly[i]) {
                    // Only colors-only fields need the listener, because their label mirrors the
                    // selection.
                    colorComboBoxes[i].addItemListener(colorsOnlyComboBoxListener);
                }
                colorComboBoxes[i].setSelectedIndex(colorIndices[i]);
                constraints.gridx += 1;
                layout.setConstraints(colorComboBoxes[i], constraints);
                this.add(colorComboBoxes[i]);
            }
            /* Update the column and line counters. */
            if (tempCol == componentLineTable[tempRow] - 1) {
                tempCol = 0;
                tempRow += 1;
            } else {
                tempCol += 1;
            }
        }
        /* Grab the focus for the first text field. */
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (textFields[0] instanceof JTextField) {
                    textFields[0].grabFocus();
                } else {
                    colorComboBoxes[0].grabFocus();
                }
            }
        });
    }        

    /**
     * Instance field initializers run before the constructor body, so this is already set when the
     * constructor attaches it.
     */
    private ItemListener colorsOnlyComboBoxListener = new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                Object source = event.getSource();
                int thisIndex = 0;
                // Finds the field by reference equality with the event source; the bound check
                // skips events from unknown sources.
                while (thisIndex < colorComboBoxes.length && colorComboBoxes[thisIndex] != source) {
                    thisIndex += 1;
                }
                if (thisIndex < colorComboBoxes.length) {
                    Color comboBoxColor =
                            (Color)colorComboBoxes[thisIndex].getItemAt
                            (colorComboBoxes[thisIndex].getSelectedIndex());
                    ((JLabel)textFields[thisIndex]).setText
                            (comboBoxColor == null ? "" :
                             SlideTextTemplate.colorToDescription(comboBoxColor));
                }
            }
        }
    };

    /**
     * Reloads the widgets from the shared arrays. Colors-only labels are rebuilt from
     * currentColors, not from the combo box's present selection.
     */
    public void updateFields() {
        String tempValue;
        for (int i = 0; i < fieldValues.length; i++) {
            if (colorsOnly[i]) {
                Color comboBoxColor =
                        (Color)colorComboBoxes[i].getItemAt(currentColors[i]);
                ((JLabel)textFields[i]).setText
                        (comboBoxColor == null ? "" :
                         SlideTextTemplate.colorToDescription(comboBoxColor));
            } else {
                tempValue = convertFromHTML(fieldValues[i]);
                ((JTextField)textFields[i]).
                        setText(tempValue);
                ((JTextField)textFields[i]).setCaretPosition(tempValue.length());
                ((JTextField)textFields[i]).moveCaretPosition(0);
            }
            if (colorComboBoxes[i] != null) {
                colorComboBoxes[i].setSelectedIndex(currentColors[i]);
            }
        }
    }

    /**
     * Always accepts. It writes the widget state back into the caller's arrays, escaping
     * colors-only label text as well.
     */
    public boolean validateInput(ModalDialog dialog) {
        for (int i = 0; i < fieldValues.length; i++) {
            fieldValues[i] =
                    convertToHTML(colorsOnly[i] ? ((JLabel)textFields[i]).getText() :
                                  ((JTextField)textFields[i]).getText());
            if (colorComboBoxes[i] != null) {
                currentColors[i] = colorComboBoxes[i].getSelectedIndex();
            }
        }
        return true;
    }

    /** Converts special characters to HTML entities. */
    private String convertToHTML(String input) {
        // Input must not be null, since the StringBuffer constructor rejects null. Example: "a<b
        // c" becomes "a&lt;b&nbsp;c".
        StringBuffer output = new StringBuffer(input);
        int pos = 0;
        while (pos < output.length()) {
            char ch = output.charAt(pos);
            String s = null;
            if (ch == (char)32) {
                s = "&nbsp;";
            } else if (ch == (char)34) {
                s = "&quot;";
            } else if (ch == (char)38) {
                s = "&amp;";
            } else if (ch == (char)60) {
                s = "&lt;";
            } else if (ch == (char)62) {
                s = "&gt;";
            }
            if (s != null) {
                output.replace(pos, pos + 1, s);
                // Skipping past the inserted entity keeps its own ampersand from being escaped
                // again.
                pos += s.length();
            } else {
                pos += 1;
            }
        }
        return output.toString();
    }

    /** Converts HTML entities back to plain characters. */
    private String convertFromHTML(String input) {
        // Input must not be null. Each entity shrinks to one character and scanning resumes after
        // it, so decoded text is not rescanned: "&amp;lt;" yields "&lt;", not "<".
        StringBuffer output = new StringBuffer(input);
        for (int i = 0; i < output.length(); i++) {
            if (output.charAt(i) == (char)38) {
                String whichReplacement = null;
                String replacement = null;
                // indexOf searches from the buffer's start, so an entity is matched only when its
                // first occurrence in the buffer is at i.
                if (output.indexOf("&nbsp;") == i) {
                    whichReplacement = "&nbsp;";
                    replacement =  " ";
                } else if (output.indexOf("&quot;") == i) {
                    whichReplacement = "&quot;";
                    replacement =  "\"";
                } else if (output.indexOf("&amp;") == i) {
                    whichReplacement = "&amp;";
                    replacement =  "&";
                } else if (output.indexOf("&lt;") == i) {
                    whichReplacement = "&lt;";
                    replacement =  "<";
                } else if (output.indexOf("&gt;") == i) {
                    whichReplacement = "&gt;";
                    replacement =  ">";
                }
                if (whichReplacement != null) {
                    output.replace(i, i + whichReplacement.length(), replacement);
                }
            }
        }
        return output.toString();
    }

}
