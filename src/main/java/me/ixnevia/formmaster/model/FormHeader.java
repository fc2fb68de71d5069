package me.ixnevia.formmaster.model;

import android.content.Context;

/**
 * A read-only row: the title (usually an icon) and the value beside it as a second title.
 */
public class FormHeader extends BaseFormElement {

    protected FormHeader(int type) {
        super(type);
    }

    public static FormHeader createInstance(Context context, String title) {
        FormHeader header = new FormHeader(TYPE_HEADER);
        header.setTitle(title);
        return header;
    }
}
