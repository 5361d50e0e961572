/*
 * Shows a car's name, timestamp and position in a WebView. onActivityCreated fills two text views
 * from the static fields and loads a bundled HTML page chosen by the supported language. It then
 * starts a thread that waits one second and posts a load of a Google Maps place URL built from the
 * static coordinates. The statics are read only at those points, so callers set them before the
 * fragment is shown.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;

public class MapsFragment extends  Fragment {


    static public String carName = "";
    static public String dateAndTime = "";
    static public float latitude = 0.0F;
    static public float longitude = 0.0F;

    TextView carNameView;
    TextView dateTimeView;
    WebView mapView;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        try {
            rootView = inflater.inflate(R.layout.fragment_maps, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = MainActivity.instance;
        try {
            carNameView = (TextView) activity.findViewById(R.id.textView_map_car_name);
            dateTimeView = (TextView) activity.findViewById(R.id.textView_map_date_and_time);
            mapView = (WebView) activity.findViewById(R.id.webView_map);

            carNameView.setText(carName);
            dateTimeView.setText(dateAndTime);

            WebSettings webSettings = mapView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            mapView.setWebViewClient(new WebViewClient());
            String lang = LanguageFragment.getSupportedLanguage();

            mapView.loadUrl("file:///android_asset/gps-" + lang +".html");


            Thread thread = new Thread( new Runnable() {
                public void run() {

                    try {
                        Thread.sleep(1000);
                    }catch (Exception e){}

                    // loadUrl is posted back through the handler instead of being called from the
                    // worker thread, because WebView calls must run on the thread that owns the
                    // view.
                    handler.post(new Runnable() {
                        public void run() {
                            // Floats are joined with "+": 54.6872 and 25.2797 give
                            // place/54.6872+25.2797, and unset coordinates give place/0.0+0.0.
                            String url = "https://www.google.com/maps/place/" + latitude + "+" + longitude;
                            mapView.loadUrl(url);
                        }
                    });

                }
            });
            thread.start();



        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
