/*
 * Supplies the scribble editor's environment values: data and icon directories built from the
 * "fxc.home" system property (default "../.."), installed font family names captured when the
 * class loads, the system text-highlight colors, a timer trigger provider given at construction,
 * and logging that forwards to Logger. The two area-of-responsibility lookups share a pair of maps
 * built lazily on the first lookup. That build uses the "fxc.localization" property, the WFO
 * domain for that localization and the drawing color list, pairing the i-th domain entry with the
 * i-th color.
 */
package fsl.tools.scribble;

import fsl.tools.glyph.ApplicationEnvironment;
import fsl.tools.glyph.TimerRefreshableGlyph;
import fsl.util.DrawingColorInfo;
import fsl.util.Logger;
import fsl.util.WFODomainInfo;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 *
 * Provides platform-independent
 * access to application environment constants and methods,
 * such as icon path. This particular environment is for use when
 * running the ScribbleEditor (or a collaboration with
 * a ScribbleEditor).
 */
public class ScribbleEnvironment extends ApplicationEnvironment {

    /**
     * Set once by the static block below and left null if building the path throws; with fxc.home
     * unset it becomes "../../fsl/data".
     */
    private static final String DATA_ROOT_PATH;
    private static final String ICONS_PATH;
    /**
     * A snapshot taken at class load, so doesFontFamilyExist does not see fonts installed after
     * that.
     */
    private static final HashSet<String> FONT_NAMES;

    static {
        String dataRootPath = null;
        try {
            dataRootPath = System.getProperty("fxc.home", "../..") + "/fsl/data";
        }
        catch (Exception e) {
            System.err.println("Data root path could not be found: " + e);
        }
        DATA_ROOT_PATH = dataRootPath;
    }

    static {
        String iconsPath = null;
        try {
            // With fxc.home unset this yields "../../fsl/data/config/buttons"; a failure leaves
            // ICONS_PATH null.
            iconsPath = System.getProperty("fxc.home", "../..") + "/fsl/data/config/buttons";
        }
        catch (Exception e) {
            System.err.println("Icons path could not be found: " + e);
        }
        ICONS_PATH = iconsPath;
    }

    static {
        HashSet<String> fontNames = new HashSet<>();
        String [] availableFontFamilyNames =
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String fontName : availableFontFamilyNames)
            fontNames.add(fontName);
        FONT_NAMES = fontNames;
    }

    private TimerRefreshableGlyph.TriggerProvider provider;
    /**
     * Both maps stay null until the first lookup and are then created together, so a non-null
     * first map means the second is non-null too.
     */
    private HashMap<Color, String> areaOfResponsibilityWFOsFromColors = null;
    private HashMap<String, Color> areaOfResponsibilityColorsFromWFOs = null;

    public ScribbleEnvironment(TimerRefreshableGlyph.TriggerProvider provider) {
        this.provider = provider;
    }

    public String getDataRootPath() { return DATA_ROOT_PATH; }
    public String getIconsPath() { return ICONS_PATH; }
    public Color getSelectedBackgroundColor() { return SystemColor.textHighlight; }
    public Color getSelectedForegroundColor() { return SystemColor.textHighlightText; }
    public TimerRefreshableGlyph.TriggerProvider getTimerTriggerProvider() { return provider; }

    public String getAreaOfResponsibilityIdentifierForColor(Color color) {
        // Builds the maps on the first call of either lookup; the result is null when no
        // identifier was paired with this color.
        initializeAreaOfResponsiblityData();
        return (areaOfResponsibilityWFOsFromColors != null) ?
                    areaOfResponsibilityWFOsFromColors.get(color) : null;
    }
    public Color getAreaOfResponsibilityColorForIdentifier(String areaOfResponsibilityIdentifier) {
        initializeAreaOfResponsiblityData();
        return (areaOfResponsibilityColorsFromWFOs != null) ?
                    areaOfResponsibilityColorsFromWFOs.get(areaOfResponsibilityIdentifier) : null;
    }

    public boolean doesFontFamilyExist(String fontFamilyName) {
        return FONT_NAMES.contains(fontFamilyName);
    }

    public void logBug(String message, Exception exception) { Logger.logBug(message, exception); }
    public void logDebug(String message) { Logger.logDebug(message); }
    public void logProblem(String problem) { Logger.logProblem(problem); }
    public void logVerbose(String message) { Logger.logVerbose(message); }
    public void logEvent(String event) { Logger.logEvent(event); }

    /**
     * The body runs only while the color-to-identifier map is null. Both maps are assigned before
     * any early return, so a failed load (no localization, no domain, too few colors) leaves empty
     * maps and is not retried. Every later lookup then returns null, and the warning is logged
     * only once.
     */
    private void initializeAreaOfResponsiblityData() {
        if (areaOfResponsibilityWFOsFromColors == null) {
            areaOfResponsibilityWFOsFromColors = new HashMap<Color, String>();
            areaOfResponsibilityColorsFromWFOs = new HashMap<String, Color>();
            String localization = System.getProperty("fxc.localization");
            if (localization == null) {
                Logger.logProblem("Warning: No localization found, thus no area of responsibility information will be loaded.");
                return;
            }
            ArrayList<String> domain = WFODomainInfo.getWFODomainInfo().getDomainFor(localization);
            if (domain != null) {
                DrawingColorInfo drawingColorInfo = DrawingColorInfo.getDrawingColorInfo();
                // Needs at least one color per domain entry; for example, 5 WFOs and 4 colors
                // loads nothing at all rather than a partial mapping.
                if (drawingColorInfo.getColorCount() >= domain.size()) {
                    for (int i = 0; i < domain.size(); i++) {
                        String wfo = domain.get(i);
                        Color color = drawingColorInfo.getColor(i);
                        // If two entries share a color or an identifier repeats, the later put
                        // overwrites the earlier one in that map, so the two maps can differ from
                        // exact inverses.
                        areaOfResponsibilityWFOsFromColors.put(color, wfo);
                        areaOfResponsibilityColorsFromWFOs.put(wfo, color);
                    }
                }
                else
                    Logger.logProblem("Not enough colors were found for all the WFOs in the domain, so no area of responsibility information will be loaded.");
            }
            else
                Logger.logProblem("No domain was found to contain the WFO associated with the localization \"" + localization + "\", so no area of responsibility information will be loaded.");
        }
    }
}
