/*
 * Builds a LocationPanel whose producer only records who asked for a location and whose user
 * records each change of validity, then edits its text fields directly. It checks validity against
 * the latitude and height ranges, that the user hears only transitions, and that a disabled panel
 * counts as valid. It also checks that a pick fills the fields only when its cross-section flag is
 * set, through a converter whose only working method maps a point to a LatLong.
 */
package fsl.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fsl.util.CoordConverter;
import fsl.util.CoordXfm;
import fsl.util.LatLong;
import fsl.util.LocationConsumer;
import fsl.util.LocationProducer;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JTextField;
import org.junit.Test;

/**
 * LocationPanel as DispersionModelPanel builds it: the location is valid only
 * within its ranges, its user hears of each change of validity, and a location
 * picked on a plan view fills it in.
 */
public class LocationPanelTest {
	/**
	 * Collects the matching descendants depth-first, in component order; the test relies on that
	 * order to take lat, lon and height as the first three text fields.
	 */
	static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				all((Container)child, type, found);
			}
		}
		return found;
	}

	@Test
	public void locationIsValidWithinItsRangesAndIsFilledByAPick() {
		final List<String> heard = new ArrayList<String>();
		final List<LocationConsumer> asked = new ArrayList<LocationConsumer>();
		LocationProducer producer = new LocationProducer() {
			public void locationNeeded(LocationConsumer consumer) {
				asked.add(consumer);
			}
		};
		// "0.0" is the default height text, and 0.0 to 1000.0 the height range that the later
		// edits probe.
		LocationPanel panel = new LocationPanel(null, producer, null, "Lat/lon in degrees, height in meters AGL",
			"0.0", 0.0, 1000.0, false);
		panel.addUser(new ParameterUser() {
			public void parameterValidityChanged(ParameterComponent component, boolean valid) {
				heard.add("valid " + valid);
			}
			public void parameterComponentChanged() {
			}
		});
		List<JTextField> fields = all(panel, JTextField.class, new ArrayList<JTextField>());
		JTextField lat = fields.get(0), lon = fields.get(1), height = fields.get(2);

		// With latitude and longitude empty, the panel is invalid and getLatLong returns null,
		// while the height already reads its default 0.0.
		assertFalse(panel.hasValidParameters());
		assertNull(panel.getLatLong());
		lat.setText("40.5");
		lon.setText("-105.25");
		assertTrue(panel.hasValidParameters());
		assertEquals(new LatLong(40.5f, -105.25f), panel.getLatLong());
		assertEquals(0.0, panel.getHeightValue(), 0.0);
		height.setText("1000.5");
		assertFalse("height above its maximum", panel.hasValidParameters());
		height.setText("250");
		lat.setText("91");
		assertFalse("latitude beyond the pole", panel.hasValidParameters());
		lat.setText("x");
		assertFalse(panel.hasValidParameters());
		// Six edits give four transitions: valid once lon is filled, invalid at 1000.5, valid
		// again at 250, invalid at 91. Setting "x" while already invalid adds nothing.
		assertEquals("[valid true, valid false, valid true, valid false]", heard.toString());

		panel.enableOrDisable(false);
		assertTrue("a disabled panel holds no invalid parameters", panel.hasValidParameters());
		panel.enableOrDisable(true);

		// The panel's first button asks the producer for a location and hands it the consumer that
		// is called back below.
		all(panel, JButton.class, new ArrayList<JButton>()).get(0).doClick();
		assertEquals(1, asked.size());
		CoordConverter converter = new CoordConverter() {
			public CoordXfm getWorldCoordTransformer() {
				return null;
			}
			public Point convert(LatLong latLon) {
				return null;
			}
			public Point convert(LatLong latLon, boolean toNearestPixel) {
				return null;
			}
			public LatLong convert(Point point) {
				return new LatLong(point.y / 10f, -point.x / 10f);
			}
		};
		// The converter maps pixel (1052, 395) to lat 395 / 10 = 39.5 and lon -1052 / 10 = -105.2.
		// With the fourth argument false, the pick is ignored and lat still reads "x".
		asked.get(0).locationProvided(producer, 1052, 395, false, converter);
		assertEquals("not from a cross section", "x", lat.getText());
		asked.get(0).locationProvided(producer, 1052, 395, true, converter);
		assertEquals(new LatLong(39.5f, -105.2f), panel.getLatLong());
		// The pick sets only latitude and longitude; the height typed earlier stays.
		assertEquals(250.0, panel.getHeightValue(), 0.0);

		// clear empties the coordinates but puts back the default height text, not a blank.
		panel.clear();
		assertEquals("", lat.getText());
		assertEquals("0.0", height.getText());
	}
}
