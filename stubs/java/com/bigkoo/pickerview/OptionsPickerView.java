// A small replacement for Android-PickerView written for this project.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.model.IPickerViewData;

import java.util.List;

/**
 * A dialog with one NumberPicker per option level (the second level follows the first); OK hands
 * the chosen indexes to the listener with the view given to show(v).
 */
public class OptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<>(context, listener);
        }
    }

    private final Context context;
    private final OnOptionsSelectListener listener;
    private List<T> options1;
    private List<List<T>> options2;

    private OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPicker(List<T> options1) {
        setPicker(options1, null);
    }

    public void setPicker(List<T> options1, List<List<T>> options2) {
        this.options1 = options1;
        this.options2 = options2;
    }

    public void show() {
        show(null);
    }

    public void show(final View v) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        final NumberPicker first = addPicker(row, "options1");
        final NumberPicker second = options2 != null ? addPicker(row, "options2") : null;
        setValues(first, options1);
        if (second != null) {
            setValues(second, options2.isEmpty() ? null : options2.get(0));
            first.setOnValueChangedListener((picker, oldVal, newVal) ->
                    setValues(second, newVal < options2.size() ? options2.get(newVal) : null));
        }
        // The choice is shown in a platform AlertDialog of NumberPickers, not in the library's own
        // wheel view that slides up from the bottom of the screen.
        new AlertDialog.Builder(context)
                .setView(row)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> {
                    // With nothing to choose from there is no choice to hand on.
                    if (options1 == null || options1.isEmpty()) return;
                    // The third index is always 0 here because this picker has only two levels,
                    // unlike Android-PickerView, whose picker links up to three lists of options.
                    listener.onOptionsSelect(first.getValue(), second != null ? second.getValue() : 0, 0, v);
                })
                .show();
    }

    private NumberPicker addPicker(LinearLayout row, String name) {
        NumberPicker picker = new NumberPicker(context);
        picker.setContentDescription(name);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        row.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    private static void setValues(NumberPicker picker, List<?> items) {
        int count = items == null ? 0 : items.size();
        String[] texts = new String[Math.max(count, 1)];
        texts[0] = "";
        for (int i = 0; i < count; i++) {
            Object item = items.get(i);
            texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        // The old labels go first, so that they never count fewer than the new range.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(texts.length - 1);
        picker.setDisplayedValues(texts);
        picker.setValue(0);
    }
}
