/*
 * Reads the named file into memory in one pass, splits it into lines at LF bytes, and writes each
 * line to a new file named by appending "HP" to the input name, removing one carriage return found
 * directly before each line end. The constructor does all the work, and main only passes it the
 * first argument. Open and read errors are printed to standard error and processing continues.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

class RemoveCR {

    public RemoveCR(String fname) {
        int blank = 32;
        int eol = 10;
        int nbyte = 0;
        int numLines = 0;
        int maxBytes = 250;
        byte buffer[] = new byte[maxBytes];

        File file = null;
        File outFile = null;
        FileOutputStream output = null;

        file = new File(fname);
        int size = (int) file.length();
        // One slot beyond the file's bytes lets the loop reach index size, which serves as the
        // end-of-input marker.
        byte bytes[] = new byte[size + 1];
        outFile = new File(fname.concat("HP"));

        // Open streams
        try {
            output = new FileOutputStream(outFile);
        } catch (Exception e) {
            System.err.println(e);
        }

        System.err.println("Reading file: " + file);
        // Read data file
        try {
            new FileInputStream(file).read(bytes, 0, size);
        } catch (Exception e) {
            System.err.println("File exception: " + e.toString());
        }

        // Write new file
        for (int i = 0; i <= size; i++) {
            // The pass at i == size flushes the last line even without a final LF: for "ab\r\ncd"
            // (6 bytes), i=3 writes "ab" plus LF, and i=6 writes "cd" with no LF.
            if ((bytes[i] == eol) || (i == size)) {
                numLines++;
                try {
                    if (nbyte == 0) {
                        new String(buffer, 0, nbyte);
                    } else {
                        new String(buffer, 0, nbyte - 1);
                    }
                } catch (Exception e) {
                    System.err.println("String error: " + e);
                }

                int nCharToWrite = nbyte;

                if (nbyte > 0) {
                    // Only a CR immediately before the line end is dropped; a CR anywhere else in
                    // the line is copied.
                    if (buffer[nbyte - 1] == '\r') { // Drop trailing carriage return
                        nCharToWrite = nbyte - 1;
                    }
                }

                try {
                    output.write(buffer, 0, nCharToWrite);

                    if (i != size) {
                        output.write(eol);
                    }
                } catch (Exception e) {
                    System.err.println("File exception: " + e.toString());
                }
                for (int j = 0; j < maxBytes; j++) {
                    buffer[j] = (byte) blank;
                }

                nbyte = 0;
            } else {
                // A full buffer doubles, from 250 to 500 bytes and so on, so long lines are kept
                // whole.
                if (nbyte == buffer.length) {
                    buffer = Arrays.copyOf(buffer, buffer.length * 2);
                }
                buffer[nbyte] = bytes[i];
                nbyte++;
            }
        }
        // The end-of-input pass is counted too, so "a\n" reports 2 lines.
        System.err.println("Wrote " + numLines + " lines to " + outFile + "\n");
    }

    static public void main(String[] args) throws NumberFormatException {
        if (args.length == 0) {
            System.err.println("Usage: java RemoveCR 'filename'");
        } else { // Assume the 1st arg is the file
            new RemoveCR(args[0]);
        }
    }
}
