/*
 * Stand-in for Google Maps (not served here): a circle that GoogleMap.addCircle put on the map,
 * keeping its options; its centre can move.
 */
package com.google.android.gms.maps.model;

public final class Circle {

    final CircleOptions options;
    private LatLng center;

    public Circle(CircleOptions options) {
        this.options = options;
        center = options.center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }
}
