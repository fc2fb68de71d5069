package me.ixnevia.formmaster.model;

import android.content.Context;

/**
 * A header whose value is the title of a page; tapping the row opens the page's link.
 */
public class FormHeaderLinkWhithTitle extends FormHeader {

    private String mLink = "";

    private FormHeaderLinkWhithTitle() {
        super(TYPE_HEADER_LINK);
    }

    public static FormHeaderLinkWhithTitle createInstance(Context context, String title) {
        FormHeaderLinkWhithTitle header = new FormHeaderLinkWhithTitle();
        header.setTitle(title);
        return header;
    }

    public String getLink() { return mLink; }

    public void setLink(String link) { mLink = link; }
}
