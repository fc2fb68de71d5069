/*
 * Holds the options a multi-choice dialog offers and the ones chosen, alongside the joined display
 * value kept in the base element. FormBuilder copies the chosen list across when a dialog reports
 * back.
 */
package me.ixnevia.formmaster.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Several options chosen from a list in a dialog; the value shows the chosen ones joined with ", ".
 */
public class FormElementPickerMulti extends BaseFormElement {

    private List<String> mOptions = new ArrayList<>();
    /**
     * The setters store the caller's list itself, not a copy, so later edits to that list show up
     * here.
     */
    private List<String> mOptionsSelected = new ArrayList<>();
    private String mPickerTitle = "";

    private FormElementPickerMulti() {
        super(TYPE_PICKER_MULTI);
    }

    public static FormElementPickerMulti createInstance(Context context) {
        return new FormElementPickerMulti();
    }

    public List<String> getOptions() { return mOptions; }

    public void setOptions(List<String> options) { mOptions = options; }

    public List<String> getOptionsSelected() { return mOptionsSelected; }

    public void setOptionsSelected(List<String> optionsSelected) { mOptionsSelected = optionsSelected; }

    public String getPickerTitle() { return mPickerTitle; }

    public void setPickerTitle(String pickerTitle) { mPickerTitle = pickerTitle; }
}
