/*
 * Computes great-circle angles in radians: haversineDistance gives the haversine of the central
 * angle, and inverseHaversine turns it back into the angle.
 */
package unnamed;

/**
 * The haversine formula on a unit sphere, for GeoUtils.
 */
public class HaversineMath {

    /**
     * hav(x) = sin^2(x / 2)
     */
    static double haversine(double x) {
        double sinHalf = Math.sin(x * 0.5);
        return sinHalf * sinHalf;
    }

    /**
     * The haversine of the central angle between two points, from their latitudes and the
     * difference of their longitudes, all in radians.
     */
    public static double haversineDistance(double lat1, double lat2, double deltaLon) {
        // Example: lat1 = lat2 = 0 and deltaLon = pi/2 give 0 + 0.5 * 1 * 1 = 0.5, and
        // inverseHaversine(0.5) = 2 * asin(0.7071) = pi/2.
        return haversine(lat1 - lat2) + haversine(deltaLon) * Math.cos(lat1) * Math.cos(lat2);
    }

    /**
     * The angle whose haversine is x.
     */
    public static double inverseHaversine(double x) {
        return 2 * Math.asin(Math.sqrt(x));
    }
}
