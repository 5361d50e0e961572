/*
 * Shows the debug settings screen: the fragment inflates fragment_settings_debug and wires up no
 * controls.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtera.ds.tytangps.za.R;

public class SettingsDebugFragment extends Fragment {


    public SettingsDebugFragment() {
        // Required empty public constructor
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=null;

        try {

            rootView = inflater.inflate(R.layout.fragment_settings_debug, container, false);

        } catch (Exception e) {
            // If inflation fails, the trace is printed and null is returned, which leaves the
            // fragment without a view.
            e.printStackTrace();
        }
        return rootView;
    }



}
