/*
 * Loads an HTML slide template whose editable fields sit between pairs of "@@" markers, records
 * each field's name, default text, optional color list and position, and can render the slide and
 * write current values back into the file. The constructor does all parsing: it cuts out meta tags
 * carrying http-equiv (keeping them and their offsets), reads the body bgcolor, then walks the
 * "@@" pairs, filling parallel per-field arrays and building templateText with the markers
 * removed. The getters hand out the stored arrays themselves, so edits made through them are what
 * composeSlide renders and saves. If the file cannot be read, the arrays stay null and
 * composeSlide returns null.
 */
package fsl.bundle;

import fsl.util.Logger;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/** Class for managing slide text templates. */
public class SlideTextTemplate {

    /**
     * Parallel to COLOR_VALUES: the name at index i pairs with the RGB value at index i, and every
     * name or value lookup in this class searches the two tables linearly.
     */
    private static final String[] COLOR_NAMES =
        {"black", "silver", "gray", "white", "maroon", "red", "purple",
         "fuchsia", "green", "lime", "olive", "yellow",
         "navy", "blue", "teal", "aqua"};
    private static final int[] COLOR_VALUES =
        {0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000,
         0xFF0000, 0x800080, 0xFF00FF, 0x008000, 0x00FF00,
         0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF};

    private File fileName;  // Name of template file.
    private String templateText = null;  // Template text with the fields removed.
    /**
     * excludedSubstrings and excludedOffsets are parallel: each removed meta tag and the offset in
     * the raw file where it began, appended in increasing offset order.
     */
    private ArrayList<String> excludedSubstrings = new ArrayList<String>();
    private ArrayList<Integer> excludedOffsets = new ArrayList<Integer>();
    private String[] fieldNames = null;  // Names for template fields.
    private boolean[] isFieldOnSameLine = null;  // Whether a field is on the same line as the previous one.
    private boolean[] isFieldColorsOnly = null;  // Whether a field gets assigned color and not text.
    private Color[][] fieldColors = null;  // Possible colors for each field.
    private String[] fieldColorLists = null;  // String lists from which colors were generated.
    private int[] currentColors = null;  // Index of the current color of each field.
    private String[] defaultValues = null;  // Default values of each field.
    private String[] defaultColors = null;  // Default colors of each field.
    private String[] currentValues = null;  // Current values of each field.
    /**
     * Positions in templateText where each field's value is inserted; nondecreasing because fields
     * are found left to right.
     */
    private int[] fieldOffsets = null;  // Character offset in text of each field.
    private int background;  // Background RGB.

    /**
     * Masks off alpha so only 24-bit RGB is compared; returns the uppercase table name on an exact
     * match, otherwise an empty string, e.g. new Color(0x00FF00) gives "LIME" but 0x00FF01 gives
     * "".
     */
    public static String colorToDescription(Color color) {
        int indexColor = color.getRGB() & 0xFFFFFF;
        int i = 0;
        while (i < COLOR_VALUES.length && COLOR_VALUES[i] != indexColor) {
            i += 1;
        }
        return i < COLOR_VALUES.length ? COLOR_NAMES[i].toUpperCase() : "";
    }

    /**
     * All parsing happens here; on a read failure it returns early with background already white
     * and templateText and every field array left null.
     */
    public SlideTextTemplate(File file) {
        fileName = file;
        background = 0xFFFFFF;
        String templateRaw = null;
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] raw = new byte[in.available()];
            in.read(raw);
            in.close();
            // Bytes are decoded with the platform default charset; composeSlide encodes with the
            // same default.
            templateRaw = new String(raw);
        } catch (Exception e) {
            Logger.logProblem("Could not read template file " + file + ": " + e);
            return;
        }
        StringBuffer stripped = new StringBuffer(templateRaw.length());
        /* Strip out <meta http-equiv> tags so they are not searched. */
        String templateRawLowercase = templateRaw.toLowerCase();
        // posA is the start of raw text not yet copied to stripped, posB the end of the current
        // "http-equiv" match, posSearch where the next match search begins.
        int posA = 0, posB = 0, posSearch = 0;
        while ((posB = templateRawLowercase.indexOf("http-equiv", posSearch)) != -1) {
            posB += 10;
            // Searches backward for the nearest "<meta" at or before the attribute; requiring posC
            // >= posSearch keeps an already removed tag from being matched again.
            int posC = templateRawLowercase.lastIndexOf("<meta", posB);
            if (posC != -1 && posC >= posSearch) {
                int posD = posC + 5;
                // Scans from just after "<meta" to the start of "http-equiv" for a '>'; finding
                // none means the attribute lies inside this meta tag, so the tag is removed.
                while (posD < posB - 10 && templateRawLowercase.charAt(posD) != (char)62) {
                    posD += 1;
                }
                if (posD >= posB - 10) {
                    stripped.append(templateRaw.substring(posA, posC));
                    // The tag ends at the first '>' after the attribute, or at the last character
                    // of the file when there is none.
                    posD = templateRawLowercase.indexOf((char)62, posB);
                    if (posD == -1) {
                        posD = templateRaw.length() - 1;
                    }
                    // Text before the tag has been copied; copying resumes after the tag and the
                    // next search starts there too.
                    posA = posB = posD + 1;
                    excludedOffsets.add(Integer.valueOf(posC));
                    excludedSubstrings.add(templateRaw.substring(posC, posD + 1));
                }
            }
            posSearch = posB;
        }
        if (posA < templateRaw.length()) {
            stripped.append(templateRaw.substring(posA));
        }
        /* Find background color if it exists. */
        int posBeg = templateRawLowercase.indexOf("<body");
        // Works on the lowercased raw text, meta tags included, so names like "Navy" match the
        // table; bgcolor counts only if it appears before the first '>' after "<body".
        if (posBeg != -1) {
            int posEnd = templateRawLowercase.indexOf("bgcolor=", posBeg + 5);
            if (posEnd != -1 && templateRawLowercase.indexOf((char)62, posBeg + 5) > posEnd) {
                // Skips the 8 characters of "bgcolor=" plus an opening double quote if present;
                // the value ends at whitespace or a double quote, so body bgcolor="#FF0000" yields
                // "#ff0000".
                posBeg = posEnd + (templateRawLowercase.charAt(posEnd + 8) == (char)34 ? 9 : 8);
                posEnd = posBeg;
                while (posEnd < templateRawLowercase.length() &&
                        !Character.isWhitespace(templateRawLowercase.charAt(posEnd)) &&
                        templateRawLowercase.charAt(posEnd) != (char)34) {
                    posEnd += 1;
                }
                String bgcolor = templateRawLowercase.substring(posBeg, posEnd);
                if (bgcolor.charAt(0) == (char)35) {
                    bgcolor = bgcolor.substring(1);
                }
                // Hex is tried first, then a color name; an unknown name leaves the white default.
                try {
                    background =
                            Integer.parseInt(bgcolor, 16) & 0xFFFFFF;
                } catch (Exception e) {
                    int i = 0;
                    while (i < COLOR_NAMES.length && !COLOR_NAMES[i].equals(bgcolor)) {
                        i += 1;
                    }
                    if (i < COLOR_NAMES.length) {
                        background = COLOR_VALUES[i];
                    }
                }
            }
        }
        // From here on all parsing uses the text without the meta tags, so fieldOffsets are
        // relative to it.
        templateRaw = stripped.toString();
        stripped.delete(0, stripped.length());
        /* Count the number of "@@" strings. */
        posA = -2;
        int numberOfStrings = 0;
        while ((posA = templateRaw.indexOf("@@", posA + 2)) != -1) {
            numberOfStrings += 1;
        }
        /* Initialize table of template field data. */
        int numberOfFields = numberOfStrings / 2;
        fieldNames = new String[numberOfFields];
        isFieldOnSameLine = new boolean[numberOfFields];
        isFieldColorsOnly = new boolean[numberOfFields];
        fieldColors = new Color[numberOfFields][];
        fieldColorLists = new String[numberOfFields];
        currentColors = new int[numberOfFields];
        defaultValues = new String[numberOfFields];
        defaultColors = new String[numberOfFields];
        currentValues = new String[numberOfFields];
        fieldOffsets = new int[numberOfFields];
        /* Determine field data. */
        int tempCount = 0;
        posA = 0;
        posB = 0;
        while ((posB = templateRaw.indexOf("@@", posA)) != -1) {
            int posC = templateRaw.indexOf("@@", posB + 2);
            if (posC == -1) {
                break;
            }
            stripped.append(templateRaw.substring(posA, posB));
            isFieldOnSameLine[tempCount] = templateRaw.charAt(posB + 2) == (char)95;
            String tempString = templateRaw.substring(posB + (isFieldOnSameLine[tempCount] ? 3 : 2), posC);
            // First '=', '|' and '~' in the field body. The body is a name, optionally '|' or '~'
            // followed by a '|'-separated color list, optionally '=' and a default.
            int posD = tempString.indexOf((char)61);
            int posE = tempString.indexOf((char)124);
            int posF = tempString.indexOf((char)126);
            currentColors[tempCount] = 0;
            if (posD == -1) {
                /* No '=' sign */
                if (posE == -1 && posF == -1) {
                    /* No color list. */
                    fieldNames[tempCount] = tempString;
                } else {
                    /* There is a color list. */
                    int posG = posF != -1 ? posF : posE;
                    // '~' is used as the list separator whenever present and marks the field as
                    // colors-only, so its text is later replaced by the chosen color's name.
                    if (posF != -1) {
                        isFieldColorsOnly[tempCount] = true;
                    }
                    fieldNames[tempCount] = tempString.substring(0, posG);
                    fieldColorLists[tempCount] = tempString.substring(posG + 1);
                    fieldColors[tempCount] = stringToColorList(fieldColorLists[tempCount]);
                }
                // Without '=', the default is the name of the first listed color, or empty when
                // there is no usable list or that color is not in the table.
                defaultValues[tempCount] =
                        (fieldColors[tempCount] != null ?
                         colorToDescription(fieldColors[tempCount][0]) :
                         "");
            } else {
                /* There is an '=' sign. */
                if ((posE != -1 && posE <= posD) ||
                        (posF != -1 && posF <= posD)) {
                    /* There is a color list. */
                    int posG = posF != -1 ? posF : posE;
                    if (posF != -1) {
                        isFieldColorsOnly[tempCount] = true;
                    }
                    fieldNames[tempCount] = tempString.substring(0, posG);
                    // The color list runs from after the separator up to the '='.
                    fieldColorLists[tempCount] = tempString.substring(posG + 1, posD);
                    fieldColors[tempCount] = stringToColorList(fieldColorLists[tempCount]);
                } else {
                    fieldNames[tempCount] = tempString.substring(0, posD);
                }
                // For a colors-only field the text after '=' names a color; if it matches a listed
                // color it becomes the current index and its name the default value, otherwise
                // index 0 and the first color's name stand.
                if (posF != -1) {
                    /* This is a color-only field. */
                    Color tempColor =
                            stringToColor(tempString.substring(posD + 1));
                    defaultValues[tempCount] =
                            (fieldColors[tempCount] != null ?
                             colorToDescription(fieldColors[tempCount][0]) :
                             "");
                    if (tempColor != null && fieldColors[tempCount] != null) {
                        int colorIndex = 0;
                        while (colorIndex < fieldColors[tempCount].length) {
                            if (tempColor.equals(fieldColors[tempCount][colorIndex])) {
                                currentColors[tempCount] = colorIndex;
                                defaultValues[tempCount] = colorToDescription(tempColor);
                                break;
                            }
                            colorIndex += 1;
                        }
                    }
                } else {
                    /* There could be a separate default color. */
                    if (posE != -1) {
                        // The last '|' separates default text from a default color only when it
                        // lies after both the first '|' and the '='; e.g.
                        // "title|red|blue=Hello|blue" gives posE 5, posD 14, posG 20, default
                        // "Hello", and blue matched at index 1 with defaultColors "BLUE".
                        int posG = tempString.lastIndexOf((char)124);
                        if (posG > posE && posG > posD) {
                            defaultValues[tempCount] = tempString.substring(posD + 1, posG);
                            Color tempColor = stringToColor(tempString.substring(posG + 1));
                            if (tempColor != null && fieldColors[tempCount] != null) {
                                int colorIndex = 0;
                                while (colorIndex < fieldColors[tempCount].length) {
                                    if (tempColor.equals(fieldColors[tempCount][colorIndex])) {
                                        currentColors[tempCount] = colorIndex;
                                        defaultColors[tempCount] = colorToDescription(tempColor);
                                        break;
                                    }
                                    colorIndex += 1;
                                }
                            }
                        } else {
                            // Here the last '|' is the list separator itself, so everything after
                            // '=' is the default text; "title=A|red" likewise keeps "A|red" as
                            // text.
                            defaultValues[tempCount] = tempString.substring(posD + 1);
                        }
                    } else {
                        defaultValues[tempCount] = tempString.substring(posD + 1);
                    }
                }
            }
            /* Handle special case of "<" sign. */
            tempString = defaultValues[tempCount];
            int posG;
            while ((posG = tempString.indexOf("&lt;")) != -1) {
                tempString =
                        tempString.substring(0, posG) + (char)60 + tempString.substring(posG + 4);
            }
            currentValues[tempCount] = tempString;
            // Recorded after copying the preceding text, so the offset is exactly where the field
            // sat once markers are removed.
            fieldOffsets[tempCount++] = stripped.length();
            // The next search starts after the closing marker.
            posA = posB = posC + 2;
        }
        if (posA < templateRaw.length()) {
            stripped.append(templateRaw.substring(posA));
        }
        templateText = stripped.toString();
    }

    public String[] getFieldNames() { return fieldNames; }

    public boolean[] getFieldsAreOnSameLine() { return isFieldOnSameLine; }

    public boolean[] getFieldsAreColorsOnly() { return isFieldColorsOnly; }

    public Color[][] getFieldColors() { return fieldColors; }

    public String[] getCurrentValues() { return currentValues; }

    public int[] getCurrentColors() { return currentColors; }

    /**
     * A field without a stored default color goes back to index 0; colors-only fields never get a
     * defaultColors entry, so they always do.
     */
    public void resetToDefaults() {
        for (int i = 0; i < currentValues.length; i++) {
            currentValues[i] = defaultValues[i];
            currentColors[i] = 0;
            if (defaultColors[i] != null) {
                for (int index = 0; index < fieldColors[i].length; index++) {
                    if (defaultColors[i].equals(colorToDescription(fieldColors[i][index]))) {
                        currentColors[i] = index;
                        break;
                    }
                }
            }
        }
    }

    public int getBackground() { return background; }

    /**
     * Returns the name up to the first dot; with no dot, substring(0, -1) throws, which is logged
     * and the whole name returned.
     */
    public String getTemplateFileName() {
        String tempString = fileName.getName();
        int posA = tempString.indexOf(".");
        try {
            tempString = tempString.substring(0, posA);
        } catch (Exception e) {
            Logger.logProblem("Cannot remove suffix " +
                              "from template file name: " + e);
        }
        return tempString;
    }

    /**
     * Builds two outputs from templateText: the rendered HTML that is returned, and the template
     * source with "@@" fields holding the current values, which overwrites the file.
     */
    public String composeSlide() {
        if (templateText == null) {
            return null;
        }
        // Colors-only fields show the uppercase name of the selected color, which is empty when
        // the color is not in the table.
        for (int i = 0; i < isFieldColorsOnly.length; i++) {
            if (isFieldColorsOnly[i]) {
                currentValues[i] = colorToDescription(fieldColors[i][currentColors[i]]);
            }
        }
        StringBuffer stripped = new StringBuffer(templateText.length() + 2000);
        int posA = 0;
        for (int i = 0; i < fieldNames.length; i++) {
            /* Handle special case of "<" sign. */
            String tempString = currentValues[i];
            int posC;
            // Replaces each '<' with "&lt;"; the loop ends because the inserted text contains no
            // '<'.
            while ((posC = tempString.indexOf((char)60)) != -1) {
                tempString =
                        tempString.substring(0, posC) + "&lt;" + tempString.substring(posC + 1);
            }
            // getRGB includes alpha, giving eight hex digits; the last six are kept, e.g. red
            // gives "FFFF0000" then "FF0000".
            if (fieldColors[i] != null) {
                String colorString = Integer.toHexString
                        (fieldColors[i][currentColors[i]].getRGB()).toUpperCase();
                colorString = colorString.substring(colorString.length() - 6);
                stripped.append(templateText.substring(posA, fieldOffsets[i]) +
                        "<font color=\"#" + colorString + "\">" + tempString + "</font>");
            } else {
                stripped.append
                        (templateText.substring(posA, fieldOffsets[i]) +
                         tempString);
            }
            posA = fieldOffsets[i];
        }
        if (posA < templateText.length()) {
            stripped.append(templateText.substring(posA));
        }
        // The returned HTML lacks the removed meta tags; only the saved file gets them back.
        String returnString = stripped.toString();
        stripped.delete(0, stripped.length());
        posA = 0;
        for (int i = 0; i < fieldNames.length; i++) {
            /* Handle special case of "<" sign. */
            String tempString = currentValues[i];
            int posC;
            while ((posC = tempString.indexOf((char)60)) != -1) {
                tempString =
                        tempString.substring(0, posC) + "&lt;" + tempString.substring(posC + 1);
            }
            // Rebuilds the marker syntax, e.g. "@@title|red|blue=Hello|BLUE@@" for a text field
            // with colors, or "@@title~red|blue=BLUE@@" for a colors-only one.
            stripped.append
                    (templateText.substring(posA, fieldOffsets[i]) +
                            "@@");
            if (isFieldOnSameLine[i]) {
                stripped.append('_');
            }
            if (fieldNames[i] != null) {
                stripped.append(fieldNames[i]);
            }
            if (fieldColors[i] != null) {
                stripped.append((isFieldColorsOnly[i] ? "~" : "|") +
                        fieldColorLists[i]);
            }
            if (fieldColors[i] == null || isFieldColorsOnly[i]) {
                stripped.append("=" + tempString + "@@");
            } else {
                stripped.append
                        ("=" + tempString +
                                "|" + colorToDescription(fieldColors[i][currentColors[i]]) + "@@");
            }
            posA = fieldOffsets[i];
        }
        if (posA < templateText.length()) {
            stripped.append(templateText.substring(posA));
        }
        /* Restore the stripped tags in order of their original offsets. */
        posA = 0;
        // Inserting in ascending order means each later offset is measured in text that already
        // contains the earlier tags, as in the raw file.
        while (posA < excludedSubstrings.size()) {
            stripped.insert(excludedOffsets.get(posA).intValue(), excludedSubstrings.get(posA));
            posA += 1;
        }
        /* Save the current contents to the file. */
        try {
            // A failed save is only logged; the rendered HTML is still returned.
            FileOutputStream out = new FileOutputStream(fileName);
            out.write(stripped.toString().getBytes());
            out.close();
        } catch (Exception e) {
            Logger.logProblem("Template file \"" + fileName +
                    "\" could not be saved with latest values: " + e);
        }
        return returnString;
    }

    /**
     * Tries hex first, masked to 24 bits, then a case-insensitive name lookup, so "FF0000" and
     * "Red" both give red; anything else is logged and yields null.
     */
    private Color stringToColor(String colorString) {
        int rgb = 0;
        boolean success = false;
        try {
            rgb = Integer.parseInt(colorString, 16) & 0xFFFFFF;
            success = true;
        } catch (Exception e) {
            colorString = colorString.toLowerCase();
            int i = 0;
            while (i < COLOR_NAMES.length && !COLOR_NAMES[i].equals(colorString)) {
                i += 1;
            }
            if (i < COLOR_NAMES.length) {
                rgb = COLOR_VALUES[i];
                success = true;
            }
        }
        if (success) {
            return new Color(rgb);
        } else {
            Logger.logProblem("Bad color specifier \"" + colorString +
                    "\" in template file.");
            return null;
        }
    }

    /**
     * Splits on '|' (StringTokenizer skips empty tokens, so "red||blue" gives two colors), strips
     * a leading '#', and drops unrecognized entries; returns null when none remain.
     */
    private Color[] stringToColorList(String colorString) {
        ArrayList<Color> temp = new ArrayList<Color>();
        StringTokenizer tokens = new StringTokenizer(colorString, "|");
        String token;
        Color color;
        while (tokens.hasMoreTokens()) {
            token = tokens.nextToken();
            if (token.charAt(0) == (char)35) {
                token = token.substring(1);
            }
            color = stringToColor(token);
            if (color != null) {
                temp.add(color);
            }
        }
        if (temp.size() > 0) {
            Color[] returnVal = new Color[temp.size()];
            temp.toArray(returnVal);
            return returnVal;
        }
        else {
            Logger.logProblem
                    ("No colors specified for color list of field in template file.");
            return null;
        }
    }

}
