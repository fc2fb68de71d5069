/*
 * An element of type TYPE_TEXT_EMAIL, which FormBuilder shows in a text row with the e-mail
 * address keyboard; the overrides return this type for chained building.
 */
package me.ixnevia.formmaster.model;

import android.content.Context;

/**
 * An e-mail address field.
 */
public class FormElementTextEmail extends BaseFormElement {

    private FormElementTextEmail() {
        super(TYPE_TEXT_EMAIL);
    }

    public static FormElementTextEmail createInstance(Context context) {
        return new FormElementTextEmail();
    }

    /**
     * Overridden only to narrow the return type; the base class stores the value.
     */
    @Override
    public FormElementTextEmail setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementTextEmail setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementTextEmail setHint(String hint) {
        super.setHint(hint);
        return this;
    }
}
