/*
 * Shows three options: save position, get the car's position and calibrate. Each stores its
 * number, 1, 2 or 3, in RadarFragment.pendingAction and then opens the radar screen. The other
 * lifecycle methods log, stop any beep when the screen is destroyed, and dismiss a held dialog on
 * pause.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obtera.ds.tytangps.za.R;

public class RadarFragmentSet extends Fragment {

	RelativeLayout savePositionLayout, getCarLayout, calibrateLayout;
	
	static double savedAltitude;
	static double savedLongitude;
	static double savedLatitude;
	static int savedGpsReadCount = 0;

	public RadarFragmentSet() {
		new Handler();
	}

	@Override
	public void onResume() {
		Log.i(MainActivity.logTag, "RadarFragmentSet onResume()");
		super.onResume();
	}

	@Override
	public void onStart() {
		Log.i(MainActivity.logTag, "RadarFragmentSet onStart()");
		super.onStart();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(MainActivity.logTag, "RadarFragmentSet onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		try {
			savePositionLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_save_position);
			getCarLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_get_car_position);
			calibrateLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_calibrate);
			// The action number is set before navigating, so it is already stored when the radar
			// screen is shown.
			savePositionLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RadarFragment.pendingAction = 1;
					Navigator.showRadar(MainActivity.instance, false);
				}
			});
			getCarLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RadarFragment.pendingAction = 2;
					Navigator.showRadar(MainActivity.instance, false);
				}
			});
			calibrateLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RadarFragment.pendingAction = 3;
					Navigator.showRadar(MainActivity.instance, false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_radar_set, container, false);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return view;
    }
    
    @Override
    public void onDestroy() {
		Log.i(MainActivity.logTag, "RadarFragmentSet onDestroy()");
		// Stops any beep still sounding when this screen is destroyed.
		Common.stopBeep();
    	super.onDestroy();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(MainActivity.logTag, "RadarFragmentSet onDetach()");
    }
    
    AlertDialog dialog = null;
    
    @Override
    public void onPause() {
		Log.i(MainActivity.logTag, "RadarFragmentSet onPause()");
		// Dismisses and clears any held dialog before the default pause handling runs.
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.onPause();
    }    
    
}
