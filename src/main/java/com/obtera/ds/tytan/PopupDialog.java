/*
 * A custom alert dialog with a title, a message, a progress bar and two text buttons. onCreate
 * picks its look and behaviour from popupType, grayStyle and showProgress, so these, the title,
 * the message and the location must be set before it is first shown. Buttons and back are ignored
 * for 800 ms after creation. The left button ends an SMS siren session and closes the dialog; the
 * right one, shown only for the fingerprint type, passes the stored location to the map screen.
 * The unlimited-progress type shows a timeout message after about 30 seconds.
 */
package com.obtera.ds.tytan;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;

import java.util.Timer;
import java.util.TimerTask;

public class PopupDialog extends AlertDialog {
	
	public static final int POPUP_TYPE_FINGERPRINT_AUTHENTICATED = 1;
	public static final int POPUP_TYPE_NEGATIVE_ALARM = 2;
	public static final int POPUP_TYPE_DEVICE_IS_STOLEN = 3;
	public static final int POPUP_TYPE_SIRENE_IS_IN_PARK = 4;
	public static final int POPUP_TYPE_SHOW_PROG_UNLIMITED = 5;

    public boolean showProgress = true;
    public boolean grayStyle = false;
	
	FrameLayout separatorLayout;
	TextView titleView;
	TextView messageView;
	TextView leftButton;
	TextView rightButton;
	ProgressBar progressBar;
	
	public float latitude;
	public float longitude;
	public String locationName;
	public String locationAddress;
	
	Context context = null;

	public static PopupDialog currentInstance;
	
	int popupType = 0;
	
	String title;
	String message;
	
	/**
	 * False until 800 ms after onCreate; it guards both buttons and back so an early tap cannot
	 * act.
	 */
	boolean ready = false;
	/**
	 * Created with the dialog, so it posts to the looper of the constructing thread; used for the
	 * ready delay and the timeout message.
	 */
	Handler handler = new Handler();
	
	protected PopupDialog(Context context) { 
		super (context);
		this.context = context;
	}
	
	public void onLeftButtonClick() {
		if(ready == false)
			return;
		
		releaseSession();
		dismiss();
	}

	public void onRightButtonClick() { 
		if(ready == false)
			return;
		
		showMap();
	}
	
	/**
	 * inflate with a non-null root attaches to the popup's background container and returns that
	 * container. Its children are then cleared and replaced by the given layout, so a second call,
	 * as types 3 and 4 make, swaps the blue or gray background for orange.
	 */
	void setBackgroundLayout(int layoutId ) {
    	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout background = (RelativeLayout)inflater.inflate(R.layout.fragment_details, (ViewGroup) findViewById(R.id.relativeLayout_popup_background));
		RelativeLayout backgroundCurrent = (RelativeLayout)inflater.inflate(layoutId, null, false);
		background.removeAllViews();
		background.addView(backgroundCurrent);
	}
	
	void setLeftButtonVisible(boolean visible) {
		if(visible == true)
			leftButton.setVisibility(View.VISIBLE);
		else
			leftButton.setVisibility(View.GONE);
		updateSeparatorVisibility();
	}
	
	void setRightButtonVisible(boolean visible) {
		if(visible == true)
			rightButton.setVisibility(View.VISIBLE);
		else
			rightButton.setVisibility(View.GONE);
		updateSeparatorVisibility();
	}
	
	public void setPopupMessage(String text) { message = text; }
	public void setPopupTitle(String text) { title = text; }
	public void setPopupType(int type) { popupType = type; };
	
	/**
	 * Copies the location into MapsFragment's static fields, with locationAddress going into
	 * dateAndTime. When the app is code-protected and the popup is not gray, the code-entry screen
	 * opens instead of the map. The dialog is dismissed in every case.
	 */
	public void showMap() {
		Log.i(MainActivity.logTag, "Popup showMap");
		MapsFragment.latitude = latitude;
		MapsFragment.longitude = longitude;
		
		MapsFragment.carName = locationName;
		MapsFragment.dateAndTime = locationAddress;
		if(MainActivity.instance != null) {
			if(MainActivity.instance.isAppCodeProtected() && grayStyle == false) {
				Log.i(MainActivity.logTag, "Popup showMap open EnterCodeFragment");
				Navigator.showEnterCode(MainActivity.instance, R.string.STR_ENTER_APP_CODE, R.id.layout_enter_code_to_start, 4);
			} else {
				MainActivity.instance.showMaps(false, -1);
			}
		}
		dismiss();
	}
	
	/**
	 * Clears the flag and stops the beep only when the SMS siren flag is on.
	 */
	void releaseSession() {
		if(Common.isSmsSirene(context)) {
			Common.setSmsSirene(context, false);
			Common.stopBeep();
		}
	}
	
    /**
     * The separator shows while at least one button is visible; both buttons must already be
     * found, and onCreate finds them before its first visibility call.
     */
    void updateSeparatorVisibility() {
		if(rightButton.getVisibility() == View.VISIBLE || leftButton.getVisibility() == View.VISIBLE) {
			separatorLayout.setVisibility(View.VISIBLE);
		} else {
			separatorLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		if(ready == false)
			return;
		
		super.onBackPressed();
		releaseSession();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        
        setContentView(R.layout.popup);
        titleView = (TextView) findViewById(R.id.textView_popup_title);
        messageView = (TextView) findViewById(R.id.textView_popup_text);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_please_wait);
        separatorLayout = (FrameLayout) findViewById(R.id.popup_separator);
        leftButton = (TextView) findViewById(R.id.textView_popup_left_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeftButtonClick();
			}
        });
        rightButton = (TextView) findViewById(R.id.textView_popup_right_button);
        rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightButtonClick();
			}
        });
        setRightButtonVisible(false);
        
        int backgroundId = R.layout.display_background_blue;
        if(grayStyle == true) {
        	progressBar.setVisibility(View.GONE);
        	backgroundId = R.layout.display_background_gray;
        }
        setBackgroundLayout(backgroundId);
        
        // Type 1 adds the map button, and type 2 replaces any set title with the alarm string.
        // Type 3 hides the left button and makes the dialog non-cancelable, so with no button and
        // no back it closes only from code.
        switch (popupType) {
        case POPUP_TYPE_FINGERPRINT_AUTHENTICATED:
        	progressBar.setVisibility(View.GONE);
        	// show right button
        	setRightButtonVisible(true);
        	break;
        case POPUP_TYPE_NEGATIVE_ALARM:
        	progressBar.setVisibility(View.GONE);
        	messageView.setTextColor(Color.RED);
        	titleView.setTextColor(Color.RED);
        	title = context.getResources().getString(R.string.STR_ALARM);
        	break;
        case POPUP_TYPE_DEVICE_IS_STOLEN:
        	progressBar.setVisibility(View.VISIBLE);
        	messageView.setTextColor(Color.WHITE);
        	titleView.setTextColor(Color.WHITE);
        	setCancelable(false);
        	setLeftButtonVisible(false);
        	setBackgroundLayout(R.layout.display_background_orange);
        	break;
        case POPUP_TYPE_SIRENE_IS_IN_PARK:
        	progressBar.setVisibility(View.VISIBLE);
        	messageView.setTextColor(Color.WHITE);
        	titleView.setTextColor(Color.WHITE);
        	setBackgroundLayout(R.layout.display_background_orange);
        	break;
        case POPUP_TYPE_SHOW_PROG_UNLIMITED:
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimeoutTask(), 0, 1000);

        	break;
        }
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ready = true;
			}
        } , 800);
        // Applied after the switch, so it also hides the bar that types 3 and 4 made visible.
        if(showProgress == false) {
        	progressBar.setVisibility(View.GONE);
        }
        titleView.setText(title);
        messageView.setText(message);
        currentInstance = this;
    }
    
    Timer timeoutTimer = null;
    int elapsedSeconds = 0;
    /**
     * The first run comes at once, so the count passes 30 on the run about 30 seconds in. The
     * timer then cancels itself and posts the UI change through the handler, because this runs on
     * the timer thread.
     */
    class TimeoutTask extends TimerTask {
        public void run() {
        	elapsedSeconds++;
        	if(elapsedSeconds > 30) {
                if(timeoutTimer != null) { 
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                    handler.post(new Runnable() {
    					@Override
    					public void run() {
    			        	messageView.setText(R.string.STR_PLEASE_WAIT_TIMEOUT);
    			        	progressBar.setVisibility(View.GONE);
    					}
                    });
                }
        	}
        }
    }
    
    /**
     * Stops the timeout timer so it cannot post to a dialog that is gone.
     */
    @Override
	public void onDetachedFromWindow() {
		try { 
            if(timeoutTimer != null) { 
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
		} catch (Exception e) {}
		super.onDetachedFromWindow();
	}
	
     
}
