/*
 * Writes a server list and a two-colour world image under a home from JavaProcess.makeHome, then
 * starts wms.MapServer on that image in its own process. The steps follow the way WMSBrowser
 * works: read the list, fetch capabilities, update the server information, pick a layer, then ask
 * for a map. The returned images are checked pixel by pixel against the known halves. The @After
 * method ends the server process whether the test passes or fails.
 */
package fsl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * WMSServerInfo reads the servers of WMSServers.txt, takes in a server's
 * GetCapabilities answer as WMSBrowser fetches it (here from the WMS
 * stand-in, serving a local image), and the GetMap request WMSBrowser builds
 * from it brings the image back; a capabilities document without the CRS
 * of its top layer is refused.
 */
public class WMSServerInfoTest {
	/**
	 * A fixed local port, shared by the server list, the server process and every request.
	 */
	private static final int PORT = 16110;
	private JavaProcess wms;

	@After
	public void end() {
		if (wms != null) {
			wms.end();
		}
	}

	/** Fetched and parsed as WMSBrowser.queryServerForCapabilities does. */
	private static Document capabilities(URL server) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(server
			+ "?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetCapabilities").openConnection();
		con.setRequestProperty("CONTENT-TYPE", "text/xml");
		return parse(con.getInputStream());
	}

	private static Document parse(InputStream stream) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Entity references stay unexpanded, which applies to both the fetched capabilities and
		// the built-in document.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(stream);
		stream.close();
		return document;
	}

	@Test(timeout = 60000)
	public void capabilitiesAndMapFromTheLocalServer() throws Exception {
		File home = JavaProcess.makeHome();
		FileWriter out = new FileWriter(new File(home, "fsl/data/config/WMSServers.txt"));
		// The test expects the # line and the line without a usable URL to be dropped, leaving
		// Local as the only server.
		out.write("# name URL\nLocal http://127.0.0.1:" + PORT + "/wms\nBroken no-url\n");
		out.close();
		// the earth: west half red, east half blue
		BufferedImage earth = new BufferedImage(360, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = earth.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 180, 180);
		g.setColor(Color.BLUE);
		g.fillRect(180, 0, 180, 180);
		g.dispose();
		File image = new File(home, "halves.png");
		ImageIO.write(earth, "png", image);
		wms = new JavaProcess(home, "wms.MapServer", new String[0], String.valueOf(PORT), image.getPath());
		// Waits up to 20 seconds for the server to accept connections before any request is sent.
		JavaProcess.waitForPort(PORT, 20000);

		// getWMSServerInfo finds WMSServers.txt through fxc.home, so the property points at the
		// test home only for that call and is then put back or cleared.
		String oldHome = System.getProperty("fxc.home");
		System.setProperty("fxc.home", home.getPath());
		WMSServerInfo info = WMSServerInfo.getWMSServerInfo();
		if (oldHome == null) {
			System.clearProperty("fxc.home");
		} else {
			System.setProperty("fxc.home", oldHome);
		}
		assertEquals(1, info.getServerCount());
		assertEquals("Local", info.getServer(0));
		assertTrue(info.updateServerInformation("Local", capabilities(info.getServerURL("Local"))));
		assertEquals("image/png", info.getServerImageType("Local"));
		WMSServerInfo.Layer top = info.getServerLayer("Local");
		// The test expects the top layer not to be loadable and its single child, halves, to be
		// loadable.
		assertFalse(top.canBeLoaded());
		assertEquals(1, top.getChildren().size());
		WMSServerInfo.Layer layer = top.getChildren().get(0);
		assertTrue(layer.canBeLoaded());
		assertEquals("halves", layer.getName());

		// the request of WMSBrowser.loadCurrentProduct
		WMSServerInfo.Layer.GeographicBoundingBox box = layer.getGeographicBoundingBox();
		assertNotNull("the box is inherited from the top layer", box);
		// The width and height start at 1000 and shrink only when the server gives a smaller
		// maximum. For example, a maximum width of 800 gives WIDTH=800, and no maximum keeps 1000,
		// which the size checks below require.
		int mapWidth = 1000, mapHeight = 1000;
		Integer serverMapWidth = info.getServerMaxWidth("Local");
		Integer serverMapHeight = info.getServerMaxHeight("Local");
		if (serverMapWidth != null && serverMapWidth < mapWidth)
			mapWidth = serverMapWidth;
		if (serverMapHeight != null && serverMapHeight < mapHeight)
			mapHeight = serverMapHeight;
		// Sends the layer's first style, if there is one, and its first CRS, with BBOX ordered
		// west, south, east, north from the inherited box.
		String stringURL = info.getServerURL("Local")
			+ "?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetMap"
			+ "&LAYERS=" + layer.getName()
			+ (layer.getStyles() == null ? "" : "&STYLES=" + layer.getStyles().iterator().next().name)
			+ "&CRS=" + layer.getCRSes().iterator().next()
			+ "&BBOX=" + box.westBoundLongitude + "," + box.southBoundLatitude + "," + box.eastBoundLongitude + "," + box.northBoundLatitude
			+ "&WIDTH=" + mapWidth + "&HEIGHT=" + mapHeight
			+ "&FORMAT=" + info.getServerImageType("Local");
		BufferedImage map = ImageIO.read(new URL(stringURL));
		assertNotNull(stringURL, map);
		assertEquals(1000, map.getWidth());
		assertEquals(1000, map.getHeight());
		// The west side of the map must come back red and the east side blue, as the halves image
		// was drawn.
		assertEquals(Color.RED.getRGB(), map.getRGB(100, 500));
		assertEquals(Color.BLUE.getRGB(), map.getRGB(900, 500));

		// a part of the box: all of it east of the meridian
		BufferedImage east = ImageIO.read(new URL(info.getServerURL("Local")
			+ "?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetMap&LAYERS=halves&CRS=CRS:84"
			+ "&BBOX=10,-20,50,20&WIDTH=40&HEIGHT=40&FORMAT=image/png"));
		// Longitudes 10 to 50 all lie east of 0, so even the leftmost column, x 0, must be blue.
		assertEquals(Color.BLUE.getRGB(), east.getRGB(0, 20));

		// no CRS on the top layer: refused
		String noCRS = "<WMS_Capabilities version=\"1.3.0\"><Capability><Request><GetMap>"
			+ "<Format>image/png</Format></GetMap></Request><Layer><Title>t</Title>"
			+ "<Layer><Name>n</Name><Title>n</Title></Layer></Layer></Capability></WMS_Capabilities>";
		// This document has a GetMap format and a named child layer but no CRS anywhere, and
		// updateServerInformation must answer false.
		assertFalse(info.updateServerInformation("Local", parse(new ByteArrayInputStream(noCRS.getBytes("UTF-8")))));
	}
}
