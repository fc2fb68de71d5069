/*
 * Parses the templates JSON into category nodes, each holding a flat list of every node beneath
 * it, and feeds them to an ExpandableListView through TreeAdapter. GenerateDataSet and Update both
 * re-parse and redraw; they differ only in whether the open category, kept in the static lastPos,
 * is reset. The expand and collapse listeners keep lastPos in step with the list, and show()
 * relies on that when it redraws. Data may arrive while the view is gone (lv null); onCreateView
 * then draws the groups parsed so far.
 */
package com.valbedex.magiclist;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply templates panel of the chat: the site's templates JSON ({"all":[{title, children[{title,
 * text, children}]}]}, see Resources) as categories that open one at a time, with their templates
 * (and "Личные"/"Общие" headers) under them. A tap on a template hands its text to hIface as
 * Message(what=0, obj=text). A long press on a category adds a template (Main.cmd_show_add_templ); on
 * one of the operator's own templates (those with an id) it offers to change or delete it.
 */
public class ReordableListViewFragmentMy extends Fragment {

    /** the open category, kept across re-creation of the panel; -1 = none */
    public static int lastPos = -1;

    /**
     * Receives the chosen template texts; while it is null, taps send nothing.
     */
    public Handler hIface = null;

    private static class Node {
        final String title;
        final String text;
        /**
         * Filled only for nodes under a category; an empty id marks a node the operator cannot
         * change or delete.
         */
        String catid = "", id = "";
        final List<Node> children = new ArrayList<>();

        Node(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    private String json = null;
    private final List<Node> groups = new ArrayList<>();
    private ExpandableListView lv = null;
    private final TreeAdapter adapter = new TreeAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lv = new ExpandableListView(inflater.getContext());
        lv.setAdapter(adapter);
        lv.setOnGroupExpandListener(pos -> {
            // Collapsing the others keeps one category open at a time; the collapse listener may
            // clear lastPos during this loop, so lastPos is set after it.
            for (int i = 0; i < groups.size(); i++)
                if (i != pos && lv.isGroupExpanded(i)) lv.collapseGroup(i);
            lastPos = pos;
        });
        lv.setOnGroupCollapseListener(pos -> {
            if (lastPos == pos) lastPos = -1;
        });
        lv.setOnGroupClickListener((parent, v, pos, id) -> {
            Node g = groups.get(pos);
            // Returning false lets the list open or close a category that has children; a
            // childless category acts as a template itself.
            if (!g.children.isEmpty()) return false;
            send(g.text);
            return true;
        });
        lv.setOnChildClickListener((parent, v, groupPos, childPos, id) -> {
            send(groups.get(groupPos).children.get(childPos).text);
            return true;
        });
        lv.setOnItemLongClickListener((parent, v, pos, id) -> {
            // pos is a flat row position; unpacking it tells a category row from a template row.
            long packed = lv.getExpandableListPosition(pos);
            int g = ExpandableListView.getPackedPositionGroup(packed);
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                // Four empty fields mean a new template with no category, id, title or text
                // preset.
                Main.hCmd(Main.cmd_show_add_templ, new String[]{"", "", "", ""});
                return true;
            }
            Node n = groups.get(g).children.get(ExpandableListView.getPackedPositionChild(packed));
            // Returning false for a node without an id, such as a header or a shared template,
            // shows no menu.
            if (n.id.isEmpty()) return false;
            new AlertDialog.Builder(v.getContext()).setTitle(n.title).setItems(new String[]{
                    LocaleController.getString("izmenity", R.string.izmenity),
                    LocaleController.getString("udality", R.string.udality)}, (d, which) -> {
                // Item 0 is the change entry and item 1 the delete entry, in the order of the
                // array above.
                if (which == 0) Main.hCmd(Main.cmd_show_add_templ, new String[]{n.catid, n.id, n.title, n.text});
                else Main.hCmd(Main.cmd_remove_templ, new String[]{n.catid, n.id});
            }).show();
            return true;
        });
        show();
        return lv;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With lv null, show() does nothing until the view is created again.
        lv = null;
    }

    /**
     * Shows the templates of json; null shows the current ones again. Another site's templates start
     * with all categories closed.
     */
    public void GenerateDataSet(String json) {
        // A null json keeps the old text, and the same json again keeps the open category.
        if (json != null && !json.equals(this.json)) {
            this.json = json;
            lastPos = -1;
        }
        parse();
        show();
    }

    /**
     * Changed templates of the same site: the open category stays open.
     */
    public void Update(String json) {
        if (json != null) this.json = json;
        parse();
        show();
    }

    private void send(String text) {
        if (text == null || text.isEmpty() || hIface == null) return;
        hIface.obtainMessage(0, text).sendToTarget();
    }

    private void parse() {
        groups.clear();
        // groups is rebuilt from scratch on each call.
        MyJSONArray all = MyJSONObject.create(json).Get_arr("all");
        for (int i = 0; i < all.length(); i++) {
            MyJSONObject o = all.Get_jsonobj(i);
            // An entry with an empty title is skipped together with everything under it.
            if (o.Get_str("title").isEmpty()) continue;
            Node g = new Node(o.Get_str("title"), o.Get_str("text"));
            collect(o.Get_arr("children"), g.children);
            groups.add(g);
        }
    }

    // every node under a category, deeper levels in order after their parent
    private static void collect(MyJSONArray arr, List<Node> out) {
        // Example: children [A{children [a1, a2]}, B{children [b1]}] give the flat list A, a1, a2,
        // B, b1, so each header sits just above its own templates.
        for (int i = 0; i < arr.length(); i++) {
            MyJSONObject o = arr.Get_jsonobj(i);
            if (o.Get_str("title").isEmpty()) continue;
            Node n = new Node(o.Get_str("title"), o.Get_str("text"));
            n.catid = o.Get_str("catid");
            n.id = o.Get_str("id");
            out.add(n);
            collect(o.Get_arr("children"), out);
        }
    }

    private void show() {
        if (lv == null) return;
        // Saved first, because collapsing the open group below runs the collapse listener, which
        // sets lastPos to -1.
        int open = lastPos;
        adapter.notifyDataSetChanged();
        for (int i = 0; i < groups.size(); i++)
            if (lv.isGroupExpanded(i)) lv.collapseGroup(i);
        // Expanding runs the expand listener, which sets lastPos back to open; an index past the
        // new list, say lastPos 5 with 3 categories, leaves everything closed.
        if (open >= 0 && open < groups.size()) lv.expandGroup(open);
        else lastPos = -1;
    }

    private class TreeAdapter extends BaseExpandableListAdapter {
        @Override public int getGroupCount() { return groups.size(); }
        @Override public int getChildrenCount(int g) { return groups.get(g).children.size(); }
        @Override public Object getGroup(int g) { return groups.get(g); }
        @Override public Object getChild(int g, int c) { return groups.get(g).children.get(c); }
        /**
         * Ids are plain positions that shift when the data changes, which is why hasStableIds
         * returns false.
         */
        @Override public long getGroupId(int g) { return g; }
        @Override public long getChildId(int g, int c) { return c; }
        @Override public boolean hasStableIds() { return false; }

        @Override
        public boolean isChildSelectable(int g, int c) {
            // Header rows have empty text and are reported as not selectable; send() would ignore
            // their empty text in any case.
            return !groups.get(g).children.get(c).text.isEmpty();
        }

        @Override
        public View getGroupView(int g, boolean isExpanded, View convertView, ViewGroup parent) {
            return text(convertView, parent, android.R.layout.simple_expandable_list_item_1, groups.get(g).title, Typeface.NORMAL);
        }

        @Override
        public View getChildView(int g, int c, boolean isLast, View convertView, ViewGroup parent) {
            Node n = groups.get(g).children.get(c);
            // headers ("Личные шаблоны", "Общие шаблоны") are not templates
            return text(convertView, parent, android.R.layout.simple_list_item_1, n.title, n.text.isEmpty() ? Typeface.BOLD : Typeface.NORMAL);
        }

        private View text(View convertView, ViewGroup parent, int layout, String title, int style) {
            // A row handed back by the list is reused, otherwise one is inflated from layout.
            View v = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            TextView tv = v.findViewById(android.R.id.text1);
            tv.setText(title);
            // Set on every bind, because a reused row keeps the bold of a header it showed before.
            tv.setTypeface(null, style);
            return v;
        }
    }
}
