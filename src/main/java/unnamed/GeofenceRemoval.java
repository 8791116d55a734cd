/*
 * Holds only the nested Mode enum, whose three values are ALL, INTENT and LIST.
 */
package unnamed;

public class GeofenceRemoval {


    public static enum Mode {
        ALL, INTENT, LIST
    }


}
