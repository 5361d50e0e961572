/*
 * Shows a numeric keypad fragment that collects up to nine digits, masks them as asterisks and, on
 * OK, checks them against a code chosen by sMode: the active car's carBrand for modes 1 and 2, and
 * Common.appPassword for modes 3, 4 and 5. onCreateView inflates the layout, onActivityCreated
 * looks up the views, and bindListeners wires each key to appendDigit, deleteDigit or pressOk. A
 * match moves on through MainActivity.instance to the screen for that mode. Each miss clears the
 * entry, and the third miss in this instance's lifetime either sends the user home or finishes the
 * activity, depending on the mode. sMode is static, so it is shared across instances, and its
 * value is read both when the view is bound and when OK is pressed.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.tytangps.za.R;

public class EnterCodeFragment extends Fragment {
	
	/**
	 * Static, so every instance shares it; with -1 or any value outside 1 to 5, pressing OK on a
	 * non-empty entry does nothing.
	 */
	public static int sMode = -1;  // 1-call from menu configuration, 2-call from hijack, 3-call from main menu, 4-call from map, 5-call from parking meter
	
	/**
	 * Gives a short haptic tap unless the ringer is silent: the pattern waits 10 ms, vibrates 45
	 * ms, then pauses 100 ms, and repeat index -1 plays it once. Cancelling first stops any
	 * earlier tap, so fast presses do not queue up. Any exception is printed and swallowed, so the
	 * key press still goes through.
	 */
	public static void vibrate() {
		try {
			AudioManager audio = (AudioManager)MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
			if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				Vibrator vibrator = (Vibrator)MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					vibrator.cancel();
				}
				long[] pattern = { 10, 45, 100 };
				vibrator.vibrate(pattern, -1);				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
    /**
     * Writes the static sMode, so the value applies to whichever instance next binds its views or
     * handles OK.
     */
    public void setMode(int val) {
    	sMode = val;
    }
    
    /**
     * Title string resource; -1 means unset, and bindListeners then falls back to
     * STR_ENTER_CODE_TO_START. It only takes effect if set before bindListeners runs.
     */
    int titleResId = -1;
    public void setTitleResId(int resId) {
    	titleResId = resId;
    }
    
	TextView activeCarText;
	TextView titleText;
	TextView pinDisplay;
	TextView leftButton;
	ImageView num0View;
	ImageView num1View;
	ImageView num2View;
	ImageView num3View;
	ImageView num4View;
	ImageView num5View;
	ImageView num6View;
	ImageView num7View;
	ImageView num8View;
	ImageView num9View;
	ImageView deleteView;
	ImageView okView;

	/**
	 * Drops the last digit; on an empty entry it still vibrates but leaves the display as it is.
	 */
	void deleteDigit() {
		vibrate();
		// Clears Navigator.backPressCount on every key press, including delete and OK.
		Navigator.backPressCount = 0;
		if (enteredCode.length() > 0) {
			enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
			refreshCodeDisplay();
		}
	}
		
	/**
	 * Adds one digit unless nine are already held, so later presses only vibrate; typing
	 * 1234567890 keeps 123456789.
	 */
	void appendDigit(String digit) {
		vibrate();
		Navigator.backPressCount = 0;
		if (enteredCode.length() < 9) {
			enteredCode += digit;
			refreshCodeDisplay();
		}
	}
	
	/**
	 * Last dialog shown by tryGoToMenuConfiguration, cancelled in onPause; null until one is
	 * shown.
	 */
	AlertDialog dialog = null;
	
	/**
	 * Digits typed so far, kept as plain text; only the asterisk mask reaches the screen.
	 */
	String enteredCode = "";
	
	/**
	 * Shows one asterisk per entered digit, so three digits show ***, and an empty entry blanks
	 * the display. pinDisplay must be bound before this is called.
	 */
	void refreshCodeDisplay() {
		String codeTxt = "";
		if (enteredCode.length() > 0) {
			for (int i = 0; i < enteredCode.length(); i++) {
				codeTxt += "*";
			}
		}
		pinDisplay.setText(codeTxt);		
	}
	
	/**
	 * Ignores OK on an empty entry, which therefore never counts as a miss, then dispatches on the
	 * static sMode to the matching check.
	 */
	void pressOk() {
		Log.i(MainActivity.logTag, "EnterCodeFragment pressOk ");
		vibrate();
		Navigator.backPressCount = 0;
		if (enteredCode.length() < 1) {
			return;
		}
		switch (sMode) {
			case 1:
				// call from menu configuration        
				this.tryGoToMenuConfiguration();
				break;
			case 2:
				// call from hijack   
				this.tryGoToHijack();
				break;
			case 3: 
				// call from menu main   
				this.tryGoToMenuMain();
				break;
			case 4:
				// call from MapFragment2
				this.tryGoToMap();
				break;
			case 5: 
				// call from start parking meter   
				this.tryGoToParkmeter();
		}
	}
	
	/**
	 * Time of the last Yes click in the configuration dialog; starting at 0, the first Yes always
	 * passes the 1500 ms gap test.
	 */
	long lastClickTime = 0;
	/**
	 * Wrong tries in this instance, shared by all five checks and never reset here, so three
	 * misses in total trigger the exit.
	 */
	int failCount = 0;
	/**
	 * Compares the entry with carBrand of the car at MainActivity.activeCarIndex. On a match it
	 * shows a Yes/No dialog: both answers open the car editor with EditCarFragment.isNewCar, and
	 * Yes also calls doCommand_SendSmsDebug. On a miss it shows a toast and either clears the
	 * entry or, on the third miss, returns to the home view. Unlike the other checks this one has
	 * no try block, so an exception, for example from the list lookup, reaches the caller.
	 */
	void tryGoToMenuConfiguration() {
		Log.i(MainActivity.logTag, "EnterCodeFragment tryGoToMenuConfiguration");
		Car car = MainActivity.cars.get(MainActivity.activeCarIndex);        
		String carCode = car.carBrand;
		if (enteredCode.equals(carCode)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setTitle(R.string.STR_CAR_EDIT_DEVCONF_CONFIG_READ_CONFIG_INFO_TITLE);
			builder.setMessage(R.string.STR_CAR_EDIT_DEVCONF_CONFIG_READ_CONFIG_INFO);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// lastClickTime is updated even for a skipped click; Yes at 0 ms opens the
					// editor, a second Yes at 800 ms gives a gap of 800, which is not over 1500,
					// so the editor is not opened twice.
					long clickTimeDiff = System.currentTimeMillis() - lastClickTime;
					lastClickTime = System.currentTimeMillis();
					if (clickTimeDiff > 1500) {
						if (MainActivity.instance != null) {
							MainActivity.instance.openCarEditor(EditCarFragment.isNewCar);
							MainActivity.instance.doCommand_SendSmsDebug();
						}
					}
					
				}
				
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (MainActivity.instance != null) {
						MainActivity.instance.openCarEditor(EditCarFragment.isNewCar);
					}
				}
			});
			// The dialog is kept so onPause can cancel it. Touches outside the dialog do not dismiss
			// it, so the user must choose Yes or No.
			dialog = builder.show();
			dialog.setCanceledOnTouchOutside(false);
		} else {
			Toast.makeText(this.getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
			failCount++;
			// A failCount of 1 or 2 keeps the user on the keypad with a cleared entry; at 3 the
			// user is sent to the home view rather than the activity being finished.
			if (failCount < 3) {
				enteredCode = "";
				refreshCodeDisplay();
			} else {
				if (MainActivity.instance != null) {
					MainActivity.instance.initHomeView();
				}
			}
		}
	}
	
	/**
	 * Checks the entry against Common.appPassword and opens the home view on a match; the third
	 * miss finishes the activity. Exceptions are printed and swallowed.
	 */
	void tryGoToMenuMain() {
		Log.i(MainActivity.logTag, "EnterCodeFragment tryGoToMenuMain");
	    try {
	    	if (enteredCode.equals(Common.appPassword)) {
    			MainActivity.instance.initHomeView();
	    	} else {
				Toast.makeText(this.getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				failCount++;
				if (failCount < 3) {
					enteredCode = "";
					refreshCodeDisplay();
				} else {
					MainActivity.instance.finish();
				}
	    	}
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }		
	}
	
	/**
	 * On a match it opens the home view first and then the parking meter, selects the fourth tab
	 * and clears MainActivity.launchedFromAlarm. The fail path is the same as in tryGoToMenuMain.
	 */
	void tryGoToParkmeter() {
		Log.i(MainActivity.logTag, "EnterCodeFragment tryGoToParkmeter");
	    try {
	    	if (enteredCode.equals(Common.appPassword)) {
    			MainActivity.instance.initHomeView();
    			Navigator.showParkingmeter(MainActivity.instance, false);
    			MainActivity.instance.setTabSelection(false, false, false, true);    			
				MainActivity.launchedFromAlarm = false;
	    	} else {
				Toast.makeText(this.getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				failCount++;
				if (failCount < 3) {
					enteredCode = "";
					refreshCodeDisplay();
				} else {
					MainActivity.instance.finish();
				}
	    	}
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }		
	}
	
	/**
	 * Checks against the active car's carBrand, as the configuration path does, and opens the
	 * hijack menu on a match; the third miss returns to the home view instead of finishing.
	 */
	void tryGoToHijack() {
		Log.i(MainActivity.logTag, "EnterCodeFragment tryGoToHijack");
	    try {
	    	Car car = MainActivity.cars.get(MainActivity.activeCarIndex);
	    	String carCode = car.carBrand;
	    	if (enteredCode.equals(carCode)) {
	    		MainActivity.instance.openHijackMenu();
	    	} else {
				Toast.makeText(this.getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				failCount++;
				if (failCount < 3) {
					enteredCode = "";
					refreshCodeDisplay();
				} else {
					MainActivity.instance.initHomeView();
				}
	    	}
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }		
	}
	
	/**
	 * On a match it opens the home view, then the map, passing the current
	 * MapsFragment2.trackingEnabled flag and -1; the third miss finishes the activity.
	 */
	void tryGoToMap() {
		Log.i(MainActivity.logTag, "EnterCodeFragment tryGoToMap");
	    try {
	    	if (enteredCode.equals(Common.appPassword)) {
	    		MainActivity.instance.initHomeView();
	    		boolean tracking = MapsFragment2.trackingEnabled;
	    		MainActivity.instance.showMaps(tracking, -1);
	    	} else {
				Toast.makeText(this.getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				failCount++;
				if (failCount < 3) {
					enteredCode = "";
					refreshCodeDisplay();
				} else {
					MainActivity.instance.finish();
				}
	    	}
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }		
	}
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activeCarText = (TextView) getActivity().findViewById(R.id.textView_enter_code_active_car);
	    this.titleText = (TextView) getActivity().findViewById(R.id.textView_enter_code_title);
	    this.pinDisplay = (TextView) getActivity().findViewById(R.id.textView_enter_code_dspin);
	    this.leftButton = (TextView) getActivity().findViewById(R.id.textView_enter_code_left_button);
	    this.num0View = (ImageView) getActivity().findViewById(R.id.imageView_num0);
	    this.num1View = (ImageView) getActivity().findViewById(R.id.imageView_num1);
	    this.num2View = (ImageView) getActivity().findViewById(R.id.imageView_num2);
	    this.num3View = (ImageView) getActivity().findViewById(R.id.imageView_num3);
	    this.num4View = (ImageView) getActivity().findViewById(R.id.imageView_num4);
	    this.num5View = (ImageView) getActivity().findViewById(R.id.imageView_num5);
	    this.num6View = (ImageView) getActivity().findViewById(R.id.imageView_num6);
	    this.num7View = (ImageView) getActivity().findViewById(R.id.imageView_num7);
	    this.num8View = (ImageView) getActivity().findViewById(R.id.imageView_num8);
	    this.num9View = (ImageView) getActivity().findViewById(R.id.imageView_num9);
	    this.deleteView = (ImageView) getActivity().findViewById(R.id.imageView_num_del);
	    this.okView = (ImageView) getActivity().findViewById(R.id.imageView_num_ok);
	    bindListeners();
	}
     
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			Common.setLocale(MainActivity.instance, Common.appLocale);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		View v = null;
		try {
			v = inflater.inflate(R.layout.fragment_enter_code, container, false);
		} catch (Exception ex) {			
			ex.printStackTrace();	
		}
		return v;
	}
	
	/**
	 * Resets the mask to the current entry, hooks the left button to the shared back handling,
	 * sets the title and active car phone, then wires digits 0 to 9, delete and OK. An exception
	 * stops the wiring at that point and is only printed.
	 */
	void bindListeners() {
		try {
			refreshCodeDisplay();
			leftButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Navigator.handleBackPressed(getActivity());
				}        	
	        });
	        // Modes 3 and 5 hide the on-screen back key; the other modes keep it.
	        if (sMode == 3 || sMode == 5) {
	        	leftButton.setVisibility(View.INVISIBLE);
	        }
	        try {
	    		if (titleResId < 0) {
	    			titleResId = R.string.STR_ENTER_CODE_TO_START;
	    		}
				titleText.setText(titleResId);
				activeCarText.setText(MainActivity.getActiveCarPhone());
		    } catch (Exception ex) {
		    	ex.printStackTrace();
		    }
			num0View.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					appendDigit("0");
				}
            });
            num1View.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					appendDigit("1");
				}
            });
            num2View.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					appendDigit("2");
				}
            });
            num3View.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					appendDigit("3");
				}
            });
            num4View.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					appendDigit("4");
				}
            });            
            num5View.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					appendDigit("5");
				}
            });
            num6View.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					appendDigit("6");
				}
            });
            num7View.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					appendDigit("7");
				}
            });
            num8View.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					appendDigit("8");
				}
            });
            num9View.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					appendDigit("9");
				}
            });
            deleteView.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					deleteDigit();
				}
            });
            okView.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					pressOk();
				}
            });
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
        if (dialog != null) {
        	dialog.cancel();
        }
	}
}
