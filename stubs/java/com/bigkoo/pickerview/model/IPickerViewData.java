// A small replacement for Android-PickerView written for this project.
package com.bigkoo.pickerview.model;

/** An option that gives its own text to show in an OptionsPickerView. */
public interface IPickerViewData {
    String getPickerViewText();
}
