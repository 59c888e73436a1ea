/*
 * Computes the great-circle distance between two latitude/longitude points given in degrees, using
 * the haversine formula on a sphere of radius 6371 km, and returns it in metres.
 */
package com.talmedex.nfc_app.utils;

import java.text.DecimalFormat;

public class GeoDistance {

    public static double calculateDistance (double lat1, double lng1, double lat2, double lng2) {
        int radius = 6371;// 지구반경(km)

        // deg -> rad
        double deltaLatitude = Math.toRadians(lat2 - lat1);
        double deltaLongitude = Math.toRadians(lng2 - lng1);

        double a = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(deltaLongitude / 2) * Math.sin(deltaLongitude / 2);
        // c is the central angle in radians between the points. Multiplied by the radius, it gives
        // kilometres; one degree of latitude gives 0.0174533 × 6371 ≈ 111.195 km.
        double c = 2 * Math.asin(Math.sqrt(a));
        double distance = radius * c;

        // m 단위 변환
        double kilometer = distance / 1;
        DecimalFormat df = new DecimalFormat("####");

        int km = Integer.valueOf(df.format(kilometer)).intValue();
        int meter = Integer.valueOf(df.format((distance % 1000))).intValue();

        // Kilometres times 1000 gives metres, so the one-degree example returns about 111195.
        return kilometer * 1000;
    }

}
