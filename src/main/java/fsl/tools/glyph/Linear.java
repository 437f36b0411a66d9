/*
 * Declares get and set access to a line style and an integer thickness, with a nested enum that
 * converts between style constants and their display identifiers in both directions.
 */
package fsl.tools.glyph;

import java.util.EnumSet;

public interface Linear {
	public LineStyle getLineStyle();

	public void setLineStyle(LineStyle lineStyle);


	public int getThickness();

	public void setThickness(int thickness);


	//  Nested Types

	public enum LineStyle {
		SOLID("Solid"),
		DASHED("Dashed");


		private static final EnumSet<LineStyle> allStyles = EnumSet.allOf(LineStyle.class);


		/**
		 * Matches case-sensitively and returns null when nothing matches, including for a null
		 * identifier.
		 */
		public static LineStyle typeFor(String identifier) {
			for (LineStyle value : allStyles) {
				if (value.identifier.equals(identifier))
					return value;
			}
			return null;
		}

		public static String[] getList() {
			return new String[]{SOLID.identifier, DASHED.identifier};
		}


		private LineStyle(String identifier) {
			this.identifier = identifier;
		}

		public String getIdentifier() {
			return identifier;
		}

		private String identifier;
	}
}
