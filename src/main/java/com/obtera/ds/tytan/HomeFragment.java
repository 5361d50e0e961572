package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.tytangps.za.R;

import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends Fragment implements View.OnTouchListener, AlternativeButtonsDialogListener
{
    /**
     * Value 3 is the window with the last executed command. The field is static, so the BLE
     * helpers, RefreshTask and every fragment instance share it. For any other value
     * refreshDisplay only hides the connection icon.
     */
    public static int displayMode = 1; //default is 1-Main display (not 2-executing command)
    /**
     * Read only by refreshDisplay's mode 2, where it decides whether the HIDE button is visible
     * while a command runs.
     */
    public static boolean showLeftButton = true; //flag for 2-executing command display
    /**
     * Written by refreshDisplay in mode 3: the command name or ack text goes here, and the item's
     * date and time go into displayText2.
     */
    public static String displayText1 = ""; 
    public static String displayText2 = "";
    /**
     * Copy of the newest history item's id, taken in mode 3. It picks the background colour and
     * button layout in the nested switch.
     */
    public static int historyItemType;
    /**
     * Set in onCreateView() each time a view is created. The static BLE command helpers dereference it from
     * UI runnables, so they fail inside their own catch blocks if no view was ever created.
     */
    public static HomeFragment instance;
    /**
     * When true, mode 1 shows the parking icon and the remaining time from
     * ParkingmeterFragment.formatLeftTime(). setupClickListeners sets it to true when
     * loadParkingStarted() reports a started session.
     */
    static boolean parkometerActive;
    
    //animation
    static int animationType = 2; //1-alpha, 2-move up/down, 3-move left/right, 4-zoom horizontal, 5-zoom vertical, 6-zoom full, 7-flash
    /**
     * Remaining fade-out cycles for the alpha animation (type 1). It drops by one each time the
     * text is back at full opacity, and the chain stops at zero. No other animation type reads it.
     */
    static int animationCount;
    
    /**
     * Holds the dialog most recently opened by showAlternativeButtons. Each triple tap replaces
     * the reference with a new dialog.
     */
    public static AlternativeButtonsDialog alternativeButtonsDialog;

    TextView activeCarName; //displays name or info about active car
    ImageView carConnectionIcon; //displays status icon about active car connection
    TextView jokerText; //joker label
    ImageView bluetoothIcon; //displays icon of bluetooth and TX command sending
    ImageView bleCommandIcon; //display command currently exectuted by BLE
    RelativeLayout blueBackground; //blue display background
    RelativeLayout orangeBackground; //orange display background

    //buttons
    TextView leftButton; //displays text of button 1
    TextView rightButton; //displays text of button 2
    ImageView lockButton;
    ImageView unlockButton;
    ImageView gpsButton;
    ImageView statusButton;
    ImageView hijackButton;

    ImageView statusDs511Button;
    ImageView hijackDs511Button;
    
    RelativeLayout homeDisplay; //display area, receives swipe gestures
    TextView displayTextView1; //displays first line on LCD display
    TextView displayTextView2; //displays second line on LCD display
    TextView parkometerText; //countdowner for parkometer
    ImageView parkometerIcon; //shows parkning icon if parkometer is active

    /**
     * onCreateView sets it to true when the active car's bufferSize is 511, and
     * setupClickListeners passes it to handleDs511Mode.
     */
    boolean isDs511 = false; //true when active vehicle is DS511

    /**
     * Created in setupClickListeners. onTouch forwards touches from the display and the DS511
     * buttons to it. Its callbacks cycle vehicles on horizontal swipes and refresh the active
     * screen on vertical ones.
     */
    OnSwipeListener swipeListener;

    /**
     * Null while paused. onResume creates a new one, and onPause and onDestroy cancel it and clear
     * the field.
     */
    Timer refreshTimer = null; //periodic refresh of display and icons
    
    /**
     * RefreshTask resets it to 0 once it is more than 1000 ms older than the current time.
     */
    public static long lastTickTime;

    LinearLayout jokerButtonsLayout;
    RelativeLayout jokerSwitchLayout; //[ON OFF] switch layout
    ImageView jokerSwitchIcon; //image of ON/OFF toggle
    TextView beepSwitchOnLabel; //"On" string label
    TextView beepSwitchOffLabel; //"Off" string label

    ImageView jokerManAuthIcon; //JOKER MAN authentication button

    long lastBleToggleTime = 0; //debounce: ms timestamp of last BT/JOKER toggle click
    long lastAuthMessageTime = 0; //debounce: ms timestamp of last auth hint message
    int lockTapCount = 0; //consecutive LOCK taps within 2s window (UNLOCK resets it)
    int unlockTapCount = 0; //consecutive UNLOCK taps within 2s window (LOCK resets it)
    /**
     * Shared by both tap counters. A tap on the opposite button zeroes the other counter, so that
     * counter starts from 0 and records a fresh start time.
     */
    long tapWindowStart = 0; //timestamp when current tap sequence started

    /**
     * Empty public no-argument constructor, which the fragment framework needs to recreate the
     * fragment.
     */
    public HomeFragment() {}
    
    /**
     * Sends the BLE lock command to the active vehicle. This only happens when range mode is on
     * and the vehicle device is connected; otherwise the method returns without logging history or
     * giving feedback. Navigator.backPressCount is cleared before the connection check, so a
     * disconnected vehicle still clears it.
     */
    static void commandBleLock(final Context ctx)
    {
        Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_Lock()");

        if (BleController.rangeEnabled)
        {
            try
            {
                // A null ctx is only logged here. The BLE send below is still called with it, and
                // the toast line then throws into the outer catch, so no toast and no vibration
                // follow.
                if (ctx==null)
                {
                    Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_Lock() ctx == null");
                }
                Navigator.backPressCount = 0;

                int carId = MainActivity.getActiveCarId();
                if (!BleController.isVehicleDeviceConnected(carId)) return;

                //stop sound and execute command
                Common.stopSirenSound();
                // History logging and the display switch run on a separate thread, so they can
                // finish before or after the BLE send below. The view work is posted back through
                // runOnUiThread because views may only be touched on the main thread.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // refreshDisplay maps type 16 to the lock icon in mode 2, the same
                            // icon posted just below.
                            History.instance.addEntry(ctx, 16, -1, MainActivity.getActiveCarPhone()); //16 - BLE lock, -1 - no message type

                            //change icon for process visualization
                            if (MainActivity.instance != null)
                            {
                                // Set on the worker thread before posting, so the posted
                                // refreshDisplay draws the 'please wait' screen instead of the
                                // clock.
                                displayMode = 2;
                                MainActivity.instance.runOnUiThread(new Runnable() //to run as UI code
                                {
                                    public void run()
                                    {
                                        // The icon is set first, and then refreshDisplay's mode-2
                                        // switch chooses the icon again from History.items.get(0).
                                        showBleCommandIcon(R.drawable.display_icon_lock);
                                        instance.refreshDisplay();
                                    }                       
                                });
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_Lock() Thread Exception:" + e.toString());
                        }
                    }
                }).start(); //Thread End

                //send BLE
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    // The send needs API 21 (Lollipop) or newer. On older devices nothing is sent,
                    // but the toast and vibration below still happen.
                    BleController.sendBleCommandCa01(ctx, MainActivity.getActiveCarId());
                }

                //show "executed" status
                Toast.makeText(ctx, ctx.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + ctx.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_LOCK), Toast.LENGTH_SHORT).show(); //special message only for BLE
                // The toast and the vibration run on the calling thread. Toast.makeText needs a
                // thread with a Looper, so this helper has to be called from such a thread, like
                // the main thread.
                if (!Common.isSmsSirene(MainActivity.instance)) //vibrate only when siren is not active
                {
                    MainActivity.vibrateShort();
                }
            }
            catch (Exception e)
            {
                // Failures on the calling thread end up here, including a null ctx at the toast.
                // The worker thread handles its own failures in its catch above.
                e.printStackTrace();
                Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_Lock() Exception:" + e.toString());
            }
        }
    }
    
    /**
     * Silent variant of commandBleLock. The range, back-press and connection handling are the
     * same, but it logs history type 25, sends BleController.sendBleLockSilent, and names the
     * silent lock in the toast.
     */
    static void commandBleLockSilent(final Context ctx)
    {
        Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_LockSilent()");

        if (BleController.rangeEnabled)
        {
            try
            {
                if (ctx==null)
                {
                    Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_LockSilent() ctx == null");
                }
                Navigator.backPressCount = 0;
                int carId = MainActivity.getActiveCarId();
                if (!BleController.isVehicleDeviceConnected(carId)) return;

                //stop sound and execute command
                Common.stopSirenSound();

                //execute command
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Type 25 is one of the ids that refreshDisplay's mode 2 maps to the
                            // silent-lock icon. When this entry is History.items.get(0), the
                            // posted refreshDisplay replaces the plain lock icon set next with the
                            // silent-lock one.
                            History.instance.addEntry(ctx, 25, -1, MainActivity.getActiveCarPhone()); //25 - BLE silent lock, -1 - no message type

                            //change icon for process visualization
                            if (MainActivity.instance != null)
                            {
                                displayMode = 2;
                                MainActivity.instance.runOnUiThread(new Runnable() //to run as UI code
                                {
                                    public void run()
                                    {
                                        showBleCommandIcon(R.drawable.display_icon_lock);
                                        instance.refreshDisplay();
                                    }                       
                                });
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_LockSilent() Thread Exception:" + e.toString());
                        }
                    }
                }).start(); //Thread End

                //send BLE command
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    // Sent on the calling thread, possibly while the worker above is still writing
                    // the history entry.
                    BleController.sendBleLockSilent(ctx, MainActivity.getActiveCarId());
                }

                //show "executed" status
                Toast.makeText(ctx, ctx.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + ctx.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_LOCK_SILENT), Toast.LENGTH_SHORT).show(); //special message only for BLE
                if (!Common.isSmsSirene(MainActivity.instance)) //vibrate only when siren is not active
                {
                    MainActivity.vibrateShort();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_LockSilent() Exception:" + e.toString());
            }
        }
    }

    /**
     * Same flow as commandBleLockSilent, with history type 26 and sendBleLockSilentNoSensors.
     * refreshDisplay maps 26 to the lock icon without internal sensors when that entry is the
     * newest.
     */
    static void commandBleLockSilentNoInternalSensors(final Context ctx)
    {
        Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_LockSilentNoInternalSensors()");

        if (BleController.rangeEnabled)
        {
            try
            {
                if (ctx==null)
                {
                    Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_LockSilentNoInternalSensors() ctx == null");
                }
                Navigator.backPressCount = 0;
                int carId = MainActivity.getActiveCarId();
                if (!BleController.isVehicleDeviceConnected(carId)) return;

                //stop sound and execute command
                Common.stopSirenSound();

                //execute command
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Only the history type and the toast string set this helper apart
                            // from the silent lock. The icon posted below is again the plain lock
                            // icon.
                            History.instance.addEntry(ctx, 26, -1, MainActivity.getActiveCarPhone()); //26 - BLE silent lock without internal sensors, -1 - no message type

                            //change icon for process visualization
                            if (MainActivity.instance != null)
                            {
                                displayMode = 2;
                                MainActivity.instance.runOnUiThread(new Runnable() //to run as UI code
                                {
                                    public void run()
                                    {
                                        showBleCommandIcon(R.drawable.display_icon_lock);
                                        instance.refreshDisplay();
                                    }                       
                                });
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_LockSilentNoInternalSensors() Thread Exception:" + e.toString());
                        }
                    }
                }).start(); //Thread End

                //send BLE command
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    BleController.sendBleLockSilentNoSensors(ctx, MainActivity.getActiveCarId());
                }

                //show "executed" status
                Toast.makeText(ctx, ctx.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + ctx.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_LOCK_SILENT_NO_SENSORS), Toast.LENGTH_SHORT).show(); //special message only for BLE
                if (!Common.isSmsSirene(MainActivity.instance)) //vibrate only when siren is not active
                {
                    MainActivity.vibrateShort();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_LockSilentNoInternalSensors() Exception:" + e.toString());
            }
        }
    }
    
    /**
     * Unlock counterpart of commandBleLock: it logs type 17 and sends sendBleCommandCa0Dash1. It
     * does not log a null ctx, and it passes MainActivity.instance instead of ctx to the BLE send,
     * while the toast still uses ctx.
     */
    static void commandBleUnlock(final Context ctx)
    {
        Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_Unlock()");
        
        if (BleController.rangeEnabled)
        {
            try
            {
                Navigator.backPressCount = 0;
                int carId = MainActivity.getActiveCarId();
                if (!BleController.isVehicleDeviceConnected(carId)) return;

                //stop sound and execute command
                Common.stopSirenSound();

                //execute command
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        // Type 17 maps to the unlock icon in refreshDisplay's mode 2, which
                        // matches the icon posted below.
                        History.instance.addEntry(ctx, 17, -1, MainActivity.getActiveCarPhone()); //17 - BLE unlock, -1 - no message type

                        //change icon for process visualization
                        if (MainActivity.instance != null)
                        {
                            displayMode = 2;
                            MainActivity.instance.runOnUiThread(new Runnable() //to run as UI code
                            {
                                public void run()
                                {
                                    showBleCommandIcon(R.drawable.display_icon_unlock);
                                    instance.refreshDisplay();
                                }                       
                            });
                        }
                    }
                }).start(); //Thread End

                //send BLE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    BleController.sendBleCommandCa0Dash1(MainActivity.instance, MainActivity.getActiveCarId());
                }

                //show "executed" status
                Toast.makeText(ctx, ctx.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + ctx.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_UNLOCK), Toast.LENGTH_SHORT).show(); //special message only for BLE
                if (!Common.isSmsSirene(MainActivity.instance)) //vibrate only when siren is not active
                {
                    MainActivity.vibrateShort();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_Unlock() Exception:" + e.toString());
            }
        }
    }
    
    /**
     * Silent unlock: history type 27, sendBleUnlockSilent and the silent-unlock toast. Otherwise
     * it follows commandBleUnlock step for step, including passing MainActivity.instance to the
     * send.
     */
    static void commandBleUnlockSilent(final Context ctx)
    {
        Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_UnlockSilent()");
        
        if (BleController.rangeEnabled)
        {
            try
            {
                Navigator.backPressCount = 0;
                int carId = MainActivity.getActiveCarId();
                if (!BleController.isVehicleDeviceConnected(carId)) return;

                //stop sound and execute command
                Common.stopSirenSound();

                //execute command
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        // The plain unlock icon is posted first. refreshDisplay then shows the
                        // silent-unlock icon if this type-27 entry is History.items.get(0).
                        History.instance.addEntry(ctx, 27, -1, MainActivity.getActiveCarPhone()); //27 - BLE silent unlock, -1 - no message type

                        //change icon for process visualization
                        if (MainActivity.instance != null)
                        {
                            displayMode = 2;
                            MainActivity.instance.runOnUiThread(new Runnable() //to run as UI code
                            {
                                public void run()
                                {
                                    showBleCommandIcon(R.drawable.display_icon_unlock);
                                    instance.refreshDisplay();
                                }                       
                            });
                        }
                    }
                }).start(); //Thread End

                //send BLE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    BleController.sendBleUnlockSilent(MainActivity.instance, MainActivity.getActiveCarId());
                }

                //show "executed" status
                Toast.makeText(ctx, ctx.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + ctx.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_UNLOCK_SILENT), Toast.LENGTH_SHORT).show(); //special message only for BLE
                if (!Common.isSmsSirene(MainActivity.instance)) //vibrate only when siren is not active
                {
                    MainActivity.vibrateShort();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_UnlockSilent() Exception:" + e.toString());
            }
        }
    }
    
    /**
     * True only when the active car's device is connected and BleController reports the BLE
     * feature enabled. The ctx argument is not read.
     */
    static boolean isBleAvailable(Context ctx)
    {
        int carId = MainActivity.getActiveCarId();
        return BleController.isVehicleDeviceConnected(carId) && BleController.isBleFeatureEnabled();
    }
    
    /**
     * Static so the command helpers can call it. It works through the static instance, and any
     * failure, for example before the views were looked up, is logged and not thrown.
     */
    static void showBleCommandIcon(int iconId)
    {
        try
        {
            instance.bleCommandIcon.setImageResource(iconId);
            instance.bleCommandIcon.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(MainActivity.logTag, "HomeFragment showBLECommandIcon() Exception: " + e);
        }
    }
    
    /**
     * Plays the transition chosen by the static animationType on textView. Three seconds later a
     * worker posts a reset of the active car name view's alpha, translation and scale, and calls
     * refreshActiveVehicle, which puts the carCode text back. The view-property animations need
     * API 16 (Jelly Bean) for withEndAction. Below that, cases 2 to 6 only set the old text, and
     * the reset still runs.
     */
    static void animateActiveVehicleName(final TextView textView, final String oldText, final String newText)
    {    
        Log.i(MainActivity.logTag, "HomeFragment changeActiveVehicleNameWithAnimation() " + oldText + ", " + newText);
        
        try
        {
            switch (animationType) 
            {
                case 1: //alpha
                    
                    // Trace with count 3: fade to 0, back to 1 (count 2), fade to 0.05, back to 1
                    // (count 1), fade to 0.05, back to 1 (count 0, stop). That is six 120 ms legs,
                    // about 720 ms, and this case leaves the text itself unchanged.
                    animationCount = 3;
                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN)
                    {
                        textView.animate().setDuration(120).alpha(0f).withEndAction(new Runnable() 
                        {
                            public void run()
                            {
                                try
                                {
                                    // The end action re-registers itself and reads the current
                                    // alpha to tell whether the last leg faded out or back in.
                                    if (textView.getAlpha() == 1.0f)
                                    {
                                        animationCount--;
                                        if(animationCount<=0)return;
                                        
                                        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN)
                                        {
                                            textView.animate().setDuration(120).alpha(0.05f).withEndAction(this);
                                        }
                                    }
                                    else
                                    {
                                        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN)
                                        {
                                            textView.animate().setDuration(120).alpha(1f).withEndAction(this);
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }                                
                            }
                        });
                    }
                    break;
                
                case 2: //move up/down
                    
                    animationCount = 3;
                    // The old text is shown first and pushed 60 px down over 250 ms. The new text
                    // is then set and slides back to 0, so a full swap takes about 500 ms.
                    textView.setText(oldText);
                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN)
                    {
                        textView.animate().setDuration(250).translationY(60).withEndAction(new Runnable() 
                        {
                            public void run()
                            {
                                try
                                {
                                    //change text to a new one
                                    textView.setText(newText);
                
                                    //change position as starting
                                    textView.animate().setDuration(250).translationY(0);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                } 
                            }    
                        });
                    }
                    break;
                    
                case 3: //move left/right
                    
                    Point size = new Point();
                    MainActivity.instance.getWindowManager().getDefaultDisplay().getSize(size);
                    // A shift of the full display width in pixels moves the old text off the right
                    // edge. The new text then slides back in from that side.
                    float dx = size.x; //full width of display

                    animationCount = 3;
                    textView.setText(oldText);
                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN)
                    {
                        textView.animate().setDuration(250).translationX(dx).withEndAction(new Runnable() 
                        {
                            public void run()
                            {                  
                                try
                                {
                                    //change text to the new one
                                    textView.setText(newText);

                                    //change position as starting
                                    textView.animate().setDuration(250).translationX(0);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                } 
                            }    
                        });
                    }
                    break;
                    
                case 4: //zoom horizontal
                    
                    textView.setText(oldText);
                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN)
                    {
                        // Collapses the width to 0 over 250 ms, swaps the text while it cannot be
                        // seen, then expands back to scale 1.
                        textView.animate().setDuration(250).scaleX(0).withEndAction(new Runnable() 
                        {
                            public void run()
                            {                       
                                try
                                {
                                    textView.setText(newText);
                                    textView.animate().setDuration(250).scaleX(1);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                } 
                            }    
                        });
                    }
                    break;
                
                case 5: //zoom vertical
                    
                    textView.setText(oldText);
                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN)
                    {
                        // Same pattern as the horizontal zoom, on the Y axis.
                        textView.animate().setDuration(250).scaleY(0).withEndAction(new Runnable() 
                        {
                            public void run()
                            {                   
                                try
                                {
                                    textView.setText(newText);
                                    textView.animate().setDuration(250).scaleY(1);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                } 
                            }    
                        });
                    }
                    break;
                    
                case 6: //zoom full

                    textView.setText(oldText);
                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN)
                    {
                        // Shrinks on both axes together, swaps the text, then grows back, for
                        // about 500 ms in total.
                        textView.animate().setDuration(250).scaleY(0).scaleX(0).withEndAction(new Runnable() 
                        {
                            public void run()
                            {                        
                                try
                                {
                                    textView.setText(newText);
                                    textView.animate().setDuration(250).scaleY(1).scaleX(1);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                } 
                            }    
                        });
                    }
                    break;                   
                    
                case 7: //flash color

                    // The flash only tints the background and does not touch the text. The 3 s
                    // reset later sets the carCode text through refreshActiveVehicle.
                    int colorStart = Color.BLACK;
                    int colorEnd = 0xffeeeeee; //light gray
                    
                    // Two animators are chained. The first goes from black to light gray over
                    // 0–150 ms. The second has a 150 ms start delay and goes from light gray to
                    // transparent over 150–300 ms. Both are started at once, and only the delay
                    // orders them.
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorEnd);
                    colorAnimation.setDuration(150);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) 
                        {
                            // Logs each animated ARGB value on every frame, then paints it as the
                            // background colour.
                            Log.i(MainActivity.logTag, "HomeFragment changeActiveVehicleNameWithAnimation() " + ((Integer) animator.getAnimatedValue()));
                            textView.setBackgroundColor((Integer) animator.getAnimatedValue());
                            textView.invalidate();
                        }
                    });
                    colorAnimation.start();
                    
                    //animate back to transparent
                    colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorEnd, Color.TRANSPARENT);
                    colorAnimation.setDuration(150);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) 
                        {
                            Log.i(MainActivity.logTag, "HomeFragment changeActiveVehicleNameWithAnimation() " + ((Integer) animator.getAnimatedValue()));
                            textView.setBackgroundColor((Integer) animator.getAnimatedValue());
                            textView.invalidate();
                        }
                    });
                    colorAnimation.setStartDelay(150);
                    colorAnimation.start();
                    break;                   
                    
                // An unknown type draws nothing on this call and sets the alpha effect for later
                // calls. The delayed reset below still runs.
                default: animationType = 1;
            } //switch
            
            //after 3 seconds remove modifications for ViewAnimation and text
            new Thread(new Runnable()
            {
                // The reset works on instance.activeCarName, not on the textView argument. It runs
                // even if a newer swipe started another animation meanwhile, so quick repeated
                // swipes can be cut short by an earlier reset.
                public void run()
                {
                    try
                    {
                        // The wait happens on this worker, so the main thread stays free. Only the
                        // reset itself is posted to the UI.
                        Thread.sleep(3000);
                        final Activity activity = MainActivity.instance;
                        if (activity != null)
                        {
                            activity.runOnUiThread(new Runnable() //to run as UI code
                            {
                                public void run()
                                {
                                    try
                                    {                      
                                        // The static instance is read again after the 3 s wait and
                                        // skipped if it is null.
                                        if (instance != null)
                                        {
                                            instance.activeCarName.clearAnimation();
                                            instance.activeCarName.setAlpha(1);
                                            instance.activeCarName.setTranslationX(0);
                                            instance.activeCarName.setTranslationY(0);
                                            instance.activeCarName.setScaleX(1);
                                            instance.activeCarName.setScaleY(1);
                                            instance.refreshActiveVehicle();
                                        }
                                    }
                                    catch (Exception e) 
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }); //UI
                        } //if (activity != null)
                    }
                    catch (Exception e) 
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the BLE JOKER command, logged as history type 18. Before sending it calls
     * BleController.lockScreenAndCheckConfirm(true, null). Its connection and range checks are
     * the same as the lock commands.
     */
    static void commandBleJoker(final Context ctx)
    {
        Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_Joker()");
        
        if (BleController.rangeEnabled)
        {
            try
            {
                Navigator.backPressCount = 0;
                int carId = MainActivity.getActiveCarId();
                if (!BleController.isVehicleDeviceConnected(carId)) return;

                BleController.lockScreenAndCheckConfirm(true, null);

                //stop sound and execute command
                Common.stopSirenSound();

                //execute command
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        History.instance.addEntry(ctx, 18, -1, MainActivity.getActiveCarPhone()); //18 - BLE joker, -1 - no message type

                        //change icon for process visualization
                        if (MainActivity.instance != null)
                        {
                            displayMode = 2;
                            MainActivity.instance.runOnUiThread(new Runnable() //to run as UI code
                            {
                                public void run()
                                {
                                    showBleCommandIcon(R.drawable.display_icon_joker);
                                    instance.refreshDisplay();
                                }                       
                            });
                        }
                    }
                }).start(); //Thread End

                //send BLE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // As in the unlock helpers, the send gets MainActivity.instance, while the
                    // toast uses ctx.
                    BleController.sendBleJoker(MainActivity.instance, MainActivity.getActiveCarId());
                }

                //show "executed" status
                Toast.makeText(ctx, ctx.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + ctx.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_JOKER), Toast.LENGTH_SHORT).show(); //special message only for BLE
                if (!Common.isSmsSirene(MainActivity.instance)) //vibrate only when siren is not active
                {
                    MainActivity.vibrateShort();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.i(MainActivity.logTag, "HomeFragment doCommandBLE_Joker() Exception:" + e.toString());
            }
        }
    }
    
    /****************************** Fragment ******************************/
    
    @Override
    public void onResume()
    {
        // Starts the periodic refresh, asks for the app code when MainActivity reports code
        // protection, and redraws the BLE controls.
        Log.i(MainActivity.logTag, "HomeFragment onResume()");
        super.onResume();

        // A new timer is created on every resume. onDestroy() and onPause() cancel it, and that cancel is what
        // stops it from ticking twice as often. The first tick comes after 1 s, then every 500 ms.
        refreshTimer = new Timer();
        refreshTimer.schedule(new RefreshTask(), 1000, 500);

        //check app code protection
        try 
        {      
            // If MainActivity.instance is null this throws into the catch below. The code prompt
            // is then skipped, and the timer started above keeps running.
            if (MainActivity.instance.isAppCodeProtected())
            {
                MainActivity.instance.showEnterAppCode();
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        refreshBleButtons();
    }

    /**
     * Looks up every view through the activity, so these ids resolve only once the fragment's
     * layout is part of the activity's hierarchy. It then wires the JOKER MAN icon and the switch,
     * refreshes the BLE controls, installs the other listeners through setupClickListeners, and
     * draws the BLE icon and JOKER label.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        LinearLayout ds511Layout = getActivity().findViewById(R.id.linearLayout_buttons_ds511);
        LinearLayout ds512Layout = getActivity().findViewById(R.id.linearLayout_buttons_ds512);
        RelativeLayout buttonsLush = getActivity().findViewById(R.id.buttons_lush);
        
        //display
        homeDisplay = getActivity().findViewById(R.id.relativeLayout_home_display);
        blueBackground = getActivity().findViewById(R.id.relativeLayout_background_blue);
        orangeBackground = getActivity().findViewById(R.id.relativeLayout_background_orange);
        displayTextView1 = getActivity().findViewById(R.id.textView_display_text_1);
        displayTextView2 = getActivity().findViewById(R.id.textView_display_text_2);
        parkometerText = getActivity().findViewById(R.id.textView_home_parkometer);
        parkometerIcon = getActivity().findViewById(R.id.imageView_home_parkmeter_icon);
        FrameLayout separator = getActivity().findViewById(R.id.display_separator);
        leftButton = getActivity().findViewById(R.id.textView_left_button);
        rightButton = getActivity().findViewById(R.id.textView_right_button);

        //active car icons
        activeCarName = getActivity().findViewById(R.id.textView_active_car_name);
        carConnectionIcon = getActivity().findViewById(R.id.imageView_car_connection_type);
        bluetoothIcon = getActivity().findViewById(R.id.imageView_icon_bt);
        jokerText = getActivity().findViewById(R.id.textView_joker);
        bleCommandIcon = getActivity().findViewById(R.id.imageView_display_ble_command_icon);
        
        //bottom buttons
        lockButton = getActivity().findViewById(R.id.imageView_home_lock);
        unlockButton = getActivity().findViewById(R.id.imageView_home_unlock);
        gpsButton = getActivity().findViewById(R.id.imageView_home_gps);
        statusButton = getActivity().findViewById(R.id.imageView_home_status);
        hijackButton = getActivity().findViewById(R.id.imageView_home_hijack);
        
        statusDs511Button = getActivity().findViewById(R.id.imageView_home_status_ds511);
        hijackDs511Button = getActivity().findViewById(R.id.imageView_home_hijack_ds511);
        
        //joker buttons
        jokerButtonsLayout = getActivity().findViewById(R.id.linearLayout_joker_buttons);
        jokerManAuthIcon = getActivity().findViewById(R.id.imageView_home_joker_man_auth);
        // A long press runs JOKER only when the active car is paired, uses BT and is a JOKER MAN;
        // otherwise it shows the throttled authorization hint. Returning true keeps the plain
        // click listener from also firing after a long press.
        jokerManAuthIcon.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                //long click runs joker
                runJokerOrShowAuthMessage();
                return true;
            }
        });
        jokerManAuthIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onJokerAuthClick();
            }
        });
        jokerSwitchLayout = getActivity().findViewById(R.id.relativeLayout_switch_joker_on_off);
        jokerSwitchIcon = getActivity().findViewById(R.id.imageView_switch_joker_on_off);
        beepSwitchOnLabel = getActivity().findViewById(R.id.textView_locator_beep_switch_on);
        beepSwitchOffLabel = getActivity().findViewById(R.id.textView_locator_beep_switch_off);
        // The ON/OFF switch flips the BT-use flag of the active car through toggleBle, with a 1 s
        // debounce.
        jokerSwitchLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleBle();
            }
        });
        refreshBleButtons();

        setupClickListeners();

        refreshBleIcon();
        refreshJokerLabel();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Sets the DS511 flag from the active car's bufferSize, publishes this fragment as the static
     * instance for the BLE helpers and the refresh task, and applies the app locale. It then
     * inflates fragment_home. If inflation fails, the error is logged and a null view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //determine if we have DS511
        if (MainActivity.cars.size() > 0)
        {
            // The index is range-checked before get(), so a stale activeCarIndex leaves isDs511
            // false instead of throwing.
            if (MainActivity.activeCarIndex >= 0 && MainActivity.activeCarIndex < MainActivity.cars.size())
            {
                if (MainActivity.cars.get(MainActivity.activeCarIndex).bufferSize == 511)
                {
                    isDs511 = true;
                }
            }
        }
        
        // Set before inflation, so the static helpers can reach this fragment at once. Its view
        // fields are filled only later, in onActivityCreated.
        instance = this;
        
        //set locale
        if (MainActivity.instance != null)
        {
            // Applied before inflating, so the layout is inflated after the locale change.
            Common.setLocale(MainActivity.instance, Common.appLocale);
        }
        
        View view = null;
        try
        {
            view = inflater.inflate(R.layout.fragment_home, container, false);
        }
        catch (Exception e)
        {
            Log.i(MainActivity.logTag, "HomeFragment onCreateView() Exception");
            Debug.log("HomeFragment onCreateView() Exception e:" + e.toString());
            e.printStackTrace();
        }
        return view;
    }
    
    /**
     * Cancels the refresh timer if onPause has not already done so. After onPause the field is
     * null, and the check skips a second cancel.
     */
    @Override
    public void onDestroy()
    {
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // If refreshTimer is already null, this line throws a NullPointerException, and the
            // empty catch absorbs it.
            refreshTimer.cancel();
            refreshTimer = null;
        }
        catch (Exception e)
        {
            //timer may already be cancelled
        }
    }
    
    /****************************** Other ******************************/

    void resetExpiredTapCounters()
    {
        // RefreshTask runs this every 500 ms, so a tap sequence is cleared within about half a
        // second after its 2 s window closes. Example: taps at 0 ms and 600 ms are gone by the
        // first tick after 2000 ms.
        if (System.currentTimeMillis() - tapWindowStart > 2000)
        {
            lockTapCount = 0;
            unlockTapCount = 0;
        }
    }
    
    /**
     * Counts LOCK taps, and the third tap within 2 s of the first opens the alternative LOCK
     * buttons. A tap sends nothing; the lock command itself runs on long press through
     * MainActivity.onClick_Lock.
     */
    void countLockTap()
    {
        unlockTapCount = 0; //opposite tap resets opposite counter

        //3 taps within 2s show alternative buttons
        long now = System.currentTimeMillis();
        if (lockTapCount == 0)
        { tapWindowStart = now; }
        lockTapCount++;
        // Worked case: taps at 0, 700 and 1500 ms give counts 1, 2 and 3. Since 1500 < 2000, the
        // dialog opens and counting restarts at 0. While RefreshTask runs, counts older than 2 s
        // are usually cleared before a late third tap arrives.
        if (lockTapCount == 3)
        {
            if (now - tapWindowStart < 2000)
            {
                Log.i(MainActivity.logTag, "HomeFragment actionUpCounter_Lock() show alternative LOCK");
                lockTapCount = 0;
                showAlternativeButtons(1); //1 - lock
            }
            else
            { lockTapCount = 1; } //new sequence started
        }
    }

    /**
     * Same counting as countLockTap, for UNLOCK, opening the dialog with type 2. Both counters
     * share tapWindowStart. Each tap zeroes the other counter, so only one sequence is in progress
     * at a time.
     */
    void countUnlockTap()
    {
        lockTapCount = 0; //opposite tap resets opposite counter

        //3 taps within 2s show alternative buttons
        long now = System.currentTimeMillis();
        if (unlockTapCount == 0)
        { tapWindowStart = now; }
        unlockTapCount++;
        if (unlockTapCount == 3)
        {
            if (now - tapWindowStart < 2000)
            {
                Log.i(MainActivity.logTag, "HomeFragment actionUpCounter_Lock() show alternative UNLOCK");
                unlockTapCount = 0;
                showAlternativeButtons(2); //2 - unlock
            }
            else
            { unlockTapCount = 1; } //new sequence started
        }
    }
    
    /**
     * Returns "" while isDetached() reports the fragment detached, when there is no activity, or when the
     * lookup throws. Callers therefore always get a non-null string.
     */
    String getStringSafely(int id)
    {
        boolean detached = isDetached();
        String result = "";
        if (detached)
        {
            return "";
        }
        
        try
        {
            Activity activity = MainActivity.instance;
            if (activity != null)
            {
                result = activity.getResources().getString(id);
            }
        }
        catch (Exception e) 
        {
            Log.i(MainActivity.logTag, "getStringHome Exception");
        }
        return result;
    }

    /**
     * Wires the display buttons, the long-press command buttons with their tap counters, and the
     * swipe gestures. It then loads the parking state, shows the first-run popups and draws the
     * display. Everything sits in one try, so an exception part-way leaves the later steps undone
     * and is only logged.
     */
    void setupClickListeners()
    {
        try
        {
            //button 1
            leftButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    resetDisplayMode(); //hide command
                }
            });
                    
            //button 2
            rightButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showLastHistoryItem();
                }
            });
            
            // Commands run on long press only. Returning true consumes the press, so the tap
            // counter's click listener does not also fire.
            lockButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    MainActivity.instance.onClick_Lock(v);
                    return true;
                }
            });
            
            unlockButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    MainActivity.instance.onClick_Unlock(v);
                    return true;
                }
            });
            
            //tap counter - lock
            lockButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    countLockTap();
                }
            });
            
            //tap counter - unlock
            unlockButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    countUnlockTap();
                }
            });
            
            ////ds512 buttons
            gpsButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    MainActivity.instance.onClick_GPS(v);
                    return true;
                }
            });
            
            statusButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    MainActivity.instance.onClick_Status(v);
                    return true;
                }
            });
            
            hijackButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    MainActivity.instance.onClick_Hijack(v);
                    return true;
                }
            });
            
            ////ds511 buttons
            statusDs511Button.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    MainActivity.instance.onClick_Status(v);
                    return true;
                }
            });
            
            hijackDs511Button.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    MainActivity.instance.onClick_Hijack(v);
                    return true;
                }
            });
            
            refreshActiveVehicle();
            
            //swipe
            swipeListener = new OnSwipeListener(getActivity())
            {
                // Swipe right selects the previous vehicle and swipe left the next. Swipe up and
                // down call refreshActiveScreen with false and true as the first argument.
                @Override
                public void onSwipeRight()
                {
                    selectPreviousVehicle();
                }
                @Override
                public void onSwipeUp()
                {
                    MainActivity.instance.refreshActiveScreen(false, false);
                }
                @Override
                public void onSwipeDown()
                {
                    MainActivity.instance.refreshActiveScreen(true, false);
                }
                @Override
                public void onSwipeLeft()
                {
                    selectNextVehicle();
                }
            };
            // Only the display and the two DS511 buttons forward touches to the swipe listener.
            // onTouch returns false, so these buttons still receive their long presses.
            statusDs511Button.setOnTouchListener(this);
            hijackDs511Button.setOnTouchListener(this);
            homeDisplay.setOnTouchListener(this);

            handleDs511Mode(isDs511);
            
            //show information about first run of application
            MainActivity.instance.showNoCarsPopup();
            // showNoCarsPopup is called on every setup. The terms-of-use dialog is requested with
            // true only while Common.firstRunFlag is false.
            if (!Common.firstRunFlag)
            {
                MainActivity.instance.showTermsOfUseDialog(true);
            }
            
            //refresh current parkometer state
            if (ParkingmeterFragment.loadParkingStarted())
            {
                // Restores the parking countdown from ParkingmeterFragment's saved state, so mode
                // 1 can show the time left. When no parking was started, parkometerActive keeps
                // its previous static value.
                parkometerActive = true;
                ParkingmeterFragment.loadStartTime();
            }
            
            // With an empty history the last-command display (mode 3) has nothing to show.
            if (History.items.size()<1)
            {
                if (displayMode == 3)
                {
                    displayMode = 1;
                }
            }
            
            // Syncs ParkingmeterFragment.parkingStarted with the same stored flag that was read
            // above.
            ParkingmeterFragment.parkingStarted = ParkingmeterFragment.loadParkingStarted();
            
            // Draws the display once right away. After that, RefreshTask redraws mode 1 every 500
            // ms while the timer runs.
            refreshDisplay();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "HomeFragment EXCEPTION:" + e.toString());
        }
    }
    
    /**
     * Behind the DETAILS button shown in mode 3: opens history list item 0 in the details view and
     * stops the siren through Common.resetSireneAndStop.
     */
    void showLastHistoryItem()
    {
        //get last entry
        HistoryListItem lastItem;
        lastItem = HistoryFragment.toListItem(getActivity(), 0);
        
        Navigator.showDetails(getActivity(), lastItem, false);
        Common.resetSireneAndStop(MainActivity.instance);
    }
    
    /**
     * Behind the HIDE button: returns to mode 1 (clock, date and parking), redraws at once and
     * stops the siren.
     */
    void resetDisplayMode()
    {
        displayMode = 1; //set back to default - display time and date
        refreshDisplay();
        Common.resetSireneAndStop(MainActivity.instance);
    }
    
    public void handleDs511Mode(boolean ds511)
    {
        
    }

    /**
     * Flips the active car's BT-use flag and refuses to enable it while checkBtAdapterOn reports
     * the adapter off. It confirms the change with a toast, updates the JOKER moving service and
     * redraws the switch.
     */
    void toggleBle()
    {
        //debounce: ignore taps within 1 second of previous tap
        long now = System.currentTimeMillis();
        // Example: taps at 0 ms and 600 ms act once, and a tap at 1000 ms acts again. The
        // timestamp is stored before the adapter check, so a refused enable also starts the 1 s
        // window.
        if (now - lastBleToggleTime < 1000) return;

        lastBleToggleTime = now;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The new state is the opposite of the current flag. Below API 21 this block is
            // skipped and only refreshBleButtons runs, which itself also needs API 21.
            boolean newState = !BleController.isActiveVehicleBleUse();

            //enabling requires the Bluetooth adapter to be on
            if (newState && !BleController.checkBtAdapterOn(MainActivity.instance))
            {
                return;
            }

            String toastMsg = newState ? getStringSafely(R.string.STR_BLE_USE_ENABLED) : getStringSafely(R.string.STR_BLE_USE_DISABLED);
            Toast.makeText(MainActivity.instance, toastMsg, Toast.LENGTH_SHORT).show();

            BleController.updateBleUseFlag(MainActivity.instance, newState);
            BleController.updateJokerMovingService(MainActivity.instance);
        }
        refreshBleButtons();
    }

    /**
     * A short tap never runs JOKER; it only shows the authorization hint, at most once per 5 s.
     */
    void onJokerAuthClick()
    {
        showBleAuthMessage();
    }

    /**
     * Uses the same three checks that give the JOKER MAN icon full opacity in refreshBleButtons.
     * When all three pass, commandBleJoker still applies its own range and connection checks.
     */
    void runJokerOrShowAuthMessage()
    {
        boolean paired = BleController.isActiveVehiclePaired();
        boolean useBt = BleController.isActiveVehicleBleUse();
        boolean isJokerMan = BleController.isActiveVehicleJokerMan();
        if (paired && useBt && isJokerMan)
        {
            commandBleJoker(MainActivity.instance);
        }
        else
        {
            showBleAuthMessage();
        }
    }

    /**
     * With an empty list it shows the no-cars title and hides the connection icon. An out-of-range
     * activeCarIndex shows '?', and a valid index shows the car's carCode. Only the valid-index
     * path also refreshes the BLE buttons.
     */
    void refreshActiveVehicle()
    {
        try
        {
            if (MainActivity.cars.size() == 0)
            {        
                activeCarName.setText(getStringSafely(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS));
                carConnectionIcon.setVisibility(View.GONE);
                return;
            }
            
            // Example: with 2 cars, indexes 0 and 1 are valid. An index of 2 or -1 shows '?' and
            // leaves the connection icon as it was.
            if (MainActivity.activeCarIndex > MainActivity.cars.size() - 1 || MainActivity.activeCarIndex < 0) //index out of range
            {
                activeCarName.setText("?");
            }
            else
            {
                activeCarName.setText(MainActivity.cars.get(MainActivity.activeCarIndex).carCode);
                // The icon gets MainActivity's status image but stays INVISIBLE, and
                // refreshDisplay hides it again on every redraw.
                carConnectionIcon.setVisibility(View.INVISIBLE);
                carConnectionIcon.setImageResource(MainActivity.instance.getCarStatusIcon());
                refreshBleButtons();
            }
            
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
     * Needs API 21; below that the JOKER controls keep whatever state the layout gave them.
     * RefreshTask calls this every 500 ms, so the icon's opacity follows pairing and BT-use
     * changes within half a second.
     */
    void refreshBleButtons()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                boolean paired = BleController.isActiveVehiclePaired();
                boolean useBt = BleController.isActiveVehicleBleUse();
                boolean btFeature = BleController.isBleFeatureEnabled();
                boolean isJokerBle = BleController.isActiveVehicleBleJoker();
                boolean isJokerMan = BleController.isActiveVehicleJokerMan();

                //JOKER MAN - always visible, solid when authorized (p+u+m), semi-transparent otherwise
                boolean jokerManAuth = paired && useBt && isJokerMan;
                jokerManAuthIcon.setVisibility(View.VISIBLE);
                jokerManAuthIcon.setAlpha(jokerManAuth ? 1.0f : 0.5f);
                jokerButtonsLayout.setVisibility(View.VISIBLE); //always visible

                refreshJokerSwitch();
            }
            catch (Exception e)
            {           
                e.printStackTrace();
                Log.e(MainActivity.logTag, "HomeFragment refreshBLEButtons() Exception: " + e);
            }
        }
    }

    /**
     * The ON/OFF switch appears only for a paired car. Its image and the On/Off labels follow the
     * BT-use flag, with exactly one label visible.
     */
    void refreshJokerSwitch()
    {
        try
        {
            boolean paired = BleController.isActiveVehiclePaired();
            boolean useBt = BleController.isActiveVehicleBleUse();
            if (paired)
            {
                jokerSwitchLayout.setVisibility(View.VISIBLE);
                jokerSwitchIcon.setImageResource(useBt ? R.drawable.switch_on : R.drawable.switch_off);
                beepSwitchOnLabel.setVisibility(useBt ? View.VISIBLE : View.INVISIBLE);
                beepSwitchOffLabel.setVisibility(useBt ? View.INVISIBLE : View.VISIBLE);
            }
            else
            {
                jokerSwitchLayout.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the LCD area according to displayMode. Mode 1 shows clock, date and parking
     * countdown; mode 2 shows 'please wait' with the icon of the newest history item; mode 3 shows
     * the newest item's name or ack text with its date and time. Exceptions are printed, and the
     * redraw stops where it failed.
     */
    void refreshDisplay()
    {
        try
        {
            // Hidden on every redraw, including the mode-1 ticks every 500 ms.
            carConnectionIcon.setVisibility(View.INVISIBLE);
            
            displayTextView1.requestFocus(); //to hide cursor
            switch (displayMode)
            {
                case 1: //main display with date and time AND parkometer
                    
                    //hide buttons
                    leftButton.setVisibility(View.INVISIBLE);
                    rightButton.setVisibility(View.INVISIBLE);
                    bleCommandIcon.setVisibility(View.INVISIBLE);
                    
                    //refresh text
                    String date = Common.getCurrentDate();
                    String time = Common.getCurrentTime();
                    displayTextView1.setText(time);
                    displayTextView2.setText(date);
                    
                    //refresh background
                    blueBackground.setVisibility(View.VISIBLE);
                    orangeBackground.setVisibility(View.INVISIBLE);
                    
                    //show parkometer if active
                    if (parkometerActive)
                    {
                        parkometerIcon.setVisibility(View.VISIBLE);
                        parkometerText.setVisibility(View.VISIBLE); 
                        // formatLeftTime supplies the countdown text. With the 500 ms ticks it is
                        // refreshed twice a second.
                        String leftTime = ParkingmeterFragment.formatLeftTime();
                        parkometerText.setText(leftTime);
                        
                        break;
                    }
                    else
                    {
                        parkometerText.setVisibility(View.INVISIBLE);
                        parkometerIcon.setVisibility(View.INVISIBLE); 
                        
                        break;
                    }
                    
                case 2: //display "please wait..."
                    
                    //refresh background
                    blueBackground.setVisibility(View.VISIBLE);
                    orangeBackground.setVisibility(View.INVISIBLE);
                    
                    //refresh buttons
                    leftButton.setText(R.string.STR_DISPLAY_HIDE);
                    // The HIDE text is set even when showLeftButton keeps the button invisible.
                    leftButton.setVisibility(showLeftButton ? View.VISIBLE : View.INVISIBLE);
                    rightButton.setVisibility(View.INVISIBLE);
                    
                    parkometerText.setVisibility(View.INVISIBLE);
                    parkometerIcon.setVisibility(View.INVISIBLE); 
                    
                    displayTextView1.setText(getStringSafely(R.string.STR_PLEASE_WAIT));
                    displayTextView2.setText(""); //latest command
                    
                    //refresh current command icon
                    History.HistoryItem lastItem=History.items.get(0);
                    // History.items.get(0) throws on an empty history, and the outer catch then
                    // skips the rest of mode 2. Each case pairs two ids that share one icon. Any
                    // id not listed hides the icon.
                    switch (lastItem.id)
                    {
                        case 5:
                        case 16: //16 - BLE lock
                            
                            showBleCommandIcon(R.drawable.display_icon_lock);
                            break;
                            
                        case 6:
                        case 17: //17 - BLE unlock
                            
                            showBleCommandIcon(R.drawable.display_icon_unlock);
                            break;
                            
                        case 22:
                        case 25: //25 - BLE silent lock
                            
                            showBleCommandIcon(R.drawable.display_icon_lock_silent);
                            break;
                            
                        case 23:
                        case 26: //26 - BLE silent lock without internal sensors
                            
                            showBleCommandIcon(R.drawable.display_icon_lock_no_internal_sensors);
                            break;

                        case 24:
                        case 27: //27 - BLE silent unlock
                            
                            showBleCommandIcon(R.drawable.display_icon_unlock_silent);
                            break;
                            
                        default: bleCommandIcon.setVisibility(View.INVISIBLE);
                    }
                    break;
                
                case 3: //window with last executed command
                    
                    // This get(0) throws on an empty history in the same way as mode 2.
                    // setupClickListeners falls back to mode 1 for that case at startup.
                    History.HistoryItem item=History.items.get(0);
                    
                    // A negative ack is the -1 the BLE commands store. It shows the
                    // command name instead of the acknowledgement text.
                    if (item.ack < 0) //command was sent but not acknowledged
                    {
                        displayText1 = History.instance.getCommandName(item.id);
                    }
                    else //command was sent and acknowledged
                    {
                        displayText1 = History.instance.getSmsAckText(item.ack);
                    }
                    displayText2 = item.date + " " + item.time; //date/time of (last)executed command
                    historyItemType = item.id;
                    
                    //refresh text
                    displayTextView1.setText(displayText1);
                    displayTextView2.setText(displayText2);
                    
                    //hide parkometer
                    parkometerText.setVisibility(View.INVISIBLE);
                    parkometerIcon.setVisibility(View.INVISIBLE);
                    bleCommandIcon.setVisibility(View.INVISIBLE);
                    
                    //refresh background
                    switch (historyItemType)
                    {                     
                        // Ids not listed below get the blue background with HIDE and DETAILS. 1003
                        // and 1005 end up drawn the same way.
                        default: 
                            
                            //refresh background
                            blueBackground.setVisibility(View.VISIBLE);
                            orangeBackground.setVisibility(View.INVISIBLE);
                            
                            //refresh buttons
                            rightButton.setVisibility(View.VISIBLE);
                            leftButton.setVisibility(View.VISIBLE);
                            leftButton.setText(R.string.STR_DISPLAY_HIDE);
                            rightButton.setText(R.string.STR_DISPLAY_DETAILS);
                            
                            break;                            
                            
                        //no display change
                        case 1007:
                        // 1007 and 1009 leave the background and buttons exactly as the previous
                        // redraw left them. Only the texts above and the hidden parking and
                        // command icons change.
                        case 1009:
                            
                            break;
                            
                        //orange background
                        case 1001:
                        // 1001 and 1011 switch to the orange background, the only path in this
                        // fragment that makes it visible.
                        case 1011:
                            
                            //refresh background
                            blueBackground.setVisibility(View.INVISIBLE);
                            orangeBackground.setVisibility(View.VISIBLE);
                            
                            //refresh buttons
                            leftButton.setVisibility(View.VISIBLE);
                            rightButton.setVisibility(View.VISIBLE);
                            leftButton.setText(R.string.STR_DISPLAY_HIDE);
                            rightButton.setText(R.string.STR_DISPLAY_DETAILS);
                            
                            break;
                            
                        case 1003:
                        case 1005:
                                
                            //refresh background
                            blueBackground.setVisibility(View.VISIBLE);
                            orangeBackground.setVisibility(View.INVISIBLE);
                            
                            //refresh buttons
                            leftButton.setVisibility(View.VISIBLE);
                            rightButton.setVisibility(View.VISIBLE);
                            leftButton.setText(R.string.STR_DISPLAY_HIDE);
                            rightButton.setText(R.string.STR_DISPLAY_DETAILS);
                            break;
                    }
                    
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }    

    /**
     * Shows the Bluetooth icon only when the active car is in BleController's list and uses BT.
     * There are four images: the TX variants mark a running command that is not JOKER, and the
     * light ones at half opacity mark a car that is not connected.
     */
    void refreshBleIcon()
    {
        try
        {
            boolean visible = BleController.isActiveVehicleInList()
                    && BleController.isActiveVehicleBleUse()
            ;
            bluetoothIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            if (visible)
            {
                // Example: commandStarted true with jokerExecuting also true counts as no TX, so a
                // connected car shows icon_bt.
                boolean txCommand= BleController.commandStarted && !BleController.jokerExecuting;
                int iconId = 0;
                if (BleController.isVehicleDeviceConnected(MainActivity.getActiveCarId()))
                {
                    iconId = txCommand ? R.drawable.icon_bt_tx : R.drawable.icon_bt;
                    bluetoothIcon.setImageResource(iconId);
                    bluetoothIcon.setAlpha(1f);
                }
                else
                {
                    iconId = txCommand ? R.drawable.icon_bt_tx_light : R.drawable.icon_bt_light;
                    bluetoothIcon.setImageResource(iconId);
                    bluetoothIcon.setAlpha(0.5f); //half transparent when not connected
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "HomeFragment refreshIcon_BLE() Exception: " + e);            
        }
    }
    
    /**
     * The JOKER label appears when the active car is listed and is a BLE JOKER. It is black while
     * the car's device is connected, otherwise the translucent gray.
     */
    void refreshJokerLabel()
    {
        try
        {
            boolean visible = BleController.isActiveVehicleInList()
                    && BleController.isActiveVehicleBleJoker()
            ;
            jokerText.setVisibility(visible && BleController.isActiveVehicleBleJoker() ? View.VISIBLE : View.INVISIBLE);
            if (visible)
            {
                if (BleController.isVehicleDeviceConnected(MainActivity.getActiveCarId()))
                {
                    jokerText.setTextColor(Color.BLACK); //BLACK (full color)
                }
                else
                {
                    jokerText.setTextColor(0x79797979); //GRAY (half transparent)
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "HomeFragment refreshIcon_BLE() Exception: " + e);            
        }
    }
    
    /**
     * Moves to the next vehicle and wraps to the first. With one car or none, nothing happens.
     */
    void selectNextVehicle()
    {
        Log.i(MainActivity.logTag, "HomeFragment selectNextVehicle()");
        try
        {
            if(MainActivity.cars.size() > 1)
            {
                // Read before the index changes, so it holds the outgoing car's getActiveCarPhone
                // value for the animation.
                String oldActiveCarName = MainActivity.getActiveCarPhone(); //needed for animation
                
                int oldIndex = MainActivity.activeCarIndex;
                MainActivity.activeCarIndex++;
                // Example: with 3 cars, index 2 becomes 3, which wraps to 0.
                if ( MainActivity.activeCarIndex > MainActivity.cars.size() - 1)
                {
                    MainActivity.activeCarIndex = 0;
                }
                
                // The new index is saved before the redraw and the BLE switch, so it is stored
                // even if a later step throws.
                Common.saveSettings(MainActivity.instance);
                refreshActiveVehicle();
                
                //animate vehicle name change (but only if it is possible)
                if (MainActivity.cars.size() > 0)
                {
                    animateActiveVehicleName(activeCarName, oldActiveCarName, MainActivity.getActiveCarPhone());
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // Needs API 21. The old car's persistent connection is stopped by the id found
                    // from oldIndex, and the ACL receiver is unregistered. Only then is the BLE
                    // state rebuilt for the new active car.
                    BleController.sendBlePersistConnStop(MainActivity.instance, MainActivity.getCarId(oldIndex)); //stop connection for previous
                    BleController.unregisterAclReceiver();
                    BleController.updateBleStateForVehicle(MainActivity.instance, true);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "HomeFragment selectNextVehicle() Exception: " + e);  
        }
    }
    
    /**
     * Mirror of selectNextVehicle: it steps back and wraps to the last vehicle.
     */
    void selectPreviousVehicle()
    {
        Log.i(MainActivity.logTag, "HomeFragment selectPreviousVehicle()");

        try
        {
            String oldActiveCarName = MainActivity.getActiveCarPhone(); //needed for animation
            if(MainActivity.cars.size() > 1)
            {
                int oldIndex = MainActivity.activeCarIndex;
                MainActivity.activeCarIndex--;
                if (MainActivity.activeCarIndex < 0)
                {
                    // Example: with 3 cars, index 0 becomes -1, which wraps to 2.
                    MainActivity.activeCarIndex = MainActivity.cars.size() - 1; //last vehicle
                }
                
                Common.saveSettings(MainActivity.instance);
                refreshActiveVehicle();
                
                //animate vehicle name change (but only if it is possible)
                if (MainActivity.cars.size() > 0)
                {
                    animateActiveVehicleName(activeCarName, oldActiveCarName, MainActivity.getActiveCarPhone());
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    BleController.sendBlePersistConnStop(MainActivity.instance, MainActivity.getCarId(oldIndex)); //stop connection for previous
                    BleController.unregisterAclReceiver();
                    BleController.updateBleStateForVehicle(MainActivity.instance, true);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "HomeFragment selectPreviousVehicle() Exception: " + e);      
        }
    }
    
    /**
     * Opens the alternative command dialog for buttonType 1 (LOCK) or 2 (UNLOCK), with this
     * fragment as its listener. It returns without a dialog when the active car's bufferSize is
     * 511. With no cars or an invalid index the DS511 check is skipped and the dialog still opens.
     */
    void showAlternativeButtons(int buttonType)
    {
        try
        {
            Log.i(MainActivity.logTag, "HomeFragment showAlternativeButtons()");
            
            //not offered for DS511
            if (MainActivity.cars.size() > 0)
            {
                if (MainActivity.activeCarIndex >= 0 && MainActivity.activeCarIndex < MainActivity.cars.size())
                {
                    if (MainActivity.cars.get(MainActivity.activeCarIndex).bufferSize == 511)
                    {
                        Log.i(MainActivity.logTag, "HomeFragment showAlternativeButtons() isDS511=true, return");
                        return;
                    }
                }
            }

            alternativeButtonsDialog = new AlternativeButtonsDialog(MainActivity.instance, this, buttonType);
            alternativeButtonsDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "HomeFragment showAlternativeButtons() Exception:" + e);
        }
    }

    /**
     * Explains why JOKER MAN cannot run, at most once per 5 s.
     */
    void showBleAuthMessage()
    {
        try
        {
            long now = System.currentTimeMillis();
            // Example: calls at 0 s, 3 s and 5.5 s show a message at 0 s and 5.5 s only. The time
            // is stored before the checks, so the authorized case, which shows nothing, also
            // starts a new 5 s window.
            if (now - lastAuthMessageTime > 5000)
            {
                lastAuthMessageTime = now;
                String msg;
                // No cars, or an unpaired car, lead to a dialog through Common.showDialog. The
                // BT-off and not-JOKER-MAN cases use long toasts and return before that dialog.
                if (MainActivity.cars.size() == 0)
                {
                    msg = MainActivity.instance.getResources().getString(R.string.STR_BLE_JOKER_MAN_AUTH_NOT_PAIRED);
                }
                else
                {
                    boolean paired = BleController.isActiveVehiclePaired();
                    boolean useBt = BleController.isActiveVehicleBleUse();
                    // Authorized as in runJokerOrShowAuthMessage() and the icon: paired, BT use
                    // and JOKER MAN.
                    boolean isPUM = paired && BleController.isActiveVehicleJokerMan();
                    if (!paired)
                    {
                        msg = MainActivity.instance.getResources().getString(R.string.STR_BLE_JOKER_MAN_AUTH_NOT_PAIRED);
                    }
                    else if (!useBt)
                    {
                        // #vehicleName# in the string is replaced with the active car's
                        // getActiveCarPhone value.
                        msg = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_USE_BT_OFF).replace("#vehicleName#", MainActivity.getActiveCarPhone());
                        Toast.makeText(MainActivity.instance, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isPUM)
                    {
                        Toast.makeText(MainActivity.instance, R.string.STR_BLE_JOKER_MAN_AUTH_DISABLED, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        return; //PUM - no toast
                    }
                }
                Common.showDialog(msg);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Forwards each touch to swipeListener and returns false, so the touched view still handles
     * the event itself. setupClickListeners creates the listener before it registers this handler.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) //implements OnTouchListener
    {
        swipeListener.onTouch(view, motionEvent);
        return false;
    }

    /**
     * Scheduled by onResume. TimerTask.run executes on the Timer's own background thread, so all
     * view work is posted to the main thread through MainActivity.instance. When that is null, the
     * tick does nothing.
     */
    class RefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            final Activity activity = MainActivity.instance;
            if(activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Only mode 1 is redrawn on a tick. Modes 2 and 3 stay as drawn until
                        // something else changes displayMode or calls refreshDisplay.
                        if (displayMode==1)
                        {
                            refreshDisplay();
                        }
                        refreshBleIcon();
                        refreshJokerLabel();
                        refreshBleButtons(); //update joker man auth state
                        resetExpiredTapCounters(); //reset tap counters that have timed out

                        // Example: a lastTickTime 1200 ms old is reset to 0 on this tick, and one
                        // 800 ms old is kept.
                        if (System.currentTimeMillis() - lastTickTime > 1000)
                        {
                            lastTickTime = 0;
                        }
                    }
                });
            }
        }
    }
}
