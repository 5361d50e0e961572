/*
 * Builds a full-screen code-entry overlay, added directly onto MainActivity's content, that covers
 * the screen until Common.appPassword is typed. The constructor inflates the layout, makes the
 * root consume touches, binds the keypad through bindViews, attaches it to the activity and calls
 * show. Key presses feed appendDigit, deleteDigit and pressOk, which keep a masked entry of up to
 * nine digits. checkCode fades the overlay out on a match and finishes the activity on the third
 * miss. show can be called again to reuse the same attached view with a fresh entry and fail
 * count.
 */
package com.obtera.ds.tytan;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.tytangps.za.R;

public class EnterCodeView {
	
	/**
	 * Set true by show and false at the start of hide, before any fade has finished.
	 */
	public boolean isShowing = false; 
			
	/**
	 * Root of the overlay; null until the constructor inflates it.
	 */
	View rootView = null;
		
    /**
     * Because a parent is passed, View.inflate attaches the layout to it and returns that new
     * LinearLayout, so rootView is the wrapper, sized to match its parent in both directions.
     */
    public EnterCodeView(Context context, int layoutResourceId) {
		Log.i(MainActivity.logTag, "EnterCodeView EnterCodeView()");
    	try {
    		LinearLayout parent = new LinearLayout(MainActivity.instance);
    		rootView = View.inflate(MainActivity.instance, layoutResourceId, parent);
    		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    		rootView.setLayoutParams(linearLayoutParams);
    		// consume touches so they do not reach views underneath
    		rootView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
    		rootView.setEnabled(true);
    		bindViews(rootView);
    		// Adds the overlay on top of the existing content instead of replacing it, so the
    		// screen beneath stays in place and shows again once the overlay is gone.
    		MainActivity.instance.addContentView(rootView, linearLayoutParams);
    		show();
	    } catch (Exception ex) {
		    ex.printStackTrace();
		    Log.i(MainActivity.logTag, "EnterCodeView EnterCodeView() Exception:" + ex);
        }
    }
    
    /**
     * Same short tap as the fragment keypad: skipped when the ringer is silent, played once as 10
     * ms wait, 45 ms on, 100 ms off, with any exception swallowed.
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
	 * Removes the last digit when there is one; like the other keys it also clears
	 * Navigator.backPressCount.
	 */
	void deleteDigit() {
		vibrate();
		Navigator.backPressCount = 0;
		if (enteredCode.length() > 0) {
			enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
			refreshCodeDisplay();
		}
	}
		
	/**
	 * Caps the entry at nine digits; further presses only vibrate.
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
	 * Entry so far, reset to empty by show and after each of the first two misses.
	 */
	String enteredCode = "";
	
	/**
	 * One asterisk per digit, so four digits show ****.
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
	 * An empty entry is ignored without counting as a miss.
	 */
	void pressOk() {
		Log.i(MainActivity.logTag, "EnterCodeView pressOk ");
		vibrate();
		Navigator.backPressCount = 0;
		if (enteredCode.length() < 1) {
			return;
		}
		checkCode();
	}
	
	/**
	 * Misses since the last show, which resets it to 0.
	 */
	int failCount = 0;
	/**
	 * A match hides the overlay; a miss shows a toast and clears the entry, and the third miss
	 * since show finishes the activity. Exceptions are logged and leave the overlay as it was.
	 */
	void checkCode() {
		Log.i(MainActivity.logTag, "EnterCodeView checkHide()");
	    try {
	    	if (enteredCode.equals(Common.appPassword)) {	    		 
				hide();
	    	} else {
				Toast.makeText(MainActivity.instance, R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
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
	    	Log.e(MainActivity.logTag, "EnterCodeView checkHide() Exception: " + ex);
	    }		
	}

    /**
     * Looks the views up in the given inflated root rather than the activity. The left button is
     * wired to back handling but always made invisible, and the title is always
     * STR_ENTER_CODE_TO_START. An exception stops the wiring at that point and is logged.
     */
    void bindViews(View view) {
    	Log.i(MainActivity.logTag, "EnterCodeView init()");
	    try {
	    	activeCarText = (TextView) view.findViewById(R.id.textView_enter_code_active_car);
		    titleText = (TextView) view.findViewById(R.id.textView_enter_code_title);
		    pinDisplay = (TextView) view.findViewById(R.id.textView_enter_code_dspin);
		    leftButton = (TextView) view.findViewById(R.id.textView_enter_code_left_button);
		    num0View = (ImageView) view.findViewById(R.id.imageView_num0);
		    num1View = (ImageView) view.findViewById(R.id.imageView_num1);
		    num2View = (ImageView) view.findViewById(R.id.imageView_num2);
		    num3View = (ImageView) view.findViewById(R.id.imageView_num3);
		    num4View = (ImageView) view.findViewById(R.id.imageView_num4);
		    num5View = (ImageView) view.findViewById(R.id.imageView_num5);
		    num6View = (ImageView) view.findViewById(R.id.imageView_num6);
		    num7View = (ImageView) view.findViewById(R.id.imageView_num7);
		    num8View = (ImageView) view.findViewById(R.id.imageView_num8);
		    num9View = (ImageView) view.findViewById(R.id.imageView_num9);
		    deleteView = (ImageView) view.findViewById(R.id.imageView_num_del);
		    okView = (ImageView) view.findViewById(R.id.imageView_num_ok);
	    	refreshCodeDisplay();
		    	        	
        	leftButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Navigator.handleBackPressed(MainActivity.instance);
				}        	
	        });
        	leftButton.setVisibility(View.INVISIBLE);
			titleText.setText(R.string.STR_ENTER_CODE_TO_START);
			activeCarText.setText(MainActivity.getActiveCarPhone());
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
            refreshNotchFix();
	    } catch (Exception ex) {
		    ex.printStackTrace();
		    Log.i(MainActivity.logTag, "EnterCodeView init() Exception:" + ex);
	    }
	}
    
    /**
     * Shows the top notch spacer when Common.notchFix is set and removes it from layout otherwise;
     * layouts without that frame are left alone. It runs again in show, so a changed setting is
     * picked up each time the overlay appears.
     */
    public void refreshNotchFix() {
    	Log.i(MainActivity.logTag, "EnterCodeView refreshNotchFix()");
    	try {
    		FrameLayout topNotchFixFrameLayout = (FrameLayout)rootView.findViewById(R.id.frameLayout_top_notch_fix);
    		if (topNotchFixFrameLayout != null) {
    			if (Common.notchFix) {
    				topNotchFixFrameLayout.setVisibility(View.VISIBLE);
    			} else {
    				topNotchFixFrameLayout.setVisibility(View.GONE);
    			}
    		}	
		} catch (Exception ex) {
	    	Log.i(MainActivity.logTag, "EnterCodeView refreshNotchFix() Exception:" + ex.toString());
	    }
    }
    
    /**
     * Starts a fresh attempt by clearing the entry and fail count, and resets alpha to 1 because
     * hide may have faded it to 0.
     */
    void show() {
		Log.i(MainActivity.logTag, "EnterCodeView show()");
	    try {	    	 
	    	enteredCode = "";
	    	failCount = 0;
	    	refreshCodeDisplay();
	    	rootView.setVisibility(View.VISIBLE);
	    	rootView.setAlpha(1.0f);
	    	refreshNotchFix(); 
	    	isShowing = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(MainActivity.logTag, "EnterCodeView show() Exception:" + ex);
		}
	}
    
    /**
     * Below Jelly Bean the view is set GONE at once, and only when MainActivity.instance is
     * non-null; from Jelly Bean on, where ViewPropertyAnimator.withEndAction exists, it fades out
     * first.
     */
    void hide() {
		Log.i(MainActivity.logTag, "EnterCodeView doHide()");
		isShowing = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (MainActivity.instance != null) {
				Log.i(MainActivity.logTag, "EnterCodeView doHide() removeView() JELLY_BEAN");
				rootView.setVisibility(View.GONE);
			}
		} else {
			// Starts the fade from full opacity even if an earlier fade left it partway.
			rootView.setAlpha(1f);
			// After a 300 ms fade the view becomes GONE, so it stops taking touches. It stays
			// attached to the activity, so show can reuse it.
			rootView.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
				@Override
				public void run() {
			    	try {
				    	rootView.setVisibility(View.GONE);
				    } catch (Exception ex) {
				    	ex.printStackTrace();
				    	Log.i(MainActivity.logTag, "EditCarView hideBLEPairProgressBar animation Exception:" + ex.toString());
				    }
				}
			});
		}
	}
}
