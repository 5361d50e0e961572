package com.obtera.ds.tytan;

import a0.d_2;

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
import com.google.android.gms.maps.model.LatLng;

import u1.a_2;
import u1.b_2;
import u1.c_2;
import u1.e_2;

public class MapsFragment2 extends d_2 implements
        c_2.b_2,
        e_2,
        LocationListener {


    static public String carName = "";
    static public String dateAndTime = "";
    static public float latitude = 0.0F;
    static public float longitude = 0.0F;

    TextView carNameView;
    TextView dateTimeView;
    ImageView carButton;
    ImageView mapTypeButton;

    private Handler handler = new Handler();


    private c_2 googleMap;
    SupportMapFragment mapFragment = null;
    View rootView =  null;

    MapsRoute route = null;
    LocationManager locationManager = null;

    static public int savedMapMode = 0;

    // 1 = normal map type
    int mapType = 1;
    static public boolean trackingEnabled = false;


    @Override
    public View l0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_maps_2, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void b0(Bundle savedInstanceState) {
        super.b0(savedInstanceState);

        Log.i(MainActivity.logTag, "MapsFragment2 onActivityCreated");

        // Position and labels are copied from MapsFragment's statics, so they must be set there
        // before this fragment is shown.
        latitude = MapsFragment.latitude;
        longitude = MapsFragment.longitude;
        carName = MapsFragment.carName;
        dateAndTime = MapsFragment.dateAndTime;

        try {
            carNameView = (TextView) o().findViewById(R.id.textView_map_car_name);
            dateTimeView = (TextView) o().findViewById(R.id.textView_map_date_and_time);


            carButton = o().findViewById(R.id.imageView_maps_car_position_button);
            // The plain car icon is used when tracking is off or the saved position type is 100;
            // otherwise the orange marker is shown.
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

            // A position of exactly 0,0 is treated as "no position", so there is nothing to centre
            // on and the button is hidden.
            if (latitude == 0.0F && longitude == 0.0F){
                carButton.setVisibility(View.INVISIBLE);
            }

            mapTypeButton = o().findViewById(R.id.imageView_map_type);
            mapTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cycleMapType();
                }
            });


            carNameView.setText(carName);
            dateTimeView.setText(dateAndTime);


            // The map fragment is looked up half a second later, not immediately, giving the child
            // fragment time to be attached.
            handler.postDelayed(new Runnable() {
                public void run() {
                    loadMap2();
                }
            }, 500);


            if (MainActivity.instance!=null) {
                MainActivity.instance.askPermissionsIfNeeded2(Manifest.permission.ACCESS_FINE_LOCATION,
                        1209, false, "");
            }


        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "MapsFragment2 onActivityCreated() Exception:"+e);
        }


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
    public void B0() {

        // Runs one second after resume; googleMap may still be null then, in which case location
        // updates are not restarted here.
        handler.postDelayed(new Runnable() {
            public void run() {

                try {
                    if (googleMap != null) {
                        Log.i(MainActivity.logTag, "MapsFragment2 onResume()  map.setMyLocationEnabled(true)");

                        googleMap.h(true);

                        startLocationUpdates();
                    }
                    if (mapFragment != null) {
                        if (mapFragment.M() != null) {
                            mapFragment.M().invalidate();
                        }
                    }


                } catch (SecurityException  e) {
                    e.printStackTrace();
                    Log.i(MainActivity.logTag, "MapsFragment2 onResume SecurityException:" + e.toString());
                }
            }
        }, 1000);

        super.B0();
    }

    @Override
    public void x0() {
        try {
            if (googleMap != null) {
                Log.i(MainActivity.logTag, "MapsFragment2 onPause()  stopUpdateLocation()");

                googleMap.h(false);

                stopLocationUpdates();


                {
                    float zoom = googleMap.f().c;
                }

            }

        } catch (SecurityException e) {

            e.printStackTrace();
            Log.i(MainActivity.logTag, "MapsFragment2 onPause() SecurityException:" + e.toString());

        } catch (Exception e) {

            e.printStackTrace();
        }

        super.x0();
    }

    @Override
    public void m0() {
        // Removing updates and clearing the manager here ensures the listener does not outlive the
        // fragment's view.
        if (locationManager!=null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        super.m0();
    }



    @Override
    public void o0() {
        super.o0();

        try {
            if (mapFragment != null) {
                // Removes the child map fragment through a transaction when this fragment is torn
                // down.
                o().j().a().i(mapFragment).e();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void initMap2(){
        Log.i(MainActivity.logTag, "MapsFragment2 initMap()");

        try {

            if (googleMap == null) {
                Log.i(MainActivity.logTag, "MapsFragment2 initMap() map == nul ...");
                return;
            }

            // Re-applies the current mapType so a type chosen with cycleMapType survives a reinit.
            googleMap.g(mapType);

            {
                try {
                    googleMap.h(true);
                    googleMap.i(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(MainActivity.logTag, "MapsFragment2 initMap map.setMyLocationEnabled Exception:" + e.toString());
                }
            }


            // The marker needs both coordinates non-zero, while the early return below only
            // triggers when both are zero, so a position with one zero coordinate gets a camera
            // move but no marker.
            if ((latitude != 0.0F) && (longitude != 0.0F)) {

                googleMap.a(new w1.f_2()
                        .A(new LatLng(MapsFragment2.latitude, MapsFragment2.longitude))
                        .w(w1.b_2.a(R.drawable.marker)));
            }

            if ((latitude == 0.0F) && (longitude == 0.0F)){
                return;
            }

            {
                // Animates over 1000 ms to a wide zoom of 3.25, then after 2000 ms jumps to
                // street-level zoom 13, giving a zoom-in effect.
                a_2 cameraUpdate = b_2.a(new LatLng(latitude, longitude), 3.25F);
                googleMap.d(cameraUpdate, 1000, null);
            }

            handler.postDelayed(new Runnable() {
                public void run() {
                    {
                        a_2 cameraUpdate = b_2.a(new LatLng(latitude, longitude), 13);
                        googleMap.c(cameraUpdate);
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



    void initRoute2() {
        Log.i(MainActivity.logTag, "MapsFragment2 initRoute()");


        try {

            if (googleMap != null) {

                // initRoute2 can run twice (from loadMap2 and from the map-ready callback),
                // replacing route and the location manager each time.
                route = new MapsRoute(o(), googleMap, new LatLng(latitude, longitude));

                locationManager = (LocationManager) o().getSystemService(o().LOCATION_SERVICE);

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
            // Only enabled providers are considered; if none is, provider is null and the
            // exception is caught below.
            String provider = locationManager.getBestProvider(criteria, true);

            Log.i(MainActivity.logTag, "MapsFragment2 initRoute getBestProvider:" + provider);

            android.location.Location lastLoc = locationManager.getLastKnownLocation(provider);
            if (lastLoc!=null){
                onLocationChanged(lastLoc);
            }

            // Requests updates at most every 20 s with no minimum distance.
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
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void loadMap2() {
        Log.i(MainActivity.logTag, "MapsFragment2 loadMap()");

        try {
            mapFragment = (SupportMapFragment) u().c(R.id.supportMapFragment);

            mapFragment.w1(this);

            if (googleMap != null) {
                initMap2();
                initRoute2();
            }



        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "MapsFragment2 loadMap Exception:" + e.toString());
        }


    }

    void moveCameraToCar(){
        try {
            // Keeps the user's current zoom level and only recentres on the car.
            float zoom = googleMap.f().c;

            a_2 cameraUpdate = b_2.a(new LatLng(latitude, longitude), zoom);
            googleMap.c(cameraUpdate);
        } catch (Exception e){}
    }


    void updateLocation(android.location.Location location) {

        float x = (float) location.getLatitude();
        float y = (float) location.getLongitude();

        LatLng myPosition = new LatLng(x, y);


        if (trackingEnabled) {
            // route is created only in initRoute2; with tracking on, a location arriving before
            // then would throw NullPointerException.
            route.requestRoute(myPosition);
        }
    }


    // Cycles map types: normal (1) -> satellite (2) -> hybrid (4) -> terrain (3) -> normal
    void cycleMapType(){
        // Does nothing until the map is ready, so mapType stays unchanged.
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
                    mapType = 1;
                }

        googleMap.g(mapType);
    }


    public void showNoInternetDialog(){
        if (MainActivity.instance==null){
            return;
        }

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
    public void g(c_2 map) {

        Log.i(MainActivity.logTag, "MapsFragment2 onMapReady()");

        // Map-ready callback registered in loadMap2; from here initMap2 and initRoute2 can
        // proceed.
        googleMap = map;

        initMap2();
        initRoute2();


    }


    @Override
    public void onLocationChanged(android.location.Location location) {
        updateLocation(location);
    }

    @Override
    public void onProviderDisabled(String s) {}

    @Override
    public void onProviderEnabled(String s) {}

    @Override
    public void onStatusChanged(String s, int i, Bundle extras) {}

    /**
     * Callback registered with googleMap.i(this); it feeds the same route update as the
     * LocationManager listener.
     */
    @Override
    public void h(android.location.Location location) {
        updateLocation(location);
    }



}
