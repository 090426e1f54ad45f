/*
 * Widens the number field of a NumberPicker: every EditText added to it as a child gets a 22 sp
 * text size, set right after the picker's own addView so the child is already attached.
 */
package com.obbetia.android.connect.freshroom.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * A NumberPicker whose numbers are shown in a larger font.
 */
public class NumberPickerFontSize extends NumberPicker {

    private static final float TEXT_SIZE_SP = 22;

    public NumberPickerFontSize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Only EditText children change; the picker's other children keep their sizes.
        if (child instanceof EditText) {
            ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        }
    }
}
