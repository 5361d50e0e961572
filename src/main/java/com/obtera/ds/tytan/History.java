/*
 * Keeps a history of at most 50 command and SMS entries, newest first, in the static items vector
 * and mirrors it into SharedPreferences as a ring of 50 numbered slots. addEntry and
 * addEntryWithCode stamp the current date and time and pass the record to addItem. addItem trims
 * the list, inserts at the front, calls save for that one record and advances currentIndex. The
 * constructor calls load, which rebuilds the vector from the slots and rotates it so the newest
 * slot comes first. The getters turn numeric ids and ack codes into localized strings through
 * MainActivity's resources.
 */
package com.obtera.ds.tytan;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtera.ds.tytangps.za.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class History {

    /**
     * Set by the constructor; addEntry and addEntryWithCode create items through it, so a History
     * must have been constructed before either is called.
     */
    public static History instance = null;

    public class HistoryItem {
        public int id = 0;
        /**
         * -1 marks an entry with no SMS acknowledgement; HistoryFragment shows ack text only when
         * this is 0 or more.
         */
        public int ack = -1;
        public String date = "";
        public String time = "";
        public String code = "";
        public String carName = "";

        HistoryItem(int id, int ack, String date, String time, String code, String carName) {
            this.id = id;
            this.ack = ack;
            this.date = date;
            this.time = time;
            this.code = code;
            this.carName = carName;
        }
    }

    /**
     * Shared static list with the newest entry at index 0; HistoryFragment lists it in the same
     * order, and addItem keeps its size at 50 or less.
     */
    public static Vector<HistoryItem> items = new Vector<History.HistoryItem>(50);
    /**
     * Slot number the next save writes to; it runs from 0 to 49 and wraps back to 0.
     */
    public static int currentIndex = 0;

    History(Context cx) {
        instance = this;

        load(cx);
    }

    /**
     * Records an entry with an empty code; the date is formatted as yyyy-MM-dd and the time as
     * HH:mm:ss in the device's default time zone.
     */
    public void addEntry(Context context, int commandId, int ack, String carName) {
        SimpleDateFormat formatDatDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatDatTime = new SimpleDateFormat("HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        Date now = new Date();
        cal.setTime(now);

        HistoryItem newItem = instance.new HistoryItem(commandId, ack, formatDatDate.format(now), formatDatTime.format(now), "", carName);
        addItem(context, newItem);
    }

    /**
     * Same as addEntry but keeps the given code, which HistoryFragment later decodes for display
     * or, for id 1010, shows as it is.
     */
    public void addEntryWithCode(Context context, int commandId, int ack, String code, String carName) {
        SimpleDateFormat formatDatDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatDatTime = new SimpleDateFormat("HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        Date now = new Date();
        cal.setTime(now);

        HistoryItem newItem = instance.new HistoryItem(commandId, ack, formatDatDate.format(now), formatDatTime.format(now), code, carName);
        addItem(context, newItem);
    }


    /**
     * The new item must be at index 0 before save, because save writes only items[0] into slot
     * currentIndex. The index then advances, for example from 49 to 0, so once the ring is full
     * the next write reuses the slot of the oldest entry.
     */
    void addItem(Context cx, HistoryItem item) {
        //jezeli bedzie za duzo elementow, usuwaj stare
        if (items.size() >= 50) {
            // Dropping the last element, the oldest, keeps the list at 50 entries after the
            // insert.
            items.remove(items.lastElement());
        }

        items.insertElementAt(item, 0);
        save(cx);
        currentIndex++;
        if (currentIndex >= 50) {
            currentIndex = 0;
        }
    }

    public void clear(Context cx) {
        // Wipes every key in the history preferences, then writes idx 0 so the next save starts at
        // slot 0; the in-memory list is emptied as well.
        SharedPreferences settings = cx.getSharedPreferences(Config.historyPrefsName, Context.MODE_PRIVATE);
        settings.edit().clear().apply();
        settings.edit().putInt("idx", 0).commit();
        currentIndex = 0;

        items.clear();
    }

    /**
     * Codes 1 to 13 map to the strings with the same number, and 18 to 21 map to strings 14 to 17
     * (ack 19 gives STR_HISTORY_SMS_ACK_15). Any other code, including -1, gives an empty string.
     */
    public String getSmsAckText(int ack) {
        switch (ack) {
            case 1:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_01);
            case 2:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_02);
            case 3:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_03);
            case 4:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_04);
            case 5:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_05);
            case 6:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_06);
            case 7:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_07);
            case 8:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_08);
            case 9:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_09);
            case 10:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_10);
            case 11:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_11);
            case 12:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_12);
            case 13:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_13);
            case 18:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_14);
            case 19:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_15);
            case 20:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_16);
            case 21:
                return getResourceString(R.string.STR_HISTORY_SMS_ACK_17);
        }
        return "";
    }

    /**
     * Ids 1000 to 1012 are SMS types resolved by the first switch; all others go to the second,
     * where several ids share a label (5 and 16 both give the lock name) and unknown ids give "?".
     */
    public String getCommandName(int command) {
        String name;
        int smsNameId = 0;
        boolean useSmsName = false;
        switch (command) {
            case 1000:
                smsNameId = R.string.STR_HISTORY_SMS_ACCUMULATOR_VOLTAGE;
                useSmsName = true;
                break;
            case 1001:
                smsNameId = R.string.STR_HISTORY_SMS_ALARM;
                useSmsName = true;
                break;
            case 1002:
                smsNameId = R.string.STR_HISTORY_SMS_CAR_STATUS;
                useSmsName = true;
                break;
            case 1003:
                smsNameId = R.string.STR_HISTORY_SMS_POZYCJA;
                useSmsName = true;
                break;
            case 1004:
                smsNameId = R.string.STR_HISTORY_SMS_SOFTWARE_VERSION;
                useSmsName = true;
                break;
            case 1005:
                smsNameId = R.string.STR_HISTORY_SMS_LAST_GPS_POSITION;
                useSmsName = true;
                break;
            case 1006:
                smsNameId = R.string.STR_HISTORY_SMS_MEMORY;
                useSmsName = true;
                break;
            case 1007:
                smsNameId = R.string.STR_HISTORY_SMS_CONFIG_CONFIRMATION;
                useSmsName = true;
                break;
            case 1008:
                smsNameId = R.string.STR_HISTORY_SMS_INFO;
                useSmsName = true;
                break;
            case 1009:
                smsNameId = R.string.STR_HISTORY_SMS_CONFIG_READ;
                useSmsName = true;
                break;
            case 1010:
                smsNameId = R.string.STR_HISTORY_SMS_OTHER;
                useSmsName = true;
                break;
            case 1011:
                smsNameId = R.string.STR_HISTORY_SMS_IMMO_ALARM;
                useSmsName = true;
                break;
            case 1012:
                smsNameId = R.string.STR_HISTORY_SMS_IMMO;
                useSmsName = true;
                break;
        }
        if (useSmsName)
            return getResourceString(smsNameId);

        switch (command) {
            default:
                name = "?";
                break;
            case 1:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_CAR_STOP);
                break;
            case 2:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_CAR_STOP_END);
                break;
            case 3:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_GPS);
                break;
            case 4:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_STATUS);
                break;
            case 9:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_MEMORY);
                break;
            case 10:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_MEMORY_CLEAR);
                break;
            case 5:
            case 16:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_LOCK);
                break;
            case 6:
            case 17:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_UNLOCK);
                break;
            case 7:
            case 28:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE);
                break;
            case 8:
            case 29:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE_OFF);
                break;
            case 11:
            case 20:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_AUX_ON);
                break;
            case 12:
            case 21:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_AUX_OFF);
                break;
            case 13:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_SOFTWARE_VERSION);
                break;
            case 14:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_CONFIG_READ_GSM);
                break;
            case 15:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_CONFIG_WRITE_GSM);
                break;
            case 18:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_JOKER);
                break;
            case 19:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_SET_PIN_VALET);
                break;
            case 22:
            case 25:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_LOCK_SILENT);
                break;
            case 23:
            case 26:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_LOCK_SILENT_NO_SENSORS);
                break;
            case 24:
            case 27:
                name = getResourceString(R.string.STR_HISTORY_COMMAND_NAME_UNLOCK_SILENT);
                break;
        }


        return name;
    }

    /**
     * Gives an empty string when MainActivity has no instance or the lookup throws, so the name
     * and ack getters return text or an empty string.
     */
    String getResourceString(int id) {
        String text;
        try {
            if (MainActivity.instance != null)
                text = MainActivity.instance.getResources().getString(id);
            else
                text = "";
        } catch (Exception e) {
            text = "";
            Log.i(MainActivity.logTag, "getStringFromResources Exception");
        }
        return text;
    }

    /**
     * Clears the shared list and reads slots 0, 1, 2 and so on until the first slot whose id is
     * missing (read as -1); missing strings fall back to "?".
     */
    public void load(Context cx) {

        SharedPreferences settings = cx.getSharedPreferences(Config.historyPrefsName, Context.MODE_PRIVATE);
        History.items.clear();
        for (int i = 0; i < 50; i++) {
            int id = settings.getInt("id" + i, -1);
            int ack = settings.getInt("ack" + i, -1);
            if (id < 0) {
                break;
            }

            String dat = settings.getString("dat" + i, "?");
            String tim = settings.getString("tim" + i, "?");
            String code = settings.getString("code" + i, "?");
            String carName = settings.getString("carName" + i, "?");

            HistoryItem item = new HistoryItem(id, ack, dat, tim, code, carName);
            // Inserting at the front puts the highest slot read first, which is newest-first order
            // as long as the ring has not wrapped.
            History.items.insertElementAt(item, 0);
        }

        // idx holds the slot written last, so adding one gives the slot for the next save (idx 49
        // gives 0); with no entries the stored value is kept as is.
        currentIndex = settings.getInt("idx", 0);
        if (History.items.size() > 0) {
            currentIndex++;
            if (currentIndex >= 50) {
                currentIndex = 0;
            }
        }

        if (History.items.size() < 50) {
            return;
        }

        // With all 50 slots filled, the list reads [s49 … s0], and the slots after the newest one
        // are older. Moving the last element to the front currentIndex times restores newest-first
        // order: idx 2 gives currentIndex 3, and three moves produce [s2, s1, s0, s49 … s3].
        for (int i = 0; i < currentIndex; i++) {
            // przesuwanie
            HistoryItem lastItem = History.items.lastElement();
            History.items.remove(History.items.size() - 1);
            History.items.insertElementAt(lastItem, 0);
        }
    }

    /**
     * Writes only items[0], the entry addItem has just inserted, into slot currentIndex together
     * with idx, so the list must not be empty here; each key is committed separately.
     */
    public void save(Context cx) {
        SharedPreferences settings = cx.getSharedPreferences(Config.historyPrefsName, Context.MODE_PRIVATE);
        HistoryItem item = items.get(0);
        settings.edit().putInt("id" + currentIndex, item.id).commit();
        settings.edit().putInt("ack" + currentIndex, item.ack).commit();
        settings.edit().putString("dat" + currentIndex, item.date).commit();
        settings.edit().putString("tim" + currentIndex, item.time).commit();
        settings.edit().putString("code" + currentIndex, item.code).commit();
        settings.edit().putString("carName" + currentIndex, item.carName).commit();
        settings.edit().putInt("idx", currentIndex).commit();
    }
}
