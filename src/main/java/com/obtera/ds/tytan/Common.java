/*
 * Holds the app's global settings as static fields, moves them to and from SharedPreferences, and
 * gathers helpers for dialogs, sounds, battery-optimization prompts, locale, dates and network
 * checks. loadSettings fills these fields, MainActivity.cars and MainActivity.pairedBleDevices
 * from the "com.obtera.ds.tytan" file, and saveSettings writes the same keys back. A separate
 * "com.obtera.ds.tytan.SMS" file holds four SMS flags, each read and written directly. The sound
 * methods use soundPlayer, so initSoundPlayer must run first. The dialog and settings helpers need
 * MainActivity.instance and do nothing when it is null.
 */
package com.obtera.ds.tytan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.obtera.ds.ble.BLEJokerMovingService;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.tytangps.za.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import blesupport.PairedBleDevice;

import com.google.gson.Gson;

import m0.SoundPlayer;

public class Common {
    public static boolean enabledFlag = true;
    /**
     * Starts at 30, but loadSettings replaces it and falls back to 60 when the key is absent.
     * saveSettings writes it back under the same key.
     */
    public static int jokerManAuthDisconnectSeconds = 30;//30 seconds
    /**
     * Holds the single task that stops the siren one minute after playAlarm starts it. playAlarm
     * cancels and replaces it on each alarm, and cancelAlarmTimer cancels it and sets it to null.
     */
    static Timer alarmTimer;
    /**
     * Holds the last dialog shown by showTrackedDialog. showDialog leaves it untouched.
     */
    static AlertDialog alertDialog;
    /**
     * Shared sound source for every play method. It stays null until initSoundPlayer runs, so a
     * play method called earlier dereferences null.
     */
    public static SoundPlayer soundPlayer;
    /**
     * Player from the latest beep-style call. Each such call overwrites it, and stopBeep stops it,
     * releases it and sets it to null.
     */
    public static MediaPlayer beepPlayer;
    /**
     * Player of the siren started by playAlarm. stopSirenSound releases it and sets it back to
     * null.
     */
    public static MediaPlayer sirenPlayer = null;
    /**
     * loadSettings may set this to null while it reads, but it always leaves it non-null once it
     * finishes.
     */
    public static String appLocale = "en"; // default ENGLISH
    /**
     * Read from key_use_code, and an empty string when nothing was stored.
     */
    static String appPassword ="";
    public static boolean useAccelerometer = false;
    public static int smsCounter = 0;
    public static String smsCounterDate ="";
    /**
     * The initial values of these flags last only until loadSettings runs. For useVibrations,
     * debugDontSaveSms and debugUseGoogleMapsApi, its fallback defaults are true rather than the
     * false shown here.
     */
    public static boolean useVibrations = false;
    public static boolean useSirene = true;
    public static float radarCalibrateValue = 0.0F;
    public static boolean firstRunFlag = false;
    public static boolean notchFix = false;
    public static boolean simulateSensors = false;
    public static boolean requiredSensorsExist = true;
    public static boolean debugDontSaveSms = false;
    public static boolean debugRadarSimDist = false;
    public static boolean debugRadarCarInSight = false;
    public static boolean debugUseGoogleMapsApi = false;
    public static boolean debugTestDetailsAppearance = false;
    public static String debugInfoUrl = "";
    public static boolean debugAlwaysCheckOnlineInfo = false;
    public static boolean debugRemoveAux = false;
    public static boolean debugTestParkometer = false;
    public static boolean extraFlag;


    /**
     * The SMS flags live in their own preferences file, apart from the main settings. Each setter
     * calls commit, so the value is written before the call returns.
     */
    public static void setSmsBody(Context context, boolean value) {
        context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE).edit().putBoolean("key_sms_body", value).commit();
    }
    public static void setSmsSirene(Context context, boolean value) {
        context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE).edit().putBoolean("key_sms_sirene", value).commit();
    }

    /**
     * Rebuilds both lists and every static setting from the main preferences file. It resolves the
     * app locale when none is stored and gives a fresh ID to any car stored with ID 0. Code that
     * reads these fields needs this to have run first.
     */
    public static void loadSettings(Context context) {
        Log.i(MainActivity.logTag, "Common loadSettings()");
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);

        // The list is cleared before reading, so calling this twice never duplicates cars. Every
        // key read here must match the key written in saveSettings exactly, or the value silently
        // falls back to its default.
        MainActivity.cars.clear();

        // carsNumber bounds the loop, so per-index keys beyond it are never read. Example: saving
        // 3 cars and later 2 leaves the index-2 keys in the file, but carsNumber is 2, so only
        // indexes 0 and 1 load.
        int carsNumber = sharedPreferences.getInt("carsNumber", 0);
        Car car;
        for (int i = 0; i < carsNumber; i++) {
            car = new Car();
            // The stored key names do not match the Car field names, so carNameKey fills carCode,
            // carPINcode fills carBrand, carID fills selectedPhone, and so on. Keep this mapping
            // in step with saveSettings.
            car.carCode = sharedPreferences.getString("carNameKey" + i, "???");
            car.carModel = sharedPreferences.getString("carRegistrNumberKey" + i, "???");
            car.carBrand = sharedPreferences.getString("carPINcode" + i, "???");
            car.carVin = sharedPreferences.getString("carGSMPhoneNumberKey" + i, "???");
            car.displayName = sharedPreferences.getString("carAUXName" + i, "???");
            car.iconIndex = sharedPreferences.getInt("carAuxIconResID" + i, 0);
            car.durationSeconds = sharedPreferences.getInt("carAuxTime" + i, 0);
            car.active = sharedPreferences.getBoolean("carAuxActive" + i, false);
            // When these two keys are missing, the fields fall back to 100 and 512 rather than the
            // 0 used for the other ints.
            car.level = sharedPreferences.getInt("carConnectionTypeKey" + i, 100);
            car.bufferSize = sharedPreferences.getInt("carDeviceType" + i, 512);
            // A missing carID gives 0, and the pass at the end of this method treats 0 as a car
            // that still needs an ID.
            car.selectedPhone = sharedPreferences.getInt("carID" + i, 0);

            MainActivity.cars.add(car);
        }

        Gson gson = new Gson();
        gson.toJson(MainActivity.cars);

        // Defaults to index 0 when no active car was stored.
        MainActivity.activeCarIndex = sharedPreferences.getInt("activeCarKey", 0);

        // The null default marks the key as absent, which triggers detection from the device
        // country below.
        appLocale = sharedPreferences.getString("appLocaleKey", null);
        String countryCode = Locale.getDefault().getCountry().toLowerCase();
        if (appLocale == null) {
            if (countryCode != null) {
                // languageCodes and localeCodes are parallel arrays, so the matching index in
                // languageCodes picks the locale at the same index. Example: country "DE" becomes
                // "de", and if languageCodes[2] is "de", appLocale becomes localeCodes[2].
                for (int i = 0; i < LanguageFragment.languageCodes.length; i++) {
                    if (countryCode.equals(LanguageFragment.languageCodes[i])) {
                        appLocale = LanguageFragment.localeCodes[i];
                        Log.i(MainActivity.logTag, "appLocale found:" + appLocale);
                        break;
                    }
                }
            }
        } else {
            Log.i(MainActivity.logTag, "appLocale loaded:" + appLocale);
        }

        // When no value is stored and no country matches, the result is "en".
        if (appLocale == null) {
            appLocale = "en";
        }

        // Writing the resolved value at once sends the next load down the stored branch, so
        // country detection is skipped.
        sharedPreferences.edit().putString("appLocaleKey", appLocale).commit();


        appPassword = sharedPreferences.getString("key_use_code", "");
        Log.i(MainActivity.logTag, "app apssword: ***");
        useAccelerometer = sharedPreferences.getBoolean("key_use_accel", false);
        smsCounter = sharedPreferences.getInt("key_sms_counter", 0);
        smsCounterDate = sharedPreferences.getString("key_sms_counter_date", "");
        // An empty stored date is replaced with the current time in the format "yyyy-MM-dd,
        // HH:mm:ss". The new value is not saved until saveSettings runs.
        if (smsCounterDate.length() < 1) {
            smsCounterDate = Common.getCurrentDateTime();
        }
        useVibrations = sharedPreferences.getBoolean("key_use_vibrations", true);
        useSirene = sharedPreferences.getBoolean("key_use_sirene", true);
        radarCalibrateValue = sharedPreferences.getFloat("key_radar_calibrate_val", 0.0F);
        firstRunFlag = sharedPreferences.getBoolean("key_first_run_flag", false);
        notchFix = sharedPreferences.getBoolean("key_isNotchFix", false);
        // Each device is parsed in its own try block, so one malformed JSON entry is logged and
        // skipped while the rest still load. The outer try covers the count read and the list
        // clear.
        try {
            PairedBleDevice device = null;
            int nDevicesCount = sharedPreferences.getInt("key_ble_ble_devices_count", 0);
            // Clearing first keeps repeated loads from duplicating devices and leaves the list
            // empty when the count is zero.
            MainActivity.pairedBleDevices.clear();
            if (nDevicesCount > 0) {
                String json = "";
                for (int i = 0; i < nDevicesCount; i++) {
                    try {
                        // Device i is stored as Gson JSON under key_ble_device_in_vehicle_ plus
                        // its index, which matches what saveSettings writes.
                        json = sharedPreferences.getString("key_ble_device_in_vehicle_" + i, "");

                        if (json.length() > 0) {
                            gson = new Gson();
                            device = gson.fromJson(json, PairedBleDevice.class);
                            if (device != null) {
                                MainActivity.pairedBleDevices.add(device);
                            } else {
                                Log.i(MainActivity.logTag, "can't load BLE device:" + json);
                            }
                        } else {
                            Log.i(MainActivity.logTag, "can't load BLE device, json length = 0");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(MainActivity.logTag, "Common loadSettings() load BLEDeviceInVehicle Exception: " + e);
                    }
                }
            } else {
                // With no stored devices, BleController.jokerExecuting is set to false.
                BleController.jokerExecuting = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "Common loadSettings() Exception:" + e.toString());
        }
        jokerManAuthDisconnectSeconds = sharedPreferences.getInt("key_debugJokerManAuthDisconnectTimeSeconds", 60);
        // The stored value is read under a "Seconds" key into a field named in milliseconds. The
        // default is 10*60 = 600. saveSettings writes the same field back under the same key, so
        // the two stay in step.
        BLEJokerMovingService.authTimeoutSeconds = sharedPreferences.getInt("key_jokerMovingAuthTimeoutSeconds", 10*60);

        // Defaults to true and is written back under allowSMSKey by saveSettings.
        MainActivity.smsCommandsEnabled = sharedPreferences.getBoolean("allowSMSKey", true);
        Common.requiredSensorsExist = sharedPreferences.getBoolean("key_required_sensors_exist", true);
        Common.simulateSensors = sharedPreferences.getBoolean("key_simulate_sensors", false);
        Common.debugDontSaveSms = sharedPreferences.getBoolean("key_debug_dont_save_sms", true);
        Common.debugRadarSimDist = sharedPreferences.getBoolean("key_debug_radar_sim_dist", false);
        Common.debugRadarCarInSight = sharedPreferences.getBoolean("key_debug_radar_car_in_sight", false);
        Common.debugUseGoogleMapsApi = sharedPreferences.getBoolean("key_debug_use_google_maps_api", true);
        Common.debugTestDetailsAppearance = sharedPreferences.getBoolean("key_debug_test_details_appearance", false);
        Common.debugInfoUrl = sharedPreferences.getString("key_debug_info_url", "http://203.0.113.10:8080/GCMTest/TytanGPS_Info");
        Common.debugAlwaysCheckOnlineInfo = sharedPreferences.getBoolean("key_debug_always_check_online_info", false);
        Common.debugRemoveAux = sharedPreferences.getBoolean("key_debug_remove_aux", false);
        Common.debugTestParkometer = sharedPreferences.getBoolean("key_debug_test_parkometer", false);



        // Worked example for the two passes below: stored IDs 3, 0, 0 give a maximum of 3, so
        // maxCarID starts at 4 and the two zero-ID cars get 4 and 5. New IDs therefore start above
        // every existing one.
        if (MainActivity.cars.size() > 0) {
            // для старых автомобилей ид = 0. если у елемента состава ид = 0 меняем его на 1,2,3 и т.д.
            int maxCarID = 0;
            for(int i = 0; i < MainActivity.cars.size(); i++) {
                int id = MainActivity.cars.get(i).selectedPhone;
                if(id > maxCarID) {
                    maxCarID = id;
                }
            }

            maxCarID += 1;
            boolean changed = false;
            for(int i = 0; i < MainActivity.cars.size(); i++) {
                Car c = MainActivity.cars.get(i);
                if(c.selectedPhone == 0) {
                    c.selectedPhone = maxCarID;
                    maxCarID += 1;
                    MainActivity.cars.set(i, c);
                    changed = true;
                }
            }

            // This saves only when an ID was assigned, so a normal load causes no write.
            // saveSettings never calls back into this method.
            if(changed) {
                saveSettings(context);
            }
        }
    }

    /**
     * This writes every setting back under the keys loadSettings reads. Each put commits on its
     * own, so an interruption can leave a partial save.
     */
    public static void saveSettings(Context context) {
        Log.i(MainActivity.logTag, "Common settingsSave()");
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);

        // Car fields are written at index i under the same key names loadSettings reads.
        // carsNumber is written after the loop, so the count matches the keys just saved.
        Car car;
        for (int i = 0; i < MainActivity.cars.size(); i++) {
            car = MainActivity.cars.get(i);
            sharedPreferences.edit().putString("carNameKey" + i, car.carCode).commit();
            sharedPreferences.edit().putString("carRegistrNumberKey" + i, car.carModel).commit();
            sharedPreferences.edit().putString("carPINcode" + i, car.carBrand).commit();
            sharedPreferences.edit().putString("carGSMPhoneNumberKey" + i, car.carVin).commit();
            sharedPreferences.edit().putString("carAUXName" + i, car.displayName).commit();
            sharedPreferences.edit().putInt("carAuxIconResID" + i, car.iconIndex).commit();
            sharedPreferences.edit().putInt("carAuxTime" + i, car.durationSeconds).commit();
            sharedPreferences.edit().putBoolean("carAuxActive" + i, car.active).commit();
            sharedPreferences.edit().putInt("carConnectionTypeKey" + i, car.level).commit();
            sharedPreferences.edit().putInt("carDeviceType" + i, car.bufferSize).commit();
            sharedPreferences.edit().putInt("carID" + i, car.selectedPhone).commit();
        }

        sharedPreferences.edit().putInt("carsNumber", MainActivity.cars.size()).commit();

        sharedPreferences.edit().putInt("activeCarKey", MainActivity.activeCarIndex).commit();
        // appLocale is written as it stands. If it is null, loadSettings will run country
        // detection again.
        sharedPreferences.edit().putString("appLocaleKey", appLocale).commit();
        sharedPreferences.edit().putString("key_use_code", appPassword).commit();
        sharedPreferences.edit().putBoolean("key_use_accel", useAccelerometer).commit();
        sharedPreferences.edit().putInt("key_sms_counter", smsCounter).commit();
        sharedPreferences.edit().putString("key_sms_counter_date", smsCounterDate).commit();
        sharedPreferences.edit().putBoolean("key_use_vibrations", useVibrations).commit();
        sharedPreferences.edit().putBoolean("key_use_sirene", useSirene).commit();
        sharedPreferences.edit().putFloat("key_radar_calibrate_val", radarCalibrateValue).commit();
        sharedPreferences.edit().putBoolean("key_first_run_flag", firstRunFlag).commit();
        sharedPreferences.edit().putBoolean("key_isNotchFix", notchFix).commit();
        sharedPreferences.edit().putBoolean("allowSMSKey", MainActivity.smsCommandsEnabled).commit();
        sharedPreferences.edit().putBoolean("key_required_sensors_exist", Common.requiredSensorsExist).commit();
        sharedPreferences.edit().putBoolean("key_simulate_sensors", Common.simulateSensors).commit();
        sharedPreferences.edit().putBoolean("key_debug_dont_save_sms", Common.debugDontSaveSms).commit();
        sharedPreferences.edit().putBoolean("key_debug_radar_sim_dist", Common.debugRadarSimDist).commit();
        sharedPreferences.edit().putBoolean("key_debug_radar_car_in_sight", Common.debugRadarCarInSight).commit();
        sharedPreferences.edit().putBoolean("key_debug_use_google_maps_api", Common.debugUseGoogleMapsApi).commit();
        sharedPreferences.edit().putBoolean("key_debug_test_details_appearance", Common.debugTestDetailsAppearance).commit();
        sharedPreferences.edit().putString("key_debug_info_url", debugInfoUrl).commit();
        sharedPreferences.edit().putBoolean("key_debug_always_check_online_info", Common.debugAlwaysCheckOnlineInfo).commit();
        sharedPreferences.edit().putBoolean("key_debug_remove_aux", Common.debugRemoveAux).commit();
        sharedPreferences.edit().putBoolean("key_debug_test_parkometer", Common.debugTestParkometer).commit();


        // From here one editor gathers the device list and both timeout values and commits them
        // together at the end, unlike the per-key commits above.
        SharedPreferences.Editor ed = sharedPreferences.edit();
        Log.i(MainActivity.logTag, "Common saveSettings() vPairedBLEDevices.size(): " + MainActivity.pairedBleDevices.size());
        if (MainActivity.pairedBleDevices.size() > 0) {
            // The count goes first, and loadSettings reads exactly this many device keys.
            ed.putInt("key_ble_ble_devices_count", MainActivity.pairedBleDevices.size());

            PairedBleDevice device;
            for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                device = MainActivity.pairedBleDevices.get(i);
                Gson gson = new Gson();
                // Each device is serialised with Gson so loadSettings can rebuild it as a
                // PairedBleDevice with fromJson.
                String json = gson.toJson(device);
                Log.i(MainActivity.logTag, "[" + i + "] " + json);
                if (json != null) {
                    ed.putString("key_ble_device_in_vehicle_" + i, json);
                }
            }
        } else {
            // With no devices, the count becomes 0, so loadSettings reads no device keys and
            // resets jokerExecuting. Older key_ble_device_in_vehicle_ entries stay in the file but
            // are ignored.
            ed.putString("key_ble_bonded_devices", "");
            ed.putInt("key_ble_ble_devices_count", 0);
        }
        ed.putInt("key_debugJokerManAuthDisconnectTimeSeconds", jokerManAuthDisconnectSeconds);
        ed.putInt("key_jokerMovingAuthTimeoutSeconds", BLEJokerMovingService.authTimeoutSeconds);
        ed.commit();
    }


    /**
     * Shows an info dialog whose single OK button only closes it, and tapping outside does not
     * dismiss it. Nothing appears when MainActivity.instance is null, and any exception from
     * building or showing the dialog is printed and swallowed.
     */
    public static void showDialog(String msg) {
        try {
            if (MainActivity.instance != null)
                new AlertDialog.Builder(MainActivity.instance)
                        .setTitle("")
                        .setMessage(msg)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok,
                                new OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).show().setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the same dialog as showDialog, but keeps the shown instance in alertDialog before
     * turning off touch-outside dismissal.
     */
    public static void showTrackedDialog(String msg) {
        try {
            if (MainActivity.instance != null) {
                alertDialog = new AlertDialog.Builder(MainActivity.instance)
                        .setTitle("")
                        .setMessage(msg)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok,
                                new OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).show();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // остановка бипера
    public static void stopBeep() {
        // The field is set to null after release, so a second call finds null and does nothing.
        if (beepPlayer != null) {
            try {
                beepPlayer.stop();
                beepPlayer.release();
                beepPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // остановка сирены
    public static void stopSirenSound() {
        // Uses the same stop, release and null steps as stopBeep, for sirenPlayer. playAlarm calls
        // it before starting a new siren, and AlarmStopTask reaches it through resetSireneAndStop.
        if (sirenPlayer != null) {
            try {
                sirenPlayer.stop();
                sirenPlayer.release();
                sirenPlayer = null;
            } catch (Exception e) {
                Log.i(MainActivity.logTag, "Common stopSoundAlarm() Exception:" + e);
            }
        }
    }

    /**
     * Posts its work to the UI thread, so any thread may call it. On API 23 and later, it asks
     * PowerManager whether this app and the com.android.settingslib package are exempt from
     * battery optimization. If either one is not, it shows a dialog with a settings button and an
     * OK button that only closes it.
     */
    public static void checkBatteryOptimizations() {

        try {
            if(MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PowerManager powerManager = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                boolean isBatteryOptimizationsOn = !powerManager.isIgnoringBatteryOptimizations(MainActivity.instance.getPackageName());
                                // This second check queries a fixed package name, not this app. A
                                // non-exempt result there also brings up the dialog.
                                boolean isBatteryOptimizationsOnSystemBLE = !powerManager.isIgnoringBatteryOptimizations("com.android.settingslib");

                                Log.i(MainActivity.logTag, "Common checkBatteryBatteryOptimizationsBLE() MainActivity.instance.getPackageName():" + MainActivity.instance.getPackageName());
                                Log.i(MainActivity.logTag, "Common checkBatteryBatteryOptimizationsBLE() isBatteryOptimizationsOn:" + isBatteryOptimizationsOn);
                                Log.i(MainActivity.logTag, "Common checkBatteryBatteryOptimizationsBLE() isBatteryOptimizationsOnSystemBLE:" + isBatteryOptimizationsOnSystemBLE);
                                if (isBatteryOptimizationsOn || isBatteryOptimizationsOnSystemBLE) {
                                    String msg = MainActivity.instance.getResources().getString(R.string.STR_BATTERY_OPTIMIZATIONS_BLE_JOKER_INFO);
                                    new AlertDialog.Builder(MainActivity.instance)
                                            .setTitle("")
                                            .setMessage(msg)
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setPositiveButton(R.string.STR_BATTERY_OPTIMIZATIONS_SETTINGS_TITLE,
                                                    new OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int whichButton) {
                                                            // The settings button hands off to
                                                            // openBatterySettings, which picks the settings
                                                            // screen.
                                                            openBatterySettings();
                                                        }
                                                    }).setNegativeButton(android.R.string.ok,
                                            new OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {

                                                }
                                            }).show().setCanceledOnTouchOutside(false);
                                }
                            } else {
                                // pre Marshmellow - do nothing
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i(MainActivity.logTag, "Common checkBatteryBatteryOptimizationsBLE() Exception:" + e.toString());

                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * On API 23 and later, it opens one of two settings screens. If the app is already exempt, it
     * opens the general battery-optimization list. Otherwise it opens the request screen for this
     * package, addressed by a "package:" URI. Earlier versions, or a null MainActivity.instance,
     * do nothing.
     */
    static void openBatterySettings() {
        Log.d2(MainActivity.logTag, "Common openBatterySettings()");
        try {
            if(MainActivity.instance != null) {
                final String packageName = MainActivity.instance.getPackageName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent();
                    PowerManager pm = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
                    if (pm.isIgnoringBatteryOptimizations(packageName))
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    else {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                    MainActivity.instance.startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "Common checkBatteryBatteryOptimizations() Exception:" + e.toString());

        }
    }

    /**
     * Returns at once, and a new thread sleeps for delay milliseconds. It then starts the siren if
     * useSirene is set and the ringer mode is normal or unrecognised. Silent and vibrate modes
     * play nothing and start no stop timer.
     */
    public static void playAlarm(Context context, int delay) {
        Log.i(MainActivity.logTag, "Common playAlarm()");
        final Context c = context;
        final int alarmDelay = delay;
        Thread tr = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // useSirene is checked before the sleep, so turning it off during the delay
                    // does not cancel this alarm.
                    if (useSirene) {
                        Thread.sleep(alarmDelay);
                        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        switch (audio.getRingerMode()) {
                            case AudioManager.RINGER_MODE_SILENT: //0
                                //do nothing
                                break;
                            case AudioManager.RINGER_MODE_VIBRATE: //1
                                //do nothing
                                break;
                            case AudioManager.RINGER_MODE_NORMAL: //2
                            default:
                                //play alarm; a siren still playing and its stop timer end first
                                if (alarmTimer != null) {
                                    alarmTimer.cancel();
                                }
                                alarmTimer = new Timer();
                                // The stop task fires after 1 * 60 * 1000 = 60000 ms, so the siren
                                // ends one minute after this start unless something stops it
                                // sooner.
                                alarmTimer.schedule(new AlarmStopTask(c), 1 * 60 * 1000);

                                stopSirenSound();
                                sirenPlayer = soundPlayer.playAlarmSound(R.raw.syrena, true, true);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(MainActivity.logTag, "MainActivity playAlarm() Exception: " + e);
                }
            }
        });
        tr.start();
    }

    // проигрывание звука уведомления
    public static void playBeep(Context context) {
        // Plays only in normal or unrecognised ringer modes, on the caller's thread with no delay.
        // The player replaces beepPlayer so stopBeep can end it.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT: //0
                //do nothing
                break;
            case AudioManager.RINGER_MODE_VIBRATE: //1
                //do nothing
                break;
            case AudioManager.RINGER_MODE_NORMAL: //2
            default:
                beepPlayer = soundPlayer.playNotificationSound(R.raw.beep_wav, false, true);
                break;
        }
    }

    /**
     * Uses the same ringer check and beepPlayer handling as playBeep, with its own sound resource.
     */
    public static void playBeepJokerMoving(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT: //0
                //do nothing
                break;
            case AudioManager.RINGER_MODE_VIBRATE: //1
                //do nothing
                break;
            case AudioManager.RINGER_MODE_NORMAL: //2
            default:
                beepPlayer = soundPlayer.playNotificationSound(R.raw.beep_joker_moving, false, true);
                break;
        }
    }

    /**
     * Uses the same pattern as playBeep, and the player likewise replaces beepPlayer.
     */
    public static void playBonded(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT: //0
                //do nothing
                break;
            case AudioManager.RINGER_MODE_VIBRATE: //1
                //do nothing
                break;
            case AudioManager.RINGER_MODE_NORMAL: //2
            default:
                beepPlayer = soundPlayer.playNotificationSound(R.raw.bonded, false, true);
                break;
        }
    }

    /**
     * Uses the same pattern as playBeep, and stopBeep can end this sound too.
     */
    public static void playCommandFail(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT: //0
                //do nothing
                break;
            case AudioManager.RINGER_MODE_VIBRATE: //1
                //do nothing
                break;
            case AudioManager.RINGER_MODE_NORMAL: //2
            default:
                beepPlayer = soundPlayer.playNotificationSound(R.raw.command_fail, false, true);
                break;
        }
    }

    /**
     * Unlike the other beeps, this uses playNotificationSoundAndRelease and keeps no player, so
     * stopBeep cannot end this sound.
     */
    public static void playJokerManAuth(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT: //0
                //do nothing
                break;
            case AudioManager.RINGER_MODE_VIBRATE: //1
                //do nothing
                break;
            case AudioManager.RINGER_MODE_NORMAL: //2
            default:
                soundPlayer.playNotificationSoundAndRelease(R.raw.joker_man_auth, false, true);
                break;
        }
    }

    /**
     * Delayed like playAlarm: a new thread sleeps delay milliseconds, then applies the same ringer
     * check before playing into beepPlayer. An interrupted sleep is caught, and then nothing
     * plays.
     */
    public static void playPCProgrammerConnected(Context context, int delay) {
        Log.i(MainActivity.logTag, "Common playPCProgrammerConnected()");
        final Context c = context;
        final int soundDelay = delay;
        Thread tr = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(soundDelay);
                    AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                    switch (audio.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT: //0
                            //do nothing
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE: //1
                            //do nothing
                            break;
                        case AudioManager.RINGER_MODE_NORMAL: //2
                        default:
                            beepPlayer = soundPlayer.playNotificationSound(R.raw.pc_programmer_connected_wav, false, true);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(MainActivity.logTag, "Common playPCProgrammerConnected() Exception: " + e);
                }
            }
        });
        tr.start();
    }

    /**
     * Follows the same delayed pattern as playPCProgrammerConnected with its own sound. Neither
     * method checks useSirene.
     */
    public static void playPowerSupplyChange(Context context, int delay) {
        Log.i(MainActivity.logTag, "Common playPowerSupplyChange()");
        final Context c = context;
        final int soundDelay = delay;
        Thread tr = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(soundDelay);
                    AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                    switch (audio.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT: //0
                            //do nothing
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE: //1
                            //do nothing
                            break;
                        case AudioManager.RINGER_MODE_NORMAL: //2
                        default:
                            beepPlayer = soundPlayer.playNotificationSound(R.raw.beep3_3x3_wav, false, true);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(MainActivity.logTag, "Common playPowerSupplyChange() Exception; " + e);
                }
            }
        });
        tr.start();
    }


    /**
     * Clears the key_sms_sirene flag only when it is set, so an unset flag causes no write. It
     * then stops the siren whether or not the flag was set.
     */
    static void resetSireneAndStop(Context context) {
        if (isSmsSirene(context)) {
            setSmsSirene(context, false);
        }
        stopSirenSound();
    }

    /**
     * playAlarm schedules this task, and it runs on the Timer's own thread. It acts only when it
     * was given a non-null context, which the preference access needs.
     */
    static class AlarmStopTask extends TimerTask {
        Context context;

        public AlarmStopTask(Context c) {
            context = c;
        }

        @Override
        public void run() {
            if (context != null) {
                resetSireneAndStop(context);
            }
        }
    }


    /**
     * Returns this package's versionName. It returns an empty string when MainActivity.instance is
     * null or the lookup fails, because both errors are caught.
     */
    public static String getAppVersionName() {
        String name = "";
        try {
            name = MainActivity.instance.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Formats the current moment with the pattern yyyy-MM-dd in the default locale.
     */
    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        return sdf.format(date);
    }

    /**
     * Joins the date and time patterns with ", ", giving yyyy-MM-dd, HH:mm:ss with HH on the
     * 24-hour clock. loadSettings uses this to seed smsCounterDate.
     */
    public static String getCurrentDateTime() {
        SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdft = new SimpleDateFormat("HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        return sdfd.format(date) + ", " + sdft.format(date);
    }

    /**
     * Returns only the HH:mm:ss part, on the 24-hour clock.
     */
    public static String getCurrentTime() {
        SimpleDateFormat sdft = new SimpleDateFormat("HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        return sdft.format(date);
    }



    /**
     * Reads from the SMS preferences file and gives false when the flag was never set.
     */
    public static boolean isSmsReadConfig(Context context) {
        return context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE).getBoolean("key_sms_read_config", false);
    }

    public static boolean isSmsWriteConfig(Context context) {
        return context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE).getBoolean("key_sms_write_config", false);
    }

    /**
     * Returns one more than the highest selectedPhone among the cars, or 1 when the list is empty
     * or every car has ID 0. Example: IDs 2 and 5 give 6. It stores nothing; the caller must
     * assign the value.
     */
    public static int nextCarId() {
        int id = 0;
        if (MainActivity.cars.size() > 0) {

            int maxCarID = 0;
            for (int i = 0; i < MainActivity.cars.size(); i++) {
                int carID = MainActivity.cars.get(i).selectedPhone;
                if (carID > maxCarID) {
                    maxCarID = carID;
                }
            }

            id = maxCarID;
        }
        return id + 1;
    }

    public static boolean isSmsBody(Context context) {
        return context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE).getBoolean("key_sms_body", false);
    }

    public static boolean isSmsSirene(Context context) {
        return context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE).getBoolean("key_sms_sirene", false);
    }


    /**
     * Must run before any play method, because they all dereference soundPlayer. It fetches the
     * shared SoundPlayer instance and initialises it with the given context.
     */
    public static void initSoundPlayer(Context context) {
        soundPlayer = SoundPlayer.getInstance();
        soundPlayer.init(context);
    }

    /**
     * Returns true only when a context is given and the active network is connected or connecting.
     * A null context, no active network or any exception gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean internet = false;
        if (context != null) {
            try {
                ConnectivityManager con = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = con.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                    internet = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return internet;
    }

    /**
     * Cancels a pending siren stop task, so a siren already playing no longer stops after its
     * minute. It does not stop the siren itself; stopSirenSound does that.
     */
    public static void cancelAlarmTimer() {
        Log.i(MainActivity.logTag, "Common onDestroy()");

        if (alarmTimer != null) {
            alarmTimer.cancel();
            alarmTimer = null;
        }

    }

    public static void setSmsReadConfig(Context context, boolean value) {
        context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE).edit().putBoolean("key_sms_read_config", value).commit();
    }

    public static void setSmsWriteConfig(Context context, boolean value) {
        context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE).edit().putBoolean("key_sms_write_config", value).commit();
    }

    /**
     * Sets appLocale, the JVM default locale and the resources configuration, so strings resolve
     * in lang from here on. On API 17 and later, the layout direction follows the locale. The
     * choice is only saved by a later saveSettings.
     */
    public static void setLocale(Context context, String lang) {
        try {
            appLocale = lang;
            Locale locale = new Locale(lang);
            Configuration configuration = context.getResources().getConfiguration();
            configuration.locale = locale;
            Locale.setDefault(locale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(configuration.locale);
            }
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "Common setLocale() Exception:" + e.toString());
        }
    }

}
