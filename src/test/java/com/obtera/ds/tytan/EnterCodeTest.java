/*
 * Covers the two code pads. One is the DSPIN pad opened by a long press on the home hijack icon,
 * which accepts the car PIN; the other is the app code screen shown at launch when a code is
 * stored in preferences. Both share assertLengthAndDeletion, and both give up after three wrong
 * codes: the first by going back home, the second by finishing the activity.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EnterCodeTest extends AppUserTestBase {

    @Test
    public void theDspinPadTakesNineDigitsChecksTheCarPinAndGoesHomeAfterThreeMisses() throws Exception {
        startWithVan();
        waitUntilReady();
        MainActivity.instance.findViewById(R.id.imageView_home_hijack).performLongClick();
        idle();
        assertEquals(MainActivity.instance.getString(R.string.STR_ENTER_DSPIN_CODE_TO_STOP_CAR),
                text(R.id.textView_enter_code_title));
        View pad = MainActivity.instance.getWindow().getDecorView();
        assertLengthAndDeletion(pad, (TextView) pad.findViewById(R.id.textView_enter_code_dspin));
        // OK on an empty entry does not count as a miss and shows no toast.
        pad.findViewById(R.id.imageView_num_ok).performClick(); // nothing entered: not a try
        assertEquals(0, ShadowToast.shownToastCount());

        pressCode(pad, "11111");
        // A miss shows the incorrect-code toast and clears the entry for the next try.
        assertEquals(MainActivity.instance.getString(R.string.STR_INCORRECT_CODE), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.textView_enter_code_dspin));
        pressCode(pad, "22222");
        pressCode(pad, "33333");
        // The third miss closes the pad and returns to the home screen.
        assertNotNull(shown(HomeFragment.class));

        MainActivity.instance.findViewById(R.id.imageView_home_hijack).performLongClick();
        idle();
        // The car PIN 12345 opens the hijack screen.
        pressCode(pad, "12345");
        assertNotNull(shown(HijackFragment.class));
    }

    @Test
    public void theAppCodeScreenClosesTheAppAfterThreeMisses() {
        // Written before start, so the app code screen is up from launch.
        preferences().edit().putString("key_use_code", "2468").commit();
        startWithVan();
        EnterCodeView codeView = MainActivity.instance.enterCodeView;
        assertTrue(codeView.isShowing);
        assertLengthAndDeletion(codeView.rootView, codeView.pinDisplay);
        MainActivity.instance.onBackPressed(); // back does not get past it
        assertTrue(codeView.isShowing);
        pressCode(codeView.rootView, "1111");
        pressCode(codeView.rootView, "2222");
        assertFalse(MainActivity.instance.isFinishing());
        pressCode(codeView.rootView, "3333");
        // Only the third wrong code finishes the activity.
        assertTrue(MainActivity.instance.isFinishing());
    }

    /** Ten digits keep nine stars; delete takes one away, and all of them at most. */
    static void assertLengthAndDeletion(View pad, TextView stars) {
        // Presses the digit keys in DIGITS order, ten in all; the entry holds nine digits at most,
        // so the tenth is dropped.
        for (int i = 0; i < 10; i++) {
            pad.findViewById(DIGITS[i]).performClick();
        }
        assertEquals("*********", stars.getText().toString());
        // Deletes ten times, one more than the nine stars, to show that a delete on an empty entry
        // leaves it empty.
        for (int i = 0; i < 10; i++) {
            pad.findViewById(R.id.imageView_num_del).performClick();
            if (i == 0) {
                assertEquals("********", stars.getText().toString());
            }
        }
        assertEquals("", stars.getText().toString());
    }
}
