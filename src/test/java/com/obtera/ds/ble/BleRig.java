package com.obtera.ds.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.BatteryManager;
import blesupport.PairedBleDevice;
import com.google.gson.Gson;
import com.obtera.ds.tytan.AppUserTestBase;
import com.obtera.ds.tytan.Car;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test rig for the BLE tests: Robolectric's Bluetooth shadows play the radio and the car (a central that
 * connects to the phone's GATT server and writes to it). It also puts the app's static BLE state back to a
 * fresh process, because Robolectric does not reset statics between tests; the rest of the app's state and the
 * stored car are AppUserTestBase's. A test holds it as a @Rule, so that the app's BLE threads are ended after it.
 */
public final class BleRig extends ExternalResource {
    public static final String CAR_ADDRESS = "00:11:22:33:AA:BB";
    public static final String CENTRAL_ID = "0102030405060708";
    public static final String PIN = "12345";
    public static final String CAR_PHONE = "+48600100200";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
    public final BluetoothAdapter adapter = manager.getAdapter();
    public final BluetoothDevice car = adapter.getRemoteDevice(CAR_ADDRESS);

    public BleRig() {
        // The previous test's threads are waited for first, so they cannot rewrite the statics
        // reset below.
        quiesce();
        BleController.fullReset();
        BleController.uiListener = null;
        BleController.progressOverlay = null;
        BleController.aclReceiver = null;
        BleController.bluetoothAdapter = null;
        BleController.bluetoothManager = null;
        BleController.initContext = null;
        BleController.backgroundContext = null;
        BleController.centralIdHex = null;
        BleController.lastBackgroundTime = 0;
        BleController.jokerManAuthThrottleTime = 0;
        BleController.connectSoundTime = 0;
        BleController.queueTimeoutCount = 0;
        BleController.commandTimeoutCount = 0;
        BleController.inRange = false;
        BleController.rangeEnabled = true;
        BLEJokerMovingService.lastMotionTime = 0;
        AppUserTestBase.resetAppState();
        // The stack thread is started once per JVM. Later rigs reuse it, and it picks up each new
        // gattServer.
        startStack();
        shadowOf(adapter).setEnabled(true);
        // DEVICE_TYPE_LE makes the car a Bluetooth Low Energy-only device.
        shadowOf(car).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
    }

    @Override
    protected void after() {
        // Waits again, so a test's threads end before the next rig resets statics.
        quiesce();
    }

    /** The pairing the app stores after the car's "SN:" write: BLE use, active and the automatic Joker on. */
    public static PairedBleDevice pairing() {
        PairedBleDevice device = new PairedBleDevice();
        device.vehicleID = 7;
        device.centralID = CENTRAL_ID;
        device.bleAddress = CAR_ADDRESS;
        device.vehiclePhoneNumber = "Car";
        device.flagBLEUse = device.flagBLEActive = device.flagBLEJoker = true;
        return device;
    }

    /**
     * One car (name "Car", PIN, phone, AUX time 300 s, id 7) and, unless pairing is null, its pairing with
     * this rig's bonded car, under the keys Common.saveSettings writes.
     */
    public void storeCar(PairedBleDevice pairing) {
        // Id 7 matches the vehicleID that pairing() sets, so the stored car and its pairing belong
        // together.
        Car stored = AppUserTestBase.car("Car", "WX 1234", PIN, CAR_PHONE, 7);
        stored.displayName = "Lights";
        stored.durationSeconds = 300;
        AppUserTestBase.storeCar(stored);
        if (pairing != null) {
            // The pairing as Gson JSON under index 0, with a count of 1 to match.
            AppUserTestBase.preferences().edit().putInt("key_ble_ble_devices_count", 1)
                    .putString("key_ble_device_in_vehicle_0", new Gson().toJson(pairing)).commit();
            // Without the bond, a lookup with Bluetooth on drops the pairing, as
            // pairingBookkeeping shows.
            bond();
        }
    }

    /** The system's bond with the car is complete. */
    public void bond() {
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        shadowOf(car).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** The phone's GATT server once the app has opened it (waits for the app's worker thread). */
    public BluetoothGattServer server() {
        waitFor(() -> {
            BluetoothGattServer server = ReflectionHelpers.getStaticField(BleController.class, "gattServer");
            // A server with no services yet is not usable, so waiting on non-null alone is not
            // enough.
            return server != null && !server.getServices().isEmpty();
        }, 3000);
        // Read again, because the lambda cannot assign a local.
        return ReflectionHelpers.getStaticField(BleController.class, "gattServer");
    }

    ShadowBluetoothGattServer shadowServer() {
        return shadowOf(server());
    }

    private static Thread stack;
    /**
     * The last server reported, so that each server gets onServiceAdded only once.
     */
    private static volatile BluetoothGattServer registered;

    /**
     * The Bluetooth stack's binder thread: reports each service the app adds to a new GATT server as
     * registered (onServiceAdded), within milliseconds as a phone does; the app then starts advertising.
     */
    static void startStack() {
        // The thread is static and never stopped, so one per JVM serves every test.
        if (stack != null) {
            return;
        }
        stack = new Thread(() -> {
            while (true) {
                try {
                    BluetoothGattServer server = ReflectionHelpers.getStaticField(BleController.class, "gattServer");
                    // A new server that has no services yet is looked at again on the next round.
                    if (server != null && server != registered && !server.getServices().isEmpty()) {
                        registered = server;
                        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getServices().get(0));
                    }
                    pause(5);
                } catch (Exception e) {
                    // the server changed under us; look again
                }
            }
        }, "ble-stack");
        // A daemon, so the endless loop does not keep the JVM alive after the tests.
        stack.setDaemon(true);
        stack.start();
    }

    /** The service UUID the phone advertises (waits for the advertising to start). */
    public String advertisedUuid() {
        // Waits up to 3 s without failing. If advertising never starts, the next line throws
        // NullPointerException on the missing data.
        waitFor(() -> shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData() != null, 3000);
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().get(0).toString();
    }

    /** The car connects to the phone's server (and the stack lists it as a connected GATT device). */
    public void carConnects() {
        // The car is listed as connected before the server callback runs, so code reacting to the
        // connection already finds it in the list.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, car);
        shadowServer().notifyConnection(car);
    }

    /** The car drops the link with a failure status, as a supervision timeout does. */
    public void carDropsLink() {
        // A non-zero status such as 8 together with STATE_DISCONNECTED reports a failed link, not
        // a clean close.
        shadowServer().getGattServerCallback().onConnectionStateChange(car, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    public BluetoothGattCharacteristic characteristic() {
        return server().getServices().get(0).getCharacteristics().get(0);
    }

    /** The car enables notifications (writes 01 00 to the characteristic's descriptor). */
    public void carEnablesNotifications() {
        // 01 00 is the little-endian descriptor value that enables notifications. Request id 1,
        // offset 0, response needed.
        shadowServer().getGattServerCallback().onDescriptorWriteRequest(car, 1, characteristic().getDescriptors().get(0),
                false, true, 0, new byte[] {1, 0});
    }

    /** The car writes to the phone's characteristic. */
    public void carWrites(byte[] value) {
        shadowServer().notifyOnCharacteristicWriteRequest(car, 2, characteristic(), false, true, 0, value);
    }

    /** The last packet the phone notified to the car. */
    public byte[] packet() {
        // Holds only the last value. Each notify overwrites the packet before it.
        return characteristic().getValue();
    }

    /** Lets the app's worker threads run for ms, then runs what they posted to the main looper. */
    public static void idle(long ms) {
        pause(ms);
        // The sleep gives real threads time to work. The looper idle then advances Robolectric's
        // clock by the same ms, so delayed posts come due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption fails the test rather than quietly shortening a wait.
            throw new AssertionError(e);
        }
    }

    /** Ends pairing and waits for the app's BLE worker threads (they outlive a test otherwise). */
    public static void quiesce() {
        BleController.waitForAddService = false;
        BleController.inPairMode = false;
        // Gives up after 5 s without failing. A thread still running then can touch the next
        // test's state.
        waitFor(() -> !appThreadRunning(), 5000);
    }

    static boolean appThreadRunning() {
        // Any thread except this one and the stack thread counts if a com.obtera. frame is on its
        // stack, whatever it is waiting for.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey() != Thread.currentThread()
                && thread.getKey() != stack
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.obtera.")));
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Returns when the condition holds or time is up, without failing, so the caller's
        // assertions must catch a timeout.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            pause(20);
            // Runs main-looper tasks that are due between polls, without advancing the clock,
            // since the app's threads may hand work to the main thread.
            ShadowLooper.idleMainLooper();
        }
    }
}
