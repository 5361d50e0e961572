/*
 * Checks AUX and Service commands sent as SMS from a car with an AUX output. openMoreRow reaches a
 * screen through the More menu. assertSent then long-presses one button and checks the SMS text,
 * its number and the new history entry. The valet PIN part also checks that a PIN that is too
 * short sends nothing.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import com.obtera.ds.tytangps.za.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 5: AUX on/off by SMS, the Service screen's commands and the valet PIN. */
public class AuxServiceTest extends AppUserTestBase {

    /**
     * Row is an index among the children of the first child of the More screen's root view; row 1
     * opens AUX and row 2 opens Service here.
     */
    void openMoreRow(int row) {
        click(R.id.imageView_button5_More);
        ((ViewGroup) ((ViewGroup) shown(MoreFragment.class).getView()).getChildAt(0)).getChildAt(row).performClick();
        idle();
    }

    void assertSent(View button, String frame, int historyId) {
        // Clears the last SMS first, so a null afterwards means this press sent nothing.
        sms().clearLastSentTextMessageParams();
        int before = History.items.size();
        // Commands are sent on a long press.
        button.performLongClick();
        idle();
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertNotNull(frame, sent);
        assertEquals("+48600100200", sent.getDestinationAddress());
        // The SMS is the car's PIN, a space, then the frame.
        assertEquals("12345 " + frame, sent.getText());
        assertEquals(before + 1, History.items.size());
        // The newest history entry sits at index 0, and the id tells which command was logged.
        assertEquals(historyId, History.items.get(0).id);
    }

    @Test
    public void auxOnSendsItsTimeAndAuxOffByLongPress() {
        // Stores the car with its AUX on for 300 s, which the screen shows as 5 minutes.
        storeCarWithAux("Audi", "12345", "+48600100200", 300);
        start();
        openMoreRow(1);
        AuxFragment aux = (AuxFragment) shown(AuxFragment.class);
        assertEquals("Heater (5min )", aux.carNameText.getText().toString());
        // The frame carries the tickers 10 02 01 2C, where 0x012C is the 300 s; 4 ticker bytes
        // plus 2 give the length byte 06.
        assertSent(aux.onButton, "##061002012cba", 11);
        assertSent(aux.offButton, "##041100EA", 12);
        // Each of the two sends adds one to the SMS counter.
        assertEquals(2, Common.smsCounter);
    }

    @Test
    public void serviceCommandsAndValetPin() throws Exception {
        storeCarWithAux("Audi", "12345", "+48600100200", 30);
        start();
        // The Service commands are only taken once the start-up thread marks the activity ready.
        waitUntilReady();
        openMoreRow(2);
        ServiceFragment service = (ServiceFragment) shown(ServiceFragment.class);
        assertEquals("Audi", service.activeCarNameText.getText().toString());
        assertSent(service.serviceOnButton, "##040900F2", 7);
        assertSent(service.serviceOffButton, "##040A00F1", 8);
        assertSent(service.memoryButton, "##040600F5", 9);
        assertSent(service.memoryClearButton, "##040700F4", 10);
        assertSent(service.softwareVersionButton, "##040F00EC", 13);

        // valet PIN from the car editor: too short is refused, four digits are sent
        click(R.id.imageView_button4_Cars);
        ((CarsFragment) shown(CarsFragment.class)).listView.getChildAt(0).findViewById(R.id.imageView_editCar).performClick();
        idle();
        click(R.id.button_edit_car_set_pin_valet);
        // The dialog is reached through the editor's static field.
        SetPINValetDialog dialog = EditCarFragment.setPinValetDialog;
        dialog.pinEditText.setText("123");
        sms().clearLastSentTextMessageParams();
        dialog.confirmButton.performLongClick();
        // The toast names the required length of 4.
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_PIN_VALET_LENGTH_INFO).replace("#pinValetLength#", "4"),
                ShadowToast.getTextOfLatestToast());
        assertNull(sms().getLastSentTextMessageParams());
        dialog.pinEditText.setText("1234");
        // Each digit of 1234 travels as its own byte, 01 to 04, after 21 04; those 6 bytes plus 2
        // give the length 08.
        assertSent(dialog.confirmButton, "##08210401020304c8", 19);
        assertNull(dialog.getParent()); // the PIN overlay leaves the screen
    }
}
