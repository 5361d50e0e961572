/*
 * Shows a full-screen overlay where the user types a valet PIN and sends it with a long press on
 * the confirm button. A PIN of at least 4 characters goes to MainActivity.doCommand_SendCode and
 * the overlay then hides; a shorter one only shows a toast. A plain tap shows a long-press hint
 * toast, at most once every 3 seconds. show adds the overlay to the activity and fades it in, and
 * hide fades it out and removes it, with the static isVisible flag tracking this across all
 * instances.
 */
package com.obtera.ds.tytan;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obtera.ds.tytangps.za.R;

/**
 * Full-screen overlay for entering the valet PIN. It is added to the activity content by show,
 * and the static isVisible flag allows only one to be shown at a time.
 */
public class SetPINValetDialog extends FrameLayout {
    /**
     * Static, so it is shared by every instance. It is set true by show and set false once hide
     * has removed the buttons layout.
     */
    public static boolean isVisible = false;
    public Activity activity;
    EditText pinEditText;
    Button confirmButton;
    RelativeLayout buttonsLayout;
    /**
     * Starts at 0, so the first tap always shows the hint, since the current time is far more than
     * 3000 ms after 0.
     */
    long lastInfoToastTime = 0;


    /**
     * Inflates the layout into this FrameLayout itself and wires the buttons; the overlay is not
     * on screen until show is called.
     */
    public SetPINValetDialog(final Activity activity) {
        super(activity);
        Log.i(MainActivity.logTag, "SetPINValetDialog()");
        this.activity = activity;
        try {
            inflate(activity, R.layout.dialog_set_pin_valet, this);

            pinEditText = findViewById(R.id.editText_set_pin_valet);

            confirmButton = findViewById(R.id.button_set_pin_valet);
            confirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLongPressInfo();
                }
            });

            confirmButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    savePin();
                    return true;
                }
            });

            buttonsLayout = findViewById(R.id.relativeLayout_set_pin_valet_buttons);
            // Returning true consumes every touch on the buttons area, so touches there do not
            // reach views beneath the overlay.
            buttonsLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    v.getId();
                    return true;
                }
            });
        } catch(Exception e){
            e.printStackTrace();
            Log.i(MainActivity.logTag, "SetPINValetDialog AlternativeButtonsDialog() Exception:"+e);
        }
        // Runs at the end of the constructor; show, called right after it, replaces this fade-out
        // with its fade-in, so the buttons stay.
        hide();
    }
    /**
     * From API 16 it fades alpha to 0 over 200 ms, then posts the removal of the buttons layout
     * and of the overlay to the main thread's queue. Below API 16 it removes only the buttons
     * layout, at once, and the overlay itself stays in its parent.
     */
    public void hide() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            // Fade out, then remove the buttons layout
            animate()
                    .setDuration(200)
                    .alpha(0.0f)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        View buttonsLayout = findViewById(R.id.relativeLayout_set_pin_valet_buttons);
                                        ViewGroup parent = (ViewGroup)buttonsLayout.getParent();
                                        parent.removeView(buttonsLayout);
                                        isVisible = false;
                                        // The emptied overlay leaves the screen too.
                                        if (getParent() != null) {
                                            ((ViewGroup) getParent()).removeView(SetPINValetDialog.this);
                                        }
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                        Log.i(MainActivity.logTag, "SetPINValetDialog hide() Exception:" + e.toString());
                                    }
                                }
                            });
                        }
                    });
        }
        else {
            try {
                {
                    View buttonsLayout = findViewById(R.id.relativeLayout_set_pin_valet_buttons);
                    ViewGroup parent = (ViewGroup)buttonsLayout.getParent();
                    parent.removeView(buttonsLayout);
                    isVisible = false;
                }
            }
            catch(Exception e){
                e.printStackTrace();
                Log.i(MainActivity.logTag, "SetPINValetDialog hide() Exception:" + e.toString());
            }
        }
    }
    /**
     * Needs at least 4 characters: "123" shows the length toast with #pinValetLength# replaced by
     * "4" and leaves the overlay open, while "1234" is sent and the overlay hides. The text is
     * sent as typed, with no other check.
     */
    void savePin() {
        Log.i(MainActivity.logTag, "SetPINValetDialog onClick_SetPINValet()");

        Editable pinText = pinEditText.getText();
        String pinStr = pinText.toString();

        if (pinStr.length() < 4) {
            String infoStr = MainActivity.instance.getString(R.string.STR_CAR_EDIT_PIN_VALET_LENGTH_INFO);
            infoStr = infoStr.replaceAll("#pinValetLength#", "4");
            Toast.makeText(MainActivity.instance, infoStr, Toast.LENGTH_SHORT).show();
            return;
        }
        MainActivity.instance.doCommand_SendCode(pinStr);
        hide();
    }

    public void show() {
        // isVisible is set at once, so a second call during the 200 ms fade adds no other overlay.
        if(isVisible){
            return;
        }
        isVisible = true;
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // MATCH_PARENT in both directions makes the overlay cover the whole activity content.
        activity.addContentView(this, params);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            // Starting from alpha 0 makes the overlay fade in; below API 16 there is no fade and
            // it appears at full opacity.
            setAlpha(0.0f);
            // Fade in, then mark the dialog as visible
            animate()
                    .setDuration(200)
                    .alpha(1.0f)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    isVisible = true;
                                }
                            });
                        }
                    });
        }
    }
    /**
     * Throttles the hint to one toast per 3000 ms: taps at 10000 ms and 12500 ms show one toast,
     * since the difference of 2500 is within the limit, and a tap at 13001 ms shows the next.
     */
    void showLongPressInfo() {
        Log.i(MainActivity.logTag, "SetPINValetDialog showLongPressInfoToast()");
        try {
            final long timeNow = System.currentTimeMillis();
            if ((timeNow - lastInfoToastTime) <= 3000) {
                return;
            }
            lastInfoToastTime = timeNow;
            final String infoStr = MainActivity.instance.getString(R.string.STR_CAR_EDIT_LONG_PRESS_INFO);
            Toast.makeText(MainActivity.instance, infoStr, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "SetPINValetDialog showLongPressInfoToast() Exception: "+e);
        }
    }
}
