package fsl.tools.baseline;

/**
 * An object that is able to support action on baseline object(s)
 * with a mouse on a map.
 *
 * @see Baseline
 */
public interface BaselineCommandUser {
    
    public static final String PREFIX = "baseline ";
  
    public static final String B_SHOW_DISTANCE_BEARING_TOGGLE = PREFIX+"distanceAndBearing";
    public static final String B_CLEAR = PREFIX+"clear";
    public static final String B_SELECT_CHOICE = PREFIX+"editMode";
    public static final String B_SELECT_ADD = "add";
    public static final String B_SELECT_MODIFY = "modify";
    public static final String B_SELECT_DELETE = "delete";

}
