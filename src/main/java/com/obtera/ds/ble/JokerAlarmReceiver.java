/*
 * On each alarm broadcast on Lollipop or later, reloads settings and locale. While BLE is active,
 * it queues the next alarm 5000 ms ahead before running the background task, so the chain stops
 * once BLE becomes inactive. The BLE notification is refreshed on every call, at any API level.
 */
package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.Log;

public class JokerAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d2("CANLOCKPro-BLE","- - - - - - - - - - - - - - - - - - - - JokerAlarmReceiver onReceive() - - - - - - - - - - - - - - - - - - - -");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Common.loadSettings(context);
            Common.setLocale(context, Common.appLocale);
            if(BleController.isBleActive(context)){
                BleController.setBleAlarm(context, 5000L, false, 101);
                BleController.backgroundTask(context);
            }
        }
        BleController.updateBleNotification(context);
    }
}
