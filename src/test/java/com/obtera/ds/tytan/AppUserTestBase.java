package com.obtera.ds.tytan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import androidx.fragment.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.tytangps.za.R;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The tests' one helper for the app as a whole: it puts the app's static state back to a fresh process, stores a car
 * under the keys Common.saveSettings writes, starts MainActivity as the launcher starts it, and does what a user or
 * the phone does next (wait, tap, type a code, receive an SMS). Tests that drive MainActivity extend it, so that each
 * starts from a fresh app and the activity it started is closed after it; the BLE tests, which keep their own
 * timing, use its static steps directly and through BleRig.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppUserTestBase {
    /** The number of the cars the SMS and command tests store. */
    static final String CAR_NUMBER = "+48600100200";

    /**
     * DIGITS[i] is the key for digit i. pressCode indexes it with c - '0'.
     */
    static final int[] DIGITS = {R.id.imageView_num0, R.id.imageView_num1, R.id.imageView_num2, R.id.imageView_num3,
            R.id.imageView_num4, R.id.imageView_num5, R.id.imageView_num6, R.id.imageView_num7, R.id.imageView_num8,
            R.id.imageView_num9};

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void freshApp() {
        resetAppState();
    }

    @After
    public void closeActivity() {
        if (controller != null) {
            // The activity is closed in lifecycle order, so no started activity leaks into the
            // next test.
            controller.pause().stop().destroy();
        }
        Locale.setDefault(Locale.US); // choosing a language in the app sets the default locale
    }

    /** Starts MainActivity as the launcher does; the activity is closed after the test. */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The van of the screen tests stored, the permissions the app asks for granted, then MainActivity started. */
    MainActivity startWithVan() {
        storeCar(car("Van", "", "12345", "+48111222333", 1));
        // Permissions are granted before the activity is created, so it finds them already held at
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        return start();
    }

    /**
     * Puts back what a fresh process has in the app's static fields that outlive an activity (Robolectric resets the
     * Android state between tests, but not these).
     */
    public static void resetAppState() {
        MainActivity.cars.clear();
        MainActivity.pairedBleDevices.clear();
        // -1 and the other values here are what these fields hold in a fresh process.
        MainActivity.activeCarIndex = -1;
        MainActivity.instance = null;
        MainActivity.termsDialogShown = false;
        MainActivity.carsPopupShown = false;
        MainActivity.launchedFromAlarm = false;
        MainActivity.disableTemporaryEnterAppCode = false;
        MainActivity.disableEnterAppCodeOnResume = false;
        MainActivity.smsCommandsEnabled = true;
        History.items.clear();
        History.instance = null;
        HomeFragment.displayMode = 1;
        HomeFragment.lastTickTime = 0;
        Navigator.backPressCount = 0;
        Navigator.radarFragment = null;
        RadarFragment.pendingAction = -1;
        RadarFragment.waitingForCarPosition = false;
        RadarFragment.savedPositionType = -1;
        Common.firstRunFlag = false;
        Common.appPassword = "";
        Common.appLocale = "en";
        Common.useAccelerometer = false;
        Common.debugUseGoogleMapsApi = false;
        Common.smsCounter = 0;
        AlternativeButtonsDialog.isShowing = false;
        SetPINValetDialog.isVisible = false;
        EnterCodeFragment.sMode = -1;
        BleController.inPairMode = false;
        BleController.commandStarted = false;
        sms().clearLastSentTextMessageParams(); // the same manager in every test
    }

    /** The app's own store of its settings and cars. */
    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);
    }

    /** A car as the car editor fills it in; set its AUX fields before storing it if the test needs them. */
    public static Car car(String name, String registration, String pin, String phoneNumber, int id) {
        // The parameters are stored in these fields. storeCar writes each one under the key of its
        // role, e.g. carBrand (the PIN) under carPINcode0.
        Car car = new Car();
        car.carCode = name;
        car.carModel = registration;
        car.carBrand = pin;
        car.carVin = phoneNumber;
        car.selectedPhone = id;
        return car;
    }

    /**
     * Stores the car as the only and active one under the keys Common.saveSettings writes, with the terms of use
     * accepted and English chosen; the other settings stay those of a fresh install. MainActivity loads it when it
     * starts.
     */
    public static void storeCar(Car car) {
        // Every key ends in 0, the index of the one car. commit writes synchronously, so the
        // values are stored before MainActivity reads them.
        preferences().edit()
                .putString("carNameKey0", car.carCode)
                .putString("carRegistrNumberKey0", car.carModel)
                .putString("carPINcode0", car.carBrand)
                .putString("carGSMPhoneNumberKey0", car.carVin)
                .putString("carAUXName0", car.displayName)
                .putInt("carAuxIconResID0", car.iconIndex)
                .putInt("carAuxTime0", car.durationSeconds)
                .putBoolean("carAuxActive0", car.active)
                .putInt("carConnectionTypeKey0", car.level)
                .putInt("carDeviceType0", car.bufferSize)
                .putInt("carID0", car.selectedPhone)
                .putInt("carsNumber", 1)
                .putInt("activeCarKey", 0)
                .putBoolean("key_first_run_flag", true)
                .putString("appLocaleKey", "en")
                .commit();
    }

    /** The car of the command tests, its AUX output ("Heater") on for auxSeconds; id 0, so the start gives it one. */
    static void storeCarWithAux(String name, String pin, String phoneNumber, int auxSeconds) {
        // The registration is "KR " followed by the PIN, e.g. "KR 12345".
        Car car = car(name, "KR " + pin, pin, phoneNumber, 0);
        car.displayName = "Heater";
        car.durationSeconds = auxSeconds;
        car.active = true;
        storeCar(car);
    }

    /** The car of the SMS tests: "Red car", PIN 12345, CAR_NUMBER; positions open on the map page, not the maps API. */
    static void storeRedCar() {
        storeCar(car("Red car", "WX 12345", "12345", CAR_NUMBER, 1));
        // This is set explicitly so that positions open on the map page rather than through the
        // maps API.
        preferences().edit().putBoolean("key_debug_use_google_maps_api", false).commit();
    }

    /** Lets the main looper run for 300 ms: some screens start their work 100 ms after they open. */
    static void idle() {
        // 300 ms covers screens that start their work 100 ms after opening.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Commands are ignored until MainActivity's own 1.5 s start-up thread marks it ready. */
    static void waitUntilReady() throws InterruptedException {
        // This waits at most 200 × 50 ms = 10 s and returns even if the activity is still not
        // ready. It uses real sleeps because the start-up work runs on its own thread.
        for (int i = 0; i < 200 && !MainActivity.instance.isReady; i++) {
            Thread.sleep(50);
        }
    }

    /** The screen (fragment) of that class if it is shown now, else null. */
    static Fragment shown(Class<?> screen) {
        // Pending transactions are run first, so a screen committed by the last tap can be found.
        MainActivity.instance.getSupportFragmentManager().executePendingTransactions();
        // Screens are looked up by the tag of their class's simple name.
        Fragment f = MainActivity.instance.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName());
        // A screen that is present but hidden, or not of the given class, counts as not shown.
        return f != null && f.isVisible() && screen.isInstance(f) ? f : null;
    }

    static void click(int id) {
        MainActivity.instance.findViewById(id).performClick();
        idle();
    }

    static void clickText(String label) {
        findText(MainActivity.instance.getWindow().getDecorView(), label).performClick();
        idle();
    }

    /** The first view under root (depth first) whose text is the given text. */
    static View findText(View root, String label) {
        // contentEquals compares the characters only, so styled text matches its plain label.
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        // This returns null if nothing matches, and callers that click the result then throw.
        return null;
    }

    static String text(int id) {
        return text(MainActivity.instance.findViewById(id));
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Taps the digits on a PIN pad, then OK. */
    static void pressCode(View pad, String code) {
        for (char c : code.toCharArray()) {
            // Only the characters '0' to '9' are allowed. Any other character indexes DIGITS out
            // of range.
            pad.findViewById(DIGITS[c - '0']).performClick();
        }
        pad.findViewById(R.id.imageView_num_ok).performClick();
        idle();
    }

    /** Taps the positive button of the latest alert. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /** The phone receives an SMS, as the radio hands it to the app. */
    static void receiveSms(String from, String body) {
        // SMS_RECEIVED is sent as an ordered broadcast with the PDUs under "pdus". "3gpp" marks
        // them as GSM PDUs.
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {deliverPdu(from, body)});
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        idle();
    }

    /** A GSM SMS-DELIVER PDU (7-bit text; '#', digits and capitals have their ASCII codes there). */
    static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The leading '+' is dropped. The 0x91 type byte below marks the number as international
        // instead.
        String digits = from.substring(1);
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // Digits are packed two per byte with the second digit in the high nibble. An odd last
        // digit is padded with F, e.g. "48600100200" → 84 06 10 00 02 F0.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // 7-bit alphabet
        pdu.write(new byte[] {0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7); // 2024-01-01 12:34:56
        // The user data length counts characters (septets), not bytes.
        pdu.write(body.length());
        // Each character's 7 bits are appended low bits first and each full byte is written out.
        // For example, "##" (0x23, 0x23) packs to A3 11.
        int bits = 0;
        int acc = 0;
        for (int i = 0; i < body.length(); i++) {
            // Only characters whose GSM 7-bit code equals their ASCII code come through unchanged.
            acc |= (body.charAt(i) & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits of the last character fill one more byte.
        if (bits > 0) {
            pdu.write(acc & 0xFF);
        }
        return pdu.toByteArray();
    }

    /** "##" frame of tickers (hex) with the length byte in front and the checksum behind. */
    static String frame(String tickers) {
        // The length byte counts the ticker bytes plus 2. For example, "1100" is 2 bytes, so the
        // length is 4, as in "##041100EA".
        String body = Parser.toHexByte(tickers.length() / 2 + 2) + tickers;
        return "##" + body + Parser.computeChecksum(body);
    }
}
