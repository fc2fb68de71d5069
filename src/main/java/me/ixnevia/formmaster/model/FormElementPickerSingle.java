/*
 * Holds the options and dialog title for a single-choice picker. Every setter, including the
 * overridden base ones, returns this type, so a whole element can be built in one chain.
 */
package me.ixnevia.formmaster.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * One option chosen from a list in a dialog; the value is the option's text.
 */
public class FormElementPickerSingle extends BaseFormElement {

    /**
     * Starts empty; setOptions stores the caller's list itself, not a copy.
     */
    private List<String> mOptions = new ArrayList<>();
    private String mPickerTitle = "";

    private FormElementPickerSingle() {
        super(TYPE_PICKER_SINGLE);
    }

    public static FormElementPickerSingle createInstance(Context context) {
        return new FormElementPickerSingle();
    }

    public List<String> getOptions() { return mOptions; }

    public FormElementPickerSingle setOptions(List<String> options) {
        mOptions = options;
        return this;
    }

    public String getPickerTitle() { return mPickerTitle; }

    public FormElementPickerSingle setPickerTitle(String pickerTitle) {
        mPickerTitle = pickerTitle;
        return this;
    }

    /**
     * Each override only calls the base setter and narrows the return type;
     * createInstance(c).setTitle(t).setOptions(list) compiles only because setTitle returns
     * FormElementPickerSingle.
     */
    @Override
    public FormElementPickerSingle setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementPickerSingle setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementPickerSingle setHint(String hint) {
        super.setHint(hint);
        return this;
    }
}
