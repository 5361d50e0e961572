/*
 * Runs a foreground service that watches the uncalibrated accelerometer, records the time of each
 * detected motion in lastMotionTime, and can beep on motion. startJokerMovingService both starts
 * the service and binds it through one static ServiceConnection, and that connection stores the
 * bound service in instance. stopJokerMovingService needs that stored instance to unregister the
 * sensor, unbind and stop the service, so a stop that comes before the bind completes only logs.
 * Both static helpers do nothing below Android O, and all state they share lives in static fields.
 */
package com.obtera.ds.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;

import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.Log;
import com.obtera.ds.tytan.MainActivity;
import com.obtera.ds.tytangps.za.R;

public class BLEJokerMovingService extends Service implements SensorEventListener {

    public static int authTimeoutSeconds = 600;
    /**
     * When true, each detected motion plays the joker-moving beep; with the default false, motion
     * only updates lastMotionTime.
     */
    public static boolean motionBeepEnabled = false;

    /**
     * Set in onCreate and cleared in onDestroy; startJokerMovingService only logs it and starts
     * the service whether it is set or not.
     */
    static boolean serviceRunning = false;

    /**
     * startForeground and cancel both use this id, so the ongoing notification and the one removed
     * on destroy are the same.
     */
    static int notificationId = 1733;
    private final IBinder binder = new LocalBinder();

    /**
     * Null until onServiceConnected runs, which happens asynchronously after bindService. It is
     * cleared again in onDestroy and onServiceDisconnected.
     */
    static BLEJokerMovingService instance = null;
    /**
     * Static connection shared by every start call; it keeps instance pointing at the bound
     * service so stopJokerMovingService can reach it.
     */
    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("TytanGPS-JM","BLEJokerMovingService ServiceConnection onServiceDisconnected()");
            BLEJokerMovingService.instance = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("TytanGPS-JM","BLEJokerMovingService ServiceConnection onServiceConnected()");
            LocalBinder binder = (LocalBinder) service;
            BLEJokerMovingService.instance = binder.getService();
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public void onBindingDied(ComponentName name) {
            Log.i("TytanGPS-JM","BLEJokerMovingService ServiceConnection onBindingDied()");
        }
    };


    /**
     * Holds the squared magnitude of the previous reading. It starts at 0, so the first event
     * after the process starts counts as motion whenever its squared magnitude exceeds 20.
     */
    static float lastAmplitude = 0f;
    /**
     * Wall-clock milliseconds of the last detected motion, and 0 if none has been seen since the
     * process started.
     */
    public static long lastMotionTime = 0;
    /**
     * An instance field, so each new service instance starts at 0 and its first qualifying event
     * is never held back by the 300 ms gap.
     */
    long lastEventTime = 0;

    /*
     * IBinder
     */

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * The connection casts the IBinder it receives to LocalBinder, so this works only for
         * clients in the same process.
         */
        BLEJokerMovingService getService() {
            // Return this service instance so clients can call its methods
            return BLEJokerMovingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d2("TytanGPS-JM","BLEJokerMovingService onBind()");
        // Every bind gets the same binder object, which was created once per service instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d2("TytanGPS-JM","BLEJokerMovingService onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d2("TytanGPS-JM","BluetoothLeService onRebind()");
    }

    @Override
    public void onCreate() {
        // A first start runs both onCreate and onStartCommand, so the notification is shown twice
        // and registerSensor runs twice. The second startForeground reuses notificationId and
        // updates the notification already shown.
        super.onCreate();
        Log.d2("TytanGPS-JM","BLEJokerMovingService onCreate()");
        serviceRunning = true;
        showJokerMovingNotification(this,this);
        registerSensor(this,this);
        // Done only at creation, not on each start command.
        Common.initSoundPlayer(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d2("TytanGPS-JM","BLEJokerMovingService onTaskRemoved()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d2("TytanGPS-JM","BLEJokerMovingService onDestroy()");
        // Clears the static flags before releasing the sensor and notification, so a stop call
        // made during teardown finds instance null.
        serviceRunning = false;
        instance = null;
        unregisterSensor(this,this);
        hideJokerMovingNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d2("TytanGPS-JM","BLEJokerMovingService onStartCommand()");
        showJokerMovingNotification(this,this);
        registerSensor(this,this);
        // START_STICKY lets the system recreate the service after killing it, which can deliver a
        // null intent. This method never reads the intent, so that case is harmless.
        return START_STICKY;
    }

    /*
     * Notification
     */

    public static void hideJokerMovingNotification(Context context){
        Log.i("TytanGPS-JM","BLEJokerMovingService hideJokerMovingNotification()");
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // Cancels by the shared id. Any failure is logged rather than thrown, so callers can
            // invoke this even when nothing is shown.
            notificationManager.cancel(notificationId);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("TytanGPS-JM","BLEJokerMovingService hideJokerMovingNotification() Exception: "+e.toString());
        }
    }

    /**
     * Besides the annotation, the body checks the SDK itself; below O it does nothing and the
     * service never enters the foreground.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    void showJokerMovingNotification(Context context, BLEJokerMovingService service){
        Log.i("TytanGPS-JM","BLEJokerMovingService showJokerMovingNotification()");
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                String title = context.getResources().getString(R.string.STR_BLE_NOTIFICATION_TITLE);
                String CHANNEL_ID = BleController.notificationChannelId;

                // The channel is created only when no channel with this id exists. If
                // BleController's channel already exists, its settings stay in force and the
                // vibration pattern below is not applied.
                if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW);  //public static final int IMPORTANCE_LOW = 2;
                    mChannel.enableVibration(true);
                    mChannel.setShowBadge(false);
                    // Android reads these as alternating off and on durations in milliseconds,
                    // starting with a delay of 100 ms.
                    long vibrationPattern[] = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
                    mChannel.setVibrationPattern(vibrationPattern);
                    notificationManager.createNotificationChannel(mChannel);
                }

                Notification notification = new Notification.Builder(context,CHANNEL_ID)
                        .setContentTitle(getString(R.string.STR_BLE_JOKER_MOVING_NOTIFICATION_TITLE))
                        .setContentText(getString(R.string.STR_BLE_JOKER_MOVING_NOTIFICATION_TEXT))
                        .setTicker("TytanGPS Joker")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .build();

                // Puts the passed service, not the context, in the foreground.
                service.startForeground(notificationId, notification);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("TytanGPS-JM","BLEJokerMovingService showJokerMovingNotification() Exception: "+e.toString());
        }
    }

    /**
     * Each call starts the service and adds a bind on the same static connection. BIND_AUTO_CREATE
     * creates the service for the bind if needed, and BIND_ABOVE_CLIENT ranks the service above
     * the app for the system.
     */
    public static void startJokerMovingService(Context context){
        Log.i("TytanGPS-JM","BLEJokerMovingService startJokerMovingService() isServiceRunning: "+serviceRunning);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent serviceIntent = new Intent(context, BLEJokerMovingService.class);
                // Starting as well as binding keeps the service alive as a started service after
                // it is unbound.
                context.startService(serviceIntent);
                // Bound on the application context, so the stop call can unbind it whatever context
                // it is given.
                context.getApplicationContext().bindService(new Intent(context, BLEJokerMovingService.class), connection, Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TytanGPS-JM", "BLEJokerMovingService startJokerMovingService() Exception:" + e.toString());
            }
        }
    }

    public static void stopJokerMovingService(Context context){
        Log.i("TytanGPS-JM","BLEJokerMovingService stopJokerMovingService()");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Read once into a local, so a concurrent onDestroy clearing instance cannot null
                // it between the check and its uses.
                BLEJokerMovingService runningService = BLEJokerMovingService.instance;
                if (runningService != null) {
                    runningService.unregisterSensor(runningService, runningService);
                    // Unbinding drops every binding the start calls made, so stopSelf can end the
                    // service.
                    context.getApplicationContext().unbindService(connection);
                    // stopSelf ends the started state, and stopForeground(true) removes the
                    // notification. onDestroy also cancels it by id.
                    runningService.stopSelf();
                    runningService.stopForeground(true);
                } else {
                    Log.i("TytanGPS-JM", "BLEJokerMovingService stopJokerMovingService() mBLEJokerMovingService is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TytanGPS-JM", "BLEJokerMovingService stopJokerMovingService() Exception:" + e.toString());
            }
        }
    }

    /*
     * Sensors
     */

    Sensor findDefaultSensor(Context context, SensorManager sensorManager){
        // Fetches its own SensorManager from the context rather than using the parameter. It
        // returns null when the device has no uncalibrated accelerometer or when the lookup
        // throws.
        Sensor defaultSensor = null;
        try {
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            defaultSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultSensor;
    }

    void registerSensor(Context context, SensorEventListener listener){
        Log.i("TytanGPS-JM","BLEJokerMovingService sensorInit()");
        try {
            SensorManager sensorMgr = (SensorManager)context.getSystemService(SENSOR_SERVICE);
            Sensor defaultSensor = findDefaultSensor(context,sensorMgr);

            if(defaultSensor != null){
                // SENSOR_DELAY_NORMAL sets the sampling rate that onSensorChanged receives
                // readings at.
                sensorMgr.registerListener(listener,defaultSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            else {
                Log.i("TytanGPS-JM","BLEJokerMovingService sensorInit() sensor not available...");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TytanGPS-JM","BLEJokerMovingService sensorInit() Exception: "+e);
        }
    }

    void unregisterSensor(Context context, SensorEventListener listener){
        Log.i("TytanGPS-JM","BLEJokerMovingService sensorRemove()");
        try {
            SensorManager sensorMgr = (SensorManager)context.getSystemService(SENSOR_SERVICE);
            Sensor defaultSensor = findDefaultSensor(context,sensorMgr);

            if(defaultSensor != null){
                // unregisterListener(listener) removes this listener from every sensor, but it is
                // reached only when the sensor lookup succeeds.
                sensorMgr.unregisterListener(listener);
            }
            else {
                Log.i("TytanGPS-JM","BLEJokerMovingService sensorRemove() sensor not available...");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TytanGPS-JM","BLEJokerMovingService sensorRemove() Exception: "+e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try{
            // The threshold is in squared units, (m/s²)², because it is compared against a change
            // in summed squares and not in magnitude.
            int threshold = 20;
            if (event.values != null && event.values.length > 0) {
                float amplitude = 0;
                //  use the change in squared acceleration magnitude to indicate motion
                for (int i = 0; i < 3; i++) {
                    amplitude += event.values[i] * event.values[i];
                }

                // Example: a previous reading of 96 and a current one of 130 give dAmpl 34, which
                // is above 20 and counts as motion once more than 300 ms have passed since
                // lastEventTime.
                float dAmpl = Math.abs(amplitude - lastAmplitude);
                // The 300 ms gap limits detections, and any beeps, to at most one per 300 ms while
                // shaking continues.
                if (dAmpl > threshold && (System.currentTimeMillis() - lastEventTime) > 300) {
                    Log.i("TytanGPS-JM","BLEJokerMovingService dAmpl: "+dAmpl);
                    lastMotionTime = System.currentTimeMillis();
                    lastEventTime = System.currentTimeMillis();
                    if(motionBeepEnabled){
                        Common.playBeepJokerMoving(BLEJokerMovingService.this);
                    }
                }

                // Updated on every event, even those that do not count as motion, so each
                // comparison is between consecutive readings and a slow drift never crosses the
                // threshold.
                lastAmplitude = amplitude;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TytanGPS-JM","BLEJokerMovingService onSensorChanged() Exception: "+e.toString());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
