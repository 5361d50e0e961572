/*
 * Drives the BLE background machinery against BleRig's simulated radio and car: the Joker alarm's
 * background pass, the boot receiver and job service that keep a job chain going, recovery after a
 * dropped link, the Joker that needs manual confirmation, and the motion-detection service. Each
 * test stores a car and its pairing, starts a pass by calling a receiver, job service or activity
 * directly, then plays the car's side (connecting, enabling notifications, dropping the link). It
 * then checks what the app scheduled, notified, advertised or sent. Because the rig is a rule,
 * each test starts from reset static BLE state, and the app's BLE threads are awaited afterwards.
 */
package com.obtera.ds.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import blesupport.PairedBleDevice;
import com.obtera.ds.tytan.MainActivity;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.SensorEventBuilder;

/** The BLE background loop: the alarm, the job, the boot receiver, the Joker's notification and motion service. */
@RunWith(RobolectricTestRunner.class)
public class BleBackgroundTest {
    /**
     * As a rule, the rig's constructor resets state before each test, and its after() waits for
     * the app's worker threads to end.
     */
    @Rule
    public final BleRig rig = new BleRig();
    NotificationManager notifications;

    @Before
    public void setUp() {
        notifications = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void alarmRunsABackgroundPassAndReArms() {
        // Storing with a pairing also marks the car as bonded in the adapter shadow.
        rig.storeCar(BleRig.pairing());
        // Calling onReceive directly runs one background pass, as a fired alarm would.
        new JokerAlarmReceiver().onReceive(rig.app, new Intent(rig.app, JokerAlarmReceiver.class));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.type);
        // An exact match is possible because Robolectric's clock stays still unless the test
        // advances it.
        assertEquals(SystemClock.elapsedRealtime() + 5000, next.triggerAtTime);
        assertEquals(JokerAlarmReceiver.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        Notification status = shadowOf(notifications).getNotification(1237);
        // The car has not connected yet at this point, so the status says it is out of range.
        assertEquals("JOKER active. Car is out of range.", shadowOf(status).getContentText().toString());

        // the pass advertises for the car; once it connects, C4 and then the automatic Joker's C7 go out
        assertEquals("cab33fa1-41dc-12b3-0102-030405060708", rig.advertisedUuid());
        rig.carConnects();
        rig.carEnablesNotifications();
        assertEquals("C7", new String(rig.packet(), 0, 2, StandardCharsets.US_ASCII));
    }

    @Test
    public void bootReceiverAndJobServiceKeepTheJobChain() {
        JobScheduler jobs = (JobScheduler) rig.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // idle(0) runs the main looper so the boot receiver actually executes.
        rig.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        BleRig.idle(0);
        JobInfo job = jobs.getPendingJob(12332);
        assertEquals(BLEJobService.class.getName(), job.getService().getClassName());
        // Cancelled so that the next pending job can only have been queued by the job service
        // itself.
        jobs.cancelAll();

        rig.storeCar(BleRig.pairing());
        ServiceController<BLEJobService> service = Robolectric.buildService(BLEJobService.class).create();
        // Parameters carry job id 12332, the same id the boot receiver scheduled.
        JobParameters params = new JobParameters(null, null, 12332, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null);
        assertTrue(service.get().onStartJob(params));
        assertNotNull(jobs.getPendingJob(12332));
        // The job calls jobFinished itself, while onStartJob still returns true.
        assertTrue(shadowOf(service.get()).getIsJobFinished());
        assertFalse(shadowOf(service.get()).getIsRescheduleNeeded()); // the chain goes on through the queued job only
        assertEquals("cab33fa1-41dc-12b3-0102-030405060708", rig.advertisedUuid());

        // BLE use switched off: the job ends the chain
        jobs.cancelAll();
        PairedBleDevice noBle = BleRig.pairing();
        noBle.flagBLEUse = false;
        rig.storeCar(noBle);
        service.get().onStartJob(params);
        assertNull(jobs.getPendingJob(12332));
    }

    @Test
    public void aDroppedLinkIsCleanedUpAndTheCommandQueuedMeanwhileGoesOut() {
        rig.storeCar(BleRig.pairing());
        new JokerAlarmReceiver().onReceive(rig.app, new Intent(rig.app, JokerAlarmReceiver.class));
        assertEquals("cab33fa1-41dc-12b3-0102-030405060708", rig.advertisedUuid());
        BleController.sendBleBond(rig.app, 7); // the car editor pairs while the pass still waits for the car
        rig.carConnects();
        rig.carEnablesNotifications();
        // connectedFlag is static, so it reflects the link as seen by the whole app.
        assertTrue(BleController.connectedFlag);

        // The rig reports a disconnect with status 8 rather than success.
        rig.carDropsLink();
        // Polls for up to 3000 ms until the app advertises a different service UUID. waitFor
        // returns silently on timeout, so the asserts below carry the real check.
        BleRig.waitFor(() -> rig.advertisedUuid().startsWith("cab34fa1"), 3000);
        assertFalse(BleController.connectedFlag);
        // The UUID is the failure message, so a failing run shows what was advertised instead.
        assertTrue(rig.advertisedUuid(), rig.advertisedUuid().startsWith("cab34fa1"));
    }

    @Test
    public void manualJokerAsksForAuthorisationWhenTheCarConnects() {
        PairedBleDevice manual = BleRig.pairing();
        manual.flagBLEJokerManConfirm = true;
        rig.storeCar(manual);
        new JokerAlarmReceiver().onReceive(rig.app, new Intent(rig.app, JokerAlarmReceiver.class));
        // Called only to wait until advertising has started before the car connects.
        rig.advertisedUuid();
        rig.carConnects();
        rig.carEnablesNotifications();
        assertEquals("C4", new String(rig.packet(), 0, 2, StandardCharsets.US_ASCII)); // no automatic C7

        // Gives the worker threads 1300 ms, then runs what they posted to the main looper, which
        // is where the authorisation notification appears.
        BleRig.idle(1300);
        Notification auth = shadowOf(notifications).getNotification(1239);
        assertEquals("Joker", auth.getChannelId());
        assertEquals("Confirm JOKER authorisation.", shadowOf(auth).getContentText().toString());
    }

    @Test
    public void movingDetectionJokerStartsTheMotionService() {
        PairedBleDevice moving = BleRig.pairing();
        moving.flagBLEJokerMoving = true;
        rig.storeCar(moving);
        SensorManager sensors = (SensorManager) rig.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED);
        // Registering an uncalibrated accelerometer gives the motion service a sensor to listen
        // to.
        shadowOf(sensors).addSensor(accelerometer);
        ServiceController<BLEJokerMovingService> controller = Robolectric.buildService(BLEJokerMovingService.class);
        // Binding to the motion service's component yields this controller's binder, so the app's
        // bind lands on the same service instance that is created below.
        shadowOf(rig.app).setComponentNameAndServiceForBindService(
                new ComponentName(rig.app, BLEJokerMovingService.class), controller.get().onBind(null));
        // Setting up MainActivity is what starts the motion service for the stored car.
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent started = shadowOf(rig.app).getNextStartedService();
        assertEquals(BLEJokerMovingService.class.getName(), started.getComponent().getClassName());
        // create() runs onCreate, which posts the foreground notification checked next.
        BLEJokerMovingService service = controller.create().get();
        assertEquals("JOKER motion detection",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {3f, 9f, 6f}).setTimestamp(1).build());
        // The rig reset lastMotionTime to 0, so a positive value shows the service handled the
        // event.
        assertTrue(BLEJokerMovingService.lastMotionTime > 0);

        // motion detection switched off: the service is unbound, so that it can stop
        MainActivity.pairedBleDevices.get(0).flagBLEJokerMoving = false;
        BleController.updateJokerMovingService(rig.app);
        // No bound connection remains, so nothing keeps the service alive.
        assertTrue(shadowOf(rig.app).getBoundServiceConnections().isEmpty());
    }
}
