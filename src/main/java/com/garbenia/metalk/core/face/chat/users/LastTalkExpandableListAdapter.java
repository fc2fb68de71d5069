/*
 * Feeds an expandable list in which each group is a site and each child is a user with their last
 * message, its date and optional visit details. Per-site user lists arrive through the constructor
 * or Update. update() stores each list in the static itemsAll, stores an online-only copy in
 * itemsOnline, then fills items from one of them according to UsersLastFragment.bShowAll. ShowAll
 * later swaps items between the two cached sets without refiltering, so data must have passed
 * through update() first. Group headers add an online-operators bar and, in show-all mode, a count
 * button that sends the site's offline users to Main.hCmd. Child rows are highlighted against the
 * static select_username.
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

import com.garbenia.metalk.G;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.NewUserInfo;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.Avatar;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.icons.FontAwersome5LightIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class LastTalkExpandableListAdapter extends ChatExpandableListAdapter {
    /**
     * Static, so these outlive any adapter instance, and entry i holds the users of group i.
     * itemsAll keeps the very list objects passed in, while each itemsOnline entry is a new
     * filtered list.
     */
    private static List<List<UICollection.User>> itemsAll = new ArrayList<>();
    private static List<List<UICollection.User>> itemsOnline = new ArrayList<>();

    private static final String templ_user_last_mess_from_client = "<font color=\"#e67e23\">%s:</font> %s";
    private static final String templ_user_last_mess_from_operator = "<font color=\"#3b99fc\">%s:</font> %s";
    /**
     * Icon markup put before the display name of users flagged haveNoAnswer.
     */
    private static final String templ_user_have_no_ans = String.format("{%s #ff6e61}", FontAwersome5LightIcons.fa_light_question_circle.key());

    /**
     * Username of the highlighted row, compared in getChildView. It is static, so it survives
     * recreating the adapter until ResetStatic clears it.
     */
    public static String select_username = "";

    private LayoutInflater mInflater;

    public static class Item {
        private final static int type_basic = 0;
        public int type;
        public String descr;
        public boolean online;
        public int notif;
    }



    /**
     * Extends the base row holder with the last-message line, the date and the four optional info
     * lines of the user_row_all layout.
     */
    public static class ViewHolder extends ChatExpandableListAdapter.ViewHolder {
        private final TextView mess, date, tvUserCurPage, tvUserRef, tvUserQcat, tvUserInfo;

        public ViewHolder(View v) {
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
     * Null arguments become empty collections, so groups, items and onlineOpers are non-null after
     * construction.
     */
    LastTalkExpandableListAdapter(Context context, List<UICollection.Site> sites, List<List<UICollection.User>> users, Map<String, List<UICollection.Operator>> onlineOpers) {
        mInflater = LayoutInflater.from(context);

        if (sites == null) sites = new ArrayList<>();
        if (users == null) users = new ArrayList<>();
        if (onlineOpers == null) onlineOpers = new HashMap<>();

        // With no data the adapter adopts the given lists directly and leaves the static caches as
        // they were; otherwise items is rebuilt through update().
        if (sites.size() == 0 && users.size() == 0) {
            this.groups = sites;
            this.items = users;
            this.onlineOpers = onlineOpers;
        } else {
            this.groups = sites;
            this.onlineOpers = onlineOpers;
            // update() only appends to items, so the list must be empty before it runs.
            if (this.items == null) this.items = new ArrayList<>();
            else this.items.clear();
            update(UsersLastFragment.bShowAll, users);
        }
    }

    /**
     * Replaces the contents of the existing collections in place, so the list objects the base
     * adapter holds stay the same. It does nothing if any of the three was never set. sites must
     * be non-null because it is passed to addAll.
     */
    public void Update(List<UICollection.Site> sites, List<List<UICollection.User>> users, Map<String, List<UICollection.Operator>> onlineOpers) {
        if (groups == null) return;
        if (groups.size() > 0) groups.clear();

        if (items == null) return;
        if (items.size() > 0) items.clear();

        if (this.onlineOpers == null) return;
        // Old operators are dropped only when a new map is given, so a null argument keeps the
        // previous ones. put also overwrites entries with the same key.
        if (this.onlineOpers.size() > 0 && onlineOpers != null) this.onlineOpers.clear();

        groups.addAll(sites);
        if (onlineOpers != null)
            for (String key : onlineOpers.keySet()) {
                this.onlineOpers.put(key, onlineOpers.get(key));
            }

        // Reapplies the current show-all choice so the new data follows the filter already picked.
        update(UsersLastFragment.bShowAll, users);
        this.notifyDataSetChanged();
    }

    /**
     * Rebuilds both static caches and appends one list per site to items, choosing the full list
     * or the online-only one. Example: a site with users A (online) and B (offline) adds [A, B] to
     * itemsAll and [A] to itemsOnline, and items gets [A] when bShowAll is false. The caches are
     * cleared before the null checks, so null or empty input leaves them empty.
     */
    private void update(boolean bShowAll, List<List<UICollection.User>> users) {
        itemsOnline.clear();
        itemsAll.clear();

        if (users == null) return;
        if (users.size() == 0) return;

        for (List<UICollection.User> siteUsers : users) {
            itemsAll.add(siteUsers);

            List<UICollection.User> online = new ArrayList<>();
            for (UICollection.User u : siteUsers) {
                if (u.online) online.add(u);
            }
            itemsOnline.add(online);

            if (bShowAll) items.add(siteUsers);
            else items.add(online);
        }

    }

    /**
     * Empties groups and items but keeps the static caches.
     */
    void ClearItems() {
        if (groups!=null && groups.size()>0) groups.clear();

        clearItems();
    }

    /**
     * Clears each inner list before the outer one. The inner lists can be the same objects held in
     * itemsAll, itemsOnline or the caller's users list, so their contents are emptied there too.
     */
    private void clearItems() {
        if (items == null) items = new ArrayList<>();
        else if (items.size() == 0) return;
        for (List<UICollection.User> user : items)
            user.clear();
        items.clear();
    }

    /**
     * Stores the choice in the shared UsersLastFragment flag, then refills items from the cached
     * lists. Online status is therefore the one seen at the last update and is not re-evaluated
     * here.
     */
    void ShowAll(boolean bShowAll) {
        UsersLastFragment.bShowAll = bShowAll;

        if (items == null) items = new ArrayList<>();
        else if (items.size() > 0) items.clear();

        if (bShowAll) items.addAll(itemsAll);
        else items.addAll(itemsOnline);

        this.notifyDataSetChanged();
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolderGroup holder;
        UICollection.Site site = getGroup(groupPosition);
        boolean setOnlineOpers = false;

        // A convertView is reused only when its tag is a ViewHolderGroup; any other view is
        // replaced by a freshly inflated header.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_row_group_last, null);
            holder = new ViewHolderGroup(convertView);
            // The listener is attached once per inflated header, but the header is rebound to
            // other groups. It therefore reads the group position from the tag set during binding
            // instead of capturing it.
            holder.count.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int groupPosition = Integer.parseInt(view.getTag().toString());
                    UICollection.Site site = getGroup(groupPosition);
                    String domain = site.sDomain;
                    String csiteid = site.sId;

                    List<Object[]> rows = getOffUsername(groupPosition);
                    if (rows == null || rows.size() == 0) return;

                    // Passes the site domain, the offline-user rows from getOffUsername and the
                    // site id. No command is sent when the site has no such users.
                    Main.hCmd(9, new Object[]{domain, rows, csiteid});
                }
            });

            convertView.setTag(holder);
        } else {
            Object tag = convertView.getTag();
            if (tag instanceof ViewHolderGroup)
                holder = (ViewHolderGroup) tag;
            else {
                convertView = mInflater.inflate(R.layout.user_row_group_last, null);
                holder = new ViewHolderGroup(convertView);
                holder.count.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int groupPosition = Integer.parseInt(view.getTag().toString());
                        UICollection.Site site = getGroup(groupPosition);
                        String domain = site.sDomain;
                        String csiteid = site.sId;

                        List<Object[]> rows = getOffUsername(groupPosition);
                        if (rows == null || rows.size() == 0) return;

                        Main.hCmd(9, new Object[]{domain, rows, csiteid});
                    }
                });

                convertView.setTag(holder);
            }
        }

        if (site != null) {
            holder.name.setText(site.sDomain.toUpperCase());

            // Set on every bind because a recycled header may now show another group.
            holder.count.setTag(groupPosition);

            setOnlineOpers = updateOnlineOpers(holder.llOpers, site.sId);
        }

        // The count button appears only in show-all mode, because in online-only mode items holds
        // no offline users for getOffUsername to find.
        if(UsersLastFragment.bShowAll) holder.count.setVisibility(View.VISIBLE);
        else holder.count.setVisibility(View.GONE);

        if (isExpanded) holder.indicator.setText("{fa-light-angle-down}");
        else holder.indicator.setText("{fa-light-angle-right}");

        // The operator bar shows only when the preference (default true) is on, the group is
        // expanded and updateOnlineOpers returned true.
        synchronized (Config.pref_settings) {
            if (Config.pref_settings.Get_bool("set_categ_oper_online", true)) {
                if (isExpanded && setOnlineOpers) holder.llOpers.setVisibility(View.VISIBLE);
                else holder.llOpers.setVisibility(View.GONE);
            } else holder.llOpers.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Collects the group's users who are neither online nor flagged haveNoAnswer, each as
     * {username, group position, index in the group's current item list, notif}. Example: users [A
     * online, B offline, C offline with haveNoAnswer] give one row, {B, g, 1, B.notif}. Returns
     * null when there are no items or the group is empty, and an empty list when nobody qualifies.
     */
    private List<Object[]> getOffUsername(int groupPosition) {
        if (items == null || items.size() == 0) return null;
        List<UICollection.User> users = items.get(groupPosition);
        if (users == null || users.size() == 0) return null;

        List<Object[]> rows = new ArrayList<>();

        for (int cUser = 0; cUser < users.size(); cUser++) {
            UICollection.User user = users.get(cUser);
            if (!user.online && !user.haveNoAnswer) {
                rows.add(new Object[]{user.username, groupPosition, cUser, user.notif});
            }
        }

        return rows;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        UICollection.User user = getChild(groupPosition, childPosition);

        // Same recycling rule as for headers: only a view whose tag is this ViewHolder is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_row_all, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            Object tag = convertView.getTag();
            if (tag instanceof ViewHolder)
                holder = (ViewHolder) tag;
            else {
                convertView = mInflater.inflate(R.layout.user_row_all, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
        }

        if (user != null) {
            Avatar.Set(user, holder.ivUser);
            holder.UpdateNotif(user);

            if (user.haveNoAnswer) {
                holder.name.setText(String.format("%s %s", templ_user_have_no_ans, user.getDisplayDescr()));
            } else holder.name.setText(user.getDisplayDescr());

            // An empty lastMessageSender marks a client message, labelled with the localized
            // client name. Otherwise the sender login is resolved to an operator name while
            // holding the G.uiCollection lock.
            if(user.lastMessageSender.isEmpty()){
                String html = String.format(templ_user_last_mess_from_client, LocaleController.getString("klient", R.string.klient), user.mess);
                holder.mess.setText(Html.fromHtml(html));
            } else {
                synchronized (G.uiCollection){
                    String html = String.format(templ_user_last_mess_from_operator, G.uiCollection.getOperatorNameByLogin(user.lastMessageSender), user.mess);
                    holder.mess.setText(Html.fromHtml(html));
                }
            }

            holder.date.setText(user.mess_date);

            // bFree rows hide all four info lines. Other rows show each line only when its
            // preference is on and there is data, except the referrer line, which falls back to a
            // basic text.
            if (user.bFree) {
                holder.tvUserCurPage.setVisibility(View.GONE);
                holder.tvUserRef.setVisibility(View.GONE);
                holder.tvUserQcat.setVisibility(View.GONE);
                holder.tvUserInfo.setVisibility(View.GONE);
            } else {
                // Preferences are read under the same lock that getGroupView uses.
                synchronized (Config.pref_settings) {
                    /////// page title
                    if (Config.pref_settings.Get_bool("set_categ_last_page", true)) {
                        if (user.lastTitle != null && !user.lastTitle.isEmpty()) {
                            holder.tvUserCurPage.setVisibility(View.VISIBLE);
                            holder.tvUserCurPage.setText(Html.fromHtml(String.format(templ_user_info_page, user.lastTitle)));
                        } else holder.tvUserCurPage.setVisibility(View.GONE);
                    } else holder.tvUserCurPage.setVisibility(View.GONE);
                    /////////////// ref
                    if (Config.pref_settings.Get_bool("set_categ_referrer", true)) {
                        if (holder.isMessenger(user)) {
                            holder.tvUserRef.setText(String.format("%s %s", NewUserInfo.icon_referer, holder.getMessengerSource(user)));
                            holder.tvUserRef.setVisibility(View.VISIBLE);
                        } else if (user.referrer != null && !user.referrer.isEmpty()) {
                            holder.tvUserRef.setVisibility(View.VISIBLE);
                            holder.tvUserRef.setText(String.format("%s %s", NewUserInfo.icon_referer, Html.fromHtml(user.referrer)));
                        } else {
                            holder.tvUserRef.setText(templ_user_info_ref_basic);
                            holder.tvUserRef.setVisibility(View.VISIBLE);
                        }
                    } else holder.tvUserRef.setVisibility(View.GONE);

                    ////////// qcategory
                    if (Config.pref_settings.Get_bool("set_categ_qcateg", true)) {
                        if (user.category != null && !user.category.isEmpty()) {
                            holder.tvUserQcat.setText(String.format(templ_user_qcategory, user.category));
                            holder.tvUserQcat.setVisibility(View.VISIBLE);
                        } else holder.tvUserQcat.setVisibility(View.GONE);
                    } else holder.tvUserQcat.setVisibility(View.GONE);

                    ///////// loc advanced
                    if (Config.pref_settings.Get_bool("set_categ_loc", false)) {
                        holder.tvUserInfo.setVisibility(View.VISIBLE);
                        String stats = String.format("{fa-light-sign-in} %s     {fa-light-eye} %s     {fa-light-clock-o} %s     {fa-light-map-marker} %s",
                                user.visits > 0 ? user.visits : "-",
                                user.lastVisitPages > 0 ? user.lastVisitPages : "-",
                                user.curVisitTime.isEmpty() ? "-" : user.curVisitTime,
                                user.city.isEmpty() ? "-" : user.city);
                        holder.tvUserInfo.setText(stats);
                    } else holder.tvUserInfo.setVisibility(View.GONE);
                }

                // Runs after the preference checks, so messenger users never show the page or
                // stats line, whatever the settings.
                if (holder.isMessenger(user)) {
                    holder.tvUserCurPage.setVisibility(View.GONE);
                    holder.tvUserInfo.setVisibility(View.GONE);
                }
            }

            // Both branches set the background and the selected state because rows are recycled
            // and would otherwise keep another user's highlight.
            if (user.username.equals(select_username)) {
                convertView.setBackgroundResource(R.drawable.user_select_row);
                convertView.setSelected(true);
            } else {
                convertView.setSelected(false);
                convertView.setBackgroundResource(R.drawable.user_basic_row);
            }
        }

        return convertView;
    }

    /**
     * Replaces the static caches with new lists and clears the selection, since static state is
     * not reset when a new adapter is created.
     */
    static void ResetStatic() {
        itemsAll = new ArrayList<>();
        itemsOnline  = new ArrayList<>();
        select_username = "";
    }

    /**
     * Only stores the name and does not call notifyDataSetChanged, so the highlight appears when
     * rows are next bound.
     */
    void SetSelected(String username) {
        select_username = username;
    }

    /**
     * Returning true lets the list deliver clicks on every child row.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Looks up the header views of user_row_group_last and applies the main colour, a bold site
     * name and a 20sp indicator.
     */
    private final class ViewHolderGroup {
        private TextView name, count, indicator;
        private FlowLayout llOpers;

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
}
