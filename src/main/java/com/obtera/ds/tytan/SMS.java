/*
 * Builds command texts for the device of the active car and sends them by SMS. Each command method
 * puts the car's carBrand and a space in front of a "##" command and hands the result to sendSms
 * inside a try. The command is either fixed or built from a hex body with a Parser.computeChecksum
 * value appended. sendSms stamps HomeFragment.lastTickTime and requests permissions. Only when
 * MainActivity.smsCommandsEnabled is set does it send to the car's carVin, show a toast, possibly
 * vibrate and count the send in Common.smsCounter. All state is static and shared through
 * MainActivity and Common.
 */
package com.obtera.ds.tytan;

import android.telephony.SmsManager;
import android.view.Gravity;
import android.widget.Toast;

import com.obtera.ds.tytangps.za.R;

/**
 * Each command method sends to the active car, using MainActivity.cars.get(activeCarIndex) for
 * both the PIN prefix and the phone number. An empty list or an index out of range throws inside
 * the try and ends in the error toast instead of a send.
 */
public class SMS {

    /**
     * A failure here is logged, and a toast with the exception text is made directly on the
     * calling thread instead of through showSmsError.
     */
    public static void Status () {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_STATUS);

            String cmd="##040800F3";
            // The device expects the car PIN (carBrand), one space, then the "##" command. sendSms sends
            // this string unchanged as the SMS body.
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            // Passing true asks sendSms to show the wait animation; ConfigGSM and ConfigGSMWrite
            // pass false.
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            Log.i(MainActivity.logTag, "SMS Status() Exception:" + e.toString() );
            if(MainActivity.instance!=null)Toast.makeText(MainActivity.instance, "error: "+e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void Service () {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE);
            String cmd="##040900F2";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            // Any failure lands here with no detail logged, whether it comes from the resource
            // lookup, the car list or the send itself.
            showSmsError();
        }
    }

    public static void ServiceOff () {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE_OFF);
            String cmd="##040A00F1";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    public static void Memory() {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_MEMORY);
            String cmd="##040600F5";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    public static void MemoryClear() {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_MEMORY_CLEAR);
            String cmd="##040700F4";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    public static void GPSposition() {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_GPS_POSITION);
            String cmd="##040B00F0";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }


    /**
     * Sends the fixed command with runProgressAnimation false, so no wait animation runs. On
     * failure the stack trace is printed before the generic error toast.
     */
    public static void ConfigGSM() {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_CONFIG_READ_GSM);
            String cmd="##041200E9";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, false);
        }
        catch(Exception e){
            e.printStackTrace();
            showSmsError();
        }
    }

    /**
     * cmd is the body without the leading "##", which is added here. Unlike AuxOn and setPinValet,
     * no Parser.computeChecksum value is appended, so cmd goes out exactly as passed after the
     * prefix.
     */
    public static void ConfigGSMWrite(String cmd) {
        try{
            Log.i(MainActivity.logTag, "ConfigGSMWrite:"+cmd);
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_CONFIG_WRITE_GSM);
            cmd="##"+cmd;
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;

            sendSms(fullCommand, commandName, false);
        }
        catch(Exception e){
            Log.i(MainActivity.logTag, "ConfigGSMWrite Exception:" + e.toString() );
            showSmsError();
        }
    }

    public static void Software() {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_SOFTWARE_VERSION);
            String cmd="##040F00EC";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    public static void Lock() {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_LOCK);
            String cmd="##040100FA";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    public static void LockSilent() {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_LOCK_SILENT);
            String cmd="##05220101D6";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    public static void LockSilentNoSensors() {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_LOCK_SILENT_NO_SENSORS);
            String cmd="##05220102D5";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    public static void Stop () {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_CAR_STOP);
            String cmd="##040C00EF";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    public static void StopEnd () {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_CAR_STOP_END);
            String cmd="##040D00ee";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    public static void AuxOn() {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_AUX_ON);
            String cmd="";
            // The body is built as plain text so that all of it, without "##", can be passed to
            // Parser.computeChecksum on the line that adds the prefix.
            cmd+="06";
            cmd+="10";
            cmd+="02";
            // durationSeconds (the AUX time) is split into its two low bytes, high byte first. For example 0x1234 gives
            // hi 0x12 and lo 0x34, and any bits above the low 16 are dropped.
            int auxTime=MainActivity.cars.get(MainActivity.activeCarIndex).durationSeconds;
            int hi=((auxTime >> 8) & 0xff);
            int lo=(auxTime&0xff);
            // For durationSeconds 300 (0x012C), hi is 1 and lo is 44, so the body becomes "061002"
            // followed by Parser.toHexByte(1) and Parser.toHexByte(44).
            cmd+=Parser.toHexByte(hi);
            cmd+=Parser.toHexByte(lo);
            // checksum is computed over the command without the "##" prefix
            cmd="##"+cmd+Parser.computeChecksum(cmd);
            Log.i(MainActivity.logTag, "strCommandAUXON:"+cmd);
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            e.printStackTrace();
            showSmsError();
        }
    }

    public static void AuxOff () {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_AUX_OFF);
            String cmd="##041100EA";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    public static void Unlock() {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_UNLOCK);
            String cmd="##040200F9";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    public static void UnlockSilent() {
        try{
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_UNLOCK_SILENT);
            String cmd="##05230101D5";
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    /**
     * Sends the valet PIN command built from a four-character PIN. A null value or any other
     * length shows the error toast and returns before anything is sent.
     */
    public static void setPinValet(String strPINValet){
        String strPin;
        Log.i(MainActivity.logTag, "SMS SystemSetPINValet()  strPINValet: " + strPINValet);
        try{
            if (strPINValet==null)    {showSmsError(); return;}
            if (strPINValet.length()!=4)    {showSmsError(); return;}
            String commandName=MainActivity.instance.getResources().getString(R.string.STR_PIN_VALET);

            strPin="";
            // For "1234" the loop yields "01020304", so the body passed to Parser.computeChecksum
            // is "08210401020304".
            for (int i=0; i<strPINValet.length(); i++) {
                strPin+="0"+strPINValet.substring(i, i + 1);
            }
            String cmd="";
            cmd+="08";
            cmd+="21";
            cmd+="04";
            cmd+=strPin;
            // ##082104, each PIN digit prefixed with 0, then the checksum of the part after "##"
            cmd="##"+cmd+Parser.computeChecksum(cmd);
            Log.i(MainActivity.logTag, "SMS SystemSetPINValet() strCommandPINValet:"+cmd);
            String fullCommand=MainActivity.cars.get(MainActivity.activeCarIndex).carBrand+" "+cmd;
            sendSms(fullCommand, commandName, true);
        }
        catch(Exception e){
            showSmsError();
        }
    }

    /**
     * Posts the toast through runOnUiThread so it can be called from any thread. When
     * MainActivity.instance is null, nothing is shown.
     */
    public static void showSmsError() {
        if (MainActivity.instance != null)
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.instance, "sms error", Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Has no try of its own. An exception from cars.get or sendTextMessage propagates to the
     * calling command method's catch, and then the toast, the wait animation and the counter
     * update are skipped.
     */
    public static void sendSms(String command, String commandName, boolean runProgressAnimation) {
        // The tick time is set on every call, even when sending is disabled.
        HomeFragment.lastTickTime = System.currentTimeMillis();

        // The permission request is made on every call, whether or not sending is enabled.
        if (MainActivity.instance != null) MainActivity.instance.requestSmsAndPhonePermissions();

        if (MainActivity.smsCommandsEnabled) { // zeby mozna bylo zablokowac wysylanie komend w menu debugowym
            Log.i(MainActivity.logTag, "_sendSMS commandName:" + commandName);
            Log.i(MainActivity.logTag, "_sendSMS command:" + command);
            Log.i(MainActivity.logTag, "_sendSMS GSMphoneNumber:" + MainActivity.cars.get(MainActivity.activeCarIndex).carVin);
            // send SMS

            SmsManager.getDefault().sendTextMessage(MainActivity.cars.get(MainActivity.activeCarIndex).carVin, null, command, null, null);

            if (MainActivity.instance != null) {
                Toast toast = Toast.makeText(MainActivity.instance, "SMS " + commandName, Toast.LENGTH_SHORT);
                // On tablets the toast moves to the top centre, 300 pixels down.
                if (MainActivity.isTablet(MainActivity.instance))
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);

                toast.show();

                // Vibration is skipped when Common.isSmsSirene returns true for the activity.
                if (!Common.isSmsSirene(MainActivity.instance)) {
                    MainActivity.vibrateShort();
                }
            }
        }


        // The wait animation runs even when sending is disabled, as long as the caller asked for
        // it and an activity exists.
        if (runProgressAnimation && MainActivity.instance != null)
            MainActivity.instance.showPleaseWaitEvent();

        if (MainActivity.instance != null) {
            if (MainActivity.smsCommandsEnabled) { // zeby mozna bylo zablokowac wysylanie komend w menu debugowym
                // The counter grows and settings are saved only for real sends with an activity
                // present. When sending is disabled, a toast reports the block instead.
                Common.smsCounter++;
                Common.saveSettings(MainActivity.instance);
            } else {
                Toast.makeText(MainActivity.instance, "wysylanie sms'\u00f3w zablokowane w menu debugowym", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
