package com.obtera.ds.tytan;

import static com.obtera.ds.tytan.SettingsTest.DIGITS;
import static com.obtera.ds.tytan.SettingsTest.pressCode;
import static com.obtera.ds.tytan.UserSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnterCodeTest {
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void theDspinPadTakesNineDigitsChecksTheCarPinAndGoesHomeAfterThreeMisses() throws Exception {
        controller = UserSteps.startWithOneCar();
        UserSteps.waitUntilReady();
        MainActivity.instance.findViewById(R.id.imageView_home_hijack).performLongClick();
        UserSteps.idle();
        assertEquals(MainActivity.instance.getString(R.string.STR_ENTER_DSPIN_CODE_TO_STOP_CAR),
                text(R.id.textView_enter_code_title));
        View pad = MainActivity.instance.getWindow().getDecorView();
        assertLengthAndDeletion(pad, (TextView) pad.findViewById(R.id.textView_enter_code_dspin));
        pad.findViewById(R.id.imageView_num_ok).performClick(); // nothing entered: not a try
        assertEquals(0, ShadowToast.shownToastCount());

        pressCode(pad, "11111");
        assertEquals(MainActivity.instance.getString(R.string.STR_INCORRECT_CODE), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.textView_enter_code_dspin));
        pressCode(pad, "22222");
        pressCode(pad, "33333");
        assertNotNull(shown(HomeFragment.class));

        MainActivity.instance.findViewById(R.id.imageView_home_hijack).performLongClick();
        UserSteps.idle();
        pressCode(pad, "12345");
        assertNotNull(shown(HijackFragment.class));
    }

    @Test
    public void theAppCodeScreenClosesTheAppAfterThreeMisses() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE).edit()
                .putString("key_use_code", "2468").commit();
        controller = UserSteps.startWithOneCar();
        EnterCodeView codeView = MainActivity.instance.enterCodeView;
        assertTrue(codeView.isShowing);
        assertLengthAndDeletion(codeView.rootView, codeView.pinDisplay);
        MainActivity.instance.onBackPressed(); // back does not get past it
        assertTrue(codeView.isShowing);
        pressCode(codeView.rootView, "1111");
        pressCode(codeView.rootView, "2222");
        assertFalse(MainActivity.instance.isFinishing());
        pressCode(codeView.rootView, "3333");
        assertTrue(MainActivity.instance.isFinishing());
    }

    /** Ten digits keep nine stars; delete takes one away, and all of them at most. */
    static void assertLengthAndDeletion(View pad, TextView stars) {
        for (int i = 0; i < 10; i++) {
            pad.findViewById(DIGITS[i]).performClick();
        }
        assertEquals("*********", stars.getText().toString());
        for (int i = 0; i < 10; i++) {
            pad.findViewById(R.id.imageView_num_del).performClick();
            if (i == 0) {
                assertEquals("********", stars.getText().toString());
            }
        }
        assertEquals("", stars.getText().toString());
    }

    static Fragment shown(Class<?> screen) {
        Fragment fragment = MainActivity.instance.getFragmentManager().findFragmentByTag(screen.getSimpleName());
        return fragment != null && fragment.isAdded() ? fragment : null;
    }
}
