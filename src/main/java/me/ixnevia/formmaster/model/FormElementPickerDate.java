package me.ixnevia.formmaster.model;

import android.content.Context;

/**
 * A date chosen in a date picker dialog; the value is dd.MM.yyyy.
 */
public class FormElementPickerDate extends BaseFormElement {

    private FormElementPickerDate() {
        super(TYPE_PICKER_DATE);
    }

    public static FormElementPickerDate createInstance(Context context) {
        return new FormElementPickerDate();
    }
}
