/*
 * Edits the device configuration for the active car: up to three phone numbers, each with a set of
 * flag bits, plus a five-character DSPIN. setPhones loads the model, onActivityCreated binds the
 * activity's views and draws one row per phone with refreshPhonesList, and row widgets report back
 * through onClick and onEditorAction using integer tags that pack the phone index and widget type.
 * Because refreshPhonesList rebuilds every row, storePhonesFromUi copies typed numbers into the
 * phones vector before the list changes. Sending validates input, asks for confirmation, saves the
 * configuration to shared preferences and passes an SMS text built by Parser to
 * SMS.ConfigGSMWrite.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.tytangps.za.R;

import java.util.ArrayList;
import java.util.Vector;

public class DeviceConfFragment extends Fragment implements View.OnClickListener,
		TextView.OnEditorActionListener {
	/**
	 * Set to the last fragment whose onActivityCreated ran, giving static access to it.
	 */
	static DeviceConfFragment instance;
	/**
	 * Preference keys shared by savePhonesToPrefs and compareSentConfiguration; the per-phone keys
	 * get the index appended, so phone 0 uses key_config_phone_nr0 and key_config_phone_cfg0.
	 */
	static String phonesCountKey = "key_config_phones_cnt", phoneNumberKeyPrefix = "key_config_phone_nr",
            phoneConfigKeyPrefix = "key_config_phone_cfg", dspinKey = "key_config_dspin";

	EditText actualDspinField, newDspinField, reenterDspinField;
	TextView phonesListTitle, configTitle;
	Button addPhoneButton, configureDeviceButton;
	LinearLayout configItemsLayout;
	ScrollView phonesScrollView;

	/**
	 * Model behind the phone rows, in display order; deviceName holds the number and
	 * signalStrength the flag bits, where 8 drives the forward-incoming checkbox, 4 checkBox_TEL,
	 * 2 checkBox_SMS and 1 checkBox_AP.
	 */
	Vector<PhoneOnDevice> phones = new Vector<PhoneOnDevice>();
	/**
	 * DSPIN given by setPhones and written into all three DSPIN fields when the views are bound.
	 */
	String dspin = "";

	/**
	 * Most recently shown dialog, kept so onPause can dismiss it.
	 */
	AlertDialog dialog = null;

	/**
	 * Time of the last Yes press in the confirmation dialog, used to drop repeats within 1500 ms.
	 */
	long lastConfigureClickTime = 0;

	public DeviceConfFragment() {

	}

	/**
	 * Compares a configuration against the one last saved by savePhonesToPrefs and returns true
	 * only when the DSPIN, the phone count, each phone number in order and flag bits 8, 4 and 1 of
	 * each phone all match. An empty saved list or an empty sentPhones always gives false.
	 */
	public static boolean compareSentConfiguration(Context ctx, Vector<PhoneOnDevice> sentPhones, String sentDspin) {
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(Config.configPrefsName, 0);

		Vector<PhoneOnDevice> savedPhones = new Vector<PhoneOnDevice>();

		int phonesCnt = sharedPrefs.getInt(phonesCountKey, 0);
		if (phonesCnt == 0) {
			return false;
		}

		int numberI;
		String phoneName, savedDspin;
		int phoneFlags;

		for (numberI = 0; numberI < phonesCnt; numberI++) {
			phoneName = sharedPrefs.getString(phoneNumberKeyPrefix + numberI, "");
			// A missing flags entry reads as -1, which has every bit set.
			phoneFlags = sharedPrefs.getInt(phoneConfigKeyPrefix + numberI, -1);
			savedPhones.add(new PhoneOnDevice(phoneName, phoneFlags));
		}

		savedDspin = sharedPrefs.getString(dspinKey, "");
		if (!sentDspin.equals(savedDspin)) {
			return false;
		}

		if (sentPhones.size() != savedPhones.size()) {
			return false;
		}

		if (sentPhones.size() > 0) {
			for (numberI = 0; numberI < sentPhones.size(); numberI++) {
				if (!sentPhones.get(numberI).deviceName
						.equals(savedPhones.get(numberI).deviceName)) {
					Log.i(MainActivity.logTag, "compareSentConfiguration defferent phone number");
					return false;
				}
				if ((sentPhones.get(numberI).signalStrength & 8) !=
						(savedPhones.get(numberI).signalStrength & 8)) {
					return false;
				}
				if ((sentPhones.get(numberI).signalStrength & 4) !=
						(savedPhones.get(numberI).signalStrength & 4)) {
					return false;
				}
				if ((sentPhones.get(numberI).signalStrength & 1) !=
						(savedPhones.get(numberI).signalStrength & 1)) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Flattens a view tree into a list: a non-group view yields just itself, while a group adds
	 * itself once before each child's subtree, so a group with three children appears three times
	 * and an empty group contributes nothing. Callers skip entries with a null tag.
	 */
	private ArrayList<View> getAllChildren(View v) {
		if (!(v instanceof ViewGroup)) {
			ArrayList<View> viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			return viewArrayList;
		}
		ArrayList<View> result = new ArrayList<View>();

		ViewGroup vg = (ViewGroup) v;
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			ArrayList<View> viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			viewArrayList.addAll(getAllChildren(child));
			result.addAll(viewArrayList);
		}
		return result;
	}

	/**
	 * Adds a blank row prefilled with "+" and no flags while fewer than three phones exist; at
	 * three or more an alert is shown instead.
	 */
	public void addPhone() {
		if (phones.size() < 3) {
			PhoneOnDevice newPhone = new PhoneOnDevice("+", 0);
			phones.add(newPhone);
			// Captures typed numbers first, because refreshPhonesList rebuilds every row from the
			// phones vector and would drop edits not yet stored.
			storePhonesFromUi();
			refreshPhonesList();
			Handler handler = new Handler();
			Runnable scrollDown = new Runnable() {
				public void run() {
					phonesScrollView.fullScroll(View.FOCUS_DOWN);
				}
			};
			// Delayed by 100 ms so the rebuilt list is laid out before scrolling to the new bottom
			// row.
			handler.postDelayed(scrollDown, 100);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.STR_CAR_EDIT_DEVCONF_POPUP_CANT_ADD_PHONE_TITLE);
			builder.setMessage(R.string.STR_CAR_EDIT_DEVCONF_POPUP_CANT_ADD_PHONE_TEXT);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setNegativeButton(android.R.string.ok, null);
			dialog = builder.show();
			dialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * validateInput shows its own error dialog on failure; only valid input reaches the
	 * confirmation dialog and then sendConfiguration.
	 */
	public void confirmConfiguration() {
		if (validateInput()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.STR_CAR_EDIT_DEVCONF_POPUP_ARE_YOU_SURE_TO_CONFIG_TITLE);
			builder.setMessage(R.string.STR_CAR_EDIT_DEVCONF_POPUP_ARE_YOU_SURE_TO_CONFIG_TEXT);
			builder.setIcon(android.R.drawable.ic_dialog_alert);

			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					long currentTime = System.currentTimeMillis();

					// Example: a first Yes sees lastConfigureClickTime 0 and sends; a second Yes
					// 1000 ms later has difference 1000 and is ignored, and since the time is
					// updated on every press, each ignored press restarts the 1500 ms window.
					long difference = currentTime - lastConfigureClickTime;

					//ignore rapid button clicks when sending sms's
					lastConfigureClickTime = System.currentTimeMillis();

					if (difference > 1500) {
						sendConfiguration();
					}
				} // End of onClick(DialogInterface dialog, int whichButton)
			});

			builder.setNegativeButton(android.R.string.no, null);
			dialog = builder.show();
		}
	}

	/**
	 * Asks before removing the phone at phoneIndex; the message names the number, or leaves it
	 * blank when the index is out of range. With an empty list nothing is shown.
	 */
	void deletePhone(final int phoneIndex) {
		// Copies typed numbers into the model first so the refresh after removal keeps edits made
		// in the other rows.
		storePhonesFromUi();
		String phoneName = "";
		final Activity thisActivity = getActivity();

		if (phones.size() > 0) {
			if (phoneIndex >= 0 && phoneIndex <= phones.size() - 1) {
				phoneName = phones.get(phoneIndex).deviceName;
			}

			String msgText = getResources().getString(R.string.STR_CAR_EDIT_POPUP_DELETE_PHONE_TEXT) +
					" " + phoneName + " ?";

			AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
			builder.setTitle(R.string.STR_CAR_EDIT_POPUP_DELETE_PHONE_TITLE);
			builder.setMessage(msgText);
			builder.setIcon(android.R.drawable.ic_dialog_alert);

			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Removal shifts later phones down one index; refreshPhonesList rebuilds the
					// rows so their tags match the new indices.
					phones.remove(phoneIndex);
					refreshPhonesList();
				} // End of onClick(DialogInterface dialog, int whichButton)
			});

			builder.setNegativeButton(android.R.string.no, null);
			dialog = builder.show();
		}
	}

	/**
	 * Rebuilds the phone rows from the phones vector, replacing all existing rows, and sets the
	 * list title for the empty or non-empty case. When there are no phones or
	 * MainActivity.instance is null it returns right after clearing, leaving no rows.
	 */
	void refreshPhonesList() {
		int numberIdx = 0;
		LinearLayout.LayoutParams lParams;

		if (phones.size() < 1) {
			phonesListTitle.setText(R.string.STR_CAR_EDIT_DEVCONF_PHONES_LIST_EMPTY_TITLE);
		} else {
			phonesListTitle.setText(R.string.STR_CAR_EDIT_DEVCONF_PHONES_LIST_TITLE);
		}

		configItemsLayout.removeAllViews();

		if (phones.size() < 1) {
			return;
		}

		MainActivity activity = MainActivity.instance;

		if (activity == null) {
			return;
		}

		LayoutInflater lInflater = LayoutInflater.from(activity);

		lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		int tag;
		PhoneOnDevice phoneOnDevice;

		for (numberIdx = 0; numberIdx < phones.size(); numberIdx++) {

			phoneOnDevice = phones.get(numberIdx);
			RelativeLayout newLayout = (RelativeLayout) lInflater.inflate(
					R.layout.device_phones_list_item, null, false);

			newLayout.setLayoutParams(lParams);

			TextView phoneTitleItem = (TextView) newLayout.findViewById(R.id.textView_config_device_phone_number_title);
			EditText phoneValItem = (EditText) newLayout.findViewById(R.id.editText_phone_number_on_device);
			CheckBox forwardRcvSmsItem = (CheckBox) newLayout.findViewById(R.id.checkBox_przekazuj_przychodzace_smsy);
			CheckBox rcvTelItem = (CheckBox) newLayout.findViewById(R.id.checkBox_TEL);
			CheckBox smReportItem = (CheckBox) newLayout.findViewById(R.id.checkBox_SMS);
			CheckBox activatePushItem = (CheckBox) newLayout.findViewById(R.id.checkBox_AP);
			ImageView deletePhoneItem = (ImageView) newLayout.findViewById(R.id.imageView_delete_phone_number);

			// tag: phone index in the upper bits, item type in the lowest byte
			tag = numberIdx << 8;

			// Widget types read back by onClick and storePhonesFromUi: 8 number field, 1 to 4 the
			// flag checkboxes, 5 delete; the add and configure buttons use 6 and 7 with index 0.
			// Example: the SMS checkbox of the second row gets (1 << 8) | 3 = 259.
			phoneValItem.setTag(tag | 8);
			forwardRcvSmsItem.setTag(tag | 1);
			rcvTelItem.setTag(tag | 2);
			smReportItem.setTag(tag | 3);
			activatePushItem.setTag(tag | 4);
			deletePhoneItem.setTag(tag | 5);

			phoneTitleItem.setText((numberIdx + 1) + ". " +
					getResources().getString(R.string.STR_CAR_EDIT_DEVCONF_PHONE_NUMBER_TITLE));

			phoneValItem.setText(phoneOnDevice.deviceName);

			// Only the first row shows the forward checkbox, matching setPhones, which keeps bit 8
			// for the first phone only.
			if (numberIdx == 0) {
				forwardRcvSmsItem.setVisibility(View.VISIBLE);
			} else {
				forwardRcvSmsItem.setVisibility(View.GONE);
			}

			// Checkbox states mirror the flag bits; clicks later flip the same bits in onClick
			// with XOR.
			forwardRcvSmsItem.setChecked((phoneOnDevice.signalStrength & 8) > 0);
			rcvTelItem.setChecked((phoneOnDevice.signalStrength & 4) > 0);
			smReportItem.setChecked((phoneOnDevice.signalStrength & 2) > 0);
			activatePushItem.setChecked((phoneOnDevice.signalStrength & 1) > 0);

			// Number edits reach the model only on the IME Done action or through
			// storePhonesFromUi; plain typing is not observed.
			phoneValItem.setOnEditorActionListener(this);

			forwardRcvSmsItem.setOnClickListener(this);
			rcvTelItem.setOnClickListener(this);
			smReportItem.setOnClickListener(this);
			activatePushItem.setOnClickListener(this);
			deletePhoneItem.setOnClickListener(this);

			configItemsLayout.addView(newLayout);
		}

		configItemsLayout.invalidate();
	}

	/**
	 * Copies the text of each number field (type 8) into deviceName of the phone its tag names,
	 * skipping tags whose index is past the end of the list. An exception is printed and
	 * swallowed, leaving later fields uncopied.
	 */
	void storePhonesFromUi() {
		int tag, phoneIndex, flagType;
		try {
			ArrayList<View> allChildrens = getAllChildren(configItemsLayout);
			Log.i(MainActivity.logTag, "rewriteDataFromUI phones.size:" + allChildrens.size());

			if (allChildrens.size() > 0) {
				for (int numberI = 0; numberI < allChildrens.size(); numberI++) {
					if (allChildrens.get(numberI).getTag() != null) {
						tag = (Integer) allChildrens.get(numberI).getTag();

						// The index is masked to 8 bits; for example tag 264 gives index 1 and
						// type 8.
						phoneIndex = ((tag >> 8) & 0xFF);
						flagType = tag & 0xFF;

						if (flagType == 8) {
							EditText phoneItem = (EditText) allChildrens.get(numberI);
							if (phones.size() > 0 && phoneIndex < phones.size()) {
								Log.i(MainActivity.logTag, "rewriteDataFromUI store phone number:" + phoneItem.getText().toString());
								phones.get(phoneIndex).deviceName = phoneItem.getText().toString();
							}
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the count, each phone's number and flags under indexed keys, and the DSPIN, with one
	 * commit per value. With an empty list nothing is written and the earlier saved configuration
	 * stays; entries beyond a smaller new count stay too, but compareSentConfiguration reads only
	 * up to the stored count.
	 */
	void savePhonesToPrefs(Vector<PhoneOnDevice> phones, String dspin) {
		try {
			SharedPreferences sharedPrefs = MainActivity.instance.getSharedPreferences(Config.configPrefsName, 0);

			if (phones.size() > 0) {
				sharedPrefs.edit().putInt(phonesCountKey, phones.size()).commit();

				for (int numberI = 0; numberI < phones.size(); numberI++) {
					sharedPrefs.edit().putString(phoneNumberKeyPrefix + numberI, phones.get(numberI).deviceName).commit();
					sharedPrefs.edit().putInt(phoneConfigKeyPrefix + numberI, phones.get(numberI).signalStrength).commit();
				}

				sharedPrefs.edit().putString(dspinKey, dspin).commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets only the actual-DSPIN field; called before onActivityCreated has bound it, the call
	 * throws and the exception is printed and ignored.
	 */
	void setActualDspin(String actualDspin) {
		try {
			actualDspinField.setText(actualDspin);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs an active car, else only a toast is shown; the history entry is added for any active
	 * car, but the SMS goes out only while SMS commands are enabled.
	 */
	void sendConfiguration() {
		try {
			if (!MainActivity.instance.hasActiveCar()) {
				Toast.makeText(getActivity(),
						R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
				return;
			}

			History.instance.addEntry(getActivity(), 15,
					-1, MainActivity.getActiveCarPhone());

			if (MainActivity.smsCommandsEnabled) {
				Common.setSmsWriteConfig(getActivity(), true);
				MainActivity.instance.startCheckingWriteConfigTimeout();

				// Uses the re-entered field, trimmed, as validateInput checked it.
				String newDspin = reenterDspinField.getText().toString().trim();

				// Saved before sending so compareSentConfiguration has the sent phones and DSPIN
				// to compare with.
				savePhonesToPrefs(phones, newDspin);

				String smsText = Parser.prepareConfigurationCode(phones, newDspin);
				SMS.ConfigGSMWrite(smsText);
			} else {
				Toast.makeText(getActivity(), "wysyłanie sms'ów zablokowane w " +
						"menu debugowym", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Views are looked up on the activity rather than on this fragment's view, so they must
	 * already be in the activity's hierarchy. Tags 6 and 7 route the two buttons through onClick,
	 * and the fields and rows are filled from dspin and phones set earlier by setPhones.
	 */
	@Override
	public void onActivityCreated(Bundle args) {
		super.onActivityCreated(args);

		instance = this;

		Activity parentActivity = getActivity();

		actualDspinField = (EditText) parentActivity.findViewById(R.id.editText_actual_dspin);
		newDspinField = (EditText) parentActivity.findViewById(R.id.editText_enter_new_dspin);
		reenterDspinField = (EditText) parentActivity.findViewById(R.id.editText_reenter_new_dspin);
		phonesListTitle = (TextView) parentActivity.findViewById(R.id.textView_device_phones_list_title);
		configTitle = (TextView) parentActivity.findViewById(R.id.textView_config_title);
		addPhoneButton = (Button) parentActivity.findViewById(R.id.button_config_add_phone_number);
		configureDeviceButton = (Button) parentActivity.findViewById(R.id.button_config_configure_device);
		configItemsLayout = (LinearLayout) parentActivity.findViewById(R.id.linearLayout_config_items);
		phonesScrollView = (ScrollView) parentActivity.findViewById(R.id.scrollView_device_phones);

		try {
			addPhoneButton.setTag(6);
			configureDeviceButton.setTag(7);

			addPhoneButton.setOnClickListener(this);
			configureDeviceButton.setOnClickListener(this);

			// If this line throws, the catch skips the rest of the setup, including the DSPIN
			// fields and the phone rows.
			String configTitleText = getActivity().getString(R.string.STR_CAR_EDIT_DEVICE_CONFIGURATION_TITLE) +
					"\n" + MainActivity.cars.get(MainActivity.activeCarIndex).carCode;
			configTitle.setText(configTitleText);
			actualDspinField.setText(dspin);
			newDspinField.setText(dspin);
			reenterDspinField.setText(dspin);

			refreshPhonesList();

			InputMethodManager imm = (InputMethodManager)parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(newDspinField.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when inflation throws, leaving the fragment without a view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(R.layout.fragment_device_configuration, container, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;

	}

	/**
	 * Decodes a tag set in refreshPhonesList or onActivityCreated; each flag checkbox flips its
	 * bit with XOR, keeping the model in step with the checkbox's own toggle, and an index outside
	 * the list returns with no change.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int tag = (Integer) v.getTag();

			int phoneIndex = tag >> 8;
			int flagType = tag & 0xFF;

			switch (flagType) {
				case 6:
					addPhone();
					break;
				case 5:
					deletePhone(phoneIndex);
					break;
				case 1:
					if (phoneIndex < 0 || phoneIndex > phones.size() - 1) {
						return;
					}
					phones.get(phoneIndex).signalStrength = phones.get(phoneIndex).signalStrength ^ 8;
					break;
				case 2:
					if (phoneIndex < 0 || phoneIndex > phones.size() - 1) {
						return;
					}
					phones.get(phoneIndex).signalStrength = phones.get(phoneIndex).signalStrength ^ 4;
					break;
				case 3:
					if (phoneIndex < 0 || phoneIndex > phones.size() - 1) {
						return;
					}
					phones.get(phoneIndex).signalStrength = phones.get(phoneIndex).signalStrength ^ 2;
					break;
				case 4:
					if (phoneIndex < 0 || phoneIndex > phones.size() - 1) {
						return;
					}
					phones.get(phoneIndex).signalStrength = phones.get(phoneIndex).signalStrength ^ 1;

					// Turning AP on also forces bit 2 on and ticks the same row's SMS checkbox,
					// found by scanning for tag type 3 with that index; for example flags 0 become
					// 1 after the toggle and then 3. Turning AP off leaves bit 2 as it is.
					if (((CheckBox) v).isChecked()) {
						if ((phones.get(phoneIndex).signalStrength & 2) == 0) {
							phones.get(phoneIndex).signalStrength = phones.get(phoneIndex).signalStrength |
									2;
							ArrayList<View> allChildrens = getAllChildren(configItemsLayout);
							Log.i(MainActivity.logTag, "allChildrens size:" + allChildrens.size());

							for (int numberI = 0; numberI < allChildrens.size(); numberI++) {
								if (allChildrens.get(numberI).getTag() != null) {
									tag = (Integer) allChildrens.get(numberI).getTag();
									flagType = tag & 0xFF;
									if (flagType == 3) {
										int childPhoneIndex = (tag >> 8);
										if (childPhoneIndex == phoneIndex) {
											CheckBox selectPhoneCB = (CheckBox) allChildrens.get(numberI);
											if (selectPhoneCB != null) {
												selectPhoneCB.setChecked(true);
											}
										}
									}
								}
							}

							return;
						}
					}

					break;
				case 7:
					confirmConfiguration();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * On IME Done, stores the edited text into the phone named by the tag. Returning false leaves
	 * the action unconsumed, so the default Done handling still runs.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.i(MainActivity.logTag, "DeviceConfiguration onEditorAction actionId:" + actionId);

		if (actionId == EditorInfo.IME_ACTION_DONE) { //key bord done
			int tag = (Integer) v.getTag();
			int phoneIndex = tag >> 8;
			int flagType = tag & 0xFF;


			if (flagType == 8 && phones.size() > 0 && phoneIndex < phones.size()) {
				phones.get(phoneIndex).deviceName = v.getText().toString();
			}
		}

		return false;
	}

	/**
	 * Requires both DSPIN entries, trimmed, to match and the DSPIN to be 5 characters long, then
	 * requires every phone number to be valid. The first failure shows a dialog and returns false,
	 * and any exception also yields false.
	 */
	boolean validateInput() {
		boolean retval = false;
		try {
			String newDspin = reenterDspinField.getText().toString().trim();
			if (!newDspin.equals(newDspinField.getText().toString().trim())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.STR_CAR_EDIT_DEVCONF_POPUP_ERROR_TITLE);
				builder.setMessage(R.string.STR_CAR_EDIT_DEVCONF_POPUP_DSPIN_DIFFERENT_TEXT);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setNegativeButton(android.R.string.ok, null);
				dialog = builder.show();
				dialog.setCanceledOnTouchOutside(false);
				return retval;
			}

			if(newDspin.length() != 5){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.STR_CAR_EDIT_DEVCONF_POPUP_ERROR_TITLE);
				builder.setMessage(R.string.STR_CAR_EDIT_DEVCONF_POPUP_DSPIN_TOO_SHORT_TEXT);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setNegativeButton(android.R.string.ok, null);
				dialog = builder.show();
				dialog.setCanceledOnTouchOutside(false);
				return retval;
			}

			// Pulls typed numbers into the model so numbers not yet confirmed with Done are
			// validated as well.
			storePhonesFromUi();

			if (phones.size() > 0) {
				for (int phoneI = 0; phoneI < phones.size(); phoneI++) {
					PhoneOnDevice currPhone = phones.get(phoneI);
					if (!MainActivity.instance.isValidPhoneNumber(currPhone.deviceName)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.STR_CAR_EDIT_DEVCONF_POPUP_NUMBER_ERROR_TITLE);
						builder.setMessage(R.string.STR_CAR_EDIT_DEVCONF_POPUP_NUMBER_ERROR_TEXT);
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setNegativeButton(android.R.string.ok, null);
						dialog = builder.show();
						dialog.setCanceledOnTouchOutside(false);
						return retval;
					}
				}
			}

			retval = true;

		} catch (Exception e) {

		}
		return retval;
	}

	/**
	 * Dismisses the tracked dialog so it does not stay attached to the paused activity's window.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Replaces the phone list and the DSPIN. phoneFlags must have at least as many
	 * entries as phoneNumbers. The first phone keeps bits 0 to 3, the others bits 0 to 2; for
	 * example, 0x1F becomes 0x0F for the first phone and 0x07 for the rest.
	 */
	public void setPhones(Vector<String> phoneNumbers, Vector<Integer> phoneFlags, String actualDspin) {
		phones.clear();

		// This method does not update the views; onActivityCreated copies dspin and phones into
		// them.
		dspin = actualDspin;

		if (phoneNumbers.size() > 0) {
			String number;
			int flags;
			PhoneOnDevice phoneOnDevice;

			for (int numberIdx = 0; numberIdx < phoneNumbers.size(); numberIdx++) {
				number = phoneNumbers.get(numberIdx);
				flags = phoneFlags.get(numberIdx);

				if (numberIdx == 0) { //first (main) phone, it can forward sms's
					flags &= 0x0F;
				} else {
					flags &= 0x07;
				}

				phoneOnDevice = new PhoneOnDevice(number, flags);
				phones.add(phoneOnDevice);
			}
		}
	}
}
