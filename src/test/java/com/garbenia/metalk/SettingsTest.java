package com.garbenia.metalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.service.PushService;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen from Main's menu; the log screen from Main's menu. */
public class SettingsTest extends StandInTest {

	@Test
	public void settingsTakeEffect() throws Exception {
		app = startMain(login(LOGIN, PASSWORD).get());
		app.get().onOptionsItemSelected(menu(app.get()).findItem(R.id.itemSettings));
		ActivityController<Settings> sc = Robolectric.buildActivity(Settings.class, started(app.get(), Settings.class)).setup();
		Settings st = sc.get();
		JobScheduler jobs = (JobScheduler) st.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// The background service shows the connection status
		Notification status = shadowOf(Robolectric.buildService(PushService.class).create().get()).getLastForegroundNotification();
		assertEquals("Подключен", status.extras.getString(Notification.EXTRA_TEXT));

		// A repeat interval chosen from the list
		click(st, "key_new_messages_notification_repeat");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Каждые 5 минут", st.findPreference("key_new_messages_notification_repeat").getSummary());
		// The delay after the server's answer is locked: a choice from the list is not saved
		click(st, "key_delay_after_pong");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		// The status notification off: the background service restarts without it
		jobs.cancelAll();
		click(st, "set_categ_show_status");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNotNull(jobs.getPendingJob(2));
		PushService service = Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
		assertNull(shadowOf(service).getLastForegroundNotification());

		// No background connection: turning the status back on no longer starts the service
		jobs.cancelAll();
		click(st, "key_background_connection");
		click(st, "set_categ_show_status");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(jobs.getPendingJob(2));

		// Battery optimisation: the system's request to let the app run unrestricted
		click(st, "battery_optimization");
		Intent battery = shadowOf(st.getApplication()).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
		assertEquals("package:com.garbenia.metalk", battery.getDataString());

		// The feedback chat: the service's web chat as this operator's client
		click(st, "key_report_feedback");
		OnlineChatActivity chat = Robolectric.buildActivity(OnlineChatActivity.class, started(st, OnlineChatActivity.class)).setup().get();
		String url = shadowOf((WebView) chat.getChatView()).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "/support/chat.php?clientId=op5501_anna_android", url);

		// Leaving the screen: the repeats are scheduled, the settings reach the service with the token
		sc.pause().stop();
		assertEquals(86400000L, Config.pref_settings.Get_long(Config.key_delay_after_pong, 0L));
		assertEquals(5, jobs.getPendingJob(3).getMinLatencyMillis() / 60000);  // minutes
		waitFor("saveToken", () -> "5".equals(tokenParams().get("notifNewMessageRepeat")));
		assertEquals(1L, tokenParams().get("googlServiceOnly"));
		assertEquals(1L, tokenParams().get("show_app_status"));
	}

	@Test
	public void logScreenFromMainMenu() throws Exception {
		app = startMain(login(LOGIN, PASSWORD).get());
		app.get().onOptionsItemSelected(menu(app.get()).findItem(R.id.itemShowDrawLog));
		long opened = System.currentTimeMillis();
		ReadLog log = Robolectric.buildActivity(ReadLog.class, started(app.get(), ReadLog.class)).setup().get();
		// The my_send lines logged so far (src/test/bin/logcat), without waiting for more
		assertTrue(System.currentTimeMillis() - opened < 10000);
		ListView lines = log.findViewById(R.id.listView2);
		assertTrue(lines.isShown());
		assertTrue(String.valueOf(lines.getAdapter().getItem(1)).endsWith("my_send : send: pong"));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> tokenParams() {
		return (Map<String, Object>) server.operator("op5501_anna").get("tokenParams");
	}

	static Intent started(android.app.Activity from, Class<?> cls) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	/** Taps the preference in the settings list. */
	static void click(Settings st, String key) {
		Preference p = st.findPreference(key);
		ListView lv = st.getListView();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == p) {
				lv.performItemClick(a.getView(i, null, lv), i, a.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no preference " + key);
	}
}
