/*
 * Builds the rows of an expandable list where each group row is a site and each child row is one
 * of its visitors. Update replaces the site list, the visitor lists and the operator map, then
 * asks the list to redraw. getGroupView and getChildView reuse recycled rows through their tag
 * holders and reset every field they may change. Which info lines a visitor row shows depends on
 * preferences read under the Config.pref_settings lock. The highlighted row is the one whose
 * username equals the static select_username.
 */
package com.garbenia.metalk.core.face.chat.users;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenia.metalk.NewUserInfo;
import com.garbenia.metalk.R;
import com.garbenia.metalk.Users;
import com.garbenia.metalk.core.Avatar;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;

import org.apmem.tools.layouts.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "All visitors online" tab: every site is a group (also without visitors, then its count is 0),
 * its online visitors are the children.
 */
public class AllUsersExpandableListAdapter extends ChatExpandableListAdapter {
    /**
     * Static, like LastTalkExpandableListAdapter.select_username: the selection outlives the
     * adapter and is set before the fragment exists.
     */
    public static String select_username = "";

    /**
     * Created from the constructor's context and reused to inflate every group and child row.
     */
    private final LayoutInflater mInflater;

    /**
     * Adds the all-visitors row's extra text lines (last message, date, page, referrer, category,
     * location) to the base holder's avatar, name and badge.
     */
    private static class ViewHolder extends ChatExpandableListAdapter.ViewHolder {
        private final TextView mess, date, tvUserCurPage, tvUserRef, tvUserQcat, tvUserInfo;

        private ViewHolder(View v) {
            super(v);
            mess = v.findViewById(R.id.tvUserLastMess);
            date = v.findViewById(R.id.tvLastDate);
            tvUserCurPage = v.findViewById(R.id.tvUserCurPage);
            tvUserRef = v.findViewById(R.id.tvUserRef);
            tvUserQcat = v.findViewById(R.id.tvUserQcat);
            tvUserInfo = v.findViewById(R.id.tvUserInfo);
        }
    }

    /**
     * Colours, bold name and indicator size are set once when the row is inflated, so recycled
     * group rows keep them without being styled again.
     */
    private static class ViewHolderGroup {
        private final TextView name, count, indicator;
        private final FlowLayout llOpers;

        private ViewHolderGroup(View v) {
            name = v.findViewById(R.id.textGroup);
            count = v.findViewById(R.id.textCount);
            indicator = v.findViewById(R.id.textIndicator);
            llOpers = v.findViewById(R.id.llOpers);

            name.setTextColor(AndroidUtilities.getMainColorResource());
            count.setTextColor(AndroidUtilities.getMainColorResource());
            indicator.setTextColor(AndroidUtilities.getMainColorResource());
            name.setTypeface(null, Typeface.BOLD);
            indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
    }

    /**
     * The containers are made here because Update clears and refills them in place rather than
     * replacing them. The operator map is filled by putAll, so the adapter keeps its own map.
     */
    AllUsersExpandableListAdapter(Context context, List<UICollection.Site> sites, List<List<UICollection.User>> users, Map<String, List<UICollection.Operator>> onlineOpers) {
        mInflater = LayoutInflater.from(context);
        groups = new ArrayList<>();
        items = new ArrayList<>();
        this.onlineOpers = new HashMap<>();
        Update(sites, users, onlineOpers);
    }

    /**
     * Copies the lists in; a null or empty onlineOpers keeps the previous operators (as
     * Users.MyPagerAdapter does for the static map).
     */
    void Update(List<UICollection.Site> sites, List<List<UICollection.User>> users, Map<String, List<UICollection.Operator>> onlineOpers) {
        // Both lists are cleared before refilling, so a null sites or users argument leaves that
        // list empty. Group i of groups is paired with list i of items.
        groups.clear();
        items.clear();
        if (sites != null) groups.addAll(sites);
        if (users != null) items.addAll(users);
        // An empty map is treated like null, so the operator avatars from the last non-empty
        // update stay in place.
        if (onlineOpers != null && onlineOpers.size() > 0) {
            this.onlineOpers.clear();
            this.onlineOpers.putAll(onlineOpers);
        }
        notifyDataSetChanged();
    }

    /**
     * Only stores the name in the static field. A row shows the highlight when getChildView next
     * draws it.
     */
    void SetSelected(String username) {
        select_username = username;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolderGroup holder;
        // A recycled view whose tag holds a different holder type is not cast. A fresh group row
        // is inflated instead.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolderGroup)) {
            convertView = mInflater.inflate(R.layout.user_row_group_last, null);
            holder = new ViewHolderGroup(convertView);
            convertView.setTag(holder);
        } else holder = (ViewHolderGroup) convertView.getTag();

        UICollection.Site site = getGroup(groupPosition);
        boolean setOnlineOpers = false;
        if (site != null) {
            holder.name.setText(site.sDomain.toUpperCase());
            // Uses the child count of this group, so a site whose visitor list is empty or missing
            // shows 0.
            holder.count.setText(String.valueOf(getChildrenCount(groupPosition)));
            // The avatar strip is rebuilt for every group row, even a collapsed one. Its result
            // decides the strip's visibility below.
            setOnlineOpers = updateOnlineOpers(holder.llOpers, site.sId);
        }
        holder.count.setVisibility(View.VISIBLE);
        holder.indicator.setText(isExpanded ? Users.indicator_open : Users.indicator_close);

        boolean showOpers;
        synchronized (Config.pref_settings) {
            showOpers = Config.pref_settings.Get_bool("set_categ_oper_online", true);
        }
        // The strip is visible only when all three conditions hold: the preference is on (default
        // true), the group is expanded, and the site has online operators.
        holder.llOpers.setVisibility(showOpers && isExpanded && setOnlineOpers ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Same reuse rule as for group rows: a view tagged with another holder type gets a new
        // user_row_all.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = mInflater.inflate(R.layout.user_row_all, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        UICollection.User user = getChild(groupPosition, childPosition);
        // For an out-of-range position, the row is returned unchanged.
        if (user == null) return convertView;

        Avatar.Set(user, holder.ivUser);
        holder.UpdateNotif(user);
        holder.name.setText(user.getDisplayDescr());

        // Последнее сообщение, если посетитель уже писал, и время на сайте
        if (user.mess != null && !user.mess.isEmpty()) {
            holder.mess.setText(user.mess);
            holder.mess.setVisibility(View.VISIBLE);
        } else holder.mess.setVisibility(View.GONE);
        holder.date.setText(user.curVisitTime);

        // Messenger visitors never get the page or location lines, and their referrer line shows
        // the messenger source instead.
        boolean messenger = holder.isMessenger(user);
        // All four info lines are hidden first, so a recycled row cannot keep lines from the
        // visitor it showed before.
        holder.tvUserCurPage.setVisibility(View.GONE);
        holder.tvUserRef.setVisibility(View.GONE);
        holder.tvUserQcat.setVisibility(View.GONE);
        holder.tvUserInfo.setVisibility(View.GONE);
        // When user.bFree is true, every info line stays hidden.
        if (!user.bFree) {
            // One lock on the preference store covers all four reads.
            synchronized (Config.pref_settings) {
                if (!messenger && Config.pref_settings.Get_bool("set_categ_last_page", true)
                        && user.lastTitle != null && !user.lastTitle.isEmpty()) {
                    // The title is placed into the globe-icon template and then parsed as HTML.
                    holder.tvUserCurPage.setText(Html.fromHtml(String.format(templ_user_info_page, user.lastTitle)));
                    holder.tvUserCurPage.setVisibility(View.VISIBLE);
                }
                // When this preference is on, the referrer line is always shown. It holds the
                // messenger source, else the referrer parsed as HTML, else the basic template.
                if (Config.pref_settings.Get_bool("set_categ_referrer", true)) {
                    if (messenger)
                        holder.tvUserRef.setText(String.format("%s %s", NewUserInfo.icon_referer, holder.getMessengerSource(user)));
                    else if (user.referrer != null && !user.referrer.isEmpty())
                        holder.tvUserRef.setText(String.format("%s %s", NewUserInfo.icon_referer, Html.fromHtml(user.referrer)));
                    else holder.tvUserRef.setText(templ_user_info_ref_basic);
                    holder.tvUserRef.setVisibility(View.VISIBLE);
                }
                if (Config.pref_settings.Get_bool("set_categ_qcateg", true) && user.category != null && !user.category.isEmpty()) {
                    holder.tvUserQcat.setText(String.format(templ_user_qcategory, user.category));
                    holder.tvUserQcat.setVisibility(View.VISIBLE);
                }
                // The location line is off by default. Zero counts and an empty city are shown as
                // "-"; for example, visits 3, pages 0 and city "" give 3, - and -.
                if (!messenger && Config.pref_settings.Get_bool("set_categ_loc", false)) {
                    holder.tvUserInfo.setText(String.format("{fa-light-sign-in} %s     {fa-light-eye} %s     {fa-light-map-marker} %s",
                            user.visits > 0 ? user.visits : "-",
                            user.lastVisitPages > 0 ? user.lastVisitPages : "-",
                            user.city == null || user.city.isEmpty() ? "-" : user.city));
                    holder.tvUserInfo.setVisibility(View.VISIBLE);
                }
            }
        }

        // Both the background and the selected state are set on every call, so a recycled row
        // cannot keep the highlight of another visitor.
        if (user.username.equals(select_username)) {
            convertView.setBackgroundResource(R.drawable.user_select_row);
            convertView.setSelected(true);
        } else {
            convertView.setSelected(false);
            convertView.setBackgroundResource(R.drawable.user_basic_row);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so taps on visitor rows reach the list's child click
        // handling.
        return true;
    }
}
