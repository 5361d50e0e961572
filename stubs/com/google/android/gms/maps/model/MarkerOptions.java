// Stand-in for the Google Maps API (renderer not available): what a new marker holds.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position = null;
    private BitmapDescriptor icon = null;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
