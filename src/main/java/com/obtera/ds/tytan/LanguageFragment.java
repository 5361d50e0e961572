/*
 * Lists the supported languages as buttons and switches the app locale to the one tapped.
 * onCreateView inflates the layout. onActivityCreated then calls initButtons, which adds one
 * button per entry of localeCodes to the layout's button container and tags each button with its
 * index. onClick reads that index back, applies and saves the matching locale code, then either
 * recreates MainActivity (API 24 and later) or returns to the settings screen. The static
 * getSupportedLanguage maps the current app locale onto localeCodes, and MapsFragment also uses it
 * to choose its HTML page.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obtera.ds.tytangps.za.R;

public class LanguageFragment extends  Fragment implements View.OnClickListener {

    /**
     * Set in initButtons from the activity's view tree and stays null until then.
     */
    LinearLayout buttonContainer;
    /**
     * Same order as localeCodes; the two differ only at index 7, where this holds "cz" and
     * localeCodes holds "cs".
     */
    static public String languageCodes[] = { "en",      "pl",      "de",      "lt",       "ee",          "ru",        "gr",      "cz",      "it"};
    //                                        English   Polish     German     Lithuanian  Estonian       Russian      Greek     Czech      Italian
    public static String localeCodes[] =   { "en",      "pl",      "de",      "lt",       "ee",          "ru",        "gr",     "cs",       "it"};

    /**
     * Indexed with the same i as localeCodes in initButtons, so it must keep the same order and be
     * at least as long; a shorter array throws inside the loop, and the catch leaves the remaining
     * buttons unadded.
     */
    int[] buttonLabels = {  R.string.STR_LANG_ENGLISH,
                            R.string.STR_LANG_POLISH,
                            R.string.STR_LANG_GERMAN,
                            R.string.STR_LANG_LITHUANIAN,
                            R.string.STR_LANG_ESTONIAN,
                            R.string.STR_LANG_RUSSIAN,
                            R.string.STR_LANG_GREEK,
                            R.string.STR_LANG_CZECH,
                            R.string.STR_LANG_ITALIAN
    };

    // Returns the current language if it is supported, otherwise the first locale code
    static String getSupportedLanguage() {
        // Throws NullPointerException if Common.appLocale is null; the comparison is exact and
        // case-sensitive, so "EN" falls back to "en".
        String language = Common.appLocale;
        boolean supported = false;
        // Example: appLocale "cs" matches index 7 and is returned unchanged, while "cz" matches
        // nothing and yields "en".
        for (int i=0; i < localeCodes.length; ++i) {
            if (language.equals(localeCodes[i])) {
                supported = true;
                break;
            }
        }
        if (supported) {
            return language;
        }
        return localeCodes[0];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d2(MainActivity.logTag, "LanguageFragment onCreateView()");

        View rootView = null;
        // If inflation fails, the error is only printed and null is returned, which leaves the
        // fragment without a view.
        try {
            rootView = inflater.inflate(R.layout.fragment_language, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d2(MainActivity.logTag, "LanguageFragment onActivityCreated()");

        {
            initButtons();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d2(MainActivity.logTag, "LanguageFragment onCreate()");
    }




    @Override
    public void onClick(View view) {
        // The tag is always an Integer set in initButtons; the range check guards against a view
        // carrying some other index.
        int i = (Integer) view.getTag();
        if (i>= 0 && i < localeCodes.length) {
            // Stamps the current time into HomeFragment's static lastTickTime before the locale
            // changes.
            HomeFragment.lastTickTime = System.currentTimeMillis();
            Common.setLocale(getActivity(), localeCodes[i]);
            Common.saveSettings(getActivity());

            // From API 24 the whole activity is recreated so its views are rebuilt after the
            // locale change; the two MainActivity flags are static, so they are still set after
            // recreate().
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                MainActivity.disableTemporaryEnterAppCode = true;
                MainActivity.disableEnterAppCodeOnResume = true;
                MainActivity.instance.recreate();
            } else {
                // Before API 24 the activity is kept and only the navigation changes.
                returnToMainScreen();
            }
        }
    }


    /**
     * Opens the settings screen through Navigator; only if MainActivity.instance exists does it
     * also select the More tab and call refreshNotchFix.
     */
    void returnToMainScreen(){
        Navigator.showSettings(getActivity());
        MainActivity activity = MainActivity.instance;
        if (activity!=null) {
            activity.selectMoreTab();
            activity.refreshNotchFix();
        }
    }


    void initButtons(){
        Log.d2(MainActivity.logTag, "LanguageFragment initButtons()");

        try {

            // Looks the container up through the activity, so this must run after the view is
            // attached, which is why it is called from onActivityCreated and not from onCreateView.
            buttonContainer = getActivity().findViewById(R.id.linearLayout_buttons);
            buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);

            // The tag is the autoboxed index i, which onClick casts back to Integer to pick the
            // locale code.
            for (int i=0; i < localeCodes.length; ++i) {
                Button button = new Button(getActivity());
                button.setText(buttonLabels[i]);
                button.setOnClickListener(this);
                button.setTag(i);
                button.setTextColor(Color.WHITE);
                // setTextSize takes scaled pixels here: 24 sp on tablets and 18 sp on phones.
                if (MainActivity.isTablet(MainActivity.instance)) {
                    button.setTextSize(24);
                } else {
                    button.setTextSize(18);
                }

                LinearLayout.LayoutParams params;

                // Tablets get a fixed 400 x 100 dp button; phones get the full container width and
                // a 55 dp height, each converted to pixels for the screen density.
                if (MainActivity.isTablet(MainActivity.instance)) {
                    int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400.0F, getResources().getDisplayMetrics());
                    int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0F, getResources().getDisplayMetrics());
                    params = new LinearLayout.LayoutParams(w, h);
                } else {
                    int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
                    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                }

                // With margin = 15 dp, each button has 45 dp at the sides and 15 dp above and
                // below; the last button gets 75 dp below it.
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                if (i == localeCodes.length - 1) {
                    params.setMargins(margin * 3, margin, margin * 3, margin * 5);
                }else{
                    params.setMargins(margin * 3, margin, margin * 3, margin);

                }
                button.setLayoutParams(params);


                button.setBackgroundResource(R.drawable.button_selector);

                buttonContainer.addView(button);
            }
        } catch (Exception e) {
            // Any failure, such as a missing container, is printed and stops the loop; buttons
            // already added stay in place.
            e.printStackTrace();
            Log.e(MainActivity.logTag, "LanguageFragment initButtons() Exception:" + e.toString());
        }

    }


}
