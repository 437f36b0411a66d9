/*
 * Supplies ready-made sets of Swing file chooser filters, picked by small integer constants. Every
 * filter accepts any directory so the user can still browse folders. Otherwise it accepts a file
 * only when the text after the last dot in its name, lowercased, is one of its extensions. The
 * filters are built once, in static arrays. The two combined image sets reuse the single GIF, JPEG
 * and PNG filter objects, which works because those arrays are declared, and so initialized,
 * before the combined ones. getFileFilter looks up a set by position in fileFilters, so each
 * constant's value has to match its set's place in that table.
 */
package fsl.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Class for file filters intended for use with the
 * standard file chooser dialog.
 */
public class FileChooserFilters {
    /**
     * Each value is an index into fileFilters, not an id stored anywhere else. Reordering the
     * constants or the table changes which set a caller gets. PNG has no constant of its own and
     * is reached only through the two combined image sets.
     */
    public static final int JPEG_FILTER = 0;
    public static final int GIF_FILTER = 1;
    public static final int IMAGE_FILTER = 2;
    public static final int WRITEABLE_IMAGE_FILTER = 3;
    public static final int HTML_FILTER = 4;
    public static final int TEXT_FILTER = 5;
    public static final int DRAWING_FILTER = 6;

    /**
     * JPEG filter.
     */
    private static FileFilter[] jpegFileFilter = {
            new FileFilter() {
                // Directories are returned as accepted first, whatever their name, so folders stay
                // visible and can be opened while this filter is active.
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    }
                    String extension = null;
                    String name = file.getName();
                    int extensionIndex = name.lastIndexOf('.');
                    // The index must be above 0 and below the last position. For "photo.JPG",
                    // lastIndexOf gives 5, which is above 0 and below 8, so the extension is "jpg"
                    // and matches. A hidden name like ".jpg" (index 0), a trailing dot like
                    // "photo." and a name with no dot (index -1) all reach the final false.
                    if (extensionIndex > 0 && extensionIndex < name.length() - 1) {
                        // Allow image of the supported file types.
                        extension = name.substring(extensionIndex + 1).toLowerCase();
                        // Both spellings count, and the lowercasing above makes "JPEG" and "Jpg"
                        // match too.
                        return (extension.equals("jpeg") || extension.equals("jpg"));
                    }
                    return false;
                }

                // The chooser shows this text in its filter list. The patterns listed here are
                // only labels; accept alone decides what passes.
                public String getDescription() {
                    return "JPEG Files (*.jpg, *.jpeg)";
                }
            }
    };

    /**
     * GIF filter.
     */
    private static FileFilter[] gifFileFilter = {
            new FileFilter() {
                // Same test as the JPEG filter, but only "gif" matches. For "anim.tar.gif" only
                // the text after the last dot is checked, so the file is accepted.
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    }
                    String extension = null;
                    String name = file.getName();
                    int extensionIndex = name.lastIndexOf('.');
                    if (extensionIndex > 0 && extensionIndex < name.length() - 1) {
                        // Allow image of the supported file types.
                        extension = name.substring(extensionIndex + 1).toLowerCase();
                        return extension.equals("gif");
                    }
                    return false;
                }

                public String getDescription() {
                    return "GIF Files (*.gif)";
                }
            }
    };

    /**
     * PNG filter.
     */
    private static FileFilter[] pngFileFilter = {
            new FileFilter() {
                // Same test with only "png". This instance also appears inside the two combined
                // image sets, so any change here affects them as well.
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    }
                    String extension = null;
                    String name = file.getName();
                    int extensionIndex = name.lastIndexOf('.');
                    if (extensionIndex > 0 && extensionIndex < name.length() - 1) {
                        // Allow image of the supported file types.
                        extension = name.substring(extensionIndex + 1).toLowerCase();
                        return extension.equals("png");
                    }
                    return false;
                }

                public String getDescription() {
                    return "PNG Files (*.png)";
                }
            }
    };

    /**
     * Image filter, which includes GIF, JPEG, PNG, and TIFF formats.
     */
    private static FileFilter[] imageFileFilter = {
            // The most-comprehensive (all supported types) first.
            new FileFilter() {
                // Accepts the union of the GIF, JPEG, PNG and TIFF filters. It is first in the
                // array, so it comes first in the set a caller receives.
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    }
                    String extension = null;
                    String name = file.getName();
                    int extensionIndex = name.lastIndexOf('.');
                    if (extensionIndex > 0 && extensionIndex < name.length() - 1) {
                        // Allow image of the supported file types.
                        extension = name.substring(extensionIndex + 1).toLowerCase();
                        // This list and the single-type filters after it are kept by hand. Adding
                        // a format means updating this check, the description below and a matching
                        // single-type filter.
                        return (extension.equals("gif")
                                || extension.equals("jpeg")
                                || extension.equals("jpg")
                                || extension.equals("png")
                                || extension.equals("tif")
                                || extension.equals("tiff"));
                    }
                    return false;
                }

                // The description repeats the extension list in the check above. Keep the two in
                // step so users see what will actually be shown.
                public String getDescription() {
                    return "Image Files (*.gif, *.jpg, *.jpeg, *.png, *.tif, *.tiff)";
                }
            },

            // The less-comprehensive choices next.
            FileChooserFilters.gifFileFilter[0],
            FileChooserFilters.jpegFileFilter[0],
            FileChooserFilters.pngFileFilter[0],
            new FileFilter() {
                // TIFF gets an inline filter because no other set uses it. It matches "tiff" and
                // "tif" in either case, the same as the combined filter above.
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    }
                    String extension = null;
                    String name = file.getName();
                    int extensionIndex = name.lastIndexOf('.');
                    if (extensionIndex > 0 && extensionIndex < name.length() - 1) {
                        // Allow image of the supported file types.
                        extension = name.substring(extensionIndex + 1).toLowerCase();
                        return (extension.equals("tiff") || extension.equals("tif"));
                    }
                    return false;
                }

                public String getDescription() {
                    return "TIFF Files (*.tif, *.tiff)";
                }
            }
    };

    /**
     * Writeable images, which includes GIF, JPEG, and PNG formats.
     */
    private static FileFilter[] writeableImageFileFilter = {
            // The most-comprehensive (all supported types) first.
            new FileFilter() {
                // Same combined test as the image set but without "tif" and "tiff". This set
                // offers only GIF, JPEG and PNG, and its later entries reuse those three shared
                // instances.
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    }
                    String extension = null;
                    String name = file.getName();
                    int extensionIndex = name.lastIndexOf('.');
                    if (extensionIndex > 0 && extensionIndex < name.length() - 1) {
                        // Allow image of the supported file types.
                        extension = name.substring(extensionIndex + 1).toLowerCase();
                        return (extension.equals("jpeg")
                                || extension.equals("jpg")
                                || extension.equals("png")
                                || extension.equals("gif"));
                    }
                    return false;
                }

                // Differs from the image set's description only in leaving out the TIFF patterns,
                // which matches the narrower check above.
                public String getDescription() {
                    return "Image Files (*.gif, *.jpg, *.jpeg, *.png)";
                }
            },

            // The less-comprehensive choices next.
            FileChooserFilters.gifFileFilter[0],
            FileChooserFilters.jpegFileFilter[0],
            FileChooserFilters.pngFileFilter[0]
    };

    /**
     * HTML filter.
     */
    private static FileFilter[] htmlFileFilter = {
            new FileFilter() {
                // Accepts "html" and "htm" in any case. For "index.HTM" the extension lowercases
                // to "htm" and the file passes.
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    }
                    String extension = null;
                    String name = file.getName();
                    int extensionIndex = name.lastIndexOf('.');
                    if (extensionIndex > 0 && extensionIndex < name.length() - 1) {
                        // Allow files of the supported file types.
                        extension = name.substring(extensionIndex + 1).toLowerCase();
                        return (extension.equals("html") || extension.equals("htm"));
                    }
                    return false;
                }

                // Lists both spellings, matching the two accepted in the check above.
                public String getDescription() {
                    return "HTML Files (*.htm, *.html)";
                }
            }
    };

    /**
     * Plain text filter.
     */
    private static FileFilter[] textFileFilter = {
            new FileFilter() {
                // Same rule as the other filters, but the extension is compared inline without a
                // local variable. "notes.TXT" passes, while "notes.txt.bak" fails because only
                // "bak" is checked.
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    }
                    String name = file.getName();
                    int extensionIndex = name.lastIndexOf('.');
                    if (extensionIndex > 0 && extensionIndex < name.length() - 1) {
                        // Allow files of the supported file type.
                        return name.substring(extensionIndex + 1).toLowerCase().equals("txt");
                    }
                    return false;
                }

                // Only files ending in "txt" are covered; other plain-text extensions are not
                // accepted.
                public String getDescription() {
                    return "Text Files (*.txt)";
                }
            }
    };

    /**
     * Drawing file filter.
     */
    private static FileFilter[] drawingFileFilter = {
            new FileFilter() {
                // Accepts only "fxd" files, in any case, plus directories. "plan.FXD" passes;
                // "plan.fxd2" does not, since its extension is "fxd2".
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    }
                    String name = file.getName();
                    int extensionIndex = name.lastIndexOf('.');
                    if (extensionIndex > 0 && extensionIndex < name.length() - 1) {
                        // Allow files of the supported file type.
                        return name.substring(extensionIndex + 1).toLowerCase().equals("fxd");
                    }
                    return false;
                }

                public String getDescription() {
                    // The label names a different format from the extension, but the chooser
                    // matches only on "fxd" through accept above.
                    return "FXC Drawing Files (*.fxd)";
                }
            }
    };

    /**
     * The list of file filters.
     */
    private static FileFilter[][] fileFilters = {
            FileChooserFilters.jpegFileFilter,
            FileChooserFilters.gifFileFilter,
            FileChooserFilters.imageFileFilter,
            FileChooserFilters.writeableImageFileFilter,
            FileChooserFilters.htmlFileFilter,
            FileChooserFilters.textFileFilter,
            FileChooserFilters.drawingFileFilter
    };

    /**
     * Method to obtain the filters of the given filter type.
     */
    public static FileFilter[] getFileFilter(int filterType) {
        // Returns the stored array itself. The caller sees the filters in declaration order; for
        // example, IMAGE_FILTER (2) gives five filters with the combined one first. A filterType
        // outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        return fileFilters[filterType];
    }
}
