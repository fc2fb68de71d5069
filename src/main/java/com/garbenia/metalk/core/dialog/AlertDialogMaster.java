package com.garbenia.metalk.core.dialog;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A list dialog built from items: each line shows the item's title, a tap runs it.
 */
public class AlertDialogMaster {

    private final Context context;
    private final List<AlertDialogMasterItem> items = new ArrayList<>();

    public AlertDialogMaster(Context context) {
        this.context = context;
    }

    public void add(AlertDialogMasterItem item) {
        // SMS / e-mail items are made without a text: they act on the text of the line above
        if (item.text == null && !items.isEmpty())
            item.text = items.get(items.size() - 1).text;
        items.add(item);
    }

    public void show() {
        if (items.isEmpty()) return;
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = items.get(i).getTitle();

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setItems(titles, (d, which) -> items.get(which).run());
        try { dialog.show(); } catch (Exception ignore) {}
    }
}
