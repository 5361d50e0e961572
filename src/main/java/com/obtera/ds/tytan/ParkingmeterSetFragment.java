/*
 * Lets the user pick a parking duration on a 24-hour TimePicker. It then records the start moment
 * and the duration in shared preferences under the public keys that ParkingmeterFragment reads
 * back, schedules the reminder alarm and shows the parking meter screen.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import com.obtera.ds.tytangps.za.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ParkingmeterSetFragment extends Fragment {

	/**
	 * The start time is stored as separate second, minute, hour and day-of-year values, and
	 * timerKey holds the duration in seconds.
	 */
	public static String startSecondKey = "key_parkmeter_starttime_sec";
	public static String startMinuteKey = "key_parkmeter_starttime_min";
	public static String startHourKey = "key_parkmeter_starttime_hour";
	public static String startDayKey = "key_parkmeter_starttime_day";
	public static String startedKey = "key_parkmeter_is_started";
	public static String reminderKey = "key_parkmeter_show_reminder";
	public static String timerKey = "key_parkmeter_timer";

	TimePicker timePicker;
	Button startButton;
	
	public ParkingmeterSetFragment() {
		new ArrayList<>();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startButton = (Button) getActivity().findViewById(R.id.button_park_start);
		timePicker = (TimePicker) getActivity().findViewById(R.id.timePicker_park_set);
		try {
			startButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startParking();
				}
			});
			
			// The picker is read as a duration in hours and minutes, starting at 15 minutes.
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(0);
			timePicker.setCurrentMinute(15);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_parkingmeter_set, container, false);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return view;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	try {
        	timePicker = null;
        	System.gc();
        } catch (Exception e) {}
    }
    
    /**
     * A duration under 3 minutes is raised to 3 on the picker without starting, so the user must
     * press start again. Otherwise, 0:15 gives 900 s and the alarm fires 780 s from now, two
     * minutes before the end. The 3-minute minimum keeps that delay at 60 s or more.
     */
    public void startParking() {
    	if ((timePicker.getCurrentHour() == 0) && (timePicker.getCurrentMinute() < 3)) { // not smaller then 3 minutes
    		timePicker.setCurrentMinute(3);
    	} else {
	    	saveStartTime();
	    	int timerSeconds = timePicker.getCurrentMinute()*60 + timePicker.getCurrentHour()*3600;
	    	ParkingmeterFragment.scheduleParkingAlarm(getActivity(), timerSeconds - 120); // warn user 2 minutes before end
	    	Navigator.showParkingmeter(MainActivity.instance, false);
    	}
    }
    
    @Override
    public void onPause() {
		super.onPause();
    }
    
	/**
	 * Each value is written with its own synchronous commit, so all are stored before startParking
	 * schedules the alarm and navigates. The day of year matches the second counting in
	 * ParkingmeterFragment. If a step throws, the keys written before it stay.
	 */
	void saveStartTime() { 
		try {
			SharedPreferences prefs = MainActivity.instance.getSharedPreferences(Config.parkPrefsName, Context.MODE_PRIVATE);
			Date currentDate = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currentDate);

			int seconds = calendar.get(Calendar.SECOND);
			int minutes = calendar.get(Calendar.MINUTE);
			int hours = calendar.get(Calendar.HOUR_OF_DAY);
			int days = calendar.get(Calendar.DAY_OF_YEAR);
			prefs.edit().putInt(startSecondKey, seconds).commit();
			prefs.edit().putInt(startMinuteKey, minutes).commit();
			prefs.edit().putInt(startHourKey, hours).commit();
			prefs.edit().putInt(startDayKey, days).commit();
			prefs.edit().putBoolean(startedKey, true).commit();
			prefs.edit().putBoolean(reminderKey, true).commit();

			int timerSeconds = timePicker.getCurrentMinute()*60 + timePicker.getCurrentHour()*3600;
			prefs.edit().putInt(timerKey, timerSeconds).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
