/*
 * Fragment screen for switching the active car's AUX output on or off. A long press on either
 * button sends the command over BLE when HomeFragment reports BLE available, and by SMS otherwise;
 * each send adds a History entry. onCreateView inflates the layout. onActivityCreated then finds
 * the views, shows the active car's name, duration and icon, and wires the buttons and swipe
 * handling. It also starts a one-second Timer whose task redraws the clock, the date and the BLE
 * indicators until onDestroyView cancels it. Most state is read from statics on MainActivity,
 * BleController and Navigator.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.tytangps.za.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class AuxFragment extends Fragment implements View.OnTouchListener {
	ImageView btIcon;
	TextView jokerText;
	Button onButton,offButton;
	TextView displayText1,displayText2;
	TextView carNameText;
	TextView activeCarText;
	ImageView iconPreview;
	ImageView connectionTypeIcon;
	RelativeLayout displayLayout;
	OnSwipeListener swipeListener;
	Timer refreshTimer;
	
	/**
	 * Passed as the second argument to refreshActiveScreen on every swipe.
	 */
	public static boolean forceFlag = false;
	
	public AuxFragment() {	}
	/**
	 * Maps indexes 1 to 8 onto aux_icon_2 through aux_icon_9. Any other value, including 0 and
	 * negatives, falls to aux_icon_1.
	 */
	public static int getAuxIconRes(int iconIndex) {
		int res=0;
		switch(iconIndex) {
		case 1:
			res = R.drawable.aux_icon_2;
			break;
		case 2:
			res = R.drawable.aux_icon_3;
			break;
		case 3:
			res = R.drawable.aux_icon_4;
			break;
		case 4:
			res = R.drawable.aux_icon_5;
			break;
		case 5:
			res = R.drawable.aux_icon_6;
			break;
		case 6:
			res = R.drawable.aux_icon_7;
			break;
		case 7:
			res = R.drawable.aux_icon_8;
			break;
		case 8:
			res = R.drawable.aux_icon_9;
			break;
		default:
			res = R.drawable.aux_icon_1;
			break;
		}
		return res;
	}
	/**
	 * Splits a second count into hours, minutes and seconds and wraps the result in parentheses.
	 * 3725 gives 1h, which leaves 125, which gives 2min and 5s, so the result is "(1h 2min 5s)".
	 * Zero parts are dropped, so 3600 gives "(1h )".
	 */
	static String formatDuration(int totalSeconds) {
		String text="";
		int hours=0;
		int minutes=0;
		int seconds=0;
		// 0xffff returns an empty string, with no parentheses.
		if (totalSeconds==0xffff) return "";
		if (totalSeconds<59)
			text=totalSeconds+"s";
		else
		if (totalSeconds<0xffff) {
			hours=totalSeconds/3600;
			totalSeconds-=hours*3600;
			minutes=totalSeconds/60;
			totalSeconds-=minutes*60;
			seconds=totalSeconds;
			if (hours>0) text+=hours+"h ";
			if (minutes>0) text+=minutes+"min ";
			if (seconds>0) text+=seconds+"s";
		}
		return "("+text+")";
	}
	/**
	 * Static SMS path. It repeats the active-car check because it can be called without going
	 * through onClickAuxOff.
	 */
	public static void sendAuxOff() {
		Log.i(MainActivity.logTag,"AuxFragment doCommand_AuxOff()");
		if (!MainActivity.instance.hasActiveCar()) {
			Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
			return;
		}
		// 12: history entry id for AUX off by SMS
		History.instance.addEntry(MainActivity.instance, 12, -1, MainActivity.getActiveCarPhone());
		SMS.AuxOff();
	}

	public static void sendAuxOn() {
		Log.i(MainActivity.logTag,"AuxFragment doCommand_AuxOn()");
		if (!MainActivity.instance.hasActiveCar()) {
			Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
			return;
		}
		// 11: history entry id for AUX on by SMS
		History.instance.addEntry(MainActivity.instance, 11, -1, MainActivity.getActiveCarPhone());
		SMS.AuxOn();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Long-press handler. It stops the siren and resets the back-press count before checking for
	 * an active car. If BLE is available but the device is not connected, the BLE method returns
	 * quietly and no SMS is sent.
	 */
	public void onClickAuxOff() {
		Log.i(MainActivity.logTag,"AuxFragment onClick_AuxOff()");
		Common.stopSirenSound();
		Navigator.backPressCount=0;
		if (!MainActivity.instance.hasActiveCar()) {
			Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
			return;
		}
		if (HomeFragment.isBleAvailable(MainActivity.instance))
			doCommandBleAuxOff(MainActivity.instance);
		else
			sendAuxOff();
	}

	public void onClickAuxOn() {
		Log.i(MainActivity.logTag,"AuxFragment onClick_AuxOn()");
		Common.stopSirenSound();
		Navigator.backPressCount=0;
		if (!MainActivity.instance.hasActiveCar()) {
			Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
			return;
		}
		if (HomeFragment.isBleAvailable(MainActivity.instance))
			doCommandBleAuxOn(MainActivity.instance);
		else
			sendAuxOn();
	}
	/**
	 * Runs on the Timer's background thread, so it posts the view updates to the UI thread. It
	 * skips the update when MainActivity.instance is null.
	 */
	class AuxRefreshTask extends TimerTask {
		public void run() {
			if (MainActivity.instance!=null)
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						refreshDisplayText();
						refreshBleIcon();
						refreshBleText();
					}
				});
		}
	}
	/**
	 * The icon is shown only when the active vehicle is listed and uses BLE. The tx variant is
	 * used while a command is in progress, unless a joker is executing. A connected device gets
	 * the full icon at full opacity; otherwise the light icon is shown at half opacity.
	 */
	void refreshBleIcon() {
		try {
			boolean showIconBle=BleController.isActiveVehicleInList() && BleController.isActiveVehicleBleUse();
			btIcon.setVisibility(showIconBle?View.VISIBLE:View.INVISIBLE);
			if (showIconBle) {
				boolean txFlag=BleController.commandStarted && ! BleController.jokerExecuting;
				if (BleController.isVehicleDeviceConnected(MainActivity.getActiveCarId())) {
					btIcon.setImageResource(txFlag?R.drawable.icon_bt_tx:R.drawable.icon_bt);
					btIcon.setAlpha(1.0f);
				} else {
					btIcon.setImageResource(txFlag?R.drawable.icon_bt_tx_light:R.drawable.icon_bt_light);
					btIcon.setAlpha(0.5f);
				}
			}
		} catch(Exception e) { 
			e.printStackTrace();
			Log.i(MainActivity.logTag,"AuxFragment refreshIcon_BLE() Exception: "+e);
		}		
	}

	/**
	 * Shows the joker label for a listed vehicle with joker enabled. The text is opaque black when
	 * the device is connected and translucent grey otherwise.
	 */
	void refreshBleText() {
		try {
			boolean showIconBleText=BleController.isActiveVehicleInList() && BleController.isActiveVehicleBleJoker();
			jokerText.setVisibility((showIconBleText && BleController.isActiveVehicleBleJoker())?View.VISIBLE:View.INVISIBLE);
			if (showIconBleText) {
				if (BleController.isVehicleDeviceConnected(MainActivity.getActiveCarId()))
					jokerText.setTextColor(0xff000000);
				else
					jokerText.setTextColor(0x79797979);
			}
		} catch(Exception e) { 
			e.printStackTrace();
			Log.i(MainActivity.logTag,"AuxFragment refreshIcon_BLE() Exception: "+e);
		}		
	}
	void refreshDisplayText() {
		// The views are null until onActivityCreated has looked them up.
		if ((displayText1==null)||(displayText2==null)) return;
		displayText1.setText(Common.getCurrentTime());
		displayText2.setText(Common.getCurrentDate());
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// The views are found through the activity rather than the fragment's own view. This only
		// works once the fragment's layout is attached, which is why it happens here and not in
		// onCreateView.
		ScrollView scrollViewAux=(ScrollView)getActivity().findViewById(R.id.scrollView_aux_buttons);
		
		RelativeLayout buttonsLayot=(RelativeLayout)getActivity().findViewById(R.id.relativeLayout_aux);
		onButton=(Button)getActivity().findViewById(R.id.button_aux_on);
		offButton=(Button)getActivity().findViewById(R.id.button_aux_off);
		carNameText=(TextView)getActivity().findViewById(R.id.textView_aux_name);
		iconPreview=(ImageView)getActivity().findViewById(R.id.imageView_aux_icon_preview);
		connectionTypeIcon=(ImageView)getActivity().findViewById(R.id.imageView_aux_connection_type);
		displayText1=(TextView)getActivity().findViewById(R.id.textView_aux_display_text_1);
		displayText2=(TextView)getActivity().findViewById(R.id.textView_aux_display_text_2);
		activeCarText=(TextView)getActivity().findViewById(R.id.textView_aux_active_car);
		displayLayout=(RelativeLayout)getActivity().findViewById(R.id.relativeLayout_aux_display);
		btIcon=(ImageView)getActivity().findViewById(R.id.imageView_aux_display_icon_bt);
		jokerText=(TextView)getActivity().findViewById(R.id.textView_aux_display_joker);
		
		try {
			if (MainActivity.instance!=null) {
				connectionTypeIcon.setImageResource(MainActivity.instance.getCarStatusIcon());
				activeCarText.setText(MainActivity.getActiveCarPhone());
			}
				
			onButton.setOnLongClickListener( 
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						onClickAuxOn();
						return true;
					}
				}
			);
		
			offButton.setOnLongClickListener( 
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						onClickAuxOff();
						return true;
					}
				}
			);
			// The three nested checks keep the cars.get call inside the list's bounds. If the
			// index is out of range, the name and icon keep their layout defaults.
			if (MainActivity.activeCarIndex>=0)
				if (MainActivity.cars.size()>0)
					if (MainActivity.activeCarIndex<MainActivity.cars.size()) {
						Car car=MainActivity.cars.get(MainActivity.activeCarIndex);
						carNameText.setText(car.displayName+" "+formatDuration(car.durationSeconds));
						try {iconPreview.setImageResource(getAuxIconRes(car.iconIndex));} catch (Exception e) {	e.printStackTrace(); }
					}
			// Swiping left refreshes the active screen with false and swiping right with true; the
			// meaning of the flag is decided by MainActivity.
			swipeListener = new OnSwipeListener(getActivity()) {
				@Override
				public void onSwipeLeft() {
					MainActivity.instance.refreshActiveScreen(false,forceFlag);
				}
				@Override
				public void onSwipeRight() {
					MainActivity.instance.refreshActiveScreen(true,forceFlag);
				}
			};
			displayLayout.setOnTouchListener(this);
			refreshBleIcon();
			refreshBleText();
		} catch (Exception e) {	e.printStackTrace(); }
		// Runs outside the try block, so the clock and date are still shown if the setup above
		// throws. The timer's first tick comes one second later.
		refreshDisplayText();
		refreshTimer=new Timer();
		refreshTimer.schedule(new AuxRefreshTask(), 1000, 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The locale is applied before inflating so that the layout's strings resolve in the app's
		// chosen language.
		if (MainActivity.instance!=null)
			Common.setLocale(MainActivity.instance, Common.appLocale);
		View v=null;
	        try {
		        // If inflation throws, null is returned and the fragment has no view.
		        v=inflater.inflate(R.layout.fragment_aux, container, false);
		} catch (Exception e) {	e.printStackTrace(); }
		return v;
	}
	@Override
	public void onDestroyView() {
		// Cancelling the timer here stops AuxRefreshTask from touching views that have been
		// destroyed. The field is nulled so that a second call does nothing.
		if (refreshTimer!=null) {
			refreshTimer.cancel();
			refreshTimer=null;
		}
		super.onDestroyView();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so that the event is not consumed; the swipe listener only observes the
		// touch.
		swipeListener.onTouch(v, event);
		return false;
	}

	/**
	 * BLE path for AUX off. It returns quietly if range is disabled or the device is not
	 * connected. The History entry and the displayMode change run on a separate thread, and the
	 * BLE send only runs on API 21 and later. The toast and the vibration, which is skipped when
	 * SMS siren is set, follow on every path that gets past the connection check.
	 */
	public void doCommandBleAuxOff(Context context) {
		Log.i(MainActivity.logTag,"AuxFragment doCommandBLE_AuxOff()");
		if (!BleController.rangeEnabled) return;
		try {
			Navigator.backPressCount=0;
			if (!BleController.isVehicleDeviceConnected(MainActivity.getActiveCarId())) return;
			Common.stopSirenSound();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 21: history entry id for AUX off by BLE
					History.instance.addEntry(context,21,-1, MainActivity.getActiveCarPhone());
					if (MainActivity.instance!=null) {
						HomeFragment.displayMode=2;
						MainActivity.instance.runOnUiThread(new Runnable () {
							public void run() {
							}
						});
					}
				}
			}).start();
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
				BleController.sendBleAuxOff(MainActivity.instance,MainActivity.getActiveCarId());
			}
			Toast.makeText(context, context.getResources().getString(R.string.STR_SENDED_BY_BLE)+" "+context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_AUX_OFF), Toast.LENGTH_SHORT).show();
			if (!Common.isSmsSirene(MainActivity.instance)) MainActivity.vibrateShort();
		}
		catch(Exception e) { 
			e.printStackTrace();
			Log.i(MainActivity.logTag,"AuxFragment doCommandBLE_AuxOff() Exception:"+e.toString());
		}		
	}

	/**
	 * Same flow as doCommandBleAuxOff, but it records History id 20 and calls sendBleAuxOn.
	 */
	public void doCommandBleAuxOn(Context context) {
		Log.i(MainActivity.logTag,"AuxFragment doCommandBLE_AuxOn()");
		if (!BleController.rangeEnabled) return;
		try {
			Navigator.backPressCount=0;
			if (!BleController.isVehicleDeviceConnected(MainActivity.getActiveCarId())) return;
			Common.stopSirenSound();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 20: history entry id for AUX on by BLE
					History.instance.addEntry(context, 20,-1,MainActivity.getActiveCarPhone());
					if (MainActivity.instance!=null) {
						HomeFragment.displayMode=2;
						MainActivity.instance.runOnUiThread(new Runnable () {
							public void run() {
							}
						});
					}
				}
			}).start();
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
				BleController.sendBleAuxOn(MainActivity.instance,MainActivity.getActiveCarId());
			}
			Toast.makeText(context, context.getResources().getString(R.string.STR_SENDED_BY_BLE)+" "+context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_AUX_ON), Toast.LENGTH_SHORT).show();
			if (!Common.isSmsSirene(MainActivity.instance)) MainActivity.vibrateShort();
		}
		catch(Exception e) { 
			e.printStackTrace();
			Log.i(MainActivity.logTag,"AuxFragment doCommandBLE_AuxOn() Exception:"+e.toString());
		}
	}
}
