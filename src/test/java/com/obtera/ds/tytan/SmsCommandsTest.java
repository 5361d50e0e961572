/*
 * Runs nine user actions on Home, in the alternative buttons dialog and on the hijack screen, and
 * checks the SMS each one sends, its history entry and the SMS counter. The actions, frames and
 * historyIds arrays are parallel, and entry i of each describes the same command, so a new command
 * needs one entry in all three. Each round clears the last sent SMS first, so a command that sends
 * nothing fails on null instead of matching the previous message.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.obtera.ds.tytangps.za.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

/** Home's long-press commands, the alternative silent buttons and the hijack stop/start go out by SMS. */
public class SmsCommandsTest extends AppUserTestBase {

    /**
     * Looks up the view in whichever HomeFragment is shown at the time of the call.
     */
    View home(int id) {
        return shown(HomeFragment.class).getView().findViewById(id);
    }

    /**
     * Three taps on lock or unlock open the alternative buttons dialog, which is then reached
     * through HomeFragment.alternativeButtonsDialog.
     */
    void tapThreeTimes(int id) {
        for (int i = 0; i < 3; i++) {
            home(id).performClick();
        }
        idle();
    }

    /**
     * A long press on hijack asks for the PIN first; pressCode enters it on EnterCodeFragment's
     * view, after which HijackFragment is shown.
     */
    void openHijackWithPin(String pin) {
        home(R.id.imageView_home_hijack).performLongClick();
        idle();
        pressCode(shown(EnterCodeFragment.class).getView(), pin);
    }

    @Test
    public void commandsSendPinAndFrameToTheCarNumberAndAreCounted() throws Exception {
        storeCarWithAux("Audi", "12345", "+48600100200", 30);
        start();
        waitUntilReady();
        Runnable[] actions = {
            () -> home(R.id.imageView_home_lock).performLongClick(),
            () -> home(R.id.imageView_home_unlock).performLongClick(),
            () -> home(R.id.imageView_home_status).performLongClick(),
            () -> home(R.id.imageView_home_gps).performLongClick(),
            () -> {
                tapThreeTimes(R.id.imageView_home_lock);
                HomeFragment.alternativeButtonsDialog.lockSilentButton.performLongClick();
            },
            () -> {
                tapThreeTimes(R.id.imageView_home_lock);
                HomeFragment.alternativeButtonsDialog.lockNoInternalSensorsButton.performLongClick();
            },
            () -> {
                tapThreeTimes(R.id.imageView_home_unlock);
                HomeFragment.alternativeButtonsDialog.unlockSilentButton.performLongClick();
            },
            () -> {
                openHijackWithPin("12345");
                ((HijackFragment) shown(HijackFragment.class)).stopButton.performLongClick();
            },
            () -> {
                openHijackWithPin("12345");
                ((HijackFragment) shown(HijackFragment.class)).startButton.performLongClick();
            },
        };
        // Each SMS text is the car's PIN, a space, then the frame.
        String[] frames = {"##040100FA", "##040200F9", "##040800F3", "##040B00F0", "##05220101D6", "##05220102D5",
            "##05230101D5", "##040C00EF", "##040D00ee"};
        int[] historyIds = {5, 6, 4, 3, 22, 23, 24, 1, 2};

        ShadowSmsManager sms = sms();
        for (int i = 0; i < actions.length; i++) {
            sms.clearLastSentTextMessageParams();
            actions[i].run();
            idle();
            ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
            assertNotNull(frames[i], sent);
            assertEquals("+48600100200", sent.getDestinationAddress());
            assertEquals("12345 " + frames[i], sent.getText());
            // Each round must add exactly one history entry, and the newest entry is at index 0.
            assertEquals(i + 1, History.items.size());
            assertEquals(historyIds[i], History.items.get(0).id);
            assertEquals("Audi", History.items.get(0).carName);
            // The in-memory counter rises by one per command, and after the loop the stored key
            // holds the same total of nine.
            assertEquals(i + 1, Common.smsCounter);
            // Each command ends with Home shown, including the two on the hijack screen.
            assertNotNull(shown(HomeFragment.class));
        }
        assertEquals(actions.length, preferences().getInt("key_sms_counter", 0));
    }
}
