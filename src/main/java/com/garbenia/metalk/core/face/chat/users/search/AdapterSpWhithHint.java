package com.garbenia.metalk.core.face.chat.users.search;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Spinner adapter whose last entry is a hint: getCount() leaves it out of the drop-down, and
 * setSelection(getCount()) shows it in the closed spinner.
 */
public class AdapterSpWhithHint extends ArrayAdapter<String> {

    /**
     * Starts with the hint as its only entry; Update gives the real entries (hint last).
     */
    public AdapterSpWhithHint(Context context, int resource, String hint) {
        super(context, resource, new ArrayList<>(Arrays.asList(hint)));
    }

    public AdapterSpWhithHint(Context context, int resource, String[] items) {
        super(context, resource, new ArrayList<>(Arrays.asList(items)));
    }

    public void Update(String[] items) {
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return count > 0 ? count - 1 : 0;
    }
}
