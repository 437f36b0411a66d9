/*
 * A ConfigAction subtype that only forwards name and label to its superclass.
 */
package fsl.tools.glyph;

public class MenuAction extends ConfigAction {
	public MenuAction(String name, String label) {
		super(name, label);
	}
}
