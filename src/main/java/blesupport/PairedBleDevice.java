package blesupport;

/**
 * A car's BLE pairing, stored by Common with Gson under its field names.
 */
public class PairedBleDevice {
    /**
     * Gson keys are the field names, so renaming a field loses it in stored pairings.
     */
    public int vehicleID;
    public String centralID = "";
    public String bleAddress;
    public String deviceName = "";
    public String vehiclePhoneNumber = "";
    public boolean flagBLEUse;
    public boolean flagBLEJoker;
    public boolean flagBLEJokerManConfirm;
    public boolean flagBLEJokerMoving;
    public boolean flagBLEActive;
    public boolean flagBLERangeDetector;

    /**
     * Gson can use this constructor, so the empty-string initializers stay for keys the JSON
     * lacks.
     */
    public PairedBleDevice() {
    }
}
