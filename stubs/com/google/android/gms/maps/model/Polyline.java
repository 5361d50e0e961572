// Stand-in for the Google Maps API (renderer not available): a line the map keeps.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private List<LatLng> points;

    public Polyline(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> newPoints) {
        points = new ArrayList<LatLng>(newPoints);
    }
}
