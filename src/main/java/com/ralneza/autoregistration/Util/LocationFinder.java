package com.ralneza.autoregistration.Util;

/**
 * Checks a position before it is stored or sent.
 */
public class LocationFinder {

    /**
     * False for a missing coordinate, one outside the earth's ranges, or one of the bogus values
     * in ConfigManager.LocationBlackList.
     */
    public static boolean isRightLocation(Double lat, Double lon) {
        if (lat == null || lon == null || lat.isNaN() || lon.isNaN()) {
            return false;
        }
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
            return false;
        }
        for (Double bogus : ConfigManager.LocationBlackList) {
            if (bogus.equals(lat) || bogus.equals(lon)) {
                return false;
            }
        }
        return true;
    }
}
