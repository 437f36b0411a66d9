/*
 * A MarkerClient for the items of the point server that shows them under the legend "Interactive
 * Points" in the MODIFY edit mode. It answers no command, toggle or choice event, since each
 * handler returns false, and it gives no descriptive text for a point.
 */
package fsl.tools.point;

import fsl.tools.MarkerClient;
import fsl.tools.MarkerClientUser;
import fsl.tools.PersistentGlyphList;
import fsl.tools.scribble.ScribbleCoordConverter;
import fsl.util.DisplayProperties;

import java.awt.Point;

import javax.swing.JPanel;

/**
 * A container for movable points that tracks their drawing location. The
 * points can be moved, but not added or deleted.
 */
public class PointClient extends MarkerClient {

    public PointClient(PersistentGlyphList pGList, MarkerClientUser msu, JPanel drawArea, DisplayProperties dpIn,
                       String localizationName) throws Exception {

        // The point server's type name selects which server's items this client receives.
        super(PointServer.TYPE_NAME, pGList, msu, drawArea, dpIn, localizationName);
    }

    public String getDescriptiveTextFor(Point point, int type, ScribbleCoordConverter cc) {

        return null;
    }

    public boolean handleCommandEvent(String commandName, Object source) {

        return false;
    }

    public boolean handleToggleEvent(String toggleName, boolean value,
                                     Object source) {

        return false;
    }

    public boolean handleChoiceEvent(String choiceName, String value,
                                     Object source) {

        return false;
    }

    protected String getLegend() {

        return "Interactive Points";
    }

    protected String getMarkerType() {

        return PointServer.TYPE_NAME;
    }

    protected int getEditMode() {

        return MODIFY;
    }
}
