/*
 * Shows a compass-style radar that points toward a stored target position, prints the distance to
 * it and beeps faster as it gets closer. GPS fixes arrive in onLocationChanged, which updates the
 * current coordinates, the fix count and the distance. Orientation events arrive in
 * onSensorChanged, which averages the heading, works out the bearing to the target and redraws an
 * offscreen bitmap that is rotated onto the radar view. A Timer task posts to the UI thread every
 * 100 ms to blink the GPS icon and the under-20 m readout and to drive the beep. Setup runs in
 * order: onActivityCreated binds the views, then initRadar runs 100 ms later to register
 * listeners, load preferences, refresh the display and run the action queued in the static
 * pendingAction.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.tytangps.za.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The sensor manager, location manager and timer are static, so every instance of this fragment
 * shares them.
 */
public class RadarFragment extends Fragment implements
		SensorEventListener, LocationListener {

	
	/**
	 * Target coordinates, read from and written to the shared preferences; 0 in either one means
	 * there is no saved position (see hasSavedPosition).
	 */
	float savedLongitude = 0f, savedLatitude = 0f;
	String savedCarName = "";									
	/**
	 * 101 marks a position saved from this phone's own fix, 100 a position received from the car,
	 * and -1 none; updateDisplay picks the target icon from it.
	 */
	static int savedPositionType = -1;
	/**
	 * Latest GPS fix and the distance from it to the target in metres; onLocationChanged and
	 * updateDisplay both recompute distanceMeters.
	 */
	double altitude = 0.0d, longitude = 0.0d, latitude = 0d,
			distanceMeters = 0;

	/**
	 * gpsReadCount counts fixes since initRadar and is reset to 0 by the blink task while GPS is
	 * off; lastGpsReadCount is the value the blink task saw on its previous run, so a difference
	 * means a new fix arrived.
	 */
	int gpsReadCount = 0, lastGpsReadCount = 0;
	/**
	 * Action queued for the next initRadar run; handlePendingAction consumes it and sets it back
	 * to -1.
	 */
	static int pendingAction = -1; 
	/**
	 * Set by requestCarPosition; while true, updateDisplay shows the waiting message ahead of any
	 * other status.
	 */
	public static boolean waitingForCarPosition = false;
	/**
	 * Position and name that saveCarPosition copies into the saved target.
	 */
	public static float carLongitude = 0f, carLatitude = 0f;
	public static String carName = "";

	TextView rightButton;
	TextView leftButton;
	ImageView gpsImage;
	ImageView beepImage;
	TextView statusText;
	TextView distanceText;
	ImageView radarImage;
	ImageView targetImage;

	/**
	 * The last 8 or fewer negated azimuth readings, averaged in onSensorChanged to steady the
	 * heading.
	 */
	Vector<Float> headingHistory = new Vector<Float>();

	/**
	 * Kept across onPause so onResume can register the same listeners again; initRadar replaces
	 * them and onDestroy clears them.
	 */
	static SensorManager sensorManager = null;
	static LocationManager locationManager = null;
	/**
	 * Created in onResume only when null, and cancelled and cleared in onPause and onDestroy, so
	 * at most one blink timer runs at a time.
	 */
	static Timer timer;

	/**
	 * Compass face and arrow, decoded and scaled to the radar view on the first orientation event.
	 */
	Bitmap compassBitmap = null;
	Bitmap arrowBitmap = null;

	/**
	 * Offscreen image the size of the compass bitmap, redrawn on every orientation event and
	 * reused rather than reallocated.
	 */
	Bitmap radarBitmap = null;
	Canvas radarCanvas = null;

	/**
	 * beepCounter advances once per blink-task run while a fix exists; a beep sounds whenever it
	 * is a multiple of beepInterval.
	 */
	int beepCounter = 0;
	int beepInterval = 0;
	static boolean beepEnabled = true;

	/**
	 * Sets the same starting values as the field initialisers; a bearingStep of 2 is the per-event
	 * step of the idle arrow swing.
	 */
	public RadarFragment() {
		headingHistory = new Vector<Float>();
		compassBitmap = null;
		arrowBitmap = null;
		radarBitmap = null;
		radarCanvas = null;
		beepCounter = 0;
		beepInterval = 0;

		bearing = 0f;
		bearingStep = 2f;

		smoothedBearing = 0f;
	}

	protected Handler handler = new Handler();
	AlertDialog dialog = null;

	/**
	 * Returns true only when both system services exist, the package manager lists the GPS feature
	 * and at least one orientation sensor is present.
	 */
	public static boolean isDeviceSupported(Activity context) {
		boolean isSupported = false;

		SensorManager sm = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if ((lm != null) && (sm != null)) {
			boolean hasGpsFeature = context.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

			if ((sm.getSensorList(Sensor.TYPE_ORIENTATION).size() > 0)
					&& (hasGpsFeature == true)) {

				isSupported = true;
			}
		}

		return isSupported;
	}

	/**
	 * For example, 180 gives π.
	 */
	double toRadians(double deg) {
		return deg * (Math.PI / 180);
	}

	/**
	 * Toggled by tapping the distance text and not persisted, so each new fragment starts in
	 * metric.
	 */
	boolean showMetric = true;


	/**
	 * Relies on onActivityCreated having bound the views that updateDisplay touches. The timer's
	 * first run comes 500 ms after scheduling and then every 100 ms.
	 */
	@Override
	public void onResume() {
		Log.i(MainActivity.logTag, "RadarFragment onResume()");
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new GpsBlinkTask(), 500, 100);
		}

		// The listeners that onPause removed; the first time, initRadar registers them.
		try {
			if (locationManager != null) {
				// At most one update every 5000 ms, and only after at least 0.5 m of movement, the
				// same request initRadar makes.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0.5f, this);
			}
			if (sensorManager != null) {
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
						SensorManager.SENSOR_DELAY_UI);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		updateDisplay();

		super.onResume();
	}

	/**
	 * Runs once at the end of initRadar, after preferences are loaded, so the dialogs see the
	 * stored target.
	 */
	void handlePendingAction() {

		// 1: save position, 2: ask for car position, 3: calibrate
		switch (pendingAction) {
		case 1:
			
			// Restores the fix that openMaps stashed; initRadar has just reset gpsReadCount to 0,
			// and without this the save flow would stop at the not-ready dialog.
			this.altitude = RadarFragmentSet.savedAltitude;
			this.latitude = RadarFragmentSet.savedLatitude;
			this.longitude = RadarFragmentSet.savedLongitude;
			this.gpsReadCount = RadarFragmentSet.savedGpsReadCount;
			onSavePositionClicked();
			
			break;
		case 2:
			showGetCarPositionDialog();
			break;
		case 3:
			showCalibrateDialog();
			break;
		}

		// Cleared whatever the value, unknown ones included, so a queued action runs at most once.
		pendingAction = -1;
	}

	long lastRequestTime = 0;

	/**
	 * Calls less than 1000 ms after the last accepted one are ignored: with taps at 0, 600 and
	 * 1200 ms, the first and third go through.
	 */
	void requestCarPosition() {

		long now = System.currentTimeMillis();
		if ((now - lastRequestTime) < 1000)
			return;
		lastRequestTime = now;

		try {

			// The flag is set before the request, so it stays true even when onClick_GPS throws.
			waitingForCarPosition = true;
			MainActivity.instance.onClick_GPS(null);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		Log.i(MainActivity.logTag, "RadarFragment onStart()");

		super.onStart();
	}

	/**
	 * For example, 20 m gives 65.616 ft.
	 */
	float toFeet(float m) {
		return m * 3.2808f;
	}

	/**
	 * For example, 1609.344 m gives 1 mile and 804.672 m gives 0.5.
	 */
	float toMiles(float m) {
		return m / 1609.344f;
	}

	/**
	 * Returns "" when the fragment is detached, when MainActivity.instance is null or when the
	 * lookup throws.
	 */
	String getStringSafe(int resId) {
		String s = "";
		if (isDetached() == true)
			return s;

		try {
			if (MainActivity.instance != null)
				s = MainActivity.instance.getResources().getString(resId);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return s;
	}

	/**
	 * Runs on the main thread, posted from onActivityCreated. Any exception, for example when
	 * getActivity() returns null, is printed and skips the remaining steps.
	 */
	void initRadar() {
		Log.i(MainActivity.logTag, "initRadar()");

		try {
			// The old managers are unregistered first, so this fragment is never registered twice
			// with the same service.
			if (sensorManager != null) {
				sensorManager.unregisterListener(this);
				sensorManager = null;
			}
			if (locationManager != null) {
				locationManager.removeUpdates(this);
				locationManager = null;
			}

			locationManager = (LocationManager) getActivity().getSystemService(
					Context.LOCATION_SERVICE);

			// When an action is queued, the no-GPS dialog is held back; the save flow of action 1
			// shows it itself if GPS is still off.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) { 
				if(pendingAction<0)
					showNoGps();
			}

			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					5000, 0.5f, this);
			// Fixes are counted from here on; any fix received before initRadar ran does not
			// count.
			gpsReadCount = 0;

			
			sensorManager = (SensorManager) getActivity().getSystemService(
					Context.SENSOR_SERVICE);
			sensorManager.registerListener(this, sensorManager
					.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_UI);

		
			Thread.sleep(20);
			// Preferences must be loaded before updateDisplay, so the target icon and status match
			// the stored position.
			loadPreferences();

			Thread.sleep(20);
			updateDisplay();
			
			updateBeepIcon();
			handlePendingAction();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * onSensorChanged uses this to choose between the real bearing and the idle swing.
	 */
	boolean hasValidDistance() {
		return gpsReadCount > 0 && hasSavedPosition();
	}

	boolean hasSavedPosition() {
		return this.savedLatitude != 0f && this.savedLongitude != 0f;
	}

	/**
	 * Missing keys give 0 coordinates (no target), an empty name, type -1 and beeping on. If
	 * MainActivity.instance is null, the exception is only printed and the previous values stay.
	 */
	void loadPreferences() {
		try {

			SharedPreferences sp = MainActivity.instance.getSharedPreferences(
					Config.parkPrefsName, Context.MODE_PRIVATE);

			savedLatitude = sp.getFloat("key_saved_position_latitude",
					0f);
			savedLongitude = sp.getFloat("key_saved_position_longitude",
					0f);
			savedCarName = sp.getString("key_saved_car_position_name", "");
			savedPositionType = sp.getInt("key_saved_position_type",
					-1);

			beepEnabled = sp
					.getBoolean("key_radar_beep", true);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A beep already playing is stopped when beeping is switched off; the new state is saved at
	 * once.
	 */
	void toggleBeep() {

		beepEnabled = !beepEnabled;

		if (!beepEnabled)
			Common.stopBeep();

		updateBeepIcon();
		saveBeepPreference();
	}

	/**
	 * The positive button calibrates to the current heading, the neutral button clears the
	 * calibration and the negative button just closes.
	 */
	void showCalibrateDialog() {
		
		AlertDialog.Builder b = new AlertDialog.Builder(
				getActivity());
		b.setTitle(R.string.STR_RADAR_CALIBRATE_POPUP_TITLE);
		b.setMessage(R.string.STR_RADAR_CALIBRATE_POPUP_TEXT);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setPositiveButton(R.string.STR_RADAR_CALIBRATE_BUTTON,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						calibrate();
					}
				});
		b.setNegativeButton(android.R.string.no, null);
		b.setNeutralButton(R.string.STR_RADAR_CALIBRATE_RESET_BUTTON,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						resetCalibration();
					}
				});

		dialog = b.show();
		
	}

	/**
	 * With no active car, only a toast is shown. Otherwise the text's "*car_name*" placeholder is
	 * replaced by MainActivity.getActiveCarPhone(), and Yes calls requestCarPosition.
	 */
	void showGetCarPositionDialog() {

		try {
			if (MainActivity.instance.hasActiveCar() == false) {
				
				Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS,
						Toast.LENGTH_SHORT).show();
				return;
			}

			AlertDialog.Builder b = new AlertDialog.Builder(
					getActivity());
			b.setTitle(R.string.STR_RADAR_POPUP_GET_CAR_POS_TITLE);
			String message = getStringSafe(R.string.STR_RADAR_POPUP_GET_CAR_POS_TEXT)
					.replace("*car_name*", MainActivity.getActiveCarPhone());
			b.setMessage(message);
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							requestCarPosition();
						}
					});
			b.setNegativeButton(android.R.string.no, null);
			dialog = b.show();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The fix goes into RadarFragmentSet statics because initRadar resets gpsReadCount on return;
	 * handlePendingAction case 1 reads these values back.
	 */
	void openMaps() {
		
		RadarFragmentSet.savedAltitude = this.altitude;
		RadarFragmentSet.savedLatitude = this.latitude;
		RadarFragmentSet.savedLongitude = this.longitude;
		RadarFragmentSet.savedGpsReadCount = this.gpsReadCount;
		
		Navigator.showRadarSet(MainActivity.instance);
	}

	/**
	 * The checks run in order: GPS off shows the no-GPS dialog, no fix yet shows the not-ready
	 * dialog, an existing target asks before it is overwritten, and otherwise the fix is saved at
	 * once. Relies on initRadar having set locationManager.
	 */
	void onSavePositionClicked() {
		 
		
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)==false){
			showNoGps();
			return;
		}
		
		if(this.gpsReadCount==0){
			showGpsNotReady();
			return;			
		}
		
		
		if (hasSavedPosition()) {
			AlertDialog.Builder b = new AlertDialog.Builder(
					getActivity());
			b.setTitle(R.string.STR_RADAR_POPUP_SAVE_TITLE);
			b.setMessage(R.string.STR_RADAR_POPUP_SAVE_TEXT);
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							saveCurrentPosition();
						}
					});
			b.setNegativeButton(android.R.string.no, null);

			dialog = b.show();
		} else {
			saveCurrentPosition();

		}
	}

	/**
	 * Applies the same two GPS checks as onSavePositionClicked, then hands the target to
	 * MapsFragment through its static fields.
	 */
	void navigateToCar() {
	
		
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)==false){
			showNoGps();
			return;
		}
		
		if(this.gpsReadCount==0){
			showGpsNotReady();
			return;			
		}
		
		if (hasSavedPosition()) {
			MapsFragment.latitude = savedLatitude;
			MapsFragment.longitude = savedLongitude;
			String mapTitle = savedCarName;
			// An own saved position (101) gets the generic map title; a car position keeps the car
			// name stored with it.
			if (savedPositionType == 101)
				mapTitle = getStringSafe(R.string.STR_RADAR_MAP_TITLE);
			MapsFragment.carName = mapTitle;
			MapsFragment.dateAndTime = Common.getCurrentDateTime();

			if (MainActivity.instance != null) {
				MainActivity.instance.showMaps(
						true,
						3);
			}
		} else {
		
			// With no target, the map gets zero coordinates and the generic title, and it opens
			// only after the dialog's OK.
			MapsFragment.latitude = 0f;
			MapsFragment.longitude = 0f;
			MapsFragment.carName = getStringSafe(R.string.STR_RADAR_MAP_TITLE);
			MapsFragment.dateAndTime = Common.getCurrentDateTime();

			AlertDialog.Builder b = new AlertDialog.Builder(
					getActivity());
			b.setTitle(R.string.STR_RADAR_POPUP_CAR_POS_NOT_SAVED_TITLE);
			b.setMessage(R.string.STR_RADAR_POPUP_CAR_POS_NOT_SAVED_TEXT);
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (MainActivity.instance != null) {
								MainActivity.instance
										.showMaps(
												true,
												3);
							}
						}
					});

			dialog = b.show();

		}
	}

	/**
	 * Stores the current fix as an own position (type 101) and leaves the car name key as it was.
	 * The cast to float keeps about 24 bits: near 50° latitude, neighbouring float values are
	 * 2^-18 ≈ 0.0000038° apart, roughly 0.4 m.
	 */
	void saveCurrentPosition() {
		try {
			SharedPreferences sp = MainActivity.instance
					.getSharedPreferences(Config.parkPrefsName,
							Context.MODE_PRIVATE);

			this.savedLatitude = (float) this.latitude;
			this.savedLongitude = (float) this.longitude;
			this.savedPositionType = 101;
			sp.edit()
					.putFloat("key_saved_position_latitude",
							savedLatitude).commit();
			sp.edit()
					.putFloat("key_saved_position_longitude",
							savedLongitude).commit();
			sp.edit()
					.putInt("key_saved_position_type",
							savedPositionType).commit();

			Thread.sleep(20);
			updateDisplay();
			Toast.makeText(getActivity(), R.string.STR_RADAR_POSITION_SAVED,
					Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void saveBeepPreference() {
		try {
			SharedPreferences sp = MainActivity.instance
					.getSharedPreferences(Config.parkPrefsName,
							Context.MODE_PRIVATE);
			sp.edit()
					.putBoolean("key_radar_beep",
							beepEnabled).commit();

			Thread.sleep(20);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the same coordinate and type keys as saveCurrentPosition, so whichever saves last
	 * replaces the other's target.
	 */
	void saveCarPosition() {
		try {
			SharedPreferences sp = MainActivity.instance
					.getSharedPreferences(Config.parkPrefsName,
							Context.MODE_PRIVATE);

			this.savedLatitude = RadarFragment.carLatitude;
			this.savedLongitude = RadarFragment.carLongitude;
			this.savedCarName = RadarFragment.carName;
			this.savedPositionType = 100;
			sp.edit()
					.putFloat("key_saved_position_latitude",
							savedLatitude).commit();
			sp.edit()
					.putFloat("key_saved_position_longitude",
							savedLongitude).commit();
			sp.edit()
					.putString("key_saved_car_position_name",
							savedCarName).commit();
			sp.edit()
					.putInt("key_saved_position_type",
							savedPositionType).commit();

			Thread.sleep(20);
			updateDisplay();
			Toast.makeText(getActivity(), R.string.STR_RADAR_POSITION_SAVED,
					Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Touching outside does not close the dialog; only OK does.
	 */
	void showGpsNotReady(){
		AlertDialog.Builder b = new AlertDialog.Builder(
				getActivity());
		b.setTitle(R.string.STR_RADAR_GPS_NOT_READY_TITLE);
		b.setMessage(R.string.STR_RADAR_GPS_NOT_READY_TEXT);
		b.setIcon(android.R.drawable.ic_dialog_alert);		
		b.setNegativeButton(android.R.string.ok, null);

		dialog = b.show();
		dialog.setCanceledOnTouchOutside(false);
	}

	void showNoGps() {

		AlertDialog.Builder b = new AlertDialog.Builder(
				getActivity());
		b.setTitle(R.string.STR_RADAR_NO_GPS_TITLE);
		b.setMessage(R.string.STR_RADAR_NO_GPS_TEXT);
		b.setIcon(android.R.drawable.ic_dialog_alert);		
		b.setNegativeButton(android.R.string.ok, null);

		dialog = b.show();	
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * The blink task calls this every 100 ms while a fix exists. beepInterval is recomputed first
	 * and is at least 2, so the modulo never divides by zero; with an interval of 5, a beep sounds
	 * every 500 ms.
	 */
	void tick(Context context) {

		if (beepEnabled != true)
			return;

		updateBeepInterval();

		beepCounter++;
		if (beepCounter % beepInterval == 0) {

			Common.playBeep(context);
		}
	}

	void updateBeepIcon() {
		if (beepImage != null)
			beepImage
					.setImageResource(beepEnabled ? R.drawable.beep : R.drawable.beep_off);
	}

	/**
	 * Status follows a fixed priority: waiting for the car, then GPS off or no location manager,
	 * then no target, then a distance when a fix exists, else waiting for GPS. Only the distance
	 * case fills the distance text; every other case shows "?".
	 */
	void updateDisplay() {
		
		
		switch (savedPositionType) {
		case 101:
			this.targetImage.setVisibility(View.VISIBLE);
			this.targetImage
					.setImageResource(R.drawable.compass_viewfinder);
			break;
		case 100:
			this.targetImage.setVisibility(View.VISIBLE);
			this.targetImage
					.setImageResource(R.drawable.compass_car);
			break;
		default:
			this.targetImage.setVisibility(View.INVISIBLE);
			break;
		}

		String statusTextString = "";
		String distanceTextString = "?";
		if (waitingForCarPosition) {
			statusTextString = getStringSafe(R.string.STR_RADAR_WAIT_FOR_CAR_POS);
		} 
		else if (locationManager != null ? !locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER) : true) {
			statusTextString = getStringSafe(R.string.STR_RADAR_NO_GPS_INFO);
		} else if (hasSavedPosition() != true) {
			statusTextString = getStringSafe(R.string.STR_RADAR_NO_CAR_POSITION);
		} else if (gpsReadCount != 0) {
			// distance returns kilometres, so multiplying by 1000 gives metres.
			distanceMeters = 1000 * distance(this.latitude, this.longitude,
					savedLatitude, savedLongitude, true);

			// String.format uses the default locale, so the decimal separator may differ.
			// Examples: 1500 m shows "1500m" in metric; in imperial it is 0.93 mi, below 1, so it
			// shows 1500 × 3.2808 = 4921 ft; 2000 m is 1.24 mi and shows "1.2mil.".
			if (showMetric)
				distanceTextString = String.format("%.0f", distanceMeters)
						+ "m";
			else if (toMiles((float) distanceMeters) < 1f)
				distanceTextString = String.format("%.0f",
						toFeet((float) distanceMeters))
						+ "ft";
			else
				distanceTextString = String.format("%.1f",
						toMiles((float) distanceMeters)) + "mil.";

			statusTextString = "";
		} else {
			statusTextString = getStringSafe(R.string.STR_RADAR_GPS_WAIT);
		}

		this.distanceText.setText(distanceTextString);
		this.statusText.setText(statusTextString);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		Log.i(MainActivity.logTag, "RadarFragment onActivityCreated()  ThreadID:" + Thread.currentThread().getId());
		super.onActivityCreated(savedInstanceState);
		
		try {
			rightButton = (TextView) getActivity().findViewById(
					R.id.textView_radar_right_button);
			 
			leftButton = (TextView) getActivity().findViewById(
					R.id.textView_radar_left_button);

			targetImage = (ImageView) getActivity().findViewById(
					R.id.imageView_target);

			statusText = (TextView) getActivity().findViewById(
					R.id.textView_status);
			this.statusText.setSelected(true);

			distanceText = (TextView) getActivity().findViewById(
					R.id.textView_distance);

			// Each tap switches between metric and imperial and redraws straight away.
			this.distanceText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showMetric = !showMetric;
					updateDisplay();
				}
			});

			gpsImage = (ImageView) getActivity().findViewById(
					R.id.imageView_gps);

			radarImage = (ImageView) getActivity().findViewById(
					R.id.imageView_radar);

			beepImage = (ImageView) getActivity()
					.findViewById(R.id.imageView_radar_beep);
						
			beepImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleBeep();
				}
			});
			
			leftButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openMaps();		
				}
			});

			rightButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					navigateToCar();
				}
			});
			
			// The Handler is created here on the main thread, so initRadar runs there too;
			// location permission is requested with code 1209 in the same step.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					initRadar();		
				}
			}, 100);
			
			if(MainActivity.instance!=null)
			  MainActivity.instance.askPermissionsIfNeeded(Manifest.permission.ACCESS_FINE_LOCATION, 1209, false, "");

			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when inflation throws.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		try {
			v = inflater.inflate(R.layout.fragment_radar, container,
					false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return v;
	}

	/**
	 * Unlike onPause, this also drops the static managers, so the next initRadar obtains new ones.
	 */
	@Override
	public void onDestroy() {
		Log.i(MainActivity.logTag, "RadarFragment onDestroy()");

		Common.stopBeep();

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}

		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager = null;
		}

	
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Without a target, the distance is measured to latitude 0, longitude 0; updateDisplay and
	 * updateBeepInterval check hasSavedPosition before using it.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
		Log.i(MainActivity.logTag, "RadarFragment onLocationChanged() gpsReadCnt:"+gpsReadCount);
		this.altitude = location.getAltitude();
		this.longitude = location.getLongitude();
		this.latitude = location.getLatitude();
		gpsReadCount++;
		distanceMeters = 1000 * distance(this.latitude, this.longitude,
				savedLatitude, savedLongitude, true);

		updateDisplay();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	/**
	 * Stores the negated averaged heading, so heading plus calibration is 0 at this moment and the
	 * current facing becomes the radar's zero; a heading of -30 gives 30.
	 */
	void calibrate() {
		Common.radarCalibrateValue = -this.heading;
		Common.saveSettings(getActivity());
		Log.i(MainActivity.logTag, "radarCalibrateValue:" + Common.radarCalibrateValue);
		Toast.makeText(getActivity(), R.string.STR_RADAR_CALIBRATED,  Toast.LENGTH_SHORT).show();
	}

	void resetCalibration() {
		Common.radarCalibrateValue = 0f;
		Common.saveSettings(getActivity());
	}

	/**
	 * The arrow wobbles: sweepAngle advances 7° per orientation event, and each full turn picks a
	 * new amplitude in [0, 2.2) degrees.
	 */
	float sweepAngle = 0f;
	float sweepJitter = 2.2f;

	/**
	 * The arrow angle is 0 for a target due north and 90 due east, or the idle swing angle when
	 * there is no target; bearingStep flips sign at the ends of the swing.
	 */
	float bearing = 0f, bearingStep = 2f;
	/**
	 * Exponential average of bearing with weight 0.97 on the old value: a jump from 0 to 90 moves
	 * it to 2.7 after one event.
	 */
	float smoothedBearing = 0f;
	float heading = 0f;

	/**
	 * Each orientation event steadies the heading, redraws the radar bitmap with the compass,
	 * arrow and centre dot, and then rotates the whole image by the calibrated heading.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			int type = event.sensor.getType();
			float[] values = new float[event.values.length];

			if (sensorManager == null)
				return;

			if (type == Sensor.TYPE_ORIENTATION) {

				for (int i = 0; i < event.values.length; i++) {
					values[i] = event.values[i];
				}

				// The first value is the azimuth in degrees; it is folded into 0..360 and negated,
				// so facing 90° rotates the radar by -90°.
				float rawHeading = values[0];
				if (rawHeading < 0)
					rawHeading += 360f;
				if (rawHeading > 360f)
					rawHeading -= 360f;
				rawHeading = -rawHeading;
				this.headingHistory.add(rawHeading);
				if (headingHistory.size() > 8)
					headingHistory.remove(0);

				// a jump over the 0/360 border refills the history with the newest value
				if (headingHistory.size() > 1) {
					float v1 = headingHistory
							.get(headingHistory.size() - 2);
					float v2 = headingHistory
							.get(headingHistory.size() - 1);

					// Two readings more than 180° apart are taken as a wrap, for example -359
					// followed by -1.
					if (Math.abs(v1 - v2) > 180f) {
						headingHistory.clear();
						for (int i = 0; i < 8; i++)
							headingHistory.add(v2);
					}
				}

				if (headingHistory.size() > 0) {
					this.heading = 0f;

					for (int i = 0; i < headingHistory.size(); i++) {
						this.heading += headingHistory.get(i);
					}

					// The sum is always divided by 8, so until the history is full, the result is
					// scaled toward 0: a single reading of -80 gives -10. After a wrap, the refill
					// makes it exactly the newest reading.
					this.heading /= 8f;
				}

				// These are zero until the view is laid out.
				int w = radarImage.getWidth();
				int h = radarImage.getHeight();

				if (compassBitmap == null) {
					try {
						Bitmap compassSource = BitmapFactory.decodeResource(
								getResources(), R.drawable.compass);
						Bitmap arrowSource = BitmapFactory.decodeResource(
								getResources(), R.drawable.arrow);
						int bw = compassSource.getWidth();
						int bh = compassSource.getHeight();
						// Scales to fit inside the view while keeping proportions: a 400×400 image
						// in a 600×800 view gets min(1.5, 2) = 1.5 and becomes 600×600; the arrow
						// uses the same factor.
						float scaleX = (float) w / (float) bw;
						float scaleY = (float) h / (float) bh;
						float scale = (scaleX > scaleY ? scaleY : scaleX);
						compassBitmap = Bitmap.createScaledBitmap(compassSource,
								(int) (bw * scale), (int) (bh * scale), true);

						arrowBitmap = Bitmap.createScaledBitmap(arrowSource,
								(int) (arrowSource.getWidth() * scale),
								(int) (arrowSource.getHeight() * scale), true);
						compassSource.recycle();
						arrowSource.recycle();
					} catch (Exception ex) {
						// A zero view size makes the scaled bitmap creation throw; the bitmaps
						// stay null and loading is retried on the next event.
						compassBitmap = null;
						arrowBitmap = null;
						return;
					}
				}

				int bw = compassBitmap.getWidth();
				int bh = compassBitmap.getHeight();

				if (radarBitmap == null) {
					radarBitmap = Bitmap.createBitmap(bw, bh,
							Bitmap.Config.ARGB_8888);
					radarCanvas = new Canvas(radarBitmap);
				}

				Paint paint = new Paint();
				paint.setColor(Color.WHITE);

				// Clears the previous frame with a solid colour before the compass is drawn over
				// it.
				radarCanvas.drawColor(0xFF1AB6FF);
				if (compassBitmap.isRecycled() == false) {
					radarCanvas.drawBitmap(compassBitmap, 0, 0, null);
				}

				int cx = bw / 2, cy = bh / 2;

				if (hasValidDistance() != true) {
					// no target: the arrow swings back and forth
					bearing += bearingStep;
					
					// Reverses past 420 or -60, so the idle arrow sweeps more than a full turn and
					// back.
					if (bearing > 420f || bearing < -60f) {
						bearingStep *= -1f;
					}
				} else {
					// Both differences are in degrees on the same scale: a degree of longitude
					// spans cos(latitude) of a degree of latitude.
					float dx = (float) ((savedLatitude - this.latitude) / 90.0);
					float dy = (float) ((savedLongitude - this.longitude) * Math.cos(toRadians(this.latitude)) / 90.0);
					float dist = (float) Math.sqrt(dx * dx + dy * dy);
					
					if (dist > 0f) {
						// asin(|dx|/dist) is the angle from the east-west axis, and 90 minus it is
						// the angle from north; the branches below pick the quadrant. Due north
						// gives 0, due east 90, due south 180, due west 270, and equal north and
						// east 45. When dist is 0, the previous bearing is kept.
						bearing = 90f
								- (float) Math.asin(Math.abs(dx / dist))
								* (float) (180.0 / Math.PI);

						if (dx < 0 && dy >= 0) {
							bearing = 180f - bearing;
						} else if (dx >= 0 && dy < 0) {
							bearing = 360f - bearing;
						} else if (dx < 0 && dy < 0) {
							bearing = 180 + bearing;
						}
					}

					
				}
				
				// arrow
				
				if ((hasValidDistance() && distanceMeters >= 20 || !hasValidDistance())
						&& arrowBitmap != null) {
					// The arrow is drawn when there is no target or the target is at least 20 m
					// away; nearer than that, the blink task shows "<20m" instead.
					sweepAngle += 7f;
					if (sweepAngle > 360f) {
						sweepAngle -= 360f;
						sweepJitter = (float) (2.2f * (Math.random()));
					}

					smoothedBearing *= 0.97f;
					smoothedBearing += bearing * (1f - 0.97f);

					// With amplitude 2.2 and sweepAngle 90, the arrow sits 2.2° clockwise of
					// smoothedBearing.
					float angle = smoothedBearing
							+ (float) (sweepJitter * Math.sin(sweepAngle
									* Math.PI / 180.0));
					Matrix arrowMatrix = new Matrix();

					float dx = arrowBitmap.getWidth() / 2;
					// The pivot is the arrow's horizontal centre at 0.74842 of its height; the
					// translation puts that pivot on the compass centre.
					float dy = arrowBitmap.getHeight() * 0.74842f;

					arrowMatrix.setRotate(angle, dx, dy);
					arrowMatrix.postTranslate(cx - dx, cy - dy);

					if (arrowBitmap.isRecycled() == false)
						radarCanvas.drawBitmap(arrowBitmap, arrowMatrix, new Paint());
				}

				paint.setColor(Color.WHITE);
				// A 10-pixel dot drawn after the arrow, so it covers the pivot.
				RectF centreDot = new RectF(cx - 5, cy - 5, cx + 5, cy + 5);
				radarCanvas.drawOval(centreDot, paint);

				if (radarImage != null) {
					if (radarBitmap.isRecycled() == false) {
						radarImage.setImageBitmap(radarBitmap);
						radarImage.setScaleType(ImageView.ScaleType.MATRIX);
						Matrix radarMatrix = new Matrix();
						float calibratedHeading = heading + Common.radarCalibrateValue;
						if (calibratedHeading < -360f)
							calibratedHeading += 360f;
						if (calibratedHeading > 360f)
							calibratedHeading -= 360f;
						radarMatrix.postRotate(calibratedHeading, radarBitmap.getWidth() / 2,
								radarBitmap.getHeight() / 2);
						// Centres the bitmap horizontally in the view using integer division and
						// keeps it at the top.
						radarMatrix.postTranslate((radarImage.getWidth() - radarBitmap
								.getWidth()) / 2, 0);

						radarImage.setImageMatrix(radarMatrix);
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i(MainActivity.logTag, "RadarFragment onDetach()");
	}

	/**
	 * The interval is in tenths of a second, since tick runs every 100 ms. Up to 200 m it is
	 * distance/20: 100 m gives 5 (0.5 s), and 30 m gives 1, which is raised to 2. From 200 to 1000
	 * m it is 15 plus up to 10, so 600 m gives 20. Farther away, or with no target, it is 35 (3.5
	 * s).
	 */
	void updateBeepInterval() {
		if (hasSavedPosition()) {
			if (distanceMeters <= 200) {
				beepInterval = (int) ((distanceMeters) / 20.0); 
			} else if (distanceMeters <= 1000) {
				beepInterval = (int) (15 + 10.0 * ((distanceMeters) - 200) / 800.0);
			} else { 
				beepInterval = 35; 
			}
		} else { 
			beepInterval = 35; 
		}

		if (beepInterval < 2)
			beepInterval = 2;
		if (beepInterval > 35)
			beepInterval = 35;
	}

	

	/**
	 * The managers are only unregistered, not cleared, so onResume can register them again.
	 */
	@Override
	public void onPause() {
		Log.i(MainActivity.logTag, "RadarFragment onPause()");
		
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		// Beeping, the timer and both listeners stop while paused; onResume starts them again.
		Common.stopBeep();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}

		super.onPause();
	}

	/**
	 * Haversine great-circle distance; both callers here pass km=true. One degree of latitude
	 * apart gives c = π/180 ≈ 0.017453 and 6371 × c ≈ 111.19 km.
	 */
	double distance(double lat1, double lon1, double lat2, double lon2,
			boolean km) {

		final int earthRadius;
		if (km) {
			earthRadius = 6371; // Radius of the earth in km
		} else {
			earthRadius = 3960; // Radius of the earth in miles
		}

		double dLat = toRadians(lat2 - lat1);
		double dLon = toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(toRadians(lat1))
				* Math.cos(toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return earthRadius * c; // Distance in km or miles
	}

	

	/**
	 * Runs on the Timer's thread and posts each step to the UI thread through
	 * MainActivity.instance; when that is null, the step is skipped.
	 */
	class GpsBlinkTask extends TimerTask {
		int ticks = 0;
		boolean blinkOn = true;

		public void run() {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new java.lang.Runnable() {
					public void run() {
						boolean gpsEnabled = locationManager != null ? locationManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;

						// blinkOn flips every 5 runs, so each phase lasts 500 ms.
						ticks++;
						if (ticks % 5 == 0) {
							blinkOn = !blinkOn;
							ticks = 0;
						}

						// Until a fix arrives, the GPS icon alternates with its no-ray version.
						if (outerFragment().gpsReadCount == 0) {
							outerFragment().gpsImage
									.setImageResource(blinkOn ? R.drawable.ic_gps : R.drawable.ic_gps_no_ray);
						} else {
							if (outerFragment().lastGpsReadCount != outerFragment().gpsReadCount) {
								outerFragment().gpsImage.setImageResource(R.drawable.ic_gps);								
								updateDisplay();
							}

							// Under 20 m, the distance text blinks between "<20m" (or "<66ft",
							// from 65.616 rounded) and blank spaces, overwriting what
							// updateDisplay wrote.
							if (outerFragment().distanceMeters < 20) {
								String distanceString = "";
								if (blinkOn)
									if (showMetric)
										distanceString = "<" + String.format("%.0f", (float) 20) + "m";
									else
										distanceString = "<" + String.format("%.0f", toFeet(20)) + "ft";
								else {
									distanceString = "          ";
								}
								outerFragment().distanceText.setText(distanceString);
							}

							tick(MainActivity.instance);
						}

						outerFragment().lastGpsReadCount = outerFragment().gpsReadCount;

						if (!gpsEnabled) {
							
							outerFragment().gpsImage.setVisibility(View.INVISIBLE);
							// With GPS off, the icon is hidden and the count reset, so the radar
							// returns to its idle swing until new fixes arrive.
							outerFragment().gpsReadCount = 0;
						} else {
							outerFragment().gpsImage.setVisibility(View.VISIBLE);							
						}
					}
				});
			}

		}

		RadarFragment outerFragment() {
			return RadarFragment.this;
		}

	}
}
