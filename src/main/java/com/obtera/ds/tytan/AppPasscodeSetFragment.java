/*
 * Lets the user set the app passcode by typing it twice. onEditorAction collects each submitted
 * entry in enteredCodes, rejecting a first entry over nine characters and otherwise switching the
 * title to the re-enter prompt. On the second entry, matching values are saved to
 * Common.appPassword and the settings, a warning dialog is shown and navigation returns to
 * settings. A mismatch resets to the first prompt. onResume focuses the field and opens the
 * keyboard after a short delay.
 */
package com.obtera.ds.tytan;

import androidx.fragment.app.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.tytangps.za.R;

import java.util.Vector;

public class AppPasscodeSetFragment extends Fragment implements EditText.OnEditorActionListener {

    EditText passcodeEditText;
    TextView titleTextView;
    /**
     * Holds the first entry and its confirmation; it is cleared whenever input restarts: on a
     * too-long first entry, on a mismatch, and in onActivityCreated.
     */
    Vector<String> enteredCodes = new Vector<>(2);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        titleTextView = (TextView) getActivity().findViewById(R.id.textView_title);
        passcodeEditText = (EditText) getActivity().findViewById(R.id.editText_passcodecode);

        try {
            passcodeEditText.setOnEditorActionListener(this);
            titleTextView.setText(R.string.STR_ENTER_APP_CODE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Clearing here makes a recreated fragment start again from the first entry.
        enteredCodes.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        try {
            view = inflater.inflate(R.layout.define_code, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Both Done and Next submit the entry; returning true marks the action handled, so the
        // editor does no default handling such as moving focus.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            Log.i(MainActivity.logTag, "EnterCodeActivity onEditorAction actionId == IME_ACTION_DONE");

            String enteredCode = v.getText().toString();
            enteredCodes.add(enteredCode);
            if (enteredCodes.size() == 1) {
                // Example: "1234567890" (10 characters) is rejected and the list emptied, while
                // "123456789" (9) is accepted and the field cleared for the second entry; an empty
                // entry also passes this check.
                if (enteredCode.length() > 9) {
                    enteredCodes.clear();
                    Toast.makeText(getActivity(), R.string.STR_CODE_TOO_LONG, Toast.LENGTH_LONG).show();
                } else {
                    titleTextView.setText(R.string.STR_REENTER_APP_CODE);
                    passcodeEditText.setText("");
                }
            }
            // The list can only reach two entries after a first entry of at most nine characters,
            // so a matching second entry needs no length check of its own.
            if (enteredCodes.size() == 2) {
                String firstPassword = enteredCodes.get(0);
                if (firstPassword.equals(enteredCodes.get(1))) {
                    Common.appPassword = firstPassword;
                    Common.saveSettings(getActivity());

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard before the dialog appears and the screen changes.
                    imm.hideSoftInputFromWindow(passcodeEditText.getWindowToken(), 0);

                    // The dialog's only button just closes it and it can't be cancelled otherwise;
                    // navigation to settings runs right away rather than waiting for the tap.
                    if (MainActivity.instance != null) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.instance);
                        dialog.setTitle(R.string.STR_WARNING);
                        dialog.setMessage(R.string.STR_REMEMBER_CODE);

                        dialog.setIcon(android.R.drawable.ic_dialog_alert);

                        dialog.setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    Navigator.showSettings(getActivity());
                } else {
                    enteredCodes.clear();
                    passcodeEditText.setText("");
                    titleTextView.setText(R.string.STR_ENTER_APP_CODE);
                    Toast.makeText(getActivity(), R.string.STR_DIFFERENT_CODES, Toast.LENGTH_LONG).show();
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        try
        {
            passcodeEditText.requestFocus();
            // The keyboard is shown 100 ms after requestFocus rather than at once; any failure
            // during this setup is only printed.
            passcodeEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passcodeEditText, 0);
                }
            }, 100);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
