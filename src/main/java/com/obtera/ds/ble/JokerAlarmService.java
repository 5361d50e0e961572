/*
 * For each intent, runs BleController.backgroundTask on IntentService's worker thread, but only
 * while BleController.rangeEnabled is true. The intent's contents are never read. IntentService
 * handles queued intents one at a time and stops itself when done, and the lifecycle overrides
 * only log.
 */
package com.obtera.ds.ble;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.obtera.ds.tytan.Log;

public class JokerAlarmService extends IntentService {

    public JokerAlarmService() {
        super("JokerAlarmService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d2("CANLOCKPro-BLE","JokerAlarmService onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d2("CANLOCKPro-BLE","JokerAlarmService onDestroy()");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d2("CANLOCKPro-BLE","JokerAlarmService onHandleIntent()");
        if(BleController.rangeEnabled){
            BleController.backgroundTask(this);
        }
    }
}
