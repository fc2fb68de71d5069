/*
 * Checks PushService over the websocket: its answers to the server's check and ping, the
 * notification a visitor's message brings, and the status actions on its foreground notification.
 * Each effect is read back from the server: the operator's lastPong, the message status and the
 * operator status.
 */
package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garbenia.metalk.core.service.PushService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class PushServiceTest extends StandInTest {
	private static String text(Notification n, String key) {
		return String.valueOf(n.extras.getCharSequence(key));
	}

	private static long lastPong() {
		// lastPong is stored as a Long; it grows each time the app answers a check or a ping.
		return (Long) server.operator("op5501_anna").get("lastPong");
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void websocketBringsTheVisitorsMessageAndTheStatusActionsReachTheServer() throws Exception {
		// A 2000 ms ping interval is set before login so that a ping arrives within the test's
		// wait.
		server.setWsPingMillis(2000);
		loginToBackground();
		ServiceController<PushService> svc = pushServiceConnected();
		// The app's check went over the websocket (tokenPong) and the stand-in answered it; the stand-in's ping (after 2 s
		// without events) is answered the same way.
		long pong = lastPong();
		// A positive value means the check at connection was already answered.
		assertTrue(pong > 0);
		// Strictly greater means one more answer, the reply to a ping.
		waitRunning("the ping answered", () -> lastPong() > pong);
		assertEquals(str(R.string.mymenu_online), text(shadowOf(svc.get()).getLastForegroundNotification(), Notification.EXTRA_TITLE));

		String u = server.visitorArrives("701", "Ирина");
		server.visitorWrites(u, "Есть ли доставка?");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitRunning("the message notification", () -> shadowOf(nm).getNotification(0) != null);
		Notification n = shadowOf(nm).getNotification(0);
		// The title is the visitor's name, a bar, then the site's name.
		assertEquals("Ирина | Цветы Ромашка", text(n, Notification.EXTRA_TITLE));
		assertEquals("Есть ли доставка?", text(n, Notification.EXTRA_TEXT));
		// The visitor's first message is marked delivered once it is shown.
		assertEquals("delivered", server.history(u).get(0).get("status"));

		// The status notification's actions: away, invisible, online, each set on the server and shown as the title.
		int[][] steps = {{R.string.mymenu_departed, 0}, {R.string.mymenu_invisible, -1}, {R.string.mymenu_online, 1}};
		for (int[] step : steps) {
			Notification.Action act = null;
			// The loop does not break, so the last action with that title is taken.
			for (Notification.Action a : shadowOf(svc.get()).getLastForegroundNotification().actions)
				if (a.title.toString().equals(str(step[0]))) act = a;
			assertNotNull(str(step[0]), act);
			act.actionIntent.send();
			// The foreground notification is re-read on each poll, as each action replaces it with
			// one titled by the new status.
			waitService("status " + step[1], () -> ((Number) server.operator("op5501_anna").get("status")).intValue() == step[1]
					&& text(shadowOf(svc.get()).getLastForegroundNotification(), Notification.EXTRA_TITLE).equals(str(step[0])));
		}
	}
}
