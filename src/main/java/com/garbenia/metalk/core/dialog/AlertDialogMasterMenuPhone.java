package com.garbenia.metalk.core.dialog;

import android.content.Context;

/**
 * "Позвонить <phone>": one of several phone numbers found in a text.
 */
public class AlertDialogMasterMenuPhone extends AlertDialogMasterPhoneCall {

    public AlertDialogMasterMenuPhone(Context context, String phone) {
        super(context, phone);
    }

    @Override
    String getTitle() {
        return String.format("%s %s", super.getTitle(), text);
    }
}
