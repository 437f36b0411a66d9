package fsl.tools;

import fsl.tools.glyph.Glyph;

import java.io.File;
import java.io.Serializable;

/**
 *  A glyph that a marker tool shares among its clients (a baseline, a
 *  movable point).  Markers are known by a name: two markers of the same
 *  kind with the same name are equal, wherever they lie, so that a moved
 *  marker replaces the one it was moved from.
 *  <br>
 *  Each marker can also be written to a file in a directory (the file
 *  that product generators read), and the file it replaced can be put
 *  back afterwards.
 */
public interface Marker extends Glyph, Serializable {

    /**
     *  Returns a deep copy of this marker.
     *
     *  @return The copy.
     */
    public Object clone();

    /**
     *  Returns the file in which this marker is kept in the given
     *  directory.
     *
     *  @param directory The directory holding the marker files.
     *  @return The file.
     */
    public File getFile(String directory);

    /**
     *  Writes this marker to its file in the given directory.
     *
     *  @param directory The directory holding the marker files.
     *  @param createBackup If true, the previous contents of the file
     *         are kept so that restoreFile() can put them back.
     */
    public void saveToFile(String directory, boolean createBackup);

    /**
     *  Puts back the contents the marker's file had before the last
     *  saveToFile() that created a backup.
     *
     *  @param directory The directory holding the marker files.
     *  @return True if the file was restored.
     */
    public boolean restoreFile(String directory);
}
