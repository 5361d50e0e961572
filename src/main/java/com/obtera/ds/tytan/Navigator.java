/*
 * Switches the app between screens through static methods that replace the fragment in one
 * container and store screen-specific options in static fields of the target fragment classes.
 * handleBackPressed finds the currently added fragment by tag and calls the matching show method,
 * so each screen's back destination is decided here and not in the fragments. State shared across
 * calls includes the back-press counter, the time used by canNavigate and the cached
 * radarFragment. The tag passed to replace in each show method must stay equal to the class simple
 * name, or the back lookup will miss that screen.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.os.Build;
import android.os.Handler;

import com.obtera.ds.tytangps.za.R;

import java.util.Vector;

/**
 * Static screen router: each show method clears backPressCount and swaps the single child of
 * R.id.fragment_container for a new screen tagged with its class simple name, which
 * handleBackPressed later looks up.
 */
public class Navigator {
	/**
	 * Back presses that no screen handled; MainActivity exits on the second. Cleared to 0 by every
	 * show method and command; showCars, showHistory and showHome clear it only after the debounce
	 * lets them through.
	 */
	public static int backPressCount = 0;

	// fragment-open transition
	static int transitStyle = FragmentTransaction.TRANSIT_FRAGMENT_FADE;
	// //////////////////////// internal state
	static long lastNavigationTime;

	/**
	 * Debounce called in this class by showCars, showHistory and showHome. On API levels up to
	 * HONEYCOMB_MR2, a call within 600 ms of the last accepted one returns false. Refused calls
	 * leave lastNavigationTime unchanged: with an accepted call at t=1000, a call at 1400 is
	 * refused (400 < 600) and one at 1650 passes. Newer levels return true and never update the
	 * timestamp.
	 */
	static boolean canNavigate() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// on old API levels ignore navigation requests that come too close together
			long time = System.currentTimeMillis();
			if (time - lastNavigationTime < 600) {
				return false;
			}
			lastNavigationTime = time;
		}
		return true;
	}

	// //////////////////////// navigation methods
	public static void showAux(FragmentActivity activity, boolean animate,
			boolean leftToRight, boolean forceFlag) {

		backPressCount = 0;

		Fragment fragment = new AuxFragment();
		// forceFlag is a static field of AuxFragment, not instance state, so handleBackPressed can
		// later pick More (true) or Home (false) as the back target. Each call overwrites the
		// value left by the previous one.
		AuxFragment.forceFlag = forceFlag;

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		// leftToRight picks the pop_enter/pop_exit pair, otherwise enter/exit. This two-argument
		// form sets only the enter and exit animations of this replace.
		if (animate) {
			int inAnim, outAnim;
			if (leftToRight) {
				inAnim = R.anim.pop_enter;
				outAnim = R.anim.pop_exit;
			} else {
				inAnim = R.anim.enter;
				outAnim = R.anim.exit;
			}
			transaction.setCustomAnimations(inAnim, outAnim);
		}

		transaction.replace(R.id.fragment_container, fragment, AuxFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	/**
	 * Back from About returns to More.
	 */
	public static void showAbout(FragmentActivity activity) {
		backPressCount = 0;

		Fragment about = new AboutFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, about, AboutFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	/**
	 * Back from this screen returns to Settings.
	 */
	public static void showAppPasscodeSet(FragmentActivity activity) {
		backPressCount = 0;

		Fragment appPasscodeSet = new AppPasscodeSetFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, appPasscodeSet,
				AppPasscodeSetFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	public static void showDetails(FragmentActivity activity, HistoryListItem item, boolean enableNext) {
		backPressCount = 0;

		DetailsFragment details = new DetailsFragment();
		details.setItem(item);

		// historyMode is static and read by handleBackPressed: true sends back to History, false
		// to Home. Every DetailsFragment shares it, so the last showDetails call decides.
		DetailsFragment.historyMode = enableNext;

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, details, DetailsFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	public static void showDeviceConf(FragmentActivity activity, Vector<String> phoneNumbers,
			Vector<Integer> phoneFlags, String configCode) {
		backPressCount = 0;

		DeviceConfFragment deviceConf = new DeviceConfFragment();
		// The phone data is set on the instance before the transaction places it. Back from this
		// screen opens EditCar with isNewCar false.
		deviceConf.setPhones(phoneNumbers, phoneFlags, configCode);

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, deviceConf,
				DeviceConfFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	public static void showEditCar(FragmentActivity activity, boolean isNewCar) {
		backPressCount = 0;

		// isNewCar is static and is set before the fragment is created. handleBackPressed reopens
		// this screen with false.
		EditCarFragment.isNewCar = isNewCar;
		Fragment editCar = new EditCarFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, editCar, EditCarFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	/**
	 * Unlike the other show methods, this one uses the caller's containerId, so the code screen
	 * need not replace the child of fragment_container. handleBackPressed checks its tag only
	 * after About, AppPasscodeSet, Aux, Cars, DeviceConf and EditCar.
	 */
	public static void showEnterCode(final FragmentActivity activity, final int title,
			final int containerId, final int mode) {
		backPressCount = 0;

		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment oldEnterCode = fm.findFragmentByTag(EnterCodeFragment.class.getSimpleName());

		// An already added code screen is reused. Only its mode and title change and no
		// transaction runs, so the screen is not re-created.
		if ((oldEnterCode != null) && oldEnterCode.isAdded()) {
			try {
				EnterCodeFragment enterCodeFragment = (EnterCodeFragment) oldEnterCode;
				enterCodeFragment.setMode(mode);
				enterCodeFragment.setTitleResId(title);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Create new fragment
			final EnterCodeFragment enterCodeFragment = new EnterCodeFragment();
			enterCodeFragment.setMode(mode);
			enterCodeFragment.setTitleResId(title);

			// A successful commit returns here. If beginTransaction or commit throws, the same
			// fragment instance is handed to the posted retry below.
			try {
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(containerId, enterCodeFragment,
						EnterCodeFragment.class.getSimpleName());
				transaction.setTransition(transitStyle);
				transaction.commit();
				return;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				// retry the transaction later on the main loop
				final Handler handler = new Handler();
				// new Handler() binds to the calling thread's Looper and throws if that thread has
				// none; the outer catch absorbs that. The posted Runnable fetches the
				// FragmentManager again and has no catch of its own.
				handler.post(new Runnable() {
					@Override
					public void run() {
						FragmentManager fm = activity.getSupportFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();
						transaction.replace(containerId, enterCodeFragment,
								EnterCodeFragment.class.getSimpleName());
						transaction.setTransition(transitStyle);
						transaction.commit();

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void showHelp(FragmentActivity activity) {
		backPressCount = 0;

		Fragment help = new HelpFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, help, HelpFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	public static void showHijack(FragmentActivity activity) {
		backPressCount = 0;

		Fragment hijack = new HijackFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, hijack, HijackFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	public static void showLanguage(FragmentActivity activity) {
		backPressCount = 0;

		LanguageFragment language = new LanguageFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, language, LanguageFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	public static void showMaps(FragmentActivity activity, boolean tracking, int savedMapMode) {
		backPressCount = 0;

		// The flag picks MapsFragment2, which receives tracking and savedMapMode, or MapsFragment,
		// which takes neither.
		if (Common.debugUseGoogleMapsApi) {
			MapsFragment2 maps = new MapsFragment2();
			MapsFragment2.trackingEnabled = tracking;

			// Both values are static. savedMapMode is also what handleBackPressed switches on to
			// choose the back target from this map.
			MapsFragment2.savedMapMode = savedMapMode;

			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_container, maps, MapsFragment2.class.getSimpleName());
			transaction.setTransition(transitStyle);
			transaction.commit();
		} else {
			MapsFragment maps = new MapsFragment();
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_container, maps, MapsFragment.class.getSimpleName());
			transaction.setTransition(transitStyle);
			transaction.commit();
		}
	}

	public static void showParkingmeter(FragmentActivity activity, boolean animate) {
		backPressCount = 0;

		Fragment parkingmeter = new ParkingmeterFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		if (animate) {
			int inAnim, outAnim, inPopAnim, outPopAnim;
			inAnim = R.anim.enter;
			outAnim = R.anim.exit;
			inPopAnim = R.anim.pop_enter;
			outPopAnim = R.anim.pop_exit;
			// Unlike showAux and showHome, this four-argument form also sets the pop enter and
			// exit animations, and the direction is fixed.
			transaction.setCustomAnimations(inAnim, outAnim, inPopAnim, outPopAnim);
		}

		transaction.replace(R.id.fragment_container, parkingmeter,
				ParkingmeterFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	/**
	 * A single RadarFragment is kept across showRadar calls and reused until handleBackPressed
	 * removes it and sets this to null. The next showRadar then builds a new one.
	 */
	static RadarFragment radarFragment;

	public static void showRadar(FragmentActivity activity, boolean saveCarPos) {
		backPressCount = 0;

		if (radarFragment == null) {
			radarFragment = new RadarFragment();
		}

		// saveCarPosition runs on the cached instance before this transaction places it. On a
		// first call, it runs on a fragment that is not yet added.
		if (saveCarPos) {
			radarFragment.saveCarPosition();
		}

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, radarFragment,
				RadarFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	public static void showRadarSet(FragmentActivity activity) {
		backPressCount = 0;

		Fragment radarSet = new RadarFragmentSet();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, radarSet, RadarFragmentSet.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	public static void showParkingmeterSet(FragmentActivity activity, boolean animate) {
		backPressCount = 0;

		Fragment parkingmeterSet = new ParkingmeterSetFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		if (animate) {
			int inAnim, outAnim, inPopAnim, outPopAnim;
			inAnim = R.anim.enter;
			outAnim = R.anim.exit;
			inPopAnim = R.anim.pop_enter;
			outPopAnim = R.anim.pop_exit;
			transaction.setCustomAnimations(inAnim, outAnim, inPopAnim, outPopAnim);
		}

		transaction.replace(R.id.fragment_container, parkingmeterSet,
				ParkingmeterSetFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	public static void showService(FragmentActivity activity) {
		backPressCount = 0;

		Fragment service = new ServiceFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, service, ServiceFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	public static void showSettings(FragmentActivity activity) {
		backPressCount = 0;

		SettingsFragment settings = new SettingsFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, settings,
				SettingsFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();
	}

	public static void showCars(FragmentActivity activity) {
		// A refused call returns with no transaction, so the current screen stays.
		if (!canNavigate()) {
			return;
		}
		backPressCount = 0;

		CarsFragment cars = new CarsFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, cars, CarsFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();

		// This sets the second of four flags; showHome, showHistory and showMore set the first,
		// third and fourth. The call is skipped when MainActivity.instance is null, but the screen
		// still changes.
		if (MainActivity.instance != null) {
			MainActivity.instance.setTabSelection(false, true, false, false);
		}

	}

	public static void showHistory(FragmentActivity activity) {
		// When handleBackPressed routes here and canNavigate refuses, the press is still reported
		// as handled and the old screen stays.
		if (!canNavigate()) {
			return;
		}
		backPressCount = 0;

		HistoryFragment history = new HistoryFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, history, HistoryFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();

		if (MainActivity.instance != null) {
			MainActivity.instance.setTabSelection(false, false, true, false);
		}

	}

	public static void showHome(FragmentActivity activity, boolean animate, boolean leftToRight) {
		// The container check runs before canNavigate. A call from an activity whose layout lacks
		// fragment_container neither navigates nor uses up the debounce window.
		if (null == activity.findViewById(R.id.fragment_container))
			return;

		if (!canNavigate()) {
			return;
		}
		backPressCount = 0;

		Fragment home = new HomeFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		if (animate) {
			int inAnim, outAnim;
			if (leftToRight) {
				inAnim = R.anim.pop_enter;
				outAnim = R.anim.pop_exit;
			} else {
				inAnim = R.anim.enter;
				outAnim = R.anim.exit;
			}
			transaction.setCustomAnimations(inAnim, outAnim);
		}
		transaction.replace(R.id.fragment_container, home, HomeFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();

		if (MainActivity.instance != null) {
			MainActivity.instance.setTabSelection(true, false, false, false);
		}

	}

	/**
	 * showMore is not debounced, although it also sets a tab flag.
	 */
	public static void showMore(FragmentActivity activity) {
		backPressCount = 0;

		Fragment more = new MoreFragment();

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, more, MoreFragment.class.getSimpleName());
		transaction.setTransition(transitStyle);
		transaction.commit();

		if (MainActivity.instance != null) {
			MainActivity.instance.setTabSelection(false, false, false, true);
		}
	}

	// ////////////////////////// events
	/**
	 * return true if activity may be finished
	 * 
	 * @param activity
	 */
	public static boolean handleBackPressed(FragmentActivity activity) {

		// Returns true in just three cases: Home is shown, the code screen is in a mode other than
		// 1, 2 or 4, or no known tag is added. Every other branch navigates and returns false.
		FragmentManager fm;

		// Go back, if this is not a main screen
		Log.i(MainActivity.logTag, "Navigator onBackPressed()");

		fm = activity.getSupportFragmentManager();
		if (fm == null) {
			Log.i(MainActivity.logTag, "Navigator fm == null");
		}

		// Tags are checked in a fixed order, and the first one found added decides. Usually only
		// one matches, because each show method replaces the single child of fragment_container,
		// but the code screen may sit in the container the caller chose.
		Fragment visible = null;

		visible = fm.findFragmentByTag(AboutFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showMore(activity);
			return false;
		}

		visible = fm.findFragmentByTag(AppPasscodeSetFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showSettings(activity);
			return false;
		}

		visible = fm.findFragmentByTag(AuxFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			// Reads the static forceFlag left by the last showAux call.
			if (AuxFragment.forceFlag) {
				showMore(activity);
			} else {
				showHome(activity, false, false);
			}
			return false;
		}

		visible = fm.findFragmentByTag(CarsFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showHome(activity, false, false);
			return false;
		}

		Log.i(MainActivity.logTag, "Navigator onBackPressed() 4");

		Log.i(MainActivity.logTag, "Navigator onBackPressed() DeviceConfFragment.class.getSimpleName():"
				+ DeviceConfFragment.class.getSimpleName());
		Log.i(MainActivity.logTag, "Navigator onBackPressed() LanguageFragment.class.getSimpleName():"
				+ LanguageFragment.class.getSimpleName());
		Log.i(MainActivity.logTag, "Navigator onBackPressed() EditCarFragment.class.getSimpleName():"
				+ EditCarFragment.class.getSimpleName());
		Log.i(MainActivity.logTag, "Navigator onBackPressed() ServiceFragment.class.getSimpleName():"
				+ ServiceFragment.class.getSimpleName());

		visible = fm.findFragmentByTag(DeviceConfFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showEditCar(activity, false);
			return false;
		}

		visible = fm.findFragmentByTag(EditCarFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			// EditCarFragment performs its own back step; this method only reports the press as
			// handled.
			EditCarFragment editCar = (EditCarFragment) visible;

			Log.i(MainActivity.logTag, "Navigator onBackPressed() fragment.getClass().getSimpleName():"
					+ visible.getClass().getSimpleName());
			Log.i(MainActivity.logTag, "Navigator onBackPressed() fragment.getClass().getName():"
					+ visible.getClass().getName());

			Log.i(MainActivity.logTag, "Navigator onBackPressed() EditCarFragment try call backPressed()");

			editCar.handleBackPressed();

			return false;
		}

		Log.i(MainActivity.logTag, "Navigator onBackPressed() 5");

		visible = fm.findFragmentByTag(EnterCodeFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			// Modes 1, 2 and 4 lead back to EditCar, Home and Home. Any other sMode returns true,
			// the same answer given for the Home screen.
			if (EnterCodeFragment.sMode == 1) {
				showEditCar(activity, false);
			} else if (EnterCodeFragment.sMode == 2) {
				showHome(activity, false, false);
			} else if (EnterCodeFragment.sMode == 4) {
				showHome(activity, false, false);
			} else {
				return true;
			}
			return false;
		}

		visible = fm.findFragmentByTag(HelpFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showMore(activity);
			return false;
		}

		visible = fm.findFragmentByTag(HijackFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showHome(activity, false, false);
			return false;
		}

		visible = fm.findFragmentByTag(HistoryFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showHome(activity, false, false);
			return false;
		}

		visible = fm.findFragmentByTag(HomeFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			return true;
		}

		visible = fm.findFragmentByTag(LanguageFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			Log.i(MainActivity.logTag, "Navigator onBackPressed() try back from LanguageFragment");
			showSettings(activity);
			return false;
		}

		visible = fm.findFragmentByTag(MapsFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showHome(activity, false, false);
			return false;
		}

		visible = fm.findFragmentByTag(MapsFragment2.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {

			// savedMapMode was stored by showMaps. Value 2 reopens the details of
			// HistoryFragment.selectedPosition with historyMode true, so the next back goes to
			// History. Value 1 opens item 0 with historyMode false, so the next back goes Home.
			// Value 3 returns to the radar without saving a position. Any other value changes
			// nothing, yet false is returned, so the press is consumed and the map stays. These
			// branches use MainActivity.instance, not the activity argument.
			switch (MapsFragment2.savedMapMode) {
			case 2:
				HistoryListItem item = HistoryFragment.toListItem(MainActivity.instance,
						HistoryFragment.selectedPosition);
				showDetails(MainActivity.instance, item, true);
				break;
			case 1:
				item = HistoryFragment.toListItem(MainActivity.instance, 0);
				showDetails(MainActivity.instance, item, false);
				break;
			case 3:
				showRadar(MainActivity.instance, false);
				break;

			default:
				break;
			}

			return false;
		}

		visible = fm.findFragmentByTag(MoreFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showHome(activity, false, false);
			return false;
		}

		visible = fm.findFragmentByTag(ParkingmeterFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showMore(activity);
			return false;
		}

		visible = fm.findFragmentByTag(ParkingmeterSetFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showParkingmeter(activity, false);
			return false;
		}

		visible = fm.findFragmentByTag(ServiceFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showMore(activity);
			return false;
		}

		visible = fm.findFragmentByTag(SettingsFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			showMore(activity);
			return false;
		}

		visible = fm.findFragmentByTag(RadarFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			try {
				// The radar is removed in its own transaction, and the cached reference is cleared
				// only if that commit did not throw. The parkingmeter screen opens either way.
				MainActivity.instance.getSupportFragmentManager().beginTransaction()
						.remove(radarFragment).commit();
				radarFragment = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showParkingmeter(activity, false);

			return false;
		}

		visible = fm.findFragmentByTag(RadarFragmentSet.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			// showRadar reuses the cached radar fragment if one exists, so its earlier state is
			// kept.
			showRadar(activity, false);
			return false;
		}

		visible = fm.findFragmentByTag(DetailsFragment.class.getSimpleName());
		if ((visible != null) && visible.isAdded()) {
			// showHistory is debounced. If canNavigate refuses, the press is still reported as
			// handled and Details stays.
			if (DetailsFragment.historyMode) {
				showHistory(activity);
			} else {
				showHome(activity, false, false);
			}
			return false;
		}

		// No known screen is added, so the activity may finish.
		Log.i(MainActivity.logTag, "Navigator onBackPressed() END");
		return true;

	}

}
