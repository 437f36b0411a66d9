package fsl.depict.shapefile;

import fsl.depict.DepictableDisplayProperties;
import fsl.util.Logger;

import java.awt.Color;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * This class runs a structure meant to keep track of all the display properties (though not the
 * actual Shape objects; rather, the fill colors and stroke colors as well as some drawing properties)
 * for ShapefileLayers.
 */
public class ShapefileDisplayProperties extends DepictableDisplayProperties
{

	private static final int MAX_TEXT_PROPERTY_VALUES = -1;

	// a nested class for keeping track of properties of a certain name and type, as well as the 
	// arrays (with Java indexing - i.e., starting at 0) of unique values that exist in the database 
	// under that name, the color, and whether the corresponding shape for that value should be 
	// shown
	public static abstract class Property implements Serializable, Cloneable
	{

		protected String name;  // the name of the property

		public Property(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public Object clone()
		{
			try  {  return super.clone();  }
			catch (Exception e) {  Logger.logBug("SHOULDN'T HAPPEN.", e);  }
			return null;
		}

		// sub-classes must override these
		public abstract boolean hasSameNameAndTypeAs(Property p);
		public abstract boolean isBasicallySameAs(Property p);
		// used to get the displayable text for each value or range of the property
		public abstract ArrayList<String> getDisplayablePropertyValues();
		public abstract ArrayList<Boolean> getVisibilities();
		public abstract ArrayList<Color> getColors();
		// used to get or set the properties at a particular index
		public abstract Boolean isVisible(int index);
		public abstract void setVisibility(int index, Boolean visible);
		public abstract Color getColor(int index);
		public abstract void setColor(int index, Color color);
		// incorporates relevant mappings from an already-loaded corresponding set of properties
		// note that this property is the one that GETS incorporated, NOT the other way around
		public abstract void incorporateRelevantMappings(Property p);

	}

	// a sub-class of Property that is used for properties with a String type
	public static class TextProperty extends Property
	{

		// the array of unique values under this name, the array of corresponding visibility flags (parallel 
		// to "values" above), and a set of colors (maintained for each unique value) for the properties
		protected String[] values = null;
		protected Boolean[] visibilityFlags = null;
		protected Color[] colors = null;

		/**
		 * The values array is kept, not copied, and every value starts visible with the same
		 * color.
		 */
		public TextProperty(String name, String[] values, Color color)
		{
			super(name);
			this.values = values;
			visibilityFlags = new Boolean[values.length];
			colors = new Color[values.length];
			for (int i=0; i<values.length; i++)
			{
				visibilityFlags[i] = true;
				colors[i] = color;
			}
		}

		public TextProperty(String name, String[] values, Boolean[] visibilityFlags, Color[] colors)
		{
			super(name);
			this.values = values;
			this.visibilityFlags = visibilityFlags;
			this.colors = colors;
		}

		public Object clone()
		{
			TextProperty tp = null;
			try  {  tp = (TextProperty)(super.clone());  }
			catch (Exception e) {  Logger.logBug("SHOULDN'T HAPPEN.", e);  }
			// The arrays are copied so the clone's flags and colors can change independently; the
			// String and Color elements are shared.
			tp.values = values.clone();
			tp.visibilityFlags = visibilityFlags.clone();
			tp.colors = colors.clone();
			return tp;
		}

		public int getSize()
		{
			return values.length;
		}

		public String getText(int index)
		{
			return values[index];
		}

		public Boolean isVisible(int index)
		{
			return visibilityFlags[index];
		}

		/**
		 * Returns null when no value equals text.
		 */
		public Boolean getVisibilityForText(String text)
		{
			for (int i=0; i<values.length; i++)
				if (values[i].equals(text))
					return visibilityFlags[i];
			return null;
		}

		public Color getColor(int index)
		{
			return colors[index];
		}

		public Color getColorForText(String text)
		{
			for (int i=0; i<values.length; i++)
				if (values[i].equals(text))
					return colors[i];
			return null;
		}

		public boolean hasSameNameAndTypeAs(Property p)
		{
			return (name.equals(p.name) && p instanceof TextProperty);
		}

		/**
		 * Order is ignored: both must have the same count, and every value of this property must
		 * appear among the other's.
		 */
		public boolean isBasicallySameAs(Property p)
		{
			if (!name.equals(p.name) || !(p instanceof TextProperty))  return false;
			TextProperty fp = (TextProperty)p;
			if (values.length != fp.values.length)  return false;
			for (int i=0; i<values.length; i++)
			{
				boolean sameWasFound = false;
				for (int j=0; j<fp.values.length; j++)
				{
					if (values[i].equals(fp.values[j]))
					{
						sameWasFound = true;
						break;
					}
				}
				if (!sameWasFound)  return false;
			}
			return true;
		}

		public ArrayList<String> getDisplayablePropertyValues()
		{
			ArrayList<String> strings = new ArrayList<String>();
			for (int i=0; i<values.length; i++)
				strings.add(values[i]);
			return strings;
		}

		public ArrayList<Boolean> getVisibilities()
		{
			ArrayList<Boolean> vis = new ArrayList<Boolean>();
			for (int i=0; i<visibilityFlags.length; i++)
				vis.add(visibilityFlags[i]);
			return vis;
		}

		public ArrayList<Color> getColors()
		{
			ArrayList<Color> cols = new ArrayList<Color>();
			for (int i=0; i<colors.length; i++)
				cols.add(colors[i]);
			return cols;
		}

		/**
		 * Values that only the other property has are ignored, and values missing from the other
		 * keep their current settings. The cast assumes hasSameNameAndTypeAs was checked first.
		 */
		public void incorporateRelevantMappings(Property p)
		{
			TextProperty other = (TextProperty)p;
			for (int i=0; i<other.values.length; i++)
			{
				setVisibilityForText(other.values[i], other.visibilityFlags[i]);
				setColorForText(other.values[i], other.colors[i]);
			}
		}

		public void setVisibility(int index, Boolean b)
		{
			visibilityFlags[index] = b;
		}

		public void setColor(int index, Color color)
		{
			colors[index] = color;
		}

		public boolean setVisibilityForText(String text, Boolean b)
		{
			for (int i=0; i<values.length; i++)
			{
				if (values[i].equals(text))
				{
					visibilityFlags[i] = b;
					return true;
				}
			}
			return false;
		}

		public boolean setColorForText(String text, Color color)
		{
			for (int i=0; i<values.length; i++)
			{
				if (values[i].equals(text))
				{
					colors[i] = color;
					return true;
				}
			}
			return false;
		}

	}

	// a sub-class of Property that is used for properties with an Integer type
	public static class IntegerProperty extends Property
	{

		// the minimum and maximum integer values
		protected int minimum, maximum;
		// a list of range boundary values
		protected ArrayList<Integer> values = null;
		// the array of corresponding visibility flags and colors corresponding to the range boundary values above
		protected ArrayList<Boolean> visibilityFlags = null;
		protected ArrayList<Color> colors = null;

		/**
		 * boundaries must be ascending and non-empty. n boundaries make n-1 ranges, all visible
		 * and in the given color, and a single boundary gives no ranges.
		 */
		public IntegerProperty(String name, int[] boundaries, Color color)
		{
			super(name);
			values = new ArrayList<Integer>();
			visibilityFlags = new ArrayList<Boolean>();
			colors = new ArrayList<Color>();
			minimum = boundaries[0];
			maximum = boundaries[boundaries.length-1];
			for (int i=0; i<boundaries.length; i++)
			{
				values.add(boundaries[i]);
				if (i < boundaries.length-1)
				{
					visibilityFlags.add(true);
					colors.add(color);
				}
			}
		}

		public IntegerProperty(String name, int[] boundaries, Boolean[] flags, Color[] colors)
		{
			super(name);
			this.values = new ArrayList<Integer>();
			this.visibilityFlags = new ArrayList<Boolean>();
			this.colors = new ArrayList<Color>();
			minimum = boundaries[0];
			maximum = boundaries[boundaries.length-1];
			for (int i=0; i<boundaries.length; i++)
			{
				values.add(boundaries[i]);
				// colors here is the parameter array, which hides the field. flags and colors are
				// expected to hold one entry per range; boundaries beyond their length add a
				// boundary only.
				if (i < colors.length)
				{
					visibilityFlags.add(flags[i]);
					this.colors.add(colors[i]);
				}
			}
		}

		public Object clone()
		{
			IntegerProperty ip = null;
			try  {  ip = (IntegerProperty)(super.clone());  }
			catch (Exception e) {  Logger.logBug("SHOULDN'T HAPPEN.", e);  }
			ip.values = (ArrayList<Integer>)(values.clone());
			ip.visibilityFlags = (ArrayList<Boolean>)(visibilityFlags.clone());
			ip.colors = (ArrayList<Color>)(colors.clone());
			return ip;
		}

		/**
		 * Number of ranges, one less than the number of boundaries.
		 */
		public int getSize()
		{
			return colors.size();
		}

		public int getMinimum()
		{
			return minimum;
		}

		public int getMaximum()
		{
			return maximum;
		}

		public int getRangeBoundary(int index)  // the range boundary value stored at the given index
		{
			return values.get(index);
		}

		public Boolean isVisible(int index)
		{
			return visibilityFlags.get(index);
		}

		/**
		 * Range i covers values[i] <= x < values[i+1]. A value below the minimum falls into the
		 * first range. A value at or above the maximum falls into the last one, so the last range
		 * is closed at its top.
		 */
		public Boolean getVisibilityForValue(int value)
		{
			for (int i=0; i<visibilityFlags.size(); i++)
				if (value < values.get(i+1))
					return visibilityFlags.get(i);
			return visibilityFlags.get(visibilityFlags.size()-1);
		}

		public Color getColor(int index)
		{
			return colors.get(index);
		}

		public Color getColorForValue(int value)
		{
			for (int i=0; i<colors.size(); i++)
				if (value < values.get(i+1))
					return colors.get(i);
			return colors.get(colors.size()-1);
		}

		public boolean hasSameNameAndTypeAs(Property p)
		{
			return (name.equals(p.name) && p instanceof IntegerProperty);
		}

		/**
		 * Only the name, type and outer limits are compared, so two properties with different
		 * inner boundaries still count as the same.
		 */
		public boolean isBasicallySameAs(Property p)
		{
			if (!name.equals(p.name) || !(p instanceof IntegerProperty))  return false;
			IntegerProperty fp = (IntegerProperty)p;
			if (minimum != fp.minimum || maximum != fp.maximum)  return false;
			return true;
		}

		/**
		 * Each label shows the inclusive integer span of one range; the upper boundary is
		 * exclusive except for the last range. Boundaries [0,1,5,10] give "0", "1 - 4" and "5 -
		 * 10".
		 */
		public ArrayList<String> getDisplayablePropertyValues()
		{
			ArrayList<String> displayableValues = new ArrayList<String>();
			for (int i=0; i<values.size()-1; i++)
			{
				int lower = values.get(i);
				int upper = values.get(i+1);
				if ((upper-lower) == 1)  displayableValues.add(Integer.toString(lower));
				else  displayableValues.add(lower + " - " + (upper - (i==values.size()-2 ? 0 : 1)));
			}
			return displayableValues;
		}

		public ArrayList<Boolean> getVisibilities()
		{
			// Returns a copy of the list, so changing it does not change this property.
			return (ArrayList<Boolean>)(visibilityFlags.clone());
		}

		public ArrayList<Color> getColors()
		{
			return (ArrayList<Color>)(colors.clone());
		}

		/**
		 * Each range of the other property is replayed through createNewRange in ascending order.
		 * Parts outside this property's minimum and maximum are clipped or dropped, and later
		 * ranges overwrite earlier ones where they overlap.
		 */
		public void incorporateRelevantMappings(Property p)
		{
			IntegerProperty other = (IntegerProperty)p;
			for (int i=0; i<other.values.size()-1; i++)
			{
				createNewRange(other.values.get(i), other.values.get(i+1), other.visibilityFlags.get(i), other.colors.get(i));
			}
		}

		public void setVisibility(int index, Boolean b)
		{
			visibilityFlags.set(index, b);
		}

		public void setColor(int index, Color color)
		{
			colors.set(index, color);
		}

		/**
		 * Only a value equal to the start boundary of a range is matched. A value inside a range,
		 * or equal to the maximum, returns false.
		 */
		public boolean setVisibilityForValue(int value, Boolean b)
		{
			if (value < minimum || value > maximum)  return false;
			for (int i=0; i<visibilityFlags.size(); i++)
			{
				if (values.get(i) == value)
				{
					visibilityFlags.set(i, b);
					return true;
				}
			}
			return false;
		}

		public boolean setColorForValue(int value, Color color)
		{
			if (value < minimum || value > maximum)  return false;
			for (int i=0; i<colors.size(); i++)
			{
				if (values.get(i) == value)
				{
					colors.set(i, color);
					return true;
				}
			}
			return false;
		}

		/**
		 * Paints [start, end) over the existing ranges. Boundaries stay ascending, and values
		 * keeps one more entry than visibilityFlags and colors. The first and last boundaries
		 * (minimum and maximum) are never removed. Returns false and changes nothing when the
		 * clamped span is empty or lies wholly outside minimum..maximum.
		 */
		public boolean createNewRange(int start, int end, Boolean visible, Color color)
		{
			// adjust the ranges as necessary based on the given start and end values
			if (start > maximum || end < minimum)  return false;
			// Clamping keeps start at or above the first boundary, so the first loop never matches
			// "start < values.get(0)" and j-1 stays a valid index.
			if (start < minimum)  start = minimum;
			if (end > maximum)  end = maximum;
			if (start >= end)  return false;

			// find the proper spot to start the ranges and insert the new range
			Boolean lastVisible = null;
			Color lastColor = null;
			// Because start < end <= maximum, this loop always breaks before the last boundary.
			// lastVisible and lastColor then hold the settings of the range that used to cover
			// start.
			int j = 0;
			for (; j<values.size(); j++)
			{
				if (start < values.get(j))
				{
					lastVisible = visibilityFlags.get(j-1);
					lastColor = colors.get(j-1);
					values.add(j, start);
					visibilityFlags.add(j, visible);
					colors.add(j, color);
					break;
				}
				if (start == values.get(j))
				{
					// set returns the previous element, so the overwritten settings are still
					// available for the piece after end.
					lastVisible = visibilityFlags.set(j, visible);
					lastColor = colors.set(j, color);
					break;
				}
			}

			// adjust min/max ranges as appropriate - we just merge every range currently in our way with the newline created by this new range
			int k = j+1;
			// Every boundary strictly below end lies inside the new range, so it is removed
			// together with the range it starts. The flag and color of the last removed range are
			// kept for the leftover piece past end. Example with boundaries [0,10,20,30] and
			// createNewRange(5,25,v,c): after the insertion values are [0,5,10,20,30]. Removing 10
			// and 20 leaves [0,5,30], with the old 20-30 settings remembered. Then 25 is inserted,
			// giving [0,5,25,30]: ranges 0-5 old, 5-25 new, and 25-30 with the settings 20-30 had.
			while (k < values.size())
			{
				if (end > values.get(k))
				{
					values.remove(k);
					lastVisible = visibilityFlags.remove(k);
					lastColor = colors.remove(k);
				}
				else
				{
					// When end already equals a boundary no split is needed. Otherwise end becomes
					// a new boundary whose range keeps the settings of the range it was cut from.
					// The loop stops here at the latest on the maximum boundary, since end never
					// exceeds it.
					if (end != values.get(k))
					{
						values.add(k, end);
						visibilityFlags.add(k, lastVisible);
						colors.add(k, lastColor);
					}
					break;
				}
			}
			return true;
		}

	}

	// a sub-class of Property that is used for properties with an Float type
	public static class FloatingProperty extends Property
	{
		protected static final DecimalFormat FORMATTER = new DecimalFormat("0.#######E0");

		// the minimum and maximum float values
		protected double minimum, maximum;
		// a list of range boundary values
		protected ArrayList<Double> values = null;
		// the array of corresponding visibility flags and colors corresponding to the range boundary values above
		protected ArrayList<Boolean> visibilityFlags = null;
		protected ArrayList<Color> colors = null;

		public FloatingProperty(String name, double[] boundaries, Color color)
		{
			super(name);
			values = new ArrayList<Double>();
			visibilityFlags = new ArrayList<Boolean>();
			colors = new ArrayList<Color>();
			minimum = boundaries[0];
			maximum = boundaries[boundaries.length-1];
			for (int i=0; i<boundaries.length; i++)
			{
				values.add(boundaries[i]);
				if (i < boundaries.length-1)
				{
					visibilityFlags.add(true);
					colors.add(color);
				}
			}
		}

		public FloatingProperty(String name, double[] boundaries, Boolean[] flags, Color[] colors)
		{
			super(name);
			this.values = new ArrayList<Double>();
			this.visibilityFlags = new ArrayList<Boolean>();
			this.colors = new ArrayList<Color>();
			minimum = boundaries[0];
			maximum = boundaries[boundaries.length-1];
			for (int i=0; i<boundaries.length; i++)
			{
				values.add(boundaries[i]);
				// As in IntegerProperty, colors is the parameter array here and this.colors is the
				// field.
				if (i < colors.length)
				{
					visibilityFlags.add(flags[i]);
					this.colors.add(colors[i]);
				}
			}
		}

		public Object clone()
		{
			FloatingProperty fp = null;
			try  {  fp = (FloatingProperty)(super.clone());  }
			catch (Exception e) {  Logger.logBug("SHOULDN'T HAPPEN.", e);  }
			fp.values = (ArrayList<Double>)(values.clone());
			fp.visibilityFlags = (ArrayList<Boolean>)(visibilityFlags.clone());
			fp.colors = (ArrayList<Color>)(colors.clone());
			return fp;
		}

		public int getSize()
		{
			return colors.size();
		}

		public double getMinimum()
		{
			return minimum;
		}

		public double getMaximum()
		{
			return maximum;
		}

		public double getRangeBoundary(int index)  // the range boundary value stored at the given index
		{
			return values.get(index);
		}

		public Boolean isVisible(int index)
		{
			return visibilityFlags.get(index);
		}

		public Boolean getVisibilityForValue(double value)
		{
			for (int i=0; i<visibilityFlags.size(); i++)
				if (value < values.get(i+1))
					return visibilityFlags.get(i);
			return visibilityFlags.get(visibilityFlags.size()-1);
		}

		public Color getColor(int index)
		{
			return colors.get(index);
		}

		public Color getColorForValue(double value)
		{
			for (int i=0; i<colors.size(); i++)
				if (value < values.get(i+1))
					return colors.get(i);
			return colors.get(colors.size()-1);
		}

		public boolean hasSameNameAndTypeAs(Property p)
		{
			return (name.equals(p.name) && p instanceof FloatingProperty);
		}

		public boolean isBasicallySameAs(Property p)
		{
			if (!name.equals(p.name) || !(p instanceof FloatingProperty))  return false;
			FloatingProperty fp = (FloatingProperty)p;
			if (minimum != fp.minimum || maximum != fp.maximum)  return false;
			return true;
		}

		public ArrayList<String> getDisplayablePropertyValues()
		{
			ArrayList<String> displayableValues = new ArrayList<String>();
			for (int i=0; i<values.size()-1; i++)
			{
				// With several ranges the first and last are shown open-ended and the middle ones
				// half-open; a single range is shown closed on both sides. Boundaries [0,1.5,3]
				// give "x < 1.5E0" and "x ≥ 1.5E0". Boundaries [0,3] give "0E0 ≤ x ≤ 3E0".
				if (i == 0 && values.size()-1 > 1)
					displayableValues.add("x < " + FORMATTER.format(values.get(i+1)));
				else if (i == values.size()-2 && values.size()-1 > 1)
					displayableValues.add("x \u2265 " + FORMATTER.format(values.get(i))); // ">="
				else
					displayableValues.add(FORMATTER.format(values.get(i)) + " \u2264 x " + (i == values.size()-2 ? "\u2264 " : "< ") + FORMATTER.format(values.get(i+1)));
			}
			return displayableValues;
		}

		public ArrayList<Boolean> getVisibilities()
		{
			return (ArrayList<Boolean>)(visibilityFlags.clone());
		}

		public ArrayList<Color> getColors()
		{
			return (ArrayList<Color>)(colors.clone());
		}

		public void incorporateRelevantMappings(Property p)
		{
			FloatingProperty other = (FloatingProperty)p;
			for (int i=0; i<other.values.size()-1; i++)
			{
				createNewRange(other.values.get(i), other.values.get(i+1), other.visibilityFlags.get(i), other.colors.get(i));
			}
		}

		public void setVisibility(int index, Boolean b)
		{
			visibilityFlags.set(index, b);
		}

		public void setColor(int index, Color color)
		{
			colors.set(index, color);
		}

		public boolean setVisibilityForValue(double value, Boolean b)
		{
			if (value < minimum || value > maximum)  return false;
			for (int i=0; i<visibilityFlags.size(); i++)
			{
				if (values.get(i) == value)
				{
					visibilityFlags.set(i, b);
					return true;
				}
			}
			return false;
		}

		public boolean setColorForValue(double value, Color color)
		{
			if (value < minimum || value > maximum)  return false;
			for (int i=0; i<colors.size(); i++)
			{
				if (values.get(i) == value)
				{
					colors.set(i, color);
					return true;
				}
			}
			return false;
		}

		/**
		 * Same algorithm as IntegerProperty.createNewRange. Start and end match existing
		 * boundaries only on exact double equality.
		 */
		public boolean createNewRange(double start, double end, Boolean visible, Color color)
		{
			// adjust the ranges as necessary based on the given start and end values
			if (start > maximum || end < minimum)  return false;
			if (start < minimum)  start = minimum;
			if (end > maximum)  end = maximum;
			if (start >= end)  return false;

			// find the proper spot to start the ranges and insert the new range
			Boolean lastVisible = null;
			Color lastColor = null;
			int j = 0;
			for (; j<values.size(); j++)
			{
				if (start < values.get(j))
				{
					lastVisible = visibilityFlags.get(j-1);
					lastColor = colors.get(j-1);
					values.add(j, start);
					visibilityFlags.add(j, visible);
					colors.add(j, color);
					break;
				}
				if (start == values.get(j))
				{
					lastVisible = visibilityFlags.set(j, visible);
					lastColor = colors.set(j, color);
					break;
				}
			}

			// adjust min/max ranges as appropriate - we just merge every range currently in our way with the newline created by this new range
			int k = j+1;
			while (k < values.size())
			{
				if (end > values.get(k))
				{
					values.remove(k);
					lastVisible = visibilityFlags.remove(k);
					lastColor = colors.remove(k);
				}
				else
				{
					if (end != values.get(k))
					{
						values.add(k, end);
						visibilityFlags.add(k, lastVisible);
						colors.add(k, lastColor);
					}
					break;
				}
			}
			return true;
		}

	}

	public static int getMaximumNumberTextValues()
	{
		return MAX_TEXT_PROPERTY_VALUES;
	}

	public ShapefileDisplayProperties()
	{
		super();
	}

	public ShapefileDisplayProperties(long creationTime, ArrayList<Property> propertyMappings)
	{
		super();
		this.creationTime = creationTime;
		this.propertyMappings = propertyMappings;
	}

	public Object clone()
	{
		ShapefileDisplayProperties psdp = null;
		try  {  psdp = (ShapefileDisplayProperties)(super.clone());  }
		catch (Exception e) {  Logger.logBug("SHOULDN'T HAPPEN.", e);  }
		// Each Property is cloned so edits to the copy leave this object's mappings untouched. A
		// null list stays null in the copy.
		if (propertyMappings != null)
		{
			psdp.propertyMappings = new ArrayList<Property>();
			for (int i=0; i<propertyMappings.size(); i++)
				psdp.propertyMappings.add((Property)(propertyMappings.get(i).clone()));
		}
		return psdp;
	}

	//***********************************************************************************************
	//** ADVANCED DATA-VALIDATION METHODS
	//***********************************************************************************************
	public boolean isPopulated()
	{
		// creationTime starts at -1, so this is false until a value of 0 or more is set through
		// one of the methods here.
		return (creationTime > -1L);
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public int getNumberOfPropertyMappings()
	{
		// -1 distinguishes a list that was never set from an empty one.
		if (propertyMappings == null)  return -1;
		return propertyMappings.size();
	}

	public Property getPropertyMapping(int i)
	{
		if (propertyMappings == null)  return null;
		return propertyMappings.get(i);
	}

	public ArrayList<Property> getPropertyMappings()
	{
		return propertyMappings;
	}

	public int getCurrentPropertyMappingsIndex()
	{
		return currentPropertyMappingIndex;
	}

	//***********************************************************************************************
	//** ADVANCED SETTER METHODS
	//***********************************************************************************************
	// this sets ALL the values at the same time
	public void populatePropertyMappings(long creationTime, ArrayList<Property> propertyMappings, int currentPropertyMappingIndex)
	{
		this.creationTime = creationTime;
		this.propertyMappings = propertyMappings;
		this.currentPropertyMappingIndex = currentPropertyMappingIndex;
	}

	public void copyRelevantParameters(ShapefileDisplayProperties psdp)
	{
		creationTime = psdp.getCreationTime();
		// The list is shared, not copied, so later edits through either object affect both.
		propertyMappings = psdp.getPropertyMappings();
		currentPropertyMappingIndex = psdp.getCurrentPropertyMappingsIndex();
		showingLabels = psdp.isShowingLabels();
		fontName = psdp.getFontName();
		fontSize = psdp.getFontSize();
		fontColor = psdp.getFontColor();
		fontBold = psdp.isFontBold();
		fontItalic = psdp.isFontItalic();
	}

	// checks if the two sets of properties have the exact same names, value keys, and values where applicable, so that 
	// the colors and visibilities from one set can populate the other
	public boolean isBasicallySameAs(ShapefileDisplayProperties psdp)
	{
		// first, just check that the number of properties is the same
		if (propertyMappings.size() != psdp.propertyMappings.size())
			return false;

		// see that each property in this one also exists in the given one
		for (int i=0; i<propertyMappings.size(); i++)
		{
			// Each property must find a match in the given set by isBasicallySameAs, so together
			// with the equal count the sets are compared regardless of order. Both lists must be
			// non-null.
			Property p = propertyMappings.get(i);
			boolean sameWasFound = false;
			for (int j=0; j<psdp.propertyMappings.size(); j++)
			{
				if (p.isBasicallySameAs(psdp.propertyMappings.get(j)))
				{
					sameWasFound = true;
					break;
				}
			}
			if (!sameWasFound)  return false;
		}
		return true;
	}

	// incorporate only those mappings that are relevant - that is, those present in provided set of display 
	// parameters - while keeping the rest
	public void incorporateRelevantMappings(ShapefileDisplayProperties psdp)
	{
		// assign mappings as appropriate
		for (int i=0; i<propertyMappings.size(); i++)
		{
			// Every property of the given set with the same name and type is merged into this one,
			// and properties without a match keep their settings. Both mapping lists must be
			// non-null.
			Property p = propertyMappings.get(i);
			for (int j=0; j<psdp.propertyMappings.size(); j++)
			{
				if (p.hasSameNameAndTypeAs(psdp.propertyMappings.get(j)))
				{
					p.incorporateRelevantMappings(psdp.propertyMappings.get(j));
					// The current selection follows the matching property to its index here. If
					// the given current property has no match, this index stays as it was.
					if (j == psdp.currentPropertyMappingIndex)
						currentPropertyMappingIndex = i;
				}
			}
		}

		// take the creation time of the given properties
		creationTime = psdp.creationTime;
	}

	public void setCurrentPropertyMapping(int i)
	{
		currentPropertyMappingIndex = i;
	}


	//***********************************************************************************************
	//** OPTIONAL LABELING SETTINGS
	//***********************************************************************************************
	protected long creationTime = -1L;
	// the property mappings
	protected ArrayList<Property> propertyMappings = null;
	// the current property index
	protected int currentPropertyMappingIndex = -1;
	// the labeling settings
	protected boolean showingLabels = true;
	protected String fontName = "SansSerif";
	protected int fontSize = 12;
	protected Color fontColor = Color.white;
	protected boolean fontBold = true;
	protected boolean fontItalic = false;
	// getters/setters
	public boolean isShowingLabels()
	{
		return showingLabels;
	}
	public void setShowingLabels(boolean b)
	{
		showingLabels = b;
	}
	public String getFontName()
	{
		return fontName;
	}
	public void setFontName(String s)
	{
		fontName = s;
	}
	public int getFontSize()
	{
		return fontSize;
	}
	public void setFontSize(int i)
	{
		fontSize = i;
	}
	public Color getFontColor()
	{
		return fontColor;
	}
	public void setFontColor(Color c)
	{
		fontColor = c;
	}
	public boolean isFontBold()
	{
		return fontBold;
	}
	public void setFontBold(boolean b)
	{
		fontBold = b;
	}
	public boolean isFontItalic()
	{
		return fontItalic;
	}
	public void setFontItalic(boolean b)
	{
		fontItalic = b;
	}


}
