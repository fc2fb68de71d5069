/*
 * Lists the chats found by a search, one row per Item: the visitor's avatar, name and date above
 * the chat's message blocks. The blocks are rebuilt as TextViews on each bind. The row whose
 * username equals selected gets the highlighted background.
 */
package com.garbenia.metalk.core.face.chat.users.search.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenia.metalk.R;
import com.garbenia.metalk.core.Avatar;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Found chats: visitor, date of the chat and its message blocks; the operators' blocks are drawn
 * on the main colour (their text is white).
 */
public class Adapter extends BaseAdapter {
    /** username of the chat opened last */
    public String selected = "";

    private final LayoutInflater mInflater;
    /** the search's own list (App.sr.items): a new search clears it, which empties what is shown */
    private List<Item> items = new ArrayList<>();

    public Adapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void Update(List<Item> items) {
        // Keeps the given list itself rather than a copy, so later changes to that list show after
        // the next notify; null becomes an empty list.
        this.items = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        // Out-of-range positions give null, and getView then returns the row without filling it.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.search_result_row, parent, false);
        Item item = getItem(position);
        if (item == null) return convertView;

        Avatar.Set(item.u, (ImageView) convertView.findViewById(R.id.ivUser));
        ((TextView) convertView.findViewById(R.id.tvUserName)).setText(item.u.getDisplayDescr());
        ((TextView) convertView.findViewById(R.id.tvLastDate)).setText(item.u.mess_date);

        LinearLayout llMessages = convertView.findViewById(R.id.llMessages);
        // Recycled rows still hold the previous chat's blocks, so those are removed first.
        llMessages.removeAllViews();
        // Half of the dp16 dimension: e.g. with 32 px on a screen this gives 16 px side padding
        // and 8 px top and bottom padding and margin.
        int pad = (int) convertView.getResources().getDimension(R.dimen.dp16) / 2;
        for (int i = 0; i < item.messages.size(); i++) {
            // A block with no transports entry counts as the visitor's; any non-zero entry counts
            // as an operator's.
            boolean fromOper = i < item.transports.size() && item.transports.get(i) != 0;
            TextView tv = new TextView(convertView.getContext());
            tv.setText(Html.fromHtml(item.messages.get(i)));
            tv.setPadding(pad, pad / 2, pad, pad / 2);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = pad / 2;
            if (fromOper) {
                // Operator blocks align to the end, while visitor blocks stay at the default
                // start.
                lp.gravity = Gravity.END;
                tv.setBackgroundColor(AndroidUtilities.getMainColorResource());
                tv.setTextColor(Color.WHITE);
            }
            llMessages.addView(tv, lp);
        }

        // Both the selected state and the background are set on every bind, since recycled rows
        // keep the last ones.
        boolean bSelected = item.u.username.equals(selected);
        convertView.setSelected(bSelected);
        convertView.setBackgroundResource(bSelected ? R.drawable.user_select_row : R.drawable.user_basic_row);
        return convertView;
    }
}
