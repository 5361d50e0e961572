/*
 * Pairs a car over BLE from the car editor, then sends commands to a paired car that is connected.
 * BleRig stands in for the car: it reads what the app advertises and writes, and it connects,
 * bonds and writes back. A command goes as a "CF" packet holding the same frame that would go by
 * SMS, and the SMS is sent instead when the car does not confirm in time.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import blesupport.PairedBleDevice;
import com.obtera.ds.ble.BleRig;
import com.obtera.ds.tytangps.za.R;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** Pairing a car over BLE from the car editor, and commands to a paired, connected car. */
@RunWith(RobolectricTestRunner.class)
public class BleCarTest {
    /**
     * The BLE setup shared by these tests: it stores the car and plays the car side of the link.
     */
    @Rule
    public final BleRig rig = new BleRig();

    @Before
    public void setUp() {
        // This static field outlives a test, so it is cleared before each test.
        EditCarFragment.blePairProgressView = null;
    }

    @Test
    public void pairButtonInCarEditorPairsTheCar() {
        // The car is stored without pairing data, unlike in startConnected, so the editor offers
        // pairing.
        rig.storeCar(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.imageView_button4_Cars).performClick();
        BleRig.idle(100);
        ListView cars = activity.findViewById(R.id.listView_cars);
        cars.getChildAt(0).findViewById(R.id.imageView_editCar).performClick();
        BleRig.idle(100);

        activity.findViewById(R.id.button_edit_car_ble_pair_unpair).performClick();
        // In pairing mode the app advertises a UUID starting with cab34fa1; a paired car gets the
        // cab33fa1 form checked in startConnected.
        assertTrue(rig.advertisedUuid(), rig.advertisedUuid().startsWith("cab34fa1"));
        rig.carConnects();
        rig.carEnablesNotifications();
        BleRig.idle(1200);
        // Once the link and its notifications are up, the first packet the app sends starts with
        // C0.
        assertEquals("C0", new String(rig.packet(), 0, 2, StandardCharsets.US_ASCII));

        rig.bond();
        // The car's serial reply is 15 bytes: "SN:", the 8 bytes 1 to 8, then 0x44 at index 11;
        // the last three bytes stay 0.
        byte[] sn = new byte[15];
        System.arraycopy("SN:".getBytes(StandardCharsets.US_ASCII), 0, sn, 0, 3);
        for (int i = 0; i < 8; i++) {
            sn[3 + i] = (byte) (i + 1);
        }
        sn[11] = 0x44;
        rig.carWrites(sn);
        BleRig.idle(300);

        // The reply completes pairing: one device is recorded with the rig's central id and
        // address, and it is saved in preferences.
        assertEquals(1, MainActivity.pairedBleDevices.size());
        PairedBleDevice paired = MainActivity.pairedBleDevices.get(0);
        assertEquals(BleRig.CENTRAL_ID, paired.centralID);
        assertEquals(BleRig.CAR_ADDRESS, paired.bleAddress);
        assertEquals(7, paired.vehicleID);
        assertTrue(AppUserTestBase.preferences().getString("key_ble_device_in_vehicle_0", "").contains(BleRig.CENTRAL_ID));
        assertEquals("Car paired successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Starts the app with a paired car and lets the car connect to the persistent link the app opens. */
    MainActivity startConnected() {
        // This time the car is stored with the rig's pairing, so the app opens its persistent link
        // as it starts.
        rig.storeCar(BleRig.pairing());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("cab33fa1-41dc-12b3-0102-030405060708", rig.advertisedUuid());
        rig.carConnects();
        rig.carEnablesNotifications();
        // On a paired link, the first packet starts with C7 rather than the C0 seen while pairing.
        assertEquals("C7", new String(rig.packet(), 0, 2, StandardCharsets.US_ASCII));
        BleRig.idle(1600); // the activity takes commands 1.5 s after it starts
        return activity;
    }

    @Test
    public void lockGoesOverBleAndUnconfirmedSilentLockFallsBackToSms() {
        MainActivity activity = startConnected();
        View lock = activity.findViewById(R.id.imageView_home_lock);
        // The long press sends the lock as a "CA" packet over BLE.
        lock.performLongClick();
        byte[] packet = rig.packet();
        assertEquals("CA", new String(packet, 0, 2, StandardCharsets.US_ASCII));
        assertEquals('0', packet[10]);
        assertEquals(1, packet[11]);
        assertArrayEquals(new byte[] {0x10, 0}, Arrays.copyOfRange(packet, 12, 14)); // app version 1.0.0
        // Offsets 10 to 13 and the two ASCII bytes at 18 are checked as exact values.
        assertEquals("57", new String(packet, 18, 2, StandardCharsets.US_ASCII));
        // The lock went over BLE, so no SMS was sent.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        BleRig.idle(900);

        // Three taps on the lock come before the long press on the alternative silent lock button.
        lock.performClick();
        lock.performClick();
        lock.performClick();
        BleRig.idle(300);
        activity.findViewById(R.id.imageView_home_alternative_lock_silent).performLongClick();
        packet = rig.packet();
        // After "CF" the packet holds the frame bytes 05 22 01 01 D6, which are the same bytes as
        // the SMS frame checked below.
        assertArrayEquals(new byte[] {'C', 'F', 0x05, 0x22, 0x01, 0x01, (byte) 0xD6, 0}, Arrays.copyOf(packet, 8));
        // The car sends no confirmation during these 2 s, so the command goes by SMS.
        BleRig.idle(2000);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(BleRig.CAR_PHONE, sms.getDestinationAddress());
        // The fallback SMS is the car's PIN and the same frame as hex text.
        assertEquals(BleRig.PIN + " ##05220101D6", sms.getText());
    }

    @Test
    public void auxOnAndOffGoOverBleWhenConnected() {
        MainActivity activity = startConnected();
        activity.findViewById(R.id.imageView_button5_More).performClick();
        BleRig.idle(100);
        // The AUX screen is found by its label in the More menu.
        AppUserTestBase.findText(activity.getWindow().getDecorView(), activity.getString(R.string.label_aux)).performClick();
        BleRig.idle(100);

        activity.findViewById(R.id.button_aux_on).performLongClick();
        // AUX on travels as "CF" followed by its frame, as the silent lock did.
        assertArrayEquals(new byte[] {'C', 'F', 0x06, 0x10, 0x02, 0x01, 0x2C, (byte) 0xBA, 0}, Arrays.copyOf(rig.packet(), 9));
        BleRig.idle(200);
        // The car confirms with "CF", so no SMS follows for AUX on.
        rig.carWrites("CF".getBytes(StandardCharsets.US_ASCII));
        BleRig.idle(2000);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        activity.findViewById(R.id.button_aux_off).performLongClick();
        // AUX off is the same frame, 04 11 00 EA, as the SMS tests send.
        assertArrayEquals(new byte[] {'C', 'F', 0x04, 0x11, 0x00, (byte) 0xEA, 0}, Arrays.copyOf(rig.packet(), 7));
        BleRig.idle(2000); // no confirmation: AUX off goes by SMS
        assertEquals(BleRig.PIN + " ##041100EA", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }
}
