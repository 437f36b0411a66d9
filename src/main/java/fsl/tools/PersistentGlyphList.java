/*
 * Keeps one shared list object per file and saves it as a gzip-compressed Java-serialized list.
 * The first create call for a file loads the list; later calls get the same instance. If loading
 * fails for any reason, the list starts out empty. Each set call replaces the list in memory and
 * then rewrites the whole file.
 */
package fsl.tools;

import fsl.broadcast.BroadcastItem;
import fsl.tools.glyph.Glyph;
import fsl.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Provides persistent storage for list of glyphs, wrapping ArrayList<Glyph>.
 */
public class PersistentGlyphList {

    /**
     * Cache of instances, keyed by File path equality, so two different paths to the same file
     * give two separate instances.
     */
    protected static HashMap<File, PersistentGlyphList> lists = new HashMap<File, PersistentGlyphList>();

    protected File file;
    protected ArrayList<BroadcastItem> glyphs;

    public static PersistentGlyphList create(File file) {
        synchronized (lists) {
            PersistentGlyphList retval = lists.get(file);
            if (retval == null) {
                retval = new PersistentGlyphList(file);
                lists.put(file, retval);
            }
            return retval;
        }
    }

    protected PersistentGlyphList(File file) {
        this.file = file;
        try {
            FileInputStream fis = new FileInputStream(file);
            GZIPInputStream gis = new GZIPInputStream(fis);
            ObjectInputStream ois = new ObjectInputStream(gis);
            glyphs = (ArrayList<BroadcastItem>) ois.readObject();
            ois.close();
            // StreamCorruptedException is a kind of IOException, so a non-Glyph element is logged
            // as an opening problem, not as an invalid list.
            for (int i = 0; i < glyphs.size(); i++) {
                if (!(glyphs.get(i) instanceof Glyph)) {
                    throw new StreamCorruptedException();
                }
            }
        } catch (IOException e) {
            Logger.logProblem("Problem opening glyph list: " + e);
            glyphs = new ArrayList<BroadcastItem>();
        } catch (Exception e) {
            Logger.logProblem("Invalid glyph list: " + e);
            glyphs = new ArrayList<BroadcastItem>();
        }
    }

    /**
     * Returns the held list itself, so changes made by callers are not saved until set is called.
     */
    public synchronized ArrayList<BroadcastItem> get() {
        return glyphs;
    }

    /**
     * The new list is kept in memory before the write, so after a failed write get still returns
     * it while the file keeps the old contents.
     */
    public synchronized boolean set(ArrayList<BroadcastItem> glyphs) {
        this.glyphs = glyphs;
        try {
            FileOutputStream fis = new FileOutputStream(file);
            GZIPOutputStream gis = new GZIPOutputStream(fis);
            ObjectOutputStream ois = new ObjectOutputStream(gis);
            ois.writeObject(glyphs);
            ois.flush();
            // Closing writes the gzip trailer; without it the file could not be read back.
            ois.close();
            return true;
        } catch (IOException e) {
            Logger.logProblem("Problem saving glyph list: " + e);
            return false;
        }
    }

}
