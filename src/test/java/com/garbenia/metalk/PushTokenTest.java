package com.garbenia.metalk;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.notif.MyFirebaseMessagingService;
import com.garbenia.metalk.core.notif.MyHuaweiMessagingService;
import com.garbenia.metalk.core.notif.PushNotif;
import com.garbenia.metalk.core.service.PushService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTokenTest extends StandInTest {
	@After
	public void tearDown() throws Exception {
		killProcess();
	}

	private static long lastPong() {
		return (Long) server.operator("op5501_anna").get("lastPong");
	}

	@Test
	public void newPushTokensReachTheServerAndAPushReconnects() throws Exception {
		loginToBackground();
		pushServiceConnected();

		// Firebase issues a new token (on its own thread): the server takes it, the app keeps it.
		MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).get();
		Thread t = new Thread(() -> fcm.onNewToken("fcm-token-0042"));
		t.start();
		t.join();
		assertEquals("fcm-token-0042", server.operator("op5501_anna").get("token"));
		assertEquals("fcm-token-0042", new PushNotif(RuntimeEnvironment.getApplication()).GetToken());
		assertEquals("gcm_fcm-token-0042", Config.getInstance().GetAuthData().operatorChannelGCM);

		// Huawei's token goes to the server with the token params.
		MyHuaweiMessagingService hms = Robolectric.buildService(MyHuaweiMessagingService.class).get();
		t = new Thread(() -> hms.onNewToken("hms-token-0077"));
		t.start();
		t.join();
		Map<?, ?> params = (Map<?, ?>) server.operator("op5501_anna").get("tokenParams");
		assertEquals("hms-token-0077", params.get("hmsToken"));

		// A push wakes PushService, which reconnects (on the channel of the new token) and is checked again; a socket that
		// brought a frame within the last 10 s is kept, so the push comes once it has been quiet.
		waitRunning("a quiet websocket", () -> System.currentTimeMillis() - PushService.reconnectStopTime > 10000);
		long before = lastPong();
		fcm.onMessageReceived(new RemoteMessage(new Bundle()));
		waitService("the reconnect", () -> lastPong() > before);
	}

	@Test
	public void networkChangeBootAndUpdateRestartPushService() throws Exception {
		loginToBackground();
		pushServiceConnected();
		Application app = RuntimeEnvironment.getApplication();

		// The network changes: PushService is started again (job 2), and it is connected.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		pushServiceConnected();

		// After a boot and after an update the process is new: PushService starts from the stored login and connects.
		for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
			killProcess();
			long before = lastPong();
			app.sendBroadcast(new Intent(action));
			pushServiceConnected();
			waitRunning("the check after " + action, () -> lastPong() > before);
		}
	}
}
