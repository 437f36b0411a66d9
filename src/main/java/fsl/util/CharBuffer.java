/*
 * Reads a whole file into memory and returns it one line at a time through getLine, which keeps
 * its read position in db between calls. Lines end at a newline, a carriage return or the end of
 * the data. Lines longer than 256 bytes come back in 256-byte pieces. The input stream stays open
 * until closeFile is called.
 */
package fsl.util;

import java.io.File;
import java.io.FileInputStream;

// =====================================================================================
public class CharBuffer
    {
    // =================================================================================
    // Data members

    static final protected int maxLength = 256;

    protected int db = 0;  // current read position
    /**
     * Bytes gathered so far for the current line; reset to zero each time a line is returned.
     */
    protected int nbyte = 0;
    protected int size;
    protected byte[] data;

    protected FileInputStream input;

    // =================================================================================
    // Constructor

    public CharBuffer(File file)
        {
        size = (int) file.length();
        // One extra byte so data[size] can be indexed when db reaches the end of the file.
        data = new byte[size + 1];
        try
            {
            input = new FileInputStream(file);
            input.read(data, 0, size);
            }
        catch (Exception e) { Logger.logBug("File Error.", e); }
        }

    // =================================================================================
    // Public methods

    public String getLine()
        {
        byte[] bt = new byte[maxLength];
        // db <= size lets the last pass see db == size and return the final line even without a
        // trailing newline. For "ab\n" successive calls return "ab", then "" and then null.
        while (db <= size)
            {
            if (data[db] != '\n' && data[db] != '\r' && db != size)
                {
                // When 256 bytes are gathered, the piece is returned without advancing db, so the
                // next call resumes on the same byte.
                if (nbyte == maxLength)
                    {
                    Logger.logProblem("Line length exceeds 256 characters; splitting the line.");
                    String st = new String(bt, 0, nbyte);
                    nbyte = 0;
                    return st;
                    }
                
                bt[nbyte] = data[db];
                nbyte++;
                db++;
                continue;
                }

            if (data[db] == '\n' || db == size)
                {
                String st = new String(bt, 0, nbyte);
                nbyte = 0;
                db++;
                return st;
                }
            else if (data[db] == '\r')
                {
                String st = new String(bt, 0, nbyte);
                nbyte = 0;
                // Steps over the carriage return and the byte after it, treating them as a \r\n
                // pair.
                db += 2;
                return st;
                }
            }
        return null;
        }

    public void closeFile()
        {
        try { input.close(); } catch (Exception e) { Logger.logBug("Error.", e); }
        }
    }
