/*
 * Builds ten baselines and ten movable points with IDs A through J, each tied to its own file
 * under the state directory rooted at the fxc.home system property (default ../..), then hands
 * each group to a PersistentGlyphList bound to a default state file.
 */
package fsl.support;

import fsl.tools.PersistentGlyphList;
import fsl.tools.baseline.Baseline;
import fsl.tools.point.MovablePoint;
import fsl.util.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Simple tool creating some default baseline and movable point state files.
 */

public class CreateDefaultMarkerStateFiles {

    public static void main(String[] args) {

        // Initialize the logger.
        Logger.initialize("createDefaultMarkerStateFiles", System.getProperty(
                "fxc.home", "../..")
                + "/fsl/data/logs");

        // Create a default list of movable point and baseline state files.
        String[] ids = new String[] { "A", "B", "C", "D", "E", "F", "G", "H",
                "I", "J" };
        // The trailing slash is needed because file names are appended directly to this path.
        String stateDir = System.getProperty("fxc.home", "../..")
                + "/fsl/data/state/";

        ArrayList l1 = new ArrayList();
        ArrayList l2 = new ArrayList();
        // Each ID yields one Baseline and one MovablePoint at the same list index; for example,
        // "C" gives baseline_C.xsect and movablePointC.txt, the latter without an underscore.
        for (int i = 0; i < ids.length; i++) {
            String newFile = stateDir + "baseline_" + ids[i] + ".xsect";
            l1.add(new Baseline(newFile, ids[i]));
            newFile = stateDir + "movablePoint" + ids[i] + ".txt";
            l2.add(new MovablePoint(newFile, ids[i]));
        }
        PersistentGlyphList pgl1 = PersistentGlyphList.create(new File(System
                .getProperty("fxc.home", "../..")
                + "/fsl/data/state/baselineDefault.state"));
        pgl1.set(l1);
        PersistentGlyphList pgl2 = PersistentGlyphList.create(new File(System
                .getProperty("fxc.home", "../..")
                + "/fsl/data/state/pointDefault.state"));
        pgl2.set(l2);
    }
}
