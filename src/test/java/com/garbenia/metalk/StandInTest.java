package com.garbenia.metalk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garbenia.metalk.standin.StandInServer;

import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the job tests: the stand-in server runs in this JVM and the app points at it through the
 * metalk.server settings; the app runs from its launcher under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	public static final String LOGIN = "anna@romashka.example", PASSWORD = "anna-2024";
	public static final StandInServer server;

	static {
		try {
			server = StandInServer.start(0);
			server.setHoldMillis(500);
			System.setProperty("metalk.server", server.baseUrl());
			System.setProperty("metalk.server.ws", server.wsUrl());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper, with the background threads going on, until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The launcher's form, filled and sent; returns the Auth controller. */
	public static ActivityController<Auth> login(String login, String password) {
		ActivityController<Auth> auth = Robolectric.buildActivity(Auth.class).setup();
		((EditText) auth.get().findViewById(R.id.edLogin)).setText(login);
		((EditText) auth.get().findViewById(R.id.edPass)).setText(password);
		auth.get().findViewById(R.id.btnAuth).performClick();
		return auth;
	}

	/** Logs in from the launcher and starts the Main it opens; returns Main once its lists are filled. */
	public static Main loginToMain() throws Exception {
		ActivityController<Auth> auth = login(LOGIN, PASSWORD);
		Intent[] next = new Intent[1];
		waitFor("Auth to start Main", () -> (next[0] = shadowOf(auth.get()).getNextStartedActivity()) != null);
		Main main = Robolectric.buildActivity(Main.class, next[0]).setup().get();
		waitFor("the visitor lists", () -> !com.garbenia.metalk.core.face.chat.users.UsersLastFragment.items.isEmpty());
		return main;
	}
}
