/*
 * Runs the phone side of a Bluetooth LE link to the active vehicle's paired device: it hosts a
 * GATT server with one notify characteristic, advertises a service UUID built from the stored
 * central ID, and sends 20-character commands as notifications. A command travels through
 * sendBleQueue, startBleCommunication, initBleService, the service-added callback and
 * startAdvertising, and then the connect and descriptor-write callbacks call sendBlePacket; a
 * disconnect closes the server and may resend a queued command. All state is static, shared by the
 * UI thread, binder callbacks and short worker threads through flags such as commandStarted and
 * bondCommandActive. Errors fall back to resetBle, fullReset or a rate-limited adapter off/on
 * cycle.
 */
package com.obtera.ds.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.obtera.ds.tytan.AuxFragment;
import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.Log;
import com.obtera.ds.tytan.MainActivity;
import com.obtera.ds.tytan.Parser;
import com.obtera.ds.tytan.ServiceFragment;
import com.obtera.ds.tytangps.za.R;

import jobs.BleJobScheduler;
import blesupport.BleStateListener;
import blesupport.PairedBleDevice;
import blesupport.ProgressOverlay;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * Every member is static, so the class acts as a single process-wide controller that callers use
 * without creating an instance.
 */
public class BleController
{
    /**
     * Receives UI refreshes and pairing results; every use checks it for null first, so the
     * controller also runs with no screen attached.
     */
    public static BleStateListener uiListener = null;
    /**
     * Overlay shown while a BLE command waits for confirmation; lockScreenAndCheckConfirm does
     * nothing while it is null, and hideProgressbarAfterConfirm skips the immediate hide when it
     * is null.
     */
    public static ProgressOverlay progressOverlay = null;
    /**
     * Busy flag for an advertise/connect cycle. sendBleQueue sets it. It is cleared on a
     * connection outside bonding, on disconnect, on advertising timeout or failure, when no GATT
     * server opens, and by fullReset.
     */
    public static boolean commandStarted = false;
    /**
     * Recomputed by updateDeviceInRangeStatus from the system's list of connected GATT devices,
     * whatever argument that method gets; showBleNotification reads it to pick the text and icon.
     */
    public static boolean inRange;
    /**
     * True from just before addService until the service-added callback; if it is still true one
     * second later, the watchdog thread restarts the adapter.
     */
    public static boolean waitForAddService = false;
    /**
     * Set when the GATT server accepts a connection and cleared on disconnect and by resetBle;
     * during bonding the advertising timeout waits for it to turn from false to true.
     */
    public static boolean connectedFlag = false;
    /**
     * Keeps one advertising-timeout thread at a time; while it is set, a new start only rewinds
     * the running thread's counter, which gives that thread a fresh two seconds.
     */
    public static boolean advertisingTimeoutRunning = false;
    /**
     * While true, background ticks return at once, and an ACL disconnect cancels the bond and
     * reports a pairing error.
     */
    public static boolean inPairMode;
    /**
     * Set by an ACL connect during pair mode and cleared by any ACL disconnect.
     */
    public static boolean connectedWhilePairing;
    public static boolean isOff;
    public static boolean isOn;
    public static boolean rangeEnabled = true;
    /**
     * Chooses the advertising power in startAdvertising: 0 high, 1 medium, 2 low, 3 ultra low; any
     * other value keeps high.
     */
    public static int advertiseTxLevel = 1;
    /**
     * Written by initBle from the adapter's multiple-advertisement support and forced true for the
     * model matched by isHuaweiPraLx1; it is false when the check throws or the API level is below
     * 21.
     */
    public static boolean multipleAdvertisementSupported;
    /**
     * Set true by the automatic joker thread in updateBleStateForVehicle before it sends.
     */
    public static boolean jokerExecuting;
    /**
     * Time of the last manual-authorization notification; another is posted only after
     * Common.jokerManAuthDisconnectSeconds have passed.
     */
    public static long jokerManAuthThrottleTime;
    /**
     * The manual-authorization notification is held back for five seconds after this time.
     */
    public static long connectSoundTime;

    /**
     * Channel for the ongoing status notification and the error notification. On API 26 and later
     * showBleNotification creates it at low importance, and hideBleNotification treats its absence
     * as nothing posted.
     */
    public static String notificationChannelId = "CanLockPRO-BT";

    /**
     * Cached by initBle and refilled on demand by several methods; initBleService and
     * toggleBluetooth always fetch fresh ones.
     */
    public static BluetoothManager bluetoothManager;
    public static BluetoothAdapter bluetoothAdapter;
    /**
     * Parallel to bondNames and ordered most recent first. saveSNAndNameAndIDBond moves a known ID
     * to the front, or inserts a new one there and drops the last entry, so both vectors keep
     * their length.
     */
    public static Vector<Integer> bondIds = new Vector<>();
    /**
     * Names at the same positions as bondIds; a missing name is stored as three dashes.
     */
    public static Vector<String> bondNames = new Vector<>();
    /**
     * Fixed ID for the adapter-error notification, so a repeat replaces the earlier one instead of
     * stacking.
     */
    public static int notificationId = 2200;
    /**
     * Set while the receiver is registered and cleared on unregistering; registerAclReceiver
     * checks it to avoid registering twice.
     */
    public static BroadcastReceiver aclReceiver = null;

    /**
     * Start of the current server connection; a joker disconnect logs the connection time measured
     * from it.
     */
    static long connectTime;
    static boolean debugJokerCommand;
    /**
     * Primary service rebuilt by every initBleService, holding only bleCharacteristic.
     */
    static BluetoothGattService bleService;
    /**
     * The one characteristic whose value is set before each notification; null until the first
     * initBleService.
     */
    private static BluetoothGattCharacteristic bleCharacteristic;
    /**
     * Rebuilt by each startAdvertising from the current central ID, together with
     * advertiseSettings from advertiseTxLevel.
     */
    static AdvertiseData advertiseData;
    static AdvertiseSettings advertiseSettings;
    /**
     * Advertiser of the current cycle; resetBle stops it and drops it.
     */
    private static BluetoothLeAdvertiser leAdvertiser;
    /**
     * Open GATT server of the current cycle, or null between cycles; the disconnect thread,
     * resetBle and sendBlePersistConnStop close it.
     */
    private static BluetoothGattServer gattServer;
    /**
     * stopAdvertising identifies the advertisement by this object, so it must stay the one that
     * was passed to startAdvertising.
     */
    private static AdvertiseCallback advertiseCallback;
    private static BluetoothGattServerCallback gattServerCallback;
    /**
     * Client-side callbacks, used only for the connection opened back to the device during
     * bonding.
     */
    private static BluetoothGattCallback gattCallback;
    /**
     * Eight zero bytes for a bond cycle, otherwise a copy of the vehicle's central ID;
     * centralIdHex is built from it.
     */
    static byte[] centralIdBytes;
    /**
     * Uppercase hex of centralIdBytes; startAdvertising builds the advertised UUID from its first
     * 16 characters.
     */
    static String centralIdHex;
    static long lastConnectedTime;
    /**
     * Background ticks that found a command still busy. Any tick that finds it idle resets the
     * count, and the third busy tick in a row forces fullReset.
     */
    static int commandTimeoutCount;
    /**
     * Lets a disconnect restart the adapter, but only together with a connectCount of at least
     * three and a minute since the last restart. It is cleared after each handled disconnect and
     * by fullReset.
     */
    static boolean resetOnDisconnect;
    /**
     * Server connections since the last successful notification; each successful send and
     * fullReset set it back to zero.
     */
    static int connectCount;
    /**
     * Time of the last restart started from the disconnect handler; fullReset zeroes it, so the
     * next qualifying disconnect may restart at once.
     */
    static long lastBtResetTime;
    /**
     * When the overlay was shown; both hide paths keep it up for at least 800 ms after this time.
     */
    static long progressShowTime;
    /**
     * Context of the last background tick. toggleBluetooth falls back to it when initContext is
     * null, and the manual-authorization notification uses it.
     */
    static Context backgroundContext;
    /**
     * Context used by most of the controller; initBle sets it, and methods that find it null fill
     * it from their caller or from MainActivity.instance.
     */
    static Context initContext;
    /**
     * Holds at most one entry, because sendBleQueue adds only to an empty queue. An entry holds
     * the command text, "1" or "0" for bond, and the central ID hex. The disconnect handler takes
     * the first entry and clears the queue.
     */
    static Vector<Vector<String>> commandQueue = new Vector<>();
    /**
     * Start of the current command cycle; the disconnect handler logs the time since.
     */
    static long commandStartTime = 0L;
    static int taskCounter = 0;
    /**
     * Together with errorToastIntervalMs, limits the adapter-error notification from the
     * add-service watchdog to one per 60 s.
     */
    static long lastErrorToastTime = 0L;
    static long errorToastIntervalMs = 60000L;

    /**
     * Used as the GATT service UUID; its first three groups also start the UUID advertised for
     * normal commands.
     */
    private static final UUID serviceUuid = UUID.fromString("cab33fa1-41dc-12b3-0945-28a614b77eee");
    /**
     * Advertised whole while a bond command runs, instead of a UUID built from a central ID.
     */
    private static final UUID altServiceUuid = UUID.fromString("cab34fa1-41dc-12b3-0945-28a614b76eee");
    /**
     * Used for both the characteristic and its single descriptor.
     */
    private static final UUID characteristicUuid = UUID.fromString("8216ddc9-3bdc-c188-9f4d-23d210215809");

    /**
     * Zero before each new command. sendBlePacket sends the command at zero and filler dashes at
     * any other value, and it increases the count after every call.
     */
    static int packetNumber = 0;
    /**
     * Twenty-character command for the next packet; appendBatteryLevelToCommand overwrites its
     * last two characters before each send.
     */
    static String currentCommand = "";
    /**
     * True during a pairing cycle. It switches the connection filtering, the advertised UUID, the
     * client connection that reads the device name, and the advertising-timeout condition.
     */
    static boolean bondCommandActive = false;
    /**
     * 100 ms steps counted by the advertising timeout; 20 steps make its two-second limit.
     */
    static int advertiseWaitCount = 0;
    /**
     * Keeps the too-many-advertisers toast to one per minute.
     */
    static long lastTooManyAdvToastTime = 0L;
    /**
     * Device Name characteristic found on the remote device during bonding; cleared on every
     * server connection.
     */
    static BluetoothGattCharacteristic nameCharacteristic = null;
    /**
     * Client connection opened back to the connecting device during bonding; closed on the next
     * server connection and null outside bonding.
     */
    static BluetoothGatt gatt = null;
    /**
     * Last name read from the remote device; stored with the pairing and in bondNames.
     */
    static String deviceName = null;
    /**
     * True while a delayed hide thread runs, so further confirmations do not start another.
     */
    static boolean progressHidePending = false;
    /**
     * Peer of the current server connection; the disconnect thread clears it and the advertising
     * timeout cancels it.
     */
    static BluetoothDevice connectedDevice = null;
    /**
     * Background ticks closer than 2999 ms to this time are ignored.
     */
    static long lastBackgroundTime = 0L;
    /**
     * True while toggleBluetooth runs; background ticks and further toggle calls return while it
     * is set.
     */
    static boolean offOnInProgress = false;
    /**
     * Start of the last accepted adapter restart; toggleBluetooth refuses another within 60 s of
     * it.
     */
    static long lastOffOnStartTime = 0L;
    /**
     * Calls to sendBleQueue that found a command busy since the last call that found the
     * controller idle.
     */
    static int queueTimeoutCount = 0;
    /**
     * Written into byte 11 of a command starting with "05"; commandParamA goes into byte 10.
     */
    static int commandParamB = 0;
    static int commandParamA = 0;
    /**
     * Time of the last background joker send.
     */
    static long lastJokerBackgroundTime = 0L;
    /**
     * Loop flag of the overlay waiting thread; while it is true, a new show does not start a
     * second thread.
     */
    static boolean lockScreenWaiting = false;
    /**
     * Reset to false each time a new overlay waiting thread is about to start; only a write from
     * the device beginning "CF" sets it.
     */
    static boolean bleCommandConfirmed = false;


    /**
     * Caches the Bluetooth manager and adapter and records whether this chipset can advertise. It
     * runs on every background tick, so the cache follows adapter changes. A successful pass
     * returns early, so only the exception path and API levels below 21 reach the final reset to
     * false.
     */
    public static void initBle(Context context)
    {
        Log.d2("CANLOCKPro-BLE", "BLE init()");
        initContext = context;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();

                // Cleared first, so an exception from the support check leaves it false.
                multipleAdvertisementSupported = false;
                multipleAdvertisementSupported = bluetoothAdapter.isMultipleAdvertisementSupported();

                // Huawei PRA-LX1 is treated as supporting multiple advertisement.
                if (isHuaweiPraLx1())
                    multipleAdvertisementSupported = true;

                Log.d2("CANLOCKPro-BLE", "BLE init() is_MultipleAdvertisementSupported(): " + multipleAdvertisementSupported);

                // Without advertising no link can form; the status refresh updates inRange and the
                // notification.
                if (!multipleAdvertisementSupported)
                    updateDeviceInRangeStatus(false);

                return;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d2("CANLOCKPro-BLE", "BLE init() Exception: " + e.toString());
            }
        } else
            Log.d2("CANLOCKPro-BLE", "BLE init() 2");

        multipleAdvertisementSupported = false;
    }

    /**
     * True when MainActivity reports an active car.
     */
    public static boolean hasActiveVehicle(Context context) {

        return (MainActivity.getActiveCar() != null);
    }


    /**
     * Reads the BLE-use flag of the first paired entry whose vehicleID matches the active car, or
     * false when none matches. getActiveVehicleEntry takes the last match instead, which differs
     * only when entries are duplicated.
     */
    public static boolean isActiveVehicleBleUse() {
        boolean isBLEUse = false;

        int idx = -1;

        if (MainActivity.pairedBleDevices.size() > 0) {
            for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {

                if (MainActivity.pairedBleDevices.get(i).vehicleID == MainActivity.getActiveCarId()) {
                    idx = i;
                    break;
                }
            }
        }

        if (idx >= 0) {

            PairedBleDevice pairedBleDevice =  MainActivity.pairedBleDevices.get(idx);
            isBLEUse = pairedBleDevice.flagBLEUse;
        }

        return isBLEUse;
    }


    /**
     * Turns BLE use on or off for the active car's entry. It then restarts or stops the link
     * through updateActiveVehicleJokerEnabled, and saves and re-arms through
     * updateBleBackgroundTask. With no matching entry only the range refresh and the background
     * update run.
     */
    public static void updateBleUseFlag(Context pContext, boolean isChecked) {
        Log.i("CANLOCKPro-BLE", "BLE updateEditedActiveVehicleBLEUse()  pIsBLEUse:" + isChecked);

        try {
            if (!isChecked) {
                // Refreshes the range status and the notification before the flag changes.
                updateDeviceInRangeStatus(false);
            }

            int idx = -1;

            if (MainActivity.pairedBleDevices.size() > 0) {

                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {

                    if (MainActivity.pairedBleDevices.get(i).vehicleID == MainActivity.getActiveCarId()) {
                        idx = i;
                        break;
                    }
                }
            }

            if (idx >= 0) {

                PairedBleDevice pairedBleDevice =  MainActivity.pairedBleDevices.get(idx);

                // BLE use
                pairedBleDevice.flagBLEUse = isChecked;

                // Stores back the same object that was changed above; the list slot keeps that
                // reference.
                MainActivity.pairedBleDevices.set(idx, pairedBleDevice);

                // Starts a thread that sends a joker command, a range check or a stop, according
                // to the new flags.
                updateActiveVehicleJokerEnabled();
            }

            // This also saves the settings, but only while MainActivity.instance exists.
            updateBleBackgroundTask(pContext);      // Set alarm.

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CANLOCKPro-BLE", "BLE updateEditedActiveVehicleBLEUse()  Exception:" + e);
        }
    }


    /**
     * Sets the motion-detection flag of the active car's entry and saves at once; it does not
     * re-arm the alarm or start or stop the motion service.
     */
    public static void updateJokerMovingFlag(Context pContext, boolean isChecked) {
        Log.d2("CANLOCKPro-BLE", "BLE updateEditedActiveVehicleBLEJokerMoving()  isChecked:" + isChecked);

        try {
            int idx = -1;

            if (MainActivity.pairedBleDevices.size() > 0) {

                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {

                    if (MainActivity.pairedBleDevices.get(i).vehicleID == MainActivity.getActiveCarId()) {
                        idx = i;
                        break;
                    }
                }
            }

            if (idx >= 0) {

                PairedBleDevice pairedBleDevice =  MainActivity.pairedBleDevices.get(idx);

                // Joker moving
                pairedBleDevice.flagBLEJokerMoving = isChecked;

                MainActivity.pairedBleDevices.set(idx, pairedBleDevice);

                Common.saveSettings(pContext);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CANLOCKPro-BLE", "BLE updateEditedActiveVehicleBLEFlagJokerMoving() Exception: " + e);
        }
    }


    /**
     * Sets the joker flag of the active car's entry; saving and the alarm come from
     * updateBleBackgroundTask.
     */
    public static void updateJokerFunctionEnabled(Context context, boolean isFunctionEnabled) {
        Log.d2("CANLOCKPro-BLE", "BLE updateEditedActiveVehicleBLEJokerFunction()  isFunctionEnabled:" + isFunctionEnabled);

        try {
            if (!isFunctionEnabled) {
                updateDeviceInRangeStatus(false);
            }

            int idx = -1;

            if (MainActivity.pairedBleDevices.size() > 0) {

                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {

                    if (MainActivity.pairedBleDevices.get(i).vehicleID == MainActivity.getActiveCarId()) {
                        idx = i;
                        break;
                    }
                }
            }

            if (idx >= 0) {

                PairedBleDevice pairedBleDevice =  MainActivity.pairedBleDevices.get(idx);

                // Joker
                pairedBleDevice.flagBLEJoker = isFunctionEnabled;

                MainActivity.pairedBleDevices.set(idx, pairedBleDevice);
            }

            updateBleBackgroundTask(context);      // Set alarm.

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the manual-confirm flag of the active car's entry; saving and the alarm come from
     * updateBleBackgroundTask.
     */
    public static void updateJokerManConfirm(Context context, boolean isChecked) {
        Log.d2("CANLOCKPro-BLE", "BLE updateEditedActiveVehicleBLEJokerManConfirm()  isChecked:" + isChecked);

        try {
            int idx = -1;

            if (MainActivity.pairedBleDevices.size() > 0) {

                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {

                    if (MainActivity.pairedBleDevices.get(i).vehicleID == MainActivity.getActiveCarId()) {
                        idx = i;
                        break;
                    }
                }
            }

            if (idx >= 0) {

                PairedBleDevice pairedBleDevice =  MainActivity.pairedBleDevices.get(idx);

                // Joker manual confirm
                pairedBleDevice.flagBLEJokerManConfirm = isChecked;

                MainActivity.pairedBleDevices.set(idx, pairedBleDevice);
            }

            updateBleBackgroundTask(context);      // Set alarm.

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Joker flag of the first entry matching the active car, or false.
     */
    public static boolean isActiveVehicleBleJoker() {
        boolean isBLEJoker = false;

        int idx = -1;

        if (MainActivity.pairedBleDevices.size() > 0) {
            for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                if (MainActivity.pairedBleDevices.get(i).vehicleID == MainActivity.getActiveCarId()) {
                    idx = i;
                    break;
                }
            }
        }

        if (idx >= 0) {

            PairedBleDevice pairedBleDevice =  MainActivity.pairedBleDevices.get(idx);
            isBLEJoker = pairedBleDevice.flagBLEJoker;
        }

        return isBLEJoker;
    }


    /**
     * Manual-confirm flag of the first entry matching the active car, or false. When it is true,
     * automatic joker sends give way to range checks, and a notification asks the user instead.
     */
    public static boolean isActiveVehicleJokerMan() {
        boolean isJokerMan = false;

        int idx = -1;

        if (MainActivity.pairedBleDevices.size() > 0) {
            for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                if (MainActivity.pairedBleDevices.get(i).vehicleID == MainActivity.getActiveCarId()) {
                    idx = i;
                    break;
                }
            }
        }

        if (idx >= 0) {

            PairedBleDevice pairedBleDevice =  MainActivity.pairedBleDevices.get(idx);
            isJokerMan = pairedBleDevice.flagBLEJokerManConfirm;
        }

        return isJokerMan;
    }

    /**
     * Motion-detection flag of the first entry matching the active car, or false.
     */
    public static boolean isJokerMovingEnabled() {

        boolean flag = false;

        int idx = -1;

        if (MainActivity.pairedBleDevices.size() > 0) {

            for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {

                if (MainActivity.pairedBleDevices.get(i).vehicleID == MainActivity.getActiveCarId()) {
                    idx = i;
                    break;
                }
            }
        }

        if (idx >= 0)
            flag = MainActivity.pairedBleDevices.get(idx).flagBLEJokerMoving;

        return flag;
    }

    /**
     * Saves settings, arms the 6 s alarm and schedules the BLE job when the active car uses BLE,
     * then refreshes the status notification. Nothing happens without MainActivity.instance, which
     * saving needs.
     */
    public static void updateBleBackgroundTask(Context context) {

        Log.d2("CANLOCKPro-BLE", "BLE updateBLEBackgroundTaskForActiveVehicle()");

        try {
            if (MainActivity.instance != null) {
                Common.saveSettings(MainActivity.instance);

                boolean isBLEUse = isActiveVehicleBleUse();
                boolean isBLEEnabled = isBleFeatureEnabled();
                boolean isBLEUseCheck = isActiveVehicleBleUse();

                // isBLEUseCheck reads the same flag as isBLEUse, so the condition reduces to BLE
                // use on the active car.
                if (isBLEUse && (isBLEUseCheck || isBLEEnabled)) {
                    int alarmID = 101;

                    if (!isBLEUseCheck)
                        alarmID = 102;

                    // setBleAlarm uses one fixed request code, so this replaces any alarm already
                    // pending.
                    setBleAlarm(context, 6000L, true, alarmID);

                    BleJobScheduler.schedule(context);
                }

                updateBleNotification(MainActivity.instance);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the ongoing notification when the active car uses BLE and removes it otherwise, since
     * isBleFeatureEnabled returns true.
     */
    public static void updateBleNotification(Context context) {
        Log.d2("CANLOCKPro-BLE", "BLE updateBLENotification()");

        try {
            boolean isBLEUse = isActiveVehicleBleUse();
            boolean isBLEEnabled = isBleFeatureEnabled();
            boolean isBLEJoker = isActiveVehicleBleJoker();

            if (isBLEUse && (isBLEJoker || isBLEEnabled)) {
                showBleNotification(context);
            } else {
                hideBleNotification(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE updateBLENotification() Exception:" + e.toString());
        }
    }

    /**
     * Returns the stored central ID hex of the first entry for the vehicle, or null when there are
     * no paired entries, no cars, or no match. The send methods treat null as nothing to send.
     */
    public static String getCentralIdForVehicle(int vehicleId) {
        String strCentralID = null;

        Log.d2("CANLOCKPro-BLE", "BLE getCentralIDForVehicleID() for carID:" + vehicleId);

        if (MainActivity.pairedBleDevices.size() == 0) {
            Log.d2("CANLOCKPro-BLE", "BLE getCentralIDForVehicleID() MainActivity.pairedBleDevices.size() == 0, return");

        } else if (MainActivity.cars.size() == 0) {
            Log.d2("CANLOCKPro-BLE", "BLE getCentralIDForVehicleID() MainActivity.cars.size() == 0, return");

        } else {

            int idx = -1;

            if (MainActivity.pairedBleDevices.size() > 0) {
                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {

                    if (MainActivity.pairedBleDevices.get(i).vehicleID == vehicleId) {
                        idx = i;
                        break;
                    }
                }
            }

            if (idx >= 0 && idx < MainActivity.pairedBleDevices.size()) {

                strCentralID = MainActivity.pairedBleDevices.get(idx).centralID;
            }

            Log.d2("CANLOCKPro-BLE", "getSNForVehicleID() idx:" + idx + "   strCentralID:" + strCentralID);
        }

        return strCentralID;
    }


    /**
     * True when the active car uses BLE and an active car exists; the middle check holds because
     * isBleFeatureEnabled returns true.
     */
    static boolean isBleActive(Context context) {

        boolean isActiveBLE = isActiveVehicleBleUse();
        boolean isBLEFeatureEnabled = isBleFeatureEnabled();
        boolean isActiveVehicleUseJoker = isActiveVehicleBleJoker();

        if (isActiveBLE && (isBLEFeatureEnabled || isActiveVehicleUseJoker)) {
            return hasActiveVehicle(context);
        }

        return false;
    }

    /**
     * Re-evaluates the active car's BLE state after a change. It re-arms background work, starts
     * the send that the flags call for on a new thread, and syncs the motion service.
     * getPairedIndexForVehicle may drop an entry whose bond is gone, which sends control to the
     * else branch.
     */
    public static void updateBleStateForVehicle(Context context, final boolean isDelaySendBLE) {
        Log.d2("CANLOCKPro-BLE", "BLE updateBLEStateForVehicleID()  isDelaySendBLE:" + isDelaySendBLE);

        // Keeps an earlier context if one is already set.
        if (initContext == null)
            initContext = context;

        try {
            int arrayIdx = getPairedIndexForVehicle(context, MainActivity.getActiveCarId());

            Log.d2("CANLOCKPro-BLE", "BLE updateBLEStateForVehicleID()  idx:" + arrayIdx);

            if (arrayIdx >= 0) {
                PairedBleDevice pairedBleDevice = MainActivity.pairedBleDevices.get(arrayIdx);

                updateBleBackgroundTask(context);

                // A car that neither uses BLE nor is marked active gets its range status and
                // notification cleared.
                if (!pairedBleDevice.flagBLEUse && !pairedBleDevice.flagBLEActive)
                    updateDeviceInRangeStatus(false);

                if (pairedBleDevice.flagBLEUse) {

                    // Automatic joker: the joker flag is on and manual confirm is off.
                    if (pairedBleDevice.flagBLEJoker && !pairedBleDevice.flagBLEJokerManConfirm) {
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                jokerExecuting = true;

                                if (MainActivity.instance != null) {

                                    if (isDelaySendBLE) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (Exception e) { e.printStackTrace(); }
                                    }

                                    sendBleJoker(MainActivity.instance, MainActivity.getActiveCarId());
                                }
                            }
                        });
                        t.start();
                        t.setName("BLE-updateBLEStateForVehicleID-joker" + System.currentTimeMillis());
                    }
                    else if (pairedBleDevice.flagBLEJoker || pairedBleDevice.flagBLERangeDetector) {

                        // Range check, used when the joker runs with manual confirm or the range
                        // detector is on.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                if (MainActivity.instance != null) {

                                    if (isDelaySendBLE) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    sendBleRange(MainActivity.instance, MainActivity.getActiveCarId());
                                }
                            }
                        });
                        t.start();

                        t.setName("BLE-updateBLEStateForVehicleID-range" + System.currentTimeMillis());
                    }
                }

                // Starts or stops the motion service to match the current flags.
                updateJokerMovingService(context);
            }
            else {
                // No paired entry for the active car, so range state is cleared and motion
                // detection stops.
                updateBleBackgroundTask(context);

                updateDeviceInRangeStatus(false);

                BLEJokerMovingService.stopJokerMovingService(context);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CANLOCKPro-BLE", "BLE updateBLEStateForVehicleID()  Exception:" + e);
        }
    }

    /**
     * Returns the index of the first paired entry for the vehicle, or -1. As a side effect, an
     * entry whose address is no longer among the system's bonded devices is removed and settings
     * are saved. This happens only while the adapter is on, because the bonded set is empty while
     * it is off. On an exception the index found so far is returned.
     */
    public static int getPairedIndexForVehicle(final Context pContext, int pActiveVehicleID) {
        int arrayIdx = -1;

        try {
            // Fills the cache when initBle has not run.
            if (bluetoothAdapter == null) {
                bluetoothManager = (BluetoothManager) pContext.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

            PairedBleDevice pairedBleDevice = null;

            if (MainActivity.pairedBleDevices.size() <= 0)
                return -1;

            int idx = 0;

            for (PairedBleDevice nextPairDevice: MainActivity.pairedBleDevices) {

                if (nextPairDevice.vehicleID == pActiveVehicleID) {

                    arrayIdx = idx;
                    pairedBleDevice = nextPairDevice;
                    break;
                }

                idx++;
            }

            if (arrayIdx < 0)
                return -1;

            if (pairedBleDevice == null)
                return -1;


            String strBleAddress = pairedBleDevice.bleAddress;

            boolean isStillBonded = false;

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bondedDevice : pairedDevices) {
                if ( bondedDevice.getAddress().equalsIgnoreCase(strBleAddress) ) {
                    isStillBonded = true;
                    break;
                }
            }

            // Example: with Bluetooth on and the device unpaired in system settings, the entry is
            // removed and -1 returned; with Bluetooth off, the index comes back unchanged.
            if (bluetoothAdapter.isEnabled() && isStillBonded == false) {

                // Removal needs MainActivity.instance to save; without it the entry stays, yet -1
                // is still returned.
                if (arrayIdx >= 0 && MainActivity.instance != null) {
                    Log.d2("CANLOCKPro-BLE", "BLE getPairedIndexForVehicleID()  remove idx:" + arrayIdx);

                    MainActivity.pairedBleDevices.remove(arrayIdx);
                    Common.saveSettings(MainActivity.instance);
                }

                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE getPairedIndexForVehicleID()  Exception:" + e.toString());
        }

        return arrayIdx;
    }

    /**
     * Can remove a stale entry through getPairedIndexForVehicle.
     */
    public static boolean isActiveVehiclePaired() {
        return getPairedIndexForVehicle(MainActivity.instance, MainActivity.getActiveCarId()) >= 0;
    }

    /**
     * Converts hex text two characters per byte, in either case. A trailing odd character is
     * ignored, so "ABC" gives one byte 0xAB. An empty string gives an empty array and null gives
     * null. On a bad digit the exception is caught and the array is returned with zeros from that
     * point, so "0G12" gives two zero bytes.
     */
    public static byte[] hexToBytes(String pHexStr) {
        byte[] buff = null;

        if (pHexStr == null)
            return null;

        try {
            buff = new byte[pHexStr.length() / 2];
            for (int i = 0; i < buff.length; i++) {
                // The mask and cast keep the 0..255 value as a signed byte, so "FF" gives -1.
                buff[i] = (byte) (Integer.parseInt(pHexStr.substring(i * 2, i * 2 + 2), 16) & 0x0ff);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE getBytes() Exception:" + e);
        }
        return buff;
    }

    /**
     * Like hexToBytes, but odd-length text returns null, and null input returns null through the
     * caught exception.
     */
    public static byte[] hexToBytesChecked(String pHexString) {
        byte[] buff = null;

        try {
            if (pHexString.length() % 2 != 0)
                return null;

            buff = new byte[pHexString.length()/2];
            for (int i = 0; i < pHexString.length()/2; i++) {
                buff[i] = (byte) (Integer.parseInt(pHexString.substring(i * 2, i * 2 + 2), 16) & 0x0ff);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE getBytesFronHexString() Exception:" + e);
        }

        return buff;
    }


    /**
     * Returns true, so every check that ORs it with a joker flag holds whenever BLE use holds.
     */
    public static boolean isBleFeatureEnabled() {
        return true;
    }

    /**
     * Exact, case-insensitive match of Build.MANUFACTURER and Build.MODEL; null fields never
     * match. Callers treat a match as able to advertise.
     */
    static boolean isHuaweiPraLx1() {
        boolean matches = false;

        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;

        if (manufacturer != null && manufacturer.equalsIgnoreCase("HUAWEI")) {
            if (model != null && model.equalsIgnoreCase("PRA-LX1")) {
                matches = true;
            }
        }

        return matches;
    }

    /**
     * The same kind of match, for the model that gets the special raw-reply handling and the 500
     * ms background send limit.
     */
    static boolean isMotorolaXt1572() {
        boolean matches = false;

        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;

        if (manufacturer != null && manufacturer.equalsIgnoreCase("motorola")) {
            if (model != null && model.equalsIgnoreCase("XT1572")) {
                matches = true;
            }
        }

        return matches;
    }

    /**
     * Shows or hides the BLE progress overlay. On show it starts one waiting thread. With no
     * confirmCommand the thread waits 800 ms; with one it waits 1.8 s and, if no confirmation
     * write arrived, runs the same action through the non-BLE command path on the UI thread.
     * Either way it then hides the overlay. The hide path keeps the overlay visible for at least
     * 800 ms.
     */
    public static void lockScreenAndCheckConfirm(final boolean isVisible, final String confirmCommand) {
        Log.e("CANLOCKPro-BLE", "BLE lockScreenAndCheckConfirm() isVisible: " + isVisible);

        if (MainActivity.instance != null) {
            if (progressOverlay != null) {
                if (isVisible) {
                    progressOverlay.bleShowProgressBar(isVisible, false);
                    progressShowTime = System.currentTimeMillis();

                    if (!lockScreenWaiting) {
                        // Cleared before the waiting thread starts (the command is sent after this
                        // call), so a confirmation that arrives before the thread runs still counts.
                        bleCommandConfirmed = false;
                        new Thread(new Runnable() {
                            public void run() {
                                lockScreenWaiting = true;
                                // The body normally runs once, because it ends by clearing the
                                // flag; if it throws before that point, the loop runs again.
                                while (lockScreenWaiting) {
                                    try {
                                        if (confirmCommand == null)
                                            Thread.sleep(800);
                                        else {
                                            Thread.sleep(1800);
                                            Log.e("CANLOCKPro-BLE", "BLE lockScreenAndCheckConfirm() isBLECommandConfirm: " + bleCommandConfirmed);
                                            if (!bleCommandConfirmed) {

                                                // No BLE confirmation: fall back to the regular command path.
                                                if (MainActivity.instance != null) {
                                                    MainActivity.instance.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            // Command prefixes map to fallbacks: CFD0 silent
                                                            // lock, CFD1 silent lock without internal sensors,
                                                            // CFD2 silent unlock, CFD3 and CFD4 aux on and off,
                                                            // and CFD5 and CFD6 valet on and off with a
                                                            // valet-state refresh.
                                                            if (confirmCommand.startsWith("CFD0"))
                                                                MainActivity.instance.doCommand_LockSilent();
                                                            else if (confirmCommand.startsWith("CFD1"))
                                                                MainActivity.instance.doCommand_LockSilentNoInternalSensors();
                                                            else if (confirmCommand.startsWith("CFD2"))
                                                                MainActivity.instance.doCommand_UnlockSilent();
                                                            else if (confirmCommand.startsWith("CFD3"))
                                                                AuxFragment.sendAuxOn();
                                                            else if (confirmCommand.startsWith("CFD4"))
                                                                AuxFragment.sendAuxOff();
                                                            else if (confirmCommand.startsWith("CFD5"))
                                                            {
                                                                ServiceFragment.sendValetOnSms();

                                                                if (uiListener != null) {
                                                                    uiListener.updateValetState();
                                                                }
                                                            }
                                                            else if (confirmCommand.startsWith("CFD6"))
                                                            {
                                                                ServiceFragment.sendValetOffSms();

                                                                if (uiListener != null) {
                                                                    uiListener.updateValetState();
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }

                                        lockScreenWaiting = false;
                                        // Runs on this worker thread, not on the UI thread.
                                        progressOverlay.bleShowProgressBar(false, true);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e("CANLOCKPro-BLE", "BLE lockScreenAndCheckConfirm() Exception: " + e);
                                    }
                                }
                            }
                        }).start();
                    }
                }
                else {
                    // Example: hidden 300 ms after showing, the thread sleeps the remaining 500
                    // ms; at 800 ms or later the overlay hides at once.
                    final long timeDiff = System.currentTimeMillis() - progressShowTime;

                    if (timeDiff >= 800) {
                        lockScreenWaiting = false;
                        progressOverlay.bleShowProgressBar(false, true);
                    }
                    else {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(800 - timeDiff);
                                } catch (Exception e) { e.printStackTrace(); }

                                lockScreenWaiting = false;
                                progressOverlay.bleShowProgressBar(false, true);
                            }
                        }).start();
                    }
                }
            }
        }
    }


    /**
     * Subscribes only to ACL connect and disconnect.
     */
    private static IntentFilter createAclFilter() {

        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        return filter;
    }


    /**
     * Registers one shared receiver that forwards to onBroadcastReceive. A second call while
     * registered does nothing, and a failure clears the field so the next call retries.
     */
    public static void registerAclReceiver(Context context) {
        try {
            if (context != null) {

                if (aclReceiver == null) {

                    aclReceiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {
                            BleController.onBroadcastReceive(context, intent);
                        }
                    };

                    // On the application context, which unregisterAclReceiver uses too, whatever
                    // context the caller passed.
                    context.getApplicationContext().registerReceiver(aclReceiver, createAclFilter());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            aclReceiver = null;
        }
    }

    /**
     * Needs initContext; without it the receiver and the field stay as they are.
     */
    public static void unregisterAclReceiver() {
        try {
            if (initContext != null && aclReceiver != null) {

                initContext.getApplicationContext().unregisterReceiver(aclReceiver);
                aclReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Off and On Bluetooth. Must execute in a separate thread.
     *
     */
    public static void toggleBluetooth() {
        // Disables the adapter, waits up to about 5.1 s for it to go off, pauses 500 ms, enables
        // it, waits up to about 10.1 s for it to come back, and then fully resets the controller.
        Log.d2("CANLOCKPro-BLE", "BLE === offOnBTInThisThread() ===");

        long currentTime = System.currentTimeMillis();
        // The start time is stored before the in-progress check, so a call turned away by that
        // check still starts a new 60 s window. Example: a run at 0 s, a refusal at 30 s, and the
        // next run at 61 s.
        if (currentTime - lastOffOnStartTime < 60000) {
            Log.d2("CANLOCKPro-BLE", "BLE === offOnBTInThisThread() too often, return");
            return;
        }

        lastOffOnStartTime = currentTime;

        LogStub.log("offOnBTInThisThread(), " + System.currentTimeMillis());

        if (offOnInProgress) {
            LogStub.log("isOffOnInProgress in isOffOnInProgressoffOnBTInThisThread() - return, " + System.currentTimeMillis());
            return;
        }

        offOnInProgress = true;

        try {
            if (initContext == null)
                initContext = backgroundContext;

            // The manager and adapter are fetched fresh each time.
            bluetoothManager = (BluetoothManager) initContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                offOnInProgress = false;
                return;
            }

            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {
                offOnInProgress = false;
                return;
            }
        }
        catch(Exception e) { e.printStackTrace(); }

        try {
            // Checked again in case the block above threw.
            if (bluetoothAdapter == null) {
                offOnInProgress = false;
                return;
            }

            boolean disableStatus = bluetoothAdapter.disable();
            Log.d2("CANLOCKPro-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter. disable() status:" + disableStatus);

            int timeoutCnt = 0;

            // Polls every 100 ms and leaves when the adapter reports off or after 51 polls;
            // enabling follows either way.
            while (true) {
                Thread.sleep(100);

                if (!bluetoothAdapter.isEnabled()) {
                    break;
                }

                if (timeoutCnt >= 50)
                    break;

                timeoutCnt++;
            }

            Log.d2("CANLOCKPro-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter is disabled");

            // Settling pause between turning off and turning on.
            Thread.sleep(500);

            boolean enableStatus = bluetoothAdapter.enable();
            Log.d2("CANLOCKPro-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter. enable() status:" + enableStatus);

            timeoutCnt = 0;

            // Up to 101 polls of 100 ms for the adapter to report on.
            while (true) {
                Thread.sleep(100);
                if (bluetoothAdapter.isEnabled())
                    break;

                if (timeoutCnt >= 100)
                    break;

                timeoutCnt++;
            }

            // A timeout is only logged; the reset below runs either way.
            if (!bluetoothAdapter.isEnabled()) {
                Log.d2("CANLOCKPro-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter check if enabled TIMEOUT !!!");
                LogStub.log("TIMEOUT !!! in offOnBTInThisThread(), " + System.currentTimeMillis());
            }
            else {
                Log.d2("CANLOCKPro-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter is enabled");
            }

            // After the restart, all server and advertiser objects belong to the old adapter
            // session, so everything is dropped. fullReset also clears offOnInProgress, which the
            // last line clears again.
            fullReset();

        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "offOnBTInThisThread() EXCEPTION:" + e.toString());
        }

        // Also cleared after an exception.
        offOnInProgress = false;
    }


    /**
     * Watchdog for service registration. One second after initBleService asked to add the service,
     * a still-set waitForAddService means no callback came. It then restarts the adapter, posts
     * the error notification at most once per errorToastIntervalMs, and refreshes the UI. It runs
     * only when an adapter is cached.
     */
    public static void startTimeoutOffOnBTWhenWaitForAddService() {
        if (bluetoothAdapter != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);

                        if (waitForAddService == true) {

                            Log.d2("CANLOCKPro-BLE", "startTimeoutOffOnBTWhenWaitForAddService()");
                            LogStub.log("startTimeoutOffOnBTWhenWaitForAddService(), " + System.currentTimeMillis() + ", call offOnBTInThisThread()");

                            // Cleared first, so this timeout acts once per registration.
                            waitForAddService = false;

                            toggleBluetooth();

                            long currentTime = System.currentTimeMillis();

                            // Example: errors at 0 s and 40 s notify once, and an error at 65 s
                            // notifies again.
                            if (currentTime - lastErrorToastTime >= errorToastIntervalMs) {
                                lastErrorToastTime = currentTime;
                                showBtProblemNotification(initContext);
                            }

                            if (MainActivity.instance != null) {
                                if (uiListener != null) {
                                    uiListener.updateUI();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();

            t.setName("BLE-startTimeoutOffOnBTWhenWaitForAddService" + System.currentTimeMillis());
        }
    }


    /**
     * Stops advertising and closes the GATT server, dropping both; below API 18 it does nothing.
     * It leaves commandStarted, the queue and the ACL receiver alone, which fullReset clears.
     */
    public static void resetBle() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        Log.d2("CANLOCKPro-BLE", "resetBLE()");

        // Clearing this lets startAdvertisingTimeout start a fresh thread even while an earlier
        // one is still polling.
        advertisingTimeoutRunning = false;
        connectedFlag = false;

        try {
            if (leAdvertiser != null && advertiseCallback != null)
                leAdvertiser.stopAdvertising(advertiseCallback);

            // Skipped when stopAdvertising throws, so the old advertiser is kept.
            leAdvertiser = null;
            advertiseCallback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (gattServer != null) {
                Log.d2("CANLOCKPro-BLE", "resetBLE() mGattServer.getServices().size():" + gattServer.getServices().size());

                gattServer.clearServices();
                gattServer.close();
                gattServer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "resetBLE() EXCEPTION:" + e.toString());
        }


        if (uiListener != null) {
            uiListener.updateUI();
        }
    }


    /**
     * Records a completed pairing. The first four central ID bytes form a serial that moves to the
     * front of bondIds and bondNames. The pairing is then saved for the active car through
     * savePairedVehicleBleDevice, and settings are written.
     */
    static void saveSNAndNameAndIDBond(Context context, byte[] centralID, final String name, BluetoothDevice device, String strBondID) {
        try {

            // Big-endian, with each byte masked so sign extension cannot spill into the higher
            // bytes: {0x12, 0x9A, 0x00, 0xFF} gives 0x129A00FF.
            int serial = (centralID[0] << 24) & 0xFF000000;
            serial += (centralID[1] << 16) & 0xFF0000;
            serial += (centralID[2] << 8) & 0xFF00;
            serial += centralID[3] & 0xFF;

            Log.d2("CANLOCKPro-BLE", "BLE saveSNAndNameAndID(): 0x" + String.format("%08x", serial) + ",   " + name + ",  " + strBondID);

            int idx = -1;
            if (bondIds.size() > 0) {
                int position = 0;
                for (Integer bondId : bondIds) {

                    if (serial == bondId) {
                        idx = position;
                        break;
                    }
                    position++;
                }
            }

            // Known serial: the ID and name move to the front. Example: IDs [A, B, C] with serial
            // B become [B, A, C].
            if (idx >= 0) {
                bondIds.removeElementAt(idx);
                bondIds.insertElementAt(serial, 0);

                bondNames.removeElementAt(idx);
                // The caller passes the static deviceName as name, so both hold the same value.
                bondNames.insertElementAt(deviceName, 0);

            } else {
                // New serial: it is inserted at the front and the last entry is dropped, keeping
                // the length. Example: [A, B, C] with D becomes [D, A, B].
                bondIds.insertElementAt(serial, 0);
                bondIds.removeElementAt(bondIds.size() - 1);

                if (deviceName != null)
                    bondNames.insertElementAt(deviceName, 0);
                else
                    bondNames.insertElementAt("---", 0);

                bondNames.removeElementAt(bondNames.size() - 1);
            }

            try {
                if (initContext == null) {

                    // Falls back to the activity when initBle has not run.
                    initContext = MainActivity.instance;
                }

                if (initContext != null) {

                    savePairedVehicleBleDevice(initContext, centralID, deviceName, device.getAddress(), MainActivity.getActiveCarPhone(), MainActivity.getActiveCarName(), strBondID);
                }
                else {
                    Log.d2("CANLOCKPro-BLE", "onCharacteristicWriteRequest() contextFromInit == null");
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d2("CANLOCKPro-BLE", "onCharacteristicWriteRequest() Exception:" + e.toString());
            }

            Common.saveSettings(context);

        } catch (Exception exception) {
            exception.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "saveSNAndNameAndID() exception:" + exception.toString());
        }
    }

    /**
     * Replaces any entry for this central ID or for the active car with a fresh entry that has
     * use, active and joker turned on. It then saves, tells listeners that pairing finished with
     * code 1, and plays the bonded sound. The central ID is stored as uppercase hex, two
     * characters per byte.
     */
    static void savePairedVehicleBleDevice(Context pContext, byte[] pDSCentralID, String pDeviceName, String bleDeviceAddress, String vehiclePhone, String vehicleName, String strBondID) {
        String strCentralID;

        try {
            // centralID
            strCentralID = "";
            for (int i = 0; i < pDSCentralID.length; i++) {
                strCentralID = strCentralID + String.format("%02X", pDSCentralID[i]);
            }

            Log.d2("CANLOCKPro-BLE", "BLE savePairedVehicleBLEDevice() centralID: 0x" + strCentralID + "   " + pDeviceName + "   " + bleDeviceAddress + "   " + vehiclePhone +
                    "   id:" + MainActivity.getActiveCarId() + "   strBondID:" + strBondID );

            int size = MainActivity.pairedBleDevices.size();

            if (size > 0) {
                // Each pass removes the first entry matching the central ID or the active car, so
                // after as many passes as there were entries every match is gone. Example: three
                // entries with two matches lose both in the first two passes.
                for (int k = 0; k < size; k++) {
                    int idx = -1;

                    if (MainActivity.pairedBleDevices.size() > 0) {
                        int i = 0;
                        for (PairedBleDevice pairedDevice : MainActivity.pairedBleDevices) {

                            if (pairedDevice.centralID.equalsIgnoreCase(strCentralID) ||
                                    pairedDevice.vehicleID == MainActivity.getActiveCarId()) {
                                idx = i;
                                break;
                            }
                            i++;
                        }

                        if (idx >= 0) {
                            MainActivity.pairedBleDevices.get(idx);
                            MainActivity.pairedBleDevices.remove(idx);
                        }
                    }
                }
            }

            PairedBleDevice pairedBleDevice = new PairedBleDevice();

            // A missing name is stored as an empty string.
            if (pDeviceName == null) {
                pDeviceName = "";
            }

            pairedBleDevice.deviceName = pDeviceName;
            pairedBleDevice.centralID = strCentralID;
            pairedBleDevice.bleAddress = bleDeviceAddress;
            // The entry belongs to whichever car is active when pairing finishes.
            pairedBleDevice.vehicleID = MainActivity.getActiveCarId();
            pairedBleDevice.vehiclePhoneNumber = vehiclePhone;
            pairedBleDevice.flagBLEActive = true;
            pairedBleDevice.flagBLEUse = true;
            pairedBleDevice.flagBLEJoker = true;

            // With ten or more entries the new one is not added, while saving and the finish
            // callback still run.
            if (MainActivity.pairedBleDevices.size() < 10) {
                Log.d2("CANLOCKPro-BLE", "BLE savePairedVehicleBLEDevice() add BLE device to vPairedBLEDevices");

                MainActivity.pairedBleDevices.add(pairedBleDevice);
            }

            Common.saveSettings(pContext);

            if (uiListener != null) {
                uiListener.updateUI();

                uiListener.blePairFinish(1);
            }

            Common.playBonded(MainActivity.instance);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "savePairedVehicleBLEDevice() exception:" + e.toString());
        }
    }

    /**
     * Returns false after asking the user to turn Bluetooth on, which happens only when the
     * adapter is off and MainActivity.instance exists; the answer returns to the activity with
     * request code 121. Returns true when Bluetooth is on, when there is no activity to ask from,
     * or on an exception.
     */
    public static boolean checkBtAdapterOn(Context context) {
        Log.d2("CANLOCKPro-BLE", "BLE checkBTAdapterOn()");
        try
        {
            if (bluetoothAdapter == null) {
                bluetoothManager 	= (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter 	= bluetoothManager.getAdapter();
            }

            // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            if (!bluetoothAdapter.isEnabled())
            {
                if (MainActivity.instance != null) {
                    bluetoothManager = (BluetoothManager) MainActivity.instance.getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();

                    // Both activity flags are set before the system dialog opens.
                    MainActivity.disableTemporaryEnterAppCode = true;
                    MainActivity.disableEnterAppCodeOnResume = true;

                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    MainActivity.instance.startActivityForResult(enableBtIntent, 121);
                    return false;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE checkBTAdapterOn() Exception: " + e.toString());
        }

        return true;
    }

    /**
     * Handles a device connecting to the GATT server. Outside bonding it ignores devices other
     * than the active car's stored address, and during bonding it ignores devices that are already
     * bonded. Accepted connections may post the manual-authorization notification, stop
     * advertising and record the link. During bonding they also open a client connection back to
     * read the device name.
     */
    static void onGattServerConnected(final BluetoothDevice device, int status, int newState) {

        Log.d2("CANLOCKPro-BLE", "BLE gattServer_onConnected()");
        LogStub.log("gattServer_onConnected(), " + System.currentTimeMillis() + ", " + taskCounter);

        String deviceAlias = null;
        if (device != null) {
            try {
                deviceAlias = getDeviceAlias(device);
            } catch(Exception e) { e.printStackTrace(); }
        }

        try {
            // The address filter applies only when the active car has an entry with an address;
            // otherwise any device is accepted.
            if (bondCommandActive == false) {
                PairedBleDevice pairedBleDevice = getActiveVehicleEntry();
                if (device != null && device.getAddress() != null) {
                    if (pairedBleDevice != null && pairedBleDevice.bleAddress != null) {
                        if (!device.getAddress().equalsIgnoreCase(pairedBleDevice.bleAddress)) {
                            Log.d2("CANLOCKPro-BLE", "BLE gattServer_onConnected() NOT active vehicle BLE device, return");
                            return;
                        }
                    }
                }
            }
            else {
                if (device != null) {
                    // A bond cycle wants a device that is not yet bonded, so a bonded one returns
                    // here.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Log.e("CANLOCKPro-BLE", "BLE gattServer_onConnected() getBondState: BOND_BONDED, return");
                        return;
                    } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        Log.e("CANLOCKPro-BLE", "BLE gattServer_onConnected() getBondState: BOND_NONE");
                    } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                        Log.e("CANLOCKPro-BLE", "BLE gattServer_onConnected() getBondState: BOND_BONDING");
                    } else {
                        Log.e("CANLOCKPro-BLE", "BLE gattServer_onConnected() unknown device state ...");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CANLOCKPro-BLE", "BLE gattServer_onConnected() device filter Exception: " + e);
        }


        try {
            // Manual confirm needs the global enable, joker, BLE use and the manual flag all
            // turned on.
            if (Common.enabledFlag && isActiveVehicleBleJoker() && isActiveVehicleBleUse() && isActiveVehicleJokerMan()) {
                Log.d2("CANLOCKPro-BLE", "BLE gattServer_onConnected() jokerManAuthThrottleTime: " + jokerManAuthThrottleTime);

                // Example: with jokerManAuthDisconnectSeconds at 60, connections at 0 s and 40 s
                // notify once; both time limits must pass.
                if (System.currentTimeMillis() - jokerManAuthThrottleTime > (Common.jokerManAuthDisconnectSeconds * 1000)) {
                    if (System.currentTimeMillis() - connectSoundTime > 5000) {
                        showJokerManualAuthNotification(backgroundContext);            // Joker Authorize

                        jokerManAuthThrottleTime = System.currentTimeMillis();
                    }
                }
            }

        }
        catch(Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE play connect sound Exception: " + e);
        }


        if (device != null) {
            Log.d2("CANLOCKPro-BLE", "BLE +++ gattServer_onConnected() device: " + device.getAddress());

            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {

                device.getType();

                LogStub.log("BOND_BONDED device alias:" + deviceAlias);

                if (deviceAlias != null && deviceAlias.startsWith("DS--Joker")) {

                }
            }
            else {
                String bondAddress = null;

                try {
                    bondAddress = device.getAddress();
                }catch(Exception e) { e.printStackTrace(); }

                LogStub.log("NOT BOND_BONDED !!! device alias:" + getDeviceAlias(device) + "  address: " + bondAddress);
            }

        } else {
            Log.d2("CANLOCKPro-BLE", "BLE +++ gattServer_onConnected() device null");
        }

        // Outside bonding the link is up, so the busy flag clears and advertising stops; during
        // bonding both stay until disconnect or timeout.
        if (bondCommandActive == false) {

            // Stopping advertising runs on its own thread 10 ms later, not inside the callback.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(10);

                        commandStarted = false;

                        stopAdvertising();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }

        try {
            connectedFlag = true;

            connectCount++;

            lastConnectedTime = System.currentTimeMillis();

            connectedDevice = device;

            // A client connection from an earlier bond is closed before the handle is replaced.
            if (gatt != null) {
                gatt.close();
            }
            if (bondCommandActive && device != null) {
                nameCharacteristic = null;

                Log.d2("CANLOCKPro-BLE", "BLE gattServer_onConnected() device.getName()  " + device.getName());

                // With autoConnect false this is a single direct attempt, and the LE transport is
                // named explicitly. Its callbacks go to gattCallback, which initBleService built.
                gatt = device.connectGatt(initContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
            else {
                nameCharacteristic = null;
                gatt = null;
            }

            // The first sendBlePacket on this link then sends the command itself rather than
            // filler.
            packetNumber = 0;

            connectTime = System.currentTimeMillis();

        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", " Exception:" + e.toString());
        }
    }

    /**
     * Handles a device dropping from the GATT server. After the address filter used outside
     * bonding, it ends bonding, clears the connection flag and refreshes range. A worker thread
     * then closes and resets the server and either restarts the adapter or starts the next cycle.
     */
    static void onGattServerDisconnected(final BluetoothDevice device, int status, int newState) {

        String strDeviceAlias = null;

        if (device != null) {
            strDeviceAlias = getDeviceAlias(device);

            Log.d2("CANLOCKPro-BLE", "BLE +++ gattServer_onDisconnected() device: " + device.getAddress() + "   deviceAlias:" + strDeviceAlias);
        } else {
            Log.d2("CANLOCKPro-BLE", "BLE +++ gattServer_onDisconnected() ...");
        }

        try {
            if (bondCommandActive == false) {
                PairedBleDevice pairedBleDevice = getActiveVehicleEntry();
                if (device != null && device.getAddress() != null) {
                    if (pairedBleDevice != null && pairedBleDevice.bleAddress != null) {
                        if (!device.getAddress().equalsIgnoreCase(pairedBleDevice.bleAddress)) {
                            Log.d2("CANLOCKPro-BLE", "BLE gattServer_onDisconnected() NOT active vehicle BLE device, return");
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CANLOCKPro-BLE", "BLE gattServer_onDisconnected() NOT active vehicle BLE device Exception: " + e);
        }

        try {
            if (debugJokerCommand) {
                long time = System.currentTimeMillis();
                LogStub.log("joker gattServer_onDisconnected(), " + time + ", connection time:" + (time - connectTime) + ", " + taskCounter);
            } else {
                LogStub.log("BLE +++ gattServer_onDisconnected() debugIsJokerExecuteCommandOrAddToQueue:" + debugJokerCommand);
            }

            debugJokerCommand = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        debugJokerCommand = false;

        // Any accepted disconnect ends a pairing cycle.
        bondCommandActive = false;

        connectedFlag = false;

        // Recomputes range from the current connections rather than from the argument.
        updateDeviceInRangeStatus(false);

        Thread t = new Thread(new Runnable() {
            public void run() {
                try {

                    if (device != null && gattServer != null) {
                        // The connection is cancelled before the server closes; resetBle below
                        // also closes a server that is still open.
                        gattServer.cancelConnection(device);

                        gattServer.clearServices();
                        gattServer.close();
                        gattServer = null;
                    }

                    connectedDevice = null;

                    Thread.sleep(50);

                    Log.d2("CANLOCKPro-BLE", "BLE gattServer_onDisconnected() Thread  call resetBLE()");

                    // Also stops any advertising that is still running.
                    resetBle();

                    commandStarted = false;

                    // Bluetooth off/on at most once a minute.
                    long sinceLastReset = System.currentTimeMillis() - lastBtResetTime;
                    // Example: with resetOnDisconnect set, connectCount at 3 and the last restart
                    // 90 s ago, the adapter restarts; with the last restart 30 s ago, the normal
                    // path runs.
                    if (resetOnDisconnect && connectCount >= 3 && sinceLastReset >= 60000) {

                        lastBtResetTime = System.currentTimeMillis();

                        toggleBluetooth();
                    }
                    else {
                        // On the normal path the command queued while the link was busy is sent
                        // after a 500 ms pause. Without one, the persistent-connection start is
                        // re-sent so the vehicle can reconnect without waiting for the next
                        // background tick.
                        Vector<String> queued = commandQueue.isEmpty() ? null : commandQueue.get(0);
                        commandQueue.clear();

                        Thread.sleep(500);

                        if (queued != null) {
                            // The entry slots follow sendBleQueue: 0 is the command, 1 the bond
                            // flag and 2 the central ID hex.
                            sendBleQueue(initContext, hexToBytes(queued.get(2)), queued.get(0), queued.get(1).equals("1"));
                        } else if (isBleActive(initContext)) {
                            sendBlePersistConnStart(initContext, MainActivity.getActiveCarId());
                        }
                    }

                    // Cleared after either path.
                    resetOnDisconnect = false;

                    if (MainActivity.instance != null) {
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (uiListener != null) {
                                    uiListener.updateUI();
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d2("CANLOCKPro-BLE", "gattServer_onDisconnected() EXCEPTION: " + e.toString());
                }
            }
        });
        t.start();

        t.setName("BLE-gattServer_onDisconnected-resetBLE" + System.currentTimeMillis());

        Log.d2("CANLOCKPro-BLE", "command time: " + (System.currentTimeMillis() - commandStartTime) + " ms");
    }

    /**
     * Answers descriptor writes and reacts to notifications being enabled. It sends the current
     * command first. When that command was a persistent-connection start and the active car uses
     * automatic joker, it follows with a joker command on the same link.
     */
    static void onGattServerDescriptorWrite(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

        Log.d2("CANLOCKPro-BLE", "BLE gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));
        LogStub.log("BLE gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (responseNeeded) {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }

                // Notifications enabled by the central.
                if (value.length == 2 && value[0] == 1 && value[1] == 0) {

                    sendBlePacket(device);

                    // The prefix survives the battery digits, which change only the last two
                    // characters.
                    if (isActiveVehicleBleUse() && currentCommand.startsWith("C4        ")) {

                        boolean isFuncEnabled = isActiveVehicleBleJoker();
                        boolean isBLEUse = isActiveVehicleBleUse();
                        boolean isJokerMan = isActiveVehicleJokerMan();

                        if (isFuncEnabled && isBLEUse && !isJokerMan) {
                            Log.d2("CANLOCKPro-BLE", "BLE gattServer_onDescriptorWriteRequest() sendBLEPacket() sendBLEJoker");

                            currentCommand = "C7        ----------";
                            // Resetting to zero makes the next send the joker command and not
                            // filler.
                            packetNumber = 0;
                            sendBlePacket(device);
                        }
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE gattServer_onDescriptorWriteRequest() Exception: " + e.toString());
        }
    }


    /**
     * Handles writes from the device to the characteristic. A write beginning "CF" confirms a
     * command, and "ER:" unpairs and reports a pairing error without a response. Other writes are
     * answered, then parsed as a notification-enable value, an "SN:" pairing record, a 20-byte
     * text reply, or, on one model, raw joker and range replies.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static void onGattServerCharacteristicWrite(final BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        LogStub.log("gattServer_onCharacteristicWriteRequest(), " + System.currentTimeMillis());

        if (value != null && value.length > 0) {

            // Decoded with the platform default charset.
            String stringValue = new String(value);

            Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest()  bytes:" + bytesToHexString(value));
            LogStub.log("BLE gattServer_onCharacteristicWriteRequest() bytes:" + bytesToHexString(value));

            if (value[0] == 'C' && value[1] == 'F') {
                // Read by the overlay thread in lockScreenAndCheckConfirm after its 1.8 s wait.
                // Setting it in time stops the fallback to the non-BLE command path.
                bleCommandConfirmed = true;

                hideProgressbarAfterConfirm();
            }

            if (stringValue.startsWith("ER:")) {
                // Removes the system bond of the writing device; listeners get finish code 2.
                unpairDevice(device);

                if (uiListener != null) {
                    uiListener.updateUI();

                    uiListener.blePairFinish(2);
                }

                return;
            }

        }

        if (responseNeeded) {
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }

        try {

            // The same {1, 0} enable value as a descriptor write; it also triggers a send.
            if (value.length == 2 && value[0] == 1 && value[1] == 0) {
                sendBlePacket(device);
            }
            else if (value[0] == 'S' && value[1] == 'N' && value[2] == ':') {		// SN: central ID and bond ID

                // Layout: bytes 3 to 10 are the central ID and bytes 11 to 14 the bond ID, least
                // significant byte first. Bytes print as lowercase hex, negative ones as their
                // unsigned value, so (byte) -1 gives "ff".
                String strCentralIDHexReceived = String.format("%02x%02x%02x%02x%02x%02x%02x%02x", value[3], value[4], value[5], value[6], value[7], value[8], value[9], value[10]);

                int idBond;
                try {
                    // IDbond
                    int byte1 = (value[11]) & 0x000000ff;
                    int byte2 = (value[12] << 8) & 0x0000ff00;
                    int byte3 = (value[13] << 16) & 0x00ff0000;
                    int byte4 = (value[14] << 24) & 0xff000000;

                    idBond = byte1 + byte2 + byte3 + byte4;
                } catch (Exception e) {
                    e.toString();
                    Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest() get ID bond Exception:" + e.toString());
                    idBond = 0;
                }

                String strIDBond = String.format("%08X", idBond);

                Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest() centralID:0x" + strCentralIDHexReceived + "   IDbond:0x" + strIDBond);

                try {
                    if (initContext != null) {
                        byte centralIDFromSN[] = new byte[8];
                        for (int i = 0; i < 8; i++) {
                            centralIDFromSN[i] = value[i + 3];
                        }

                        // This second value is only logged. Byte 11 is not masked here, so from
                        // 0x80 upward the result differs from idBond.
                        int bondID = 0;
                        try {
                            int byte1 = (value[11]);
                            int byte2 = ((value[12] & 0x000000ff) << 8);
                            int byte3 = ((value[13] & 0x000000ff) << 16);
                            int byte4 = ((value[14] & 0x000000ff) << 24);
                            bondID = byte1 + byte2 + byte3 + byte4;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest() get bondID Exception:" + e.toString());
                        }

                        Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest() bondID:" + bondID);

                        // The uppercase idBond string is what gets stored.
                        saveSNAndNameAndIDBond(initContext, centralIDFromSN, deviceName, device, strIDBond);

                        if (uiListener != null) {
                            uiListener.updateUI();
                        }
                    }
                    else {
                        Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest() contextFromInit == null");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest() get SN Exception:" + e.toString());
                }
            }

            else {

                // Text replies are exactly 20 bytes, the same length as a command.
                if (value.length == 20) {
                    String strFromBLE = new String(value);
                    Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest() str:'" + strFromBLE + "'" + ", str.length():" + strFromBLE.length());

                    if (strFromBLE.length() == 20) {

                        // setRSSI
                        if (strFromBLE.equalsIgnoreCase("setRSSI OK----------")) {

                            // Confirmation of an RSSI setting shows a short toast on the UI thread
                            // and ends handling.
                            if (MainActivity.instance != null) {
                                MainActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (initContext != null)
                                            Toast.makeText(initContext, "set RSSI OK", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            return;
                        }
                        // RSSI value
                        else if (strFromBLE.indexOf("RSSI:") >= 0) {
                            // Characters 5 to 7 hold the value, so "RSSI:-65..." gives "-65". A
                            // value that is not a number is only logged, with no toast.
                            String infoStr = strFromBLE.substring(5, 8).trim();

                            Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest() received RSSI:" + infoStr);

                            try {

                                Integer.parseInt(infoStr);

                                if (uiListener != null) {
                                    uiListener.updateUI();
                                }

                                if (MainActivity.instance != null) {
                                    MainActivity.instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (initContext != null)
                                                Toast.makeText(initContext, "get RSSI OK", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }


                            } catch(Exception e) {
                                e.printStackTrace();
                                Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest() Exception:" + e.toString());
                            }

                            return;
                        }

                        else if (strFromBLE.indexOf("INFO:") >= 0) {
                            // Layout: byte 5 is a length n, bytes 6 to 5+n are the text, and byte
                            // 6+n is a further value. An n above 13 reads past the 20 bytes, and
                            // the exception is caught below.
                            byte strLength = value[5];
                            byte []message = new byte[strLength];
                            for (int i = 0; i < strLength; i++)
                                message[i] = value[i + 6];

                            String infoText = new String(message);

                            byte secondsToDisarm = value[6 + strLength];

                            return;
                        }

                    }
                }

                else {

                    try {
                        System.currentTimeMillis();

                        // Other writes are acted on only for the model matched by
                        // isMotorolaXt1572, and only while an active car exists.
                        if (isMotorolaXt1572() && hasActiveVehicle(initContext)) {

                            String strFromBLE = new String(value);

                            // JOKER
                            if (strFromBLE.startsWith("rawJOKEROK")) {

                                // After 500 ms, and only if the car's device is still connected,
                                // the joker command is sent again; if the device answers each
                                // time, this repeats about every half second.
                                Thread t = new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Thread.sleep(500);

                                            if (isVehicleDeviceConnected(MainActivity.getActiveCarId())) {
                                                Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest() sendBLEPacket() for motorola XT1572");
                                                currentCommand = "C7        ----------";
                                                packetNumber = 0;
                                                sendBlePacket(device);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                t.start();

                            } else if (strFromBLE.startsWith("rawRANGEOK")) {

                                // The same pattern, for the range reply.
                                Thread t = new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Thread.sleep(500);

                                            if (isVehicleDeviceConnected(MainActivity.getActiveCarId())) {
                                                Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest() sendBLEPacket() for motorola XT1572");
                                                currentCommand = "rawRANGE  ----------";
                                                packetNumber = 0;
                                                sendBlePacket(device);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                t.start();
                            }
                        }
                    }
                    catch(Exception e) { e.printStackTrace(); }
                }

                // Refreshes the UI after every write that reaches this point.
                if (uiListener != null) {
                    uiListener.updateUI();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE gattServer_onCharacteristicWriteRequest() at end Exception:" + e.toString());
        }

    }


    /**
     * A client connect during bonding starts service discovery so the name characteristic can be
     * found; every client connect asks for balanced connection priority.
     */
    static void onGattConnected(BluetoothGatt gatt, int status, int newState) {
        Log.d2("CANLOCKPro-BLE", "BLE --- gatt_onConnected()");

        try {
                if (bondCommandActive) {

                    try {

                        BluetoothDevice device = gatt.getDevice();

                        if (device != null) {
                            String deviceName = device.getName();
                            Log.d2("CANLOCKPro-BLE", "BLE gatt_onConnected()  gatt.Device name: " + deviceName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("CANLOCKPro-BLE", "BLE gatt_onConnected() Exception: " + e);
                    }

                    // Attempts to discover remote services.
                    boolean gattDiscServicesStatus = gatt.discoverServices();
                    Log.d2("CANLOCKPro-BLE", "BLE gatt_onConnected() gattDiscServicesStatus: " + gattDiscServicesStatus);
                }

            Log.d2("CANLOCKPro-BLE", "BLE gatt_onConnected() call requestConnectionPriority()");

            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);

        } catch (Exception e) {
            Log.d2("CANLOCKPro-BLE", "BLE gatt_onConnected()  Exception:" + e.toString());
        }
    }


    /**
     * Looks for the Device Name characteristic in each discovered service and starts a read 200 ms
     * later on its own thread. One read thread starts per service, and each reads whatever
     * nameCharacteristic holds when it runs.
     */
    static void onGattServicesDiscovered(final BluetoothGatt gatt, int status) {

        Log.d2("CANLOCKPro-BLE", "BLE gatt_onServicesDiscovered()");

        try {
            BluetoothDevice device = gatt.getDevice();
            if (device != null) {

                String deviceName = device.getName();

                Log.d2("CANLOCKPro-BLE", "BLE gatt_onServicesDiscovered()  gatt.Device name: " + deviceName);
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.e("CANLOCKPro-BLE", "BLE gatt_onServicesDiscovered() Exception: " + e);
        }

        if (gatt.getServices().size() > 0) {

            for (BluetoothGattService gattService : gatt.getServices()) {

                // Device Name characteristic
                if (gattService.getCharacteristics().size() > 0) {
                    for (BluetoothGattCharacteristic gattCharacter : gattService.getCharacteristics()) {

                        if (gattCharacter.getUuid().toString().equalsIgnoreCase("00002a00-0000-1000-8000-00805f9b34fb")) {
                            nameCharacteristic = gattCharacter;
                            break;
                        }
                    }
                }

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        boolean readNameStatus = gatt.readCharacteristic(nameCharacteristic);
                        Log.d2("CANLOCKPro-BLE", "BLE --- gatt_onServicesDiscovered() readCharacteristic(charactNameUUID) in Thread status:" + readNameStatus);
                    }
                });
                t.start();
                t.setName("BLE-gatt_onServicesDiscovered-call-readCharacteristic" + System.currentTimeMillis());
            }
        }
        else {
            Log.d2("CANLOCKPro-BLE", "BLE gatt_onServicesDiscovered() gatt.getServices().size() = 0 ...");
        }

    }

    static void onGattDisconnected(BluetoothGatt gatt, int status, int newState) {
        Log.d2("CANLOCKPro-BLE", "BLE --- gatt_onDisconnected()");
    }


    /**
     * Stores a successful read as deviceName, decoded with the default charset, and sets it as the
     * system alias of the device; the name is later saved with the pairing.
     */
    static void onGattCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onCharacteristicRead() GATT_SUCCESS");
        } else {
            Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onCharacteristicRead() status: " + status);
        }

        LogStub.log("gatt_onCharacteristicRead(), " + System.currentTimeMillis());

        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = characteristic.getValue();

                if (value != null && value.length > 0) {
                    deviceName = new String(value);

                    Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onCharacteristicRead() val:" + deviceName);
                    Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onCharacteristicRead() set device name");

                    BluetoothDevice device = gatt.getDevice();
                    if (device != null) {
                        setDeviceAlias(device, deviceName);
                    }
                }
            }
            else {
                Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onCharacteristicRead() val==null");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onCharacteristicRead()  Exception:" + e.toString());
        }
    }


    /**
     * First paired entry for the vehicle, or null.
     */
    public static PairedBleDevice findPairedEntry(int pVehicleID) {
        if (MainActivity.pairedBleDevices.size() > 0) {
            for (PairedBleDevice pairedBleDevice : MainActivity.pairedBleDevices) {
                if (pairedBleDevice.vehicleID == pVehicleID) {
                    return pairedBleDevice;
                }
            }
        }

        return null;
    }

    /**
     * Empty string when the vehicle has no entry.
     */
    public static String getDeviceNameForVehicle(int pVehicleID) {
        String strName = "";

        PairedBleDevice pairedBleDevice = findPairedEntry(pVehicleID);
        if (pairedBleDevice != null) {
            strName = pairedBleDevice.deviceName;
        }

        return strName;
    }

    /**
     * Empty string when the vehicle has no entry; shown in the in-range notification text.
     */
    public static String getVehiclePhoneNumber(int pVehicleID) {
        String strName = "";

        PairedBleDevice pairedBleDevice = findPairedEntry(pVehicleID);
        if (pairedBleDevice != null) {
            strName = pairedBleDevice.vehiclePhoneNumber;
        }

        return strName;
    }


    /**
     * True when any paired entry belongs to the active car.
     */
    public static boolean isActiveVehicleInList() {
        boolean isactiveCarInList = false;

        int idx = -1;

        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedBleDevice nextPairBLEDevice : MainActivity.pairedBleDevices) {

                if (nextPairBLEDevice.vehicleID == MainActivity.getActiveCarId()) {
                    idx = i;
                    break;
                }
                i++;
            }
        }

        if (idx >= 0)
            isactiveCarInList = true;

        return isactiveCarInList;
    }


    /**
     * Posts the adapter-error notification under notificationId; tapping it opens MainActivity and
     * dismisses it. Nothing happens with a null context.
     */
    static void showBtProblemNotification(Context context) {
        Log.d2("CANLOCKPro-BLE", "BLE showNotificationBTProblem");

        if (context != null) {
            try {
                Intent notifyIntent = new Intent(context, MainActivity.class);
                PendingIntent notifyClickPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);


                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(initContext, notificationChannelId);
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
                notificationBuilder.setContentTitle("BLE Peripheral");
                notificationBuilder.setContentText("BLE Error");
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(notifyClickPendingIntent);
                notificationBuilder.setAutoCancel(true);


                Notification notification = notificationBuilder.build();

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(notificationId, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends one packet of the current command to a connected device. When packetNumber is not
     * zero, filler dashes go out. At zero during bonding, it starts a name read when it can and
     * sends the command as-is one second later. Otherwise it rewrites fields by prefix, stamps the
     * app version where the prefix allows, and notifies. packetNumber rises after every call,
     * whether or not anything was sent.
     */
    static void sendBlePacket(final BluetoothDevice device) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        if (device == null)
            return;

        try {
            // Runs on every call, filler included, so currentCommand keeps the battery digits: "C4
            // ----------" at 57% becomes "C4        --------57".
            appendBatteryLevelToCommand(initContext);

            Log.d2("CANLOCKPro-BLE", "BLE sendBLEPacket() packetNr:" + packetNumber + "  to device: " + getDeviceAlias(device));

            if (packetNumber != 0) {
                Log.d2("CANLOCKPro-BLE", "sendBLEPacket() default:" + "--------------------");

                try {
                    bleCharacteristic.setValue("--------------------".getBytes());
                    gattServer.notifyCharacteristicChanged(device, bleCharacteristic, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (bondCommandActive) {

                // The bond path sends currentCommand without the prefix rewriting or the version
                // bytes.
                if (nameCharacteristic != null && gatt != null) {
                    boolean readNameStatus = gatt.readCharacteristic(nameCharacteristic);

                    Log.d2("CANLOCKPro-BLE", "sendBLEPacket() isBondCommand readNameStatus:" + readNameStatus);
                }

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1000);

                            Log.d2("CANLOCKPro-BLE", "sendBLEPacket() isBondCommand strBLECommand:" + currentCommand);

                            boolean status1 = bleCharacteristic.setValue(currentCommand.getBytes());
                            boolean status2 = gattServer.notifyCharacteristicChanged(device, bleCharacteristic, false);

                            // Reset whether or not the send succeeded.
                            connectCount = 0;

                            if (!status1 || !status2) {
                                Log.d2("CANLOCKPro-BLE", "ERROR - sendBLEPacket() isBondCommand strBLECommand:" + currentCommand + ", status1:" + status1 + ", status2" + status2);
                                LogStub.log("error-sendBLEPacket(), " + System.currentTimeMillis() + ", strBLECommand:" + currentCommand + ", status1:" + status1 + ", status2" + status2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {

                Log.d2("CANLOCKPro-BLE", "sendBLEPacket() strBLECommand:" + currentCommand);

                try {
                    // The rewrites below work on a byte copy, so currentCommand keeps its text.
                    if (bleCharacteristic != null && gattServer != null) {

                        byte[] bytes = currentCommand.getBytes();

                        boolean sendCommon = true;

                        // C0 runs fullReset before the packet is built, which also clears
                        // bondCommandActive and closes the server.
                        if (currentCommand.startsWith("C0")) {
                            fullReset();
                        }


                        // Channel flags: a '1' at character 11 becomes '0' plus byte 1 in bytes 10
                        // and 11; otherwise a '1' at character 12 becomes '0' plus byte 2.
                        if (currentCommand.startsWith("C6")) {
                            if (bytes[11] == '1') {
                                bytes[10] = '0';
                                bytes[11] = 1;
                            } else if (bytes[12] == '1') {
                                bytes[10] = '0';
                                bytes[11] = 2;
                            }

                            sendCommon = true;
                        } else if (currentCommand.startsWith("CA")) {
                            // Example: "CA        0-1-------" has its '1' at character 12, giving
                            // bytes 10 and 11 of '0' and 2, while "CA        01--------" gives '0'
                            // and 1. Bytes 14 and 15 then become zero, and the version overwrites
                            // bytes 12 and 13.
                            if (bytes[11] == '1') {
                                bytes[10] = '0';
                                bytes[11] = 1;
                            } else if (bytes[12] == '1') {
                                bytes[10] = '0';
                                bytes[11] = 2;
                            }

                            bytes[14] = 0;
                            bytes[15] = 0;
                            sendCommon = true;
                        } else if (currentCommand.startsWith("05")) {
                            // Raw parameter bytes taken from commandParamA and commandParamB.
                            bytes[10] = (byte) (commandParamA);
                            bytes[11] = (byte) (commandParamB);
                            sendCommon = true;
                        }
                        else if (currentCommand.startsWith("C5") || currentCommand.startsWith("C1") || currentCommand.startsWith("C7") || currentCommand.startsWith("ra") || currentCommand.startsWith("C4")) {
                            updateDeviceInRangeStatus(true);
                            sendCommon = true;
                        }
                        else if (currentCommand.startsWith("CB")) {
                            updateDeviceInRangeStatus(false);
                            sendCommon = true;
                        }
                        else if (currentCommand.startsWith("CFD0")) {						//SILENT_LOCK_ON
                            sendCommon = false;
                            // The hash characters are stripped before hex conversion.
                            String strLockSilent = "##05220101D6";
                            strLockSilent = removeHashes(strLockSilent);
                            byte[] buffLockSilent = hexToBytesChecked(strLockSilent);

                            for (int i = 4; i < bytes.length; i++)
                                bytes[i] = 0;

                            if (buffLockSilent != null) {

                                for (int i = 0; i < bytes.length - 2; i++) {
                                    try {
                                        if (i < buffLockSilent.length)
                                            bytes[i + 2] = buffLockSilent[i];
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d2("CANLOCKPro-BLE", "sendBLEPacket() strLockSilent Exception:" + e);
                                    }
                                }
                            }

                        } else if (currentCommand.startsWith("CFD1")) {			//SILENT_LOCK_NO_INT_DETEC_ON
                            sendCommon = false;
                            String strLockSilentNoSensors = "##05220102D5";
                            strLockSilentNoSensors = removeHashes(strLockSilentNoSensors);
                            byte[] buffLockSilentNoSensors = hexToBytesChecked(strLockSilentNoSensors);

                            for (int i = 4; i < bytes.length; i++)
                                bytes[i] = 0;


                            if (buffLockSilentNoSensors != null) {

                                for (int i = 0; i < bytes.length - 2; i++) {
                                    try {
                                        if (i < buffLockSilentNoSensors.length)
                                            bytes[i + 2] = buffLockSilentNoSensors[i];
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d2("CANLOCKPro-BLE", "sendBLEPacket() strLockSilentNoSensors Exception:" + e);
                                    }
                                }
                            }

                        } else if (currentCommand.startsWith("CFD2")) {						//SILENT_UNLOCK
                            sendCommon = false;
                            String strUnlockSilent = "##05230101D5";
                            strUnlockSilent = removeHashes(strUnlockSilent);
                            byte[] buffUnlockSilent = hexToBytesChecked(strUnlockSilent);

                            for (int i = 4; i < bytes.length; i++)
                                bytes[i] = 0;

                            if (buffUnlockSilent != null) {

                                for (int i = 0; i < bytes.length - 2; i++) {
                                    try {
                                        if (i < buffUnlockSilent.length)
                                            bytes[i + 2] = buffUnlockSilent[i];
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d2("CANLOCKPro-BLE", "sendBLEPacket() strUnockSilent Exception:" + e);
                                    }
                                }
                            }

                        } else if (currentCommand.startsWith("CFD3")) {            //AUX ON
                            sendCommon = false;
                            // The aux-on payload is built from the active car's duration by
                            // buildAuxOnCommand.
                            String strCommandAUXON = buildAuxOnCommand(MainActivity.activeCarIndex);
                            Log.d2("CANLOCKPro-BLE", "sendBLEPacket() strCommandAUXON:" + strCommandAUXON);

                            byte[] buffAuxOn = hexToBytesChecked(strCommandAUXON);

                            for (int i = 4; i < bytes.length; i++)
                                bytes[i] = 0;

                            if (buffAuxOn != null) {

                                for (int i = 0; i < bytes.length - 2; i++) {
                                    try {
                                        if (i < buffAuxOn.length)
                                            bytes[i + 2] = buffAuxOn[i];
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d2("CANLOCKPro-BLE", "sendBLEPacket() buffAuxOn Exception:" + e);
                                    }
                                }
                            }

                        } else if (currentCommand.startsWith("CFD4")) {            //AUX OFF
                            sendCommon = false;
                            String strAuxOff = "##041100EA";
                            strAuxOff = removeHashes(strAuxOff);
                            byte[] buffAuxOff = hexToBytesChecked(strAuxOff);

                            for (int i = 4; i < bytes.length; i++)
                                bytes[i] = 0;

                            if (buffAuxOff != null) {

                                for (int i = 0; i < bytes.length - 2; i++) {
                                    try {
                                        if (i < buffAuxOff.length)
                                            bytes[i + 2] = buffAuxOff[i];
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d2("CANLOCKPro-BLE", "sendBLEPacket() buffAuxOff Exception:" + e);
                                    }
                                }
                            }

                        } else if (currentCommand.startsWith("CFD5")) {            //Valet ON
                            sendCommon = false;
                            String strValetOn = "##040900F2";
                            strValetOn = removeHashes(strValetOn);
                            byte[] bytesValetOn = hexToBytesChecked(strValetOn);

                            for (int i = 4; i < bytes.length; i++)
                                bytes[i] = 0;

                            if (bytesValetOn != null) {

                                for (int i = 0; i < bytes.length - 2; i++) {
                                    try {
                                        if (i < bytesValetOn.length)
                                            bytes[i + 2] = bytesValetOn[i];
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d2("CANLOCKPro-BLE", "sendBLEPacket() bytesValetOn Exception:" + e);
                                    }
                                }
                            }

                        } else if (currentCommand.startsWith("CFD6")) {            //Valet OFF
                            sendCommon = false;
                            String strValetOff = "##040A00F1";
                            strValetOff = removeHashes(strValetOff);
                            byte[] bytesValetOff = hexToBytesChecked(strValetOff);

                            for (int i = 4; i < bytes.length; i++)
                                bytes[i] = 0;

                            if (bytesValetOff != null) {

                                for (int i = 0; i < bytes.length - 2; i++) {
                                    try {
                                        if (i < bytesValetOff.length)
                                            bytes[i + 2] = bytesValetOff[i];
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d2("CANLOCKPro-BLE", "sendBLEPacket() bytesValetOff Exception:" + e);
                                    }
                                }
                            }

                        }

                        if (sendCommon) {
                            // bytes 12-13 carry the app version
                            String strVersion = Common.getAppVersionName();

                            if (strVersion != null) {
                                try {
                                    if (strVersion.length() > 0) {
                                        // Example: "2.5.7" gives byte 12 as 0x25, with major in
                                        // the high nibble and minor in the low nibble, and byte 13
                                        // as 0x07. "1.17.0" keeps only the low nibble of 17,
                                        // giving 0x11. A version without three parts throws and
                                        // leaves the bytes as they are.
                                        String[] v = strVersion.split("\\.");

                                        int majorVer = Integer.parseInt(v[0]);
                                        int minorVer = Integer.parseInt(v[1]);
                                        int betaVer = Integer.parseInt(v[2]);

                                        int majorMinorByte = ((majorVer << 4) & 0xf0) | (minorVer & 0x0f);
                                        int bugfixByte = (betaVer & 0xff);

                                        bytes[12] = (byte) majorMinorByte;
                                        bytes[13] = (byte) bugfixByte;
                                    }
                                }catch(Exception e) { e.printStackTrace(); }
                            }
                        }


                        Log.d2("CANLOCKPro-BLE", "sendBLEPacket() bytes (hex):" + bytesToHexString(bytes));

                        boolean writeStatus1 = bleCharacteristic.setValue(bytes);
                        boolean writeStatus2 = gattServer.notifyCharacteristicChanged(device, bleCharacteristic, false);

                        String strLog;
                        // A successful send clears connectCount, so only connections without a
                        // successful send count toward an adapter restart.
                        if (writeStatus1 && writeStatus2) {
                            connectCount = 0;
                            strLog = "sendBLEPacket(), " + System.currentTimeMillis() + ", strBLECommand:" + currentCommand;
                        } else {
                            strLog = "error-sendBLEPacket(), " + System.currentTimeMillis() + ", strBLECommand:" + currentCommand + ", status1:" + writeStatus1 + ", status2" + writeStatus2;
                        }

                        LogStub.log(strLog);

                    } else {

                        // With the server or the characteristic missing, the packet is dropped and
                        // a new server setup starts; packetNumber still rises.
                        Log.d2("CANLOCKPro-BLE", "sendBLEPacket() not send, null !!! ");

                        if (bleCharacteristic == null)
                            Log.d2("CANLOCKPro-BLE", "sendBLEPacket() mBLETytanCharacteristic == null");
                        if (gattServer == null)
                            Log.d2("CANLOCKPro-BLE", "sendBLEPacket() mGattServer == null");

                        if (bleCharacteristic != null && gattServer != null) {
                            LogStub.log("error-sendBLEPacket(), " + System.currentTimeMillis() + ", some null");

                            if (bleCharacteristic == null)
                                LogStub.log("error-sendBLEPacket(), " + System.currentTimeMillis() + ", mBLETytanCharacteristic == null");
                            if (gattServer == null)
                                LogStub.log("error-sendBLEPacket(), " + System.currentTimeMillis() + ", mGattServer == null");

                            fullReset();
                        } else {
                            Log.d2("CANLOCKPro-BLE", "sendBLEPacket() mGattServer == null ------------ CALL initBLEService()");
                            initBleService(initContext);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Counts every call, so the second call on a link sends filler.
            packetNumber++;

        } catch(Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE sendBLEPacket() Exception:" + e.toString());
        }
    }

    /**
     * Handles the result of service registration: success starts advertising, and failure restarts
     * the adapter.
     */
    static void onGattServiceAdded(int status, BluetoothGattService service) {
        Log.d2("CANLOCKPro-BLE", "BLE gattServer_onServiceAdded() status:" + status);
        LogStub.log("gattServer_onServiceAdded(), " + System.currentTimeMillis());

        // Cleared first, so the one-second watchdog does not restart the adapter as well.
        waitForAddService = false;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            startAdvertising();
        } else {
            Log.d2("CANLOCKPro-BLE", "BLE gattServer_onServiceAdded() error...");

            LogStub.log("gattServer_onServiceAdded(), " + System.currentTimeMillis() + ", errroCode:" + status);

            // The adapter restart sleeps, so it leaves the binder callback thread.
            new Thread(new Runnable() {
                public void run() {
                    toggleBluetooth();
                }
            }).start();
        }
    }

    /**
     * Builds a fresh GATT server for one cycle: resetBle, then a characteristic that needs an
     * encrypted link for reading and writing, then the callbacks, the server and the service. It
     * returns early when the manager or adapter is missing or advertising is unsupported, leaving
     * gattServer null. Registration finishes later in the service-added callback, guarded by the
     * one-second watchdog.
     */
    public static void initBleService(Context context) {
        Log.d2("CANLOCKPro-BLE", "initBLEService()");
        LogStub.log("initBLEService()");

        try {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return;
            }

            Log.d2("CANLOCKPro-BLE", "BLE initBLEService() Thread  call resetBLE()");

            resetBle();

            // Encrypted permissions mean the central must bond before it can read or write.
            bleCharacteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);
            // The descriptor reuses characteristicUuid.
            BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(characteristicUuid, BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED);
            bleCharacteristic.addDescriptor(descriptor);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // Peripheral service
            bleService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            bleService.addCharacteristic(bleCharacteristic);


            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.d2("CANLOCKPro-BLE", "mBluetoothManager is null ...");
                Toast.makeText(context, "mBluetoothManager is null ...", Toast.LENGTH_SHORT).show();
                return;
            }

            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Log.d2("CANLOCKPro-BLE", "mBluetoothAdapter is null ...");
                Toast.makeText(context, "mBluetoothAdapter is null ...", Toast.LENGTH_SHORT).show();
                return;
            }

            boolean advertisementSupported = bluetoothAdapter.isMultipleAdvertisementSupported();

            if (isHuaweiPraLx1())
                advertisementSupported = true;

            // No server opens here, so startBleCommunication sees gattServer null and clears the
            // busy flag.
            if (!advertisementSupported) {
                Log.d2("CANLOCKPro-BLE", "Multi advertising not supported by chipset ...");
                return;
            }

            // New callback objects are made for each server.
            createGattServerCallback();

            createGattCallback();

            gattServer = bluetoothManager.openGattServer(context, gattServerCallback);

            if (gattServer == null) {
                Log.d2("CANLOCKPro-BLE", "initBLEService() mGattServer == null");
                LogStub.log("initBLEService() mGattServer == null");

                // A failed open restarts the adapter, subject to its one-minute limit.
                toggleBluetooth();
            }
            else {

                Log.d2("CANLOCKPro-BLE", "initBLEService() try add BLE Service");

                // Set before addService, so a quick callback clears it rather than having it set
                // afterwards.
                waitForAddService = true;

                boolean addServiceStatus = gattServer.addService(bleService);

                if (!addServiceStatus) {
                    LogStub.log("initBLEService() - error mGattServer.addService(), " + System.currentTimeMillis());
                }

                startTimeoutOffOnBTWhenWaitForAddService();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "initBLEService() EXCEPTION:" + e.toString());
            LogStub.log("initBLEService() EXCEPTION:" + e.toString());
        }
    }


    /**
     * Runs the motion service only for automatic joker with motion detection on; any other
     * combination of flags stops it.
     */
    public static void updateJokerMovingService(Context pContext) {

        if (isActiveVehicleBleUse() && isActiveVehicleBleJoker() && isJokerMovingEnabled() && !isActiveVehicleJokerMan()) {
            BLEJokerMovingService.startJokerMovingService(pContext);
        }
        else
            BLEJokerMovingService.stopJokerMovingService(pContext);
    }


    /**
     * Last paired entry for the active car, or null.
     */
    public static PairedBleDevice getActiveVehicleEntry() {

        PairedBleDevice pairedBleDevice = null;

        if (MainActivity.pairedBleDevices.size() > 0) {
            for (PairedBleDevice nextPairBLEDevice : MainActivity.pairedBleDevices) {

                if (nextPairBLEDevice.vehicleID == MainActivity.getActiveCarId()) {
                    pairedBleDevice = nextPairBLEDevice;
                }
            }
        }

        return pairedBleDevice;
    }


    /**
     * Recomputes inRange from whether the active car's device is in the system's connected GATT
     * list, then refreshes the notification and the UI; isInRange is only logged. Below API 21 it
     * does nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void updateDeviceInRangeStatus(boolean isInRange) {

        Log.d2("CANLOCKPro-BLE", "BLE updateDeviceInRangeStatus() isInRange:" + isInRange);

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        if (initContext == null) {
            Log.d2("CANLOCKPro-BLE", "BLE updateDeviceInRangeStatus() contextFromInit == null !!!");
        }

        inRange = getConnectedDeviceForVehicle(MainActivity.getActiveCarId()) != null;

        updateBleNotification(initContext);

        if (uiListener != null) {
            uiListener.updateUI();
        }
    }

    /**
     * True when getConnectedDeviceForVehicle finds a device, on API 18 and later.
     */
    public static boolean isVehicleDeviceConnected(int pVehicleID) {
        boolean isConnected = false;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(pVehicleID);

            if (connectedDevice != null)
                isConnected = true;
        }

        return isConnected;
    }

    /**
     * Looks up the address of the vehicle's first paired entry and returns the matching device
     * from the system's connected GATT devices, compared case-insensitively. Devices reporting a
     * type other than LE, such as dual-mode, are skipped. Returns null when there is no entry, no
     * match, or on an exception such as an uncached manager.
     */
    public static BluetoothDevice getConnectedDeviceForVehicle(int pVehicleID) {

        BluetoothDevice matchingDevice = null;

        try {
            int idx = -1;
            String strBLEDeviceAddress = null;

            if (MainActivity.pairedBleDevices.size() > 0) {
                int i = 0;
                for (PairedBleDevice nextDevice : MainActivity.pairedBleDevices) {

                    if (nextDevice.vehicleID == pVehicleID) {
                        idx = i;
                        strBLEDeviceAddress = nextDevice.bleAddress;
                        break;
                    }
                    i++;
                }
            }

            if (idx >= 0 && strBLEDeviceAddress != null) {

                List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                for (BluetoothDevice connectedDevice : devices) {
                    if (connectedDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        if (connectedDevice.getAddress() != null && connectedDevice.getAddress().equalsIgnoreCase(strBLEDeviceAddress)) {
                            matchingDevice = connectedDevice;
                            break;
                        }
                    }
                }

            }
        }
        catch(Exception e) {
            e.printStackTrace();

            Log.d2("CANLOCKPro-BLE", "BLE getBLEConnectedDeviceForVehicleID() Exception:" + e.toString());
        }

        return matchingDevice;
    }

    /**
     * Builds the server callback, which forwards connection changes, descriptor writes,
     * characteristic writes and service-added results to the handlers above.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    static void createGattServerCallback() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            gattServerCallback = new BluetoothGattServerCallback() {

                @Override
                public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

                    Log.d2("CANLOCKPro-BLE", "onCharacteristicReadRequest() Value: " + Arrays.toString(characteristic.getValue()));

                    // Offsets other than zero are refused, since the whole value is returned at
                    // once.
                    gattServer.sendResponse(device, requestId, offset != 0 ? BluetoothGatt.GATT_INVALID_OFFSET : BluetoothGatt.GATT_SUCCESS, offset, offset != 0 ? null : characteristic.getValue());
                }

                @Override
                public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                    super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

                    onGattServerCharacteristicWrite(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
                }


                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onConnectionStateChange(final BluetoothDevice device, int status, int newState) {
                    super.onConnectionStateChange(device, status, newState);

                    // Transitions with a non-success status are ignored, except a disconnect: a
                    // link the vehicle drops (peer-terminated, supervision timeout) is cleaned up
                    // like any other.
                    if(status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {

                        switch (newState) {

                            case BluetoothProfile.STATE_CONNECTED:
                                onGattServerConnected(device, status, newState);
                                break;

                            case BluetoothProfile.STATE_CONNECTING:
                                Log.d2("CANLOCKPro-BLE", "STATE_CONNECTING");
                                break;

                            case BluetoothProfile.STATE_DISCONNECTING:
                                Log.d2("CANLOCKPro-BLE", "STATE_DISCONNECTED");
                                break;

                            case BluetoothProfile.STATE_DISCONNECTED:
                                onGattServerDisconnected(device, status, newState);
                                break;

                            default:
                                Log.d2("CANLOCKPro-BLE", "!!! Error when connecting... status: " + status);

                                LogStub.log("initCallbacksGattServer onConnectionStateChange() -  Error when connecting... status: " + status);
                        }

                        // The UI refreshes after every accepted transition.
                        if (uiListener != null) {
                            uiListener.updateUI();
                        }
                    }
                }

                @Override
                public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                    super.onDescriptorReadRequest(device, requestId, offset, descriptor);

                    Log.d2("CANLOCKPro-BLE", "onDescriptorReadRequest(): " + descriptor.getUuid());
                }

                @Override
                public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                    super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

                    onGattServerDescriptorWrite(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
                }

                @Override
                public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                    super.onExecuteWrite(device, requestId, execute);

                    Log.d2("CANLOCKPro-BLE", "onExecuteWrite()");
                }

                @Override
                public void onMtuChanged(BluetoothDevice device, int mtu) {
                    super.onMtuChanged(device, mtu);

                    Log.d2("CANLOCKPro-BLE", "onMtuChanged()");
                }

                @Override
                public void onNotificationSent(BluetoothDevice device, int status) {
                    super.onNotificationSent(device, status);

                    // Failed notifications are only logged; no retry follows.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.d2("CANLOCKPro-BLE", "onNotificationSent() fail ... status:" + status);
                        LogStub.log("BLE onNotificationSent() fail ... status:" + status);
                    }
                }

                @Override
                public void onServiceAdded(int status, BluetoothGattService service) {
                    super.onServiceAdded(status, service);

                    onGattServiceAdded(status, service);
                }
            };
        }
    }

    /**
     * Builds the client callback for the bonding connection: a connect leads to discovery,
     * discovery to the name read, and the read to the stored name.
     */
    static void createGattCallback() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        gattCallback = new BluetoothGattCallback() {

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onCharacteristicChanged()");
            }


            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);

                onGattCharacteristicRead(gatt, characteristic, status);
            }


            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onCharacteristicWrite()");
            }


            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    onGattConnected(gatt, status, newState);

                } else if(newState == BluetoothGatt.STATE_DISCONNECTED) {
                    onGattDisconnected(gatt, status, newState);

                }
                else {
                    Log.d2("CANLOCKPro-BLE", " other state ...");

                    LogStub.log("onConnectionStateChange() - other state ..., " + System.currentTimeMillis() + ", " + taskCounter);
                }
            }


            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);

                Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onDescriptorRead()");
            }


            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onDescriptorWrite()");
            }


            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);

                Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onMtuChanged()");
            }


            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);

                Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onReadRemoteRssi()");
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);

                Log.d2("CANLOCKPro-BLE", "BluetoothGattCallback onReliableWriteCompleted()");
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                onGattServicesDiscovered(gatt, status);
            }

        };
    }

    /**
     * Builds the advertising callback. On failure it logs a label for the code, shows the
     * too-many-advertisers toast at most once a minute, restarts the adapter on a thread, clears
     * the busy flag, resets and refreshes range. On success it refreshes the UI.
     */
    static void createAdvertiseCallback() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        advertiseCallback = new AdvertiseCallback() {

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);

                LogStub.log("AdvertiseCallback onStartFailure(), " + System.currentTimeMillis() + ", errorCode:" + errorCode);

                String strError;

                switch (errorCode) {
                    case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                        strError = "STR_NOT_ADVERTISING_ALREADY_STARTED";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                        strError = "STR_NOT_ADVERTISING_DATA_TOO_LARGE";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                        strError = "STR_ADVERTISING_UNSUPPORTED";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                        strError = "STR_NOT_ADVERTISING_INTERNAL_ERROR";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:

                        if (initContext != null) {
                            // at most once a minute
                            try {
                                long currentTime = System.currentTimeMillis();

                                // Example: failures at 0 s and 30 s toast once, and a failure at
                                // 61 s toasts again.
                                if (currentTime - lastTooManyAdvToastTime > (60 * 1000)) {
                                    lastTooManyAdvToastTime = currentTime;

                                    String strMessage = initContext.getString(R.string.STR_BLE_TO_MANY_ADVERTISERS);
                                    String appName = initContext.getString(R.string.app_name);
                                    // The app name replaces the placeholder in the resource text.
                                    strMessage = strMessage.replace("#appName#", appName);

                                    Toast.makeText(initContext, strMessage, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        strError = "STR_NOT_ADVERTISING_TOO_MANY_ADVERTISERS";

                        break;

                    default:
                        Log.d2("CANLOCKPro-BLE", "Unhandled error: " + errorCode);
                        strError = "STR_NOT_ADVERTISING_UNHANDLED_ERROR";
                }

                Log.d2("CANLOCKPro-BLE", "BLE AdvertiseCallback onStartFailure() errorCode: " + errorCode + "   " + strError);

                // reset after error in advertise; the adapter restart sleeps, so it runs on its own
                // thread and not on this callback's main thread
                new Thread(new Runnable() {
                    public void run() {
                        toggleBluetooth();
                    }
                }).start();

                // Cleared at once, so a new command can start without waiting for the restart.
                commandStarted = false;

                Log.d2("CANLOCKPro-BLE", "BLE mAdvCallback onStartFailure() call resetBLE()");
                resetBle();

                updateDeviceInRangeStatus(false);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);

                Log.d2("CANLOCKPro-BLE", "BLE AdvertiseCallback onStartSuccess()");

                LogStub.log("BLE AdvertiseCallback onStartSuccess()" + System.currentTimeMillis() + ", " + taskCounter);

                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    Log.d2("CANLOCKPro-BLE", " " + settingsInEffect.toString());
                }

                try {
                    if (initContext != null) {

                        if (uiListener != null) {
                            uiListener.updateUI();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
    }

    /**
     * Starts connectable, low-latency advertising with no time limit, advertising only a service
     * UUID, then starts the two-second timeout. It returns early without advertising support or
     * with a central ID shorter than 16 hex characters.
     */
    static void startAdvertising() {
        Log.d2("CANLOCKPro-BLE", "BLE startAdvertising()");

        try {
            LogStub.log("startAdvertising(), " + System.currentTimeMillis());

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return;
            }

            boolean advertisementSupported = bluetoothAdapter.isMultipleAdvertisementSupported();

            if (isHuaweiPraLx1())
                advertisementSupported = true;


            if (advertisementSupported) {
                // The default stays high for any advertiseTxLevel outside 0 to 3.
                int txPowerMode = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;

                switch (advertiseTxLevel)  {
                    case 0:     txPowerMode = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH; break;
                    case 1:     txPowerMode = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM; break;
                    case 2:     txPowerMode = AdvertiseSettings.ADVERTISE_TX_POWER_LOW; break;
                    case 3:     txPowerMode = AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW; break;
                }

                // A timeout of zero keeps advertising until it is stopped; the separate two-second
                // timeout ends the cycle.
                advertiseSettings = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTxPowerLevel(txPowerMode)
                        .setConnectable(true)
                        .setTimeout(0)
                        .build();

                if (centralIdHex == null || centralIdHex.length() < 16) {
                    Log.d2("CANLOCKPro-BLE", "BLE startAdvertising() mCentralIDHexString error, return");
                    return;
                }

                Log.d2("CANLOCKPro-BLE", "BLE startAdvertising() mCentralIDHexString: " + centralIdHex);

                String strUUID;


                if (bondCommandActive == false) {
                    // Example: centralIdHex "0011223344556677" keeps the service UUID's first
                    // three groups with their trailing dash and appends "0011-223344556677";
                    // characters past the sixteenth are ignored.
                    strUUID = serviceUuid.toString().substring(0, 19) + centralIdHex.substring(0, 4) + "-" + centralIdHex.substring(4, 16);

                    Log.d2("CANLOCKPro-BLE", "BLE startAdvertising() strUUID: " + strUUID);
                } else {
                    // During bonding centralIdBytes are zeros, which still pass the length check
                    // above.
                    strUUID = altServiceUuid.toString();
                }


                ParcelUuid advertisedUuid = ParcelUuid.fromString(strUUID);		// derived from the central ID to limit allowed centrals

                Log.d2("CANLOCKPro-BLE", "BLE startAdvertising() pUuidTytan.toString(): " + advertisedUuid.toString());

                advertiseData = new AdvertiseData.Builder()
                    .addServiceUuid(advertisedUuid)
                    .build();

                new AdvertiseData.Builder()
                        .setIncludeDeviceName(true)
                        .build();


                try {

                    // A new callback for each start; stopAdvertising later passes this same
                    // object.
                    createAdvertiseCallback();
                    leAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                    leAdvertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d2("CANLOCKPro-BLE", "startAdvertising() Exception:" + e.toString());
                }


                // Starts even when the start call threw, so the cycle still ends.
                startAdvertisingTimeout();
            } else {
                Log.d2("CANLOCKPro-BLE", "BLE advertising is not available ...");

                LogStub.log("startAdvertising() BLE advertising is not available ..." + System.currentTimeMillis());
            }
        }
        catch(Exception e) {
            Log.d2("CANLOCKPro-BLE", "BLE startAdvertising() Exception: " + e.toString());
        }
    }

    /**
     * Stops advertising only while the adapter is on and an advertiser exists; the fields stay
     * set, and resetBle clears them.
     */
    public static void stopAdvertising() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        Log.d2("CANLOCKPro-BLE", "stopAdvertising()");

        try {

            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && leAdvertiser != null) {

                leAdvertiser.stopAdvertising(advertiseCallback);
            }

            if (uiListener != null) {
                uiListener.updateUI();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "stopAdvertising() Exception:" + e.toString());
        }
    }


    /**
     * Entry point for commands that need a fresh advertise/connect cycle. When idle it stores the
     * command, marks the controller busy and starts communication, returning true. When busy it
     * counts the call, and the third busy call in a row forces fullReset and returns false.
     */
    public static boolean sendBleQueue(Context context, byte[] pDSCentralID, String strCommand, boolean isBond) {

        Log.d2("CANLOCKPro-BLE", "BLE sendBLEQueue()");

        // Example of busy calls: the first queues its command and returns true, the second returns
        // false, and the third forces fullReset and returns false. A call that finds the
        // controller idle sets the count back to zero.
        if (commandStarted == true) {
            Log.d2("CANLOCKPro-BLE", "!!! BLE sendBLEQueue() ----- isBLECommandStarted TRUE");

            queueTimeoutCount++;

            if (queueTimeoutCount >= 3) {
                Log.d2("CANLOCKPro-BLE", "!!! BLE sendBLEQueue() ----- commandStartedTimeoutCnt, fullReset -----");

                fullReset();

                return false;
            }
            else if (commandQueue.size() > 0) {
                Log.d2("CANLOCKPro-BLE", " !!!!!! BLE sendBLEQueue() - cancel send command, isBLECommandStarted = true, vCommandsQueue.size() > 0 !!!!!!");

                LogStub.log("sendBLEQueue(), " + System.currentTimeMillis() + ", cancel send command: isBLECommandStarted = true and vCommandsQueue.size() > 0");

                return false;
            }
            else {
                // command queue empty: queue this command

                Vector<String> queueEntry = new Vector<String>();

                queueEntry.add(strCommand);

                queueEntry.add(isBond ? "1" : "0");

                // Uses the active car's central ID, not pDSCentralID; without one, the entry holds
                // the text "null".
                String centralId = "" + getCentralIdForVehicle(MainActivity.getActiveCarId());

                queueEntry.add(centralId);

                commandQueue.add(queueEntry);
            }
        }
        else {
            // not busy

            queueTimeoutCount = 0;
            // Stored before starting, since sendBlePacket reads it after the device connects.
            currentCommand = strCommand;

            commandStarted = true;

            startBleCommunication(context, pDSCentralID, isBond);
        }

        return true;
    }

    /**
     * Starts one advertise/connect cycle. It sets bond mode, derives centralIdBytes and
     * centralIdHex, builds the GATT server and registers the ACL receiver. If no server came up,
     * the busy flag is cleared so later commands are not blocked.
     */
    public static void startBleCommunication(Context context, byte[] pDSCentralID, boolean pIsBondCommand) {
        Log.d2("CANLOCKPro-BLE", "BLE startBLECommunication()");

        try {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Log.d2("CANLOCKPro-BLE", "--- startBLECommunication() not supported API ...");
                return;
            }

            // Returning here leaves commandStarted as the caller set it.
            if (pDSCentralID == null) {
                Log.d2("CANLOCKPro-BLE", "BLE startBLECommunication() pDSCentralID == null");
                return;
            }

            Log.d2("CANLOCKPro-BLE", "--- startBLECommunication() pIsBondCommand: " + pIsBondCommand);

            bondCommandActive = pIsBondCommand;
            commandStartTime = System.currentTimeMillis();

            if (bondCommandActive) {
                // Bonding advertises the fixed alternative UUID, so the ID bytes are zeros.
                centralIdBytes = new byte[8];
                for (int i = 0; i < 8; i++) {
                    centralIdBytes[i] = 0;
                }
            } else {
                centralIdBytes = new byte[pDSCentralID.length];
                for (int i = 0; i < pDSCentralID.length; i++) {
                    centralIdBytes[i] = pDSCentralID[i];
                }
            }

            // Uppercase hex with two characters per byte; an 8-byte ID gives 16 characters, which
            // is the minimum startAdvertising accepts.
            centralIdHex = "";
            for (int i = 0; i < centralIdBytes.length; i++) {
                centralIdHex = centralIdHex + String.format("%02X", centralIdBytes[i]);
            }

            Log.d2("CANLOCKPro-BLE", "BLE startBLECommunication() mCentralIDHexString: " + centralIdHex);

            initBleService(context);

            // Registered on each cycle; the receiver removes itself on an ACL disconnect.
            registerAclReceiver(context);

            if (gattServer == null) {
                Log.d2("CANLOCKPro-BLE", "startBLECommunication() mGattServer == null");
                LogStub.log("startBLECommunication() mGattServer == null");

                if (uiListener != null) {
                    uiListener.updateUI();
                }

                commandStarted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE startBLECommunication() Exception:" + e);
        }
    }

    /**
     * Returns the controller to idle. It clears the busy and bond flags and the queue, unregisters
     * the ACL receiver, stops advertising, closes the server, and zeroes the restart counters so
     * the next qualifying disconnect may restart at once.
     */
    public static void fullReset() {
        Log.d2("CANLOCKPro-BLE", "BLE fullReset() call resetBLE()");

        commandStarted = false;
        bondCommandActive = false;
        commandQueue.clear();

        unregisterAclReceiver();

        resetBle();

        resetOnDisconnect = false;

        connectCount = 0;

        offOnInProgress = false;

        lastBtResetTime = 0;
    }


    /**
     * Periodic entry point called from the alarm and the job. After several gates it refreshes the
     * adapter cache and, for a car using BLE, sends an automatic joker command or a range check.
     * The gates, in order: an active car, no bonding, 2999 ms since the last tick, no adapter
     * restart, no pair mode, and no busy command.
     */
    public static void backgroundTask(Context context) {
        Log.d2("CANLOCKPro-BLE", "=== BLE background_task()");

        if (!hasActiveVehicle(context)) {

            Log.d2("CANLOCKPro-BLE", "=== BLE background_task() active vehicle missing, return");

            LogStub.log("active vehicle missing, " + System.currentTimeMillis());

            return;
        }
        else if (bondCommandActive) {
            Log.d2("CANLOCKPro-BLE", "=== BLE background_task() isBondCommand in background task, return");

            LogStub.log("isBondCommand in background task, " + System.currentTimeMillis());

            return;
        }

        // Stored before the throttle, so later restarts and notifications use the newest context.
        backgroundContext = context;

        long currentTime = System.currentTimeMillis();
        // Example: two triggers 1 s apart run once; the second returns here.
        if (currentTime - lastBackgroundTime < 2999L) {
            Log.d2("CANLOCKPro-BLE", "=== BLE background_task() backgroundTaskCallTimeLast < JOKER_THREAD_PERIOD_MS, return");
            return;
        }

        lastBackgroundTime = currentTime;

        LogStub.log("background_task, " + taskCounter++ + ", " + System.currentTimeMillis());

        // Skips the tick while the adapter is being turned off and on.
        if (offOnInProgress) {
            LogStub.log("=== BLE background_task() isOffOnInProgress - return, " + taskCounter++ + ", " + System.currentTimeMillis());
            return;
        }

        if (inPairMode) {
            Log.d2("CANLOCKPro-BLE", "BLE background_task() isBLEInPairMode - return");

            LogStub.log("BLE background_task() isBLEInPairMode - return");

            return;
        }

        try {
            if (commandStarted) {
                Log.d2("CANLOCKPro-BLE", "BLE background_task() isBLECommandStarted==true, return");

                LogStub.log("isBLECommandStarted in background_task, " + System.currentTimeMillis());

                commandTimeoutCount++;

                // Example: three ticks in a row that find a command busy force fullReset on the
                // third.
                if (commandTimeoutCount >= 3) {
                    commandTimeoutCount = 0;

                    fullReset();
                }

                return;
            }

            commandTimeoutCount = 0;

            // Refreshes the adapter cache and the advertising support flag on every tick that gets
            // this far.
            initBle(context);

            if (MainActivity.getActiveCar() == null) {
                LogStub.log("BLE background_task()      car == null");
            }
            else {

                boolean isActiveVehicleBLE = isActiveVehicleBleUse();
                boolean isBLEFeatureEnabled = isBleFeatureEnabled();
                boolean isActiveVehicleUseJoker = isActiveVehicleBleJoker();

                if (isActiveVehicleBLE && (isBLEFeatureEnabled || isActiveVehicleUseJoker)) {

                    boolean sendRangeToVehicle = false;

                    // Joker without motion detection and without manual confirm sends on every
                    // tick that passes the gates; manual confirm and the no-joker case send range
                    // checks.
                    if (isActiveVehicleUseJoker) {

                        boolean isFunctionEnabled = isJokerMovingEnabled();
                        boolean isJokerMan = isActiveVehicleJokerMan();

                        // With motion detection, the automatic command is sent only while the last
                        // motion is recent. For example, authTimeoutSeconds = 30 gives a 30 s window.
                        // After that only the range check goes out.
                        if (isFunctionEnabled && !isJokerMan) {
                            // Joker with moving detection: only shortly after the last motion
                            long elapsed = System.currentTimeMillis() - BLEJokerMovingService.lastMotionTime;
                            if (elapsed < BLEJokerMovingService.authTimeoutSeconds * 1000) {
                                sendBleJokerInBackground(context, MainActivity.getActiveCarId());
                                return;
                            }

                            sendRangeToVehicle = true;
                        }
                        else if (!isJokerMan) {
                            sendBleJokerInBackground(context, MainActivity.getActiveCarId());
                            return;
                        }
                        else {
                            sendRangeToVehicle = true;
                        }
                    }
                    else {
                        sendRangeToVehicle = true;
                    }
                    if (sendRangeToVehicle) {
                        sendBleRange(context, MainActivity.getActiveCarId());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "background_task Exception 1: " + e.toString());
            LogStub.log("BLE background_task() Exception 1: " + e.toString());
        }
    }


    /**
     * Arms an exact wake-up alarm delayMs from now on the elapsed-realtime clock. It uses
     * setExactAndAllowWhileIdle from API 23, so the alarm also fires in Doze, uses setExact on API
     * 19 to 22, and schedules nothing below that. A fixed request code 12331 and the same intent
     * mean each call replaces the pending alarm. The receiver component is then enabled.
     */
    public static void setBleAlarm(Context context, long delayMs, boolean setAlarm, int alarmID) {

        Log.d2("CANLOCKPro-BLE", "BLE setAlarm() delayMs:" + delayMs);

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent fireIntent = PendingIntent.getBroadcast(context, 12331, new Intent(context, JokerAlarmReceiver.class), 0);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d2("CANLOCKPro-BLE", "BLE setAlarm() - setExactAndAllowWhileIdle() ELAPSED_REALTIME_WAKEUP, delayMs:" + delayMs);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, fireIntent);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Log.d2("CANLOCKPro-BLE", "MainActivity setAlarm() - setExact");
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, fireIntent);
            } else {
                Log.d2("CANLOCKPro-BLE", "BLE setAlarm() -- BLE 4.1 probably not supported ...");
            }

            // Keep the alarm receiver enabled.
            ComponentName receiver = new ComponentName(context, JokerAlarmReceiver.class);
            PackageManager packageManager = context.getPackageManager();
            packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE setAlarm() Exception:" + e.toString());
            LogStub.log("BLE setAlarm() Exception:" + e.toString());
        }
    }


    /**
     * Only unregisters the ACL receiver; the GATT server and advertising are left to resetBle or
     * fullReset.
     */
    public static void destroyBle() {

        Log.d2("CANLOCKPro-BLE", "BLE destroy()");

        unregisterAclReceiver();
    }

    // Replaces the last two characters of the current command with the battery level (00-99).
    static void appendBatteryLevelToCommand(Context context) {
        try {
            int batteryLevel = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // 100% becomes 99 so the level fits two digits, and "%02d" pads, so 7% gives "07". An
            // empty command or a null context throws, is caught, and leaves the command unchanged.
            int level = batteryLevel > 99 ? 99 : batteryLevel;
            String strCommand = currentCommand;
            currentCommand = strCommand.substring(0, strCommand.length() - 2) + String.format("%02d", level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * '#' has no special meaning in a regular expression, so every hash is removed; null input is
     * caught and returned as null.
     */
    static String removeHashes(String text) {

        try {
            text = text.replaceAll("#", "");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE removeHashes() Exception:" + e);
        }

        return text;
    }


    /**
     * Ongoing low-importance notification with a fixed ID 1237, so repeated calls update it in
     * place. The in-range text uses the stored vehicle phone from getVehiclePhoneNumber, and the
     * out-of-range text uses the active car's phone.
     */
    public static void showBleNotification(Context context) {

        Log.d2("CANLOCKPro-BLE", "BLE showNotificationBLE()");

        // Uses inRange as last computed by updateDeviceInRangeStatus; it is not recomputed here.
        boolean isActiveCarInRange = inRange;

        String strJokerMessage = "";

        if (isActiveVehicleBleJoker()) {

            strJokerMessage = "" + context.getResources().getString(R.string.STR_BLE_NOTIFICATION_JOKER_MESSAGE);
        }

        String strRangeMessage;

        if (isActiveCarInRange) {
            strRangeMessage = context.getResources().getString(R.string.STR_BLE_NOTIFICATION_IN_RANGE_MESSAGE)
                    .replace("#vehicleName#", getVehiclePhoneNumber(MainActivity.getActiveCarId()));
        } else {
            strRangeMessage = context.getResources().getString(R.string.STR_BLE_NOTIFICATION_OUT_OF_RANGE_MESSAGE)
                    .replace("#vehicleName#", MainActivity.getActiveCarPhone());
        }

        // The joker text and the range text are joined by one space, or the range text stands
        // alone.
        String strMessage = strJokerMessage + (strJokerMessage.length() > 0 ? " " : "") + strRangeMessage;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String appName = context.getResources().getString(R.string.STR_BLE_NOTIFICATION_TITLE);

        Intent notifyIntent = new Intent(context, MainActivity.class);
        PendingIntent notifyClickPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);

        int iconDrawable = R.drawable.icon_ble_car_in_range;

        NotificationCompat.Builder notificationBuilder;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // channels required

            Log.d2("CANLOCKPro-BLE", "BLE showNotificationBLE() API >= 26");

            // The channel is created once; later calls reuse it with the settings it already has.
            if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
                NotificationChannel mChannel = new NotificationChannel(notificationChannelId, appName, NotificationManager.IMPORTANCE_LOW);
                mChannel.enableVibration(false);

                mChannel.setShowBadge(false);

                notificationManager.createNotificationChannel(mChannel);
            }

            notificationBuilder = new NotificationCompat.Builder(context, notificationChannelId);

            // In range shows the car-in-range icon, and out of range shows the joker icon; both
            // title calls use the same resource text.
            notificationBuilder.setContentTitle(context.getResources().getString(R.string.STR_BLE_NOTIFICATION_TITLE))
                    .setSmallIcon(!isActiveCarInRange ? R.drawable.icon_ble_joker_enabled : iconDrawable)
                    .setContentTitle(appName)
                    .setContentText(strMessage)
                    .setContentIntent(notifyClickPendingIntent)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true);
        }
        else {
            // Before API 26 channels do not exist, so the builder takes no channel ID.
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(!isActiveCarInRange ? R.drawable.icon_ble_joker_enabled : iconDrawable);
            notificationBuilder.setContentTitle(appName);
            notificationBuilder.setContentText(strMessage);
            notificationBuilder.setContentIntent(notifyClickPendingIntent);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOngoing(true);
        }

        final int NOTIFICATION_ID = 1237;

        // The fixed ID updates one notification in place; hideBleNotification cancels the same ID.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Cancels the status notification. On API 26 and later it skips the cancel when the channel
     * does not exist, because showBleNotification creates the channel before posting.
     */
    public static void hideBleNotification(Context context) {
        Log.d2("CANLOCKPro-BLE", "BLE hideNotificationBLE()");

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(notificationChannelId) == null) {
                Log.d2("CANLOCKPro-BLE", "BLE hideNotificationBLE() mChannel == null");
            } else {
                notificationManager.cancel(1237);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the overlay after a device confirmation, keeping it visible for at least 800 ms.
     * Example: a confirmation 200 ms after showing waits 600 ms, and one at 900 ms hides at once.
     * progressHidePending drops confirmations that arrive while a delayed hide is waiting.
     */
    static void hideProgressbarAfterConfirm() {
        Log.i("CANLOCKPro-BLE", "BLE hideBLEProgressbarAfterConfirm()");

        if (progressHidePending)
            return;

        final long timeDiff = System.currentTimeMillis() - progressShowTime;
        if (timeDiff >= 800) {
            // No overlay is attached while the app is in the background; there is nothing to hide.
            if (progressOverlay != null) {
                progressOverlay.bleShowProgressBar(false, false);
            }
        }
        else {
            progressHidePending = true;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        try {
                            long timeToSleep = 800 - timeDiff;

                            Thread.sleep(timeToSleep <= 0 ? 1 : timeToSleep);
                        } catch (Exception e) {
                            e.printStackTrace();

                            Log.i("CANLOCKPro-BLE", "BLE hideBLEProgressbarAfterConfirm() Exception1: " + e);
                        }

                        progressOverlay.bleShowProgressBar(false, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i("CANLOCKPro-BLE", "BLE hideBLEProgressbarAfterConfirm() Exception: " + e);
                    }

                    progressHidePending = false;
                }
            }).start();
        }

    }


    /**
     * Starts a pairing cycle with the bond command; a vehicle with no stored central ID uses eight
     * zero bytes, which startBleCommunication replaces with zeros anyway.
     */
    public static void sendBleBond(Context context, int vehicleID) {
        Log.d2("CANLOCKPro-BLE", "BLE sendBLE_Bond()");

        byte[] centralID = hexToBytes(getCentralIdForVehicle(vehicleID));
        if (centralID == null) {
            centralID = new byte[8];
            for (int i = 0; i < 8; i++) {
                centralID[i] = 0;
            }
        }

        sendBleQueue(context, centralID, "C0        1---------", true);
    }

    /**
     * Sends the joker command directly when the vehicle's device is connected. Otherwise it starts
     * a persistent connection, whose notification-enable step sends the joker command after the
     * start command when the car uses automatic joker.
     */
    public static void sendBleJoker(Context context, int vehicleID) {
        Log.d2("CANLOCKPro-BLE", "BLE sendBLE_Joker() vehicleID:" + vehicleID);

        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);

        if (connectedDevice != null) {
            Log.d2("CANLOCKPro-BLE", "BLE sendBLE_Joker() device != null device alias:" + getDeviceAlias(connectedDevice) + "  address:" + connectedDevice.getAddress());

            currentCommand = "C7        ----------";
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else {
            sendBlePersistConnStart(context, vehicleID);
        }
    }


    /**
     * Background variant of sendBleJoker. Without an active car it sends the stop command to a
     * connected device. With one, it sends the joker command over an existing link, or starts a
     * persistent connection when the device, characteristic or server is missing. The send time is
     * recorded for the per-model half-second limit.
     */
    public static void sendBleJokerInBackground(Context context, int vehicleID) {
        Log.d2("CANLOCKPro-BLE", "BLE sendBLE_Joker_InBackground() vehicleIdx:" + vehicleID);
        LogStub.log("BLE sendBLE_Joker_InBackground()");

        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        BluetoothDevice connectedDevice;

        if (!hasActiveVehicle(initContext)) {
            connectedDevice = getConnectedDeviceForVehicle(vehicleID);
            if (connectedDevice == null)
                return;

            // Without an active car the stop command goes out only over an existing link.
            currentCommand = "CB        ----------";
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else  {
            connectedDevice = getConnectedDeviceForVehicle(vehicleID);

            // Any missing piece starts a full cycle instead of a direct send.
            if (connectedDevice == null || bleCharacteristic == null || gattServer == null) {
                sendBlePersistConnStart(context, vehicleID);
                return;
            }

            Log.d2("CANLOCKPro-BLE", "BLE sendBLE_Joker_InBackground() ConnectedDevice != null: " + connectedDevice.getName());

            // at most every 500 ms on Motorola XT1572
            if (System.currentTimeMillis() - lastJokerBackgroundTime < (500) && isMotorolaXt1572()) {
                return;
            }

            currentCommand = "C7        ----------";
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }

        // Recorded after both send paths, but not after the early returns.
        lastJokerBackgroundTime = System.currentTimeMillis();
    }


    /**
     * Removes the system bond through the hidden removeBond method by reflection; any failure,
     * including a null device, is caught and logged.
     */
    static void unpairDevice(BluetoothDevice pairedDevice) {

        String strDeviceName = "";
        if (pairedDevice != null) {

            strDeviceName = getDeviceAlias(pairedDevice) + "   " + pairedDevice.getAddress();
        }

        Log.d2("CANLOCKPro-BLE", "BLE +++ unpairDevice() " + strDeviceName);
        LogStub.log("BLE +++ unpairDevice() " + strDeviceName);

        try
        {
            Method removeBondMethod = pairedDevice.getClass().getMethod("removeBond", (Class[]) null);
            removeBondMethod.invoke(pairedDevice, (Object[]) null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("CANLOCKPro-BLE", "BLE unpairDevice Exception: " + e.getMessage());
        }
    }

    /**
     * Removes the system bond for the given address; when several bonded devices share it, the
     * last one found is used and a warning is logged.
     */
    public static void unpairBleDeviceInSystem(String bleDeviceAddress) {
        Log.d2("CANLOCKPro-BLE", "BLE unpairBLEDeviceInSystem() bleDeviceAddress:" + bleDeviceAddress);

        try {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

            int foundCount = 0;
            BluetoothDevice deviceToUnpair = null;

            for (BluetoothDevice bondedDevice : bondedDevices) {
                if (bondedDevice.getAddress().equalsIgnoreCase(bleDeviceAddress)) {
                    foundCount++;
                    deviceToUnpair = bondedDevice;
                }
            }

            if (foundCount > 1) {
                Log.d2("CANLOCKPro-BLE", "!!! unpairBLEDeviceInSystem() - wiecej urz\u0105dze\u0144 BLE z takim samym adresem !!!");
            }

            if (foundCount > 0) {
                try {
                    Log.d2("CANLOCKPro-BLE", "unpair device in system address:" + deviceToUnpair.getAddress());

                    Method removeBondMethod = deviceToUnpair.getClass().getMethod("removeBond", (Class[]) null);
                    removeBondMethod.invoke(deviceToUnpair, (Object[]) null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d2("CANLOCKPro-BLE", "unpairDevice() Exception:" + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "unpairBLEDeviceInSystem() Exception:" + e.getMessage());
        }
    }

    /**
     * Removes the vehicle's first paired entry together with its system bond, saves, stops motion
     * detection and hides the status notification; with no entry nothing changes.
     */
    public static void unpairVehicleBleDeviceAndSave(Context context, int vehicleID) {
        Log.d2("CANLOCKPro-BLE", "BLE unpairVehicleBLEDeviceAndSave() carID:" + vehicleID);

        try {
            if (MainActivity.pairedBleDevices.size() > 0) {
                int i = 0;
                int idxToRemove = -1;
                String strBleAddress = "";

                for (PairedBleDevice pairedBleDevice : MainActivity.pairedBleDevices) {
                    Log.d2("CANLOCKPro-BLE", "BLE unpairVehicleBLEDeviceAndSave() check d.vehicleID:" + pairedBleDevice.vehicleID);

                    if (pairedBleDevice.vehicleID == vehicleID) {
                        strBleAddress = pairedBleDevice.bleAddress;
                        idxToRemove = i;
                        break;
                    }
                    i++;
                }

                Log.d2("CANLOCKPro-BLE", "BLE unpairVehicleBLEDeviceAndSave() idxToRemove:" + idxToRemove);

                if (idxToRemove >= 0) {
                    unpairBleDeviceInSystem(strBleAddress);

                    MainActivity.pairedBleDevices.remove(idxToRemove);

                    Common.saveSettings(context);

                    BLEJokerMovingService.stopJokerMovingService(context);

                    hideBleNotification(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE unpairVehicleBLEDeviceAndSave() Exception:" + e);
        }
    }


    /**
     * Reacts to ACL broadcasts. A connect during pair mode sets connectedWhilePairing. A
     * disconnect clears it and, during pair mode, cancels the bond and reports finish code 4.
     * Every disconnect then unregisters the receiver, which startBleCommunication registers again
     * for the next cycle.
     */
    static void onBroadcastReceive(Context pContext, Intent pIntent) {
        Log.d2("CANLOCKPro-BLE", "= = = = = BLE broadcast_onReceive() = = = = = ");

        try {
            String action = pIntent.getAction();

            Log.d2("CANLOCKPro-BLE", "BLE broadcast_onReceive() action:" + action);

            if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {

                String strName = pIntent.getExtras().getString("android.bluetooth.device.extra.NAME");
                Log.d2("CANLOCKPro-BLE", "BLE broadcast_onReceive() strName:" + strName);
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

                if (inPairMode) {
                    connectedWhilePairing = true;
                }

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                connectedWhilePairing = false;

                if (inPairMode) {

                    Log.d2("CANLOCKPro-BLE", "BLE broadcast_onReceive()  CALL cancelBond()");

                    cancelBond();

                    try {
                        BluetoothDevice device = (BluetoothDevice) pIntent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null)
                        {
                            Log.e("CANLOCKPro-BLE", "BLE broadcast_onReceive() ACTION_ACL_DISCONNECTED device name: " + device.getName() + "   address:" + device.getAddress());
                        }
                    }
                    catch (Exception e) { e.printStackTrace(); Log.e("CANLOCKPro-BLE", "BLE broadcast_onReceive() ACTION_ACL_DISCONNECTED Exception: " + e); }

                    if (uiListener != null) {
                        uiListener.updateUI();

                        Log.d2("CANLOCKPro-BLE", "BLE broadcast_onReceive() ACTION_ACL_DISCONNECTED TODO: call blePairFinish(BLE_BOND_STATUS_ERROR)");
                        uiListener.blePairFinish(4);
                    }
                }

                unregisterAclReceiver();
            }
        }catch(Exception e) { e.printStackTrace(); }
    }


    /**
     * Leaves pair mode and bond mode without touching the link or the server.
     */
    public static void cancelBond() {
        Log.d2("CANLOCKPro-BLE", "BLE cancelBond()");

        inPairMode = false;
        bondCommandActive = false;
    }


    /**
     * Sends the stop command when the vehicle's device is connected, then closes the GATT server
     * whether or not it was.
     */
    public static void sendBlePersistConnStop(Context context, int vehicleID) {
        Log.d2("CANLOCKPro-BLE", "BLE sendBLE_PersistConn_Stop() carID:" + vehicleID);

        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);

        if (connectedDevice != null) {
            currentCommand = "CB        ----------";
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }

        if (gattServer != null) {
            Log.d2("CANLOCKPro-BLE", "BLE sendBLE_PersistConn_Stop() call mGattServer.close()");
            if (connectedDevice != null) {

                Log.d2("CANLOCKPro-BLE", "BLE sendBLE_PersistConn_Stop() call mGattServer.cancelConnection() for " + getDeviceAlias(connectedDevice));
                gattServer.cancelConnection(connectedDevice);
            }

            gattServer.clearServices();
            gattServer.close();
            gattServer = null;
        }
    }

    /**
     * Sends the persistent-connection start directly over a ready link; otherwise it queues a
     * non-bond advertise cycle that carries the same command, with the vehicle's central ID.
     */
    public static void sendBlePersistConnStart(Context context, int vehicleID) {
        Log.d2("CANLOCKPro-BLE", "BLE sendBLE_PersistConn_Start()");

        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        byte[] centralID = hexToBytes(strCentralID);

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);

        if (connectedDevice != null && bleCharacteristic != null && gattServer != null) {

            currentCommand = "C4        ----------";
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else {
            sendBleQueue(context, centralID, "C4        ----------", false);
        }
    }

    /**
     * Sends the range command over a connected link; otherwise it starts a persistent connection
     * instead.
     */
    public static void sendBleRange(Context context, int vehicleID) {
        Log.d2("CANLOCKPro-BLE", "BLE sendBLE_Range() vehicleIdx:" + vehicleID);

        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);

        if (connectedDevice != null) {
            currentCommand = "rawRANGE  ----------";
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else {
            sendBlePersistConnStart(context, vehicleID);
        }
    }


    /**
     * Shows the overlay before sending. With a connected device the silent-lock command goes
     * straight out. Otherwise only a persistent connection starts, so unless a confirmation
     * arrives within 1.8 s, the overlay thread runs the non-BLE silent lock.
     */
    public static void sendBleLockSilent(Context context, int vehicleID) {
        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        lockScreenAndCheckConfirm(true, "CFD0                ");

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);

        if (connectedDevice != null) {

            currentCommand = "CFD0                ";                       //SILENT_LOCK_ON
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else {
            sendBlePersistConnStart(context, vehicleID);
        }
    }

    /**
     * The same flow as sendBleLockSilent, with CFD1 and its fallback.
     */
    public static void sendBleLockSilentNoSensors(Context context, int vehicleID) {
        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        lockScreenAndCheckConfirm(true, "CFD1                ");

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);

        if (connectedDevice != null) {
            currentCommand = "CFD1                ";
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else {
            sendBlePersistConnStart(context, vehicleID);
        }
    }

    /**
     * The same flow, with CFD2 and the silent-unlock fallback.
     */
    public static void sendBleUnlockSilent(Context context, int vehicleID) {
        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        lockScreenAndCheckConfirm(true, "CFD2                ");

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);

        if (connectedDevice != null) {

            currentCommand = "CFD2                ";
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else {
            sendBlePersistConnStart(context, vehicleID);
        }
    }

    /**
     * The same flow, with CFD3; its payload takes the car's duration from buildAuxOnCommand.
     */
    public static void sendBleAuxOn(Context context, int vehicleID) {
        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        lockScreenAndCheckConfirm(true, "CFD3                ");

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);

        if (connectedDevice != null) {
            currentCommand = "CFD3                ";
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else {
            sendBlePersistConnStart(context, vehicleID);
        }
    }

    /**
     * The same flow, with CFD4 and the aux-off fallback.
     */
    public static void sendBleAuxOff(Context context, int vehicleID) {
        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        lockScreenAndCheckConfirm(true, "CFD4                ");

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);

        if (connectedDevice != null) {
            currentCommand = "CFD4                ";
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else {
            sendBlePersistConnStart(context, vehicleID);
        }
    }

    /**
     * Passes no confirm command, so the overlay just hides after 800 ms with no fallback.
     */
    public static void sendBleValetOff(Context context, int vehicleID) {
        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        lockScreenAndCheckConfirm(true, null);

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);

        if (connectedDevice != null) {

            currentCommand = "CFD6                ";                           //Valet OFF
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else {
            sendBlePersistConnStart(context, vehicleID);
        }
    }

    /**
     * Passes no confirm command either, so there is no non-BLE fallback for valet on.
     */
    public static void sendBleValetOn(Context context, int vehicleID) {
        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        lockScreenAndCheckConfirm(true, null);

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);
        if (connectedDevice != null) {

            currentCommand = "CFD5                ";                            //Valet ON
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else {
            sendBlePersistConnStart(context, vehicleID);
        }
    }

    /**
     * Sends the CA command with a '1' at character 12, which sendBlePacket turns into channel byte
     * 2; the overlay hides after 800 ms with no fallback.
     */
    public static void sendBleCommandCa0Dash1(Context context, int vehicleID) {
        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        lockScreenAndCheckConfirm(true, null);

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);
        if (connectedDevice != null) {
            currentCommand = "CA        0-1-------";
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else {
            sendBlePersistConnStart(context, vehicleID);
        }
    }

    /**
     * Sends the CA command with a '1' at character 11, which sendBlePacket turns into channel byte
     * 1; the overlay hides after 800 ms with no fallback.
     */
    public static void sendBleCommandCa01(Context context, int vehicleID) {
        String strCentralID = getCentralIdForVehicle(vehicleID);
        if (strCentralID == null)
            return;

        hexToBytes(strCentralID);

        lockScreenAndCheckConfirm(true, null);

        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(vehicleID);
        if (connectedDevice != null) {
            currentCommand = "CA        01--------";
            packetNumber = 0;
            sendBlePacket(connectedDevice);
        }
        else {
            sendBlePersistConnStart(context, vehicleID);
        }
    }

    /**
     * Builds "061002" followed by the car's durationSeconds as two hex bytes from
     * Parser.toHexByte, high byte first, then Parser's checksum, all uppercased. If the car index
     * is out of range, the prefix set before the lookup is returned without a checksum.
     */
    static String buildAuxOnCommand(int carIndex) {
        String strCommandAUXON = null;

        try {
            strCommandAUXON = "061002";

            int auxOnParameter = MainActivity.cars.get(carIndex).durationSeconds;

            strCommandAUXON = "061002" + Parser.toHexByte(auxOnParameter >> 8 & 0xff) + Parser.toHexByte(auxOnParameter & 0xff);
            strCommandAUXON = strCommandAUXON + Parser.computeChecksum(strCommandAUXON);
            strCommandAUXON = strCommandAUXON.toUpperCase();

            Log.i(MainActivity.logTag, "strCommandAUXON: " + strCommandAUXON);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "BLE getAUXONCode() Exception: " + e);
        }

        return strCommandAUXON;
    }

    /**
     * Starts, on a new thread, the send that the active car's flags call for: automatic joker, a
     * range check, or stopping the persistent connection when BLE use is off. The thread does
     * nothing without MainActivity.instance.
     */
    public static void updateActiveVehicleJokerEnabled() {
        boolean isBLEUse = isActiveVehicleBleUse();
        boolean isBLEEnabled = isBleFeatureEnabled();
        boolean isBLEJoker = isActiveVehicleBleJoker();
        boolean isJokerMan = isActiveVehicleJokerMan();

        Thread t;

        if (isBLEUse && (isBLEJoker || isBLEEnabled)) {
            if (isBLEJoker && !isJokerMan) {
                t = new Thread(new Runnable() {
                    public void run() {
                        MainActivity activity = MainActivity.instance;
                        if (activity != null) {
                            sendBleJoker(activity, MainActivity.getActiveCarId());
                        }
                    }
                });
                t.start();
            } else {
                t = new Thread(new Runnable() {
                    public void run() {
                        MainActivity activity = MainActivity.instance;
                        if (activity != null) {
                            sendBleRange(activity, MainActivity.getActiveCarId());
                        }
                    }
                });
                t.start();
            }
        } else {
            t = new Thread(new Runnable() {
                public void run() {
                    MainActivity activity = MainActivity.instance;
                    if (activity != null) {
                        sendBlePersistConnStop(activity, MainActivity.getActiveCarId());
                    }
                }
            });
            t.start();
        }

        t.setName("BLE-updateEditedActiveVehicleBLEJokerEnabled-joker-" + System.currentTimeMillis());
    }

    /**
     * Ends an advertising cycle that gets no connection within two seconds. During bonding it
     * waits for connectedFlag to turn from false to true, so a link present at the start does not
     * count; otherwise it waits for the active car's device to appear among the connected devices.
     * On timeout it resets, clears the busy flag and the command, then refreshes the UI.
     */
    public static void startAdvertisingTimeout() {
        if (advertisingTimeoutRunning == true) {
            advertiseWaitCount = 0;
            return;
        }

        Thread t = new Thread(new Runnable() {
            public void run() {
                boolean isAdvertisingOk = true;

                advertisingTimeoutRunning = true;

                try {
                    final long advertisingTimeout = 2000;

                    // Snapshot used to detect a new connection.
                    boolean connectedOccurred = connectedFlag;

                    BluetoothDevice device = null;

                    advertiseWaitCount = 0;

                    while (true) {
                        try {
                            Thread.sleep(100);

                            advertiseWaitCount++;

                            if (bondCommandActive) {
                                // bond command: wait for a new connection
                                if (connectedFlag == true && connectedOccurred == false) {
                                    break;
                                }

                                connectedOccurred = connectedFlag;
                            } else {
                                device = getConnectedDeviceForVehicle(MainActivity.getActiveCarId());
                                if (device != null)
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // Example: 20 steps of 100 ms reach 2000 ms and end the wait.
                        if (advertiseWaitCount * 100 >= advertisingTimeout) {
                            isAdvertisingOk = false;
                            break;
                        }
                    }

                    if (!isAdvertisingOk) {
                        Log.d2("CANLOCKPro-BLE", "BLE startTimeoutTimerBLEAdvertising() call resetBLE()");

                        resetBle();

                        updateDeviceInRangeStatus(false);

                        Log.d2("CANLOCKPro-BLE", "- - - - - command advertising timeout");

                        LogStub.log("...command advertising timeout, " + System.currentTimeMillis());

                        commandStarted = false;
                        currentCommand = "";

                        if (!bondCommandActive && device != null && gattServer != null) {
                            Log.d2("CANLOCKPro-BLE", "BLE startTimeoutTimerBLEAdvertising() - mGattServer.cancelConnection");

                            if (gattServer != null && connectedDevice != null) {
                                gattServer.cancelConnection(connectedDevice);
                            }
                        }
                    }


                    if (uiListener != null) {
                        uiListener.updateUI();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogStub.log("startTimeoutTimerBLEAdvertising() in Thread Exception:" + e.toString());
                }

                // Cleared at the end, also after an exception, so the next start can run a new
                // thread.
                advertisingTimeoutRunning = false;
            }
        });
        t.start();

        t.setName("BLE-advertising-timeout-" + System.currentTimeMillis());
    }

    /**
     * Formats bytes as uppercase hex pairs separated by spaces, so {0x0A, (byte) 0xFF} gives "0A
     * FF". Null input is caught and gives "".
     */
    static String bytesToHexString(byte[] bytes) {
        String strOut = "";

        try {
            for (byte b : bytes) {
                strOut = strOut + String.format("%02X ", b);
            }

            strOut = strOut.trim();
        }catch(Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE getHexStringFromBytes() Exception:" + e);
        }

        return strOut;
    }


    /**
     * Returns the name from the hidden getAliasName method by reflection, falling back to getName
     * when that method is missing, throws, or is inaccessible; a null device throws.
     */
    static String getDeviceAlias(BluetoothDevice device) {

        String strDeviceAlias = device.getName();

        Method getAliasMethod = null;
        try {
            getAliasMethod = device.getClass().getMethod("getAliasName");
            if (getAliasMethod != null) {
                strDeviceAlias = (String)getAliasMethod.invoke(device);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return strDeviceAlias;
    }

    /**
     * Sets the system alias through the hidden setAlias method by reflection. Success returns
     * before the log, and a null device or alias does nothing.
     */
    static void setDeviceAlias(BluetoothDevice device, String alias) {
        if (device != null && alias != null) {
            String strError;

            try {
                Method setAliasMethod = device.getClass().getMethod("setAlias", String.class);
                if (setAliasMethod != null) {
                    setAliasMethod.invoke(device, alias);
                }
                return;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                strError = "NoSuchMethodException setDeviceName " + e.toString();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                strError = "InvocationTargetException setDeviceName " + e.toString();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                strError = "IllegalAccessException setDeviceName " + e.toString();
            }

            Log.d2("CANLOCKPro-BLE", strError);
        }
    }

    /**
     * On API 26 and later, plays the manual-authorization sound and, one second later, posts a
     * high-importance, vibrating notification on the "Joker" channel with the fixed ID 1239, which
     * dismisses on tap. Below API 26 nothing happens.
     */
    static void showJokerManualAuthNotification(final Context context) {
        Log.d2("CANLOCKPro-BLE", "BLE showJokerManualAuthNotification()");

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Common.initSoundPlayer(context);
                Common.playJokerManAuth(context);

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1000);

                            String strMessage = context.getResources().getString(R.string.STR_BLE_NOTIFICATION_JOKER_MANUAL_AUTH_MESSAGE);

                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            Intent notifyIntent = new Intent(context, MainActivity.class);
                            PendingIntent notifyClickPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);

                            if (notificationManager.getNotificationChannel("Joker") == null) {
                                // The channel's vibration settings apply only when the channel is
                                // first created.
                                NotificationChannel mChannel = new NotificationChannel("Joker", "Joker", NotificationManager.IMPORTANCE_HIGH);
                                mChannel.enableVibration(true);
                                mChannel.setVibrationPattern(new long[]{100L, 500L, 200L, 500L, 200L, 500L, 200L});
                                notificationManager.createNotificationChannel(mChannel);
                            }

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Joker");

                            notificationBuilder.setContentTitle("Joker")
                                    .setSmallIcon(R.drawable.icon_ble_joker_man_auth)
                                    .setContentTitle("Joker")
                                    .setContentText(strMessage)
                                    .setContentIntent(notifyClickPendingIntent)
                                    .setAutoCancel(true)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH).setOngoing(false);

                            notificationManager.notify(1239, notificationBuilder.build());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BLE showJokerManualAuthNotification() Exception: " + e);
        }
    }
}
