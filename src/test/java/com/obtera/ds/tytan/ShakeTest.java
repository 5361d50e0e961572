package com.obtera.ds.tytan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** With the accelerometer setting on, a short shake switches between Home and AUX; a long tilt does not. */
public class ShakeTest extends AppUserTestBase {

    Sensor accelerometer;

    void tilt(float y, long thenWaitMs) throws InterruptedException {
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, y, 9.8f}).build());
        idle();
        Thread.sleep(thenWaitMs); // MainActivity times the tilt with the wall clock
    }

    /** The phone at rest, then tilted for heldMs, then at rest again (the sensor reports all along). */
    void shake(long heldMs) throws InterruptedException {
        // At rest, gravity is on z only and y is 0.
        tilt(0f, 0);
        // 15 on y is a strong tilt against the sensor's range of 19.6, twice 9.8.
        tilt(15f, heldMs);
        // A second reading after the wait lets the activity see the tilt still held once the time
        // has passed.
        tilt(15f, 0);
        tilt(0f, 0);
    }

    @Test
    public void shortShakeSwitchesHomeAndAux() throws InterruptedException {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setMaximumRange(19.6f);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(accelerometer);
        // 30 is the AUX time for the car.
        storeCarWithAux("Audi", "12345", "+48600100200", 30);
        preferences().edit().putBoolean("key_use_accel", true).commit();
        start();
        // The activity itself registers as the accelerometer listener once the setting is on.
        assertTrue(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).hasListener(activity));
        assertNotNull(shown(HomeFragment.class));

        // Held for 1 s, the tilt does not switch screens. Held for 300 ms, it does.
        shake(1000);
        assertNotNull(shown(HomeFragment.class));
        shake(300);
        assertNotNull(shown(AuxFragment.class));
        shake(300);
        assertNotNull(shown(HomeFragment.class));
    }
}
