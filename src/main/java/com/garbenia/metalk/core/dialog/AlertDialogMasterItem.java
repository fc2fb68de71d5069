package com.garbenia.metalk.core.dialog;

import android.content.Context;

/**
 * One line of an AlertDialogMaster list: its title and what a tap on it does with its text.
 * An item made without a text takes the text of the item added before it (see AlertDialogMaster.add).
 */
public abstract class AlertDialogMasterItem {

    protected final Context context;
    protected String text;

    protected AlertDialogMasterItem(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    abstract String getTitle();

    abstract void run();
}
