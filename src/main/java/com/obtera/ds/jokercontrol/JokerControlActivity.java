/*
 * Drives a Bluetooth LE control screen for the devices the code calls jokers. It binds to
 * BluetoothLeService, sends fixed ten-byte commands through it, and turns incoming broadcast data
 * into a list of visible devices, popups and a debug console. One activity switches between two
 * layouts, tracked by the static currentLayout (1 main, 2 debug); each switch re-inflates the
 * views and rewires their listeners. A receiver registered between onResume and onPause passes
 * GATT broadcasts to onGattBroadcast. A Timer started in onResume posts a task to the UI thread
 * every 200 ms that hides expired indicators, refreshes the buttons and prunes the visible list.
 */
package com.obtera.ds.jokercontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.qr.BarcodeCaptureActivity;
import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.Log;
import com.obtera.ds.tytan.MainActivity;
import com.obtera.ds.tytangps.za.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import com.google.android.gms.common.api.CommonStatusCodes;

public class JokerControlActivity extends Activity {

	/**
	 * Static command frames, passed unchanged to bleService.sendCommandToJoker. They are shared by
	 * every instance of the activity.
	 */
	final static byte[] statusCommand = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x09 };
	final static byte[] reservedCommand10 = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A };
	final static byte[] vibrateDebugCommand = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x00 };
	final static byte[] reservedCommand01 = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x01 };
	
	/**
	 * Static so it survives activity recreation. While true, onBackPressed stops the vibration
	 * instead of leaving the layout; stopVibration clears it.
	 */
	static boolean vibrationActive = false;

	/**
	 * Set in onCreate before showMainLayout runs, because showAppTitle reads the package manager
	 * and resources through this reference. Cleared in onDestroy.
	 */
	static JokerControlActivity instance = null;

	/**
	 * 1 means the main layout (joker_control) and 2 the debug layout (joker_control_debug). Log
	 * output, broadcast handling and the back button all branch on it.
	 */
	static int currentLayout = 1;

	public static String logTag = "TytanGPS-JC";

	/**
	 * Paired with lastDebugData: a debug frame equal to the last one is ignored until 15000 ms
	 * have passed since the last one that was logged.
	 */
	static long lastDebugDataTime = 0;

	static byte[] lastDebugData = null;

	static Vibrator vibrator = null;

	Button disconnectButton;
	Button pairButton;
	Button jokerOffButton;
	Button dfuButton;
	Button bleStatusButton;
	Button vibrateDebugButton;
	Button clearAllCountersButton;
	Button clearBondSuccessButton;
	Button clearAccelSequenceButton;
	CheckBox debugDfuCheckBox;
	CheckBox filteringCheckBox;
	TextView visibleJokersText;
	TextView visibleJokersTitle;
	TextView connectedJokerInfo;
	TextView vibrocommandInfoText;
	RelativeLayout connectedInfoLayout;
	FrameLayout notchFixLayout;
	ImageView connectedInfoIcon;

	TextView consoleText;
	ScrollView consoleScroll;
	TextView titleText;
	TextView logsPathText;

	LinearLayout disconnectLayout;
	LinearLayout bleButtonsLayout;
	
	FrameLayout pleaseWaitLayout;

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected or onDestroy. Most
	 * click handlers call it without a null check.
	 */
	private BluetoothLeService bleService;

	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Last name passed to updateConnectionInfo, so a layout switch can redraw the connection
	 * label; null means disconnected.
	 */
	String connectedJokerName;

	/**
	 * Filled by a 0x55/0x00 status frame in parseJokerE8BLEStatusData and shown later by the
	 * 0x55/0xFF frame.
	 */
	String firmwareVersion;
	String deviceIdStatus;
	String batteryVoltage;
	String batteryLevel;

	/**
	 * Per-instance command frames. Each is sent only while bleService reports a connection.
	 */
	final byte[] jokerOffCommand = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x01 };
	final byte[] bondCommand = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x02 };
	final byte[] dfuCommand = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x03 };
	final byte[] disconnectCommand = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x08 };
	final byte[] clearAllCountersCommand = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x02 };
	final byte[] clearBondSuccessCommand = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x03 };
	final byte[] clearAccelSequenceCommand = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x04 };

	/**
	 * Guards showPopupJokerBond; UiRefreshTask resets it to false when the please-wait overlay
	 * times out.
	 */
	boolean bondPopupShown = false;
	boolean debugFlag = false;
	/**
	 * Toggled from the debug layout's checkbox. When it is off, the main layout hides the DFU
	 * button and the filtering checkbox, and the device filter is cleared.
	 */
	boolean debugDfuEnabled = false;

	/**
	 * Device ID text from the QR scan. The filter code reads characters 8 to 15 of it, so anything
	 * shorter than 16 characters never matches.
	 */
	String filteringDeviceId = null;
	boolean filteringEnabled = false;

	/**
	 * Devices seen recently, updated by updateVisibleJokersList and pruned by
	 * updateVisibleJokersUI. Both methods rebuild the vector in place rather than replacing it.
	 */
	Vector<VisibleJoker> visibleJokers = new Vector<VisibleJoker>();

	// debug - console text buffor
	String consoleBuffer = "";

	private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	/**
	 * Only one timer should run at a time; startRefreshTimer cancels any previous one, and onPause
	 * cancels and nulls it.
	 */
	Timer refreshTimer = null;

	int backPressCount = 0;

	long lastUiUpdate = 0;
	long lastTitleClickTime = 0;
	/**
	 * Counts title taps that come less than 800 ms apart; onTitleLongClick reads it.
	 */
	int titleClickCounter = 0;

	/**
	 * Rate-limited: a second call within 5000 ms of the previous one returns at once. Only
	 * confirmID 3 builds a message. Other IDs still reset the 5 s window but show nothing.
	 */
	void showJokerOffPopup(String strJokerDSSerialization4Bytes, int confirmID) {
		// show popup info
		try {
			long currentTime = System.currentTimeMillis();

			// Example: calls at t=0 ms and t=3000 ms give a difference of 3000, which is below
			// 5000, so the second call returns before any dialog is built.
			if (currentTime - lastPopupTime < 5000) {
				return;
			}
			lastPopupTime = currentTime;

			AlertDialog.Builder alertDialog;
			alertDialog = new AlertDialog.Builder(JokerControlActivity.this);
				
			String strMsgTxt = null;

			if (confirmID == 3) {
				// The resource text carries a #jokerName# placeholder. It is replaced by a line
				// break plus the masked ID, whose first four bytes print as XX.
				strMsgTxt = getResources().getString(R.string.STR_JOKER_COMMAND_CONFIRM_JOKER_OFF).replace("#jokerName#", "\n" + "XX XX XX XX " + strJokerDSSerialization4Bytes);
			}
			
			if (strMsgTxt != null) {
				alertDialog.setTitle("");
				alertDialog.setMessage(strMsgTxt);
				alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				AlertDialog alert = alertDialog.show();
				alert.setCanceledOnTouchOutside(false);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "JokerControlActivity showPopupJokerBond() Exception: " + e);
		}
	}

	/**
	 * Shows the bond notice with the last four ID bytes. updateVisibleJokersList calls it when a
	 * device first appears in state 6 or changes to state 6.
	 */
	void showPopupJokerBond(String strJokerDSSerialization4Bytes) {
		// show popup info
		Log.i(logTag, "JokerControlActivity showPopupJokerBond() strJOkerDSSerialization4Bytes: " + strJokerDSSerialization4Bytes);
		
		try {
			if (bondPopupShown == false) {
				AlertDialog.Builder alertDialog;
				alertDialog = new AlertDialog.Builder(JokerControlActivity.this);

				// Unlike the joker-off message, this one appends the masked ID after a line break
				// instead of filling a placeholder.
				String strMsgTxt = getResources().getString(R.string.STR_JOKER_ADVERTISING_BOND_APPEAR) + "\n" + "XX XX XX XX " + strJokerDSSerialization4Bytes;

				alertDialog.setTitle("");
				alertDialog.setMessage(strMsgTxt);
				alertDialog.setIcon(android.R.drawable.ic_dialog_info);
				alertDialog.setPositiveButton(android.R.string.ok, null);
				AlertDialog alert = alertDialog.show();
				alert.setCanceledOnTouchOutside(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "JokerControlActivity showPopupJokerBond() Exception: " + e);
		}
	}

	/**
	 * Called once from checkLocalisationEnabled when GPS is on, and again whenever the info icon
	 * on the main layout is tapped.
	 */
	void showConnectToJokerInfo() {
		// show popup info
		try {
			Log.i(logTag, "JokerControlActivity showConnectToJokerInfo()");

			AlertDialog.Builder alertDialog;
			alertDialog = new AlertDialog.Builder(JokerControlActivity.this);

			String strMsgTxt = getResources().getString(R.string.STR_JOKER_CONNECTED_INFO);

			alertDialog.setTitle("");
			alertDialog.setMessage(strMsgTxt);
			alertDialog.setIcon(android.R.drawable.ic_dialog_info);
			alertDialog.setPositiveButton(android.R.string.ok, null);
			AlertDialog alert = alertDialog.show();
			alert.setCanceledOnTouchOutside(false);

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "JokerControlActivity showConnectToJokerInfo() Exception: " + e);
		}
	}

	void onConnectedInfoClick() {
		showConnectToJokerInfo();
	}

	/**
	 * Example: taps at t=0 and t=500 ms give a counter of 2. A tap at t=1500 ms would reset it to
	 * 1, because 1000 ms is not below 800.
	 */
	void onTitleClick() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastTitleClickTime < 800) {
			titleClickCounter++;
		} else {
			titleClickCounter = 1;
		}
		lastTitleClickTime = currentTime;

		Log.i(logTag, "JokerControlActivity onTitleClick() titleClickCounter: " + titleClickCounter);
	}

	long lastPopupTime = 0;
	long rssiShownTime = 0;
	long pleaseWaitStartTime = 0;

	void onTitleLongClick() {

		Log.i(logTag, "JokerControlActivity onTitleLongClick() titleClickCounter: " + titleClickCounter);

		// double click followed by a long click opens the debug menu
		if (titleClickCounter == 2) {
			// Only exactly two quick taps followed by a long press open the debug layout. Any long
			// press resets the counter, so the sequence must start over.
			showMenuDebugLayout();
		}

		titleClickCounter = 0;
	}

	/**
	 * Rebuilds the main layout from scratch. Every view field of that layout is reassigned and its
	 * listener reattached, and the debug layout's widgets are no longer on screen.
	 */
	void showMainLayout() {

		Log.d2(logTag, "JokerControlActivity showLayout_Main()");

		try {
			if (consoleText != null) {
				// Copies the debug console's current text into consoleBuffer before setContentView
				// drops it. The next showMenuDebugLayout restores it from there.
				consoleBuffer = consoleText.getText().toString();
			}

			currentLayout = 1;

			setContentView(R.layout.joker_control);

			disconnectLayout = findViewById(R.id.linearLayout_disconnect);
			disconnectLayout.setVisibility(View.VISIBLE);

			notchFixLayout = findViewById(R.id.frameLayout_top_notch_fix);
			// Common.notchFix decides whether a spacer is shown at the top of the screen.
			notchFixLayout.setVisibility(Common.notchFix ? View.VISIBLE : View.GONE);

			connectedJokerInfo = findViewById(R.id.textView_connected_joker_info);
			connectedInfoLayout = findViewById(R.id.relativeLayout_connected_info);

			connectedInfoIcon = findViewById(R.id.imageView_connected_info);
			connectedInfoIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onConnectedInfoClick();
				}
			});

			vibrocommandInfoText = findViewById(R.id.textView_vibrocommand_info);

			titleText = findViewById(R.id.textView_title);
			titleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onTitleClick();
				}
			});
			titleText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					onTitleLongClick();
					// Returning false leaves the long press unconsumed, so other handlers may
					// still see it.
					return false;
				}
			});

			bleButtonsLayout = findViewById(R.id.linearLayout_buttons_ble_commands);
			bleButtonsLayout.setVisibility(View.VISIBLE);

			disconnectButton = findViewById(R.id.button_disconnect);
			disconnectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onDisconnectClick();
				}
			});

			pairButton = findViewById(R.id.button_ble_pair);
			pairButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBondClick();
				}
			});

			jokerOffButton = findViewById(R.id.button_ble_joker_off);
			jokerOffButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onJokerOffClick();
				}
			});

			bleStatusButton = findViewById(R.id.button_ble_status);
			bleStatusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onStatusClick();
				}
			});

			dfuButton = findViewById(R.id.button_ble_dfu);
			dfuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onDfuClick();
				}
			});
			// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
			// when debug DFU mode changes.
			dfuButton.setVisibility(debugDfuEnabled ? View.VISIBLE : View.INVISIBLE);

			visibleJokersText = findViewById(R.id.textView_visible_jokers);
			visibleJokersTitle = findViewById(R.id.textView_visible_jokers_title);

			filteringCheckBox = findViewById(R.id.checkBox_filtering);

			if (!debugDfuEnabled) {
				filteringCheckBox.setVisibility(View.INVISIBLE);
			} else {
				// The checkbox is reset from the filteringEnabled field on each rebuild, since the
				// new view starts unchecked.
				filteringCheckBox.setChecked(filteringEnabled);
				filteringCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						filteringEnabled = filteringCheckBox.isChecked();
						onFilteringToggle();
					}
				});
				refreshFilteringInfo();
			}

			pleaseWaitLayout = findViewById(R.id.framelayout_please_wait);
			// Any please-wait overlay shown before the rebuild is lost; the new one starts hidden.
			pleaseWaitLayout.setVisibility(View.INVISIBLE);

			// Redraws the stored connection name, because the rebuilt TextView starts with its
			// layout default.
			updateConnectionInfo(connectedJokerName);

			hideRSSIIndicator();

			showAppTitle();

		} catch (Exception e) {
			e.printStackTrace();
			Log.d2(logTag, "JokerControlActivity showMainLayout() Exception:" + e.toString());
		}
	}

	/**
	 * Reached by a double tap plus long press on the title, or by a "menu_2" line in layout 2. It
	 * sets currentLayout to 2 first, so logToConsole writes straight to the new console.
	 */
	void showMenuDebugLayout() {

		Log.d2(logTag, "JokerControlActivity showLayout_MenuDebug()");

		try {
			currentLayout = 2;

			setContentView(R.layout.joker_control_debug);

			connectedJokerInfo = findViewById(R.id.textView_debug_connected_joker_info);

			notchFixLayout = findViewById(R.id.frameLayout_top_notch_fix);
			notchFixLayout.setVisibility(Common.notchFix ? View.VISIBLE : View.GONE);

			consoleText = findViewById(R.id.textView_console);
			// Restores the text that logToConsole buffered while the main layout was shown, along
			// with any console text saved by showMainLayout.
			consoleText.setText(consoleBuffer);

			consoleScroll = findViewById(R.id.scrollView_console);

			vibrateDebugButton = findViewById(R.id.button_vibrate_debug);
			vibrateDebugButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onVibrateDebugClick();
				}
			});

			clearAllCountersButton = findViewById(R.id.button_vibrate_debug_clear_all_counters);
			clearAllCountersButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClearAllCountersClick();
				}
			});

			clearBondSuccessButton = findViewById(R.id.button_vibrate_clear_bond_success_counter);
			clearBondSuccessButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClearBondSuccessClick();
				}
			});

			clearAccelSequenceButton = findViewById(R.id.button_vibrate_clear_accelerometer_sequence);
			clearAccelSequenceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClearAccelClick();
				}
			});

			logsPathText = findViewById(R.id.textView_logs_path);
			logsPathText.setText("plik logów z konsoli: " + DebugLog.getLogFilePath());

			debugDfuCheckBox = findViewById(R.id.checkBox_debug_switch_dfu);
			// The click listener below only changes the fields. The main layout reads
			// debugDfuEnabled the next time showMainLayout rebuilds it.
			debugDfuCheckBox.setChecked(debugDfuEnabled);
			debugDfuCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d2(logTag, "JokerControl onClick() cbShowDFU.isChecked(): " + debugDfuCheckBox.isChecked());

					debugDfuEnabled = debugDfuCheckBox.isChecked();

					if (!debugDfuEnabled) {
						// Turning DFU debug off also drops any device filter, so the main list
						// shows every device again.
						filteringDeviceId = null;
						filteringEnabled = false;
					}
				}
			});

			pleaseWaitLayout = findViewById(R.id.framelayout_please_wait);
			pleaseWaitLayout.setVisibility(View.INVISIBLE);

			updateConnectionInfo(connectedJokerName);

			updateDebugConsole();

			hideRSSIIndicator();

		} catch (Exception e) {
			e.printStackTrace();
			Log.d2(logTag, "JokerControlActivity showMenuDebugLayout() Exception:" + e.toString());
		}
	}

	/**
	 * Parses binary frames while the main layout is shown. Byte 0 is the type and the rest is
	 * copied into cmdData, one byte shorter. Type 0x02 carries an 8-byte device ID; type 0x01
	 * carries debug records. Index errors on short frames are caught by the outer catch.
	 */
	void parseJokerDebugData(byte[] data) {

		if (data == null) {
			return;
		}

		try {
			if (data.length == 0)
				return;

			byte commandType = data[0];

			byte COMMAND_TYPE_ID = 0x02;
			byte COMMAND_TYPE_DEBUG = 0x01;

			// cmdData[i] equals data[i+1], so every offset used below is counted from the second
			// byte of the frame.
			byte[] cmdData = new byte[data.length - 1];
			for (int i = 0; i < data.length - 1; i++) {
				cmdData[i] = data[i + 1];
			}

			if (commandType == COMMAND_TYPE_ID) {
				String deviceIdText = "";

				// Formats the first eight payload bytes as "%02X " each, which gives a
				// 24-character string ending in a space.
				for (int i = 0; i < 8; i++) {
					deviceIdText += String.format("%02X ", cmdData[i]);
				}

				// Refreshes the visible list on every ID frame, whether or not the frame is logged
				// below.
				updateVisibleJokersList(deviceIdText, COMMAND_TYPE_ID);

				long lastIDTime = System.currentTimeMillis();
				long minTimeDiff = 3000;
				long delay = lastIDTime - lastDfuIdTime;
				
				// Logs the ID when it differs from the last one, or when more than 3000 ms have
				// passed since it was last logged; repeats inside that window stay out of the
				// console.
				if (deviceIdText.equalsIgnoreCase(lastDfuId) == false || delay > minTimeDiff) {
					logToConsole("DFU DEVICEID: " + deviceIdText);
					lastDfuId = deviceIdText;
					lastDfuIdTime = lastIDTime;
				}
			}

			if (commandType != COMMAND_TYPE_DEBUG) {
				return;
			}

			// isDebugDataChanged runs first and stores the new bytes when they differ. An
			// identical frame is dropped unless 15000 ms have passed since the last logged debug
			// frame.
			if (!isDebugDataChanged(cmdData) && System.currentTimeMillis() - lastDebugDataTime < 15000) {
				return;
			}

			lastDebugDataTime = System.currentTimeMillis();

			// cmdData bytes count
			int cmdDataCount = data.length - 1;

			// Needs at least one payload byte. The record type below also needs cmdData[22] and
			// cmdData[23], so payloads shorter than 24 bytes end in the caught index exception.
			if (cmdDataCount <= 0)
				return;

			String strDataDebug = "";

			for (int i = 0; i < cmdDataCount; i++) {
				strDataDebug += String.format("%02X ", cmdData[i]);
			}

			Log.d2(logTag, "data: " + strDataDebug);

			byte DEBUG_MSG_ID_COMMAND_COUNTERS = 0x00; // debug counters
			int DEBUG_MSG_ID_INTERRUPTS_TIME_MEASURES = 0x1000; // debug interrupts
																// time
																// measure

			int debugID = ((cmdData[22] & 0xFF) << 8) + (cmdData[23] & 0xFF);
			// Only the top four bits choose the record type. Example: bytes 0x10, 0x05 give
			// 0x1005, and masking with 0xF000 leaves 0x1000, the interrupt-time record.
			debugID &= 0xF000;

			if (debugID == DEBUG_MSG_ID_COMMAND_COUNTERS) {

				int offsetDataCMC = 0;

				// Only payload bytes 5 to 8 of the central ID are printed; the leading four are
				// masked as xx.
				logToConsole("centralID: " + String.format("xx xx xx xx %02X %02X %02X %02X", cmdData[5 + offsetDataCMC], cmdData[6 + offsetDataCMC], cmdData[7 + offsetDataCMC], cmdData[8 + offsetDataCMC]));

				int offsetPBond = 0;

				logToConsole("isJokerOn(ON-0xA5, OFF-0x5A): " + String.format("%02X", cmdData[10 + offsetPBond]));
				
				logToConsole("counterWrongFlagJokerOn: " + (cmdData[0] & 0xFF));
				logToConsole("counterCommandBond: " + (cmdData[11 + offsetPBond] & 0xFF));

				logToConsole("counterCommandJokerOn: " + (cmdData[0 + 1] & 0xFF));
				logToConsole("counterCommandJokerOff: " + (cmdData[1 + 1] & 0xFF));
				logToConsole("counterCommandDFU: " + (cmdData[2 + 1] & 0xFF));
				logToConsole("counterCommandButton: " + (cmdData[3 + 1] & 0xFF));
				logToConsole("counterBondSuccess: " + String.format("%d ", cmdData[6 + 3] & 0xFF));
				
				// Packed version byte: the high nibble is major and the low nibble minor. Example:
				// 0x12 gives 1.2, and a following byte of 0x07 gives fw 1.2.7.
				int major = (cmdData[12] & 0xFF) >> 4;
				int minor = cmdData[12] & 0x0F;
				int bugfix = cmdData[12 + 1] & 0xFF;
				logToConsole("fw: " + major + "." + minor + "." + bugfix);
				
				int offsetDEVICEID = 0;

				String strDEVICEID = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ", //
						cmdData[14 + offsetDEVICEID], //
						cmdData[14 + offsetDEVICEID + 1], //
						cmdData[14 + offsetDEVICEID + 2], //
						cmdData[14 + offsetDEVICEID + 3], //
						cmdData[14 + offsetDEVICEID + 4], //
						cmdData[14 + offsetDEVICEID + 5], //
						cmdData[14 + offsetDEVICEID + 6], //
						cmdData[14 + offsetDEVICEID + 7] //
				);

				logToConsole("DEVICEID[0][1]: " + strDEVICEID);

				// Vbatt
				int batteryMillivolts = ((cmdData[22] & 0xFF) << 8) + (cmdData[23] & 0xFF);
				// Big-endian: high byte first. Example: 0x0F, 0xA0 gives 4000 mV.
				logToConsole("Vbatt: " + batteryMillivolts + " mV");

			} else if (debugID == DEBUG_MSG_ID_INTERRUPTS_TIME_MEASURES) {

				// cmdData[0] holds the number of samples, and samples follow from cmdData[1]
				// onward, one unsigned byte each.
				int interruptsCounter = cmdData[0] & 0xFF; // counter included

				String strInterruptsTimeWithClkFreq = "";
				String strInterruptsTimeMsec = "";

				for (int i = 0; i < interruptsCounter; i++) {

					int clk16M = cmdData[i + 1] & 0xFF;

					strInterruptsTimeWithClkFreq += clk16M;

					// Each unit is 500000/16384 = 30.517578125 ms. Example: 33 units gives
					// 33*500000/16384.0 = 1007.08, truncated to 1007 ms.
					int interruptsTimeMsecCurrent = (int) (clk16M * (500000) / 16384.0);

					strInterruptsTimeMsec += interruptsTimeMsecCurrent;

					// Separators go between entries only, so the lists have no trailing comma.
					if (i < interruptsCounter - 1) {
						strInterruptsTimeWithClkFreq += ", ";
						strInterruptsTimeMsec += ", ";
					}
				}

				logToConsole("interr. times [30,5ms] after last joker_off:");
				logToConsole(strInterruptsTimeWithClkFreq);

				logToConsole("interr. times [ms] after last joker_off:");
				logToConsole(strInterruptsTimeMsec);

			} else {
				// Any other top nibble is neither logged nor followed by the blank separator line.
				return;
			}

			logToConsole("");

		} catch (Exception e) {
			e.printStackTrace();
			Log.d2(logTag, "JokerControlActivity parseJokerE8DebugData() Exception:" + e);
		}
	}

	/**
	 * One entry in visibleJokers. jokerId holds only the last four ID bytes as text, such as "EE
	 * FF 11 22". state selects the label: 2 DFU, 3 joker, 6 bond; any other value shows no label.
	 */
	class VisibleJoker {
		String lastSeenDate;
		long lastSeenTime;
		String jokerId;
		int state;

		public VisibleJoker(String lastSeenDate, long lastSeenTime, String jokerId, int state) {
			this.lastSeenTime = lastSeenTime;
			this.lastSeenDate = lastSeenDate;
			this.jokerId = jokerId;
			this.state = state;
		}

	}

	/**
	 * Only the main layout has the RSSI text view. The stored time lets UiRefreshTask clear the
	 * text 5000 ms later.
	 */
	void showRssiIndicator(int rssi) {
		try {
			if (currentLayout == 1) {
				vibrocommandInfoText.setText("RSSI: " + rssi);
				vibrocommandInfoText.setVisibility(View.VISIBLE);
				vibrocommandInfoText.setTextColor(Color.YELLOW);
				rssiShownTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "JokerControlActivity showRSSIIndicator() Exception: " + e);
		}
	}

	/**
	 * The view is found only by showMainLayout. Before that, or if it is missing, the exception is
	 * caught and printed.
	 */
	void hideRSSIIndicator() {
		try {
			vibrocommandInfoText.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void showAppTitle() {
		try {
			// Reads through the static instance, which is why onCreate sets instance before the
			// first showMainLayout.
			String version = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
			String appName = instance.getResources().getString(R.string.STR_JOKER_CONTROL_APP_NAME);
			titleText.setText(appName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by gattReceiver on the main thread. Behaviour depends on the layout: in layout 1 only
	 * data-available frames are parsed as binary; in layout 2 they are handled as text and the
	 * console is refreshed after every broadcast.
	 */
	void onGattBroadcast(Context context, Intent intent) {
		String action = intent.getAction();

		if (currentLayout == 1) {
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				parseJokerDebugData(data);
			}
		} else {
			if (currentLayout == 2) {
				if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
					// EXTRA_DATA is the byte array the main layout reads; here it is shown as
					// text. A string starting with "menu_" switches layouts instead of being
					// logged.
					String strData = new String(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA"));
					// Example: "menu_1" makes switchDebugMenu show the main layout instead of
					// logging the line.
					if (strData.startsWith("menu_")) {
						switchDebugMenu(strData);
						
					} else {
						
						handleDebugLine(strData);
						
						logToConsole(strData);
					}
				}
				updateDebugConsole();
			}
		}
	}

	private void handleDebugLine(String str) {
	}

	void clearDebugState() {
	}

	void updateDebugConsole() {
	}

	/**
	 * Cancels the shared static vibrator if one is set, clears vibrationActive and hides the RSSI
	 * text. Each step is inside one try, so a failure skips the steps after it.
	 */
	void stopVibration() {
		try {
			if (vibrator != null) {
				vibrator.cancel();
			}

			vibrationActive = false;

			clearDebugState();

			hideRSSIIndicator();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lines logged while the main layout is shown are only buffered and never written to
	 * DebugLog. They appear when the debug layout loads consoleBuffer.
	 */
	void logToConsole(String str) {
		// In layout 2 each line goes to the TextView with a timestamp and to DebugLog without one.
		// The scroll is posted so it runs after the appended text has been laid out; scrolling at
		// once could stop short of the new last line.
		if (currentLayout == 2) {
			try {
				consoleText.append(DebugLog.getTimestamp() + ": " + str + "\n");

				DebugLog.writeLine(str);

				consoleScroll.post(new Runnable() {
					@Override
					public void run() {
						consoleScroll.fullScroll(View.FOCUS_DOWN);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				Log.d2(logTag, "JokerControlActivity logToConsole() Exception:" + e.toString());
			}
		} else if (consoleBuffer != null) {
			// console is not visible, keep the text for the debug layout
			consoleBuffer = consoleBuffer + DebugLog.getTimestamp() + ": " + str + "\n";
		}
	}

	/**
	 * The four action strings must match those compared in onGattBroadcast; any action left out
	 * here never reaches it.
	 */
	private static IntentFilter createGattIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		
		return intentFilter;
	}

	/**
	 * Compares a payload with the static lastDebugData byte by byte and stores a copy when it
	 * differs; the first call, or a length change, always counts as changed. If an exception is
	 * caught, the method still returns true.
	 */
	boolean isDebugDataChanged(byte[] currentData) {

		try {
			boolean dataChanged = false;

			if (lastDebugData == null || currentData.length != lastDebugData.length) {
				dataChanged = true;
			}

			if (!dataChanged) {
				for (int i = 0; i < currentData.length; i++) {
					if (lastDebugData[i] != currentData[i]) {
						dataChanged = true;
						Log.d2(logTag, "JokerControlActivity isDebugDataChanged() isDataDifferent = " + dataChanged);
						break;
					}
				}
			}

			if (!dataChanged) {
				return false;
			}

			// Stores a copy rather than the reference, so later changes to the caller's array
			// cannot change the stored frame.
			lastDebugData = new byte[currentData.length];

			for (int i = 0; i < currentData.length; i++) {
				lastDebugData[i] = currentData[i];
			}
		} catch (Exception e) {
			Log.d2(logTag, "JokerControlActivity isDebugDataChanged() Exception: " + e);
		}
		Log.d2(logTag, "JokerControlActivity isDebugDataChanged() return true");
		return true;
	}

	/**
	 * Redraws the visible list and then drops entries last seen 8000 ms or more ago. An entry that
	 * has just expired is still printed once in this pass before it is removed.
	 */
	void updateVisibleJokersUI() {
		try {
			String strVisibleJokersTxt = getString(R.string.STR_VISIBLE_JOKERS);
			visibleJokersTitle.setText(DebugLog.getCurrentDate() + "  " + strVisibleJokersTxt);

			visibleJokersText.setText("");

			String strFilteringDevice = "";

			// Builds the filter key from characters 8 to 15 of the scanned ID. Example:
			// "0011223344556677" gives "44 55 66 77", the same form as a stored jokerId.
			if (filteringEnabled && filteringDeviceId != null && filteringDeviceId.length() >= 16) {
				String strFilteringDeviceInfo = "";
				for (int i = 0; i < 4; i++) {
					int charPos = 8 + i * 2;
					strFilteringDeviceInfo += filteringDeviceId.substring(charPos, charPos + 2) + " ";
				}
				strFilteringDeviceInfo = strFilteringDeviceInfo.trim();

				strFilteringDevice = strFilteringDeviceInfo;
			}

			if (visibleJokers.size() > 0) {

				long currentTime = System.currentTimeMillis();

				// jokers not seen for this time are dropped from the list
				long timeLimit = 8000;

				Vector<VisibleJoker> tempVisibleJokers = new Vector<JokerControlActivity.VisibleJoker>();

				for (int i = 0; i < visibleJokers.size(); i++) {

					VisibleJoker visibleJoker = visibleJokers.get(i);

					boolean bListVisibleJoker = false;

					// With filtering on, only an exact case-insensitive match is printed. If the
					// key is empty because the ID is missing or short, nothing is printed. With
					// filtering off every entry is printed.
					if (visibleJoker.jokerId.trim().equalsIgnoreCase(strFilteringDevice) || !filteringEnabled) {

						String strJokerName = "";

						if (visibleJoker.state == 2) {
							strJokerName = getString(R.string.STR_JOKER_NAME_DFU);
						} else if (visibleJoker.state == 3) {
							strJokerName = getString(R.string.STR_JOKER_NAME_JOKER);
						} else if (visibleJoker.state == 6) {
							strJokerName = getString(R.string.STR_JOKER_NAME_BOND);
						}

						// The number is the position in the full list, so filtering can leave gaps
						// such as 2, 5.
						visibleJokersText.append(" " + (i + 1) + ". " + visibleJoker.lastSeenDate + " " + strJokerName + ": " + "XX XX XX XX " + visibleJoker.jokerId + "\n");
					}

					if (currentTime - visibleJoker.lastSeenTime < timeLimit) {
						bListVisibleJoker = true;
					}

					if (bListVisibleJoker) {
						tempVisibleJokers.add(visibleJoker);
					}
				}

				// Clears the vector and refills it from the kept entries, so the field keeps
				// pointing at the same Vector object.
				visibleJokers.clear();

				if (tempVisibleJokers.size() > 0) {
					for (int i = 0; i < tempVisibleJokers.size(); i++) {
						visibleJokers.add(tempVisibleJokers.get(i));
					}
				}
			}
		} catch (Exception e) {
			Log.d2(logTag, "JokerControlActivity updateVisibleJokersUI() Exception: " + e);
		}
	}

	long lastDfuIdTime = 0;
	String lastDfuId = "";
	
	/**
	 * Updates or adds the device for one formatted ID and then redraws the list. A popup appears
	 * when a device newly reaches state 6, whether it is new or changed from another state.
	 */
	void updateVisibleJokersList(String formattedDeviceId, int state) {

		try {
			// For the 24-character input, substring(12) of the trimmed text keeps the last four
			// bytes. Example: "AA BB CC DD EE FF 11 22 " becomes "EE FF 11 22".
			String jokerId = formattedDeviceId.trim().substring(formattedDeviceId.length() - 12).trim();

			if (visibleJokers.size() > 0) {

				// compare selected
				boolean jokerIdSeen = false;
				Vector<VisibleJoker> tempVisibleJokers = new Vector<JokerControlActivity.VisibleJoker>();

				long currentTime = System.currentTimeMillis();

				String strDateTime = DebugLog.getCurrentDate();

				for (int i = 0; i < visibleJokers.size(); i++) {
					VisibleJoker visibleJoker = visibleJokers.get(i);

					if (jokerId.equalsIgnoreCase(visibleJoker.jokerId)) {
						jokerIdSeen = true;

						visibleJoker.lastSeenTime = currentTime;
						visibleJoker.lastSeenDate = strDateTime;

						// Shows the popup only when the state changes to 6, so repeated bond
						// frames from the same device do not open it again.
						if (visibleJoker.state != 6 && state == 6) {
							showPopupJokerBond(visibleJoker.jokerId);
						}
						visibleJoker.state = state;
					}

					tempVisibleJokers.add(visibleJoker);
				}

				if (!jokerIdSeen) {
					VisibleJoker visibleJoker = new VisibleJoker(strDateTime, currentTime, jokerId, state);

					tempVisibleJokers.add(visibleJoker);

					if (visibleJoker.state == 6) {
						showPopupJokerBond(visibleJoker.jokerId);
					}
				}

				visibleJokers.clear();

				for (int i = 0; i < tempVisibleJokers.size(); i++) {
					visibleJokers.add(tempVisibleJokers.get(i));
				}
			} else {
				// The empty-list branch skips an empty ID. The non-empty branch above has no such
				// check.
				if (jokerId != null && jokerId.length() > 0) {
					long currentTime = System.currentTimeMillis();
					String strDateTime = DebugLog.getCurrentDate();

					VisibleJoker visibleJoker = new VisibleJoker(strDateTime, currentTime, jokerId, state);

					visibleJokers.add(visibleJoker);

					if (visibleJoker.state == 6) {
						showPopupJokerBond(visibleJoker.jokerId);
					}
				}
			}

		} catch (Exception e) {
			Log.d2(logTag, "JokerControlActivity updateVisibleJokersList() Exception: " + e);
		}

		// Runs even when the update above threw, so the display is refreshed in both cases.
		updateVisibleJokersUI();
	}

	/**
	 * Enables the five command buttons and sets their text colour from one isConnected result:
	 * white when connected, opaque grey 0xFF808080 when not. A null bleService ends in the caught
	 * exception.
	 */
	void refreshButtonStates() {
		try {
			int colorNormal = Color.WHITE;
			int colorDisabled = 0xFF808080;

			int colorText = colorNormal;

			if (bleService.isConnected()) {
				colorText = colorNormal;
			} else {
				colorText = colorDisabled;
			}

			if (disconnectButton != null) {
				disconnectButton.setEnabled(bleService.isConnected());
				disconnectButton.setTextColor(colorText);
			}

			if (pairButton != null) {
				pairButton.setEnabled(bleService.isConnected());
				pairButton.setTextColor(colorText);
			}

			if (jokerOffButton != null) {
				jokerOffButton.setEnabled(bleService.isConnected());
				jokerOffButton.setTextColor(colorText);
			}

			if (bleStatusButton != null) {
				bleStatusButton.setEnabled(bleService.isConnected());
				bleStatusButton.setTextColor(colorText);
			}

			if (dfuButton != null) {
				dfuButton.setEnabled(bleService.isConnected());
				dfuButton.setTextColor(colorText);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the filtering checkbox label, appending the same four-byte key used by
	 * updateVisibleJokersUI when the scanned ID has at least 16 characters.
	 */
	void refreshFilteringInfo() {
		try {
			if (filteringEnabled) {
				
				String strFilteringInfo = "";
				
				if (filteringDeviceId != null && filteringDeviceId.length() >= 16) {
					String strFilteringDeviceInfo = "";
					for (int i = 0; i < 4; i++) {
						int charPos = 8 + i * 2;
						strFilteringDeviceInfo += filteringDeviceId.substring(charPos, charPos + 2) + " ";
					}
					strFilteringDeviceInfo = strFilteringDeviceInfo.trim();
					strFilteringInfo = getString(R.string.STR_FILTERING_TITLE) + " " + "XX XX XX XX " + strFilteringDeviceInfo;
				} else {
					strFilteringInfo = getString(R.string.STR_FILTERING_TITLE);
				}

				Log.d2(logTag, "JokerControlActivity refreshFilteringInfo() strFilteringInfo:" + strFilteringInfo);
				filteringCheckBox.setText(strFilteringInfo);
			} else {
				filteringCheckBox.setText(getString(R.string.STR_FILTERING_TITLE));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null name shows the disconnected text in red; otherwise the connected text with the name
	 * in quotes is shown in green. The name is stored afterwards for later layout rebuilds.
	 */
	void updateConnectionInfo(String strName) {
		
		try {
			
			connectedInfoLayout.setVisibility(View.VISIBLE);
			if (strName == null) {
				connectedJokerInfo.setText(getString(R.string.STR_JOKER_DISCONNECTED));
				connectedJokerInfo.setTextColor(Color.RED);
			} else {
				String str = getString(R.string.STR_JOKER_CONNECTED) + " '" + strName +"'";
				connectedJokerInfo.setText(str);
				connectedJokerInfo.setTextColor(Color.GREEN);
			}
			
			connectedJokerName = strName;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Connects the activity to BluetoothLeService. The activity's handlers can use bleService only
	 * after onServiceConnected has run.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onBindingDied(ComponentName name) {
			Log.d2(logTag, " - - - JokerControlActivity ServiceConnection onBindingDied()");
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.d2(logTag, " - - - JokerControlActivity ServiceConnection onServiceConnected()");

			// Gets the service object through its LocalBinder, initializes it, and starts scanning
			// as soon as the binding is made.
			bleService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!bleService.initialize()) {
				Log.d2(logTag, "Unable to initialize BluetoothLeService");

				finish();
			}

			// start automatically scanning
			bleService.scanLeDevice(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d2(logTag, " - - - JokerControlActivity ServiceConnection onServiceDisconnected()");

			// Makes later handler calls fail with a caught exception or a crash until the service
			// connects again.
			bleService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.d2(logTag, "JokerControlActivity onCreate()");

		// The order matters: instance and the locale are set before showMainLayout, which reads
		// strings and calls showAppTitle through instance.
		super.onCreate(savedInstanceState);
		
		instance = this;

		Log.d2(logTag, "JokerControlActivity onCreate() Common.appLocale: " + Common.appLocale);

		// set saved locale
		Common.setLocale(this, Common.appLocale);

		DebugLog.writeLine("start BLE Vibro");

		showMainLayout();

		// Use this check to determine whether BLE is supported on the device.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Warns about missing BLE support and asks the activity to finish.
			Toast.makeText(this, R.string.STR_BLE_NOT_SUPPORTED, Toast.LENGTH_SHORT).show();
			finish();
		}

		// Initialize a Bluetooth adapter through BluetoothManager.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// BluetoothManager exists from API 18 (JELLY_BEAN_MR2); on older systems
			// bluetoothAdapter stays null and the check below ends the activity.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

		// Checks if Bluetooth is supported on the device.
		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.STR_BLUETOOTH_NOT_SUPPORTED, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The Bluetooth request uses code 1, whose result onActivityResult handles. The two
		// permission requests run on their own threads, and the GPS check may show a dialog that
		// closes the activity.
		requestBluetoothEnable();

		requestLocationPermission();

		requestStoragePermission();

		checkLocalisationEnabled();

		if (!BluetoothLeService.serviceRunning) {
			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			// Started explicitly, so the service can keep running without the binding. onDestroy
			// both unbinds and stops it.
			startService(gattServiceIntent);
		}

		// Bind Service to Activity lifecycle
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);

		// BIND_AUTO_CREATE creates the service if it does not exist yet; the result arrives later
		// in serviceConnection.
		bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT);

		visibleJokers.clear();

		// Clears the list and draws its empty title at once, before the refresh timer first runs.
		updateVisibleJokersUI();
	}

	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onGattBroadcast(context, intent);
		}
	};

	/**
	 * Asks the system to turn Bluetooth on. The result comes back to onActivityResult under
	 * request code 1, and RESULT_OK there restarts the scan.
	 */
	void requestBluetoothEnable() {
		// If Bluetooth is not enabled, ask the user to enable it.
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		}
	}

	/**
	 * Requests permissionName under checkCode when it is not granted and checkOnly is false. With
	 * checkOnly true nothing is requested.
	 */
	public void checkPermissions(String permissionName, int checkCode, boolean checkOnly, String forFunction) {
		// Below Android 6 the permissions are granted at install and these calls don't exist.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		try {

			// Only permissions that are not yet granted are requested, so repeated calls do not
			// prompt again once the user has granted them.
			if (checkSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED) {
				if (checkOnly) {
					if (shouldShowRequestPermissionRationale(permissionName)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				} else {
					// try request permission
					requestPermissions(new String[] { permissionName }, checkCode);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d2(logTag, "JokerControlActivity checkPermissions() Exception:" + e.toString());
		}
	}

	/**
	 * Only the GPS provider is tested. If it is off, a dialog whose OK button finishes the
	 * activity is shown; if it is on, the connect info popup is shown.
	 */
	void checkLocalisationEnabled() {
		Log.d2(logTag, "MainActivity checkLocalisationEnabled()");
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean gpsEnabled = false;

		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d2(logTag, "MainActivity checkLocalisationEnabled() Exception: " + e);
		}

		if (!gpsEnabled) {

			// show popup info
			try {
				Log.i(MainActivity.logTag, "MainActivity checkLocalisationEnabled() show popup");
				// Sets the flag on MainActivity before showing the dialog, the same way
				// onBackPressed does before leaving.
				MainActivity.disableTemporaryEnterAppCode = true;

				AlertDialog.Builder alertDialog;

				alertDialog = new AlertDialog.Builder(JokerControlActivity.this);

				String strMsgTxt = getResources().getString(R.string.STR_LOCALIZATIONS_NOT_ENABLED_INFO);
				alertDialog.setTitle("");
				alertDialog.setMessage(strMsgTxt);
				alertDialog.setIcon(android.R.drawable.ic_dialog_info);
				alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

				AlertDialog alert = alertDialog.show();
				alert.setCanceledOnTouchOutside(false);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(MainActivity.logTag, "MainActivity showPopupJokerBond() Exception: " + e);
			}
		} else {
			showConnectToJokerInfo();
		}
	}

	public void requestStoragePermission() {

		// Runs the check on a new thread; request code 1210 identifies the storage request.
		new Thread(new Runnable() {
			public void run() {
				checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1210, false, "");
			}
		}).start();
	}

	public void requestLocationPermission() {

		// Runs the check on a new thread; request code 1209 identifies the location request.
		new Thread(new Runnable() {
			public void run() {
				checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION, 1209, false, "");
			}
		}).start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d2(logTag, "JokerControlActivity onActivityResult() requestCode:" + requestCode + "   resultCode:" + resultCode);

		// result of the device ID QR code scan
		if (requestCode == 12347) {
			// Code 12347 is the QR scan started by onFilteringToggle. Success with data stores the
			// scanned ID; any other result clears it, and a null ID then turns filtering off and
			// unchecks the box.
			try {
				if (resultCode == CommonStatusCodes.SUCCESS) {
					if (data != null) {
						String strDeviceID = data.getStringExtra("com.obtera.ds.qr.deviceid").trim();

						Log.i(logTag, "JokerControlActivity onActivityResult() strDeviceID: " + strDeviceID);

						if (strDeviceID != null) {
							filteringDeviceId = strDeviceID;
						}
					} else {
						Log.i(logTag, "JokerControlActivity onActivityResult() No barcode captured, intent data is null");
					}
				} else {
					Log.i(logTag, "JokerControlActivity onActivityResult(): " + getString(R.string.STR_QRCODE_BARCODE_ERROR) + " " + CommonStatusCodes.getStatusCodeString(resultCode));
					filteringDeviceId = null;
				}

				if (filteringDeviceId == null) {
					filteringEnabled = false;
					if (filteringCheckBox != null) {
						filteringCheckBox.setChecked(false);
					}
				}

				refreshFilteringInfo();

			} catch (Exception e) {
				e.printStackTrace();
				Log.i(logTag, "JokerControlActivity onActivityResult() Exception:" + e.toString());
			}
		}

		// user refused to enable Bluetooth
		if (requestCode == 1 && resultCode == RESULT_CANCELED) {
			return;
		}

		if (requestCode == 1 && resultCode == RESULT_OK) {
			try {
				Log.d2(logTag, "JokerControlActivity onActivityResult() try stop and start scan");
				// Stops and then restarts the scan after the user enabled Bluetooth, so it runs
				// with the adapter now on.
				bleService.scanLeDevice(false);
				bleService.scanLeDevice(true);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d2(logTag, "JokerControlActivity onActivityResult() Exception:" + e.toString());
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// In layout 1, a visible please-wait overlay is closed first and a further press leaves
		// the activity. In layout 2, a press returns to the main layout. In both, an active
		// vibration is stopped instead. Any other layout value ignores the press.
		if (currentLayout == 1) {
			if (backPressCount < 1) {
				// Capped at 1 and reset in onResume.
				backPressCount++;
			}

			if (!vibrationActive) {
				if (pleaseWaitLayout.getVisibility() == View.VISIBLE) {
					hidePleaseWait();
					return;
				}

				MainActivity.disableTemporaryEnterAppCode = true;
				super.onBackPressed();
				return;
			}
		} else if (currentLayout == 2) {
			if (!vibrationActive) {
				showMainLayout();
				return;
			}
		} else {
			return;
		}

		stopVibration();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d2(logTag, "JokerControlActivity onStart()");

	}

	@Override
	protected void onDestroy() {
		Log.d2(logTag, "JokerControlActivity onDestroy()");

		// Unbinds before stopping the service. bleService and instance are then cleared, so later
		// callbacks cannot reach them.
		unbindService(serviceConnection);

		boolean serviceStopped = stopService(new Intent(this, BluetoothLeService.class));
		Log.d2(logTag, "JokerControlActivity onDestroy() stopService():" + serviceStopped);

		bleService = null;
		instance = null;

		try {
			if (vibrator != null) {
				vibrator.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
		try {
			if (refreshTimer != null) {
				// Cancelled and nulled on pause so that no refresh task touches views while the
				// activity is not in the foreground. onResume starts a new timer.
				refreshTimer.cancel();
				refreshTimer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		hideRSSIIndicator();
		
		// Pairs with registerReceiver in onResume, so broadcasts are handled only while the
		// activity is in the foreground.
		unregisterReceiver(gattReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d2(logTag, "JokerControlActivity onResume()");
		
		// The refresh timer and the receiver are started again on every resume, matching what
		// onPause stopped.
		backPressCount = 0;
		
		// Start refresh timer
		startRefreshTimer();
		
		registerReceiver(gattReceiver, createGattIntentFilter());
	}
	
	/**
	 * The bond command is sent only on API 18 and later; when disconnected a toast is shown
	 * instead.
	 */
	void onBondClick() {
		Log.d2(logTag, "JokerControlActivity onClick_command_Bond()");
		
		if (bleService.isConnected()) {
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				bleService.sendCommandToJoker(bondCommand);
			}
		} else {
			Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}
	
	void onVibrateDebugClick() {
		Log.d2(logTag, "JokerControlActivity onClick_command_Debug()");
		
		if (bleService.isConnected()) {
			// The overlay is shown before sending. It is hidden by a 0xDE/0xFF debug frame, by
			// showBLECommandConfirmPopup, or after 7000 ms by UiRefreshTask.
			showPleaseWait();
			bleService.sendCommandToJoker(vibrateDebugCommand);
			
		} else {
			Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}
		
	void onClearAccelClick() {
		if (bleService.isConnected()) {
			showPleaseWait();
			bleService.sendCommandToJoker(clearAccelSequenceCommand);
		} else {
			Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks for confirmation first; the command and the overlay come only from the positive button.
	 * The dialog text is fixed in the code rather than loaded from resources.
	 */
	void onClearBondSuccessClick() {
		if (bleService.isConnected()) {

			AlertDialog.Builder alertDialog;

			alertDialog = new AlertDialog.Builder(JokerControlActivity.this);

			String strMsgTxt = "Skasowanie licznika bondSuccessCounter spowoduje ustawienie jokera w stan bondowania po każdym włożeniu baterii (jak bezpośrednio po produkcji).\nPo skasowaniu licznika, aby ponownie tą aplikacją sterować jokerem, wymagane będzie jedno poprawne sparowanie jokera.\n\nCzy skasować licznik?";

			alertDialog.setTitle("");
			alertDialog.setMessage(strMsgTxt);
			alertDialog.setIcon(android.R.drawable.ic_dialog_info);
			alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showPleaseWait();
					bleService.sendCommandToJoker(clearBondSuccessCommand);
				}
			});
			alertDialog.setNegativeButton(android.R.string.cancel, null);

			AlertDialog alert = alertDialog.show();
			alert.setCanceledOnTouchOutside(false);

		} else {
			Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}

	void onClearAllCountersClick() {
		if (bleService.isConnected()) {
			showPleaseWait();
			bleService.sendCommandToJoker(clearAllCountersCommand);
		} else {
			Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Hides any please-wait overlay, then picks a message by confirmID: 2 joker off, 5 to 7
     * counter clears. ID 3 instead returns "JC_DATA_PAIR_STARTED" to the caller with
     * RESULT_CANCELED and finishes. Any other ID shows nothing.
     */
    void showBLECommandConfirmPopup(int confirmID, String strJokerDSSerialization4Bytes) {

    	// show popup info
    	Log.i(logTag, "JokerControlActivity showBLECommandConfirmPopup() confirmID: " + confirmID);
    	
    	// The overlay is hidden first so it does not stay up behind the dialog or after the
    	// activity finishes.
    	try {
    		// if in state pleaseWait was started and visible, clear this state
    		hidePleaseWait();
    		
    		AlertDialog.Builder alertDialog;
    		
    		String strMsgTxt = null;
    		
    		if (confirmID == 2) {
    			// joker off
    			strMsgTxt = getResources().getString(R.string.STR_JOKER_COMMAND_CONFIRM_JOKER_OFF).replace("#jokerName#", "\n" + "XX XX XX XX " + strJokerDSSerialization4Bytes);
    		} else if (confirmID == 3) {
    			// bond
    			strMsgTxt = getResources().getString(R.string.STR_JOKER_ADVERTISING_BOND_APPEAR) + "\n" + "XX XX XX XX " + strJokerDSSerialization4Bytes;
    		} else if (confirmID == 5) {
    			// clear all counters
    			strMsgTxt = getResources().getString(R.string.STR_JOKER_CONFIRM_DEBUG_CLEAR_ALL_COUNTERS) + "\n" + "XX XX XX XX " + strJokerDSSerialization4Bytes;
    		} else if (confirmID == 6) {
    			// clear bond success counter
    			strMsgTxt = getResources().getString(R.string.STR_JOKER_CONFIRM_DEBUG_CLEAR_BOND_SUCCESS_COUNTER) + "\n" + "XX XX XX XX " + strJokerDSSerialization4Bytes;
    		} else if (confirmID == 7) {
    			// clear acceletometer sequence
    			strMsgTxt = getResources().getString(R.string.STR_JOKER_CONFIRM_DEBUG_CLEAR_ACCEL_SEQUEN_COUNTER) + "\n" + "XX XX XX XX " + strJokerDSSerialization4Bytes;
    		}
    		
    		if (confirmID == 3) {
    			// bond started - report it to the caller and close this activity
    			Intent returnIntent = new Intent();
				// The result is attached before finish(), so the caller receives the pairing
				// marker in its own onActivityResult.
				returnIntent.putExtra("com.obtera.ds.jokercontrol.jcdata", "JC_DATA_PAIR_STARTED");
				setResult(RESULT_CANCELED, returnIntent);
    			
    			finish();
    		} else {
    			if (strMsgTxt != null) {
    				alertDialog = new AlertDialog.Builder(JokerControlActivity.this);
    				alertDialog.setTitle("");
    				alertDialog.setMessage(strMsgTxt);
    				alertDialog.setIcon(android.R.drawable.ic_dialog_info);
    				alertDialog.setPositiveButton(android.R.string.ok, null);
    				AlertDialog alert = alertDialog.show();
    				alert.setCanceledOnTouchOutside(false);
    			}
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.i(logTag, "JokerControlActivity showPopupJokerBond() Exception: " + e);
    	}
    }

	/**
	 * Shows the please-wait overlay and sends the joker-off command; the overlay clears by timeout
	 * or when a later reply hides it.
	 */
	void onJokerOffClick() {
		if (bleService.isConnected()) {
			showPleaseWait();
			bleService.sendCommandToJoker(jokerOffCommand);
		} else {
			Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unlike the other commands, DFU sends without showing the please-wait overlay.
	 */
	void onDfuClick() {
		if (bleService.isConnected()) {
			bleService.sendCommandToJoker(dfuCommand);
		} else {
			Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}
	
	void onStatusClick() {
		Log.d2(logTag, "JokerControlActivity onClick_command_Status()");
		if (bleService.isConnected()) {
			
			showPleaseWait();
			
			bleService.sendCommandToJoker(statusCommand);
			
		} else {
			Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets scanDelayPending on the service, then sends the disconnect command. If the link is
	 * still up after that, it is also closed locally through disconnect().
	 */
	void onDisconnectClick() {
		try {
			if (bleService.isConnected()) {
				
				bleService.scanDelayPending = true;
				bleService.sendCommandToJoker(disconnectCommand);
				
			} else {
				Toast.makeText(this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
			}
			
			if (bleService.isConnected()) {
				
				bleService.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called after filteringEnabled has been set from the checkbox. Enabling starts the QR scanner
	 * and defers the ID to onActivityResult; disabling clears the ID.
	 */
	void onFilteringToggle() {
		
		Log.i(logTag, "JokerControlActivity onTitleLongClick() titleClickCounter: " + titleClickCounter);
		
		refreshFilteringInfo();
		
		if (filteringEnabled) {
			// scan the device ID from a QR code
		    Intent intent = new Intent(JokerControlActivity.this, BarcodeCaptureActivity.class);
		    // Request code 12347 ties the scan result to the filter branch in onActivityResult.
		    intent.putExtra("AutoFocus", true);
		    intent.putExtra("UseFlash", false);
		    startActivityForResult(intent, 12347);
			
		} else {
			filteringDeviceId = null;
		}
	}

	/**
	 * Runs on the Timer thread and posts all of its work to the UI thread, because views may only
	 * be touched there.
	 */
	class UiRefreshTask extends TimerTask {
		@Override
		public void run() {
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// check if is time auto hide rssi info
							long currentTime = System.currentTimeMillis();

							if (currentLayout == 1) {
								long delay = currentTime - rssiShownTime;

								// The RSSI text is cleared 5000 ms after showRssiIndicator last
								// ran. Example: shown at t=10000, cleared on the first tick at or
								// after t=15000.
								if (delay >= 5000) {
									vibrocommandInfoText.setText("");

									vibrocommandInfoText.setVisibility(View.INVISIBLE);
								}

								refreshButtonStates();
							}

							if (pleaseWaitLayout != null) {
								if (pleaseWaitLayout.getVisibility() == View.VISIBLE) {
									long diffTime = currentTime - pleaseWaitStartTime;
									// After 7000 ms without a reply the overlay is hidden and
									// bondPopupShown is reset.
									if (diffTime > 7000) {
										hidePleaseWait();
										
										bondPopupShown = false;
									}
								}
							}
							
							// Ticks come every 200 ms, but the list and connection label are
							// refreshed at most once per 1000 ms.
							if (currentTime - lastUiUpdate > 1000) {
								
								updateVisibleJokersUI();

								lastUiUpdate = currentTime;
								
								// A null bleService here throws inside the try and skips the
								// connection label until the service is bound.
								if (bleService.isConnected()) {
									updateConnectionInfo(bleService.deviceName);
								} else {
									updateConnectionInfo(null);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void startRefreshTimer() {
		
		try {
			// Cancels any previous timer, so repeated resumes never leave two tasks running.
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		refreshTimer = new Timer();
		// First run after 100 ms, then every 200 ms.
		refreshTimer.schedule(new UiRefreshTask(), 100, 200);
	}

	/**
	 * Example: "menu_2" gives "2", which is parsed to 2 and shows the debug layout. Numbers other
	 * than 1 and 2 are ignored, and non-numeric text throws a caught NumberFormatException.
	 */
	void switchDebugMenu(String debugMessageCode) {

		Log.d2(logTag, "JokerControlActivity debug_switchMenu() try switch to menu:" + debugMessageCode);

		try {
			String strMenuNumber = debugMessageCode.replace("menu_", "").trim();

			int menuNumber = Integer.parseInt(strMenuNumber);

			switch (menuNumber) {
			case 1:
				showMainLayout();
				break;
			case 2:
				showMenuDebugLayout();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void showPleaseWait() {
		
		Log.i(logTag, "JokerControlActivity showPleaseWait()");
		
		try {
			// The start time feeds the 7000 ms timeout in UiRefreshTask.
			pleaseWaitLayout.setVisibility(View.VISIBLE);
			pleaseWaitStartTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "JokerControlActivity showPleaseWait() Exception:" + e);
		}
	}
	
	void hidePleaseWait() {
		
		Log.i(logTag, "JokerControlActivity hidePleaseWait()");
		
		try {
			pleaseWaitLayout.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private ExpandableListView.OnChildClickListener servicesListClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			if (gattCharacteristics != null) {
				final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(groupPosition).get(childPosition);
				return true;
			}
			return false;
		}
	};

	// accelerometer register names, indexed by the config error code - 1
	final String accelErrorNames[] = new String[] { //
			"LIS3DH_REG_WHOAMI", //
			"LIS3DH_REG_CTRL0", //
			"LIS3DH_REG_TEMPCFG", //
			"LIS3DH_REG_CTRL1", //
			"LIS3DH_REG_CTRL2", //
			"LIS3DH_REG_CTRL4", //
			"LIS3DH_REG_CTRL6", //
			"LIS3DH_REG_CLICKCFG", //
			"LIS3DH_REG_CLICKTHS", //
			"LIS3DH_REG_TIMELIMIT", //
			"LIS3DH_REG_TIMELATENCY" //
	};

	/**
	 * Handles frames that start with 0xDE. Subtype 0xFF carries counters, battery and
	 * accelerometer error data and hides the please-wait overlay. Subtype 0x00 carries firmware,
	 * device ID and central ID. Other subtypes are ignored.
	 */
	void parseJokerE8BLEDebugData(byte[] data) {
		Log.i(logTag, "JokerControlActivity parseJokerE8BLEDebugData()");
		if (data == null)
			return;

		try {
			if (data.length > 0 && data[0] == (byte) 0xDE) {
				switch (data[1]) {
				// The byte 0xFF is -1 as a signed Java byte, which is why the case label is -1.
				case -1: // ff
					
					logToConsole("counterWrongFlagJokerOn: " + (data[2] & 0xFF));
					logToConsole("counterCommandJokerOn: " + (data[3] & 0xFF));
					logToConsole("counterCommandJokerOff: " + (data[4] & 0xFF));
					logToConsole("counterCommandDFU: " + (data[5] & 0xFF));
					logToConsole("counterCommandButton: " + (data[6] & 0xFF));
					logToConsole("counterBondSuccess: " + (data[7] & 0xFF));
					logToConsole("isJokerOn(ON-0xA5, OFF-0x5A): " + String.format("%02X", (data[8])));
					logToConsole("counterCommandBond: " + (data[9] & 0xFF));
					logToConsole("isVibrocommandsEnabled: " + (data[10] & 0xFF));
					
					// Big-endian like the other battery fields. Example: 0x0E, 0x74 gives 3700 mV.
					int batteryMillivolts = ((data[11] & 0xFF) << 8) + (data[12] & 0xFF);
					logToConsole("Vbatt: " + batteryMillivolts + " mV");
					
					// These counters are little-endian, low byte first. Example: 0x02, 0x01 gives
					// 2 + 256 = 258.
					int cntAccelCfgErrorWakeUp =  (data[13] & 0xFF) + ((data[14] & 0xFF) << 8);
					int cntAccelCfgErrorSystemOff =  (data[15] & 0xFF) + ((data[16] & 0xFF) << 8);
					int accelCfgErrorCode = (data[17] & 0xFF);
					logToConsole("cntAccelCfgErrorWakeUp: " + cntAccelCfgErrorWakeUp);
					logToConsole("cntAccelCfgErrorSystemOff: " + cntAccelCfgErrorSystemOff);

					String strRegisterCfg = "?";
					
					try {
						// Example: code 4 reads index 3, LIS3DH_REG_CTRL1. Code 0 or anything
						// above 11 throws, which is caught, and the label stays "?".
						strRegisterCfg = accelErrorNames[accelCfgErrorCode - 1];
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					logToConsole("accelCfgErrorCode: " + accelCfgErrorCode + "  " + strRegisterCfg);
					
					logToConsole(" ");

					hidePleaseWait();
					
					break;
					

				case 0: // 00 fw, dialog id
					try {
						int major = (data[2] & 0xFF) >> 4;
						int minor = data[2] & 0xF;
						// Only the low nibble of the bugfix byte is kept. Example: 0x12 then 0x15
						// gives "1.2.5".
						int bugfix = data[3] & 0xF;
						
						String strFW = major + "." + minor + "." + bugfix; 
						
						logToConsole("fw version: " + strFW);

						logToConsole("DEVICEID: " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X ", data[4], data[5], data[6], data[7], data[8], data[9], data[10], data[11]));

						logToConsole("centralID: " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X ", data[12], data[13], data[14], data[15], data[16], data[17], data[18], data[19]));

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles frames that start with 0x55 in two steps. Subtype 0x00 stores firmware, ID and
	 * battery text in fields. Subtype 0xFF then shows them in a dialog, so fields not yet filled
	 * print as "null".
	 */
	void parseJokerE8BLEStatusData(byte[] data) {
		Log.i(logTag, "JokerControlActivity parseJokerE8BLEStatusData()");
		if (data == null)
			return;

		try {
			if (data.length > 0 && data[0] == 0x55) { // status
														// message
				switch (data[1]) {
				// 0xFF read as a signed byte is -1.
				case -1: // ff
					String strAccelGWIAMI1 = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ", data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9]);

					hidePleaseWait();
					String message = getString(R.string.STR_JOKER_CONTROL_STATUS_ID) + " " + deviceIdStatus + "\n" + getString(R.string.STR_JOKER_CONTROL_STATUS_BATTERY) + " " + batteryLevel + "\n"
							+ getString(R.string.STR_JOKER_CONTROL_STATUS_BATTERY_VOLTAGE) + " " + batteryVoltage + "\n" + getString(R.string.STR_JOKER_CONTROL_STATUS_FIRMWARE_VERSION) + " "
							+ firmwareVersion + "\n";
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(JokerControlActivity.this);
					alertDialog.setTitle("");
					alertDialog.setMessage(message);
					alertDialog.setIcon(android.R.drawable.ic_dialog_info);
					alertDialog.setPositiveButton(android.R.string.ok, null);
					AlertDialog alert = alertDialog.show();
					alert.setCanceledOnTouchOutside(false);

					break;

				case 0: // 00 fw, dialog id
					try {
						int major = (data[2] & 0xFF) >> 4;
						int minor = (data[2] & 0xF);
						int bugfix = data[3] & 0xF;

						firmwareVersion = major + "." + minor + "." + bugfix;

						deviceIdStatus = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ", data[4], data[5], data[6], data[7], data[8], data[9], data[10], data[11]);

						// battery voltage in mV
						int batteryMillivolts = ((data[12] & 0xFF) << 8) + (data[13] & 0xFF);

						// Example: 0x0E, 0x74 gives 3700 mV, 3.7 V after dividing by 1000,
						// formatted as "3.70 V".
						float batteryVolts = ((float) batteryMillivolts) / 1000;

						batteryVoltage = String.format("%.2f V", batteryVolts);
						// Read unsigned, so a byte of 0x55 becomes "85%".
						int battLvl = data[14] & 0xFF;

						batteryLevel = battLvl + "%";
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "JokerControlActivity parseJokerE8BLEStatusData() Exception: " + e);
		}
	}

}
