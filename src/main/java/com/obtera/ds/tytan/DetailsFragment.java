/*
 * Shows one history or event item given through setItem. It shows the title, the date and time, an
 * event name from History chosen by ack or command id, and the item's content as HTML in a
 * WebView. For some item ids it adds buttons that open the location in the in-app map or in a
 * browser. The static historyMode decides whether the history title is shown, and how back and map
 * navigation behave. RefreshTask updates the clock each second from initView until onDestroyView
 * cancels the timer.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;
import com.obtera.ds.tytangps.za.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class DetailsFragment extends Fragment {

    WebView webView;
    TextView activeCarNameView;
    TextView historyTitleView;
    TextView titleView;
    TextView eventTimeView;
    TextView eventNameView;
    TextView leftButton;
    TextView rightButton;
    TextView rightButton2;
    TextView currentTimeView;

    static int pendingIndex = -1;

    Timer refreshTimer = null;
    /**
     * Must be set through setItem before onActivityCreated; if it is null, only the header,
     * history title and clock are filled in.
     */
    HistoryListItem selectedItem = null;
    /**
     * Static, so the value applies to every instance until it is changed.
     */
    public static boolean historyMode = false;

    public DetailsFragment() {
    }

    void refreshTimeView(){
        try {
            if (currentTimeView != null) {
                String dateTime = (Common.getCurrentDate() + "  " + Common.getCurrentTime() );
                if(Common.debugTestDetailsAppearance){
                    // In the debug appearance, Parser.statusFlag plus one is appended after the
                    // time.
                    dateTime += "   v:" + (Parser.statusFlag + 1);
                }
                currentTimeView.setText(dateTime);
            }
            // The event name's focus and selection are set again on every clock tick, not only
            // once.
            eventNameView.setSelectAllOnFocus(true);
            eventNameView.setSelected(true);
        }catch (Exception e){ e.printStackTrace(); }
    }

    public void setItem(HistoryListItem item) {
        selectedItem = item;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(MainActivity.logTag, "DetailsFragment onActivityCreated()");

        activeCarNameView = (TextView)getActivity().findViewById(R.id.textView_details_active_car_name);
        historyTitleView = (TextView)getActivity().findViewById(R.id.textView_details_history_title);
        currentTimeView = (TextView)getActivity().findViewById(R.id.textView_details_current_time);
        titleView = (TextView)getActivity().findViewById(R.id.textView_details_title);
        eventTimeView = (TextView)getActivity().findViewById(R.id.textView_details_event_time);
        eventNameView = (TextView)getActivity().findViewById(R.id.textView_details_event_name);
        leftButton = (TextView)getActivity().findViewById(R.id.textView_details_left_button);
        rightButton = (TextView)getActivity().findViewById(R.id.textView_details_right_button);
        rightButton2 = (TextView)getActivity().findViewById(R.id.textView_details_right_button_2);
        webView = (WebView)getActivity().findViewById(R.id.webView_details);

        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retValue = null;

        try {
            retValue = inflater.inflate(R.layout.fragment_details, container, false);
        }catch(Exception e){
            e.printStackTrace();
        }
        return retValue;
    }

    void initView(){
        Log.i(MainActivity.logTag, "DetailsFragment init()");

        try {
            if (MainActivity.instance != null) {
                activeCarNameView.setText(MainActivity.getActiveCarName());
            }

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });

            if(selectedItem != null) {
                titleView.setText(selectedItem.code);

                eventTimeView.setText(selectedItem.date + "  " + selectedItem.time);
                eventNameView.requestFocus();
                // A negative ack takes the name from the command id; otherwise the acknowledgement
                // text is shown.
                if (selectedItem.ack < 0){
                    eventNameView.setText(History.instance.getCommandName(selectedItem.id));
                }else{
                    eventNameView.setText(History.instance.getSmsAckText(selectedItem.ack));
                }


                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(false);
                // Consuming the long click, together with setLongClickable(false), stops
                // long-press actions on the content.
                webView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
                webView.setLongClickable(false);

                // Ids 1001 and 1011 get a different background color from all other items.
                if(selectedItem.id == 1001 ||selectedItem.id == 1011)
                    webView.setBackgroundColor(Color.parseColor("#FF7300"));
                else
                    webView.setBackgroundColor(Color.parseColor("#1AB6FF"));

                // On tablets the content is prefixed with a 27pt font style; on phones the prefix
                // is empty.
                String html = "<style>*{font-size:27pt;}</style>";
                if(!MainActivity.isTablet(MainActivity.instance)){
                    html = "";
                    Log.i(MainActivity.logTag, "DetailsFragment init() is no tablet");
                }else
                    Log.i(MainActivity.logTag, "DetailsFragment init() is tablet");

                // plain text content is escaped before being shown as HTML
                if(selectedItem.id == 1010){
                    // For example, "a<b" followed by a newline becomes "a&#60;b<br>".
                    html += selectedItem.carName.replaceAll("<","&#60;").replaceAll(">","&#62;").replaceAll("\n","<br>");
                }else
                    html += selectedItem.carName;

                Log.i(MainActivity.logTag, "strHTML.:\n"+ html);
                // Base64 encoding lets every character of the content reach loadData unaltered,
                // matching the "base64" encoding argument.
                String strHTMLEncoded = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
                webView.loadData(strHTMLEncoded, "text/html", "base64");

                // For these ids a drawable replaces the background color set above.
                if(selectedItem.id == 1001 ||selectedItem.id == 1011)
                    webView.setBackgroundResource(R.drawable.display_m_orange);

                // Only ids 1003 and 1005 get the map and browser buttons; every other id hides
                // them.
                if(selectedItem.id == 1003 || selectedItem.id == 1005){
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMap();
                        }
                    });

                    rightButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openInBrowser();
                        }
                    });
                }else{
                    rightButton.setVisibility(View.INVISIBLE);
                    rightButton2.setVisibility(View.INVISIBLE);
                }
            }

            if(historyMode)
                historyTitleView.setVisibility(View.VISIBLE);
            else
                historyTitleView.setVisibility(View.GONE);

            if(selectedItem != null && (selectedItem.id == 1001 ||selectedItem.id == 1011)) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflating with a root adds a copy of the layout to the container and returns the
                // container itself. removeAllViews then empties it, so only the orange layout
                // stays.
                RelativeLayout backgroundContainer = (RelativeLayout) inflater.inflate(R.layout.fragment_details, (ViewGroup) getActivity().findViewById(R.id.relativeLayout_details_background_container));
                RelativeLayout orangeLayout = (RelativeLayout) inflater.inflate(R.layout.display_background_orange, null, false);
                backgroundContainer.removeAllViews();
                backgroundContainer.addView(orangeLayout);
            }

            refreshTimeView();

            // Started here rather than in onStart, so it runs from view creation until
            // onDestroyView.
            refreshTimer = new Timer();
            refreshTimer.schedule(new RefreshTask(), 1000, 1000);
        }catch(Exception e){
            e.printStackTrace();
            Log.i(MainActivity.logTag, "DetailsFragment init() Exception:"+e);
        }
        return;
    }

    @Override
    public void onDestroyView() {
        // The refresh timer ends with the view it updates; the next view makes a new one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroyView();
    }

    void goBack(){
        // Outside history mode, the home screen's display mode is reset before navigating back.
        if(!historyMode)
            HomeFragment.instance.resetDisplayMode();

        Navigator.handleBackPressed(getActivity());
    }

    void openInBrowser(){
        Log.i(MainActivity.logTag, "DetailsFragment onClickOpenBrowser()");
        try{
            // The same coordinates are used for both the view center and the query, with zoom 16.
            String url = "https://maps.google.com/?ll=" + selectedItem.latitude + "," + selectedItem.longitude  +
                            "&q="+selectedItem.latitude+","+selectedItem.longitude  + "&z=16";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // If no app can handle the intent, the exception is caught and logged.
            startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
            Log.i(MainActivity.logTag, "DetailsFragment onClickOpenBrowser() Exception:" + e);
        }
    }

    void openMap(){
        // MapsFragment reads these static fields when it is shown, so they are set before showMaps
        // is called.
        MapsFragment.latitude = selectedItem.latitude;
        MapsFragment.longitude = selectedItem.longitude;
        MapsFragment.carName = selectedItem.code;
        MapsFragment.dateAndTime = selectedItem.date + ", " + selectedItem.time;
        // Passes 2 in history mode and 1 otherwise.
        if(MainActivity.instance != null)
            MainActivity.instance.showMaps(false, historyMode ? 2 : 1);
    }

    class RefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Called on the Timer's thread, so the refresh is posted to the UI thread and skipped
            // when there is no activity.
            Activity activity = MainActivity.instance;
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshTimeView();
                    }
                });
            }
        }
    }

}
