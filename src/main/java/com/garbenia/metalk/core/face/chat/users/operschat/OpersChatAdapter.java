/*
 * Backs an expandable list of sites, each with its chat operators as children, from two static
 * lists that every instance shares. The static Update can deliver data before any adapter exists,
 * and that data is shown once an adapter is built; the instance update also refreshes the views.
 * Group g of groups is paired with row g of items, and the getters return 0 or null for any
 * position outside the lists. Group and child rows reuse the last-talks group layout and the
 * visitor row layout, hiding the parts an operator does not use.
 */
package com.garbenia.metalk.core.face.chat.users.operschat;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenia.metalk.R;
import com.garbenia.metalk.Users;
import com.garbenia.metalk.core.Avatar;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Sites (groups) and their chat operators (children). The lists are static, so data given before
 * the fragment exists (Users.MyPagerAdapter.UpdateChatOpers) is shown when it is created.
 */
public class OpersChatAdapter extends BaseExpandableListAdapter {
    /**
     * Both lists are replaced wholesale by Update; a null argument there leaves the matching list
     * empty.
     */
    public static List<UICollection.Site> groups = new ArrayList<>();
    public static List<List<UICollection.ChatOperator>> items = new ArrayList<>();

    private final LayoutInflater mInflater;

    /**
     * Null lists keep what the static lists already hold.
     */
    public OpersChatAdapter(Context context, List<UICollection.Site> sites, List<List<UICollection.ChatOperator>> opers) {
        mInflater = LayoutInflater.from(context);
        // Both must be non-null; if either is null, the static lists stay as they are.
        if (sites != null && opers != null) Update(sites, opers);
    }

    /**
     * Notifies no adapter; update adds notifyDataSetChanged for the instance it is called on.
     */
    public static void Update(List<UICollection.Site> sites, List<List<UICollection.ChatOperator>> opers) {
        // Copies first: the arguments may be the static lists themselves.
        List<UICollection.Site> s = sites == null ? new ArrayList<>() : new ArrayList<>(sites);
        List<List<UICollection.ChatOperator>> o = opers == null ? new ArrayList<>() : new ArrayList<>(opers);
        groups.clear();
        // Example: Update(null, opers) empties groups while items gets the operators, so groups
        // and items can differ in length.
        groups.addAll(s);
        items.clear();
        items.addAll(o);
    }

    public void update(List<UICollection.Site> sites, List<List<UICollection.ChatOperator>> opers) {
        Update(sites, opers);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Guards against a group index past the end of items or a null operator list, which the
        // differing lengths allow; such groups show no children.
        if (groupPosition < 0 || groupPosition >= items.size() || items.get(groupPosition) == null) return 0;
        return items.get(groupPosition).size();
    }

    @Override
    public UICollection.Site getGroup(int groupPosition) {
        return groupPosition >= 0 && groupPosition < groups.size() ? groups.get(groupPosition) : null;
    }

    @Override
    public UICollection.ChatOperator getChild(int groupPosition, int childPosition) {
        // Range-checked through getChildrenCount, so bad indexes give null instead of an
        // exception.
        if (childPosition < 0 || childPosition >= getChildrenCount(groupPosition)) return null;
        return items.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the positions, and hasStableIds reports false, so the ids are not kept across
        // data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Recycled rows keep whatever the last bind set, so every colour, style and visibility
        // below is set again on each call.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.user_row_group_last, null);
        TextView name = convertView.findViewById(R.id.textGroup);
        TextView count = convertView.findViewById(R.id.textCount);
        TextView indicator = convertView.findViewById(R.id.textIndicator);
        name.setTextColor(AndroidUtilities.getMainColorResource());
        name.setTypeface(null, Typeface.BOLD);
        indicator.setTextColor(AndroidUtilities.getMainColorResource());
        // The row count and the operator strip of the shared group layout have no use here.
        count.setVisibility(View.GONE);
        convertView.findViewById(R.id.llOpers).setVisibility(View.GONE);

        UICollection.Site site = getGroup(groupPosition);
        name.setText(site == null ? "" : site.sDomain.toUpperCase());
        // Text indicator from Users, swapped on each bind as the group opens or closes.
        indicator.setText(isExpanded ? Users.indicator_open : Users.indicator_close);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.user_row_all, null);
        // Only the avatar, the name and the unread badge are used for an operator.
        int[] unused = {R.id.tvUserLastMess, R.id.tvLastDate, R.id.tvUserCurPage, R.id.tvUserRef, R.id.tvUserQcat, R.id.tvUserInfo};
        // Ids missing from the layout are skipped.
        for (int id : unused) {
            View v = convertView.findViewById(id);
            if (v != null) v.setVisibility(View.GONE);
        }

        UICollection.ChatOperator oper = getChild(groupPosition, childPosition);
        // A missing operator leaves the row with those fields hidden and nothing else filled.
        if (oper == null) return convertView;
        ImageView iv = convertView.findViewById(R.id.ivUser);
        Avatar.Set(oper, iv);
        ((TextView) convertView.findViewById(R.id.tvUserName)).setText(oper.sFio);
        TextView notif = convertView.findViewById(R.id.tvUserNotif);
        if (notif != null) {
            // Example: notif -1 hides the badge, 0 shows it empty, and 3 shows "3".
            notif.setVisibility(oper.notif < 0 ? View.GONE : View.VISIBLE);
            notif.setText(oper.notif > 0 ? String.valueOf(oper.notif) : "");
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every operator row accepts clicks.
        return true;
    }
}
