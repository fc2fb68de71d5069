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

	/** Another operator's client: sends one API method to the stand-in as that operator; returns the answer's JSON. */
	public static String callAs(String login, String password, String method, String paramsJson) throws Exception {
		String p = new org.json.JSONObject(paramsJson).put("login", login).put("password", password).toString();
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/LAPI/me-talk/api.php").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("method=" + method + "&p=" + java.net.URLEncoder.encode(p, "UTF-8")).getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Taps the visitor in the last-talks list as the operator does; returns its username once Main shows its chat. */
	public static String openVisitor(Main main, String descr) throws Exception {
		android.widget.ExpandableListView lv = null;
		for (androidx.fragment.app.Fragment f : fragments(main.getSupportFragmentManager()))
			if (f instanceof com.garbenia.metalk.core.face.chat.users.UsersLastFragment && f.getView() != null)
				lv = f.getView().findViewById(R.id.lvUsersG);
		android.widget.ExpandableListView list = lv;
		int[] at = new int[2];
		waitFor(descr + " in the list", () -> {
			android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
			for (at[0] = 0; at[0] < a.getGroupCount(); at[0]++)
				for (at[1] = 0; at[1] < a.getChildrenCount(at[0]); at[1]++)
					if (descr.equals(((com.garbenia.metalk.core.db.UICollection.User) a.getChild(at[0], at[1])).descr)) return true;
			return false;
		});
		com.garbenia.metalk.core.db.UICollection.User user =
				(com.garbenia.metalk.core.db.UICollection.User) lv.getExpandableListAdapter().getChild(at[0], at[1]);
		lv.expandGroup(at[0]);
		lv.performItemClick(null, lv.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(at[0], at[1])),
				lv.getExpandableListAdapter().getChildId(at[0], at[1]));
		waitFor("the chat with " + descr, () -> user.username.equals(com.garbenia.metalk.core.query.get.In.curUsername));
		return user.username;
	}

	private static java.util.List<androidx.fragment.app.Fragment> fragments(androidx.fragment.app.FragmentManager fm) {
		java.util.List<androidx.fragment.app.Fragment> r = new java.util.ArrayList<>();
		for (androidx.fragment.app.Fragment f : fm.getFragments()) {
			r.add(f);
			r.addAll(fragments(f.getChildFragmentManager()));
		}
		return r;
	}

	/** Waits for the activity to start Main, then runs Main (created, started, resumed) until its lists are filled. */
	public static ActivityController<Main> startMain(android.app.Activity from) throws Exception {
		Intent[] next = new Intent[1];
		waitFor("Main to start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, next[0]).setup();
		waitFor("the visitor lists", () -> com.garbenia.metalk.core.face.chat.users.UsersLastFragment.items != null
				&& !com.garbenia.metalk.core.face.chat.users.UsersLastFragment.items.isEmpty());
		return main;
	}

	/** The app was stopped the given minutes ago (Main's stop time moves back). */
	public static void awayFor(int minutes) throws Exception {
		java.lang.reflect.Field f = Main.class.getDeclaredField("stopTime");
		f.setAccessible(true);
		f.setLong(null, System.currentTimeMillis() - minutes * 60000L);
	}

	/** The app's process ends: Main is stopped and destroyed, and the statics are reset as a new process finds them. */
	public static void endProcess(ActivityController<Main> main) {
		if (!main.get().isDestroyed()) main.pause().stop().destroy();
		Main.resetstatic(false);
	}

	/** The rows of Main's last-talks list as the user reads them: "name: last message" a line (the name after its icon). */
	public static String rowsShown(Main main) {
		shadowOf(Looper.getMainLooper()).idle();
		android.view.ViewGroup list = main.findViewById(R.id.lvUsersG);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			android.widget.TextView name = list.getChildAt(i).findViewById(R.id.tvUserName);
			android.widget.TextView mess = list.getChildAt(i).findViewById(R.id.tvUserLastMess);
			if (name != null) b.append(name.getText().toString().trim()).append(": ").append(mess == null ? "" : mess.getText()).append('\n');
		}
		return b.toString();
	}

	/** Main's last-talks list shows the visitor with this last message (after the message's time). */
	public static boolean showsRow(Main main, String name, String lastMessage) {
		return rowsShown(main).lines().anyMatch(l -> l.contains(name + ": ") && l.endsWith(" " + lastMessage));
	}

	/** The visitor's last message on the stand-in, with its "_" records. */
	@SuppressWarnings("unchecked")
	public static java.util.Map<String, Object> lastMessage(String username) {
		java.util.List<java.util.Map<String, Object>> h = (java.util.List<java.util.Map<String, Object>>) server.visitor(username).get("_messages");
		return h.get(h.size() - 1);
	}

	/** The open chat shows a message with this text. */
	public static boolean chatShows(Main main, String text) {
		for (int i = 0; i < main.chat.adapter.getCount(); i++) {
			com.garbenia.metalk.core.db.UICollection.Message m = main.chat.adapter.getItem(i).m;
			if (m != null && text.equals(m.text)) return true;
		}
		return false;
	}

	/** Main's options menu as inflated into its action bar. */
	public static android.view.Menu menu(Main main) {
		return ((androidx.appcompat.widget.Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
	}

	/** The visitor menu of the open chat, as a tap on the visitor's name in the action bar opens it. */
	public static android.view.Menu visitorMenu(Main main) {
		main.getSupportActionBar().getCustomView().findViewById(R.id.llUserName).performClick();
		return org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	/** Chooses the item of the popup menu shown last. */
	public static void choosePopupItem(int id) {
		android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
	}

	/** Taps the view that opens a popup menu and chooses the item, which the menu must show. */
	public static void choosePopupItem(android.view.View opener, int id) {
		opener.performClick();
		org.junit.Assert.assertTrue(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id).isVisible());
		choosePopupItem(id);
	}

	/** Waits until a dialog with this title shows; returns the latest such. */
	public static android.app.AlertDialog shownDialog(String title) throws Exception {
		android.app.AlertDialog[] found = {null};
		waitFor("the dialog " + title, () -> {
			for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
				if (d instanceof android.app.AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle())))
					found[0] = (android.app.AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	// ---- The app in the background: PushService, its websocket and the notifications

	/** Like waitFor, with the main looper's clock going on (100 ms a step), so that delayed posts run. */
	public static void waitRunning(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (Boolean.TRUE.equals(condition.call())) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Logs in from the launcher, then the user leaves the app: Auth and Main stopped, so ForegroundDetector says background. */
	public static ActivityController<Main> loginToBackground() throws Exception {
		ActivityController<Auth> auth = login(LOGIN, PASSWORD);
		ActivityController<Main> main = startMain(auth.get());
		auth.pause().stop();
		main.pause().stop();
		return main;
	}

	private static org.robolectric.android.controller.ServiceController<com.garbenia.metalk.core.service.PushService> pushService;

	/** What Android does after PushService.Start(): runs job 2 (JobStartPushService) once it is scheduled and hands the start
	 *  to the running PushService (created first if none runs); returns it once its status notification says "connected". */
	public static org.robolectric.android.controller.ServiceController<com.garbenia.metalk.core.service.PushService> pushServiceConnected() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		android.app.job.JobScheduler js = (android.app.job.JobScheduler) app.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
		waitRunning("job 2 (start PushService)", () -> shadowOf(js).getPendingJob(2) != null);
		js.cancel(2);
		Robolectric.buildService(JobStartPushService.class).create().get().onStartJob(null);
		Intent start = shadowOf(app).getNextStartedService();
		if (pushService == null) pushService = Robolectric.buildService(com.garbenia.metalk.core.service.PushService.class, start).create();
		pushService.withIntent(start).startCommand(0, 1);
		String connected = app.getString(R.string.podklyuchen);
		org.robolectric.android.controller.ServiceController<com.garbenia.metalk.core.service.PushService> svc = pushService;
		waitRunning("the websocket", () -> {
			android.app.Notification n = shadowOf(svc.get()).getLastForegroundNotification();
			return n != null && connected.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
		});
		return svc;
	}

	/** waitRunning, handing each start of PushService the app asks for to the running service, as Android does. */
	public static void waitService(String what, Callable<Boolean> condition) throws Exception {
		waitRunning(what, () -> {
			Intent i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
			if (i != null && pushService != null) pushService.withIntent(i).startCommand(0, 2);
			return condition.call();
		});
	}

	/** The app's process is killed in the background (a boot, an update, or the next test method, which gets a new
	 *  Application): the websocket stops, Main's statics are reset, and the singletons that hold this Application's
	 *  services (job scheduler, notification manager, receivers) are dropped, as a new process finds them. */
	public static void killProcess() throws Exception {
		com.garbenia.metalk.core.listner.PushListnerWrapper.Stop();
		pushService = null;
		Main.resetstatic(false);
		com.garbenia.metalk.core.face.chat.users.UsersLastFragment.items = null;
		String[] fields = {"core.service.PushService.jobScheduler", "core.notif.NotifCreator.Instance", "App.networkChangeReceiver",
				"App.notifBroadcastReceiver", "core.notif.RepeatNotificationsNewMessage.jobScheduler", "core.notif.RepeatNotificationsNewDialog.jobScheduler"};
		String[] counts = {"started", "resumed"};  // no activity of the new process runs
		for (String f : fields) {
			int dot = f.lastIndexOf('.');
			java.lang.reflect.Field field = Class.forName("com.garbenia.metalk." + f.substring(0, dot)).getDeclaredField(f.substring(dot + 1));
			field.setAccessible(true);
			field.set(null, null);
		}
		for (String f : counts) {
			java.lang.reflect.Field field = com.garbenia.metalk.core.face.ForegroundDetector.class.getDeclaredField(f);
			field.setAccessible(true);
			field.setInt(null, 0);
		}
	}

	/** Sets a stand-in site paid (test code alone; the stand-in answers unpaid). */
	public static void setSitePaid(String siteId, boolean paid) {
		com.garbenia.metalk.standin.Tariff.setSitePaid(server, siteId, paid);
	}

	/** The Main a test started; its process ends after the test. */
	protected ActivityController<Main> app;

	/** Logs in from the launcher; returns Main with its lists filled. */
	protected Main start() throws Exception {
		app = startMain(login(LOGIN, PASSWORD).get());
		return app.get();
	}

	@org.junit.After
	public void endApp() {
		if (app != null) endProcess(app);
	}
}
