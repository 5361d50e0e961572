/*
 * Opens the map of the last event from the home display twice. The first time it shows the default
 * WebView page; the second time Common.debugUseGoogleMapsApi is set, which opens MapsFragment2.
 * Both must show the car name, and the second must centre on the reported position before zooming
 * in.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.model.CameraPosition;
import com.obtera.ds.tytangps.za.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** The car's last position (a GPS reply) shown on the WebView map page and on the maps stand-in screen. */
public class MapsFragmentTest extends AppUserTestBase {

    /** Home display's Details of the last event, then its map button. */
    static void openMapOfLastEvent(MainActivity activity) {
        activity.findViewById(R.id.textView_right_button).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.textView_details_right_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lastPositionOnWebPageAndOnMapsScreen() throws Exception {
        storeRedCar();
        start();
        receiveSms(CAR_NUMBER, "12345 " + frame(HistoryFragmentTest.POSITION));

        openMapOfLastEvent(activity);
        assertEquals("Red car", text(R.id.textView_map_car_name));
        WebView web = activity.findViewById(R.id.webView_map);
        // The WebView first loads the local GPS page from the app assets.
        assertEquals("file:///android_asset/gps-en.html", shadowOf(web).getLastLoadedUrl());
        // Waits in real time, then runs the main looper; after that the WebView has moved on to a
        // Google Maps place address for 45.0 and 22.5.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals("https://www.google.com/maps/place/45.0+22.5", shadowOf(web).getLastLoadedUrl());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Set after going back, so the next opening of the map picks MapsFragment2.
        Common.debugUseGoogleMapsApi = true;
        openMapOfLastEvent(activity);
        MapsFragment2 maps = (MapsFragment2) activity.getSupportFragmentManager().findFragmentByTag("MapsFragment2");
        assertEquals("Red car", text(R.id.textView_map_car_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_maps_car_position_button).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        CameraPosition camera = maps.route.map.getCameraPosition();
        assertEquals(45.0, camera.target.latitude, 0.0001);
        assertEquals(22.5, camera.target.longitude, 0.0001);
        // Half a second in, the camera is on the position at zoom 3.25; two seconds later it has
        // zoomed to 13.
        assertEquals(3.25F, camera.zoom, 0.0F);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(13F, maps.route.map.getCameraPosition().zoom, 0.0F);

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back from the map returns to the details of the position event.
        assertEquals(activity.getString(R.string.STR_HISTORY_SMS_POZYCJA),
                text(R.id.textView_details_event_name));
    }
}
