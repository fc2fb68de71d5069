/*
 * Dialog item that uses the phone number of the item added before it and opens an SMS app for that
 * number.
 */
package com.garbenia.metalk.core.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;

/**
 * "Отправить SMS": opens the SMS app for the phone number of the line above.
 */
public class AlertDialogMasterPhoneSms extends AlertDialogMasterItem {

    public AlertDialogMasterPhoneSms(Context context) {
        super(context, null);
    }

    @Override
    String getTitle() {
        return LocaleController.getString("mymenu_handle_q_sms", R.string.mymenu_handle_q_sms);
    }

    @Override
    void run() {
        if (text == null) return;
        try {
            // Uri.encode escapes characters such as '+' or spaces so the number stays whole in the
            // smsto: URI. If no app handles it, the exception is ignored.
            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(text))));
        } catch (Exception ignore) {}
    }
}
