/*
 * Converts a fixed-column station list into key lines and can also build menu command entries from
 * them. The constructor reads the whole input file into memory, skips a header and splits the rest
 * on newline bytes. For each line it writes `key + scale + station` to the input name with "New"
 * appended, and keeps a copy in keyFileInfo. createMenuFile runs only after that pass, because it
 * matches menu station codes against keyFileInfo and numLines and reuses the same line buffer,
 * file and stream fields.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

class RaobKeyConversion {

    byte blank = 32;
    byte eol = 10;
    byte cr = 13; // carriage return
    int ix = 0;
    int pos = 0;
    int nbyte = 0;
    int numLines = 0;
    int maxBytes = 250;
    int bytes_read = 0;
    /**
     * Holds the bytes of the line being assembled, up to maxBytes (250); nbyte counts the bytes
     * stored so far.
     */
    byte buffer[] = new byte[maxBytes];
    byte putBuffer[] = new byte[maxBytes];
    String key = new String();
    /**
     * Fixed text between the 10-character key and the station name, so in every stored line the
     * station starts at index 21 (10 + 11).
     */
    String scale = " V yyyyyy :";
    String station = new String();
    String putLine = new String();
    String line;
    /**
     * One entry per written line, at index numLines - 1, with room for 2000 lines.
     */
    String keyFileInfo[] = new String[2000];

    File file = null;
    File outFile = null;
    FileInputStream input = null;
    FileOutputStream output = null;

    int size = 0;

    public RaobKeyConversion(String fname, String menuFile) {
        System.err.println("Starting....");

        file = new File(fname);
        outFile = new File(fname.concat("New"));
        size = (int) file.length();
        // One extra byte, so the loops can index bytes[size] when they treat position size as the
        // end of the last line.
        byte bytes[] = new byte[size + 1];

        // Open streams
        try {
            output = new FileOutputStream(outFile);
        } catch (Exception e) {
            System.err.println(e);
        }

        System.err.println("Reading file: " + file);
        // Read data file
        try {
            input = new FileInputStream(file);
            bytes_read = input.read(bytes, 0, size);
        } catch (Exception e) {
            System.err.println("File exception: " + e.toString());
        }

        // Skip header
        int headerLength = 0;
        pos = 0;
        while (pos <= size) {
            // The header ends at the first byte 57 that follows a blank (32); headerLength points
            // at that blank, so parsing starts there.
            if ((bytes[pos] == 57) && (bytes[pos - 1] == 32)) {
                headerLength = pos - 1;
                break;
            }
            pos++;
        }

        System.err.println("Skipped header of length: " + headerLength);

        pos = headerLength;

        // Write new file
        while (pos <= size) {
            // Reaching size also ends the last line when the file has no trailing newline.
            if ((bytes[pos] == eol) || (pos == size)) {
                numLines++;

                try {
                    // Drops the last buffered byte; an empty line gives a length of -1, the String
                    // constructor throws, and the loop stops.
                    line = new String(buffer, 0, nbyte - 1);
                } catch (Exception e) {
                    break;
                }

                ix = line.indexOf("(");

                // The key is six zeros plus characters 1 to 4 of the line, e.g. a line starting "
                // 7245" gives "0000007245".
                key = "000000" + line.substring(1, 5);
                // The station name runs from column 60 up to, but not including, the character
                // just before the first "(".
                station = line.substring(60, ix - 1);

                putLine = key + scale + station;
                System.err.println(putLine);

                keyFileInfo[numLines - 1] = putLine;

                putBuffer = putLine.getBytes();

                int nCharToWrite = putLine.length();

                try {
                    output.write(putBuffer, 0, nCharToWrite);

                    // No newline is written after the final line.
                    if (pos != size) {
                        output.write(eol);
                    }
                } catch (Exception e) {
                    System.err.println("File exception: " + e.toString());
                }

                nbyte = 0;

            } else {
                buffer[nbyte] = bytes[pos];
                nbyte++;
            }

            pos++;
        }

        System.err.println("Wrote " + numLines + " lines to " + outFile + "\n");

        if (menuFile != null) {
            createMenuFile(menuFile);
        }
    }

    private void createMenuFile(String menuFile) {
        file = new File(menuFile);
        size = (int) file.length();
        byte bytes[] = new byte[size + 1];

        try {
            bytes_read = new FileInputStream(file).read(bytes, 0, size);
        } catch (Exception e) {
            System.err.println("File exception: " + e.toString());
        }

        outFile = new File(menuFile.concat("New"));

        // Open streams
        try {
            output = new FileOutputStream(outFile);
        } catch (Exception e) {
            System.err.println(e);
        }

        nbyte = 0;

        for (int i = 0; i <= size; i++) {
            if ((bytes[i] == eol) || (i == size)) {

                try {
                    // If this throws on an empty line, line keeps the previous line's text; the
                    // nbyte > 25 check below stops short lines from being parsed.
                    line = new String(buffer, 0, nbyte - 1);
                } catch (Exception e) {
                }

                String stcode = "0000";
                // Columns 17 to 20 hold the station code; lines of 25 bytes or fewer are treated
                // as having no code.
                if (nbyte > 25) {
                    stcode = line.substring(17, 21);
                }

                if (!stcode.equals("0000")) {
                    // Compares the code with characters 6 to 9 of each stored line, which are the
                    // four characters taken from the station file. The last stored line is not
                    // searched, since z stays below numLines - 1. Each match writes one
                    // COMMANDITEM line, and only these lines go to the output.
                    for (int z = 0; z < numLines - 1; z++) {
                        if (stcode.equals(keyFileInfo[z].substring(6, 10))) {
                            station = keyFileInfo[z].substring(21);

                            String tline = "\t\t\t\t\tCOMMANDITEM \""
                                    + station + "\" \"\" \"\" \"load " + station
                                    + "\"";

                            putBuffer = tline.getBytes();

                            int nCharToWrite = tline.length();

                            try {
                                output.write(putBuffer, 0, nCharToWrite);

                                if (i != size) {
                                    // Menu lines end with CR LF, unlike the key file's bare LF,
                                    // except at the end of the input.
                                    output.write(cr);
                                    output.write(eol);
                                }
                            } catch (Exception e) {
                                System.err.println("File exception: " + e);
                            }
                        }
                    }
                }

                nbyte = 0;
            } else {
                buffer[nbyte] = bytes[i];
                nbyte++;
            }
        }

        System.err.println("Created menu file: " + outFile);
    }

    public static void main(String[] args) throws NumberFormatException {
        try {
            // One argument skips the menu step; any exception, including a missing argument,
            // prints the usage line.
            if (args.length == 1) {
                new RaobKeyConversion(args[0], null);
            } else {
                new RaobKeyConversion(args[0], args[1]);
            }
        } catch (Exception e) {
            System.err
                    .println("Usage: java RaobKeyConversion filename [menuFile]");
        }
    }
}
