package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;


import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The operator sends the visitor a payment form, a data form or an html tab from the chat's "other" menu. */
public class TabsTest extends StandInTest {

	/** The flower site is paid for the whole class (the app reads the tariff at login); the garden site stays free. */
	@BeforeClass
	public static void paidFlowerSite() {
		setSitePaid("701", true);
	}

	/** A visitor comes to the site and writes; then the operator logs in and opens its chat. Returns Main. */
	Main chatWith(String site, String name) throws Exception {
		server.visitorWrites(server.visitorArrives(site, name), "Здравствуйте");
		app = startMain(login(LOGIN, PASSWORD).get());
		openVisitor(app.get(), name);
		return app.get();
	}

	static Map<String, Object> lastMessage() {
		return lastMessage(Chat.curUser.username);
	}

	@Test
	public void paymentWithTheOperatorsSum() throws Exception {
		Main main = chatWith("701", "Роман");
		choosePopupItem(main.findViewById(R.id.btnSendOther), R.id.payment);
		AlertDialog d = shownDialog("Оплата");
		((Spinner) d.findViewById(R.id.spPayForm)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, d.findViewById(R.id.edSumm).getVisibility());
		((EditText) d.findViewById(R.id.edSumm)).setText("1500");
		((EditText) d.findViewById(R.id.edComment)).setText("за букет");
		((Spinner) d.findViewById(R.id.spViewType)).setSelection(1);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the payment in the chat", () -> chatShows(main, "Отправлена форма оплаты «Оплата заказа»"));
		Map<String, Object> msg = lastMessage();
		assertEquals("Оплата «Оплата заказа»: 1500 руб. за букет", msg.get("text"));
		assertEquals(Map.of("type", "payment", "id", "31", "showType", "button", "answerVariant", ""), msg.get("_tab"));
	}

	@Test
	public void dataFormAndHtmlTab() throws Exception {
		Main main = chatWith("701", "Вадим");
		choosePopupItem(main.findViewById(R.id.btnSendOther), R.id.form);
		AlertDialog form = shownDialog("Отправка формы сбора данных");
		((Spinner) form.findViewById(R.id.spForm)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the form in the chat", () -> chatShows(main, "Отправлена форма сбора данных «Заявка на доставку»"));
		assertEquals(Map.of("type", "form", "id", "41", "showType", "show", "answerVariant", ""), lastMessage().get("_tab"));

		choosePopupItem(main.findViewById(R.id.btnSendOther), R.id.html);
		AlertDialog html = shownDialog("Отправка информационной вкладки");
		((Spinner) html.findViewById(R.id.spForm)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		html.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the tab in the chat", () -> chatShows(main, "Отправлена вкладка «Схема проезда»"));
		assertEquals(Map.of("type", "html", "id", "51", "showType", "show", "answerVariant", ""), lastMessage().get("_tab"));
	}

	/** On a free site the upgrade dialog shows, the payment dialog still opens, and the server's refusal shows. */
	@Test
	public void freeSiteShowsTheUpgradeDialog() throws Exception {
		Main main = chatWith("702", "Зоя");
		choosePopupItem(main.findViewById(R.id.btnSendOther), R.id.payment);
		shownDialog("Настало время апгрейда");
		AlertDialog d = shownDialog("Оплата");
		((Spinner) d.findViewById(R.id.spPayForm)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Функция доступна на платном тарифе", shadowOf(shownDialog("Ошибка")).getMessage().toString());
		assertEquals("client", lastMessage().get("whoSend"));
	}
}
