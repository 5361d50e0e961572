/*
 * A low-latency scan reports every advertiser with at least 8 bytes of manufacturer data. It
 * connects to the first one while no GATT is open and no scan delay is pending. Service discovery
 * then picks the write characteristic and queues the notification descriptors, which are written
 * one per callback. Write acknowledgements, a disconnect during a pending command, and incoming
 * notifications reach the activity on its UI thread through JokerControlActivity.instance, or as
 * broadcasts limited to this app's package. closeGatt resets the per-connection state.
 */
package com.obtera.ds.jokercontrol;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;

import com.obtera.ds.tytan.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

/**
 * GATT client behind JokerControlActivity. It scans for Jokers, reports each one seen to the
 * activity as an ACTION_DATA_AVAILABLE broadcast with {0x02, 8-byte device ID}, connects to the
 * first one, enables its notifications and writes the activity's 10-byte commands to it.
 */
public class BluetoothLeService extends Service {

	final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	// Client Characteristic Configuration descriptor, written to enable notifications
	final static UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// after a requested disconnect, no reconnect for this time
	final static long SCAN_DELAY_MS = 5000;

	/**
	 * True from onCreate until onDestroy; it is static, so it can be read without a bound
	 * instance.
	 */
	static boolean serviceRunning = false;

	/**
	 * While true, onScanResult starts no connection; this class only clears it, SCAN_DELAY_MS
	 * after a disconnect.
	 */
	boolean scanDelayPending = false;

	// name of the connected Joker, null while not connected
	String deviceName = null;

	private final IBinder binder = new LocalBinder();
	/**
	 * Main-looper handler, used here only for the delayed clear of scanDelayPending.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothLeScanner leScanner;
	private boolean scanning = false;

	/**
	 * Written by connect and closeGatt and read from GATT and scan callbacks; methods copy it to a
	 * local first, so a concurrent closeGatt setting it to null cannot land between the null check
	 * and the call.
	 */
	private volatile BluetoothGatt bluetoothGatt;
	private volatile boolean connected = false;
	private BluetoothGattCharacteristic writeCharacteristic;
	/**
	 * Notification descriptors waiting to be written, taken from the front one at a time by
	 * writeNextDescriptor.
	 */
	private final Vector<BluetoothGattDescriptor> pendingDescriptors = new Vector<BluetoothGattDescriptor>();

	// last four ID bytes ("44 55 66 77") of each Joker seen, by address
	private final HashMap<String, String> jokerIds = new HashMap<String, String>();
	/**
	 * ID of the Joker being connected, copied from jokerIds when connect runs and passed to the
	 * popups; empty when that address was never recorded.
	 */
	private String connectedJokerId = "";

	// command written and not yet acknowledged
	private byte[] pendingCommand = null;

	/**
	 * Lets a client in the same process that binds to the service reach the instance directly.
	 */
	class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d2(JokerControlActivity.logTag, "BluetoothLeService onCreate()");
		serviceRunning = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		Log.d2(JokerControlActivity.logTag, "BluetoothLeService onDestroy()");
		// Stopping the scan first keeps onScanResult, which connects whenever bluetoothGatt is
		// null, from opening a link after closeGatt clears the field.
		scanLeDevice(false);
		closeGatt();
		serviceRunning = false;
		super.onDestroy();
	}

	/**
	 * Gets the Bluetooth adapter. Returns false when the device has none.
	 */
	boolean initialize() {
		// The manager is looked up once and cached.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.d2(JokerControlActivity.logTag, "BluetoothLeService initialize() no BluetoothManager");
				return false;
			}
		}

		// The adapter is fetched again on each call.
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.d2(JokerControlActivity.logTag, "BluetoothLeService initialize() no BluetoothAdapter");
			return false;
		}
		return true;
	}

	/**
	 * Starts or stops the LE scan. While Bluetooth is off there is no scanner and nothing starts;
	 * the activity calls this again once Bluetooth is on.
	 */
	void scanLeDevice(boolean enable) {
		try {
			if (enable) {
				// The scanning flag keeps a second call from starting a duplicate scan;
				// bluetoothAdapter is null until initialize succeeds.
				if (scanning || bluetoothAdapter == null) {
					return;
				}
				leScanner = bluetoothAdapter.getBluetoothLeScanner();
				if (leScanner != null) {
					ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
					// With null filters every advertiser is reported, and onScanResult picks out
					// Jokers by their manufacturer data.
					leScanner.startScan(null, settings, scanCallback);
					scanning = true;
				}
			} else {
				if (scanning && leScanner != null) {
					leScanner.stopScan(scanCallback);
				}
				// Cleared even when no scanner existed, so a later enable starts afresh.
				scanning = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d2(JokerControlActivity.logTag, "BluetoothLeService scanLeDevice() Exception: " + e);
		}
	}

	boolean isConnected() {
		return connected;
	}

	/**
	 * Writes a command to the Joker's write characteristic. The write is acknowledged in
	 * onCharacteristicWrite.
	 */
	@SuppressWarnings("deprecation")
	void sendCommandToJoker(byte[] command) {
		BluetoothGatt gatt = bluetoothGatt;
		if (gatt == null || writeCharacteristic == null) {
			Log.d2(JokerControlActivity.logTag, "BluetoothLeService sendCommandToJoker() not connected");
			return;
		}

		try {
			// Stored before the write, so onCharacteristicWrite, or a disconnect that comes first,
			// can tell which command it was.
			pendingCommand = command;
			writeCharacteristic.setValue(command);
			// False means the stack did not queue the write; pendingCommand then stays set until
			// the next acknowledgement or disconnect.
			boolean started = gatt.writeCharacteristic(writeCharacteristic);
			Log.d2(JokerControlActivity.logTag, "BluetoothLeService sendCommandToJoker() " + toHex(command) + " started: " + started);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d2(JokerControlActivity.logTag, "BluetoothLeService sendCommandToJoker() Exception: " + e);
		}
	}

	void disconnect() {
		try {
			BluetoothGatt gatt = bluetoothGatt;
			if (gatt != null) {
				gatt.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void closeGatt() {
		try {
			BluetoothGatt gatt = bluetoothGatt;
			// The field is cleared before close, so concurrent readers see null rather than a
			// closed GATT.
			bluetoothGatt = null;
			if (gatt != null) {
				gatt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		connected = false;
		deviceName = null;
		writeCharacteristic = null;
		pendingDescriptors.clear();
	}

	private void connect(BluetoothDevice device) {
		Log.d2(JokerControlActivity.logTag, "BluetoothLeService connect() " + device.getAddress());
		try {
			// A device never recorded in jokerIds gets an empty ID.
			connectedJokerId = jokerIds.containsKey(device.getAddress()) ? jokerIds.get(device.getAddress()) : "";
			// From API 23 the transport is forced to LE; autoConnect false asks for a direct
			// connection now.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
			} else {
				bluetoothGatt = device.connectGatt(this, false, gattCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d2(JokerControlActivity.logTag, "BluetoothLeService connect() Exception: " + e);
		}
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			ScanRecord record = result.getScanRecord();
			if (record == null) {
				return;
			}

			// the device ID is the first 8 bytes of the manufacturer-specific data
			byte[] manufacturerData = null;
			SparseArray<byte[]> allData = record.getManufacturerSpecificData();
			// Entries are tried in order and the first with at least 8 bytes is taken; a device
			// with none is ignored.
			for (int i = 0; allData != null && i < allData.size(); i++) {
				if (allData.valueAt(i) != null && allData.valueAt(i).length >= 8) {
					manufacturerData = allData.valueAt(i);
					break;
				}
			}
			if (manufacturerData == null) {
				return;
			}

			BluetoothDevice device = result.getDevice();
			// Formatter prints a negative byte under %02X as its unsigned value, so the byte 0xAB
			// shows as "AB", not a sign-extended int.
			jokerIds.put(device.getAddress(), String.format("%02X %02X %02X %02X",
					manufacturerData[4], manufacturerData[5], manufacturerData[6], manufacturerData[7]));

			// The visible Jokers list is on the main layout; the debug layout reads this extra
			// as console text.
			if (JokerControlActivity.currentLayout == 1) {
				// The payload is 9 bytes: marker 0x02 at index 0, then manufacturer bytes 0 to 7
				// at indexes 1 to 8.
				byte[] data = new byte[9];
				data[0] = 0x02;
				System.arraycopy(manufacturerData, 0, data, 1, 8);
				broadcastUpdate(ACTION_DATA_AVAILABLE, data);
			}

			// Connects only while no GATT is open, so the first Joker seen is the one connected;
			// if connect throws, the field stays null and the next result tries again.
			if (bluetoothGatt == null && !scanDelayPending) {
				connect(device);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.d2(JokerControlActivity.logTag, "BluetoothLeService onScanFailed() errorCode: " + errorCode);
			scanning = false;
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d2(JokerControlActivity.logTag, "BluetoothLeService onConnectionStateChange() status: " + status + " newState: " + newState);

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connected = true;
				// Falls back to the address when the device reports no name.
				deviceName = gatt.getDevice().getName() != null ? gatt.getDevice().getName() : gatt.getDevice().getAddress();
				broadcastUpdate(ACTION_GATT_CONNECTED, null);
				// Discovery is started after the connected broadcast; onServicesDiscovered carries
				// the setup on.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A Joker switched off drops the link before it acknowledges the command.
				JokerControlActivity activity = JokerControlActivity.instance;
				// Compares the unacknowledged command with jokerOffCommand by content; the ID is
				// copied to a final local because a later connect can replace connectedJokerId
				// before the posted popup runs.
				if (pendingCommand != null && activity != null && Arrays.equals(pendingCommand, activity.jokerOffCommand)) {
					final String jokerId = connectedJokerId;
					runOnActivity(new ActivityCall() {
						public void run(JokerControlActivity activity) {
							activity.showJokerOffPopup(jokerId, 3);
						}
					});
				}
				pendingCommand = null;

				// State is reset before the disconnected broadcast, so receivers that call
				// isConnected get false.
				closeGatt();
				broadcastUpdate(ACTION_GATT_DISCONNECTED, null);

				if (scanDelayPending) {
					// The 5 s wait starts at the disconnect, not at the request; until it ends,
					// scan results do not reconnect.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							scanDelayPending = false;
						}
					}, SCAN_DELAY_MS);
				}
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.d2(JokerControlActivity.logTag, "BluetoothLeService onServicesDiscovered() status: " + status);
				return;
			}

			// commands go to the first writable characteristic; every notifying one is enabled
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					int properties = characteristic.getProperties();

					// Only the first writable characteristic across all services, in discovery
					// order, is kept.
					if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
						writeCharacteristic = characteristic;
					}

					if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						// Notifications need both the local setCharacteristicNotification and the
						// CCCD write on the device; a characteristic without a CCCD gets only the
						// local part.
						gatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
						if (descriptor != null) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							pendingDescriptors.add(descriptor);
						}
					}
				}
			}

			// one GATT operation at a time: the next descriptor is written in onDescriptorWrite
			writeNextDescriptor(gatt);

			// Sent once the first descriptor write has started, not after all of them finish.
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Moves on whatever the status, so one failed descriptor write does not stop the rest.
			writeNextDescriptor(gatt);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] command = pendingCommand;
			// Cleared first, so a disconnect after this acknowledgement is not taken as the Joker
			// switching off.
			pendingCommand = null;

			Log.d2(JokerControlActivity.logTag, "BluetoothLeService onCharacteristicWrite() status: " + status);

			final JokerControlActivity activity = JokerControlActivity.instance;
			if (status != BluetoothGatt.GATT_SUCCESS || command == null || activity == null) {
				return;
			}

			// Example: an acknowledged jokerOffCommand gives 2 and a confirm popup; a command with
			// no match gives 0 and no popup.
			final int confirmID = getConfirmID(activity, command);
			if (confirmID > 0) {
				final String jokerId = connectedJokerId;
				runOnActivity(new ActivityCall() {
					public void run(JokerControlActivity activity) {
						activity.showBLECommandConfirmPopup(confirmID, jokerId);
					}
				});
			}

			// Each successful acknowledged write, with the activity present, is followed by an
			// RSSI read, whose result onReadRemoteRssi shows.
			gatt.readRemoteRssi();
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
			// A failed RSSI read shows nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				runOnActivity(new ActivityCall() {
					public void run(JokerControlActivity activity) {
						activity.showRssiIndicator(rssi);
					}
				});
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			onJokerData(characteristic.getValue());
		}

		// API 33+ calls this form instead of the one above
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			onJokerData(value);
		}
	};

	@SuppressWarnings("deprecation")
	private void writeNextDescriptor(BluetoothGatt gatt) {
		if (!pendingDescriptors.isEmpty()) {
			// remove(0) keeps first-in first-out order; an empty queue ends the chain.
			gatt.writeDescriptor(pendingDescriptors.remove(0));
		}
	}

	/**
	 * The popup shown when the Joker acknowledges a command: 2 joker off, 3 bond, 5, 6, 7 the
	 * debug clears; 0 for commands answered with data or not at all.
	 */
	static int getConfirmID(JokerControlActivity activity, byte[] command) {
		// Checked by content in this order; if two of the activity's commands hold equal bytes,
		// the earlier check wins.
		if (Arrays.equals(command, activity.jokerOffCommand)) {
			return 2;
		} else if (Arrays.equals(command, activity.bondCommand)) {
			return 3;
		} else if (Arrays.equals(command, activity.clearAllCountersCommand)) {
			return 5;
		} else if (Arrays.equals(command, activity.clearBondSuccessCommand)) {
			return 6;
		} else if (Arrays.equals(command, activity.clearAccelSequenceCommand)) {
			return 7;
		}
		return 0;
	}

	/**
	 * A notification from the Joker: 0xDE debug and 0x55 status replies go to the activity's
	 * parsers, anything else is broadcast as ACTION_DATA_AVAILABLE.
	 */
	private void onJokerData(final byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}

		Log.d2(JokerControlActivity.logTag, "BluetoothLeService onJokerData() " + toHex(data));

		// The cast is needed because byte is signed: data[0] holds -34 for 0xDE and would never
		// equal the int 222, while 0x55 is below 128 and needs none.
		if (data[0] == (byte) 0xDE) {
			runOnActivity(new ActivityCall() {
				public void run(JokerControlActivity activity) {
					activity.parseJokerE8BLEDebugData(data);
				}
			});
		} else if (data[0] == 0x55) {
			runOnActivity(new ActivityCall() {
				public void run(JokerControlActivity activity) {
					activity.parseJokerE8BLEStatusData(data);
				}
			});
		} else {
			broadcastUpdate(ACTION_DATA_AVAILABLE, data);
		}
	}

	interface ActivityCall {
		void run(JokerControlActivity activity);
	}

	private void runOnActivity(final ActivityCall call) {
		// The instance is read at call time; when there is none the call is dropped, not queued.
		final JokerControlActivity activity = JokerControlActivity.instance;
		if (activity == null) {
			return;
		}
		// GATT callbacks arrive off the main thread, so activity methods run through
		// runOnUiThread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				call.run(activity);
			}
		});
	}

	private void broadcastUpdate(String action, byte[] data) {
		Intent intent = new Intent(action);
		// Limits delivery to receivers in this app's package.
		intent.setPackage(getPackageName());
		if (data != null) {
			intent.putExtra(EXTRA_DATA, data);
		}
		sendBroadcast(intent);
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X ", b));
		}
		// trim drops the trailing space: {0x0A, 0xFF} gives "0A FF", and an empty array gives an
		// empty string.
		return sb.toString().trim();
	}
}
