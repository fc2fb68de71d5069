/*
 * Checks the notifications the app posts while the operator is logged in, the app is in the
 * background and PushService is connected: their titles and texts, their reply, read and
 * rhetorical actions, the tap on a target-visitor notification, and the repeat jobs. The server's
 * visitor history and counters confirm each action's effect. Notifications are looked up by id in
 * the shadow NotificationManager: 0 for a message, 1 for a target visitor, 2 for a visitor waiting
 * for an answer. The action helper waits for a notification and picks its action by title.
 */
package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.notif.RepeatNotificationNewMessageJobService;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NotificationsTest extends StandInTest {
	/**
	 * Robolectric's shadow of this manager keeps posted notifications by id until they are
	 * cancelled.
	 */
	private final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

	private static String text(Notification n, String key) {
		// String.valueOf turns a missing extra into the text "null", so a failed equals reports
		// that instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	private static String str(int id) {
		// Resolves a string resource so the comparisons follow the app's current strings.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private Notification.Action action(int id, int title) throws Exception {
		// Waits for the notification, then returns the first action whose title equals the
		// resolved string, for example R.string.otvetit on id 0.
		waitRunning("notification " + id, () -> shadowOf(nm).getNotification(id) != null);
		for (Notification.Action a : shadowOf(nm).getNotification(id).actions)
			if (a.title.toString().equals(str(title))) return a;
		throw new AssertionError("no action " + str(title));
	}

	private static Map<String, Object> last(String u) {
		// Returns the newest entry; an empty history makes get(-1) throw
		// IndexOutOfBoundsException.
		List<Map<String, Object>> h = server.history(u);
		return h.get(h.size() - 1);
	}

	@After
	public void tearDown() throws Exception {
		// An @After method runs after failed tests too, so each test ends with the process killed.
		killProcess();
	}

	@Test
	public void messageNotificationActionsReachTheVisitor() throws Exception {
		loginToBackground();
		pushServiceConnected();
		// The returned username is the key for every later server lookup in this test.
		String u = server.visitorArrives("701", "Ирина");

		// Reply from the notification: the text reaches the visitor, the question is read.
		server.visitorWrites(u, "Есть ли доставка?");
		waitRunning("the waiting-for-answer notification", () -> shadowOf(nm).getNotification(2) != null);
		// Id 2 carries the waiting-for-answer title and the visitor's name as its text.
		assertEquals(str(R.string.klient_oghidaet_otveta), text(shadowOf(nm).getNotification(2), Notification.EXTRA_TITLE));
		assertEquals("Ирина", text(shadowOf(nm).getNotification(2), Notification.EXTRA_TEXT));
		Notification.Action reply = action(0, R.string.otvetit);
		Intent fill = new Intent();
		Bundle answer = new Bundle();
		answer.putString("reply_from_last_notification", "Да, доставляем");
		// addResultsToIntent takes from the bundle only values under each RemoteInput's result
		// key, so this key must match the reply action's input or the fill intent gets no text.
		RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fill, answer);
		// Sending with a fill intent merges its extras into the pending intent, and that is how
		// the reply text reaches the app.
		reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, fill);
		waitRunning("the reply at the visitor", () -> "Да, доставляем".equals(last(u).get("text")));
		assertEquals("operator", last(u).get("whoSend"));
		// Entry 0 is the first question; the reply must mark it read and also clear notification
		// 0.
		waitRunning("the question read", () -> "readed".equals(server.history(u).get(0).get("status"))
				&& shadowOf(nm).getNotification(0) == null);

		// Mark read.
		server.visitorWrites(u, "А сколько стоит?");
		action(0, R.string.prochitano).actionIntent.send();
		waitRunning("the message read", () -> "readed".equals(last(u).get("status")) && shadowOf(nm).getNotification(0) == null);

		// Rhetorical question: no answer is awaited any more.
		server.visitorWrites(u, "Спасибо!");
		// The counter is read as Number because the server value may arrive as Integer or Long; 1
		// means one question awaits an answer.
		waitRunning("waiting for an answer", () -> ((Number) server.visitor(u).get("haveNoAnswer")).intValue() == 1);
		action(0, R.string.ritoricheskiy).actionIntent.send();
		// Rhetorical both resets the counter to 0 and marks the message read.
		waitRunning("the question rhetorical", () -> ((Number) server.visitor(u).get("haveNoAnswer")).intValue() == 0
				&& "readed".equals(last(u).get("status")) && shadowOf(nm).getNotification(0) == null);
	}

	@Test
	public void tappingTheTargetNotificationOpensTheChat() throws Exception {
		// The controller is kept so Main can be destroyed before the tap.
		ActivityController<Main> main = loginToBackground();
		pushServiceConnected();
		String u = server.visitorArrives("702", "Павел", "Заказ букета");
		waitRunning("the target notification", () -> shadowOf(nm).getNotification(1) != null);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(str(R.string.celevoy_klient), text(n, Notification.EXTRA_TITLE));
		// The text is the site's name, a bar, then the visitor's name.
		assertEquals("Садовый центр | Павел", text(n, Notification.EXTRA_TEXT));

		// The tap starts Main anew (clearing the task) with the notification's action; Main opens that visitor's chat.
		main.destroy();
		n.contentIntent.send();
		// The activity the tap started is taken from the application's shadow and built with
		// setup, which runs Main through create, start and resume.
		Robolectric.buildActivity(Main.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		waitRunning("the chat with Павел", () -> Chat.curUser != null && u.equals(Chat.curUser.username)
				&& shadowOf(nm).getNotification(1) == null);
	}

	@Test
	public void repeatNotificationsWhileMessagesStayUnread() throws Exception {
		// Settings: repeat the new-message and new-dialog notifications every minute, saved as the settings screen does.
		RuntimeEnvironment.getApplication().getSharedPreferences(Config.settings, 0).edit()
				.putString(Config.key_notif_message_repeat, "1").putString(Config.key_new_dialog_notification_repeat, "1").commit();
		// FillSettings runs under the lock on Config.pref_settings, loading the new repeat values
		// into Config before login.
		synchronized (Config.pref_settings) {
			Config.FillSettings();
		}
		loginToBackground();
		pushServiceConnected();
		String u = server.visitorArrives("701", "Ирина");
		server.visitorWrites(u, "Есть ли доставка?");
		JobScheduler js = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Job 3 repeats the new-message notification and job 4 the new-dialog one; both must be
		// pending once notification 0 is up.
		waitRunning("the repeat jobs", () -> shadowOf(nm).getNotification(0) != null
				&& shadowOf(js).getPendingJob(3) != null && shadowOf(js).getPendingJob(4) != null);
		// A setting of "1" minute gives 60000 ms minimum latency.
		assertEquals(60000, shadowOf(js).getPendingJob(3).getMinLatencyMillis());
		assertEquals(60000, shadowOf(js).getPendingJob(4).getMinLatencyMillis());

		// Swiped away while unread: job 3, as Android runs it a minute later, shows it again.
		nm.cancel(0);
		// onStartJob is called directly with null params, in place of the scheduler running the
		// job.
		Robolectric.buildService(RepeatNotificationNewMessageJobService.class).create().get().onStartJob(null);
		waitRunning("the repeated notification", () -> shadowOf(nm).getNotification(0) != null);
		assertEquals("Есть ли доставка?", text(shadowOf(nm).getNotification(0), Notification.EXTRA_TEXT));

		// Read: the job finds nothing unread and shows nothing.
		action(0, R.string.prochitano).actionIntent.send();
		waitRunning("the message read", () -> "readed".equals(last(u).get("status")) && shadowOf(nm).getNotification(0) == null);
		Robolectric.buildService(RepeatNotificationNewMessageJobService.class).create().get().onStartJob(null);
		// Two seconds on the main looper give the job time to post a notification if it would.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(nm).getNotification(0));
	}
}
