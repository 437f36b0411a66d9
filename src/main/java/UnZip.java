/*
 * Extracts every entry of the zip archive named by the first argument into the directory named by
 * the second, or relative to the working directory when none is given. Before any directory or
 * file is created, checkInside compares canonical paths and throws if an entry would land outside
 * the base directory. File contents are copied in 2048-byte chunks. Any exception ends extraction
 * with a stack trace.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZip {
    static final int BUFFER = 2048;

    private static void checkInside(File baseDir, File target)
            throws IOException {
        // Canonical paths resolve ".." and symbolic links, so an entry such as "../x" yields a
        // path outside base.
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        // The trailing separator prevents a base of "/out" from accepting "/outside/x", while
        // equality still admits the base itself.
        String prefix = base.endsWith(File.separator) ? base : base
                + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside the target directory: "
                    + target);
        }
    }

    public static void main(String argv[]) {
        try {
            BufferedOutputStream dest = null;
            FileInputStream fis = new FileInputStream(argv[0]);
            ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream(fis));
            ZipEntry entry;

            File baseDir = null;
            try {
                // Without a second argument, argv[1] throws and the base becomes new File(""),
                // whose canonical path is the working directory.
                baseDir = new File(argv[1], "");
            } catch (Exception e) {
                baseDir = new File("");
            }

            while ((entry = zis.getNextEntry()) != null) {
                System.out.println("Extracting: " + entry);
                int count;
                byte data[] = new byte[BUFFER];
                if (entry.isDirectory()) {
                    // Fall back to the current directory when no target is given
                    File thisDir = null;
                    try {
                        thisDir = new File(argv[1], entry.getName());

                    } catch (Exception e) {
                        thisDir = new File(entry.getName());
                    }
                    checkInside(baseDir, thisDir);
                    thisDir.mkdirs();
                    continue;
                }

                File thisFile = null;
                try {
                    thisFile = new File(argv[1], entry.getName());
                } catch (Exception e) {
                    thisFile = new File(entry.getName());
                }
                checkInside(baseDir, thisFile);
                // Parents are created here because an archive may list a file without a separate
                // entry for its directory.
                File parentDir = thisFile.getParentFile();
                if (parentDir != null) {
                    parentDir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(thisFile);

                dest = new BufferedOutputStream(fos, BUFFER);

                // read returns -1 at the end of the current entry, not the archive; getNextEntry
                // then advances.
                while ((count = zis.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
            }
            zis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
