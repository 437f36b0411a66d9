/*
 * Builds and paints a tooltip-style box of text on the Display near a pointer position. The
 * methods activate, move and update store the position, frame index and view mode, then call
 * refresh. refresh rebuilds the text lines: coordinates in plan view, then either the active
 * tool's text or text from each layer. It measures the lines with the tooltip font and sets the
 * box rectangle and per-line offsets. paint only draws what the last refresh left in these shared
 * fields, and area also serves as the repaint region.
 */
package fsl.main;

import fsl.depict.Depictable;
import fsl.tools.scribble.ScribbleCoordConverter;
import fsl.util.DisplayCoordConverter;
import fsl.util.LatLong;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import javax.swing.UIManager;

  public class DisplayInfoWindowlet {

  private Display display;
  private LayerManager layerManager;
  private DepictableCache cache;
  private DisplayCoordConverter converter;
  private boolean active = false;
  private boolean planView = false;
  private Rectangle area = new Rectangle();
  /**
   * Parallel per-line arrays: line i's text is in stringBuffer[i] and its pixel position relative
   * to the box is in offset[i]. The entry after the last line is set to null to mark the end.
   * Dimension objects are created on first use and reused afterwards.
   */
  private Dimension[] offset = new Dimension[256];
  private String[] stringBuffer = new String[256];
  /**
   * Last pointer position. refresh clamps it into the display bounds.
   */
  private Point point = new Point();
  private int frameIndex;

  public DisplayInfoWindowlet(Display display,
                              DisplayCoordConverter converter,
                              LayerManager layerManager,
                              DepictableCache cache) {
    this.display = display;
    this.converter = converter;
    this.layerManager = layerManager;
    this.cache = cache;
  }

  public boolean isActive() {
    return active;
  }

  public void activate(int x,
                       int y,
                       int frameIndex,
                       boolean planView,
                       boolean immediate) {
    point.x = x;
    point.y = y;
    this.frameIndex = frameIndex;
    this.planView = planView;
    active = true;
    // The refresh has to run first so that area covers the new box before it is repainted.
    refresh();
    if (immediate) {
      display.paintImmediately(area);
    }
  }

  public void deactivate(boolean immediate) {
    active = false;
    // The area is widened by 10 pixels on each side so the repaint also clears the box's border.
    // The next refresh resets x, y, width and height, so the growth does not build up.
    area.grow(10, 10);
    if (immediate) {
      display.paintImmediately(area);
    }
  }

  public void move(int x,
                   int y,
                   int frameIndex,
                   boolean planView,
                   boolean immediate) {
    point.x = x;
    point.y = y;
    this.frameIndex = frameIndex;
    this.planView = planView;
    // The old box is copied before refresh overwrites area. The union then repaints both the old
    // box, which erases it, and the new one.
    Rectangle oldArea = new Rectangle(area);
    refresh();
    Rectangle paintArea = oldArea.union(area);
    paintArea.grow(10, 10);
    if (immediate) {
      display.paintImmediately(paintArea);
    }
  }

  /**
   * Nothing is repainted here; the caller must arrange painting.
   */
  public void update(int frameIndex,
                     boolean planView) {
    this.frameIndex = frameIndex;
    this.planView = planView;
    refresh();
  }

  public void paint(Graphics g) {
    // Nothing is drawn until a refresh has produced at least one line.
    if (stringBuffer[0] != null) {
      g.setFont(UIManager.getFont("ToolTip.font"));
      g.setColor(UIManager.getColor("ToolTip.background"));
      g.fillRoundRect(area.x, area.y, area.width, area.height, 6, 6);
      g.setColor(UIManager.getColor("ToolTip.foreground"));
      g.drawRoundRect(area.x, area.y, area.width, area.height, 6, 6);
      for (int i = 0; i < 256 && stringBuffer[i] != null; i++) {
	  g.drawString(stringBuffer[i],
		       area.x + offset[i].width,
		       area.y + offset[i].height);
      }
    }
  }

  private void refresh() {
    int n = 0;
    int max = 0;
    Depictable productForFrame;
    String descText;
    // Pointer clamping: x = -5 becomes 0, and x equal to the display width becomes width-1.
    if (point.x < 0) {
      point.x = 0;
    } else if (point.x >= display.getWidth()) {
      point.x = display.getWidth()-1;
    }
    if (point.y < 0) {
      point.y = 0;
    } else if (point.y >= display.getHeight()) {
      point.y = display.getHeight() -1;
    }
    if (planView) {
      LatLong latLonPt = converter.convert(point);
      // Longitude is shifted by a single 360 step into range, so for example -190 becomes 170.
      if (latLonPt.lon < -180.0f) {
        latLonPt.lon += 360.0f;
      }
      if (latLonPt.lon > 180.0f) {
        latLonPt.lon -= 360.0f;
      }
      // Truncate to two decimal places
      String latStr = Float.toString(latLonPt.lat);
      // Cuts the text at two digits after the point without rounding, so "12.3456" becomes
      // "12.34". "5.0" stays whole because index+3 exceeds its length.
      int index = latStr.indexOf(".");
      if (index != -1) {
        latStr = latStr.substring(0, (index+3) > latStr.length() ?
                                  latStr.length() : (index+3));
      }
      String lonStr = Float.toString(latLonPt.lon);
      index = lonStr.indexOf(".");
      if (index != -1) {
        lonStr = lonStr.substring(0, (index+3) > lonStr.length() ?
                                  lonStr.length() : (index+3));
      }
      stringBuffer[n] = "(" + latStr + ", " + lonStr + ")";
      max = stringBuffer[n++].length();
    }
    ScribbleCoordConverter scribbleCoordConverter =
        new ScribbleCoordConverter(converter);
    // When the active tool supplies text, it is the only text after the coordinates, and no layer
    // is consulted.
    descText = display.getDisplayManager().
               getDescriptiveTextForActiveToolAt(point,
                                                 frameIndex,
                                                 scribbleCoordConverter);
    if (descText != null) {
      if (descText.length() > max) {
        max = descText.length();
      }
      stringBuffer[n++] = descText;
    } else {
      // Layers are visited in the order underlays, maps, overlays, which fixes the order of the
      // lines. Frames without a cached product are skipped.
      for (int i=0; i<layerManager.numUnderlays(); i++) {
        productForFrame = cache.getProductForFrame(
            layerManager.underlayKey(i), frameIndex);
        if (productForFrame != null) {
          descText = productForFrame.getDescriptiveTextFor(point, converter);
          if (descText != null) {
            if (descText.length() > max) {
              max = descText.length();
            }
            stringBuffer[n++] = descText;
          }
        }
      }
      for (int i=0; i<layerManager.numMaps(); i++) {
        productForFrame = cache.getMapForFrame(
            layerManager.mapKey(i), frameIndex);
        if (productForFrame != null) {
          descText = productForFrame.getDescriptiveTextFor(point, converter);
          if (descText != null) {
            // Only map text is split into one line per newline-separated token.
            if (descText.indexOf("\n") > 0) {
              StringTokenizer tk = new StringTokenizer(descText, "\n");
              while (tk.hasMoreTokens()) {
                String str = tk.nextToken();
                if (str.length() > max) {
                  max = str.length();
                }
                stringBuffer[n++] = str;
              }
            } else {
              if (descText.length() > max) {
                max = descText.length();
              }
              stringBuffer[n++] = descText;
            }
          }
        }
      }
      for (int i=0; i<layerManager.numOverlays(); i++) {
        productForFrame = cache.getProductForFrame(
            layerManager.overlayKey(i), frameIndex);
        if (productForFrame != null) {
          descText = productForFrame.getDescriptiveTextFor(point, converter);
          if (descText != null) {
            if (descText.length() > max) {
              max = descText.length();
            }
            stringBuffer[n++] = descText;
          }
        }
      }
    }
    // Marks the end of the lines for paint, overwriting any leftover entry from an earlier, longer
    // refresh.
    stringBuffer[n] = null;
    int width = max >= 15 ? max : 12;
    FontMetrics fontMetrics;
    fontMetrics = display.getFontMetrics(UIManager.getFont("ToolTip.font"));
    int h = fontMetrics.getHeight();
    // The box width is the widest line in pixels plus 20, and its height is one font height per
    // line plus 10. For example, a widest line of 100 px and 3 lines with h = 15 give a 120 x 55
    // box.
    area.width = 0;
    for (int i=0; i<n; i++) {
      if (offset[i] == null) {
        offset[i] = new Dimension();
      }
      offset[i].width = fontMetrics.stringWidth(stringBuffer[i]);
      if (offset[i].width > area.width) {
        area.width = offset[i].width;
      }
    }
    area.width = area.width + 20;
    area.height = h*n + 10;
    // First line is centred, the rest are left-aligned
    for (int i=0; i<n; i++) {
      if (i == 0) {
        offset[i].width = (area.width - offset[i].width)/2;
      } else {
        offset[i].width = 5;
      }
      offset[i].height = fontMetrics.getAscent() + 5 + i*h;
    }

    // The box starts at the pointer but is shifted left to end at the right edge. For example,
    // with a display width of 800, x = 750 and a box width of 120, area.x becomes 680.
    if (point.x + area.width >= display.getWidth()) {
      area.x = display.getWidth() - area.width;
    } else if (point.x < 0) {
      area.x = 0;
    } else {
      area.x = point.x;
    }
    // The box goes 20 px below the pointer unless it would reach the bottom edge. For example,
    // with a height of 600, y = 560 and a box height of 55, the box is pinned at y = 545.
    if (point.y + area.height + 20 >= display.getHeight()) {
      area.y = display.getHeight() - area.height;
    } else if (point.y + 20 < 0) {
      area.y = 0;
    } else {
      area.y = point.y + 20;
    }
  }

}
