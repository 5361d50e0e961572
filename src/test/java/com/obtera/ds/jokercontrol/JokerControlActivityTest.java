/*
 * Drives the Joker control screen end to end against Robolectric's Bluetooth shadows. A real
 * BluetoothLeService is built and handed to the activity's bind. Fake advertisements are fed to
 * every registered scan callback, and a shadow GATT link stands in for the first Joker. The single
 * test checks, in order, the list of visible Jokers, the connection that enables the command
 * buttons, the bytes written for the off command and its dialog, and then id filtering set through
 * the barcode capture screen. Each step relies on the activity, service and link state the steps
 * before it left.
 */
package com.obtera.ds.jokercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.obtera.ds.ble.BleRig;
import com.obtera.ds.qr.BarcodeCaptureActivity;
import com.obtera.ds.tytangps.za.R;
import java.util.UUID;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Joker control screen with its BluetoothLeService, Robolectric's Bluetooth shadows as the radio and the Jokers. */
@RunWith(RobolectricTestRunner.class)
public class JokerControlActivityTest {
    /**
     * The shared BLE test setup: it supplies the application and the shadowed Bluetooth adapter
     * whose scanner and devices the test drives.
     */
    @Rule
    public final BleRig rig = new BleRig();

    /** A Joker advertises its 8-byte id in its manufacturer-specific data. */
    void advertise(BluetoothDevice joker, int... id) {
        // One advertising structure of 12 bytes under the BLE standard layout: a length byte, the
        // type byte, a two-byte company field, then the 8 id bytes.
        byte[] adv = new byte[12];
        // The length counts the bytes after itself: 1 type byte, 2 company bytes and 8 id bytes
        // make 11.
        adv[0] = 11;
        // 0xFF is the standard advertising type for manufacturer-specific data.
        adv[1] = (byte) 0xFF;
        // Only the low company byte is set; adv[3] stays 0.
        adv[2] = 0x59;
        for (int i = 0; i < 8; i++) {
            // Fills id bytes 4 to 11, so id must hold at least 8 values or the loop throws; the
            // int values are cut to bytes, so 0xAA and 0xBB are stored as negative bytes.
            adv[4 + i] = (byte) id[i];
        }
        // The signal strength of -60 and the timestamp of 0 do not matter to the assertions that
        // follow.
        ScanResult result = new ScanResult(joker, ScanRecord.parseFromBytes(adv), -60, 0);
        // Every callback the app registered with the scanner gets the result, just as the radio
        // would deliver it.
        for (ScanCallback callback : shadowOf(rig.adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Idles briefly so the screen shows the new result before the caller reads it.
        BleRig.idle(10);
    }

    /** The capture screen the filter box opened: the id typed in, then OK. */
    static void scanDeviceId(JokerControlActivity activity, String id) {
        // Takes the activity-for-result start that the filter checkbox triggered; if the screen
        // never started it, the lookup gives nothing and the next line fails.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The request code the screen uses for the capture; the activity matches the returned
        // result against it.
        assertEquals(12347, scan.requestCode);
        // The capture screen is built from the intent the activity actually sent, so any extras it
        // carries reach the capture screen.
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
        ((EditText) capture.findViewById(R.id.editText_barcode_device_id)).setText(id);
        // OK sets the capture screen's result code and result intent from the typed text.
        capture.findViewById(R.id.button_barcode_ok).performClick();
        // The captured result is handed back to the activity, as the system would do when the
        // capture screen finishes.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test
    public void listsJokersConnectsSendsACommandAndFiltersByTheScannedId() {
        // These static fields live as long as the test JVM, so they are set here before the
        // activity and service read them.
        JokerControlActivity.currentLayout = 1;
        BluetoothLeService.serviceRunning = false;
        // Both the BLE feature and an enabled GPS provider are set first, so the screen's start-up
        // checks pass and scanning can start.
        shadowOf(rig.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) rig.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service is built directly so the test holds the same instance that the activity
        // binds to.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Registers the service's binder, so the activity's bindService connects to this instance.
        shadowOf(rig.app).setComponentNameAndServiceForBindService(
                new ComponentName(rig.app, BluetoothLeService.class), service.onBind(null));
        JokerControlActivity activity = Robolectric.buildActivity(JokerControlActivity.class).setup().get();
        // Starting the activity also starts the service.
        assertEquals(BluetoothLeService.class.getName(), shadowOf(rig.app).getNextStartedService().getComponent().getClassName());

        BluetoothDevice joker1 = rig.adapter.getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice joker2 = rig.adapter.getRemoteDevice("00:11:22:33:44:02");
        // The two Jokers share their first four id bytes, so only the last four show them apart.
        advertise(joker1, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77);
        advertise(joker2, 0x00, 0x11, 0x22, 0x33, 0x88, 0x99, 0xAA, 0xBB);
        String visible = ((TextView) activity.findViewById(R.id.textView_visible_jokers)).getText().toString();
        // The list masks the first four id bytes as XX.
        assertTrue(visible, visible.contains("XX XX XX XX 44 55 66 77") && visible.contains("XX XX XX XX 88 99 AA BB"));

        // the service connects to the first Joker seen; its link comes up and its services are found
        BluetoothGatt gatt = shadowOf(joker1).getBluetoothGatts().get(0);
        // The service and characteristic UUIDs are random; the test only needs one writable
        // characteristic for the command write to land on.
        BluetoothGattService jokerService = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        jokerService.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Discovery on this link will then report the service.
        shadowOf(gatt).addDiscoverableService(jokerService);
        shadowOf(joker1).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        BleRig.idle(1200); // the screen's refresh timer enables the command buttons
        assertTrue(activity.findViewById(R.id.button_ble_joker_off).isEnabled());

        activity.findViewById(R.id.button_ble_joker_off).performClick();
        // The exact bytes the off button writes to the link.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 1}, shadowOf(gatt).getLatestWrittenBytes());
        BleRig.idle(10);
        // The success dialog shows the masked id of the connected Joker.
        assertEquals("JOKER \nXX XX XX XX 44 55 66 77 switched off",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // debug menu (double tap and hold the title), DFU mode on, back, then filtering by a scanned id
        TextView title = activity.findViewById(R.id.textView_title);
        title.performClick();
        title.performClick();
        title.performLongClick();
        activity.findViewById(R.id.checkBox_debug_switch_dfu).performClick();
        activity.onBackPressed();
        CheckBox filtering = activity.findViewById(R.id.checkBox_filtering);
        filtering.performClick();
        // An empty capture result comes back, so the next assertion checks that filtering is
        // switched off.
        scanDeviceId(activity, "");
        assertFalse(filtering.isChecked()); // an empty field turns filtering off
        filtering.performClick();
        // The scanned id is Joker 2's full 8-byte id written as 16 hex digits, and the label shows
        // it masked in the same way as the list.
        scanDeviceId(activity, "001122338899AABB");
        assertEquals("Filtering XX XX XX XX 88 99 AA BB", filtering.getText().toString());

        // Joker 1 advertises again while the filter is on.
        advertise(joker1, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77);
        visible = ((TextView) activity.findViewById(R.id.textView_visible_jokers)).getText().toString();
        // Joker 2 is still listed, while Joker 1's fresh advertisement does not put it on the
        // list.
        assertTrue(visible, visible.contains("XX XX XX XX 88 99 AA BB"));
        assertFalse(visible, visible.contains("44 55 66 77"));
    }
}
