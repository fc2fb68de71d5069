/*
 * Drives login through Auth and Main and checks what a login leaves behind: registered receivers,
 * the rows shown, the operator online on the server with subscriptions, and a scheduled start job.
 * The second test shows that a refused login starts no activity. The first test checks receivers
 * that only a fresh process has registered, so the test order is fixed by name.
 */
package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.ForegroundDetector;
import com.garbenia.metalk.core.face.chat.users.UsersLastFragment;
import com.garbenia.metalk.core.notif.NetworkChangeReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

// App registers its broadcast receivers once a process: the start test runs first (name order).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest extends StandInTest {

	/** The app starts, Auth shows the form, the stand-in's operator logs in, Main shows the visitor lists. */
	@Test
	public void a_loginOpensMainWithTheVisitorLists() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Class<?>> receivers = new ArrayList<>();
		// Only receiver classes are compared: containsAll ignores extra receivers and order, and
		// the list's toString is the failure message, so a miss shows what was registered.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) receivers.add(w.broadcastReceiver.getClass());
		assertTrue(receivers.toString(), receivers.containsAll(List.of(NetworkChangeReceiver.class, NotifBroadcastReceiver.class, ScreenReceiver.class)));

		ActivityController<Auth> auth = login(LOGIN, PASSWORD);
		// The login field is still visible while the login request runs, and the app must count as
		// foreground by then.
		assertEquals(View.VISIBLE, auth.get().findViewById(R.id.edLogin).getVisibility());
		assertTrue(ForegroundDetector.isForeground());

		// The Main controller goes into the inherited app field instead of a local.
		this.app = startMain(auth.get());
		Main main = this.app.get();
		// rowsShown is the failure message, so a missing visitor row prints what the lists did
		// show.
		assertTrue(rowsShown(main), showsRow(main, "Мария", "Спасибо, подумаю.") && showsRow(main, "Олег", "Сколько стоит доставка в Тверь?"));
		assertEquals(true, server.operator("op5501_anna").get("online"));
		// items holds one list of users per site; every listed visitor must be in the operator's
		// subscriptions on the server, and empty lists pass.
		for (List<UICollection.User> site : UsersLastFragment.items)
			for (UICollection.User u : site)
				assertTrue(u.username, ((List<?>) server.operator("op5501_anna").get("subscriptions")).contains(u.username));

		// PushService.Start(): 5 s later, authorized now, it schedules the service's start job
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Job id 2 is the start job; null means nothing was scheduled under it.
		JobInfo job = js.getPendingJob(2);
		assertNotNull(job);
		assertEquals(JobStartPushService.class.getName(), job.getService().getClassName());
	}

	/** A wrong password shows the server's error in a dialog; an empty field sends nothing. */
	@Test
	public void b_wrongPasswordShowsTheServersErrorEmptyFieldDoesNothing() throws Exception {
		ActivityController<Auth> empty = login(LOGIN, "");
		login("", PASSWORD);
		// Running the main looper lets any posted dialog appear before the check, so a null latest
		// dialog means neither empty-field login showed even a progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no progress dialog", ShadowDialog.getLatestDialog());

		ActivityController<Auth> auth = login(LOGIN, "wrong");
		// ProgressDialog extends AlertDialog, so without the instanceof test the progress dialog
		// shown during the request would end the wait too early.
		waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// contains, not equals, so text around the server's error does not fail the check.
		assertTrue(shadowOf(d).getMessage().toString(), shadowOf(d).getMessage().toString().contains("Неверный логин или пароль"));
		assertEquals("Ошибка", shadowOf(d).getTitle().toString());
		// No next started activity on either Auth means neither the wrong-password login nor the
		// empty-field login opened Main.
		assertNull(shadowOf(auth.get()).getNextStartedActivity());
		assertNull(shadowOf(empty.get()).getNextStartedActivity());
	}
}
