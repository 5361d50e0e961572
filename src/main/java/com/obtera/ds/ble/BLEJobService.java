package com.obtera.ds.ble;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.Log;
import com.obtera.ds.tytan.MainActivity;

import jobs.BleJobScheduler;

/**
 * Job service behind the periodic BLE background pass; it only runs when range mode is enabled and
 * re-schedules itself while BLE stays active.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BLEJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d2("CANLOCKPro-BLE","- - - - - - - - - - - - - - - - - - - -  BLEJobService onStartJob() - - - - - - - - - - - - - - - - - - - - ");

        // Settings and locale are reloaded first because the job can start in a fresh process
        // where the static state in Common and BleController is unset.
        Common.loadSettings(getApplicationContext());
        Common.setLocale(this, Common.appLocale);

        if(BleController.rangeEnabled){
            if(BleController.isBleActive(this)){
               BleController.backgroundTask(this);
               // The next job is queued only while BLE is active, so once BLE goes inactive the
               // chain ends after the persistent-connection stop is sent.
               BleJobScheduler.schedule(this);
            }else {
               BleController.sendBlePersistConnStop(this,MainActivity .getActiveCarId());
            }
           BleController.updateBleNotification(getApplicationContext());
        }

        // The work is done here, so the job is finished without a reschedule: the next run is the
        // one queued above, which ends the chain once BLE is inactive.
        jobFinished(params,false);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d2("CANLOCKPro-BLE","--- BLEJobService onStopJob() ---");
        // Returning true asks the system to reschedule the job if it is stopped early.
        return true;
    }
}
