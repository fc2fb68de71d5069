/*
 * Shows operator chats grouped by site in an expandable list, built from a snapshot of
 * G.uiCollection taken when the view is created. The OpersChatAdapter is wrapped in a
 * WrapperExpandableListAdapter before it is set on the list. Later data reaches the adapter only
 * through Update, which is ignored until the view exists. ResetStatic empties the adapter's static
 * group and item lists.
 */
package com.garbenia.metalk.core.face.chat.users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.garbenia.metalk.G;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.chat.users.operschat.OpersChatAdapter;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetChatOpers;

import java.util.List;

public class OpersChatFragment extends Fragment {
	LayoutInflater mInflater;

	ExpandableListView lv = null;
	OpersChatAdapter adapter = null;
    WrapperExpandableListAdapter adapterWrap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inf;
		//list sites
		View v = inf.inflate(R.layout.users_expandablelist, null);

        // The snapshot is read under the G.uiCollection lock. A null snapshot still yields an
        // adapter, built with null lists.
        StructGetChatOpers structSites = null;
        synchronized (G.uiCollection) {
            structSites = G.uiCollection.GetChatOpers();
        }

        if(structSites==null) adapter = new OpersChatAdapter(getActivity(), null, null);
        else adapter = new OpersChatAdapter(getActivity(), structSites.sites, structSites.chatOpers);

        adapterWrap = new WrapperExpandableListAdapter(adapter);
        lv = v.findViewById(R.id.lvUsersG);
        lv.setAdapter(adapterWrap);

        // Every group starts expanded, with groups counted on the unwrapped adapter.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            lv.expandGroup(i);
        }

        return v;
	}

	public void Update(List<UICollection.Site> sites, List<List<UICollection.ChatOperator>> users) {
        if(adapter==null) return;

        adapter.update(sites, users);
	}

	public static void ResetStatic() {
        OpersChatAdapter.groups.clear();
        OpersChatAdapter.items.clear();
    }
}
