/*
 * Shows bundled HTML help in a WebView, picking the asset file by language and device type.
 * onActivityCreated tries the help folder for the supported language, falls back to help-en when
 * assetExists finds no file there, and buildHelpPath chooses the tablet or phone page.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obtera.ds.tytangps.za.R;

import java.io.IOException;

public class HelpFragment extends Fragment {
	
	WebView helpView;
	
	/**
	 * Probes an asset by opening and closing it; an IOException means it is missing and gives
	 * false, while other exceptions propagate.
	 */
	public static boolean assetExists(Context ctxt, String path) {
	    boolean present = false;
	    try {
	        ctxt.getAssets().open(path).close();
	        present = true;
	    }
	    catch (IOException e) {
	        // do nothing
	    }
	    return present;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    helpView = (WebView) getActivity().findViewById(R.id.webView_help);
	    try { 		
	    	// Alpha 1 out of 255 makes the background nearly transparent, so the layout behind
	    	// shows through.
	    	helpView.setBackgroundColor(Color.argb(1, 0, 0, 0));
	    	helpView.getSettings().setJavaScriptEnabled(false);
	    	// Returning true consumes long clicks, so they get no default handling.
	    	helpView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
	            public boolean onLongClick(View v) {
					return true;
	            }	        
	    	});
	    	helpView.setLongClickable(false);
	    	String helpFilePath = buildHelpPath("help-" + LanguageFragment.getSupportedLanguage());
	    	if (!assetExists(getActivity(), helpFilePath)) {
	    		helpFilePath = buildHelpPath("help-en");
	    	}
	    	Log.i(MainActivity.logTag, "HelpFragment  helpFilePath:" + helpFilePath);
	    	helpView.loadUrl("file:///android_asset/" + helpFilePath);
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		try {
			v = inflater.inflate(R.layout.fragment_help, container, false);
		} catch (Exception ex) {			
			ex.printStackTrace();	
		}
		return v;
	}
	
    /**
     * The help-en fallback tests only the path built here, so on a tablet the language folder
     * needs help_tablets.html, otherwise the English tablet page is loaded.
     */
    String buildHelpPath(String helpFolder) {
    	if (MainActivity.instance != null && MainActivity.isTablet(MainActivity.instance)) {
    	    return helpFolder + "/help_tablets.html";
    	} else {
    		return helpFolder + "/help.html";
    	}
    }
}
