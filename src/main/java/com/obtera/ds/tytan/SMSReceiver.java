/*
 * Handles incoming SMS broadcasts, joins multi-part messages by sender and routes those whose
 * sender matches a stored car number to the app. When MainActivity is running and not paused, each
 * matched body goes straight to processSmsBody with its car index. Otherwise the matched bodies
 * and car indexes are saved in SharedPreferences, any paused activity is finished and
 * MainActivity.checkPendingSms is called. findCarIndex links a sender to a car by comparing it
 * with each car's carVin, and the broadcast is aborted only when at least one sender matched.
 */
package com.obtera.ds.tytan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import java.util.Vector;

public class SMSReceiver extends BroadcastReceiver {
    /**
     * Returns the index of the first car whose carVin PhoneNumberUtils.compare treats as the same
     * number as smsNumber, so formatting differences need not match exactly. Returns -1 when the
     * list is empty or no car matches.
     */
    static int findCarIndex(String smsNumber){
        if(MainActivity.cars.size()<1)return -1;
        for(int car=0; car<MainActivity.cars.size(); car++){
            if(PhoneNumberUtils.compare(MainActivity.cars.get(car).carVin, smsNumber))return car;
        }
        return -1;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // The log line is wrapped in a try because a null intent makes getAction throw here; the
        // null check proper follows below.
        try {
            Log.i(MainActivity.logTag, ">>> SMSReceiver onReceive:" + intent.getAction());
        }
        catch(Exception e){
            e.printStackTrace();
        }

        if (intent != null && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            try {
                Bundle bundle = intent.getExtras();
                // The "pdus" extra holds the raw message parts. Missing extras or an empty array
                // throw, and the outer catch ends processing.
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] smsArray = new SmsMessage[pdus.length];

                for (int i = 0; i < pdus.length; i++)     smsArray[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                Vector<String> smsSenders = new Vector<String>();
                Vector<String> smsBodies = new Vector<String>();

                SmsMessage smsOne = smsArray[0];
                // With a single part, or when the first part is a replace message, only the first
                // part is used and any other parts are ignored.
                if (smsArray.length == 1 || smsOne.isReplace()) { // one partial message
                    smsSenders.add(smsOne.getOriginatingAddress());
                    smsBodies.add(smsOne.getMessageBody());
                    Log.i(MainActivity.logTag, "one partial sms from:" + smsOne.getOriginatingAddress());
                    Log.i(MainActivity.logTag, "one partial sms body:\n" + smsOne.getMessageBody());
                } else { // multiple partial messages
                    // Parts are grouped by exact sender string and appended in arrival order,
                    // keeping smsSenders and smsBodies aligned by index. For parts from A, B, A
                    // the result is senders [A, B] and bodies [A1+A3, B2].
                    for (int i = 0; i < smsArray.length; i++) {
                        String msgSender = smsArray[i].getOriginatingAddress();
                        String msgBody = smsArray[i].getMessageBody();
                        Log.i(MainActivity.logTag, "[" + i + "] partial sms from:" + msgSender);
                        Log.i(MainActivity.logTag, "[" + i + "] partial sms body:\n" + msgBody);

                        if (smsSenders.size() > 0) {
                            Boolean found = false;
                            for (int k = 0; k < smsSenders.size(); k++) {
                                if (smsSenders.get(k).equals(msgSender) == true) {
                                    String str = smsBodies.get(k) + msgBody;  // Concatenate existing sms body with the current one
                                    smsBodies.set(k, str); // Update sms body at index k
                                    found = true;
                                    break;
                                }
                            }
                            // A merged part skips both adds; a new sender adds its address and its
                            // body together.
                            if (found) continue;
                            smsSenders.add(msgSender);
                        } else smsSenders.add(msgSender);
                        smsBodies.add(msgBody);
                    }
                }

                if (smsSenders.size() > 0) {
                    boolean isSMSfromCarList = false;

                    Log.i(MainActivity.logTag, "--- onReceive - loadSettings()");
                    // Settings are loaded before any findCarIndex call reads MainActivity.cars.
                    Common.loadSettings(context);
                    // A missing or paused activity takes the path that stores the bodies; a live,
                    // resumed one gets them directly.
                    if (MainActivity.instance == null || MainActivity.instance.isPaused) {
                        Log.i(MainActivity.logTag, "--- onReceive - try context.startActivity(in)");
                        Debug.log("--- onReceive - try context.startActivity(in)");
                        Vector<Integer> carIndexes = new Vector<Integer>();
                        Vector<String> bodies = new Vector<String>();
                        // Only senders that match a car are kept. Bodies and car indexes are added
                        // in step, so position i of one belongs to position i of the other.
                        for (int i = 0; i < smsSenders.size(); i++) {
                            int car = findCarIndex(smsSenders.get(i));
                            if (car >= 0) {
                                bodies.add(smsBodies.get(i));
                                carIndexes.add(car);
                                isSMSfromCarList = true;
                            }
                        }
                        if (isSMSfromCarList) {
                            Common.setSmsBody(context, true);

                            Log.i(MainActivity.logTag, "--- onReceive - try context.startActivity(in)   isSMSfromCarList:" + isSMSfromCarList);
                            Debug.log("--- onReceive - try context.startActivity(in)   isSMSfromCarList:" + isSMSfromCarList);

                            String[] sms_bodies = new String[bodies.size()];
                            int[] sms_bodies_car_index = new int[carIndexes.size()];
                            for (int i = 0; i < sms_bodies.length; i++) {
                                sms_bodies[i] = bodies.get(i);
                                sms_bodies_car_index[i] = carIndexes.get(i);
                            }
                            // A paused activity is finished and the static reference cleared
                            // before the bodies are stored.
                            if(MainActivity.instance!=null) {
                                try {
                                    MainActivity.instance.finish(); // zamknij stara aktywnosc
                                    MainActivity.instance = null;
                                }catch(Exception e){ e.printStackTrace();}
                            }

                            // Each body and its car index are stored under keys carrying their
                            // position, such as sms_body0 and sms_body_car_index0, and committed
                            // one at a time. The count is written last, and keys from an earlier,
                            // larger batch are not removed here.
                            SharedPreferences pref = context.getSharedPreferences("com.obtera.ds.tytan.smsbodies", Context.MODE_PRIVATE);
                            for (int i = 0; i < sms_bodies.length; i++) {
                                pref.edit().putString("sms_body" + i, sms_bodies[i]).commit();
                                pref.edit().putInt("sms_body_car_index" + i, sms_bodies_car_index[i]).commit();
                            }
                            pref.edit().putInt("sms_bodies_number", sms_bodies.length).commit();




                            History  history = new History(context);


                            Common.initSoundPlayer(context);
                            // checkPendingSms runs only after all entries and the count have been
                            // committed.
                            MainActivity.checkPendingSms(context);

                        }
                    } else {
                        Log.i(MainActivity.logTag, "--- onReceive - try show information on 'display' on running MainActivity");
                        Debug.log("--- onReceive - try show information on 'display' on running MainActivity");

                        for (int i = 0; i < smsSenders.size(); i++) {
                            int carIndex = findCarIndex(smsSenders.get(i));
                            if (carIndex >= 0) {
                                Log.i(MainActivity.logTag, "--- onReceive - try show information on 'display' on running MainActivity     call checkSMS");

                                // The live activity handles each matched body at once, in sender
                                // order, on the thread running onReceive.
                                MainActivity.instance.processSmsBody(smsBodies.get(i), carIndex);
                                isSMSfromCarList = true;
                            }
                        }
                    }
                    if(isSMSfromCarList){
                        // For an ordered broadcast this stops lower-priority receivers from
                        // getting the message. Messages with no matching sender are left for them.
                        abortBroadcast();
                    }
                    Log.i(MainActivity.logTag, "-----------------------------------");
                }
            } catch (Exception e) {
                // Any failure while reading or routing the parts ends processing for this
                // broadcast, but the END log still runs.
                e.printStackTrace();
            }
        }
        Log.i(MainActivity.logTag, "--- SMSReceiver onReceive - END");

    }
}
