package com.garbenia.metalk.core.dialog;

import android.content.Context;

/**
 * "Открыть <link>": one of several links found in a text.
 */
public class AlertDialogMasterMenuLink extends AlertDialogMasterLink {

    public AlertDialogMasterMenuLink(Context context, String link) {
        super(context, link);
    }

    @Override
    String getTitle() {
        return String.format("%s %s", super.getTitle(), text);
    }
}
