package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obtera.ds.tytangps.za.R;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 6: an SMS from the car's number is parsed into the history, the Home display and a notification. */
@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {
    static final String CAR_NUMBER = "+48600100200";

    /** A car saved the way Common.saveSettings2 saves it, terms accepted, an empty history. */
    static void saveOneCar() {
        MainActivity.cars.clear();
        MainActivity.pairedBleDevices.clear();
        MainActivity.instance = null;
        History.items.clear();
        HomeFragment.displayMode = 1;
        Common.appPassword = "";
        Common.firstRunFlag = true;
        Common.useAccelerometer = false;
        Common.debugUseGoogleMapsApi = false;
        Common.appLocale = "en";
        MainActivity.smsCommandsEnabled = true;
        RadarFragment.waitingForCarPosition = false;
        Car car = new Car();
        car.carCode = "Red car";
        car.carModel = "WX 12345";
        car.carBrand = "12345";
        car.carVin = CAR_NUMBER;
        car.selectedPhone = 1;
        MainActivity.cars.add(car);
        MainActivity.activeCarIndex = 0;
        Common.saveSettings2(RuntimeEnvironment.getApplication());
    }

    /** An SMS-DELIVER PDU from {@code from} with a 7-bit body (digits, letters, space, '#', '+'), as the radio hands it over. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        out.write(0x00);                                  // no SMSC
        out.write(0x04);                                  // SMS-DELIVER
        out.write(digits.length());
        out.write(0x91);                                  // international number
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(new byte[] {0x00, 0x00, 0x42, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00}, 0, 9); // PID, DCS, time
        out.write(body.length());
        int acc = 0;
        int bits = 0;
        for (char c : body.toCharArray()) {
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) {
                out.write(acc & 0xFF);
            }
        }
        if (bits > 0) {
            out.write(acc);
        }
        return out.toByteArray();
    }

    static void receiveSms(String from, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu(from, body)});
        intent.putExtra("format", "3gpp");
        Context context = RuntimeEnvironment.getApplication();
        context.sendOrderedBroadcast(intent, null);
        ShadowLooper.idleMainLooper();
    }

    /** "##" frame of tickers (hex) with the length byte in front and the checksum behind. */
    static String frame(String tickers) {
        String body = Parser.toHexByte(tickers.length() / 2 + 2) + tickers;
        return "##" + body + Parser.computeChecksum(body);
    }

    @Before
    public void setUp() {
        saveOneCar();
    }

    @Test
    public void alarmSmsFromCarIsParsedShownAndNotifiedOtherSenderIgnored() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        receiveSms("+48999888777", "12345 " + frame("090107"));
        assertEquals(0, History.items.size());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        receiveSms(CAR_NUMBER, "12345 " + frame("090107"));
        assertEquals(1, History.items.size());
        assertEquals(1001, History.items.get(0).id);
        assertEquals("Red car", History.items.get(0).carName);
        TextView display = activity.findViewById(R.id.textView_display_text_1);
        assertEquals(activity.getString(R.string.STR_HISTORY_SMS_ALARM), display.getText().toString());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.STR_NOTIFICATION_ALARM_TITLE),
                n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.STR_NOTIFICATION_ALARM_TEXT) + " Red car",
                n.extras.getString(Notification.EXTRA_TEXT));
    }
}
