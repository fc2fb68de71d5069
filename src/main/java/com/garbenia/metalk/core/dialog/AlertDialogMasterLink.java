/*
 * Dialog item whose text is a link. A tap hands it to AndroidUtilities.OpenBrowser, and any
 * exception is ignored, so a link that fails to open does not crash the dialog.
 */
package com.garbenia.metalk.core.dialog;

import android.content.Context;

import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;

/**
 * "Открыть": opens the link in the browser.
 */
public class AlertDialogMasterLink extends AlertDialogMasterItem {

    public AlertDialogMasterLink(Context context, String link) {
        super(context, link);
    }

    @Override
    String getTitle() {
        return LocaleController.getString("otkryty", R.string.otkryty);
    }

    @Override
    void run() {
        try { AndroidUtilities.OpenBrowser(text); } catch (Exception ignore) {}
    }
}
