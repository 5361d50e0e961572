package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtera.ds.tytangps.za.R;

/**
 * The "More" tab: a menu whose rows call MainActivity's onClick handlers from the layout
 * (onClickParkometer, onClickAUX, onClickService, onClickSettings, onClickHelp, onClickAbout).
 */
public class MoreFragment extends Fragment {

	/**
	 * The fragment manager recreates fragments through this public no-argument constructor.
	 */
	public MoreFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The locale is set before inflating so the menu texts use the app language; this is
		// skipped when MainActivity is gone.
		if (MainActivity.instance != null)
			Common.setLocale(MainActivity.instance, Common.appLocale);

		return inflater.inflate(R.layout.fragment_more, container, false);
	}
}
