package unnamed;

import com.google.android.gms.maps.model.LatLng;

public class GeoUtils {
  
  /**
   * Returns the point reached by travelling the given distance along the given bearing
   * from the start position.
   */
  public static LatLng destinationPoint(LatLng startPos, double distanceMeters, double bearingDeg) {
    // Distance over earth radius gives radians; 1000 m gives about 0.000157 rad.
    double angularDistance = distanceMeters / EARTH_RADIUS_METERS;
    double bearingRad = Math.toRadians(bearingDeg);
    double latStartRad = Math.toRadians(startPos.latitude);
    double lonStartRad = Math.toRadians(startPos.longitude);
    
    double cosAngularDistance = Math.cos(angularDistance);
    double sinAngularDistance = Math.sin(angularDistance);
    double sinLatStart = Math.sin(latStartRad);
    double cosLatStart = Math.cos(latStartRad);
    
    // Spherical law of cosines for the end latitude, using the start latitude and bearing.
    double sinLatEnd = cosAngularDistance * sinLatStart + sinAngularDistance
        * cosLatStart * Math.cos(bearingRad);
    double latEndRad = Math.asin(sinLatEnd);
    double y = sinAngularDistance * cosLatStart * Math.sin(bearingRad);
    double x = cosAngularDistance - sinLatStart * sinLatEnd;
    // The end longitude is not wrapped here and can fall outside plus or minus 180 degrees before
    // LatLng gets it.
    double lonEndRad = lonStartRad + Math.atan2(y, x);

    return new LatLng(Math.toDegrees(latEndRad), Math.toDegrees(lonEndRad));
  }
  
  /**
   * Returns the central angle of two latitude and longitude coordinates using a
   * spherical model.
   *
   * @param lat1Rad Latitude of location 1, measured in radians.
   * @param lon1Rad Longitude of location 1, measured in radians.
   * @param lat2Rad Latitude of location 2, measured in radians.
   * @param lon2Rad Longitude of location 2, measured in radians.
   * @return the central angle, measured in radians.
   */
  private static double centralAngleFromRadians(double lat1Rad, double lon1Rad,
      double lat2Rad, double lon2Rad) {

    // Only the longitude difference is needed, not each longitude separately.
    double deltaLon = lon1Rad - lon2Rad;
    return HaversineMath.inverseHaversine(HaversineMath.haversineDistance(lat1Rad, lat2Rad, deltaLon));
  }

  /** 
   * Returns the central angle between two lat/lngs, measured in radians.
   */
  static double centralAngle(LatLng a, LatLng b) {
    // Convert degree-based lat/lngs to radians and calculate central angle.
    return centralAngleFromRadians(Math.toRadians(a.latitude), Math.toRadians(a.longitude),
        Math.toRadians(b.latitude), Math.toRadians(b.longitude));
  }
  
  /**
   * Radius of the earth, approximated as a sphere, in meters
   */
  public static final double EARTH_RADIUS_METERS = 6371009;

  /**
   * Returns the distance between two lat/lngs on a spherical approximation of
   * the Earth's surface.
   *
   * @return the distance in meters.
   */
  public static double distanceMeters(LatLng a, LatLng b) {
    // Central angle in radians times the radius gives meters; 0.001 rad is about 6371 m.
    return centralAngle(a, b) * EARTH_RADIUS_METERS;
  }
}
