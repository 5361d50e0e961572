/*
 * Runs the service menu screen. It has a header naming the active car, long-press buttons that
 * send valet on/off, memory, memory-clear and software-version commands, and a small LED-style
 * display. Each command first adds an entry to History, whose newest item (index 0) the display
 * later reads. Valet commands go over BLE through BleController when HomeFragment.isBleAvailable
 * allows it, and as SMS otherwise; the memory and version commands always go by SMS. The display
 * is redrawn from static state in HomeFragment (displayMode, displayText1/2, parkometerActive):
 * once in onActivityCreated, every 500 ms by a Timer between onResume and onPause, and from
 * BleController callbacks through uiListener.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.tytangps.za.R;

import blesupport.BleStateListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements BleStateListener so BleController can push state changes to this screen through
 * updateValetState, updateUI and blePairFinish once it is registered as uiListener.
 */
public class ServiceFragment extends Fragment implements BleStateListener {
    /**
     * Header
     * */
    TextView activeCarNameText;
    TextView titleText;

    /**
     * Valet LED display
     * */
    TextView leftButton;
    TextView rightButton;
    ImageView commandIcon;
    TextView displayText1;
    TextView displayText2;
    RelativeLayout backgroundLayout;
    ImageView parkmeterIcon;
    TextView parkmeterText;
    ImageView bluetoothIcon;
    TextView jokerText;

    Button serviceOnButton;
    Button serviceOffButton;

    Button memoryButton;

    Button memoryClearButton;

    Button softwareVersionButton;

    /**
     * Non-null only between onResume and onPause (or onDestroy); each resume replaces it with a
     * fresh Timer, because a cancelled Timer cannot schedule again.
     */
    Timer timer = null;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are looked up through getActivity() here, so the layout inflated in onCreateView must already be
        // attached to the activity when this runs.
        super.onActivityCreated(savedInstanceState);

        activeCarNameText = getActivity().findViewById(R.id.textView_service_active_car_name);
        titleText = getActivity().findViewById(R.id.textView_service_title);

        leftButton = getActivity().findViewById(R.id.textView_valet_left_button);
        rightButton = getActivity().findViewById(R.id.textView_valet_right_button);
        commandIcon = getActivity().findViewById(R.id.imageView_valet_display_ble_command_icon);
        displayText1 = getActivity().findViewById(R.id.textView_valet_display_text_1);
        displayText2 = getActivity().findViewById(R.id.textView_valet_display_text_2);
        backgroundLayout = getActivity().findViewById(R.id.relativeLayout_valet_background_blue);
        parkmeterIcon = getActivity().findViewById(R.id.imageView_valet_parkmeter_icon);
        parkmeterText = getActivity().findViewById(R.id.textView_valet_parkometer);
        bluetoothIcon = getActivity().findViewById(R.id.imageView_valet_icon_bt);
        jokerText = getActivity().findViewById(R.id.textView_valet_joker);

        serviceOnButton = getActivity().findViewById(R.id.button_service_on);
        serviceOffButton = getActivity().findViewById(R.id.button_service_off);

        memoryButton = getActivity().findViewById(R.id.button_memory);

        memoryClearButton = getActivity().findViewById(R.id.button_memory_clear);

        softwareVersionButton = getActivity().findViewById(R.id.button_software_version);

        //Header
        try {
            // Any exception in this block, such as a view id missing from the layout leaving a
            // field null, jumps to the catch at the end, so the listeners after it are not set and
            // uiListener is not registered.
            titleText.setText(getActivity().getString(R.string.STR_MORE_SERVICE_MENU_TITLE));
            activeCarNameText.setText(MainActivity.getActiveCarPhone());

            //Buttons
            serviceOnButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    runValetOn();
                    // Returning true consumes the long press, so no ordinary click is delivered
                    // after it; every command button on this screen needs a long press.
                    return true;
                }
            });

            serviceOffButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    runValetOff();
                    return true;
                }
            });

            memoryButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ServiceFragment.this.requestMemory();
                    return true;
                }
            });

            memoryClearButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ServiceFragment.this.clearMemory();
                    return true;
                }
            });

            softwareVersionButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ServiceFragment.this.requestSoftwareVersion();
                    return true;
                }
            });

            // Device type 511 has no memory functions
            if (MainActivity.instance.hasActiveCar()
                    && MainActivity.cars.get(MainActivity.activeCarIndex).bufferSize == 511) {
                // hasActiveCar is checked first, so cars.get is only called when an active car
                // exists; only the two memory buttons are hidden, and the version button stays.
                memoryButton.setVisibility(View.GONE);
                memoryClearButton.setVisibility(View.GONE);
            }

            // Restores parking meter state so the time display in refreshDisplay can show the
            // remaining parking time.
            if (ParkingmeterFragment.loadParkingStarted()) {
                // parkometerActive is a static field of HomeFragment, so setting it here is seen
                // by every class that reads it.
                HomeFragment.parkometerActive = true;
                ParkingmeterFragment.loadStartTime();
            }

            //Valet LED display Buttons

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Acts as the Hide button: switches the display back to the clock and stops
                    // the siren.
                    resetDisplay();
                }
            });

            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Acts as the Details button: opens the newest history item, the same one the
                    // display shows in mode 3.
                    openLastHistoryItem();
                }
            });

            // Draws the display right away, because the timer's first tick only comes 1000 ms
            // after onResume.
            refreshDisplay();
            refreshBluetoothIcon();
            refreshJokerIcon();
            // Registered last, so state callbacks reach this fragment only once its views are
            // bound. It is cleared in onDestroy.
            BleController.uiListener = this;
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer's background thread, so all view work is posted to the UI thread. It goes
     * through MainActivity.instance rather than getActivity, and each refresh method catches its
     * own exceptions, so a tick that lands while the views are unusable only logs.
     */
    class RefreshTask extends TimerTask{
        @Override
        public void run(){
            Activity activity = MainActivity.instance;
            if(activity!=null){
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        refreshDisplay();
                        refreshBluetoothIcon();
                        refreshJokerIcon();

                        long timeNow = System.currentTimeMillis();
                        // lastTickTime is shared with HomeFragment. Once it is more than 1000 ms
                        // old it is reset to 0; for example, a tick set at 10000 ms is cleared by
                        // a refresh at 11200 ms. After that the difference is huge but the value
                        // is already 0, so it stays 0.
                        long millisSinceTick = timeNow - HomeFragment.lastTickTime;

                        if (millisSinceTick > 1000) {
                            HomeFragment.lastTickTime = 0;
                        }
                    }
                });
            }
        }


    }

    /**
     * Returns null when inflation throws; the view lookups in onActivityCreated then find nothing
     * and that method's catch handles the resulting exception.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_service, container, false);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Sends valet-on over BLE for the active car. It returns silently, with no toast, when
     * BleController.rangeEnabled is false or the car's device is not connected. Otherwise it stops
     * the siren, writes history on a background thread, sends the command, shows a toast and may
     * vibrate. Static, so it can be called without a fragment instance; runValetOn passes
     * MainActivity.instance as ctx.
     */
    static void sendValetOnCommand(final Context ctx){
        Log.i(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOn()");
        if(!BleController.rangeEnabled){
            return;
        }
        try{
            if(ctx==null) {
                Log.i(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOn() ctx == null");
            }

            // History command id 28, which refreshDisplay shows with the valet icon.
            final int itemId = 28;
            // Reset before the connection check, so it is reset even when no command goes out.
            Navigator.backPressCount = 0;

            if(!BleController.isVehicleDeviceConnected(MainActivity.getActiveCarId())){
                return;
            }

            Common.stopSirenSound();

            // History is written off the UI thread. Only after addEntry returns is displayMode set
            // to 2, so the next refresh finds this entry at History.items index 0 and, for ids 28
            // and 29, shows the valet icon with the please-wait text.
            Thread saveHistoryThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        History.instance.addEntry(ctx, itemId, -1, MainActivity.getActiveCarPhone());
                        if(MainActivity.instance!=null) {
                            // please wait
                            HomeFragment.displayMode = 2;
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        Log.i(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOn() Thread Exception:"+e.toString());
                    }
                }
            });
            saveHistoryThread.start();

            // The BLE send only runs on API 21 and above, but the toast and vibration below follow
            // on every version.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                BleController.sendBleValetOn(ctx, MainActivity.getActiveCarId());
            }
            Resources res = ctx.getResources();
            String sendedByBleStr = res.getString(R.string.STR_SENDED_BY_BLE);
            String commandName = res.getString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE);
            Toast.makeText(ctx, sendedByBleStr+" "+commandName,Toast.LENGTH_SHORT).show();
            // Vibrates only when Common.isSmsSirene returns false for the main activity.
            if(!Common.isSmsSirene(MainActivity.instance)) {
                MainActivity.vibrateShort();
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Log.i(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOn() Exception:"+e.toString());
        }
    }

    /**
     * Mirror of sendValetOnCommand with history id 29 and the valet-off BLE command and text; a
     * change to one of them usually belongs in both.
     */
    static void sendValetOffCommand(final Context ctx){
        Log.i(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOff()");
        if(!BleController.rangeEnabled){
            return;
        }
        try{
            if(ctx==null) {
                Log.i(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOff() ctx == null");
            }
            // Id 29, like 28, makes refreshDisplay's please-wait mode show the valet icon.
            final int itemId = 29;
            Navigator.backPressCount = 0;

            if(!BleController.isVehicleDeviceConnected(MainActivity.getActiveCarId())){
                return;
            }

            Common.stopSirenSound();

            Thread saveHistoryThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        History.instance.addEntry(ctx, itemId, -1, MainActivity.getActiveCarPhone());
                        if(MainActivity.instance!=null) {
                            // please wait
                            HomeFragment.displayMode = 2;
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        Log.i(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOff() Thread Exception:"+e.toString());
                    }
                }
            });
            saveHistoryThread.start();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                BleController.sendBleValetOff(ctx, MainActivity.getActiveCarId());
            }
            Resources res = ctx.getResources();
            String sendedByBleStr = res.getString(R.string.STR_SENDED_BY_BLE);
            String commandName = res.getString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE_OFF);
            Toast.makeText(ctx, sendedByBleStr+" "+commandName,Toast.LENGTH_SHORT).show();
            if(!Common.isSmsSirene(MainActivity.instance)) {
                MainActivity.vibrateShort();
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Log.i(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOff() Exception:"+e.toString());
        }
    }

    /**
     * SMS path for valet on, history id 7. The no-car check only runs when MainActivity.instance
     * exists; when it is null the entry is still added and the SMS sent.
     */
    public static void sendValetOnSms(){
        if(MainActivity.instance != null) {
            if (!MainActivity.instance.hasActiveCar()) {
                Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Common.stopSirenSound();
        final int itemId = 7;
        int ack = -1;
        // An ack of -1 means no acknowledgement yet. refreshDisplay then shows the command name
        // instead of ack text.
        History.instance.addEntry(MainActivity.instance, itemId, ack, MainActivity.getActiveCarPhone());
        // Sent after the history entry, so the entry exists before any reply to this SMS.
        SMS.Service();
    }

    /**
     * SMS path for valet off, history id 8, with the same no-car check as sendValetOnSms.
     */
    public static void sendValetOffSms(){
        if(MainActivity.instance != null) {
            if (!MainActivity.instance.hasActiveCar()) {
                Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Common.stopSirenSound();
        final int itemId = 8;
        History.instance.addEntry(MainActivity.instance, itemId, -1, MainActivity.getActiveCarPhone());
        SMS.ServiceOff();
    }

    /**
     * Pairing results need no handling on this screen, so this callback is empty.
     */
    @Override
    public void blePairFinish(int result) {
    }
    /**
     * Chooses BLE or SMS. Only the SMS branch refreshes at once; the BLE branch sets displayMode
     * to 2 from its history thread, and the timer or a BleController callback picks that up.
     */
    public void runValetOff(){
        if(HomeFragment.isBleAvailable(MainActivity.instance)){
            sendValetOffCommand(MainActivity.instance);
        }
        else {
            sendValetOffSms();
            refreshDisplay();
        }
    }
    /**
     * Same BLE-or-SMS choice as runValetOff, for valet on.
     */
    public void runValetOn(){
        if(HomeFragment.isBleAvailable(MainActivity.instance)){
            sendValetOnCommand(MainActivity.instance);
        }
        else {
            sendValetOnSms();
            refreshDisplay();
        }
    }
    @Override
    public void onResume(){
        Log.i(MainActivity.logTag, "ValetFragment onResume()");
        super.onResume();
        // RefreshTask is an inner class, so each scheduled task holds a reference to this fragment
        // and its views until the timer is cancelled.
        timer = new Timer();
        // The first refresh comes after 1000 ms, then every 500 ms. A new Timer is made on each
        // resume and cancelled in onPause.
        timer.schedule(new ServiceFragment.RefreshTask(),1000,500);
    }
    @Override
    public void onPause() {
        Log.i(MainActivity.logTag, "ValetFragment onPause()");
        super.onPause();
        // The catch covers a timer that is already null, for example when this runs after onDestroy or
        // without onResume having run.
        try{
            timer.cancel();
            timer = null;
        }
        catch(Exception e){
        }
    }
    @Override
    public void onDestroy(){
        Log.i(MainActivity.logTag, "ValetFragment onDestroy()");
        // Covers a destroy that runs without onPause having cancelled the timer.
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
        // Cleared only if it still points here, so a newer screen that registered itself in the
        // meantime keeps its callbacks.
        if(BleController.uiListener == this){
            BleController.uiListener = null;
        }
        super.onDestroy();
    }
    /**
     * Returns an empty string when isDetached() is true or MainActivity.instance is null, so
     * refreshDisplay can call this freely.
     */
    String getValetString(int stringId){
        if(isDetached()) {
            return "";
        }
        try {
            String valueStr = "";
            if(MainActivity.instance!=null) {
                // Reads resources through MainActivity.instance, so this fragment's own context is
                // not needed.
                valueStr = MainActivity.instance.getResources().getString(stringId);
            }
            return valueStr;
        }
        catch(Exception e){
            Log.i(MainActivity.logTag, "getStringValet() Exception");
        }
        return "";
    }
    /**
     * Draws the LED display for HomeFragment.displayMode: 3 shows the newest history item, 2 shows
     * please wait, 1 shows the clock and parking time, and any other value only logs. Modes 3 and
     * 2 read History.items index 0; with an empty history that throws, the catch logs it, and the
     * views keep what they showed before. Only mode 3 writes back to HomeFragment.displayText1/2
     * and historyItemType.
     */
    void refreshDisplay(){
        try{
            displayText1.requestFocus();
            switch(HomeFragment.displayMode) {
                case 3: // received SMS
                    Log.i(MainActivity.logTag, "ValetFragment refreshDisplay() DISPLAY_TYPE_RECEIVED_SMS");
                    History.HistoryItem latestItem = History.items.get(0);
                    String text = "";
                    // A negative ack means no reply yet, so the command name is shown; for
                    // example, a valet-on SMS added with id 7 and ack -1 shows its command name
                    // until an ack is stored.
                    if (latestItem.ack < 0) {
                        text = History.instance.getCommandName(latestItem.id);
                    } else {
                        text = History.instance.getSmsAckText(latestItem.ack);
                    }
                    HomeFragment.displayText1 = text;
                    HomeFragment.displayText2 = latestItem.carName;
                    HomeFragment.historyItemType = latestItem.id;

                    displayText1.setText(HomeFragment.displayText1);
                    displayText2.setText(HomeFragment.displayText2);
                    parkmeterText.setVisibility(View.INVISIBLE);
                    parkmeterIcon.setVisibility(View.INVISIBLE);
                    commandIcon.setVisibility(View.INVISIBLE);

                    // Item types 1003 and 1005 show the blue background, 1001 and 1011 hide it,
                    // and 1007 and 1009 change nothing, so the background and buttons keep
                    // whatever state the previous refresh left. Every other type matches 1003.
                    switch(HomeFragment.historyItemType) {
                        case 1003:
                        case 1005:
                            backgroundLayout.setVisibility(View.VISIBLE);
                            leftButton.setVisibility(View.VISIBLE);
                            rightButton.setVisibility(View.VISIBLE);
                            leftButton.setText(R.string.STR_DISPLAY_HIDE);
                            rightButton.setText(R.string.STR_DISPLAY_DETAILS);
                            break;

                        case 1001:
                        case 1011:
                            backgroundLayout.setVisibility(View.INVISIBLE);
                            leftButton.setVisibility(View.VISIBLE);
                            rightButton.setVisibility(View.VISIBLE);
                            leftButton.setText(R.string.STR_DISPLAY_HIDE);
                            rightButton.setText(R.string.STR_DISPLAY_DETAILS);
                            break;

                        case 1007:
                        case 1009:
                            break;

                        default:
                            backgroundLayout.setVisibility(View.VISIBLE);
                            rightButton.setVisibility(View.VISIBLE);
                            leftButton.setVisibility(View.VISIBLE);
                            leftButton.setText(R.string.STR_DISPLAY_HIDE);
                            rightButton.setText(R.string.STR_DISPLAY_DETAILS);
                            break;
                    }
                    break;
                case 2: { // please wait
                    Log.i(MainActivity.logTag, "ValetFragment refreshDisplay() DISPLAY_TYPE_PLEASE_WAIT");
                    backgroundLayout.setVisibility(View.VISIBLE);
                    leftButton.setText(R.string.STR_DISPLAY_HIDE);
                    // Whether Hide is offered while waiting depends on
                    // HomeFragment.showLeftButton; Details is always hidden in this mode.
                    leftButton.setVisibility(HomeFragment.showLeftButton ? View.VISIBLE : View.INVISIBLE);
                    rightButton.setVisibility(View.INVISIBLE);
                    parkmeterText.setVisibility(View.INVISIBLE);
                    parkmeterIcon.setVisibility(View.INVISIBLE);

                    String pleaseWaitText = getValetString(R.string.STR_PLEASE_WAIT);
                    displayText1.setText(pleaseWaitText);
                    displayText2.setText("");

                    // Only the BLE valet commands, ids 28 and 29, get the valet icon; the SMS
                    // valet entries, 7 and 8, show no icon.
                    int commandId = History.items.get(0).id;
                    switch(commandId) {
                        case 28:
                        case 29:
                            commandIcon.setImageResource(R.drawable.icon_valet);
                            commandIcon.setVisibility(View.VISIBLE);
                            break;
                        default:
                            commandIcon.setVisibility(View.INVISIBLE);
                            break;
                    }
                    break;
                }
                // Clock mode, also set by resetDisplay: the time goes in the large line and the
                // date in the small one, and both command buttons are hidden.
                case 1: // current time
                    leftButton.setVisibility(View.INVISIBLE);
                    rightButton.setVisibility(View.INVISIBLE);
                    commandIcon.setVisibility(View.INVISIBLE);

                    String date = Common.getCurrentDate();
                    String time = Common.getCurrentTime();
                    displayText1.setText(time);
                    displayText2.setText(date);
                    backgroundLayout.setVisibility(View.VISIBLE);

                    if (HomeFragment.parkometerActive) {
                        parkmeterIcon.setVisibility(View.VISIBLE);
                        parkmeterText.setVisibility(View.VISIBLE);
                        // The remaining parking time comes from ParkingmeterFragment, whose start
                        // time onActivityCreated loads.
                        String timeStr = ParkingmeterFragment.formatLeftTime();
                        parkmeterText.setText(timeStr);
                    } else {
                        parkmeterText.setVisibility(View.INVISIBLE);
                        parkmeterIcon.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    Log.i(MainActivity.logTag, "ValetFragment refreshDisplay() 'default' displayType: "+HomeFragment.displayMode);
                    break;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Log.i(MainActivity.logTag, "ValetFragment refreshDisplay() Exception: "+e);
        }
    }
    /**
     * The Bluetooth icon shows only when the active vehicle is in BleController's list and uses
     * BLE. When connected it uses the solid image at full opacity; otherwise it uses the light
     * image at half opacity. Either image switches to its transmit variant while a command has
     * started and no joker action is running.
     */
    void refreshBluetoothIcon(){
        try{
            boolean bluetoothVisible = false;
            if(BleController.isActiveVehicleInList()){
                if(BleController.isActiveVehicleBleUse()){
                    bluetoothVisible = true;
                }
            }
            bluetoothIcon.setVisibility(bluetoothVisible ? View.VISIBLE : View.INVISIBLE);
            if(bluetoothVisible){
                boolean transmitting = BleController.commandStarted && !BleController.jokerExecuting;

                if(BleController.isVehicleDeviceConnected(MainActivity.getActiveCarId()) ) {
                    bluetoothIcon.setImageResource(transmitting ? R.drawable.icon_bt_tx : R.drawable.icon_bt);
                    bluetoothIcon.setAlpha(1.0f);
                }
                else{
                    bluetoothIcon.setImageResource(transmitting ? R.drawable.icon_bt_tx_light : R.drawable.icon_bt_light);
                    bluetoothIcon.setAlpha(0.5f);

                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "ValetFragment refreshIcon_BLE() Exception: "+e);
        }
    }
    /**
     * The joker label shows only when the active vehicle is in the list and has joker enabled. Its
     * text is opaque black while the device is connected and a partly transparent grey otherwise;
     * text color is only updated while visible.
     */
    void refreshJokerIcon(){
        try{
            boolean visible = false;
            if(BleController.isActiveVehicleInList()){
                if(BleController.isActiveVehicleBleJoker() ){
                    visible = true;
                }
            }

            jokerText.setVisibility((visible && BleController.isActiveVehicleBleJoker()) ? View.VISIBLE : View.INVISIBLE);
            if(visible){
                if(BleController.isVehicleDeviceConnected(MainActivity.getActiveCarId()) ) {
                    int colorFont = 0xFF000000;
                    jokerText.setTextColor(colorFont);
                }
                else{
                    int colorFont = 0x79797979;
                    jokerText.setTextColor(colorFont);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.i(MainActivity.logTag, "ValetFragment refreshIcon_BLE() Exception: "+e);
        }
    }
    void openLastHistoryItem(){
        // Index 0 is the newest history entry, the same one the display reads in modes 3 and 2.
        HistoryListItem item = HistoryFragment.toListItem(getActivity(), 0);
        Navigator.showDetails(getActivity(), item, false);
        Common.resetSireneAndStop(MainActivity.instance);
    }
    void resetDisplay(){
        // current time
        HomeFragment.displayMode = 1;
        refreshDisplay();
        Common.resetSireneAndStop(MainActivity.instance);
    }

    /**
     * Memory request is sent by SMS only, as history id 9. Unlike the valet SMS methods, the entry
     * uses getActivity() as its context, so this needs the fragment to be attached.
     */
    public void requestMemory() {
        if(MainActivity.instance != null) {
            if(!MainActivity.instance.hasActiveCar()) {
                Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Common.stopSirenSound();
        final int itemId = 9;
        int ack = -1;
        History.instance.addEntry(getActivity(), itemId, ack, MainActivity.getActiveCarPhone());
        SMS.Memory();
    }

    /**
     * Same flow as requestMemory with history id 10 and the clear-memory SMS.
     */
    public void clearMemory() {
        if(MainActivity.instance != null) {
            if(!MainActivity.instance.hasActiveCar()) {
                Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Common.stopSirenSound();
        final int itemId = 10;
        int ack = -1;
        History.instance.addEntry(getActivity(), itemId, ack, MainActivity.getActiveCarPhone());
        SMS.MemoryClear();
    }

    /**
     * Same flow as requestMemory with history id 13 and the software-version SMS.
     */
    public void requestSoftwareVersion() {
        if(MainActivity.instance != null) {
            if (!MainActivity.instance.hasActiveCar()) {
                Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Common.stopSirenSound();
        final int itemId = 13;
        int ack = -1;
        History.instance.addEntry(getActivity(), itemId, ack, MainActivity.getActiveCarPhone());
        SMS.Software();
    }

    /**
     * Called by BleController, possibly off the UI thread, so the redraw is posted to the UI
     * thread through MainActivity.instance; it does nothing when that is null.
     */
    @Override
    public void updateValetState() {
        Activity activity = MainActivity.instance;
        if(activity!=null){
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ServiceFragment.this.refreshDisplay();
                }
            });
        }
    }
    @Override
    public void updateUI(){
        Activity activity = MainActivity.instance;
        if(activity!=null){
            activity.runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
    }
}
