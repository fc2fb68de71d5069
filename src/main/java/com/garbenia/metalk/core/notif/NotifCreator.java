/*
 * Keeps three notification lists in memory, saves them through Config as JSON and turns them into
 * system notifications: unread chat messages, target-client alerts and clients awaiting an answer.
 * The Update* methods add entries under a dialog key and raise that list's dirty flag, while
 * DeleteLast, DeleteNotif and Reset* remove them. Notify runs p_notify, which calls Get to build
 * up to three notifications from the most recently touched dialog of each list, posts or cancels
 * them under fixed ids, then saves the state and refreshes the launcher badge. From Android O,
 * channel ids and sounds come from NotificationsChannels; below O, fixed channel strings and sound
 * settings from Config.pref_settings are used.
 */
package com.garbenia.metalk.core.notif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;

import com.garbenia.metalk.App;
import com.garbenia.metalk.G;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.ReadMessageReceiver;
import com.garbenia.metalk.ReplyOnMessageReceiver;
import com.garbenia.metalk.SetAwayReceiver;
import com.garbenia.metalk.SetInvisibleReceiver;
import com.garbenia.metalk.SetMessageRitoricReceiver;
import com.garbenia.metalk.SetOnlineReceiver;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.main.struct.StructAuthOper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotifCreator
{
	
	static private NotifCreator Instance = null;
	/**
	 * Lazy singleton with double-checked locking. The read outside the lock skips synchronization
	 * once the instance exists, and the second read inside the lock stops two threads from both
	 * constructing it. Creating the instance also posts notifications, because the constructor
	 * ends with Notify(false).
	 */
	@NonNull
	public static NotifCreator getInstance()
	{
		NotifCreator localInstance = Instance;
		if (localInstance == null)
		{
			synchronized (NotifCreator.class)
			{
				localInstance = Instance;
				if (localInstance == null)
					Instance = localInstance = new NotifCreator();
			}
		}
		return localInstance;
	}
	
	/**
	 * Null below Android O, where every Channel* method below falls back to a fixed id string and
	 * the sound setters do nothing.
	 */
	private final	NotificationsChannels	channels;
	
	/**
	 * Status and time of the last GetNotifStatus call, with -1 meaning none yet.
	 * IsUpdateNotifStatus compares against these values.
	 */
	private int     lastNotifStatus = -1;
	private	long	lastNotifStatusTime = -1;
	private final NotificationManagerCompat	notificationManager;
	private final Bitmap largeIcon;
	@NonNull
	private final		List<String>				l_pos_mess;		// порядок уведомлений сообщений
	@NonNull
	private final		List<String>				l_pos_target;	// порядок уведомлений целей
	@NonNull
	private final		List<String>				l_pos_noans;	// порядок уведомлений отсутствующих ответов
	@NonNull
	private final Map<String, List<String>>			m_mess;			// ключ {blid, bl_site} | список непрочитанных сообщений
	/**
	 * For each dialog, the StrGen.G values of the messages isDuplicateMess has already accepted.
	 * They are cleared together with the dialog in DeleteLast and ResetMess.
	 */
	@NonNull
	private final Map<String, List<String>>			m_mess_check_duplicate;
	/**
	 * Each value holds three slots: site domain, client name and text, as written by UpdateTarget.
	 */
	@NonNull
	private final Map<String, List<String>>			m_target;		// ключ {blid, bl_site}
	@NonNull
	private final Map<String, List<String>>			m_na;			// ключ {blid, bl_site}
	
	/**
	 * Slot 0 is the name and slot 1 is the site. getNotifMess uses them for the title and skips
	 * the dialog when the name is empty.
	 */
	@NonNull
	private final Map<String, String[]>			m_mess_descr;	// ключ = {blid, bl_site} значение = bl_name, bl_site
	
	/**
	 * Format for the dialog count in the message summary, a number followed by a localized word.
	 * It is used for 2 to 4 dialogs, and s_new_messs is used from 5 on; for example, 3 dialogs
	 * gives "3 " plus the word.
	 */
	private final String s_new_mess = String.format("%s%s", "%s ", LocaleController.getString("chata", R.string.chata));
	private final String s_new_messs = String.format("%s%s", "%s ", LocaleController.getString("chatov", R.string.chatov));
	private final String s_target_client = LocaleController.getString("celevoy_klient", R.string.celevoy_klient);
	/**
	 * Title used when several targets exist: the base text followed by the count in parentheses,
	 * such as "(2)".
	 */
	private final String s_target_clients = String.format("%s%s", LocaleController.getString("celevoy_klient", R.string.celevoy_klient), "(%s)");
	private final String s_na = LocaleController.getString("klient_oghidaet_otveta", R.string.klient_oghidaet_otveta);
	private final String s_nas = String.format("%s%s", LocaleController.getString("klient_oghidaet_otveta", R.string.klient_oghidaet_otveta), "(%s)");
	private final String s_ticker_newmess = LocaleController.getString("novoe_soobschenie", R.string.novoe_soobschenie);
	private final String s_ticker_newtarget = LocaleController.getString("novyy_celevoy_klient", R.string.novyy_celevoy_klient);
	private final String s_ticker_na = LocaleController.getString("klient_oghidaet_otveta", R.string.klient_oghidaet_otveta);
	private final String s_ticker_nas = LocaleController.getString("klienty_oghidayut_otveta", R.string.klienty_oghidayut_otveta);
	
	//	Notification list type
	private static final int id_mess = 0, id_target = 1, id_noans = 2;
	/**
	 * The bUpdate* flags mark a list as changed since its last build. Each getNotif* call copies
	 * its flag into the matching bGetUpdate* field before clearing it, and p_notify reads that
	 * copy to decide whether an empty result should cancel the posted notification.
	 */
	private boolean bUpdateMess = true, bUpdateTarget = true, bUpdateNoAns = true, bGetUpdateMess = true, bGetUpdateTarget = true, bGetUpdateNoAns = true;
	
	//	status notification params
	private double MAX_LINE_LENGTH = 30, MAX_ROW_COUNT = 8, MAX_TEXT_SIZE = MAX_LINE_LENGTH * MAX_ROW_COUNT;
	/**
	 * Codes accepted by GetNotifStatus and IsUpdateNotifStatus. Any other value leaves the status
	 * text empty.
	 */
	public static final int status_connected = 0, status_connecting = 1, status_disconnected = 2, status_check = 3, id_status = 3;
	
	public String username = "";
	
	private boolean bPrioritySoundNewDialog = false;
	private boolean bPrioritySoundNewMessage = false;
	
	/**
	 * Restores every list and map from the JSON strings written by Save, then redraws the restored
	 * state without sound. Notify must stay last, because p_notify reads all of these fields and
	 * calls Save.
	 */
	private NotifCreator()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			channels = new NotificationsChannels();
			notificationManager = NotificationManagerCompat.from(App.applicationContext);
		}
		else
		{
			channels = null;
			notificationManager = NotificationManagerCompat.from(App.applicationContext);
		}
		// Decoded once and reused as the large icon on versions below N.
		largeIcon = BitmapFactory.decodeResource(App.applicationContext.getResources(), R.drawable.ic_launcher_metalk);
		l_pos_mess = MyJSONArray.create(Config.getInstance().GetNotifMessPos()).convertToListString();
		l_pos_target = MyJSONArray.create(Config.getInstance().GetNotifTargetPos()).convertToListString();
		l_pos_noans = MyJSONArray.create(Config.getInstance().GetNotifNoansPos()).convertToListString();
		m_mess = MyJSONObject.create(Config.getInstance().GetNotifMessM()).convertToMapStringListString();
		m_mess_check_duplicate = MyJSONObject.create(Config.getInstance().GetNotifCheckMessDuplicateM()).convertToMapStringListString();
		m_target = MyJSONObject.create(Config.getInstance().GetNotifTargetM()).convertToMapStringListString();
		m_na = MyJSONObject.create(Config.getInstance().GetNotifNoansM()).convertToMapStringListString();
		m_mess_descr = MyJSONObject.create(Config.getInstance().GetNotifMessDescr()).convertToMapStringStringArray();
		Notify(false);
	}
	
	/**
	 * Moves an existing key to the end, or appends a new one, so the list holds each key once in
	 * order of last update. For example, [a,b,c] plus a gives [b,c,a], and then plus d gives
	 * [b,c,a,d]. A null or empty key is ignored.
	 */
	private void addUnique(String Blid_BlSite, List<String> list)
	{
		if (Blid_BlSite == null || Blid_BlSite.isEmpty()) return;
		if (list.size() == 0)
		{
			list.add(Blid_BlSite);
			return;
		}
		String tmp = null;
		for (String key : list)
		{
			if (key.equals(Blid_BlSite))
			{
				tmp = key;
				break;
			}
		}
		if (tmp != null) list.remove(tmp);
		list.add(Blid_BlSite);
	}
	
	/**
	 * Stores StrGen.G(MessNew, MessId) for each accepted message and returns true when an equal
	 * value is already stored for the same dialog. The first message of a dialog creates its list
	 * and is always accepted.
	 */
	private boolean isDuplicateMess(String Blid_BlSite, String MessNew, String MessId)
	{
		List<String> list = m_mess_check_duplicate.get(Blid_BlSite);
		if (list == null)
		{
			list = new ArrayList<>();
			list.add(StrGen.G(MessNew, MessId));
			m_mess_check_duplicate.put(Blid_BlSite, list);
			return false;
		}
		for (String s : list)
		{
			if (s.equals(StrGen.G(MessNew, MessId))) return true;
		}
		list.add(StrGen.G(MessNew, MessId));
		m_mess_check_duplicate.put(Blid_BlSite, list);
		return false;
	}
	
	/**
	 * The time is passed as the id to the duplicate check, so a repeated text with the same time
	 * for the same dialog is dropped before any flag is raised. Nothing is posted here; the caller
	 * must call Notify.
	 */
	public void UpdateMess(
			String bl_site,
			String Blid_BlSite,
			String bl_name,
			String message,
			String time
	)
	{
		if(isDuplicateMess(Blid_BlSite, message, time)) return;
		bUpdateMess = true;
		// As in UpdateNoAns, a null message is stored as the text "null" rather than as null.
		message = new String(new StringBuilder().append(message));
		List<String> mess_list = m_mess.get(Blid_BlSite);
		if(mess_list == null)
		{
			mess_list = new ArrayList<>();
			m_mess.put(Blid_BlSite, mess_list);
		}
		mess_list.add(message);
		// The descriptor is overwritten on each message, so the latest name and site win.
		m_mess_descr.put(Blid_BlSite, new String[] {bl_name, bl_site});
		addUnique(Blid_BlSite, l_pos_mess);
	}
	
	/**
	 * Only the latest target per dialog is kept. getNotifTarget reads the slots as 0=siteDomain,
	 * 1=bl_name, 2=text.
	 */
	public void UpdateTarget(
			String siteDomain,
			String Blid_BlSite,
			String bl_name,
			String text
	)
	{
		// No duplicate check is made here: each call raises the flag and replaces the dialog's
		// previous target.
		bUpdateTarget = true;
		List<String> tmp = new ArrayList<>();
		tmp.add(siteDomain);
		tmp.add(bl_name);
		tmp.add(text);
		m_target.put(Blid_BlSite, tmp);
		addUnique(Blid_BlSite, l_pos_target);
	}
	
	/**
	 * getNotifNoAnswer reads the slots as 0=siteDomain, 1=name, 2=text.
	 */
	public void UpdateNoAns(
			String siteDomain,
			String Blid_BlSite,
			String name,
			String text,
			String time
	)
	{
		bUpdateNoAns = true;
		// A null text becomes the text "null" here.
		text = new String(new StringBuilder().append(text));
		List<String> tmp = new ArrayList<>();
		tmp.add(siteDomain);
		tmp.add(name);
		tmp.add(text);
		
		m_na.put(Blid_BlSite, tmp);
		addUnique(Blid_BlSite, l_pos_noans);
	}
	
	/**
	 * Only clears state. Nothing is saved and no dirty flag is raised; ResetAll adds the Save.
	 */
	public void ResetMess()
	{
		m_mess.clear();
		m_mess_check_duplicate.clear();
		l_pos_mess.clear();
		m_mess_descr.clear();
	}
	
	public void ResetTarget()
	{
		m_target.clear();
		l_pos_target.clear();
	}
	
	public void ResetNoAns()
	{
		m_na.clear();
		l_pos_noans.clear();
	}
	
	public void ResetAll()
	{
		ResetMess();
		ResetTarget();
		ResetNoAns();
		Save();
	}
	
	/**
	 * Key of the dialog shown in the message notification, or "" when the list is empty.
	 */
	public String GetLastMessUn()
	{
		return l_pos_mess.size() == 0 ? "" : l_pos_mess.get(l_pos_mess.size() - 1);
	}
	
	public String GetLastTargetUn()
	{
		return l_pos_target.size() == 0 ? "" : l_pos_target.get(l_pos_target.size() - 1);
	}
	
	public String GetLastNoAnsUn()
	{
		return l_pos_noans.size() == 0 ? "" : l_pos_noans.get(l_pos_noans.size() - 1);
	}
	
	/**
	 * Adds each string as one inbox line in list order. An empty summary leaves the summary text
	 * unset.
	 */
	private NotificationCompat.InboxStyle getInboxStyle(
			String title,
			List<String> text,
			String summary
	)
	{
		final NotificationCompat.InboxStyle localInbox = new NotificationCompat.InboxStyle();
		localInbox.setBigContentTitle(title);
		for (String s : text)
			localInbox.addLine(s);
		if (!summary.isEmpty()) localInbox.setSummaryText(summary);
		return localInbox;
	}
	
	/**
	 * Rounds the length up to whole lines of MAX_LINE_LENGTH (30), adds one line per line
	 * separator, and scales the result back to characters. For example, 45 characters with one
	 * separator gives (2 + 1) * 30 = 90, against a total budget MAX_TEXT_SIZE of 240.
	 */
	private int getStringWeight(String s)
	{
		return (int) ((Math.ceil((double) s.length() / MAX_LINE_LENGTH) + countMatches(s, System.getProperty("line.separator"))) * MAX_LINE_LENGTH);
	}
	
	private boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
	
	/**
	 * Counts non-overlapping occurrences, so "aaa" with "aa" gives 1. Returns 0 when either string
	 * is null or empty.
	 */
	private int countMatches(String str, String sub)
	{
		if (isEmpty(str) || isEmpty(sub)) return 0;
		int count = 0;
		int idx = 0;
		while ((idx = str.indexOf(sub, idx)) != -1)
		{
			count++;
			idx += sub.length();
		}
		return count;
	}
	
	/**
	 * Walks from the newest message back to older ones and prepends each, stopping once the summed
	 * weight exceeds 240. The newest message is always kept, even when it alone is over budget.
	 * With weights 90, 120 and 60 from newest to oldest, the totals are 90, 210 and 270, so only
	 * the two newest are shown. Each kept entry is followed by a line separator.
	 */
	private NotificationCompat.BigTextStyle getBigTextStyle(
			String title,
			List<String> text,
			String summary
	)
	{
		String res = "";
		for (int rsize = 0, i = text.size() - 1; i >= 0; --i)
		{
			rsize += getStringWeight(text.get(i));
			if (!res.isEmpty() && rsize > MAX_TEXT_SIZE) break;
			res = StrGen.G(text.get(i), System.getProperty("line.separator"), res);
		}
		return getBigTextStyle(title, res, summary);
	}
	
	private NotificationCompat.BigTextStyle getBigTextStyle(
			String title,
			String text,
			String summary
	)
	{
		final NotificationCompat.BigTextStyle BigStyle = new NotificationCompat.BigTextStyle();
		BigStyle.setBigContentTitle(title);
		BigStyle.bigText(text);
		if (!summary.isEmpty()) BigStyle.setSummaryText(summary);
		return BigStyle;
	}
	
	/**
	 * Below Android S this is a broadcast that carries only the action. From S it opens Main with
	 * that action in a fresh task, with its parent stack. All calls share request code 0; the
	 * differing actions keep the open and clear intents distinct.
	 */
	private PendingIntent getPendingIntent(String action)
	{
		PendingIntent pi;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
		{
			pi = PendingIntent.getBroadcast(
					App.applicationContext,
					0,
					new Intent(action),
					PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			Intent resultIntent = new Intent(App.applicationContext.getApplicationContext(), Main.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)// очистка стека
					.setAction(action);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.applicationContext);
			stackBuilder.addNextIntentWithParentStack(resultIntent);
			pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pi;
	}
	
	/**
	 * True when the status changed or more than five minutes have passed since the last
	 * GetNotifStatus call. After ResetLastNotifStatus it is always true, because -1 matches none
	 * of the status codes.
	 */
	public boolean IsUpdateNotifStatus(int status)
    {
        return this.lastNotifStatus != status || (System.currentTimeMillis() - lastNotifStatusTime) > (5 /*minutes*/ * 60 * 1000);
    }
	
	/**
	 * Below N, the large and small icons are set; from N, the small icon and an accent color. The
	 * fixed title and ticker are defaults that callers may override.
	 */
	private NotificationCompat.Builder setDefaultNotificationIconAndAppTitile(NotificationCompat.Builder builder)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			builder.setLargeIcon(largeIcon);
			builder.setSmallIcon(R.drawable.notification_talkme);
		}
		else
		{
			builder.setSmallIcon(R.drawable.notification_talkme);
			builder.setColor(0xFD905A);
		}
		builder.setContentTitle("Talk-Me");
		builder.setTicker("Talk-Me");
		return builder;
	}
	
	/**
	 * Records the status and time first, so IsUpdateNotifStatus measures from this build. The
	 * settings are loaded under their lock if they are still empty.
	 */
	public Notification GetNotifStatus(int status)
	{
		lastNotifStatus = status;
		lastNotifStatusTime = System.currentTimeMillis();
		NotificationCompat.Builder localNotif;
		synchronized (Config.pref_settings)
		{
			if(Config.pref_settings.length() == 0)
				Config.FillSettings();
		}
		localNotif = new NotificationCompat.Builder(App.applicationContext, ChannelStatus());
		localNotif.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		localNotif.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
		localNotif = setDefaultNotificationIconAndAppTitile(localNotif);
		localNotif.setContentIntent(getPendingIntent("com.garbenia.metalk.NOTIF_STATUS_PRESS"));
		String tmp = "";
		if (status == status_connected)
			tmp = LocaleController.getString("podklyuchen", R.string.podklyuchen);
		else if (status == status_connecting)
			tmp = String.format("%s%s", LocaleController.getString("podklyucheniye", R.string.podklyucheniye), "...");
		else if (status == status_check)
			tmp = String.format("%s%s", "Проверка подключения", "...");
		else if (status == status_disconnected)
			tmp = LocaleController.getString("otklyuchen", R.string.otklyuchen);
		localNotif.setContentText(tmp);
		// With no operator data, no mode buttons are added and the default title stays.
		final StructAuthOper authOper = new NotifDump().GetAuthOper();
		if (authOper != null)
		{
			// Each of the three checks either adds a button for a mode or, when the operator is
			// already in that mode, shows it as the title. Status 1 gives the title online with
			// invisible and away buttons, -1 gives invisible, and 0 or 2 give away. Any other
			// value gives three buttons and the default title.
			if (authOper.status != 1)
			{
				tmp = LocaleController.getString("mymenu_online", R.string.mymenu_online);
				// The three buttons share request code 2 but target different receiver classes, so
				// their PendingIntents stay distinct.
				localNotif.addAction(0, tmp, PendingIntent.getBroadcast(App.applicationContext, 2, new Intent(App.applicationContext, SetOnlineReceiver.class), PendingIntent.FLAG_IMMUTABLE));
			}
			else
			{
				localNotif.setContentTitle(LocaleController.getString("mymenu_online", R.string.mymenu_online));
			}
			if (authOper.status != -1)
			{
				tmp = LocaleController.getString("mymenu_invisible", R.string.mymenu_invisible);
				localNotif.addAction(0, tmp, PendingIntent.getBroadcast(App.applicationContext, 2, new Intent(App.applicationContext, SetInvisibleReceiver.class), PendingIntent.FLAG_IMMUTABLE));
			}
			else
			{
				localNotif.setContentTitle(LocaleController.getString("mymenu_invisible", R.string.mymenu_invisible));
			}
			if (authOper.status != 0 && authOper.status != 2)
			{
				tmp = LocaleController.getString("mymenu_departed", R.string.mymenu_departed);
				localNotif.addAction(0, tmp, PendingIntent.getBroadcast(App.applicationContext, 2, new Intent(App.applicationContext, SetAwayReceiver.class), PendingIntent.FLAG_IMMUTABLE));
			}
			else
			{
				localNotif.setContentTitle(LocaleController.getString("mymenu_departed", R.string.mymenu_departed));
			}
		}
		Notification final_notification = localNotif.build();
		// Set on the built object to mark the status notification as ongoing.
		final_notification.flags |= Notification.FLAG_ONGOING_EVENT;
		return final_notification;
	}
	
	/**
	 * The sound comes from the channel on Android O and later, and from the preference key below
	 * O. It is set only when isEnabled is true. With false, no sound or vibration is attached,
	 * which is how Get redraws silently.
	 */
	private NotificationCompat.Builder getDefaultBuilder(String NOTIF_CHANNEL_ID, boolean isEnabled, String keyNotifSound)
	{
		NotificationCompat.Builder local_notification;
		local_notification = new NotificationCompat.Builder(App.applicationContext, NOTIF_CHANNEL_ID);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			local_notification.setGroup("messages");
			local_notification.setGroupSummary(true);
			local_notification.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			local_notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			synchronized (Config.pref_settings)
			{
				if (isEnabled)
				{
					String uristr = Config.pref_settings.Get_str(keyNotifSound);
					Uri sound = Config.pref_settings.Get_notif_sound(keyNotifSound);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && uristr.startsWith("file://"))
					{
						try
						{
							Uri UriF = FileProvider.getUriForFile(App.applicationContext, "com.garbenia.metalk.provider", new File(uristr.replace("file://", "")));
							App.applicationContext.grantUriPermission("com.android.systemui", UriF, Intent.FLAG_GRANT_READ_URI_PERMISSION);
							local_notification.setSound(UriF, AudioManager.STREAM_NOTIFICATION);
						}
						catch (Exception ex) {local_notification.setSound(sound, AudioManager.STREAM_NOTIFICATION);}
					} else local_notification.setSound(sound, AudioManager.STREAM_NOTIFICATION);
					setDefVibrLights(Config.pref_settings.Get_bool("key_notif_vibro", false),
					                 Config.pref_settings.Get_bool("key_notif_signal", false), local_notification);
				}
			}
		}
		else
		{  // проверять включены ли у пользователя звуки для данного канала здесь не нужно
			NotificationChannel nchannel = channels.getChannel(NOTIF_CHANNEL_ID);
			if (nchannel != null && isEnabled)
			{ /* снимаю звук! ставлю канального*/
				Uri suri = nchannel.getSound();
				// A channel without its own sound falls back to the system default notification
				// sound.
				local_notification.setSound(suri == null ? Settings.System.DEFAULT_NOTIFICATION_URI : suri, AudioManager.STREAM_NOTIFICATION);
				long[] pattern = nchannel.getVibrationPattern();
				if (pattern != null) local_notification.setVibrate(pattern);
			}
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			local_notification.setLargeIcon(largeIcon);
		local_notification.setAutoCancel(false);
		local_notification = setDefaultNotificationIconAndAppTitile(local_notification);
		return local_notification;
	}
	
	/**
	 * Either one-shot override takes precedence, and using it clears both overrides, so it affects
	 * a single notification. Otherwise, DialogStatus decides between the new-dialog and message
	 * channels. Callers pass isEnabled=false without calling this, which leaves the overrides in
	 * place.
	 */
	private String getNewMessageChannel(String Blid_BlSite)
	{
		if (bPrioritySoundNewDialog)
		{
			bPrioritySoundNewDialog = false;
			bPrioritySoundNewMessage = false;
			return ChannelNewDialog();
		} else
		if (bPrioritySoundNewMessage)
		{
			bPrioritySoundNewMessage = false;
			bPrioritySoundNewDialog = false;
			return ChannelMessage();
		}
		return DialogStatus.Companion.isNew(Blid_BlSite) ? ChannelNewDialog() : ChannelMessage();
	}
	
	/**
	 * Preference key for the sound below Android O, chosen from DialogStatus alone.
	 */
	private String getNewMessageKeyNotifSound(String Blid_BlSite)
	{
		return DialogStatus.Companion.isNew(Blid_BlSite) ? "key_notif_sound_new_dialog" : "key_notif_sound_mess";
	}

	/**
	 * Callers run this after the channel and sound key are chosen, so both use the dialog status
	 * from before this update.
	 */
	private void updateNewOldNotificationDialog(String Blid_BlSite)
	{
		DialogStatus.Companion.update(Blid_BlSite);
	}
	
	/**
	 * The flag is cleared before any early return, so an entry that cannot be built is not retried
	 * until something raises the flag again.
	 */
	private Notification getNotifMess(boolean isEnabled)
	{
		bGetUpdateMess = bUpdateMess;
		if(!bUpdateMess || l_pos_mess.size() == 0)
		{
			bUpdateMess = false;
			return null;
		}
		final boolean isSingleSite;
//		!!!		LOCK	!!!		//
		synchronized (G.uiCollection)
		{
			// Read under the lock on G.uiCollection. When only one site exists, the title drops
			// the site part.
			isSingleSite = G.uiCollection.isSingleSite();
		}
		bUpdateMess = false;
		final String blid_blsite = l_pos_mess.get(l_pos_mess.size() - 1);
		final String[] descr = m_mess_descr.get(blid_blsite);
		final List<String> body = m_mess.get(blid_blsite);
		// Here descr[0] is the dialog's name.
		if (blid_blsite == null || blid_blsite.isEmpty() || descr == null || descr[0].isEmpty() || body == null || body.size() == 0) return null;
		final NotificationCompat.Builder local_notification = getDefaultBuilder(isEnabled ? getNewMessageChannel(blid_blsite) : ChannelStatus(), isEnabled, getNewMessageKeyNotifSound(blid_blsite));
		updateNewOldNotificationDialog(blid_blsite);
		local_notification.setSmallIcon(R.drawable.ic_action_chat);
		local_notification.setContentIntent(getPendingIntent("com.garbenia.metalk.NOTIF_MESS_OPEN"));
		local_notification.setDeleteIntent(getPendingIntent("com.garbenia.metalk.NOTIF_MESS_CLEAR"));
		
		String ticker = s_ticker_newmess;
		String summary = "";
		// The summary counts dialogs, not messages. For 1 dialog the summary stays empty, for 3 it
		// uses s_new_mess with 3, and for 7 it uses s_new_messs.
		if (m_mess.size() == 1)
			summary = "";
		else if (m_mess.size() > 1 && m_mess.size() < 5)
			summary = String.format(s_new_mess, m_mess.size());
		else
			summary = String.format(s_new_messs, m_mess.size());
		String cTitle = isSingleSite ? StrGen.G(descr[0]) : StrGen.G(descr[0], " | ", descr[1]);
		local_notification.setContentTitle(cTitle);
		local_notification.setTicker(ticker);
		local_notification.setContentText(body.get(body.size() - 1));
		local_notification.setContentInfo(String.valueOf(body.size()));
		// A single message is shown as is; several go through the weighted trimming, newest last.
		if (body.size() == 1)
			local_notification.setStyle(getBigTextStyle(cTitle, body.get(0), summary));
		else
			local_notification.setStyle(getBigTextStyle(cTitle, body, summary));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// ответ прямо из уведомления
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				PendingIntent replyPendingIntent;
				// From S on, the reply intent is mutable, because RemoteInput has to add the typed
				// text to it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					replyPendingIntent = PendingIntent.getBroadcast(App.applicationContext,
					                                                2,
					                                                new Intent(App.applicationContext, ReplyOnMessageReceiver.class),
					                                                PendingIntent.FLAG_MUTABLE);
				else
					replyPendingIntent = PendingIntent.getBroadcast(App.applicationContext,
					                                                2,
					                                                new Intent(App.applicationContext, ReplyOnMessageReceiver.class),
					                                                PendingIntent.FLAG_UPDATE_CURRENT);
				String replyLabel = LocaleController.getString("otvetit", R.string.otvetit);
				// The typed reply is placed in the result bundle under this key.
				RemoteInput remoteInput = new RemoteInput.Builder("reply_from_last_notification")
						.setLabel(replyLabel)
						.build();
				local_notification.addAction(new NotificationCompat.Action.Builder(0, replyLabel, replyPendingIntent)
						                             .addRemoteInput(remoteInput).build());
			}
			// читать
			local_notification.addAction(0, LocaleController.getString("prochitano", R.string.prochitano), PendingIntent.getBroadcast(App.applicationContext, 2, new Intent(App.applicationContext, ReadMessageReceiver.class), PendingIntent.FLAG_IMMUTABLE));
			// помечать как ритор.
			local_notification.addAction(0, LocaleController.getString("ritoricheskiy", R.string.ritoricheskiy), PendingIntent.getBroadcast(App.applicationContext, 2, new Intent(App.applicationContext, SetMessageRitoricReceiver.class), PendingIntent.FLAG_IMMUTABLE));
		}
		local_notification.setAutoCancel(false);
		return local_notification.build();
	}
	
	/**
	 * Builds only the most recent target. The title carries the number of dialogs with targets,
	 * and the big text is the stored text.
	 */
	private Notification getNotifTarget(boolean isEnabled)
	{
		bGetUpdateTarget = bUpdateTarget;
		if(m_target == null || m_target.size() == 0 || !bUpdateTarget) {bUpdateTarget = false; return null;}
		bUpdateTarget = false;
		// An empty order list makes get throw, which leaves the key null and ends the method at
		// the check below.
		String blid_blsite = null; // при исключении остаётся null
		try
		{
			blid_blsite = l_pos_target.get(l_pos_target.size() - 1);
		}
		catch (Exception ex) { blid_blsite = null; }
		List<String> _target = m_target.get(blid_blsite);
		if (blid_blsite == null || blid_blsite.isEmpty() || _target == null || _target.size() == 0) return null;
		final NotificationCompat.Builder local_notification = getDefaultBuilder(isEnabled ? ChannelTarget() : ChannelStatus(), isEnabled, "key_notif_sound_target");
		local_notification.setSmallIcon(R.drawable.ic_action_location_found);
		local_notification.setContentIntent(getPendingIntent("com.garbenia.metalk.NOTIF_TARGET_OPEN"));
		local_notification.setDeleteIntent(getPendingIntent("com.garbenia.metalk.NOTIF_TARGET_CLEAR"));
		
		String ticker = s_ticker_newtarget;
		String bigTitle = m_target.size() == 1 ? s_target_client : String.format(s_target_clients, m_target.size());
		local_notification.setContentTitle(bigTitle);
		local_notification.setTicker(ticker);
		// Domain and name, or only the name when one site exists.
		String summary = _target.get(0) + " | " + _target.get(1);
//		!!!		LOCK	!!!		//
		synchronized (G.uiCollection)
		{
			if (G.uiCollection.isSingleSite()) summary = _target.get(1);
		}
		local_notification.setContentText(summary);
		local_notification.setStyle(getBigTextStyle(bigTitle, _target.get(2), summary));
		return local_notification.build();
	}
	
	private void setDefVibrLights(
			boolean vibro,
			boolean lights,
			NotificationCompat.Builder local_notification
	)
	{
		// Blue light, on and off for 500 ms each, and the default vibration, each only when its
		// setting is on.
		if (lights) local_notification.setLights(Color.BLUE, 500, 500);
		if (vibro) local_notification.setDefaults(Notification.DEFAULT_VIBRATE);
	}
	
	/**
	 * Uses the same channel and sound choice as the message notification. The title shows the
	 * number of waiting dialogs, the content text is the client name, and the big text is the
	 * stored text with the domain as the summary.
	 */
	private Notification getNotifNoAnswer(boolean isEnabled)
	{
		bGetUpdateNoAns = bUpdateNoAns;
		if (m_na == null || m_na.size() == 0 || !bUpdateNoAns)
		{
			bUpdateNoAns = false;
			return null;
		}
		// Unlike the check above, this return leaves bUpdateNoAns set, so the list is tried again
		// on the next build.
		if (l_pos_noans == null || l_pos_noans.size() == 0) return null;
		bUpdateNoAns = false;
		final String blid_blsite = l_pos_noans.get(l_pos_noans.size() - 1);
		final List<String> body = m_na.get(blid_blsite);
		if (blid_blsite == null || blid_blsite.length() == 0 || body == null || body.size() == 0) return null;
		final NotificationCompat.Builder local_notification = getDefaultBuilder(isEnabled ? getNewMessageChannel(blid_blsite) : ChannelStatus(), isEnabled, getNewMessageKeyNotifSound(blid_blsite));
		updateNewOldNotificationDialog(blid_blsite);
		local_notification.setSmallIcon(R.drawable.ic_action_help);
		local_notification.setContentIntent(getPendingIntent("com.garbenia.metalk.NOTIF_NOANS_OPEN"));
		local_notification.setDeleteIntent(getPendingIntent("com.garbenia.metalk.NOTIF_NOANS_CLEAR"));

		String cTitle = m_na.size() == 1 ? s_na : String.format(s_nas, m_na.size());
		String ticker = m_na.size() == 1 ? s_ticker_na : s_ticker_nas;
		local_notification.setContentTitle(cTitle);
		local_notification.setTicker(ticker);
		String text = body.get(1);
		String summary = body.get(0);
//		!!!		LOCK	!!!		//
		synchronized (G.uiCollection)
		{
			if (G.uiCollection.isSingleSite()) summary = "";
		}
		local_notification.setContentText(text);
		local_notification.setStyle(getBigTextStyle(cTitle, body.get(2), summary));
		return local_notification.build();
	}
	
	/**
	 * The parameter order differs from the array order. Index 0 is the message, 1 the target and 2
	 * the no-answer notification, matching the id_mess, id_target and id_noans values that
	 * p_notify uses as indexes.
	 */
	private Notification[] getNotifRes(
			Notification t,
			Notification m,
			Notification na
	)
	{
		Notification[] res = new Notification[3];
		int i = 0;
		res[i++] = m;
		res[i++] = t;
		res[i++] = na;
		return res;
	}
	
	/**
	 * With sound enabled, only one notification may make a sound: a changed target first, then
	 * messages, then no-answer entries. The others are still built silently so their flags are
	 * consumed and their bGetUpdate* copies set. With sound disabled, all three are built
	 * silently.
	 */
	public Notification[] Get(boolean isEnabled)
	{
		if (isEnabled)
		{
            synchronized (Config.pref_settings)
            {
                if(Config.pref_settings.length() == 0)
                    Config.FillSettings();
            }
			Notification target;
			if ((target = getNotifTarget(true)) != null)    //		если есть новая цель уведомлять только по ней
				return getNotifRes(target, getNotifMess(false), getNotifNoAnswer(false));
			Notification message;
			if ((message = getNotifMess(true)) != null)     //		если есть новые сообщения - без цели
				return getNotifRes(null, message, getNotifNoAnswer(false));
			//		если ничего не произошло со списками цель и сообщения - рисую отсутствующие ответы
			return getNotifRes(null, null, getNotifNoAnswer(true));
		}
		else
		// отрисовка уведомлений без воспроизведения звука
			return getNotifRes(getNotifTarget(false), getNotifMess(false), getNotifNoAnswer(false));
	}
	
	/**
	 * Writes all eight structures as JSON through Config. The constructor reads them back through
	 * the matching getters.
	 */
	public void Save()
	{
		Config.getInstance()
				.SaveNotif(
						MyJSONArray.create(l_pos_mess),
						MyJSONArray.create(l_pos_target),
						MyJSONArray.create(l_pos_noans),
						MyJSONObject.createByMapStringListString(m_mess),
						MyJSONObject.createByMapStringListString(m_mess_check_duplicate),
						MyJSONObject.createByMapStringListString(m_target),
						MyJSONObject.createByMapStringListString(m_na),
						MyJSONObject.createByMapStringStringArray(m_mess_descr));
	}
	
	/**
	 * Index of the first equal element, or -1 for a null list, an empty list or a null string.
	 */
	private int getIndex(String str, List<String> arr)
	{
		if (arr == null || arr.size() == 0 || str == null) return -1;
		for (int i = 0; i < arr.size(); ++i)
		{
			//noinspection ConstantConditions
			if (arr.get(i) != null && arr.get(i).equals(str)) return i;
		}
		return -1;
	}
	
	/**
	 * Removes each dialog key from all lists. Nothing is posted until Notify runs.
	 */
	public void DeleteNotif(List<String> _mids)
	{
		if (_mids == null || _mids.size() == 0) return;
		for (String mid : _mids)
			DeleteLast(mid);
	}
	
	/**
	 * With only_noans set, only no-answer entries are removed and only their flag is raised.
	 * Otherwise, each key is removed from all lists, as in DeleteLast.
	 */
	public void DeleteNotif(String[] _mids, boolean only_noans)
	{
		if (only_noans)
			for (String mid : _mids)
			{
				if (m_na != null && m_na.size() > 0)
				{
					List<String> tmp = m_na.get(mid);
					if (tmp != null && tmp.size() > 0)
					{
						m_na.remove(mid);
						bUpdateNoAns = true;
					}
				}
				if (l_pos_noans != null && l_pos_noans.size() > 0)
				{
					int idx = getIndex(mid, l_pos_noans);
					if (idx >= 0)
					{
						bUpdateNoAns = true;
						l_pos_noans.remove(idx);
					}
				}
			}
		else
			for (String mid : _mids)
				DeleteLast(mid);
	}
	
	/**
	 * Entries that are null or empty are skipped.
	 */
	public void DeleteLast(MyJSONArray contacts)
	{
		if (contacts == null || contacts.length() == 0) return;
		for (int i = 0; i < contacts.length(); ++i)
		{
			String blid_blsite = contacts.Get_str(i);
			if (blid_blsite == null || blid_blsite.isEmpty()) continue;
			DeleteLast(blid_blsite);
		}
	}

	/**
	 * Removes the dialog from every map and order list and raises the flag of each list it was
	 * removed from, so the next p_notify redraws or cancels that notification. Target and
	 * no-answer entries count only when they are not empty.
	 */
	public void DeleteLast(String mid/*  BL_ID|BL_SITE*/)
	{
		if (m_mess != null && m_mess.size() > 0)
		{
			List<String> tmp = m_mess.get(mid);
			if (tmp != null)
			{
				m_mess.remove(mid);
				m_mess_check_duplicate.remove(mid);
				bUpdateMess = true;
			}
		}
		if (m_mess_descr != null && m_mess_descr.size() > 0)
		{
			m_mess_descr.remove(mid);
		}
		if (m_target != null && m_target.size() > 0)
		{
			List<String> tmp = m_target.get(mid);
			if (tmp != null && tmp.size() > 0)
			{ // если не пуст значит цель обновлялась - есть что удалять
				m_target.remove(mid);
				bUpdateTarget = true;
			}
		}
		if (m_na != null && m_na.size() > 0)
		{
			List<String> tmp = m_na.get(mid);
			if (tmp != null && tmp.size() > 0)
			{ // если не пуст значит цель обновлялась
				m_na.remove(mid);
				bUpdateNoAns = true;
			}
		}
		if (l_pos_mess != null && l_pos_mess.size() > 0)
		{
			int idx = getIndex(mid, l_pos_mess);
			if (idx >= 0)
			{
				bUpdateMess = true;
				l_pos_mess.remove(idx);
			}
		}
		if (l_pos_target != null && l_pos_target.size() > 0)
		{
			int idx = getIndex(mid, l_pos_target);
			if (idx >= 0)
			{
				bUpdateTarget = true;
				l_pos_target.remove(idx);
			}
		}
		if (l_pos_noans != null && l_pos_noans.size() > 0)
		{
			int idx = getIndex(mid, l_pos_noans);
			if (idx >= 0)
			{
				bUpdateNoAns = true;
				l_pos_noans.remove(idx);
			}
		}
	}

// BEGAN Notify realisation
	public void CancleAllNotifications()
	{
		// Removes the three posted notifications and leaves the stored lists as they are.
		notificationManager.cancel(id_mess);
		notificationManager.cancel(id_target);
		notificationManager.cancel(id_noans);
	}
	
	private void vibrateIfNeed(String channelId)
	{
	}
	
	/**
	 * Posts each notification that was built. An empty slot cancels its notification only if that
	 * list had changed, so unchanged notifications stay on screen. The state is then saved and the
	 * badge updated.
	 */
	private void p_notify(boolean isEnabled)
	{
		Notification[] notifs = Get(isEnabled);
		if (notifs[id_mess] != null)
		{
			notificationManager.notify(id_mess, notifs[id_mess]);
			if(isEnabled)
				vibrateIfNeed(ChannelMessage());
		}
		else if (bGetUpdateMess) notificationManager.cancel(id_mess);
		if (notifs[id_noans] != null) notificationManager.notify(id_noans, notifs[id_noans]);
		else if (bGetUpdateNoAns) notificationManager.cancel(id_noans);
		if (notifs[id_target] != null) notificationManager.notify(id_target, notifs[id_target]);
		else if (bGetUpdateTarget) notificationManager.cancel(id_target);
		Save();
		UpdateNotifBadge();
	}
	
	/**
	 * The pending delayed p_notify call, kept so a newer request can cancel it.
	 */
	private Runnable notify = null;
	/**
	 * A delayed call cancels any pending run and schedules p_notify(true) one second later on the
	 * UI thread, so a burst of updates produces one sound. A call that is not delayed redraws at
	 * once, without sound, on the calling thread.
	 */
	public void Notify(boolean delayed_start)
	{
		if(delayed_start)
		{
			RepeatNotificationsNewDialog.Companion.update();
			RepeatNotificationsNewMessage.Companion.update();
		}
		if (!delayed_start) p_notify(false);
		else
		{
			if (notify != null)
			{
				AndroidUtilities.cancelRunOnUIThread(notify);
				notify = null;
			}
			AndroidUtilities.runOnUIThread(notify = () -> p_notify(true), 1000);
		}
	}
	
	/**
	 * The pending badge update, replaced on each call so only the last one within a second runs.
	 */
	private Runnable updateBadge = null;
	public void UpdateNotifBadge()
	{
		if (!ShortcutBadger.isBadgeCounterSupported(App.applicationContext)) return;
		if (updateBadge != null)
		{
			AndroidUtilities.cancelRunOnUIThread(updateBadge);
			updateBadge = null;
		}
		// The count is read under the lock on G.uiCollection when the task runs, not when it is
		// scheduled.
		AndroidUtilities.runOnUIThread(
				updateBadge = () ->
				{
					synchronized (G.uiCollection)
					{
						ShortcutBadger.applyCount(
								App.applicationContext,
								G.uiCollection.GetCountUsersWhithNotify());
					}
				}, 1000);
	}

	// Shortcut for Notify(true)
	public void Notify()  { Notify(true); }

	/**
	 * A null or unparsable string gives the system default notification sound.
	 */
	public Uri getUri(String uri_str)
	{
		Uri res = null;
		try { res = (Uri.parse(uri_str));}
		catch (Exception ex) {}
		if (res == null)
		{
			res = Settings.System.DEFAULT_NOTIFICATION_URI;
		}
		return res;
	}

//		ЗДЕСЬ МЕТОДЫ ДЛЯ РАБОТЫ С УВЕДОМЛЕНИЯМИ КОТОРЫЕ ИМЕЮТ канал (начиная с версии Android O)
// ============================
	public String ChannelNewDialog()
	{
		// Below O, fixed id strings are returned; from O, the ids come from the channel objects.
		return channels == null ? "com.garbenia.metalk.NEW_DIALOG" : channels.getNewDialogId();
	}
	public String ChannelMessage()
	{
		return channels == null ? "com.garbenia.metalk.MESSAGE" : channels.getMessageId();
	}
	public String ChannelTarget()
	{
		return channels == null ? "com.garbenia.metalk.TARGET" : channels.getTargetId();
	}
	private String ChannelStatus()
	{
		return channels == null ? "com.garbenia.metalk.STATUS" : channels.getStatusId();
	}
	public void ChannelNewDialogSetSound(Uri uri) { if(channels != null) channels.setNewDialogSound(uri); }
	public void ChannelMessageSetSound(Uri uri) { if(channels != null) channels.setMessageSound(uri); }
	public void ChannelTargetSetSound(Uri uri) { if(channels != null) channels.setTargetSound(uri); }
	@Nullable
	public Uri ChannelNewDialogGetSound(@Nullable Uri _def)
	{
		// Below O, the caller's default is returned unchanged.
		return channels != null ? channels.getNewDialogSound() : _def;
	}
	@Nullable
	public Uri ChannelMessageGetSound(@Nullable Uri _def)
	{
		return channels != null ? channels.getMessageSound() : _def;
	}
	@Nullable
	public Uri ChannelTargetGetSound(@Nullable Uri _def)
	{
		return channels != null ? channels.getTargetSound() : _def;
	}

	public void NeedRepeate() // для возможности повторного получения сообщений
	{
		// Marks the message list as changed, so the next build posts it again even with no new
		// message.
		bUpdateMess = true;
	}
	
	public void ResetLastNotifStatus()
	{
		// Makes the next IsUpdateNotifStatus call return true.
		lastNotifStatus = -1;
		lastNotifStatusTime = -1;
	}
	
	public void SetPrioritySoundNewDialog()
	{
		// The two overrides exclude each other. The next getNewMessageChannel call with sound
		// enabled uses and clears them.
		bPrioritySoundNewDialog = true;
		bPrioritySoundNewMessage = false;
	}
	public void SetPrioritySoundNewMessage()
	{
		bPrioritySoundNewDialog = false;
		bPrioritySoundNewMessage = true;
	}
	// =====================================

}
