package fsl.main;

import com.gif4j.light.GifEncoder;
import com.gif4j.light.GifFrame;
import com.gif4j.light.GifImage;

import fsl.bundle.SlideBundle;
import fsl.depict.Depictable;
import fsl.depict.DepictableDisplayProperties;
import fsl.depict.DepictableDisplayer;
import fsl.depict.DepictableManager;
import fsl.depict.DepictableTypeInfo;
import fsl.depict.IFFDepictable;
import fsl.depict.IFFVisualInfo;
import fsl.depict.MappedImageDepictable;
import fsl.depict.MappedRasterDepictable;
import fsl.depict.ProductVisualInfo;
import fsl.depict.UnmappedRasterDepictable;
import fsl.gui.ComponentManager;
import fsl.gui.FileChooserFilters;
import fsl.gui.InputHandler;
import fsl.gui.PopupMenu;
import fsl.net.URL;
import fsl.tools.Tool;
import fsl.tools.baseline.BaselineClient;
import fsl.tools.point.PointClient;
import fsl.tools.scribble.ScribbleClient;
import fsl.tools.scribble.ScribbleCoordConverter;
import fsl.util.ColorTableFactory;
import fsl.util.ColorTableInfo;
import fsl.util.Configurator;
import fsl.util.CoordXfm;
import fsl.util.DisplayCoordConverter;
import fsl.util.DisplayPalette;
import fsl.util.DisplayProperties;
import fsl.util.ImageColorBook;
import fsl.util.LatLong;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.PenEvent;
import fsl.util.PrintProperties;
import fsl.util.ProductInfo;
import fsl.util.ScaleInfo;
import fsl.util.StateHolder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 *  Class tasked with management of the main window display.
 *  Main window-based command events are handled here.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class DisplayManager implements InternalCommandUser, CommandUser,ImageObserver,InputHandler,
DepictableDisplayer{
        
    /**  The minimum zoom level allowed.  */
    private static final int MIN_ZOOM = 1;
    
    /**  The maximum zoom level allowed.  */
    private static final int MAX_ZOOM = 64;
    
    /**  The default opacity associated with the first image.  */
    private static final int FIRST_IMAGE_OPACITY_DEFAULT = 100;
    
    /**  The default opacity associated with the second image.  */
    private static final int SECOND_IMAGE_OPACITY_DEFAULT = 50;
    
    
    
    /**  Structure for storing the image-frame relationship in a table.  */
    private static class ImageAsKey{
        /**
         * Keys compare the wrapped image by reference. Two distinct Image objects never match even
         * if they hold the same pixels, so framesForImages tracks the exact instance a depictable
         * returned from paint. The image must not be null, since hashCode dereferences it.
         */
        private Image image;
        public ImageAsKey(Image image){
            this.image = image;
        }
        public boolean equals(Object obj){
            return (obj instanceof ImageAsKey) &&
                    image == ((ImageAsKey)obj).image;
        }
        public int hashCode(){
            return image.hashCode();
        }
    }
    
    
    
    /**  Structure for storing information to pass to
     *   {@link #imageUpdate}.  */
    private static class ImageUpdateParams{
        
        /**
         * A snapshot of the arguments of one imageUpdate call, queued so the call can be replayed
         * on imageUpdateThread.
         */
        private Image image;
        private int infoFlags;
        private int x, y;
        private int width, height;
        
        public ImageUpdateParams(Image image, int infoFlags, int x, int y,
                int width, int height){
            
            this.image = image;
            this.infoFlags = infoFlags;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
        public Image getImage(){
            return image;
        }
        public int getInfoFlags(){
            return infoFlags;
        }
        public int getX(){
            return x;
        }
        public int getY(){
            return y;
        }
        public int getWidth(){
            return width;
        }
        public int getHeight(){
            return height;
        }
    }
    
    
    
    /**  The main manager running the application.  */
    private MainManager mainManager;
    
    /**  Holder of description information for depictables.  */
    DepictableTypeInfo depictTypeInfo;
    
    /**  The table of depictables managers.  */
    private HashMap<String,DepictableManager> depictableManagers;
    
    /**  Whether the LTWS-like pen mode is in effect.  */
    private boolean penMode = false;
    
    /**  Whether left-mode events are to be converted to
      *  middle-button mode.  */
    private boolean convertLeftToMiddleButton = false;
    
    /**  Whether left-mode events are to be converted to
      *  right-button mode.  */
    private boolean convertLeftToRightButton = false;
    
    /**  Table of popup menus.  */
    private HashMap<String,PopupMenu> popupMenus;
    
    // whether the Web store option has been chosen or not
    private boolean storeOnServerEnabled = false;
    
    /**  Object controlling the display.  */
    private Display display = null;
    
    /**  Component manager managing various components present in
      *  the general popup menu.  */
    private ComponentManager componentManager;
    
    /**  Information window used with the get information-style right-click.  */
    private DisplayInfoWindowlet infoWindowlet;
    
    /**  State holder for storing menu and other fetch information
      *  between runs of the program.  */
    private StateHolder stateHolder;
    
    /**  The cache where data to display is kept.  */
    private DepictableCache cache;
    
    /**  Class for managing content to be <i>displayed</i> rather than
      *  content to be merely <i>stored</i> or <i>provided</i>.  */
    private LayerManager layerManager;
    
    /**  The code for the localization being used.  */
    private String localization;
    
    /**  Whether the last mouse button press was the left button.  */
    private boolean lastPressWasLeftButton = false;
    
    /**  The last mouse button press detected, iff it was the left button.  */
    private MouseEvent lastMousePress = null;
    
    
    /** Color palette controlling display layout.  **/
    private DisplayPalette displayPalette = null;
    
    /**  Names of the color tables last chosen, keyed by map or product key.  */
    private HashMap<Long, String> lastColorTablesForMaps, lastColorTablesForProducts;
    
    
    /** The color table characteristics data object.  **/
    private ColorTableInfo colorTableInfo = ColorTableInfo.getColorTableInfo();
    
    
    /**  Table of image color books, one per each image loaded.  */
    private ImageColorBook[] colorBooks = new ImageColorBook[2];
    
    /**  Table of index color models, one per each image loaded.  */
    private IndexColorModel[] imageColorModels = new IndexColorModel[2];
    
    /**  Table that records which image-frame pairs are pending for
         repainting once loading completes.  */
    private HashMap<ImageAsKey,Integer> framesForImages = new HashMap<ImageAsKey,Integer>();
    
    /**  The opacity of the first image.  */
    private int firstImageOpacity = FIRST_IMAGE_OPACITY_DEFAULT;
    
    /**  The opacity of the second image.  */
    private int secondImageOpacity = SECOND_IMAGE_OPACITY_DEFAULT;
    
    /**  Whether multiple images are combined, or just one is shown.  */
    private boolean combineImages = false;
    
    /**  The location of the last middle mouse press, or <i>null</i>
      *  if there is none.  */
    private Point middlePress = null;
    
    /**  Table of currently active tools.  */
    private Tool[] tools = new Tool[3];
    
    /**  Underscore associated with the display.  */
    private Underscore underscore = null;
    
    /**  Whether a location anywhere on the display currently is
      *  being awaited -- denoting that the mouse pointer should
      *  be represented by a crosshair rather than a generic cursor.  */
    private boolean mainWindowWaitingForMouseClick = false;
    
    /**  List of decorations.  */
    private ArrayList<Decoration> decorations = new ArrayList<Decoration>();
    
    /**  The popup menu displayed when no particular layer is intended.  */
    private PopupMenu generalMenu;
    
    /**  The popup menu displayed for the underlay.  */
    private PopupMenu underlayMenu;
    
    /**  The popup menu displayed for maps.  */
    private PopupMenu mapMenu;
    
    /**  The popup menu displayed for overlays.  */
    private PopupMenu overlayMenu;
    
    /**  The index of the selected layer (that should have a popup
      *  turn up because of it), or <i>-1</i> if a popup associated
      *  with a layer is not being displayed but rather a generic one.  */
    private int selectedLayer;
    
    /**  The information for the product on the selected layer.  */
    private ProductInfo selectedInfo;
    
    /** The display properties associated with the selected layer, or
      *  <i>null</i> if a layer is not currently being displayed.  */
    private DepictableDisplayProperties selectedDispProps;
    
    /**  Whether the selected layer is a map, as opposed to a product.  */
    private boolean selectedIsMap;
    
    /**  Depictable manager associated with the currently-selected depictable.  */
    private DepictableManager selectedDepictManager;
    
    /**  The modifier controlling the content used to save the current display
      *  as an image.  */
    private SaveImageOptionContent saveImageOptionPane;
    
    /**  The modifier controlling the content used to send GraphiCast info
      *  to the web.  */
    private SaveImageOptionContent sendToWebImageContent;
    
    
    // The scale identifier currently in use.
    private String scale = null;
    
    /**  The current DGM font magnification.  */
    private double dgmFontMagnification = 1.0;
    
    /**  The current DGM density.  */
    private double dgmDensity = 1.0;
    
    
    /**  The current zoom level.  */
    private float zoom = 1.0f;
    
    /**  The current zoom center, in <i>x</i> coordinates.  */
    private float zoomX = 0.0f;
    
    /**  The current zoom center, in <i>y</i> coordinates.  */
    private float zoomY = 0.0f;
    
    /**  The current zoom center as a {@link LatLong}, or <i>null</i>
      *  if none is known.  */
    private LatLong zoomLatLong = null;
    
    
    
    /**  Object used for performing coordinate conversions on the display.  */
    private DisplayCoordConverter converter = null;
    
    /**  The default image file, to use when a search for one is performed,
      *  or <i>null</i> if there is not a default.  */
    private File defaultImageFile = null;
    
    /**  The default world file, to use when a search for one is performed,
      *  or <i>null</i> if there is not a default.  */
    private File defaultWorldFile = null;
    
    /**  The default image directory.  */
    private File defaultImageDirectory = new File(System.getProperty("fxc.home","../..") +
            "/fsl/data/depictables/images");
    
    /**  The directory in which to search for images.  */
    private File imageDirectory = new File(System.getProperty("fxc.imagedirectory",
            defaultImageDirectory.toString()));
    
    // When a user is opening an image, they may have the option to convert the image
    // to JPEG format to save disc space.
    private JComponent openImageOptionPane;
    private JCheckBox lossyCompressImages;
    
    /**  List of image update parameters.  */
    private LinkedList<ImageUpdateParams> imageUpdates = null;
    
    /**  Thread used to update display with information from imageUpdate().
      *  Done because imageUpdate() cannot finish until the depictables cache
      *  is free.  */
    private Thread imageUpdateThread = null;
    
    
    
    /**  The constructor.
      */
    public DisplayManager(MainManager mainManager,
            HashMap<String,PopupMenu> popupMenus,
            ComponentManager componentManager,
            StateHolder stateHolder){
        
        this.mainManager = mainManager;
        this.popupMenus = popupMenus;
        this.componentManager = componentManager;
        layerManager = mainManager.getLayerManager();
        cache = mainManager.getDepictableCache();
        localization = mainManager.getWFO();
        this.stateHolder = stateHolder;
        
        LocalizationInfo localizationInfo =
            LocalizationInfo.getLocalizationInfo(localization);
        // DEFAULTSCALE is an index into the localization's scales. An index past the end falls
        // back to scale 0; for example, with three scales a value of 5 picks scale 0.
        scale = (Configurator.getConfigurator().getAsInteger("DEFAULTSCALE") >=
            localizationInfo.getScaleCount() ?
            localizationInfo.getScale(0) : localizationInfo.getScale(
            Configurator.getConfigurator().getAsInteger("DEFAULTSCALE"))).getIdentifier();
        
        // read a DisplayPalette from a StateHolder
        displayPalette = (DisplayPalette)stateHolder.get(this,"palette");
        // On the first run the standard palette is stored, so later runs read it back.
        if(displayPalette==null){
            displayPalette = DisplayPalette.getStandard();
            stateHolder.add(this,"palette",displayPalette);
            stateHolder.save();
        }
        lastColorTablesForMaps = (HashMap<Long, String>)stateHolder.get(this,"mapColorTables");
        if(lastColorTablesForMaps==null) lastColorTablesForMaps=new HashMap<Long, String>();
        lastColorTablesForProducts = (HashMap<Long, String>)stateHolder.get(this,"productColorTables");
        if(lastColorTablesForProducts==null) lastColorTablesForProducts=new HashMap<Long, String>();
        
        sendToWebImageContent = new SaveImageOptionContent(stateHolder,mainManager,"sendToWeb-");
        setPopupMenuColorChoices();
        
        
        
        // The converter must exist before setScale, which reads its world transformer.
        converter = new DisplayCoordConverter();
        CoordXfm xfm = new CoordXfm(LocalizationInfo.getLocalizationInfo(localization));
        converter.setWorldCoordTransformer(xfm);
        converter.setZoom(1);          
        converter.setZoomX(0);        
        converter.setZoomY(0);
        setScale(this.scale);
        
        for(int i=0;i<colorBooks.length;i++)
            colorBooks[i] = new ImageColorBook();
        for(int i=0;i<tools.length;i++)
            tools[i] = null;
        generalMenu = popupMenus.get("General");
        underlayMenu = popupMenus.get("Underlay");
        mapMenu = popupMenus.get("Map");
        overlayMenu = popupMenus.get("Overlay");
        depictableManagers = new HashMap<String,DepictableManager>();
        depictTypeInfo = DepictableTypeInfo.getDepictableTypeInfo();
        Class managerClass;
        DepictableManager manager;
        for(String identifier : depictTypeInfo.getIdentifiers()){
            managerClass = depictTypeInfo.getManagerClass(identifier);
            if(managerClass==null) continue;
            manager = DepictableManager.createDepictableManager(managerClass,
                    this,mainManager,componentManager,stateHolder);
            // A depictable type whose manager class cannot be built stops the program. Types
            // without a manager class are skipped.
            if(manager==null){
                Logger.logBug("Fatal error:  Could not create depictable manager for "+
                        "depictable of type "+identifier+".",
                        new Exception());
                System.exit(-1);
            }
            depictableManagers.put(identifier,manager);
        }
        
        underscore = new Underscore(20,20);
        decorations.add(underscore);
        
        imageUpdates = new LinkedList<ImageUpdateParams>();
        // The updater sleeps until imageUpdate notifies, then drains the whole queue in arrival
        // order. It takes the cache lock before the queue lock. Any code that needs both must take
        // them in that same order, while the producers in imageUpdate take only the queue lock.
        imageUpdateThread = new Thread(new Runnable(){
            public void run(){
                // Processes queued image updates once this thread
                // has control of the cache.
                while(true){
                    try{
                        synchronized(imageUpdates){
                            imageUpdates.wait();
                        }
                    }catch(Exception ex){
                        // A failed wait is logged and the loop waits again; the thread has no exit
                        // path.
                        Logger.logBug("Error from wait() on vector.",ex);
                        continue;
                    }
                    // imageUpdate recognises this thread and processes the entry instead of
                    // queuing it again. Its own lock of the cache succeeds here because Java
                    // monitors are reentrant. A failure in one entry is logged and the rest of the
                    // queue is still processed.
                    synchronized(cache){
                        synchronized(imageUpdates){
                            while(imageUpdates.size()>0){
                                ImageUpdateParams params = imageUpdates.getFirst();
                                imageUpdates.removeFirst();
                                try{
                                    imageUpdate(params.getImage(),params.getInfoFlags(),
                                            params.getX(),params.getY(),
                                            params.getWidth(),params.getHeight());
                                }catch(Exception ex){
                                    Logger.logBug("Bug during image update.",ex);
                                }
                            }
                        }
                    }
                }
            }
        },"DisplayManager Image Updater");
        // The thread starts last so that every field it reads is already set.
        imageUpdateThread.start();
    }
    
    

    /**  Creates the display properties required to display a particular product.
     *   @param  info  Product information block.
     *   @param  bVisible if properties are visible on the display.
     *   @return  The corresponding display properties.
     */
    public DepictableDisplayProperties createDepictableDisplayProperties
        (ProductInfo info, boolean bVisible){
        
        DepictableDisplayProperties dispProp = null;
        // Returns null when no manager is registered for the product's depictable type.
        DepictableManager manager =
            depictableManagers.get(info.getDepictableType());
        if(manager!=null)
            dispProp = manager.createDisplayPropertiesTracker(info, bVisible);
        return dispProp;
    }

    
    /**  Gives access to the display object.
     *   @param display  The display to use.
     */
    public void setDisplay(Display display){
        // Must be called before any method that uses display. The info windowlet is created here,
        // so it is null until then, which the null checks elsewhere allow for.
        this.display = display;
        for(int i=0;i<decorations.size();i++)
            decorations.get(i).setDisplaySize(display.getWidth(),
                    display.getHeight());
        
        infoWindowlet = new DisplayInfoWindowlet(display,converter,
                layerManager,cache);
    }
    
 
    // see interface
    public DisplayPalette getPalette() {
        return displayPalette;
    }
    
    
    /**  Sets the preferred size of the display.
     *   @param  size  The preferred size.
     */    
    public void setPreferredSize(Dimension size){
        
        display.setPreferredSize(size);
    }  
    
    
    /**  Gets a reference to the indicated tool.
     *   @param  toolType  Index of the tool.
     *   @return  Return the tool indicated by the tool type.
     */
    public Tool getTool(int toolType){
        
        // toolType indexes tools as startTool fills them: 0 baseline, 1 scribble, 2 point. A
        // stopped tool reads as null.
        return tools[toolType];
    }
    
    

    /**  Turns on or off the option for storing display on the
     *   server to be viewable via the Web.
     *   @param  enabled  Whether the option is enabled or not.
     */
    public void setStoreOnServer(boolean enabled){
        
        // The server is marked as looping or at step 0 according to the animation state, then all
        // frames are uploaded.
        storeOnServerEnabled = enabled;
        if (display.isAnimationRunning())
            markServer("startLoop");
        else
            markServer("step 0");
        storeOnServer(false);
    }
    
    
    
    /**  Sets the loop length.
     *   @param  loopLength  The length to which it is to be set.
     */
    public void setLoopLength(int loopLength){
            
        boolean found = false;
        for(int i=0;i<tools.length;i++)
            if(tools[i]!=null){
                found = true;
                tools[i].setLoopLength(loopLength,false);
            }
        
        // Every frame of the new loop is marked loaded.
        display.setLoopLength(loopLength);
        for(int i=0;i<display.getLoopLength();i++)
            display.setProductsLoaded(i,true);
    }
    
    
    /**  Gets the loop length.
     *   @return  The loop length.
     */
    public int getLoopLength(){
        
        return display.getLoopLength();
    }
    
    

    /**  Gets the frame index.
     *   @return  The frame index.
     */
    public int getFrameIndex(){
        
        return display.getFrameIndex();
    }
    
    
    
    /**  Gets whether animation is turned on.
     *   @return  Whether animation is turned on.
     */
    public boolean getAnimation(){
    
        return display.isAnimationRunning();
    }
    
    
    /**  Gets whether images are to be combined.
    *   @return  Whether underlay images are to be combined.
    */
   public boolean getCombineImages(){
     
       return combineImages;
   }
    
    
    
    /**  Sets the frame index.
     *   @param  frameIndex  The frame index.
     */
    public void setFrameIndex(int frameIndex){
        
        // Tools move before the display, so anything drawn for the new frame sees tool state for
        // that frame.
        synchronized(cache){
            for(int i=0;i<tools.length;i++)
                if(tools[i]!=null)
                    tools[i].setFrameIndex(frameIndex);
            display.setFrameIndex(frameIndex);
        }
    }
    
    
    
    /**  Gets the forward loop speed.
     *   @result  The forward loop speed.
     */
    public int getForwardSpeed(){
        
        return display.getForwardSpeed();
    }
    
    
    
    /**  Gets the backward loop speed.
     *   @result  The backward loop speed.
     */
    public int getBackwardSpeed(){
        
        return display.getBackwardSpeed();
    }
    
    

    /**  Gets the first frame dwell time.
     *   @result  The first frame dwell time.
     */
    public int getFirstFrameDwell(){
        
        return display.getFirstFrameDwell();
    }
    
    
    

    /**  Gets the last frame dwell time.
     *   @result  The last frame dwell time.
     */
    public int getLastFrameDwell(){
        
        return display.getLastFrameDwell();
    }
    
 
    
    /**  Sets the loop forward speed.
     *   @param  The loop forward speed.
     */
    public void setForwardSpeed(int forwardSpeed){
        
        componentManager.setChoice("loopForwardSpeed",
                Integer.toString(forwardSpeed));
        display.setForwardSpeed(forwardSpeed);
    }
    
    
    

    /**  Sets the loop backward speed.
     *   @param  The loop backward speed.
     */
    public void setBackwardSpeed(int backwardSpeed){
        
        componentManager.setChoice("loopBackwardSpeed",
                Integer.toString(backwardSpeed));
        display.setBackwardSpeed(backwardSpeed);
    }
    
    

    /**  Sets the loop first frame dwell time.
     *   @param  The loop first frame dwell time.
     */
    public void setFirstFrameDwell(int firstFrameDwell){
        
        componentManager.setChoice("loopFirstFrameDwell",
                Integer.toString(firstFrameDwell));
        display.setFirstFrameDwell(firstFrameDwell);
    }
    
    
    

    /**  Sets the loop last frame dwell time.
     *   @param  The loop last frame dwell time.
     */
    public void setLastFrameDwell(int lastFrameDwell){
        
        componentManager.setChoice("loopLastFrameDwell",
                Integer.toString(lastFrameDwell));
        display.setLastFrameDwell(lastFrameDwell);
    }
    
 
    
    /**  Sets the animation state.
     *   @param  animating  The animation state.
     */
    public void setAnimation(boolean animating){
        
        synchronized(cache){
            for(int i=0;i<tools.length;i++)
                if(tools[i]!=null)
                    tools[i].setAnimation(animating);
            display.runAnimation(animating);
        }
    }
    
 
    
    /**  Sets the pen mode.
     *   @param  penMode  Whether pen mode is active.
     */
    public void setPenMode(boolean penMode){
        
        this.penMode = penMode;
        // Switching pen mode drops any pending button conversion.
        convertLeftToRightButton = false;
        convertLeftToMiddleButton = false;
        for(int i=0;i<tools.length;i++)
            if(tools[i]!=null)
                tools[i].setPenMode(penMode);
    }
    
    
    
    /**  Notify the display manager that the display is about
     *   to handle an event.
     */
    public void handleEventAboutToOccur(){
        
        convertLeftToRightButton = false;
        convertLeftToMiddleButton = false;
    }
    
    
    
    /**  Sets the image combination state.
     *   @param  combineImages  Whether to combine images.
     */
    public void setCombineImages(boolean combineImages){
        
        synchronized(cache){
            this.combineImages = combineImages;
        }
    }
    
    
    
    /** Gets the scale.
    *   @return  The scale.
     */
    public String getScale(){
     
        return scale;
    }
    
    
    /**  Gets information on the current scale.
     *   @return  The scale information.
     */
    public ScaleInfo getScaleInfo() {
        return LocalizationInfo.getLocalizationInfo(localization).getScale(scale);
    }
    
    
    /**  Sets the scale.
     *   @param  scale  The scale.
     */
    public void setScale(String scale){
        
        // The transformer's parameter array must hold at least 12 entries. Entries 10 and 11 feed
        // the scale width and height, and entries 8 and 9 the upper-left corner.
        synchronized(cache){
            this.scale = scale;
            converter.getWorldCoordTransformer().setScale(this.scale);
            float[] fParams = converter.getWorldCoordTransformer().getParameters();
            converter.setScaleWidth(fParams[10]);
            converter.setScaleHeight(fParams[11]);
            converter.setUpperLeftX( fParams[8]);
            converter.setUpperLeftY(fParams[9]);
        }
    }
    
  
    
    /**  Gets the current DGM font magnification.
     *   @returns  The current DGM font magnification.
     */
    public double getDGMFontMagnification(){
        
        return dgmFontMagnification;
    }
  
    
    
    /**  Sets the DGM font magnification.
     *   @param  dgmFontMagnification  The DGM font magnification.
     */
    public void setDGMFontMagnification(double dgmFontMagnification){
        
        boolean fontsUsed = false;
        synchronized(cache){
            this.dgmFontMagnification = dgmFontMagnification;
            int j = 0;
            // Font magnification only matters if some map or overlay is showing; the first showing
            // one found triggers a full redraw. The repaint is requested after the cache lock is
            // released.
            for(j=0;j<layerManager.numMaps() && !layerManager.mapShowing(j);j++);
            if(j==layerManager.numMaps()){
                for(j=0;j<layerManager.numOverlays() && !layerManager.overlayShowing(j);j++);
                if(j<layerManager.numOverlays())
                    fontsUsed = true;
            }else
                fontsUsed = true;
            if(fontsUsed)
                drawAllFrames();
        }
        if(fontsUsed)
            display.repaint();
    }
    
    
    
    /**  Gets the current DGM density.
     *   @returns  The current DGM density.
     */
    public double getDGMDensity(){
        
        return dgmDensity;
    }
    
    
    
    /**  Sets the DGM density.
     *   @param  dgmDensity  The DGM density.
     */
    public void setDGMDensity(double dgmDensity){
        
        boolean dgmUsed = false;
        synchronized(cache){
            this.dgmDensity = dgmDensity;
            int j = 0;
            // Uses the same showing-layer check as setDGMFontMagnification.
            for(j=0;j<layerManager.numMaps() && !layerManager.mapShowing(j);j++);
            if(j==layerManager.numMaps()){
                for(j=0;j<layerManager.numOverlays() && !layerManager.overlayShowing(j);j++);
                if(j<layerManager.numOverlays())
                    dgmUsed = true;
            }else
                dgmUsed = true;
            if(dgmUsed)
                drawAllFrames();
        }
        if(dgmUsed){
            handleContentChange(false);
            display.repaint();
        }
    }
    
    
    
    /**  Gets the zoom level.
     *   @return  The zoom level.
     */
    public float getZoomLevel(){
        
        return zoom;
    }
    
    
    
    /**  Gets the zoom center.
     *   @return  The zoom center.
     */
    public LatLong getZoomCenter(){
        
        return zoomLatLong;
    }

    
    
    /**  Sets the zoom level.
     *   @param  zoom   The zoom level.
     *   @param  zoomX  The zoom center, as an <i>x</i> coordinate.
     *   @param  zoomY  The zoom center, as an <i>y</i> coordinate.
     */
    public void setZoom(float zoom, float zoomX, float zoomY){
        
        // Fields and converter change under the cache lock, so no frame is drawn with a mixed zoom
        // state.
        synchronized(cache){
            this.zoom = zoom;
            this.zoomX = zoomX;
            this.zoomY = zoomY;
            converter.setZoom(zoom);
            converter.setZoomX(zoomX);
            converter.setZoomY(zoomY);
            handleZoomParamChange();
        }
        
        handleContentChange(false);
        display.repaint();
    }

    
 
    /**  Sets the zoom level.
     *   @param  zoom       The zoom level.
     *   @param  zoomLatLng Zoom center.
     **/
    public void setZoom (float zoom, LatLong zoomLatLng) {
        synchronized(cache){
            this.zoom      = zoom;
            this.zoomLatLong  = zoomLatLng;
            
            // If the lat-lon argument is non-null, convert it to display coordinates.
            Point theCenter = null;
            // A null centre becomes pixel (0,0).
            if ( null != zoomLatLng ) {
                theCenter = converter.convertDirect( zoomLatLng );
            }
            // If the point was null, create an [0,0] point.
            else {
                theCenter = new Point(0,0);
            }
            
            this.zoomX = theCenter.x;
            this.zoomY = theCenter.y;
            
            converter.setZoom(zoom);
            converter.setZoomX(zoomX);
            converter.setZoomY(zoomY);
            
            handleZoomParamChange();
        }
        handleContentChange(false);
        display.repaint();
    }  
    
    
    
    /**  Swaps image properties between the two images.
     *   @param  doQuickRedrawToUser  Whether a quick redraw should be done
     *                                to show the result of the swap.
     */
    public void swapImageProperties(boolean doQuickRedrawToUser){
        
        boolean repaintNeeded = false;
        synchronized(cache){
            
            // swap the image color books
            ImageColorBook swap = colorBooks[0];
            // Color books, color models, opacities and both menu choices are swapped together so
            // each stays with its underlay, and the layer manager is updated to match.
            colorBooks[0] = colorBooks[1];
            colorBooks[1] = swap;
            
            // swap LUTs
            IndexColorModel swapCM = imageColorModels[0];
            imageColorModels[0] = imageColorModels[1];
            imageColorModels[1] = swapCM;
            
            // swap the image opacities
            int swapOp = firstImageOpacity;
            firstImageOpacity = secondImageOpacity;
            secondImageOpacity = swapOp;
            
            // swap the color table menu item choices
            String firstColorTable = componentManager.getChoice("colorTable");
            componentManager.setChoice("colorTable",
                    componentManager.getChoice("secondColorTable"));
            layerManager.setUnderlayColorTable(0,colorTableInfo.getFileForName(componentManager.getChoice("colorTable")));
            componentManager.setChoice("secondColorTable",firstColorTable);
            layerManager.setUnderlayColorTable(1,colorTableInfo.getFileForName(firstColorTable));
            
            // swap the image choice menu item choices
            String firstImageOpacityChoice = componentManager.getChoice("firstImageOpacityChoice");
            componentManager.setChoice("firstImageOpacityChoice",
                    componentManager.getChoice("secondImageOpacityChoice"));
            layerManager.setUnderlayOpacity(0,firstImageOpacity);
            componentManager.setChoice("secondImageOpacityChoice",firstImageOpacityChoice);
            layerManager.setUnderlayOpacity(1,secondImageOpacity);
            
            // assign what's been modified
            if(doQuickRedrawToUser && layerManager.numUnderlays()>0){
                drawAllFrames();
                repaintNeeded = true;
            }
        }
        if(repaintNeeded)
            display.repaint();
    }
  
        

    /**  Changes the colors of image data of the underlay.
     *   @param  flag   Whether the secondary image is affected.
     *   @param  theFile The color table file from which the color table
     *                   color scheme is derived.  Can be <i>null</i> to
     *                   denote a custom color table or the default
     *                   image color table, depending on the source
     *                   of the image data.
     *   @param  redraw Whether to redraw the image.
     *   @param  overrideLastColorTable whether last color table choice should be disregarded to properly display this image
     */
    public void setImageColors(boolean flag, File theFile,
            boolean redraw,boolean overrideLastColorTable){

        boolean repaint = false;

        synchronized(cache){
            // Remember the color table chosen for the underlay, or restore
            // the one last chosen for it.
            if ( (!flag && layerManager.numUnderlays()>0) || (flag && layerManager.numUnderlays()>1) ) {
                Long mapKey = layerManager.underlayKey(flag ? 1 : 0);
                boolean underlayMap = layerManager.underlayMap(flag ? 1 : 0);
                // if the color table is being cleared, remove the previous color table association
                if ( null == theFile ) {
                    if ( overrideLastColorTable ) {
                        if (underlayMap) {
                            lastColorTablesForMaps.remove(mapKey);
                            stateHolder.add(this,"mapColorTables",lastColorTablesForMaps);
                            stateHolder.save();
                        } else {
                            lastColorTablesForProducts.remove(mapKey);
                            stateHolder.add(this,"productColorTables",lastColorTablesForProducts);
                            stateHolder.save();
                        }
                    } else {
                        String colorTableName = (underlayMap) ? lastColorTablesForMaps.get(mapKey) :
                            lastColorTablesForProducts.get(mapKey);
                        if ( null != colorTableName ) {
                            theFile = colorTableInfo.getFileForName(colorTableName);
                            // if color table doesn't exist anymore, delete the association
                            if ( theFile == null) {
                                if (underlayMap) {
                                    lastColorTablesForMaps.remove(mapKey);
                                    stateHolder.add(this,"mapColorTables",lastColorTablesForMaps);
                                    stateHolder.save();
                                } else {
                                    lastColorTablesForProducts.remove(mapKey);
                                    stateHolder.add(this,"productColorTables",lastColorTablesForProducts);
                                    stateHolder.save();
                                }
                            }
                        }
                    }
                }
                // otherwise, select the color table and associate it with the map
                else {
                    String colorTable = colorTableInfo.getNameForFile(theFile);
                    if (underlayMap) {
                        lastColorTablesForMaps.put(mapKey,colorTable);
                        stateHolder.add(this,"mapColorTables",lastColorTablesForMaps);
                        stateHolder.save();
                    } else {
                        lastColorTablesForProducts.put(mapKey,colorTable);
                        stateHolder.add(this,"productColorTables",lastColorTablesForProducts);
                        stateHolder.save();
                    }
                }

            }
            colorBooks[flag ? 1 : 0].setColorTableChoice(theFile);
            // The cached model is dropped so the next paint rebuilds it from the new table.
            imageColorModels[flag ? 1 : 0] = null;
            if(theFile==null) componentManager.setChoice(flag ? "secondColorTable" : "colorTable",
                    colorTableInfo.getDefaultName());
            else componentManager.setChoice(flag ? "secondColorTable" : "colorTable",
                    colorTableInfo.getNameForFile(theFile));
            layerManager.setUnderlayColorTable(flag ? 1 : 0,theFile);
            // The first underlay is redrawn when any underlay exists, the second only when there
            // are two.
            if(redraw && ((!flag && layerManager.numUnderlays()>0) || layerManager.numUnderlays()>1)){
                drawAllFrames();
                repaint = true;
            }
        }
        if(repaint)
            display.repaint();
    }
    

    /**  Handles communication about the fact that the color table has changed content.
     *   If the color table is in use by an IFF underlay, all frames are redrawn.
     */
    public void colorTableContentChanged (String theC) {
        File theFile = colorTableInfo.getFileForName(theC);
        // Only IFF underlays using the changed table matter. Both cached models are dropped, since
        // either may have been built from that table.
        if ((layerManager.numUnderlays()>0 &&
            layerManager.underlayInfo(0).getDepictableType().equals("IFF") &&
            colorBooks[0].getColorTableChoice(layerManager.underlayInfo(0)).equals(theFile))
            || (layerManager.numUnderlays()>1 &&
                layerManager.underlayInfo(1).getDepictableType().equals("IFF") &&
                colorBooks[1].getColorTableChoice(layerManager.underlayInfo(1)).equals(theFile)))
        {
            imageColorModels[1] = imageColorModels[0] = null;
            drawAllFrames();
            display.repaint();
        }
    }
    
    
    
    /**  Gets the first image opacity.
     *   @return  The first image opacity.
     */
    public int getFirstImageOpacity(){
        
        return firstImageOpacity;
    }
    
    
    
    /**  Gets the second image opacity.
     *   @return  The second image opacity.
     */
    public int getSecondImageOpacity(){
        
        return secondImageOpacity;
    }
    
    
    
    /**  Gets whether image opacities are synchronized.
     *   @return  Whether image opacities are synchronized.
     */
    public boolean imageOpacitiesSynchronized(){
        
        return componentManager.getToggle("synchronizeImageOpacitiesToggle");
    }
    
    
    
    /**  Resets the image opacity to its default.
     *   @param  selectSecondItem     Whether the second underlay
     *                                should be operated on.
     *   @param  doQuickRedrawToUser  Whether to redraw the frames.
     */
    public void resetImageOpacity(boolean selectSecondItem,boolean doQuickRedrawToUser){
        
        boolean repaintNeeded = false;
        // The defaults are 100 for the first underlay and 50 for the second. With synchronisation
        // the partner becomes 100 minus the default. Resetting the second makes the first 50, and
        // resetting the first makes the second 0.
        boolean synchronizeImageOpacities =
            componentManager.getToggle("synchronizeImageOpacitiesToggle");
        synchronized(cache){
            if(selectSecondItem)
                secondImageOpacity = SECOND_IMAGE_OPACITY_DEFAULT;
            else firstImageOpacity = FIRST_IMAGE_OPACITY_DEFAULT;
            imageColorModels[selectSecondItem ? 1 : 0] = null;
            if(synchronizeImageOpacities){
                if(selectSecondItem)
                    firstImageOpacity = 100 - secondImageOpacity;
                else secondImageOpacity = 100 - firstImageOpacity;
                imageColorModels[selectSecondItem ? 0 : 1] = null;
            }
            if(synchronizeImageOpacities || !selectSecondItem){
                componentManager.setChoice("firstImageOpacityChoice",
                        Integer.toString(firstImageOpacity));
                layerManager.setUnderlayOpacity(0,firstImageOpacity);
            }
            if(synchronizeImageOpacities || selectSecondItem){
                componentManager.setChoice("secondImageOpacityChoice",
                        Integer.toString(secondImageOpacity));
                layerManager.setUnderlayOpacity(1,secondImageOpacity);
            }
            if(doQuickRedrawToUser
                    && (((synchronizeImageOpacities || !selectSecondItem) && layerManager.numUnderlays()>0)
                    || layerManager.numUnderlays()>1)){
                drawAllFrames();
                repaintNeeded = true;
            }
        }
        if(repaintNeeded)
            display.repaint();
    }
    
    
    
    /**  Sets the image opacity.
     *   @param  selectSecondItem  Whether the second
     *                             (sic) underlay should be
     *                             operated on.
     *   @param  opacity            The opacity (0-100).
     */
    public void setImageOpacity(boolean selectSecondItem,int opacity){
        
        // Opacity is a percentage. With synchronisation on, the other underlay gets 100 minus it;
        // for example, setting the second to 30 gives the first 70. Each affected color model is
        // dropped, because paintUnderlay bakes the opacity into the model.
        boolean repaintNeeded = false;
        int j = 0;
        boolean synchronizeImageOpacities =
            componentManager.getToggle("synchronizeImageOpacitiesToggle");
        synchronized(cache){
            if(selectSecondItem)
                secondImageOpacity = opacity;
            else firstImageOpacity = opacity;
            imageColorModels[selectSecondItem ? 1 : 0] = null;
            if(synchronizeImageOpacities){
                opacity = 100 - opacity;
                if(selectSecondItem)
                    firstImageOpacity = opacity;
                else secondImageOpacity = opacity;
                imageColorModels[selectSecondItem ? 0 : 1] = null;
            }
            if(synchronizeImageOpacities || !selectSecondItem){
                componentManager.setChoice("firstImageOpacityChoice",
                        Integer.toString(firstImageOpacity));
                layerManager.setUnderlayOpacity(0,firstImageOpacity);
            }
            if(synchronizeImageOpacities || selectSecondItem){
                componentManager.setChoice("secondImageOpacityChoice",
                        Integer.toString(secondImageOpacity));
                layerManager.setUnderlayOpacity(1,secondImageOpacity);
            }
            // A redraw happens only when a changed underlay exists. The first counts when any
            // underlay is loaded, the second only when there are two.
            if((synchronizeImageOpacities || !selectSecondItem) && layerManager.numUnderlays()>0
                || layerManager.numUnderlays()>1){
                drawAllFrames();
                repaintNeeded = true;
            }
        }
        if(repaintNeeded)
            display.repaint();
    }
    
    
    
    /**  Synchronizes image opacities.
     */
    public void synchronizeImageOpacities(){
                
        boolean repaintNeeded = false;
        synchronized(cache){
            // The first opacity is kept and the second derived from it; for example, 80 and 50
            // become 80 and 20.
            if(firstImageOpacity + secondImageOpacity != 100){
                secondImageOpacity = 100 - firstImageOpacity;
                imageColorModels[1] = null;
                componentManager.setChoice("secondImageOpacityChoice",
                        Integer.toString(secondImageOpacity));
                layerManager.setUnderlayOpacity(1,secondImageOpacity);
                if(layerManager.numUnderlays()>1){
                    drawAllFrames();
                    repaintNeeded = true;
                }
            }
        }
        if(repaintNeeded)
            display.repaint();
    }
    
    /** Gets a file representing an image to open.
    *   @return The image file to open, or null if the open is cancelled.
    */
   public File getImageFile () {
       // The option panel is built once. Its JPEG box starts from the stored lossyImageCompression
       // setting, or true if none is stored.
       if (openImageOptionPane == null) {
           openImageOptionPane = new JPanel();
           Boolean b = (Boolean)stateHolder.get(mainManager, "lossyImageCompression");
           boolean lossy = b != null ? b.booleanValue() : true;
           lossyCompressImages = new JCheckBox("<html>Convert<br>to JPEG</html>",lossy);
           openImageOptionPane.add(lossyCompressImages);
       }
       File[] fVec = mainManager.getUserFile(0, 0, imageDirectory,
               defaultImageFile,FileChooserFilters.getFileFilter(FileChooserFilters.IMAGE_FILTER),openImageOptionPane);
       // The box's state is passed on even if the dialog is cancelled.
       mainManager.setUserSuppliedImageLossyCompression(lossyCompressImages.isSelected());

       // fVec holds the chosen file at index 0 and its directory at index 1.
       if (fVec != null) {
           imageDirectory = fVec[1];
           defaultImageFile = fVec[0];
           return defaultImageFile;
       } else {
           return null;
       }
   }
   
   /** Asks for an output file for "Save As Image File".
   **/
   public void saveAsImageFile (boolean allFrames) {
       // The option pane is built on first use and then kept, so its choices persist within the
       // session.
       if (saveImageOptionPane == null)
           saveImageOptionPane = new SaveImageOptionContent(stateHolder,mainManager);
       // For an animated save, a remembered name with another extension is proposed with .gif
       // instead; for example, chart.png becomes chart.gif. Names with no extension or a trailing
       // dot are left to the check below.
       if(allFrames && defaultImageFile!=null){
           String name = defaultImageFile.getName();
           int index = name.lastIndexOf('.');
           if(index!=-1 && index!=name.length()-1){
               if(!name.substring(index + 1)
                       .toLowerCase().equals("gif")){
                   defaultImageFile =
                       new File(defaultImageFile.getParentFile(),
                               defaultImageFile.getName().substring(0,
                               index) + ".gif");
               }
           }
       }
       Logger.logVerbose("Default image file is " + defaultImageFile + ".");
       File[] fVec = mainManager.getUserFile(1, 0,
               imageDirectory,
               defaultImageFile,FileChooserFilters.getFileFilter(allFrames ? FileChooserFilters.GIF_FILTER : FileChooserFilters.WRITEABLE_IMAGE_FILTER),
               saveImageOptionPane);
       if(fVec!=null){
           imageDirectory = fVec[1];
           defaultImageFile = fVec[0];
           saveImageOptionPane.saveState();
           boolean transparent = saveImageOptionPane.useTransparency();
           boolean withLegends = saveImageOptionPane.includeLegends();
           // targetWidth is 0, so targetDimension is null and the image is saved at the display
           // size.
           int targetWidth = 0;
           double pctHeight = ((double)display.getHeight()) /
               ((double)display.getWidth());
           Dimension targetDimension = targetWidth == 0 ? null : new Dimension(
                   targetWidth, (int)(((double)targetWidth) * pctHeight + 0.5));
           boolean rescale = false;
           
           // append the necessary extension if it is missing
           String defaultName = defaultImageFile.getName();
           int perIndex = defaultName.lastIndexOf('.');
           // A missing extension is added: gif for all frames, png otherwise. A trailing dot
           // receives only the extension, so both map. and map become map.png.
           if(perIndex==-1 || perIndex==defaultName.length()-1) {
               if(allFrames)
                   defaultImageFile = new File(defaultImageFile.getParentFile(),defaultName + 
                           ((perIndex==defaultName.length()-1) ? "gif" : ".gif"));
               else
                   defaultImageFile = new File(defaultImageFile.getParentFile(),defaultName +
                           ((perIndex==defaultName.length()-1) ? "png" : ".png"));
           }
           else if(allFrames && !defaultName.substring(perIndex + 1)
                   .toLowerCase().equals("gif")){
               mainManager.showMessageDialog("This image file format does " +
                       "not support multiple-framed animated images, so it " +
                       "cannot be saved.",2);
               return;
           }else if(saveImageOptionPane.useTransparency() &&
                   !defaultName.substring(perIndex + 1)
                       .toLowerCase().equals("png") && !defaultName.substring(perIndex + 1)
                       .toLowerCase().equals("gif")){
               // Only png and gif keep transparency; the user may choose to save without it.
               if(mainManager.getUserAnswer("This image file format does " +
                   "not support transparency.  Save anyway?",false
                       )==1)
                   return;
               transparent = false;
           }
           
           // prevent overwrite if the file exists
           if ( defaultImageFile.exists() ) {
               // An answer of 1 cancels the save; any other answer overwrites the file.
               if ( mainManager.getUserAnswer(
                        "This file exists.  Overwrite it?", false)
                   ==1)
                   return;
           }
           
           boolean saved = true;
           // Frames are rendered under the cache lock so they are not redrawn or changed part-way.
           synchronized(cache){
               saved = saveAsImageFile(allFrames ? -1 : display.getFrameIndex(),defaultImageFile,
                       transparent,withLegends,targetDimension,rescale);
           }
           if(!saved) mainManager.showMessageDialog("The image could not be saved.",
                   1);
       }
   }
   
   
   /** Get user input and send display to WWW.
   **/
   public void sendToWWW (String theS) {
       // theS is "sendToWeb", one separator character, then the arguments; for example, "sendToWeb
       // close" gives "close". A shorter string throws.
       String args = theS.substring(("sendToWeb").length()+1);
       if(args.startsWith("close")) {
           int ans = mainManager.getUserAnswer("Close web discussion?",false);
           if(ans==0) {
               String sendScript = " ";
               String     currO  = System.getProperty("os.name");
               // The script is chosen by operating system name. On any other system the command
               // stays blank, Runtime.exec rejects it, and the failure dialog is shown.
               if ( currO.startsWith("Windows") ) {
                   sendScript = "cmd /c ..\\windows\\sendToWeb.bat "+args;
               }
               else if ( currO.startsWith("Linux") ) {
                   sendScript = "../linux/sendToWeb "+args;
               }
               else {
                   Logger.logDebug("Unknown O/S; unable to select close script");
               }
               try {
                   Runtime.getRuntime().exec(sendScript);
               } catch (Exception e) {
                   mainManager.showMessageDialog("Can't close web discussion.",1);
                   return;
               }
               mainManager.showMessageDialog("Web discussion closed.",1);
           }
           return;
       }
       if(args.equals("options"))
       {
           boolean ans = mainManager.getUserInputViaDialog("Send To Web Image Options", sendToWebImageContent);
           if(ans) sendToWebImageContent.saveState();
           return;
       }
       
       int ans = mainManager.getUserAnswer("Send the current display " +
               "to the web?",false);
       if(ans==0){
           // save drawing as KMZ if KML is to be created
           if(sendToWebImageContent.createKML()){
               // loop through the tools; save the scribble tool as a KMZ
               for(int i = 0;i < tools.length;i++){
                   // Only the first scribble tool found saves its drawing.
                   if(tools[i] instanceof ScribbleClient){
                       ((ScribbleClient)tools[i]).saveDrawingAsKMZ();
                       break;
                   }
               }
           }
           boolean done = true;
           File file = null;
           // With no image type chosen, no image is made and the script still runs.
           if ( sendToWebImageContent.getImageType() != null ){ 
               synchronized(cache){
                   // Any image type other than gif or png is written as jpg.
                   if (sendToWebImageContent.getImageType().equals("gif"))
                       file = new File("../data/depictables/images/Scratch","GraphiCast.gif");
                   else if ( sendToWebImageContent.getImageType().equals("png"))
                       file = new File("../data/depictables/images/Scratch","GraphiCast.png");
                   else
                       file = new File("../data/depictables/images/Scratch","GraphiCast.jpg");
                   
                   // targetWidth is 0, so targetDimension is null and the image is written at the
                   // display size.
                   int targetWidth = 0;
                   double pctHeight = ((double)display.getHeight()) /
                       ((double)display.getWidth());
                   
                   Dimension targetDimension = targetWidth == 0 ? null : new Dimension(
                           targetWidth, (int)(((double)targetWidth) * pctHeight + 0.5));
                   
                   // makeMultiFramed passes -1, which renders every frame into one animated image.
                   done = saveAsImageFile(
                           sendToWebImageContent.makeMultiFramed() ? -1 : display.getFrameIndex(),
                           file,sendToWebImageContent.useTransparency(),
                           sendToWebImageContent.includeLegends(),
                           targetDimension,
                           false);
               }
               
               if(!done){
                   mainManager.showMessageDialog("Can't create " + file + ".",
                           1);
               }
           }
           if(done){
               String sendScript = " ";
               String     currO  = System.getProperty("os.name");
               if ( currO.startsWith("Windows") ) {
                   sendScript = "cmd /c ..\\windows\\sendToWeb.bat "+args;
               }
               else if ( currO.startsWith("Linux") ) {
                   sendScript = "../linux/sendToWeb "+args;
               }
               else {
                   Logger.logDebug("Unknown O/S; unable to select send script");
               }
               // Run the send script
               try {
                   Runtime.getRuntime().exec(sendScript);
               } catch (Exception e) {
                   mainManager.showMessageDialog("Can't send web image to the Web server.",1);
                   return;
               }
           }
            // Create the world file
            if ( sendToWebImageContent.getImageType() != null )
                createWorldFile("custom");
       }
       return;
   }
   
   /**  Create the world file for the Scratch directory
    *
    */
   public void createWorldFile(String theScaleName){
       
       int lineFeed = 10;
       int cReturn = 13;
       String pixelWidthStr ;
       String pixelHeightStr ;
       String originXStr;
       String originYStr;
       
       // get LatLong object for three corners and the center.
       LatLong ulLatLong = converter.convert(new Point(0, 0));
       LatLong urLatLong = converter.convert(new Point(display.getWidth(), 0));
       LatLong llLatLong = converter.convert(new Point(0, display.getHeight()));
       LatLong ccLatLong = converter.convert(new Point(display.getWidth()/2, display.getHeight()/2));
       CoordXfm cXfm = new CoordXfm(LocalizationInfo.getLocalizationInfo(localization));
       
       // Index 0 from computeDistanceBearing is the edge length. Multiplied by 1000 and divided by
       // the pixel count, it gives the ground size of one pixel. Example: a length of 800 across
       // 800 px gives 1000 per pixel.
       float[] horizontalDist = cXfm.computeDistanceBearing(ulLatLong.lat, ulLatLong.lon, urLatLong.lat, urLatLong.lon);
       float[] verticalDist = cXfm.computeDistanceBearing(ulLatLong.lat, ulLatLong.lon, llLatLong.lat, llLatLong.lon);
       
       float pixelWidth = 1000*horizontalDist[0]/display.getWidth();
       // Pixel height is negative because image rows run downward while the world y axis runs
       // upward, as world files expect.
       float pixelHeight = -1000*verticalDist[0]/display.getHeight();
       
       File fileName;
       // png images get a .pgw world file; every other type gets .jgw.
       if(sendToWebImageContent.getImageType().equals("png")) 
           fileName = new File("../data/depictables/images/Scratch","GraphiCast.pgw");
       else
           fileName = new File("../data/depictables/images/Scratch","GraphiCast.jgw");
       
       // For UTM the origin is the upper-left corner projected with the display centre's longitude
       // as the third argument.
       if (theScaleName.equals("UTM")) {
           float[] xy = cXfm.latLonToXYUTM(ulLatLong.lat, ulLatLong.lon, ccLatLong.lon);
           pixelWidthStr = Float.toString(pixelWidth);
           pixelHeightStr = Float.toString(pixelHeight);
           originXStr = Float.toString(xy[0]);
           originYStr = Float.toString(xy[1]);
           
       }
       else {
           ScaleInfo scaleInfo = this.getScaleInfo();
           // Convert the scale's reference location to display coordinates.
           double [] param = scaleInfo.getParameters();
           double parLRC = param[0];
           double parLLC = param[1];
           
           // param[1] goes in as the first LatLong argument and param[0] as the second. The origin
           // is placed so that this reference point's pixel maps to world 0,0. Example: pixel
           // width 1000 with the point at x 250 gives origin X -250000.
           Point tmpPt = converter.convert( new LatLong((float)parLLC, (float)parLRC));
           pixelWidthStr = Float.toString(pixelWidth);
           pixelHeightStr = Float.toString(pixelHeight);
           
           originXStr = Float.toString(pixelWidth*tmpPt.x*-1);
           originYStr = Float.toString(pixelHeight*tmpPt.y*-1);
           
       }
       
       try {
           FileOutputStream out = new FileOutputStream(fileName.getPath());
           // Six lines in world file order: x pixel size, two rotation terms fixed at 0, y pixel
           // size, then the x and y of the upper-left pixel. Lines are separated by a bare line
           // feed, and write failures are only logged.
           out.write(pixelWidthStr.getBytes());              out.write(lineFeed);
           out.write(new String("0").getBytes());            out.write(lineFeed);
           out.write(new String("0").getBytes());            out.write(lineFeed);
           out.write(pixelHeightStr.getBytes());             out.write(lineFeed);
           out.write(originXStr.getBytes());    out.write(lineFeed);
           out.write(originYStr.getBytes());
           out.flush();
           out.close();
       }
       catch (Exception e) {
           Logger.logDebug("Encountered error in creating "+fileName);
       }
   } 
   
   /** Save the current image for this frame or all frame to the server. */
   public void storeOnServer (boolean justThisFrame) {
       // Does nothing unless enabled through setStoreOnServer. With justThisFrame only frame index
       // 0 is sent. Otherwise every frame from 0 to loop length - 1 is sent, each after a 300 ms
       // pause, and then the starting frame index is restored.
       if ( !storeOnServerEnabled )
           return;
       
       mainManager.displayCursor(Cursor.WAIT_CURSOR);
       String utilDir      = System.getProperty ("fxc.home", "../..") + "/fsl/data/state";
       boolean problem = false;
       int startFrame = getFrameIndex();
       int endFrame = 0;
       if (justThisFrame)
           endFrame = 1;
       else
           endFrame = display.getLoopLength();
       int fIndex = 0;
       for (fIndex = 0; fIndex < endFrame; fIndex++) {
           try {
               Thread.sleep(300);
           } catch(Exception e) {
               Logger.logBug("Sleep interrupted.",e);
           }
           setFrameIndex(fIndex);
           mainManager.displayStatusText("Sending frame " + (fIndex+1) + " to Web", 0);
           handleContentChange(false);
           // Needed to paint/tile properly.
           display.paintImmediately(0,0,display.getWidth(),display.getHeight());
           // Frames whose first underlay has one of these keys are saved as JPEG.
           String extension = "png";
           long[] jpgPicFileNameKeys = {171L, 174L, 180L, 911L, 801L, 131L, 912L, 802L, 132L,
                   913L, 803L, 133L, 914L, 804L, 134L, 915L, 805L, 135L, 916L, 806L, 136L,
                   917L, 807L, 137L, 920L, 810L, 980L}; 
           // The extension is jpg when the first underlay's key is in the list above. It is png
           // otherwise, including when no underlay is loaded.
           if ( layerManager.numUnderlays() > 0 ) {
               long itsKey = layerManager.underlayInfo(0).getDepictKey();
               for (int i = 0; i < jpgPicFileNameKeys.length; i++) {
                   if ( jpgPicFileNameKeys[i] == itsKey )
                       extension = "jpg";
               }
           }
           File imageFile = new File(utilDir, "GraphiCast"+fIndex+"."+extension);
           if ( display.saveAsJPEG(imageFile,extension) ) {
               // Read the saved image back into a byte array
               try {
                   FileInputStream in = new FileInputStream(imageFile);
                   byte[] intArrayOfJpg = new byte[(int)imageFile.length()];
                   int offset = 0;
                   int numRd;
                   // read may return fewer bytes than requested, so it loops until the buffer is
                   // full or the file ends. A short read counts as a problem, but the upload
                   // script still runs.
                   while ( offset < intArrayOfJpg.length
                           && (numRd=in.read(intArrayOfJpg, offset, intArrayOfJpg.length-offset)) >= 0)
                   {
                       offset += numRd;
                   }
                   in.close();
                   if (offset < intArrayOfJpg.length) {
                       throw new Exception("could not read all of file");
                   }
               } catch (Exception e) {
                   Logger.logProblem("Could not read "+imageFile+" into byte array: "+e);
                   problem = true;
               }
               
               String sendScript = " ";
               String     currO  = System.getProperty("os.name");
               if ( currO.startsWith("Windows") ) {
                   // The script arguments are the frame index, the last frame index and the
                   // extension. Example: with 12 frames they run from load 0 11 png to load 11 11
                   // png.
                   sendScript = "cmd /c ..\\windows\\storeOnServer.bat load "+fIndex+" "+(endFrame-1)+" "+extension;
               }
               else if ( currO.startsWith("Linux") ) {
                   sendScript = "../linux/storeOnServer load "+fIndex+" "+(endFrame-1)+" "+extension;
               }
               else {
                   Logger.logDebug("Unknown O/S; unable to select send script");
               }
               // Run the store on server script
               try {
                   Runtime.getRuntime().exec(sendScript);
               } catch (Exception e) {
                   // A script that cannot be started aborts the whole upload after restoring the
                   // cursor.
                   mainManager.displayCursor(Cursor.DEFAULT_CURSOR);
                   mainManager.showMessageDialog("Can't send web image to the Web server.",1);
                   return;
               }
           } else {
               problem = true;
           }
       }
       // Reset the frame index to its initial value.
       setFrameIndex(startFrame);
       mainManager.displayStatusText("Frame index set to 1.", 0);
       handleContentChange(false);
       // Needed to paint/tile properly.
       display.paintImmediately(0,0,display.getWidth(),display.getHeight());
       mainManager.displayCursor(Cursor.DEFAULT_CURSOR);
       mainManager.displayStatusText("Web update completed",0);
       if ( problem )
           mainManager.showMessageDialog("At least one frame could not be "+
                   "uploaded to the Web server; see the log for details.",2);
       return;
   }
   
   
   /** Runs the store-on-server script with the given action. */
   public void markServer (String action) {
       if ( !storeOnServerEnabled )
           return;
       
       String sendScript = " ";
       String     currO  = System.getProperty("os.name");
       if ( currO.startsWith("Windows") ) {
           sendScript = "cmd /c ..\\windows\\storeOnServer.bat "+action;
       }
       else if ( currO.startsWith("Linux") ) {
           sendScript = "../linux/storeOnServer "+action;
       }
       else {
           Logger.logDebug("Unknown O/S; unable to select send script.");
       }
       try {
           Runtime.getRuntime().exec(sendScript);
       } catch (Exception e) {
           mainManager.showMessageDialog("Can't send web image to the Web server",1);
           return;
       }
   }
   
   
   /**  Saves the contents of the display to image files for inclusion
    *   in a slide.
    *   @param  slideName      The name to use for the slide, or <i>null</i>
    *                           if no name has been specified by the user.
    *   @param  thisFrameOnly  Whether only the current frame is to be saved.
    *   @param  slideNumber    Unique slide number to assign to the slide.
    *   @return  A slide bundle holding information on the slide.
    */
   public SlideBundle createSlideBundle(String slideName,boolean thisFrameOnly,
           int slideNumber){
       
       // The cache lock is held for the whole capture, so no redraw changes frames between
       // setFrameIndex and the save. Animation is paused so the frame index stays where it is set,
       // and it is resumed afterwards.
       synchronized(cache){
           String slideFileDirectory = mainManager.getSlideFileDirectory();
           try{
               // mkdir simply returns false when the directory already exists.
               new File(slideFileDirectory).mkdir();
           }catch(Exception ex){
               // ignored
           }
           boolean resumeAnimation = display.isAnimationRunning();
           if(resumeAnimation){
               display.runAnimation(false);
           }
           int previousFrameIndex = display.getFrameIndex();
           String[] imageFiles;
           if(thisFrameOnly){
               imageFiles = new String[1];
           }else{
               imageFiles = new String[display.getLoopLength()];
           }
           // In single-frame mode the loop runs exactly once, for the current frame, and stores
           // its name in slot 0. Otherwise it covers every frame.
           for(int i=(thisFrameOnly ? previousFrameIndex : 0);
               (thisFrameOnly && i == previousFrameIndex) || (!thisFrameOnly && i<imageFiles.length);i++){
               GregorianCalendar g = new GregorianCalendar();
               g.setTimeZone(TimeZone.getTimeZone("GMT"));
               // Names use the current GMT time to the millisecond plus the frame, in the form
               // year-MM-dd_HH.mm.ss.SSS-frame.jpg. MONTH is zero-based, hence the + 1. The time
               // is read for each frame separately.
               imageFiles[thisFrameOnly ? 0 : i] = g.get(GregorianCalendar.YEAR) + "-" +
                   convertToString(g.get(GregorianCalendar.MONTH)+1,2) + "-" +
                   convertToString(g.get(GregorianCalendar.DATE),2) + "_" +
                   convertToString(g.get(GregorianCalendar.HOUR_OF_DAY),2) + "." +
                   convertToString(g.get(GregorianCalendar.MINUTE),2) + "." +
                   convertToString(g.get(GregorianCalendar.SECOND),2) + "." +
                   convertToString(g.get(GregorianCalendar.MILLISECOND),3) +
                   "-" + (thisFrameOnly ? 0 : i) + ".jpg";
               setFrameIndex(i);
               handleContentChange(false);
               // Needed to paint/tile properly.
               display.paintImmediately(0,0,display.getWidth(),display.getHeight());
               display.saveAsJPEG(new File(slideFileDirectory,
                       imageFiles[thisFrameOnly ? 0 : i]),"jpg");
               // Pause for a minimum amount of time.
               try{
                   Thread.currentThread();
                   Thread.sleep(250);
               }catch(Exception ex){
                   Logger.logBug("Sleep interrupted.",ex);
               }
           }
           if(previousFrameIndex!=display.getFrameIndex()){
               setFrameIndex(previousFrameIndex);
               handleContentChange(true);
           }
           if(resumeAnimation){
               display.runAnimation(true);
           }
           // In single-frame mode the slide name gets the one-based frame number appended; for
           // example, frame index 2 gives Name (3).
           SlideBundle bundle = new SlideBundle(slideName == null ? null :
               slideName + (thisFrameOnly ? " (" + (previousFrameIndex + 1) + ")" : ""),
               slideNumber,imageFiles,null,null);
           return bundle;
       }
   }
   
   /**  Creates snapshot JPEG images of every frame.
    */
   public void createSnapshotJPEGs(final String baseNamePrefix){
       
       // paintImmediately must run on the event dispatch thread. A call from any other thread
       // re-enters through invokeAndWait and blocks until the snapshots are written.
       if(!SwingUtilities.isEventDispatchThread()){
           try{
               class CreateSnapshotJPEGs implements Runnable{
                   private String baseNamePrefix;
                   public CreateSnapshotJPEGs(String baseNamePrefix){
                       this.baseNamePrefix = baseNamePrefix;
                   }
                   public void run(){
                       createSnapshotJPEGs(baseNamePrefix);
                   }
               }
               SwingUtilities.invokeAndWait(new CreateSnapshotJPEGs(baseNamePrefix));
           }catch(Exception ex){
               Logger.logBug("Could not create display snapshot JPEGs.",ex);
           }
       }else{
           synchronized(cache){
               boolean resumeOnce = display.isAnimationRunning();
               if(resumeOnce)
                   display.runAnimation(false);
               int previousFrameIndex = display.getFrameIndex();
               File imageFile;
               int numFrames = display.getLoopLength();
               // Save the image for each frame.
               int frameIndex;
               for (frameIndex = 0; frameIndex < numFrames; frameIndex++)
               {
                   // Files are named prefix + frame index + .jpg; for example, the prefix snap at
                   // frame 2 gives snap2.jpg.
                   imageFile = new File(baseNamePrefix+frameIndex+".jpg");
                   setFrameIndex(frameIndex);
                   handleContentChange(false);
                   // Needed to paint/tile properly.
                   display.paintImmediately(0,0,display.getWidth(),display.getHeight());
                   display.saveAsJPEG(imageFile,"jpg");
                   // Pause for a minimum amount of time.
                   try{
                       Thread.currentThread();
                       Thread.sleep(250);
                   }catch(Exception ex){
                       Logger.logBug("Sleep interrupted.",ex);
                   }
               }
               if(previousFrameIndex!=display.getFrameIndex()){
                   setFrameIndex(previousFrameIndex);
                   handleContentChange(true);
               }
               if(resumeOnce)
                   display.runAnimation(true);
           }
       }
   }
   
   /**  Changes the color palette.
    */
   public void changePalette(){
       // The dialog edits a clone, so cancelling leaves the live palette untouched. An unchanged
       // palette skips saving and redrawing.
       DisplayPalette newDisplayPalette = (DisplayPalette)displayPalette.clone();
       DisplayPaletteContent content = new DisplayPaletteContent(newDisplayPalette, mainManager);
       boolean canceled = 
           !mainManager.getUserInputViaDialog("Display Palette", content);
       if (!canceled && !newDisplayPalette.equals(displayPalette)){
           displayPalette = newDisplayPalette;
           // save off this new color palette in the state file.
           stateHolder.add(this,"palette",displayPalette);
           stateHolder.save();
           setPopupMenuColorChoices();
           
           // redraw the display
           synchronized(cache){
               drawAllFrames();
           }
         display.setBackground(displayPalette.getBackgroundColor());
           display.repaint();
       }
   }
   
   
   /**  Toggles on or off the user choice of location mode, in which a single
    *   location is being awaited.
    *   @param  userChoice   Whether a mouse-click location is being awaited.
    */
   public void toggleUserChoiceOfLocationMode(boolean userChoice){
       
       // If the active tool is currently in edit mode, force it out.
       if ( userChoice ) {
           // An edit in progress is cancelled so the next click goes to location choice.
           Tool theActiveTool = getActiveTool();
           if ( null != theActiveTool ) {
               theActiveTool.cancelEdit();
           }
       }
       mainWindowWaitingForMouseClick = userChoice;    
       display.setCursor(Cursor.getPredefinedCursor(userChoice ? Cursor.CROSSHAIR_CURSOR : Cursor.DEFAULT_CURSOR));
   }
   
   /**  Handles a command event.
    *   @param  command  Command for the event.
    *   @param  data     Data pertaining to the event, or <i>null</i>
    *                    if no data pertains.
    *   @return  Whether the event was handled.
    */
   public boolean handleCommandEvent(String command, Object data){
       
       Depictable selectedDepict = null;
       int selectedFrame = 0;
       // The layer behind the popup may have been replaced since the popup opened. If the key now
       // at selectedLayer differs from the recorded one, a command the layer's manager would
       // handle is swallowed (returns true) rather than applied to another layer. Other commands
       // fall through to the active tool. selectedDepictManager is set only for map and non-tool
       // overlay legends, so underlay and tool selections skip this step.
       if(selectedDepictManager!=null){
           synchronized(cache){
               int frameIndex = getFrameIndex();
               long key = selectedIsMap ?
                   layerManager.mapKey(selectedLayer) : layerManager.overlayKey(selectedLayer);
               if(key!=selectedInfo.getDepictKey()){
                   String[] commands = selectedDepictManager.getCommandEventsHandled();
                   for(int i=0;i<commands.length;i++)
                       if(command.equals(commands[i])){
                           Logger.logVerbose("Command ignored because selected layer changed.");
                           return true;
                       }
               }else{
                   selectedDepict = selectedIsMap ? cache.getMapForFrame(key,frameIndex) :
                       cache.getProductForFrame(key,frameIndex);
                   selectedFrame = frameIndex;
               }
           }
       }
       if(selectedDepict!=null && selectedDepictManager.handleCommandEvent(selectedDepict,selectedInfo,
               selectedDispProps,selectedIsMap,selectedFrame,command,data))
           return true;
       Tool activeTool = getActiveTool();
       if(activeTool!=null)
           return activeTool.handleCommandEvent(command,data);
       return false;
   }
   
   
   /**  Handles a toggle event.
    *   @param  command  Command for the event.
    *   @param  state    Toggle state.
    *   @param  data     Data pertaining to the event, or <i>null</i>
    *                    if no data pertains.
    *   @return  Whether the event was handled.
    */
   public boolean handleToggleEvent(String command, boolean state, Object data){
       
       Depictable selectedDepict = null;
       int selectedFrame = 0;
       // The same stale-selection check as in handleCommandEvent, applied to toggles.
       if(selectedDepictManager!=null){
           synchronized(cache){
               int frameIndex = getFrameIndex();
               long key = selectedIsMap ?
                   layerManager.mapKey(selectedLayer) : layerManager.overlayKey(selectedLayer);
               if(key!=selectedInfo.getDepictKey()){
                   String[] toggles = selectedDepictManager.getToggleEventsHandled();
                   for(int i=0;i<toggles.length;i++)
                       if(command.equals(toggles[i])){
                           Logger.logVerbose("Toggle ignored because selected layer changed.");
                           return true;
                       }
               }else{
                   selectedDepict = selectedIsMap ? cache.getMapForFrame(key,frameIndex) :
                       cache.getProductForFrame(key,frameIndex);
                   selectedFrame = frameIndex;
               }
           }
       }
       if(selectedDepict!=null && selectedDepictManager.handleToggleEvent(selectedDepict,selectedInfo,
               selectedDispProps,selectedIsMap,selectedFrame,command,state,data))
           return true;
       Tool activeTool = getActiveTool();
       if(activeTool!=null)
           return activeTool.handleToggleEvent(command,state,data);
       return false;
   }
   
   
   /**  Handles a choice event.
    *   @param  command  Command for the event.
    *   @param  choice   Choice for the event.
    *   @param  data     Data pertaining to the event, or <i>null</i>
    *                    if no data pertains.
    *   @return  Whether the event was handled.
    */
   public boolean handleChoiceEvent(String command, String choice, Object data){
       
       Depictable selectedDepict = null;
       int selectedFrame = 0;
       // The same stale-selection check as in handleCommandEvent, applied to choices.
       if(selectedDepictManager!=null){
           synchronized(cache){
               int frameIndex = getFrameIndex();
               long key = selectedIsMap ?
                   layerManager.mapKey(selectedLayer) : layerManager.overlayKey(selectedLayer);
               if(key!=selectedInfo.getDepictKey()){
                   String[] choices = selectedDepictManager.getChoiceEventsHandled();
                   for(int i=0;i<choices.length;i++)
                       if(command.equals(choices[i])){
                           Logger.logVerbose("Choice ignored because selected layer changed.");
                           return true;
                       }
               }else{
                   selectedDepict = selectedIsMap ? cache.getMapForFrame(key,frameIndex) :
                       cache.getProductForFrame(key,frameIndex);
                   selectedFrame = frameIndex;
               }
           }
       }
       if(selectedDepict!=null && selectedDepictManager.handleChoiceEvent(selectedDepict,selectedInfo,
               selectedDispProps,selectedIsMap,selectedFrame,command,choice,data))
           return true;
       Tool activeTool = getActiveTool();
       if(activeTool!=null)
           return activeTool.handleChoiceEvent(command,choice,data);
       return false;
   }
   
   
   /**  Indicates that multiple commands will be executed.  Can be used
    *  to temporarily deactivate multiple drawings.
    */
   public void multipleCommandsStarting(){
       
       Tool tool = getActiveTool();
       if(tool!=null)
           tool.multipleCommandsStarting();
   }
   
   
   /**  Indicates that multiple commands ended.
    */
   public void multipleCommandsFinished(){
       
       Tool tool = getActiveTool();
       if(tool!=null)
           tool.multipleCommandsFinished();
   }
   
   
   
   /**  Loads the information in the indicated watch/warning polygon. */
   public void loadWatchWarningPolygon(File file){
       Tool tool = getActiveTool();
       if(tool!=null && (tool instanceof ScribbleClient))
           ((ScribbleClient)tool).loadWatchWarningPolygon(file);
       else Logger.logBug("Watch/warning polygon cannot be loaded; no active drawing tool found.",new Exception());
   }

    
   /**  Gets an array of drawing color choices.
    *   @return  The color choices.
     */
    public Color[] getDrawingColorChoices(){
       
       return ScribbleClient.getColorChoices(componentManager);
   }
   
   
    
    /**  Gets the identifier for Send To FAA commands from the Web.
     *   @return  The identifier.
     */
    public String getSendToFAAIdentifier(){
      
        return ScribbleClient.getSendToFAAIdentifier();
    }
    
    
    
   /**  Gets an array of drawing line thickness choices.
    *   @return  The line thickness choices.
    */
   public String[] getDrawingLineThicknessChoices(){
       
       return ScribbleClient.getLineThicknessChoices(componentManager);
   }
   
   
    
    /**  Gets an array of drawing contour label fontsize choices.
     *   @return  The fontsize choices.
     */
    public String[] getDrawingContourLabelSizeChoices(){
        
        return ScribbleClient.getContourLabelSizeChoices(componentManager);
    }
    
    
    
    /**  Gets an array of drawing annotation fontsize choices.
     *   @return  The fontsize choices.
     */
    public String[] getDrawingAnnotationSizeChoices(){
        
        return ScribbleClient.getAnnotationSizeChoices(componentManager);
    }
    
    

    /**  Loads the layer indicated by the overlay index to be a drawing.
     *   @param  allFrames        Whether to load every frame.
     *   @param  depictKey        The depict key that uniquely identifies the depictable.
     *   @param  dispProps       Display properties of the depictable, used
     *                            to render it suitably as a drawing.
     *   @param  linesColor       Color to use for painting line graphics.
     *   @param  linesThickness   Thickness to use for painting line graphics.
     *   @param  lettersColor     Color to use for painting letter graphics.
     *   @param  lettersSize      Size to use for painting letter graphics.
     *   @param  lettersHeadlineColor  Color to use for painting headline letters.
     *   @param  lettersHeadlineSize   Size to use for painting headline letters.
     */
    public void loadLayerAsDrawing(boolean allFrames,long depictKey,
            DepictableDisplayProperties dispProps,
            Color linesColor,int linesThickness,Color lettersColor,int lettersSize,
            Color lettersHeadlineColor,int lettersHeadlineSize){
        
        Tool tool = getActiveTool();
        if(tool!=null && (tool instanceof ScribbleClient)){
            if(allFrames){
                Depictable[] depicts = new Depictable[display.getLoopLength()];
                for(int i=0;i<depicts.length;i++)
                    depicts[i] = cache.getProductForFrame(depictKey,i);
                ((ScribbleClient)tool).loadDepictablesAsDrawing(depicts,
                    dispProps,
                    linesColor,linesThickness,lettersColor,lettersSize,
                    lettersHeadlineColor,lettersHeadlineSize);
            }else{
                int frame = display.getFrameIndex();
                Depictable depict = cache.getProductForFrame(depictKey,frame);
                if(depict!=null)
                    ((ScribbleClient)tool).loadDepictableAsDrawing(frame,depict,dispProps,
                            linesColor,linesThickness,lettersColor,lettersSize,
                            lettersHeadlineColor,lettersHeadlineSize);
                else Logger.logBug("Overlay cannot be converted to drawing; no depictable found in cache " +
                    "to be converted.",new Exception());
            }
        }else Logger.logBug("Overlay cannot be converted to drawing; no active drawing tool found.",new Exception());
    }
    
    
    
    /**  Gets the descriptive text for a spot in the tool current 
     *   being used.
     *   @param  point          Pixel on the display.
     *   @param  frame          The frame index.
     *   @param  converter      Object used for performing coordinate conversions.
     *   @result                Descriptive text, or <i>null</i> if none. 
     **/
    public String getDescriptiveTextForActiveToolAt(Point point,int frame,
                                                    ScribbleCoordConverter converter){
        
        if ( layerManager.activeTool() != -1 && tools[layerManager.activeTool()] != null )
            return tools[layerManager.activeTool()].getDescriptiveTextFor(point,frame,converter);
        return null;
    }
    

    
    
    /**  Gets a printable object capable of rendering the depictables to a
     *   page.
     *   @param  printProperties  Print properties indicating which depictables
     *                             should be rendered.
     */
    public Printable getPrintable(PrintProperties printProperties){
       
        
          LayerManager layerManagerCopy;
          ImageColorBook[] colorBooksCopy = new ImageColorBook[2];
          int firstImageOpacityCopy;
          int secondImageOpacityCopy;
          IndexColorModel[] imageColorModelsCopy = new IndexColorModel[2];
          int frameIndexCopy;
          DepictableCache cacheCopy; 
          Tool.Paintable[] toolVisualStates;
          DisplayPalette currentPalette;
                 
          // Everything printing needs is copied under the cache lock, so the print job can run
          // later on another thread while the display keeps changing. The color model arrays are
          // copied, but the models themselves are shared.
          synchronized(cache){
              cacheCopy = cache.getCopy();
              layerManagerCopy = layerManager.getCopy();
              colorBooksCopy[0] = colorBooks[0].getCopy();
              colorBooksCopy[1] = colorBooks[1].getCopy(); 
              firstImageOpacityCopy = firstImageOpacity;
              secondImageOpacityCopy = secondImageOpacity;
              imageColorModelsCopy[0] = imageColorModels[0];
              imageColorModelsCopy[1] = imageColorModels[1];
              frameIndexCopy = display.getFrameIndex();
              currentPalette = this.displayPalette;
              toolVisualStates = new Tool.Paintable[tools.length];
              for (int i=0; i<tools.length; i++) 
                  if(tools[i]!=null)
                      toolVisualStates[i] = tools[i].getCopyOfVisualState(printProperties);
          }
        
        
    	final String fLocalization = this.localization;
        final DepictableCache fCache = cacheCopy;
        final Tool.Paintable[] fToolVisualStates = toolVisualStates;
        final int fFrameIndex = frameIndexCopy;
        final ImageColorBook[] fColorBooks = colorBooksCopy;
        final int fFirstImageOpacity = firstImageOpacityCopy;
        final int fSecondImageOpacity = secondImageOpacityCopy;
        final IndexColorModel[] fImageColorModels = imageColorModelsCopy; 
        final LayerManager fLayerManager = layerManagerCopy;
        final DisplayPalette fCurrentPalette = currentPalette;
        final PrintProperties fPrintProperties = printProperties;
        
        class PrintableDisplay implements Printable {
            
        	private String localization;
            private DepictableCache cache;
            private LayerManager layerManager;
            private ImageColorBook[] colorBooks;
            private int firstImageOpacity;
            private int secondImageOpacity;
            private IndexColorModel[] imageColorModels;
            private int frameIndex;
            private Tool.Paintable[] toolVisualStates;
            private DisplayPalette palette;
            private PrintProperties printProperties;
            
            public PrintableDisplay(String localization, 
            		DepictableCache cache, LayerManager layerManager, 
                    ImageColorBook[] colorBooks, int firstImageOpacity, int secondImageOpacity, 
                    IndexColorModel[] colorModels, int frameIndex, Tool.Paintable[] toolVisualStates, 
                    DisplayPalette palette, PrintProperties printProperties )  {
                
            	this.localization = localization;
            	this.cache = cache;
                this.layerManager = layerManager;
                this.colorBooks = colorBooks; 
                this.firstImageOpacity = firstImageOpacity;
                this.secondImageOpacity = secondImageOpacity;
                this.imageColorModels = colorModels;
                this.frameIndex = frameIndex;
                this.toolVisualStates = toolVisualStates;
                this.palette = palette;
                this.printProperties = printProperties;
            }
            
            public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
                
                // The whole display fits on one page; any other page index ends the job.
                if(pageIndex!=0)
                    return NO_SUCH_PAGE; 

                Graphics2D g2 = (Graphics2D) graphics;
            
                // Sets the origin to be the upper left of the imageable area
                g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());             
            
                // Sets the tranformation matrix to be the concatenation of the 
                // current transformation and the specified matrix.
                AffineTransform transform = g2.getTransform();                             
                // The page matrix is appended to the current transform, so the imageable-area
                // origin set above is kept.
                transform.concatenate(new AffineTransform(pageFormat.getMatrix()));                
                g2.setTransform(transform);                                         
                
                // paintFrame and paintDepictable still read the live zoom, scale, magnification
                // and density fields at print time. Those values are not part of the snapshot.
                paintFrame(g2, frameIndex, (int) pageFormat.getImageableWidth(),  
                		(int) pageFormat.getImageableHeight(), layerManager, cache, colorBooks, 
                		firstImageOpacity, secondImageOpacity,imageColorModels, localization, 
                		palette, printProperties, false, true);    	  

                // paint tool graphics 
                for (int i=0; i<layerManager.numOverlays(); i++) 
                    if (layerManager.overlayIsTool(i)) {
                        // A tool overlay's key is its index in the tools array, and the copied
                        // visual states use the same indexing.
                        int toolIndex = (int) layerManager.overlayKey(i);
                        if (toolVisualStates[toolIndex]!=null){
                            toolVisualStates[toolIndex].setSize( (int) pageFormat.getImageableWidth(),  
                            	(int) pageFormat.getImageableHeight());
                            toolVisualStates[toolIndex].paint(g2, true);
                        }
                    }
                return PAGE_EXISTS; 
            }
        }
        
        // Return printable object.
        return new PrintableDisplay(fLocalization, fCache, fLayerManager, 
        		fColorBooks, fFirstImageOpacity, fSecondImageOpacity, fImageColorModels, 
        		fFrameIndex, fToolVisualStates, fCurrentPalette, fPrintProperties);
          
    }
    
    
  
    /**  Called when a mouse event is intercepted to handle it.
     *   Note that this method may be called by more than just an AWT
     *   event dispatcher.
     *   @param  event  The mouse event.
     */
    public void handleMouseEvent(MouseEvent event){
        
        // In pen mode a one-button pen acts as a three-button mouse. While key 2 or 3 is held,
        // left-button events are rewritten as middle- or right-button events, and left presses,
        // drags and releases are reshaped below before they reach handlePreprocessedMouseEvent. An
        // active info windowlet is exempt, so dragging it still sees the raw events.
        if(penMode && (infoWindowlet==null || !infoWindowlet.isActive())){
            // translate a left-button event into a middle- or right-button event
            PenEvent penEvent = null;
            // Only button-1 events are rewritten. The rewritten event keeps shift, control and
            // alt. It counts as a popup trigger only when it becomes a right-button event, so
            // holding 3 and tapping opens popups as a right click would.
            if(event.getButton()==MouseEvent.BUTTON1 &&
                    (convertLeftToMiddleButton || convertLeftToRightButton)){
                int modifiers = convertLeftToMiddleButton ? MouseEvent.BUTTON2_MASK :
                    MouseEvent.BUTTON3_MASK;
                if(event.isShiftDown())
                    modifiers |= MouseEvent.SHIFT_MASK;
                if(event.isControlDown())
                    modifiers |= MouseEvent.CTRL_MASK;
                if(event.isAltDown())
                    modifiers |= MouseEvent.ALT_MASK;
                penEvent = new PenEvent(event.getComponent(),event.getID(),
                        event.getWhen(),modifiers,
                        event.getX(),event.getY(),event.getClickCount(),
                        !convertLeftToMiddleButton,
                        convertLeftToMiddleButton ? MouseEvent.BUTTON2 : MouseEvent.BUTTON3);
            }else
                penEvent = new PenEvent(event.getComponent(),event.getID(),
                        event.getWhen(),event.getModifiers(),
                        event.getX(),event.getY(),event.getClickCount(),
                        event.isPopupTrigger(),event.getButton());
            
            // see if the event should be filtered
            int id = 0, buttons = 0, mods = 0;
            switch(penEvent.getButton()){
                case MouseEvent.BUTTON1 :
                    buttons |= MouseEvent.BUTTON1_MASK;
                    break;
                case MouseEvent.BUTTON2 :
                    buttons |= MouseEvent.BUTTON2_MASK;
                    break;
                case MouseEvent.BUTTON3 :
                    buttons |= MouseEvent.BUTTON3_MASK;
                    break;
            }
            if(penEvent.isShiftDown())
                mods |= MouseEvent.SHIFT_MASK;
            if(penEvent.isControlDown())
                mods |= MouseEvent.CTRL_MASK;
            if(penEvent.isAltDown())
                mods |= MouseEvent.ALT_MASK;
            PenEvent[] penEvents = null;
            id = penEvent.getID();
            // A left drag is never passed on as a drag. Once more than 100 ms have passed since
            // the left press, the press is closed with a synthetic release at the press point, and
            // the drag becomes a plain move with no button. Drags inside those 100 ms produce no
            // event at all. Example: a press at time 1000 means a drag at 1050 is dropped, while a
            // drag at 1150 yields a release at the press point plus a move. lastMousePress is then
            // null, so later drags of the same stroke come out as moves only.
            if(id==MouseEvent.MOUSE_DRAGGED && lastPressWasLeftButton){
                // once the left button has been held long enough, turn the
                // drag into a release at the press location followed by a move;
                // drags that follow too soon after the press are dropped
                if(lastMousePress!=null){
                    if(penEvent.getWhen() - lastMousePress.getWhen()>100){
                        penEvents = new PenEvent[2];
                        penEvents[0] = new PenEvent(lastMousePress.getComponent(),
                                MouseEvent.MOUSE_RELEASED,lastMousePress.getWhen(),
                                lastMousePress.getModifiers(),lastMousePress.getX(),
                                lastMousePress.getY(),1,
                                penEvent.getButton()==MouseEvent.BUTTON3,penEvent.getButton());
                    }
                }else
                    penEvents = new PenEvent[1];
                if(penEvents!=null){
                    penEvents[penEvents.length - 1] = new PenEvent(penEvent.getComponent(),
                            MouseEvent.MOUSE_MOVED,penEvent.getWhen(),mods,
                            penEvent.getX(),penEvent.getY(),0,false,MouseEvent.NOBUTTON);
                    lastMousePress = null;
                }
            }else if(id==MouseEvent.MOUSE_PRESSED){
                // Only a left press is remembered, because only left drags are reshaped. Any other
                // press clears the memory, so its drags and release pass through untouched.
                if(penEvent.getButton()==MouseEvent.BUTTON1){
                    penEvents = new PenEvent[1];
                    penEvents[0] = penEvent;
                    lastMousePress = penEvent;
                    lastPressWasLeftButton = true;
                }else{
                    penEvents = new PenEvent[1];
                    penEvents[0] = penEvent;
                    lastMousePress = null;
                    lastPressWasLeftButton = false;
                }
            }else if(id==MouseEvent.MOUSE_RELEASED &&
                    penEvent.getButton()==MouseEvent.BUTTON1 && lastMousePress==null){
                // A left release whose press was already closed by the drag conversion gets a
                // synthetic press at the release point first. Lifting the pen therefore acts as a
                // click where it left the screen. A release whose press is still pending falls
                // into the last branch and passes through unchanged.
                penEvents = new PenEvent[2];
                penEvents[0] = new PenEvent(penEvent.getComponent(),
                        MouseEvent.MOUSE_PRESSED,penEvent.getWhen(),
                        penEvent.getModifiers(),penEvent.getX(),
                        penEvent.getY(),1,
                        penEvent.getButton()==MouseEvent.BUTTON3,penEvent.getButton());
                penEvents[1] = penEvent;
                lastPressWasLeftButton = false;
            }else{
                penEvents = new PenEvent[1];
                penEvents[0] = penEvent;
                lastMousePress = null;
                lastPressWasLeftButton = false;
            }
                
            // now, pass all events
            for(int i=0;penEvents!=null && i<penEvents.length;i++)
                handlePreprocessedMouseEvent(penEvents[i]);
        }else
            handlePreprocessedMouseEvent(event);
    }
    
    
    
    /**  Called when a key event is intercepted to handle it.
     *   This method will be called by an AWT event dispatcher.
     *   @param  event  The key event.
     */
    public void handleKeyEvent(KeyEvent event){
    
        // LTWS-like PDA emulation:  toggle middle/right mode
        // when keys are hit.
        if(penMode){
            // Holding 2 routes left-button events as middle-button ones, and holding 3 routes them
            // as right-button ones. Pressing either key clears the other, so at most one
            // conversion is active, and releasing the key ends it. The return keeps these keys
            // from reaching the active tool. setPenMode and handleEventAboutToOccur also clear
            // both flags.
            if(event.getKeyCode()==KeyEvent.VK_2 || event.getKeyCode()==KeyEvent.VK_NUMPAD2){
                if(event.getID()==KeyEvent.KEY_PRESSED){
                    convertLeftToMiddleButton = true;
                    convertLeftToRightButton = false;
                    return;
                }else if(event.getID()==KeyEvent.KEY_RELEASED){
                    convertLeftToMiddleButton = false;
                    return;
                }
            }else if(event.getKeyCode()==KeyEvent.VK_3 || event.getKeyCode()==KeyEvent.VK_NUMPAD3){
                if(event.getID()==KeyEvent.KEY_PRESSED){
                    convertLeftToMiddleButton = false;
                    convertLeftToRightButton = true;
                    return;
                }else if(event.getID()==KeyEvent.KEY_RELEASED){
                    convertLeftToRightButton = false;
                    return;
                }
            }
        }
        
        // else, offer the event to the active tool
        int activeTool = layerManager.activeTool();
        if(activeTool!=-1 && tools[activeTool]!=null &&
                tools[activeTool].isKeyEventWanted(event)){
            Graphics graphics = display.getGraphics();
            tools[activeTool].handleKeyEvent(event,graphics);
            handleContentChange(true);
            graphics.dispose();
        }
    }
    
    
    
    /**  Called when it is appropriate to clear all dynamic elements
     *   from the main window, such as drawings and track data.
     */
    public void handleClear(){
        
        // Order matters here. Tools are finished and removed first, then both color tables and
        // opacities are reset, then the zoom returns to 1, which redraws all frames. Each frame is
        // then drawn once more and marked not loaded. The nested methods lock the cache again,
        // which Java monitors allow.
        synchronized(cache){
            framesForImages.clear();
            for(int i=0;i<tools.length;i++){
                if(tools[i]!=null){
                    tools[i].finish();
                    tools[i] = null;
                }
            }
            // With overrideLastColorTable false, a table remembered for a loaded underlay is
            // restored rather than cleared.
            setImageColors(false,null,false,false);
            setImageColors(true,null,false,false);
            resetImageOpacity(false,true);
            resetImageOpacity(true,true);
            setZoom(1.0f,(LatLong)null);
            for(int i=0;i<display.getLoopLength();i++){
                drawFrame(i);
                display.setProductsLoaded(i,false);
            }
        }
        handleProductChange();
        handleContentChange(false);
        display.repaint();
    }
    
    
    /**  Requests redraw of a depictable to the corresponding frame.
     *   @param  key        The key that identifies the map or overlay.
     *   @param  isMap      Whether the depictable is a map.
     *   @param  frame      The frame to redraw, or <i>-1</i> if all
     *                       frames are to be redrawn.
     *   @param  redrawAll  Whether a redraw of all needed depictables should
     *                       be processed (when set to <i>true</i>), as opposed
     *                       to a partial drawing (when set to <i>false).</i>
     */
    public void redrawDepictable(long key,boolean isMap,int frame, boolean redrawAll){
        
        if (frame == -1) {
            if (redrawAll) {
                synchronized (cache) {
                    for (int f = 0; f < display.getLoopLength(); f++) {
                        drawFrame(f);
                    }
                }
            }
            else if (isMap) {
            	for (int f = 0; f < display.getLoopLength(); f++)
            		handleMapAddition(key, f, false);
            }
            else {
                for (int f = 0; f < display.getLoopLength(); f++)
                    handleOverlayAddition(key, f, false);
            }
        } else {
            if (redrawAll) {
                synchronized(cache){
                    drawFrame(frame);
                }
            } else if (isMap)
                handleMapAddition(key,frame,false);
            else handleOverlayAddition(key,frame,false);
        }
        display.repaint();
    }
    
    
    /**  Handles a reload.
     */
    public void handleReload(){
        
    	synchronized (cache) {
    		drawAllFrames();
    	}
        handleProductChange();
        handleContentChange(false);
        display.repaint();
    }
    
    
    
    /**  Handles an addition of a map.
     *   @param  key         Key corresponding to the added map.
     *   @param  frame       Index of the frame the addition is being made to.
     *   @param  needRedraw  Whether the addition requires a complete redraw,
     *                        as would be required if a hole were left between
     *                        maps (e.g., interstate, counties).
     */
    public void handleMapAddition(long key,int frame, boolean needRedraw){
        
        // A single map can be painted on top of the existing frame only when it is the topmost map
        // and no overlays lie above it. Otherwise the frame is redrawn in full to keep the
        // stacking order. The repaint outside the lock happens only when the changed frame is the
        // one shown.
        synchronized(cache){
            
            // make sure the map is still visible in the manager
            if(layerManager.numMaps()==0){
                // With no maps listed, the addition no longer applies and is ignored.
                Logger.logDebug("No maps are showing, so addition of map " +
                        "with key " + key + ", index " + frame + " will be " +
                                "ignored.");
                return;
            }
            
            // add the new map to the frame if it is on top, otherwise
            // redraw the frame
            if (needRedraw || (layerManager.numOverlays() != 0) || 
            		(layerManager.mapKey(layerManager.numMaps()-1)!=key))
            	drawFrame(frame);
            else addToFrame(key,true,frame);
        }
        if(frame==display.getFrameIndex()) {
        	handleProductChange();
            handleContentChange(false);
            display.repaint();
        }
    }
    
    
    
    /**  Handles a map removal.
     *   @param  key    Key corresponding to the map.
     *   @param  frame  Index of the frame from which the map is being
     *                   removed.
     */
    public void handleMapRemoval(long key,int frame){
            
        synchronized(cache){
            drawFrame(frame);
        }
        if(frame==display.getFrameIndex()) {
        	handleProductChange();
            handleContentChange(false);
            display.repaint();
        }
    }
    
    
    
    /**  Handles a change in a map's color.
     *   @param  key    Key corresponding to the map.
     */
    public void handleMapColorChange(long key){
        
        for(int frame=0;frame<display.getLoopLength();frame++)
            handleMapAddition(key,frame,false);
    }
    
    
    
    /**  Handles a change in visibility of all maps.
     */
    public void handleAllMapsVisibilityChange(){
        
        synchronized(cache){
            for(int frame=0;frame<display.getLoopLength();frame++)
                drawFrame(frame);
        }
    	handleProductChange();
        handleContentChange(false);
        display.repaint();
    }
    
    
    
    /**  Handles a request for map labels display.
     */
    public void handleMapLabelsChange(){

        synchronized(cache){
            for(int frame=0;frame<display.getLoopLength();frame++)
                drawFrame(frame);
        }
    	handleContentChange(false);
        display.repaint();
    }
    
    
    
    /**  Handles an addition of an underlay.
     *   @param  key         Key corresponding to the added underlay.
     *   @param  frame       Index of the frame the addition is being made to.
     *   @param  needRedraw  Whether the addition requires a complete redraw,
     *                        as would be required if a hole were left between
     *                        maps (e.g., interstate, counties).
     */
    public void handleUnderlayAddition(long key,int frame,boolean needRedraw){
        
        synchronized(cache){
            // An underlay can be painted on its own only when nothing is stacked above it: no
            // maps, no overlays, and it is the last underlay.
            if(!needRedraw && layerManager.numMaps()==0 &&
                    layerManager.numOverlays()==0 &&
                    layerManager.underlayKey(layerManager.numUnderlays()-1)==key)
                addToFrame(key,false,frame);
            else drawFrame(frame);
            display.setProductsLoaded(frame,true);
        }
        if(frame==display.getFrameIndex()){
        	handleProductChange();
            handleContentChange(false);
            display.repaint();
        }
    }
    
    
    
    /**  Handles a removal of an underlay.
     *   @param  key    Key corresponding to the underlay.
     *   @param  frame  Index of the frame from which the underlay is being
     *                   removed.
    */
    public void handleUnderlayRemoval(long key,int frame){
        
    	handleProductChange();
        handleProductRemoval(frame);
    }
    
    
    
    /**  Handles an addition of an overlay.
     *   @param  key         Key corresponding to the added overlay.
     *   @param  frame       Index of the frame the addition is being made to.
     *   @param  needRedraw  Whether the addition requires a complete redraw,
     *                        as would be required if a hole were left between
     *                        maps (e.g., interstate, counties).
     */
    public void handleOverlayAddition(long key,int frame,boolean needRedraw){
        
        synchronized(cache){
            int index = layerManager.overlayOf(key);
            // Only the topmost overlay can be painted on its own; any other position needs a full
            // redraw.
            if(!needRedraw && index==layerManager.numOverlays()-1)
                addToFrame(key,false,frame);
            else drawFrame(frame);
            display.setProductsLoaded(frame,true);
        }
        if(frame==display.getFrameIndex()) {
        	handleProductChange();
            handleContentChange(false);
            display.repaint();
        }
    }
    
    
    
    /**  Handles an change in an overlay's color.
     *   @param  key  Key corresponding to the overlay.
     */
    public void handleOverlayColorChange(long key){
        
        for(int frame=0;frame<display.getLoopLength();frame++)
            handleOverlayAddition(key,frame,false);
    }
    
    
    
    /**  Handles a change to the stacking order of the overlays.
     */
    public void handleOverlayLayerChange(){
        
    	handleContentChange(false);
        display.repaint();
    }
    
    
    
    /**  Handles a removal of an overlay.
     *   @param  key    Key corresponding to the overlay.
     *   @param  frame  Index of the frame from which the overlay is being
     *                   removed.
    */
    public void handleOverlayRemoval(long key,int frame){
        
        handleProductRemoval(frame);
    }
    
    
    
    /**  Handles the showing of an underlay.
     *   @param  key   Key corresponding to the underlay.
     */
    public void handleUnderlayShowing(long key){
        
        synchronized(cache){
            for(int frame=0;frame<display.getLoopLength();frame++)
                handleUnderlayAddition(key,frame,false);
        }
    }
    
    
    
    /**  Handles the hiding of an underlay.
     *   @param  key   Key corresponding to the underlay.
     */
    public void handleUnderlayHiding(long key){
        
        synchronized(cache){
            for(int frame=0;frame<display.getLoopLength();frame++)
                handleProductRemoval(frame);
        }
    }
    
    
    
    /**  Handles the showing of an overlay.
     *   @param  key    Key corresponding to the overlay.
     */
    public void handleOverlayShowing(long key){
        
        synchronized(cache){
            
            // retrieve the index associated with the key
            int index = layerManager.overlayOf(key);
                
            if(index==-1)
                return;
            boolean isTool = layerManager.overlayIsTool(index);
            
            // inform tools with the new visibility condition
            if(isTool){
                Logger.logDebug("Tool " + key + " is being toggled on.");
                // A tool overlay's key is its index into tools.
                tools[(int)key].setShowing(true);
                display.repaint();
            }else{
                // add the overlay to each frame
                for(int frame=0;frame<display.getLoopLength();frame++)
                    handleOverlayAddition(key,frame,false);
                             
            }
        }
    }
    
    
    
    /**  Handles the hiding of an overlay.
     *   @param  key   Key corresponding to the overlay.
     */
    public void handleOverlayHiding(long key){
        
        synchronized(cache){
            
            // retrieve the index associated with the key
            int index = layerManager.overlayOf(key);
            
            if(index==-1)
                return;
            boolean isTool = layerManager.overlayIsTool(index);
            
            // is the key a tool's resource?
            if(isTool){
                Logger.logDebug("Tool " + key + " is being toggled off.");
                tools[(int)key].setShowing(false);
                display.repaint();
            }else{
                // redraw each frame without the overlay
                for(int frame=0;frame<display.getLoopLength();frame++)
                    handleProductRemoval(frame);
            }
        }
    }
    
 
    
    /**  Handles a change in the active tool.
     */
    public void handleActiveToolChange(){
        
        synchronized(cache){
            for(int i=0;i<tools.length;i++)
                if(tools[i]!=null){
                    // Only the active tool receives the current animation state.
                    tools[i].setActive(i==layerManager.activeTool());
                    if(i==layerManager.activeTool())
                        tools[i].setAnimation(display.isAnimationRunning());
                }
        }
        handleContentChange(false);
        display.repaint();
    }
 
    
    
    /**  Handles a change in the toggle settings of the tools.
     */
    public void handleToolToggle(){
        
        synchronized(cache){
            for(int i=0;i<tools.length;i++)
                if(tools[i]!=null)
                    tools[i].setShowing(layerManager.overlayShowing(
                            layerManager.overlayOfTool(i)));
        }
        handleContentChange(false);
        display.repaint();
    }
    
    
    
    /**  Handles a change in the size of the display.
     */
    public void handleSizeChange(){
        
        Logger.logDebug(
                "Size now " + display.getWidth() + "x" + display.getHeight() +
                ".");
        converter.setDisplayWidth(display.getWidth());
        converter.setDisplayHeight(display.getHeight());
        for(int i=0;i<tools.length;i++){
            if(tools[i]!=null)
                tools[i].setDisplaySize(display.getWidth(),display.getHeight());
        }
        for(int i=0;i<decorations.size();i++)
            decorations.get(i).setDisplaySize(display.getWidth(),
                    display.getHeight());
        
        // setZoom with the lat/long centre recomputes the pixel centre for the new size, so the
        // same place stays centred. With no centre it falls back to (0,0).
        setZoom(zoom,zoomLatLong);
    }
    
    
    
    /**  Handles a change in the displayed frame index.
     *   @param  frame  Displayed frame index.
     */
    public void handleDisplayFrameIndexChange(int frame){
        
        synchronized(cache){
            for(int i=0;i<tools.length;i++)
                if(tools[i]!=null)
                    tools[i].setFrameIndex(frame);
        }
        handleContentChange(false);
    }


    /**  Starts the indicated tool, unless it is already running.
     *   @param  toolType     Index of the tool to start.
     *   @param  showing      Whether the tool is showing.
     *   @param  active       Whether the tool is active.
     *   @param  urls         Server URLs to connect to.
     *   @param  overrideUse  How the tool is to be used; <i>2</i> connects
     *                         it to a server.
     *   @return  Whether the tool is running.
     */
    public boolean startTool(int toolType,boolean showing,boolean active,
            URL[] urls,int overrideUse){

        // check to make sure that tool is not already running
        synchronized ( cache ) {
            // A tool that is already running counts as success.
            if ( null != tools[toolType] ) {
                return true;
            }
        }
        switch(toolType){
        case 0 :
            try{
                synchronized(cache){
                    // The tool is created and matched to the display's size, scale, loop, frame,
                    // animation and zoom under the cache lock. Connecting happens outside the
                    // lock.
                    tools[toolType] = new BaselineClient(mainManager.getBaselines(),mainManager,display,
                        DisplayProperties.DEFAULT,
                        componentManager,localization);
                    tools[toolType].setDisplaySize(display.getWidth(),display.getHeight());
                    tools[toolType].setScale(scale);
                    tools[toolType].setLoopLength(display.getLoopLength(),false);
                    tools[toolType].setFrameIndex(display.getFrameIndex());
                    tools[toolType].setAnimation(display.isAnimationRunning());
                    tools[toolType].setZoom(this.zoom,this.zoomX,this.zoomY);
                }
                if(overrideUse==2)
                    ((BaselineClient)tools[toolType]).connect(urls,mainManager.getClientInfo());
            }catch(Exception ex){
                Logger.logBug("SHOULDN'T HAPPEN.",ex);
            }
            // if the connection attempt failed, 
            // exit method
            synchronized(cache){
                // overrideUse 2 requires a server connection. When none results, the tool is
                // discarded and false is returned.
                if(overrideUse==2 &&
                        (tools[toolType]==null || (((BaselineClient)tools[toolType])
                                .server() == null))){
                    tools[toolType] = null;
                    return false;
                }   
            }
            break;
        case 1 :
            try{
                synchronized(cache){
                    tools[toolType] = new ScribbleClient(mainManager,display,popupMenus,stateHolder,
                            DisplayProperties.DEFAULT,componentManager,localization,penMode);
                    tools[toolType].setDisplaySize(display.getWidth(),display.getHeight());
                    tools[toolType].setScale(scale);
                    tools[toolType].setLoopLength(display.getLoopLength(),false);
                    tools[toolType].setFrameIndex(display.getFrameIndex());
                    tools[toolType].setAnimation(display.isAnimationRunning());
                    tools[toolType].setZoom(this.zoom,this.zoomX,this.zoomY);
                }
                if(overrideUse==2)
                    ((ScribbleClient)tools[toolType]).connect(urls,mainManager.getClientInfo());
                synchronized(cache){
                    // Checked again because the slot may have changed while connecting outside the
                    // lock.
                    if(tools[toolType]!=null)
                        ((ScribbleClient)tools[toolType]).
                            enableWebDrawing(this);
                }
            }catch(Exception ex){
                Logger.logBug("SHOULDN'T HAPPEN.",ex);
            }
            // if the connection attempt failed, 
            // exit method
            synchronized(cache){
                if(overrideUse==2 &&
                        (tools[toolType]==null || (((ScribbleClient)tools[toolType])
                                .server() == null))){
                    tools[toolType] = null;
                    return false;
                }   
            }
            break;
        case 2 :
            try{
                synchronized(cache){
                    tools[toolType] = new PointClient(mainManager.getPoints(),
                            mainManager,display,DisplayProperties.DEFAULT,
                            localization);
                    tools[toolType].setDisplaySize(display.getWidth(),display.getHeight());
                    tools[toolType].setScale(scale);
                    tools[toolType].setLoopLength(display.getLoopLength(),false);
                    tools[toolType].setFrameIndex(display.getFrameIndex());
                    tools[toolType].setAnimation(display.isAnimationRunning());
                    tools[toolType].setZoom(this.zoom,this.zoomX,this.zoomY);
                }
                if(overrideUse==2)
                    ((PointClient)tools[toolType]).
                        connect(urls,mainManager.getClientInfo());
            }catch(Exception ex){
                Logger.logBug("SHOULDN'T HAPPEN.",ex);
            }
            // if the connection attempt failed, 
            // exit method
            synchronized(cache){
                if(overrideUse==2 &&
                        (tools[toolType]==null || (((PointClient)tools[toolType])
                                .server() == null))){
                    tools[toolType] = null;
                    return false;
                }   
            }
            break;
        default :
            break;
        }   
        synchronized(cache){
            // All frames are marked loaded so the tool's drawing shows on every frame.
            tools[toolType].setActive(active);
            tools[toolType].setShowing(showing);
            for(int i=0;i<display.getLoopLength();i++)
                display.setProductsLoaded(i,true);
            handleContentChange(false);
        }
        display.repaint();
        return true;
    }


    /**  Shuts down the indicated tool.
     *   @param  toolType  Type of the tool to shut down.
     */
    public void stopTool(int toolType){

        synchronized(cache){
            if(tools[toolType]==null)
                return;
            tools[toolType].finish();
            tools[toolType] = null;
            // Frames are re-checked rather than cleared outright: doSearch lets a frame with
            // nothing else showing be marked not loaded.
            for(int i=0;i<display.getLoopLength();i++)
                tellDisplayWhetherProductsLoaded(i,false,true);
            handleContentChange(false);
        }
        display.repaint();  
    }
   
   
   /**  Gets the color label information (companion to color stretch table), if any.
    *   @return  The color labels, or <i>null</i> if there are none.
    */
   public MappedRasterDepictable.ColorLabelInfo getColorLabelInfo(){
       
       synchronized(cache){
           MappedRasterDepictable.ColorLabelInfo stopLabels = null;
           // The first labels found win, searching underlays in order and each one across frames.
           // Frames without a MappedRasterDepictable are skipped.
           for(int i=0;i<layerManager.numUnderlays();i++){
               long key = layerManager.underlayKey(i);
               for(int j=0;j<display.getLoopLength();j++){
                   Depictable depict = cache.getProductForFrame(key,j);
                   if(depict==null || !(depict instanceof MappedRasterDepictable))
                       continue;
                   MappedRasterDepictable.ColorLabelInfo tmpStopLabels =
                       ((MappedRasterDepictable)depict).getColorLabelInfo();
                   if(tmpStopLabels!=null){
                       stopLabels = tmpStopLabels;
                       break;
                   }
               }
               if(stopLabels!=null)
                   break;
           }
           return stopLabels;
       }
   }

   
   /**  Handles a change in the products available in the cache,
    *   enabling color table modification only when color labels exist.
    */
   public void handleProductChange(){
       
       boolean allowColorTableModification = getColorLabelInfo()!=null;
       componentManager.setEnabled("newColorTable",allowColorTableModification);
       componentManager.setEnabled("openColorTable",allowColorTableModification);
       boolean twoImages = layerManager.numUnderlays()>1;
       componentManager.setEnabled("secondColorTable",twoImages);
       componentManager.setEnabled("secondImageOpacityLabel",twoImages);
       componentManager.setEnabled("secondImageOpacityChoice",twoImages);
       componentManager.setEnabled("synchronizeImageOpacitiesToggle",twoImages);
   }

   
   /**  Handles a change in the content of the display state by
    *   updating the information windowlet if it is active.
    */
   public void handleContentChange (boolean active) {
       if(infoWindowlet!=null && infoWindowlet.isActive())
           infoWindowlet.update(display.getFrameIndex(),mainManager.isPlanViewInUse());
   }
   
   
   
   /**  Sets whether the underscore is shown on the display.
    *   @param  showUnderscore  Whether the underscore is to
    *                            be shown.
    */
   public void setUnderscoreVisibility(boolean showUnderscore){
       
       if(showUnderscore==underscore.getVisible())
           return;
       // The bounding rectangle is measured while the underscore is visible: before hiding it or
       // after showing it.
       Rectangle updateArea = null;
       Graphics graphics = display.getGraphics();
       if(!showUnderscore)
           updateArea = underscore.getBoundingRect(graphics);
       underscore.setVisible(showUnderscore);
       if(showUnderscore)
           updateArea = underscore.getBoundingRect(graphics);
       graphics.dispose();
       updateArea.grow(2,2);
       display.repaint(updateArea);
   }
   
   
   
   /**  Paints the tools and decorations onto the user interface.
    *   These are usually painted after the depictables have been
    *   painted.
    *   @param  g  The graphics object to write the information to.
    */
   public void paintToolsAndDecorations(Graphics g){
       
       // Tools are painted first, decorations above them, and the info windowlet on top.
       paintTools(g,tools,layerManager,displayPalette);
       for(int i=0;i<decorations.size();i++)
            decorations.get(i).paint(g,DisplayProperties.DEFAULT);
       if(infoWindowlet!=null && infoWindowlet.isActive())
           infoWindowlet.paint(g);
   }
   
   
       /**  Gets the selected layer.
    *   @return  The selected layer.
    */
   public int getSelectedLayer(){
       
       return selectedLayer;
   }
  
   
    /**  Set the WFO location.
    *   @param  theWFO  New WFO identifier.
    */
   public void setWFO (String theWFO) {
       this.localization = theWFO;
       // The new transformer must be in place before setScale, which reads the corner and scale
       // size from it. The converter's zoom goes back to 1 at (0,0).
       CoordXfm xfm = new CoordXfm(LocalizationInfo.getLocalizationInfo(localization));
       converter.setWorldCoordTransformer(xfm);
       converter.setZoom(1);         
       converter.setZoomX(0);        
       converter.setZoomY(0);
       setScale(this.scale);
   }
   
 
   /**  Notify for image monitoring purposes that an image was requested,
    *   and the corresponding frame.
    *   @param  image      The image that was requested.
    *   @param  frame      The frame index for which the image was
    *                       requested.
    */
   public void imageStillLoading(Image image,int frame){
       
       Logger.logVerbose("Image is still loading for frame " + frame + "...");
       // Registering the same image instance again replaces its frame.
       framesForImages.put(new ImageAsKey(image),new Integer(frame));
   }
   
   
       /**  Implementation of method in the ImageObserver interface.
    *   Rather than directly handle the update, which requires
    *   ImageAsKey objects, the image update command is forwarded on
    *   to a separate thread.
    *   @param  The image in the update.
    *   @param  infoflags  The image observer flags for the event.
    *   @param  x, y, width, height  The size of the image update.
    *   @return  Whether the image requires image information.  Returns
    *            <i>true</i> in that case, and false if the infoFlags
    *            indicate that image information is no longer needed
    *            (such as for a FRAMEBITS or ALLBITS message).
    */
   public boolean imageUpdate(Image image,int infoFlags,int x,int y,
           int width,int height){
       
       // ImageObserver callbacks arrive on image-loading threads. Here they are only queued and
       // handed to imageUpdateThread, which calls this method again while holding the cache lock,
       // so the loading thread never waits for the cache. The return value keeps asking for
       // updates until FRAMEBITS or ALLBITS shows the image is complete.
       if(Thread.currentThread()!=imageUpdateThread){
           synchronized(imageUpdates){
               imageUpdates.addLast(new ImageUpdateParams(image,infoFlags,x,y,width,height));
               imageUpdates.notify();
               return (infoFlags&(FRAMEBITS | ALLBITS))==0;
           }
       }
       // On the updater thread there are three outcomes. An image never registered through
       // imageStillLoading returns false, so no further updates are sent for it. An incomplete
       // image returns true so updates keep coming. A complete image is unregistered, and only its
       // own frame is redrawn before the display repaints.
       synchronized(cache){
           ImageAsKey imageKey = new ImageAsKey(image);
           Integer frameKey = (Integer)framesForImages.get(imageKey);
           if(frameKey==null)
               return false;
           if((infoFlags & (FRAMEBITS | ALLBITS))==0)
               return true;
           Logger.logVerbose("Image is done loading for frame " + frameKey + ".");
           framesForImages.remove(imageKey);
           drawFrame(frameKey.intValue());
       }
       handleContentChange(false);
       display.repaint();
       return false;
   }
   
   
  
   /**  Whether a certain location is, or potentially could be, visible at
    *   a certain zoom level.
    *   @param  latLong      The lat/long location of interest.
    *   @return  Whether the location is, or potentially could be, visible.
    */
   public boolean isVisible(LatLong latLong){
       
       // Visible means the converted pixel falls within 0..width-1 and 0..height-1.
       Point point = converter.convert(latLong);
       return (point.x>=0 && point.x<display.getWidth() &&
           point.y>=0 && point.y<display.getHeight());
   }
   
   
    /**  Handles an input event that has been preprocessed by
     *   {@link #handleMouseEvent}.  Note that this method may be
     *   called by more than just an AWT event dispatcher.
     *   @param  event  The preprocessed event.
     */
  public void handlePreprocessedMouseEvent(MouseEvent event){
      
      // Presses are routed as follows. A middle press records its point for zoom or roam on
      // release. Control+shift+left opens or moves the info windowlet. A left press while a
      // location is awaited is ignored, because the release delivers the location. Anything else
      // goes to the active tool if it wants it, otherwise to the decorations.
      int activeTool = layerManager.activeTool();
      if(event.getID()==MouseEvent.MOUSE_PRESSED){
          if(SwingUtilities.isMiddleMouseButton(event)){
              middlePress = new Point(event.getX(),event.getY());
          }else if(SwingUtilities.isLeftMouseButton(event) && event.isControlDown() &&
                  event.isShiftDown()){
              if(infoWindowlet!=null && infoWindowlet.isActive())
                  infoWindowlet.move(event.getX(),event.getY(),
                          display.getFrameIndex(),
                          mainManager.isPlanViewInUse(),true);
              else if(infoWindowlet!=null)
                  infoWindowlet.activate(event.getX(),event.getY(),
                          display.getFrameIndex(),
                          mainManager.isPlanViewInUse(),true);
          }else if(!SwingUtilities.isLeftMouseButton(event) || !mainWindowWaitingForMouseClick){
              // a left press while a location is awaited is handled on release
              if(activeTool!=-1 && tools[activeTool]!=null &&
                      tools[activeTool].isMouseEventWanted(event)){
                  Graphics graphics = display.getGraphics();
                  tools[activeTool].handleMouseEvent(event,graphics);
                  handleContentChange(true);
                  graphics.dispose();
              }else{
                  Graphics graphics = display.getGraphics();
                  Rectangle updateArea = null;
                  // The first decoration that accepts the event wins. Its bounds before and after
                  // handling are joined, so both the old and the new position are repainted with 2
                  // px of margin.
                  for(int i=0;i<decorations.size();i++){
                      Decoration decoration = decorations.get(i);
                      updateArea = decoration.getBoundingRect(graphics);
                      if(!decoration.handleInputEvent(event,graphics))
                          updateArea = null;
                      else{
                          if(updateArea==null)
                              updateArea = decoration.getBoundingRect(graphics);
                          else updateArea.add(decoration.getBoundingRect(graphics));
                          break;
                      }
                  }
                  graphics.dispose();
                  if(updateArea!=null){
                      updateArea.grow(2,2);
                      display.repaint(updateArea);
                  }
              }
          }
      }else if(event.getID()==MouseEvent.MOUSE_RELEASED){
          // A left release first closes an active info windowlet, or else delivers an awaited
          // location. Either way the legend handling below is skipped.
          if(SwingUtilities.isLeftMouseButton(event)){
              if(infoWindowlet!=null && infoWindowlet.isActive()){
                  infoWindowlet.deactivate(true);
                  return;
              }else if(mainWindowWaitingForMouseClick){
                  // A location was selected on the main window (most likely
                  // a point more fine than the lat/lon dialog can provide.)
                  mainManager.getMainWindow().displayLocationChosen(event.getX(),event.getY(),
                          mainManager.isPlanViewInUse(),converter);
                  return;
              }
          }
           // see if we clicked on a layer
           boolean activeOverlayIsWx = false;
           selectedInfo = null;
           selectedDispProps = null;
           selectedIsMap = false;
           String colorName = null;
           int clickedOnLayer = -1;
           int clickedOnLayerMap = -1;
           int clickedOnLayerOverlay = -1;
           int clickedOnTool = -1;
           boolean alreadyShowing = false;
           Depictable theProduct = null;
           selectedDepictManager = null;
           PopupMenu menu = null;
           synchronized(cache){
               
               // retrieve an array of depictables
               Depictable[] depictables = new Depictable[layerManager.numUnderlays()];
               // Map legends can only be hit while map labels show. Otherwise mapDepictables stays
               // null and overlay rows start right after the underlays.
               Depictable[] mapDepictables = (layerManager.mapLabelsShowing() ?
                       new Depictable[layerManager.numMaps()] : null);
               Object[] overlayDepictables = new Object[layerManager.numOverlays()];
               for(int i=0;i<layerManager.numUnderlays();i++)
                   depictables[i] = cache.getProductForFrame(layerManager.underlayKey(i),
                           getFrameIndex());
               if(mapDepictables!=null)
                   for(int i=0;i<layerManager.numMaps();i++)
                       mapDepictables[i] = cache.getMapForFrame(layerManager.mapKey(i),
                                         getFrameIndex());
               // A tool overlay contributes the tool itself, which supplies its own legend bounds.
               for(int i=0;i<layerManager.numOverlays();i++)
                   overlayDepictables[i] = (layerManager.overlayIsTool(i) ?
                       (Object)tools[(int)layerManager.overlayKey(i)] :
                       (Object)cache.getProductForFrame(layerManager.overlayKey(i),
                       getFrameIndex()));
               
               // find the legend that was clicked on, if any
               Graphics graphics = display.getGraphics();
               clickedOnLayer = indexOfLegendAt(event.getX(),event.getY(),0,depictables,graphics);
               if(mapDepictables!=null)
                   clickedOnLayerMap = indexOfLegendAt(event.getX(),event.getY(),
                           layerManager.numUnderlays(),mapDepictables,graphics);
               clickedOnLayerOverlay = indexOfLegendAt(event.getX(),event.getY(),
                       layerManager.numUnderlays() + (mapDepictables!=null ?
                               layerManager.numMaps() : 0),overlayDepictables,graphics);
               graphics.dispose();
               
               // An overlay hit takes precedence over a map hit, and a map hit over an underlay
               // hit.
               if(clickedOnLayerOverlay!=-1){
                   clickedOnTool = (layerManager.overlayIsTool(clickedOnLayerOverlay) ?
                      (int)layerManager.overlayKey(clickedOnLayerOverlay) : -1);
                   alreadyShowing = layerManager.overlayShowing(clickedOnLayerOverlay);
                   colorName = displayPalette.getOverlayColorName
                       (layerManager.overlayColor(clickedOnLayerOverlay));
                   if(clickedOnTool!=-1){
                       activeOverlayIsWx = (layerManager.activeTool()==clickedOnTool);
                       menu = overlayMenu;
                   }else{
                       selectedInfo = layerManager.overlayInfo(clickedOnLayerOverlay);
                       selectedDispProps = layerManager.overlayDisplayProperties(clickedOnLayerOverlay);
                       String depictType = selectedInfo.getDepictableType();
                       selectedDepictManager = depictableManagers.get(depictType);
                       theProduct = (Depictable)overlayDepictables[clickedOnLayerOverlay];
                       String menuName = depictTypeInfo.getProductPopupMenu(depictType);
                       if(menuName==null)
                           menu = overlayMenu;
                       else menu = popupMenus.get(menuName);
                   }
               }else if(clickedOnLayerMap!=-1){
                   selectedIsMap = true;
                   alreadyShowing = layerManager.mapShowing(clickedOnLayerMap);
                   colorName = displayPalette.getMapColorName
                       (layerManager.mapColor(clickedOnLayerMap));
                   
                   // set the depictable information
                   selectedInfo = layerManager.mapInfo(clickedOnLayerMap);
                   selectedDispProps = layerManager.mapDisplayProperties(clickedOnLayerMap);
                   String depictType = selectedInfo.getDepictableType();
                   selectedDepictManager = depictableManagers.get(depictType);
                   theProduct = mapDepictables[clickedOnLayerMap];
                   String menuName = depictTypeInfo.getMapPopupMenu(depictType);
                   if(menuName==null)
                       menu = mapMenu;
                   else menu = popupMenus.get(menuName);
               }else if(clickedOnLayer!=-1){                   
                   theProduct = depictables[clickedOnLayer];
                   alreadyShowing = layerManager.underlayShowing(clickedOnLayer);
                   menu = underlayMenu;
               }
           }
           
           if ( SwingUtilities.isRightMouseButton(event) ) {
               // Underlays displayed as maps get no popup on right click.
               if ( clickedOnLayer != -1 ) {
                   // right-click on an underlay
                   if(!layerManager.underlayMap(clickedOnLayer)){
                       selectedLayer = clickedOnLayer;
                       underlayMenu.show(display,event.getX(),event.getY());
                   }
               }else if(clickedOnLayerMap!=-1){
                   // right-click on a map
                   
                   // make the menu coloring be consistent with current
                   // condition of the map
                   componentManager.setChoice("colorMap",colorName);
                   
                   // allow depictables to alter popup menus if needed
                   if(selectedDepictManager!=null)
                       selectedDepictManager.prepareForPopupDisplay(theProduct,
                               selectedInfo,selectedDispProps,true,getFrameIndex());
                   // Maps cannot be turned into drawings, so both conversion items are disabled.
                   componentManager.setEnabled("editAllFramesAsDrawing",false);
                   componentManager.setEnabled("editThisFrameAsDrawing",false);
                       
                   selectedLayer = clickedOnLayerMap;
                   menu.show(display,event.getX(),event.getY());
               }else if(clickedOnLayerOverlay!=-1){
                   // right-click on an overlay
                   
                   // make the menu coloring be consistent with current
                   // condition of the overlay
                   componentManager.setChoice("colorOverlay",colorName);
                   
                   // allow depictables to alter popup menus if needed
                   if(clickedOnTool==-1 && selectedDepictManager!=null){
                       selectedDepictManager.prepareForPopupDisplay(theProduct,
                               selectedInfo,selectedDispProps,false,getFrameIndex());
                       // Each conversion item is enabled only if the manager reports that this
                       // product can become glyphs, for all frames or for this frame.
                       boolean canBeConverted =
                           selectedDepictManager.canBeConvertedToGlyphs(theProduct,
                               selectedInfo,selectedDispProps,false,getFrameIndex(),true);
                       componentManager.setEnabled("editAllFramesAsDrawing",canBeConverted);
                       canBeConverted =
                           selectedDepictManager.canBeConvertedToGlyphs(theProduct,
                               selectedInfo,selectedDispProps,false,getFrameIndex(),false);
                       componentManager.setEnabled("editThisFrameAsDrawing",canBeConverted);
                   }else{
                       componentManager.setEnabled("editAllFramesAsDrawing",false);
                       componentManager.setEnabled("editThisFrameAsDrawing",false);
                   }
                      
                   selectedLayer = clickedOnLayerOverlay;
                   menu.show(display,event.getX(), event.getY());
               }else if(activeTool!=-1 && tools[activeTool]!=null &&
                  tools[activeTool].isMouseEventWanted(event)){
                   Graphics graphics = display.getGraphics();
                   tools[activeTool].handleMouseEvent(event,graphics);
                   handleContentChange(true);
                   graphics.dispose();
               }else{
                   generalMenu.show(display,event.getX(),event.getY());
                   
               } 
           }else if ( SwingUtilities.isMiddleMouseButton(event) ) {
               if ( clickedOnLayer != -1 ) {
                   selectedLayer = clickedOnLayer;
                   mainManager.handleCommandEvent("underlaySpecial",null);
               }else if(clickedOnLayerMap != -1){
                   selectedLayer = clickedOnLayerMap;
                   mainManager.handleCommandEvent("mapSpecial",null);                  
               }else if(clickedOnLayerOverlay != -1){
                   selectedLayer = clickedOnLayerOverlay;
                   mainManager.handleCommandEvent("overlaySpecial",null);
               }else{
                   // A middle release with no recorded middle press is ignored.
                   if(middlePress==null)
                       return;
                   
                   // zoom if the release is near the press, otherwise roam
                   if(Math.abs(middlePress.x - event.getX())<=10 &&
                       Math.abs(middlePress.y - event.getY())<=10){
                       // A release within 10 px of the press on both axes zooms in at the release
                       // point. Otherwise the view pans by press minus release. Example: press
                       // (100,100) and release (105,108) zooms; release (150,100) roams by
                       // (-50,0).
                       changeZoom(1,event.getX(),event.getY());
                   }else{
                       roam(middlePress.x - event.getX(),middlePress.y - event.getY());
                   }
               }
           }else{
               if(clickedOnLayer!=-1) {
                   selectedLayer = clickedOnLayer;
                   mainManager.handleToggleEvent("underlayToggle",!alreadyShowing,null);
               }else if(clickedOnLayerMap!=-1){
                   selectedLayer = clickedOnLayerMap;                                 
                   mainManager.handleToggleEvent("mapLayerToggle",!alreadyShowing,null);
               }else if(clickedOnLayerOverlay!=-1) {
                   
                   // if the overlay is a currently active tool
                   // that is showing right now, then
                   // before toggling it off, turn off its drawing hooks
                   selectedLayer = clickedOnLayerOverlay;
                   // Clicking the legend of the active, showing tool sends overlaySpecial before
                   // the toggle hides it.
                   if(clickedOnTool!=-1 && alreadyShowing && activeOverlayIsWx)
                       mainManager.handleCommandEvent("overlaySpecial",null);
                   mainManager.handleToggleEvent("overlayToggle",!alreadyShowing,null);                                   
               } else {
                   if(activeTool!=-1 && tools[activeTool]!=null &&
                   tools[activeTool].isMouseEventWanted(event)){
                       Graphics graphics = display.getGraphics();
                       tools[activeTool].handleMouseEvent(event,graphics);
                       handleContentChange(true);
                       graphics.dispose();
                   }else{
                       Graphics graphics = display.getGraphics();
                       Rectangle updateArea = null;
                       for(int i=0;i<decorations.size();i++){
                           Decoration decoration = decorations.get(i);
                           updateArea = decoration.getBoundingRect(graphics);
                           if(!decoration.handleInputEvent(event,graphics))
                               updateArea = null;
                           else{
                               if(updateArea==null)
                                   updateArea = decoration.getBoundingRect(graphics);
                               else updateArea.add(decoration.getBoundingRect(graphics));
                               break;
                           }
                       }
                       graphics.dispose();
                       if(updateArea!=null){
                           updateArea.grow(2,2);
                           display.repaint(updateArea);
                           // A left click on empty space that no decoration handles zooms out one
                           // step.
                           return;
                       }
                       changeZoom(-1,event.getX(),event.getY());
                   }
              }
          }
      }else if(event.getID()==MouseEvent.MOUSE_DRAGGED || event.getID()==MouseEvent.MOUSE_MOVED){
          // Left drags move an active info windowlet, or open it when control and shift are held;
          // such drags go no further.
          if(event.getID()==MouseEvent.MOUSE_DRAGGED && SwingUtilities.isLeftMouseButton(event) &&
              infoWindowlet!=null){
              if(infoWindowlet.isActive()){
                  infoWindowlet.move(event.getX(),event.getY(),
                          display.getFrameIndex(),
                          mainManager.isPlanViewInUse(),true);
                  return;
              }else if(event.isControlDown() && event.isShiftDown()){
                  infoWindowlet.activate(event.getX(),event.getY(),
                          display.getFrameIndex(),
                          mainManager.isPlanViewInUse(),true);
                  return;
              }
          }
          if(activeTool!=-1 && tools[activeTool]!=null &&
              tools[activeTool].isMouseEventWanted(event)){
              Graphics graphics = display.getGraphics();
              tools[activeTool].handleMouseEvent(event,graphics);
              handleContentChange(true);
              graphics.dispose();
          }else{
              Graphics graphics = display.getGraphics();
              Rectangle updateArea = null;
              for(int i=0;i<decorations.size();i++){
                  Decoration decoration = decorations.get(i);
                  updateArea = decoration.getBoundingRect(graphics);
                  if(!decoration.handleInputEvent(event,graphics))
                      updateArea = null;
                  else{
                      if(updateArea==null)
                          updateArea = decoration.getBoundingRect(graphics);
                      else updateArea.add(decoration.getBoundingRect(graphics));
                      break;
                  }
              }
              graphics.dispose();
              if(updateArea!=null){
                  updateArea.grow(2,2);
                  display.repaint(updateArea);
              }
          }
      }else if(event.getID()==MouseEvent.MOUSE_EXITED && !penMode && activeTool!=-1 &&
              tools[activeTool]!=null && tools[activeTool].isMouseEventWanted(event)){
          // Exit events reach the tool only outside pen mode.
          Graphics graphics = display.getGraphics();
          tools[activeTool].handleMouseEvent(event,graphics);
          handleContentChange(true);
          graphics.dispose();
      }else if(event.getID()==MouseEvent.MOUSE_CLICKED && activeTool!=-1 &&
              tools[activeTool]!=null && tools[activeTool].isMouseEventWanted(event)){
          Logger.logVerbose("Passing on click event (count = " + event.getClickCount() + ")");
          Graphics graphics = display.getGraphics();
          tools[activeTool].handleMouseEvent(event,graphics);
          handleContentChange(true);
          graphics.dispose();
      }
  }
  
  
  
    // Renders frames off-screen and writes them to a file. A frameIndex of -1 renders every frame
    // into one animated GIF; any other value renders only that frame. Callers hold the cache lock.
    // On failure it shows its own error dialog and returns false.
    private boolean saveAsImageFile(int frameIndex,File file,boolean transparentImage,
            boolean includeLegends,Dimension targetDimension,boolean scaleMaintainAspectRatio){

        mainManager.displayCursor(Cursor.WAIT_CURSOR);
        int width = display.getWidth();
        int height = display.getHeight();
        int targetWidth = (targetDimension != null && !scaleMaintainAspectRatio ?
                targetDimension.width : width);
        int targetHeight = (targetDimension != null && !scaleMaintainAspectRatio ?
                    targetDimension.height : height);
        float tmpZX = zoomX;
        float tmpZY = zoomY;
        // When the output size differs from the display, the converter and tools are switched to
        // the output size. The zoom centre is recomputed from zoomLatLong so the same area is
        // framed. Everything is switched back after writing, whether or not the write succeeded.
        if(targetWidth!=width || targetHeight!=height){
            converter.setDisplayWidth(targetWidth);
            converter.setDisplayHeight(targetHeight);
            Point ptZoomCenter = null;
            if ( zoomLatLong != null ) {
                ptZoomCenter = converter.convertDirect(zoomLatLong);
            } else {
                ptZoomCenter = new Point(0,0);
            }
            zoomX = ptZoomCenter.x;
            zoomY = ptZoomCenter.y;
            converter.setZoom(zoom);
            converter.setZoomX(zoomX);
            converter.setZoomY(zoomY);  
            for(int i=0;i<tools.length;i++)
                if(tools[i]!=null){
                    tools[i].setDisplaySize(targetWidth,targetHeight);
                    tools[i].setZoom(this.zoom,zoomX,zoomY);
                }
        }
        GifImage gifObject = null;
        if(frameIndex == -1){
            gifObject = new GifImage();
            // A loop count of 0 makes the GIF repeat without end, following the GIF looping
            // extension.
            gifObject.setLoopNumber(0);
        }
        BufferedImage mapImage = null;
        boolean imageWriteFailed = false;
        int i = (frameIndex == -1 ? 0 : frameIndex);
        int j = (frameIndex == -1 ? display.getLoopLength() : frameIndex + 1);
        for(;i<j && !imageWriteFailed;i++){
            
            // perform all graphical work on the image, as opposed
            // to the display, so that no redraw tearing occurs when
            // a map change, a product change, or a tool change
            // happens while this image is being drawn.
            mapImage = new BufferedImage(targetWidth,targetHeight,
                    (transparentImage ? BufferedImage.TYPE_INT_ARGB :
                        BufferedImage.TYPE_INT_RGB));
            Graphics mapGraphics = mapImage.getGraphics();
            paintFrame(mapGraphics,i,targetWidth,targetHeight,
                    layerManager,cache,colorBooks,firstImageOpacity,
                    secondImageOpacity,imageColorModels,localization,displayPalette,
                    DisplayProperties.DEFAULT,
                    transparentImage,includeLegends);

            // Tools are moved to frame i so their drawings match the frame being rendered. After
            // the loop they are returned to the displayed frame.
            for(int k=0;k<tools.length;k++)
                if(tools[k]!=null)
                    tools[k].setFrameIndex(i);
            paintTools(mapGraphics,tools,layerManager,includeLegends,
                    displayPalette,targetWidth,targetHeight);
            mapGraphics.dispose();
            // With scaleMaintainAspectRatio the frame is drawn at full size and then scaled to
            // targetDimension with bicubic interpolation. The scale factors use the live display
            // size as the source size.
            if(targetDimension != null && scaleMaintainAspectRatio){
                BufferedImage swap = new BufferedImage(targetDimension.width,
                    targetDimension.height,(transparentImage ?
                        BufferedImage.TYPE_INT_ARGB :
                        BufferedImage.TYPE_INT_RGB));
                Graphics2D gg = swap.createGraphics();
                gg.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                        RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                AffineTransform transform = new AffineTransform();
                transform.scale(((double)targetDimension.width)/
                        ((double)display.getWidth()),
                        ((double)targetDimension.height)/
                        ((double)display.getHeight()));
                gg.drawImage(mapImage,transform,null);
                gg.dispose();
                Logger.logVerbose("Rescaled image from " + display.getWidth() +
                        " by " + display.getHeight() + " to " +
                        targetDimension.width + " by " + targetDimension.height + ".");
                mapImage = swap;
            }
            if(gifObject!=null){
                try{
                    GifFrame gifFrame = new GifFrame(mapImage);
                    // Disposal method 2 restores the frame area to the background before the next
                    // frame, so transparent regions do not show the previous frame.
                    gifFrame.setDisposalMethod(2);
                    
                    // create a delay time in milliseconds based on the
                    // state of the animation's speeds
                    String multiplier = System.getProperty("fxc.loopdelay.multiplier","1");
                    int mult = (new Integer(multiplier)).intValue();
                    if(mult<1)
                        mult = 1;
                    // The delay in ms is (700 - 70 * forward speed) * multiplier, plus 100 ms per
                    // dwell step on the first and last frames, floored at 10. Example: speed 5 and
                    // multiplier 1 give 350 ms, and a first frame with dwell 3 gets 650 ms. A
                    // non-numeric multiplier property throws and fails the save; values below 1
                    // count as 1.
                    int delay = (700 - display.getForwardSpeed() * 70) * mult;
                    if(i==0)
                        delay += display.getFirstFrameDwell() * 100 * mult;
                    else if(i==display.getLoopLength()-1)
                        delay += display.getLastFrameDwell() * 100 * mult;
                    if(delay<10)
                        delay = 10;
                    
                    // The division truncates, so 355 ms becomes 35.
                    gifFrame.setDelay(delay/10); // in hundredths of a second
                    gifObject.addGifFrame(gifFrame);
                }catch(Exception ex){
                    imageWriteFailed = true;
                    mainManager.displayCursor(Cursor.DEFAULT_CURSOR);
                    Logger.logProblem("Image could not be saved: " + ex);
                    mainManager.showMessageDialog("A problem was encountered " +
                            "when attempting to save the image, so no image was " +
                            "created.  Please consult the log file for details.",
                            0);
                }
                // In the animated path each bitmap is dropped as soon as it has been added to the
                // GIF.
                mapImage = null;
                System.gc();
            }
        }
        if(!imageWriteFailed){
            String filename = file.getName();
            int perIndex = filename.lastIndexOf('.');
            // The suffix is the text after the last dot; a name without a dot yields the whole
            // name. Other suffixes pick an ImageIO writer by format name. A suffix with no writer
            // throws, and the save is reported as failed.
            String fileSuffix = filename.substring(perIndex + 1).toLowerCase();
            try{
                if(fileSuffix.equals("gif")){
                    if(gifObject!=null){
                        GifEncoder.encode(gifObject,file);
                        gifObject = null;
                        mapImage = null;
                        System.gc();
                    }else{
                        GifEncoder.encode(mapImage,file);
                        gifObject = null;
                        mapImage = null;
                        System.gc();
                    }  
                }else{
                    ImageWriter writer = (ImageWriter)ImageIO
                        .getImageWritersByFormatName(fileSuffix).next();
                    ImageOutputStream streamOut = ImageIO
                        .createImageOutputStream(file);				 
                    writer.setOutput(streamOut);    
                    writer.write(mapImage);
                    streamOut.close();
                    streamOut = null;
                    writer.reset();
                    writer = null;
                    mapImage = null;
                    System.gc();
                }
            }catch(Exception ex){
                mainManager.displayCursor(Cursor.DEFAULT_CURSOR);
                mainManager.showMessageDialog("A problem was encountered " +
                        "when attempting to save the image, so no image was " +
                        "created.  Please consult the log file for details.",
                        0);
                Logger.logProblem("Image could not be saved: " + ex);
                imageWriteFailed = true;
            }
        }
        // Restores the live display size, zoom centre and tools after a save at another size.
        if(targetWidth!=width || targetHeight!=height){
            converter.setDisplayWidth(width);
            converter.setDisplayHeight(height);
            zoomX = tmpZX;
            zoomY = tmpZY;
            converter.setZoom(zoom);
            converter.setZoomX(zoomX);
            converter.setZoomY(zoomY);
            for(int k=0;k<tools.length;k++)
                if(tools[k]!=null){
                    tools[k].setDisplaySize(width,height);
                    tools[k].setZoom(this.zoom,zoomX,zoomY);
                }
        }
        // restore the tools to the displayed frame
        for(int k=0;k<tools.length;k++)
            if(tools[k]!=null && i!=display.getFrameIndex())
                tools[k].setFrameIndex(display.getFrameIndex());
        mainManager.displayCursor(Cursor.DEFAULT_CURSOR);
        return !imageWriteFailed;
    }
    
    
    
    // Assumes that legend items are drawn from the top
    // of the display toward the bottom.
    private int indexOfLegendAt(int x,int y,int baseIndex,Object[] legendItems,
        Graphics graphics){
        
        // decide if the point falls inside the precalculated bounds of the
        // particular legend item
        Point clickPoint = new Point(x,y);
        // The first legend whose bounds contain the point wins. Null entries, where a layer has no
        // depictable in this frame, are skipped. baseIndex shifts the rows so maps and overlays
        // line up below the underlays.
        for(int i=0;i<legendItems.length;i++){
            if(legendItems[i]==null)
                continue;
            Rectangle r = null;
            if(legendItems[i] instanceof Tool)
                r = ((Tool)legendItems[i]).getLegendBounds(graphics,
                    getVerticalDisplacementOfLegend(i + baseIndex));
            else r = ((Depictable)legendItems[i]).getLegendBounds(graphics,
                    getVerticalDisplacementOfLegend(i + baseIndex));
            if(r!=null && r.contains(clickPoint))
                return i;    
        }
        return -1;
    }
    
    
    
    // Map indices count up from the bottom of the screen.
    private int indexOfMapAt(int x,int y,LayerManager layerManager,
            String[] mapDescriptions,Graphics graphics){
        
        // Rows of 15 px are counted up from the bottom, skipping one row per underlay plus one
        // more. Example: height 600, y 560 and one underlay give 40/15 = 2, minus 2, so map 0. A
        // hit also needs x within the description's width from the right edge.
        int mapIndex =
            (display.getHeight() - y)/15 - (layerManager.numUnderlays() + 1);
        if(mapIndex<0 || mapIndex>=layerManager.numMaps())
            return -1;
        FontMetrics fm = graphics.getFontMetrics();
        return (mapDescriptions[mapIndex]!=null &&
            x>=display.getWidth()-fm.stringWidth(mapDescriptions[mapIndex])) ?
                mapIndex : -1;
    }
    
    
    
    private int indexOfOverlayAt(int x,int y,LayerManager layerManager,
            String[] overlayDescriptions,Graphics graphics){
        
        // Works like indexOfMapAt, with the map rows also skipped while map labels show.
        int overlayIndex = (display.getHeight() - y)/15 -
            (layerManager.numUnderlays() +
            (layerManager.mapLabelsShowing() ? layerManager.numMaps() : 0) + 1);
        if(overlayIndex<0 || overlayIndex>=layerManager.numOverlays())
            return -1;
        FontMetrics fm = graphics.getFontMetrics();
        return (overlayDescriptions[overlayIndex]!=null &&
            x>=display.getWidth()-fm.stringWidth(overlayDescriptions[overlayIndex])) ?
                overlayIndex : -1;
    }
    
    
    
    // Legend rows are 15 px tall: index 0 sits at 15 and index 3 at 60. Indices count underlays,
    // then maps while labels show, then overlays.
    private int getVerticalDisplacementOfLegend(int index){
        
        // Each legend line is 15 pixels high.
        return ((index + 1)*15);
    }
    

    
    // Zero-pads num to places digits, for 2, 3 or 4 only; for example, 7 with 2 gives 07 and 5
    // with 3 gives 005. Other counts log a problem and return null. Numbers wider than places are
    // not shortened.
    private String convertToString(int num, int places){
        if (places == 2) { // Used for month, day, hour, minute, seconds.
            return (num < 10 ? "0" : "") + num;
        }
        else if (places == 3) { // Used for milliseconds.
            return (num < 10 ? "00" : (num < 100 ? "0" : "")) + num;
        }
        else if (places == 4) { // Used for year.
            return (num < 10 ? "000" : (num < 100 ? "00" :
                (num < 1000 ? "0" : ""))) + num;
        }
        Logger.logProblem("Bad number of places "+places+".");
        return null;
    }

    
    
    private void changeZoom(int type,int x,int y){
    
        // Each step halves or doubles the zoom. A step that would leave [MIN_ZOOM, MAX_ZOOM] is
        // ignored, so levels run 1, 2, 4 up to 64. Example: at zoom 64 a zoom-in would give 128,
        // so nothing changes.
        float tmpZoom = (type < 0 ? zoom / 2 : zoom * 2);
        if ( tmpZoom < MIN_ZOOM || tmpZoom > MAX_ZOOM )
            return;
        
        float tmpX;
        float tmpY;
        
        int width = display.getWidth();
        int height = display.getHeight();
        float minSide = (width > height ? height : width);
        int offsetX;
        int offsetY;
        // Zoom coordinates live in a square of side minSide centred in the display. The offsets
        // remove the margin on the longer side. Example: an 800x600 display gives offsetX 100 and
        // offsetY 0.
        if ( width > height )
        {
            offsetX = ((width-height)/2);
            offsetY = 0;
        } else if ( height > width )
        {
            offsetX = 0;
            offsetY = ((height-width)/2);
        } else {
            offsetX = 0;
            offsetY = 0;
        }   
        float trueX = (float)x - offsetX;
        float trueY = (float)y - offsetY;
        // zoomX and zoomY are the upper-left of the visible window in the square's unzoomed
        // coordinates, and the window is minSide/zoom wide. The clicked point becomes the centre
        // of the new window. Example: 800x600, zoom 1 to 2, click at (400,300): trueX is 300, so
        // tmpX = 0 + 300/1 - 0.5*600/2 = 150.
        tmpX = zoomX + trueX / zoom - 0.5f*(minSide/tmpZoom);
        tmpY = zoomY + trueY / zoom - 0.5f*(minSide/tmpZoom);
        
        
        Logger.logDebug ( "Width = "+width+" Height = "+height);
        Logger.logDebug ( "x = "+x+" y = "+y+" trueX = "+trueX+" trueY = "+
            trueY+"\nZoomX = "+tmpX+" ZoomY = "+tmpY);

        if ( tmpX < 0 )
            tmpX = 0;
        
        if ( tmpY < 0 )
            tmpY = 0;
        
        // Compute the extent of the displayable range: the smaller side
        // minus a quantity that scales with the zoom factor.
        float extent = minSide - (minSide/tmpZoom);
        
        // The window is clamped inside the square, to at most minSide - minSide/zoom. Example:
        // minSide 600 at zoom 2 gives 300, so tmpX and tmpY stay within 0..300.
        if ( tmpX > extent)
            tmpX = extent;
        
        if ( tmpY > extent)
            tmpY = extent;
        
        Logger.logDebug ( "zoom = "+tmpZoom+ " ZoomX = "+tmpX+" ZoomY = "+tmpY);
        // The level and the centre change together under the cache lock, so no frame is drawn with
        // one updated and the other not.
        synchronized(cache){
            this.zoom = tmpZoom; 
            assignNewZoomXYandForward(tmpX,tmpY);
            handleZoomParamChange();
        }
        handleContentChange(false);
        display.repaint();
    }    


   /**  Pans by a particular offset, adjusting the zoom center
    *   accordingly.
    *   @param  dx  Horizontal offset in pixels.
    *   @param  dy  Vertical offset in pixels.
    **/   
   private void roam (int dx, int dy) {
       // At zoom 1 the window covers the whole square, so there is nothing to pan.
       if ( zoom == 1 )
           return;
       
       float tmpX;
       float tmpY;
       
       int width = display.getWidth();
       int height = display.getHeight();
       float minSide = (width > height ? height : width);
       // Pixel offsets are divided by the zoom to become offsets in unzoomed coordinates. Example:
       // at zoom 4 a 40 px drag moves the window 10. dx and dy are press minus release, so the
       // content follows the pointer.
       tmpX = zoomX + dx / zoom;
       tmpY = zoomY + dy / zoom;
        
       if ( tmpX < 0 )
            tmpX = 0;
        
        if ( tmpY < 0 )
            tmpY = 0;
        
        // Compute the extent of the displayable range: the smaller side
        // minus a quantity that scales with the zoom factor.
        float extent = minSide - (minSide/zoom);
        
        if ( tmpX > extent)
            tmpX = extent;
        
        if ( tmpY > extent)
            tmpY = extent;
        
       synchronized(cache){
           assignNewZoomXYandForward (tmpX,tmpY);
           handleZoomParamChange();
       }
       handleContentChange(false);
       display.repaint();
   }
   
   /**  Puts the new zoom pivots in place and converts to 
    *   latlon and forwards to the main manager.
   **/
   private void assignNewZoomXYandForward (float theX, float theY) {
       // The centre is rounded to whole pixels. Its lat/long form is derived from that pixel
       // before the converter receives the new zoom settings, then reported through
       // forwardZoomChange.
       int iX = Math.round(theX);
       int iY = Math.round(theY);
       
       Point newCenter = new Point (iX,iY);
       this.zoomLatLong = converter.convertDirect(newCenter);
       this.zoomX = iX;
       this.zoomY = iY;
       converter.setZoom(zoom);
       converter.setZoomX(zoomX);
       converter.setZoomY(zoomY);
       mainManager.forwardZoomChange(zoom,zoomLatLong);
   }
   
   // Callers hold the cache lock. Tools receive the new zoom before the frames are redrawn. When
   // any underlay or overlay is loaded, the frames are also passed to storeOnServer, which returns
   // at once unless that option is enabled.
   private void handleZoomParamChange(){
           
       mainManager.displayCursor(Cursor.WAIT_CURSOR);
       for(int i=0;i<tools.length;i++)
           if(tools[i]!=null)
               tools[i].setZoom(zoom,zoomX,zoomY);
       drawAllFrames();
       mainManager.displayCursor(Cursor.DEFAULT_CURSOR);
       if(layerManager.numOverlays()!=0 || layerManager.numUnderlays()!=0)
           storeOnServer(false);
   }
   
   /**  Redraws a frame after a product has been removed from it.  */
   private void handleProductRemoval(int frame){
           
       synchronized(cache){
           drawFrame(frame);
           tellDisplayWhetherProductsLoaded(frame,false,true);

       }
       if(frame==display.getFrameIndex()) {
      	   handleContentChange(false);
           display.repaint();
       }
   }
   
   /**  Tells the display whether products are loaded for the given frame.  */
   private void tellDisplayWhetherProductsLoaded(int frame,boolean newPosting,
           boolean doSearch){
       
       // First looks for a showing underlay with a product in this frame. Failing that, it looks
       // for a showing overlay that is a tool or has a product. newPosting can only mark the frame
       // loaded, and doSearch allows marking it not loaded when nothing is found. Example:
       // stopping a tool on a frame with nothing else showing, with (false,true), marks the frame
       // not loaded. A showing underlay product marks it loaded.
       int i = 0;
       for(i=0;i<layerManager.numUnderlays() && (!layerManager.underlayShowing(i) ||
               cache.getProductForFrame(layerManager.underlayKey(i), frame)==null);i++);
       if(i==layerManager.numUnderlays()) {
           for(i=0;i<layerManager.numOverlays() && (!layerManager.overlayShowing(i) ||
                   (!layerManager.overlayIsTool(i) && cache.getProductForFrame
                       (layerManager.overlayKey(i), frame)==null));i++);
           if(i<layerManager.numOverlays() && newPosting)
               display.setProductsLoaded(frame,true);
           else if(i==layerManager.numOverlays() && doSearch)
               display.setProductsLoaded(frame,false);
       } else if(!newPosting)
           display.setProductsLoaded(frame,true);
   }


   /**  Redraws every frame, the current one first.  */   
   private void drawAllFrames(){
       
       // Animation is paused so the frame index cannot move while frames are drawn. The displayed
       // frame is drawn first and shown at once when on the event thread; on any other thread only
       // a repaint is requested. Callers hold the cache lock.
       boolean animationRunning = display.isAnimationRunning();
       if(animationRunning)
           display.runAnimation(false);
       int frameIndex = display.getFrameIndex();
       drawFrame(frameIndex);

       // paintImmediately forces the current frame to be painted then allows us to paint
       //  the remaining frames below.
       if (SwingUtilities.isEventDispatchThread()) {
           display.paintImmediately(0,0,display.getWidth(),display.getHeight());
       } else {
           display.repaint();
       }

       // Do the other frames.
       for(int i=0;i<display.getLoopLength();i++){
           if(i==frameIndex)
               continue;
           drawFrame(i);
       }
       if(animationRunning)
           display.runAnimation(true);  
   }

   
   // Paints one depictable over the frame's existing image instead of redrawing the frame. Maps
   // and depictables with annotations still fall back to drawFrame. Annotations are placed against
   // an AnnotationGrid shared by every layer of a frame, and only paintFrame builds that grid.
   // Callers hold the cache lock.
   private void addToFrame(long key,boolean map,int frame){
       
       Depictable depict = (map ? cache.getMapForFrame(key,frame) :
           cache.getProductForFrame(key,frame));
       if(depict==null){
           Logger.logDebug("No depictable to paint for key " + key + " and frame " +
                   frame + ", so not doing any drawing.");
           return;
       }
       if(map || depict.hasAnnotations()){
           drawFrame(frame);
           return;
       }
       // acquireGraphics returns null when the frame has no drawing surface. Every graphics object
       // acquired must be handed back through releaseGraphics.
       Graphics graphics = display.acquireGraphics(frame);
       if(graphics==null){
           Logger.logDebug("No graphics object available, so not painting" +
                   " depictable for key " + key + " and frame " + frame + ".");
           return;
       }
       Logger.logEvent ("Painting depictable for key " + key + 
               " for frame " + frame + ".");
       if(map){
           if(layerManager.allMapsShowing())
               paintMapAndLegend(graphics,key,depict,display.getWidth(),display.getHeight(),
                       layerManager,localization,displayPalette,
                       DisplayProperties.DEFAULT,
                       false,null);
       }else{
           if((depict instanceof MappedRasterDepictable) || (depict instanceof UnmappedRasterDepictable)){
               // Raster underlays are matched by key to their underlay index. The index selects
               // the color book and the opacity: 0 for the first underlay, 1 for the second.
               int index = layerManager.underlayOf(key);
               if(layerManager.underlayShowing(index) && 
                       (layerManager.allMapsShowing() || !layerManager.underlayMap(index)))
                   paintUnderlay(graphics,key,depict,layerManager.underlayInfo(index),
                           display.getWidth(),display.getHeight(),layerManager,
                           colorBooks[index],index==0 ? firstImageOpacity : secondImageOpacity,
                           imageColorModels,layerManager.underlayMap(index),frame,localization,
                           DisplayProperties.DEFAULT,
                           null);
               if(layerManager.allMapsShowing() || !layerManager.underlayMap(index))
                   paintLegend(graphics,depict,(layerManager.underlayShowing(index) ?
                       displayPalette.getUnderlayColor() : displayPalette.getLowlightColor()),
                       display.getWidth(),display.getHeight(),index,DisplayProperties.DEFAULT);
           }else
               paintOverlayAndLegend(graphics,key,depict,display.getWidth(),display.getHeight(),
                   layerManager,localization,displayPalette,DisplayProperties.DEFAULT,
                   false,null);
       }
       display.releaseGraphics(frame,graphics);
   }
   
   /**  Paints a frame straight onto a graphics object (used when the
    *   display does not buffer its frames).
    *   @param  frame     Index of the frame.
    *   @param  graphics  Where to paint it.
    */
   public void drawFrameOnGraphic(int frame, Graphics graphics){
       
       synchronized(cache){
           paintFrame(graphics,frame,display.getWidth(),display.getHeight(),
               layerManager,cache,colorBooks,firstImageOpacity,secondImageOpacity,
               imageColorModels,localization,displayPalette,DisplayProperties.DEFAULT,
               false,true);
       }
   }
   
   private void drawFrame(int frame){
           
       Graphics graphics = display.acquireGraphics(frame);
       if(graphics==null){
           Logger.logDebug("No graphics object available, so not painting " +
                   "depictables for frame " + frame + ".");
           return;
       }
       Logger.logEvent ("Painting all depictables for frame " + frame + ".");
       paintFrame(graphics,frame,display.getWidth(),display.getHeight(),
           layerManager,cache,colorBooks,firstImageOpacity,secondImageOpacity,
           imageColorModels,localization,displayPalette,DisplayProperties.DEFAULT,
           false,true);
       display.releaseGraphics(frame,graphics);
   }



    // Draws a whole frame: the background first, then underlays, maps and overlays. Each category
    // is drawn in three passes: layers, primary annotations, then other annotations. A category's
    // annotations thus lie above all its layers and below the next category, and the shared
    // AnnotationGrid receives them in that order. Tool overlays are skipped here because tools are
    // painted separately.
    private void paintFrame(Graphics graphics,int frame,int width,int height,
        LayerManager layerManager,DepictableCache cache,ImageColorBook[] colorBooks,
        int firstImageOpacity,int secondImageOpacity,IndexColorModel[] imageColorModels,
        String localization,DisplayPalette palette,DisplayProperties displayProperties,
        boolean transparent,boolean includeLegends){

        Depictable depict;
        if(graphics==null)
            return;
        // Transparent output is filled with alpha 0. Otherwise the palette background is filled
        // after passing through displayProperties.
        if(transparent)
            graphics.setColor(new Color(0,0,0,0));
        else graphics.setColor(displayProperties.transform(palette.getBackgroundColor()));
        graphics.fillRect(0,0,width,height);
        
        // paint each of underlays, maps, and overlays
        Depictable.AnnotationGrid annotationGrid =
            new Depictable.AnnotationGrid(width,height);
        for (int pass = 0; pass < 3; pass++) {
            for(int i=0;i<layerManager.numUnderlays();i++){
                long key = layerManager.underlayKey(i);
                depict = cache.getProductForFrame(key,frame);
                if(depict!=null && layerManager.underlayShowing(i)
                        && (layerManager.allMapsShowing() || !layerManager.underlayMap(i))){
                	// The color book and opacity are chosen by whether this key is the first
                	// underlay's key.
                	if (pass == 0) 
                		paintUnderlay(graphics,key,depict,layerManager.underlayInfo(i),
                                width,height,layerManager,colorBooks[layerManager
                                    .underlayKey(0)==key ? 0 : 1],
                                layerManager.underlayKey(0)==key ? firstImageOpacity :
                                    secondImageOpacity,
                                    imageColorModels,layerManager.underlayMap(i),frame,
                                    localization,displayProperties, annotationGrid);
                	else if (pass == 1) 
                		depict.paintPrimaryAnnotations(graphics, 
                				layerManager.underlayInfo(i).getVisualInfo(), null, this, annotationGrid);
                	else 
                		depict.paintOtherAnnotations(graphics, 
                				layerManager.underlayInfo(i).getVisualInfo(), null, this, annotationGrid); 
                }
            }          
        }
        // Underlay legends are drawn after every underlay pass so the images cannot cover them.
        // Only MappedRasterDepictable underlays have a legend here.
        if (includeLegends) {
            // allows legend painting to happen after image is painted.
            for(int i=0;i<layerManager.numUnderlays();i++) {
                depict=cache.getProductForFrame(layerManager.underlayKey(i),frame);
                if(depict!=null && (depict instanceof MappedRasterDepictable) &&
                        (layerManager.allMapsShowing() ||
                        !layerManager.underlayMap(i))) {
                    paintLegend(graphics,depict,(layerManager.underlayShowing(i) ?
                            palette.getUnderlayColor() : palette.getLowlightColor()),
                            width,height,i,displayProperties);
                }
            }
        }
        if(layerManager.allMapsShowing()){
          	for (int pass = 0; pass < 3; pass++) { 
        		for(int i=0;i<layerManager.numMaps();i++){
        			long key=layerManager.mapKey(i);
        			depict=cache.getMapForFrame(key,frame);
        			// Hidden maps still go through pass 0 so paintMapAndLegend can draw their
        			// lowlighted legend. Only showing maps get annotations. When includeLegends is
        			// false, legends are suppressed during the layer pass.
        			if(depict!=null && (pass == 0 || layerManager.mapShowing(i))) {             	             	
        				if (pass == 0) 
        					paintMapAndLegend(graphics,key,depict,width,
        							height,layerManager,localization,palette, 
        							displayProperties, 
        							!includeLegends, annotationGrid);
                    	else if (pass == 1) 
                    		depict.paintPrimaryAnnotations(graphics, 
                    				layerManager.mapInfo(i).getVisualInfo(), 
                    				layerManager.mapDisplayProperties(i), this, annotationGrid);
                    	else  	              		
                    		depict.paintOtherAnnotations(graphics, 
        						layerManager.mapInfo(i).getVisualInfo(), 
        						layerManager.mapDisplayProperties(i), this, annotationGrid);        				        				              				
                    } 
            	}            	
    		}   		
    	}
        for (int pass = 0; pass < 3; pass++) {
            for(int i=0;i<layerManager.numOverlays();i++){
                long key = layerManager.overlayKey(i);
                if (layerManager.overlayIsTool(i))
                	continue;
                depict = cache.getProductForFrame(key,frame);
                // As with maps, hidden overlays still draw their lowlighted legend in pass 0 and
                // get no annotations.
                if(depict!=null && (pass == 0 || layerManager.overlayShowing(i))) {
                    if (pass == 0)
                        paintOverlayAndLegend(graphics, key,depict,width,height,layerManager,
                                localization,palette,displayProperties, 
                                !includeLegends, annotationGrid);
                    else if (pass == 1)
                        depict.paintPrimaryAnnotations(graphics,
                                layerManager.overlayInfo(i).getVisualInfo(),
                                layerManager.overlayDisplayProperties(i), this, annotationGrid);
                    else
                        depict.paintOtherAnnotations(graphics,
                                layerManager.overlayInfo(i).getVisualInfo(),
                                layerManager.overlayDisplayProperties(i), this, annotationGrid);
                }
            }
        }
    }
      
        

        
    // Color models are cached per underlay index and rebuilt only after the slot has been cleared.
    // The opacity percentage becomes an alpha of 0-255; for example, 50 gives 127 and 100 gives
    // 255. UnmappedRasterDepictable and MappedImageDepictable underlays get no model.
    private void paintUnderlay(Graphics graphics,long key,Depictable underlay,ProductInfo info,
            int width,int height,LayerManager layerManager,ImageColorBook colorBook,
            int opacity,IndexColorModel[] imageColorModels,boolean map,int frame,
            String localization,DisplayProperties displayProperties,
            Depictable.AnnotationGrid annotationGrid){
        
        IndexColorModel imageColorModel = null;
        int underlayIndex = layerManager.underlayOf(key);
        if (!(underlay instanceof UnmappedRasterDepictable) &&
                !(underlay instanceof MappedImageDepictable)){
            if(imageColorModels[underlayIndex] != null)
                imageColorModel = imageColorModels[underlayIndex]; 
            else{
                File colorTable = colorBook.getColorTableChoice(info); 
                Logger.logVerbose("LUT table of type " + ColorTableInfo.getFileName(colorTable) + " being created.");
                imageColorModel = imageColorModels[underlayIndex] =
                    ColorTableFactory.createColorTable(colorTable,opacity*255/100,
                        ((IFFVisualInfo)info.getVisualInfo()).isTransparent());
            }
        }
        paintDepictable(graphics,underlay,null,layerManager.underlayInfo(underlayIndex).getVisualInfo(),
                null,imageColorModel,width,height,underlayIndex,frame,localization,null,displayProperties,annotationGrid);
    }



    private void paintMapAndLegend(Graphics graphics,long key,Depictable map,
         int width,int height,LayerManager layerManager,
         String localization,DisplayPalette palette,
         DisplayProperties displayProperties,
         boolean suppressLabels,Depictable.AnnotationGrid annotationGrid){

        // A hidden map still draws its legend in the lowlight color; legend rows for maps follow
        // the underlays.
        int index = layerManager.mapOf(key);
        if(layerManager.mapShowing(index)){
            Color color = palette.getMapColor(layerManager.mapColor(index));
            paintDepictable(graphics,map,color,layerManager.mapInfo(index).getVisualInfo(),
                    layerManager.mapDisplayProperties(index),null,width,height,0,0,localization,palette,
                    displayProperties,
                    annotationGrid);
            if(layerManager.mapLabelsShowing() && !suppressLabels)
                paintLegend(graphics,map,color,width,height,index + layerManager.numUnderlays(),
                        displayProperties);    
        }else if(layerManager.mapLabelsShowing() && !suppressLabels)
            paintLegend(graphics,map,palette.getLowlightColor(),width,height,
                index + layerManager.numUnderlays(),displayProperties);
    }



    private void paintOverlayAndLegend(Graphics graphics,long key,Depictable overlay,
            int width,int height,LayerManager layerManager,
            String localization,DisplayPalette palette,DisplayProperties displayProperties,
            boolean suppressLabels,Depictable.AnnotationGrid annotationGrid){
        
        int index = layerManager.overlayOf(key);
        // Overlay legend rows start after the underlays and, while labels show, the maps. Example:
        // 2 underlays and 3 labelled maps put overlay 1 at row 6, which is 105 px.
        int base = layerManager.numUnderlays() + (layerManager.mapLabelsShowing() ?
            layerManager.numMaps() : 0);
        if(layerManager.overlayShowing(index)){
            Color color = palette.getOverlayColor(layerManager.overlayColor(index));
            paintDepictable(graphics,overlay,color,layerManager.overlayInfo(index).getVisualInfo(),
                    layerManager.overlayDisplayProperties(index),null,width,height,0,0,localization,palette,
                    displayProperties, annotationGrid);
            if(!suppressLabels)
                paintLegend(graphics,overlay,color,width,height,index + base,displayProperties);    
        }else if(!suppressLabels)
            paintLegend(graphics,overlay,palette.getLowlightColor(),width,height,
                index + base,displayProperties);
    }
    
    
    // Every setting is pushed onto the depictable before each paint, because the same depictable
    // may be painted at different sizes for the display, an export or a print. An IFFDepictable
    // without a color model is not painted. A non-null returned image is still loading, and is
    // registered so imageUpdate can redraw this frame once it completes.
    private void paintDepictable(Graphics graphics,Depictable depictable,Color color,
            ProductVisualInfo info,DepictableDisplayProperties dispProps,IndexColorModel imageColorModel,
            int width,int height,int layerIndex,int frame,String localization,DisplayPalette palette,
            DisplayProperties displayProperties,
            Depictable.AnnotationGrid annotationGrid){
        
        depictable.setDisplaySize(width,height);
        LocalizationInfo localInfo = LocalizationInfo.getLocalizationInfo(localization);
        depictable.setLocalization(localInfo);
        depictable.setScale(localInfo.getScale(scale));
        depictable.setZoom(zoom,zoomX,zoomY);
        depictable.setDisplayProperties(displayProperties);
        depictable.setColor(color);
        depictable.setPalette(palette);
        depictable.setMagnification(dgmFontMagnification);
        depictable.setDensity(dgmDensity);
        if(depictable instanceof IFFDepictable){
            if(imageColorModel==null){
                Logger.logProblem("No color model found, so depictable cannot be painted.");
                return;
            }
            ((IFFDepictable)depictable).setColorModel(imageColorModel);
            ((IFFDepictable)depictable).setLayer(layerIndex);    
        }
               
        Image image = depictable.paint(graphics,info,dispProps,this,annotationGrid);
        if(image!=null)
            imageStillLoading(image,frame);
    }
    
    
    private void paintLegend(Graphics graphics,Depictable depictable,Color color,
            int width,int height,int index,DisplayProperties displayProperties){
        
        depictable.setDisplaySize(width,height);
        depictable.paintLegend(graphics,displayProperties.transform(color),
                getVerticalDisplacementOfLegend(index));
    }
   
   
    // Tools are painted in overlay order, with their legend row after the underlays and labelled
    // maps. A hidden tool is drawn in the lowlight color.
    private void paintTools(Graphics graphics,Tool[] tools,LayerManager layerManager,
            DisplayPalette palette){

        if(graphics==null)
            return;

        for(int i=0;i<layerManager.numOverlays();i++)
            if(layerManager.overlayIsTool(i)){
                int index = (int)layerManager.overlayKey(i);
                if(tools[index]!=null){
                    tools[index].setLegendLocation(getVerticalDisplacementOfLegend(i +
                        layerManager.numUnderlays() + (layerManager.mapLabelsShowing() ?
                            layerManager.numMaps() : 0)));
                    if(layerManager.overlayShowing(i)){
                        Color toolColor = palette.getOverlayColor(layerManager.overlayColor(i));
                        tools[index].setColor(toolColor);
                    }else
                        tools[index].setColor(palette.getLowlightColor());
                    tools[index].paint(graphics);   
                }
            }
    }



    // The export variant paints a resized copy of each tool's visual state, so the live tool keeps
    // its display size.
    private void paintTools(Graphics graphics,Tool[] tools,LayerManager layerManager,
            boolean onlyShowing,DisplayPalette palette,int width,int height){

        if(graphics==null)
            return;

        for(int i=0;i<layerManager.numOverlays();i++){
            if(!layerManager.overlayIsTool(i)){
                continue;
            }
            int index = (int)layerManager.overlayKey(i);
            if(tools[index]!=null){
                tools[index].setLegendLocation(getVerticalDisplacementOfLegend(i +
                    layerManager.numUnderlays() + (layerManager.mapLabelsShowing() ?
                        layerManager.numMaps() : 0)));
                if(layerManager.overlayShowing(i)){
                    Color toolColor = palette.getOverlayColor(layerManager.overlayColor(i));
                    tools[index].setColor(toolColor);
                }else tools[index].setColor(palette.getLowlightColor());
                Tool.Paintable paintable = tools[index]
                    .getCopyOfVisualState(DisplayProperties.DEFAULT);
                paintable.setSize(width,height);
                paintable.paint(graphics,onlyShowing);      
            }          
        }
    }


    private Tool getActiveTool(){

        // Read under the cache lock because tools are swapped in and out under it. An active index
        // of -1 means no tool.
        synchronized(cache){
            Tool active = null;
            int activeTool = layerManager.activeTool();
            if(activeTool!=-1)
                active = tools[activeTool];
            return active;
        }
    }


   private void setPopupMenuColorChoices(){
       // The menu choices mirror the palette's color names and are refreshed whenever the palette
       // changes.
       String[] mapColorNames = new String[DisplayPalette.NUMBER_MAP_COLORS];
           for(int i=0;i<mapColorNames.length;i++)
               mapColorNames[i] = displayPalette.getMapColorName(i);
           componentManager.setDynamicChoiceOptions("colorMap",mapColorNames);
           String[] overlayColorNames = new String[DisplayPalette.NUMBER_OVERLAY_COLORS];
           for(int i=0;i<overlayColorNames.length;i++){
         overlayColorNames[i] = displayPalette.getOverlayColorName(i);
           }
           componentManager.setDynamicChoiceOptions("colorOverlay",overlayColorNames);
   }
    
    
}
