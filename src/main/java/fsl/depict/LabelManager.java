package fsl.depict;

import fsl.gui.GraphicsUtilities;
import fsl.util.SystemProperties;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Class that manages a list of labels to paint onto a graphics context.
 */
public class LabelManager
{

    /**
     * Horizontally-left alignment of text.
     */
    static final int HORIZONTAL_LEFT = 0;


    /**
     * Horizontally-middle alignment of text.
     */
    static final int HORIZONTAL_MIDDLE = 1;


    /**
     * Horizontally-right alignment of text.
     */
    static final int HORIZONTAL_RIGHT = 2;


    /**
     * Vertically-top alignment of text.
     */
    static final int VERTICAL_TOP = 0;


    /**
     * Vertically-middle alignment of text.
     */
    static final int VERTICAL_MIDDLE = 1;


    /**
     * Vertically-bottom alignment of text.
     */
    static final int VERTICAL_BOTTOM = 2;


    /**
     * The depictable owning this label renderer.
     */
    private final Depictable depictable;


    /**
     * The magnification of the depictable owning this label renderer.
     */
    private double magnification;


    /**
     * The zoom ratio of the depictable owning this label renderer, as of the
     * last time it was checked.
     */
    private float zoom;
    

    /**
     * The labels to be painted.
     */
    private ArrayList<Label> labels;


    /**
     * A cache of previously-seen labels.
     */
    private HashMap<String, Label> labelCache;


    /**
     * A cache of previously-seen fonts.
     */
    private HashMap<String, Font> fontCache;


    /**
     * The default angle of rotation for the text.
     */
    private Double defaultAngle;


    /**
     * The default font.
     */
    private Font defaultFont;


    /**
     * The default text color.
     */
    private Color defaultColor;


    /**
     * The default horizontal alignment.
     */
    private int defaultHorizontalAlignment;


    /**
     * The default vertical alignment.
     */
    private int defaultVerticalAlignment;


    /**
     * The default anti-aliasing hint.
     */
    private Object defaultAntiAliasing;


    /**
     * Whether the default font size is to be adjusted with the zoom factor (
     * <code>true</code>) or left the same (<code>false</code>).
     */
    private boolean defaultResizableFont;


    /**
     * Whether the default is to cache previously-seen labels (
     * <code>true</code>) or not cache (<code>false</code>).
     */
    private boolean defaultLabelCaching;


    /**
     * The angle of rotation for the text.
     */
    private Double angle;


    /**
     * The font.
     */
    private Font font;


    /**
     * The text color.
     */
    private Color color;


    /**
     * The horizontal alignment.
     */
    private int horizontalAlignment;


    /**
     * The vertical alignment.
     */
    private int verticalAlignment;


    /**
     * The anti-aliasing hint.
     */
    private Object antiAliasing;


    /**
     * Whether the font size is to be adjusted with the zoom factor (
     * <code>true</code>) or left the same (<code>false</code>).
     */
    private boolean resizableFont;


    /**
     * Whether to cache previously-seen labels (<code>true</code>) or not cache
     * (<code>false</code>).
     */
    private boolean labelCaching;



    /**
     * Constructor. The parameters are set to their defaults.
     */
    public LabelManager(Depictable depictable)
    {
        this.depictable = depictable;
        magnification = depictable.magnification;
        zoom = depictable.zoom;
        labels = new ArrayList<Label>();
        labelCache = new HashMap<String, Label>();
        fontCache = new HashMap<String, Font>();
        setDefaults();
    }


    /**
     * Create and add a new label to paint onto the specified graphics context.
     * If label caching is in effect and this exact same label and graphics
     * context have been previously encountered, the previous label's data is
     * reused instead to improve speed.
     * 
     * @param    g         Graphics context on which to paint the text.
     * @param    text      Text to be painted.
     * @param    point     Point of the text's location in the graphics
     *                     context.
     */
    public void newLabel(Graphics g, String text, Point point)
    {
        if (labelCaching)
        {
            // This key must keep the same format as getLabelIdentifier(), because paintLabels()
            // stores labels under that identifier. The font, color, angle and alignment are not
            // part of the key, so they are compared separately below.
            String key =
                System.identityHashCode(g) + "_" + text + "_" + point.x +
                    "_" + point.y;
            Label cached = labelCache.get(key);
            // A null font or color falls back to the context's current one, as the Label
            // constructor does, so that the comparison matches what a new label would take.
            Font f = font != null ? font : g.getFont();
            Color c = color != null ? color : g.getColor();
            // getFont(f) scales with the current zoom, so a zoom change since the label was cached
            // prevents reuse. A reused label keeps the position and bounds it computed when first
            // painted.
            if (cached != null && getFont(f).equals(cached.font) &&
                Objects.equals(c, cached.color) &&
                Objects.equals(angle, cached.angle) &&
                horizontalAlignment == cached.horizontalAlignment &&
                verticalAlignment == cached.verticalAlignment)
            {
                add(cached);
                return;
            }
        }
        // The private constructor does not queue itself, so it is queued here.
        add(new Label(g, text, point));
    }


    /**
     * Set the default rendering parameters: rotation angle, font, font color,
     * horizontal alignment, vertical alignment, anti-aliasing hint, whether the
     * default font size is to be adjusted with the zoom factor, and whether the
     * previously-seen labels are to be cached.
     */
    private void setDefaults()
    {
        defaultAngle = 0.0;

        String defaultFontName =
            System.getProperty("fxc.font.name", "Lucida Typewriter");

        // An unrecognized style name falls back to bold, the same as the default.
        String defaultFontStyleText =
            System.getProperty("fxc.font.style", "BOLD").toUpperCase();
        int defaultFontStyle;
        if(defaultFontStyleText.equals("PLAIN"))
            defaultFontStyle = Font.PLAIN;
        else if(defaultFontStyleText.equals("ITALIC"))
            defaultFontStyle = Font.ITALIC;
        else
            defaultFontStyle = Font.BOLD;
        int defaultFontSize =
            SystemProperties.getPropertyAsInteger("fxc.font.size", 10);
        defaultFont = new Font(defaultFontName, defaultFontStyle,
            defaultFontSize);

        // A value of -1 means no default color, and labels then use the graphics context's current
        // color. Because of this, white must be given as 16777215 (0xFFFFFF) rather than -1.
        int defaultColorRGB =
            SystemProperties.getPropertyAsInteger("fxc.font.color", -1);
        if (defaultColorRGB == -1)
            defaultColor = null;
        else
            defaultColor = new Color(defaultColorRGB);

        defaultHorizontalAlignment = HORIZONTAL_LEFT;
        defaultVerticalAlignment = VERTICAL_BOTTOM;

        // Smoothing is matched without regard to case, but the two flags below are compared
        // exactly. Resizing is on only for "true", and caching is off only for "false".
        if(System.getProperty("fxc.display.smoothing", "false").toLowerCase().
            equals("true"))
        {
            defaultAntiAliasing = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
        }
        else
            defaultAntiAliasing = RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;

        defaultResizableFont =
            System.getProperty("fxc.font.resizable", "false").equals("true");

        defaultLabelCaching =
            !System.getProperty("fxc.font.labelcaching", "true").equals("false");

        // Copies the defaults into the working options so that the first labels use them.
        resetDefaults();
    }


    /**
     * Reset the options to their defaults.
     */
    public void resetDefaults()
    {
        angle = defaultAngle;
        font = defaultFont;
        color = defaultColor;
        horizontalAlignment = defaultHorizontalAlignment;
        verticalAlignment = defaultVerticalAlignment;
        antiAliasing = defaultAntiAliasing;
        resizableFont = defaultResizableFont;
        labelCaching = defaultLabelCaching;
    }


    /**
     * Return the font size to use, the default size or the specified default
     * size scaled according to the current zoom factor and magnification.
     *
     * @param size The default font size.
     * @return The size to use.
     */
    private int getFontSize(int size)
    {
        if (resizableFont)
        {
            // Refreshes the stored zoom and magnification from the depictable on every call while
            // resizing is on.
            zoom = depictable.zoom;
            magnification = depictable.magnification;
            // Size 10 at zoom 3 and magnification 1 gives 10 * 3 / 1.5 = 20. A factor of 1.5 gives
            // 10, and a factor of 1.2 gives 8, because of truncation.
            double factor = zoom * magnification;
            /* Leaves fonts unchanged at actual size. */
            if (factor == 1.0)
                return size;
            else
                return (int)(size * factor / 1.5);
        }
        else
        {
            return size;
        }
    }


    /**
     * Add a label to paint.
     *
     * @param label   The label to add.
     */
    private void add(Label label)
    {
        labels.add(label);
    }


    /**
     * Remove a label to paint.
     *
     * @param label   The label to remove.
     */
    public void remove(Label label)
    {
        labels.remove(label);
    }


    /**
     * Set the angle of rotation of text about the point at which the next
     * labels are to be drawn.
     *
     * @param angle   Angle of rotation for the text.
     */
    public void setAngle(Double angle)
    {
        this.angle = angle;
    }


    /**
     * Set the angle of rotation of text about the point at which the next
     * labels are to be drawn.
     *
     * @param angle   Angle of rotation for the text.
     */
    public void setAngle(int angle)
    {
        this.angle = (double)angle;
    }
    
    
    /**
     * Set whether the font size is to be adjusted with the zoom factor (
     * <code>true</code>) or left the same (<code>false</code>).
     *
     * @param resizableFont Whether to adjust font size.
     */
    public void setResizable(boolean resizableFont)
    {
        this.resizableFont = resizableFont;
    }
    
    
    /**
     * Set the default font.
     * 
     * @param   font   Font to be used.
     */
    public void setFont(Font font)
    {
        String name = font.getFontName().toLowerCase();
        int style = font.getStyle();
        int size = font.getSize();
        // A resizable font is stored at its given size, not a scaled one, so scaling can be
        // applied again later against the current zoom.
        if (resizableFont)
        {
            setFont(name, style, size, false);
        }
        else
        {
            this.font = font;
            String key = getFontKey(font);
            // The first font stored under a key is kept, and later fonts with the same key do not
            // replace it.
            if (!fontCache.containsKey(key))
                fontCache.put(key, font);
        }
    }


    /**
     * Return the resized version of a given font; return the font itself
     * if resizable is false.
     *
     * @param font   Font specifier
     * @return The font to use.
     */
    public Font getFont(Font font)
    {
        if (resizableFont)
        {
            return getFont(font.getFontName().toLowerCase(), font.getStyle(),
                font.getSize(), true);
        }
        else
        {
            return font;
        }
    }


    /**
     * Set the font to use in labels
     * 
     * @param   fontName    Font name
     * @param   fontStyle   Font style
     * @param   fontSize    Font size, or 0 to keep the current size
     * @param   adjustSize  If true, the size will be made resizable, when
     *                      appropriate.
     */
    private void setFont(String fontName, int fontStyle, int fontSize,
        boolean adjustSize)
    {
        // A size of 0 takes the size of the current font, so the current font must not be null in
        // that case.
        int size = fontSize == 0 ? font.getSize() : fontSize;
        if (adjustSize)
            size = getFontSize(size);
        String key = getFontKey(fontName, fontStyle, size);
        if (fontCache.containsKey(key))
        {
            font = fontCache.get(key);
        }
        else
        {
            font = new Font(fontName, fontStyle, size);
            fontCache.put(key, font);
        }
    }


    /**
     * Set the font to use in labels
     * 
     * @param   fontName    Font name
     * @param   fontStyle   Font style
     * @param   fontSize    Font size
     */
    public void setFont(String fontName, int fontStyle, int fontSize)
    {
        setFont(fontName, fontStyle, fontSize, false);
    }
    

    /**
     * Return the font to use in labels
     * 
     * @param   fontName    Font name
     * @param   fontStyle   Font style
     * @param   fontSize    Font size
     * @param   adjustSize  If true, make it resizable if necessary.
     */
    private Font getFont(String fontName, int fontStyle, int fontSize,
        boolean adjustSize)
    {
        int size = adjustSize ? getFontSize(fontSize) : fontSize;
        // Scaled and unscaled fonts share one cache, which is safe because the key holds the final
        // size.
        String key = getFontKey(fontName, fontStyle, size);
        if (fontCache.containsKey(key))
        {
            return fontCache.get(key);
        }
        else
        {
            Font newFont = new Font(fontName, fontStyle, size);
            fontCache.put(key, newFont);
            return newFont;
        }
    }
    
    
    /**
     * Return the font to use in labels
     * 
     * @param   fontName    Font name
     * @param   fontStyle   Font style
     * @param   fontSize    Font size
     */
    public Font getFont(String fontName, int fontStyle, int fontSize)
    {
        return getFont(fontName, fontStyle, fontSize, resizableFont);
    }


    /**
     * Return the key that refers to the cache of fonts
     * 
     * @param   font   Font
     * @return The key used for caching this font.
     */
    public String getFontKey(Font font)
    {
        return font.getFontName().toLowerCase() + "_" + font.getStyle() + "_" +
            font.getSize();
    }
    
    
    /**
     * Return the key that refers to the cache of fonts
     * 
     * @param   fontName    Font name
     * @param   fontStyle   Font style
     * @param   fontSize    Font size
     * @return The key used for caching this font.
     */
    public String getFontKey(String fontName, int fontStyle, int fontSize)
    {
        // The name is lowercased, so names that differ only in case share one cache entry.
        return fontName.toLowerCase() + "_" + fontStyle + "_" + fontSize;
    }


    /**
     * Set the default color of the text.
     * 
     * @param   color   Color to be used.
     */
    public void setColor(Color color)
    {
        this.color = color;
    }
    

    /**
     * Horizontal alignment of labels
     * 
     * @param   horizontalAlignment    Alignment of labels
     */
    public void setHorizontalAlignment(int horizontalAlignment)
    {
        this.horizontalAlignment = horizontalAlignment;
    }
    

    /**
     * Vertical alignment of labels
     * 
     * @param   verticalAlignment    Alignment of labels
     */
    public void setVerticalAlignment(int verticalAlignment)
    {
        this.verticalAlignment = verticalAlignment;
    }


    /**
     * Return whether labels have been queued for painting.
     *
     * @return   True if there are labels to paint, false otherwise.
     */
    public boolean hasLabels()
    {
        return labels.size() > 0;
    }
    

    /**
     * Paint all labels, then clear the list of labels to paint and reset the
     * options to their defaults.
     */
    public void paintLabels()
    {
        for (Label l : labels)
        {
            l.paint();
            if (labelCaching)
            {
                // The cache holds labels for only one graphics context at a time. It checks one
                // stored entry and clears everything when the context differs. Identity hash codes
                // are not unique, so this also keeps out entries whose context has been replaced.
                if (!labelCache.isEmpty() &&
                    labelCache.values().iterator().next().graphics != l.graphics)
                    labelCache.clear();
                // The label is stored after painting, so its aligned position and bounds are
                // already computed when it is reused.
                labelCache.put(l.getLabelIdentifier(), l);
            }
        }
        // The next batch starts empty and with default options, so settings must be applied again
        // before each batch of labels.
        labels = new ArrayList<Label>();
        resetDefaults();
    }
    

    /**
     * A label queued for painting.
     */
    
    public class Label
    {
    
        /**
         * The graphics context on which to paint the text.
         */
        private Graphics graphics;
        
        
        /**
         * The text to be painted.
         */
        private String text;

        
        /**
         * The location of the text in the graphics context.
         */
        private Point point;
        

        /**
         * The location at which the text is drawn, after alignment.
         */
        private Point adjustedPoint;
        
        
        /**
         * The angle of rotation for the text.
         */
        private Double angle;
        
        
        /**
         * The font.
         */
        private Font font;
        
        
        /**
         * The font name.
         */
        private String fontName;
        
        
        /**
         * The font style.
         */
        private int fontStyle;
        
        
        /**
         * The minimum allowed font size.
         */
        private int minFontSize;
        
    
        /**
         * The text color.
         */
        private Color color;

        
        /**
         * The horizontal alignment.
         */
        private int horizontalAlignment;

        
        /**
         * The vertical alignment.
         */
        private int verticalAlignment;


        
        /**
         * The bounding rectangle in the actual graphics context.
         */
        private Rectangle bounds;


        /**
         * Whether this label is multiline (<code>true</code>) or not (<code>false</code>).
         */
        private boolean multiline;


        /**
         * The minimum-size font used to calculate bounding rectangle.
         */
        private Font minFont;


        /**
         * Minimum-size bounding rectangle.
         */
        private Rectangle minBounds;


        /**
         * Private constructor.
         */
        private Label(Graphics graphics, String text, Point point)
        {
            multiline = false;
            this.graphics = graphics;
            this.text = text;
            this.point = new Point(point);
            // Takes the manager's current options at creation time. Later changes to the manager
            // do not affect this label.
            this.angle = LabelManager.this.angle;
            if (LabelManager.this.font != null)
                minFont = LabelManager.this.font;
            else
                minFont = this.graphics.getFont();
            // The scaled font is used for drawing. The unscaled minFont and its size are kept so
            // that the scaled font can be rebuilt and used for spacing measurements.
            font = LabelManager.this.getFont(minFont);  // Resize if necessary
            fontName = font.getFontName();
            fontStyle = font.getStyle();
            minFontSize = minFont.getSize();
            if (LabelManager.this.color != null)
                this.color = LabelManager.this.color;
            else
                this.color = this.graphics.getColor();
            this.horizontalAlignment = LabelManager.this.horizontalAlignment;
            this.verticalAlignment = LabelManager.this.verticalAlignment;
            if (LabelManager.this.resizableFont)
                adjustMultiline();
        }


        /**
         * Main constructor. Takes the graphics context, the point of the
         * label's location in the graphics context, and the angle of rotation
         * to use. Other drawing parameters are taken from the current values
         * in the LabelManager object. Created Labels are automatically queued
         * for painting.
         *
         * @param    graphics          Graphics context on which to paint the
         *                             text.
         * @param    point             Point of the text's location in the
         *                             graphics context.
         * @param   angle              Angle of rotation for the text.
         */
        public Label(Graphics graphics, String text, Point point, Double angle)
        {
            multiline = false;
            this.graphics = graphics;
            this.text = text;
            this.point = new Point(point);
            this.angle = angle;
            if (LabelManager.this.font != null)
                minFont = LabelManager.this.font;
            else
                minFont = this.graphics.getFont();
            font = LabelManager.this.getFont(minFont);  // Resize if necessary
            fontName = font.getFontName();
            fontStyle = font.getStyle();
            minFontSize = minFont.getSize();
            if (LabelManager.this.color != null)
                this.color = LabelManager.this.color;
            else
                this.color = this.graphics.getColor();
            this.horizontalAlignment = LabelManager.this.horizontalAlignment;
            this.verticalAlignment = LabelManager.this.verticalAlignment;
            if (LabelManager.this.resizableFont)
                adjustMultiline();
            // Public constructors queue the label themselves, so callers must not add it again.
            add(this);
        }


        /**
         * Main constructor. Takes the graphics context, the point of the
         * label's location in the graphics context, the angle of rotation to
         * use, the font to use, the font size to use at the minimum zoom level,
         * the color of the font, the horizontal alignment of the label, and the
         * vertical alignment of the label. Created Labels are automatically
         * queued for painting.
         *
         * @param    graphics          Graphics context on which to paint the
         *                             text.
         * @param    text              Text to be painted.
         * @param    point             Point of the text's location in the
         *                             graphics context.
         * @param   angle              Angle of rotation for the text.
         * @param   fontName           The name of the font to use.
         * @param   fontStyle          The style of the font to use (plain,
         *                             italic, etc.).
         * @param   minFontSize        The minimum font size to use
         * @param   color              The color of the font to use.
         * @param   horizontalAlignment    The horizontal alignment of the text
         * @param   verticalAlignment      The vertical alignment of the text
         */
        public Label(Graphics graphics, String text, Point point, Double angle,
            String fontName, int fontStyle, int minFontSize, Color color,
            int horizontalAlignment, int verticalAlignment)
        {
            multiline = false;
            this.graphics = graphics;
            this.text = text;
            this.point = new Point(point);
            this.angle = angle;
            this.fontName = fontName;
            this.fontStyle = fontStyle;
            this.minFontSize = minFontSize;
            // The unscaled font is used to measure the spacing the caller laid out, and the scaled
            // font is used to draw.
            minFont = LabelManager.this.getFont(fontName, fontStyle, minFontSize, false);
            this.font =
                LabelManager.this.getFont(fontName, fontStyle, minFontSize, true);
            this.color = color;
            this.horizontalAlignment = horizontalAlignment;
            this.verticalAlignment = verticalAlignment;
            if (LabelManager.this.resizableFont)
                adjustMultiline();
            add(this);
        }


        /**
         * Return a string used to identify this label in a cache of seen labels
         * 
         * @return  String identifying this label.
         */
        public String getLabelIdentifier()
        {
            // Uses the current point, which adjustMultiline() may already have moved.
            return System.identityHashCode(graphics) + "_" + text + "_" +
                point.x + "_" + point.y;
        }


        /**
         * If this label follows a queued label at the same horizontal position
         * and close below it, treat it as a continuation line and move it
         * vertically to fit the resized font.
         */
        public void adjustMultiline()
        {
            // The marks "+" and "*" are drawn as crosses, not text, so they take no part in line
            // stacking.
            if (text.equals("+") || text.equals("*"))
                return;  // Not text

            bounds = GraphicsUtilities.getBoundingRect(graphics, font, text,
                null);
            minFont = getFont(fontName, fontStyle, minFontSize, false);
            minBounds = GraphicsUtilities.getBoundingRect(graphics, minFont,
                text, null);
            // This runs from the constructor before the label is queued, so the last queued label
            // is the line just above it.
            if (labels.size() > 0)
            {
                Label lastLabel = labels.get(labels.size() - 1);
                int offset = 1;
                // A continuation line has the same x and is within 9 pixels of the previous label
                // vertically, or the previous label is already a continuation line.
                if (point.x == lastLabel.point.x &&
                    (Math.abs(point.y - lastLabel.point.y) <= 9 ||
                    lastLabel.multiline))
                {
                    // offset counts this label plus each earlier continuation line at the same x,
                    // walking back past the last label.
                    if (labels.size() > offset)
                    {
                        Label thisLabel = labels.get(labels.size() - 1 - offset);
                        while (thisLabel.multiline &&
                            thisLabel.point.x == point.x)
                        {
                            offset++;
                            if (labels.size() <= offset + 1)
                                break;
                            thisLabel =
                                labels.get(labels.size() - 1 - offset);
                        }
                    }
                    int v = 9;
                    double f = 2.0 / 3.0;
                    // The first continuation line measures the real gap and its ratio to the
                    // unscaled text height. Later lines use a 9 pixel step and a ratio of 2/3.
                    if (!lastLabel.multiline)
                    {
                        v = point.y - lastLabel.point.y;
                        f = 1.0 * v / minBounds.height;
                    }
                    multiline = true;
                    // With a 9 pixel gap, an unscaled height of 13 and a scaled height of 26,
                    // offset 1 gives y - 9 + (int)(26 * 9 / 13) = y + 9. The line spacing
                    // therefore grows with the font.
                    point.y = point.y - offset * v +
                        offset * (int) (bounds.height * f);
                }
            }
        }


        /**
         * Set the text for this label.
         *
         * @param   text   The text.
         */
        public void setText(String text)
        {
            this.text = text;
        }


        /**
         * Set the angle of this label.
         *
         * @param   angle   The angle of rotation.
         */
        public void setAngle(double angle)
        {
            this.angle = angle;
        }


        /**
         * Set the horizontal alignment of this label.
         *
         * @param   horizontalAlignment   The horizontal alignment.
         */
        public void setHorizontalAlignment(int horizontalAlignment)
        {
            // Values outside 0 to 2 are ignored. The manager's own setter does not check its
            // range.
            if(0 <= horizontalAlignment && horizontalAlignment <= 2)
            {
                this.horizontalAlignment = horizontalAlignment;
            }
        }


        /**
         * Set the vertical alignment of this label.
         *
         * @param   verticalAlignment   The vertical alignment.
         */
        public void setVerticalAlignment(int verticalAlignment)
        {
            if(0 <= verticalAlignment && verticalAlignment <= 2)
            {
                this.verticalAlignment = verticalAlignment;
            }
        }


        /**
         * Set the name of the font of this label.
         *
         * @param   fontName   The font name.
         */
        public void setFontName(String fontName)
        {
            this.fontName = fontName;
        }


        /**
         * Set the style of the font of this label.
         *
         * @param   fontStyle   The font style.
         */
        public void setFontStyle(int fontStyle)
        {
            this.fontStyle = fontStyle;
        }


        /**
         * Calculate the adjusted point given this label's alignment.
         *
         * @return The adujstedPoint.
         */
        private Point getAdjustedPoint()
        {
            Point rectanglePoint = new Point(point);
            // Bounds are measured lazily for labels that skipped adjustMultiline().
            if (bounds == null)
                bounds = GraphicsUtilities.
                    getBoundingRect(graphics, font, text, null);
            // drawString places the text's baseline at the point, so left and bottom alignment
            // need no shift. Unknown alignment values also leave the point unchanged.
            switch(horizontalAlignment)
            {
                case HORIZONTAL_LEFT:
                    break;
                case HORIZONTAL_MIDDLE:
                    rectanglePoint.x = (int)(rectanglePoint.x -
                        bounds.width / 2.0);
                    break;
                case HORIZONTAL_RIGHT:
                    rectanglePoint.x = (int)(rectanglePoint.x - bounds.width);
                    break;
            }
            switch(verticalAlignment)
            {
                case VERTICAL_TOP:
                    // Moves the baseline down by the full text height, so the top of the text sits
                    // at the point.
                    rectanglePoint.y = (int)(rectanglePoint.y + bounds.height);
                    break;
                case VERTICAL_MIDDLE:
                    rectanglePoint.y = (int)(rectanglePoint.y +
                        bounds.height / 2.0);
                    break;
                case VERTICAL_BOTTOM:
                    // Only an angle of exactly 90 gets the 20 pixel shift.
                    if (angle == 90)
                    {
                        rectanglePoint.y = rectanglePoint.y - 20; 
                    }
                    break;
            }
            // The bounds are measured again at the final drawing position.
            bounds = GraphicsUtilities.getBoundingRect(graphics, font, text,
                rectanglePoint);
            return rectanglePoint;
        }
        
        
        /**
         * Paint the text onto the specified graphics context. The texts "+"
         * and "*" are drawn as small marks; spaces in other text are doubled.
         */
        private void paint()
        {
            Object oldAntiAliasing = ((Graphics2D)graphics).getRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING);
            // antiAliasing is the manager's current hint at paint time, not a value copied into
            // the label. The previous hint is restored afterwards.
            if(oldAntiAliasing != antiAliasing)
            {
                ((Graphics2D)graphics).setRenderingHint(
                    RenderingHints.KEY_TEXT_ANTIALIASING, antiAliasing);
            }
            if(text.equals("+"))
            {
                // Marks ignore the label's font, color, angle and alignment, and span 2 pixels on
                // each side of the point.
                graphics.drawLine(point.x, point.y - 2, point.x, point.y + 2);
                graphics.drawLine(point.x - 2, point.y, point.x + 2, point.y);
            }
            else if(text.equals("*"))
            {
                graphics.drawLine(point.x + 2, point.y + 2, point.x - 2, point.y - 2);
                graphics.drawLine(point.x - 2, point.y + 2, point.x + 2, point.y - 2);
            }
            else
            {
                // The aligned point is computed once. Alignment changes made after the first paint
                // have no effect.
                if (adjustedPoint == null)
                    adjustedPoint = getAdjustedPoint();
                // The angle is negated because screen y points down, so positive angles turn text
                // counterclockwise. Rotation is about the original point, not the aligned one.
                if(angle != 0)
                {
                    ((Graphics2D)graphics).rotate(-Math.toRadians(angle),
                        point.x, point.y);
                }
                Font oldFont = graphics.getFont();
                // Fonts and colors are compared by reference, and the context's own values are
                // restored after drawing.
                if (oldFont != font)
                    graphics.setFont(font);
                Color oldColor = graphics.getColor();
                if (oldColor != color)
                    graphics.setColor(color);
                // Each space is doubled when drawn, but bounds are measured on the undoubled text.
                graphics.drawString(text.replace(" ", "  "), adjustedPoint.x,
                    adjustedPoint.y);
                if (oldColor != color)
                    graphics.setColor(oldColor);
                if (oldFont != font)
                    graphics.setFont(oldFont);
                // The inverse rotation undoes the transform for the next label.
                if(angle != 0)
                {
                    ((Graphics2D)graphics).rotate(Math.toRadians(angle),
                        point.x, point.y);                }
            }
            if(oldAntiAliasing != antiAliasing)
            {
                ((Graphics2D)graphics).setRenderingHint(
                    RenderingHints.KEY_TEXT_ANTIALIASING, oldAntiAliasing);
            }
        }
    }

}
