/*
 * An element of type TYPE_TEXT_SINGLELINE, which FormBuilder gives a one-line text row that
 * capitalizes sentences; its overrides return this type for chaining.
 */
package me.ixnevia.formmaster.model;

import android.content.Context;

/**
 * A one-line text field.
 */
public class FormElementTextSingleLine extends BaseFormElement {

    private FormElementTextSingleLine() {
        super(TYPE_TEXT_SINGLELINE);
    }

    public static FormElementTextSingleLine createInstance(Context context) {
        return new FormElementTextSingleLine();
    }

    @Override
    public FormElementTextSingleLine setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    /**
     * Narrows the return type only; the base stores the value as given, including null, which
     * isEmpty counts as empty.
     */
    @Override
    public FormElementTextSingleLine setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementTextSingleLine setHint(String hint) {
        super.setHint(hint);
        return this;
    }
}
