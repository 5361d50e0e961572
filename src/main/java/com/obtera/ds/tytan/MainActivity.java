/*
 * Hosts the app's main screen and keeps the static state that other classes read through it: the
 * car list, the active car index, the current activity in instance, and the paired BLE devices.
 * Tab and button taps go either to Navigator, which swaps screens, or to a command method that
 * records a History entry and then sends the request over BLE when HomeFragment reports it
 * available, or through SMS otherwise. onCreate sets instance and loads settings before anything
 * reads them, and command taps are ignored until isReady turns true 1.5 seconds later. On pause
 * and resume the app-code screen is shown when a password is set. Worker threads poll the
 * configuration read and write flags for up to 60 seconds and hand their timeout popups to the
 * main thread. An accelerometer listener turns a short shake into a switch between the home and
 * AUX screens.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.tytangps.za.R;

import blesupport.PairedBleDevice;
import blesupport.ProgressOverlay;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Implements the click, touch and sensor callbacks itself, and the ProgressOverlay callback that
 * onCreate hands to BleController.progressOverlay so BLE commands can show or hide the lock
 * overlay here.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener, SensorEventListener, View.OnTouchListener, ProgressOverlay {

    static {
        // The screens look their views up through the activity, so a leaving screen's views must be gone before the
        // next screen is built, as the earlier state manager has it.
        FragmentManager.enableNewStateManager(false);
    }

    /**
     * One-shot switch: when true, the next onPause or onResume skips the app-code screen, and both
     * methods set it back to false afterwards, so it covers a single pause or resume only.
     */
    public static boolean disableTemporaryEnterAppCode = false;
    /**
     * Skips the app-code screen on the next onResume only; onResume clears it, while onPause
     * neither reads nor clears it.
     */
    public static boolean disableEnterAppCodeOnResume;
    /**
     * Current activity, set in onCreate and cleared in onDestroy only when it still points at this
     * activity; the static helpers and worker threads below reach the UI through it and do nothing
     * while it is null.
     */
    public static MainActivity instance = null;
    public static boolean configReadingFlag = false;
    /**
     * Searched by vehicleID in deleteCar so the BLE pairing of a removed car can be dropped as
     * well.
     */
    public static Vector<PairedBleDevice> pairedBleDevices = new Vector<>();
    public static String logTag = "CANLOCKPro";
    /**
     * -1 means no car is selected; hasActiveCar, getActiveCar and getCarStatusIcon each check it
     * against cars.size() before indexing.
     */
    public static int activeCarIndex = -1; //car selected in Cars by user
    public static Vector<Car> cars = new Vector<>();
    /**
     * Read only by doCommand_SendSmsDebug, which sends the configuration SMS when this is true and
     * shows a toast instead when it is false.
     */
    public static boolean smsCommandsEnabled = true;
    /**
     * Weak reference to the activity made in onCreate; refreshActiveScreen checks through it that
     * the activity is still there and not finishing before it swaps screens.
     */
    static WeakReference<MainActivity> instanceRef = null;
    /**
     * True for an activity started with the parking-meter alarm extra; onCreate reads it and
     * resets it once the start-up choice is made.
     */
    static boolean launchedFromAlarm = false;
    /**
     * Set while the first-run terms dialog is open so onPause leaves currentDialog open; the
     * firmware dialog's OK button clears it.
     */
    static boolean termsDialogShown = false;
    /**
     * Keeps the no-cars popup to one showing per activity lifetime; onDestroy resets it.
     */
    static boolean carsPopupShown = false;
    /**
     * Shared by both vibrate methods so each one can cancel a pattern still running before
     * starting its own.
     */
    static Vibrator vibrator = null;
    FrameLayout bleLockScreen;
    ProgressBar bleProgressBar;
    /**
     * Time of the last tap on a view tagged 100 and the number of taps made within 500 ms of each
     * other; see onClick.
     */
    long lastClickTime = 0;
    int clickCount = 0;
    /**
     * True between onPause and onResume; the timeout threads read it to decide whether to show
     * their popup now or leave it for onResume.
     */
    boolean isPaused = false;
    /**
     * Set by the timeout threads when a timeout fires while the activity is paused; onResume shows
     * the matching popup and clears the flag.
     */
    boolean pendingReadTimeout = false;
    boolean pendingWriteTimeout = false;
    /**
     * The command handlers return at once while this is false, which covers the 1.5 seconds the
     * thread started in onCreate waits before setting it.
     */
    boolean isReady = false; // set shortly after onCreate
    /**
     * Last dialog shown through it; onPause dismisses and forgets it unless the terms dialog is
     * open.
     */
    AlertDialog currentDialog = null;
    OnSwipeListener swipeListener = null;
    AlertDialog carsDialog = null;
    /**
     * Made while the activity is being built on the main thread, so runnables posted to it from
     * the timeout threads run on the main thread.
     */
    Handler handler = new Handler();
    ImageView buttonHome, buttonHistory, buttonCars, buttonMore;
    TextView debugText;
    private SensorManager sensorManager;
    /**
     * Milliseconds the Y acceleration has stayed above the shake threshold; wasDistant and
     * lastSensorTime carry the state from one sensor sample to the next.
     */
    long distantDuration = 0;
    boolean wasDistant = false;
    long lastSensorTime = 0;
    /**
     * Created on the first showEnterAppCode call and reused afterwards; onBackPressed checks its
     * isShowing flag.
     */
    EnterCodeView enterCodeView = null;

    /**
     * start vibrations  (uses Common.useVibrations)
     */
    public static void vibrateAlarm() {
        // Needs instance to be set, since both system services are fetched through it; any
        // exception, including a null instance, is caught and only printed.
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
            if (!Common.useVibrations) {
                return;
            }

            // Only the silent ringer mode suppresses the vibration; normal and vibrate modes both
            // let it run.
            final AudioManager audioManager = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                //vibrate
                vibrator = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
                // The pattern alternates off and on times from an initial off: wait 50 ms, vibrate
                // 150, pause 300, vibrate 150, pause 300, giving two pulses in 950 ms; repeat
                // index -1 plays it once.
                long[] pattern = {50, 150, 300, 150, 300};
                vibrator.vibrate(pattern, -1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same checks as vibrateAlarm, with a pattern of a 50 ms wait, one 150 ms pulse and a 300 ms
     * pause.
     */
    public static void vibrateShort() {
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
            if (!Common.useVibrations) {
                return;
            }

            final AudioManager audioManager = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                //vibrate
                vibrator = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = {50, 150, 300};
                vibrator.vibrate(pattern, -1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the list is empty or activeCarIndex is outside 0..size-1, so callers must
     * check the result.
     */
    public static Car getActiveCar()
    {
        if (cars.size() > 0 && activeCarIndex >= 0 && activeCarIndex < cars.size()) {
            return cars.get(activeCarIndex);
        }

        return  null;
    }

    /**
     * Returns the active car's carCode, or an empty string when no car is active.
     */
    public static String getActiveCarName() {
        String res = "";

        try {
            Car currentCar = getActiveCar();
            if (currentCar != null) {
                res = currentCar.carCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns the active car's selectedPhone, or 0 when no car is active; deleteCar treats only
     * values above 0 as an id to match against paired BLE devices.
     */
    public static int getActiveCarId() {
        int res = 0;

        try {
            Car currentCar = getActiveCar();
            if (currentCar != null) {
                res = currentCar.selectedPhone;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns the active car's carCode, or an empty string; the command methods pass it to
     * History.addEntry and onClickDeleteCar shows it in the delete prompt.
     */
    public static String getActiveCarPhone() {
        String res = "";

        try {
            Car currentCar = getActiveCar();
            if (currentCar != null) {
                res = currentCar.carCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * An index outside the list makes Vector.get throw, which is caught here, so the result is 0
     * both for an empty list and for a bad index.
     */
    public static int getCarId(int carIndex) {
        int res = 0;

        try {
            if (cars != null && cars.size() > 0) {
                res = cars.get(carIndex).selectedPhone;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * check if processing incoming sms (Intent: com.obtera.ds.tytan.evSMSbody)
     * return true if intent is handled, false if not processed
     */
    private boolean processIncomingSmsIntent() {
        // Used at start-up: with a stored SMS flag and an intent carrying the SMS body array, only
        // the first body is checked, and a notification code found there lets onCreate carry on as
        // if the app were not protected.
        if (Common.isSmsBody(this)) {
            Intent intent = getIntent();
            if (intent != null) {
                String[] strSMSbody = intent.getStringArrayExtra("com.obtera.ds.tytan.evSMSbody");

                if (strSMSbody != null) {
                    String body = strSMSbody[0];
                    return Parser.hasNotificationCode(this, body);
                }
            }
        }
        return false;
    }

    public static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        // The size bits in screenLayout run from small to xlarge, so this is true only for xlarge
        // screens; an undefined size of 0 also gives false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * process SMS bodies stored in preferences when the SMS received flag is set
     */
    public static void checkPendingSms(Context context) {
        // Processes SMS bodies stored in preferences by the receiving side, and runs only when the
        // received flag is set.
        Log.i(logTag, "MainActivity checkSMS()");
        Debug.log("MainActivity checkSMS()");

        if (Common.isSmsBody(context)) {
            Log.i(logTag, "MainActivity checkSMS() getSMSReceivedFlag = true");

            // The flag is cleared before the bodies are parsed.
            Common.setSmsBody(context, false);

            if (Common.isSmsSirene(context)) {
                Common.playAlarm(context, 0);
            }

            SharedPreferences smsBodies = context.getSharedPreferences("com.obtera.ds.tytan.smsbodies", Context.MODE_PRIVATE);

            // A missing count reads as -1, so without a stored count nothing is parsed and the
            // preferences are left as they are.
            int smsBodiesNumber = smsBodies.getInt("sms_bodies_number", -1);
            if (smsBodiesNumber > 0) {
                String[] sms_body = new String[smsBodiesNumber];
                int[] sms_car_index = new int[smsBodiesNumber];

                // Keys are numbered from 0; a count of 2 reads sms_body0, sms_body1,
                // sms_body_car_index0 and sms_body_car_index1, and a missing car index reads as
                // -1.
                for (int i = 0; i < smsBodiesNumber; i++) {
                    sms_body[i] = smsBodies.getString("sms_body" + i, "");
                    sms_car_index[i] = smsBodies.getInt("sms_body_car_index" + i, -1);
                }

                for (int i = 0; i < smsBodiesNumber; i++) {
                    Log.i(logTag, "MainActivity checkSMS()  call parseHEXSMS()");
                    Parser.parseHexSms(context, sms_body[i], sms_car_index[i]);
                }

                // When the siren setting is on, playAlarm above already signalled the message, so
                // the vibration is used only when it is off.
                if (!Common.isSmsSirene(context)) {
                    vibrateAlarm();
                }

                // commit writes synchronously, so the stored bodies are gone before this method
                // returns and a later call will not parse them again.
                smsBodies.edit().clear().commit();
            }
        }
    }

    /**
     * parse an SMS body for the given car
     */
    void processSmsBody(String strBody, int carIndex)
    {
        // Parses one body straight away, with no preferences involved, and vibrates unless the
        // siren setting is on; a null body does nothing.
        if (strBody != null) {
            Parser.parseHexSms(this, strBody, carIndex);

            if (!Common.isSmsSirene(this)) {
                vibrateAlarm();
            }
        }
    }

    void dismissWaitPopup() {
        Log.i(logTag, "closeWaitConfigurationPopup");

        // Closes whatever popup PopupDialog.currentInstance holds and clears the reference, so a
        // second call does nothing.
        if (PopupDialog.currentInstance != null) {
            PopupDialog.currentInstance.dismiss();
            PopupDialog.currentInstance = null;
        }
    }

    /**
     *    Remove activeCar from Cars
     */
    void deleteCar()
    {
        Log.i(logTag, "MainActivity deleteCar() activeCarIndex: " + activeCarIndex);

        // An out-of-range index returns without saving or refreshing; otherwise the car is
        // removed, the screens are refreshed and the settings are saved.
        if (activeCarIndex > (cars.size()-1) || activeCarIndex < 0) {
            return;
        }

        try {
            if (cars.size() > 0 && activeCarIndex >= 0) {
                int currentCarId = getActiveCarId();

                if (currentCarId > 0) {
                    // Only the first paired device whose vehicleID matches is handled, and
                    // unpairing is skipped below Android 5.0, where the BLE code is not used.
                    if (MainActivity.pairedBleDevices.size() > 0) {
                        for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                            PairedBleDevice pairedBleDevice = MainActivity.pairedBleDevices.get(i);
                            if (pairedBleDevice.vehicleID == currentCarId) {
                                Log.i(logTag, "MainActivity deleteCar() remove paired BLE device carID: " + currentCarId);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    BleController.unpairVehicleBleDeviceAndSave(this, currentCarId);
                                }

                                break;
                            }
                        }
                    }
                }

                // Keeps the index inside the shorter list: with 3 cars and index 2, removal leaves
                // 2 cars and the index becomes 1; with 1 car and index 0 the list empties and the
                // index becomes -1, meaning no car.
                cars.remove(activeCarIndex);

                if (activeCarIndex > (cars.size()-1)) {
                    activeCarIndex = cars.size()-1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "MainActivity deleteCar() Exception: " + e);
        }

        // Refreshes the car state and reopens the Cars screen before saving, so the list shown
        // matches the new cars vector.
        refreshCarsState();
        showCarsScreen();

        Common.saveSettings(this);
    }

    public void doCommand_Start()
    {
        // Without an active car only a toast is shown; nothing goes to History or SMS.
        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        // History entry type 1 is paired with SMS.Stop; the start and stop names are kept
        // exactly as the code has them.
        History.instance.addEntry(this, 1, -1, MainActivity.getActiveCarPhone());
        SMS.Stop();
    }

    public void doCommand_Stop()
    {
        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        // History entry type 2 is paired with SMS.StopEnd.
        History.instance.addEntry(this, 2, -1, MainActivity.getActiveCarPhone());
        SMS.StopEnd();
    }

    public void doCommand_Lock() {
        Log.i(logTag, "MainActivity doCommand_Lock()");

        // Makes no car check of its own; onClick_Lock checks hasActiveCar before it chooses the
        // SMS path and calls this. History entry type 5 goes with SMS.Lock.
        History.instance.addEntry(this, 5, -1, MainActivity.getActiveCarPhone());
        SMS.Lock();
    }

    public void doCommand_LockSilent() {
        Log.i(logTag, "MainActivity doCommand_LockSilent()");

        // History entry type 22 goes with SMS.LockSilent.
        History.instance.addEntry(this, 22, -1, MainActivity.getActiveCarPhone());
        SMS.LockSilent();
    }

    public void doCommand_LockSilentNoInternalSensors() {
        Log.i(logTag, "MainActivity doCommand_LockSilentNoInternalSensors()");

        // History entry type 23 goes with SMS.LockSilentNoSensors.
        History.instance.addEntry(this, 23, -1, MainActivity.getActiveCarPhone());
        SMS.LockSilentNoSensors();
    }

    public void doCommand_Unlock() {
        Log.i(logTag, "MainActivity doCommand_Unlock()");

        // History entry type 6 goes with SMS.Unlock.
        History.instance.addEntry(this, 6, -1, MainActivity.getActiveCarPhone());
        SMS.Unlock();
    }

    public void doCommand_UnlockSilent() {
        Log.i(logTag, "MainActivity doCommand_UnlockSilent()");

        // History entry type 24 goes with SMS.UnlockSilent.
        History.instance.addEntry(this, 24, -1, MainActivity.getActiveCarPhone());
        SMS.UnlockSilent();
    }

    public int getCarStatusIcon()
    {
        // Maps the active car's level to an icon: 100 gives the SMS icon, 101 internet, 102
        // Bluetooth; any other value, including the -1 used when no car is active, gives the
        // no-transmission icon.
        int connectionType = -1;
        if (cars.size() > 0 && activeCarIndex >= 0 && activeCarIndex < cars.size()) {
            connectionType = cars.get(activeCarIndex).level;
        }

        int statusIconResource;
        switch (connectionType) {
            case 102:
                statusIconResource = R.drawable.icon_bt;
                break;
            case 101:
                statusIconResource = R.drawable.icon_internet;
                break;
            case 100:
                statusIconResource = R.drawable.icon_sms;
                break;
            default:
                statusIconResource = R.drawable.icon_no_transmission;
                break;
        }

        return statusIconResource;
    }

    public void dismissCarsPopup() {
        // Dismisses the no-cars popup if it was ever shown; carsDialog keeps the reference
        // afterwards.
        if (carsDialog != null) {
            carsDialog.dismiss();
        }
    }

    public void doNothing() {
    }


    void initHomeUI()
    {
        Log.i(logTag, "MainActivity initHomeUI()");
        // setContentView replaces the whole view tree, so every view field is looked up again
        // afterwards; the old references would point at detached views.
        setContentView(R.layout.home);

        buttonHome = findViewById(R.id.imageView_button1_home);
        buttonHistory = findViewById(R.id.imageView_button2_history);
        buttonCars = findViewById(R.id.imageView_button4_Cars);
        buttonMore = findViewById(R.id.imageView_button5_More);
        bleLockScreen = findViewById(R.id.framelayout_BLE_lock_screen);
        bleProgressBar = findViewById(R.id.progressBar_BLE_command);
        debugText = findViewById(R.id.textView_home_debug);
        // The debug text starts hidden each time the layout is inflated.
        debugText.setVisibility(View.GONE);

        refreshConnectionType();
        refreshCarsState();
        refreshNotchFix();
    }

    /**
     * Init Home screen on Activity start
     */
    void initHomeView()
    {
        Log.i(logTag, "MainActivity initHomeView()");

        // Inflates the layout before Navigator.showHome so the fragment container exists, then
        // marks the Home tab selected.
        initHomeUI();
        Navigator.showHome(this, false, false);

        //tabs
        if (buttonHome != null) {
            buttonHome.setSelected(true);
        }
    }

    /**
     * Reads Common.extraFlag; the value is not used
     */
    void checkCommonFlag()
    {
        try {
            boolean debugFlag = Common.extraFlag;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check Application Code
     * @return true if appPassword flag is set and its length is non-zero, false otherwise
     */
    public boolean isAppCodeProtected() {
        // A null or empty Common.appPassword means no app code is set.
        if (Common.appPassword != null && Common.appPassword.length() > 0)
        {
            return true;
        }

        return false;
    }

    public void doCommand_SendCode(String code) {
        // Same guards as the command buttons: ignored before isReady, the siren stops, the
        // back-press count resets and a toast replaces the command when no car is active. The code
        // goes out through SMS.setPinValet under History entry type 19.
        if (isReady == false) {
            return;
        }

        Common.stopSirenSound();

        Navigator.backPressCount = 0;

        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        History.instance.addEntry(this, 19, -1, MainActivity.getActiveCarPhone());
        SMS.setPinValet(code);
    }

    /**
     * Open device configuration screen
     */
    public void openDeviceConfiguration(Vector<String> phoneNumbers, Vector<Integer> phoneFlags, String configCode) {
        Log.i(logTag, "MainActivity openDeviceConfiguration()");
        // Passes the phone numbers, their flags and the configuration code on to Navigator, which
        // shows the device configuration screen.
        Navigator.showDeviceConf(this, phoneNumbers, phoneFlags, configCode);
    }

    public void openCarEditor(boolean isNewCar)
    {
        Navigator.showEditCar(this, isNewCar);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so on Android 7.0 and later the settings are
        // loaded here to learn the locale and the base context is wrapped with it; older versions
        // rely on Common.setLocale in onCreate.
        Log.d2(logTag, "MainActivity attachBaseContext() appLocale:" + Common.appLocale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Common.loadSettings(newBase);
            newBase = DSLocaleHelper.wrapWithLocale(newBase, Common.appLocale);
        }
        super.attachBaseContext(newBase);
    }

    public void openHijackMenu() {
        Log.i(logTag, "openHijackMenu");
        Navigator.showHijack(this);
    }

    public void refreshCarsState() {

        if (cars.size() == 0) {
            return;
        }

        cars.size();
    }

    void showCarsScreen() {
        // Goes through onClickCars, so showing the Cars screen also resets the siren and stop
        // state.
        onClickCars(null);
    }

    @Override
    public void bleShowProgressBar(final boolean show, boolean isTestCommand) {
        Log.d2(logTag,"MainActivity bleShowProgressBar() " + show);
        // Does nothing unless BLE range mode is on; both view changes go through runOnUiThread
        // because BLE callbacks may arrive on other threads.
        if (BleController.rangeEnabled) {
            //show progress bar
            try {
                if (instance != null) {
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                bleProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                                bleLockScreen.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i(logTag,"MainActivity bleShowProgressBar() Exception:" + e.toString());
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.toString();
                Log.i(logTag,"MainActivity bleShowProgressBar() Exception:" + e.toString());
            }

            try {
                // The static HomeFragment fields are set before the refresh is posted, so the
                // refresh reads the new values: hiding sets displayMode to 1, and the left button
                // is shown only while the overlay is hidden.
                if (!show) {
                    HomeFragment.displayMode = 1;
                }
                HomeFragment.showLeftButton = !show;
                if (instance != null) {
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HomeFragment fragment = HomeFragment.instance;
                                if (fragment != null) {
                                    fragment.refreshDisplay();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i(logTag,"MainActivity bleShowProgressBar() Exception:" + e.toString());
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.i(logTag,"MainActivity bleShowProgressBar() Exception:" + e.toString());
            }
        }
    }

    public void refreshConnectionType()
    {
        if (cars.size() == 0) {
            return;
        }

        if (activeCarIndex > (cars.size()-1) || activeCarIndex < 0) {
            return;
        }

        int vehicleLevel = cars.get(activeCarIndex).level;
    }

    public void selectMoreTab() {
        // Inflating the layout again replaces the tab views, so the lookups above refresh the
        // fields first.
        initHomeUI();

        try {
            buttonHome.setSelected(false);
            buttonHistory.setSelected(false);
            buttonCars.setSelected(false);
            buttonMore.setSelected(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void refreshNotchFix() {
        Log.i(logTag,"MainActivity refreshNotchFix()");

        try {
            // The notch spacer is looked up on each call because initHomeUI can replace it; a
            // layout without it is left alone.
            FrameLayout layoutNotchFix = findViewById(R.id.frameLayout_top_notch_fix);
            if (layoutNotchFix != null) {
                if (Common.notchFix) {
                    layoutNotchFix.setVisibility(View.VISIBLE);
                }
                else {
                    layoutNotchFix.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            Log.i(logTag,"MainActivity refreshNotchFix() Exception:" + ex.toString());
        }
    }

    public void setTabSelection(boolean homeSelected, boolean carsSelected, boolean archivesSelected, boolean moreSelected)
    {
        try {
            // The archivesSelected argument drives the History tab button.
            buttonHome.setSelected(homeSelected);
            buttonCars.setSelected(carsSelected);
            buttonHistory.setSelected(archivesSelected);
            buttonMore.setSelected(moreSelected);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showConfigurationErrorPopup() {
        Log.i(logTag, "--- showConfigurationErrorPopup");

        // Result popups use type 4 without a progress bar; the two wait popups below use type 3
        // with one.
        PopupDialog popup = new PopupDialog(this);
        popup.showProgress = false;
        popup.setPopupType(4);
        popup.setPopupTitle(getResources().getString(R.string.STR_CAR_EDIT_DEVCONF_POPUP_CONFIRM_ERROR_TITLE));
        popup.setPopupMessage(getResources().getString(R.string.STR_CAR_EDIT_DEVCONF_POPUP_CONFIRM_ERROR_INFO));
        popup.show();
    }

    public void showConfigurationOkPopup() {
        Log.i(logTag, "--- showConfigurationOkPopup");

        PopupDialog popup = new PopupDialog(this);
        popup.showProgress = false;
        popup.setPopupType(4);
        popup.setPopupTitle(getResources().getString(R.string.STR_CAR_EDIT_DEVCONF_POPUP_OK_TITLE));
        popup.setPopupMessage(getResources().getString(R.string.STR_CAR_EDIT_DEVCONF_POPUP_OK_INFO));
        popup.show();
    }

    public void showReadConfigWaitPopup() {
        // Shown by startCheckingReadConfigTimeout and closed by dismissWaitPopup from its polling
        // thread.
        PopupDialog popup = new PopupDialog(this);
        popup.showProgress = true;
        popup.setPopupType(3);
        popup.setPopupTitle(getResources().getString(R.string.STR_CAR_EDIT_DEVCONF_POPUP_WAIT_TITLE));
        popup.setPopupMessage(getResources().getString(R.string.STR_CAR_EDIT_DEVCONF_POPUP_WAIT_READ_INFO));
        popup.show();
    }

    public void showWriteConfigWaitPopup() {
        // Shown by startCheckingWriteConfigTimeout; its thread closes it only when the 60-second
        // timeout fires.
        PopupDialog popup = new PopupDialog(this);
        popup.showProgress = true;
        popup.setPopupType(3);
        popup.setPopupTitle(getResources().getString(R.string.STR_CAR_EDIT_DEVCONF_POPUP_WAIT_TITLE));
        popup.setPopupMessage(getResources().getString(R.string.STR_CAR_EDIT_DEVCONF_POPUP_WAIT_WRITE_INFO));
        popup.show();
    }

    /**
     * Show application password protection.
     */
    void showEnterAppCode()
    {
        final String tag = logTag;
        Log.i(tag, "MainActivity showEnterAppCode()");

        // A nonzero HomeFragment.lastTickTime suppresses the code screen entirely.
        if (HomeFragment.lastTickTime != 0) {
            return;
        }

        try {
            // Built once with the current instance and reused, so its isShowing flag stays valid
            // for onBackPressed.
            if (enterCodeView == null) {
                Log.i(tag, "MainActivity showEnterAppCode() create viewEnterAppCode");
                enterCodeView = new EnterCodeView(instance, R.layout.enter_app_code);
            }

            enterCodeView.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(tag, "MainActivity showEnterAppCode() Exception:" + ex.toString());
        }
    }

    void showFirmwareInfoDialog()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(R.string.STR_START_APP_FIRMWARE_INFO_TITLE);

        // Setting Icon to Dialog
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);

        // Setting Message
        alertDialog.setMessage(getString(R.string.STR_START_APP_FIRMWARE_INFO_TEXT));

        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting this dialog completes first run: firstRunFlag is saved and
                // termsDialogShown is cleared, so onPause can dismiss dialogs again.
                Common.firstRunFlag = true;
                termsDialogShown = false;
                Common.saveSettings(instance);
            }
        });

        alertDialog.setCancelable(false);

        currentDialog = alertDialog.show();
        currentDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Show terms of use; with commandsAvailable the user has to accept or dismiss them
     */
    public void showTermsOfUseDialog(boolean commandsAvailable)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.STR_TERMS_OF_USE_TITLE);

        alertDialog.setIcon(android.R.drawable.ic_dialog_info);

        // With commandsAvailable the dialog cannot be cancelled and needs an answer: dismissing
        // closes the cars popup, saves and finishes the activity, while accepting opens the
        // firmware info dialog.
        if (commandsAvailable == true) {

            alertDialog.setMessage(getString(R.string.STR_TERMS_OF_USE_INFO) + getString(R.string.STR_TERMS_OF_USE_INFO_QUESTION));

            alertDialog.setNegativeButton(R.string.STR_TERMS_OF_USE_INFO_DISMISS,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.instance.dismissCarsPopup();
                    Common.saveSettings(instance);
                    MainActivity.instance.finish();
                }
            });

            alertDialog.setPositiveButton(R.string.STR_TERMS_OF_USE_INFO_ACCEPT, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showFirmwareInfoDialog();
                }
            });

            alertDialog.setCancelable(false);

            currentDialog = alertDialog.show();
            currentDialog.setCanceledOnTouchOutside(false);

            // Set after show so that onPause keeps this dialog open while it waits for an answer.
            termsDialogShown = true;

        } else {

            // Without commandsAvailable the terms are shown for reading only, with a single OK
            // button.
            alertDialog.setMessage(R.string.STR_TERMS_OF_USE_INFO);

            alertDialog.setNegativeButton(android.R.string.ok,null);
            currentDialog = alertDialog.show();
            currentDialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(logTag,"MainActivity onActivityResult() resultCode:" + resultCode + "   requestCode:" + requestCode);

        // Request code 121 is the Bluetooth-enable request, as the log line names it.
        if (requestCode == 121) {
            //Bluetooth enabling result
            Log.i(logTag,"MainActivity onActivityResult() PERMISSION_REQUEST_ENABLE_BT resultCode:" + resultCode);
            // Activity.RESULT_OK is -1, so a negative code means the user turned Bluetooth on and
            // BLE is started for the active car; anything else shows the Bluetooth-disabled
            // dialog.
            if (resultCode < 0) {
                if (BleController.rangeEnabled) {
                    BleController.initBle(instance);
                    BleController.updateBleStateForVehicle(instance,false);
                }
            } else {
                if (instance != null) {
                    Common.showDialog(instance.getResources().getString(R.string.STR_BLUETOOTH_DISABLED_INFO));
                }
            }
        }
    }

    /**
     * Back button pressed: first press shows a toast, the next one exits
     */
    @Override
    public void onBackPressed()
    {
        final MainActivity activity = instance;
        final String tag = logTag;

        // Overlays are handled first: the valet PIN dialog is hidden, and while the app-code
        // screen shows, the press is swallowed so it cannot be bypassed.
        if (EditCarFragment.setPinValetDialog != null && SetPINValetDialog.isVisible) {
            EditCarFragment.setPinValetDialog.hide();
            return;
        }

        if (enterCodeView != null && enterCodeView.isShowing) {
            Log.i(tag, "MainActivity onBackPressed() viewEnterAppCode is visible, return");
            return;
        } else {

            if (enterCodeView == null) {
                Log.i(tag, "MainActivity onBackPressed() viewEnterAppCode is null");
            } else {
                Log.i(tag, "MainActivity onBackPressed() viewEnterAppCode != null, inVisible");
            }


            Log.i(tag, "MainActivity onBackPressed() 1");

            // A false result from Navigator.handleBackPressed ends the press there and resets the
            // exit count; only presses for which it returns true count toward leaving.
            if (activity != null && !Navigator.handleBackPressed(instance)) {
                Navigator.backPressCount = 0;
                return;
            }

            // The first counted press shows the press-again toast and the second leaves through
            // super.onBackPressed; onPause and every command reset the count, so the two presses
            // must come with nothing in between.
            Navigator.backPressCount++;
            if (Navigator.backPressCount == 1) {
                if (activity != null) {
                    Toast.makeText(activity, R.string.STR_EXIT_PRESS_AGAIN_TO_EXIT, Toast.LENGTH_SHORT).show();
                }
            } else {
                Common.stopBeep();
                HomeFragment.displayMode = 1;
                super.onBackPressed();
            }
        }
    }

    /**
     * button click handler
     */
    @Override
    public void onClick(View v)
    {
        // Every view using this listener must carry an Integer tag. For tag 100, taps less than
        // 500 ms apart keep counting: taps at 0, 300 and 700 ms give 1, 2 and 3, and a tap at 1300
        // ms, 600 ms after the last, starts again at 1.
        int id = (Integer)v.getTag();

        switch (id) {
            case 100:
                long clickTime = System.currentTimeMillis();
                if (clickTime - lastClickTime > 500) {
                    clickCount = 1;
                } else {
                    clickCount++;
                }
                lastClickTime = clickTime;
                break;

            default:
                break;
        }
    }

    public void onClickAUX(View v) {
        Navigator.showAux(this, false, false, true);
    }

    public void onClickAbout(View v) {
        Navigator.showAbout(this);
    }

    public void onClickAddCar(View v) {
        openCarEditor(true);
    }

    public void onClickCars(View v) {
        // The Cars, History, Home and More tabs each reset the siren and stop state before
        // switching screens.
        Common.resetSireneAndStop(this);
        Navigator.showCars(this);
    }

    public void onClickConnectionType(View v)
    {
        int connectionType = -1;
        // With no car, or an index outside the list, there is nothing to read.
        if (cars.size() > 0 && activeCarIndex >= 0 && activeCarIndex < cars.size()) {
            connectionType = cars.get(activeCarIndex).level;
        }
        refreshConnectionType();

        Common.saveSettings(this);
    }

    public void onClickDeleteCar(View v) {
        if (cars.size() > 0) {
            // The prompt names the car through getActiveCarPhone; nothing happens until the user
            // answers yes, which calls deleteCar.
            String deleteMessage = getResources().getString(R.string.STR_CAR_EDIT_POPUP_DELETE_CAR_TEXT) + " '" + getActiveCarPhone() + "' ?";

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.STR_CAR_EDIT_POPUP_DELETE_CAR_TITLE);
            builder.setMessage(deleteMessage);
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteCar();
                }
            });

            builder.setNegativeButton(android.R.string.no, null);

            // Stored in currentDialog so onPause can dismiss it.
            currentDialog = builder.show();
        }
    }

    public void onClickDummy(View v) {

    }

    public void onClickHelp(View v) {
        Navigator.showHelp(this);
    }

    public void onClickHistory(View v) {
        Common.resetSireneAndStop(this);
        Navigator.showHistory(this);
    }

    public void onClickHome(View v) {
        Common.resetSireneAndStop(this);
        Navigator.showHome(this, false, false);
    }

    public void onClickMore(View v) {
        Common.resetSireneAndStop(this);
        Navigator.showMore(this);
    }

    public void onClickParkometer(View v) {
        Navigator.showParkingmeter(this, false);
    }

    public void onClickService(View v) {
        Navigator.showService(this);
    }

    public void onClickSettings(View v) {
        Navigator.showSettings(this);
    }

    public void onClick_GPS(View v) {
        // Position request: same guards as the other commands, then History entry type 3 and
        // SMS.GPSposition.
        if (isReady == false) {
            return;
        }

        Common.stopSirenSound();

        Navigator.backPressCount = 0;

        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        History.instance.addEntry(this, 3, -1, MainActivity.getActiveCarPhone());
        SMS.GPSposition();
    }

    public void onClick_Hijack(View v) {
        if (isReady==false) {
            return;
        }

        Common.stopSirenSound();

        Navigator.backPressCount = 0;

        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.i(logTag, "MainActivity onClick_Hijack()");

        // Opens the code entry screen in the fragment container instead of sending a command, with
        // a prompt asking for the PIN to stop the car.
        Navigator.showEnterCode(this, R.string.STR_ENTER_DSPIN_CODE_TO_STOP_CAR, R.id.fragment_container, 2);
    }

    public void onClick_Lock(View v) {
        Log.i(logTag, "MainActivity onClick_Lock()");
        if (isReady == false) {
            return;
        }

        Common.stopSirenSound();

        Navigator.backPressCount = 0;

        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }


        // When HomeFragment reports BLE available, the lock goes through HomeFragment over BLE;
        // otherwise doCommand_Lock sends it by SMS.
        if (HomeFragment.isBleAvailable(this)) {
            HomeFragment.commandBleLock(this);
        } else {
            doCommand_Lock();
        }
    }

    public void onClick_LockSilent(View v) {
        if (isReady==false) {
            return;
        }

        Common.stopSirenSound();

        Navigator.backPressCount = 0;

        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        // Same BLE-or-SMS choice as onClick_Lock.
        if (HomeFragment.isBleAvailable(this)) {
            HomeFragment.commandBleLockSilent(MainActivity.this);
        } else {
            doCommand_LockSilent();
        }
    }

    public void onClick_LockSilentNoInternalSensors(View v) {
        if (isReady==false) {
            return;
        }

        Common.stopSirenSound();

        Navigator.backPressCount = 0;

        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        // Same BLE-or-SMS choice as onClick_Lock.
        if (HomeFragment.isBleAvailable(this)) {
            HomeFragment.commandBleLockSilentNoInternalSensors(MainActivity.this);
        } else {
            doCommand_LockSilentNoInternalSensors();
        }
    }

    public void onClick_Status(View v) {
        if (isReady==false) {
            return;
        }

        Navigator.backPressCount = 0;

        Common.stopSirenSound();

        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        // The status request always goes by SMS, with History entry type 4.
        History.instance.addEntry(this, 4, -1, MainActivity.getActiveCarPhone());
        SMS.Status();
    }

    public void onClick_Unlock(View v) {
        if (isReady==false) {
            return;
        }

        Common.stopSirenSound();

        Navigator.backPressCount = 0;

        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        // Same BLE-or-SMS choice as onClick_Lock.
        if (HomeFragment.isBleAvailable(this)) {
            HomeFragment.commandBleUnlock(this);
        } else {
            doCommand_Unlock();
        }
    }

    public void onClick_UnlockSilent(View v) {
        if (isReady==false) {
            return;
        }

        Common.stopSirenSound();

        Navigator.backPressCount = 0;

        if (!hasActiveCar()) {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        if (HomeFragment.isBleAvailable(this)) {
            HomeFragment.commandBleUnlockSilent(this);
        } else {
            doCommand_UnlockSilent();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(logTag, "MainActivity onCreate()");
        Debug.log("MainActivity onCreate()   ThreadID:" + Thread.currentThread().getId());

        // Waits 1.5 seconds on a background thread and then sets isReady, so taps made while the
        // activity starts up are ignored by the command handlers.
        Thread threadCheckReady = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (Exception ex) {
                }

                isReady = true;
            }
        };

        threadCheckReady.start();

        // refreshActiveScreen reads this reference to check the activity is not finishing.
        instanceRef = new WeakReference<MainActivity>(this);

        // make sure activity is shown over lockscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Set before settings, History and BLE start, because checkPendingSms may vibrate and
        // BleController.initBle is passed instance, both of which need it.
        instance = this;

        Network.instance = new Network();

        //Load settings
        Common.loadSettings(this);

        //set locale from settings
        Common.setLocale(this, Common.appLocale);


        // Reset first so a value left over from an earlier activity does not carry over.
        launchedFromAlarm = false;
        Intent intentFromCreate = getIntent();
        if (intentFromCreate != null) {
            try {

                launchedFromAlarm = intentFromCreate.getBooleanExtra(ParkingmeterFragment.launchFromAlarmExtra, false);

                // getIntent returns the same Intent object each time, so removing the extra keeps
                // later reads of the intent from seeing the alarm launch again.
                intentFromCreate.removeExtra(ParkingmeterFragment.launchFromAlarmExtra);

                String action = intentFromCreate.getStringExtra("com.obtera.ds.tytan.action");
                Log.i(logTag,"MainActivity onCreate() strIntentExtrasAction:" + action);
                if (action != null) {
                    // The action string must match exactly, ignoring case, for the notification
                    // launch to show the home screen.
                    if (action.equalsIgnoreCase("lauchedFromNotification")) {
                        showHomeFromNotification();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i(logTag, "MainActivity onCreate() Exception: " + ex);
            }
        } else {
            Log.i(logTag, "MainActivity onCreate() intent == null");
        }

        // The home layout and screen must exist before the parking-meter screen or the tab
        // selection below can be shown.
        initHomeView();

        // The parking-meter screen opens straight away only when no app code is set or the intent
        // holds an SMS with a notification code; otherwise launchedFromAlarm stays set.
        if (!isAppCodeProtected() || processIncomingSmsIntent()) {
            if (launchedFromAlarm == true) {
                Navigator.showParkingmeter(instance, false);
                setTabSelection(false, false, false, true);
            }
            launchedFromAlarm = false;
        }

        // The History constructor is called here and History.instance is used by every command
        // afterwards, so History must be created before any command can run.
        new History(this);
        Common.initSoundPlayer(this);
        // Stored SMS bodies are parsed after History and the sound player exist.
        checkPendingSms(this);

        // The shake listener follows the saved accelerometer setting loaded above.
        setShakeSensorEnabled(Common.useAccelerometer);

        // Asks at start-up for location, SMS sending and phone state in one request.
        requestAllPermissions();

        // BLE starts only on Android 5.0 and later with range mode on, and the vehicle state is
        // updated only when the active car is paired, uses BLE and the adapter is on.
        if (BleController.rangeEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BleController.initBle(instance);
                if (BleController.isActiveVehiclePaired() && BleController.isActiveVehicleBleUse() && BleController.checkBtAdapterOn(instance)) {
                    BleController.updateBleStateForVehicle(instance, false);
                }
                BleController.progressOverlay = this;
            }
        }

        // Only logs where getDatabasePath points for the named file.
        File file = getDatabasePath("MyPrefsFile.xml");

        if(null != file) {
            Log.i(logTag, "MyPrefsFile.xml path:"+ file.getAbsolutePath());
        } else {
            Log.i(logTag, "can't find MyPrefsFile.xml file ...");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no options menu items appear.
        return true;
    }



    @Override
    protected void onDestroy()
    {
        Log.i(logTag, "MainActivity onDestroy()   Process.myPid:" + android.os.Process.myPid());

        // Static flags outlive the activity, so they are reset here for the next one.
        carsPopupShown = false;
        RadarFragment.waitingForCarPosition = false;

        Common.cancelAlarmTimer();

        // Unregisters the accelerometer listener so sensor events stop reaching a destroyed
        // activity.
        setShakeSensorEnabled(false);

        if (PopupDialog.currentInstance != null) {
            try {
                PopupDialog.currentInstance.dismiss();
                PopupDialog.currentInstance = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The BLE command state is cleared before BLE is shut down.
        BleController.commandStarted = false;
        BleController.destroyBle();

        // Worker threads and static helpers check instance, so they leave a destroyed activity
        // alone; a newer activity that already took its place stays.
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The test-settings item is consumed with no action; any other item goes to the
        // superclass.
        if (id == R.id.action_test_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        // Set first so the timeout threads defer their popups from here on.
        isPaused = true;

        if (this.isFinishing()) {
            Debug.log("MainActivity onPause   isFinishing");
        }

        // Open dialogs are dropped on pause, except the first-run terms dialog, which must survive
        // until answered.
        if (termsDialogShown == false) {
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }
        }

        Navigator.backPressCount = 0;

        // The app-code screen is put up while pausing, so it already covers the content when the
        // app comes back; pairing mode and the one-shot switch skip it.
        if (isAppCodeProtected()) {
            Log.i(logTag, "MainActivity onPause()  isAppCodeProtected()  isDisableTemporaryEnterAppCode=" + disableTemporaryEnterAppCode);
            if (!disableTemporaryEnterAppCode && !BleController.inPairMode) {
                Log.i(logTag, "MainActivity onPause() call showEnterAppCode");

                showEnterAppCode();
            } else {
                Log.i(logTag, "MainActivity onPause()  isAppCodeProtected()  isDisableTemporaryEnterAppCode: " + disableTemporaryEnterAppCode + "   BLE.isBLEInPairMode: " + BleController.inPairMode);
            }
        }

        // The one-shot switch is used up by this pause whether or not it was needed.
        disableTemporaryEnterAppCode = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i(logTag, "MainActivity onResume()");

        // Cleared before the code check so the timeout threads show popups directly again.
        isPaused = false;

        super.onResume();

        // While a configuration read by SMS is pending, the code screen is not shown on resume.
        if (isAppCodeProtected() && !Common.isSmsReadConfig(this)) {
            Log.i(logTag, "MainActivity onResume()  isAppCodeProtected() && !Settings.getFlagReadConfig(this)  isDisableTemporaryEnterAppCode=" + disableTemporaryEnterAppCode);
            if (!disableTemporaryEnterAppCode && !disableEnterAppCodeOnResume && !BleController.inPairMode) {
                Log.i(logTag, "MainActivity onResume() call showEnterAppCode");
                showEnterAppCode();
            }
        }

        // Both switches last for a single resume and are cleared here.
        disableTemporaryEnterAppCode = false;
        disableEnterAppCodeOnResume = false;

        // Deferred timeout popups are shown unless an app code is set and a configuration read is
        // still pending.
        if (!isAppCodeProtected() || !Common.isSmsReadConfig(this))
            {
            if (pendingReadTimeout) {
                pendingReadTimeout = false;
                showReadConfigTimeoutPopup();
            }
            if (pendingWriteTimeout) {
                pendingWriteTimeout = false;
                showWriteConfigTimeoutPopup();
            }

            refreshConnectionType();
        }


        if (swipeListener == null) {
            checkCommonFlag();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Only the Y axis of the accelerometer is used; other sensor types are ignored.
        int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            float accelerationY = event.values[1];

            // The first sample starts the clock, so its time delta is 0.
            if (lastSensorTime == 0) {
                lastSensorTime = System.currentTimeMillis();
            }

            long timeDelta = System.currentTimeMillis() - lastSensorTime;

            boolean isDistant = false;
            // The threshold is a third of the sensor's reported maximum: a range of 20 gives 6.6,
            // and only positive Y values can pass it.
            if (accelerationY > event.sensor.getMaximumRange() * 0.33) {
                isDistant = true;
            }

            // On each rise above the threshold the duration count restarts from 0.
            if (isDistant && !wasDistant) {
                distantDuration = 0;
            }

            if (!isDistant && wasDistant) {
                // On the fall below the threshold, a stretch lasting more than 200 and less than
                // 800 ms counts as a short shake. With samples about 60 ms apart, six samples
                // above it add up to 360 ms and the shake switches screens; fifteen add up to 900
                // ms and do nothing.
                boolean isShortShake = distantDuration > 200 && distantDuration < 800;

                if (isShortShake) {
                    // short shake switches between the home and AUX screens
                    refreshActiveScreen(false, false);
                }

                distantDuration = 0;
            }

            if (isDistant) {
                // Each sample above the threshold adds the time since the previous sample,
                // including the rising sample itself.
                distantDuration += timeDelta;
            }

            // wasDistant holds the previous sample's isDistant value, so the checks above compare
            // this sample with the last one.
            wasDistant = isDistant;
            lastSensorTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onStop() {
        Log.i(logTag, "MainActivity onStop() ");
        Debug.log("MainActivity onStop()   ThreadID:" + Thread.currentThread().getId());

        super.onStop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean debugFlag = Common.extraFlag;

        return false;
    }

    public void showMaps(boolean tracking, int savedMapMode) {
        Navigator.showMaps(this, tracking, savedMapMode);
    }

    public void showPleaseWaitEvent() {
        Log.i(logTag, "showOnDisplayPleaseWaitEvent");

        // The text and mode go into static HomeFragment fields first, so a HomeFragment created
        // later shows them as well; an existing one is refreshed at once.
        HomeFragment.displayText1 = getString(R.string.STR_PLEASE_WAIT) ;
        HomeFragment.displayText2 = "";
        HomeFragment.historyItemType = -1;
        HomeFragment.displayMode = 2;

        if (HomeFragment.instance != null) {
            try {
                HomeFragment.instance.refreshDisplay();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void showHomeFromNotification() {
        // Display mode 3 is set in every case; the home screen is shown unless an app code is set
        // and the activity is paused.
        HomeFragment.displayMode = 3;

        if (!isAppCodeProtected() || !isPaused) {
            Navigator.showHome(this, false, false);
        }
    }

    public void showReceivedPositionOnRadar() {
        Log.i(logTag, "showReceivedPositionOnRadar");

        // Does nothing while paused. Otherwise the position of history item 0 goes into
        // RadarFragment's static fields before the radar screen opens with the More tab selected.
        if (!isPaused) {
            HistoryListItem listItem = HistoryFragment.toListItem(this, 0);

            RadarFragment.carLatitude = listItem.latitude;
            RadarFragment.carLongitude = listItem.longitude;
            RadarFragment.carName = listItem.code;

            Navigator.showRadar(this, true);
            setTabSelection(false, false, false, true);
        }
    }

    public void askPermissionsIfNeeded(String permission, final int permissionCode, boolean showExplanation, final String explanationText)
    {
        Log.i(logTag,"MainActivity askPermissionsIfNeeded():" + permission);
        // Below Android 6 the permissions are granted at install and these calls don't exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        // When the permission is missing: without showExplanation it is requested directly; with
        // showExplanation and a rationale due, only the explanation dialog is shown; otherwise
        // only a log line is written. A granted permission leads to nothing.
        try {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                // Should we show an explanation?
                if (!showExplanation) {
                    requestPermissions(new String[]{permission}, permissionCode);
                } else if (shouldShowRequestPermissionRationale(permission)) {
                    Log.i(logTag,"MainActivity askPermissionsIfNeeded() shouldShowRequestPermissionRationale");
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Show an explanation to the user asynchronously
                            Common.showTrackedDialog(explanationText);
                        }
                    });
                } else {
                    Log.i(logTag,"MainActivity askPermissionsIfNeeded() No explanation needed, we can request the permission.");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(logTag,"MainActivity askPermissionsIfNeeded() Exception: " + ex);
        }
    }

    public void showReadConfigTimeoutPopup() {
        if (instance != null) {
            // Can be called from the polling thread; the handler runs the dialog code on the main
            // thread, and it is skipped when no activity is current.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                    builder.setTitle(R.string.STR_CAR_EDIT_DEVCONF_POPUP_TIMEOUT_TITLE);
                    builder.setMessage(R.string.STR_CAR_EDIT_DEVCONF_POPUP_TIMEOUT_READ_INFO);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);

                    builder.setPositiveButton(android.R.string.yes, null);
                    builder.setCancelable(false);

                    AlertDialog alert = builder.show();
                    alert.setCanceledOnTouchOutside(false);

                    // After the timeout dialog appears, the Cars screen is opened beneath it.
                    onClickCars(null);
                }
            });
        }
    }

    public boolean hasActiveCar() {
        boolean res;

        // True only for an index inside the list: an empty list with index 0 gives false, as does
        // the starting index -1.
        res = activeCarIndex >= 0 && activeCarIndex < cars.size();
        res = res && cars.size() > 0;

        return res;
    }

    public void showWriteConfigTimeoutPopup() {
        if (instance != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                    builder.setTitle(R.string.STR_CAR_EDIT_DEVCONF_POPUP_TIMEOUT_TITLE);
                    builder.setMessage(R.string.STR_CAR_EDIT_DEVCONF_POPUP_TIMEOUT_WRITE_INFO);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);

                    builder.setPositiveButton(android.R.string.yes, null);
                    builder.setCancelable(false);

                    AlertDialog alert = builder.show();
                    alert.setCanceledOnTouchOutside(false);

                    onClickCars(null);
                }
            });
        }
    }

    public void showNoCarsPopup() {
        // Shown at most once per activity lifetime, and only when the car list is empty.
        if (carsPopupShown) {
            return;
        }

        if (cars.size() < 1) {
            carsPopupShown = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.STR_START_APP_ENTER_CARS_POPUP_TITLE);
            builder.setMessage(R.string.STR_START_APP_ENTER_CARS_POPUP_INFO);
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.setNegativeButton(R.string.STR_DISPLAY_HIDE, null);

            // Kept in carsDialog so dismissCarsPopup and the terms dialog's dismiss button can
            // close it.
            carsDialog = builder.show();
            carsDialog.setCanceledOnTouchOutside(false);
        }
    }

    public void startCheckingReadConfigTimeout() {
        if (instance == null) {
            return;
        }

        // The wait popup is shown before the thread starts, and the thread closes it.
        instance.showReadConfigWaitPopup();

        final String tag = logTag;
        Thread waitThread = new Thread() {
            @Override
            public void run() {
                int seconds = 0;
                boolean finished = false;

                // Polls once a second and stops early as soon as the read-config flag is found
                // cleared, dismissing the wait popup.
                do {
                    //wait 1 seconds
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }

                    finished = false;
                    seconds++;

                    Log.i(tag, "CheckingReadConfigTimeout seconds:" + seconds);

                    // Checks run only while an activity is current; while instance is null the
                    // loop keeps sleeping and counting.
                    if (instance != null) {
                        if (Common.isSmsReadConfig(instance) == false) {
                            MainActivity.instance.dismissWaitPopup();
                            finished = true; //break WHILE cycle
                        }

                        // At 60 seconds, a flag still set is cleared and treated as a timeout; the
                        // loop ends either way.
                        if (seconds >= 60) {
                            Log.i(tag, "startCheckingReadConfigTimeout READ_CONFIGURATION_TIMEOUT_SECONDS");

                            if (Common.isSmsReadConfig(instance)) {
                                Common.setSmsReadConfig(instance, false);

                                MainActivity.instance.dismissWaitPopup();
                                // A paused activity gets pendingReadTimeout instead of a dialog,
                                // and onResume shows it later.
                                if (isPaused) {
                                    pendingReadTimeout = true;
                                } else {
                                    MainActivity.instance.showReadConfigTimeoutPopup();
                                }

                            }

                            finished = true; //break WHILE cycle
                        }
                    }

                } while (finished == false);
            }
        };

        waitThread.start();
    }

    public void requestAllPermissions() {
        final int PERMISSION_ACCESS_LOCATION = 1209;

        // The platform takes one permission request at a time and drops the others, so the
        // missing permissions are asked for together.
        requestMissingPermissions(PERMISSION_ACCESS_LOCATION, "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.SEND_SMS", "android.permission.READ_PHONE_STATE");
    }

    void requestMissingPermissions(int permissionCode, String... permissions) {
        // Below Android 6 the permissions are granted at install and these calls don't exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        Vector<String> missing = new Vector<String>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Asks only for what is missing: with location granted but SMS and phone state not, a
        // single request for those two goes out under the given code, and with all granted nothing
        // is asked.
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), permissionCode);
        }
    }

    public void startCheckingWriteConfigTimeout() {
        if (instance == null) {
            return;
        }

        instance.showWriteConfigWaitPopup();

        final String tag = logTag;
        Thread waitThread = new Thread() {
            @Override
            public void run() {
                int seconds = 0;
                boolean finished = false;

                do {
                    //wait 1 second
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }

                    finished = false;
                    seconds++;

                    if (instance != null) {
                        // Stopping early here does not dismiss the wait popup, unlike the read
                        // version.
                        if (Common.isSmsWriteConfig(instance) == false) {
                            finished = true; //break WHILE cycle
                        }

                        // Same 60-second rule as the read poll, using the write-config flag.
                        if (seconds >= 60) {
                            Log.i(tag, "startCheckingWriteConfigTimeout WRITE_CONFIGURATION_TIMEOUT_SECONDS");
                            if (Common.isSmsWriteConfig(instance)) {
                                Common.setSmsWriteConfig(instance, false);

                                MainActivity.instance.dismissWaitPopup();
                                // As for the read timeout, a paused activity shows it on resume.
                                if (isPaused) {
                                    pendingWriteTimeout = true;
                                } else {
                                    MainActivity.instance.showWriteConfigTimeoutPopup();
                                }
                            }

                            finished = true; //break WHILE cycle
                        }
                    }

                } while (finished == false);
            }
        };

        waitThread.start();
    }

    public void requestSmsAndPhonePermissions() {
        // Asks for SMS sending and phone state only, under a code of its own.
        final int PERMISSIONS_SEND_SMS = 1210;

        //send sms and read phone state (need for sending sms) permissions, in one request
        requestMissingPermissions(PERMISSIONS_SEND_SMS, "android.permission.SEND_SMS", "android.permission.READ_PHONE_STATE");
    }

    void doCommand_SendSmsDebug()
    {
        if (instance == null) {
            return;
        }

        if (!instance.hasActiveCar()) {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }

        // History entry type 14 is recorded even when SMS sending is switched off.
        History.instance.addEntry(this, 14, -1, MainActivity.getActiveCarPhone());

        if (smsCommandsEnabled) {
            // The read-config flag is set before the poll starts, because the poll ends as soon as
            // it finds the flag cleared.
            Common.setSmsReadConfig(this, true);
            instance.startCheckingReadConfigTimeout();

            SMS.ConfigGSM();
        } else {
            Toast.makeText(this, "wysylanie sms'ów zablokowane w menu debugowym", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isValidPhoneNumber(String phoneNumber) {
        // Length must be 4 to 19 characters, with no dot, dash or space, and a plus as the first
        // character: "+1234" passes, "1234+" fails because the plus is at index 4, and "+12 34"
        // fails on the space.
        boolean res = phoneNumber.length() <= 19;
        res = res && phoneNumber.length() >= 4;
        res = res && !phoneNumber.contains(".");
        res = res && !phoneNumber.contains("-");
        res = res && !phoneNumber.contains(" ");
        res = res && phoneNumber.indexOf("+") == 0;

        return res;
    }

    /**
     * Switch between the home and AUX screens when one of them is shown
     */
    void refreshActiveScreen(boolean displayActiveScreen, boolean modeAbsolute)
    {
        // Does nothing without an active car as Car.isActiveCar reports it.
        if (!Car.isActiveCar()) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();

        boolean isSms = false;
        boolean isAux = false;
        // The screens are found by the simple class name used as their fragment tag, and only a
        // visible one counts.
        Fragment homeFragment = fm.findFragmentByTag(HomeFragment.class.getSimpleName());
        Fragment auxFragment = fm.findFragmentByTag(AuxFragment.class.getSimpleName());

        if (homeFragment != null && homeFragment.isVisible()) {
            isSms = true;
        }
        if (auxFragment != null && auxFragment.isVisible()) {
            isAux = true;
        }

        if (isSms || isAux) {
            try {
                if (instanceRef.get() != null && instanceRef.get().isFinishing() == false) {
                    // A visible home screen switches to AUX and a visible AUX switches back to
                    // home; on any other screen nothing happens.
                    if (isSms) {
                        Navigator.showAux(this, true, displayActiveScreen, modeAbsolute);
                    } else {
                        Navigator.showHome(this, true, displayActiveScreen);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Start or stop shake sensor (accelerometer) listener. Uses sensorManager
     */
    public void setShakeSensorEnabled(boolean enable) {
        if (enable) {
            // Register shake sensor
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // Fetches the sensor manager each time it is enabled and registers for accelerometer
            // events at the UI rate.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        } else {
            if (sensorManager != null) {
                // unregisterListener(this) removes this listener from every sensor, and the
                // manager reference is dropped so a later enable starts again.
                sensorManager.unregisterListener(this);
            }
            sensorManager = null;
        }
    }
}
