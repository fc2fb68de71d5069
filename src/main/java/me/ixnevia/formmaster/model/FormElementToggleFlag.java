package me.ixnevia.formmaster.model;

import android.content.Context;

/**
 * The visitor's flag: one of eight toggles (FormElementToggleFlagViewHolder). The value is the
 * flag's color name, or "" for no flag.
 */
public class FormElementToggleFlag extends BaseFormElement {

    private FormElementToggleFlag() {
        super(TYPE_TOGGLE_FLAG);
    }

    public static FormElementToggleFlag createInstance(Context context) {
        return new FormElementToggleFlag();
    }
}
