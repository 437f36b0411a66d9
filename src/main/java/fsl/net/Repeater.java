/*
 * Holds the type name that addresses use to mark a repeater.
 */
package fsl.net;

public interface Repeater {

  public static final String TYPE_NAME = "repeater";

}
