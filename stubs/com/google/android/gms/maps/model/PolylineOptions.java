// Stand-in for the Google Maps API (renderer not available): the points of a new line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng... newPoints) {
        points.addAll(Arrays.asList(newPoints));
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
