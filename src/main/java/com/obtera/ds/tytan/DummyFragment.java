/*
 * Supplies a fragment whose whole view is the fragment_dummy layout, inflated without attaching it
 * to the container.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtera.ds.tytangps.za.R;

public class DummyFragment extends Fragment {

	public DummyFragment() {
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_dummy, container, false);
	}


}
