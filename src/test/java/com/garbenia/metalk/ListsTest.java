package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.chat.users.UsersAllFragment;
import com.garbenia.metalk.core.face.chat.users.UsersLastFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The visitor lists of Main (last talks, all online), hiding and closing chats. */
public class ListsTest extends StandInTest {

	@Test
	public void listsShowVisitorsBySiteAndCloseChats() throws Exception {
		Main main = loginToMain();
		ExpandableListView last = list(main, UsersLastFragment.class);
		waitRows(last, "ЦВЕТЫ РОМАШКА", "? Олег", "? Мария");
		String maria = username("Мария"), oleg = username("Олег");

		// A new visitor writes: a row with a badge of one unread message
		String irina = server.visitorArrives("701", "Ирина");
		server.visitorWrites(irina, "Добрый день");
		waitFor("Ирина with a badge", () -> rows(last).contains("? Ирина [1]"));

		// The "all" tab loads the visitors online, by site
		users(main).pager.setCurrentItem(1);
		ExpandableListView all = list(main, UsersAllFragment.class);
		waitRows(all, "САДОВЫЙ ЦЕНТР", "ЦВЕТЫ РОМАШКА", "Ирина [1]");

		// Hide her chat: gone from the visitors online (her talk stays), nothing sent
		longClick(all, "Ирина [1]");
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Скрыть чат", menu.getItems()[0].toString());
		menu.clickOnItem(0);
		waitRows(all, "САДОВЫЙ ЦЕНТР", "ЦВЕТЫ РОМАШКА");
		assertTrue(shows(last, "Ирина"));
		assertTrue(subscriptions().contains(irina));

		// Close the open chat with Мария: the row goes, the service unsubscribes the operator, the lists show again
		openVisitor(main, "Мария");
		SlidingMenu slidingMenu = main.findViewById(R.id.slidingmenulayout);
		assertFalse(slidingMenu.isMenuShowing());
		longClick(last, "? Мария");
		menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Закрыть чат", menu.getItems()[0].toString());
		menu.clickOnItem(0);
		waitFor("Мария closed", () -> !shows(last, "Мария") && !subscriptions().contains(maria) && slidingMenu.isMenuShowing());

		// Boris answers Олег, who has left the site: "close those who left" closes his chat
		callAs("boris@romashka.example", "boris-2024", "sendMessageToClient", "{\"user\":\"" + oleg + "\",\"text\":\"Доставка 500 ₽\"}");
		waitFor("Олег answered (no question mark)", () -> rows(last).contains("Олег"));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row(last, "ЦВЕТЫ РОМАШКА").findViewById(R.id.textCount).performClick();
		waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Вы хотите закрыть все чаты с посетителями, которые ушли с вашего сайта?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitRows(last, "ЦВЕТЫ РОМАШКА", "? Ирина [1]");  // Ирина is still on the site
		waitFor("Олег unsubscribed", () -> !subscriptions().contains(oleg));
	}

	static String username(String descr) {
		for (List<UICollection.User> site : UsersLastFragment.items)
			for (UICollection.User u : site) if (descr.equals(u.displayDescr.trim())) return u.username;
		throw new AssertionError("no " + descr);
	}

	@SuppressWarnings("unchecked")
	static List<String> subscriptions() {
		return (List<String>) server.operator("op5501_anna").get("subscriptions");
	}

	static Users users(Main main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof Users) return (Users) f;
		throw new AssertionError("no Users");
	}

	static ExpandableListView list(Main main, Class<? extends Fragment> cls) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f) && f.getView() != null) return f.getView().findViewById(R.id.lvUsersG);
		throw new AssertionError("no " + cls.getSimpleName());
	}

	/** The texts the rows show: a site's name for a group, a visitor's name and badge for a visitor. */
	static List<String> rows(ExpandableListView lv) {
		lv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1000, 4000);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			String t = text(lv.getChildAt(i));
			if (t != null) r.add(t);
		}
		return r;
	}

	static void waitRows(ExpandableListView lv, String... expected) throws Exception {
		try {
			waitFor("rows", () -> rows(lv).equals(List.of(expected)));
		} catch (AssertionError e) {
			assertEquals(List.of(expected), rows(lv));
		}
	}

	static boolean shows(ExpandableListView lv, String name) {
		return rows(lv).stream().anyMatch(r -> r.contains(name));
	}

	static String text(View v) {
		TextView g = v.findViewById(R.id.textGroup), n = v.findViewById(R.id.tvUserName), b = v.findViewById(R.id.tvUserNotif);
		if (g != null) return g.getText().toString();
		if (n == null) return null;
		// an icon (a glyph of the icon font) shows as "?"
		return n.getText().toString().replaceAll("[\uE000-\uF8FF]", "?").trim() + (b != null && b.getVisibility() == View.VISIBLE ? " [" + b.getText() + "]" : "");
	}

	static View row(ExpandableListView lv, String text) {
		rows(lv);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (text.equals(text(lv.getChildAt(i)))) return lv.getChildAt(i);
		throw new AssertionError("no row " + text);
	}

	static void longClick(ExpandableListView lv, String text) {
		View v = row(lv, text);
		int pos = lv.getPositionForView(v);
		lv.getOnItemLongClickListener().onItemLongClick(lv, v, pos, lv.getItemIdAtPosition(pos));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
