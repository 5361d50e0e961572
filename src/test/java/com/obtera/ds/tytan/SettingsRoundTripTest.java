/*
 * Checks that Common.saveSettings and Common.loadSettings round-trip static state held in
 * MainActivity and Common: the car list with the active index, the paired BLE devices, and
 * app-wide flags. Each static is set, saved, reset to a different value and loaded, so a field
 * that is skipped on either side shows up as a mismatch. The second half saves shorter lists over
 * longer ones. It shows that loading follows the saved counts rather than keys left from the first
 * save, and that loading clears BleController.jokerExecuting.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import blesupport.PairedBleDevice;

import com.obtera.ds.ble.BleController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules: Common.saveSettings then Common.loadSettings gives back the cars, the paired BLE devices and the settings. */
public class SettingsRoundTripTest extends AppUserTestBase {

    /** A car with every field saveSettings writes set away from its default. */
    static Car fullCar(String name, String pin, String number, int id) {
        // The later assertions show where car() puts its arguments: name goes to carCode, the
        // second to carModel, pin to carBrand, number to carVin, and id to selectedPhone.
        Car car = car(name, "KR " + pin, pin, number, id);
        car.displayName = "Heater " + name;
        car.iconIndex = 3;
        car.durationSeconds = 300;
        car.active = true;
        car.level = 102;
        car.bufferSize = 511;
        return car;
    }

    @Test
    public void savedSettingsLoadBack() {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity.cars.add(fullCar("Audi", "12345", "+48600100200", 4));
        // Id 0 is what triggers the id assignment checked after loading.
        MainActivity.cars.add(fullCar("Fiat", "54321", "+48600100300", 0));
        // Index 1 differs from the default 0, so a load that dropped the index would fail.
        MainActivity.activeCarIndex = 1;
        PairedBleDevice device = new PairedBleDevice();
        // vehicleID 4 matches the first car's id.
        device.vehicleID = 4;
        device.bleAddress = "00:11:22:33:44:55";
        device.deviceName = "ALARM-1";
        device.flagBLEUse = true;
        device.flagBLEJokerMoving = true;
        MainActivity.pairedBleDevices.add(device);
        Common.appPassword = "4321";
        Common.useAccelerometer = true;
        Common.smsCounter = 7;
        Common.firstRunFlag = true;
        Common.saveSettings(context);

        // Each static is reset to a value different from the saved one (-1, empty, false, 0), so
        // every assertion after loading can only pass if loadSettings wrote that field.
        MainActivity.cars.clear();
        MainActivity.pairedBleDevices.clear();
        MainActivity.activeCarIndex = -1;
        Common.appPassword = "";
        Common.useAccelerometer = false;
        Common.smsCounter = 0;
        Common.firstRunFlag = false;
        Common.loadSettings(context);

        assertEquals(2, MainActivity.cars.size());
        assertEquals(1, MainActivity.activeCarIndex);
        Car audi = MainActivity.cars.get(0);
        String[] expected = {"Audi", "KR 12345", "12345", "+48600100200", "Heater Audi"};
        // The two arrays are compared position by position; a failure shows the two values but not
        // the field name.
        String[] loaded = {audi.carCode, audi.carModel, audi.carBrand, audi.carVin, audi.displayName};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], loaded[i]);
        }
        int[] numbers = {audi.iconIndex, audi.durationSeconds, audi.level, audi.bufferSize, audi.selectedPhone};
        // The trailing 4 is the id passed into car() for the first car, now in selectedPhone.
        assertEquals("[3, 300, 102, 511, 4]", java.util.Arrays.toString(numbers));
        assertTrue(audi.active);
        assertEquals("54321", MainActivity.cars.get(1).carBrand);
        // a car stored without an id gets the next free one, and that is saved at once
        assertEquals(5, MainActivity.cars.get(1).selectedPhone);
        // With the other car at id 4, the next free id is 5, and it is already in the preferences
        // under carID1, the key for the second slot.
        assertEquals(5, preferences().getInt("carID1", 0));

        assertEquals(1, MainActivity.pairedBleDevices.size());
        PairedBleDevice back = MainActivity.pairedBleDevices.get(0);
        assertEquals(4, back.vehicleID);
        assertEquals("00:11:22:33:44:55", back.bleAddress);
        assertEquals("ALARM-1", back.deviceName);
        // flagBLEJokerManConfirm was never set, so it must load back false.
        assertTrue(back.flagBLEUse && back.flagBLEJokerMoving && !back.flagBLEJokerManConfirm);

        assertEquals("4321", Common.appPassword);
        assertTrue(Common.useAccelerometer);
        assertEquals(7, Common.smsCounter);
        assertTrue(Common.firstRunFlag);

        // after deleting a car and the pairing, the stale entries stored under higher indices are not loaded
        MainActivity.cars.remove(0);
        // After the removal, 0 is the only valid index.
        MainActivity.activeCarIndex = 0;
        MainActivity.pairedBleDevices.clear();
        Common.saveSettings(context);
        // The flag is set just before loading, so the assertion shows that loadSettings resets it.
        BleController.jokerExecuting = true;
        Common.loadSettings(context);
        // The first save left a car under index 1 and a device entry behind; only the newly saved
        // counts of one car and no devices are read.
        assertEquals(1, MainActivity.cars.size());
        assertEquals("Fiat", MainActivity.cars.get(0).carCode);
        assertEquals(0, MainActivity.pairedBleDevices.size());
        assertFalse(BleController.jokerExecuting);
    }
}
