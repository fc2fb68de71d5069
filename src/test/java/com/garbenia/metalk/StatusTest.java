package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import com.garbenia.metalk.core.Config;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StatusTest extends StandInTest {
	private static final String JABBER = "op5501_anna";

	/** Away, invisible and online from Main's menu reach the server, and the menu offers the other two; the status
	 *  that the token check brings back after six minutes away is shown once and does not undo them. */
	@Test
	public void statusFromTheMenuReachesTheServer() throws Exception {
		app = startMain(login(LOGIN, PASSWORD).get());
		app.pause().stop();
		callAs(LOGIN, PASSWORD, "setOperatorStatus", "{\"status\":-1}");  // meanwhile, in another app
		awayFor(7);
		app.restart().resume();
		Menu menu = menu(app.get());
		waitFor("the stored status", () -> !menu.findItem(R.id.itemSetInvis).isVisible());
		choose(menu, R.id.itemSetDepart, 0);
		assertOffers(menu, R.id.itemSetOnline, R.id.itemSetInvis);
		choose(menu, R.id.itemSetInvis, -1);
		assertOffers(menu, R.id.itemSetOnline, R.id.itemSetDepart);
		choose(menu, R.id.itemSetOnline, 1);
		assertOffers(menu, R.id.itemSetDepart, R.id.itemSetInvis);
	}

	/** Log out ends the session on the server and returns to Auth, a new task with the login form. */
	@Test
	public void logOutReturnsToAuth() throws Exception {
		app = startMain(login(LOGIN, PASSWORD).get());
		app.get().onOptionsItemSelected(menu(app.get()).findItem(R.id.itemExit));
		Intent[] next = new Intent[1];
		waitFor("Auth to start", () -> (next[0] = shadowOf(app.get()).getNextStartedActivity()) != null);
		assertEquals(Auth.class.getName(), next[0].getComponent().getClassName());
		assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(app.get().isFinishing());
		assertEquals(false, server.operator(JABBER).get("online"));
		assertNull(server.operator(JABBER).get("token"));

		Auth auth = Robolectric.buildActivity(Auth.class, next[0]).setup().get();
		assertEquals(JABBER, ((EditText) auth.findViewById(R.id.edLogin)).getText().toString());
	}

	/** Close app asks first (CloseApp dialog), then ends the session on the server and the process. */
	@Test
	public void closeAppEndsTheProcess() throws Exception {
		app = startMain(login(LOGIN, PASSWORD).get());
		app.get().onOptionsItemSelected(menu(app.get()).findItem(R.id.itemClose));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Закрыть", shadowOf(dialog).getTitle().toString());

		int[] exit = {-1};
		SecurityManager was = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission p) {}
			@Override public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("the process to end", () -> exit[0] >= 0);
		} catch (SecurityException expected) {
			// System.exit, thrown out of the main looper
		} finally {
			System.setSecurityManager(was);
		}
		assertEquals(0, exit[0]);
		assertTrue(app.get().isFinishing());
		assertFalse(Config.getInstance().IsAuthorized());
		assertEquals(false, server.operator(JABBER).get("online"));
		assertNull(server.operator(JABBER).get("token"));
	}

	/** Picks the status item; waits for the server to hold the status it stands for. */
	private void choose(Menu menu, int item, int serverStatus) throws Exception {
		app.get().onOptionsItemSelected(menu.findItem(item));
		waitFor("status " + serverStatus + " on the server", () -> server.operator(JABBER).get("status").equals(serverStatus));
	}

	/** The status submenu offers exactly these two of online/away/invisible, and still does three seconds (two polling cycles) later. */
	private static void assertOffers(Menu menu, int a, int b) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			for (int id : new int[]{R.id.itemSetOnline, R.id.itemSetDepart, R.id.itemSetInvis})
				assertEquals(menu.findItem(id).getTitle().toString(), id == a || id == b, menu.findItem(id).isVisible());
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}
}
