package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;


import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Actions on the visitor of the open chat, from the launcher on to the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitorActionsTest extends StandInTest {

	/** The flower site is paid for the whole class; the garden site stays free. */
	@BeforeClass
	public static void paidFlowerSite() {
		setSitePaid("701", true);
	}

	/** Taps the view that opens a popup menu and chooses the item. */
	private static void pick(Main main, int opener, int item) {
		choosePopupItem(main.findViewById(opener), item);
	}

	/** A visitor comes to the site and writes; returns its username. */
	static String waitingVisitor(String site, String name) {
		String u = server.visitorArrives(site, name);
		server.visitorWrites(u, "Вопрос от " + name);
		return u;
	}

	static boolean waits(String username) {
		return ((Number) server.visitor(username).get("haveNoAnswer")).intValue() == 1;
	}

	static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	// A comment that also finishes the question.
	@Test
	public void commentThatFinishesTheQuestion() throws Exception {
		Main main = start();
		String u = waitingVisitor("701", "Нина");
		openVisitor(main, "Нина");
		pick(main, R.id.btnFinishQuestion, R.id.itemHandleMark);
		AlertDialog d = shownDialog("Оставить комментарий по этому клиенту");
		((EditText) d.findViewById(R.id.edText)).setText("Перезвонить завтра");
		((CheckBox) d.findViewById(R.id.checkbox)).setChecked(true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the comment stored", () -> "Перезвонить завтра".equals(lastMessage(u).get("text")));
		assertEquals("operatorComment", lastMessage(u).get("messageType"));
		assertFalse(waits(u));
		waitFor("the comment in the chat", () -> chatShows(main, "Перезвонить завтра\nВопрос завершён"));
	}

	// An e-mail answer pre-filled with the chat (finish menu), and an SMS from a chosen sender (other popup).
	@Test
	public void emailWithTheChatAndSmsToTheVisitor() throws Exception {
		Main main = start();
		String u = openVisitor(main, "Мария");
		server.visitorWrites(u, "А жёлтые есть?");
		waitFor("the finish button", () -> main.findViewById(R.id.btnFinishQuestion).getVisibility() == View.VISIBLE);

		pick(main, R.id.btnFinishQuestion, R.id.itemHandleEmail);
		AlertDialog mail = shownDialog("Отправка письма на maria@mail.example");
		String text = ((EditText) mail.findViewById(R.id.edText)).getText().toString();
		assertTrue(text, text.contains("Здравствуйте, есть ли белые розы?") && text.contains("А жёлтые есть?"));
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the e-mail sent", () -> "email".equals(lastMessage(u).get("messageType")));
		assertTrue(String.valueOf(lastMessage(u).get("text")).contains("А жёлтые есть?"));

		pick(main, R.id.btnSendOther, R.id.itemSendSms);
		AlertDialog sms = shownDialog("Отправка SMS на номер +79001234567");
		((Spinner) sms.findViewById(R.id.spList)).setSelection(1);
		((EditText) sms.findViewById(R.id.edText)).setText("Жёлтые будут завтра");
		sms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the SMS sent", () -> "sms".equals(lastMessage(u).get("messageType")));
		assertEquals("Жёлтые будут завтра", lastMessage(u).get("text"));
		assertEquals("+79000000002", lastMessage(u).get("_source"));
	}

	// On a free site: rating and reminder show the upgrade dialog; the rating still goes out and the server's refusal shows.
	@Test
	public void freeSiteShowsTheUpgradeDialogForRatingAndReminder() throws Exception {
		Main main = start();
		String u = waitingVisitor("702", "Фёдор");
		openVisitor(main, "Фёдор");
		pick(main, R.id.btnSendOther, R.id.itemRate);
		shownDialog("Настало время апгрейда");
		assertEquals("Функция доступна на платном тарифе", message(shownDialog("Ошибка")));
		assertNull(server.visitor(u).get("_rateRequested"));

		shownDialog("Ошибка").dismiss();
		shownDialog("Настало время апгрейда").dismiss();
		pick(main, R.id.llUserName, R.id.itemCreateRemind);
		shownDialog("Настало время апгрейда");
	}

	// On a paid site: a rating request and a reminder reach the server.
	@Test
	public void ratingRequestAndReminderOnAPaidSite() throws Exception {
		Main main = start();
		String u = waitingVisitor("701", "Алла");
		openVisitor(main, "Алла");
		pick(main, R.id.btnSendOther, R.id.itemRate);
		waitFor("the rating requested", () -> server.visitor(u).get("_rateRequested") != null);

		pick(main, R.id.llUserName, R.id.itemCreateRemind);
		AlertDialog d = shownDialog("Создать себе напоминание");
		String date = ((EditText) d.findViewById(R.id.textDatePicker)).getText().toString();
		String time = ((EditText) d.findViewById(R.id.textTimePicker)).getText().toString();
		((EditText) d.findViewById(R.id.textRemind)).setText("Узнать про заказ");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Напоминание создано на " + date + " " + time, message(shownDialog("Сообщение")));
		Map<?, ?> reminder = (Map<?, ?>) ((List<?>) server.visitor(u).get("_reminders")).get(0);
		assertEquals("Узнать про заказ", reminder.get("text"));
	}

	// The rhetorical question, sending to the CRM and closing the dialog, from the visitor menu.
	@Test
	public void rhetoricalQuestionCrmAndCloseDialog() throws Exception {
		Main main = start();
		String u = waitingVisitor("701", "Лев");
		openVisitor(main, "Лев");
		pick(main, R.id.llUserName, R.id.itemRitoric);
		waitFor("the question finished", () -> !waits(u) && main.findViewById(R.id.btnFinishQuestion).getVisibility() == View.GONE);

		pick(main, R.id.llUserName, R.id.itemSendToCrm);
		waitFor("the visitor sent to the CRM", () -> server.visitor(u).get("_crm") != null);

		pick(main, R.id.llUserName, R.id.itemCloseDialog);
		assertEquals("Диалог закрыт", message(shownDialog("Сообщение")));
		assertTrue(((Map<?, ?>) server.visitor(u).get("dialog")).isEmpty());
	}

	// Sharing the link to the visitor and calling the visitor hand over to Android.
	@Test
	public void shareTheLinkAndCallTheVisitor() throws Exception {
		Main main = start();
		String maria = openVisitor(main, "Мария");
		pick(main, R.id.llUserName, R.id.itemShareDialog);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("onlinechat://open-client/?username=" + maria, share.getStringExtra(Intent.EXTRA_TEXT));

		pick(main, R.id.llUserName, R.id.itemMakeCall);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+79001234567", call.getDataString());
	}

	// The visited pages screen lists the pages the server has for the visitor.
	@Test
	public void visitedPages() throws Exception {
		Main main = start();
		waitingVisitor("701", "Ксения");
		openVisitor(main, "Ксения");
		pick(main, R.id.llUserName, R.id.itemVisitPages);
		VisitPages pages = Robolectric.buildActivity(VisitPages.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) pages.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		waitFor("the pages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		Map<?, ?> page = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("Цветы Ромашка", page.get("title"));
		assertTrue(String.valueOf(page.get("info")).endsWith("https://flowers.romashka.example/"));
	}

	// Finish the current question, then all questions, from the finish button's menu. Runs last (name order):
	// it leaves no visitor waiting, and the lists the other tests start from hold the waiting visitors.
	@Test
	public void z_finishCurrentThenAllQuestions() throws Exception {
		Main main = start();
		String u1 = waitingVisitor("701", "Пётр"), u2 = waitingVisitor("701", "Ирина"), u3 = waitingVisitor("701", "Глеб");
		openVisitor(main, "Пётр");
		View finish = main.findViewById(R.id.btnFinishQuestion);
		assertEquals(View.VISIBLE, finish.getVisibility());
		pick(main, R.id.btnFinishQuestion, R.id.itemHandleCur);
		waitFor("Пётр's question finished", () -> !waits(u1) && finish.getVisibility() == View.GONE);
		assertTrue(waits(u2));

		openVisitor(main, "Ирина");
		server.failNext("finishAllNotAnswered", "Вопросы уже завершены");
		pick(main, R.id.btnFinishQuestion, R.id.itemHandleAll);
		AlertDialog refused = shownDialog(Main.logout_title_2);
		assertEquals("Вопросы уже завершены", shadowOf(refused).getMessage().toString());
		refused.dismiss();
		assertTrue(waits(u2) && waits(u3));
		pick(main, R.id.btnFinishQuestion, R.id.itemHandleAll);
		waitFor("all questions finished", () -> !waits(u2) && !waits(u3) && finish.getVisibility() == View.GONE);
	}
}
