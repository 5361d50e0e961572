/*
 * Feeds SMS messages to the receiver through the AppUserTestBase helpers and checks what one alarm
 * frame produces: a History entry, the first Home display line, a notification and the siren. The
 * first test shows that the same text from a number other than the stored car's adds nothing. The
 * second relies on Common.sirenPlayer being a shared static that each alarm replaces, and polls
 * that field in real time.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import com.obtera.ds.tytangps.za.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** An SMS from the car's number is parsed into the history, the Home display and a notification. */
public class SMSReceiverTest extends AppUserTestBase {

    @Test
    public void alarmSmsFromCarIsParsedShownAndNotifiedOtherSenderIgnored() {
        // The stored car supplies the name that the history entry and the notification text carry.
        storeRedCar();
        start();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // This is the same PIN and frame as the next message and only the sender differs, so the
        // zero counts come from the sender check, not the content.
        receiveSms("+48999888777", "12345 " + frame("090107"));
        assertEquals(0, History.items.size());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        receiveSms(CAR_NUMBER, "12345 " + frame("090107"));
        assertEquals(1, History.items.size());
        // History.items keeps the newest entry at index 0.
        assertEquals(1001, History.items.get(0).id);
        assertEquals("Red car", History.items.get(0).carName);
        assertEquals(activity.getString(R.string.STR_HISTORY_SMS_ALARM), text(R.id.textView_display_text_1));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.STR_NOTIFICATION_ALARM_TITLE),
                n.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the alarm string, a space, and the car's name.
        assertEquals(activity.getString(R.string.STR_NOTIFICATION_ALARM_TEXT) + " Red car",
                n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aSecondAlarmTakesOverTheSirenStillPlaying() throws Exception {
        // ShadowMediaPlayer needs media info for any data source it is given; this provider
        // returns an empty MediaInfo for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        storeRedCar();
        start();
        receiveSms(CAR_NUMBER, "12345 " + frame("090107"));
        // With null, this waits for any player to appear; passing first later waits for a
        // different instance.
        MediaPlayer first = sirenAfter(null);
        assertTrue(first.isPlaying());

        receiveSms(CAR_NUMBER, "12345 " + frame("090107"));
        MediaPlayer second = sirenAfter(first);
        // END is the state ShadowMediaPlayer reports after release, so the old player was
        // released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState()); // the first one stopped and released
        Common.stopSirenSound();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    /** The siren the alarm starts after its 2 s delay, once it replaces the given one. */
    static MediaPlayer sirenAfter(MediaPlayer previous) throws InterruptedException {
        // The wait is real time: 60 sleeps of 100 ms, about 6 s, which is well past the 2 s delay.
        for (int i = 0; i < 60 && (Common.sirenPlayer == null || Common.sirenPlayer == previous); i++) {
            Thread.sleep(100);
        }
        // On timeout this returns whatever is current, possibly null or the previous player, and
        // the caller's assertions then fail.
        return Common.sirenPlayer;
    }
}
