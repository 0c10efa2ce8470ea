/*
 * Converts a WGS-84 "lng,lat" string into BD-09 in two stages: strwgs2bd first adds the GCJ-02
 * offset computed by transformLat and transformLng, then applies the BD-09 rotation and shift. The
 * two helpers are pure polynomial-plus-sine series over the point's distance from lng 105, lat 35,
 * and they hold no state.
 */
package com.alrifen.iot.utils;

/**
 * WGS-84 -> GCJ-02 -> BD-09 坐标转换
 */
public class CoordinateTransformUtil {
    /**
     * Degrees scaled by 3000/180, used only inside the BD-09 sine and cosine terms.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    //"lng,lat" (WGS-84) 转 "lng,lat" (BD-09)
    public static String strwgs2bd(String lnglat) {
        // Expects at least two comma-separated numbers; a missing part throws
        // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
        // Surrounding spaces are trimmed.
        String[] values = lnglat.split(",");
        double lng = Double.parseDouble(values[0].trim());
        double lat = Double.parseDouble(values[1].trim());
        // The GCJ-02 offset is applied only inside this rectangle; points outside go straight to
        // the BD-09 step, so they still shift by about 0.0065 and 0.006.
        if (lng > 72.004 && lng < 137.8347 && lat > 0.8293 && lat < 55.8271) {
            double dlat = transformLat(lng - 105.0, lat - 35.0);
            double dlng = transformLng(lng - 105.0, lat - 35.0);
            double radlat = lat / 180.0 * Math.PI;
            double magic = 1 - EE * Math.sin(radlat) * Math.sin(radlat);
            double sqrtmagic = Math.sqrt(magic);
            // Both deltas and radlat come from the original lat and lng, so they must be computed
            // before either coordinate changes.
            lat += (dlat * 180.0) / ((A * (1 - EE)) / (magic * sqrtmagic) * Math.PI);
            lng += (dlng * 180.0) / (A / sqrtmagic * Math.cos(radlat) * Math.PI);
        }
        // BD-09 step in polar form: radius z and angle theta each get a small wobble, then the
        // point moves 0.0065 east and 0.006 north; GPS 112.9528,23.0513 comes out near
        // 112.9645,23.0543.
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        // The output is "lng,lat" built with Double.toString, so digits are not rounded.
        return (z * Math.cos(theta) + 0.0065) + "," + (z * Math.sin(theta) + 0.006);
    }

    /**
     * Latitude delta series in x = lng - 105 and y = lat - 35; Math.abs keeps the square root
     * defined west of 105.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Longitude counterpart of transformLat with the same shifted arguments; apart from the linear
     * and product terms, its sine terms depend only on x.
     */
    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
