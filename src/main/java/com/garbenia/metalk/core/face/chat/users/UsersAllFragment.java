/*
 * Shows the static lists of online visitors, grouped by site, in an expandable list that is
 * rebuilt each time the fragment's view is created. The data, each site's expand state, the scroll
 * position and the loading flag are kept in static fields. onCreateView rebuilds the adapter from
 * them, re-applies the expand states and restores the scroll that SavePosition saved in
 * onDestroyView. A child click selects the visitor in this list and in the last-talks list, tells
 * hLastAll where the visitor sits there, and passes the visitor to Main. While no view exists, the
 * public methods return early or only read or write the static state.
 */
package com.garbenia.metalk.core.face.chat.users;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.Users;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.db.UICollection.Operator;
import com.garbenia.metalk.core.db.UICollection.Site;
import com.garbenia.metalk.core.db.UICollection.User;

import java.util.List;
import java.util.Map;

/**
 * Page 1 of Users: all visitors online, grouped by site (loaded by Users.ShowAllUsers when the
 * tab opens). The lists are static, as in UsersLastFragment.
 */
public class UsersAllFragment extends Fragment {
    /**
     * Group g of items holds the visitors of groups.get(g); these lists go to the adapter
     * constructor as they are, unlike in UsersLastFragment.
     */
    public static List<List<User>> items;
    public static List<Site> groups;
    public static Map<String, List<Operator>> onlineOpers;
    /** username -> {group, position} of the same visitor in the "last" list */
    public static Map<String, Integer[]> selectInLast;
    /** site id -> group expanded; saved per operator by Config.Save */
    public static MyJSONObject groupsCondition;

    /**
     * Scroll state kept across view rebuilds: savedPos is the first visible flat position (the
     * loading header is position 0) and savedTop is that row's top in pixels.
     */
    private static int savedPos = 0, savedTop = 0;
    /**
     * Kept static so that a Loading call made while no view exists still shows the indicator when
     * onCreateView runs.
     */
    private static boolean bLoading = false;

    /**
     * Gets what 1 with the visitor's group and row in the last-talks list as arg1 and arg2, or
     * what 2 when the visitor is not there.
     */
    public Handler hLastAll;
    public Users.UsersHandler hUpdateUsers;

    private ExpandableListView lv;
    private View pbLoading;
    private AllUsersExpandableListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.users_expandablelist, container, false);
        lv = v.findViewById(R.id.lvUsersG);

        // Индикатор загрузки списка - в шапке списка
        View vPg = inflater.inflate(R.layout.chat_loading_w, lv, false);
        pbLoading = vPg.findViewById(R.id.progressBar);
        // The header is not selectable and takes flat position 0, so the long-click listener maps
        // flat positions through getExpandableListPosition instead of using them directly.
        lv.addHeaderView(vPg, null, false);
        Loading(bLoading);

        adapter = new AllUsersExpandableListAdapter(getActivity(), groups, items, onlineOpers);
        lv.setAdapter(new WrapperExpandableListAdapter(adapter));
        // Must come after setAdapter, since the groups exist only then, and before the scroll is
        // restored, because flat positions depend on which groups are open.
        applyGroupsCondition();
        lv.setSelectionFromTop(savedPos, savedTop);

        // Registered after the first applyGroupsCondition, so restoring the states here writes
        // nothing back; applyGroupsCondition calls made later from Update run with these listeners
        // in place.
        lv.setOnGroupExpandListener(g -> setGroupCondition(g, true));
        lv.setOnGroupCollapseListener(g -> setGroupCondition(g, false));

        lv.setOnChildClickListener((parent, view, g, c, id) -> {
            User user = adapter.getChild(g, c);
            if (user == null) return false;

            // Выделяем в обоих списках
            adapter.SetSelected(user.username);
            // Set on the other adapter's static field, so the selection holds even when the
            // last-talks page has no view.
            LastTalkExpandableListAdapter.select_username = user.username;
            adapter.notifyDataSetChanged();
            Integer[] pos = selectInLast == null ? null : selectInLast.get(user.username);
            if (hLastAll != null) {
                // Example: a visitor at row 0 of group 2 in the last-talks list gives
                // obtainMessage(1, 2, 0).
                if (pos != null) hLastAll.obtainMessage(1, pos[0], pos[1]).sendToTarget();
                else hLastAll.sendEmptyMessage(2);
            }

            Main.hUsers(user);
            if (hUpdateUsers != null) hUpdateUsers.sendEmptyMessage(Users.cmd_update_all_users_search_hidekeyboard);
            return true;
        });

        // Долгое нажатие: меню "скрыть чат"
        lv.setOnItemLongClickListener((AdapterView<?> parent, View view, int flatPos, long id) -> {
            // The header gives a null packed position, whose type is not CHILD, so the header and
            // site rows fall through to default handling.
            long packed = lv.getExpandableListPosition(flatPos);
            if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
                return false;
            User user = adapter.getChild(ExpandableListView.getPackedPositionGroup(packed),
                    ExpandableListView.getPackedPositionChild(packed));
            if (user == null) return false;
            Main.hCmd(Main.cmd_show_context_menu_hide_user, user);
            return true;
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // Must run before lv is cleared, because it reads the list's scroll.
        SavePosition();
        // With these set to null, methods that handlers call later see that the view is gone and
        // return early.
        lv = null;
        pbLoading = null;
        adapter = null;
        super.onDestroyView();
    }

    /**
     * Keyed by site id rather than group index, so a site keeps its state when the order of groups
     * changes; the map is created on first use.
     */
    private void setGroupCondition(int g, boolean expanded) {
        if (adapter == null) return;
        Site site = adapter.getGroup(g);
        if (site == null) return;
        if (groupsCondition == null) groupsCondition = MyJSONObject.create();
        groupsCondition.Put(site.sId, expanded);
    }

    /**
     * Groups are expanded unless groupsCondition says otherwise.
     */
    private void applyGroupsCondition() {
        if (lv == null || adapter == null) return;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            Site site = adapter.getGroup(i);
            // Example: if false is stored for one site's id, that group collapses; a null site, no
            // map or no entry all mean expanded.
            boolean expand = site == null || groupsCondition == null || groupsCondition.Get_bool(site.sId, true);
            if (expand) lv.expandGroup(i);
            else lv.collapseGroup(i);
        }
    }

    public void Loading(boolean bLoading) {
        UsersAllFragment.bLoading = bLoading;
        if (pbLoading != null) pbLoading.setVisibility(bLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Out-of-range groups are ignored; the toggle goes through the listeners, so the new state is
     * stored in groupsCondition.
     */
    public void ExpandCollapseGroup(int group) {
        if (lv == null || adapter == null || group < 0 || group >= adapter.getGroupCount()) return;
        if (lv.isGroupExpanded(group)) lv.collapseGroup(group);
        else lv.expandGroup(group);
    }

    /**
     * {group, position} of the visitor in the list, or null.
     */
    public Object[] Get(String username) {
        // Searches what the adapter shows when there is a view, otherwise the static lists, and
        // the first match wins; e.g. a username at the second row of the first group gives {0, 1}.
        List<List<User>> lists = adapter != null ? adapter.items : items;
        if (lists == null || username == null) return null;
        for (int g = 0; g < lists.size(); g++) {
            List<User> users = lists.get(g);
            if (users == null) continue;
            for (int i = 0; i < users.size(); i++)
                if (username.equals(users.get(i).username)) return new Object[]{g, i};
        }
        return null;
    }

    /**
     * Marks the row as selected and scrolls to it.
     */
    public void Select(int group, int position) {
        // Without a view, only the shared selected username is stored, after bounds checks on the
        // static lists, so the next adapter draws it.
        if (adapter == null) {
            if (items != null && group >= 0 && group < items.size() && position >= 0 && position < items.get(group).size())
                AllUsersExpandableListAdapter.select_username = items.get(group).get(position).username;
            return;
        }
        User user = adapter.getChild(group, position);
        if (user == null) return;
        adapter.SetSelected(user.username);
        adapter.notifyDataSetChanged();
        // Passing true expands a collapsed group, and the expand listener records that group as
        // expanded.
        if (lv != null) lv.setSelectedChild(group, position, true);
    }

    public void Update(List<Site> groups, List<List<User>> items, Map<String, List<Operator>> onlineOpers) {
        // The static lists are not changed here, and without a view the new data is dropped;
        // expand states are re-applied because the set of sites may differ.
        if (adapter == null) return;
        adapter.Update(groups, items, onlineOpers);
        applyGroupsCondition();
    }

    /**
     * Redraws the list (selection, badges) without new data.
     */
    public void Update() {
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
        applyGroupsCondition();
    }

    public void SavePosition() {
        if (lv == null) return;
        savedPos = lv.getFirstVisiblePosition();
        View first = lv.getChildAt(0);
        // With no rows shown the offset is 0; e.g. savedPos 3 and savedTop -20 restore row 3 with
        // 20 px scrolled above the top.
        savedTop = first == null ? 0 : first.getTop();
    }

    public static void ResetStatic() {
        items = null;
        groups = null;
        onlineOpers = null;
        selectInLast = null;
        // groupsCondition stays: Main.stop() may save it (Config.Save) after this reset.
        savedPos = savedTop = 0;
        // The indicator flag and the shared selection go back to their start values as well.
        bLoading = false;
        AllUsersExpandableListAdapter.select_username = "";
    }
}
