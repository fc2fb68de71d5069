package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The visitor card (NewUserInfo) of the open chat, opened from the visitor menu. */
public class VisitorCardTest extends StandInTest {

	/** It shows the visitor's data and the site's filled custom fields; edits, an added field and the flag reach the server. */
	@Test
	public void cardShowsTheVisitorAndSendsEditsAndTheFlag() throws Exception {
		Main main = loginToMain();
		String u = openVisitor(main, "Мария");
		visitorMenu(main);
		String localTime = DateTimeFormatter.ofPattern("HH:mm").format(ZonedDateTime.now(ZoneOffset.ofHours(3)));
		choosePopupItem(R.id.itemShowUserInfo);
		assertTrue(((SlidingMenu) main.findViewById(R.id.slidingmenulayout)).isSecondaryMenuShowing());
		RecyclerView form = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.frag_new_user_info).getView();
		List<String> shown = new ArrayList<>();
		for (TextView t : formViews(form)) shown.add(t.getText().toString());
		assertTrue(shown.toString(), shown.containsAll(List.of("Мария", "+79001234567", "maria@mail.example", "Россия, Москва",
				"Номер заказа", "A-1024", "Доставка", "Курьер")));
		// the visitor's local time, from an offset of 10800 seconds (UTC+3); read before and after, as a minute may turn
		assertTrue(shown.toString(), shown.contains(localTime)
				|| shown.contains(DateTimeFormatter.ofPattern("HH:mm").format(ZonedDateTime.now(ZoneOffset.ofHours(3)))));

		// the name: typed and confirmed, sent a second later; the server's update renames the chat
		type(find(formViews(form), "Мария"), "Мария Иванова");
		waitFor("the name on the server", () -> "Мария Иванова".equals(server.visitor(u).get("descr")));
		TextView title = main.getSupportActionBar().getCustomView().findViewById(R.id.tvUserName);
		waitFor("the new name in the chat's title", () -> "Мария Иванова".equals(title.getText().toString()));

		// an empty custom field of the site, added through "add a new field", then filled
		find(formViews(form), "Добавить новое поле").performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(pick).clickOnItem(pickerOptions(pick).indexOf("Адрес"));
		List<TextView> rows = formViews(form);
		EditText address = (EditText) rows.get(rows.indexOf(find(rows, "Адрес")) + 1);
		type(address, "ул. Садовая, 5");
		waitFor("the address on the server", () -> "ул. Садовая, 5".equals(((Map<?, ?>) server.visitor(u).get("customData")).get("address")));

		// the flag
		formViews(form);
		CompoundButton red = form.findViewById(R.id.formFlagRed), off = form.findViewById(R.id.formFlagOff);
		assertTrue(off.isChecked());
		red.performClick();
		waitFor("the flag on the server", () -> "red".equals(server.visitor(u).get("flag")));
		waitFor("the flag before the name in the chat's title", () -> title.getText().toString().matches(".+ Мария Иванова"));
		formViews(form);
		assertTrue(red.isChecked());
		assertFalse(off.isChecked());

		// a choice made while another operator's change redraws the card goes to the field whose picker was opened
		find(formViews(form), "Курьер").performClick();
		AlertDialog delivery = ShadowAlertDialog.getLatestAlertDialog();
		callAs("boris@romashka.example", "boris-2024", "changeClientDescrByOperator", "{\"username\":\"" + u + "\",\"order_no\":\"\"}");
		waitFor("the card without the order number", () -> formViews(form).stream().noneMatch(t -> "A-1024".equals(t.getText().toString())));
		shadowOf(delivery).clickOnItem(pickerOptions(delivery).indexOf("Самовывоз"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		waitFor("the delivery on the server", () -> "Самовывоз".equals(((Map<?, ?>) server.visitor(u).get("customData")).get("delivery")));
		assertEquals("ул. Садовая, 5", ((Map<?, ?>) server.visitor(u).get("customData")).get("address"));
	}

	/** Types into a text row and confirms; the card sends the change a second later. */
	private static void type(TextView field, String text) {
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private static List<String> pickerOptions(AlertDialog d) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) r.add(String.valueOf(d.getListView().getAdapter().getItem(i)));
		return r;
	}

	private static TextView find(List<TextView> views, String text) {
		for (TextView t : views) if (text.equals(t.getText().toString())) return t;
		throw new AssertionError("no row shows " + text);
	}

	/** The card's rows laid out at full length; their text views, top to bottom. */
	private static List<TextView> formViews(RecyclerView form) {
		form.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		form.layout(0, 0, 1080, 20000);
		List<TextView> r = new ArrayList<>();
		for (int i = 0; i < form.getChildCount(); i++) texts(form.getChildAt(i), r);
		return r;
	}

	private static void texts(View v, List<TextView> r) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) r.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), r);
	}
}
