// A small replacement for Android-PickerView written for this project.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog of NumberPickers for the fields chosen by setType (year, month, day, hours, minutes,
 * seconds), starting at the current time; OK hands the date to the listener with the view given
 * to show(v).
 */
public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        /**
         * All six fields are shown by default here, whereas Android-PickerView shows only year,
         * month and day unless setType asks for more.
         */
        private boolean[] type = {true, true, true, true, true, true};
        private int contentSize;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        /** Text size of the picked values, in sp. */
        public Builder setContentSize(int contentSize) {
            this.contentSize = contentSize;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    /** Calendar fields in the order of setType's flags, with their ranges. */
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final String[] NAMES = {"year", "month", "day", "hours", "minutes", "seconds"};

    private final Builder builder;

    private TimePickerView(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        show(null);
    }

    public void show(final View v) {
        Context context = builder.context;
        final Calendar calendar = Calendar.getInstance();
        final NumberPicker[] pickers = new NumberPicker[FIELDS.length];
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < FIELDS.length; i++) {
            if (i >= builder.type.length || !builder.type[i]) continue;
            NumberPicker picker = new NumberPicker(context);
            picker.setContentDescription(NAMES[i]);
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // The text size is applied only on Android 10 and later, where NumberPicker gained
            // setTextSize, and is ignored below that, unlike the library, which sizes its wheel
            // text on every version.
            if (builder.contentSize > 0 && Build.VERSION.SDK_INT >= 29) {
                picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.contentSize,
                        context.getResources().getDisplayMetrics()));
            }
            pickers[i] = picker;
            row.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Months show 1-12; the day range follows the chosen year and month.
        setRange(pickers[0], 1900, 2100, calendar.get(Calendar.YEAR));
        setRange(pickers[1], 1, 12, calendar.get(Calendar.MONTH) + 1);
        setRange(pickers[2], 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        setRange(pickers[3], 0, 23, calendar.get(Calendar.HOUR_OF_DAY));
        setRange(pickers[4], 0, 59, calendar.get(Calendar.MINUTE));
        setRange(pickers[5], 0, 59, calendar.get(Calendar.SECOND));
        NumberPicker.OnValueChangeListener dayRange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (pickers[2] == null) return;
                Calendar month = Calendar.getInstance();
                month.clear();
                month.set(pickers[0] != null ? pickers[0].getValue() : calendar.get(Calendar.YEAR),
                        pickers[1] != null ? pickers[1].getValue() - 1 : calendar.get(Calendar.MONTH), 1);
                pickers[2].setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        };
        if (pickers[0] != null) pickers[0].setOnValueChangedListener(dayRange);
        if (pickers[1] != null) pickers[1].setOnValueChangedListener(dayRange);

        new AlertDialog.Builder(context)
                .setView(row)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> {
                    // Fields not shown keep the current time's values, seconds 0 when hidden.
                    int today = calendar.get(Calendar.DAY_OF_MONTH);
                    calendar.set(Calendar.MILLISECOND, 0);
                    if (pickers[5] == null) calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    for (int i = 0; i < FIELDS.length; i++) {
                        if (pickers[i] != null && i != 2) calendar.set(FIELDS[i], i == 1 ? pickers[i].getValue() - 1 : pickers[i].getValue());
                    }
                    int day = pickers[2] != null ? pickers[2].getValue() : today;
                    calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    builder.listener.onTimeSelect(calendar.getTime(), v);
                })
                .show();
    }

    private static void setRange(NumberPicker picker, int min, int max, int value) {
        if (picker == null) return;
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
    }
}
