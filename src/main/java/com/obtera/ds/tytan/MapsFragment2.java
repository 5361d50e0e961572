/*
 * Shows the car on a Google map, follows the device location and, while tracking is on, passes
 * each device position to a MapsRoute built with the car position. onActivityCreated copies the
 * car data from MapsFragment's statics, wires the car and map-type buttons, schedules loadMap
 * after 500 ms, requests fine-location permission and warns when offline. loadMap asks the child
 * SupportMapFragment for the map; onMapReady stores it and runs initMap (map type, my-location
 * layer, marker, camera) and then initRoute (MapsRoute, LocationManager, updates). Fixes from both
 * the LocationManager and the map's my-location layer go through updateLocation. onResume and
 * onPause switch the layer and the updates on and off, and onDestroy removes the listener.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public class MapsFragment2 extends Fragment implements
        GoogleMap.OnMyLocationChangeListener,
        OnMapReadyCallback,
        LocationListener {


    /**
     * Overwritten from MapsFragment's statics in every onActivityCreated; a position of (0, 0)
     * counts as no car position.
     */
    static public String carName = "";
    static public String dateAndTime = "";
    static public float latitude = 0.0F;
    static public float longitude = 0.0F;

    TextView carNameView;
    TextView dateTimeView;
    ImageView carButton;
    ImageView mapTypeButton;

    private Handler handler = new Handler();


    /**
     * Null until onMapReady delivers the map; initMap, initRoute, cycleMapType and the resume and
     * pause paths check it first.
     */
    private GoogleMap googleMap;
    /**
     * Found in loadMap and removed from the child fragment manager in onDestroyView.
     */
    SupportMapFragment mapFragment = null;
    View rootView =  null;

    MapsRoute route = null;
    /**
     * Set in initRoute and cleared in onDestroy; startLocationUpdates and stopLocationUpdates use
     * it without a null check and catch the resulting exception.
     */
    LocationManager locationManager = null;

    static public int savedMapMode = 0;

    // 1 = normal map type
    int mapType = 1;
    /**
     * Static, so its value carries across instances; it picks the car button icon and decides
     * whether updateLocation asks for a route.
     */
    static public boolean trackingEnabled = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_maps_2, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i(MainActivity.logTag, "MapsFragment2 onActivityCreated");

        latitude = MapsFragment.latitude;
        longitude = MapsFragment.longitude;
        carName = MapsFragment.carName;
        dateAndTime = MapsFragment.dateAndTime;

        try {
            carNameView = (TextView) getActivity().findViewById(R.id.textView_map_car_name);
            dateTimeView = (TextView) getActivity().findViewById(R.id.textView_map_date_and_time);


            carButton = getActivity().findViewById(R.id.imageView_maps_car_position_button);
            // Shows the default car icon when savedPositionType is 100 or tracking is off, and the
            // orange marker otherwise.
            if ((RadarFragment.savedPositionType==100) || !trackingEnabled){
                carButton.setImageResource(R.drawable.ic_map_car);
            } else {
                carButton.setImageResource(R.drawable.marker_orange);
            }

            carButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moveCameraToCar();
                }
            });

            // Both coordinates being exactly zero means there is no known car position, so the
            // recenter button is hidden.
            if (latitude == 0.0F && longitude == 0.0F){
                carButton.setVisibility(View.INVISIBLE);
            }

            mapTypeButton = getActivity().findViewById(R.id.imageView_map_type);
            mapTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cycleMapType();
                }
            });


            carNameView.setText(carName);
            dateTimeView.setText(dateAndTime);


            // loadMap runs from the handler queue 500 ms after this method returns, not inline.
            handler.postDelayed(new Runnable() {
                public void run() {
                    loadMap();
                }
            }, 500);


            if (MainActivity.instance!=null) {
                // Without fine-location permission, setMyLocationEnabled and the LocationManager
                // calls throw SecurityException, which their callers catch and log.
                MainActivity.instance.askPermissionsIfNeeded(Manifest.permission.ACCESS_FINE_LOCATION,
                        1209, false, "");
            }


        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "MapsFragment2 onActivityCreated() Exception:"+e);
        }


        // Kept in its own try so the offline warning still appears when the view setup above
        // failed.
        try {
            if (!Common.isNetworkAvailable(MainActivity.instance)){
                    Log.i(MainActivity.logTag, "MapsFragment2 onActivityCreated() !isOnline()");
                showNoInternetDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "MapsFragment2 onActivityCreated() Exception2: " + e);
        }



    }


    @Override
    public void onResume() {

        // Runs 1000 ms later and re-enables location only when the map already exists; only
        // SecurityException is caught here, because startLocationUpdates handles its own errors.
        handler.postDelayed(new Runnable() {
            public void run() {

                try {
                    if (googleMap != null) {
                        Log.i(MainActivity.logTag, "MapsFragment2 onResume()  map.setMyLocationEnabled(true)");

                        googleMap.setMyLocationEnabled(true);

                        startLocationUpdates();
                    }
                    if (mapFragment != null) {
                        if (mapFragment.getView() != null) {
                            mapFragment.getView().invalidate();
                        }
                    }


                } catch (SecurityException  e) {
                    e.printStackTrace();
                    Log.i(MainActivity.logTag, "MapsFragment2 onResume SecurityException:" + e.toString());
                }
            }
        }, 1000);

        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            // While paused, the my-location layer is switched off and LocationManager updates are
            // removed; onResume turns both back on.
            if (googleMap != null) {
                Log.i(MainActivity.logTag, "MapsFragment2 onPause()  stopUpdateLocation()");

                googleMap.setMyLocationEnabled(false);

                stopLocationUpdates();


                {
                    float zoom = googleMap.getCameraPosition().zoom;
                }

            }

        } catch (SecurityException e) {

            e.printStackTrace();
            Log.i(MainActivity.logTag, "MapsFragment2 onPause() SecurityException:" + e.toString());

        } catch (Exception e) {

            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes this listener and drops the manager; a later stopLocationUpdates then meets a
        // null manager and swallows the exception.
        if (locationManager!=null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        super.onDestroy();
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            if (mapFragment != null) {
                // The child map fragment is removed at each view teardown; commit only schedules
                // the removal, and any failure, such as committing after state was saved, is just
                // printed.
                getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void initMap(){
        Log.i(MainActivity.logTag, "MapsFragment2 initMap()");

        try {

            if (googleMap == null) {
                Log.i(MainActivity.logTag, "MapsFragment2 initMap() map == nul ...");
                return;
            }

            // Applies the current cycle value, so a type chosen with cycleMapType is restored
            // whenever the map is set up again.
            googleMap.setMapType(mapType);

            {
                try {
                    googleMap.setMyLocationEnabled(true);
                    // Location changes from the map's own layer arrive in onMyLocationChange.
                    googleMap.setOnMyLocationChangeListener(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(MainActivity.logTag, "MapsFragment2 initMap map.setMyLocationEnabled Exception:" + e.toString());
                }
            }


            // The marker needs both coordinates nonzero, while the return below needs both to be
            // zero, so a position such as (0.0, 25.3) gets no marker but still moves the camera.
            if ((latitude != 0.0F) && (longitude != 0.0F)) {

                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(MapsFragment2.latitude, MapsFragment2.longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
            }

            if ((latitude == 0.0F) && (longitude == 0.0F)){
                return;
            }

            {
                // Animates to a wide zoom of 3.25 over 1000 ms; the posted jump to zoom 13 comes
                // at 2000 ms, after the animation has ended.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 3.25F);
                googleMap.animateCamera(cameraUpdate, 1000, null);
            }

            handler.postDelayed(new Runnable() {
                public void run() {
                    {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13);
                        googleMap.moveCamera(cameraUpdate);
                    }
                }
            }, 2000);


        } catch (SecurityException e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "MapsFragment2 initMap SecurityException:"+e.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "MapsFragment2 initMap Exception:"+e.toString());
        }


    }



    void initRoute() {
        Log.i(MainActivity.logTag, "MapsFragment2 initRoute()");


        try {

            if (googleMap != null) {

                // initRoute can run twice (from loadMap and from the map-ready callback),
                // replacing route and the location manager each time.
                route = new MapsRoute(getActivity(), googleMap, new LatLng(latitude, longitude));

                locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);

                {
                    startLocationUpdates();
                }



            } else {
                Log.i(MainActivity.logTag, "MapsFragment2 initRoute() map != null ...");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "MapsFragment2 initRoute() Exception:"+e);

        }
    }


    void startLocationUpdates(){
        try {

            Criteria criteria = new Criteria();
            // An empty Criteria with enabledOnly true picks any enabled provider; any exception,
            // such as a null manager, is printed and skips the request, which is the last step.
            String provider = locationManager.getBestProvider(criteria, true);

            Log.i(MainActivity.logTag, "MapsFragment2 initRoute getBestProvider:" + provider);

            android.location.Location lastLoc = locationManager.getLastKnownLocation(provider);
            // A cached fix is fed through onLocationChanged at once, so tracking can request a
            // route without waiting for the first update.
            if (lastLoc!=null){
                onLocationChanged(lastLoc);
            }

            // Asks for updates at most every 20000 ms, with no minimum distance.
            locationManager.requestLocationUpdates(provider, 20000, 0, this);

        } catch (SecurityException  e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "MapsFragment2 startUpdateLocation() Exception:" + e);
        }
    }


    void stopLocationUpdates(){
        try {
            // Removes only the LocationManager listener; the map-layer listener set in initMap
            // stays registered.
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void loadMap() {
        Log.i(MainActivity.logTag, "MapsFragment2 loadMap()");

        try {
            // Needs a SupportMapFragment with id supportMapFragment among the child fragments; if
            // none is found, mapFragment is null and getMapAsync throws into the catch.
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.supportMapFragment);

            mapFragment.getMapAsync(this);

            // On a repeat call after a map has already been delivered, setup runs at once here and
            // again from onMapReady.
            if (googleMap != null) {
                initMap();
                initRoute();
            }



        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "MapsFragment2 loadMap Exception:" + e.toString());
        }


    }

    void moveCameraToCar(){
        try {
            // Keeps the current zoom and only recenters on the car; before the map exists, the
            // exception is swallowed and the tap does nothing.
            float zoom = googleMap.getCameraPosition().zoom;

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
            googleMap.moveCamera(cameraUpdate);
        } catch (Exception e){}
    }


    void updateLocation(android.location.Location location) {

        // Degrees are narrowed from double to float, which keeps about seven significant digits.
        float myLatitude = (float) location.getLatitude();
        float myLongitude = (float) location.getLongitude();

        LatLng myPosition = new LatLng(myLatitude, myLongitude);


        if (trackingEnabled) {
            // route is created only in initRoute; with tracking on, a location arriving before
            // then would throw NullPointerException.
            route.requestRoute(myPosition);
        }
    }


    // Cycles map types: normal (1) -> satellite (2) -> hybrid (4) -> terrain (3) -> normal
    void cycleMapType(){
        // Without a map, the cycle does not advance.
        if (googleMap==null){
            return;
        }

        if (mapType==1){
            mapType = 2;

        } else
            if (mapType==2){
                mapType = 4;
            } else
                if (mapType==4){
                    mapType = 3;
                } else {
                    // Any value other than 1, 2 or 4, such as 3, returns to normal.
                    mapType = 1;
                }

        googleMap.setMapType(mapType);
    }


    public void showNoInternetDialog(){
        if (MainActivity.instance==null){
            return;
        }

        // Posted on a new Handler for the calling thread's looper, so the dialog appears after the
        // current callback returns; OK is its only way to close.
        new Handler().post(new Runnable() {
            public void run() {

                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.instance);
                dialog.setMessage(R.string.STR_MAP_NO_INTERNET);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setPositiveButton("OK", null);
                dialog.setCancelable(false);
                dialog.show().setCanceledOnTouchOutside(false);
            }
        });

    }

    @Override
    public void onMapReady(GoogleMap map) {

        Log.i(MainActivity.logTag, "MapsFragment2 onMapReady()");

        // Map-ready callback registered in loadMap; from here initMap and initRoute can
        // proceed.
        googleMap = map;

        initMap();
        initRoute();


    }


    @Override
    public void onLocationChanged(android.location.Location location) {
        // LocationManager calls this for periodic updates, and startLocationUpdates calls it
        // directly for the cached fix.
        updateLocation(location);
    }

    /**
     * The provider and status callbacks are left empty; only position changes are used.
     */
    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Callback registered with googleMap.setOnMyLocationChangeListener(this); it feeds the same route update as the
     * LocationManager listener.
     */
    @Override
    public void onMyLocationChange(android.location.Location location) {
        updateLocation(location);
    }



}
