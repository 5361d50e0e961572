package com.obtera.ds.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import blesupport.PairedBleDevice;
import com.obtera.ds.tytan.AppUserTestBase;
import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.MainActivity;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BleController's rules: the packets it notifies to the car, and its pairing bookkeeping. */
@RunWith(RobolectricTestRunner.class)
public class BleControllerTest {
    @Rule
    public final BleRig rig = new BleRig();

    /** The 20-byte packet sendBlePacket notifies for a command, on a fresh link. */
    byte[] send(String command) {
        // packetNumber 0 makes this the first packet of a link. Later packets are dash filler, as
        // packetEncoding checks at its end.
        BleController.currentCommand = command;
        BleController.packetNumber = 0;
        BleController.sendBlePacket(rig.car);
        return rig.packet();
    }

    static String text(byte[] packet, int from, int to) {
        return new String(packet, from, to - from, StandardCharsets.US_ASCII);
    }

    @Test
    public void packetEncoding() {
        rig.storeCar(BleRig.pairing());
        SharedPreferences prefs = AppUserTestBase.preferences();
        // 65534 = 0xFFFE, which the CF frame below carries high byte first as FF FE.
        prefs.edit().putInt("carAuxTime0", 65534).commit();
        Common.loadSettings(rig.app);
        shadowOf((BatteryManager) rig.app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 100);
        BleController.initBle(rig.app);
        BleController.initBleService(rig.app);
        // Waits for the GATT server, whose characteristic packet() reads.
        rig.server();

        byte[] lock = send("CA        01--------");
        assertEquals("CA        0", text(lock, 0, 11));
        // '1' at position 11 is sent as byte 1, and "-1" at positions 11 to 12 is sent as byte 2.
        assertEquals(1, lock[11]);
        // For CA, bytes 14 and 15 are zeroed. For C6 they keep the dash filler.
        assertArrayEquals(new byte[] {0, 0}, Arrays.copyOfRange(lock, 14, 16));
        assertEquals("99", text(lock, 18, 20)); // battery level, at most 99
        assertEquals(2, send("CA        0-1-------")[11]);
        byte[] c6 = send("C6        0-1-------");
        assertEquals(2, c6[11]);
        assertEquals("--", text(c6, 14, 16));

        BleController.commandParamA = 0x12;
        BleController.commandParamB = 0x1FF;
        byte[] params = send("05        ----------");
        assertEquals(0x12, params[10]);
        // Only the low byte of commandParamB (0x1FF) is sent: 0xFF.
        assertEquals((byte) 0xFF, params[11]);

        // "CFDx" commands carry the car's frame after "CF": AUX on for 65534 s with its checksum
        assertArrayEquals(new byte[] {'C', 'F', 0x06, 0x10, 0x02, (byte) 0xFF, (byte) 0xFE, (byte) 0xEA, 0, 0},
                Arrays.copyOf(send("CFD3                "), 10));
        MainActivity.activeCarIndex = 5; // no such car: only the bare AUX-on header goes out
        assertArrayEquals(new byte[] {'C', 'F', 0x06, 0x10, 0x02, 0}, Arrays.copyOf(send("CFD3                "), 6));

        // later packets on the same link are the dash filler
        BleController.sendBlePacket(rig.car);
        assertEquals("--------------------", text(rig.packet(), 0, 20));
    }

    @Test
    public void pairingBookkeeping() {
        PairedBleDevice pairing = BleRig.pairing();
        pairing.flagBLEUse = false; // no BLE traffic at start
        rig.storeCar(pairing);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = AppUserTestBase.preferences();
        // The 8 bytes of central are stored as 16 upper-case hex characters.
        byte[] central = {0x0A, 0x0B, 0x0C, 0x0D, 0x01, 0x02, 0x03, 0x04};

        // a new pairing of the car replaces the old one and starts with BLE, active and Joker on
        BleController.savePairedVehicleBleDevice(activity, central, "Module", BleRig.CAR_ADDRESS, "Car", "Car", "00000044");
        assertEquals(1, MainActivity.pairedBleDevices.size());
        PairedBleDevice saved = MainActivity.pairedBleDevices.get(0);
        assertEquals("0A0B0C0D01020304", saved.centralID);
        // vehicleID is taken from the current car's selectedPhone, as setting it to 8 below shows.
        assertEquals(7, saved.vehicleID);
        assertEquals(true, saved.flagBLEUse && saved.flagBLEActive && saved.flagBLEJoker);
        assertEquals(1, prefs.getInt("key_ble_ble_devices_count", 0));

        // the same central paired to another car moves there
        MainActivity.cars.get(0).selectedPhone = 8;
        BleController.savePairedVehicleBleDevice(activity, central, "Module", BleRig.CAR_ADDRESS, "Car", "Car", "00000044");
        assertEquals(1, MainActivity.pairedBleDevices.size());
        assertEquals(8, MainActivity.pairedBleDevices.get(0).vehicleID);

        // at most 10 pairings are kept
        for (int car = 9; car < 18; car++) {
            MainActivity.cars.get(0).selectedPhone = car;
            central[7] = (byte) car;
            BleController.savePairedVehicleBleDevice(activity, central, "", BleRig.CAR_ADDRESS, "", "", "");
        }
        assertEquals(10, MainActivity.pairedBleDevices.size());
        MainActivity.cars.get(0).selectedPhone = 30;
        central[7] = 30;
        BleController.savePairedVehicleBleDevice(activity, central, "", BleRig.CAR_ADDRESS, "", "", "");
        assertEquals(10, MainActivity.pairedBleDevices.size());
        // An eleventh pairing is not added: the list stays at 10 and car 30 has no index.
        assertEquals(-1, BleController.getPairedIndexForVehicle(activity, 30));

        // a pairing whose system bond is gone is dropped, but only while Bluetooth is on
        MainActivity.cars.get(0).selectedPhone = 7;
        MainActivity.pairedBleDevices.clear();
        MainActivity.pairedBleDevices.add(BleRig.pairing());
        shadowOf(rig.adapter).setBondedDevices(Collections.emptySet());
        shadowOf(rig.adapter).setEnabled(false);
        // With the adapter disabled the missing bond is ignored, and the pairing is still found at
        // 0.
        assertEquals(0, BleController.getPairedIndexForVehicle(activity, 7));
        shadowOf(rig.adapter).setEnabled(true);
        assertEquals(-1, BleController.getPairedIndexForVehicle(activity, 7));
        assertEquals(0, MainActivity.pairedBleDevices.size());
        // Dropping the pairing also saves, so the stored count goes to 0.
        assertEquals(0, prefs.getInt("key_ble_ble_devices_count", -1));

        // unpairing a car removes its pairing and saves
        MainActivity.pairedBleDevices.add(BleRig.pairing());
        // Saved first so the stored count is 1, so the 0 below shows that unpairing saved.
        Common.saveSettings(activity);
        BleController.unpairVehicleBleDeviceAndSave(activity, 7);
        assertEquals(0, MainActivity.pairedBleDevices.size());
        assertEquals(0, prefs.getInt("key_ble_ble_devices_count", -1));
    }
}
