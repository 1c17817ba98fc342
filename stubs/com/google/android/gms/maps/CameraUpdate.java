/*
 * Stand-in for Google Maps' CameraUpdate (not served here): where the camera goes, either a
 * point at a zoom or a bounds to fit in the map's view. Made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MAX_ZOOM = 21;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this(target, zoom, null, 0);
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this(null, 0, bounds, padding);
    }

    private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update. Bounds are centred, at the largest zoom whose Web Mercator
     * world (256 dp wide at zoom 0) shows them inside the view less its padding; the zoom stays
     * when the view has no size yet.
     */
    CameraPosition apply(CameraPosition current, View view) {
        if (bounds == null) {
            return new CameraPosition(target, zoom);
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        float density = view.getResources().getDisplayMetrics().density;
        double width = (view.getWidth() - 2 * padding) / density;
        double height = (view.getHeight() - 2 * padding) / density;
        if (width <= 0 || height <= 0) {
            return new CameraPosition(centre, current.zoom);
        }
        double spanX = (ne.longitude - sw.longitude) / 360;
        double spanY = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
        double scale = Math.min(width / (256 * spanX), height / (256 * spanY));
        float fit = (float) (Math.log(scale) / Math.log(2));
        return new CameraPosition(centre, Math.min(fit, MAX_ZOOM));
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
