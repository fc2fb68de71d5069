/*
 * An element of type TYPE_TEXT_MULTILINE, which FormBuilder gives a text row whose input allows
 * several lines.
 */
package me.ixnevia.formmaster.model;

import android.content.Context;

/**
 * A text field of several lines.
 */
public class FormElementTextMultiLine extends BaseFormElement {

    private FormElementTextMultiLine() {
        super(TYPE_TEXT_MULTILINE);
    }

    public static FormElementTextMultiLine createInstance(Context context) {
        return new FormElementTextMultiLine();
    }
}
