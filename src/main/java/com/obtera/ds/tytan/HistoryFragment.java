/*
 * Lists the shared History entries newest first, numbered from 1, with a colour and icon chosen by
 * entry id, and opens a details screen for a fixed set of ids. onActivityCreated finds the views,
 * builds a parallel list of HistoryListItem copies through toListItem and attaches the adapter.
 * While the fragment is resumed, a one-second Timer posts a clock update to the UI thread. Opening
 * a row saves the scroll position in static fields, and the next resume reapplies it.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener {
    HistoryAdapter adapter;

    /**
     * Static so the selection and the scroll fields below outlive this fragment instance while the
     * details screen is shown.
     */
    static int selectedPosition = -1;
    ArrayList<HistoryListItem> items = new ArrayList<>();
    ListView listView;
    TextView emptyInfoView;
    TextView currentTimeView;
    TextView activeCarView;
    Timer refreshTimer;

    static int savedScrollIndex = -1;
    static int savedScrollTop = 0;
    static boolean restoreScroll = false;

    /**
     * Copies one History entry by index with the fields crossed over: the list item's code gets
     * the car name, which getView shows in the car-name view, and carName gets display text built
     * from the stored code.
     */
    public static HistoryListItem toListItem(Context context, int index) {
        HistoryListItem item = new HistoryListItem();

        item.id = History.items.get(index).id;
        item.ack = History.items.get(index).ack;
        item.date = History.items.get(index).date;
        item.time = History.items.get(index).time;
        item.code = History.items.get(index).carName;
        // Id 1010 keeps its stored code as the text; every other id has it passed through
        // Parser.parseHexForDisplay.
        if (item.id == 1010)
            item.carName = History.items.get(index).code;
        else {
            item.carName = Parser.parseHexForDisplay(context, History.items.get(index).code);
        }

        // The coordinates come from Parser's static fields as they stand after the step above; for
        // id 1010 no parse runs here, so they carry whatever Parser last held.
        item.latitude = Parser.latitude;
        item.longitude = Parser.longitude;

        return item;
    }

    String getCommandText(int command) {
        // Both text helpers give an empty string once the fragment is detached or before a History
        // has been constructed.
        if (isDetached())
            return "";
        if (History.instance != null)
            return History.instance.getCommandName(command);
        return "";
    }

    String getAckText(int ack) {
        if (isDetached())
            return "";
        if (History.instance != null)
            return History.instance.getSmsAckText(ack);
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new Timer is made on each resume because a cancelled java.util.Timer cannot schedule
        // again; the first tick comes after one second, then one every second.
        refreshTimer = new Timer();
        refreshTimer.schedule(new RefreshTask(), 1000, 1000);

        // Reapplies the position saved by onItemClick once; the flag is reset even when nothing
        // was restored.
        if (restoreScroll && savedScrollIndex >= 0 && listView != null) {
            listView.setSelectionFromTop(savedScrollIndex, savedScrollTop);
        }
        restoreScroll = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Any exception here, such as from a null timer, is ignored.
            refreshTimer.cancel();
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Common.setLocale(getActivity(), Common.appLocale);

        View v = null;
        try {
            v = inflater.inflate(R.layout.fragment_history, container, false);
        } catch (Exception e) {
            Log.i(MainActivity.logTag, "HistoryFragment onCreateView() Exception");
            Debug.log("HistoryFragment onCreateView() Exception e:" + e.toString());
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void onDestroy() {
        // Cancelling a Timer a second time has no effect, so this also runs harmlessly after
        // onPause.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroy();
    }

    void updateCurrentTime() {
        TextView t = currentTimeView;

        if (t != null) {
            t.setText(Common.getCurrentDate() + " " + Common.getCurrentTime());
        }
    }

    void reloadItems() {
        // Rebuilds the copies in the same order as History.items, so a row position is also an
        // index into History.items.
        items.clear();
        for (int i = 0; i < History.items.size(); i++) {
            HistoryListItem item = toListItem(getActivity(), i);
            items.add(item);
        }


        // The empty-state text shows only when History holds no entries.
        if (History.items.size() < 1)
            emptyInfoView.setVisibility(View.VISIBLE);
        else
            emptyInfoView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Found through the activity, so the fragment's layout must already be in the activity's
        // view hierarchy.
        listView = (ListView) getActivity().findViewById(R.id.listView_history);
        emptyInfoView = (TextView) getActivity().findViewById(R.id.textView_empty_info);
        currentTimeView = (TextView) getActivity().findViewById(R.id.textView_history_current_time);
        activeCarView = (TextView) getActivity().findViewById(R.id.textView_history_active_car);
        setupList();

        updateCurrentTime();
    }

    /**
     * Keeps its own reference to the list it is given, which setupAdapter sets to the fragment's
     * items, and fills one row per entry.
     */
    class HistoryAdapter extends ArrayAdapter<HistoryListItem> {
        private List<HistoryListItem> items;
        LayoutInflater inflater;

        public HistoryAdapter(Context context, int textViewResourceId, List<HistoryListItem> items) {
            super(context, textViewResourceId, items);
            inflater = LayoutInflater.from(getContext());
            this.items = items;
        }

        @Override
        public HistoryListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A row is inflated only when no recycled view is offered; otherwise the recycled view
            // is filled again.
            if (convertView == null) {
                v = inflater.inflate(R.layout.history_list_item, null);
            }

            // While the fragment is being removed, the view is returned without being filled in.
            if (isRemoving())
                return v;

            HistoryListItem item = getItem(position);
            if (item != null) {
                TextView eventTextView = (TextView) v.findViewById(R.id.textView_history_event);
                TextView carNameView = (TextView) v.findViewById(R.id.textView_car_name);
                TextView parkTimeView = (TextView) v.findViewById(R.id.textView_park_time);

                ImageView iconView = (ImageView) v.findViewById(R.id.imageView_icon_details);

                // Id 1 is red, id 2 and each SMS group get their own colour, and any id not listed
                // stays white.
                int textColor = Color.WHITE;
                switch (item.id) {
                    case 1:
                        textColor = 0xffff0000; // red
                        break;
                    case 2:
                        textColor = 0xFF227F0F;
                        break;
                    case 1000:
                    case 1002:
                    case 1003:
                    case 1004:
                    case 1005:
                    case 1006:
                    case 1007:
                    case 1008:
                    case 1009:
                        textColor = 0xFF909090;
                        break;
                    case 1001:
                    case 1011:
                        textColor = 0xFFF58220;
                        break;
                    case 1010:
                    case 1012:
                        textColor = 0xFF16C1F3;
                        break;
                }
                eventTextView.setTextColor(textColor);

                if (iconView != null) {
                    // Ids 16 to 18, 20, 21 and 25 to 29 get one icon, and the SMS ids except 1007
                    // and 1009 get the details icon. All other ids hide the icon but keep its
                    // space, because INVISIBLE is used rather than GONE.
                    switch (item.id) {
                        case 16:
                        case 17:
                        case 18:
                        case 20:
                        case 21:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                            iconView.setVisibility(View.VISIBLE);
                            iconView.setImageResource(R.drawable.icon_bt_white);
                            break;
                        case 1000:
                        case 1001:
                        case 1002:
                        case 1003:
                        case 1004:
                        case 1005:
                        case 1006:
                        case 1008:
                        case 1010:
                        case 1011:
                        case 1012:
                            iconView.setVisibility(View.VISIBLE);
                            iconView.setImageResource(R.drawable.icon_details);
                            break;
                        default:
                            iconView.setVisibility(View.INVISIBLE);
                            break;
                    }
                }


                // Rows with an ack of 0 or more show the ack text and others the command name;
                // numbering starts at 1, so position 0 reads "1. …".
                if (eventTextView != null) {
                    // jezeli tranaskcja wykonana SMS
                    if (item.ack >= 0) {
                        eventTextView.setText((position + 1) + ". " + getAckText(item.ack));
                    } else {
                        eventTextView.setText((position + 1) + ". " + getCommandText(item.id));
                    }
                }
                if (carNameView != null) {
                    carNameView.setText(item.code);
                }
                if (parkTimeView != null) {
                    parkTimeView.setText(item.date + "   " + item.time);
                }
            }
            return v;
        }

    }

    /**
     * Runs on the Timer's background thread, so the clock update is posted to the UI thread;
     * nothing happens while MainActivity has no instance.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateCurrentTime();
                    }
                });
            }
        }
    }

    void setupList() {
        try {
            setupAdapter();

            // A failure at any step is only printed and leaves the later steps undone, such as
            // attaching the click listener.
            activeCarView.setText(MainActivity.getActiveCarPhone());

            listView.setOnItemClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setupAdapter() {
        reloadItems();

        // Resource id 0 is passed because getView inflates its own row layout.
        adapter = new HistoryAdapter(getActivity(), 0, items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HistoryListItem item = items.get(position);
        // Rows whose display text is null do nothing.
        if (item.carName == null)
            return;

        // Only ids 5, 6, 19 and the SMS ids other than 1007 and 1009 open details; every other id
        // returns here.
        switch (item.id) {
            case 5:
            case 6:
            case 19:
            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1008:
            case 1010:
            case 1011:
            case 1012:
                break;
            default:
                return;
        }

        if (listView != null) {
            // Saves the first visible row and its pixel offset so onResume can restore the same
            // scroll position after the details screen closes.
            savedScrollIndex = listView.getFirstVisiblePosition();
            View firstChild = listView.getChildAt(0);
            savedScrollTop = (firstChild != null) ? firstChild.getTop() : 0;
        }
        selectedPosition = position;
        restoreScroll = true;
        // The row position doubles as the History.items index because reloadItems keeps the same
        // order.
        DetailsFragment.pendingIndex = position;
        Navigator.showDetails(getActivity(), item, true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
