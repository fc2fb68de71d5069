/*
 * Dialog item holding a phone number. run passes the number to AndroidUtilities.Call and ignores
 * any exception. The Menu subclass reuses run and only adds the number to the title.
 */
package com.garbenia.metalk.core.dialog;

import android.content.Context;

import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;

/**
 * "Позвонить": dials the phone number.
 */
public class AlertDialogMasterPhoneCall extends AlertDialogMasterItem {

    public AlertDialogMasterPhoneCall(Context context, String phone) {
        super(context, phone);
    }

    @Override
    String getTitle() {
        return LocaleController.getString("pozvonit", R.string.pozvonit);
    }

    @Override
    void run() {
        try { AndroidUtilities.Call(text); } catch (Exception ignore) {}
    }
}
