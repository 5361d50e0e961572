/*
 * Drives History directly. Entries added through addEntryWithCode land in the static
 * History.items, newest first, and constructing a History again reloads the list from its store.
 * The test checks the cap of 50 entries, that a reload keeps the order, ack and car name, and that
 * clear empties the store.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules: the history keeps the newest 50 entries, newest first, and reloads them in that order after wrapping its store. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    static void assertIds(int newest, int count) {
        assertEquals(count, History.items.size());
        for (int i = 0; i < count; i++) {
            assertEquals(newest - i, History.items.get(i).id);
            assertEquals("##" + (newest - i), History.items.get(i).code);
        }
    }

    @Test
    public void keepsTheNewestFiftyAcrossReloadsAndClears() {
        Context context = RuntimeEnvironment.getApplication();
        // The static list is emptied first, so entries left by other tests do not count.
        History.items.clear();
        History history = new History(context);
        for (int id = 1; id <= 55; id++) {
            history.addEntryWithCode(context, id, -1, "##" + id, "Red car");
        }
        // After 55 adds the oldest five are gone, and the ids run from 55 down to 6.
        assertIds(55, 50);

        history = new History(context);             // as MainActivity.onCreate loads it
        assertIds(55, 50);
        history.addEntryWithCode(context, 56, 2, "##56", "Red car");
        new History(context);
        // One more add drops id 6, leaving 56 down to 7 after the reload.
        assertIds(56, 50);
        assertEquals(2, History.items.get(0).ack);
        assertEquals("Red car", History.items.get(0).carName);

        History.instance.clear(context);
        new History(context);
        assertEquals(0, History.items.size());
    }
}
