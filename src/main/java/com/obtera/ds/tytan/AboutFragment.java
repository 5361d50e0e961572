/*
 * Shows the app's about screen by picking a phone or tablet HTML page from the assets. It prefers
 * the folder for the current language and falls back to English. It then puts the installed
 * version name in place of the %version_name% placeholder and loads the result into a WebView as
 * base64 data. readAssetFile reads through readStream using the activity held in
 * MainActivity.instance, so it returns an empty string when that is null. All wiring happens in
 * onActivityCreated on views looked up from the host activity, and any exception there is printed
 * and the rest of the setup skipped.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutFragment extends Fragment {

    Button termsOfUseButton;
    WebView webView;

    TextView debugInfoTextView;
    TextView testConfigTextView;
    TextView onlineInfoTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    /**
     * Reads the stream line by line and rejoins the lines with "\n", so every line, the last
     * included, ends with a newline and CR LF endings become LF; closing the reader also closes
     * the wrapped stream.
     */
    static public String readStream(InputStream is) throws IOException
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        br.close();
        return sb.toString();
    }

    /**
     * Returns an empty string without opening anything when MainActivity.instance is null; a
     * missing asset makes open throw IOException to the caller.
     */
    static public String readAssetFile(String fileName) throws IOException
    {
        String strContent = "";
        Activity activity  = MainActivity.instance;
        if (activity  != null) {
            InputStream is = activity.getAssets().open(fileName);
            strContent = readStream(is);
            is.close();
        }
        return strContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        webView = getActivity().findViewById(R.id.webView_about);
        termsOfUseButton = getActivity().findViewById(R.id.button_about_terms_of_use);
        debugInfoTextView = getActivity().findViewById(R.id.textView_about_debug_info);
        testConfigTextView = getActivity().findViewById(R.id.textView_about_test_config);
        onlineInfoTextView = getActivity().findViewById(R.id.textView_about_online_info);
        try {

            // Alpha 1 of 255 makes the background nearly transparent black, so the layout behind
            // the page shows through.
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Returning true consumes the long press so it is not passed on to the WebView's own
            // handling.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            webView.setLongClickable(false);

            onlineInfoTextView.setText("");

            String htmlFileName = "about.html";
            if(MainActivity.isTablet(MainActivity.instance))
                htmlFileName = "about_tablets.html";
            Log.i(MainActivity.logTag, "AboutFragment onActivityCreated()  htmlFileName:"+htmlFileName);

            // Example: with supported language "de" on a tablet the path is
            // "about-de/about_tablets.html", and if that asset is missing it becomes
            // "about-en/about_tablets.html".
            String strAboutFilePath = "about-" + LanguageFragment.getSupportedLanguage() + "/" + htmlFileName;
            if (!HelpFragment.assetExists(getActivity(), strAboutFilePath))
                strAboutFilePath = "about-en/" + htmlFileName;
            Log.i(MainActivity.logTag, "AboutFragment onActivityCreated() localized strAboutFilePath:"+strAboutFilePath);

            String strVersionName;
            // A failed package lookup leaves the page showing "not found" in place of the version.
            try {
                Context context = MainActivity.instance;
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                strVersionName = info.versionName;
            } catch (Exception e) {
                e.printStackTrace();
                strVersionName = "not found";
            }

            // If the asset can't be read, strHTML stays empty and an empty page is loaded rather
            // than an error.
            String strHTML = "";
            try {
                strHTML = readAssetFile(strAboutFilePath);
                strHTML = strHTML.replace("%version_name%", strVersionName);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            Log.i(MainActivity.logTag, "AboutFragment onActivityCreated() strHTML:" + strHTML);
            // Base64 lets loadData take the markup without escaping characters such as # or %;
            // getBytes uses the platform default charset.
            String strBase64HTML = Base64.encodeToString(strHTML.getBytes(), Base64.NO_PADDING);
            webView.loadData(strBase64HTML, "text/html", "base64");
            termsOfUseButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.instance.showTermsOfUseDialog(false);
                }
            });

            // Both debug text views are always hidden here.
            debugInfoTextView.setVisibility(View.GONE);
            testConfigTextView.setVisibility(View.GONE);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
