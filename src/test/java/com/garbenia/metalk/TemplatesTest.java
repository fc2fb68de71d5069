/*
 * Robolectric tests for the chat screen's reply-template panel and the search that suggests
 * templates while typing, run against the test server. A static block sets site 701 paid and
 * leaves 702 free. The helpers work on the panel's ExpandableListView: tap and longPress find a
 * row by its whole text and click or long-click it at its flat position, and panelRows opens the
 * panel when Chat.bShowTempl is false and expands a single category. serverTemplate reads the
 * server's copy of a template by name. The tests cover the upgrade dialog on the free site,
 * inserting a template from the panel and from the search, and creating, editing and deleting an
 * operator's own template, polling with waitFor wherever the server or panel changes later.
 */
package com.garbenia.metalk;

import static com.garbenia.metalk.ChatActionsTest.dialog;
import static com.garbenia.metalk.ChatActionsTest.openChat;
import static com.garbenia.metalk.ChatActionsTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.garbenia.metalk.core.Config;

import it.sephiroth.android.library.widget.HListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Reply templates in a chat (a paid site's feature). */
public class TemplatesTest extends StandInTest {
	static {
		setSitePaid("701", true); // 702 stays on the free tariff
	}

	static ExpandableListView panel(Main main) {
		return (ExpandableListView) main.chat.getChildFragmentManager().findFragmentById(R.id.frag_templs).getView();
	}

	/** Taps the row of the list that shows title (a category opens, a template is taken). */
	static void tap(ListView lv, String title) {
		// Runs pending main-looper work first, so the list has laid out its current rows before
		// they are scanned.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texts(lv.getChildAt(i)).equals(title + "\n")) {
				// The flat list position, not the group or child index, is what performItemClick
				// and getItemIdAtPosition take, and the list maps it back to a group or a child.
				int pos = lv.getPositionForView(lv.getChildAt(i));
				lv.performItemClick(lv.getChildAt(i), pos, lv.getItemIdAtPosition(pos));
				// Idles again, so the click's posted effects, such as a group expanding or text
				// reaching edSend, are finished when the caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// Lists the rows that were shown, so a failure says what the panel held instead.
		throw new AssertionError("no row " + title + " in " + texts(lv));
	}

	static void longPress(ExpandableListView lv, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texts(lv.getChildAt(i)).equals(title + "\n")) {
				int pos = lv.getPositionForView(lv.getChildAt(i));
				// Passes the same flat position and id as tap, but calls the listener directly and
				// does not idle afterwards.
				lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(i), pos, lv.getItemIdAtPosition(pos));
				return;
			}
		throw new AssertionError("no row " + title + " in " + texts(lv));
	}

	@Test
	public void freeSiteShowsTheUpgradeDialog() throws Exception {
		String u = server.visitorArrives("702", "Пётр");
		server.visitorWrites(u, "Есть ли саженцы вишни?");
		Main main = start();
		openChat(main, "Пётр");

		main.findViewById(R.id.btnTempls).performClick();
		AlertDialog d = dialog();
		assertEquals("Настало время апгрейда", shadowOf(d).getTitle().toString());
		WebView web = d.findViewById(R.id.webView);
		assertEquals(server.baseUrl() + "/support/paidVersionAdvertise.php?orgID=5501&siteID=702", shadowOf(web).getLastLoadedUrl());
		assertFalse(Chat.bShowTempl);
		// A height of 0 shows the panel was never opened; the paid-site test expects 250 once it
		// is.
		assertEquals(0, panel(main).getHeight());
	}

	@Test
	public void panelAndSearchInsertTemplates() throws Exception {
		Main main = start();
		// the setting «Искать шаблоны при наборе», as the settings screen stores it when it closes
		RuntimeEnvironment.getApplication().getSharedPreferences(Config.settings, Context.MODE_PRIVATE).edit()
				.putBoolean(Config.key_chat_search_templs, true).commit();
		// Re-reads the stored preferences, so the search setting written just above takes effect
		// before the chat opens.
		Config.FillSettings();
		openChat(main, "Мария");
		EditText ed = main.findViewById(R.id.edSend);

		main.findViewById(R.id.btnTempls).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(250, panel(main).getHeight());
		tap(panel(main), "Приветствия");
		tap(panel(main), "Здравствуйте");
		assertEquals("Здравствуйте! Чем могу помочь?", ed.getText().toString());
		assertFalse(Chat.bShowTempl);

		ed.setText("");
		ed.setText("сро");
		HListView found = main.findViewById(R.id.tempListView);
		// The search answer arrives later, so this polls until exactly one template matches "сро"
		// and its strip is visible.
		waitFor("the search result", () -> found.getAdapter().getCount() == 1 && main.findViewById(R.id.llViewTempl).getVisibility() == View.VISIBLE);
		// Each child of the HListView is a ViewGroup, and its first child is the view that shows
		// the template name and takes the click.
		View item = ((ViewGroup) found.getChildAt(0)).getChildAt(0);
		assertEquals("Сроки\n", texts(item));
		item.performClick();
		assertEquals("Доставляем в течение дня по городу.", ed.getText().toString());
	}

	/** The shown rows of the templates panel, with the category opened. */
	static String panelRows(Main main, String category) {
		if (!Chat.bShowTempl) main.findViewById(R.id.btnTempls).performClick();
		ExpandableListView lv = panel(main);
		// Collapses every group first because a click on a group header toggles it, so a category
		// left open by an earlier call would close instead of opening.
		for (int g = 0; g < lv.getExpandableListAdapter().getGroupCount(); g++) lv.collapseGroup(g);
		tap(lv, category);
		return texts(lv);
	}

	static Map<String, Object> serverTemplate(String name) {
		for (Map<String, Object> t : server.templates("701")) if (name.equals(t.get("name"))) return t;
		return null;
	}

	@Test
	public void addEditAndRemoveOwnTemplate() throws Exception {
		Main main = start();
		openChat(main, "Мария");

		panelRows(main, "Доставка");
		longPress(panel(main), "Доставка"); // a category: a new template
		AlertDialog d = dialog();
		assertEquals("Редактирование шаблона", shadowOf(d).getTitle().toString());
		Spinner categ = d.findViewById(R.id.spTempCateg);
		// Selects the entry whose text matches; with no match the spinner keeps its current
		// selection.
		for (int i = 0; i < categ.getCount(); i++) if ("Доставка".equals(categ.getItemAtPosition(i))) categ.setSelection(i);
		((EditText) d.findViewById(R.id.edName)).setText("Упаковка");
		((EditText) d.findViewById(R.id.edText)).setText("Упакуем в крафт бесплатно.");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the new template on the server", () -> serverTemplate("Упаковка") != null);
		Map<String, Object> t = serverTemplate("Упаковка");
		assertEquals("12", t.get("categoryID"));
		assertEquals("op5501_anna", t.get("_owner"));
		// Polled through panelRows, which reopens and re-expands the panel on each check, because
		// the panel changes only after the server's update reaches the app.
		waitFor("the new template in the panel", () -> panelRows(main, "Доставка").contains("Упаковка\n"));

		panelRows(main, "Доставка");
		longPress(panel(main), "Упаковка"); // an own template: change or delete
		// Item 0 of the list the long press opened leads to the filled edit dialog checked next.
		dialog().getListView().performItemClick(null, 0, 0);
		d = dialog();
		assertEquals("Упаковка", ((EditText) d.findViewById(R.id.edName)).getText().toString());
		((EditText) d.findViewById(R.id.edText)).setText("Упакуем в крафт и ленту бесплатно.");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the edit on the server", () -> "Упакуем в крафт и ленту бесплатно.".equals(serverTemplate("Упаковка").get("text")));
		panelRows(main, "Доставка");
		tap(panel(main), "Упаковка");
		assertEquals("Упакуем в крафт и ленту бесплатно.", ((EditText) main.findViewById(R.id.edSend)).getText().toString());

		panelRows(main, "Доставка");
		longPress(panel(main), "Упаковка");
		// Item 1 leads to a confirmation dialog, and its positive button sends the removal.
		dialog().getListView().performItemClick(null, 1, 1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // «Продолжить»
		waitFor("the removal on the server", () -> serverTemplate("Упаковка") == null);
		waitFor("the template gone from the panel", () -> !panelRows(main, "Доставка").contains("Упаковка\n"));
	}
}
