/*
 * Shows the vehicles from MainActivity.cars as a list, highlights the active one, and lets a long
 * press make another vehicle active. It also shows the date and time, updated each second.
 * loadCars copies MainActivity.cars into the local cars list. CarListAdapter draws each row from
 * that list, from MainActivity.activeCarIndex and from BleController state. Row icons carry tags
 * that route taps to onClick. While range is enabled, BleController is given this fragment as
 * uiListener in onActivityCreated and calls updateUI to redraw the rows; onDestroyView removes it.
 * The clock timer is created in onStart and cancelled in onStop and onDestroyView.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.tytangps.za.R;
import blesupport.BleStateListener;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CarsFragment extends Fragment implements AdapterView.OnItemLongClickListener,
                                                            View.OnClickListener, BleStateListener {

    ListView listView;
    CarListAdapter adapter;
    /**
     * Drives ClockTask; it is replaced on each start because a cancelled Timer cannot be reused.
     */
    Timer refreshTimer;
    TextView currentTimeView;
    /**
     * Time of the last long press that refreshed BLE state; onItemLongClick uses it to limit
     * repeated refreshes of the same vehicle.
     */
    long lastLongClickTime = 0;
    TextView activeCarView;
    Button deleteButton;

    /**
     * One row of the list, copied from an entry of MainActivity.cars by loadCars.
     */
    private class CarData {
        String name;
        String registrationNr;
        int connectionType;
    }

    /**
     * The adapter holds this same list, so refilling it in place changes what the list shows on
     * the next redraw.
     */
    ArrayList<CarData> cars = new ArrayList<CarData>();

    /**
     * Can be called from any thread through updateUI, which posts it to the UI thread first.
     */
    void refreshAdapter() {
        try {
            // The adapter is only created in initView, so an update that arrives before the view
            // is built is skipped.
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }catch(Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A new Timer is made on every start because onStop and onDestroyView cancel the old
            // one, and a cancelled Timer cannot be scheduled again.
            refreshTimer = new Timer();
            refreshTimer.schedule(new CarsFragment.ClockTask(), 1000, 1000);
            // loadCars leaves the list untouched when MainActivity.cars is empty, so clearing
            // first keeps older entries from staying on screen.
            cars.clear();
            loadCars();
            listView.invalidateViews();
        } catch(Exception e){ e.printStackTrace(); }
    }

    void showToast(String text){
        try {
            Toast toast = Toast.makeText(MainActivity.instance, text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        }catch (Exception e){ e.printStackTrace(); }
    }

    void loadCars(){
        // With no vehicles in MainActivity the local list is left as it is.
        if(MainActivity.cars.size() > 0){
            cars.clear();

            for(int i = 0; i < MainActivity.cars.size(); i++){
                CarData car = new CarData();
                car.name = MainActivity.cars.get(i).carCode;
                car.registrationNr = MainActivity.cars.get(i).carModel;
                // level becomes the connection type, which getView maps to an icon (100, 101,
                // 102).
                car.connectionType = MainActivity.cars.get(i).level;
                cars.add(car);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment is registered for BLE state callbacks only while range is enabled.
        if(BleController.rangeEnabled)
            BleController.uiListener = this;

        // Views are looked up through the activity, because the fragment's layout is attached to
        // it by this point.
        listView = (ListView)getActivity().findViewById(R.id.listView_cars);
        currentTimeView = (TextView)getActivity().findViewById(R.id.textView_cars_current_time);
        activeCarView = (TextView)getActivity().findViewById(R.id.textView_cars_active_car);
        deleteButton = (Button)getActivity().findViewById(R.id.button_delete_car);

        initView();

        // Fills in the time at once, since ClockTask's first tick comes one second after onStart.
        updateCurrentTime();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retValue = null;
        // The locale is applied before inflating, so the layout's strings resolve in the app's
        // chosen language.
        if(MainActivity.instance != null)
            Common.setLocale(MainActivity.instance, Common.appLocale);

        try {
            retValue = inflater.inflate(R.layout.fragment_cars, container, false);
        }catch(Exception e){
            e.printStackTrace();
            Log.i(MainActivity.logTag, "CarsFragment onCreateView() Exception");
            Debug.log("CarsFragment onCreateView() Exception e:" + e.toString());
        }
        return retValue;
    }

    @Override
    public void onDestroyView() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // Clears the listener only if it is still this fragment, so a listener registered later by
        // another screen stays in place.
        if (BleController.uiListener == this) {
            BleController.uiListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v){
        // Only the row icons get tags, in getView, so any other view is ignored.
        if(v.getTag() == null){
            return;
        }
        // tag = (car index << 8) + button id
        int tag = (int)v.getTag();
        int carIndex = tag >> 8;
        int buttonClicked = tag & 0xFF;
        if(buttonClicked == 1) { //edit button clicked
            // The editor opens only for the active vehicle; the edit icon of any other row does
            // nothing.
            if(carIndex == MainActivity.activeCarIndex && MainActivity.instance != null) {
                MainActivity.instance.openCarEditor(false);
            }
        }else if(buttonClicked == 4){
            showBleStatus(carIndex);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // The previous index and name are captured so that a change can be detected and the name
        // animation can start from the old name.
        int prevCarIndex = MainActivity.activeCarIndex;
        String prevCarName = MainActivity.getActiveCarName();
        // The list position is used directly as the index into MainActivity.cars, because loadCars
        // copies the vehicles in the same order.
        MainActivity.activeCarIndex = position;
        Common.saveSettings(getActivity());
        boolean changed = (MainActivity.activeCarIndex != prevCarIndex);
        // Redraws the rows so that the highlight moves to the newly active vehicle.
        listView.invalidateViews();
        if(MainActivity.instance != null) {
            MainActivity.instance.refreshConnectionType();
            activeCarView.setText(MainActivity.getActiveCarName());
        }
        HomeFragment.animateActiveVehicleName(activeCarView, prevCarName, MainActivity.getActiveCarName() );

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                long time = System.currentTimeMillis();
                long timeElapsed = time - lastLongClickTime;
                // If the vehicle is paired, Bluetooth adapter state is checked before any further
                // BLE work.
                if(BleController.rangeEnabled) {
                    int pairedIndex = BleController.getPairedIndexForVehicle(MainActivity.instance, MainActivity.getActiveCarId());
                    if(pairedIndex >= 0)        //vehicle is paired
                        BleController.checkBtAdapterOn(MainActivity.instance);
                }

                if (changed) {
                    BleController.connectSoundTime = System.currentTimeMillis();
                }
                // Pressing the same vehicle again only refreshes BLE state when more than 3000 ms
                // have passed. For example, a press at 10000 after one at 8000 gives 2000 and is
                // skipped. Skipped presses do not move lastLongClickTime.
                if (changed || timeElapsed > 3000) {
                    try {
                        if (changed){
                            // The persistent connection is stopped for the previous vehicle's id,
                            // and the ACL receiver is removed, before state is updated for the new
                            // vehicle.
                            BleController.sendBlePersistConnStop(MainActivity.instance, MainActivity.getCarId(prevCarIndex));
                            BleController.unregisterAclReceiver();
                        }

                        BleController.updateBleStateForVehicle(MainActivity.instance, true);
                        if (changed) {
                            // Range and connection flags are reset, so the rows show the new
                            // vehicle as disconnected until BleController reports again.
                            BleController.inRange = false;
                            BleController.connectedFlag = false;
                            listView.invalidate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(MainActivity.logTag, "CarsFragment onItemClick() Exception:" + e.toString());
                    }

                    try {
                        if (changed) {
                            // Sets HomeFragment.displayMode to 1 whenever the active vehicle
                            // changed.
                            HomeFragment.displayMode = 1;
                        }
                    }catch(Exception e){e.printStackTrace();}

                    Log.i(MainActivity.logTag, "CarsFragment onItemClick() settingsSave");
                    Common.saveSettings(MainActivity.instance);
                    adapter.notifyDataSetChanged();

                    // The Handler is created on the UI thread, where long presses arrive. The
                    // delayed redraw picks up BLE state that changed within the following second.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i(MainActivity.logTag, "CarsFragment onItemClick() postDelayed Exception:" + e.toString());
                            }
                        }
                    }, 1000);

                    lastLongClickTime = time;
                }
            }
            // Runs on every long press, including older Android versions where the BLE block is
            // skipped.
            refreshAdapter();
        }catch(Exception e){e.printStackTrace();}
        // Returning true consumes the long press.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_test_settings) {
            // This menu item is consumed here and has no further effect.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void initView(){
        try {
            createAdapter();
            listView.setOnItemLongClickListener(this);
            activeCarView.setText(MainActivity.getActiveCarName());
            // Nothing in this class makes the delete button visible again; with at least one
            // vehicle it keeps its layout visibility.
            if(cars.size() < 1){
                deleteButton.setVisibility(View.INVISIBLE);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        try{
            // The exception is ignored because the timer may already be null after onDestroyView.
            // It is cancelled on stop, as it is made on start, so a pause alone keeps the clock.
            refreshTimer.cancel();
        }catch(Exception e){}
    }

    void createAdapter(){
        loadCars();
        // The resource id 0 is not used for rows, because getView inflates its own row layout.
        adapter = new CarListAdapter(getActivity(), 0, cars);
        listView.setAdapter(adapter);
    }

    @Override
    public void updateUI() {
        Activity activity = MainActivity.instance;
        // With no activity instance, the update is dropped.
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter();
                }
            });
        }
    }

    /**
     * Required by BleStateListener; this list takes no action when pairing finishes.
     */
    @Override
    public void blePairFinish(int result){
    }

    /**
     * Required by BleStateListener; this list takes no action on valet state changes.
     */
    @Override
    public void updateValetState(){
    }

    // shows the BLE state of the active vehicle when its bluetooth icon is clicked
    void showBleStatus(int clickedVehicleIndex){
        // Only the active vehicle's icon shows a status, and only on Lollipop or later with an
        // activity present and a valid active index.
        if( clickedVehicleIndex != MainActivity.activeCarIndex || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || MainActivity.instance == null || MainActivity.activeCarIndex < 0)
            return;
        String toastText = null;

        try {
            boolean isVehicleInList = BleController.isActiveVehicleInList();
            boolean isAdapterOn = BleController.checkBtAdapterOn(MainActivity.instance);

            // Without an enabled adapter and the vehicle in BleController's list, toastText stays
            // null and no toast is shown.
            if(isAdapterOn && isVehicleInList){
                // Messages are checked in order: feature and joker both off, then Bluetooth use
                // off, then in range, and otherwise not in range.
                if( !BleController.isBleFeatureEnabled() && !BleController.isActiveVehicleBleJoker())
                    toastText = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_JOKERE_AND_PILOT_OFF);
                else if( !BleController.isActiveVehicleBleUse())
                    toastText = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_USE_BT_OFF);
                else if(BleController.inRange)
                    toastText = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_IN_RANGE);
                else{
                    toastText = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_NOT_IN_RANGE);
                }
            }
            if (toastText != null){
                // The #vehicleName# placeholder in the string resource is replaced with the active
                // vehicle's name.
                toastText = toastText.replace("#vehicleName#", MainActivity.getActiveCarName() );
                showToast( toastText );
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    class CarListAdapter extends ArrayAdapter<CarData> {
        LayoutInflater inflater = null;
        /**
         * Shared by every getView call and set again on each bind, so it only holds the row
         * currently being drawn.
         */
        CarViewHolder holder;

        public CarListAdapter(Context context, int textViewResourceId, ArrayList<CarData> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        private class CarViewHolder{
            TextView carNameView;
            TextView registrationNrView;
            ImageView connectionTypeIcon;
            ImageView bluetoothIcon;
            ImageView editIcon;
            LinearLayout itemLayout;
        }

        @Override
        public CarsFragment.CarData getItem(int position) {
            // Reads the fragment's cars list directly, which is the same list passed to the
            // constructor.
            return cars.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view. Click listeners are
            // attached once, and the holder is kept in the view's tag for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cars_list_item, null);
                holder = new CarViewHolder();
                holder.carNameView = (TextView) convertView.findViewById(R.id.textView_carslistitem_car_name);
                holder.registrationNrView = (TextView) convertView.findViewById(R.id.textView_carslistitem_registration_nr);
                holder.connectionTypeIcon = (ImageView) convertView.findViewById(R.id.imageView_connection_type_cars);
                holder.bluetoothIcon = (ImageView) convertView.findViewById(R.id.imageView_connection_type_bt);
                holder.editIcon = (ImageView) convertView.findViewById(R.id.imageView_editCar);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout_car_item);

                holder.bluetoothIcon.setOnClickListener( CarsFragment.this );
                holder.connectionTypeIcon.setOnClickListener( CarsFragment.this );
                holder.editIcon.setOnClickListener( CarsFragment.this );
                convertView.setTag(holder);
            } else
            {
                holder = (CarViewHolder) convertView.getTag();
            }

            CarData item = getItem(position);
            // Numbers start at 1; for example, position 0 with name "A" shows "1. A".
            holder.carNameView.setText((position + 1) + ". " + item.name);
            holder.registrationNrView.setText(item.registrationNr);

            if(position == MainActivity.activeCarIndex){
                holder.editIcon.setImageResource(R.drawable.icon_edit);
                holder.itemLayout.setBackgroundResource(R.drawable.edit_car_active_background);
            }else{
                holder.editIcon.setImageResource(R.drawable.icon_edit_inactive);
                holder.itemLayout.setBackgroundResource(R.drawable.edit_car_background);
            }

            // Tags are set again on every bind because a recycled row can be shown at a different
            // position.
            holder.editIcon.setTag((position << 8) + 1);
            holder.connectionTypeIcon.setTag((position << 8) + 2);
            holder.bluetoothIcon.setTag((position << 8) + 4);

            if(BleController.rangeEnabled) {
                // Below this version the Bluetooth icon keeps whatever image and visibility the
                // layout or an earlier bind gave it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    boolean inRange = false;
                    if(position == MainActivity.activeCarIndex){
                        inRange = BleController.inRange;
                    }
                    // Connection state is looked up by each row's own vehicle id, not only for the
                    // active vehicle.
                    boolean isConnected = (BleController.getConnectedDeviceForVehicle( MainActivity.getCarId(position) ) != null);
                    int pairedIndex = -1;
                    // pairedIndex stays -1 below Lollipop, so the icon is hidden on those
                    // versions.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        pairedIndex = BleController.getPairedIndexForVehicle(MainActivity.instance, MainActivity.getCarId(position));
                    }

                    if( isConnected )
                        holder.bluetoothIcon.setImageResource(R.drawable.icon_bt_white);
                    else
                        holder.bluetoothIcon.setImageResource(R.drawable.icon_bt_white_out_of_range);
                    holder.bluetoothIcon.setVisibility( pairedIndex < 0 ? View.INVISIBLE : View.VISIBLE );
                }
            }else{
                holder.bluetoothIcon.setVisibility(View.INVISIBLE);
            }

            // For example, 101 shows the internet icon; any value other than 100 to 102 falls back
            // to the SMS icon.
            switch (item.connectionType){
                case 100:
                    holder.connectionTypeIcon.setImageResource(R.drawable.icon_sms_white);
                    break;
                case 101:
                    holder.connectionTypeIcon.setImageResource(R.drawable.icon_internet_white);
                    break;
                case 102:
                    holder.connectionTypeIcon.setImageResource(R.drawable.icon_bt_white);
                    break;
                default:
                    holder.connectionTypeIcon.setImageResource( R.drawable.icon_sms_white);
            }
            return convertView;
        }
    }

    /**
     * Runs on the Timer's background thread, so the text update is posted to the UI thread.
     */
    class ClockTask extends TimerTask {
        @Override
        public void run(){
            Activity activity = MainActivity.instance;
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCurrentTime();
                    }
                });
            }
        }
    }

    void updateCurrentTime(){
        // Writes the date and the time separated by a single space.
        if (currentTimeView != null)
            currentTimeView.setText(Common.getCurrentDate() + " " + Common.getCurrentTime());
    }
}
