/*
 * Keeps the app's persistent state in Android SharedPreferences and hands it to the rest of the
 * app. It covers a cached copy of user settings, per-operator authorization records, per-operator
 * sync markers (pull and push tag/time, last message id, last ping time), hidden users per site,
 * notification state and notification repeat timers. Most records are JSON strings keyed by
 * operator login, and each call parses and rewrites them through MyJSONObject. The static
 * pref_settings object is filled lazily by FillSettings and doubles as the lock for every settings
 * reader. The instance caches the authorization verdict in isAuthorized, and every method that
 * rewrites the auth JSON resets it to null so the next IsAuthorized rereads storage.
 */
package com.garbenia.metalk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.garbenia.metalk.App;
import com.garbenia.metalk.G;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.chat.users.UsersAllFragment;
import com.garbenia.metalk.core.face.chat.users.UsersLastFragment;
import com.garbenia.metalk.core.notif.NotifDump;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.main.struct.StructAuthData;
import com.garbenia.metalk.main.struct.StructAuthOper;
import com.garbenia.metalk.main.struct.StructGetAuthData;
import com.garbenia.metalk.main.struct.StructPrefFields;

import java.util.Iterator;
import java.util.List;

/**
 * Used through the single instance from getInstance, apart from the static settings helpers.
 * Instance fields hold the cached authorization verdict, the in-memory hidden-user map and the
 * preference handle reused by the push variant of Save.
 */
public class Config
{
    /**
     * Copies Instance into a local and takes the class lock only when it is null, then checks
     * again inside the lock, so concurrent first callers end up sharing one Config.
     */
    public static Config getInstance()
    {
        Config local = Instance;
        if (local == null)
        {
            synchronized (Config.class)
            {
                local = Instance;
                if (local == null)
                {
                    Instance = local = new Config();
                }
            }
        }
        return local;
    }

    /**
     * Loads settings on first use while holding the pref_settings lock. The status notification is
     * shown only when key_gen_status is true and the instance also reports an authorized operator.
     */
    public static boolean IsShowStatusNotification()
    {
        synchronized (pref_settings)
        {
            if (pref_settings.length() == 0) FillSettings();
            return pref_settings.Get_bool(key_gen_status, false) && getInstance().IsAuthorized();
        }
    }

    /**
     * Returns the inverse of key_background_connection. A missing setting counts as a connection
     * that is turned on, so the default result is false.
     */
    public static boolean IsGooglServiceOnly()
    {
        synchronized (pref_settings)
        {
            if (pref_settings.length() == 0) FillSettings();
            return !pref_settings.Get_bool(key_background_connection, true);
        }
    }

    /**
     * Copies each known key from the preference file named by settings into pref_settings, with a
     * default per key, and ends by filling pref_settings. The method takes no lock itself; every
     * caller in this class calls it inside synchronized(pref_settings).
     */
    public static void FillSettings()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(settings, Activity.MODE_PRIVATE);
        if (sp == null) return;
        // First run is detected by a missing or zero change timestamp. It records the current time
        // and turns key_gen_status on, so the status notification defaults to enabled exactly
        // once. apply() updates the in-memory preferences at once, so the read of key_gen_status
        // further down already sees true.
        if (sp.getLong(key_gen_status_change, 0) == 0)
        {
            try
            {
                SharedPreferences.Editor ed = sp.edit();
                ed.putLong(key_gen_status_change, System.currentTimeMillis());
                ed.putBoolean(key_gen_status, true);
                ed.apply();
            }
            catch (Exception e)
            {
                FileLog.e(e);
            }
        }
        Config.pref_settings.Put(key_users_loc, sp.getBoolean(key_users_loc, true));
        Config.pref_settings.Put(key_users_referrer, sp.getBoolean(key_users_referrer, true));
        Config.pref_settings.Put(key_users_qcateg, sp.getBoolean(key_users_qcateg, true));
        Config.pref_settings.Put(key_users_last_page, sp.getBoolean(key_users_last_page, true));
        Config.pref_settings.Put(key_users_oper_online, sp.getBoolean(key_users_oper_online, true));
        Config.pref_settings.Put(key_users_delete_old, sp.getBoolean(key_users_delete_old, false));
        Config.pref_settings.Put(key_notif_sound_new_dialog, sp.getString(key_notif_sound_new_dialog, def_nof_sound));
        Config.pref_settings.Put(key_new_dialog_notification_repeat, sp.getString(key_new_dialog_notification_repeat, "0"));
        Config.pref_settings.Put(key_notif_sound_mess, sp.getString(key_notif_sound_mess, def_nof_sound));
        Config.pref_settings.Put(key_notif_message_repeat, sp.getString(key_notif_message_repeat, "0"));
        Config.pref_settings.Put(key_notif_sound_target, sp.getString(key_notif_sound_target, def_nof_sound));
        Config.pref_settings.Put(key_notif_sound_noans, sp.getString(key_notif_sound_noans, def_nof_sound));
        Config.pref_settings.Put(key_notif_sound_system, sp.getString(key_notif_sound_system, def_nof_sound));
        Config.pref_settings.Put(key_notif_get_target, sp.getBoolean(key_notif_get_target, true));
        Config.pref_settings.Put(key_notif_vibrate, sp.getBoolean(key_notif_vibrate, false));
        Config.pref_settings.Put(key_notif_signal, sp.getBoolean(key_notif_signal, false));
        Config.pref_settings.Put(key_chat_enter, sp.getBoolean(key_chat_enter, false));
        Config.pref_settings.Put(key_chat_search_templs, sp.getBoolean(key_chat_search_templs, false));
        Config.pref_settings.Put(key_chat_finish_question_after_message, sp.getBoolean(key_chat_finish_question_after_message, false));
        Config.pref_settings.Put(key_gen_status, sp.getBoolean(key_gen_status, false));
        // The delay is stored as a string and parsed with Long.parseLong, so a stored value that
        // is not numeric throws NumberFormatException out of FillSettings. The default is
        // delayAfterPongDef, 86,400,000 ms.
        Config.pref_settings.Put(key_delay_after_pong, Long.parseLong(sp.getString(key_delay_after_pong, String.valueOf(delayAfterPongDef))));
        Config.pref_settings.Put(key_background_connection, sp.getBoolean(key_background_connection, true));
        Config.pref_settings.Put(key_info_hide_empty_fields, sp.getBoolean(key_info_hide_empty_fields, true));
    }

    /**
     * Counts the usernames recorded for the site in hiddenUsers. The count reflects only what
     * FillHiddenUsers or AddHiddenUser put into memory.
     */
    public int CountHiddenUsers(String siteid)
    {
        return hiddenUsers.Get_obj(siteid).length();
    }

    /**
     * Hidden state is kept per site: the lookup goes through the user's siteid first, then the
     * username, and defaults to false.
     */
    public boolean UserIsHidden(UICollection.User user)
    {
        return hiddenUsers.Get_obj(user.siteid).Get_bool(user.username, false);
    }

    public void AddHiddenUser(UICollection.User user)
    {
        // Marks the username true inside the site's object, then stores that object back under
        // siteid. The change stays in memory until SaveHiddenUsers runs.
        hiddenUsers.Put(user.siteid, hiddenUsers.Get_obj(user.siteid).Put(user.username, true));
    }

    public void ResetHiddenUsers(String siteid)
    {
        // Replaces the site's entry with an empty object, in memory only.
        hiddenUsers.Put(siteid, MyJSONObject.create());
    }

    public void FillHiddenUsers(String siteid)
    {
        // Reads the JSON saved under key_hidden_users from the per-site preference file, whose
        // name is built by StrGen.G from pref, "_" and siteid, and passes it to
        // hiddenUsers.create.
        hiddenUsers.create(MyJSONObject.create(getSharedPreferences(StrGen.G(pref, "_", siteid)).getString(key_hidden_users, "")));
    }

    /**
     * Writes the whole hiddenUsers object, meaning every site held in memory, into the file named
     * for siteid. Any exception is swallowed, so a failed save goes unreported.
     */
    public void SaveHiddenUsers(String siteid)
    {
        try
        {
            SharedPreferences sp = getSharedPreferences(StrGen.G(pref, "_", siteid));
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(key_hidden_users, hiddenUsers.toString());
            ed.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Calls itself again with the same name when the platform returns null or throws, so a result
     * only comes back as a non-null handle.
     */
    private SharedPreferences getSharedPreferences(String name)
    {
        try
        {
            SharedPreferences sp = App.applicationContext.getSharedPreferences(name, Activity.MODE_PRIVATE);
            if (sp == null) return getSharedPreferences(name);
            return sp;
        }
        catch (Exception ex)
        {
            return getSharedPreferences(name);
        }
    }

    /**
     * Returns the last operator's stored auth record, or null when the last operator, the auth
     * JSON, or any of jabber, jabberPassword and operatorChannel is missing or empty. IsAuthorized
     * relies on this method.
     */
    private MyJSONObject GetPrevAuth()
    {
        /*
        "jabber" string
        "operatorChannel" string
        "operatorChannelGCM" string
        "jabberPassword" string
        "auth_flag" bool
        "main_logout" bool
        */
        SharedPreferences sp = getSharedPreferences(pref);
        String operator = sp.getString(key_last_operator, "");
        if (operator.isEmpty()) return null;
        String auth = sp.getString(key_auth, "");
        if (auth.isEmpty()) return null;
        MyJSONObject myjson_auth = MyJSONObject.create(auth);
        if (myjson_auth.length() == 0) return null;
        MyJSONObject prev_auth = myjson_auth.Get_obj(operator);
        if (prev_auth.Get_str("jabber").isEmpty()) return null;
        if (prev_auth.Get_str("jabberPassword").isEmpty()) return null;
        if (prev_auth.Get_str("operatorChannel").isEmpty()) return null;
        return prev_auth;
    }

    /**
     * Keeps last_mess_id per operator in the tag_time JSON and only ever raises it. A mess_id of 0
     * or below, or one not above the stored value, returns before anything is written, local_time
     * included. For example, with 100 stored, 90 saves nothing and 120 saves 120 together with a
     * fresh local_time.
     */
    public void SaveLastMessID(String operator, long mess_id)
    {
        SharedPreferences sp = getSharedPreferences(pref);
        MyJSONObject json = MyJSONObject.create(sp.getString(key_tag_time, ""));
        // A null result from parsing the stored JSON starts a new object that holds only this
        // operator. The operator record goes in as a string, the same form the other tag_time
        // writers use.
        if (json == null)
        {
            if ((json = MyJSONObject.create()) == null) return;
            MyJSONObject json_operator;
            if ((json_operator = MyJSONObject.create()) == null) return;
            json_operator.Put("local_time", System.currentTimeMillis());
            if (mess_id <= 0) return;
            json_operator.Put("last_mess_id", mess_id);
            json.Put(operator, json_operator.toString());
        }
        else
        {
            MyJSONObject json_operator;
            // Stored JSON that has no usable record for the operator ends the call with nothing
            // saved.
            if ((json_operator = json.Get_obj(operator)) == null) return;
            json_operator.Put("local_time", System.currentTimeMillis());
            if (mess_id <= 0) return;
            if (mess_id <= json_operator.Get_long("last_mess_id", -1)) return;
            json_operator.Put("last_mess_id", mess_id);
            json.Put(operator, json_operator.toString());
        }
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(key_tag_time, json.toString());
            ed.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Checks the stored authorization step by step, and each failed step returns null data with a
     * numbered message (codes 1 to 8) that ends with where. On success errMess is empty. For
     * example, an unparseable auth JSON called with where " (PushService)" produces the localized
     * text followed by " : ErrCode3 (PushService)".
     */
    public StructGetAuthData GetAuthData(String where)
    {
        /*
        "jabber" string
        "org" string
        "operatorChannel" string
        "operatorChannelGCM" string
        "jabberPassword" string
        "status" int
        "tag" string
        "time" string == tag_time
        "push_tag" string
        "push_time" string
        "local_time" long
        "last_mess_id" long
        "auth_flag" bool
        */
        String ErrMess = StrGen.G(LocaleController.getString("ne_udalosy_inicializirovaty_obyekt_sharedpreferences", R.string.ne_udalosy_inicializirovaty_obyekt_sharedpreferences), "%s");
        String ErrPref = StrGen.G(LocaleController.getString("ne_udalosy_poluchity_dannye_posledney_avtorizacii_errcode", R.string.ne_udalosy_poluchity_dannye_posledney_avtorizacii_errcode), " : ErrCode%s%s");
        StructAuthData ret = null;
        // Calls the platform directly instead of the retrying helper, so a null handle is reported
        // back through ErrMess.
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        if (sp == null)
        {
            return new StructGetAuthData(ret, String.format(ErrMess, where));
        }
        String operator = sp.getString(key_last_operator, "");
        if (operator.isEmpty())
        {
            return new StructGetAuthData(ret, String.format(ErrPref, "1", where));
        }
        String auth = sp.getString(key_auth, "");
        if (auth.isEmpty())
        {
            return new StructGetAuthData(ret, String.format(ErrPref, "2", where));
        }
        MyJSONObject myjson_auth = MyJSONObject.create(auth);
        if (myjson_auth == null || myjson_auth.length() == 0)
        {
            return new StructGetAuthData(ret, String.format(ErrPref, "3", where));
        }
        MyJSONObject prev_auth = myjson_auth.Get_obj(operator);
        if (prev_auth == null)
        {
            return new StructGetAuthData(ret, String.format(ErrPref, "4", where));
        }
        String jabber = prev_auth.Get_str("jabber");
        if (jabber.isEmpty())
        {
            return new StructGetAuthData(ret, String.format(ErrPref, "5", where));
        }
        String jabberPassword = prev_auth.Get_str("jabberPassword");
        if (jabberPassword.isEmpty())
        {
            return new StructGetAuthData(ret, String.format(ErrPref, "6", where));
        }
        String operatorChannel = prev_auth.Get_str("operatorChannel");
        if (operatorChannel.isEmpty())
        {
            return new StructGetAuthData(ret, String.format(ErrPref, "7", where));
        }
        String operatorChannelGCM = prev_auth.Get_str("operatorChannelGCM");
        String org = prev_auth.Get_str("org");
        if (org.isEmpty())
        {
            return new StructGetAuthData(ret, String.format(ErrPref, "8", where));
        }
        // A record without a status field is treated as status 1.
        int status = prev_auth.Get_int("status", 1);
        // The tag_time record is looked up by jabber. SaveAuthData stores the jabber id as the
        // last operator, so records written under that operator key are found here.
        MyJSONObject tag_time = MyJSONObject.create(sp.getString(key_tag_time, ""));
        if (tag_time == null) tag_time = MyJSONObject.create();
        String tag = "", time = "", push_tag = "", push_time = "";
        long local_time = -1;
        long last_mess_id = -1;
        long diff_msec = 0;
        if (tag_time != null)
        {
            MyJSONObject json_operator = tag_time.Get_obj(jabber);
            if (json_operator != null)
            {
                if (json_operator.length() > 0)
                {
                    // A missing tag reads as "0". diff_msec is read only when the operator's
                    // tag_time record has content, and otherwise stays 0.
                    tag = json_operator.Get_str("tag", "0");
                    time = json_operator.Get_str("time");
                    push_tag = json_operator.Get_str("push_tag");
                    push_time = json_operator.Get_str("push_time");
                    local_time = json_operator.Get_long("local_time", -1);
                    last_mess_id = json_operator.Get_long("last_mess_id", -1);
                    diff_msec = sp.getLong(key_diff_msec, 0);
                }
            }
        }
        // With auth_flag set, the full constructor also carries channels, tags, push data and
        // local time. Otherwise the short form carries only the credentials, last_mess_id, time
        // and status.
        if (prev_auth.Get_bool(key_auth_flag, false))
        {
            ret = new StructAuthData(
                    jabber,
                    jabberPassword,
                    operatorChannel,
                    operatorChannelGCM,
                    org,
                    tag,
                    time,
                    push_tag,
                    push_time,
                    local_time,
                    last_mess_id,
                    diff_msec,
                    status
            );
        }
        else
        {
            ret = new StructAuthData(
                    jabber,
                    jabberPassword,
                    last_mess_id,
                    time,
                    status
            );
        }
        // The returned struct's auth_flag is set to false here whatever the stored flag was.
        ret.auth_flag = false;
        return new StructGetAuthData(ret, "");
    }

    /**
     * Returns null on any lookup error or when the loaded data's launch_main is false.
     */
    public StructAuthData GetPrevAuthData()
    {
        StructGetAuthData result = GetAuthData(" (NotifDump)");
        if (!result.errMess.isEmpty()) return null;
        if (!result.data.launch_main) return null;
        return result.data;
    }

    /**
     * Applies the same checks as GetPrevAuthData and additionally requires a non-empty
     * operatorChannelGCM.
     */
    public StructAuthData GetAuthData()
    {
        StructGetAuthData result = GetAuthData(" (PushService)");
        if (!result.errMess.isEmpty()) return null;
        if (!result.data.launch_main) return null;
        if (result.data.operatorChannelGCM.isEmpty()) return null;
        return result.data;
    }

    /**
     * Returns whichever tag/time pair is newer, the pull pair (tag, time) or the push pair
     * (push_tag, push_time). A null gad is loaded through GetAuthData(), and no data or two empty
     * times gives two empty strings.
     */
    public String[] GetTagTime(StructAuthData gad)
    {
        if (gad == null) gad = GetAuthData();
        if (gad == null || (gad.time.isEmpty() && gad.push_time.isEmpty())) return new String[]{"", ""};

        if (gad.time.isEmpty()) return new String[]{gad.push_tag, gad.push_time};
        if (gad.push_time.isEmpty()) return new String[]{gad.tag, gad.time};
        // Both times are compared as numbers, and the pull pair wins only when strictly greater.
        // For example, time "1700" against push_time "1650" returns the pull pair. Equal values,
        // or text that is not numeric, fall through to the push pair.
        try
        {
            Long FirTime = Long.parseLong(gad.time), SecTime = Long.parseLong(gad.push_time);
            if (FirTime > SecTime)
            {
                return new String[]{gad.tag, gad.time};
            }
        }
        catch (Exception ignore)
        {
        }
        return new String[]{gad.push_tag, gad.push_time};
    }

    /**
     * The result is cached until an auth write resets isAuthorized to null. It is true only when a
     * valid previous auth exists, main_logout is false and auth_flag is true.
     */
    public boolean IsAuthorized()
    {
        if (isAuthorized == null)
        {
            MyJSONObject json = GetPrevAuth();
            isAuthorized = json != null
                    && !json.Get_bool(key_main_logout, false)
                    && json.Get_bool(key_auth_flag, false);
        }
        return isAuthorized;
    }

    /**
     * Data holds alternating key and value entries, applied in order to the operator's auth
     * record. For example, ("status", 2) sets status to 2. An odd count makes Data[i + 1] throw
     * ArrayIndexOutOfBoundsException. Any return before the editor writes leaves the isAuthorized
     * cache unchanged.
     */
    public void SavePrefAuth(String operator, Object... Data)
    {
        if (Data == null || operator == null || operator.isEmpty()) return;
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        if (sp == null) return;
        MyJSONObject json = MyJSONObject.create(sp.getString(key_auth, ""));
        if (json == null) return;
        MyJSONObject json_operator = json.Get_obj(operator);
        if (json_operator == null) return;
        for (int i = 0; i < Data.length; i = i + 2)
        {
            json_operator.Put(Data[i], Data[i + 1]);
        }
        json.Put(operator, json_operator);
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(key_auth, json.toString());
            ed.apply();
            isAuthorized = null;
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Returns null unless groups_condition holds a non-empty record for the operator. operstatus
     * defaults to 1, and the "last", "all" and "stop_time" fields come from what Save(operator,
     * operstatus) stored.
     */
    public StructPrefFields GetPrefFields(String operator)
    {
        StructPrefFields fields = null;
        if (operator != null && !operator.isEmpty())
        {
            SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
            if (sp != null)
            {
                MyJSONObject json = MyJSONObject.create(sp.getString(key_groups_condition, ""));
                if (json != null && json.length() != 0)
                {
                    json = json.Get_obj(operator);
                    if (json != null && json.length() != 0)
                    {
                        fields = new StructPrefFields(
                                json.Get_int("operstatus", 1),
                                json.Get_obj("last"),
                                json.Get_obj("all"),
                                json.Get_str("stop_time")
                        );
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Updates the in-memory pingTs first, even when ctx is null or nothing can be stored. An empty
     * operator falls back to the last operator, and with neither the stored value stays as it was.
     */
    public void SavePongRes(Context ctx, String operator, long mills)
    {
        pingTs = mills;
        if (ctx == null) return;
        SharedPreferences sp = ctx.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        if (sp == null) return;
        if (operator == null || operator.isEmpty())
        {
            operator = sp.getString(key_last_operator, "");
            if (operator.isEmpty()) return;
        }
        savePongRes(sp, MyJSONObject.create(sp.getString(key_last_ping, "")), operator, mills);
    }

    /**
     * Sets pingTs whatever the arguments, but persists only positive times. When json is null a
     * new object is created, so the stored last_ping then holds only this operator.
     */
    private void savePongRes(SharedPreferences sp, MyJSONObject json, String operator, long mills)
    {
        pingTs = mills;
        if (mills <= 0 || sp == null) return;
        if (json == null && (json = MyJSONObject.create()) == null) return;
        json.Put(operator, mills);
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(key_last_ping, json.toString());
            ed.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Returns delayMsec minus the milliseconds elapsed since pingTs. For example, delayMsec =
     * 86,400,000 with the last ping 1,000 ms ago gives 86,399,000.
     */
    public long NextPong(long delayMsec, Context ctx, String operator)
    {
        // Once pingTs is set, the cached value is used and preferences are not read.
        if (pingTs != Long.MIN_VALUE)
        {
            return delayMsec - (System.currentTimeMillis() - pingTs);
        }
        if (ctx == null) return 0;
        SharedPreferences sp = ctx.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        if (sp == null) return 0;
        if (operator == null || operator.isEmpty())
        {
            operator = sp.getString(key_last_operator, "");
            if (operator.isEmpty()) return 0;
        }
        MyJSONObject json = MyJSONObject.create(sp.getString(key_last_ping, ""));
        // No stored ping for the operator gives 0, meaning the delay counts as already used up.
        if (json == null || json.length() == 0 || json.Get_long(operator, -1) == -1)
        {
            return 0;
        }
        else
        {
            // Caches the loaded time so later calls skip the preferences.
            pingTs = json.Get_long(operator, -1);
            return delayMsec - (System.currentTimeMillis() - pingTs);
        }
    }

    /**
     * Sends a token pong for the last operator without checking any delay. The time is stored only
     * when API.TokenPong reports success, so a failed pong leaves the previous time in place.
     */
    public void Pong()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        if (sp == null) return;
        String operator = sp.getString(key_last_operator, "");
        if (operator.isEmpty()) return;
        if (!API.TokenPong()) return;
        savePongRes(sp, MyJSONObject.create(sp.getString(key_last_ping, "")), operator, System.currentTimeMillis());
    }

    /**
     * Pongs when no ping time is stored for the operator, or when the interval has run out. For
     * example, delayMsec = 86,400,000 with the last ping 86,400,500 ms ago gives -500, so a pong is
     * sent.
     */
    public void Pong(long delayMsec, String operator)
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        if (sp == null) return;
        if (operator == null || operator.isEmpty())
        {
            operator = sp.getString(key_last_operator, "");
            if (operator.isEmpty()) return;
        }
        MyJSONObject json = MyJSONObject.create(sp.getString(key_last_ping, ""));
        if (json == null || json.length() == 0 || json.Get_long(operator, -1) == -1)
        {
            if (!API.TokenPong()) return;
            // json may be null here, and savePongRes then starts a new object.
            savePongRes(sp, json, operator, System.currentTimeMillis());
        }
        else
        {
            long mills = json.Get_long(operator, -1);
            delayMsec = delayMsec - (System.currentTimeMillis() - mills);
            if (delayMsec <= 0)
            {
                if (!API.TokenPong()) return;
                savePongRes(sp, json, operator, System.currentTimeMillis());
            }
        }
    }

    /**
     * Returns the operator's last_mess_id from tag_time, or -1 when there is no context, the JSON
     * does not parse, or the record or field is missing.
     */
    public long GetLastMessID(Context ctx, String operator)
    {
        if (ctx == null) return -1;
        SharedPreferences sp = ctx.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        MyJSONObject json = MyJSONObject.create(sp.getString(key_tag_time, ""));
        if (json == null) return -1;
        MyJSONObject json_operator = json.Get_obj(operator);
        if (json_operator == null) return -1;
        return json_operator.Get_long("last_mess_id", -1);
    }

    /**
     * Returns the pull "time" of the operator's tag_time record, the value SaveTagTime writes, or
     * an empty string when it is missing.
     */
    public String GetLastModified(Context ctx, String operator)
    {
        if (ctx == null) return "";
        SharedPreferences sp = ctx.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        MyJSONObject json = MyJSONObject.create(sp.getString(key_tag_time, ""));
        if (json == null) return "";
        MyJSONObject json_operator = json.Get_obj(operator);
        if (json_operator == null) return "";
        return json_operator.Get_str("time");
    }

    /**
     * The operator comes from NotifDump's auth data, and the call does nothing when that is null.
     * Main.operStatus is updated before any write.
     */
    public void SaveOperStatus(int operstatus)
    {
        StructAuthOper authOper = new NotifDump().GetAuthOper();
        if (authOper == null) return;
        String operator = authOper.login;
        Main.operStatus = operstatus;
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);

        MyJSONObject json_all = MyJSONObject.create(sp.getString(key_groups_condition, ""));
        // Replaces the operator's groups_condition record with one that holds only operstatus, so
        // "all", "last" and "stop_time" saved by Save are dropped.
        json_all.Put(operator, MyJSONObject.create().Put("operstatus", operstatus));

        MyJSONObject json_auth = MyJSONObject.create(sp.getString(key_auth, ""));
        MyJSONObject json_auth_operator = json_auth.Get_obj(authOper.login);
        // Also writes the status into the auth record, the value GetAuthData reads back as status.
        json_auth_operator.Put("status", operstatus);
        json_auth.Put(authOper.login, json_auth_operator.toString());

        SharedPreferences.Editor ed = sp.edit();
        ed.putString(key_groups_condition, json_all.toString());
        ed.putString(key_auth, json_auth.toString());
        ed.apply();
        isAuthorized = null;
    }

    /**
     * Snapshots the group state of both user-list fragments, copied through a toString round trip,
     * together with operstatus and the current time as stop_time, under the operator in
     * groups_condition. An empty operator falls back to the last operator.
     */
    public void Save(String operator, int operstatus)
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        if (sp == null) return;
        if (operator == null || operator.isEmpty()) operator = sp.getString(key_last_operator, "");
        if (operator.isEmpty()) return;
        MyJSONObject json_all = null;
        if (UsersAllFragment.groupsCondition != null)
            json_all = MyJSONObject.create(UsersAllFragment.groupsCondition.toString());
        MyJSONObject json_last = null;
        if (UsersLastFragment.groupsCondition != null)
            json_last = MyJSONObject.create(UsersLastFragment.groupsCondition.toString());

        MyJSONObject json_all_group = MyJSONObject.create(sp.getString(key_groups_condition, ""));
        MyJSONObject json = MyJSONObject.create();

        if (json_all != null && json_all.length() > 0) json.Put("all", json_all);
        if (json_last != null && json_last.length() > 0) json.Put("last", json_last);
        json.Put("operstatus", operstatus);
        json.Put("stop_time", System.currentTimeMillis());

        json_all_group.Put(operator, json);

        SharedPreferences.Editor ed = sp.edit();
        if (json_all_group.length() > 0)
        {
            ed.putString(key_groups_condition, json_all_group.toString());
            ed.apply();
        }

        // Passes the operator as the siteid argument, so the hidden users are written to the file
        // named with the operator.
        SaveHiddenUsers(operator);
    }

    public void Save(String operator, String push_time, String push_tag, long last_mess_id)
    {
        // Returns only when push_time is null or empty and last_mess_id is negative. A
        // last_mess_id of 0 passes this check but is never stored further down.
        if ((push_time == null || push_time.isEmpty()) && last_mess_id < 0) return;
        try
        {
            // Any exception from the G.in calls is swallowed so the preference write still runs.
            synchronized (G.in)
            {
                if (G.in.bInit)
                {
                    G.in.SetPushTime(push_time);
                    G.in.SetTime(push_time);
                }
            }
        }
        catch (Exception ignore)
        {
        }
        // The handle is cached in spPref on first use and reused by later calls.
        if (spPref == null) spPref = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        if (spPref == null) return;
        MyJSONObject json = MyJSONObject.create(spPref.getString(key_tag_time, ""));
        boolean bSave = false;
        if (json != null)
        {
            MyJSONObject json_operator = json.Get_obj(operator);
            if (json_operator == null && (json_operator = MyJSONObject.create()) == null) return;
            // A non-null push_time is stored and forces a save even when it is empty. push_tag is
            // updated only when one is given.
            if (push_time != null)
            {
                json_operator.Put("push_time", push_time);
                if (push_tag != null) json_operator.Put("push_tag", push_tag);
                bSave = true;
            }
            json_operator.Put("local_time", System.currentTimeMillis());
            // last_mess_id only rises. For example, with 50 stored, 40 is ignored and 60 replaces
            // it and marks the record for saving.
            if (last_mess_id <= 0 || last_mess_id <= json_operator.Get_long("last_mess_id", -1))
            {
            }
            else
            {
                json_operator.Put("last_mess_id", last_mess_id);
                bSave = true;
            }
            json.Put(operator, json_operator.toString());
        }
        else
        {
            if ((json = MyJSONObject.create()) == null) return;
            MyJSONObject json_operator = MyJSONObject.create();
            if (json_operator == null && (json_operator = MyJSONObject.create()) == null) return;
            if (push_time != null)
            {
                // A new record gets push_tag "0" when none is given, so GetTagTime always has a
                // tag to pair with push_time.
                if (push_tag != null) json_operator.Put("push_tag", push_tag);
                else json_operator.Put("push_tag", "0");
                json_operator.Put("push_time", push_time);
                bSave = true;
            }
            json_operator.Put("local_time", System.currentTimeMillis());
            if (last_mess_id <= 0)
            {
            }
            else
            {
                json_operator.Put("last_mess_id", last_mess_id);
                bSave = true;
            }
            json.Put(operator, json_operator.toString());
        }
        // A changed local_time on its own does not trigger a write.
        if (!bSave) return;
        try
        {
            SharedPreferences.Editor spEd = spPref.edit();
            spEd.putString(key_tag_time, json.toString());
            // diff_msec is stored only when positive, so a zero or negative value keeps the
            // earlier one.
            if (G.diffMSec > 0) spEd.putLong(key_diff_msec, G.diffMSec);
            spEd.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Stores the pull time and local_time and raises last_mess_id when the new value is higher.
     * Unlike the push variant of Save, it writes whenever the operator record exists, even if only
     * the time changed.
     */
    public void SaveTagTime(String operator, String time, long last_mess_id)
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        MyJSONObject json = MyJSONObject.create(sp.getString(key_tag_time, ""));
        if (json != null)
        {
            MyJSONObject json_operator = json.Get_obj(operator);
            if (json_operator == null) return;
            json_operator.Put("time", time);
            json_operator.Put("local_time", System.currentTimeMillis());
            if (last_mess_id <= 0 || last_mess_id <= json_operator.Get_long("last_mess_id", -1))
            {
            }
            else
            {
                json_operator.Put("last_mess_id", last_mess_id);
            }
            json.Put(operator, json_operator.toString());
        }
        else
        {
            // Stored JSON that does not parse is replaced by an object that holds only this
            // operator.
            json = MyJSONObject.create();
            MyJSONObject json_operator = MyJSONObject.create();
            if (json_operator == null) return;
            json_operator.Put("time", time);
            json_operator.Put("local_time", System.currentTimeMillis());
            if (last_mess_id <= 0)
            {
            }
            else
            {
                json_operator.Put("last_mess_id", last_mess_id);
            }
            json.Put(operator, json_operator.toString());
        }
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(key_tag_time, json.toString());
            ed.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Replaces the whole auth JSON with a single record keyed by the jabber id, which also becomes
     * the last operator. Records of any other operator are dropped. auth_flag and main_logout both
     * start false, so IsAuthorized returns false until auth_flag is set to true, for example
     * through SavePrefAuth. Any exception, such as null data, returns false.
     */
    public boolean SaveAuthData(StructAuthData data)
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        try
        {
            MyJSONObject json_add = new MyJSONObject();
            json_add.put("jabber", data.operatorAuth.sJabber);
            json_add.put("operatorChannel", data.operatorAuth.sOperatorChannel);
            json_add.put("operatorChannelGCM", data.operatorAuth.sOperatorChannelGCM);
            json_add.put("jabberPassword", data.operatorAuth.sJabberPassword);
            json_add.put(key_auth_flag, false);
            json_add.put(key_main_logout, false);
            json_add.put("org", data.operatorAuth.sOrg);
            MyJSONObject json_auth_f = new MyJSONObject();
            json_auth_f.put(data.operatorAuth.sJabber, json_add.toString());
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(key_last_operator, data.operatorAuth.sJabber);
            ed.putString(key_auth, json_auth_f.toString());
            ed.putLong(key_diff_msec, G.diffMSec);
            ed.apply();
            isAuthorized = null;
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Writes auth_flag false into the operator's auth record, falling back to the last operator,
     * and resets the isAuthorized cache.
     */
    public void SetAuthFlag(String operator)
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        if (sp == null) return;
        String auth_f = sp.getString(key_auth, "");
        if (auth_f.isEmpty()) return;
        MyJSONObject json_auth_f = MyJSONObject.create(auth_f);
        if (json_auth_f.length() == 0) return;
        if (operator == null || operator.isEmpty()) operator = sp.getString(key_last_operator, "");
        if (operator.isEmpty()) return;
        MyJSONObject json = json_auth_f.Get_obj(operator);
        json.Put(key_auth_flag, false);
        json_auth_f.Put(operator, json.toString());
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(key_auth, json_auth_f.toString());
            ed.apply();
            isAuthorized = null;
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Returns the raw tag_time JSON, or an empty object when no preference handle is available.
     */
    public MyJSONObject GetTagTime()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        if (sp == null) return MyJSONObject.create();
        return MyJSONObject.create(sp.getString(key_tag_time, ""));
    }

    /**
     * Both flags read true when the key was never written.
     */
    public boolean IsShowCloseAppInfo()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        if (sp == null) return true;
        return sp.getBoolean(key_show_close_app_info, true);
    }

    public boolean IsShowBatteryOptimization()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        if (sp == null) return true;
        return sp.getBoolean(key_show_battery_optimization, true);
    }

    public void SetShowCloseAppInfo(boolean bVal)
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean(key_show_close_app_info, bVal);
            ed.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    public void SetShowBatteryOptimiztaion(boolean bVal)
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref, Activity.MODE_PRIVATE);
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean(key_show_battery_optimization, bVal);
            ed.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Writes all eight notification structures in one editor so they are applied together. A null
     * argument throws inside the try before apply(), and nothing is written.
     */
    public void SaveNotif(MyJSONArray pos_mess, MyJSONArray pos_target, MyJSONArray pos_noans,
                          MyJSONObject m_mess, MyJSONObject m_mess_check_duplicate, MyJSONObject m_target, MyJSONObject m_noans,
                          MyJSONObject descr_mess)
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(pref_mess_pos, pos_mess.toString());
            ed.putString(pref_target_pos, pos_target.toString());
            ed.putString(pref_noans_pos, pos_noans.toString());
            ed.putString(pref_mess_m, m_mess.toString());
            ed.putString(pref_mess_check_duplicate_m, m_mess_check_duplicate.toString());
            ed.putString(pref_target_m, m_target.toString());
            ed.putString(pref_noans_m, m_noans.toString());
            ed.putString(pref_mess_descr, descr_mess.toString());
            ed.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * These getters return the raw strings written by SaveNotif from pref_notif, or an empty
     * string when nothing is stored.
     */
    public String GetNotifMessPos()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        if (sp == null) return "";
        return sp.getString(pref_mess_pos, "");
    }

    public String GetNotifTargetPos()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        if (sp == null) return "";
        return sp.getString(pref_target_pos, "");
    }

    public String GetNotifNoansPos()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        if (sp == null) return "";
        return sp.getString(pref_noans_pos, "");
    }

    public String GetNotifMessM()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        if (sp == null) return "";
        return sp.getString(pref_mess_m, "");
    }

    public String GetNotifCheckMessDuplicateM()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        if (sp == null) return "";
        return sp.getString(pref_mess_check_duplicate_m, "");
    }

    public String GetNotifTargetM()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        if (sp == null) return "";
        return sp.getString(pref_target_m, "");
    }

    public String GetNotifNoansM()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        if (sp == null) return "";
        return sp.getString(pref_noans_m, "");
    }

    public String GetNotifMessDescr()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        if (sp == null) return "";
        return sp.getString(pref_mess_descr, "");
    }

    /**
     * Returns 0 when no count is stored.
     */
    public int GetNotifMessCnt()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        if (sp == null) return 0;
        return sp.getInt(pref_mess_cnt, 0);
    }

    /**
     * Picks one of two constants depending on IsGooglServiceOnly, and both are 86,400,000 ms. The
     * nested lock on pref_settings is reentrant, so the call made while holding it does not block.
     */
    public long GetDelayMsecAfterPong()
    {
        synchronized (pref_settings)
        {
            if (pref_settings.length() == 0) FillSettings();
            if (IsGooglServiceOnly()) return delayAfterPongForGoogleServiceOnly;
            return delayAfterPongDef;
        }
    }

    /**
     * For example, 86,400,000 ms divided by 1000 gives 86,400 s, and the integer division drops
     * any fraction of a second.
     */
    public long GetDelaySecAfterPong()
    {
        return GetDelayMsecAfterPong() / 1000;
    }

    public String GetLang()
    {
        // The language code is read from the app_lang string resource.
        return LocaleController.getString("app_lang", R.string.app_lang);
    }

    /**
     * A channel with no stored value maps to its own name. For example, ["a"] with nothing saved
     * gives {"a":"a"}.
     */
    public MyJSONObject GetNotificationsChannels(List<String> ll)
    {
        SharedPreferences sp = getSharedPreferences(pref_notifications_channels);
        MyJSONObject ret = MyJSONObject.create();
        for (String s : ll)
        {
            ret.Put(s, sp.getString(s, s));
        }
        return ret;
    }

    /**
     * Stores each value as a string under its key, and keys absent from json keep their stored
     * values.
     */
    public void SaveNotificationsChannels(MyJSONObject json)
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notifications_channels, Activity.MODE_PRIVATE);
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            Iterator<String> itr = json.keys();
            while (itr.hasNext())
            {
                String s = itr.next();
                ed.putString(s, json.get(s).toString());
            }
            ed.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * A repeat setting of 0 clears the stored state through the stop method. Any other value
     * records that setting and the start time in pref_notif.
     */
    public void startNotificationNewDialogRepeate()
    {
        int settings = getNotificationNewDialogRepeate();
        if (settings == 0)
        {
            stopNotificationNewDialogRepeate();
            return;
        }
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt(key_notif_repeat_newdialog_start_settings, settings);
            ed.putLong(key_notif_repeat_newdialog_start_timestamp, System.currentTimeMillis());
            ed.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Same as the dialog variant, but uses the message repeat setting and the keys without
     * "newdialog".
     */
    public void startNotificationNewMessageRepeate()
    {
        int settings = getNotificationNewMessageRepeate();
        if (settings == 0)
        {
            stopNotificationNewMessageRepeate();
            return;
        }
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt(key_notif_repeat_start_settings, settings);
            ed.putLong(key_notif_repeat_start_timestamp, System.currentTimeMillis());
            ed.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * A zero timestamp marks the repeat as stopped, and the elapsed-time getters report -1 for it.
     */
    public void stopNotificationNewDialogRepeate()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt(key_notif_repeat_newdialog_start_settings, 0);
            ed.putLong(key_notif_repeat_newdialog_start_timestamp, 0);
            ed.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    public void stopNotificationNewMessageRepeate()
    {
        SharedPreferences sp = App.applicationContext.getSharedPreferences(pref_notif, Activity.MODE_PRIVATE);
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt(key_notif_repeat_start_settings, 0);
            ed.putLong(key_notif_repeat_start_timestamp, 0);
            ed.apply();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Returns -1 when stopped, otherwise the milliseconds since the start. For example, a start
     * 30,000 ms ago gives 30,000.
     */
    public long getRemainingTimeBeforeRepeatingNewDialog()
    {
        SharedPreferences sp = getSharedPreferences(pref_notif);
        long startTimestamp = sp.getLong(key_notif_repeat_newdialog_start_timestamp, 0);
        if (startTimestamp == 0) return -1;
        return System.currentTimeMillis() - startTimestamp;
    }

    public long getRemainingTimeBeforeRepeatingNewMessage()
    {
        SharedPreferences sp = getSharedPreferences(pref_notif);
        long startTimestamp = sp.getLong(key_notif_repeat_start_timestamp, 0);
        if (startTimestamp == 0) return -1;
        return System.currentTimeMillis() - startTimestamp;
    }

    /**
     * Returns the setting captured by the matching start call, or 0 when stopped.
     */
    public int getNotificationRepeatStartSettingsNewDialog()
    {
        SharedPreferences sp = getSharedPreferences(pref_notif);
        return sp.getInt(key_notif_repeat_newdialog_start_settings, 0);
    }

    public int getNotificationRepeatStartSettingsNewMessage()
    {
        SharedPreferences sp = getSharedPreferences(pref_notif);
        return sp.getInt(key_notif_repeat_start_settings, 0);
    }

    /**
     * Maps a repeat value to its display name through the parallel notificationRepeatValues and
     * notificationRepeatNames arrays. An empty argument uses the stored setting, which defaults to
     * "0". A value with no match gives "", and an exception, such as names being shorter than
     * values, also gives "".
     */
    public String getNotificationNewDialogRepeateDescr(String repeate)
    {
        if (repeate.isEmpty())
        {
            synchronized (pref_settings)
            {
                if (pref_settings.length() == 0) FillSettings();
                repeate = pref_settings.Get_str(key_new_dialog_notification_repeat, "0");
            }
        }
        String names[], values[];
        names = App.applicationContext.getResources().getStringArray(R.array.notificationRepeatNames);
        values = App.applicationContext.getResources().getStringArray(R.array.notificationRepeatValues);
        try
        {
            for (int i = 0; i < values.length; i++)
            {
                if (values[i].equals(repeate)) return names[i];
            }
            return "";
        }
        catch (Exception ignore)
        {
            return "";
        }
    }

    /**
     * Same lookup as the new-dialog version, but an empty argument uses the message repeat
     * setting.
     */
    public String getNotificationRepeateDescr(String repeate)
    {
        if (repeate.isEmpty())
        {
            synchronized (pref_settings)
            {
                if (pref_settings.length() == 0) FillSettings();
                repeate = pref_settings.Get_str(key_notif_message_repeat, "0");
            }
        }
        String names[], values[];
        names = App.applicationContext.getResources().getStringArray(R.array.notificationRepeatNames);
        values = App.applicationContext.getResources().getStringArray(R.array.notificationRepeatValues);
        try
        {
            for (int i = 0; i < values.length; i++)
            {
                if (values[i].equals(repeate)) return names[i];
            }
            return "";
        }
        catch (Exception ignore)
        {
            return "";
        }
    }

    /**
     * Reads the setting that FillSettings stored as a string. A result of 0 means off, which the
     * start method treats as a stop.
     */
    public int getNotificationNewDialogRepeate()
    {
        synchronized (pref_settings)
        {
            if (pref_settings.length() == 0) FillSettings();
            return pref_settings.Get_int(key_new_dialog_notification_repeat, 0);
        }
    }

    public int getNotificationNewMessageRepeate()
    {
        synchronized (pref_settings)
        {
            if (pref_settings.length() == 0) FillSettings();
            return pref_settings.Get_int(key_notif_message_repeat, 0);
        }
    }

    /**
     * Defaults to true when the settings file has no value.
     */
    public static boolean IsHideEmptyFields()
    {
        synchronized (pref_settings)
        {
            if (pref_settings.length() == 0) FillSettings();
            return pref_settings.Get_bool(key_info_hide_empty_fields, true);
        }
    }

    public static String GetBackgroundActivityName(String delay)
    {
        // delay пока не используем
        if (delay.isEmpty())
        {
            synchronized (pref_settings)
            {
                if (pref_settings.length() == 0) FillSettings();
                delay = pref_settings.Get_str(key_delay_after_pong, String.valueOf(delayAfterPongDef));
            }
        }
        return "";
    }

    public final static String key_auth_flag = "auth_flag";
    public final static String key_gen_status = "set_categ_show_status";
    public final static String key_gen_battery_optimization = "battery_optimization";
    public final static String key_background_connection = "key_background_connection";

    /**
     * Serves both as the settings cache and as its lock. A length of 0 means it has not been
     * loaded yet.
     */
    public final static MyJSONObject pref_settings = MyJSONObject.create();
    private static Config Instance = null;
    public final static String key_users_loc = "set_categ_loc";
    public final static String key_users_referrer = "set_categ_referrer";
    public final static String key_users_qcateg = "set_categ_qcateg";
    public final static String key_users_last_page = "set_categ_last_page";
    public final static String key_users_oper_online = "set_categ_oper_online";
    public final static String key_users_delete_old = "set_categ_delete_old";

    public final static String key_notif_sound_new_dialog = "key_notif_sound_new_dialog";
    public final static String key_new_dialog_notification_repeat = "key_new_dialog_notification_repeat";
    public final static String key_notif_sound_mess = "key_notif_sound_mess";
    public final static String key_notif_message_repeat = "key_new_messages_notification_repeat";
    public final static String key_notif_sound_target = "key_notif_sound_target";
    public final static String key_notif_sound_noans = "key_notif_sound_noans";
    private final static String key_notif_sound_system = "key_notif_sound_system";
    public final static String key_notif_get_target = "key_notif_get_target";
    public final static String key_notif_vibrate = "key_notif_vibro";
    public final static String key_notif_signal = "key_notif_signal";
    public final static String key_chat_enter = "key_chat_enter";
    public final static String key_chat_search_templs = "key_chat_search_templs";
    public final static String key_chat_finish_question_after_message = "key_chat_finish_question_after_message";

    public final static String key_main_logout = "main_logout";
    public final static String key_info_hide_empty_fields = "key_info_hide_empty_fields";
    public final static String key_delay_after_pong = "key_delay_after_pong";

    /**
     * The stored JSON maps each operator to its last successful ping time in milliseconds.
     */
    private final static String key_last_ping = "last_ping";

    /**
     * The stored JSON maps each operator to {operstatus, all, last, stop_time}.
     */
    private final static String key_groups_condition = "groups_condition";

    private final static String key_show_battery_optimization = "show_battery_optimization";
    private final static String key_diff_msec = "diff_msec";
    private final static String key_show_close_app_info = "show_close_app_info";
    private final static String key_last_operator = "last_operator";
    /**
     * The stored JSON maps each operator to a string record holding tag, time, push_tag,
     * push_time, local_time and last_mess_id.
     */
    private final static String key_tag_time = "tag_time";
    /**
     * The stored JSON maps each operator to a string record with credentials, channels, org,
     * status and the auth and logout flags.
     */
    private final static String key_auth = "auth";
    private final static String key_hidden_users = "hidden_users";

    private final static String pref_notif = "metalk_notif";
    private final static String pref = "metalk";
    private final static String pref_mess_pos = "pos_mess";
    private final static String pref_target_pos = "pos_target";
    private final static String pref_noans_pos = "pos_noans";
    private final static String pref_mess_m = "m_mess";
    private final static String pref_mess_check_duplicate_m = "m_mess_check_duplicate";
    private final static String pref_target_m = "m_target";
    private final static String pref_noans_m = "m_noans";
    private final static String pref_mess_descr = "descr_mess";
    private final static String pref_mess_cnt = "cnt_mess";

    private final static String pref_notifications_channels = "garbenia_notifications_channels";

    /**
     * This sound URI is used when the settings file has no sound for a notification type.
     */
    private final static String def_nof_sound = "content://settings/system/notification_sound";

    public final static String settings = "settings";
    private final static String key_gen_status_change = "set_categ_show_status_change";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private final static long delayAfterPongDef = 24 * 60 * 60 * 1000;
    private final static long delayAfterPongForGoogleServiceOnly = 24 * 60 * 60 * 1000;
    private final static String key_notif_repeat_start_timestamp = "key_notif_repeat_start_timestamp";
    private final static String key_notif_repeat_start_settings = "key_notif_repeat_start_settings";
    private final static String key_notif_repeat_newdialog_start_timestamp = "key_notif_repeat_newdialog_start_timestamp";
    private final static String key_notif_repeat_newdialog_start_settings = "key_notif_repeat_newdialog_start_settings";
    // Long.MIN_VALUE marks that the last ping time has not been loaded yet
    private static volatile long pingTs = Long.MIN_VALUE;

    public StructAuthData data = null;
    /**
     * Set and used only by the push variant of Save.
     */
    private SharedPreferences spPref = null;
    /**
     * Maps each site id to an object of {username: true}.
     */
    private final MyJSONObject hiddenUsers = MyJSONObject.create();
    /**
     * A null value tells IsAuthorized to recompute from storage.
     */
    private Boolean isAuthorized = null;
}
