package com.garbenia.metalk;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.chat.users.UsersLastFragment;
import com.garbenia.metalk.core.face.chat.users.operschat.OpersChatAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The operators of each site with their online state. */
public class OperatorsTest extends StandInTest {

	@Test
	public void operatorsOnlineBySite() throws Exception {
		setSitePaid("701", true);  // the operators' list is for paid sites; 702 stays free
		Main main = loginToMain();
		ExpandableListView last = ListsTest.list(main, UsersLastFragment.class);
		assertEquals(List.of(), shown(last, "ЦВЕТЫ РОМАШКА"));

		// Борис logs in on his phone: the site's group shows him, the operators' list has him online
		callAs("boris@romashka.example", "boris-2024", "operatorAuth", "{\"token\":\"boris-phone\"}");
		waitFor("Борис online", () -> shown(last, "ЦВЕТЫ РОМАШКА").equals(List.of("Борис Кузнецов"))
				&& opers().equals("Садовый центр:; Цветы Ромашка: Борис Кузнецов=1; "));

		// He logs out: gone from the group, offline in the list
		callAs("boris@romashka.example", "boris-2024", "operatorLogout", "{\"token\":\"boris-phone\"}");
		waitFor("Борис offline", () -> opers().equals("Садовый центр:; Цветы Ромашка: Борис Кузнецов=0; ")
				&& shown(last, "ЦВЕТЫ РОМАШКА").isEmpty());
	}

	/** The operators the site's group shows as online (their avatars' descriptions). */
	static List<String> shown(ExpandableListView lv, String site) {
		ListsTest.rows(lv);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			ViewGroup strip = v.findViewById(R.id.llOpers);
			if (strip == null || !site.equals(ListsTest.text(v))) continue;
			if (strip.getVisibility() != View.VISIBLE) return r;
			for (int j = 0; j < strip.getChildCount(); j++) r.add(String.valueOf(strip.getChildAt(j).getContentDescription()));
		}
		return r;
	}

	/** The operators' list: site, then its operators with their state. */
	static String opers() {
		StringBuilder b = new StringBuilder();
		for (int g = 0; g < OpersChatAdapter.groups.size(); g++) {
			b.append(OpersChatAdapter.groups.get(g).sDomain).append(":");
			for (UICollection.ChatOperator o : OpersChatAdapter.items.get(g)) b.append(" ").append(o.sFio).append("=").append(o.status);
			b.append("; ");
		}
		return b.toString();
	}
}
