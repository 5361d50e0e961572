/*
 * Runs the screen that adds a vehicle entry or edits the active entry in MainActivity.cars, and
 * that pairs or unpairs a Bluetooth LE device and sets its joker options for that vehicle. After
 * the activity is created, initUi binds the views, gives click targets integer tags that onClick
 * dispatches on, and fills the form either blank (when the static isNewCar is true) or from the
 * active car. saveCar checks the PIN, the phone number, that the number is not already used and
 * the aux time, then appends or replaces the Car, saves settings and returns to the car list.
 * Pairing runs in startBlePairing's background polling thread and ends through the blePairFinish
 * callback, a 30 s timeout or a cancel. Each of these hides the shared static progress overlay,
 * and updateBleSwitches then rebuilds the pair button and checkbox states from BleController on
 * the UI thread.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.custom.TimePickerSeconds;
import com.obtera.ds.tytangps.za.R;

import blesupport.BleStateListener;

/**
 * Acts as its own click listener for the tagged icons and buttons, and as a BleStateListener that
 * receives pairing results once initUi has registered it in BleController.uiListener.
 */
public class EditCarFragment extends Fragment implements View.OnClickListener, BleStateListener {
	/**
	 * The no-argument Handler is bound to the looper of the thread that constructs the fragment.
	 * The focus helpers post through it, so requestFocus and the keyboard toggle run in a later
	 * message and not inside the click callback.
	 */
	private Handler handler = new Handler();
	
	EditText carNameEdit,carRegistrationEdit,pinCodeEdit,pinCodeReenterEdit,gsmPhoneEdit,auxNameEdit;
	Button acceptButton,cancelButton,deviceConfigButton,blePairButton,setPinValetButton;
	ImageView connectionSmsIcon,connectionBtIcon,connectionInternetIcon;
	ImageView auxIcon1,auxIcon2,auxIcon3,auxIcon4,auxIcon5,auxIcon6,auxIcon7,auxIcon8,auxIcon9,auxIconChosen;
	ImageView carNameIcon,carDescriptionIcon,dspinIcon,dspinShowIcon,gsmNumberIcon,auxNameIcon;
	CheckBox auxActiveCheckBox;
	CheckBox bleJokerFunctionCheckBox,bleJokerMovingCheckBox,bleJokerManualAuthCheckBox;

	/**
	 * Static mode switch read by initUi and saveCar: true gives a blank form that appends a new
	 * car, false loads and overwrites the car at MainActivity.activeCarIndex.
	 */
	public static boolean isNewCar=true;
	LinearLayout auxItemLayout;
	RadioButton customTimeRadio;
	LinearLayout auxTimesLayout,customTimeLayout;
	TimePickerSeconds customTimePicker;
	
	RelativeLayout bleLayout;
	TextView blePairedWithText,auxTitleText,auxTitleTextView;
	HorizontalScrollView auxIconsScrollView;		
	/**
	 * Selected link type: 100 highlights the SMS icon, 102 the BT icon and 101 the internet icon.
	 * saveCar copies it into car.level.
	 */
	int connectionType=100;
	/**
	 * Index of the chosen aux icon. Icon taps set it to 0 to 8 and saveCar stores it in
	 * car.iconIndex.
	 */
	int auxIconIndex=0;

	/**
	 * Non-null exactly while the pairing overlay is attached. showPairProgressBar refuses to add a
	 * second overlay, and handleBackPressed uses it to choose between cancelling and leaving the
	 * screen.
	 */
	public static View blePairProgressView=null;
	public static SetPINValetDialog setPinValetDialog=null;
		
	/**
	 * Set by each accepted pair/unpair tap and cleared 500 ms later by debouncePairClick, so
	 * repeated taps in that window do nothing.
	 */
	boolean pairClickBlocked=false;
	
	public EditCarFragment() {}

	@Override
	public void updateUI() {
	}

	@Override
	public void blePairFinish(int result) {
		Log.i(MainActivity.logTag, "EditCarFragment blePairFinish()");
		//1-success, 2-paired list full, 3-timeout, 4-cancelled
		BleController.inPairMode=false;
		
		hidePairProgressBar();
		
		switch(result){
			case 1:{
				//success
				showPairSuccessDialog();
				// On success the vehicle's BLE state is refreshed only on API 21 and later, the
				// same guard the pairing entry point uses.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
					BleController.updateBleStateForVehicle(MainActivity.instance, false);
				}
			}break;
			case 2:{
				//error - paired list full
				showPairListFullError();
				Common.playCommandFail(MainActivity.instance);
			}break;
			case 3:{
				//error - timeout
				MainActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {					
						showPairTimeoutInfo();
					}
				});
				Common.playCommandFail(MainActivity.instance);
			}break;
			case 4:{
				//cancelled
				cancelBlePairing();
			}break;
		}
		
		//UI
		try{
			// The UI is refreshed whatever the result. The pair button gets focus and the switches
			// are rebuilt from the stored BLE state.
			Activity act=MainActivity.instance;
			if(act!=null){
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						blePairButton.requestFocus();	
						
						try{
							// The checkbox is first set from the BLE use flag. updateBleSwitches
							// then sets it again from the joker flag when the vehicle is paired,
							// or unchecks it when it is not.
							bleJokerFunctionCheckBox.setChecked(BleController.isActiveVehicleBleUse());
						}catch(Exception e){
							e.printStackTrace();
						}
						updateBleSwitches();
					}
				});
			}
		}catch(Exception e){
			e.toString();
		}//end UI
	}

	@Override
	public void updateValetState() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view=null;
		
		try{
			view= inflater.inflate(R.layout.fragment_edit_car, container, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return view;
	}// end of onCreateView() method

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
	    super.onActivityCreated(savedInstanceState);
	    initUi();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	void initUi(){
		Log.i(MainActivity.logTag, "EditCarFragment initUI()");
		// The fragment receives BLE callbacks such as blePairFinish only when the range feature is
		// on.
		if(BleController.rangeEnabled)BleController.uiListener=this;
		
		Activity act=getActivity();

		ScrollView scrollView=(ScrollView)act.findViewById(R.id.scrollView_edit_device);
		carNameEdit=(EditText)act.findViewById(R.id.editText_car_name);
		carRegistrationEdit=(EditText)act.findViewById(R.id.editText_car_registr_number);
		pinCodeEdit=(EditText)act.findViewById(R.id.editText_pin_code);
		pinCodeReenterEdit=(EditText)act.findViewById(R.id.editText_pin_code_reenter);
		gsmPhoneEdit=(EditText)act.findViewById(R.id.editText_gsm_phone_number);
		auxNameEdit=(EditText)act.findViewById(R.id.editText_aux_name);
		auxIconsScrollView=(HorizontalScrollView)act.findViewById(R.id.horizontalScrollView1);
		auxTitleText=(TextView)act.findViewById(R.id.textView_edit_car_aux_title);
		connectionSmsIcon=(ImageView)act.findViewById(R.id.ImageView_car_connection_sms);
		connectionBtIcon=(ImageView)act.findViewById(R.id.ImageView_car_connection_bt);
		connectionInternetIcon=(ImageView)act.findViewById(R.id.ImageView_car_connection_internet);

		acceptButton=(Button)act.findViewById(R.id.button_accept);
		cancelButton=(Button)act.findViewById(R.id.button_cancel);
		deviceConfigButton=(Button)act.findViewById(R.id.button_device_configuration);
		carNameIcon=(ImageView)act.findViewById(R.id.imageView_edit_car_name);
		carDescriptionIcon=(ImageView)act.findViewById(R.id.imageView_edit_car_description);
		dspinIcon=(ImageView)act.findViewById(R.id.imageView_edit_car_dspin);
		dspinShowIcon=(ImageView)act.findViewById(R.id.imageView_edit_car_dspin_show);
		gsmNumberIcon=(ImageView)act.findViewById(R.id.imageView_edit_car_gsm_number);
		auxNameIcon=(ImageView)act.findViewById(R.id.imageView_edit_car_aux_name);
		auxIcon1=(ImageView)act.findViewById(R.id.imageView_aux_icon_1);
		auxIcon2=(ImageView)act.findViewById(R.id.imageView_aux_icon_2);
		auxIcon3=(ImageView)act.findViewById(R.id.imageView_aux_icon_3);
		auxIcon4=(ImageView)act.findViewById(R.id.imageView_aux_icon_4);
		auxIcon5=(ImageView)act.findViewById(R.id.imageView_aux_icon_5);
		auxIcon6=(ImageView)act.findViewById(R.id.imageView_aux_icon_6);
		auxIcon7=(ImageView)act.findViewById(R.id.imageView_aux_icon_7);
		auxIcon8=(ImageView)act.findViewById(R.id.imageView_aux_icon_8);
		auxIcon9=(ImageView)act.findViewById(R.id.imageView_aux_icon_9);
		auxIconChosen=(ImageView)act.findViewById(R.id.imageView_aux_icon_choosed);
		auxActiveCheckBox=(CheckBox)act.findViewById(R.id.checkBox_aux_active);
		auxItemLayout=(LinearLayout)act.findViewById(R.id.linearLayout_edit_car_aux_item);
		auxTimesLayout=(LinearLayout)act.findViewById(R.id.linearLayout_aux_times_all);
		RelativeLayout auxTimeTitleLayout=(RelativeLayout)act.findViewById(R.id.relativeLayout_edit_car_aux_item);

		auxTitleTextView=(TextView)act.findViewById(R.id.textView_aux_time_title);
		
		customTimeLayout=(LinearLayout)act.findViewById(R.id.linearlayout_aux_custom_time);
		customTimePicker=(TimePickerSeconds)act.findViewById(R.id.timePicker_aux_custom_time);
		customTimeRadio=(RadioButton)act.findViewById(R.id.radioButton_aux_time_custom);

		bleLayout=(RelativeLayout)act.findViewById(R.id.rl_ble);

		blePairButton=(Button)act.findViewById(R.id.button_edit_car_ble_pair_unpair);
		blePairedWithText=(TextView)act.findViewById(R.id.textView_edit_car_ble_paired_with);
		
		bleJokerFunctionCheckBox=(CheckBox)act.findViewById(R.id.checkBox_edit_car_ble_joker_function);
		bleJokerMovingCheckBox=(CheckBox)act.findViewById(R.id.checkBox_edit_car_ble_joker_moving);
		bleJokerManualAuthCheckBox=(CheckBox)act.findViewById(R.id.checkBox_edit_car_ble_joker_manual_auth);
		
		setPinValetButton=(Button)act.findViewById(R.id.button_edit_car_set_pin_valet);

		// The BLE widgets are wired in their own try block, so a failure there still lets the form
		// setup below run.
		try{
			// While the eye icon is held, both PIN fields show plain text. On release or cancel
			// they are masked again. Returning true consumes every event, so the icon never fires
			// a click.
			dspinShowIcon.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility") 
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action=event.getAction();
					switch(action){
						case MotionEvent.ACTION_DOWN:{
							pinCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
							pinCodeReenterEdit.setInputType(InputType.TYPE_CLASS_TEXT);
						}break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:{
							pinCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
							pinCodeReenterEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}break;
					}
					return true;
				}
			});

			blePairButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBlePairUnpairClicked();
				}
			});//end pair

			//JOKER
			bleJokerFunctionCheckBox.setChecked(BleController.isActiveVehicleBleJoker());
			// An OnClickListener is used rather than a checked-change listener, so only user taps
			// reach BleController. The programmatic setChecked calls in updateBleSwitches do not
			// re-trigger these handlers.
			bleJokerFunctionCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View v) {
					onBleJokerFunctionChanged(bleJokerFunctionCheckBox.isChecked());
				}
			});//end joker	

			bleJokerManualAuthCheckBox.setChecked(BleController.isActiveVehicleJokerMan());
			bleJokerManualAuthCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBleJokerManualAuthChanged(bleJokerManualAuthCheckBox.isChecked());
				}
			});//end manual auth
			
			bleJokerMovingCheckBox.setChecked(BleController.isJokerMovingEnabled());
			bleJokerMovingCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBleJokerMovingChanged(bleJokerMovingCheckBox.isChecked());
				}
			});//end moving

			//Modes/PIN
			setPinValetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					onSetPinValetClicked();
				}
			});
		}catch(Exception e){
			e.printStackTrace();
			Log.i(MainActivity.logTag, "EditCarFragment initUI() BLE UI Exception: "+e);
		}
			
		try{
			// When the icon strip takes focus, focus is taken from the aux name field and the soft
			// keyboard is toggled for that field's window.
			auxIconsScrollView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if(hasFocus){
				        auxNameEdit.clearFocus();
						Log.i(MainActivity.logTag,"svHorizontalAuxIcons onFocusChange() try hide keyboard");
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInputFromWindow(auxNameEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
					}
				}
			});
			
			// These integer tags are the keys onClick switches on: 100 to 108 select an aux icon,
			// 200 to 202 are the accept, cancel and config buttons, 300 to 304 focus a text field,
			// and 305 to 306 choose the link type.
			connectionSmsIcon.setTag(305);
			connectionBtIcon.setTag(306);
			connectionInternetIcon.setTag(307);
			acceptButton.setTag(200);
			cancelButton.setTag(201);
			deviceConfigButton.setTag(202);
			carNameIcon.setTag(300);
			carDescriptionIcon.setTag(301);
			dspinIcon.setTag(302);
			gsmNumberIcon.setTag(303);
			auxNameIcon.setTag(304);
			auxIcon1.setTag(100);
			auxIcon2.setTag(101);
			auxIcon3.setTag(102);
			auxIcon4.setTag(103);
			auxIcon5.setTag(104);
			auxIcon6.setTag(105);
			auxIcon7.setTag(106);
			auxIcon8.setTag(107);
			auxIcon9.setTag(108);
			
			connectionSmsIcon.setOnClickListener(this);
			connectionBtIcon.setOnClickListener(this);
			connectionInternetIcon.setOnClickListener(this);
			acceptButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			deviceConfigButton.setOnClickListener(this);
			carNameIcon.setOnClickListener(this);
			carDescriptionIcon.setOnClickListener(this);
			dspinIcon.setOnClickListener(this);
			gsmNumberIcon.setOnClickListener(this);
			auxNameIcon.setOnClickListener(this);
			auxIcon1.setOnClickListener(this);
			auxIcon2.setOnClickListener(this);
			auxIcon3.setOnClickListener(this);
			auxIcon4.setOnClickListener(this);
			auxIcon5.setOnClickListener(this);
			auxIcon6.setOnClickListener(this);
			auxIcon7.setOnClickListener(this);
			auxIcon8.setOnClickListener(this);
			auxIcon9.setOnClickListener(this);
			
			// This is a checked-change listener, so the setChecked calls further down also show or
			// hide the aux section. The explicit setAuxItemVisible calls cover the case where the
			// checked state does not change.
			auxActiveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setAuxItemVisible(isChecked);					
				}//end onCheckedChanged
			});//end CheckAUX listener
			
			auxIconChosen.setImageResource(AuxFragment.getAuxIconRes(auxIconIndex));
			
			// Must run before setAuxTimeChecked, because it assigns the second-count tags that
			// setAuxTimeChecked compares against.
			setupAuxTimeButtons();
			
			if(isNewCar)deviceConfigButton.setVisibility(View.GONE);
			
			// New-car defaults are SMS link, icon 0, aux active and a 1 s time. The BLE block and
			// the valet button stay hidden because the entry does not exist in the list yet.
			if(isNewCar){				
				carNameEdit.setText("");
				carRegistrationEdit.setText("");
				pinCodeEdit.setText("");
				pinCodeReenterEdit.setText("");
				gsmPhoneEdit.setText("");
				auxNameEdit.setText("");

				connectionType=100;
				auxIconIndex=0;
				auxTitleText.setText(R.string.STR_CAR_EDIT_CAR_AUX_INACTIVE_ICON_TITLE);

				acceptButton.setText(R.string.STR_DODAJ);
				auxActiveCheckBox.setChecked(true);
				
				setAuxItemVisible(true);

				// 1 equals the tag of the first preset, so the 1 s radio is checked and the custom
				// picker stays hidden.
				setAuxTimeChecked(1);

				bleLayout.setVisibility(View.GONE);
				setPinValetButton.setVisibility(View.GONE);
			}else{
				// Edit mode loads the active car with this field mapping: name from carCode,
				// registration from carModel, the PIN into both PIN fields from carBrand, phone
				// from carVin and aux name from displayName. saveCar writes the values back with
				// the same mapping.
				Car car=MainActivity.cars.get(MainActivity.activeCarIndex);
				Log.i(MainActivity.logTag, "edited car DSPIN:<hidden>");

				carNameEdit.setText(car.carCode);
				carRegistrationEdit.setText(car.carModel);
				pinCodeEdit.setText(car.carBrand);
				pinCodeReenterEdit.setText(car.carBrand);
				gsmPhoneEdit.setText(car.carVin);
				auxNameEdit.setText(car.displayName);

				// An icon index with no matching resource is ignored here, and the default image
				// stays.
				try{
					auxIconChosen.setImageResource(AuxFragment.getAuxIconRes(car.iconIndex));
				}catch(Exception e){}
				
				connectionType=car.level;
				auxIconIndex=car.iconIndex;
				showAuxIconTitle(AuxFragment.getAuxIconRes(auxIconIndex));

				acceptButton.setText(R.string.STR_ACCEPT);
				auxActiveCheckBox.setChecked(car.active);
				
				setAuxItemVisible(car.active);

				// A stored duration equal to a preset tag checks that preset. Any other value
				// selects custom and loads the picker.
				setAuxTimeChecked(car.durationSeconds);
						
			}//end not new car
			
			// In both modes the PIN fields start as masked numeric input.
			pinCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			pinCodeReenterEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);

			updateConnectionIcons();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Called outside the try block, so the BLE labels are refreshed even if the form setup
		// above threw.
		updateBleSwitches();//initUI
	}//end initUI()

	/**
	 * While the pairing overlay exists, back cancels the pairing instead of leaving for the car
	 * list.
	 */
	public void handleBackPressed(){
		Log.i(MainActivity.logTag, "EditCarFragment backPressed()");
		try{
			if(EditCarFragment.blePairProgressView!=null)cancelBlePairing();
			else{
				Navigator.showCars(MainActivity.instance);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		// Every view that uses this listener was given an Integer tag in initUi. A view without a
		// tag would fail this unboxing.
		int tag=(int)view.getTag();

		switch(tag){
			case 300:{
				focusCarNameField();
			}break;
			case 301:{
				focusRegistrationField();
			}break;
			case 302:{
				focusPinCodeField();
			}break;
			case 303:{
				focusGsmPhoneField();
			}break;
			case 304:{
				focusAuxNameField();
			}break;
			case 305:{
				selectSmsConnection();
			}break;
			case 306:{
				selectBtConnection();
			}break;
			case 202:{
				openDspinConfig();
			}break;
			case 200:{
				saveCar();
			}break;
			case 201:{
				goBackToCars();
			}break;
			// Icon tags map to index tag minus 100. For example, tag 104 selects index 4.
			case 100:{
				auxIconIndex=0;
			}break;
			case 101:{
				auxIconIndex=1;
			}break;
			case 102:{
				auxIconIndex=2;
			}break;
			case 103:{
				auxIconIndex=3;
			}break;
			case 104:{
				auxIconIndex=4;
			}break;
			case 105:{
				auxIconIndex=5;
			}break;
			case 106:{
				auxIconIndex=6;
			}break;
			case 107:{
				auxIconIndex=7;
			}break;
			case 108:{
				auxIconIndex=8;
			}break;
			default:break;
		}

		// Runs after every tap, whichever case matched, so for non-icon tags it simply redraws the
		// current icon choice and title.
		try{
			auxIconChosen.setImageResource(AuxFragment.getAuxIconRes(auxIconIndex));
			showAuxIconTitle(AuxFragment.getAuxIconRes(auxIconIndex));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void goBackToCars(){
		goToCars();
	}
	
	/**
	 * Each focus helper posts to the handler, gives its field focus and toggles the soft keyboard
	 * for that field's window. The four helpers below differ only in the target field.
	 */
	public void focusAuxNameField(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				auxNameEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInputFromWindow(auxNameEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			}
		});
	}

	/**
	 * Selecting BT sets link type 102 and redraws the three icons, leaving only the BT icon white.
	 */
	public void selectBtConnection(){
		Log.i(MainActivity.logTag, "EnterCodeFragment onClickEditConnectionBT()");
		connectionType=102;
		updateConnectionIcons();
	}
	
	/**
	 * Selecting SMS sets link type 100 and redraws the icons.
	 */
	public void selectSmsConnection(){
		connectionType=100;
		updateConnectionIcons();
	}
	
	public void focusPinCodeField(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				pinCodeEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInputFromWindow(pinCodeEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			}
		});
	}

	public void focusRegistrationField(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				carRegistrationEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInputFromWindow(carRegistrationEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			}
		});
	}

	public void focusGsmPhoneField(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				gsmPhoneEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInputFromWindow(gsmPhoneEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			}
		});
	}

	public void focusCarNameField(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				carNameEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInputFromWindow(carNameEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			}
		});
	}

	/**
	 * Replaces fragment_container with the code-entry screen, passing a prompt string and the mode
	 * argument 1 as given.
	 */
	void openDspinConfig(){
		Log.i(MainActivity.logTag, "EnterCodeFragment onClickEnterCodeConfig");
		Navigator.showEnterCode(getActivity(),R.string.STR_ENTER_DSPIN_CODE_TO_READ_CONFIG,R.id.fragment_container,1);
	}

	/**
	 * The checks run in this order: PINs match, PIN is 5 characters, phone is valid, phone is not
	 * used by another car, custom time is in range. The first failure shows a toast and leaves the
	 * form open with nothing saved.
	 */
	public void saveCar(){
		Car car=new Car();
		
		boolean pinCodeOk=false;
		// Both PIN fields are compared after trimming, so "12345 " and "12345" count as a match.
		boolean pinOkReEnter=pinCodeEdit.getText().toString().trim().equals(pinCodeReenterEdit.getText().toString().trim());
		if(!pinOkReEnter)Toast.makeText(getActivity(),R.string.STR_CAR_EDIT_CAR_PIN_MISMATCHED, Toast.LENGTH_SHORT).show();
		else{
			car.carCode=carNameEdit.getText().toString().trim();
			if(car.carCode.length()<1)car.carCode="";
			
			car.carModel=carRegistrationEdit.getText().toString().trim();
			if(car.carModel.length()<1)car.carModel="";
			
			car.carBrand=pinCodeEdit.getText().toString().trim();
			// The trimmed PIN must be exactly 5 characters. For example, "1234" or "123456" shows
			// the incorrect-PIN toast and stops the save.
			if(car.carBrand.length()!=5)Toast.makeText(getActivity(),R.string.STR_CAR_EDIT_INCORRECT_CAR_PIN_CODE, Toast.LENGTH_SHORT).show();
			else{
				pinCodeOk=true;
			}
		}
		
		if(pinCodeOk){
			car.carVin=gsmPhoneEdit.getText().toString().trim();
			// If the validity check itself throws, the exception is only logged and the save
			// continues as if the number were valid.
			try{
				if(!MainActivity.instance.isValidPhoneNumber(car.carVin)){
					Toast.makeText(getActivity(),R.string.STR_CAR_EDIT_INCORRECT_CAR_PHONE_NUMBER, Toast.LENGTH_SHORT).show();
					return;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			boolean auxOk=false;
			// findCarIndex gives the index of the car that already uses this number, or a negative
			// value if none does. A match is rejected unless this is an edit and the match is the
			// car being edited. For example, editing car 2 without changing its number gives 2 ==
			// activeCarIndex and is allowed. Adding a car with car 0's number is rejected.
			int foundExisting=SMSReceiver.findCarIndex(car.carVin);
			if(foundExisting>=0 && !(!isNewCar && foundExisting==MainActivity.activeCarIndex))Toast.makeText(getActivity(),R.string.STR_CAR_EDIT_CAR_PHONE_NUMBER_EXIST, Toast.LENGTH_SHORT).show();
			else{
				car.displayName=auxNameEdit.getText().toString().trim();
				if(car.displayName.length()<1)car.displayName="";
				car.level=connectionType;
				car.iconIndex=auxIconIndex;
				car.active=auxActiveCheckBox.isChecked();

				// A custom time must be 1 to 65534 s inclusive. durationSeconds is set before the
				// check, but a failed check returns and the new Car is dropped.
				if(customTimeRadio.isChecked()){
					try{
						int seconds=customTimePicker.getTimeInSeconds();
						car.durationSeconds=seconds;
						if(seconds>=1 && seconds<=65534)auxOk=true;
					}catch(Exception e){
						e.printStackTrace();
					}
					
					if(!auxOk){
						Toast.makeText(getActivity(),R.string.STR_CAR_EDIT_CAR_AUX_TIME_CUSTOM_ERROR, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				else{
					// A preset is checked, so its tag value becomes the duration.
					auxOk=true;
					car.durationSeconds=getAuxTimeSeconds();
				}
				
				Log.i(MainActivity.logTag, "auxTimeSeconds:"+car.durationSeconds);
				
				int pairedIndexToRemove=-1;
				
				// A new car gets a fresh id and is appended. The previously active index is kept
				// so that car's BLE connection can be stopped after saving.
				if(isNewCar){
					car.selectedPhone=Common.nextCarId();
					MainActivity.cars.add(car);
					pairedIndexToRemove=MainActivity.activeCarIndex;
					// The newly appended car becomes the active one. This must happen before
					// saveSettings, and before the getCarId call below, which uses the old index.
					MainActivity.activeCarIndex=MainActivity.cars.size()-1;
					Toast.makeText(getActivity(),R.string.STR_CAR_ADDED, Toast.LENGTH_SHORT).show();
					
				}
				else{
					try{
						// Editing builds a fresh Car, so bufferSize (the device type) is copied from the old
						// entry before set() replaces it. Without this, that data would be lost on
						// every edit.
						car.bufferSize=MainActivity.cars.get(MainActivity.activeCarIndex).bufferSize;
					}catch(Exception e){
						e.printStackTrace();
					}
					// Editing keeps the existing id, so the pairing lookups in this class, which
					// go by car id, still find the vehicle.
					car.selectedPhone=MainActivity.getActiveCarId();//existing id
					MainActivity.cars.set(MainActivity.activeCarIndex, car);
					Toast.makeText(getActivity(),R.string.STR_CAR_SAVED, Toast.LENGTH_SHORT).show();
				}
				
				// Settings are persisted after the list is changed and before the BLE teardown and
				// the state refresh.
				Common.saveSettings(MainActivity.instance);
														
				// After an add on API 21 or later, this stops the persistent BLE connection of the
				// previously active car, using the saved old index, and re-evaluates the joker for
				// the new active car.
				if(isNewCar && Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && pairedIndexToRemove>=0){
					BleController.sendBlePersistConnStop(MainActivity.instance,MainActivity.getCarId(pairedIndexToRemove));
					BleController.updateActiveVehicleJokerEnabled();
				}						
				
				try{
					// A failure while refreshing the cars state is only logged, so navigation back
					// to the list still happens.
					MainActivity.instance.refreshCarsState();
				}catch(Exception e){
					e.printStackTrace();
				}

				goToCars();						
			}
		}
	}

	//JOKER
	void onBleJokerFunctionChanged(boolean isChecked){
		Log.i(MainActivity.logTag, "EditCarFragment onClick_BLEJokerFunctionUse() isChecked:"+isChecked);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			boolean allow=true;
			if(isChecked && !BleController.checkBtAdapterOn(MainActivity.instance))allow=false;
			if(!allow)return;
			
			// Turning the joker on needs the Bluetooth adapter on: the check above returns early while
			// it is off. Turning it on shows the battery-optimisation info.
			if(isChecked)Common.checkBatteryOptimizations();
			
			BleController.updateJokerFunctionEnabled(MainActivity.instance, isChecked);
			// If the vehicle already has BLE use enabled, the joker state is recomputed. Otherwise
			// turning the joker on also sets the BLE use flag. Turning it off while BLE use is off
			// changes nothing more here.
			if(BleController.isActiveVehicleBleUse())BleController.updateActiveVehicleJokerEnabled();
			else{
				if(isChecked)BleController.updateBleUseFlag(MainActivity.instance, true);
			}
			// The moving service is re-evaluated after every change so it matches the new flags.
			BleController.updateJokerMovingService(MainActivity.instance);
		}
		updateBleSwitches();
	}
	/**
	 * Manual auth and the moving mode exclude each other. Enabling manual auth clears the moving
	 * flag, and onBleJokerMovingChanged clears manual auth in return. updateBleSwitches then shows
	 * the result.
	 */
	void onBleJokerManualAuthChanged(boolean isChecked){
		Log.i(MainActivity.logTag, "EditCarFragment onClick_BLEJokerManualAuth()");
		
		BleController.updateJokerManConfirm(MainActivity.instance,isChecked);
		if(isChecked)BleController.updateJokerMovingFlag(MainActivity.instance,false);
		
		BleController.updateActiveVehicleJokerEnabled();
		
		BleController.updateJokerMovingService(MainActivity.instance);
			
		updateBleSwitches();
	}
	void onBleJokerMovingChanged(boolean isChecked){
		Log.i(MainActivity.logTag, "EditCarFragment onClick_BLEJokerMoving()");
		BleController.updateJokerMovingFlag(MainActivity.instance,isChecked);
		
		if(isChecked){
			BleController.updateJokerManConfirm(MainActivity.instance,false);//disable manual auth
			BleController.updateActiveVehicleJokerEnabled();
		}
		
		BleController.updateJokerMovingService(MainActivity.instance);
		
		updateBleSwitches();
	}//end joker moving
	
	//pair
	void cancelBlePairing(){
		BleController.inPairMode=false;
		BleController.commandStarted=false;
		BleController.cancelBond();							
		hidePairProgressBar();
	}
	void onBlePairUnpairClicked(){
		Log.i(MainActivity.logTag, "EditCarFragment onClick_BLEPairUnpair()");
		// Taps do nothing when the range feature is off, below API 21, or within 500 ms of the
		// last accepted tap.
		if(!BleController.rangeEnabled || Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)return;	
		if(pairClickBlocked)return;
		pairClickBlocked=true;
		debouncePairClick();
				
		// An already paired vehicle goes to the unpair confirmation. Otherwise pairing starts once
		// the adapter is on and the paired list has room.
		if(BleController.getPairedIndexForVehicle(MainActivity.instance, MainActivity.getActiveCarId())>=0){
			confirmUnpair();
		}else{//pair
			boolean allow=true;
			if(!BleController.checkBtAdapterOn(MainActivity.instance))allow=false;
			if(!allow)return;
			
			// At most 10 paired devices are allowed. With 10 already paired, a message is shown
			// and no pairing starts.
			if(MainActivity.pairedBleDevices.size()>=10){
				Common.showDialog(MainActivity.instance.getResources().getString(R.string.STR_BLE_CANT_PAIR_LIST_PAIRED_FULL));	
				return;
			}

			startBlePairing();															
		}//end pair
	}
	
	//mode / pin valet
	void onSetPinValetClicked(){
		Log.i(MainActivity.logTag, "EditCarFragment onClick_SetPINValet()");
		showSetPINValetDialog();
	}

	/**
	 * The white variant of an icon marks the selected link type. Any value other than 101 or 102
	 * shows SMS as selected.
	 */
	void updateConnectionIcons(){
		switch(connectionType){
			case 100:{
				connectionSmsIcon.setImageResource(R.drawable.icon_sms_white);	
				connectionBtIcon.setImageResource(R.drawable.icon_bt);	
				connectionInternetIcon.setImageResource(R.drawable.icon_internet);	
			}break;			
			case 102:{
				connectionSmsIcon.setImageResource(R.drawable.icon_sms);	
				connectionBtIcon.setImageResource(R.drawable.icon_bt_white);	
				connectionInternetIcon.setImageResource(R.drawable.icon_internet);	
			}break;
			case 101:{
				connectionSmsIcon.setImageResource(R.drawable.icon_sms);	
				connectionBtIcon.setImageResource(R.drawable.icon_bt);	
				connectionInternetIcon.setImageResource(R.drawable.icon_internet_white);	
			}break;
			default:{
				// Any other value shows the SMS-selected icons.
				connectionSmsIcon.setImageResource(R.drawable.icon_sms_white);	
				connectionBtIcon.setImageResource(R.drawable.icon_bt);	
				connectionInternetIcon.setImageResource(R.drawable.icon_internet);		
			}
		}
	}
	
	void setAuxItemVisible(boolean show){
		int visibility=View.VISIBLE;
		if(!show)visibility=View.GONE;
		auxItemLayout.setVisibility(visibility);
	}//end setAuxItemVisible
	
	/**
	 * Walks auxTimesLayout, whose children must be LinearLayout rows holding only RadioButtons
	 * with Integer tags. It checks every radio whose tag equals seconds and unchecks the rest. For
	 * example, 300 checks the 5-minute preset. 45 matches nothing, so custom is checked with the
	 * picker at 45. Values of 0 or 70000 select custom with the picker at 1.
	 */
	void setAuxTimeChecked(int seconds){
		Log.i(MainActivity.logTag,"setAUXTimeButtonChecked:"+seconds);
		try{
			boolean found=false;
			int buttonsRows=auxTimesLayout.getChildCount();
			for(int i=0;i<buttonsRows;++i){
				LinearLayout row=(LinearLayout)auxTimesLayout.getChildAt(i);
				int buttonsInThisRow=row.getChildCount();
				for(int j=0;j<buttonsInThisRow;++j){
					RadioButton radio=(RadioButton)row.getChildAt(j);
					int radioVal=(int)radio.getTag();
					if(radioVal==seconds){
						radio.setChecked(true);
						found=true;
					}
					else radio.setChecked(false);
				}				
			}
			if(!found){
				customTimeRadio.setChecked(true);
				customTimeLayout.setVisibility(View.VISIBLE);
				if(seconds>=1 && seconds<=65535){
					
					customTimePicker.setTimeInSeconds(seconds);
				}else{
					customTimePicker.setTimeInSeconds(1);
				}
			}else customTimeLayout.setVisibility(View.GONE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}//end setAUXTimeButtonChecked(int seconds)
	
	/**
	 * A second start while a pairing is running is ignored. Incrementing pairProcessId makes any
	 * older polling thread see a different id and exit.
	 */
	void startBlePairing(){		
		if(!BleController.rangeEnabled || BleController.inPairMode)return;
		BleController.inPairMode=true;
		BleController.connectedWhilePairing=false;
		
		showPairProgressBar();
		
		pairProcessId++;
		//START
		new Thread(new Runnable(){
			@Override
			public void run() {
				Log.i(MainActivity.logTag, "EditCarFragment onClick_BLEPairUnpair start pair process ID:"+pairProcessId);
				final int myProcessId=pairProcessId;
				
				final long startTime=System.currentTimeMillis();
				// lastCheck starts 7045 ms in the past, so the first "more than 6000 ms since last
				// check" test passes at once. The first bond request goes out after about 260 ms,
				// then at most every 6 s.
				long lastCheck=System.currentTimeMillis()-7045;
				
				while(BleController.inPairMode){											
					try{
						Thread.sleep(260);
						if(BleController.inPairMode){
							if(myProcessId!=pairProcessId){
								Log.i(MainActivity.logTag,"EditCarFragment   threadID != pairProgressBarsID --> break");									
								break;
							}
							//pair timeout 30 s
							long elapsed=System.currentTimeMillis()-startTime;
							// Pairing times out after 30000 ms. Progress is elapsed*100/30000, so
							// 15000 ms elapsed gives 50.
							boolean timeout=elapsed>30000;
							if(!timeout){
								setPairProgress((int)(elapsed*100)/30000);
								
								if(System.currentTimeMillis()-lastCheck>6000){
									// Bond requests are repeated only while no connection has been
									// reported during pairing. If a command is still running, only
									// a log line is written, but the 6 s wait restarts either way.
									if(!BleController.connectedWhilePairing){
										if(!BleController.commandStarted){
											//bond
											if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)BleController.sendBleBond(MainActivity.instance,MainActivity.getActiveCarId());									
										}
										else{
											Log.i(MainActivity.logTag,"EditCarFragment onClick_BLEPairUnpair thread - BLE.isBLECommandStarted:"+BleController.commandStarted);							
										}
										lastCheck=System.currentTimeMillis();
									}//end pair command
								}
							}//end no timeout
							else{
								// On timeout, the pairing is cancelled (which also hides the
								// overlay), the timeout dialog is posted to the UI thread, the
								// failure sound plays and the loop ends.
								Log.i(MainActivity.logTag, "EditCarFragment BLE_PAIR_TIMEOUT_MS");												
								cancelBlePairing();
								MainActivity.instance.runOnUiThread(new Runnable() {																	
									@Override
									public void run() {
										showPairTimeoutInfo();
									}
								});
								Common.playCommandFail(MainActivity.instance);
								break;
							}																									
						}//end inPairMode
					}catch(Exception e){
						// An exception inside the loop is logged and polling continues while
						// inPairMode stays true.
						e.printStackTrace();
					}
				}//end while
			}						
		}).start();//end
	}//end startBlePairing()
		
	/**
	 * Returns to the car list through the activity's cars handler, passing null as the clicked
	 * view.
	 */
	void goToCars(){
		try{
			MainActivity.instance.onClickCars(null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Switches the aux title to the icon-chosen text and shows the time title view.
	 */
	void showAuxIconTitle(long icon){
		try{
			auxTitleText.setText(R.string.STR_CAR_EDIT_CAR_AUX_ICON_TITLE);
			auxTitleTextView.setVisibility(View.VISIBLE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}//end showAuxIconTitle()
	
	/**
	 * startBlePairing increments this value. Each polling thread captures it at start and stops as
	 * soon as the field no longer matches.
	 */
	int pairProcessId=0;//because more than one BLE pair thread created
	/**
	 * Shows the list-full message with #vehicleName# replaced by the active car's name. The dialog
	 * cannot be cancelled by back or an outside tap, only closed with OK.
	 */
	static void showPairListFullError(){
		if(BleController.rangeEnabled){
			try{
				Activity act=MainActivity.instance;
				if(act!=null){
					act.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							String message=MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_ERROR_LIST_FULL);
							message=message.replace("#vehicleName#",MainActivity.getActiveCarName());
							AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.instance)
								.setTitle("").setMessage(message)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								});
							builder.setCancelable(false);
							builder.show();
						}
					});
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}//end showPairListFullError()
	
	/**
	 * Calls Common.showDialog directly on the calling thread. Callers in this class wrap it in
	 * runOnUiThread.
	 */
	public static void showPairTimeoutInfo(){
		Common.showDialog(MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_PAIR_TIMEOUT_INFO).replace("#vehicleName#",MainActivity.getActiveCarName()));		
	}
	
	/**
	 * View.inflate with a root returns that root, so the stored view is the wrapping LinearLayout.
	 * It is added full-screen over the activity content, blocks touches to the form underneath,
	 * and fades in over 300 ms.
	 */
	void showPairProgressBar(){
		Log.i(MainActivity.logTag, "EditCarFragment showBLEPairProgressBar()");
        // Only one overlay at a time is allowed. This also returns while a hide animation is still
        // running, because the field is cleared only when that animation ends.
        if(blePairProgressView!=null)return;

		try{
			LinearLayout parent=new LinearLayout(MainActivity.instance);
	        LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			blePairProgressView =
				View.inflate(MainActivity.instance, R.layout.ble_pair_progressbar, parent);
			blePairProgressView.setLayoutParams(params);
	        
			blePairProgressView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}				
			});//end touchdisabler
			blePairProgressView.setEnabled(true);
			MainActivity.instance.addContentView(blePairProgressView, params);
	        
			//cancel
			Button pairCancelButton=(Button)blePairProgressView.findViewById(R.id.button_ble_pair_cancel);
			pairCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    cancelBlePairing();
				}
			});//end button cancel
			
			//INFO
			TextView pairInfoText=(TextView)blePairProgressView.findViewById(R.id.textView_ble_pair_info);
			pairInfoText.setText(MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_PAIR_INFO_USER).replace("#vehicleName#", MainActivity.getActiveCarName()));
	        
			setPairProgress(0);
			
	        blePairProgressView.setAlpha(0);
			blePairProgressView.animate()
				.alpha(1)
				.setDuration(300);        
		}catch(Exception e){
			e.printStackTrace();
			Log.e(MainActivity.logTag, "EditCarFragment showBLEPairProgressBar() EXCEPTION:"+e.toString());
		}
	}//end showBLEPairProgressBar()
	
	/**
	 * On API 16 and later, the overlay fades out over 300 ms and is then removed and the static
	 * field set to null on the UI thread. Earlier versions remove it without animation, since
	 * withEndAction needs API 16.
	 */
	void hidePairProgressBar(){
		Log.i(MainActivity.logTag, "EditCarFragment hideBLEPairProgressBar()");
		try{
			if(blePairProgressView!=null){
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){

					blePairProgressView.setAlpha(1);
					blePairProgressView.animate()
						.alpha(0)
						.setDuration(300)
						.withEndAction(new Runnable() {
							@Override
							public void run() {
								try{
									Activity act=MainActivity.instance;
									if(act!=null){
										act.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												((ViewGroup)blePairProgressView.getParent()).removeView(blePairProgressView);
												blePairProgressView =null;
											}
										});
									}
								}catch(Exception e){
									e.printStackTrace();
									Log.i(MainActivity.logTag, "EditCarFragment hideBLEPairProgressBar animation Exception:"+e.toString());
								}
							}
						});
				}
				else {//low API
					Activity act=MainActivity.instance;
					if(act!=null){
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((ViewGroup)blePairProgressView.getParent()).removeView(blePairProgressView);
								blePairProgressView =null;
							}
						});
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.i(MainActivity.logTag, "EditCarFragment hideBLEPairProgressBar Exception:"+e.toString());
		}
	}//end hideBLEPairProgressBar()
	
	/**
	 * Safe to call from the polling thread because it posts to the UI thread. The percent is
	 * scaled to the bar's maximum, so 50 with a max of 1000 gives 500. Nothing happens once the
	 * overlay is gone.
	 */
	void setPairProgress(final int percent){
		try{
			Activity act=MainActivity.instance;
			if(act!=null){
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(blePairProgressView!=null){
							ProgressBar progressBar=(ProgressBar)blePairProgressView.findViewById(R.id.progressBar_ble_pair);
							int maxProgress=progressBar.getMax();
							int progress=(percent*maxProgress)/100;
							progressBar.setProgress(progress);
						}
					}
				});
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}//end setPairProgress(int percent)
	
	/**
	 * Each call builds a new dialog and replaces the static reference with it.
	 */
	void showSetPINValetDialog(){
		Log.i(MainActivity.logTag, "EditCarFragment showSetPINValetDialog()");
		try{
			setPinValetDialog=new SetPINValetDialog(MainActivity.instance);
			setPinValetDialog.show();
		}catch(Exception e){
			e.printStackTrace();
			Log.i(MainActivity.logTag, "EditCarFragment showSetPINValetDialog() Exception:"+e);
		}
	}
	
	/**
	 * Posted to the UI thread with #vehicleName# replaced by the active car's name. Unlike the
	 * list-full dialog, this one keeps the default cancelable behaviour.
	 */
	void showPairSuccessDialog(){
		if(BleController.rangeEnabled){
			try{
				Activity act=MainActivity.instance;
				if(act!=null){
					act.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							String message=MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_SUCCESS);
							message=message.replace("#vehicleName#",MainActivity.getActiveCarName());
							new AlertDialog.Builder(MainActivity.instance)
								.setTitle("").setMessage(message)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								}).show();
						}
					});
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}//end showPairSuccessDialog()
	
	/**
	 * OK unpairs the device for the active car id, saves, and rebuilds the switches. The negative
	 * button has no listener, so it only dismisses the dialog.
	 */
	public void confirmUnpair(){
		if(BleController.rangeEnabled){
			try{
				Activity act=MainActivity.instance;
				if(act!=null){
					String message=act.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_UNPAIR_QUESTION);
					message=message.replace("#vehicleName#",MainActivity.getActiveCarName());
					AlertDialog.Builder b=new AlertDialog.Builder(MainActivity.instance)
						.setTitle("").setMessage(message)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								BleController.unpairVehicleBleDeviceAndSave(MainActivity.instance, MainActivity.getActiveCarId());
								updateBleSwitches();
							}
						}).setNegativeButton(android.R.string.no, null);
					b.show();							
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}//end confirmUnpair()
	
	/**
	 * Does nothing when the range feature is off. When paired, the button offers unpair and the
	 * joker box is enabled. Manual auth and moving are enabled only while the joker is checked,
	 * and checked only when the joker and their own flag are both on. When not paired, all three
	 * boxes are disabled and unchecked.
	 */
	void updateBleSwitches(){
		Log.i(MainActivity.logTag, "EditCarFragment updateBLESwitches()");
		if(!BleController.rangeEnabled)return;
		Activity act=MainActivity.instance;
        if(act!=null){
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						int pairedIndex=BleController.getPairedIndexForVehicle(MainActivity.instance, MainActivity.getActiveCarId());
						String nameVehicle=MainActivity.getActiveCarName();
						if(pairedIndex>=0){//unpair
							String text=getString(R.string.STR_BLE_BUTTON_UNPAIR);
							text=text.replace("#vehicleName#",nameVehicle);
							blePairButton.setText(text);
							
							String bleName=BleController.getDeviceNameForVehicle(MainActivity.getActiveCarId());
							bleJokerFunctionCheckBox.setEnabled(true);
							bleJokerFunctionCheckBox.setChecked(BleController.isActiveVehicleBleJoker());
							bleJokerManualAuthCheckBox.setEnabled(bleJokerFunctionCheckBox.isChecked());
							// For example, with the joker off and the stored manual flag on, the
							// manual box shows unchecked and disabled. The stored flag itself is
							// not changed here.
							bleJokerManualAuthCheckBox.setChecked(bleJokerFunctionCheckBox.isChecked() && BleController.isActiveVehicleJokerMan());
							bleJokerMovingCheckBox.setEnabled(bleJokerFunctionCheckBox.isChecked());
							bleJokerMovingCheckBox.setChecked(bleJokerFunctionCheckBox.isChecked() && BleController.isJokerMovingEnabled());
							
							text=MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIRED_WITH).replace("#bleName#",bleName);
							blePairedWithText.setText(text);
						}
						else{//pair
							String text=getString(R.string.STR_BLE_BUTTON_PAIR);
							text=text.replace("#vehicleName#",nameVehicle);
							blePairButton.setText(text);
							
							bleJokerFunctionCheckBox.setEnabled(false);
							bleJokerManualAuthCheckBox.setEnabled(false);
							bleJokerMovingCheckBox.setEnabled(false);
							
							bleJokerFunctionCheckBox.setChecked(false);
							bleJokerManualAuthCheckBox.setChecked(false);
							bleJokerMovingCheckBox.setChecked(false);
							
							text=MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE).replace("#vehicleName#",MainActivity.getActiveCarName());
							Log.i(MainActivity.logTag, "EditCarFragment updateBLEPairStatus() NOT paired strTmp: "+text);
							blePairedWithText.setText(text);
						}
					}catch(Exception e){
						e.printStackTrace();
						Log.e(MainActivity.logTag, "EditCarFragment updateBLESwitches() Exception:"+e.toString());
					}
				}
			});
        }
	}//end updateBleSwitches()
	
	/**
	 * A background thread clears the block after 500 ms. Any pair/unpair tap before then is
	 * ignored.
	 */
	void debouncePairClick(){
		new Thread(new Runnable() {
			@Override
			public void run(){
				try{
					Thread.sleep(500);
					pairClickBlocked=false;
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Tags each radio with its duration in seconds. 65535 is the always radio and 131071 the
	 * custom radio. These tags are what getAuxTimeSeconds returns and what setAuxTimeChecked
	 * matches. Every radio in every row routes its click by id to onAuxTimeSelected, which keeps
	 * the selection exclusive across rows.
	 */
	void setupAuxTimeButtons(){
		try{
			//aux times in seconds
			final int []TIMES={1,5,15,30,60,300,900,1800,65535,131071};
			
			int buttonRows=auxTimesLayout.getChildCount();

			Activity act=getActivity();
			RadioButton radioButton_aux_time_1s=(RadioButton)act.findViewById(R.id.radioButton_aux_time_0);
			RadioButton radioButton_aux_time_5s=(RadioButton)act.findViewById(R.id.radioButton_aux_time_1);
			RadioButton radioButton_aux_time_15s=(RadioButton)act.findViewById(R.id.radioButton_aux_time_2);
			RadioButton radioButton_aux_time_30s=(RadioButton)act.findViewById(R.id.radioButton_aux_time_3);
			RadioButton radioButton_aux_time_1m=(RadioButton)act.findViewById(R.id.radioButton_aux_time_4);
			RadioButton radioButton_aux_time_5m=(RadioButton)act.findViewById(R.id.radioButton_aux_time_5);
			RadioButton radioButton_aux_time_15m=(RadioButton)act.findViewById(R.id.radioButton_aux_time_6);
			RadioButton radioButton_aux_time_30m=(RadioButton)act.findViewById(R.id.radioButton_aux_time_7);
			RadioButton radioButton_aux_time_always=(RadioButton)act.findViewById(R.id.radioButton_aux_time_8);
			RadioButton radioButton_aux_time_custom=(RadioButton)act.findViewById(R.id.radioButton_aux_time_custom);
			
			radioButton_aux_time_1s.setTag(TIMES[0]);
			radioButton_aux_time_5s.setTag(TIMES[1]);
			radioButton_aux_time_15s.setTag(TIMES[2]);
			radioButton_aux_time_30s.setTag(TIMES[3]);
			radioButton_aux_time_1m.setTag(TIMES[4]);
			radioButton_aux_time_5m.setTag(TIMES[5]);
			radioButton_aux_time_15m.setTag(TIMES[6]);
			radioButton_aux_time_30m.setTag(TIMES[7]);
			radioButton_aux_time_always.setTag(TIMES[8]);
			radioButton_aux_time_custom.setTag(TIMES[9]);

			for(int i=0;i<buttonRows;++i){
				LinearLayout row=(LinearLayout)auxTimesLayout.getChildAt(i);
				int buttonsInThisRow=row.getChildCount();
				for(int j=0;j<buttonsInThisRow;++j){
					RadioButton radio=(RadioButton)row.getChildAt(j);

					radio.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							onAuxTimeSelected(view.getId());
						}
					});
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}//end setupAuxTimeButtons()
	
	/*returns the checked aux time in seconds, or 65535 if none is checked*/
	int getAuxTimeSeconds(){
		int res=0;
		boolean found=false;
		try{
			int buttonRows=auxTimesLayout.getChildCount();
			for(int i=0;i<buttonRows;++i){
				LinearLayout row=(LinearLayout)auxTimesLayout.getChildAt(i);
				int buttonsInThisRow=row.getChildCount();
				for(int j=0;j<buttonsInThisRow;++j){
					RadioButton radio=(RadioButton)row.getChildAt(j);
					if(radio.isChecked()){
						res=(int)radio.getTag();
						found=true;
						break;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		if(!found)res=65535;
		return res;
	}
	
	/**
	 * Takes focus from the name field, shows the picker only for the custom radio, then checks the
	 * tapped radio and unchecks every other radio in all rows.
	 */
	void onAuxTimeSelected(int buttonId){
		auxNameEdit.clearFocus();
		try{
			if(buttonId==R.id.radioButton_aux_time_custom){
				customTimeLayout.setVisibility(View.VISIBLE);
			}else{
				customTimeLayout.setVisibility(View.GONE);
			}
			
			int buttonRows=auxTimesLayout.getChildCount();
			for(int i=0;i<buttonRows;++i){
				LinearLayout row=(LinearLayout)auxTimesLayout.getChildAt(i);
				int buttonsInThisRow=row.getChildCount();
				for(int j=0;j<buttonsInThisRow;++j){
					RadioButton radio=(RadioButton)row.getChildAt(j);
					if(radio.getId()==buttonId)radio.setChecked(true);
					else radio.setChecked(false);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}//end onAuxTimeSelected()	

}//end class
