package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;

import com.obtera.ds.tytangps.za.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The radar screen: fetching the car's position by SMS, saving the phone's own spot, and the
 * distance, bearing and compass rose drawn towards the target.
 */
public class RadarTest extends AppUserTestBase {
    // the car's SMS reply: ticker 03 (position) 52.2297 N, 21.0122 E, 40 km/h, with its checksum
    static final String POSITION_FRAME = "##0B030735B7BF8EF1272871";

    LocationManager locationManager;
    SensorManager sensorManager;
    /**
     * This value keeps rising across calls, so each fix is stamped 6 s after the one before.
     */
    long fixTime;

    @Before
    public void setUp() {
        // The calibration is static and outlives a test, so it is zeroed to keep the bearing and
        // rose angles exact.
        Common.radarCalibrateValue = 0f;
        // This is set before startWithVan, so the feature is already in place when the activity
        // comes up.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        startWithVan();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // compass() sends through getDefaultSensor, which needs this orientation sensor
        // registered.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Simulated fixes reach the listeners only through an enabled provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void radarAsksTheCarPositionBySmsAndPointsToIt() throws Exception {
        openRadar();
        assertEquals(activity.getString(R.string.STR_RADAR_NO_CAR_POSITION), text(R.id.textView_status));

        // the radar's menu: get the car's position, confirm the SMS
        click(R.id.textView_radar_left_button);
        click(R.id.relativeLayout_get_car_position);
        waitUntilReady();
        confirm();
        ShadowSmsManager.TextSmsParams sms = sms().getLastSentTextMessageParams();
        assertEquals("+48111222333", sms.getDestinationAddress());
        // The text is the car's PIN, a space and the frame.
        assertEquals("12345 ##040B00F0", sms.getText());

        // the car answers with its position: it is saved as the radar's target
        receiveSms("+48111222333", POSITION_FRAME);
        SharedPreferences park = activity.getSharedPreferences(Config.parkPrefsName, Context.MODE_PRIVATE);
        float carLat = park.getFloat("key_saved_position_latitude", 0f);
        float carLon = park.getFloat("key_saved_position_longitude", 0f);
        assertEquals(52.2297, carLat, 1e-4);
        assertEquals(21.0122, carLon, 1e-4);
        // 100 marks a position reported by the car; the phone's own saved spot is stored as 101.
        assertEquals(100, park.getInt("key_saved_position_type", -1));
        assertEquals("Van", park.getString("key_saved_car_position_name", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_target).getVisibility());

        // the phone is 100 m south and 62 m west of the car: 117 m to go, towards the north-east
        location(carLat - 0.0009, carLon - 0.0009);
        assertEquals("117m", text(R.id.textView_distance));
        assertEquals("", text(R.id.textView_status));
        // Facing east does not change the bearing. It stays measured from north, atan2(62, 100),
        // about 31.8 degrees.
        compass(90f);
        float bearing = Navigator.radarFragment.bearing;
        // One degree of slack covers the gap between the flat estimate here and the app's own
        // distance maths.
        assertEquals(Math.toDegrees(Math.atan2(62, 100)), bearing, 1.0);
        // the compass rose turns against the phone's heading (east): -90 degrees
        float[] m = new float[9];
        ((ImageView) activity.findViewById(R.id.imageView_radar)).getImageMatrix().getValues(m);
        // For a rotation, MSKEW_Y holds sin and MSCALE_X holds cos, so atan2 gives the angle and a
        // uniform scale cancels out. At -90 degrees that is sin -1 and cos 0.
        assertEquals(-90.0, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.5);
    }

    @Test
    public void savesTheOwnPositionOnceThereIsAFixAndPointsEveryWay() {
        openRadar();
        // no GPS fix yet: nothing to save
        click(R.id.textView_radar_left_button);
        click(R.id.relativeLayout_save_position);
        // Without a fix, saving opens a dialog instead of storing anything.
        assertEquals(activity.getString(R.string.STR_RADAR_GPS_NOT_READY_TITLE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        location(52.0, 21.0);
        click(R.id.textView_radar_left_button);
        click(R.id.relativeLayout_save_position);
        SharedPreferences park = activity.getSharedPreferences(Config.parkPrefsName, Context.MODE_PRIVATE);
        assertEquals(101, park.getInt("key_saved_position_type", -1));
        // 52.0 and 21.0 are exact in float, so no tolerance is needed.
        assertEquals(52.0f, park.getFloat("key_saved_position_latitude", 0f), 0f);
        assertEquals(21.0f, park.getFloat("key_saved_position_longitude", 0f), 0f);
        assertEquals(activity.getString(R.string.STR_RADAR_POSITION_SAVED), ShadowToast.getTextOfLatestToast());
        // saving again over a saved position asks first
        click(R.id.textView_radar_left_button);
        click(R.id.relativeLayout_save_position);
        assertEquals(activity.getString(R.string.STR_RADAR_POPUP_SAVE_TITLE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Either way the target stays at 52.0, 21.0, because the fix has not moved.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // phone offset from the saved spot (in 0.001 degrees) -> compass bearing to it, clockwise from north
        double[][] cases = {{-1, -1, 0, 90}, {1, -1, 90, 180}, {1, 1, 180, 270}, {-1, 1, 270, 360},
                {1, 0, 180, 180}, {0, 1, 270, 270}};
        for (double[] c : cases) {
            location(52.0 + c[0] / 1000, 21.0 + c[1] / 1000);
            compass(0f);
            float bearing = Navigator.radarFragment.bearing;
            assertTrue(c[0] + "," + c[1] + " bearing " + bearing, bearing >= c[2] && bearing <= c[3]);
        }
        // the spot is 68 m to the west; a tap on the distance shows it in feet
        assertEquals("68m", text(R.id.textView_distance));
        // Feet come from the unrounded distance. About 68.5 m is 224.6 ft, shown as 225, where 68
        // m would give 223.
        click(R.id.textView_distance);
        assertEquals("225ft", text(R.id.textView_distance));

        // in the background the radar stops listening to the GPS and the compass, and starts again on return
        RadarFragment radar = Navigator.radarFragment;
        controller.pause();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(radar));
        assertFalse(shadowOf(sensorManager).hasListener(radar));
        controller.resume();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(radar));
        assertTrue(shadowOf(sensorManager).hasListener(radar));
    }

    /**
     * The radar is reached through More, then the parking-meter entry, then the radar button.
     */
    void openRadar() {
        click(R.id.imageView_button5_More);
        clickText(activity.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE));
        click(R.id.button_park_radar);
    }

    void location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // the radar asks for a fix every 5 s at most
        location.setElapsedRealtimeNanos(fixTime += TimeUnit.SECONDS.toNanos(6));
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    void compass(float azimuth) {
        // eight readings fill the radar's smoothing window
        for (int i = 0; i < 8; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                    .setValues(new float[] {azimuth, 0f, 0f}).setTimestamp(i).build());
        }
        idle();
    }
}
