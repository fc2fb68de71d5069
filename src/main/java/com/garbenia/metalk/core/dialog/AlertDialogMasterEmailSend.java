/*
 * Dialog item made with no text of its own. AlertDialogMaster.add gives it the text of the item
 * added before it, and run opens a mailto: SENDTO intent for that address.
 */
package com.garbenia.metalk.core.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;

/**
 * "Отправить email": opens the mail app for the address of the line above.
 */
public class AlertDialogMasterEmailSend extends AlertDialogMasterItem {

    public AlertDialogMasterEmailSend(Context context) {
        super(context, null);
    }

    @Override
    String getTitle() {
        return LocaleController.getString("otpravity_email", R.string.otpravity_email);
    }

    @Override
    void run() {
        if (text == null) return;
        try {
            // If no app handles mailto:, the exception is ignored and nothing opens.
            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + text)));
        } catch (Exception ignore) {}
    }
}
