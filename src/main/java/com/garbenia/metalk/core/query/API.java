/*
 * Sends requests from the operator app to the chat service over a Connection and keeps the parsed
 * reply on the API instance. A constructor chooses the method and its endpoint and merges the
 * stored operator credentials and push token into the params. send() encodes the body in a form
 * that depends on the method, and Send() copies the reply's code, descr and whole object into
 * code, descr and data. Static helpers build one request each and return data or pass it to an
 * ApiCallback; the async ones run on a shared thread pool. CheckConnection probes two hosts and
 * sets the BuildPref alternative-URL flag to the one that answers.
 */
package com.garbenia.metalk.core.query;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garbenia.metalk.App;
import com.garbenia.metalk.EventCounter;
import com.garbenia.metalk.EventLogger;
import com.garbenia.metalk.G;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.BuildPref;
import com.garbenia.metalk.core.BuildVars;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.notif.NotifCreator;
import com.garbenia.metalk.core.notif.NotifDump;
import com.garbenia.metalk.core.notif.PushNotif;
import com.garbenia.metalk.core.query.struct.StructAuthOperator;
import com.garbenia.metalk.main.struct.StructAuthOper;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import me.leolin.shortcutbadger.ShortcutBadger;

public class API {
	/**
	 * Shared by every async call in this class; a cached pool starts a thread when none is idle,
	 * so retries and callbacks run in parallel with no queueing.
	 */
	private static volatile ExecutorService es = Executors.newCachedThreadPool();

	private final String newApiPath = "LAPI/me-talk/apiNew.php";
	private final String uploadApiPath = "LAPI/misc/fileShare.php?action=upload";
	private final String operatorTyping = "cometTypePublishOperator";
	/**
	 * Default endpoint for named methods; init replaces it for upload, operatorTyping,
	 * requestSnippet, tokenPong and setChatMessageStatus, and it stays as is for every other
	 * method and for batches.
	 */
	private String apiPath = "LAPI/me-talk/api.php";

	private String method;
	/**
	 * Batch of calls keyed by alias or method name; only the batch constructors create it, so the
	 * named-method form leaves it unset and AddMethod belongs to the batch form.
	 */
	private MyJSONObject methods;
	private MyJSONObject params;
	private Connection.Controller controller;
	/**
	 * Counts retries made by Send(ApiCallback) on this instance; it is never reset, so one
	 * instance gives a single retry budget.
	 */
	private int retry = 0;
	/**
	 * Stays -1 until Send() gets a non-empty reply; descr and data keep their defaults in the same
	 * case, which WasError relies on.
	 */
	public int code = -1;
	/**
	 * Code the Connection reported for the last Send(); TokenPong and SetChatMessageStatus treat
	 * 200 as success, since those replies are not read into code.
	 */
	private int codeResponse = -1;
	public String descr = "";
	public MyJSONObject data = MyJSONObject.create();
	/**
	 * Passed to the connection only by Send(); the async Send(ApiCallback) path always sends
	 * without headers.
	 */
	private final Map<String, String> headers;

	public API(String method, MyJSONObject params, Connection.Controller controller) {
		headers = null;
		init(method, params, controller);
	}
	public API(String method, MyJSONObject params) {
		headers = null;
		init(method, params, null);
	}

	public API(String method, Map<String, String> headers, MyJSONObject params) {
		this.headers = headers;
		init(method, params, null);
	}
	public API(MyJSONObject params) {
		headers = null;
		init(params, null);
	}
	public API(MyJSONObject params, Connection.Controller controller) {
		headers = null;
		init(params, controller);
	}
	/**
	 * Batch form: method is empty, so send() posts the methods object built by AddMethod instead
	 * of a single call, and getPublicParams takes its default branch (login, password, platform,
	 * token).
	 */
	private void init(MyJSONObject params, Connection.Controller controller) {
		this.controller = controller;
		method = "";
		methods = MyJSONObject.create();
		this.params = params;
		setPublicParams();
	}
	/**
	 * Named form: sets params, merges public params and picks the endpoint; the caller's params
	 * object is changed in place.
	 */
	private void init (String method, MyJSONObject params, Connection.Controller controller) {
		this.controller = controller;
		this.method = method;
		this.params = params;
		// Token params are added before public params are merged, and setPublicParams only fills
		// missing keys, so the login, password and token passed by OperatorAuth are kept over the
		// stored ones.
		if (method.equals("operatorAuth")) {
			this.params.Put("tokenParams", getTokenParams());
		}
		// An upload body carries only filename and base64 (see send), so merged credentials would
		// never be sent.
		if (!this.method.equals("upload")) {
			setPublicParams();
		}
		// Methods not listed here post to the default apiPath with the form body; the listed ones
		// get their own path.
		switch (this.method) {
			case "saveToken": {
				this.params.Put("params", getTokenParams());
				break;
			}
			case "upload": {
				apiPath = uploadApiPath;
				break;
			}
			case "operatorTyping" : {
				apiPath = operatorTyping;
				break;
			}
			case "requestSnippet" : {
				apiPath = "requestSnippet";
				break;
			}
			case "tokenPong" : {
				apiPath = "tokenPong";
				break;
			}
			case "setChatMessageStatus" : {
				if (BuildPref.Companion.isNeedUseAlternativeUrl()) {
					apiPath = "comet/setMessageStatusByOperator";
				} else {
					apiPath = "setChatMessageStatus";
				}
				break;
			}
		}
	}
	/**
	 * Copies each public param into params only where params has no value for that key; values are
	 * stored as strings from Get_str.
	 */
	private void setPublicParams() {
		MyJSONObject mjson = getPublicParams();
		Iterator<String> keys = mjson.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (params.isNull(key)) {
				params.Put(key, mjson.Get_str(key));
			}
		}
	}
	/**
	 * Device, app version, notification settings, event reports and push tokens sent with
	 * saveToken and operatorAuth; flags are sent as 1 or 0 rather than booleans.
	 */
	private MyJSONObject getTokenParams() {
		MyJSONObject tokenParams = MyJSONObject.create();
		tokenParams.Put("model", Build.MODEL);
		tokenParams.Put("device", Build.DEVICE);
		tokenParams.Put("ver", G.ver);
		tokenParams.Put("verCode", G.verCode);
		tokenParams.Put("app", "metalk");
		tokenParams.Put("ping", !Config.IsGooglServiceOnly() ? 1 : 0);
		tokenParams.Put("system_version", G.android_version);
		tokenParams.Put("system_sdk", Build.VERSION.SDK_INT);
		tokenParams.Put("delayAfterPong", Config.getInstance().GetDelaySecAfterPong());
		tokenParams.Put("isBadgeCounterSupported", ShortcutBadger.isBadgeCounterSupported(App.applicationContext));
		tokenParams.Put("newMessageChannel", NotifCreator.getInstance().ChannelMessage());
		tokenParams.Put("googlServiceOnly", Config.IsGooglServiceOnly() ? 1 : 0);
		tokenParams.Put("isNeedUseAlternativeUrl", BuildPref.Companion.isNeedUseAlternativeUrl() ? 1 : 0);
		// PowerManager.isIgnoringBatteryOptimizations exists from API 23, so older devices omit
		// battery_optimization entirely.
		if (Build.VERSION.SDK_INT >= 23) {
			PowerManager pm = (PowerManager) App.applicationContext.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				tokenParams.Put("battery_optimization", pm.isIgnoringBatteryOptimizations(App.applicationContext.getPackageName()) ? 1 : 0);
			}
		}
		// Reads all settings under the lock on pref_settings so the group is taken from one
		// consistent state.
		synchronized (Config.pref_settings) {
			tokenParams.Put("notifyTarget", Config.pref_settings.Get_bool("key_notif_get_target", true) ? 1 : 0);
			tokenParams.Put("show_app_status", Config.pref_settings.Get_bool("set_categ_show_status", false) ? 1 : 0);
			tokenParams.Put("notifyVibrate", Config.pref_settings.Get_bool("key_notif_vibro", false) ? 1 : 0);
			tokenParams.Put("deleteOldUsers", Config.pref_settings.Get_bool("set_categ_delete_old", false) ? 1 : 0);
			tokenParams.Put("notifNewDialogSoundTitle", Config.pref_settings.Get_notif_sound_title("key_notif_sound_new_dialog"));
			tokenParams.Put("notifNewDialogSoundUri", Config.pref_settings.Get_notif_sound_uri("key_notif_sound_new_dialog"));
			tokenParams.Put("notifNewMessageSoundTitle", Config.pref_settings.Get_notif_sound_title("key_notif_sound_mess"));
			tokenParams.Put("notifNewMessageSoundUri", Config.pref_settings.Get_notif_sound_uri("key_notif_sound_mess"));
			tokenParams.Put("notifNewMessageRepeat", Config.pref_settings.Get_str("key_new_messages_notification_repeat"));
			tokenParams.Put("notifNewTargetClientSoundTitle", Config.pref_settings.Get_notif_sound_title("key_notif_sound_target"));
			tokenParams.Put("notifNewTargetClientSoundUri", Config.pref_settings.Get_notif_sound_uri("key_notif_sound_target"));
		}
		tokenParams.Put("eventCounter", EventCounter.Report());
		tokenParams.Put("eventsLog", EventLogger.Companion.report());
		// The permission checks need the activity; when it is not alive both keys are left out.
		if (Main.Instance != null) {
			tokenParams.Put("permissionWrite", ActivityCompat.checkSelfPermission(Main.Instance, Manifest.permission.WRITE_EXTERNAL_STORAGE));
			tokenParams.Put("permissionRead", ActivityCompat.checkSelfPermission(Main.Instance, Manifest.permission.READ_EXTERNAL_STORAGE));
		}
		PushNotif pushNotif = new PushNotif(App.applicationContext);
		tokenParams.Put("hmsToken", pushNotif.GetHmsToken());
		return tokenParams;
	}

	/**
	 * Prefers the credentials held in Main.operAuth and falls back to the ones NotifDump returns;
	 * with neither, all three fields are empty strings, which callers treat as absent.
	 */
	private StructAuthOperator getAuthOperator() {
		String jabber = "";
		String password = "";
		String channel = "";
		if (Main.operAuth != null) {
			jabber = Main.operAuth.sJabber;
			password = Main.operAuth.sJabberPassword;
			channel = Main.operAuth.sOperatorChannel;
		} else {
			NotifDump notifDump = new NotifDump();
			StructAuthOper authOper = notifDump.GetAuthOper();
			if (authOper != null) {
				jabber = authOper.login;
				password = authOper.pass;
				channel = authOper.channel;
			}
		}
		return new StructAuthOperator(jabber, password, channel);
	}

	/**
	 * Chooses which credentials go with a method: tokenPong gets only the push token,
	 * requestSnippet only channel, operatorTyping only operator, setChatMessageStatus receiver
	 * plus token, and every other method login, password, platform and token.
	 */
	private MyJSONObject getPublicParams() {
		MyJSONObject result = MyJSONObject.create();
		StructAuthOperator authOperator = getAuthOperator();
		switch (method) {
			case "tokenPong": {
				break;
			}
			default: {
				switch (method) {
					// Returns before the token is added, so a snippet request carries the channel
					// alone.
					case "requestSnippet": {
						result.Put("channel", authOperator.channel);
						return result;
					}
					case "setChatMessageStatus": {
						if (!authOperator.jabber.isEmpty()) {
							result.Put("receiver", authOperator.jabber);
						}
						break;
					}
					// Also returns early: typing notices carry no push token.
					case "operatorTyping": {
						if (!authOperator.jabber.isEmpty()) {
							result.Put("operator", authOperator.jabber);
						}
						return result;
					}
					default: {
						if (!authOperator.jabber.isEmpty()) {
							result.Put("login", authOperator.jabber);
						}
						if (!authOperator.password.isEmpty()) {
							result.Put("password", authOperator.password);
						}
						result.Put("platform", "Android");
						break;
					}
				}
			}
		}
		// Reached by tokenPong, setChatMessageStatus and the default branch; empty jabber or
		// password keys are skipped above, but the token is always put.
		PushNotif pushNotif = new PushNotif(App.applicationContext);
		result.Put("token", pushNotif.GetToken());
		return result;
	}
	/**
	 * On an encoding exception the input is returned unchanged; UTF-8 is a charset every Java
	 * platform provides, so the input normally comes back percent-encoded.
	 */
	private String encode(String s) {
		try {
			s = URLEncoder.encode(s, "UTF-8");
		} catch (Exception ignored) {}
		return s;
	}
	private Connection send() {
		return send(null);
	}
	/**
	 * Returns null without sending when the connection is not up, or when a batch has no methods;
	 * otherwise returns the connection after Send, which holds code and jsonResponse.
	 */
	private Connection send(Map<String, String> headers) {
		FileLog.d("API - send - 1");
		Connection conn = new Connection(apiPath, headers);
		if (conn.IsConnected()) {
			String sBody;
			// JSON-bodied methods (setChatMessageStatus, operatorTyping, requestSnippet,
			// tokenPong) send params.toString() raw; upload sends two form fields; all others send
			// a form with method, p and lang.
			if (!method.isEmpty()) {
				switch (method) {
					case "setChatMessageStatus":
					case "operatorTyping": {
						sBody = params.toString();
						break;
					}
					// Example: filename "a b.png" becomes "a+b.png", since URLEncoder turns spaces
					// into plus signs and percent-escapes other reserved characters.
					case "upload": {
						sBody = String.format("filename=%s&base64=%s",
								encode(params.Get_str("filename")), encode(params.Get_str("base64")));
						break;
					}
					default: {
						switch (method) {
							case "requestSnippet" :
							case "tokenPong" : {
								sBody = params.toString();
								break;
							}
							default: {
								// Example: method getHistory with params {"user":"u1"} gives
								// method=getHistory&p=%7B%22user%22%3A%22u1%22%7D&lang= followed
								// by the language; neither method nor lang is encoded.
								sBody = String.format("method=%s&p=%s&lang=%s",
										method, encode(params.toString()), Config.getInstance().GetLang());
								break;
							}
						}
					}
				}
			} else {
				// Batch body puts the encoded methods object next to the shared params, which hold
				// the merged public params.
				if (methods.length() > 0) {
					sBody = String.format("methods=%s&p=%s&lang=%s",
							encode(methods.toString()),  encode(params.toString()),  Config.getInstance().GetLang());
				} else {
					return null;
				}
			}
			// The controller goes to the connection with the body; Upload is the only static
			// helper that passes one.
			conn.Send(sBody, controller);
			return conn;
		}
		return null;
	}
	public void AddMethod(String method, MyJSONObject params) {
		AddMethod(method, params, "");
	}
	/**
	 * Wraps one call as {method, p}; an alias lets the same method be added twice, while a
	 * repeated key replaces the earlier entry.
	 */
	public void AddMethod(String method, MyJSONObject params, String alias) {
		MyJSONObject jmethod = MyJSONObject.create();
		jmethod.Put("method", method);
		jmethod.Put("p", params);
		// Token params are put into the caller's params after that object is placed under "p".
		if (method.equals("operatorAuth")) {
			params.Put("tokenParams", getTokenParams());
		}
		// Tags crash reports with the login and token from this batch's merged public params, not
		// from the added call's params.
		if (method.equals("operatorAuth") || method.equals("checkToken")) {
			if (!this.params.Get_str("login").isEmpty()) {
				FirebaseCrashlytics.getInstance().setCustomKey("login",  this.params.Get_str("login"));
			}
			if (!this.params.Get_str("token").isEmpty()) {
				FirebaseCrashlytics.getInstance().setCustomKey("token",  this.params.Get_str("token"));
			}
		}
		// Only the first call added gets breakOnError = 1.
		if (methods.length() == 0) {
			jmethod.Put("breakOnError", 1);
		}
		if (alias.isEmpty()) {
			methods.Put(method, jmethod);
		} else {
			methods.Put(alias, jmethod);
		}
	}
	/**
	 * True for any named method, or for a batch with at least one call.
	 */
	public boolean WillBeSending() {
		return (!method.isEmpty() || methods.length() > 0);
	}
	/**
	 * True when a request was due but left code, descr and data at their defaults, i.e. Send() got
	 * no usable reply or was not called.
	 */
	public boolean WasError() {
		return (WillBeSending() && code == -1 && descr.isEmpty() && data.length() == 0);
	}
	/**
	 * Runs on the pool and retries by resubmitting itself with no delay; the callback runs on a
	 * pool thread and gets the reply's code (-1 if missing), descr and the whole reply.
	 */
	public void Send(ApiCallback result) {
		es.submit(() -> {
			Connection conn = send();
			if (conn == null || conn.code == -1 || conn.jsonResponse == null || conn.jsonResponse.length() == 0) {
				// With retry starting at 0, failures at retry 0 through 5 each resubmit, and the
				// seventh failure (retry 6) reports -404 with the localized connection-error text.
				if (retry > 5) result.callback(-404, LocaleController.getString("oshibka_soedineniya_s_serverom", R.string.oshibka_soedineniya_s_serverom), null);
				else {
					retry++;
					Send(result);
				}
			}
			else {
				result.callback(conn.jsonResponse.Get_int("code", -1), conn.jsonResponse.Get_str("descr"), conn.jsonResponse);
			}
		});
	}
	/**
	 * Blocking; call it off the main thread. A null connection leaves every result field
	 * untouched.
	 */
	public void Send() {
		Connection conn = send(headers);
		if (conn == null) return;
		// Kept even when the reply body is empty, so status checks work for endpoints whose reply
		// is not parsed into code.
		codeResponse = conn.code;
		// An empty or unreadable reply leaves code, descr and data at their defaults.
		if (conn.code == -1 || conn.jsonResponse == null || conn.jsonResponse.length() == 0) {}
		else {
			code = conn.jsonResponse.Get_int("code", -1);
			descr = conn.jsonResponse.Get_str("descr");
			data = conn.jsonResponse;
			if (data == null) data = MyJSONObject.create();
		}
	}

	/**
	 * Success means the connection opened and getInputStream did not throw. HttpURLConnection
	 * throws there on 4xx and 5xx statuses. A plain http URL (a stand-in server, App.getServer) is
	 * checked the same way, without the SSL setting.
	 */
	private static boolean checkUrl(String url) {
		FileLog.d("API - checkUrl - 1");
		try {
			HttpURLConnection httpConn;
			{
				URL URL = new URL(url);
				httpConn = (HttpURLConnection) URL.openConnection();
			}
			// Both limits are 5000 ms, so a host that does not answer costs about five seconds to
			// connect and five more to read.
			httpConn.setConnectTimeout(5000);
			httpConn.setReadTimeout(5000);
			if (BuildVars.ADD_CERT && httpConn instanceof HttpsURLConnection) {
				((HttpsURLConnection) httpConn).setSSLSocketFactory(Connection.getSSLContext(App.applicationContext).getSocketFactory());
			}
			try {
				// getInputStream sends the request and waits for the status; the stream is only
				// opened to trigger that and is never read.
				BufferedInputStream in = new BufferedInputStream(httpConn.getInputStream());
			}
			finally {
				httpConn.disconnect();
			}
			return true;
		}
		catch (Exception e) {
			FileLog.d("checkUrl : fail : " + url + " : " + e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * With a stand-in server set (App.getServer), a check goes to it instead of the service's host.
	 */
	private static String checkHost(String url) {
		// Example: with a server S set, the result is S +
		// "/cabinet/assets/operatorApplication/checkConnection.json"; every URL passed here
		// contains "/cabinet/", whose index is used for the cut.
		return App.getServer() == null ? url : App.getServer() + url.substring(url.indexOf("/cabinet/"));
	}

	/**
	 * Debounce state for CheckConnection; the time starts at class load, so a tagged call in the
	 * first 10 s after that returns without checking.
	 */
	private static String previosCheckConnectionTag = "";
	public static long timeUpdateConnectionTag = System.currentTimeMillis();
	public static void CheckConnection() {
		CheckConnection("");
	}

	/**
	 * An empty tag always checks; a non-empty tag is skipped if it equals the previous tag, or if
	 * less than 10 s have passed since the last check.
	 */
	public static void CheckConnection(String tag) {
		// Example: tag A at 0 s checks; A again at 30 s is skipped as a repeat; B at 5 s is
		// skipped (5000 ms <= 10000); B at 12 s checks.
		if (!tag.isEmpty() && previosCheckConnectionTag.equals(tag)) {
			return;
		} else if (!tag.isEmpty()) {
			FileLog.d("CheckConnection - time -" + (System.currentTimeMillis() - timeUpdateConnectionTag));
			if (System.currentTimeMillis() - timeUpdateConnectionTag <= 1000 * 10) {
				return;
			}
		}
		// Recorded before the probes, so a check in progress counts toward the 10 s window.
		previosCheckConnectionTag = tag;
		timeUpdateConnectionTag = System.currentTimeMillis();
		FileLog.d("CheckConnection - " + previosCheckConnectionTag);
		// Probes the host the flag currently prefers first, then the other, and sets the flag to
		// whichever answers; if neither answers the flag is left as it was.
		if (BuildPref.Companion.isNeedUseAlternativeUrl()) {
			if (checkUrl(checkHost("https://operator.alternate.example/cabinet/assets/operatorApplication/checkConnection.json"))) {
				BuildPref.Companion.needUseAlternativeUrl(true);
			} else if (checkUrl(checkHost("https://operator.primary.example/cabinet/assets/operatorApplication/checkConnection.json"))) {
				BuildPref.Companion.needUseAlternativeUrl(false);
			}
		} else {
			if (checkUrl(checkHost("https://operator.primary.example/cabinet/assets/operatorApplication/checkConnection.json"))) {
				BuildPref.Companion.needUseAlternativeUrl(false);
			} else if (checkUrl(checkHost("https://operator.alternate.example/cabinet/assets/operatorApplication/checkConnection.json"))) {
				BuildPref.Companion.needUseAlternativeUrl(true);
			}
		}
	}

	/**
	 * Sends only the push token as a JSON body and reports whether the connection code was 200.
	 */
	public static boolean TokenPong() {
		API api = new API("tokenPong", MyJSONObject.create());
		api.Send();
		return api.codeResponse == 200;
	}

	/**
	 * The alternative service takes camel-case Id keys, clientId filled from talkId, an integer id
	 * and a boolean cross-chat flag; the other takes ID keys with every value as given.
	 */
	private static MyJSONObject getSetChatMessageStatusParams(String orgId, String siteId, String talkId, String chatId, String msgId, String status, String crossOperatorsChat) {
		MyJSONObject params;
		if (BuildPref.Companion.isNeedUseAlternativeUrl()) {
			// Integer.parseInt throws NumberFormatException on a non-numeric msgId;
			// isCrossOperatorsChat is true only for the exact string "1".
			params = MyJSONObject.create()
					.Put("orgId", orgId)
					.Put("siteId", siteId)
					.Put("clientId", talkId)
					.Put("id", Integer.parseInt(msgId))
					.Put("status", status)
					.Put("isCrossOperatorsChat", crossOperatorsChat.equals("1"))
					.Put("chatId", chatId);
		} else {
			params = MyJSONObject.create()
					.Put("orgID", orgId)
					.Put("siteID", siteId)
					.Put("talkID", talkId)
					.Put("id", msgId)
					.Put("status", status)
					.Put("crossOperatorsChat", crossOperatorsChat)
					.Put("chatID", chatId);
		}
		return params;
	}

	/**
	 * Both the body keys and the endpoint follow the alternative-URL flag, read once here and
	 * again in init.
	 */
	public static boolean SetChatMessageStatus(String orgId, String siteId, String talkId, String chatId, String msgId, String status, String crossOperatorsChat) {
		API api = new API("setChatMessageStatus", getSetChatMessageStatusParams(orgId, siteId, talkId, chatId, msgId, status, crossOperatorsChat));
		api.Send();
		return api.codeResponse == 200;
	}
	public static MyJSONObject ChangeClientDescrByOperator(String username, String questionCategoryId, String descr, String phone, String email, String skype) {
		API api = new API("changeClientDescrByOperator", MyJSONObject.create()
				.Put("username", username)
				.Put("questionCategory", questionCategoryId)
				.Put("descr", descr)
				.Put("phone", phone)
				.Put("email", email)
				.Put("skype", skype));
		api.Send();
		return api.data;
	}
	public static MyJSONObject ChangeClientDescrByOperator(String username, String field, String value) {
		// The second argument is used as the field key and the third as its value.
		API api = new API("changeClientDescrByOperator", MyJSONObject.create()
				.Put("username", username)
				.Put(field, value));
		api.Send();
		return api.data;
	}

	/**
	 * Async form; allowEmpty = 1 goes with every request, and custom fields are sent nested under
	 * customData rather than at the top level.
	 */
	public static void ChangeClientDescrByOperator(String username, String field, Object val, boolean custom, ApiCallback result) {
		MyJSONObject param = MyJSONObject.create()
				.Put("allowEmpty", 1)
				.Put("username", username);
		if (!custom) {
			param.Put(field, val);
		}
		else {
			MyJSONObject mjson = MyJSONObject.create()
					.Put(field, val);
			param.Put("customData", mjson);
		}
		API api = new API("changeClientDescrByOperator", param);
		api.Send(result);
	}
	public static MyJSONObject LoadOnlineUsers() {
		API api = new API("loadOnlineUsers", MyJSONObject.create());
		api.Send();
		return api.data;
	}
	public static void SubscribeOnUsers(MyJSONArray users) {
		API api = new API("subscribeOnUsers", MyJSONObject.create().Put("users", users));
		api.Send();
	}
	public static void UnsubscribeFromUsers(MyJSONArray users) {
		API api = new API("unsubscribeFromUsers", MyJSONObject.create().Put("users", users));
		api.Send();
	}
	/**
	 * An empty token leaves the key unset, so setPublicParams fills it with the device's push
	 * token.
	 */
	public static MyJSONObject OperatorLogout(String token) {
		MyJSONObject param = MyJSONObject.create();
		if (!token.isEmpty()) param.Put("token", token);
		API api = new API("operatorLogout", param);
		api.Send();
		return api.data;
	}
	/**
	 * Success is judged by the reply's code read as the string "1"; an empty or failed reply gives
	 * false.
	 */
	public static boolean SaveToken(String token) {
		API api = new API("saveToken", MyJSONObject.create().Put("token", token).Put("checkToken", 1));
		api.Send();
		return api.data.Get_str("code").equals("1");
	}
	/**
	 * Sends only the merged public params and the token params that init adds under "params"; the
	 * reply goes to the callback.
	 */
	public static void SaveToken(ApiCallback result) {
		API api = new API("saveToken", MyJSONObject.create());
		api.Send(result);
	}
	public static MyJSONObject ForwardUser(String usernameFrom, String usernameTo) {
		API api = new API("forwardUser", MyJSONObject.create()
				.Put("username", usernameFrom)
				.Put("operator", usernameTo));
		api.Send();
		return api.data;
	}
	public static MyJSONObject SetBan(String username, int ban) {
		API api = new API("setBan", MyJSONObject.create()
				.Put("username", username)
				.Put("ban", ban));
		api.Send();
		return api.data;
	}
	public static MyJSONObject DeleteMessage(String id, String username) {
		API api = new API("deleteMessage", MyJSONObject.create()
				.Put("id", id)
				.Put("username", username));
		api.Send();
		return api.data;
	}
	public static MyJSONObject SendEmail(String username, String finish, String email, String text) {
		API api = new API("sendEmail", MyJSONObject.create()
				.Put("username", username)
				.Put("finish", finish)
				.Put("source", email)
				.Put("text", text));
		api.Send();
		return api.data;
	}
	public static MyJSONObject SendSms(String username, String finish, String phone, String text) {
		API api = new API("sendSMS", MyJSONObject.create()
				.Put("username", username)
				.Put("finish", finish)
				.Put("source", phone)
				.Put("text", text));
		api.Send();
		return api.data;
	}
	public static MyJSONObject SendComment(String username, String finish, String text) {
		API api = new API("sendComment", MyJSONObject.create()
				.Put("username", username)
				.Put("finish", finish)
				.Put("text", text));
		api.Send();
		return api.data;
	}
	public static MyJSONObject FinishNotAnswered(String username) {
		API api = new API("finishNotAnswered", MyJSONObject.create().Put("username", username));
		api.Send();
		return api.data;
	}
	public static MyJSONObject FinishAllNotAnswered() {
		API api = new API("finishAllNotAnswered", MyJSONObject.create());
		api.Send();
		return api.data;
	}
	public static MyJSONObject EmailExport(String username, String email) {
		API api = new API("emailExport", MyJSONObject.create()
				.Put("username", username)
				.Put("email", email));
		api.Send();
		return api.data;
	}
	public static MyJSONObject SaveMessageTemplate(String siteId, String templateId, String categoryId, String name, String text) {
		API api = new API("saveMessageTemplate", MyJSONObject.create()
				.Put("siteID", siteId)
				.Put("id", templateId)
				.Put("categoryID", categoryId)
				.Put("name", name)
				.Put("text", text));
		api.Send();
		return api.data;
	}
	public static MyJSONObject RemoveMessageTemplate(String siteId, String templateId) {
		API api = new API("removeMessageTemplate", MyJSONObject.create().Put("siteID", siteId).Put("id", templateId));
		api.Send();
		return api.data;
	}
	public static MyJSONObject GetVisitedPages(String username, MyJSONArray limit) {
		API api = new API("getVisitedPages", MyJSONObject.create()
				.Put("username", username)
				.Put("limit", limit));
		api.Send();
		return api.data;
	}
	/**
	 * Always asks for a JSON reply and adds count = 3 to the caller's filters.
	 */
	public static MyJSONObject GetLastChats(String operator, String search, String siteId, MyJSONArray limit, MyJSONArray dateRange) {
		MyJSONObject param = MyJSONObject.create();
		param.Put("operator", operator);
		param.Put("search", search);
		param.Put("siteID", siteId);
		param.Put("limit", limit);
		param.Put("dateRange", dateRange);
		API api = new API("getLastChats", param
				.Put("return", "json")
				.Put("count", 3));
		api.Send();
		return api.data;
	}
	/**
	 * Empty dates and a limit of zero or less are left out, so the server's defaults apply to
	 * them.
	 */
	public static MyJSONObject GetHistory(String username, String dtFrom, String dtTo, int limit) {
		MyJSONObject param = MyJSONObject.create();
		if (!dtFrom.isEmpty()) param.Put("dtFrom", dtFrom);
		if (!dtTo.isEmpty()) param.Put("dtTo", dtTo);
		if (limit > 0) param.Put("limit", limit);
		API api = new API("getHistory", param.Put("user", username));
		api.Send();
		return api.data;
	}
	public static MyJSONObject MassGetHistory(MyJSONArray users) {
		API api = new API("massGetHistory", MyJSONObject.create().Put("usernames", users).Put("limit", 10));
		api.Send();
		return api.data;
	}
	/**
	 * answerVariant is the only optional field; null omits it, while the other fields are put as
	 * given.
	 */
	public static MyJSONObject SendTabByOperator(String menuId, String menuType, String username, String sumType, String sum, String showType, String dopInfo, String answerVariant) {
		MyJSONObject param = MyJSONObject.create();
		param.Put("id", menuId);
        param.Put("type", menuType);
        param.Put("username", username);
        param.Put("paymentSumType", sumType);
        param.Put("paymentSum", sum);
        param.Put("showType", showType);
        param.Put("paymentComment", dopInfo);
		if (answerVariant != null) {
			param.Put("answerVariant", answerVariant);
		}
		API api = new API("sendTabByOperator", param);
		api.Send();
		return api.data;
	}
	public static MyJSONObject RequestRateFromUser(String username) {
		API api = new API("requestRateFromUser", MyJSONObject.create().Put("user", username));
		api.Send();
		return api.data;
	}
	public static MyJSONObject EditMessage(String id, String message) {
		API api = new API("editMessage", MyJSONObject.create().Put("id", id).Put("text", message));
		api.Send();
		return api.data;
	}
	public static MyJSONObject RitoricQuestion(String username) {
		API api = new API("ritoricQuestion", MyJSONObject.create().Put("username", username));
		api.Send();
		return api.data;
	}
	/**
	 * Logs the status and the raw reply to EventLogger after the call returns, so the log shows
	 * the server's answer.
	 */
	public static MyJSONObject SetOperatorStatus(int status) {
		API api = new API("setOperatorStatus", MyJSONObject.create().Put("status", status));
		api.Send();
		EventLogger.Companion.add(new ArrayList<>(Arrays.asList("API", "SetOperatorStatus", String.format("status = %s",status), String.format("response = %s",api.data.toString()))));
		FileLog.d("API :: SetOperatorStatus :: " + String.format("status = %s",status));
		return api.data;
	}
	/**
	 * Runs the blocking overload on the pool; the callback gets code 0 and an empty descr when the
	 * reply lacks them, not the -1 of Send().
	 */
	public static void SetOperatorStatus(int status, ApiCallback result) {
		FileLog.d("API :: SetOperatorStatus :: " + String.format("status = %s",status));
		es.submit(new Runnable() {
			@Override
			public void run() {
				MyJSONObject res = SetOperatorStatus(status);
				result.callback(res.Get_int("code", 0), res.Get_str("descr", ""), res);
			}
		});
	}

	public static String getApiUrl() {
		return "";
	}

	/**
	 * Public params are not merged for upload; the controller is handed to the connection with the
	 * form body.
	 */
	public static MyJSONObject Upload(String filename, String base64, Connection.Controller controller) {
        API api = new API("upload", MyJSONObject.create().Put("filename", filename).Put("base64", base64), controller);
		api.Send();
		return api.data;
	}
	/**
	 * The org, site and talk ids travel as headers, and this is the only helper whose request
	 * sends any.
	 */
	public static void OperatorTyping(String orgId, String siteId, String talkId, String username, String text) {
		Map<String, String> headers = new HashMap<>();
		headers.put("X-Metalk-Org", orgId);
		headers.put("X-Metalk-Site", siteId);
		headers.put("X-Metalk-Talkid", talkId);
		API api = new API("operatorTyping", headers, MyJSONObject.create().Put("username", username).Put("text", text).Put("action", "typing"));
		api.Send();
	}

	public static MyJSONObject SendToCrm(String username) {
		API api = new API("sendToCrm", MyJSONObject.create().Put("username", username));
		api.Send();
		return api.data;
	}
	public static MyJSONObject OpenClientByCc(String client_code) {
		API api = new API("openClientByCc", MyJSONObject.create().Put("cc", client_code));
		api.Send();
		return api.data;
	}
	public static MyJSONObject OpenClientByUsername(String username) {
		API api = new API("openClientByUsername", MyJSONObject.create().Put("username", username));
		api.Send();
		return api.data;
	}

	/**
	 * The given login, password and token override the stored ones because public params fill only
	 * missing keys; init also attaches tokenParams.
	 */
	public static MyJSONObject OperatorAuth(String login, String password, String token) {
		MyJSONObject params = MyJSONObject.create();
		params.Put("login", login);
		params.Put("password", password);
		params.Put("token", token);
		API api = new API("operatorAuth", params);
		api.Send();
		return api.data;
	}
	/**
	 * lastReceiveId wins when positive; dtFrom is used only otherwise, and with neither the
	 * request carries no filter.
	 */
	public static MyJSONObject ClientsWithNewMessages(long lastReceiveId, String dtFrom) {
		MyJSONObject params = MyJSONObject.create();
		if (lastReceiveId > 0) {
			params.Put("lastReceiveID", lastReceiveId);
		} else if (!dtFrom.isEmpty()){
			params.Put("dtFrom", dtFrom);
		}
		API api = new API("clientsWithNewMessages", params);
		api.Send();
		return api.data;
	}
	public static MyJSONObject MassGetHistory(int unanswered, int limit) {
		API api = new API("massGetHistory", MyJSONObject.create()
				.Put("haveNoAnswer", unanswered)
				.Put("limit", limit));
		api.Send();
		return api.data;
	}
	/**
	 * Builds and sends on a pool thread; the callback runs there with code defaulting to 0.
	 */
	public static void CreateNotification(String username, String date, String hour, String minute, String text, String utcOffset, ApiCallback result) {
		es.submit(() -> {
			API api = new API("createNotification", MyJSONObject.create()
					.Put("username", username)
					.Put("date", date)
					.Put("hour", hour)
					.Put("minute", minute)
					.Put("text", text)
					.Put("utc", utcOffset));
			api.Send();
			result.callback(api.data.Get_int("code", 0), api.data.Get_str("descr", ""), api.data);
		});
	}
	/**
	 * Fire-and-forget: the reply is neither returned nor passed on, and the body holds url, id and
	 * the operator channel.
	 */
	public static void RequestSnippet(String url, String id) {
		API api = new API("requestSnippet", MyJSONObject.create().Put("url", url).Put("id", id));
		api.Send();
	}
	/**
	 * Same pattern as CreateNotification: blocking Send on the pool, then the callback with code 0
	 * when absent.
	 */
	public static void CloseDialog(String username, ApiCallback result) {
		es.submit(() -> {
			API api = new API("closeDialog", MyJSONObject.create().Put("username", username));
			api.Send();
			result.callback(api.data.Get_int("code", 0), api.data.Get_str("descr", ""), api.data);
		});
	}
}
