/*
 * Shows the time left on a parking timer and lets the user stop it, open the timer setup screen or
 * open the radar screen. The start moment and length come from shared preferences written by
 * ParkingmeterSetFragment and are loaded into static fields, and formatLeftTime turns them into an
 * HH:MM:SS string. onActivityCreated loads the started flag. onResume starts a one-second Timer
 * that reloads the times and refreshes the text on the UI thread, and onPause cancels it. Two
 * static methods schedule and cancel the reminder alarm with matching PendingIntents.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ParkingmeterFragment extends Fragment {

	public static String launchFromAlarmExtra = "extra_intent_launch_from_alarm_receiver";
	
	Button setButton;
	Button stopButton;
	Button radarButton;
	TextView leftTimeView;
	
	AlertDialog dialog = null;

	/**
	 * Static, so the state is shared by every instance and the static helpers; loaded from
	 * preferences in onActivityCreated and cleared by stopParking.
	 */
	static boolean parkingStarted;
	/**
	 * Both are seconds counted as day of year times 86400 plus time of day; endTimeSeconds is the
	 * start plus the stored timer length.
	 */
	static int startTimeSeconds;
	static int endTimeSeconds;
	
	/**
	 * Used by both alarm methods; a cancel only matches the alarm when the request code and intent
	 * are the same as when it was set.
	 */
	static int alarmRequestCode = 1001;
	
	Timer updateTimer = null;

	/**
	 * Sets a one-shot wake-up alarm that broadcasts to AlarmReceiver delaySeconds from now.
	 * Because each call builds the same PendingIntent, a new call replaces an earlier pending
	 * alarm. Example: delaySeconds 780 fires 780000 ms after the current wall-clock time.
	 */
	public static void scheduleParkingAlarm(Context context, long delaySeconds) {
	    Log.i(MainActivity.logTag, "setAlarm");
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(context, AlarmReceiver.class);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, 0);
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(System.currentTimeMillis());
	    long alarmTime = calendar.getTimeInMillis() + delaySeconds*1000;
	    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
	}
	
	public static void cancelParkingAlarm(Context context) {
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(context, AlarmReceiver.class);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, 0);
	    alarmManager.cancel(pendingIntent);
	}
	
	static String formatLeftTime() {
		if(parkingStarted == false)
			return "00:00:00";

		Date currentDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		// Uses the same day-of-year based seconds as loadStartTime so the two values can be
		// subtracted. Across a year boundary the day count starts again, so the old year's days
		// are added back.
		int currentSeconds =  calendar.get(Calendar.SECOND) + calendar.get(Calendar.MINUTE)*60 + calendar.get(Calendar.HOUR_OF_DAY)*3600 + calendar.get(Calendar.DAY_OF_YEAR) * 86400;
		if (currentSeconds < startTimeSeconds) {
			calendar.add(Calendar.YEAR, -1);
			currentSeconds += calendar.getActualMaximum(Calendar.DAY_OF_YEAR) * 86400;
		}
		// Example: a start on day 100 at 10:00:00 gives 8676000, and a 900 s timer gives an end of
		// 8676900. At 10:05:30 the current value is 8676330, so 570 s are left, shown as 00:09:30.
		// Once the end has passed, the value is held at zero.
		int leftSeconds = endTimeSeconds - currentSeconds;
		if(leftSeconds < 0)
			leftSeconds = 0;
		// Keeps only the part below one day, so 90000 s left shows as 01:00:00.
		leftSeconds = leftSeconds - (leftSeconds / 86400)*86400; // use modulo operation
		
		int hours = leftSeconds / 3600;
		leftSeconds = leftSeconds - hours*3600;
		int minutes = leftSeconds / 60;
		leftSeconds = leftSeconds - minutes*60;
		int seconds = leftSeconds;
		
		String hoursStr; // hours
		if(hours < 10)
			hoursStr = "0" + hours; // add zero for formatting
		else
			hoursStr = "" + hours;
		String minutesStr; // minutes
		if(minutes < 10)
			minutesStr = "0" + minutes; // add zero for formatting
		else
			minutesStr = "" + minutes;
		String secondsStr;// seconds
		if(seconds < 10)
			secondsStr = "0" + seconds; // add zero for formatting
		else
			secondsStr = "" + seconds;
		
		return hoursStr + ":" + minutesStr + ":" + secondsStr;
	}
	
	/**
	 * Returns false when the flag was never stored or reading throws, as it does while
	 * MainActivity.instance is null.
	 */
	static boolean loadParkingStarted() {
		boolean isStarted = false;
		try {
			SharedPreferences prefs = MainActivity.instance.getSharedPreferences(Config.parkPrefsName, Context.MODE_PRIVATE);
			isStarted = prefs.getBoolean(ParkingmeterSetFragment.startedKey, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isStarted;
	}
	
	/**
	 * Rebuilds the start and end second counts from the stored parts. Missing keys read as 0, and
	 * if reading throws, the previous static values stay.
	 */
	static void loadStartTime() {
		try {
			SharedPreferences prefs = MainActivity.instance.getSharedPreferences(Config.parkPrefsName, Context.MODE_PRIVATE);
			startTimeSeconds =  prefs.getInt(ParkingmeterSetFragment.startSecondKey, 0) + prefs.getInt(ParkingmeterSetFragment.startMinuteKey, 0)*60 + 
					prefs.getInt(ParkingmeterSetFragment.startHourKey, 0)*3600 + prefs.getInt(ParkingmeterSetFragment.startDayKey, 0) * 86400;
			endTimeSeconds = startTimeSeconds + prefs.getInt(ParkingmeterSetFragment.timerKey, 0); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the Timer's background thread, so the text update is posted to the UI thread; a tick
	 * is skipped while MainActivity.instance is null.
	 */
	class ParkTimeUpdateTask extends TimerTask {
		public void run() {
			Activity activity = MainActivity.instance;
			if(activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// update parking time
						Log.i(MainActivity.logTag, System.currentTimeMillis() + " ParkingmeterFragment updateParkTimeTask ...");
						refreshLeftTimeText();
					}
				}); // run on UI thread
			}
		}
	}
	
	/**
	 * Shows a warning dialog instead of the radar when RadarFragment reports the device
	 * unsupported; the dialog is kept so onPause can dismiss it.
	 */
	void onRadarClicked() { 
		if(RadarFragment.isDeviceSupported(getActivity()) == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.STR_RADAR_POPUP_NO_SENSORS_TITLE);
			builder.setMessage(R.string.STR_RADAR_POPUP_NO_SENSORS_TEXT);
	    	builder.setIcon(android.R.drawable.ic_dialog_alert);
	    	builder.setPositiveButton(android.R.string.ok, null);
	        dialog = builder.show();
		} else {
			Navigator.showRadar(getActivity(), false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		startUpdateTimer();
	}
	
	/**
	 * Cancels any earlier timer first, so repeated resumes never leave two timers ticking. The
	 * first tick comes after one second, so the text is refreshed here at once, after reloading
	 * the times if parking is running.
	 */
	void startUpdateTimer() {
		if(updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
		updateTimer = new Timer();
		updateTimer.schedule(new ParkTimeUpdateTask(), 1000, 1000);
		if(parkingStarted)
			loadStartTime();
		refreshLeftTimeText();
	}
	
	public void onSetClicked() { 
		if(MainActivity.instance != null) {
			Navigator.showParkingmeterSet(MainActivity.instance, false);
		}
	}
	
	/**
	 * Clears the started and reminder flags in storage, turns off the home screen's parking flag
	 * and cancels the alarm; with parkingStarted false the refresh shows 00:00:00. An exception,
	 * such as a null MainActivity.instance, skips every step after it.
	 */
	void stopParking() {
		try {
			parkingStarted = false;
			SharedPreferences prefs = MainActivity.instance.getSharedPreferences(Config.parkPrefsName, Context.MODE_PRIVATE);
			prefs.edit().putBoolean(ParkingmeterSetFragment.startedKey, false).commit();
			prefs.edit().putBoolean(ParkingmeterSetFragment.reminderKey, false).commit();
			HomeFragment.parkometerActive = false;
			ParkingmeterFragment.cancelParkingAlarm(getActivity());
			refreshLeftTimeText();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing until onActivityCreated has found the text view.
	 */
	void refreshLeftTimeText() {
		if(leftTimeView != null) {
			leftTimeView.requestFocus();
			leftTimeView.setText(formatLeftTime());
		}
	}
	
	public void onStopClicked() { 
		stopParking();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setButton = (Button) getActivity().findViewById(R.id.button_park_set);
		stopButton = (Button) getActivity().findViewById(R.id.button_park_stop);
		radarButton = (Button) getActivity().findViewById(R.id.button_park_radar);
		leftTimeView = (TextView) getActivity().findViewById(R.id.textView_parkmeter_left_time);
		try {
			setButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onSetClicked();
				}
			});
			stopButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onStopClicked();
				}
			});
			radarButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onRadarClicked();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		parkingStarted = loadParkingStarted();
	}
	
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_parkingmeter, container, false);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return view;
    }
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.i(MainActivity.logTag, System.currentTimeMillis() + " ParkingmeterFragment onDestroy()");
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	if(updateTimer != null) {
    		updateTimer.cancel();
    		updateTimer = null;
    	}
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
    }

}
