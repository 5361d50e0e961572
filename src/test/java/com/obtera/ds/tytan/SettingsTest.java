/*
 * Drives the settings screen, opened from the More menu, and checks each control against the
 * SharedPreferences that preferences() returns. setUp starts with the van and opens settings, so
 * each test begins on that screen; openSettings is called again after an incoming SMS or a
 * confirmed reset before the screen is read. The tests cover the toggles, the SMS counter reset,
 * clearing the history, a language change that recreates the activity, and the app passcode. The
 * passcode flow goes from entry and re-entry through enterPasscode to the lock screen on return,
 * answered with pressCode.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obtera.ds.tytangps.za.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppUserTestBase {
    /**
     * These are the same preferences the app writes, read directly to check saved values.
     */
    SharedPreferences settings;

    @Before
    public void setUp() {
        startWithVan();
        settings = preferences();
        openSettings();
    }

    void openSettings() {
        click(R.id.imageView_button5_More);
        clickText(activity.getString(R.string.STR_BATTERY_OPTIMIZATIONS_SETTINGS_TITLE));
    }

    @Test
    public void togglesAreSavedTheSmsCounterResetsAndTheHistoryClears() {
        // The stored counter only reaches the screen after the settings reload that receiving an
        // SMS triggers.
        settings.edit().putInt("key_sms_counter", 7).commit();
        // The radar test's position frame is reused as a frame the receiver accepts and records.
        receiveSms("+48111222333", RadarTest.POSITION_FRAME); // the receiver reloads the settings
        assertEquals(1, History.items.size());
        // Reopened so the screen reads the reloaded counter.
        openSettings();
        assertEquals("7", text(R.id.textView_sms_count));

        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox_use_vibrations)).isChecked()); // the default
        click(R.id.checkBox_use_vibrations);
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // too.
        assertFalse(settings.getBoolean("key_use_vibrations", true));
        click(R.id.checkBox_use_sirene);
        assertFalse(settings.getBoolean("key_use_sirene", true));
        click(R.id.checkBox_settings_notch_fix);
        assertTrue(settings.getBoolean("key_isNotchFix", false));
        // The notch fix shows its top frame straight away, not only after a restart.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout_top_notch_fix).getVisibility());

        click(R.id.button_sms_counter_reset);
        confirm();
        assertEquals(0, settings.getInt("key_sms_counter", -1));
        // Only the first 10 characters, the date part, are compared, so seconds passing between
        // the two calls cannot fail the check.
        assertEquals(Common.getCurrentDateTime().substring(0, 10), settings.getString("key_sms_counter_date", "").substring(0, 10));

        openSettings();
        click(R.id.button_clear_history);
        confirm();
        assertTrue(History.items.isEmpty());
        // Building History again reads the items back from storage, so the check shows that the
        // clearing was saved and not only made in memory.
        new History(activity); // what the next start reads back
        assertTrue(History.items.isEmpty());
    }

    @Test
    public void aLanguageIsSavedAndTheScreenComesBackInIt() {
        click(R.id.button_language);
        clickText(activity.getString(R.string.STR_LANG_POLISH));
        assertEquals("pl", settings.getString("appLocaleKey", ""));
        // The language change recreates the activity: MainActivity.instance now points to a new
        // one whose configuration carries the saved locale.
        assertNotSame(activity, MainActivity.instance);
        assertEquals("pl", MainActivity.instance.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void anAppPasscodeIsSetThenAskedForOnReturn() {
        // Ticking the box opens the code entry; each enterPasscode call submits through the Done
        // action.
        click(R.id.checkBox_use_code);
        // two different entries, then one too long, are refused
        enterPasscode("1234");
        assertEquals(activity.getString(R.string.STR_REENTER_APP_CODE), text(R.id.textView_title));
        enterPasscode("4321");
        assertEquals(activity.getString(R.string.STR_DIFFERENT_CODES), ShadowToast.getTextOfLatestToast());
        enterPasscode("1234567890");
        assertEquals(activity.getString(R.string.STR_CODE_TOO_LONG), ShadowToast.getTextOfLatestToast());
        // After the refusals the flow starts over: first the entry, then the matching re-entry.
        enterPasscode("1234");
        enterPasscode("1234");
        assertEquals("1234", settings.getString("key_use_code", ""));
        assertEquals(activity.getString(R.string.STR_WARNING),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox_use_code)).isChecked());

        // back from another app: the code screen covers the app until the right code
        controller.pause().stop().restart().start().resume();
        idle();
        EnterCodeView codeView = activity.enterCodeView;
        assertNotNull(codeView);
        assertTrue(codeView.isShowing);
        pressCode(codeView.rootView, "1111");
        assertEquals(activity.getString(R.string.STR_INCORRECT_CODE), ShadowToast.getTextOfLatestToast());
        assertTrue(codeView.isShowing);
        pressCode(codeView.rootView, "1234");
        assertFalse(codeView.isShowing);
        // The root view is GONE, so the app underneath is reachable again.
        assertEquals(View.GONE, codeView.rootView.getVisibility());

        // unticking the box drops the code
        click(R.id.checkBox_use_code);
        // The "?" default tells a stored empty string apart from a missing key.
        assertEquals("", settings.getString("key_use_code", "?"));
    }

    void enterPasscode(String code) {
        EditText field = activity.findViewById(R.id.editText_passcodecode);
        field.setText(code);
        // IME_ACTION_DONE triggers the field's editor action listener as the keyboard's Done key
        // would; idle() then runs the toasts and dialogs it posts.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }
}
