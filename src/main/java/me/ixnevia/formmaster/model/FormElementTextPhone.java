/*
 * An element of type TYPE_TEXT_PHONE, which FormBuilder gives a text row with the phone keyboard;
 * its overrides return this type for chaining.
 */
package me.ixnevia.formmaster.model;

import android.content.Context;

/**
 * A phone number field.
 */
public class FormElementTextPhone extends BaseFormElement {

    private FormElementTextPhone() {
        super(TYPE_TEXT_PHONE);
    }

    public static FormElementTextPhone createInstance(Context context) {
        return new FormElementTextPhone();
    }

    /**
     * Only narrows the return type; the base setTitle still records the first title for
     * ResetTitle.
     */
    @Override
    public FormElementTextPhone setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementTextPhone setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementTextPhone setHint(String hint) {
        super.setHint(hint);
        return this;
    }
}
