package com.obtera.ds.tytan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** What a user or the phone does to the app in the tests of this package: start it, tap, wait, send an SMS. */
final class UserSteps {

    /** Clears the app's statics that outlive an activity, stores one car the way Common.saveSettings2 does, starts MainActivity. */
    static ActivityController<MainActivity> startWithOneCar() {
        MainActivity.termsDialogShown = false;
        MainActivity.carsPopupShown = false;
        MainActivity.disableTemporaryEnterAppCode = false;
        MainActivity.disableEnterAppCodeOnResume = false;
        HomeFragment.lastTickTime = 0;
        HomeFragment.displayMode = 1;
        Navigator.radarFragment = null;
        RadarFragment.pendingAction = -1;
        RadarFragment.waitingForCarPosition = false;
        RadarFragment.savedPositionType = -1;
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE).edit()
                .putInt("carsNumber", 1).putString("carNameKey0", "Van").putString("carPINcode0", "12345")
                .putString("carGSMPhoneNumberKey0", "+48111222333").putInt("carID0", 1).putInt("activeCarKey", 0)
                .putBoolean("key_first_run_flag", true).putString("appLocaleKey", "en").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void click(int id) {
        MainActivity.instance.findViewById(id).performClick();
        idle();
    }

    static void clickText(String label) {
        findText(MainActivity.instance.getWindow().getDecorView(), label).performClick();
        idle();
    }

    static View findText(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(int id) {
        return ((TextView) MainActivity.instance.findViewById(id)).getText().toString();
    }

    static void idle() {
        // some screens start their work 100 ms after they open
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    static void waitUntilReady() throws InterruptedException {
        // MainActivity takes commands 1.5 s after it is created
        for (int i = 0; i < 60 && !MainActivity.instance.isReady; i++) {
            Thread.sleep(50);
        }
    }

    static void receiveSms(String from, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {deliverPdu(from, body)});
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        idle();
    }

    /** A GSM SMS-DELIVER PDU (7-bit text; '#', digits and capitals have their ASCII codes there). */
    static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.substring(1);
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // 7-bit alphabet
        pdu.write(new byte[] {0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7); // 2024-01-01 12:34:56
        pdu.write(body.length());
        int bits = 0;
        int acc = 0;
        for (int i = 0; i < body.length(); i++) {
            acc |= (body.charAt(i) & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(acc & 0xFF);
        }
        return pdu.toByteArray();
    }
}
