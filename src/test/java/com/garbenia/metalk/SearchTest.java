package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garbenia.metalk.core.face.chat.users.search.SearchFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Past chats by text, site, operator and dates with paging; a visitor by client code; the open-client link. */
public class SearchTest extends StandInTest {

	@Test
	public void searchPastChatsAndOpenVisitors() throws Exception {
		Main main = loginToMain();
		ListsTest.users(main).pager.setCurrentItem(2);
		ListView lv = searchList(main);
		View form = lv.getChildAt(0);

		// By text on a site over the last month
		select(lv, R.id.spSite, 0);  // flowers.romashka.example
		select(lv, R.id.spFor, 2);   // month
		((EditText) form.findViewById(R.id.edSearch)).setText("розы");
		search(lv);
		assertEquals(List.of("Мария"), names(lv));
		String row = texts(lv.getChildAt(1)).toString();  // her last messages, the operator's named
		assertTrue(row, row.contains("Здравствуйте, есть ли белые розы?") && row.contains("Анна Смирнова"));
		lv.performItemClick(lv.getChildAt(1), 1, 0);  // a tap opens her chat
		waitForChat(main, "Мария");

		// By operator: Борис has answered Олег only
		String oleg = ListsTest.username("Олег");
		callAs("boris@romashka.example", "boris-2024", "sendMessageToClient", "{\"user\":\"" + oleg + "\",\"text\":\"Доставка 500 ₽\"}");
		((EditText) form.findViewById(R.id.edSearch)).setText("");
		select(lv, R.id.spOper, 2);
		assertEquals("Борис Кузнецов", ((Spinner) form.findViewById(R.id.spOper)).getSelectedItem());
		search(lv);
		assertEquals(List.of("Олег"), names(lv));

		// By dates: nothing in January 2020
		select(lv, R.id.spOper, 0);  // all operators
		select(lv, R.id.spFor, 3);   // period
		((TextView) form.findViewById(R.id.btnDateStart)).setText("2020-01-01");
		((TextView) form.findViewById(R.id.btnDateEnd)).setText("2020-01-31");
		search(lv);
		assertEquals(List.of(), names(lv));

		// Paging by 10: twelve chats this month, the rest loads when the list is scrolled to its end
		for (int i = 1; i <= 10; i++) server.visitorWrites(server.visitorArrives("701", "Гость " + i), "Вопрос " + i);
		select(lv, R.id.spFor, 2);
		search(lv);
		assertEquals(10, names(lv).size());
		View lastRow = lv.getChildAt(lv.getChildCount() - 2);  // above the loading footer
		lv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, lastRow.getTop() + 5, 0));
		waitFor("the second page", () -> names(lv).size() == 12);
		assertTrue(names(lv).containsAll(List.of("Мария", "Олег")));

		// The link onlinechat://open-client/?username=… while logged in: the launcher opens Main, which opens that visitor
		String sveta = visitorNamed("Светлана");
		Auth auth = Robolectric.buildActivity(Auth.class, new Intent(Intent.ACTION_VIEW, Uri.parse("onlinechat://open-client/?username=" + sveta))).setup().get();
		Intent next = shadowOf(auth).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		main = Robolectric.buildActivity(Main.class, next).setup().get();
		waitForChat(main, "Светлана");

		// By client code, from the menu
		searchByCode(main, String.valueOf(server.visitor(oleg).get("cc")));
		waitForChat(main, "Олег");

		// An unknown code: the service's answer is shown
		searchByCode(main, "424242");
		waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Посетитель не найден".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	static void searchByCode(Main main, String cc) {
		main.onOptionsItemSelected(menu(main).findItem(R.id.itemSearch));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edHashtag)).setText(cc);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits, letting the clock run, until the chat with that visitor is open (its name in the action bar). */
	static void waitForChat(Main main, String name) throws Exception {
		TextView title = main.getSupportActionBar().getCustomView().findViewById(R.id.tvUserName);
		waitFor("the chat with " + name, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return name.equals(title.getText().toString().trim());
		});
	}

	/** The stand-in's username of a visitor of its data. */
	static String visitorNamed(String descr) {
		for (int n = 1001; n < 1100; n++)
			try {
				if (descr.equals(server.visitor("v" + n).get("descr"))) return "v" + n;
			} catch (IllegalArgumentException e) {
				// no such visitor
			}
		throw new AssertionError("no visitor " + descr);
	}

	/** Presses "find" and waits for the answer. */
	static void search(ListView lv) throws Exception {
		View form = lv.getChildAt(0);
		form.findViewById(R.id.btnStarSearch).performClick();
		View pb = form.findViewById(R.id.pbLoading);
		assertEquals(View.VISIBLE, pb.getVisibility());
		waitFor("the search", () -> pb.getVisibility() == View.GONE);
	}

	static ListView searchList(Main main) throws Exception {
		ListView[] lv = new ListView[1];
		waitFor("the search page", () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (f instanceof SearchFragment && f.getView() != null) lv[0] = f.getView().findViewById(R.id.lvSearch);
			return lv[0] != null;
		});
		layout(lv[0]);
		return lv[0];
	}

	static void layout(View v) {
		v.requestLayout();
		v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 1000, 6000);
	}

	static void select(ListView lv, int spinner, int pos) {
		Spinner sp = lv.getChildAt(0).findViewById(spinner);
		sp.setSelection(pos);
		layout(lv);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The names of the chats found, in the order shown. */
	static List<String> names(ListView lv) {
		layout(lv);
		List<String> r = new ArrayList<>();
		for (int i = 1; i < lv.getChildCount(); i++) {
			TextView n = lv.getChildAt(i).findViewById(R.id.tvUserName);
			if (n != null) r.add(n.getText().toString());
		}
		return r;
	}

	static List<String> texts(View v) {
		List<String> r = new ArrayList<>();
		collect(v, r);
		return r;
	}

	static void collect(View v, List<String> r) {
		if (v instanceof TextView) r.add(((TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), r);
	}
}
