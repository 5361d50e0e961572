/*
 * Drives the car editor end to end through the UI of the activity that AppUserTestBase provides.
 * fill types into the editor fields and presses accept, assertRefused checks that a bad entry left
 * both the car list and the editor in place, and icon reads which drawable resource an ImageView
 * shows. The single test walks one car through add, a refused duplicate, edit and delete, checking
 * MainActivity.cars, activeCarIndex, the list rows and the saved preferences after each step. Each
 * step depends on the state the one before it left.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.obtera.ds.tytangps.za.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Add a car in the editor, list it as active, edit it, delete it; bad PINs and numbers are refused. */
public class CarsEditorTest extends AppUserTestBase {

    /**
     * Always enters the same registration number, so only name, PIN, repeated PIN and phone vary
     * between calls; the accept click makes the editor either save or show a refusal toast.
     */
    void fill(String name, String pin, String pinAgain, String number) {
        ((EditText) activity.findViewById(R.id.editText_car_name)).setText(name);
        ((EditText) activity.findViewById(R.id.editText_car_registr_number)).setText("KR 4711");
        ((EditText) activity.findViewById(R.id.editText_pin_code)).setText(pin);
        ((EditText) activity.findViewById(R.id.editText_pin_code_reenter)).setText(pinAgain);
        ((EditText) activity.findViewById(R.id.editText_gsm_phone_number)).setText(number);
        click(R.id.button_accept);
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, as recorded by
     * Robolectric's drawable shadow, so selected and unselected icons can be told apart by id.
     */
    static int icon(android.view.View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * toast is a string resource id compared with the latest toast text; cars is the expected car
     * count; the editor fragment must still be shown, because a refused save stays in it.
     */
    void assertRefused(int toast, int cars) {
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(cars, MainActivity.cars.size());
        assertNotNull(shown(EditCarFragment.class));
    }

    @Test
    public void addEditAndDeleteACar() {
        start();
        click(R.id.imageView_button4_Cars);
        findText(shown(CarsFragment.class).getView(), activity.getString(R.string.STR_DODAJ)).performClick();
        idle();

        fill("Audi", "1234", "1234", "+48600100200");
        // A four-digit PIN is refused; the next calls fix one fault at a time, so each refusal
        // toast is tied to one field: PIN mismatch, then the number without its +48 prefix.
        assertRefused(R.string.STR_CAR_EDIT_INCORRECT_CAR_PIN_CODE, 0);
        fill("Audi", "12345", "12354", "+48600100200");
        assertRefused(R.string.STR_CAR_EDIT_CAR_PIN_MISMATCHED, 0);
        fill("Audi", "12345", "12345", "600100200");
        assertRefused(R.string.STR_CAR_EDIT_INCORRECT_CAR_PHONE_NUMBER, 0);

        fill("Audi", "12345", "12345", "+48600100200");
        // With valid fields the first car is saved and becomes active at index 0.
        assertEquals(activity.getString(R.string.STR_CAR_ADDED), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.cars.size());
        assertEquals(0, MainActivity.activeCarIndex);
        Car car = MainActivity.cars.get(0);
        // carBrand holds the entered PIN and carVin the phone number.
        assertEquals("12345", car.carBrand);
        assertEquals("+48600100200", car.carVin);
        CarsFragment list = (CarsFragment) shown(CarsFragment.class);
        assertNotNull(list);
        assertEquals("Audi", text(list.activeCarView));
        ListView listView = list.listView;
        assertEquals(1, listView.getAdapter().getCount());
        android.view.View row = listView.getChildAt(0);
        // Rows are numbered from 1, so the only car shows as "1. Audi".
        assertEquals("1. Audi", text(row.findViewById(R.id.textView_carslistitem_car_name)));
        assertEquals("KR 4711", text(row.findViewById(R.id.textView_carslistitem_registration_nr)));
        assertNull(findText(row, activity.getString(R.string.label_bt))); // a car with no BLE shows no Bluetooth word
        SharedPreferences prefs = preferences();
        // The car count is written to preferences under carsNumber as soon as the car is added.
        assertEquals(1, prefs.getInt("carsNumber", 0));

        // a second car with the same number is refused
        findText(list.getView(), activity.getString(R.string.STR_DODAJ)).performClick();
        idle();
        fill("Fiat", "54321", "54321", "+48600100200");
        // A different name and PIN do not get past the check on the number, and the count stays at
        // 1.
        assertRefused(R.string.STR_CAR_EDIT_CAR_PHONE_NUMBER_EXIST, 1);
        click(R.id.button_cancel);
        // The list fragment and its row are looked up again after cancel, so the later clicks
        // reach the views now on screen.
        list = (CarsFragment) shown(CarsFragment.class);
        row = list.listView.getChildAt(0);

        // edit from the active row's edit icon: the fields hold the car, the new name is saved under the same id
        row.findViewById(R.id.imageView_editCar).performClick();
        idle();
        assertEquals("Audi", ((EditText) activity.findViewById(R.id.editText_car_name)).getText().toString());
        assertEquals("12345", ((EditText) activity.findViewById(R.id.editText_pin_code)).getText().toString());
        // Kept to check that saving the edit leaves the car's selectedPhone value unchanged.
        int id = car.selectedPhone;
        click(R.id.ImageView_car_connection_bt); // Bluetooth chosen: its icon is the selected one
        assertEquals(R.drawable.icon_bt_white, icon(activity.findViewById(R.id.ImageView_car_connection_bt)));
        assertEquals(R.drawable.icon_sms, icon(activity.findViewById(R.id.ImageView_car_connection_sms)));
        // Changes name and PIN but keeps the number; the number belongs to the edited car itself,
        // so the duplicate check that refused Fiat does not refuse it here.
        fill("Audi A4", "54321", "54321", "+48600100200");
        assertEquals(activity.getString(R.string.STR_CAR_SAVED), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.cars.size());
        // carCode holds the car name, which is also saved to preferences under carNameKey0 for the
        // car at index 0.
        assertEquals("Audi A4", MainActivity.cars.get(0).carCode);
        assertEquals("54321", MainActivity.cars.get(0).carBrand);
        assertEquals(id, MainActivity.cars.get(0).selectedPhone);
        assertEquals("Audi A4", prefs.getString("carNameKey0", ""));
        row = ((CarsFragment) shown(CarsFragment.class)).listView.getChildAt(0);
        // The list row shows the connection type chosen in the editor, here the white Bluetooth
        // icon.
        assertEquals(R.drawable.icon_bt_white, icon(row.findViewById(R.id.imageView_connection_type_cars)));

        // delete after confirmation
        click(R.id.button_delete_car);
        // Delete first asks for confirmation, and only the positive button removes the car.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, MainActivity.cars.size());
        // With no cars left the active index drops to -1 and getActiveCar returns null.
        assertEquals(-1, MainActivity.activeCarIndex);
        assertEquals(0, prefs.getInt("carsNumber", -1));
        assertNotNull(shown(CarsFragment.class));
        assertNull(MainActivity.getActiveCar());
    }
}
