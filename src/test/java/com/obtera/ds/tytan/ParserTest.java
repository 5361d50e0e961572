/*
 * Checks Parser on hex frames built with frame(). It covers the checksum, the HTML that
 * parseHexForDisplay makes for each ticker, the history event parseHexSms saves for each frame,
 * and the entry kept for frames it cannot read. Each test starts from a stored red car with the
 * app running, and the helpers s and field build the expected strings from the app's own
 * resources.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;

import com.obtera.ds.tytangps.za.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Rules: the "##" frames the device sends, their checksum, each ticker, and frames that must be refused. */
public class ParserTest extends AppUserTestBase {

    String s(int id) {
        return activity.getString(id);
    }

    String field(int label, String value) {
        // Matches how the display HTML closes a bold label and puts a space before its value.
        return s(label) + "</font></b> " + value;
    }

    @Before
    public void setUp() {
        storeRedCar();
        start();
    }

    @Test
    public void checksumMakesTheByteSumFF() {
        // Bytes 04, 08 and 00 sum to 0x0C, and 0x0C plus 0xF3 is 0xFF.
        assertEquals("f3", Parser.computeChecksum("040800"));   // SMS.Status sends ##040800F3
        // A string with an odd number of hex digits gives 00.
        assertEquals("00", Parser.computeChecksum("04080"));    // odd length
    }

    @Test
    public void eachTickerIsDecodedForTheDisplay() {
        // One frame carries many tickers, each a command byte, a length byte and its data, and all
        // are decoded into one HTML page.
        String html = Parser.parseHexForDisplay(activity, frame("01050101010201" + "020304D201"
                + "040601FF01050A02" + "050101" + "0703070B63" + "090107" + "0E0101" + "0B0103" + "0C00" + "0D00"));
        assertTrue(html, html.contains(field(R.string.STR_SMS_RESP_STATUS_SYSTEM, s(R.string.STR_SMS_RESP_STATUS_SYSTEM_01))));
        assertTrue(html, html.contains(s(R.string.STR_SMS_RESP_STATUS_INFORM_DODATK_1)));
        assertTrue(html, html.contains(field(R.string.STR_SMS_RESP_STATUS_POKRYWY, s(R.string.STR_SMS_RESP_STATUS_POKRYWY_1))));
        assertTrue(html, html.contains(field(R.string.STR_SMS_RESP_STATUS_ZAPLON, s(R.string.STR_SMS_RESP_STATUS_ZAPLON_2))));
        assertTrue(html, html.contains(field(R.string.STR_SMS_RESP_STATUS_AUX, s(R.string.STR_SMS_RESP_STATUS_AUX_1))));
        // Ticker 02 carries 04D2, which is 1234 and is shown as 12.34V.
        assertTrue(html, html.contains(field(R.string.STR_SMS_RESP_STATUS_POWER_VOLTAGE, "12.34V")));
        assertTrue(html, html.contains(field(R.string.STR_SMS_RESP_STATUS_POWER, s(R.string.STR_SMS_RESP_STATUS_POWER_1))));
        assertTrue(html, html.contains(s(R.string.STR_SMS_RESP_SOFT_VERSION_DEVICE_TYPE) + "</font></b> GPS01"));
        assertTrue(html, html.contains(field(R.string.STR_SMS_RESP_SOFT_VERSION_VERSION, "0105")));
        // The version and product code are shown as raw hex in lower case, even though the input
        // 0A02 was upper case.
        assertTrue(html, html.contains(field(R.string.STR_SMS_RESP_SOFT_VERSION_PRODUCT_CODE, "0a02")));
        assertTrue(html, html.contains(s(R.string.STR_SMS_RESP_INFO_1)));
        assertTrue(html, html.contains("(2):</font></b> " + s(R.string.STR_SMS_RESP_ALARM_SOURCE_0B)));
        assertTrue(html, html.contains("(3):</font></b> " + s(R.string.STR_SMS_RESP_ALARM_SOURCE_UNKNOWN)));
        assertTrue(html, html.contains(field(R.string.STR_SMS_RESP_ALARM_SOURCE, s(R.string.STR_SMS_RESP_ALARM_SOURCE_07))));
        assertTrue(html, html.contains(s(R.string.STR_SMS_RESP_IMMO_ALARM_START)));

        html = Parser.parseHexForDisplay(activity, frame(HistoryFragmentTest.POSITION));
        assertTrue(html, html.contains(field(R.string.STR_SMS_RESP_GPS_LATITUDE, "45.0")));
        assertTrue(html, html.contains(field(R.string.STR_SMS_RESP_GPS_CAR_SPEED, "50 " + s(R.string.STR_SMS_RESP_GPS_CAR_SPEED_UNIT))));
        html = Parser.parseHexForDisplay(activity, frame("060B" + "C00000" + "A00000" + "1805110814"));
        assertTrue(html, html.contains(field(R.string.STR_SMS_RESP_OSTATNIA_POZYCJA_GPS_SZER, "-45.0")));
        // The last date bytes 18 05 11 08 14 are 24, 5, 17, 8 and 20, read as the date and UTC
        // time shown.
        assertTrue(html, html.contains("2024-05-17  08:20 (UTC)"));
        // Parsing the GPS ticker also sets the static Parser.longitude.
        assertEquals(45.0F, Parser.longitude, 0.0001F);
    }

    @Test
    public void eachSmsFrameSavesItsEvent() {
        String[] tickers = {"01050100000000", "020304D201", HistoryFragmentTest.POSITION, "050105", "050109",
                "060B" + "C00000" + "A00000" + "1805110814", "0703070B63", "0B0103" + "090107", "0E0100"};
        // The expected event id for each ticker at the same index; 0 marks a frame that saves no
        // entry.
        int[] events = {1002, 1000, 1003, 0, 1008, 1005, 1006, 1001, 1012};
        for (int i = 0; i < tickers.length; i++) {
            int before = History.items.size();
            Parser.parseHexSms(activity, frame(tickers[i]), 0);
            ShadowLooper.idleMainLooper();
            // The ticker is the assertion message, so a failure names the frame.
            assertEquals(tickers[i], events[i] == 0 ? before : before + 1, History.items.size()); // info 05 saves none
            if (events[i] != 0) {
                assertEquals(tickers[i], events[i], History.items.get(0).id);
            }
        }
        // Index 1 is the 1001 entry from "0B0103" followed by "090107"; its ack holds 3, the data
        // byte of ticker 0B.
        assertEquals(3, History.items.get(1).ack);   // the alarm keeps its source byte
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(s(R.string.STR_NOTIFICATION_IMMO_ALARM_TITLE),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));

        // the software version of the first car, while a second one is active, is stored on the first
        MainActivity.cars.add(car("Blue car", "", "54321", "+48600100300", 2));
        MainActivity.activeCarIndex = 1;
        Parser.parseHexSms(activity, frame("040601FF01050A02"), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1004, History.items.get(0).id);
        // 0x01FF, the first two data bytes of the version ticker, is 511; it is stored on the
        // first car, not on the active second one.
        assertEquals(511, MainActivity.cars.get(0).bufferSize);
        ShadowAlertDialog popup = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(s(R.string.STR_AUTOCONFIGURATION_POPUP_TITLE), popup.getTitle().toString());
        // The autoconfiguration popup names the car the version came from.
        assertTrue(popup.getMessage().toString(), popup.getMessage().toString().contains("'Red car'"));
        Common.loadSettings(activity);
        // Reloading settings still gives 511, so the value was saved and not only set in memory.
        assertEquals(511, MainActivity.cars.get(0).bufferSize);
    }

    @Test
    public void shortOrBadFramesAreKeptAsUnrecognised() {
        String good = frame("090107");
        // Cases: plain text, a bare ##, a frame with its last two characters cut off, the same
        // with 00 put back in their place, a ticker whose length byte 04 exceeds its three data
        // bytes, the ticker 20, and a 0A ticker with five data bytes.
        String[] bad = {"no frame here", "##", good.substring(0, good.length() - 2),
                good.substring(0, good.length() - 2) + "00", frame("0104000000"),
                frame("2001FF"), frame("0A05" + "0001310000")};
        for (String body : bad) {
            Parser.parseHexSms(activity, body, 0);
            ShadowLooper.idleMainLooper();
            // Each is saved as an unrecognised entry with id 1010 and the whole SMS text as its
            // code.
            assertEquals(body, 1010, History.items.get(0).id);
            assertEquals(body, body, History.items.get(0).code);
        }
        // One entry per bad frame and none besides, so no frame saved more than one entry.
        assertEquals(bad.length, History.items.size());
    }
}
