package com.garbenia.metalk;

import static com.garbenia.metalk.ChatOpenTest.chatItems;
import static com.garbenia.metalk.ChatOpenTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garbenia.metalk.core.face.chat.ChatAdapter;
import com.garbenia.metalk.core.query.get.In;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Send a text message; the server refuses one: resend, cancel; send a file. */
public class ChatSendTest extends StandInTest {

	@Test
	public void aTypedMessageShowsAtOnceThenGetsTheServersId() throws Exception {
		Main main = openChat("Пётр");
		String text = "Белые розы есть, 25 шт.";
		synchronized (server) { // the stand-in holds the request: the bubble shows before the answer
			send(main, text);
			assertEquals(text, last(main).m.text);
			assertEquals(1, last(main).m.status); // sending
			assertEquals("", ((EditText) main.chat.getView().findViewById(R.id.edSend)).getText().toString());
		}
		waitFor("the server's id", () -> last(main).m.status == -1);
		Map<String, Object> stored = lastOf(server.history(username()));
		assertEquals(text, stored.get("text"));
		assertEquals("operator", stored.get("whoSend"));
		assertEquals(stored.get("id"), last(main).m.sid);
	}

	@Test
	public void aRefusedMessageShowsTheReasonAndIsSentAgainOrCancelled() throws Exception {
		Main main = openChat("Нина");
		server.failNext("sendMessageToClient", "Посетитель закрыл чат");
		send(main, "Вы ещё здесь?");
		waitFor("the refusal", () -> last(main).m.status == 2);
		View row = row(main, "Вы ещё здесь?");
		TextView type = row.findViewById(R.id.tvType);
		assertEquals(View.VISIBLE, type.getVisibility());
		assertEquals("Посетитель закрыл чат", type.getText().toString());
		assertNotEquals("Вы ещё здесь?", lastOf(server.history(username())).get("text"));

		// a tap on the bubble: "copy" copies it and sends nothing
		row.findViewById(R.id.llBubble).performClick();
		AlertDialog menu = dialog();
		assertEquals("Копировать", menu.getListView().getAdapter().getItem(1));
		shadowOf(menu).clickOnItem(1);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Вы ещё здесь?", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
		assertEquals(2, last(main).m.status);

		// a tap on the bubble: "send" again
		row.findViewById(R.id.llBubble).performClick();
		menu = dialog();
		assertEquals("Отправить", menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		waitFor("the second try to reach the server", () -> last(main).m.status == -1);
		assertEquals("Вы ещё здесь?", lastOf(server.history(username())).get("text"));
		assertEquals(lastOf(server.history(username())).get("id"), last(main).m.sid);

		// a message still being sent: a tap on it cancels it
		synchronized (server) {
			send(main, "Отмените это");
			row(main, "Отмените это").findViewById(R.id.llBubble).performClick();
			AlertDialog cancel = dialog();
			assertEquals("Отмена", cancel.getListView().getAdapter().getItem(0));
			shadowOf(cancel).clickOnItem(0);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(texts(main).contains("Отмените это"));
		}
		// the request had gone out already; its answer doesn't bring the bubble back
		waitFor("the answer", () -> "Отмените это".equals(lastOf(server.history(username())).get("text")));
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertFalse(texts(main).contains("Отмените это"));
	}

	@Test
	public void aPickedFileIsUploadedThenItsLinkIsSent() throws Exception {
		Main main = openChat("Глеб");
		File file = new File(Environment.getExternalStorageDirectory(), "Download/Прайс.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "Розы — 150 ₽, тюльпаны — 90 ₽".getBytes(StandardCharsets.UTF_8));

		// "other" button → "send a file" → the system's picker
		main.chat.getView().findViewById(R.id.btnSendOther).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.send_file));
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		// the picker answers with the document of that file
		Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F" + Uri.encode("Прайс.txt"));
		synchronized (server) { // the upload waits: meanwhile the bubble shows the file being uploaded
			shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
			waitFor("the file's bubble", () -> texts(main).contains("Прайс.txt"));
			assertEquals(4, last(main).m.status);
		}

		waitFor("the link sent", () -> !texts(main).isEmpty() && last(main).m.status == -1);
		Map<String, Object> stored = lastOf(server.history(username()));
		String text = (String) stored.get("text");
		assertEquals(stored.get("id"), last(main).m.sid);
		assertEquals(text, last(main).m.text);
		assertTrue(text, text.matches("\\Q" + server.baseUrl() + "/files/\\E\\d+/.+ \\(Прайс\\.txt, 49 B\\)"));
		// the link gives the file
		try (InputStream in = new URL(text.substring(0, text.indexOf(' '))).openStream()) {
			assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
		}
	}

	// ------------------------------------------------------------------------------------------

	/** Before the first login of this JVM (a later login in it keeps the lists it loaded): the visitors who ask. */
	@BeforeClass
	public static void visitorsAsk() {
		for (String name : new String[]{"Пётр", "Нина", "Глеб"}) server.visitorWrites(server.visitorArrives("701", name), "Здравствуйте!");
	}

	/** The operator logs in and opens the chat of that visitor. */
	static Main openChat(String name) throws Exception {
		Main main = loginToMain();
		openVisitor(main, name);
		waitFor("the question", () -> texts(main).size() == 1);
		return main;
	}

	/** The visitor whose chat is open. */
	static String username() {
		return In.curUsername;
	}

	/** Types the text into the input and presses the send button. */
	static void send(Main main, String text) {
		((EditText) main.chat.getView().findViewById(R.id.edSend)).setText(text);
		main.chat.getView().findViewById(R.id.btnSend).performClick();
	}

	static ChatAdapter.Item last(Main main) {
		List<ChatAdapter.Item> items = chatItems(main);
		for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).m != null && !items.get(i).IsSepDate()) return items.get(i);
		throw new AssertionError("no messages");
	}

	static <T> T lastOf(List<T> l) {
		return l.get(l.size() - 1);
	}

	/** The row Chat's list shows for the message. */
	static View row(Main main, String text) {
		ListView lv = main.chat.getView().findViewById(R.id.listMessages);
		ChatAdapter a = main.chat.adapter;
		for (int i = a.getCount() - 1; i >= 0; i--)
			if (a.getItem(i).m != null && text.equals(a.getItem(i).m.text)) return a.getView(i, null, lv);
		throw new AssertionError("no row " + text);
	}

	static AlertDialog dialog() throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
