/*
 * Builds a JobInfo for BLEJobService and hands it to the system JobScheduler; any failure,
 * including a missing scheduler service, is logged and swallowed.
 */
package jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.obtera.ds.ble.BLEJobService;
import com.obtera.ds.tytan.Log;

/**
 * Queues one run of BLEJobService. The job id is fixed, so each call replaces the pending job.
 */
public class BleJobScheduler {
    static final int JOB_ID = 12332;

    public static void schedule(Context context) {
        try {
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, BLEJobService.class));
            // The job runs no sooner than 5 s and, with no other constraints set, by 15 s at the
            // latest.
            builder.setMinimumLatency(5000);
            builder.setOverrideDeadline(15000);

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d2("CANLOCKPro-BLE", "BleJobScheduler schedule() Exception: " + e);
        }
    }
}
