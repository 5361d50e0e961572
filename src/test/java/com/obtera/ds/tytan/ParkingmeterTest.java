/*
 * Drives the parking meter screen from the More tab and watches the alarms and notifications it
 * leaves, through Robolectric's shadows. Starting the meter schedules a reminder alarm two minutes
 * before the end. Firing it posts the reminder and schedules the end alarm; firing that posts the
 * end notification, clears the started flag and leaves no alarm. Stop cancels the pending alarm,
 * times under three minutes are raised on the first start, and an end alarm that comes while
 * paused reopens the app on the meter.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TimePicker;

import com.obtera.ds.tytangps.za.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class ParkingmeterTest extends AppUserTestBase {
    /**
     * Set in setUp from the activity's AlarmManager, so each test can read and fire the scheduled
     * alarms.
     */
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        startWithVan();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        click(R.id.imageView_button5_More);
        // Every test starts on the parking meter screen, opened by its title in the More list.
        clickText(activity.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE));
    }

    @Test
    public void startSchedulesTheReminderThenTheEndAndStopCancels() {
        assertEquals("00:00:00", text(R.id.textView_parkmeter_left_time));
        click(R.id.button_park_set);
        long now = System.currentTimeMillis();
        // The picker's default is 15 minutes; now was read just before, so the trigger time can be
        // checked.
        click(R.id.button_park_start); // the picker's 15 minutes
        String left = text(R.id.textView_parkmeter_left_time);
        // A second may pass before the text is read, so 00:14:59 is accepted too.
        assertTrue(left, left.equals("00:15:00") || left.equals("00:14:59"));
        // the reminder comes 2 minutes before the end
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 15 minus 2 gives a trigger 13 minutes after start, checked within 1000 ms.
        assertEquals(now + 13 * 60 * 1000, alarm.getTriggerAtMs(), 1000);

        alarms.fireAlarm(alarm);
        idle();
        // The reminder text has %minutes% replaced by the 2 minutes left.
        assertEquals(activity.getString(R.string.STR_PARKINGMETER_NOTIFICATION_REMINDER_TEXT).replace("%minutes%", "2"),
                lastNotification().extras.getString(Notification.EXTRA_TEXT));
        alarm = alarms.peekNextScheduledAlarm();
        // The end alarm is then set for the remaining 2 minutes.
        assertEquals(System.currentTimeMillis() + 2 * 60 * 1000, alarm.getTriggerAtMs(), 1000);

        alarms.fireAlarm(alarm);
        idle();
        Notification end = lastNotification();
        assertEquals(activity.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE), end.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TEXT), end.extras.getString(Notification.EXTRA_TEXT));
        SharedPreferences park = activity.getSharedPreferences(Config.parkPrefsName, Context.MODE_PRIVATE);
        // The default passed is true, so the assertion fails unless the flag was stored as false.
        assertFalse(park.getBoolean(ParkingmeterSetFragment.startedKey, true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // started again, then stopped: the alarm is cancelled
        click(R.id.button_park_set);
        click(R.id.button_park_start);
        assertEquals(1, alarms.getScheduledAlarms().size());
        click(R.id.button_park_stop);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("00:00:00", text(R.id.textView_parkmeter_left_time));
    }

    @Test
    public void shortTimesAreRaisedToThreeMinutesAndTheEndReopensTheAppOnTheParkingMeter() {
        click(R.id.button_park_set);
        TimePicker picker = activity.findViewById(R.id.timePicker_park_set);
        picker.setMinute(2);
        click(R.id.button_park_start);
        // The first start only raises the picker from 2 to 3 minutes and schedules nothing; the
        // second press starts the meter.
        assertEquals(3, picker.getMinute());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        click(R.id.button_park_start);
        // the reminder, then the end while the app is in the background
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        // Paused so that the end alarm comes while the activity is in the background.
        controller.pause();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.getBooleanExtra(ParkingmeterFragment.launchFromAlarmExtra, false));
        // The intent the end alarm started is used to build a new MainActivity, which must open on
        // ParkingmeterFragment.
        ActivityController<MainActivity> reopened = Robolectric.buildActivity(MainActivity.class, started).setup();
        idle();
        assertNotNull(reopened.get().getSupportFragmentManager().findFragmentByTag(ParkingmeterFragment.class.getSimpleName()));
        // The second activity is torn down and the first one is resumed.
        reopened.pause().stop().destroy();
        controller.resume();
    }

    @Test
    public void theRadarNeedsACompass() {
        click(R.id.button_park_radar);
        // With no compass sensor available, the radar button shows the no-sensors popup.
        assertEquals(activity.getString(R.string.STR_RADAR_POPUP_NO_SENSORS_TITLE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Takes the newest notification, the last in the list; with none posted the index is -1
        // and get throws.
        return all.get(all.size() - 1);
    }
}
