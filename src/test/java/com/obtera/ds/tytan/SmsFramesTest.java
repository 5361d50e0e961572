package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Rules: the SMS frames that carry a parameter and a computed checksum. */
public class SmsFramesTest extends AppUserTestBase {

    /** The first byte counts every byte of the frame, and the checksum is the complement of the other bytes' sum. */
    static void assertWellFormed(String hex) {
        // The first byte is the length in bytes. For example, "06100200dd0a" has 12 hex digits,
        // that is 6 bytes, and starts with 06.
        assertEquals(hex, Integer.parseInt(hex.substring(0, 2), 16), hex.length() / 2);
        int sum = 0;
        for (int i = 0; i < hex.length(); i += 2) {
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        // With the checksum included, the low byte of the sum is 0xFF. Here 06 + 10 + 02 + 00 + DD
        // + 0A = 0xFF.
        assertEquals(hex, 0xFF, sum & 0xFF);
    }

    static String lastFrame() {
        String text = sms().getLastSentTextMessageParams().getText();
        // The eight characters are the PIN, a space and the frame marker. The rest is hex.
        assertEquals("12345 ##", text.substring(0, 8));
        assertWellFormed(text.substring(8));
        return text.substring(8);
    }

    @Test
    public void auxTimeAndValetPinFrames() {
        storeCarWithAux("Audi", "12345", "+48600100200", 221);
        start();
        // the time goes high byte first; single hex digits (00, dd's checksum 0a) are padded
        AuxFragment.sendAuxOn();
        // The AUX time 221 is 0x00DD and goes out as 00 dd.
        assertEquals("06100200dd0a", lastFrame());

        // a valet PIN that is not 4 characters is refused and nothing is sent
        for (String pin : new String[] {"123", null}) {
            sms().clearLastSentTextMessageParams();
            // null is refused the same way as a PIN that is too short.
            SMS.setPinValet(pin);
            idle();
            assertNull(sms().getLastSentTextMessageParams());
            assertEquals("sms error", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void configurationFrameCarriesDspinAndPhones() {
        Vector<PhoneOnDevice> phones = new Vector<>();
        phones.add(new PhoneOnDevice("+48600100200", 12));
        phones.add(new PhoneOnDevice("+48500", 1));
        String frame = Parser.prepareConfigurationCode(phones, "12345");
        assertEquals("210E1D053132333435020C2B34383630303130303230300C062B34383530300112", frame);
        assertWellFormed(frame);

        frame = Parser.prepareConfigurationCode(new Vector<>(), "12345");
        // Even with no phones, the frame still carries a length byte and a checksum that pass the
        // same check.
        assertEquals("0B0E0705313233343500DB", frame);
        assertWellFormed(frame);
    }
}
