/*
 * Reacts to each broadcast it receives by logging and calling BleJobScheduler.schedule with the
 * given context; the intent's action and extras are not read.
 */
package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtera.ds.tytan.Log;

import jobs.BleJobScheduler;

public class BLEJobServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d2("CANLOCKPro-BLE","BLEJobServiceReceiver onReceive()");
        BleJobScheduler.schedule(context);
    }
}
