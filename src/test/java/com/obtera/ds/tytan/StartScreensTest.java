package com.obtera.ds.tytan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.obtera.ds.tytangps.za.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The start (terms of use, no-cars popup), and every tab and More row opening its screen. */
public class StartScreensTest extends AppUserTestBase {

    /**
     * Clears the dialogs recorded so far, so the next start's dialogs are counted on their own.
     */
    void restart() {
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        start();
    }

    /**
     * Expects exactly two dialogs in show order: the no-cars popup first, then the terms above it.
     * Returns the terms so the caller can press one of its buttons.
     */
    AlertDialog termsShownWithNoCarsPopup() {
        assertNotNull(shown(HomeFragment.class));
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals(2, dialogs.size());
        assertEquals(activity.getString(R.string.STR_START_APP_ENTER_CARS_POPUP_TITLE),
                shadowOf((AlertDialog) dialogs.get(0)).getTitle().toString());
        AlertDialog terms = (AlertDialog) dialogs.get(1);
        assertEquals(activity.getString(R.string.STR_TERMS_OF_USE_TITLE), shadowOf(terms).getTitle().toString());
        assertTrue(terms.isShowing());
        return terms;
    }

    @Test
    public void firstRunShowsHomeTermsAndNoCarsPopupUntilTermsAccepted() {
        start();
        assertEquals(activity.getString(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS),
                text(activity.findViewById(R.id.textView_active_car_name)));
        // the permissions the app needs are asked for in one request, as the platform takes one at a time
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        click(R.id.imageView_car_connection_type); // no car: nothing to change
        SharedPreferences prefs = preferences();

        // declining the terms closes the app, and they come back on the next start
        termsShownWithNoCarsPopup().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Read with default true, so this passes only if false was actually written.
        assertFalse(prefs.getBoolean("key_first_run_flag", true));
        restart();

        // accepting them, then confirming the firmware note, ends the first run for good
        termsShownWithNoCarsPopup().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog firmware = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.STR_START_APP_FIRMWARE_INFO_TITLE), shadowOf(firmware).getTitle().toString());
        firmware.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Read with default false, so this passes only if true was actually written.
        assertTrue(prefs.getBoolean("key_first_run_flag", false));

        // the next start, still without cars, shows only the add-a-vehicle popup
        Common.firstRunFlag = false;
        restart();
        assertNotNull(shown(HomeFragment.class));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.STR_START_APP_ENTER_CARS_POPUP_TITLE),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void eachTabAndMoreRowOpensItsScreen() {
        storeCarWithAux("Audi", "12345", "+48600100200", 30);
        start();
        // Home comes last, so the loop also checks going from More back to Home.
        int[] tabs = {R.id.imageView_button2_history, R.id.imageView_button4_Cars, R.id.imageView_button5_More,
                R.id.imageView_button1_home};
        Class<?>[] tabScreens = {HistoryFragment.class, CarsFragment.class, MoreFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(tabs[i]);
            assertNotNull(tabScreens[i].getSimpleName(), shown(tabScreens[i]));
        }

        Class<?>[] rowScreens = {ParkingmeterFragment.class, AuxFragment.class, ServiceFragment.class,
                SettingsFragment.class, HelpFragment.class, AboutFragment.class};
        for (int i = 0; i < rowScreens.length; i++) {
            // More is opened again on each pass, since each row opens another screen.
            click(R.id.imageView_button5_More);
            // Row i must open rowScreens[i]: adding or reordering rows in the More layout breaks
            // the count or the match.
            ViewGroup rows = (ViewGroup) ((ViewGroup) shown(MoreFragment.class).getView()).getChildAt(0);
            assertEquals(rowScreens.length, rows.getChildCount());
            View row = rows.getChildAt(i);
            row.performClick();
            idle();
            assertNotNull(rowScreens[i].getSimpleName(), shown(rowScreens[i]));
        }
    }
}
