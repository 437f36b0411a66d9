/*
 * Reads a text file into a table of string rows, indexed by the source line where each row starts,
 * and answers bounds-checked queries about lines and cells. The constructor tokenizes with
 * StreamTokenizer: '#' starts a comment, double-quoted strings keep their spaces, and a standalone
 * backslash joins the next physical line. Each row is stored at its first line number minus one,
 * so blank, comment and continuation lines leave null entries. A failure while opening or reading
 * the file logs a problem and leaves the table empty.
 */
package fsl.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StreamTokenizer;
import java.util.ArrayList;

public class ConfigTable {
    /**
     * Null means nothing is loaded; getLineCount then gives 0 and the getters log a bug.
     */
    private String[][] data = null;

    public ConfigTable() {}

    public ConfigTable(File file) {
        BufferedReader in = null;
        StreamTokenizer ft = null;

        try {
            in = new BufferedReader(new FileReader(file));
            ft = new StreamTokenizer(in);

            // resetSyntax drops number parsing, so numeric fields arrive as words in sval like any
            // other text.
            ft.resetSyntax();
            ft.commentChar('#');
            ft.eolIsSignificant(true); // otherwise EOL will be whitespace
            ft.quoteChar('\"'); // quoted strings may contain spaces
            ft.wordChars('!', '!');
            ft.wordChars('$', '~');
            ft.wordChars(160, 255); // Latin-1 characters
            ft.whitespaceChars(0, ' ');
        } catch (Exception e) {
            Logger.logProblem("Cannot read in table in file \"" + file +
                              "\": " + e);
            data = null;
            return;
        }

        ArrayList<String[]> table = new ArrayList<String[]>();
        ArrayList<Integer> tableLinenos = new ArrayList<Integer>();
        ArrayList<String> tokens = new ArrayList<String>();
        boolean lastTokenBackslash = false;
        boolean readingLine = false;

        try {
            while (true) {
                ft.nextToken();

                // A row ends at an end of line not preceded by a backslash token, or at end of
                // file.
                if ((ft.ttype == StreamTokenizer.TT_EOL && !lastTokenBackslash)
                        || ft.ttype == StreamTokenizer.TT_EOF) {
                    lastTokenBackslash = false;

                    if (tokens.size() > 0) {
                        String[] s = new String[tokens.size()];
                        for (int i = 0; i < tokens.size(); i++)
                            s[i] = tokens.get(i);
                        tokens.clear();
                        table.add(s);
                        readingLine = false;
                    }

                    if (ft.ttype == StreamTokenizer.TT_EOF)
                        break;
                } else if (ft.ttype == StreamTokenizer.TT_EOL) {
                    continue;
                } else {
                    if (!readingLine) {
                        readingLine = true;
                        tableLinenos.add(ft.lineno());
                    }

                    // Only a backslash standing alone as a token continues a row; "a\" is read as
                    // one ordinary word.
                    if (ft.sval.equals("\\")) {
                        lastTokenBackslash = true;
                        continue;
                    }
                    lastTokenBackslash = false;

                    tokens.add(ft.sval);
                }
            }
        } catch (Exception e) {
            Logger.logProblem("Error while reading line " + ft.lineno() +
                              " of \"" + file + "\": " + e);
            data = null;
            return;
        }

        try {
            in.close();
        } catch (Exception e) {
            Logger.logProblem("Error while closing \"" + file + "\": " + e);
            data = null;
            return;
        }

        if (tableLinenos.size() > 0) {
            // Length is the last row's start line, so trailing blank or comment lines add no
            // entries.
            data = new String[tableLinenos.get(tableLinenos.size() - 1)][];
            for (int i = 0; i < tableLinenos.size(); i++) {
                int idx = tableLinenos.get(i) - 1;
                data[idx] = table.get(i);
            }

            tableLinenos = null;
            lastTokenBackslash = false;
        }
    }

    public int getLineCount() {
        if (data == null)
            return 0;
        return data.length;
    }

    public int getColumnCount(int line) {
        if (data == null || line < 0 || line >= data.length) {
            Logger.logBug("Invalid line " + line + ".", null);
            return 0;
        }

        // Indexes with no row, from blank, comment or continuation lines, count as zero columns.
        if (data[line] == null)
            return 0;

        return data[line].length;
    }

    public String[] getLine(int line) {
        if (data == null || line < 0 || line >= data.length) {
            Logger.logBug("Invalid line " + line + ".", null);
            return null;
        }

        // Can be null for an in-range line that holds no row.
        return data[line];
    }

    public String getCell(int line, int column) {
        if (data == null || line < 0 || line >= data.length ||
            data[line] == null || column < 0 || column >= data[line].length) {
            Logger.logBug("Invalid cell (" + line + ", " + column + ").", null);
            return null;
        }

        return data[line][column];
    }
}
