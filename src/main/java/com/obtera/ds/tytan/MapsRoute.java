package com.obtera.ds.tytan;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Arrays;

/**
 * The route MapsFragment2 shows while tracking: one line from the phone's position to the car,
 * moved on each new position. No directions service is asked, so it is a straight line.
 */
public class MapsRoute {

    GoogleMap map;
    LatLng carPosition;
    Polyline routeLine = null;

    /**
     * The context is not kept.
     */
    public MapsRoute(Context context, GoogleMap map, LatLng carPosition) {
        this.map = map;
        this.carPosition = carPosition;
    }

    public void requestRoute(LatLng myPosition) {
        Log.i(MainActivity.logTag, "MapsRoute requestRoute()");
        // The line is added once and then moved with setPoints, so repeated calls keep a single
        // line on the map.
        if (routeLine == null) {
            routeLine = map.addPolyline(new PolylineOptions().add(myPosition, carPosition));
        } else {
            routeLine.setPoints(Arrays.asList(myPosition, carPosition));
        }
    }
}
