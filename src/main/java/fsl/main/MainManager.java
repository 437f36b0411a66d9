package fsl.main;

import fsl.bundle.Bundle;
import fsl.bundle.BundleGrouping;
import fsl.bundle.BundleUser;
import fsl.bundle.ProductBundle;
import fsl.bundle.ProcedureWindow;
import fsl.bundle.SlideBundle;
import fsl.bundle.SlideShowWindow;
import fsl.chat.ChatWindow;
import fsl.chat.ChatWindowUser;
import fsl.depict.Depictable;
import fsl.depict.DepictableDisplayProperties;
import fsl.depict.DepictableTypeInfo;
import fsl.depict.IFFVisualInfo;
import fsl.depict.MappedRasterDepictable;
import fsl.depict.UnmappedRasterDepictable;
import fsl.depict.RunningTools;
import fsl.depict.VisibleMaps;
import fsl.gui.ClientCommunicator;
import fsl.gui.ChoiceContent;
import fsl.gui.ComponentManager;
import fsl.gui.ConstrainedChoiceContent;
import fsl.gui.DialogContent;
import fsl.gui.FrameWindow;
import fsl.gui.InputHandler;
import fsl.gui.MenuAndToolBarFactory;
import fsl.gui.MenuBar;
import fsl.gui.ModalDialog;
import fsl.gui.OptionPane;
import fsl.gui.PopupMenu;
import fsl.gui.ToolBar;
import fsl.model.ModelParameterPanel;
import fsl.model.ModelRunnerInfo;
import fsl.model.ModelRunnerWindow;
import fsl.net.ClientInfo;
import fsl.net.ClientTransceiver;
import fsl.net.MessageException;
import fsl.net.URL;
import fsl.script.ScriptClientManager;
import fsl.tools.MarkerClient;
import fsl.tools.MarkerClientUser;
import fsl.tools.PersistentGlyphList;
import fsl.tools.Tool;
import fsl.tools.scribble.ScribbleClient;
import fsl.tools.scribble.ScribbleClientUser;
import fsl.util.ColorTableInfo;
import fsl.util.Configurator;
import fsl.util.DisplayCoordConverter;
import fsl.util.DisplayPalette;
import fsl.util.FXAAppInputProcessor;
import fsl.util.FXAApplication;
import fsl.util.HostFolder;
import fsl.util.LatLong;
import fsl.util.LoadModeInfo;
import fsl.util.LocalizationInfo;
import fsl.util.LocationConsumer;
import fsl.util.LocationProducer;
import fsl.util.Logger;
import fsl.util.MapInfo;
import fsl.util.ProductInfo;
import fsl.util.ProductInfoManager;
import fsl.util.PrintProperties;
import fsl.util.ProductModel;
import fsl.util.StandardInputProcessor;
import fsl.util.StateHolder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 * This class starts the FXC client and communicates with the user.  It
 * creates the display and the managers behind it, the menus, tool bars and
 * the main window, and then receives input from stdin (or from the FXA
 * application).  Every command, toggle and choice of the menus and tool bars
 * comes here first; what is not handled here goes on to the display manager,
 * which passes it to the selected layer and the active tool.
 **/
public class MainManager implements InputHandler, ClientCommunicator, ChatWindowUser, ScribbleClientUser,
		MarkerClientUser, BundleUser, FXAApplication, ModelRunnerWindow.User, ModelParameterPanel.InfoProvider,
		LocationProducer, CommandUser, InternalCommandUser {

	/**
	 * Whether frames are dropped from the end of the loop (keeping the first
	 * ones) when the loop gets shorter, rather than from its start (keeping
	 * the latest ones).
	 **/
	private static boolean removeFromEndOfLoop = false;

	private boolean fxaApp;
	private String home;
	private StateHolder stateHolder;
	private HostFolder hostFolder;
	private String serverID;
	private String wfo;
	private String scale;
	private int loopLength = 4;
	private String loadMode;
	private ClientInfo clientInfo;
	private LayerManager layerManager;
	private DepictableCache cache;
	private ComponentManager componentManager;
	private DisplayManager displayManager;
	private MainWindow mainWindow;
	private ScriptClientManager scriptClientManager;
	private DepictableSourceManager depictableSourceManager;
	private LocationConsumer locationConsumer;
	private JFileChooser fileChooser = new JFileChooser();

	/** Key of the next image made here (user-supplied, clipboard, D-2D). */
	private long nextLocalKey = 1000000000L;

	/** Reloads the products while auto update is on. */
	private Timer autoUpdateTimer;

	/** The windows of procedures, slide shows, browsers, texts and models, made when first opened. */
	private ProcedureWindow procedureWindow;
	private SlideShowWindow slideShowWindow;
	private boolean procedureWindowVisible, slideShowWindowVisible;
	private BundleGrouping procedure, slideShow;
	private Browser browser;
	private WMSBrowser wmsBrowser;
	private TextWindow textWindow;
	private PuffWindow puffWindow;
	private HashMap<String, ModelRunnerWindow> modelRunnerWindows = new HashMap<String, ModelRunnerWindow>();

	/** Loads the next bundle of the procedure or slide show while auto-load is on. */
	private Timer autoLoadTimer = new Timer(30000, new ActionListener() {
		public void actionPerformed(ActionEvent e) { handleCommandEvent(LOAD_BUNDLE_NEXT, null); }
	});

	/**
	 * Creates the client and runs it until its input ends.
	 *
	 * @param fxaApp true if this FXC instance is running
	 *   within the FXA application;
	 *   false if running in stand-alone mode.
	 **/
	public MainManager(boolean fxaApp) throws Exception {
		this.fxaApp = fxaApp;
		home = System.getProperty("fxc.home", "../..");

		// State kept between runs, and the servers that may be chosen.
		stateHolder = new StateHolder(new File(home + "/fsl/data/state", "fxc.state"));
		hostFolder = HostFolder.getHostFolder("Hosts.txt");
		serverID = hostFolder.getDefaultHost();

		// Localization, scale and load mode, all needed before the display.
		wfo = Configurator.getConfigurator().get("FXCLOCALIZATION");
		LocalizationInfo localizationInfo = LocalizationInfo.getLocalizationInfo(wfo);

		if (localizationInfo == null)
			fatal("The localization \"" + wfo + "\" is not defined in " + home + "/fsl/data/config/Localizations.txt.");

		int defaultScale = Configurator.getConfigurator().getAsInteger("DEFAULTSCALE");
		scale = (defaultScale >= localizationInfo.getScaleCount() ? localizationInfo.getScale(0) : localizationInfo.getScale(defaultScale)).getIdentifier();
		ArrayList<String> loadModes = LoadModeInfo.getLoadModeInfo().getNames();
		loadMode = (loadModes.size() > 0 ? loadModes.get(0) : null);

		// Get user information.
		Color color = (Color)stateHolder.get(this, "usercolor");

		if (color == null) {
			color = Color.black;

			stateHolder.add(this, "usercolor", color);
			stateHolder.save();
		}

		String userName = (String)stateHolder.get(this, "username");

		if (userName == null) {
			if ((userName = Configurator.getConfigurator().get("USERNAME")) == null) {
				while ((userName = getUserString(null, "FXC User Name", "Please specify a user name to be used:", null)) == null || userName.trim().equals(""))
					showMessageDialog(null, "The user name must be specified before FXC completes its initialization.", JOptionPane.WARNING_MESSAGE);
			}

			stateHolder.add(this, "username", userName);
			stateHolder.save();
		}

		setClientInfo(userName, color);

		Integer interval = (Integer)stateHolder.get(this, "autoUpdateInterval");

		autoUpdateTimer = new Timer((interval == null ? 5 : interval.intValue()) * 60000, new ActionListener() {
			public void actionPerformed(ActionEvent e) { reload(); }
		});

		// What is displayed, and the menus and tool bars.
		layerManager = new LayerManager();
		cache = new DepictableCache();
		componentManager = new ComponentManager(this);

		File menuFile = new File(home + "/fsl/data/config/" + Configurator.getConfigurator().get("MENUOPTION"), "MenuAndToolBars.txt");
		MenuAndToolBarFactory.Product[] products = (menuFile.isFile() ? MenuAndToolBarFactory.build(menuFile, componentManager) : null);
		MenuBar menuBar = null;
		ArrayList<ToolBar> toolBars = new ArrayList<ToolBar>();
		HashMap<String, PopupMenu> popupMenus = new HashMap<String, PopupMenu>();

		if (products != null) {
			for (MenuAndToolBarFactory.Product product : products) {
				if (product instanceof MenuBar && menuBar == null)
					menuBar = (MenuBar)product;
				else if (product instanceof ToolBar)
					toolBars.add((ToolBar)product);
				else if (product instanceof PopupMenu)
					popupMenus.put(((PopupMenu)product).getLabel(), (PopupMenu)product);
			}
		}

		if (menuBar == null)
			fatal("The menus could not be built from " + menuFile + ".");

		for (String name : new String[] {POPUP_MENU_GENERAL_DISPLAY, POPUP_MENU_UNDERLAY_DISPLAY, POPUP_MENU_MAP_DISPLAY, POPUP_MENU_OVERLAY_DISPLAY})
			if (popupMenus.get(name) == null)
				fatal("The pop-up menu \"" + name + "\" is missing from " + menuFile + ".");

		// The display and its window.
		displayManager = new DisplayManager(this, popupMenus, componentManager, stateHolder);
		mainWindow = new MainWindow(this, componentManager, displayManager, stateHolder, menuBar, toolBars.toArray(new ToolBar[toolBars.size()]));
		displayManager.setLoopLength(loopLength);

		// The servers' clients (not connected yet) and the default maps.
		scriptClientManager = new ScriptClientManager(this);
		depictableSourceManager = new DepictableSourceManager(this, wfo, layerManager);
		depictableSourceManager.reset(wfo, loopLength, scale, new RunningTools(), new VisibleMaps(wfo, scale), loadMode, 0, false, false, false);
		requestDefaultMaps();

		initializeChoices(localizationInfo);
		applyDefaultZoom();
		displayManager.handleProductChange();
		mainWindow.finishInitialization(!fxaApp);
		Logger.logEvent("FXC initialized for " + clientInfo.getName() + " at " + wfo + ", scale " + scale + ".");

		// Receive input either from the FXA application or from stdin.
		(fxaApp ? new FXAAppInputProcessor(this) : new StandardInputProcessor(this)).run();
	}

	/**
	 * Whether frames are dropped from the end of the loop, rather than from
	 * its start, when it gets shorter.
	 **/
	public static boolean removeFromEndOfLoop() { return removeFromEndOfLoop; }

	/**
	 * Tells the user why FXC cannot start, and ends it.
	 **/
	private void fatal(final String message) {
		Logger.logProblem(message + "  FXC cannot continue.");

		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() { OptionPane.showMessageDialog(null, message + "\nFXC cannot continue.", "FXC", JOptionPane.ERROR_MESSAGE); }
			});
		} catch (Exception e) {
			Logger.logBug("Error while showing a message.", e);
		}

		System.exit(1);
	}

	/**
	 * Gives the choices of the menus and tool bars their options and
	 * starting values, for those the menu file holds.
	 **/
	private void initializeChoices(LocalizationInfo localizationInfo) {
		String[] scales = new String[localizationInfo.getScaleCount()];

		for (int i = 0; i < scales.length; i++)
			scales[i] = localizationInfo.getScale(i).getIdentifier();

		String[] frameCounts = new String[Configurator.getConfigurator().getAsInteger("MAXFRAMES")];

		for (int i = 0; i < frameCounts.length; i++)
			frameCounts[i] = Integer.toString(i + 1);

		ArrayList<String> colorTables = ColorTableInfo.getColorTableInfo().getAllNames();
		String[][] choices = {
			{AREA_CHOICE, scale}, {FRAME_COUNT_CHOICE, Integer.toString(loopLength)}, {LOAD_MODE_CHOICE, loadMode}, {SERVER_CHOICE, serverID},
			{COLORTABLE_CHOICE, ColorTableInfo.getColorTableInfo().getDefaultName()}, {SECOND_COLORTABLE_CHOICE, ColorTableInfo.getColorTableInfo().getDefaultName()}
		};
		String[][] options = {
			scales, frameCounts, LoadModeInfo.getLoadModeInfo().getNames().toArray(new String[0]), hostFolder.getHosts(),
			colorTables.toArray(new String[colorTables.size()]), colorTables.toArray(new String[colorTables.size()])
		};

		for (int i = 0; i < choices.length; i++) {
			if (componentManager.getDynamicChoiceOptions(choices[i][0]) != null) {
				componentManager.setDynamicChoiceOptions(choices[i][0], options[i]);
				componentManager.setChoice(choices[i][0], choices[i][1]);
			}
		}
	}

	/**
	 * Asks for the default maps of the localization and scale.
	 **/
	private void requestDefaultMaps() {
		for (long key : MapInfo.getMapInfo().getDefaults(wfo, scale))
			depictableSourceManager.requestLocalMap(key, false);
	}

	/**
	 * Sets the user's name and color, which the client is known by.
	 **/
	private void setClientInfo(String name, Color color) {
		clientInfo = new ClientInfo(name, color);
		System.setProperty("fsl.main.MainManager.username", name);
	}

	public ClientInfo getClientInfo() { return clientInfo; }
	public String getWFO() { return wfo; }
	public LayerManager getLayerManager() { return layerManager; }
	public DepictableCache getDepictableCache() { return cache; }
	public MainWindow getMainWindow() { return mainWindow; }
	public ScriptClientManager getScriptClientManager() { return scriptClientManager; }
	public String getScale() { return displayManager.getScale(); }
	public String getScaleName() { return displayManager.getScale(); }

	/**
	 * Whether a server has been chosen.
	 **/
	public boolean isConnected() { return !serverID.equals(hostFolder.getDefaultHost()); }

	/**
	 * Whether what is shown is in plan view (maps and products on the
	 * earth's surface), as it is when no product is loaded.
	 **/
	public boolean isPlanViewInUse() {
		synchronized (cache) {
			for (int i = 0; i < layerManager.numUnderlays(); i++)
				if (layerManager.underlayInfo(i) != null)
					return layerManager.underlayInfo(i).getProjection() == ProductInfo.PLAN_VIEW;

			for (int i = 0; i < layerManager.numOverlays(); i++)
				if (!layerManager.overlayIsTool(i) && layerManager.overlayInfo(i) != null)
					return layerManager.overlayInfo(i).getProjection() == ProductInfo.PLAN_VIEW;

			return true;
		}
	}

	/**
	 * Passes a zoom change made on the display to the depictable sources.
	 **/
	public void forwardZoomChange(float zoom, LatLong center) {
		if (depictableSourceManager != null)
			depictableSourceManager.setZoom(zoom, center);
	}

	/**
	 * Keeps whether images the user supplies are compressed lossily.
	 **/
	public void setUserSuppliedImageLossyCompression(boolean lossy) {
		stateHolder.add(this, "lossyImageCompression", new Boolean(lossy));
		stateHolder.save();
	}

	/**
	 * Loads a product: a local one gets its layer here before it is made;
	 * a remote one gets it when the server says it is coming.
	 *
	 * @param visible false to load it hidden (dimmed)
	 * @param local true to make it here, false to ask the server
	 **/
	private void loadProduct(ProductInfo info, boolean visible, boolean local) {
		long key = info.getDepictKey();

		if (local) {
			if (addProductLayer(key, key, info, visible, 0))
				depictableSourceManager.requestLocalProduct(key, key, true, info, visible, false);
		} else if (!isConnected()) {
			showMessageDialog("The product can only be had from a server; none is chosen.", JOptionPane.WARNING_MESSAGE);
		} else if (addProductLayer(key, key, info, visible, 1)) {
			// The server tells the other clients of the request, not this one.
			depictableSourceManager.requestRemoteProduct(key, key, true, info, null, visible, 0, false, false);
		}
	}

	/**
	 * Loads or unloads a map of Maps.txt.
	 **/
	private void setMapLoaded(long key, boolean loaded) {
		if (loaded && layerManager.mapOf(key) == -1)
			depictableSourceManager.requestLocalMap(key, false);
		else if (!loaded && layerManager.mapOf(key) != -1)
			unloadMap(key);
	}

	/**
	 * Asks again for every product, and redraws.
	 **/
	private void reload() {
		synchronized (cache) {
			for (int i = 0; i < layerManager.numUnderlays(); i++)
				reloadProduct(layerManager.underlayKey(i), layerManager.underlayMapKey(i), layerManager.underlayInfo(i), layerManager.underlaySource(i));

			for (int i = 0; i < layerManager.numOverlays(); i++)
				if (!layerManager.overlayIsTool(i))
					reloadProduct(layerManager.overlayKey(i), layerManager.overlayMapKey(i), layerManager.overlayInfo(i), layerManager.overlaySource(i));
		}

		displayManager.handleReload();
	}

	private void reloadProduct(long key, long mapKey, ProductInfo info, int source) {
		if (source == 0) {
			if (!"U_IMAGE".equals(info.getDepictableType()))
				depictableSourceManager.requestLocalProduct(key, mapKey, true, info, true, true);
		} else {
			depictableSourceManager.requestRemoteProduct(key, mapKey, true, info, null, true, 0, true, false);
		}
	}

	/**
	 * Connects the depictable sources to a server of Hosts.txt (privately,
	 * or collaboratively when the collaborate toggle is on), or disconnects
	 * them for the default host.
	 **/
	private void connect(String host) {
		String lastServerID = serverID;

		serverID = host;
		registerForMessages(lastServerID, host);

		boolean[] running = runningTools();
		MessageException ex = depictableSourceManager.connect(isConnected() ? host : null, hostFolder.getURLs(host),
				componentManager.getToggle(COLLABORATE_TOGGLE));

		if (ex != null)
			showMessageDialog("Could not connect to " + host + ": " + ex.getMessage(), JOptionPane.WARNING_MESSAGE);
		connectCollaborators(running);
	}

	/**
	 * Asks for the minutes between automatic reloads.
	 **/
	private void setAutoUpdateInterval() {
		String answer = getUserString("Auto Update", "Minutes between automatic updates:", Integer.toString(autoUpdateTimer.getDelay() / 60000));

		if (answer == null)
			return;

		try {
			int minutes = Integer.parseInt(answer.trim());

			if (minutes < 1)
				throw new NumberFormatException();

			autoUpdateTimer.setDelay(minutes * 60000);
			autoUpdateTimer.setInitialDelay(minutes * 60000);
			stateHolder.add(this, "autoUpdateInterval", new Integer(minutes));
			stateHolder.save();
		} catch (NumberFormatException e) {
			showMessageDialog("The interval must be a whole number of minutes.", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Handle a command event.
	 *
	 * @param command the command
	 * @param arg supplementary command information
	 * @return true if handled; false if not
	 **/

	public boolean handleCommandEvent(String command, Object arg) {
		try {
			if (command.equals(EXIT)) {
				if (fxaApp)
					hide();
				else
					exit();

				return true;
			} else if (command.equals(ABOUT_DIALOG)) {
				getUserInputViaDialog("About FXC", new AboutContent());
				return true;
			} else if (command.equals(SET_USER_INFO)) {
				setUserInfo();
				return true;
			} else if (command.equals(SET_CLOCK_TIME)) {
				setClockTime();
				return true;
			} else if (command.startsWith(DISPLAY_SIZE_PREFIX)) {
				mainWindow.setDisplaySize(command.substring(DISPLAY_SIZE_PREFIX.length()));
				return true;
			} else if (command.equals(LOAD_LOCAL_PRODUCT) || command.equals(LOAD_REMOTE_PRODUCT)) {
				InfoAndVisibility iv = (InfoAndVisibility)arg;

				loadProduct(iv.getInfo(), iv.getVisibility(), command.equals(LOAD_LOCAL_PRODUCT));
				return true;
			} else if (command.startsWith(LOAD_PRODUCT_PREFIX) || command.startsWith(DIMLOAD_PRODUCT_PREFIX)) {
				boolean visible = command.startsWith(LOAD_PRODUCT_PREFIX);
				String name = command.substring((visible ? LOAD_PRODUCT_PREFIX : DIMLOAD_PRODUCT_PREFIX).length()).trim();
				ProductInfo info = ProductInfoManager.getProductInfoManager().getProductInfo(
						new ProductModel("Scale", name, "", displayManager.getScaleInfo().getCanonicalNumber()));

				if (info == null)
					showMessageDialog("The product \"" + name + "\" is not available at this scale.", JOptionPane.WARNING_MESSAGE);
				else
					loadProduct(info, visible, info.isClientSupplied());
				return true;
			} else if (command.startsWith(MAP_TOGGLE_PREFIX)) {
				long key = Long.parseLong(command.substring(MAP_TOGGLE_PREFIX.length()).trim());

				setMapLoaded(key, layerManager.mapOf(key) == -1);
				return true;
			} else if (command.equals(CLEAR)) {
				depictableSourceManager.clearRemoteProducts(layerManager.numMaps() > 0 ? layerManager.mapKey(0) : -1);
				for (int i = 0; i < layerManager.numUnderlays(); i++)
					if (layerManager.underlaySource(i) == 0)
						depictableSourceManager.unloadLocalProduct(layerManager.underlayKey(i));
				for (int i = 0; i < layerManager.numOverlays(); i++)
					if (!layerManager.overlayIsTool(i) && layerManager.overlaySource(i) == 0)
						depictableSourceManager.unloadLocalProduct(layerManager.overlayKey(i));
				clearProducts();
				return true;
			} else if (command.equals(RELOAD)) {
				reload();
				return true;
			} else if (command.equals(SET_AUTO_UPDATE_INTERVAL)) {
				setAutoUpdateInterval();
				return true;
			} else if (command.equals(PRODUCT_USER_SUPPLIED_IMAGE)) {
				File file = displayManager.getImageFile();

				if (file != null) {
					long key = nextLocalKey++;
					ProductInfo info = new ProductInfo(key, true, false, 0, ProductInfo.NONE, "U_IMAGE", null, null);
					Boolean lossy = (Boolean)stateHolder.get(this, "lossyImageCompression");

					if (addProductLayer(key, key, info, true, 0))
						depictableSourceManager.requestUserSuppliedImage(key, key, true, info, file, displayManager.getFrameIndex(), null, null,
								lossy == null || lossy.booleanValue());
				}
				return true;
			} else if (command.equals(PRODUCT_CLIPBOARD_IMAGE) || command.equals(PRODUCT_D2D_SUPPLIED_IMAGE)) {
				long key = nextLocalKey++;
				ProductInfo info = new ProductInfo(key, true, false, 0, ProductInfo.NONE, "U_IMAGE", null, null);

				if (addProductLayer(key, key, info, true, 0)) {
					if (command.equals(PRODUCT_CLIPBOARD_IMAGE))
						depictableSourceManager.requestClipboardImage(key, true, info, displayManager.getFrameIndex());
					else
						depictableSourceManager.requestFXASnapshotImage(key, true, info, displayManager.getFrameIndex());
				}
				return true;
			} else if (command.startsWith("stepFrame ")) {
				stepFrame(command);
				return true;
			} else if (command.equals(LOOP_PROPERTIES)) {
				mainWindow.getLoopPropertiesDialog().setVisible(true);
				return true;
			} else if (command.equals(IMAGE_PROPERTIES)) {
				mainWindow.getImagePropertiesDialog().setVisible(true);
				return true;
			} else if (command.equals(ZOOM_NORMAL)) {
				displayManager.setZoom(1f, (LatLong)null);
				forwardZoomChange(1f, null);
				return true;
			} else if (command.equals(SAVE_CURRENT_ZOOM_AS_DEFAULT)) {
				stateHolder.add(this, "defaultZoom " + displayManager.getScale(), new Object[] {new Float(displayManager.getZoomLevel()), displayManager.getZoomCenter()});
				stateHolder.save();
				return true;
			} else if (command.equals(CHANGE_PALETTE)) {
				displayManager.changePalette();
				return true;
			} else if (command.equals(NEW_COLORTABLE) || command.equals(OPEN_COLORTABLE) || command.equals(REMOVE_COLORTABLE)) {
				editColorTable(command);
				return true;
			} else if (command.equals(SAVE_AS_IMAGE) || command.equals(SAVE_AS_ANIMATED_IMAGE)) {
				displayManager.saveAsImageFile(command.equals(SAVE_AS_ANIMATED_IMAGE));
				return true;
			} else if (command.equals(PRINT)) {
				print();
				return true;
			} else if (command.startsWith(SEND_TO_WWW + " ")) {
				displayManager.sendToWWW(command);
				return true;
			} else if (command.equals(STORE_ON_SERVER)) {
				displayManager.storeOnServer(false);
				return true;
			} else if (command.equals(CLEAR_SERVER)) {
				displayManager.markServer("clear");
				return true;
			} else if (command.equals(UNDERLAY_SPECIAL) || command.equals(MAP_SPECIAL) || command.equals(OVERLAY_SPECIAL)) {
				layerSpecial(command);
				return true;
			} else if (command.equals(UNLOAD_UNDERLAY) || command.equals(UNLOAD_ALL_UNDERLAYS) || command.equals(UNLOAD_OVERLAY)) {
				unloadLayers(command);
				return true;
			} else if (command.equals(RESET_SERVER)) {
				if (isConnected())
					depictableSourceManager.resetServer();
				connectCollaborators(runningTools());
				return true;
			} else if (command.equals(CHAT_WINDOW)) {
				showChatWindow();
				return true;
			} else if (command.equals(RING_BELL)) {
				if (chatWindow != null && isConnected())
					chatWindow.handleCommandEvent(RING_BELL, null);
				return true;
			} else if (command.startsWith(START_TOOL_PREFIX)) {
				startTool(toolIndex(command.substring(START_TOOL_PREFIX.length()).trim()));
				return true;
			} else if (command.equals(CHANGE_OVERLAY_CONVERSION_PROPERTIES)) {
				changeOverlayConversionProperties();
				return true;
			} else if (command.equals(EDIT_THIS_FRAME_AS_DRAWING) || command.equals(EDIT_ALL_FRAMES_AS_DRAWING)) {
				editOverlayAsDrawing(command.equals(EDIT_ALL_FRAMES_AS_DRAWING));
				return true;
			} else if (command.equals(NEW_PROCEDURE) || command.equals(OPEN_PROCEDURE) || command.equals(COPY_PROCEDURE) || command.equals(REMOVE_PROCEDURE)) {
				handleBundleFileCommand(command, true);
				return true;
			} else if (command.equals(NEW_SLIDE_SHOW) || command.equals(OPEN_SLIDE_SHOW) || command.equals(COPY_SLIDE_SHOW) || command.equals(REMOVE_SLIDE_SHOW)
					|| command.equals(COPY_SLIDE_SHOW_TO_FOLDER)) {
				handleBundleFileCommand(command, false);
				return true;
			} else if (command.equals(CHOOSE_SLIDE_SHOW_FOLDER)) {
				chooseSlideShowFolder();
				return true;
			} else if (command.equals(LOAD_BUNDLE_PREVIOUS) || command.equals(LOAD_BUNDLE_NEXT)) {
				boolean next = command.equals(LOAD_BUNDLE_NEXT);

				if (procedureWindowVisible) {
					if (next)
						procedureWindow.loadNextBundle(false);
					else
						procedureWindow.loadPreviousBundle();
				} else if (slideShowWindowVisible) {
					if (next)
						slideShowWindow.loadNextBundle();
					else
						slideShowWindow.loadPreviousBundle();
				}
				return true;
			} else if (command.equals(EDIT_BUNDLE_TEXT)) {
				if (slideShowWindowVisible)
					slideShowWindow.editBundleText();
				return true;
			} else if (command.equals(VOLUME_BROWSER)) {
				if (browser == null)
					(browser = new Browser(mainWindow, componentManager, displayManager, stateHolder)).finishInitialization(true);
				else
					showWindow(browser);
				return true;
			} else if (command.equals(WMS_BROWSER)) {
				if (wmsBrowser == null)
					(wmsBrowser = new WMSBrowser(mainWindow, componentManager, displayManager, stateHolder)).finishInitialization(true);
				else
					showWindow(wmsBrowser);
				return true;
			} else if (command.equals(TEXT_WINDOW)) {
				if (textWindow == null)
					(textWindow = new TextWindow(this, stateHolder)).finishInitialization(true);
				else
					showWindow(textWindow);
				return true;
			} else if (command.equals(PUFF_WINDOW)) {
				if (puffWindow == null)
					(puffWindow = new PuffWindow(this, stateHolder)).finishInitialization(true);
				else
					showWindow(puffWindow);
				return true;
			} else if (command.startsWith(MODEL_RUNNER_PREFIX)) {
				openModelRunnerWindow(command.substring(MODEL_RUNNER_PREFIX.length()).trim());
				return true;
			} else if (displayManager.handleCommandEvent(command, arg)) {
				return true;
			} else {
				Logger.logProblem("Unrecognized command \"" + command + "\".");
				return false;
			}
		} catch (Exception e) {
			Logger.logBug("Error occurred during command handling.", e);
			return false;
		}
	}

	/**
	 * Handle a toggle event.
	 *
	 * @param toggle the toggle
	 * @param state the toggle state: true for on, false for off
	 * @param arg supplementary toggle information
	 * @return true if handled; false if not
	 **/

	public boolean handleToggleEvent(String toggle, boolean state, Object arg) {
		try {
			if (toggle.equals(LOGGING_TOGGLE)) {
				Logger.setEnabled(state);
				return true;
			} else if (toggle.startsWith(TOOLBAR_TOGGLE_PREFIX)) {
				mainWindow.setToolBarVisible(toggle.substring(TOOLBAR_TOGGLE_PREFIX.length()), state);
				return true;
			} else if (toggle.startsWith(MAP_TOGGLE_PREFIX)) {
				setMapLoaded(Long.parseLong(toggle.substring(MAP_TOGGLE_PREFIX.length()).trim()), state);
				return true;
			} else if (toggle.equals(MAPS_VISIBLE_TOGGLE)) {
				synchronized (cache) {
					layerManager.setAllMapsShowing(state);
				}
				displayManager.handleAllMapsVisibilityChange();
				return true;
			} else if (toggle.equals(MAP_LABELS_SHOWING_TOGGLE)) {
				synchronized (cache) {
					layerManager.setMapLabelsShowing(state);
				}
				displayManager.handleMapLabelsChange();
				return true;
			} else if (toggle.equals(COLLABORATE_TOGGLE)) {
				connect(serverID);
				return true;
			} else if (toggle.equals(AUTO_UPDATE_TOGGLE)) {
				if (state)
					autoUpdateTimer.restart();
				else
					autoUpdateTimer.stop();
				return true;
			} else if (toggle.equals(ANIMATE_TOGGLE)) {
				displayManager.setAnimation(state);
				depictableSourceManager.setAnimation(state);
				return true;
			} else if (toggle.equals(COMBINE_IMAGES_TOGGLE)) {
				displayManager.setCombineImages(state);
				depictableSourceManager.setCombineImages(state);
				return true;
			} else if (toggle.equals(SYNCHRONIZE_IMAGE_OPACITIES_TOGGLE)) {
				if (state)
					displayManager.synchronizeImageOpacities();
				return true;
			} else if (toggle.equals(SPECIAL_SCALE_TOGGLE)) {
				return true;
			} else if (toggle.equals(UNDERLAY_TOGGLE) || toggle.equals(MAP_LAYER_TOGGLE) || toggle.equals(OVERLAY_TOGGLE)) {
				toggleLayer(toggle, state);
				return true;
			} else if (toggle.equals(WEB_BRIEFING_TOGGLE)) {
				displayManager.setStoreOnServer(state);
				return true;
			} else if (toggle.equals(UNDERSCORE_TOGGLE)) {
				displayManager.setUnderscoreVisibility(state);
				return true;
			} else if (toggle.equals(PEN_MODE_TOGGLE)) {
				displayManager.setPenMode(state);
				return true;
			} else if (toggle.equals(AUTO_LOAD_BUNDLE_TOGGLE)) {
				if (state)
					autoLoadTimer.restart();
				else
					autoLoadTimer.stop();
				return true;
			} else if (displayManager.handleToggleEvent(toggle, state, arg)) {
				return true;
			} else {
				Logger.logProblem("Unrecognized toggle \"" + toggle + "\".");
				return false;
			}
		} catch (Exception e) {
			Logger.logBug("Error occurred during toggle handling.", e);
			return false;
		}
	}

	/**
	 * Handle a choice event.
	 *
	 * @param choice the choice
	 * @param selection the selection
	 * @param arg supplementary choice information
	 * @return true if handled successfully; otherwise, false
	 **/

	public boolean handleChoiceEvent(String choice, String selection, Object arg) {
		try {
			if (choice.equals(SERVER_CHOICE)) {
				connect(selection);
				return true;
			} else if (choice.equals(FRAME_COUNT_CHOICE)) {
				loopLength = Integer.parseInt(selection);
				displayManager.setLoopLength(loopLength);
				depictableSourceManager.setLoopLength(loopLength);
				return true;
			} else if (choice.equals(AREA_CHOICE)) {
				setArea(selection);
				return true;
			} else if (choice.equals(LOAD_MODE_CHOICE)) {
				loadMode = selection;
				depictableSourceManager.setLoadMode(selection);
				return true;
			} else if (choice.equals(CHARACTER_MAGNIFICATION_CHOICE)) {
				displayManager.setDGMFontMagnification(Double.parseDouble(selection));
				return true;
			} else if (choice.equals(DISPLAY_DENSITY_CHOICE)) {
				displayManager.setDGMDensity(Double.parseDouble(selection));
				return true;
			} else if (choice.equals(FORWARD_SPEED_CHOICE)) {
				displayManager.setForwardSpeed(Integer.parseInt(selection));
				return true;
			} else if (choice.equals(BACKWARD_SPEED_CHOICE)) {
				displayManager.setBackwardSpeed(Integer.parseInt(selection));
				return true;
			} else if (choice.equals(FIRST_FRAME_DWELL_CHOICE)) {
				displayManager.setFirstFrameDwell(Integer.parseInt(selection));
				return true;
			} else if (choice.equals(LAST_FRAME_DWELL_CHOICE)) {
				displayManager.setLastFrameDwell(Integer.parseInt(selection));
				return true;
			} else if (choice.equals(FIRST_IMAGE_OPACITY_CHOICE) || choice.equals(SECOND_IMAGE_OPACITY_CHOICE)) {
				displayManager.setImageOpacity(choice.equals(SECOND_IMAGE_OPACITY_CHOICE), Integer.parseInt(selection));
				return true;
			} else if (choice.equals(COLORTABLE_CHOICE) || choice.equals(SECOND_COLORTABLE_CHOICE)) {
				displayManager.setImageColors(choice.equals(SECOND_COLORTABLE_CHOICE), ColorTableInfo.getColorTableInfo().getFileForName(selection), true, true);
				return true;
			} else if (choice.equals(COLOR_MAP_CHOICE) || choice.equals(COLOR_OVERLAY_CHOICE)) {
				colorLayer(choice.equals(COLOR_MAP_CHOICE), selection);
				return true;
			} else if (choice.equals(AUTO_LOAD_INTERVAL_CHOICE)) {
				int seconds = Integer.parseInt(selection.trim());

				autoLoadTimer.setDelay(seconds * 1000);
				autoLoadTimer.setInitialDelay(seconds * 1000);
				if (procedureWindowVisible)
					procedureWindow.intervalChanged(seconds);
				else if (slideShowWindowVisible)
					slideShowWindow.intervalChanged(seconds);
				return true;
			} else if (displayManager.handleChoiceEvent(choice, selection, arg)) {
				return true;
			} else {
				Logger.logProblem("Unrecognized choice \"" + choice + "\".");
				return false;
			}
		} catch (Exception e) {
			Logger.logBug("Error occurred during choice handling.", e);
			return false;
		}
	}

	public void multipleCommandsStarting() { displayManager.multipleCommandsStarting(); }
	public void multipleCommandsFinished() { displayManager.multipleCommandsFinished(); }

	/**
	 * Asks the user for user information and saves changes.
	 **/

	private void setUserInfo() {
		UserInformationContent content = new UserInformationContent(clientInfo.getName(), clientInfo.getColor(), this);
		if (!getUserInputViaDialog("User Information", content))
			return;

		String name = content.getName();
		Color color = content.getColor();

		stateHolder.add(this, "username", name);
		stateHolder.add(this, "usercolor", color);
		stateHolder.save();

		setClientInfo(name, color);
	}

	/**
	 * Asks the user for the time the status line clock shows.
	 **/

	private void setClockTime() {
		Date clockTime = mainWindow.getClockTime();
		SetTimeContent content = new SetTimeContent(clockTime == null, clockTime == null ? new Date() : clockTime, this);

		if (getUserInputViaDialog("Set Clock Time", content))
			mainWindow.setClockTime(content.getTime());
	}

	/**
	 * Ends FXC, keeping the window's place.
	 **/

	private void exit() {
		mainWindow.savePlace();
		if (chatWindow != null)
			chatWindow.disconnect();
		depictableSourceManager.connect(null, null, false);
		scriptClientManager.disconnect();
		System.exit(0);
	}

	public void hide() {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
 				SwingUtilities.invokeAndWait(new Runnable() {public void run() {hide();}});
			} catch (Exception e) {
 				Logger.logBug("Error while hiding FXC.", e);
 			}
		} else {
			mainWindow.savePlace();
			mainWindow.setVisible(false);
		}
	}

	/**
	 * BEGIN FXAApplication Support.
	 **/

	public void standardInputClosed() { exit(); }

	public void scaleChanged(int size) {
		LocalizationInfo localizationInfo = LocalizationInfo.getLocalizationInfo(wfo);

		if (size >= 0 && size < localizationInfo.getScaleCount())
			handleChoiceEvent(AREA_CHOICE, localizationInfo.getScale(size).getIdentifier(), null);
	}

	public void loadModeChanged(int mode) {
		ArrayList<String> names = LoadModeInfo.getLoadModeInfo().getNames();

		if (mode >= 0 && mode < names.size())
			handleChoiceEvent(LOAD_MODE_CHOICE, names.get(mode), null);
	}

 	public void makeVisible() {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
 				SwingUtilities.invokeAndWait(new Runnable() {public void run() {makeVisible();}});
			} catch (Exception e) {
 				Logger.logBug("Error while showing FXC.", e);
 			}
		} else {
			mainWindow.setVisible(true);
		}
	}

	public void dataExported(String fileName) {
		Logger.logEvent("FXA exported \"" + fileName + "\".");
	}

	/**
	 * END FXAApplication Support.
	 **/

	/**
	 * BEGIN DepictableSourceManager Support.
	 **/

	/**
	 * A map has arrived: it is added to the maps shown, if it is not yet
	 * one of them, and drawn on the frames it is for.
	 *
	 * @param key the map's key
	 * @param loopIndex the frame it is for, or -1 for all frames
	 * @param depictable the map
	 * @param fresh whether it is new rather than reloaded
	 **/
	public void mapArrived(long key, int loopIndex, Depictable depictable, boolean fresh) {
		synchronized (cache) {
			if (layerManager.mapOf(key) == -1) {
				ProductInfo info = new ProductInfo(key, true, false, 0, 1, MapInfo.getMapInfo().getDepictableType(key), null, null);

				if (!layerManager.addMap(key, layerManager.numMaps() % DisplayPalette.NUMBER_MAP_COLORS, displayManager.createDepictableDisplayProperties(info, true), info))
					return;
			}

			if (loopIndex == -1)
				cache.setMapForAllFrames(key, depictable);
			else
				cache.setMapForFrame(key, loopIndex, depictable);
		}

		for (int i = 0; i < displayManager.getLoopLength(); i++)
			if (loopIndex == -1 || loopIndex == i)
				displayManager.handleMapAddition(key, i, true);
	}

	/**
	 * A product another client asked the server for is about to arrive:
	 * its layer is added, shown or not as that client asked (the request's
	 * visibility arrives as toggleable).
	 **/
	public void productLoading(long key, long mapKey, ProductInfo info, boolean phantomMapMode, boolean toggleable, boolean isSequence) {
		addProductLayer(key, mapKey, info, toggleable, 1);
	}

	/**
	 * A product's depictable for one frame (or all, -1) has arrived: it
	 * goes into the cache and onto the frames.
	 **/
	public void productArrived(long key, int loopIndex, Depictable depictable, boolean fresh) {
		boolean underlay;

		synchronized (cache) {
			underlay = (layerManager.underlayOf(key) != -1);

			if (!underlay && layerManager.overlayOf(key) == -1) {
				Logger.logDebug("Product " + key + " arrived but is not loaded; ignored.");
				return;
			}

			if (loopIndex == -1)
				cache.setProductForAllFrames(key, depictable);
			else
				cache.setProductForFrame(key, loopIndex, depictable);
		}

		for (int i = 0; i < displayManager.getLoopLength(); i++) {
			if (loopIndex == -1 || loopIndex == i) {
				if (underlay)
					displayManager.handleUnderlayAddition(key, i, !fresh);
				else
					displayManager.handleOverlayAddition(key, i, !fresh);
			}
		}
		displayManager.handleProductChange();
	}

	/**
	 * A load has ended; a product that failed is taken off the display.
	 **/
	public void finishedWithLoad(long key, boolean success) {
		if (success) {
			displayStatusText("", 0);
		} else {
			displayStatusText("The product could not be loaded.", 0);
			productRemoved(key);
		}
	}

	/**
	 * All products were cleared (by the server, or by another client).
	 **/
	public void productsCleared(long mapKey) {
		clearProducts();
	}

	/**
	 * A product was shown or hidden elsewhere.
	 **/
	public void productToggled(long key, boolean on) {
		int index;

		synchronized (cache) {
			if ((index = layerManager.underlayOf(key)) != -1)
				layerManager.setUnderlayShowing(index, on);
			else if ((index = layerManager.overlayOf(key)) != -1)
				layerManager.setOverlayShowing(index, on);
			else
				return;
		}

		if (layerManager.underlayOf(key) != -1) {
			if (on)
				displayManager.handleUnderlayShowing(key);
			else
				displayManager.handleUnderlayHiding(key);
		} else {
			if (on)
				displayManager.handleOverlayShowing(key);
			else
				displayManager.handleOverlayHiding(key);
		}
	}

	/**
	 * A product was removed: its layer and depictables go.
	 **/
	public void productRemoved(long key) {
		boolean underlay;

		synchronized (cache) {
			underlay = (layerManager.underlayOf(key) != -1);

			if (underlay)
				layerManager.removeUnderlay(key);
			else if (!layerManager.removeOverlay(key))
				return;

			cache.removeProduct(key);
		}

		for (int i = 0; i < displayManager.getLoopLength(); i++) {
			if (underlay)
				displayManager.handleUnderlayRemoval(key, i);
			else
				displayManager.handleOverlayRemoval(key, i);
		}
		displayManager.handleProductChange();
	}

	public void incrementBusyCounter() { componentManager.incrementBackgroundTasksCounter(); }
	public void decrementBusyCounter() { componentManager.decrementBackgroundTasksCounter(); }
	public void resetBusyCounter() { componentManager.resetBackgroundTasksCounter(); }

	public void depictableServerDisconnected(Exception e) {
		resetBusyCounter();
		showMessageDialog("The connection to the depiction server was lost.", JOptionPane.WARNING_MESSAGE);
	}

	public void depictableServerConnectionFailed(Exception e) {
		resetBusyCounter();
		showMessageDialog("The depiction server could not be reached.", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * The depiction server was reset: what it had sent is gone.
	 **/
	public void depictableServerReset() {
		clearProducts();
		resetBusyCounter();
	}

	/**
	 * Another client changed the running tools: the active one follows.
	 **/
	public void toolSet(RunningTools tools) {
		for (int i = 0; i < 3; i++) {
			if (tools.getRunning(i) && displayManager.getTool(i) == null)
				runTool(i, tools.getVisible(i), tools.getActive() == i);
			else if (!tools.getRunning(i) && displayManager.getTool(i) != null)
				endTool(i);
			else if (tools.getRunning(i))
				showToolLayer(i, tools.getVisible(i));
		}

		synchronized (cache) {
			layerManager.setToolActive(tools.getActive() != -1 && displayManager.getTool(tools.getActive()) != null ? tools.getActive() : -1);
		}
		displayManager.handleToolToggle();
		displayManager.handleActiveToolChange();
		showSubToolBar();
	}

	/**
	 * Another client changed the visible maps: load those missing and
	 * unload those no longer visible.
	 **/
	public void mapsSet(VisibleMaps maps) {
		ArrayList<Long> visible = new ArrayList<Long>();

		for (long key : maps.getVisible())
			visible.add(key);

		for (int i = layerManager.numMaps() - 1; i >= 0; i--)
			if (!visible.contains(layerManager.mapKey(i)))
				unloadMap(layerManager.mapKey(i));

		for (long key : visible)
			if (layerManager.mapOf(key) == -1)
				depictableSourceManager.requestLocalMap(key, false);
	}

	/**
	 * A map file changed: the maps are loaded again.
	 **/
	public void mapFileUpdated(File mapFile) {
		for (int i = 0; i < layerManager.numMaps(); i++)
			depictableSourceManager.requestLocalMap(layerManager.mapKey(i), true);
	}

	public void animationEnabled(boolean on) {
		displayManager.setAnimation(on);
		componentManager.setToggle(ANIMATE_TOGGLE, on);
	}

	public void combineImagesEnabled(boolean on) {
		displayManager.setCombineImages(on);
		componentManager.setToggle(COMBINE_IMAGES_TOGGLE, on);
	}

	public void loopLengthSet(int loopLength) {
		this.loopLength = loopLength;
		displayManager.setLoopLength(loopLength);
		componentManager.setChoice(FRAME_COUNT_CHOICE, Integer.toString(loopLength));
	}

	public void frameIndexSet(int frameIndex) {
		displayManager.setFrameIndex(frameIndex);
	}

	public void scaleSet(String scale) {
		this.scale = scale;
		displayManager.setScale(scale);
		componentManager.setChoice(AREA_CHOICE, scale);
	}

	public void zoomSet(float zoomLevel, LatLong centerPoint) {
		displayManager.setZoom(zoomLevel, centerPoint);
	}

	public void loadModeSet(String loadMode) {
		this.loadMode = loadMode;
		componentManager.setChoice(LOAD_MODE_CHOICE, loadMode);
	}

	public void wfoSet(String wfo) {
		this.wfo = wfo;
		displayManager.setWFO(wfo);
	}

	/**
	 * Whether a product type is drawn as an image (an underlay) rather
	 * than as lines and text (an overlay).
	 **/
	private boolean isUnderlay(ProductInfo info) {
		Class<?> c = DepictableTypeInfo.getDepictableTypeInfo().getDepictableClass(info.getDepictableType());

		return c != null && (MappedRasterDepictable.class.isAssignableFrom(c) || UnmappedRasterDepictable.class.isAssignableFrom(c));
	}

	/**
	 * Adds the layer of a product, as an underlay or an overlay.
	 *
	 * @param source 0 for a product made here, 1 for one from the server
	 * @return false if there is no room for it
	 **/
	private boolean addProductLayer(long key, long mapKey, ProductInfo info, boolean showing, int source) {
		synchronized (cache) {
			if (layerManager.underlayOf(key) != -1 || layerManager.overlayOf(key) != -1)
				return true;

			if (isUnderlay(info)) {
				if (layerManager.numUnderlays() >= layerManager.maxUnderlays()) {
					showMessageDialog("No more than " + layerManager.maxUnderlays() + " images can be loaded.", JOptionPane.WARNING_MESSAGE);
					return false;
				}

				return layerManager.addUnderlay(key, showing, false, info, null, mapKey, source,
						(layerManager.numUnderlays() == 0 ? displayManager.getFirstImageOpacity() : displayManager.getSecondImageOpacity()), null);
			} else {
				if (layerManager.numOverlays() >= layerManager.maxOverlays()) {
					showMessageDialog("No more than " + layerManager.maxOverlays() + " overlays can be loaded.", JOptionPane.WARNING_MESSAGE);
					return false;
				}

				return layerManager.addOverlay(key, showing, layerManager.getLeastUsedOverlayColor(),
						displayManager.createDepictableDisplayProperties(info, showing), false, info, null, mapKey, source);
			}
		}
	}

	/**
	 * Takes every product (and tool) off the display, keeping the maps.
	 **/
	private void clearProducts() {
		synchronized (cache) {
			for (int i = 0; i < layerManager.numUnderlays(); i++)
				cache.removeProduct(layerManager.underlayKey(i));

			for (int i = 0; i < layerManager.numOverlays(); i++)
				if (!layerManager.overlayIsTool(i))
					cache.removeProduct(layerManager.overlayKey(i));

			layerManager.removeAllUnderlays();
			layerManager.removeAllOverlays();
		}

		displayManager.handleClear();
		displayManager.handleProductChange();
	}

	/**
	 * Takes a map off the display.
	 **/
	private void unloadMap(long key) {
		depictableSourceManager.unloadLocalMap(key);

		synchronized (cache) {
			if (!layerManager.removeMap(key))
				return;

			cache.removeMap(key);
		}

		for (int i = 0; i < displayManager.getLoopLength(); i++)
			displayManager.handleMapRemoval(key, i);
	}

	/**
	 * END DepictableSourceManager Support.
	 **/

	/**
	 * BEGIN Display Command Support.
	 **/

	/**
	 * Steps the loop to its first, previous, next or last frame.
	 **/
	private void stepFrame(String command) {
		int count = displayManager.getLoopLength();
		int index = displayManager.getFrameIndex();

		if (command.equals(STEP_FRAME_FIRST))
			index = 0;
		else if (command.equals(STEP_FRAME_PREVIOUS))
			index = (index + count - 1) % count;
		else if (command.equals(STEP_FRAME_NEXT))
			index = (index + 1) % count;
		else if (command.equals(STEP_FRAME_LAST))
			index = count - 1;
		else {
			Logger.logProblem("Unrecognized frame step \"" + command + "\".");
			return;
		}

		displayManager.setFrameIndex(index);
		depictableSourceManager.setFrameIndex(index, true);
	}

	/**
	 * Changes the area (scale) shown: the maps of the old scale give way
	 * to the default maps of the new one.
	 **/
	private void setArea(String newScale) {
		if (newScale.equals(displayManager.getScale()))
			return;

		scale = newScale;
		displayManager.setScale(newScale);
		depictableSourceManager.setScale(newScale);

		for (int i = layerManager.numMaps() - 1; i >= 0; i--) {
			componentManager.setToggle(MAP_TOGGLE_PREFIX + layerManager.mapKey(i), false);
			unloadMap(layerManager.mapKey(i));
		}

		for (long key : MapInfo.getMapInfo().getDefaults(wfo, scale))
			componentManager.setToggle(MAP_TOGGLE_PREFIX + key, true);

		requestDefaultMaps();
		applyDefaultZoom();
	}

	/**
	 * Zooms to the zoom saved as the default of the scale, if any.
	 **/
	private void applyDefaultZoom() {
		Object[] zoom = (Object[])stateHolder.get(this, "defaultZoom " + displayManager.getScale());
		float level = (zoom == null ? 1f : ((Float)zoom[0]).floatValue());
		LatLong center = (zoom == null ? null : (LatLong)zoom[1]);

		displayManager.setZoom(level, center);
		forwardZoomChange(level, center);
	}

	/**
	 * Prints the frame shown.
	 **/
	private void print() {
		PrinterJob job = PrinterJob.getPrinterJob();

		job.setPrintable(displayManager.getPrintable(new PrintProperties()));

		try {
			if (job.printDialog())
				job.print();
		} catch (PrinterException e) {
			Logger.logProblem("The display could not be printed: " + e.getMessage());
			showMessageDialog("The display could not be printed: " + e.getMessage(), JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Makes a new color table (from the one the first image uses), or
	 * edits or removes one the user made.
	 **/
	private void editColorTable(String command) {
		ColorTableInfo info = ColorTableInfo.getColorTableInfo();
		String[] userNames = info.getUserDefinedNames().toArray(new String[0]);
		String name;

		if (command.equals(NEW_COLORTABLE)) {
			String[] names = info.getAllNames().toArray(new String[0]);
			ConstrainedChoiceContent content = new ConstrainedChoiceContent(new String[0], names, "", true, "A color table of that name exists.");

			if (!getUserInputViaDialog("New Color Table Name", content) || (name = content.getChoice().trim()).equals(""))
				return;
		} else if (userNames.length == 0) {
			showMessageDialog("No color tables have been made.", JOptionPane.INFORMATION_MESSAGE);
			return;
		} else {
			ChoiceContent content = new ChoiceContent(userNames, userNames[0], false);

			if (!getUserInputViaDialog(command.equals(OPEN_COLORTABLE) ? "Edit Color Table" : "Remove Color Table", content))
				return;
			name = content.getChoice();
		}

		File file = (command.equals(NEW_COLORTABLE) ? ColorTableInfo.getFullPath(name.replaceAll("[^A-Za-z0-9_-]", "_")) : info.getFileForName(name));

		if (command.equals(REMOVE_COLORTABLE)) {
			if (getUserAnswer("Remove the color table \"" + name + "\"?", false) != JOptionPane.YES_OPTION || !info.delete(name))
				return;
			file.delete();
			for (String choice : new String[] {COLORTABLE_CHOICE, SECOND_COLORTABLE_CHOICE})
				if (name.equals(componentManager.getChoice(choice)))
					displayManager.setImageColors(choice.equals(SECOND_COLORTABLE_CHOICE), null, true, true);
		} else {
			if (command.equals(NEW_COLORTABLE)) {
				File from = info.getFileForName(componentManager.getChoice(COLORTABLE_CHOICE));

				if (from == null && layerManager.numUnderlays() > 0 && layerManager.underlayInfo(0).getVisualInfo() instanceof IFFVisualInfo)
					from = ColorTableInfo.getFullPath(((IFFVisualInfo)layerManager.underlayInfo(0).getVisualInfo()).getColorTable());
				try {
					if (from != null && from.isFile())
						Files.copy(from.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					Logger.logProblem("Could not copy the color table " + from + ": " + e);
				}
			}

			ColorTableContent content = new ColorTableContent(this, displayManager.getColorLabelInfo(), file);

			if (!getUserInputViaDialog((command.equals(NEW_COLORTABLE) ? "New" : "Edit") + " Color Table \"" + name + "\"", content))
				return;
			content.saveColorTable();
			if (command.equals(NEW_COLORTABLE) && !info.add(name, file))
				return;
			displayManager.colorTableContentChanged(name);
		}

		for (String choice : new String[] {COLORTABLE_CHOICE, SECOND_COLORTABLE_CHOICE}) {
			String current = componentManager.getChoice(choice);

			componentManager.setDynamicChoiceOptions(choice, info.getAllNames().toArray(new String[0]));
			componentManager.setChoice(choice, info.getAllNames().contains(current) ? current : info.getDefaultName());
		}
	}

	/**
	 * The middle click on a legend: on the second image it swaps the two
	 * images' opacities and color tables; on a tool it makes the tool the
	 * active one, or no tool active if it was.
	 **/
	private void layerSpecial(String command) {
		int index = displayManager.getSelectedLayer();

		if (command.equals(UNDERLAY_SPECIAL) && layerManager.numUnderlays() > 1) {
			displayManager.swapImageProperties(true);
		} else if (command.equals(OVERLAY_SPECIAL) && layerManager.overlayIsTool(index)) {
			int tool = (int)layerManager.overlayKey(index);

			synchronized (cache) {
				layerManager.setToolActive(layerManager.activeTool() == tool ? -1 : tool);
			}
			displayManager.handleActiveToolChange();
			showSubToolBar();
			depictableSourceManager.setTools(getRunningTools());
		}
	}

	/**
	 * Shows or hides the layer whose legend was clicked.
	 **/
	private void toggleLayer(String toggle, boolean state) {
		int index = displayManager.getSelectedLayer();
		long key;

		synchronized (cache) {
			if (toggle.equals(UNDERLAY_TOGGLE)) {
				layerManager.setUnderlayShowing(index, state);
				key = layerManager.underlayKey(index);
			} else if (toggle.equals(MAP_LAYER_TOGGLE)) {
				layerManager.setMapShowing(index, state);
				key = layerManager.mapKey(index);
			} else {
				layerManager.setOverlayShowing(index, state);
				key = layerManager.overlayKey(index);

				if (layerManager.overlayIsTool(index)) {
					displayManager.handleToolToggle();
					depictableSourceManager.setTools(getRunningTools());
					return;
				}
			}
		}

		if (toggle.equals(MAP_LAYER_TOGGLE)) {
			displayManager.handleAllMapsVisibilityChange();
			return;
		} else if (toggle.equals(UNDERLAY_TOGGLE)) {
			if (state)
				displayManager.handleUnderlayShowing(key);
			else
				displayManager.handleUnderlayHiding(key);
		} else if (state) {
			displayManager.handleOverlayShowing(key);
		} else {
			displayManager.handleOverlayHiding(key);
		}
		depictableSourceManager.toggleProduct(key, state);
	}

	/**
	 * Unloads the image or overlay whose legend was clicked, or every image.
	 **/
	private void unloadLayers(String command) {
		ArrayList<Long> keys = new ArrayList<Long>();
		ArrayList<Integer> sources = new ArrayList<Integer>();

		synchronized (cache) {
			int index = displayManager.getSelectedLayer();

			if (command.equals(UNLOAD_OVERLAY)) {
				if (layerManager.overlayIsTool(index)) {
					displayManager.stopTool((int)layerManager.overlayKey(index));
					return;
				}
				keys.add(layerManager.overlayKey(index));
				sources.add(layerManager.overlaySource(index));
			} else {
				for (int i = 0; i < layerManager.numUnderlays(); i++) {
					if (command.equals(UNLOAD_ALL_UNDERLAYS) || i == index) {
						keys.add(layerManager.underlayKey(i));
						sources.add(layerManager.underlaySource(i));
					}
				}
			}
		}

		for (int i = 0; i < keys.size(); i++) {
			if (sources.get(i).intValue() == 0)
				depictableSourceManager.unloadLocalProduct(keys.get(i));
			else
				depictableSourceManager.unloadRemoteProduct(keys.get(i));
			productRemoved(keys.get(i));
		}
	}

	/**
	 * Gives the map or overlay whose legend was clicked the color chosen.
	 **/
	private void colorLayer(boolean map, String colorName) {
		DisplayPalette palette = displayManager.getPalette();
		int index = displayManager.getSelectedLayer();
		int count = (map ? DisplayPalette.NUMBER_MAP_COLORS : DisplayPalette.NUMBER_OVERLAY_COLORS);
		long key;

		for (int color = 0; color < count; color++) {
			if (colorName.equals(map ? palette.getMapColorName(color) : palette.getOverlayColorName(color))) {
				synchronized (cache) {
					if (map)
						layerManager.setMapColor(index, color);
					else
						layerManager.setOverlayColor(index, color);
					key = (map ? layerManager.mapKey(index) : layerManager.overlayKey(index));
				}

				if (map)
					displayManager.handleMapColorChange(key);
				else
					displayManager.handleOverlayColorChange(key);
				return;
			}
		}
	}

	/**
	 * END Display Command Support.
	 **/

	/**
	 * BEGIN Tool Support.
	 **/

	public PersistentGlyphList getBaselines() { return PersistentGlyphList.create(new File(home + "/fsl/data/state/baseline.state")); }
	public PersistentGlyphList getPoints() { return PersistentGlyphList.create(new File(home + "/fsl/data/state/point.state")); }
	public String getSubToolBarChoicePrefix() { return SUBTOOLBAR_CHOICE_PREFIX; }

	/**
	 * The text describing a tool's markers changed: the information
	 * windowlet shows it again.
	 **/
	public void descriptiveTextChanged() {
		displayManager.handleContentChange(false);
	}

	/**
	 * A marker tool lost its server: the user is told and the tool stops.
	 **/
	public void markerServerDisconnected(MarkerClient tool, String msg) {
		toolServerLost(tool, "The tool \"" + tool.getLegendString() + "\" lost its server" + (msg == null ? "." : ": " + msg));
	}

	/**
	 * The drawing tool lost its server: the user is told and the tool stops.
	 **/
	public void drawingServerDisconnected(ScribbleClient client, String server, boolean datafeed) {
		toolServerLost(client, "The drawing tool lost its server " + server + ".");
	}

	/**
	 * D-2D product files are read where they are.
	 **/
	public File getD2DProductFileName(File name) { return name; }

	/**
	 * No file is written on a server from this client: nothing here
	 * reaches the servers' file access controller.
	 **/
	public boolean writeRemotely(byte[] contents, File filename, int overwrite) {
		Logger.logProblem("Cannot write " + filename + " on the server.");
		return false;
	}

	/**
	 * Steps to the next frame, as the loop's Next does.
	 **/
	public void incrementFrameIndex() {
		int frame = (displayManager.getFrameIndex() + 1) % displayManager.getLoopLength();

		displayManager.setFrameIndex(frame);
		depictableSourceManager.setFrameIndex(frame, true);
	}

	/**
	 * END Tool Support.
	 **/

	/**
	 * BEGIN Collaboration Support.
	 **/

	/** The tools' names, by index (Tool.BASELINE, SCRIBBLE, POINT). */
	private static final String[] TOOL_NAMES = {TOOL_BASELINE, TOOL_DRAWING, TOOL_POINT};

	/** The chat window, made when a server is first chosen. */
	private ChatWindow chatWindow;

	/** How overlays are drawn once converted into a drawing (null until first needed). */
	private Color conversionLinesColor, conversionLabelsColor, conversionTextColor;
	private int conversionLinesThickness, conversionLabelsSize, conversionTextSize;

	private int toolIndex(String name) {
		for (int i = 0; i < TOOL_NAMES.length; i++)
			if (TOOL_NAMES[i].equals(name))
				return i;

		Logger.logProblem("Unknown tool \"" + name + "\".");
		return Tool.NONE;
	}

	/**
	 * Polls an HTTP host for messages, as the first hop of its path; the
	 * last host's polling ends.
	 **/
	private void registerForMessages(String lastHost, String host) {
		URL lastURL = (lastHost.equals(hostFolder.getDefaultHost()) ? null : hostFolder.getURLs(lastHost)[0]);
		URL url = (host.equals(hostFolder.getDefaultHost()) ? null : hostFolder.getURLs(host)[0]);

		if (lastURL != null && (url == null || !lastURL.equals(url)))
			ClientTransceiver.unregisterForMessages(lastURL);

		if (url != null && (lastURL == null || !lastURL.equals(url)))
			ClientTransceiver.registerForMessages(url);
	}

	/**
	 * Tells which tools are running.
	 **/
	private boolean[] runningTools() {
		boolean[] running = new boolean[TOOL_NAMES.length];

		for (int i = 0; i < running.length; i++)
			running[i] = (displayManager.getTool(i) != null);
		return running;
	}

	/**
	 * Connects the script client manager, the chat window and the tools
	 * that were running to the chosen server, or disconnects them (and ends
	 * the tools) when the default host is chosen.  A tool the session
	 * started meanwhile is connected already.
	 *
	 * @param running which tools were running before the server was chosen
	 **/
	private void connectCollaborators(boolean[] running) {
		URL[] urls = (isConnected() ? hostFolder.getURLs(serverID) : null);

		if (urls == null)
			scriptClientManager.disconnect();
		else
			scriptClientManager.connect(urls);

		if (urls != null && chatWindow == null) {
			chatWindow = new ChatWindow(this, stateHolder);
			chatWindow.finishInitialization(false);
		}

		if (chatWindow != null) {
			chatWindow.disconnect();
			if (urls != null)
				chatWindow.connect(urls);
		}

		for (int i = 0; i < TOOL_NAMES.length; i++) {
			if (running[i] && displayManager.getTool(i) != null) {
				boolean showing, active;

				synchronized (cache) {
					showing = (layerManager.overlayOfTool(i) == -1 || layerManager.overlayShowing(layerManager.overlayOfTool(i)));
					active = (layerManager.activeTool() == i);
				}

				endTool(i);
				if (urls != null && runTool(i, showing, active) && active) {
					synchronized (cache) {
						layerManager.setToolActive(i);
					}
				}
			}
		}

		displayManager.handleToolToggle();
		displayManager.handleActiveToolChange();
		showSubToolBar();
	}

	/**
	 * Starts a tool (or shows it, if it is running) and makes it the
	 * active one; a collaborative session starts it at the others too.
	 **/
	private void startTool(int tool) {
		if (tool == Tool.NONE)
			return;

		if (displayManager.getTool(tool) == null) {
			if (!isConnected()) {
				showMessageDialog("A server must be chosen before the " + TOOL_NAMES[tool] + " tool can be started.", JOptionPane.WARNING_MESSAGE);
				return;
			}

			if (!runTool(tool, true, true))
				return;
		} else {
			showToolLayer(tool, true);
		}

		synchronized (cache) {
			layerManager.setToolActive(tool);
		}
		displayManager.handleToolToggle();
		displayManager.handleActiveToolChange();
		showSubToolBar();
		depictableSourceManager.setTools(getRunningTools());
	}

	/**
	 * Runs a tool connected to the chosen server, with its layer among the
	 * overlays.
	 *
	 * @return false if it could not reach its server
	 **/
	private boolean runTool(int tool, boolean showing, boolean active) {
		if (!isConnected() || !displayManager.startTool(tool, showing, active, hostFolder.getURLs(serverID), 2)) {
			Logger.logProblem("The " + TOOL_NAMES[tool] + " tool could not be started.");
			return false;
		}

		showToolLayer(tool, showing);
		return true;
	}

	/**
	 * Shows or hides the layer of a running tool, adding it to the
	 * overlays if it is not there (Clear takes it off).
	 **/
	private void showToolLayer(int tool, boolean showing) {
		synchronized (cache) {
			if (layerManager.overlayOfTool(tool) == -1)
				layerManager.addOverlay(tool, showing, layerManager.getLeastUsedOverlayColor(), null, true, null, null, -1, LayerManager.SERVER);
			else
				layerManager.setOverlayShowing(layerManager.overlayOfTool(tool), showing);
		}
	}

	/**
	 * Ends a tool and takes its layer off.
	 **/
	private void endTool(int tool) {
		displayManager.stopTool(tool);

		synchronized (cache) {
			if (layerManager.overlayOfTool(tool) != -1)
				layerManager.removeOverlay(tool);
		}
	}

	/**
	 * The tools running here, which are showing and which is active.
	 **/
	private RunningTools getRunningTools() {
		RunningTools tools = new RunningTools();

		synchronized (cache) {
			for (int i = 0; i < TOOL_NAMES.length; i++)
				if (displayManager.getTool(i) != null)
					tools.setTool(i, true, layerManager.overlayOfTool(i) != -1 && layerManager.overlayShowing(layerManager.overlayOfTool(i)));

			tools.setActive(layerManager.activeTool());
		}
		return tools;
	}

	/**
	 * Shows the sub-tool-bar of the active tool (the point tool has none).
	 **/
	private void showSubToolBar() {
		int active = layerManager.activeTool();

		componentManager.setExclusiveSetChoice(TOOL_SPECIFIC_SUBMENU, (active == Tool.BASELINE || active == Tool.SCRIBBLE ? TOOL_NAMES[active] : ""));
	}

	/**
	 * A tool lost its server: the user is told, and the tool ends.
	 **/
	private void toolServerLost(final Tool tool, final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = 0; i < TOOL_NAMES.length; i++) {
					if (displayManager.getTool(i) == tool) {
						endTool(i);
						displayManager.handleActiveToolChange();
						showSubToolBar();
					}
				}
				showMessageDialog(message, JOptionPane.WARNING_MESSAGE);
			}
		});
	}

	/**
	 * Shows the chat window.
	 **/
	private void showChatWindow() {
		if (chatWindow == null) {
			showMessageDialog("A server must be chosen before chatting.", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		chatWindow.setVisible(true);
		chatWindow.toFront();
	}

	/**
	 * Fills in the first choices of the drawing tool's colors and sizes
	 * for converting overlays, if none were chosen yet.
	 *
	 * @return false if the menus offer no drawing colors and sizes
	 **/
	private boolean initializeConversionProperties() {
		if (conversionLinesColor != null)
			return true;

		Color[] colors = displayManager.getDrawingColorChoices();
		String[] thicknesses = displayManager.getDrawingLineThicknessChoices();
		String[] labelSizes = displayManager.getDrawingContourLabelSizeChoices();
		String[] textSizes = displayManager.getDrawingAnnotationSizeChoices();

		if (colors == null || colors.length == 0 || thicknesses == null || thicknesses.length == 0 || labelSizes == null
				|| labelSizes.length == 0 || textSizes == null || textSizes.length == 0) {
			Logger.logProblem("The menus offer no drawing colors and sizes for converting overlays.");
			return false;
		}

		conversionLinesColor = conversionLabelsColor = conversionTextColor = colors[0];
		conversionLinesThickness = Integer.parseInt(thicknesses[0]) - 1;
		conversionLabelsSize = Integer.parseInt(labelSizes[0]);
		conversionTextSize = Integer.parseInt(textSizes[0]);
		return true;
	}

	/**
	 * Asks the user how overlays are to be drawn when converted into a
	 * drawing.
	 **/
	private void changeOverlayConversionProperties() {
		if (!initializeConversionProperties())
			return;

		OverlayDrawingContent content = new OverlayDrawingContent(displayManager.getDrawingColorChoices(),
				displayManager.getDrawingLineThicknessChoices(), displayManager.getDrawingContourLabelSizeChoices(),
				displayManager.getDrawingAnnotationSizeChoices(), conversionLinesColor, Integer.toString(conversionLinesThickness),
				conversionLabelsColor, Integer.toString(conversionLabelsSize), conversionTextColor, Integer.toString(conversionTextSize));

		if (!getUserInputViaDialog("Overlay Conversion Properties", content))
			return;

		conversionLinesColor = content.getContourColor();
		conversionLinesThickness = content.getContourThickness();
		conversionLabelsColor = content.getContourLabelColor();
		conversionLabelsSize = content.getContourLabelPointSize();
		conversionTextColor = content.getAnnotationColor();
		conversionTextSize = content.getAnnotationPointSize();
	}

	/**
	 * Adds the selected overlay, on this frame or all frames, to the
	 * drawing of the active drawing tool.
	 **/
	private void editOverlayAsDrawing(boolean allFrames) {
		if (layerManager.activeTool() != Tool.SCRIBBLE) {
			showMessageDialog("The drawing tool must be started before an overlay can be edited as a drawing.", JOptionPane.WARNING_MESSAGE);
			return;
		}

		if (!initializeConversionProperties())
			return;

		long key;
		DepictableDisplayProperties properties;

		synchronized (cache) {
			int index = displayManager.getSelectedLayer();

			if (index < 0 || index >= layerManager.numOverlays() || layerManager.overlayIsTool(index))
				return;

			key = layerManager.overlayKey(index);
			properties = layerManager.overlayDisplayProperties(index);
		}

		displayManager.loadLayerAsDrawing(allFrames, key, properties, conversionLinesColor, conversionLinesThickness,
				conversionLabelsColor, conversionLabelsSize, conversionTextColor, conversionTextSize);
	}

	/**
	 * END Collaboration Support.
	 **/

	/**
	 * BEGIN BundleUser Support.
	 **/

	public String getProcedureFileDirectory() { return home + "/fsl/data/procedures"; }

	/**
	 * The folder holding the slide shows and their images, text and cached
	 * slides: the one last chosen, at first fsl/data/slides.
	 **/
	public String getSlideFileDirectory() {
		String folder = (String)stateHolder.get(this, "slideShowFolder");

		return (folder == null ? home + "/fsl/data/slides" : folder);
	}

	public BundleGrouping getBundleGrouping(boolean isProcedure) { return (isProcedure ? procedure : slideShow); }

	/**
	 * Makes a bundle of what the display shows: for a procedure, its
	 * products, maps and settings (named after its products); for a slide
	 * show, images of its frames (or of the frame shown), named by the user
	 * unless text is to be put over them.
	 **/
	public Bundle createBundle(boolean thisFrameOnly, boolean isProcedure, FrameWindow parent, boolean cacheForText, int dwell) {
		if (!isProcedure) {
			String name = null;

			if (!cacheForText && ((name = getUserString(parent, "New Slide", "Name of the slide:", null)) == null || name.trim().equals("")))
				return null;

			return displayManager.createSlideBundle(name, thisFrameOnly, dwell);
		}

		synchronized (cache) {
			return layerManager.getBundle(displayManager.getScale(), displayManager.getLoopLength(), displayManager.getZoomLevel(), displayManager.getZoomCenter(),
					displayManager.getDGMFontMagnification(), displayManager.getDGMDensity(), loadMode, dwell, displayManager.getAnimation(),
					null, displayManager.getPalette());
		}
	}

	/**
	 * The bundle chosen in a bundle window has its own dwell: the interval
	 * choice and the auto-load timer follow it.
	 **/
	public void intervalChanged(int newInterval) {
		componentManager.setChoice(AUTO_LOAD_INTERVAL_CHOICE, Integer.toString(newInterval));
		autoLoadTimer.setDelay(newInterval * 1000);
		autoLoadTimer.setInitialDelay(newInterval * 1000);
	}

	/**
	 * Makes a procedure bundle of each slide of the slide show: its images
	 * (with their text, if cached) are copied to the procedure folder.
	 **/
	public ProductBundle[] getSlideShowAsProcedureBundles(Component parent) {
		if (slideShow == null || slideShow.numBundles() == 0) {
			showMessageDialog(parent, "There is no slide show to add.", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}

		ProductBundle[] bundles = new ProductBundle[slideShow.numBundles()];

		new File(getProcedureFileDirectory()).mkdirs();
		for (int i = 0; i < bundles.length; i++) {
			SlideBundle slide = (SlideBundle)slideShow.getBundle(i);
			File[] files = getSlideFiles(slide, null);
			String[] names = new String[files.length];

			for (int j = 0; j < files.length; j++) {
				names[j] = "slide-" + System.currentTimeMillis() + "-" + i + "-" + j + ".jpg";
				if (!copyFile(files[j], new File(getProcedureFileDirectory(), names[j])))
					return null;
			}

			synchronized (cache) {
				bundles[i] = new ProductBundle(slide.getDescription(), displayManager.getScale(), displayManager.getLoopLength(), 1f, null, 1.0, 1.0, loadMode,
						slide.getDwell(), false, new long[0], new long[0], new long[0], new int[0], new int[0], new int[0], new int[0],
						new DepictableDisplayProperties[0], new DepictableDisplayProperties[0], new boolean[0], new boolean[0], new boolean[0], new int[0],
						new File[0], new int[0], new File[0], new Hashtable<Long, ProductInfo>(), new Hashtable<Long, ProductInfo>(),
						new Hashtable<Long, Long>(), new Vector<Long>(), names, displayManager.getPalette());
			}
		}

		return bundles;
	}

	/**
	 * Shows a bundle: a procedure's bundle brings back its products, maps
	 * and settings; a slide its images, with the slide's text over them
	 * when the slide show window gives it.
	 *
	 * @param thumbnail the slide's text as an image, or null
	 * @param labels the names of the files caching the slide's images with
	 *   their text, or null
	 * @param locationFull for a procedure's bundle, the prefix of the JPEG
	 *   images of its frames to be made for the web, or null
	 **/
	public void loadBundle(Bundle bundle, BufferedImage thumbnail, String[] labels, String locationFull) {
		if (bundle instanceof SlideBundle) {
			handleCommandEvent(CLEAR, null);

			SlideBundle slide = (SlideBundle)bundle;
			File[] cacheFiles = null;

			if (labels != null) {
				cacheFiles = new File[labels.length];
				for (int i = 0; i < labels.length; i++)
					cacheFiles[i] = new File(getSlideFileDirectory(), labels[i]);
			}

			if (thumbnail != null && slide.getNumberOfSlides() == 0) {
				// Text alone: the text is the slide.
				BufferedImage image = new BufferedImage(thumbnail.getWidth(), thumbnail.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics g = image.getGraphics();

				g.drawImage(thumbnail, 0, 0, null);
				g.dispose();

				try {
					ImageIO.write(image, "jpg", cacheFiles[0]);
				} catch (Exception e) {
					Logger.logBug("Could not write the slide's text to " + cacheFiles[0] + ".", e);
					return;
				}

				loadImageFiles(new File[] {cacheFiles[0]}, null, null);
			} else if (thumbnail != null) {
				loadImageFiles(getSlideFiles(slide, null), thumbnail, cacheFiles);
			} else {
				loadImageFiles(getSlideFiles(slide, cacheFiles), null, null);
			}
		} else if (bundle instanceof ProductBundle) {
			loadProductBundle((ProductBundle)bundle);

			if (locationFull != null)
				displayManager.createSnapshotJPEGs(locationFull);
		}
	}

	/**
	 * Writes the procedure or the slide show to its file.
	 **/
	public void saveProcedureOrSlideShow(boolean isProcedure) {
		BundleGrouping grouping = getBundleGrouping(isProcedure);

		if (grouping == null)
			return;

		File file = getBundleFile(isProcedure, grouping.getName());

		try {
			file.getParentFile().mkdirs();

			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));

			out.writeObject(grouping);
			out.close();
		} catch (Exception e) {
			Logger.logBug("Could not save " + file + ".", e);
			showMessageDialog("The " + (isProcedure ? "procedure" : "slide show") + " could not be saved.", JOptionPane.WARNING_MESSAGE);
		}
	}

	public boolean shouldBundlesBeSavedRemotely(boolean isProcedure) { return false; }
	public void saveBundlesRemotely(boolean areProcedures, String[] bundles) {}

	/**
	 * Reads the procedure or the slide show again from its file.
	 **/
	public void reloadBundles(boolean areProcedures) {
		BundleGrouping grouping = getBundleGrouping(areProcedures);

		if (grouping == null)
			return;

		grouping = readBundleGrouping(getBundleFile(areProcedures, grouping.getName()));
		if (grouping != null) {
			if (areProcedures)
				procedure = grouping;
			else
				slideShow = grouping;
		}
	}

	/**
	 * A bundle window was shown or hidden; auto-loading stops when neither
	 * is shown.  (The windows pass whether it is the procedure window
	 * first, then whether it is shown.)
	 **/
	public void bundleWindowVisibilityChanged(boolean procedureWindow, boolean visible) {
		if (procedureWindow)
			procedureWindowVisible = visible;
		else
			slideShowWindowVisible = visible;

		if (!procedureWindowVisible && !slideShowWindowVisible && componentManager.getToggle(AUTO_LOAD_BUNDLE_TOGGLE)) {
			componentManager.setToggle(AUTO_LOAD_BUNDLE_TOGGLE, false);
			autoLoadTimer.stop();
		}
	}

	/**
	 * END BundleUser Support.
	 **/

	/**
	 * BEGIN Auxiliary Windows Support.
	 **/

	/**
	 * Shows a window made before, in front.
	 **/
	private void showWindow(FrameWindow window) {
		window.setVisible(true);
		window.toFront();
	}

	/**
	 * Opens the window of a model runner of ModelRunners.txt, with its
	 * parameter panel; a panel that asks for a location gets it picked on
	 * the display.
	 **/
	private void openModelRunnerWindow(String id) throws Exception {
		ModelRunnerWindow window = modelRunnerWindows.get(id);

		if (window != null) {
			showWindow(window);
			return;
		}

		ModelRunnerInfo info = ModelRunnerInfo.getModelRunnerInfo();
		Class<?> panelClass = info.getClass(id);

		// The model panels name the localization by its system property.
		if (System.getProperty("fxc.localization") == null)
			System.setProperty("fxc.localization", wfo);

		if (panelClass == null) {
			showMessageDialog("There is no model runner \"" + id + "\".", JOptionPane.WARNING_MESSAGE);
			return;
		}

		ModelParameterPanel panel = (ModelParameterPanel)(info.canRequestLocation(id)
				? panelClass.getConstructor(ModelParameterPanel.InfoProvider.class, LocationProducer.class).newInstance(this, this)
				: panelClass.getConstructor(ModelParameterPanel.InfoProvider.class).newInstance(this));

		window = new ModelRunnerWindow(info.getTitle(id), panel, stateHolder, isConnected(), scriptClientManager, this);
		modelRunnerWindows.put(id, window);
		window.finishInitialization(true);
	}

	/**
	 * The file of a procedure (NAME.proc in the procedure folder) or of a
	 * slide show (NAME.slides in the slide show folder).
	 **/
	private File getBundleFile(boolean isProcedure, String name) {
		return (isProcedure ? new File(getProcedureFileDirectory(), name + ".proc") : new File(getSlideFileDirectory(), name + ".slides"));
	}

	private BundleGrouping readBundleGrouping(File file) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			BundleGrouping grouping = (BundleGrouping)in.readObject();

			in.close();
			return grouping;
		} catch (Exception e) {
			Logger.logBug("Could not read " + file + ".", e);
			showMessageDialog("\"" + file + "\" could not be read.", JOptionPane.WARNING_MESSAGE);
			return null;
		}
	}

	/**
	 * Asks for a procedure or slide show file of its folder; null if none
	 * was chosen.
	 **/
	private File chooseBundleFile(boolean isProcedure) {
		File folder = new File(isProcedure ? getProcedureFileDirectory() : getSlideFileDirectory());

		folder.mkdirs();

		File[] files = getUserFile(0, JFileChooser.FILES_ONLY, folder, null, null);

		return (files == null ? null : files[0]);
	}

	/**
	 * Makes, opens, copies or removes a procedure or a slide show, or copies
	 * a slide show with its files to another folder.  What is made, opened
	 * or copied is shown in its window.
	 **/
	private void handleBundleFileCommand(String command, boolean isProcedure) {
		String kind = (isProcedure ? "Procedure" : "Slide Show");
		BundleGrouping grouping = null;

		if (command.equals(NEW_PROCEDURE) || command.equals(NEW_SLIDE_SHOW)) {
			String name = getUserString("New " + kind, "Name of the " + kind.toLowerCase() + ":", null);

			if (name == null || name.trim().equals(""))
				return;
			if (getBundleFile(isProcedure, name.trim()).exists() && getUserAnswer("The " + kind.toLowerCase() + " \"" + name.trim() + "\" exists.  Replace it?", false) != 0)
				return;

			grouping = new BundleGrouping();
			grouping.setName(name.trim());
		} else {
			File file = chooseBundleFile(isProcedure);

			if (file == null || (grouping = readBundleGrouping(file)) == null)
				return;

			if (command.equals(REMOVE_PROCEDURE) || command.equals(REMOVE_SLIDE_SHOW)) {
				if (getUserAnswer("Remove the " + kind.toLowerCase() + " \"" + grouping.getName() + "\"?", false) != 0)
					return;

				BundleGrouping current = getBundleGrouping(isProcedure);

				if (current != null && grouping.getName().equals(current.getName())) {
					if (isProcedure) {
						procedure = null;
						procedureWindow.setVisible(false);
					} else {
						slideShow = null;
						slideShowWindow.setVisible(false);
					}
				}
				if (!file.delete())
					showMessageDialog("\"" + file + "\" could not be removed.", JOptionPane.WARNING_MESSAGE);
				return;
			}

			if (command.equals(COPY_SLIDE_SHOW_TO_FOLDER)) {
				File[] folder = getUserFile(1, JFileChooser.DIRECTORIES_ONLY, file.getParentFile(), null, null);

				if (folder == null)
					return;

				// The slide show's file, and the images and texts of its slides.
				ArrayList<String> names = new ArrayList<String>();

				names.add(file.getName());
				for (int i = 0; i < grouping.numBundles(); i++) {
					SlideBundle slide = (SlideBundle)grouping.getBundle(i);

					for (String[] list : new String[][] {slide.getFileNamesForSlides(), {slide.getFileNameForText()}, slide.getCacheFileNamesForSlides()})
						if (list != null)
							for (String name : list)
								if (name != null && new File(file.getParentFile(), name).exists())
									names.add(name);
				}
				for (String name : names)
					if (!copyFile(new File(file.getParentFile(), name), new File(folder[0], name)))
						return;
				return;
			}

			if (command.equals(COPY_PROCEDURE) || command.equals(COPY_SLIDE_SHOW)) {
				String name = getUserString("Copy " + kind, "Name of the copy:", grouping.getName());

				if (name == null || name.trim().equals(""))
					return;
				grouping.setName(name.trim());
			}
		}

		// Show it in its window, made the first time.
		if (isProcedure) {
			procedure = grouping;
			saveProcedureOrSlideShow(true);
			if (procedureWindow == null) {
				procedureWindow = new ProcedureWindow(this, stateHolder, isConnected());
				procedureWindow.registerAutoLoadComponents(componentManager, AUTO_LOAD_BUNDLE_TOGGLE, AUTO_LOAD_INTERVAL_CHOICE);
				procedureWindow.finishInitialization(false);
			}
			procedureWindow.setVisible(false);
			showWindow(procedureWindow);
		} else {
			slideShow = grouping;
			saveProcedureOrSlideShow(false);
			if (slideShowWindow == null) {
				slideShowWindow = new SlideShowWindow(this, stateHolder, mainWindow.getDisplay());
				slideShowWindow.registerComponents(componentManager, AUTO_LOAD_BUNDLE_TOGGLE, AUTO_LOAD_INTERVAL_CHOICE, UNDERSCORE_TOGGLE);
				slideShowWindow.finishInitialization(false);
			}
			slideShowWindow.setVisible(false);
			showWindow(slideShowWindow);
		}
	}

	/**
	 * Asks for the folder of the slide shows.
	 **/
	private void chooseSlideShowFolder() {
		File[] folder = getUserFile(0, JFileChooser.DIRECTORIES_ONLY, new File(getSlideFileDirectory()), null, null);

		if (folder == null)
			return;

		stateHolder.add(this, "slideShowFolder", folder[0].getPath());
		stateHolder.save();
	}

	private boolean copyFile(File from, File to) {
		try {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			Logger.logBug("Could not copy " + from + " to " + to + ".", e);
			showMessageDialog("\"" + from + "\" could not be copied to \"" + to + "\".", JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}

	/**
	 * The image files of a slide, a frame each: the cached ones (with the
	 * slide's text) where they exist, else the slide's own.
	 **/
	private File[] getSlideFiles(SlideBundle slide, File[] cacheFiles) {
		String[] cached = slide.getCacheFileNamesForSlides();
		int count = Math.max(slide.getNumberOfSlides(), (slide.getFileNameForText() == null || cached == null) ? 0 : 1);
		File[] files = new File[count];

		for (int i = 0; i < count; i++) {
			File cache = (cached == null || i >= cached.length ? null : new File(getSlideFileDirectory(), cached[i]));

			files[i] = ((cache != null && cache.exists()) || i >= slide.getNumberOfSlides() ? cache : slide.getFileForSlide(i, getSlideFileDirectory()));
		}

		return files;
	}

	/**
	 * Loads image files as an image product, a file a frame, with an image
	 * (a slide's text) over each, then kept in the cache files, if given.
	 **/
	private void loadImageFiles(File[] files, BufferedImage overlay, File[] cacheFiles) {
		if (files.length == 0)
			return;

		long key = nextLocalKey++;
		ProductInfo info = new ProductInfo(key, true, false, 0, ProductInfo.NONE, "U_IMAGE", null, null);

		if (addProductLayer(key, key, info, true, 0))
			for (int i = 0; i < files.length && i < displayManager.getLoopLength(); i++)
				if (files[i] != null)
					depictableSourceManager.requestUserSuppliedImage(key, key, i == 0, info, files[i], i, overlay, cacheFiles, false);
	}

	/**
	 * Shows a procedure's bundle: the display takes the bundle's scale,
	 * loop, zoom and settings, and its maps and products are loaded again.
	 **/
	private void loadProductBundle(ProductBundle bundle) {
		handleCommandEvent(CLEAR, null);

		if (!bundle.scale().equals(displayManager.getScale()))
			handleChoiceEvent(AREA_CHOICE, bundle.scale(), null);
		if (bundle.loopLength() != displayManager.getLoopLength())
			handleChoiceEvent(FRAME_COUNT_CHOICE, Integer.toString(bundle.loopLength()), null);

		displayManager.setZoom(bundle.zoomLevel(), bundle.zoomCenter());
		forwardZoomChange(bundle.zoomLevel(), bundle.zoomCenter());
		displayManager.setDGMFontMagnification(bundle.dgmCharacterMagnification());
		displayManager.setDGMDensity(bundle.dgmDeclutter());
		displayManager.setAnimation(bundle.animation());
		componentManager.setToggle(ANIMATE_TOGGLE, bundle.animation());

		ArrayList<Long> maps = new ArrayList<Long>();

		for (int i = 0; i < bundle.numMaps(); i++)
			maps.add(bundle.mapKey(i));
		for (int i = layerManager.numMaps() - 1; i >= 0; i--)
			if (!maps.contains(layerManager.mapKey(i)))
				setMapLoaded(layerManager.mapKey(i), false);
		for (long key : maps)
			setMapLoaded(key, true);

		for (int i = 0; i < bundle.numUnderlays(); i++)
			loadBundledProduct(bundle.underlayKey(i), bundle.underlayMapKey(i), bundle.underlayInfo(i), bundle.underlayShowing(i), bundle.underlaySource(i));
		for (int i = 0; i < bundle.numOverlays(); i++)
			loadBundledProduct(bundle.overlayKey(i), bundle.overlayMapKey(i), bundle.overlayInfo(i), bundle.overlayShowing(i), bundle.overlaySource(i));

		String[] images = bundle.imageFileNames();

		if (images != null && images.length > 0) {
			File[] files = new File[images.length];

			for (int i = 0; i < images.length; i++)
				files[i] = new File(getProcedureFileDirectory(), images[i]);
			loadImageFiles(files, null, null);
		}
	}

	/**
	 * Loads a product of a bundle as it was: made here or asked of the
	 * server.  Images the user supplied are not kept in bundles.
	 **/
	private void loadBundledProduct(long key, long mapKey, ProductInfo info, boolean showing, int source) {
		if (info == null || (source == 0 && "U_IMAGE".equals(info.getDepictableType())))
			return;

		if (source != 0 && !isConnected())
			showMessageDialog("The product " + key + " can only be had from a server; none is chosen.", JOptionPane.WARNING_MESSAGE);
		else if (addProductLayer(key, mapKey, info, showing, source)) {
			if (source == 0)
				depictableSourceManager.requestLocalProduct(key, mapKey, true, info, showing, false);
			else
				depictableSourceManager.requestRemoteProduct(key, mapKey, true, info, null, showing, 0, false, false);
		}
	}

	/**
	 * END Auxiliary Windows Support.
	 **/

	public void modelRunnerWindowVisibilityChanged(ModelRunnerWindow window, boolean isVisible) {}

	/**
	 * Remembers who wants a location, and lets the user pick it on the
	 * display.
	 **/
	public void locationNeeded(LocationConsumer consumer) {
		locationConsumer = consumer;
		displayManager.toggleUserChoiceOfLocationMode(true);
	}

	/**
	 * Hands the location picked on the display to the one waiting for it.
	 **/
	void locationChosen(int x, int y, boolean planView, DisplayCoordConverter converter) {
		LocationConsumer consumer = locationConsumer;

		locationConsumer = null;
		if (consumer != null)
			consumer.locationProvided(this, x, y, planView, converter);
	}

	/**
	 * BEGIN UserCommunicator Support.
	 **/

	private String getTitle() { return (mainWindow == null ? "FXC" : mainWindow.getTitle()); }

	public void showMessageDialog(String message, int type) { showMessageDialog(mainWindow, message, type); }

	public void showMessageDialog(Component parentComponent, String message, int type) {
		if (!SwingUtilities.isEventDispatchThread()) {
			class ShowMessageDialog implements Runnable {
				private Component parentComponent;
				private String message;
				private int type;

				public ShowMessageDialog(Component parentComponent, String message, int type) {
					this.parentComponent = parentComponent;
					this.message = message;
					this.type = type;
				}

				public void run() { showMessageDialog(parentComponent, message, type); }
			}

			SwingUtilities.invokeLater(new ShowMessageDialog(parentComponent, message, type));
		} else {
			OptionPane.showMessageDialog(parentComponent, message, getTitle(), type);
		}
	}

	public int getUserAnswer(String message, boolean showCancel) { return getUserAnswer(mainWindow, message, showCancel); }

	public int getUserAnswer(Component parentComponent, String message, boolean showCancel) {
		if (!SwingUtilities.isEventDispatchThread()) {
			class GetUserAnswer implements Runnable {
				private Component parentComponent;
				private String message;
				private boolean showCancel;
				private int result;

				public GetUserAnswer(Component parentComponent, String message, boolean showCancel) {
					this.parentComponent = parentComponent;
					this.message = message;
					this.showCancel = showCancel;
				}

				public void run() { result = getUserAnswer(parentComponent, message, showCancel); }
				public int getResult() { return result; }
			}

			try {
				GetUserAnswer runnable = new GetUserAnswer(parentComponent, message, showCancel);

				SwingUtilities.invokeAndWait(runnable);

				return runnable.getResult();
			} catch (Exception e) {
				Logger.logBug("Error.", e);
				return JOptionPane.CANCEL_OPTION;
			}
		} else {
			return OptionPane.showConfirmDialog(parentComponent, message, getTitle(), showCancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION);
		}
	}

	public String getUserString(String title, String message, String initSelValue) { return getUserString(mainWindow, title, message, initSelValue); }

	public String getUserString(Component parentComponent, String title, String message, String initSelValue) {
		if (!SwingUtilities.isEventDispatchThread()) {
			class GetUserString implements Runnable {
				private Component parentComponent;
				private String title, message, initSelValue;
				private String result;

				public GetUserString(Component parentComponent, String title, String message, String initSelValue) {
					this.parentComponent = parentComponent;
					this.title = title;
					this.message = message;
					this.initSelValue = initSelValue;
				}

				public void run() { result = getUserString(parentComponent, title, message, initSelValue); }
				public String getResult() { return result; }
			}

			try {
				GetUserString runnable = new GetUserString(parentComponent, title, message, initSelValue);

				SwingUtilities.invokeAndWait(runnable);

				return runnable.getResult();
			} catch (Exception e) {
				Logger.logBug("Error.", e);
				return null;
			}
		} else {
			return (String)OptionPane.showInputDialog(parentComponent, message, title, JOptionPane.PLAIN_MESSAGE, null, null, initSelValue);
		}
	}

	public File[] getUserFile(int fileType, int fileSelectionMode, File startDir, File startSelectedFile, FileFilter[] fileFilters) { return getUserFile(mainWindow, fileType, fileSelectionMode, startDir, startSelectedFile, fileFilters, null); }
	public File[] getUserFile(Component parentComponent, int fileType, int fileSelectionMode, File startDir, File startSelectedFile, FileFilter[] fileFilters) { return getUserFile(parentComponent, fileType, fileSelectionMode, startDir, startSelectedFile, fileFilters, null); }
	public File[] getUserFile(int fileType, int fileSelectionMode, File startDir, File startSelectedFile, FileFilter[] fileFilters, JComponent accessoryPanel) { return getUserFile(mainWindow, fileType, fileSelectionMode, startDir, startSelectedFile, fileFilters, accessoryPanel); }

	public File[] getUserFile(Component parentComponent, int fileType, int fileSelectionMode, File startDir, File startSelectedFile, FileFilter[] fileFilters, JComponent accessoryPanel) {
		if (!SwingUtilities.isEventDispatchThread()) {
			class GetUserFile implements Runnable {
				private Component parentComponent;
				private int fileType, fileSelectionMode;
				private File startDir, startSelectedFile;
				private FileFilter[] fileFilters;
				private JComponent optionPane;
				private File[] result;

				public GetUserFile(Component parentComponent, int fileType, int fileSelectionMode, File startDir, File startSelectedFile, FileFilter[] fileFilters, JComponent optionPane) {
					this.parentComponent = parentComponent;
					this.fileType = fileType;
					this.fileSelectionMode = fileSelectionMode;
					this.startDir = startDir;
					this.startSelectedFile = startSelectedFile;
					this.fileFilters = fileFilters;
					this.optionPane = optionPane;
				}

				public void run() { result = getUserFile(parentComponent, fileType, fileSelectionMode, startDir, startSelectedFile, fileFilters, optionPane); }
				public File[] getResult() { return result; }
			}

			try {
				GetUserFile runnable = new GetUserFile(parentComponent, fileType, fileSelectionMode, startDir, startSelectedFile, fileFilters, accessoryPanel);

				SwingUtilities.invokeAndWait(runnable);

				return runnable.getResult();
			} catch (Exception e) {
				Logger.logBug("Error.", e);
				return null;
			}
		} else {
			fileChooser.setFileSelectionMode(fileSelectionMode);
			fileChooser.setCurrentDirectory(startDir);
			fileChooser.setSelectedFile(startSelectedFile);
			fileChooser.resetChoosableFileFilters();
			fileChooser.setAccessory(accessoryPanel);

			if (fileFilters != null)
				for (int i = fileFilters.length - 1; i >= 0; --i)
					fileChooser.addChoosableFileFilter(fileFilters[i]);

			// A file type of 0 opens a file; anything else saves one.
			if (((fileType == 0) ? fileChooser.showOpenDialog(parentComponent) : fileChooser.showSaveDialog(parentComponent)) == JFileChooser.APPROVE_OPTION) {
				File[] files = new File[2];

				files[0] = fileChooser.getSelectedFile();
				files[1] = fileChooser.getCurrentDirectory();

				return files;
			} else {
				return null;
			}
		}
	}

	public Color getUserColor(Color initColor) { return getUserColor(mainWindow, initColor); }

	public Color getUserColor(Component parentComponent, Color initColor) {
		if (!SwingUtilities.isEventDispatchThread()) {
			class GetUserColor implements Runnable {
				private Component parentComponent;
				private Color initColor, result;

				public GetUserColor(Component parentComponent, Color initColor) {
					this.parentComponent = parentComponent;
					this.initColor = initColor;
				}

				public void run() { result = getUserColor(parentComponent, initColor); }
				public Color getResult() { return result; }
			}

			try {
				GetUserColor runnable = new GetUserColor(parentComponent, initColor);

				SwingUtilities.invokeAndWait(runnable);

				return runnable.getResult();
			} catch (Exception e) {
				Logger.logBug("Error.", e);
				return null;
			}
		} else {
			return JColorChooser.showDialog(parentComponent, "Choose Color", initColor);
		}
	}

	public boolean getUserInputViaDialog(String title, DialogContent content) { return getUserInputViaDialog(mainWindow, title, content, null); }
	public boolean getUserInputViaDialog(String title, DialogContent content, Point center) { return getUserInputViaDialog(mainWindow, title, content, center); }
	public boolean getUserInputViaDialog(Component parentComponent, String title, DialogContent content) { return getUserInputViaDialog(parentComponent, title, content, null); }

	public boolean getUserInputViaDialog(Component parentComponent, String title, DialogContent content, Point center) {
		if (!SwingUtilities.isEventDispatchThread()) {
			class GetUserInputViaDialog implements Runnable {
				private Component parentComponent;
				private String title;
				private DialogContent content;
				private Point center;
				private boolean result;

				public GetUserInputViaDialog(Component parentComponent, String title, DialogContent content, Point center) {
					this.parentComponent = parentComponent;
					this.title = title;
					this.content = content;
					this.center = center;
				}

				public void run() { result = getUserInputViaDialog(parentComponent, title, content, center); }
				public boolean getResult() { return result; }
			}

			try {
				GetUserInputViaDialog runnable = new GetUserInputViaDialog(parentComponent, title, content, center);

				SwingUtilities.invokeAndWait(runnable);

				return runnable.getResult();
			} catch (Exception e) {
				Logger.logBug("Error.", e);
				return false;
			}
		} else {
			// The dialog belongs to the window holding the parent component.
			Window window = (parentComponent == null || parentComponent instanceof Window) ? (Window)parentComponent : SwingUtilities.getWindowAncestor(parentComponent);
			ModalDialog modalDialog = (window instanceof Frame) ? new ModalDialog((Frame)window, title, content, center) : new ModalDialog((Dialog)window, title, content, center);

			return modalDialog.execute() == 0;
		}
	}

	public void displayCursor(int cursor) {
		if (!SwingUtilities.isEventDispatchThread()) {
			class DisplayCursor implements Runnable {
				private int cursor;

				public DisplayCursor(int cursor) { this.cursor = cursor; }
				public void run() { displayCursor(cursor); }
			}

			SwingUtilities.invokeLater(new DisplayCursor(cursor));
		} else if (mainWindow != null) {
			mainWindow.setCursor(Cursor.getPredefinedCursor(cursor));
		}
	}

	/**
	 * Shows a message on the status line.
	 *
	 * @param text the message
	 * @param severity its severity (unused)
	 **/
	public void displayStatusText(String text, int severity) {
		componentManager.setText(STATUS_MESSAGES, text, false);
	}

	/**
	 * END UserCommunicator Support.
	 **/
}
