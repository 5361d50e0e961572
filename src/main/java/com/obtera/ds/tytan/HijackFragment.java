package com.obtera.ds.tytan;

import a0.d_2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;

public class HijackFragment extends d_2 {

    TextView leftButton;
    TextView activeCarNameView;
    ImageView carConnectionTypeIcon;

    ImageView stopButton;
    ImageView startButton;

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        if (MainActivity.instance != null)
            Common.setLocale2(MainActivity.instance, Common.appLocale);

        View v = null;

        try {
            v = inflater.inflate(R.layout.fragment_car_stop, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void b0(Bundle savedInstanceState) {
        super.b0(savedInstanceState);

        carConnectionTypeIcon = (ImageView) o().findViewById(R.id.imageView_hijack_car_connection_type);

        stopButton = (ImageView) o().findViewById(R.id.imageView_hijack_stop);

        startButton = (ImageView) o().findViewById(R.id.imageView_hijack_start);

        activeCarNameView = (TextView) o().findViewById(R.id.textView_hijack_active_car_name);

        leftButton = (TextView) o().findViewById(R.id.textView_hijack_left_button);

        try {
            carConnectionTypeIcon.setImageResource(MainActivity.instance.getCarStatusIcon());

            activeCarNameView.setText(MainActivity.getActiveCarPhone());

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.showHome(o(), false, false);
                }
            });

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
