package fsl.tools.glyph;

import java.util.EnumSet;

/**
 * A glyph with an interior that may be filled, and a border around it. The
 * nested types name the fill patterns, fill opacities and border styles; their
 * identifiers are the values of the "fillStyle", "fillOpacity" and
 * "borderStyle" choice actions.
 */
public interface Fillable
{
	/**
	 * The patterns an interior may be filled with.
	 */
	public enum FillType
	{
		SOLID ("Solid"),
		SPARSE ("Sparse"),
		MEDIUM ("Medium"),
		DENSE ("Dense");

		private static final EnumSet<FillType> allTypes = EnumSet.allOf (FillType.class);

		private String identifier;

		public static FillType typeFor (String identifier)
		{
			for (FillType t: allTypes)
			{
				if (t.identifier.equals (identifier))
				{
					return (t);
				}
			}

			return (null);
		}

		private FillType (String identifier)
		{
			this.identifier = identifier;
		}

		public String getIdentifier ()
		{
			return (identifier);
		}
	}

	/**
	 * The opacities an interior fill may have: solid, faded, or not filled.
	 */
	public enum FillOpacity
	{
		OPAQUE ("Opaque", 255),
		FADED ("Faded", 128),
		HOLLOW ("Hollow", 0);

		private static final EnumSet<FillOpacity> allOpacities = EnumSet.allOf (FillOpacity.class);

		private String identifier;
		private int alpha;

		public static FillOpacity typeFor (String identifier)
		{
			for (FillOpacity o: allOpacities)
			{
				if (o.identifier.equals (identifier))
				{
					return (o);
				}
			}

			return (null);
		}

		/**
		 * Get the opacity nearest to an alpha value (the more opaque one when
		 * two are equally near).
		 * @param alpha An alpha value from 0 to 255.
		 * @return The nearest opacity; never null.
		 */
		public static FillOpacity typeFor (int alpha)
		{
			FillOpacity nearest = OPAQUE;

			for (FillOpacity o: allOpacities)
			{
				if (Math.abs (o.alpha - alpha) < Math.abs (nearest.alpha - alpha))
				{
					nearest = o;
				}
			}

			return (nearest);
		}

		private FillOpacity (String identifier, int alpha)
		{
			this.identifier = identifier;
			this.alpha = alpha;
		}

		public String getIdentifier ()
		{
			return (identifier);
		}

		public int getAlpha ()
		{
			return (alpha);
		}
	}

	/**
	 * The styles a border may be drawn in. The solid and dashed styles have the
	 * identifiers of the line styles of the same name, so either may be read as
	 * the other.
	 */
	public enum BorderStyle
	{
		SOLID (Linear.LineStyle.SOLID.getIdentifier ()),
		DASHED (Linear.LineStyle.DASHED.getIdentifier ()),
		INVISIBLE ("Invisible");

		private static final EnumSet<BorderStyle> allStyles = EnumSet.allOf (BorderStyle.class);

		private String identifier;

		public static BorderStyle typeFor (String identifier)
		{
			for (BorderStyle s: allStyles)
			{
				if (s.identifier.equals (identifier))
				{
					return (s);
				}
			}

			return (null);
		}

		private BorderStyle (String identifier)
		{
			this.identifier = identifier;
		}

		public String getIdentifier ()
		{
			return (identifier);
		}
	}
}
