package fsl.gui;

import fsl.util.Logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * TextDisplayPane extends JPanel such that it appropriately renders text with
 * instances of class StyleConstants. In addition, it can scroll along with a
 * window, and wrap text along word boundaries. It thus acts something like a
 * full-featured single-line JLabel that takes up more vertical space when it is
 * wider.
 */
public class TextDisplayPane extends JPanel implements Scrollable {

  /**
   * This is just a small class used for storing fonts, font indentations for
   * wrapped text, and font styles. It will be used as a key in a HashMap, so it
   * defines hashCode() and equals(Object).
   */
  public static class Style {
    /**
     * The font must not be null, because equals and hashCode both call methods on it.
     */
    private Font font;
    private int indent;

    /**
     * Constructor that initializes indentation for wrapped lines.
     */
    public Style(Font font, int indent) {
      this.font = font;
      this.indent = indent;
    }

    @Override
    public boolean equals(Object other) {
      return
          other instanceof Style && font.equals(((Style) other).font) &&
              indent == ((Style) other).indent;
    }

    @Override
    public int hashCode() {
      // The sum is taken as a long so that it cannot overflow an int. For example, a font hash of
      // 2147483647 with indent 1 gives 2147483648 % 2147483647 = 1. Equal styles always produce
      // equal hashes.
      return (int) (((long) font.hashCode() + indent) % Integer.MAX_VALUE);
    }

    /**
     * Returns the font associated with this StyleConstants.
     */
    public Font getFont() {
      return font;
    }

    /**
     * Returns the number of all-spaces for a line of text of this style.
     */
    public int getIndent() {
      return indent;
    }
  }

  /**
   * Just a useful little struct.
   */
  private class TextStyleColorAndHeight {
    public String text;
    public Style style;
    public Color color;

    /**
     * The full height within this pane. This will take the wrapped text into
     * account.
     */
    public int height;

    public TextStyleColorAndHeight(String t, Style s, Color c, int h) {
      text = t;
      style = s;
      color = c;
      height = h;
    }
  }

  private int lastWidth = 0, totalHeight = 0, scrollUnit = 0;
  private LinkedList<TextStyleColorAndHeight> textBits =
      new LinkedList<TextStyleColorAndHeight>();
  private HashMap<Style, Integer> lineHeights =
      new HashMap<Style, Integer>();

  /**
   * Default constructor.
   */
  public TextDisplayPane() {
    // The panel is created without double buffering.
    super(false);
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        try {
          // Wrapped heights depend only on width. A resize that changes only the height skips the
          // recalculation and just scrolls.
          if (getSize().width != lastWidth) {
            lastWidth = getSize().width;
            Logger.logVerbose("Changing display width to " + lastWidth + ".");
            recalculateTextHeights();
            Logger.logVerbose("Done recalculating heights.");
          }

          // Scroll down.
          scrollRectToVisible(new Rectangle(0, totalHeight - 2, 1, 1));
          repaint();
        } catch (Exception f) {
          Logger.logBug("Bug during component resize.", f);
        }
      }
    });
  }

  /**
   * Registers the given style with this TextDisplayPane so we know the height
   * of a line of text of that style. We should do this for all styles that we
   * intend to display with this window, or adding text of an unregistered
   * style will fail.
   */
  public void registerStyle(Style style) {
    // getGraphics returns null until the component is displayable, so styles can be registered
    // only after the pane is shown.
    Graphics2D g2 = (Graphics2D) getGraphics();
    g2.setFont(style.getFont());
    FontMetrics metrics = g2.getFontMetrics();
    lineHeights.put(style, metrics.getHeight());

    // The first registered line height becomes the scroll unit.
    if (scrollUnit == 0) scrollUnit = metrics.getHeight();
    g2.dispose();
  }

  /**
   * Adds a given String of text at the beginning or end of the TextDisplayPane,
   * using the specified style, constants, and color, and rebuilds the panel.
   */
  public void add(String text, Style style, Color color, boolean toFront) {
    if (text == null) return;

    Graphics2D g2 = (Graphics2D) getGraphics();
    // The height is measured at the current lastWidth. A later width change triggers
    // recalculateTextHeights, which measures it again.
    int height = getTextHeight(text, style, g2, g2.getFontRenderContext());
    g2.dispose();

    if (toFront) textBits.addFirst(new
        TextStyleColorAndHeight(text, style, color, height));
    else textBits.addLast(new
        TextStyleColorAndHeight(text, style, color, height));

    totalHeight += height;
    int y = totalHeight;

    // The preferred height is at least the viewport height. Short content then starts at the top
    // with blank space below, instead of being stretched.
    if (getParent() != null && getParent().getHeight() > y) y = getParent()
        .getHeight();
    setTextRequiredSize(getSize().width, y);

    // Scrolling to a 1x1 rectangle just above totalHeight keeps the newest bottom text in view.
    scrollRectToVisible(new Rectangle(0, totalHeight - 2, 1, 1));
    repaint();
  }

  /**
   * Adds a String of text at the beginning or end of the TextDisplayPane, using
   * the specified style, constants, and color, and rebuilds the panel.
   * 
   * @param toFront
   *          Add all of the text bits to the beginning of textBits, so they
   *          will be displayed on top?
   */
  public void add(String[] texts, Style[] styles, Color[] colors,
      boolean toFront) {
    Graphics2D g2 = (Graphics2D) getGraphics();

    // styles and colors are read at the same indices as texts, so they must be at least as long.
    int i, SIZE = texts.length;
    FontRenderContext frc = g2.getFontRenderContext();

    if (toFront) {
      // Walking backwards while calling addFirst keeps the array order. For example, {"a","b"}
      // ends up as a above b, both above the older bits.
      for (i = SIZE - 1; i >= 0; i--) {
        // Null entries are skipped, along with their style and color.
        if (texts[i] != null) {
          int height = getTextHeight(texts[i], styles[i], g2, frc);
          textBits.addFirst(new
              TextStyleColorAndHeight(texts[i], styles[i], colors[i], height));
          totalHeight += height;
        }
      }
    } else {
      for (i = 0; i < SIZE; i++) {
        if (texts[i] != null) {
          int height = getTextHeight(texts[i], styles[i], g2, frc);
          textBits.addLast(new
              TextStyleColorAndHeight(texts[i], styles[i], colors[i], height));
          totalHeight += height;
        }
      }
    }
    g2.dispose();

    int y = totalHeight;
    if (getParent() != null && getParent().getHeight() > y) y = getParent()
        .getHeight();
    setTextRequiredSize(getSize().width, y);

    scrollRectToVisible(new Rectangle(0, totalHeight - 2, 1, 1));
    repaint();
  }

  /**
   * Clears all of the text from this window.
   */
  public void clear() {
    textBits.clear();
    totalHeight = 0;

    int y = totalHeight;
    if (getParent() != null && getParent().getHeight() > y) y = getParent()
        .getHeight();
    setTextRequiredSize(getSize().width, y);

    repaint();
  }

  /**
   * Writes the contents of this text panel to the given file. The file will be
   * overwritten if it already exists.
   * 
   * @return Whether this succeeded.
   */
  public boolean writeToFile(File file) {
    try {
      // Each bit is written as one unwrapped line, without style or color. FileWriter uses the
      // platform default charset.
      BufferedWriter out = new BufferedWriter(new FileWriter(file));
      ListIterator<TextStyleColorAndHeight> iter = textBits.listIterator(0);

      // Display each text bit.
      while (iter.hasNext()) {
        out.write(iter.next().text);
        out.newLine();
      }

      out.close();
      return true;
    } catch (Exception e) {
      Logger.logProblem("Could not save text contents to file \"" + file + "\": " + e);
      return false;
    }
  }

  /**
   * Traverses all of the text bits (most likely only a small subset of the total
   * text), drawing them on the panel.
   */
  @Override
  public void paintComponent(Graphics g) {
    int y = 0;
    Rectangle clip = g.getClipBounds();

    g.clearRect(clip.x, clip.y, clip.width, clip.height);
    Graphics2D g2 = (Graphics2D) g;

    ListIterator<TextStyleColorAndHeight> iter = textBits.listIterator(0);
    FontRenderContext frc = g2.getFontRenderContext();
    TextStyleColorAndHeight curr = null;
    int baseline;

    // Display each text bit.
    while (iter.hasNext()) {
      curr = iter.next();

      /*
       * If this bit is above the largest clip.y, we're done. If this top is
       * below the smallest clip.y, this isn't necessary. If there is white left
       * on the bottom, we can still be missing a previous bit. So always
       * display at least the first one.
       */
      if (y + curr.height >= clip.y && curr.text.length() > 0) {
        // The first bit that starts below the clip ends the painting, because bits are stacked top
        // to bottom in list order.
        if (y > clip.y + clip.height) return;

        AttributedCharacterIterator charIterator =
            (new AttributedString(curr.text, curr.style.getFont().
                getAttributes())).getIterator();

        /*
         * Turn the wrapped text into a series of TextLayouts.
         */
        LineBreakMeasurer measurer = new LineBreakMeasurer(charIterator, frc);
        TextLayout layout;
        // This is the same width formula getTextHeight uses, so the drawn line count matches the
        // stored height. It leaves 3 px on each side, with the left one after the indent. For
        // example, width 400 with indent 20 gives 374.
        float wrappingWidth = lastWidth - (curr.style.getIndent() + 6);
        // What if the indentation is larger than wrappingWidth?
        // A problem, since the caret will remain at the
        // beginning of a wrapping line.
        int numWrappedLines = 0;
        // An unregistered style is not in the map, and unboxing the null result throws here.
        int lineHeight = lineHeights.get(curr.style);

        g.setColor(curr.color);
        baseline = g.getFontMetrics(curr.style.getFont()).getAscent();

        // Draw each line.
        while (measurer.getPosition() < curr.text.length()) {
          layout = measurer.nextLayout(wrappingWidth);
          // Line n is drawn at its top, n * lineHeight, plus the font ascent, because
          // TextLayout.draw takes a baseline.
          layout.draw(g2, 3 + curr.style.getIndent(), y +
              numWrappedLines * lineHeight + baseline);
          numWrappedLines++;
        }
      }
      y += curr.height;
    }
  }

  /**
   * Returns the preferred scrollable viewport size.
   */
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  /**
   * Returns the unit increment size for scrolling based on the height of a line
   * of text.
   */
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
      int direction) {
    // Vertical scrolling moves by one line of the first registered style. Horizontal scrolling
    // moves 1 px.
    return (orientation == SwingConstants.VERTICAL) ? scrollUnit : 1;
  }

  /**
   * Returns the visible height of the scroll pane.
   */
  public int getScrollableBlockIncrement(Rectangle visibleRect,
      int orientation, int direction) {
    return (orientation == SwingConstants.VERTICAL) ? visibleRect.height
        : visibleRect.width;
  }

  /**
   * Returns true if the viewport should always force the width of this
   * component to match the width of the viewport.
   */
  public boolean getScrollableTracksViewportWidth() {
    return true;
  }

  /**
   * Returns true if the viewport should always force the height of this
   * component to match the height of the viewport. This exists to govern the
   * behavior when we have too few bits to fill the pane, and thus uses the
   * extra height of the viewport rather than the smaller preferred size set by
   * this panel. If this method returned true, we wouldn't top down like we
   * should.
   */
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  /**
   * Returns the total height of the given string, when wrapped appropriately,
   * when drawn with the given graphics context.
   */
  private int getTextHeight(String text, Style style, Graphics2D g2,
      FontRenderContext frc) {

    // An empty string takes up one blank line.
    if (text.length() == 0) {
      g2.dispose();
      return lineHeights.get(style);
    }

    // Create the respective class for generating line breaks.
    AttributedCharacterIterator charIterator =
        (new AttributedString(text, style.getFont().getAttributes())).
            getIterator();

    /*
     * Figure out how many lines we'll need.
     */
    LineBreakMeasurer measurer = new LineBreakMeasurer(charIterator, frc);
    float wrappingWidth = lastWidth - (style.getIndent() + 6); // What if the
                                                               // indentation
                                                               // is larger
    // than wrappingWidth? A problem, since the caret will remain at the
    // beginning of a wrapping line.
    int numWrappedLines = 0;

    // Calculate the number of lines.
    while (measurer.getPosition() < text.length()) {
      measurer.setPosition(measurer.nextOffset(wrappingWidth));
      numWrappedLines++;
    }

    // For example, a 16 px line height with 3 wrapped lines gives 48.
    int height = lineHeights.get(style) * numWrappedLines;
    g2.dispose();
    return height;
  }

  /**
   * Sets the preferred size for this panel to cover all of the text, changes
   * the scrolling information in JScrollPane, and revalidates the scroll pane.
   * The vertical change is so that the scroll bar and track line up to reflect
   * the most recent changes in the text panel.
   */
  private void setTextRequiredSize(int width, int height) {
    setPreferredSize(new Dimension(width, height));
    // revalidate makes the enclosing scroll pane pick up the new preferred size.
    revalidate();
  }

  /**
   * Recalculates the bounds of all the text bits. This should be called when
   * the graphics have changed, like when the window resizes.
   */
  private void recalculateTextHeights() {
    Graphics2D g2 = (Graphics2D) getGraphics();
    FontRenderContext frc = g2.getFontRenderContext();
    ListIterator<TextStyleColorAndHeight> iter = textBits.listIterator(0);

    TextStyleColorAndHeight curr = null;

    // totalHeight is rebuilt as the sum of every bit's new height.
    totalHeight = 0;

    while (iter.hasNext()) {
      curr = iter.next();
      curr.height = getTextHeight(curr.text, curr.style, g2, frc);
      totalHeight += curr.height;
    }
    g2.dispose();

    int y = totalHeight;
    if (getParent() != null && getParent().getHeight() > y) y = getParent()
        .getHeight();
    setTextRequiredSize(getSize().width, y);
  }
}
