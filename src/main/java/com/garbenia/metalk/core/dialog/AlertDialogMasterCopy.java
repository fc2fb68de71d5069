/*
 * Dialog item that puts its text on the clipboard as a plain-text clip labelled with the
 * chat_message string.
 */
package com.garbenia.metalk.core.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;

/**
 * "Копировать": puts the text on the clipboard.
 */
public class AlertDialogMasterCopy extends AlertDialogMasterItem {

    public AlertDialogMasterCopy(Context context, String text) {
        super(context, text);
    }

    @Override
    String getTitle() {
        return LocaleController.getString("kopirovaty", R.string.kopirovaty);
    }

    @Override
    void run() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Does nothing without a clipboard service or without text, for example when an item was
        // made with a null text.
        if (clipboard == null || text == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(LocaleController.getString("chat_message", R.string.chat_message), text));
    }
}
