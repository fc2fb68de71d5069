package com.garbenia.metalk.core.face.chat.main.searchtempls;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Names of the templates found, in the horizontal list under the chat input.
 */
public class Adapter extends ArrayAdapter<String> {

    public Adapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public void Update(List<String> names) {
        setNotifyOnChange(false);
        clear();
        if (names != null) addAll(names);
        notifyDataSetChanged();
    }
}
