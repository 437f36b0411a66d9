/*
 * Shows a window that lists configured map servers in a tree and loads a chosen layer as a map
 * product, using the WMS GetCapabilities and GetMap requests. Expanding a server row puts its name
 * on a shared queue; a background thread waits on that queue, fetches and parses the server's
 * capabilities document, stores it in the shared server catalogue, then posts three updates in
 * order to the Swing event thread: show progress, reset progress, rebuild that server's rows.
 * Double-clicking a loadable layer, or pressing Load, turns the selected layer into a GetMap URL
 * and passes a product built from it to the main window. Stop interrupts the worker and drops its
 * open connection. The worker and the event thread share the queue (also used as the wait
 * monitor), the last-update times and the active connection, while a flag marks tree edits made by
 * code.
 */
package fsl.main;

import fsl.gui.ComponentManager;
import fsl.gui.FrameWindow;
import fsl.gui.ToolBarButton;
import fsl.util.Configurator;
import fsl.util.Logger;
import fsl.util.ProductInfo;
import fsl.util.ProductInfoManager;
import fsl.util.ProductModel;
import fsl.util.StateHolder;
import fsl.util.WMSServerInfo;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class WMSBrowser extends FrameWindow implements CommandUser,InternalCommandUser {

	/**
	 * The configured value is multiplied by 60000, so it is read as minutes and held as
	 * milliseconds; for example 10 gives 600000. It is read once, when the class loads.
	 */
	private final static long UPDATE_INTERVAL = Configurator.getConfigurator().getAsInteger("WMSSERVERUPDATEINTERVAL")*60000L;

	/**
	 * The icon images come from a folder under the fxc.home system property, which defaults to
	 * "../..".
	 */
	private class ProductTreeCellRenderer extends DefaultTreeCellRenderer {
		protected Icon loadingIcon;
		protected Icon infoNotAvailableIcon;

		public ProductTreeCellRenderer() {
			String iconPath = System.getProperty("fxc.home", "../..")+"/fsl/data/config/buttons/";
			closedIcon = new ImageIcon(iconPath+"bundle.gif");
			openIcon = new ImageIcon(iconPath+"bundleOpen.gif");
			leafIcon = new ImageIcon(iconPath+"productAvailable.gif");
			loadingIcon = new ImageIcon(iconPath+"loadingInfo.gif");
			infoNotAvailableIcon = new ImageIcon(iconPath+"productNotAvailable.gif");
		}
		/**
		 * The leaf icon depends on the exact message texts that populateProductTree,
		 * informationUpdateInProgress and updateServerInformation insert. If a message is changed
		 * in only one place, that row gets the ordinary product icon. A row with no text gets no
		 * icon.
		 */
		public Icon getLeafIcon() {
			if (getText() == null)
				return null;
			if (getText().equals("Updating information..."))
				return loadingIcon;
			else if (getText().equals("Cannot connect to server.") || getText().equals("No products available."))
				return infoNotAvailableIcon;
			else
				return leafIcon;
		}
	}



	/**
	 * The shared server catalogue. The worker thread writes parsed capabilities into it, and the
	 * event thread later reads server layers and request settings from it.
	 */
	private WMSServerInfo info = WMSServerInfo.getWMSServerInfo();
	private Thread infoUpdateThread;
	private ProductInfoManager productInfoManager;
	private ComponentManager componentManager;
	private DisplayManager displayManager;
	private JTree productTree;
	private DefaultTreeModel treeModel;
	private JLabel updateIndicator;
	private JButton loadButton,stopButton;
	private MainWindow mainWindow;
	/**
	 * A FIFO of server names waiting to be queried. It is also the monitor the worker waits on and
	 * the expansion listener notifies. Every add and remove happens while holding its lock.
	 */
	private ArrayList<String> serversToBeQueried = new ArrayList<String>();
	/**
	 * Holds the time in milliseconds of each server's last successful update. Failures are not
	 * recorded, so a server that could not be reached is queried again on its next expansion.
	 */
	private HashMap<String,Long> serversLastUpdated = new HashMap<String,Long>();
	private String serverBeingUpdated = null;
	/**
	 * Held by the worker only around the check of the interrupt flag and the query.
	 */
	private Object queryExecutionLock = new Object();
	/**
	 * Set while code edits the tree on the event thread, so expansion events caused by inserting
	 * or scrolling rows are not mistaken for a user asking for a query.
	 */
	private boolean treeBeingChanged = false;
	/**
	 * Volatile, so the Stop handler on the event thread sees the connection the worker opened most
	 * recently and can disconnect it.
	 */
	private volatile HttpURLConnection activeConnection = null;
	
	public WMSBrowser(MainWindow mainWindow,ComponentManager componentManager,DisplayManager displayManager,StateHolder stateHolder) {
		super("WMS Browser",stateHolder);

		productInfoManager = ProductInfoManager.getProductInfoManager();
		this.componentManager = componentManager;
		this.displayManager = displayManager;
		this.mainWindow = mainWindow;
		
		// The worker sleeps while the queue is empty, then takes servers one at a time.
		// invokeLater runs tasks in the order they were posted, so for each server the progress
		// display is turned on, then reset, and only then is the server's subtree rebuilt.
		infoUpdateThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					// An interrupt from Stop while the worker is idle only wakes it. The inner
					// loop then finds the queue empty and the worker waits again.
					if (serversToBeQueried.size() == 0) {
						try {
							synchronized (serversToBeQueried) {
								serversToBeQueried.wait();
							}
						} catch (InterruptedException ie) {
							// Do nothing.
						} catch (Exception e) {
							Logger.logBug("Error from wait() on list.",e);
						}
					}
					while (serversToBeQueried.size() > 0) {
						String serverToBeQueried;
						synchronized (serversToBeQueried) {
							// Just in case the list gets cleared by an external process.
							if (serversToBeQueried.size() == 0)
								break;
							// Thread.interrupted() clears an interrupt left over from a Stop
							// pressed while idle. Without that, the leftover interrupt would
							// cancel this new, unrelated query.
							serverToBeQueried = (String) serversToBeQueried.remove(0);
							serverBeingUpdated = serverToBeQueried;
							// Clear interrupt status that could have been raised before while waiting for an object to query.
							Thread.interrupted();
						}
						class InformationUpdateInProgress implements Runnable {
							private String server;
							public InformationUpdateInProgress(String server) {
								super();
								this.server = server;
							}
							public void run() {
								try {
									informationUpdateInProgress(server);
								} catch (Exception e) {
									Logger.logBug("Error while notifying GUI of server update.",e);
								}
							}
						}
						// Swing components are only touched on the event thread, so every GUI
						// change from the worker goes through invokeLater.
						SwingUtilities.invokeLater(new InformationUpdateInProgress(serverToBeQueried));
						boolean updateDone = false;
						// A Stop pressed after the dequeue sets the interrupt flag.
						// Thread.interrupted() both tests and clears it, so the query is skipped
						// and updateDone stays false, and the server row then shows "Cannot
						// connect to server.".
						synchronized (queryExecutionLock) {
							// Skip the query if the update was stopped in the meantime.
							if (!Thread.interrupted()) {
								if (!queryServerForCapabilities(serverToBeQueried))
									Logger.logProblem("Query was not completed successfully.");
								else
									updateDone = true;
							}  
						}
						// Posted whatever the outcome, so the indicator and the Stop button are
						// reset after success, failure or a stop.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								informationUpdateComplete();
							}
						});
						class UpdateServerInformation implements Runnable {
							private String server;
							private boolean infoAvailable;
							public UpdateServerInformation(String server,boolean infoAvailable) {
								super();
								this.server = server;
								this.infoAvailable = infoAvailable;
							}
							public void run() {
								try {
									updateServerInformation(server,infoAvailable);
								} catch (Exception e) {
									Logger.logBug("Error while responding to server info update.",e);
								}
							}
						}
						// When updateDone is false, updateServerInformation replaces the server's
						// rows with the connection-failure message.
						SwingUtilities.invokeLater(new UpdateServerInformation(serverToBeQueried,updateDone));
					}
				}
			}
		},"WMSBrowser query processor");
		infoUpdateThread.start();

		// Close, Load and Stop all share this listener, which routes on the action command and
		// logs any exception so it does not reach the event thread.
		ActionListener processEvent = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					handleCommand(e);
				} catch (Exception ex) {
					Logger.logBug("Bug during action performance.",ex);
				}
			}
		};

		// Use GridBag layout.
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gridBag = new GridBagConstraints();
		setLayout(layout);

		// Create the spacings between the components, first down the left side of the window, then along the top.
		gridBag.gridx = 0;
		// Spacer rows go at gridy 0, 2, 4 and 6, with heights 2, 3, 15 and 15 (i=0 gives 2, i=2
		// gives 3, the rest give 15). The real components sit in the odd rows 1, 3 and 5.
		for (int i=0;i<7;i+=2) {
			JPanel spacePanel = new JPanel();
			spacePanel.setPreferredSize(new Dimension(0,(i==0 ? 2 : (i==2 ? 3 : 15))));
			gridBag.gridy = i;
			layout.setConstraints(spacePanel,gridBag);
			add(spacePanel);
		}
		gridBag.gridy = 0;
		// Spacer columns 15 pixels wide go at gridx 0, 2 and 4, which keeps all content in column
		// 1.
		for (int i=0;i<5;i+=2) {
			JPanel spacePanel = new JPanel();
			spacePanel.setPreferredSize(new Dimension(15,0));
			gridBag.gridx = i;
			layout.setConstraints(spacePanel,gridBag);
			add(spacePanel);
		}

		JPanel infoLoadingPanel = createInfoLoadingPanel(processEvent);
		gridBag.gridx = 1;						gridBag.gridy = 1;
		gridBag.fill = GridBagConstraints.BOTH;
		gridBag.weightx = 0;					gridBag.weighty = 0;
		layout.setConstraints(infoLoadingPanel,gridBag);
		add(infoLoadingPanel);

		// Add the product tree.  This requires a scroll panel to contain it.
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
		treeModel = new DefaultTreeModel(rootNode);
		// A left-button press with click count 2 on a loadable layer row selects the row, updates
		// the Load button and loads the layer at once. That event is then not passed to super, so
		// the tree does not also run its default double-click action. All other mouse events are
		// handled normally.
		productTree = new JTree(treeModel) {
			protected void processMouseEvent(MouseEvent e) {
				try {
					boolean handleProcessing = true;
					if (SwingUtilities.isLeftMouseButton(e))
						if (e.getID() == MouseEvent.MOUSE_PRESSED)
							if (e.getClickCount() == 2) {
								TreePath clickPath = productTree.getPathForLocation(e.getX(),e.getY());
								if (clickPath != null) {
									// Get the hit node.
									DefaultMutableTreeNode clickNode = (DefaultMutableTreeNode) clickPath.getLastPathComponent();
									if (clickNode != null)
										if (clickNode.getUserObject() instanceof WMSServerInfo.Layer)
											if (((WMSServerInfo.Layer) clickNode.getUserObject()).canBeLoaded()) {
												productTree.setSelectionPath(clickPath);
												handleTreeSelectionChange();
												loadCurrentProduct();
												handleProcessing = false;
											}
								}
							}
					if (handleProcessing)
						super.processMouseEvent(e);
				} catch (Exception ex) {
					Logger.logBug("Bug during mouse event processing.",ex);
				}
			}
		};
		productTree.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeExpanded(TreeExpansionEvent e) {
				if (treeBeingChanged)
					return;
				TreePath path = e.getPath();
				// Path count 2 means the hidden root plus one server row. Expanding deeper layer
				// rows never starts a query.
				if (path.getPathCount() == 2) { // Only query servers themselves.
					String serverName = (String) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
					synchronized (serversToBeQueried) {
						// Nothing happens if the server is already queued, or if it was updated
						// successfully within UPDATE_INTERVAL. For example, with an interval of
						// 600000 and a last update at 1,000,000 ms, an expansion before 1,600,000
						// ms is ignored.
						if (!serversToBeQueried.contains(serverName)) {
							Long lastUpdate = (Long) serversLastUpdated.get(serverName);
							if (lastUpdate != null) {
								// Skip servers updated within the update interval.
								if (lastUpdate.longValue()+UPDATE_INTERVAL > System.currentTimeMillis())
									return;
							}
							serversToBeQueried.add(serverName);
							// Wakes the worker if it is blocked in its idle wait.
							serversToBeQueried.notify();
						}
					}
				}
			}
			public void treeCollapsed(TreeExpansionEvent e) {
			}
		});
		// With the root hidden and root handles shown, each server appears as a top-level row with
		// its own expand handle.
		productTree.setRootVisible(false);
		productTree.setShowsRootHandles(true);
		productTree.setCellRenderer(new ProductTreeCellRenderer());
		// Single selection means getLastSelectedPathComponent is the one row that Load and the
		// Load button state act on.
		productTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		productTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				try {
					handleTreeSelectionChange();
				} catch (Exception ex) {
					Logger.logBug("Bug during tree selection notification.",ex);
				}
			}
		});
		// This must come after productTree is assigned, because populateProductTree scrolls the
		// tree.
		populateProductTree();

		JScrollPane treeScrollPane = new JScrollPane(productTree);
		treeScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		treeScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		treeScrollPane.setPreferredSize(new Dimension(400,240));
		gridBag.gridy = 3;						gridBag.anchor = GridBagConstraints.CENTER;
		gridBag.fill = GridBagConstraints.BOTH;
		gridBag.weightx = 1;					gridBag.weighty = 1;
		layout.setConstraints(treeScrollPane,gridBag);
		add(treeScrollPane);

		JPanel bottomPanel = createBottomPanel(processEvent);
		gridBag.gridy = 5;						gridBag.anchor = GridBagConstraints.CENTER;
		gridBag.fill = GridBagConstraints.NONE;
		gridBag.weightx = 0;					gridBag.weighty = 0;
		layout.setConstraints(bottomPanel,gridBag);
		add(bottomPanel);

		pack();

	}

	public void scaleChanged() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}

	protected JPanel createInfoLoadingPanel(ActionListener processEvent) {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gridBag = new GridBagConstraints();
		JPanel infoLoadingPanel = new JPanel(layout);

		JLabel topTitle = new JLabel("Products:");
		gridBag.gridx = 0;
		gridBag.anchor = GridBagConstraints.SOUTHWEST;
		layout.setConstraints(topTitle,gridBag);
		infoLoadingPanel.add(topTitle);

		JPanel stretchPanel = new JPanel();
		gridBag.gridx = 1;
		gridBag.weightx = 1;
		gridBag.fill = GridBagConstraints.BOTH;
		layout.setConstraints(stretchPanel,gridBag);
		infoLoadingPanel.add(stretchPanel);

		// Starts disabled, with the still image. informationUpdateInProgress swaps in the moving
		// image while a query runs.
		updateIndicator = new JLabel(new ImageIcon(System.getProperty("fxc.home", "../..")+"/fsl/data/config/buttons/"+"loadingStatic.gif"));
		updateIndicator.setEnabled(false);
		gridBag.gridx = 2;
		gridBag.anchor = GridBagConstraints.CENTER;
		gridBag.weightx = 0;
		gridBag.fill = GridBagConstraints.NONE;
		layout.setConstraints(updateIndicator,gridBag);
		infoLoadingPanel.add(updateIndicator);

		JPanel spacePanel = new JPanel();
		spacePanel.setPreferredSize(new Dimension(3,0));
		gridBag.gridx = 4;
		layout.setConstraints(spacePanel,gridBag);
		infoLoadingPanel.add(spacePanel);

		// The "Stop" command string must match the check in handleCommand. The button is enabled
		// only while a server update is in progress.
		stopButton = new ToolBarButton(new ImageIcon(System.getProperty("fxc.home", "../..")+"/fsl/data/config/buttons/"+"stop.gif"));
		stopButton.setToolTipText("Stop information update");
		stopButton.addActionListener(processEvent);
		stopButton.setActionCommand("Stop");
		stopButton.setEnabled(false);
		gridBag.gridx = 5;
		layout.setConstraints(stopButton,gridBag);
		infoLoadingPanel.add(stopButton);

		return infoLoadingPanel;
	}

	protected JPanel createBottomPanel(ActionListener processEvent) {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gridBag = new GridBagConstraints();
		JPanel bottomPanel = new JPanel(layout);

		for (int i=0;i<5;i+=2) {
			JPanel spacePanel = new JPanel();
			spacePanel.setPreferredSize(new Dimension(15,0));
			gridBag.gridx = i;
			layout.setConstraints(spacePanel,gridBag);
			bottomPanel.add(spacePanel);
		}

		// No action command is set, so the button reports its label "Load", which handleCommand
		// matches. Its preferred width is doubled, and Close copies the result so both buttons are
		// the same size.
		loadButton = new JButton("Load");
		loadButton.addActionListener(processEvent);
		loadButton.setEnabled(false);
		loadButton.setDefaultCapable(true);
		Dimension dimension = loadButton.getPreferredSize();
		dimension.width *= 2;
		loadButton.setPreferredSize(dimension);
		gridBag.gridx = 1;
		layout.setConstraints(loadButton,gridBag);
		bottomPanel.add(loadButton);

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(processEvent);
		closeButton.setDefaultCapable(true);
		closeButton.setPreferredSize(loadButton.getPreferredSize());
		gridBag.gridx = 3;
		layout.setConstraints(closeButton,gridBag);
		bottomPanel.add(closeButton);

		return bottomPanel;
	}

	/**
	 * Each server gets a placeholder child so that it is not a leaf and shows an expand handle.
	 * The placeholder's text also makes the renderer draw the loading icon. Server order follows
	 * the catalogue's indices.
	 */
	protected void populateProductTree() {
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
		treeModel.setRoot(rootNode);

		for (int i=0;i<info.getServerCount();i++) {
			DefaultMutableTreeNode serverNode = new DefaultMutableTreeNode(info.getServer(i));
			serverNode.add(new DefaultMutableTreeNode("Updating information..."));
			treeModel.insertNodeInto(serverNode,rootNode,i);
			// Make the new server row visible.
			TreePath serverPath = new TreePath(serverNode.getPath());
			productTree.scrollPathToVisible(serverPath);
		}
	}

	/**
	 * Runs on the event thread just before a query. It finds the server row by comparing each
	 * top-level user object with the name.
	 */
	protected void informationUpdateInProgress(String server) {
		updateIndicator.setEnabled(true);
		updateIndicator.setToolTipText("Updating available products from server");
		updateIndicator.setIcon(new ImageIcon(System.getProperty("fxc.home", "../..")+"/fsl/data/config/buttons/"+"loading.gif"));
		stopButton.setEnabled(true);
		// Set because removing, inserting and scrolling rows can fire expansion events that would
		// otherwise queue this server again.
		treeBeingChanged = true;

		// Update just the children of the server being updated.
		// Locate the node of that server.
		DefaultMutableTreeNode serverNode = null, rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
		for (int r=0;r<treeModel.getChildCount(rootNode);r++) {
			DefaultMutableTreeNode childOfRoot = (DefaultMutableTreeNode) treeModel.getChild(rootNode,r);
			if (childOfRoot.getUserObject().equals(server)) {
				serverNode = childOfRoot;
				break;
			}
		}

		// Replace a lone message child with the loading node.
		DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) serverNode.getFirstChild();
		// Only a single String child, meaning a message row, is swapped for the loading text.
		// Layer rows from an earlier successful update have Layer user objects, so they stay
		// visible until the rebuild.
		if (serverNode.getChildCount() == 1 && childNode.getUserObject() instanceof String) {
			treeModel.removeNodeFromParent(childNode);
			childNode = new DefaultMutableTreeNode("Updating information...");
			treeModel.insertNodeInto(childNode,serverNode,0);
			TreePath childPath = new TreePath(childNode.getPath());
			productTree.scrollPathToVisible(childPath);
		}
		treeBeingChanged = false;
	}

	protected void informationUpdateComplete() {
		updateIndicator.setIcon(new ImageIcon(System.getProperty("fxc.home", "../..")+"/fsl/data/config/buttons/"+"loadingStatic.gif"));
		updateIndicator.setToolTipText(null);
		updateIndicator.setEnabled(false);
		stopButton.setEnabled(false);
	}

	/**
	 * Builds a GetMap request for the selected row. It does nothing beyond logging unless that row
	 * is a loadable layer.
	 */
	protected void loadCurrentProduct() {
		// Obtain the last selected path component.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) productTree.getLastSelectedPathComponent();
		if (node == null) {
			Logger.logBug("No selected item found to load.",new Exception());
			return;
		}
		
		// Extract the layer information.
		Object nodeInfo = node.getUserObject();
		if (!(nodeInfo instanceof WMSServerInfo.Layer)) {
			Logger.logBug("Selected item is not a product layer.",new Exception());
			return;
		}
		WMSServerInfo.Layer layer = (WMSServerInfo.Layer) nodeInfo;
		if (!layer.canBeLoaded()) {
			Logger.logBug("Selected item is not a loadable layer.",new Exception());
			return;
		}
		
		// Get the server for this layer.
		String server = (String) ((DefaultMutableTreeNode) node.getPath()[1]).getUserObject();
		
		WMSServerInfo.Layer.GeographicBoundingBox box = layer.getGeographicBoundingBox();
		// Each side of the image is 1000 or the server's maximum, whichever is smaller. For
		// example, a maximum width of 800 and no maximum height give 800 by 1000.
		int mapWidth = 1000, mapHeight = 1000;
		Integer serverMapWidth = info.getServerMaxWidth(server);
		Integer serverMapHeight = info.getServerMaxHeight(server);
		if (serverMapWidth != null)
			if (serverMapWidth < mapWidth)
				mapWidth = serverMapWidth;
		if (serverMapHeight != null)
			if (serverMapHeight < mapHeight)
				mapHeight = serverMapHeight;
		// Uses the layer's first style if it has any, its first CRS, and the bounding box in west,
		// south, east, north order, with the image format the server is configured for.
		String stringURL = info.getServerURL(server)
						   +"?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetMap"
						   +"&LAYERS="+layer.getName()
						   +(layer.getStyles() == null ? "" : "&STYLES="+((WMSServerInfo.Layer.Style) layer.getStyles().iterator().next()).name)
						   +"&CRS="+layer.getCRSes().iterator().next()
						   +"&BBOX="+box.westBoundLongitude+","+box.southBoundLatitude+","+box.eastBoundLongitude+","+box.northBoundLatitude
						   +"&WIDTH="+mapWidth+"&HEIGHT="+mapHeight
						   +"&FORMAT="+info.getServerImageType(server);
		
		Logger.logVerbose("Loading "+stringURL);
		
		// When the "specialScaleToggle" toggle is on, the product is tagged with the "DataScale"
		// purpose; otherwise the purpose is null.
		String purpose = (componentManager.getToggle("specialScaleToggle") ? "DataScale" : null);
		ProductModel productModel = new ProductModel("Scale","WMS Product","",displayManager.getScaleInfo().getCanonicalNumber(),purpose,new String[] {stringURL});

		// The product is handed to the main window only when the manager returns info for this
		// model; otherwise the problem is logged and nothing loads.
		ProductInfo productInfo = productInfoManager.getProductInfo(productModel);
		if (productInfo != null) {
			String projectionName = mainWindow.getProjectionName(productInfo.getProjection());
			Logger.logVerbose("Loading product "+productInfo.getDepictKey()+" of type "+projectionName+".");
			mainWindow.handleCommandEvent("loadLocalProduct",new InternalCommandUser.InfoAndVisibility(productInfo,true));
		} else
			Logger.logProblem("No product info found for "+productModel+".");
	}

	protected void handleCommand(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("Close"))
			this.dispose();
		else if (command.equals("Load"))
			loadCurrentProduct();
		else if (command.equals("Stop")) {
			try {
				// The interrupt acts on whatever the worker is doing: it wakes an idle wait, or
				// makes the worker skip a query it has not started. Disconnecting covers a query
				// that is blocked on the network.
				infoUpdateThread.interrupt();
				// Closing the connection unblocks socket I/O, which interrupt() does not.
				HttpURLConnection con = activeConnection;
				if (con != null)
					con.disconnect();
			} catch (Exception ex) {
				Logger.logBug("Error while trying to interrupt info updating thread.",ex);
			}
		}
	}

	protected void handleTreeSelectionChange() {
		DefaultMutableTreeNode lastLeaf = (DefaultMutableTreeNode) productTree.getLastSelectedPathComponent();
		// Load is enabled only when the selected row holds a Layer whose canBeLoaded() is true,
		// the same test that the double-click and loadCurrentProduct use.
		loadButton.setEnabled(lastLeaf != null && lastLeaf.getUserObject() instanceof WMSServerInfo.Layer && ((WMSServerInfo.Layer) lastLeaf.getUserObject()).canBeLoaded());
	}

	/**
	 * Runs on the worker thread and returns true only after the capabilities document has been
	 * parsed and stored in the catalogue. Any exception is caught and returns false, and the wait
	 * cursor is reset on both paths.
	 */
	protected boolean queryServerForCapabilities(String server) {
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						productTree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					} catch (Exception e) {
						Logger.logBug("Error while trying to set cursor.",e);
					}
				}
			});
			// Request the capabilities document using WMS 1.3.0.
			String stringURL = info.getServerURL(server).toString()
							   +"?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetCapabilities";
			URL url = new URL(stringURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Published before the blocking read, so Stop can disconnect it while getInputStream
			// or parse is waiting.
			activeConnection = con;
			con.setRequestProperty ("CONTENT-TYPE", "text/xml" );
			InputStream stream = con.getInputStream();
			// The document comes from a remote server, so external entities and DTDs are not resolved.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// setFeature throws for a feature the parser does not support. That exception lands in
			// the catch below, so the query counts as failed.
			factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(stream);
			stream.close();
			// Writes the parsed document into the shared catalogue from the worker thread. The
			// tree reads it later, when the posted updateServerInformation runs.
			info.updateServerInformation(server,document);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						productTree.setCursor(Cursor.getDefaultCursor());
					} catch (Exception e) {
						Logger.logBug("Error while trying to set cursor.",e);
					}
				}
			});
			return true;
		} catch (Exception e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						productTree.setCursor(Cursor.getDefaultCursor());
					} catch (Exception e) {
						Logger.logBug("Error while trying to set cursor.",e);
					}
				}
			});
			// A stop that arrives as an interrupt is logged as an event rather than a problem. The
			// interrupt flag is cleared so it does not carry over to later work.
			if (e instanceof InterruptedException || e instanceof InterruptedIOException) {
				Logger.logEvent("Information update stopped.");
				// Clear interrupt status.
				Thread.interrupted();
			} else
				Logger.logProblem("Could not update information for "+server+": "+e);
			return false;
		}
	}	

	/**
	 * Runs on the event thread after each query. It removes every row under the server, then adds
	 * one row for each child layer of the server's top layer that is kept, or a single message
	 * row.
	 */
	protected void updateServerInformation(String server,boolean infoAvailable) {
		treeBeingChanged = true;
		DefaultMutableTreeNode serverNode = null, rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
		for (int r=0;r<treeModel.getChildCount(rootNode);r++) {
			DefaultMutableTreeNode childOfRoot = (DefaultMutableTreeNode) treeModel.getChild(rootNode,r);
			if (childOfRoot.getUserObject().equals(server)) {
				serverNode = childOfRoot;
				break;
			}
		}
		// Rows are removed through the model so the tree receives removal events and repaints.
		while (serverNode.getChildCount() > 0)
			treeModel.removeNodeFromParent((DefaultMutableTreeNode) serverNode.getFirstChild());

		DefaultMutableTreeNode firstAddedRow = null;
		if (infoAvailable) {
			DefaultMutableTreeNode rowNode = null;
			WMSServerInfo.Layer serverLayer = info.getServerLayer(server);
			ArrayList<WMSServerInfo.Layer> aggregateLayers = serverLayer.getChildren();
			if (aggregateLayers != null) {
				// Only layers that produce a row take up an index, so positions stay contiguous.
				// For example, if A is kept, B is pruned and C is kept, A goes in at 0 and C at 1.
				int insertedNodes = 0;
				for (int l=0;l<aggregateLayers.size();l++) {
					rowNode = createNodesForLayer((WMSServerInfo.Layer) aggregateLayers.get(l));
					if (rowNode != null) {
						if (firstAddedRow == null)
							firstAddedRow = rowNode;
						treeModel.insertNodeInto(rowNode,serverNode,insertedNodes++);
					}
				}
			}
			// If the server answered but no layer anywhere in its tree can be loaded, a message
			// row is shown instead of an empty server.
			if (firstAddedRow == null) {
				firstAddedRow = new DefaultMutableTreeNode("No products available.");
				treeModel.insertNodeInto(firstAddedRow,serverNode,0);
			}
		} else {
			firstAddedRow = new DefaultMutableTreeNode("Cannot connect to server.");
			treeModel.insertNodeInto(firstAddedRow,serverNode,0);
		}
		// Make the first new row visible.
		TreePath firstAddedRowPath = new TreePath(firstAddedRow.getPath());
		productTree.scrollPathToVisible(firstAddedRowPath);
		treeBeingChanged = false;
		// Under the queue lock, successful updates are timestamped and any entries for this server
		// still waiting in the queue are dropped, for example one added by an expansion while the
		// query ran.
		synchronized (serversToBeQueried) {
			serverBeingUpdated = null;
			if (infoAvailable)
				serversLastUpdated.put(server,System.currentTimeMillis());
			while (serversToBeQueried.contains(server))
				serversToBeQueried.remove(server);
		}
	}

	/**
	 * Builds a layer's subtree bottom-up and keeps the children's order. A loadable layer with no
	 * kept children becomes a leaf. For example, a non-loadable group whose children are one
	 * loadable layer and one non-loadable childless layer becomes a group row with one child.
	 */
	protected DefaultMutableTreeNode createNodesForLayer(WMSServerInfo.Layer layer) {
		ArrayList<WMSServerInfo.Layer> aggregateLayers = layer.getChildren();
		ArrayList<DefaultMutableTreeNode> aggregateRows = new ArrayList<DefaultMutableTreeNode>();
		if (aggregateLayers != null)
			for (int l=0;l<aggregateLayers.size();l++) {
				DefaultMutableTreeNode childNode = createNodesForLayer((WMSServerInfo.Layer) aggregateLayers.get(l));
				if (childNode != null)
					aggregateRows.add(childNode);
			}
		// Layers that cannot be loaded and have no loadable descendants are left out.
		if (aggregateRows.size() == 0 && !layer.canBeLoaded())
			return null;
		DefaultMutableTreeNode rowNode = new DefaultMutableTreeNode(layer);
		for (int r=0;r<aggregateRows.size();r++)
			rowNode.add((MutableTreeNode) aggregateRows.get(r));
		return rowNode;
	}

}
