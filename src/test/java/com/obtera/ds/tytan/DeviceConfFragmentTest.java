/*
 * Checks the device configuration screen against SMS traffic. The helpers build the hex
 * configuration data the device sends and takes, wrap it as a ticker, and read back the last SMS
 * the app sent. enterDspinAndRead brings the app to the point where the read request has gone out.
 * The first test then feeds a read reply, edits the rows, writes and confirms; the second lets the
 * read wait run out and checks the timeout popup.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Device configuration read and written by SMS after the DSPIN, with its confirmation and its timeout. */
public class DeviceConfFragmentTest extends AppUserTestBase {

    /**
     * Turns each character into the hex of its char code in upper case, so "12" becomes "3132" and
     * "+" becomes "2B".
     */
    static String ascii(String s) {
        StringBuilder hex = new StringBuilder();
        for (char c : s.toCharArray()) {
            hex.append(Integer.toHexString(c).toUpperCase());
        }
        return hex.toString();
    }

    /** The configuration data the device sends and takes: DSPIN, phone count, each phone with its flags. */
    static String config(String dspin, String phone1, int flags1, String phone2, int flags2) {
        // DSPIN "12345" goes in as its length byte followed by 3132333435, then the literal phone
        // count 02, then length, text and flags byte for each of the two phones.
        return Parser.toHexByte(dspin.length()) + ascii(dspin) + "02"
                + Parser.toHexByte(phone1.length()) + ascii(phone1) + Parser.toHexByte(flags1)
                + Parser.toHexByte(phone2.length()) + ascii(phone2) + Parser.toHexByte(flags2);
    }

    static String ticker(String command, String data) {
        // The length byte counts bytes, not hex digits, hence the division by 2: data "0105" gives
        // a length of 2.
        return command + Parser.toHexByte(data.length() / 2) + data;
    }

    static String lastSms() {
        // Reads the text of the latest message recorded by the SmsManager shadow that sms()
        // returns.
        return sms().getLastSentTextMessageParams().getText();
    }

    /** Cars tab, edit the active car, device configuration, DSPIN 12345, OK, Yes (read by SMS). */
    void enterDspinAndRead() {
        storeRedCar();
        start();
        click(R.id.imageView_button4_Cars);
        ListView cars = activity.findViewById(R.id.listView_cars);
        // The first row's view is built straight from the adapter, so its edit icon can be clicked
        // without the list being laid out.
        cars.getAdapter().getView(0, null, cars).findViewById(R.id.imageView_editCar).performClick();
        ShadowLooper.idleMainLooper();
        click(R.id.button_device_configuration);
        pressCode(activity.getWindow().getDecorView(), "12345");
        confirm();
        // The read request goes to the device with the DSPIN just entered in front of it.
        assertEquals("12345 ##041200E9", lastSms());
    }

    @Test
    public void readEditWriteAndConfirmConfiguration() {
        enterDspinAndRead();
        // The read reply is ticker 0A with two phones; the second phone's flags 0x04 show as TEL
        // checked and AP unchecked.
        receiveSms(CAR_NUMBER, frame(ticker("0A", config("12345", "+48600100200", 0x0F, "+48999888777", 0x04))));

        ViewGroup rows = activity.findViewById(R.id.linearLayout_config_items);
        assertEquals(2, rows.getChildCount());
        assertEquals("12345", text(R.id.editText_actual_dspin));
        assertEquals("+48999888777", ((EditText) rows.getChildAt(1).findViewById(R.id.editText_phone_number_on_device)).getText().toString());
        assertTrue(((CheckBox) rows.getChildAt(1).findViewById(R.id.checkBox_TEL)).isChecked());
        assertFalse(((CheckBox) rows.getChildAt(1).findViewById(R.id.checkBox_AP)).isChecked());

        ((EditText) rows.getChildAt(0).findViewById(R.id.editText_phone_number_on_device)).setText("+48111222444");
        // Ticking AP also ticks SMS, and the second phone's flags become 0x07 in the written data.
        rows.getChildAt(1).findViewById(R.id.checkBox_AP).performClick();
        assertTrue(((CheckBox) rows.getChildAt(1).findViewById(R.id.checkBox_SMS)).isChecked());
        ((EditText) activity.findViewById(R.id.editText_enter_new_dspin)).setText("54321");
        ((EditText) activity.findViewById(R.id.editText_reenter_new_dspin)).setText("54321");
        click(R.id.button_config_configure_device);
        confirm();
        String written = config("54321", "+48111222444", 0x0F, "+48999888777", 0x07);
        // The write is ticker 0E with the new DSPIN and the edited rows; it is still sent after
        // the old DSPIN 12345, and the frame is upper-cased.
        assertEquals("12345 " + frame(ticker("0E", written)).toUpperCase(), lastSms());

        // Echoing the written data as ticker 08 confirms the write: the car's carBrand and the
        // shown current DSPIN change to 54321, and the success popup opens.
        receiveSms(CAR_NUMBER, frame(ticker("08", written)));
        assertEquals("54321", MainActivity.cars.get(0).carBrand);
        assertEquals("54321", text(R.id.editText_actual_dspin));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_DEVCONF_POPUP_OK_TITLE),
                ((TextView) popup.findViewById(R.id.textView_popup_title)).getText().toString());
    }

    @Test
    public void noReplyToTheReadShowsTheTimeoutPopup() throws Exception {
        enterDspinAndRead();
        // The wait thread counts 60 one-second sleeps; waking it early stands in for the minute going by.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Method started = thread.getClass().getEnclosingMethod();
            // Interrupts the same thread again every 1 ms until it has ended, so the loop works
            // whether the thread stops at the first interrupt or goes back to sleep; threads whose
            // class is not local to startCheckingReadConfigTimeout are skipped.
            while (started != null && started.getName().equals("startCheckingReadConfigTimeout") && thread.isAlive()) {
                thread.interrupt();
                Thread.sleep(1);
            }
        }
        // Runs the work that the ended wait posted to the main thread, which shows the timeout
        // popup.
        ShadowLooper.idleMainLooper();
        AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_DEVCONF_POPUP_TIMEOUT_READ_INFO),
                shadowOf(timeout).getMessage().toString());
        // The read-config state is cleared, and the app is back on the cars list.
        assertFalse(Common.isSmsReadConfig(activity));
        assertNotNull(activity.findViewById(R.id.listView_cars));
    }
}
