package com.garbenia.metalk.core.dialog;

import android.content.Context;

/**
 * "Копировать <text>": one of several values found in a text.
 */
public class AlertDialogMasterMenuCopy extends AlertDialogMasterCopy {

    public AlertDialogMasterMenuCopy(Context context, String text) {
        super(context, text);
    }

    @Override
    String getTitle() {
        return String.format("%s %s", super.getTitle(), text);
    }
}
