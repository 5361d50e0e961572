/*
 * Shows the active car's connection icon and phone, a left button that returns home, and two image
 * buttons that react only to a long press. Views are found through the host activity, then wired
 * in one guarded block. Each long press silences the siren, switches the activity to home and asks
 * MainActivity to run a car command, so every path relies on MainActivity.instance being set.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;

public class HijackFragment extends Fragment {

    TextView leftButton;
    TextView activeCarNameView;
    ImageView carConnectionTypeIcon;

    ImageView stopButton;
    ImageView startButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        // The locale is applied before inflating so the layout's strings resolve in the app's
        // chosen language; it is skipped while MainActivity has no instance.
        if (MainActivity.instance != null)
            Common.setLocale(MainActivity.instance, Common.appLocale);

        View v = null;

        try {
            // If inflation throws, the error is printed and null is returned, so the fragment has
            // no view.
            v = inflater.inflate(R.layout.fragment_car_stop, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lookups go through the activity rather than the fragment's root view, so they find these
        // views only once the fragment's layout is in the activity's hierarchy.
        carConnectionTypeIcon = (ImageView) getActivity().findViewById(R.id.imageView_hijack_car_connection_type);

        stopButton = (ImageView) getActivity().findViewById(R.id.imageView_hijack_stop);

        startButton = (ImageView) getActivity().findViewById(R.id.imageView_hijack_start);

        activeCarNameView = (TextView) getActivity().findViewById(R.id.textView_hijack_active_car_name);

        leftButton = (TextView) getActivity().findViewById(R.id.textView_hijack_left_button);

        try {
            // One try covers all the wiring: if a lookup returned null or MainActivity.instance is
            // unset, the exception is printed and every listener after that point stays
            // unattached.
            carConnectionTypeIcon.setImageResource(MainActivity.instance.getCarStatusIcon());

            activeCarNameView.setText(MainActivity.getActiveCarPhone());

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.showHome(getActivity(), false, false);
                }
            });

            // Returning true consumes the long press, so no ordinary click follows it.
            stopButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    sendStopCommand();
                    return true;
                }
            });

            startButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    sendStartCommand();
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The siren is stopped, the home screen is shown, and then the command is requested from
     * MainActivity; an exception at any step skips the rest and only prints a stack trace.
     */
    void sendStopCommand() {
        try {
            Common.stopSirenSound();
            MainActivity.instance.onClickHome(null);
            MainActivity.instance.doCommand_Start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void sendStartCommand() {
        try {
            Common.stopSirenSound();
            MainActivity.instance.onClickHome(null);
            MainActivity.instance.doCommand_Stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
