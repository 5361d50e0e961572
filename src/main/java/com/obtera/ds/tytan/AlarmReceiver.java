/*
 * Handles the parking meter alarm broadcast, choosing its path from a stored reminder flag. On the
 * reminder path it clears the flag, posts a two-minute warning and schedules the alarm again 120
 * later. On the final path it marks the meter stopped and posts the expiry notice, launching
 * MainActivity when it is absent or paused. Settings and locale are loaded before any text is
 * built, so notifications use the app's chosen language.
 */
package com.obtera.ds.tytan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obtera.ds.tytangps.za.R;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(MainActivity.logTag, "AlarmReceiver onReceive context:"+context.toString());

        SharedPreferences sp = context.getSharedPreferences(Config.parkPrefsName, Context.MODE_PRIVATE);
        boolean isReminder = sp.getBoolean(ParkingmeterSetFragment.reminderKey, false);

        Common.loadSettings(context);
        Common.setLocale(context, Common.appLocale);

        if(isReminder)
        {
            // commit writes synchronously, so when this receiver runs again the flag reads false
            // and the expiry branch runs.
            sp.edit().putBoolean(ParkingmeterSetFragment.reminderKey, false).commit();
            String minutes = "2";
            String notificationText = context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_REMINDER_TEXT);
            notificationText = notificationText.replace("%minutes%", minutes);
            Parser.showNotification(context, context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE), notificationText, false, Common.useVibrations);
            ParkingmeterFragment.scheduleParkingAlarm(context, 120);
        }
        else {

            HomeFragment.parkometerActive = false;
            sp.edit().putBoolean(ParkingmeterSetFragment.startedKey, false).commit();
            Parser.showNotification(context, context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE), context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TEXT), false, Common.useVibrations);

            // run main activity
            if (MainActivity.instance == null || MainActivity.instance.isPaused) {
                Intent showTaskIntent = new Intent();
                showTaskIntent.setClassName(context.getPackageName(), MainActivity.class.getName());
                // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK
                // makes it start in a fresh task.
                showTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                showTaskIntent.putExtra(ParkingmeterFragment.launchFromAlarmExtra, true);
                context.startActivity(showTaskIntent);
            }
        }
    }
}
