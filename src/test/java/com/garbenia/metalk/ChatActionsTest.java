/*
 * Robolectric tests that drive the Main activity against the test server from the base class. Each
 * test starts Main, opens a visitor's chat, acts on views and waits with waitFor until both the
 * screen and the server's recorded state match. The static helpers find views by the text they
 * show. They run the main looper so that dialogs and activity starts posted through handlers take
 * effect before they are read, and they read the clipboard.
 */
package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenia.metalk.core.db.UICollection;

import java.util.List;
import java.util.Map;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** In an open chat: edit/delete an own message, the menus on a message, images, typing. */
public class ChatActionsTest extends StandInTest {

	/** Taps the visitor in the last-talks list; returns its username once the chat shows its history. */
	static String openChat(Main main, String name) throws Exception {
		String u = openVisitor(main, name);
		// Waits until the chat adapter holds more than two items, which this test treats as the
		// history having arrived.
		waitFor("the history of " + name, () -> main.chat.adapter.getCount() > 2);
		return u;
	}

	/** The bubble (llBubble) of the shown message that contains text, or null. */
	static View bubble(Main main, String text) {
		// Only rows currently attached to the ListView are searched, so a message scrolled out of
		// view yields null; the match is a substring of the message text.
		ListView lv = main.findViewById(R.id.listMessages);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = lv.getChildAt(i).findViewById(R.id.tvMessage);
			if (tv != null && tv.getText().toString().contains(text)) return lv.getChildAt(i).findViewById(R.id.llBubble);
		}
		return null;
	}

	/** The dialog a tap opened (the app posts it through Main's handler). */
	static AlertDialog dialog() {
		// Runs pending main-looper tasks first, because the dialog is shown from a posted message
		// and would otherwise not exist yet.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The row of the visitor info panel that shows text (scrolled to), or null. */
	static View infoRow(Main main, String text) {
		RecyclerView rv = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.frag_new_user_info).getView();
		for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
			// Each adapter position is scrolled to and laid out before the attached children are
			// searched, since a RecyclerView only creates views for rows in view.
			rv.scrollToPosition(p);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < rv.getChildCount(); i++)
				if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
		}
		return null;
	}

	static String texts(View v) {
		// Concatenates the text of every TextView in the subtree, each followed by a newline;
		// views that are neither TextView nor ViewGroup add nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	static Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the next started-activity intent recorded for the application after idling, so
		// each call consumes one start and returns null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String clip() {
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// Reads the first item of the primary clip; it fails if nothing was copied yet.
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** Puts a PNG on the stand-in's file share, as a visitor's upload; returns its link. */
	static String uploadImage(String name, int w, int h) throws Exception {
		// Creates a blank RGB image of the given size and encodes it as PNG, so the preview size
		// later depends only on w and h.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", png);
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/LAPI/misc/fileShare.php").openConnection();
		c.setDoOutput(true);
		// The PNG bytes are Base64-encoded, then URL-encoded because the body is sent as form
		// fields; the reply is JSON whose fullURL field is the link.
		c.getOutputStream().write(("filename=" + name + "&base64=" + java.net.URLEncoder.encode(
				java.util.Base64.getEncoder().encodeToString(png.toByteArray()), "UTF-8")).getBytes("UTF-8"));
		String answer = new String(c.getInputStream().readAllBytes(), "UTF-8");
		return new org.json.JSONObject(answer).getString("fullURL");
	}

	static boolean hasText(List<Map<String, Object>> history, String text) {
		// Matches the whole text field exactly, so an edited message does not count as containing
		// its old text.
		for (Map<String, Object> m : history) if (text.equals(m.get("text"))) return true;
		return false;
	}

	@Test
	public void editAndDeleteOwnMessage() throws Exception {
		Main main = start();
		String u = openChat(main, "Мария");
		String old = "Здравствуйте! Да, есть 25 и 51 шт.", edited = "Да, есть 25, 51 и 101 шт.";

		bubble(main, old).performClick();
		// Item 1 of the bubble's menu puts the message into the input field and shows the
		// edit-send button in place of a normal send.
		shadowOf(dialog()).clickOnItem(1); // «Изменить»
		EditText ed = main.findViewById(R.id.edSend);
		assertEquals(old, ed.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnSendEditMessage).getVisibility());
		ed.setText(edited);
		main.findViewById(R.id.btnSendEditMessage).performClick();
		waitFor("the edit on the server", () -> hasText(server.history(u), edited));
		waitFor("the edited bubble", () -> bubble(main, edited) != null && ed.getText().length() == 0);
		assertFalse(hasText(server.history(u), old));

		bubble(main, edited).performClick();
		shadowOf(dialog()).clickOnItem(2); // «Удалить»
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the deletion on the server", () -> !hasText(server.history(u), edited));
		// A deleted message stays as a bubble showing the app's deletion placeholder text rather
		// than disappearing.
		waitFor("the deleted bubble", () -> bubble(main, UICollection.Message.del_mess_text) != null);
		assertNull(bubble(main, edited));
	}

	@Test
	public void menusOnLinksPhonesAndEmails() throws Exception {
		Main main = start();
		String u = openChat(main, "Олег");
		String text = "Звоните +79161234567, пишите oleg.k@mail.example, заказ https://flowers.romashka.example/order/42";
		server.visitorWrites(u, text);
		waitFor("the visitor's message", () -> bubble(main, "order/42") != null);

		// the message's menu: copy, then each phone, e-mail and link with its own actions
		bubble(main, "order/42").performClick();
		AlertDialog menu = dialog();
		// One copy item plus one item each for the phone, the e-mail and the link found in the
		// text gives four.
		assertEquals(4, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(0);
		assertEquals(text, clip());

		bubble(main, "order/42").performClick();
		shadowOf(dialog()).clickOnItem(1); // the phone
		// Choosing the phone opens a second dialog; its item 2 starts a dial intent with the
		// number as a tel URI.
		shadowOf(dialog()).clickOnItem(2); // «Позвонить»
		Intent call = started();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+79161234567", call.getDataString());

		bubble(main, "order/42").performClick();
		shadowOf(dialog()).clickOnItem(2); // the e-mail
		shadowOf(dialog()).clickOnItem(1); // «Сохранить» in the visitor's data
		waitFor("the e-mail saved on the server", () -> "oleg.k@mail.example".equals(server.visitor(u).get("email")));

		bubble(main, "order/42").performClick();
		shadowOf(dialog()).clickOnItem(3); // the link
		shadowOf(dialog()).clickOnItem(1); // «Открыть»
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://flowers.romashka.example/order/42", view.getDataString());

		// the visitor info panel: a long press on a phone, an e-mail or a page opens the AlertDialogMaster menu
		infoRow(main, "+79007654321").performLongClick();
		menu = dialog();
		assertEquals(3, menu.getListView().getCount()); // copy, call, SMS
		shadowOf(menu).clickOnItem(2);
		// The plus sign of the number arrives percent-encoded in the smsto URI, while the tel URI
		// below keeps it as is.
		assertEquals("smsto:%2B79007654321", started().getDataString());
		infoRow(main, "+79007654321").performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("tel:+79007654321", started().getDataString());
		infoRow(main, "+79007654321").performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("+79007654321", clip());

		// The e-mail row appears in the info panel only once the saved address comes back from the
		// server, so it is waited for rather than looked up at once.
		waitFor("the saved e-mail in the panel", () -> infoRow(main, "oleg.k@mail.example") != null);
		infoRow(main, "oleg.k@mail.example").performLongClick();
		shadowOf(dialog()).clickOnItem(1); // «Отправить email»
		assertEquals("mailto:oleg.k@mail.example", started().getDataString());

		infoRow(main, "Доставка").performLongClick();
		shadowOf(dialog()).clickOnItem(1); // «Открыть <страница>»
		assertEquals("https://flowers.romashka.example/delivery", started().getDataString());
	}

	@Test
	public void imageLinkShowsPreviewAndOpensViewer() throws Exception {
		Main main = start();
		String u = server.visitorArrives("701", "Ирина");
		String url = uploadImage("rose.png", 40, 30);
		server.visitorWrites(u, "Вот такие: " + url);
		openChat(main, "Ирина");
		waitFor("the visitor's message", () -> bubble(main, "rose.png") != null);

		// no preview yet: the app asks for a snippet, the server's "snippet" event brings it
		ViewGroup[] fl = new ViewGroup[1];
		// Polls until the row holding the bubble has exactly one image in flImages and its images
		// layout is visible; the one-element array carries the found view out of the lambda.
		waitFor("the preview in the bubble", () -> {
			View b = bubble(main, "rose.png");
			View row = b == null ? null : (View) b.getParent();
			fl[0] = row == null ? null : row.findViewById(R.id.flImages);
			return fl[0] != null && fl[0].getChildCount() == 1 && row.findViewById(R.id.imagesLayout).getVisibility() == View.VISIBLE;
		});
		// With the 40×30 image uploaded above, the preview width is 40 × 1.5 = 60.
		assertEquals(60, fl[0].getChildAt(0).getLayoutParams().width); // 1.5 × the image's size

		fl[0].getChildAt(0).performClick();
		Intent intent = started();
		assertEquals(ImageViewer.class.getName(), intent.getComponent().getClassName());
		// Builds the viewer from the same intent the tap started, so it starts with the extras
		// checked below.
		ImageViewer viewer = org.robolectric.Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
		RecyclerView pages = viewer.findViewById(R.id.recycler);
		assertEquals(1, pages.getAdapter().getItemCount());
		assertEquals(0, intent.getIntExtra("position", -1));
		assertTrue(intent.getStringExtra("images").contains("rose.png"));
		// Each page is itself a RecyclerView; position 1 of it, between the two empty places,
		// holds the view with id itemImage.
		RecyclerView page = (RecyclerView) pages.getChildAt(0); // the image between two empty places
		View image = page.getLayoutManager().findViewByPosition(1);
		assertEquals(R.id.itemImage, page.getLayoutManager().findViewByPosition(1).getId());
	}

	@Test
	public void typingGoesBothWays() throws Exception {
		Main main = start();
		String u = openChat(main, "Мария");

		((EditText) main.findViewById(R.id.edSend)).setText("Добрый");
		// Text set in the input is sent as the operator's typing state, which shows up on the
		// server's visitor record.
		waitFor("the operator's typing on the server", () -> "Добрый".equals(server.visitor(u).get("_operatorTyping")));

		View row = main.findViewById(R.id.llUserTyping);
		// The visitor-typing footer stays hidden until the visitor types, then shows the typed
		// text.
		assertEquals(View.GONE, row.getVisibility());
		server.visitorTypes(u, "Хочу заказать 51 розу");
		waitFor("the visitor's typing in the footer", () -> row.getVisibility() == View.VISIBLE);
		assertEquals("Хочу заказать 51 розу", ((TextView) row.findViewById(R.id.tvMessageText)).getText().toString());
	}
}
