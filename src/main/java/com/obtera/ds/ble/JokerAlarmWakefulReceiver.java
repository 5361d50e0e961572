/*
 * Does the same as JokerAlarmReceiver but sets no locale. On Lollipop or later it reloads settings
 * and, while BLE is active, queues the next alarm 5000 ms ahead and runs the background task. The
 * notification is refreshed on every call.
 */
package com.obtera.ds.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.Log;

public class JokerAlarmWakefulReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d2("CANLOCKPro-BLE","- - - - - - - - - - - - - - - - - - - - JokerAlarmWakefulReceiver onReceive() - - - - - - - - - - - - - - - - - - - -");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Common.loadSettings(context);
            if(BleController.isBleActive(context)){
                BleController.setBleAlarm(context, 5000L, false, 101);
                BleController.backgroundTask(context);
            }
        }
        BleController.updateBleNotification(context);
    }
}
