package com.obtera.ds.tytan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obtera.ds.ble.BleController;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Shared set-up for the tests that drive MainActivity as a user would: the app's static state is reset, cars are
 * stored the way Common.saveSettings2 stores them, and MainActivity is started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppUserTestBase {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetAppState() {
        MainActivity.cars.clear();
        MainActivity.pairedBleDevices.clear();
        MainActivity.activeCarIndex = -1;
        MainActivity.instance = null;
        MainActivity.termsDialogShown = false;
        MainActivity.carsPopupShown = false;
        MainActivity.launchedFromSms = false;
        MainActivity.disableTemporaryEnterAppCode = false;
        MainActivity.disableEnterAppCodeOnResume = false;
        History.items.clear();
        History.instance = null;
        HomeFragment.displayMode = 1;
        HomeFragment.lastTickTime = 0;
        Navigator.pendingCommand = 0;
        Common.firstRunFlag = false;
        Common.appPassword = "";
        Common.useAccelerometer = false;
        Common.smsCounter = 0;
        AlternativeButtonsDialog.isShowing = false;
        SetPINValetDialog.isVisible = false;
        EnterCodeFragment.sMode = -1;
        BleController.inPairMode = false;
        BleController.commandStarted = false;
    }

    @After
    public void closeActivity() {
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Stores one car through the app's own save (terms of use already accepted), ready for the next start. */
    static Car storeCar(String name, String pin, String number, int auxSeconds) {
        Car car = new Car();
        car.carCode = name;
        car.carModel = "KR " + pin;
        car.carBrand = pin;
        car.carVin = number;
        car.displayName = "Heater";
        car.durationSeconds = auxSeconds;
        car.active = true;
        car.selectedPhone = 1;
        MainActivity.cars.add(car);
        MainActivity.activeCarIndex = 0;
        Common.firstRunFlag = true;
        Common.saveSettings2(RuntimeEnvironment.getApplication());
        MainActivity.cars.clear();
        MainActivity.activeCarIndex = -1;
        return car;
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Commands are ignored until MainActivity's own 1.5 s start-up thread marks it ready. */
    void waitUntilReady() throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isReady; i++) {
            Thread.sleep(50);
        }
    }

    static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    Fragment shown(Class<?> screen) {
        activity.getFragmentManager().executePendingTransactions();
        Fragment f = activity.getFragmentManager().findFragmentByTag(screen.getSimpleName());
        return f != null && f.isVisible() && screen.isInstance(f) ? f : null;
    }

    static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The first view under root (depth first) whose text is the given text. */
    static View findByText(View root, String label) {
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
