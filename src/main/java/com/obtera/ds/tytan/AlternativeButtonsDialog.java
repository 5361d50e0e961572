/*
 * Builds an overlay panel of large lock or unlock buttons placed over the activity's content.
 * Style id 1 inflates two lock buttons and 2 inflates one unlock button; any other value inflates
 * nothing, so the layout lookup fails and is only logged. A short tap only shows a throttled hint
 * toast, while a long press hides the panel and calls the matching action on
 * MainActivity.instance. show adds the view to the content and fades it in, hide fades it out and
 * removes it, and the static isShowing flag tracks this across instances.
 */
package com.obtera.ds.tytan;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obtera.ds.tytangps.za.R;

public class AlternativeButtonsDialog extends FrameLayout implements View.OnClickListener {
    AlternativeButtonsDialogListener listener;

    public Activity activity;
    RelativeLayout buttonsLayout;
    ImageView lockSilentButton;
    ImageView lockNoInternalSensorsButton;
    ImageView unlockSilentButton;
    /**
     * Time in milliseconds of the last hint toast, used to allow at most one toast per three
     * seconds.
     */
    long lastToastTime = 0;

    /**
     * Shared by all instances; set after the fade-in ends and cleared when hide removes the
     * layout.
     */
    public static boolean isShowing = false;

    public AlternativeButtonsDialog(Activity anActivity, AlternativeButtonsDialogListener aListener, int buttonsStyleId) {
        super(anActivity);
        Log.i(MainActivity.logTag, "AlternativeButtonsDialog()" );

        activity = anActivity;
        listener = aListener;
        try {
            if(buttonsStyleId == 1) {
                FrameLayout.inflate(anActivity, R.layout.dialog_alternative_buttons_lock, this);
                lockSilentButton = (ImageView) findViewById(R.id.imageView_home_alternative_lock_silent);
                lockNoInternalSensorsButton = (ImageView) findViewById(R.id.imageView_home_alternative_lock_no_internal_sensors);

                lockSilentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlternativeButtonsDialog.this.onClickLockSilent();
                    }
                });
                lockSilentButton.setOnLongClickListener(new View.OnLongClickListener() {
                    // Returns true, so the release after a long press does not also click and show
                    // the long-press hint.
                    public boolean onLongClick(View v) {
                        onLongClickLockSilent();
                        return true;
                    }
                });

                lockNoInternalSensorsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlternativeButtonsDialog.this.onClickLockNoInternalSensors();
                    }
                });
                lockNoInternalSensorsButton.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        onLongClickLockNoInternalSensors();
                        return true;
                    }
                });
            }
            else
            if(buttonsStyleId == 2) {

                FrameLayout.inflate(anActivity, R.layout.dialog_alternative_buttons_unlock, this);

                unlockSilentButton = (ImageView) findViewById(R.id.imageView_home_alternative_unlock_silent);

                unlockSilentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlternativeButtonsDialog.this.onClickUnlockSilent();
                    }
                });
                unlockSilentButton.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        onLongClickUnlockSilent();
                        return true;
                    }
                });
            }


            buttonsLayout = (RelativeLayout) findViewById(R.id.relativeLayout_alternative_buttons);
            // Touches on the backdrop hide the panel, and returning true consumes every touch so
            // nothing beneath reacts; v is the layout itself, so the id check passes for this
            // listener.
            buttonsLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.relativeLayout_alternative_buttons)
                        AlternativeButtonsDialog.this.hide();
                    return true;
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "AlternativeButtonsDialog AlternativeButtonsDialog() Exception:"+e );
        }

        // The constructor ends with a fade-out, so a new dialog starts invisible until show fades
        // it in.
        hide();
    }

    /**
     * Fades to transparent over 200 ms, then posts the removal through a Handler on the calling
     * thread's looper; any failure there, such as the inner layout already being gone, is printed
     * and logged.
     */
    public void hide()
    {
        animate().setDuration(200).alpha(0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler();
                final Runnable removeLayout = new Runnable() {
                    public void run() {
                        try {
                            View view = findViewById(R.id.relativeLayout_alternative_buttons);
                            ViewGroup parent = (ViewGroup) view.getParent();
                            // The inner layout goes, then this FrameLayout leaves the content view.
                            parent.removeView(view);
                            isShowing = false;
                            if (getParent() != null) {
                                ((ViewGroup) getParent()).removeView(AlternativeButtonsDialog.this);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.i(MainActivity.logTag, "AlternativeButtonsDialog hide() Exception:"+e.toString());
                        }
                    }
                };

                handler.post(removeLayout);
            }
        });
    }


    @Override
    public void onClick(View v) {
        Log.i(MainActivity.logTag, "AlternativeButtonsDialog onClick()" );
    }

    /**
     * Short taps on any button only show the hint toast; the action itself needs a long press.
     */
    void onClickLockSilent()
    {
        Log.i(MainActivity.logTag, "AlternativeButtonsDialog onClick_LockSilent()" );
        showLongPressInfoToast();
    }

    void onClickUnlockSilent()
    {
        Log.i(MainActivity.logTag, "AlternativeButtonsDialog onClick_UnlockSilent()" );
        showLongPressInfoToast();
    }

    void onClickLockNoInternalSensors()
    {
        Log.i(MainActivity.logTag, "AlternativeButtonsDialog onClick_LockNoInternalSensors()" );
        showLongPressInfoToast();
    }

    /**
     * Hides the panel first, then runs the action on MainActivity.instance with a null view
     * argument; the other two long-press handlers follow the same order.
     */
    void onLongClickLockSilent()
    {
        Log.i(MainActivity.logTag, "AlternativeButtonsDialog onClickLong_LockSilent()" );
        hide();
        MainActivity.instance.onClick_LockSilent(null);
    }

    void onLongClickUnlockSilent()
    {
        Log.i(MainActivity.logTag, "AlternativeButtonsDialog onClickLong_UnlockSilent()" );
        hide();
        MainActivity.instance.onClick_UnlockSilent(null);
    }

    void onLongClickLockNoInternalSensors()
    {
        Log.i(MainActivity.logTag, "AlternativeButtonsDialog onClickLong_LockNoInternalSensors()" );
        hide();
        MainActivity.instance.onClick_LockSilentNoInternalSensors(null);
    }

    // animated show
    public void show()
    {
        // Alpha goes to 0 before the view is added, so it does not appear at full opacity before
        // the fade starts.
        setAlpha(0f);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Fills the content view with this frame; the view must have no parent at this point,
        // because a view can only be added while it has none, so show should follow a completed
        // hide.
        activity.addContentView(this, layoutParams );

        animate().setDuration(200).alpha(1f).withEndAction(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler();
                final Runnable markShowing = new Runnable() {
                    public void run() {
                        // isShowing becomes true only after the fade-in finishes, not when show
                        // is called.
                        isShowing = true;
                    }
                };

                handler.post(markShowing);
            }
        });
    }

    void showLongPressInfoToast()
    {
        try {
            long now = System.currentTimeMillis();
            // Example: a tap at 10,000 ms after a toast at 8,000 ms is 2,000 ms apart and shows
            // nothing; a tap at 11,001 ms or later shows one and resets the timer. The first tap
            // always shows, since the time starts at 0.
            if (now - lastToastTime > 3 * 1000) {

                lastToastTime = now;
                String msg = MainActivity.instance.getString(R.string.STR_CAR_EDIT_LONG_PRESS_INFO);
                Toast.makeText(MainActivity.instance, msg, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "AlternativeButtonsDialog showLongPressInfoToast() Exception: "+e );
        }
    }
}
