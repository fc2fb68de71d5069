package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.chat.users.UsersLastFragment;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionTest extends StandInTest {
	private static final String JABBER = "op5501_anna";

	/** A relaunch with the stored login opens Main without the form; the batch re-login brings what came meanwhile. */
	@Test
	public void relaunchOpensMainWithoutTheForm() throws Exception {
		endProcess(startMain(login(LOGIN, PASSWORD).get()));
		String u = server.visitorArrives("702", "Ирина");
		server.visitorWrites(u, "Есть ли туи в горшках?");

		ActivityController<Auth> auth = Robolectric.buildActivity(Auth.class).setup();
		assertNull("no login form", auth.get().findViewById(R.id.edLogin));
		app = startMain(auth.get());
		waitFor("the new visitor in the lists", () -> showsRow(app.get(), "Ирина", "Есть ли туи в горшках?"));
		assertTrue(rowsShown(app.get()), showsRow(app.get(), "Мария", "Спасибо, подумаю."));
		assertTrue(((List<?>) server.operator(JABBER).get("subscriptions")).contains(u));
	}

	/** The long-poll brings a visitor's new message into the lists; the stand-in gets it marked delivered. */
	@Test
	public void visitorsNewMessageReachesTheLists() throws Exception {
		app = startMain(login(LOGIN, PASSWORD).get());
		String u = username("Олег");
		String id = server.visitorWrites(u, "А в Клин доставите?");
		waitFor("the message in the lists", () -> showsRow(app.get(), "Олег", "А в Клин доставите?"));
		waitFor("the delivered status on the server", () -> {
			List<Map<String, Object>> h = server.history(u);
			return id.equals(h.get(h.size() - 1).get("id")) && "delivered".equals(h.get(h.size() - 1).get("status"));
		});
	}

	/** Back after six minutes away the token is checked; once the operator logged in elsewhere, Main logs out with the message. */
	@Test
	public void tokenCheckLogsOutATokenTheServerNoLongerKnows() throws Exception {
		app = startMain(login(LOGIN, PASSWORD).get());
		app.pause().stop();
		awayFor(7);
		long pong = (long) server.operator(JABBER).get("lastPong");
		app.restart().resume();
		// the token check passes, then the cycle goes on (its first pong)
		waitFor("a pong after the check", () -> (long) server.operator(JABBER).get("lastPong") > pong);
		assertFalse(app.get().isFinishing());

		app.pause().stop();
		callAs(LOGIN, PASSWORD, "operatorAuth", "{\"token\":\"other-device\"}");
		awayFor(7);
		app.restart().resume();
		Intent[] next = new Intent[1];
		waitFor("Auth to start", () -> (next[0] = shadowOf(app.get()).getNextStartedActivity()) != null);
		assertEquals(Auth.class.getName(), next[0].getComponent().getClassName());
		waitFor("Main to finish", () -> app.get().isFinishing());
		Robolectric.buildActivity(Auth.class, next[0]).setup();
		assertEquals("Ваш токен недействителен", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("other-device", server.operator(JABBER).get("token"));
	}

	/** The operator logs in on another device; Main, which has had no event yet, logs out with the message. */
	@Test
	public void loginOnAnotherDeviceLogsOut() throws Exception {
		app = startMain(login(LOGIN, PASSWORD).get());
		callAs(LOGIN, PASSWORD, "operatorAuth", "{\"token\":\"other-device\"}");
		Intent[] next = new Intent[1];
		waitFor("Auth to start", () -> (next[0] = shadowOf(app.get()).getNextStartedActivity()) != null);
		assertEquals(Auth.class.getName(), next[0].getComponent().getClassName());
		Robolectric.buildActivity(Auth.class, next[0]).setup();
		assertEquals("Соединение было разорвано по причине входа с другого устройства",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static String username(String descr) {
		for (List<UICollection.User> site : UsersLastFragment.items)
			for (UICollection.User user : site) if (descr.equals(user.descr)) return user.username;
		throw new AssertionError("no " + descr + " in the lists");
	}
}
