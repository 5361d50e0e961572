/*
 * Drives the settings screen: onCreateView inflates fragment_settings, then onActivityCreated
 * finds each control through the host activity, fills it from static Common fields and attaches
 * listeners. Each toggle copies its checked state back into Common and calls saveSettings. Some
 * toggles also tell MainActivity.instance to act at once, by stopping the siren, refreshing the
 * notch fix or enabling the shake sensor. The passcode, accelerometer and language controls share
 * one onClick that dispatches on an integer tag set during setup, while the other controls use
 * their own anonymous listeners. Two confirmation dialogs guard the reset actions, and the one
 * last shown is kept in dialog so that onPause can dismiss it.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtera.ds.tytangps.za.R;

/**
 * Settings screen; every toggle writes straight into Common fields and persists them immediately
 * with saveSettings.
 */
public class SettingsFragment extends Fragment  implements View.OnClickListener {

    Button languageButton;

    CheckBox codeCheckBox,
            vibrationsCheckBox,
            sireneCheckBox,
            accelerometerCheckBox,
            notchFixCheckBox;

    FrameLayout accelerometerSeparator;

    TextView smsCounterTitle, smsCountView;

    Button smsCounterResetButton;

    Button clearHistoryButton;

    /**
     * Holds the most recently shown confirmation dialog; each show call overwrites it, and it is
     * null before any dialog is shown and again after a pause.
     */
    AlertDialog dialog = null;

    public SettingsFragment() {
        // Required empty public constructor
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Views are looked up through getActivity() rather than the inflated root, so this only works once
        // that view is attached to it.
        languageButton = (Button)getActivity().findViewById(R.id.button_language);

        codeCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_use_code);
        vibrationsCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_use_vibrations);
        sireneCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_use_sirene);
        accelerometerCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_use_accelerometer);
        accelerometerSeparator = (FrameLayout) getActivity().findViewById(R.id.frameLayout_settings_separator_below_accelerometer);

        smsCounterTitle = (TextView) getActivity().findViewById(R.id.textView_sms_counter_title);
        smsCountView = (TextView) getActivity().findViewById(R.id.textView_sms_count);
        smsCounterResetButton = (Button) getActivity().findViewById(R.id.button_sms_counter_reset);

        notchFixCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_settings_notch_fix);

        clearHistoryButton = (Button) getActivity().findViewById(R.id.button_clear_history);


        try {

            // Tags 105, 103 and 104 are the keys the shared onClick switches on; a view that uses
            // this listener without an integer tag would fail the unboxing cast there.
            languageButton.setTag(105);
            languageButton.setOnClickListener(this);

            codeCheckBox.setTag(103);
            codeCheckBox.setOnClickListener(this);

            // Only the checked state is forced here; when the app has no passcode, the box keeps
            // whatever state the layout gives it.
            if(MainActivity.instance.isAppCodeProtected()){
                codeCheckBox.setChecked(true);
            }


            vibrationsCheckBox.setChecked(Common.useVibrations);
            vibrationsCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Common.useVibrations = vibrationsCheckBox.isChecked();
                    Common.saveSettings(getActivity());

                }
            });


            sireneCheckBox.setChecked(Common.useSirene);
            sireneCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Common.useSirene = sireneCheckBox.isChecked();
                    Common.saveSettings(getActivity());

                    // Turning the siren off also stops it right away through resetSireneAndStop;
                    // turning it on only saves the flag.
                    if(MainActivity.instance != null && !Common.useSirene){
                        Common.resetSireneAndStop(MainActivity.instance);
                    }
                }
            });

            notchFixCheckBox.setChecked(Common.notchFix);
            notchFixCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Common.notchFix = notchFixCheckBox.isChecked();
                    Common.saveSettings(getActivity());

                    // повторить метод из MainActivity()
                    MainActivity.instance.refreshNotchFix();
                }
            });

            // The accelerometer option and its separator are hidden, yet its tag, listener and
            // checked state are still set, so making them visible again is enough to bring the
            // option back.
            accelerometerCheckBox.setVisibility(View.GONE);
            accelerometerSeparator.setVisibility(View.GONE);

            accelerometerCheckBox.setTag(104);
            accelerometerCheckBox.setOnClickListener(this);

            accelerometerCheckBox.setChecked(Common.useAccelerometer);



            // The title is built from the localized string, a space, the date stored when the
            // counter was last reset, and a colon; the count becomes text by concatenation with an
            // empty string.
            smsCounterTitle.setText(getActivity().getResources().getString(R.string.STR_SETTINGS_SMS_COUNTER_TITLE) + " " + Common.smsCounterDate + ": ");
            smsCountView.setText(""+Common.smsCounter);

            smsCounterResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showResetSmsCounterDialog();
                }
            });


            clearHistoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showClearHistoryDialog();
                }
            });


        } catch (Exception e) {
            // A failure at any step, such as a lookup returning null because the layout did not
            // inflate, is printed and logged, and the controls after that step stay unconfigured.
            e.printStackTrace();
            Log.e(MainActivity.logTag, "SettingsFragment onActivityCreated() Exception: "+e);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=null;

        try {

            rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }


    @Override
    public void onClick(View view) {
        // The cases follow the tags set in onActivityCreated; an unmatched tag does nothing.
        switch ((int)view.getTag()){


            case 103:
                // Checking the box only opens the passcode screen and saves nothing here;
                // unchecking it sets the stored password to an empty string and saves at once.
                if (codeCheckBox.isChecked()) {
                    Navigator.showAppPasscodeSet(getActivity());
                } else {

                    Common.appPassword = "";
                    Common.saveSettings(getActivity());
                }
                break;

            case 104:
                Log.i(MainActivity.logTag, "ID_USE_ACCELEROMETER");

                Common.useAccelerometer = accelerometerCheckBox.isChecked();
                Common.saveSettings(getActivity());

                if(MainActivity.instance != null){
                    MainActivity.instance.setShakeSensorEnabled(Common.useAccelerometer);
                }

                break;

            case 105:
                Navigator.showLanguage(getActivity());
                break;


        }
    }


    /**
     * Zeroes the counter and stamps the current date as its new start. It then rebuilds the view
     * so the title and count show the new values, and finally persists them.
     */
    void resetSmsCounter(){
        Common.smsCounter = 0;
        Common.smsCounterDate = Common.getCurrentDateTime();

        reloadFragment();

        Common.saveSettings(getActivity());
    }






    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here keeps a dialog from staying on screen over the paused fragment; only the
        // dialog last stored in the field is handled.
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }


    void reloadFragment(){

        // detach and re-attach this fragment so its view is rebuilt
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Detaching and re-attaching in one transaction tears down and recreates the view, so
        // setup runs again against the updated Common values; commit schedules this rather than
        // running it at once.
        ft.detach(this);
        ft.attach(this);
        ft.commit();

        // After the reload, the main activity is told to select its More tab; this step is skipped
        // when no instance exists.
        if(MainActivity.instance != null){
            MainActivity.instance.selectMoreTab();
        }
    }



    void showResetSmsCounterDialog(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.STR_SETTINGS_SMS_COUNTER_RESET_POPUP_TITLE);
        alertDialog.setMessage(R.string.STR_SETTINGS_SMS_COUNTER_RESET_POPUP_INFO);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

        // Only the positive button resets the counter; the negative button has no listener and
        // just closes the dialog.
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                resetSmsCounter();
            }
        });

        alertDialog.setNegativeButton(android.R.string.no, null);
        dialog = alertDialog.show();
    }




    void showClearHistoryDialog(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.STR_SETTINGS_CLEAR_HISTORY_POPUP_TITLE);
        alertDialog.setMessage(R.string.STR_SETTINGS_CLEAR_HISTORY_POPUP_INFO);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

        // Confirming wipes the history through History.instance, using this fragment's activity as
        // the context; cancelling changes nothing.
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                History.instance.clear(getActivity());
                // Setting displayMode to 1 goes along with the history wipe; clear runs first.
                HomeFragment.displayMode = 1;
            }
        });

        alertDialog.setNegativeButton(android.R.string.no, null);
        dialog = alertDialog.show();
    }
}
