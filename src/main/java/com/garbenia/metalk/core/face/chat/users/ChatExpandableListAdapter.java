/*
 * Base for the expandable visitor lists. Subclasses fill groups, items and onlineOpers and draw
 * the rows. This class answers the list's count and item queries with range checks that return
 * null or 0 instead of throwing. ViewHolder holds the parts shared by visitor rows: the avatar,
 * the name, the unread badge and the lookup of a visitor's messenger in G.uiCollection.
 * updateOnlineOpers builds a strip of avatars for one site from onlineOpers.
 */
package com.garbenia.metalk.core.face.chat.users;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenia.metalk.G;
import com.garbenia.metalk.NewUserInfo;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.Avatar;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.db.uicollection.Messenger;

import java.util.List;
import java.util.Map;

/**
 * Common part of the visitor lists: sites are the groups, items holds one user list per group
 * (same index), onlineOpers the online operators of each site keyed by site id.
 */
public abstract class ChatExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Parallel with items: the sites at index i of groups and the visitors at index i of items
     * belong to the same group.
     */
    protected List<UICollection.Site> groups;
    protected List<List<UICollection.User>> items;
    /**
     * Keyed by site id (Site.sId), as passed to updateOnlineOpers.
     */
    protected Map<String, List<UICollection.Operator>> onlineOpers;

    // Строки строк с инфо о посетителе: текущая страница, прямой переход, категория вопроса
    protected final String templ_user_info_page = StrGen.G(NewUserInfo.icon_globe, " %s");
    protected final String templ_user_info_ref_basic = StrGen.G(NewUserInfo.icon_referer, " ",
            LocaleController.getString("pryamoy_perehod", R.string.pryamoy_perehod));
    protected final String templ_user_qcategory = StrGen.G(NewUserInfo.icon_category, " %s");

    public static class ViewHolder {
        public final ImageView ivUser;
        public final TextView name;
        private final TextView notif;

        /**
         * A layout may lack any of these ids. Only notif is null-checked, in UpdateNotif.
         */
        public ViewHolder(View v) {
            ivUser = v.findViewById(R.id.ivUser);
            name = v.findViewById(R.id.tvUserName);
            notif = v.findViewById(R.id.tvUserNotif);
        }

        /**
         * notif -1 hides the badge, 0 (new dialog) shows it empty, above 0 shows the count.
         */
        public void UpdateNotif(UICollection.User user) {
            if (notif == null) return;
            if (user.notif < 0) {
                notif.setVisibility(View.GONE);
                return;
            }
            // For example, notif 5 shows "5", and notif 0 shows a visible but empty badge.
            notif.setText(user.notif > 0 ? String.valueOf(user.notif) : "");
            notif.setVisibility(View.VISIBLE);
        }

        /**
         * A visitor who writes from a messenger the service knows (messenger_opt.messenger).
         */
        public boolean isMessenger(UICollection.User user) {
            return getMessenger(user) != null;
        }

        /**
         * Icon of the messenger and where the visitor came from: the group, the source, else the
         * messenger's name.
         */
        public String getMessengerSource(UICollection.User user) {
            Messenger m = getMessenger(user);
            if (m == null) return "";
            // If groupName is empty, the source object's descr is used; if that is empty too, the
            // messenger's own descr.
            String source = user.messenger_opt.Get_str("groupName");
            if (source.isEmpty()) source = user.messenger_opt.Get_obj("source").Get_str("descr");
            if (source.isEmpty() && m.descr != null) source = m.descr;
            if (m.iconClass == null || m.iconClass.isEmpty()) return source;
            // The icon class is wrapped in braces in front of the source, in the same brace form
            // as the other icon strings in the rows.
            return StrGen.G("{", m.iconClass, "} ", source);
        }

        private Messenger getMessenger(UICollection.User user) {
            if (user == null || user.messenger_opt == null) return null;
            // The key is lower-cased before the lookup, and an empty key means the visitor is not
            // a messenger. The shared collection is read under its own lock.
            String key = user.messenger_opt.Get_str("messenger").toLowerCase();
            if (key.isEmpty()) return null;
            synchronized (G.uiCollection) {
                return G.uiCollection.GetMessenger(key);
            }
        }
    }

    /**
     * Fills the strip with the avatars of the site's online operators. Returns false (strip left
     * empty) when the site has none.
     */
    public boolean updateOnlineOpers(ViewGroup llOpers, String siteId) {
        if (llOpers == null) return false;
        // Old avatars are removed before any early return, so a recycled strip is left empty
        // whenever the method returns false.
        llOpers.removeAllViews();
        if (onlineOpers == null || siteId == null) return false;
        List<UICollection.Operator> opers = onlineOpers.get(siteId);
        if (opers == null || opers.size() == 0) return false;

        // The size comes from the dp28 dimension in pixels, with a right margin of a quarter of
        // it. For example, 56 px gives a margin of 14.
        int size = (int) llOpers.getResources().getDimension(R.dimen.dp28);
        for (UICollection.Operator oper : opers) {
            ImageView iv = new ImageView(llOpers.getContext());
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(size, size);
            lp.rightMargin = size / 4;
            iv.setLayoutParams(lp);
            // The operator's sFio becomes the avatar's content description, the text accessibility
            // services read out.
            iv.setContentDescription(oper.sFio);
            llOpers.addView(iv);
            Avatar.Set(oper, iv);
        }
        return true;
    }

    @Override
    public UICollection.Site getGroup(int groupPosition) {
        // An out-of-range or missing position returns null, and the subclasses check for null
        // before drawing.
        if (groups == null || groupPosition < 0 || groupPosition >= groups.size()) return null;
        return groups.get(groupPosition);
    }

    @Override
    public UICollection.User getChild(int groupPosition, int childPosition) {
        // Both indices are checked, and so is a null inner list, so a missing visitor list behaves
        // as an empty group.
        if (items == null || groupPosition < 0 || groupPosition >= items.size()) return null;
        List<UICollection.User> users = items.get(groupPosition);
        if (users == null || childPosition < 0 || childPosition >= users.size()) return null;
        return users.get(childPosition);
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (items == null || groupPosition < 0 || groupPosition >= items.size()) return 0;
        List<UICollection.User> users = items.get(groupPosition);
        return users == null ? 0 : users.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions. hasStableIds returns false, so the list does not rely on them
        // staying the same after an update.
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
}
