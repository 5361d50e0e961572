/*
 * Three NumberPickers in a horizontal row (hours 0 to 18, minutes and seconds 0 to 59) convert
 * between one count of seconds and the wheels. setTimeInSeconds splits the count and
 * getTimeInSeconds adds it back. Both constructors call init, which creates the pickers the two
 * methods read.
 */
package com.obtera.ds.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Picks a time as hours, minutes and seconds (the custom AUX time of the car editor).
 * 18 hours is the top, so the largest value, 65535 s, is 18:12:15.
 */
public class TimePickerSeconds extends LinearLayout {

    NumberPicker hoursPicker;
    NumberPicker minutesPicker;
    NumberPicker secondsPicker;

    public TimePickerSeconds(Context context) {
        super(context);
        init(context);
    }

    public TimePickerSeconds(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context) {
        setOrientation(HORIZONTAL);
        // The pickers are added in this order, so hours, minutes and seconds appear left to right.
        hoursPicker = addPicker(context, 18);
        minutesPicker = addPicker(context, 59);
        secondsPicker = addPicker(context, 59);
    }

    NumberPicker addPicker(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        addView(picker, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return picker;
    }

    public int getTimeInSeconds() {
        // Example: 1, 2, 5 gives 3600 + 120 + 5 = 3725; the highest the wheels reach is 18:59:59,
        // which is 68399.
        return hoursPicker.getValue() * 3600 + minutesPicker.getValue() * 60 + secondsPicker.getValue();
    }

    public void setTimeInSeconds(int seconds) {
        // Example: 3725 gives 3725 / 3600 = 1 hour, (3725 % 3600) / 60 = 125 / 60 = 2 minutes and
        // 3725 % 60 = 5 seconds.
        hoursPicker.setValue(seconds / 3600);
        minutesPicker.setValue((seconds % 3600) / 60);
        secondsPicker.setValue(seconds % 60);
    }
}
