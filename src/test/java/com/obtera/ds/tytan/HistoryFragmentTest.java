/*
 * Feeds two device SMS, a position and a status, then opens the History tab, the details of the
 * position entry and, from the details view, its map. Each screen is checked against the same
 * History.items entry, so the list order, the details and the map have to agree on it.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** The History tab lists the entries; an entry opens its details; a position entry opens the map. */
public class HistoryFragmentTest extends AppUserTestBase {
    /** Position 45.0 N, 22.5 E at 50 km/h, as ticker 03 carries it. */
    static final String POSITION = "0307" + "400000" + "900000" + "32";

    @Test
    public void historyListOpensDetailsAndTheMapOfAPosition() {
        storeRedCar();
        start();
        // The position arrives first and the status second, so the status ends up at row 0 and the
        // position at row 1.
        receiveSms(CAR_NUMBER, "12345 " + frame(POSITION));
        receiveSms(CAR_NUMBER, "12345 " + frame("01050100000000"));

        activity.findViewById(R.id.imageView_button2_history).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.listView_history);
        assertEquals(View.GONE, activity.findViewById(R.id.textView_empty_info).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Row numbers count from 1, so the entry at index 1 reads "2." followed by the event name.
        assertEquals("2. " + activity.getString(R.string.STR_HISTORY_SMS_POZYCJA),
                ((TextView) row.findViewById(R.id.textView_history_event)).getText().toString());
        assertEquals("Red car", ((TextView) row.findViewById(R.id.textView_car_name)).getText().toString());

        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Red car", text(R.id.textView_details_title));
        assertEquals(activity.getString(R.string.STR_HISTORY_SMS_POZYCJA), text(R.id.textView_details_event_name));
        WebView web = activity.findViewById(R.id.webView_details);
        // The WebView's last load data is Base64 encoded, so it is decoded before the coordinates
        // are looked for.
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html, html.contains("45.0") && html.contains("22.5"));
        History.HistoryItem entry = History.items.get(1);
        // Details join date and time with two spaces; the map screen joins them with a comma and
        // one space.
        assertEquals(entry.date + "  " + entry.time, text(R.id.textView_details_event_time));

        DetailsFragment details = (DetailsFragment) shown(DetailsFragment.class);
        activity.findViewById(R.id.textView_details_right_button).performClick();
        ShadowLooper.idleMainLooper();
        // Leaving the details view sets refreshTimer to null.
        assertNull(details.refreshTimer); // the clock's timer ends with the details view
        assertEquals("Red car", text(R.id.textView_map_car_name));
        assertEquals(entry.date + ", " + entry.time, text(R.id.textView_map_date_and_time));
        // The map takes the entry's coordinates 45.0 and 22.5 into the static
        // MapsFragment.latitude and longitude.
        assertEquals(45.0F, MapsFragment.latitude, 0.0001F);
        assertEquals(22.5F, MapsFragment.longitude, 0.0001F);
    }
}
