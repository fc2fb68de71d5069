/*
 * Polls one channel for a batch of JSON events and sorts each event by its "action" field into
 * per-batch maps and lists. It then applies the result to the shared G.uiCollection, always inside
 * a synchronized block on it, and returns a Params bundle that tells the caller which
 * notifications and screens need refreshing, or null when nothing changed. Init must run before
 * Get or SetTime, because it creates the SenderGET that both use, and Release tears that state
 * down again. The static curUsername, last_notif_target and notAddToHistory fields are shared by
 * every instance, and notAddToHistory is locked on itself wherever it is read or changed.
 */
package com.garbenia.metalk.core.query.get;

import com.garbenia.metalk.App;
import com.garbenia.metalk.Chat;
import com.garbenia.metalk.EventLogger;
import com.garbenia.metalk.G;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.MySimpleDateFormat;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.chat.ChatImageViewer;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetChatOpers;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetSelectMap;
import com.garbenia.metalk.core.notif.NotifCreator;
import com.garbenia.metalk.core.notif.PushNotif;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.core.query.get.struct.StructMassGetHistory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the per-connection state between calls to Get, including the last message id, the users
 * already subscribed and the users whose history is pending, so that one instance should serve one
 * channel and one jabber.
 */
public class In
{
    /**
     * The action strings below are compared with equals against each event's "action" value in
     * Get's dispatch chain, so a match must be exact and case-sensitive.
     */
    public static final String action_message = "message";

    public static final String action_new_client_no_ans = "newClientHaveNoAnswer";
    public static final String action_client_have_no_answer_solved = "clientHaveNoAnswerSolved";

    public static final String action_load_history = "loadHistory";
    public static final String action_add_to_history = "addToHistory";

    /**
     * The private actions are matched only inside Get, while the public ones are also reachable
     * from other classes.
     */
    private static final String action_update_question_categories = "updateQuestionCategories";
    
    public static final String action_new_target_client = "newTargetClient";
    public static final String action_update_client = "updateClient";
    public static final String action_ping = "ping";

    private static final String action_new_site_params = "newSiteParams";
    private static final String action_update_message_templates = "updateMessageTemplates";
    private static final String action_operator_online_updated = "operatorsOnlineUpdated";
    
    private static final String action_typing = "typing";
    private static final String action_operator_typing = "operator_typing";
    private static final String action_new_authorization = "newAuthorization";

    public static final String action_edit_message = "editMessage";
    private static final String action_delete_message = "deleteMessage";
    private static final String action_sendCoopBrowserUrlToOperator = "sendCoopBrowserUrlToOperator";
    private static final String action_change_message_status = "changeMessageStatus";

    public static final String action_operatorStatusChangedInAnotherApp = "operatorStatusChangedInAnotherApp";

    public static final String action_allMessagesReaded = "allMessagesReaded";

    /**
     * Holds the action of the event being dispatched and is overwritten for each event, so its
     * value only means something during a Get call.
     */
    private String actiontype = null;
    /**
     * Passed to UICollection.Message.New whenever a single event is turned into a message.
     */
    private MySimpleDateFormat sdf = new MySimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Identity given to Init; it keys SaveTagTime, picks out this operator's own entry in site
     * params and is passed to uiCollection.Update.
     */
    private String jabber;
    /**
     * Created by Init and set to null again by Release; Get and SetTime dereference it without a
     * check, so both require Init first.
     */
    private SenderGET get = null;

    /**
     * Username of the chat that is currently open: messages from this user are reported as
     * "readed" instead of "delivered", and edits, deletes and status changes for this user set
     * bUpdateChat.
     */
    public static String curUsername = null;

    /**
     * Set by Init when the supplied time is at least 30 minutes old; Release clears it.
     */
    public boolean bCheckToken = false;

    /**
     * True between Init and Release.
     */
    public boolean bInit = false;

    /**
     * Usernames already placed in some batch's subscribe array during this instance's life, so
     * each user is sent in subscribeOnUsers at most once until Release clears the map.
     */
    private Map<String, Boolean> subscribedUsers = new HashMap<String, Boolean>();
    /**
     * Usernames from loadHistory events that had no user in the UI collection; they are sent in a
     * mass-history request only in a batch that also carries at least one newClientHaveNoAnswer
     * event.
     */
    private Map<String, Boolean> loadHistory = new HashMap<String, Boolean>();

    /**
     * When this map holds a username, the next newTargetClient for that user removes the entry and
     * produces no target notification, so each entry suppresses one notification.
     */
    private static Map<String, Boolean> last_notif_target = null;

    /**
     * Message sid mapped to the time in milliseconds when it was added; an addToHistory event
     * whose sid is present is dropped once and its value set to null, and the purge at the start
     * of Get removes null entries and entries older than 30 minutes. Example: sid "42" is added at
     * time t, an addToHistory for "42" arrives at t+5 min and is skipped, its value becomes null,
     * and the next Get deletes it.
     */
    public static final Map<String, Long> notAddToHistory = new HashMap<String, Long>();

    /**
     * Push helper created in Init; its GetToken is compared with the "senderToken" of addToHistory
     * events and the "token" of operator status events to skip events that this device caused.
     */
    private PushNotif pn = null;


    /**
     * Highest numeric message sid seen so far, starting from the value given to Init and saved
     * through Config.SaveTagTime.
     */
    private long lastMessID = -1;
    /**
     * Set when a batch raises lastMessID, so that Get saves it a second time after the loop and
     * then clears the flag.
     */
    private boolean updMessID = false;

    /**
     * Prepares the instance for polling and must run before Get. A non-numeric sTagTime sets
     * pushTime to -1, which turns the stale-event filter off. A positive time at least 30 minutes
     * (1,800,000 ms) old sets bCheckToken: for example now minus 31 minutes sets it, while 0 or a
     * negative value leaves it false.
     */
    public void Init(String channel, String sTagTime, long time, String jabber, long lastMessID)
    {
        this.lastMessID = lastMessID;

        try
        {
            pushTime = Long.parseLong(sTagTime);
        }
        catch (Exception e)
        {
            pushTime = -1;
        }

        if(time > 0 && ((System.currentTimeMillis() - time) >= (1000 * 60 * 30)))
        {
            bCheckToken = true;
        }

        // Builds the poller for the channel with two fixed starting arguments; SetTime can later
        // pass a new time to it.
        get = new SenderGET(channel, "-100500", "0");
        this.jabber = jabber;
        pn = new PushNotif(App.applicationContext);

        bInit = true;
    }

    /**
     * Forwards the time to the poller, so it fails if called before Init or after Release.
     */
    public void SetTime(String sTagTime)
    {
        get.SetTime(sTagTime);
    }

    /**
     * Events whose positive "time" is less than or equal to this value are treated as old; -1
     * means no event is old.
     */
    private long pushTime = -1;

    /**
     * Unlike Init, unparsable input leaves the previous pushTime unchanged instead of resetting it
     * to -1.
     */
    public void SetPushTime(String sTagTime)
    {
        try
        {
            pushTime = Long.parseLong(sTagTime);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fetches one batch, dispatches every event into local accumulators, applies them to
     * G.uiCollection and builds a Params only for the kinds of change that actually occurred. It
     * returns null for an empty batch, and also when events arrived but none produced anything
     * worth reporting.
     */
    public Params Get(int sec, int delta_timeout) // return notif map new messages
    {
        List<MyJSONObject> events = get.Get(sec, delta_timeout);
        StrGen gen = new StrGen();

        // Saves the reader position before the empty check, so that the position moves forward
        // even when the poll returns no events.
        Config.getInstance().SaveTagTime(jabber, get.reader.time, lastMessID);

        if(events == null || events.size() == 0)
        {
            return null;
        }

        // The per-batch accumulators are keyed by username (users, no-answer users, messages) or
        // by siteID (template categories, templates, question categories) and are handed together
        // to uiCollection.Update.
        Map<String, UICollection.UserData> mUser = new HashMap<String, UICollection.UserData>();
        Map<String, UICollection.UserData> mNA = new HashMap<String, UICollection.UserData>();
        Map<String, List<UICollection.Message>> mMessages = new HashMap<String, List<UICollection.Message>>();
        Map<String, List<UICollection.TemplCategory>> mMessTemplCat = new HashMap<String, List<UICollection.TemplCategory>>();
        Map<String, Map<String, Map<String, List<UICollection.Template>>>> mMessTemplates = new HashMap<String, Map<String, Map<String, List<UICollection.Template>>>>();
        Map<String, List<String>> mQuestionCats = new HashMap<String, List<String>>();

        // Notification flags per username for new messages and new targets, copied into Params
        // only when their companion maps are non-empty.
        Map<String, Boolean> notif_mess = new HashMap<String, Boolean>();
        Map<String, Boolean> notif_target = new HashMap<String, Boolean>();
        
        Map<String, Integer> operatorsOnline = new HashMap<String, Integer>();
        Map<String, String> typing_text = new HashMap<String, String>();
        Map<String, String> mTemplUpdSites = new HashMap<String, String>();
        // m_mess maps a username to "time: text" lines for notifications, while l_pos_mess keeps
        // the order in which users first appeared, because HashMap has no order.
        Map<String, List<String>> m_mess = new HashMap<String, List<String>>();
        Map<String, List<String>> m_target = new HashMap<String, List<String>>();
        Map<String, String[]> m_mess_descr = new HashMap<String, String[]>();

        List<String> l_pos_mess = new ArrayList<String>();
        List<String> l_pos_target = new ArrayList<String>();
        // Users whose no-answer type was reset by an updateClient event, reported as
        // lUnDelNoAnsNotif.
        List<String> l_pos_noans_undel = new ArrayList<String>();
        
        // Users subscribed for the first time in this batch.
        MyJSONArray arr_sub_u = MyJSONArray.create();
        List<String[]> editMess = new ArrayList<String[]>();
        List<String[]> delMess = new ArrayList<String[]>();

        Map<String, MyJSONObject> m_messStatus = new HashMap<String, MyJSONObject>();

        List<String> l_unreaded = new ArrayList<String>();
        List<String> l_close = new ArrayList<String>();

        Map<String, MyJSONObject> m_oper_typing = new HashMap<String, MyJSONObject>();

        String new_auth = "";

        // number of new chat messages in this batch
        int cntNewMess = 0;
        // the UI collection has to be refreshed
        boolean bCntNewMess = false;
        boolean bUpdMessTempl = false;
        // -100 means that no operator status change arrived in this batch.
        int operStatus = -100;
        boolean fromComet = false;

        // siteID mapped to the params object, searched after the loop for this operator's own
        // entry.
        MyJSONObject siteParams = MyJSONObject.create();

        try
        {
            // Collects the keys first and removes them afterwards, because removing from a HashMap
            // while iterating its entrySet would throw ConcurrentModificationException; any
            // exception from the purge is ignored so that the batch is still processed.
            synchronized (notAddToHistory)
            {
                List<String> del_key = new ArrayList<String>();

                for (Map.Entry<String, Long> pair : notAddToHistory.entrySet())
                {
                    String key = pair.getKey();
                    Long value = pair.getValue();

                    if(key != null && !key.isEmpty())
                    {
                        if(value == null)
                        {
                            del_key.add(key);
                        }
                        else if((System.currentTimeMillis() - value) > (1000 * 60 * 30))
                        {
                            del_key.add(key);
                        }
                    }
                }

                if(del_key.size() > 0)
                {
                    for (String key : del_key)
                    {
                        notAddToHistory.remove(key);
                    }
                }
            }
        }
        catch (Exception e){}

        boolean bUpdateUserInfo = false;
        boolean bUpdateChat = false;
        boolean bUpdOpers = false;

        MyJSONObject obj_ctbrowser = null;

        // Events are handled in arrival order. Only ping, typing, operator_typing, message,
        // addToHistory and allMessagesReaded are skipped when old; all other actions run
        // regardless of pushTime.
        for(MyJSONObject gets : events)
        {
            actiontype = gets.Get_str("action");

            long time = gets.Get_long("time", -1);

            boolean old = false;

            // Example: with pushTime 1000, an event at time 1000 is old and one at 1001 is not; an
            // event without a time reads as -1 and is never old.
            if((pushTime > 0) && (time > 0) && (time <= pushTime))
            {
                old = true;
            }

            FileLog.d("actiontype = " + actiontype);

            // Keep-alive events change nothing, but they still make the batch non-empty, so Pong
            // and SaveTagTime run.
            if(actiontype.equals(action_ping) && !old)
            {
                // keep-alive only
            }
            else if(actiontype.equals(action_typing) && !old)
            {
                FileLog.d("action_typing");

                // The permission read here is the value from before this batch; a newSiteParams
                // event in the same batch updates it only after the loop, so the change takes
                // effect from the next batch. The latest text per talkID wins.
                if(Main.operAuth != null && Main.operAuth.bCanViewTyping)
                {
                    typing_text.put(gets.Get_str("talkID"), gets.Get_str("text"));
                }
            }
            else if(actiontype.equals(action_operator_typing) && !old)
            {
                FileLog.d("action_operator_typing");

                // Keeps only the last operator_typing event per username; it is resolved into text
                // and operator after the loop.
                m_oper_typing.put(gets.Get_str("username"), gets);
            }
            else if(actiontype.equals(action_message) && !old)
            {
                FileLog.d("action_message = " + gets.toString());

                // An empty "operator" field is filled with this operator's jabber before the
                // message is built from the event.
                if(gets.Get_str("operator").isEmpty() && Main.operAuth != null)
                {
                    gets.Put("operator", Main.operAuth.sJabber);
                }

                UICollection.UserData user = UICollection.UserData.create(gets.Get_obj("userdata"));
                UICollection.Message mess = user != null ? UICollection.Message.New(user.username, gets, sdf) : null;

                // Events without parseable userdata or message data are skipped completely: no
                // status report, no notification and no count.
                if(user == null || mess == null)
                {
                    continue;
                }

                try
                {
                    // A non-numeric sid throws, and the catch leaves lastMessID unchanged.
                    long id = Long.valueOf(mess.sid);
                    if(id > lastMessID)
                    {
                        lastMessID = id;
                        updMessID = true;
                    }
                }
                catch (Exception e){}

                // Falls back to the raw "orgID" of the userdata when the parsed user carries no
                // orgid.
                String orgid = user.orgid.isEmpty() ? gets.Get_obj("userdata").Get_str("orgID") : user.orgid;

                // Reports the message status to the server right away for each message: "readed"
                // if this user's chat is open, otherwise "delivered".
                if(curUsername != null && curUsername.equals(user.username))
                {
                    API.SetChatMessageStatus(orgid, user.siteid,
                            user.talkid, user.username, mess.sid, "readed", "0");
                }
                else
                {
                    API.SetChatMessageStatus(orgid, user.siteid,
                            user.talkid, user.username, mess.sid, "delivered", "0");
                }

                // Within a batch the first UserData built from a message event is kept; later
                // message events from the same user do not replace it.
                if(mUser.get(user.username) == null)
                {
                    mUser.put(user.username, user);
                }

                List<UICollection.Message> lm = mMessages.get(user.username);
                if(lm == null)
                {
                    lm = new ArrayList<UICollection.Message>();
                    mMessages.put(user.username, lm);
                }

                lm.add(mess);

                notif_mess.put(user.username, true);
                cntNewMess++;

                // Example: two messages from "u1" give m_mess {"u1": ["t1: a", "t2: b"]} and
                // l_pos_mess ["u1"], because the position is added only when the list is created;
                // m_mess_descr is overwritten each time, so it keeps the latest descr and domain.
                List<String> messtext = m_mess.get(user.username);
                String sitename = "";

                synchronized (G.uiCollection)
                {
                    sitename = G.uiCollection.GetSiteDomain(user.siteid);
                }

                if(messtext == null)
                {
                    messtext = new ArrayList<String>();
                    m_mess.put(user.username, messtext);
                    l_pos_mess.add(user.username);
                }

                m_mess_descr.put(user.username, new String[]{user.descr, sitename});
                messtext.add(gen.g(mess.time, ": ", mess.text));

                // Feeds each message to the notification builder separately, in addition to the
                // batched maps.
                NotifCreator.getInstance().UpdateMess(sitename, user.username, user.descr, mess.text, mess.time);

                if(subscribedUsers.get(user.username) == null)
                {
                    arr_sub_u.put(user.username);
                    subscribedUsers.put(user.username, true);
                }
                
                bCntNewMess = true;
            }
            else if(actiontype.equals(action_add_to_history) && !old)
            {
                FileLog.d("addToHistory 1");

                // Skips copies of messages that this device sent itself, recognised by the push
                // token.
                if(gets.Get_str("senderToken").equals(pn.GetToken()))
                {
                    continue;
                }

                // History additions go only into mMessages: they are not counted in cntNewMess and
                // produce no notification, but they can still raise lastMessID.
                String un = gets.Get_str("username");
                UICollection.Message mess = UICollection.Message.New(un, gets, sdf);

                FileLog.d("addToHistory 2 " + un);
                if(!un.isEmpty() && mess != null)
                {
                    FileLog.d("addToHistory 3");

                    try
                    {
                        long id = Long.valueOf(mess.sid);
                        if(id > lastMessID)
                        {
                            lastMessID = id;
                            updMessID = true;
                        }
                    }
                    catch (Exception e){}

                    synchronized (notAddToHistory)
                    {
                        FileLog.d("addToHistory 4");

                        // A sid that is in notAddToHistory is skipped, and setting its value to
                        // null makes the suppression one-shot, because the next purge removes null
                        // values.
                        if(notAddToHistory.get(mess.sid) == null)
                        {
                            List<UICollection.Message> lm = mMessages.get(un);

                            if(lm == null)
                            {
                                lm = new ArrayList<UICollection.Message>();
                                mMessages.put(un, lm);
                            }

                            lm.add(mess);
                        }
                        else
                        {
                            notAddToHistory.put(mess.sid,null);
                            continue;
                        }
                    }

                    bCntNewMess = true;
                }
            }
            else if(actiontype.equals(action_new_client_no_ans))
            {
                // No-answer events are never filtered as old, and a later event for the same user
                // replaces the earlier one.
                UICollection.UserData user = UICollection.UserData.create(gets.Get_obj("userdata"));
                if(user != null)
                {
                    mNA.put(user.username, user);
                }
            }
            else if(actiontype.equals(action_client_have_no_answer_solved))
            {
                // Removes only an entry added earlier in the same batch: a no-answer event
                // followed by a solved event for "u1" leaves no entry, while a solved event alone
                // has no effect.
                UICollection.UserData user = UICollection.UserData.create(gets.Get_obj("userdata"));
                if(user != null)
                {
                    mNA.remove(user.username);
                }
            }
            else if(actiontype.equals(action_load_history))
            {
                // Built with the lh_server flag and merged into any user already collected in this
                // batch. A user unknown to the UI collection is queued in loadHistory for a later
                // mass-history request, and the refresh flag is set either way.
                UICollection.UserData user = UICollection.UserData.create(gets.Get_obj("userdata"), UICollection.UserData.lh_server);
                if(user != null)
                {
                    UICollection.UserData old_user = mUser.get(user.username);
                    if(old_user == null)
                    {
                        mUser.put(user.username, user);
                    }
                    else
                    {
                        old_user.Update(user);
                    }

                    if(subscribedUsers.get(user.username) == null)
                    {
                        arr_sub_u.put(user.username);
                        subscribedUsers.put(user.username, true);
                    }

                    synchronized (G.uiCollection)
                    {
                        UICollection.User user_ui = G.uiCollection.GetUser(user.username);
                        if(user_ui == null)
                        {
                            loadHistory.put(user.username, true);
                        }

                        bCntNewMess = true;
                    }
                }
            }
            else if(actiontype.equals(action_update_client) || actiontype.equals(action_new_target_client))
            {
                if(actiontype.equals(action_new_target_client))
                {
                    boolean notif = true;

                    // When the "key_notif_get_target" preference is false (it defaults to true),
                    // newTargetClient events are dropped entirely, including the subscription and
                    // the user update.
                    synchronized (Config.pref_settings)
                    {
                        notif = Config.pref_settings.Get_bool("key_notif_get_target", true);
                    }

                    if(!notif)
                    {
                        continue;
                    }
                }

                UICollection.UserData user = UICollection.UserData.create(gets.Get_obj("userdata"));
                if(user != null)
                {
                    boolean update = true;

                    if(actiontype.equals(action_new_target_client))
                    {
                        if(subscribedUsers.get(user.username) == null)
                        {
                            arr_sub_u.put(user.username);
                            subscribedUsers.put(user.username, true);
                        }

                        // A username listed in last_notif_target uses up that entry and skips the
                        // notification, but the user is still merged below.
                        if(last_notif_target != null && last_notif_target.get(user.username) != null)
                        {
                            last_notif_target.remove(user.username);
                        }
                        else
                        {
                            // l_pos_target records only the first arrival, while m_target is
                            // replaced, so the latest [site domain, descr, target] wins.
                            if(m_target.get(user.username) == null)
                            {
                                l_pos_target.add(user.username);
                            }

                            List<String> target = new ArrayList<String>();
                            String sitename = "";

                            synchronized (G.uiCollection)
                            {
                                sitename = G.uiCollection.GetSiteDomain(user.siteid);
                                target.add(sitename);
                            }

                            target.add(user.descr);
                            target.add(user.target);
                            m_target.put(user.username, target);
                            notif_target.put(user.username, true);

                            NotifCreator.getInstance().UpdateTarget(sitename, user.username, user.descr, user.target);
                        }
                    }
                    else
                    {
                        // An updateClient event changes the user data only for users the UI
                        // collection holds as subscribed users.
                        synchronized (G.uiCollection)
                        {
                            UICollection.User user_ui = G.uiCollection.GetSubscribeUser(user.username);
                            update = user_ui != null;
                        }

                        synchronized (G.uiCollection)
                        {
                            UICollection.UserData udata = G.uiCollection.GetUser(user.username);
                            // If the stored user was waiting for an answer and the incoming type
                            // differs, the type is reset through UpdateUser_setTypeAuto with -1,
                            // and the username is reported in lUnDelNoAnsNotif.
                            if(udata != null && udata.haveNoAnswer && udata.type != user.type)
                            {
                                G.uiCollection.UpdateUser_setTypeAuto(user.username, -1);

                                l_pos_noans_undel.add(user.username);
                            }

                            // Set for every updateClient event with valid userdata, even when
                            // update is false.
                            bUpdateUserInfo = true;
                        }
                    }

                    if(update)
                    {
                        UICollection.UserData old_user = mUser.get(user.username);
                        if(old_user == null)
                        {
                            mUser.put(user.username, user);
                        }
                        else
                        {
                            old_user.Update(user);
                        }
                    }

                    // The refresh runs even when the user data was not merged.
                    bCntNewMess = true;
                }
            }
            else if(actiontype.equals(action_operator_online_updated))
            {
                MyJSONObject data = gets.Get_obj("data");
                if(data != null && data.length() > 0)
                {
                    Iterator<String> keys = data.keys();
                    while(keys.hasNext())
                    {
                        String key = keys.next();
                        // A value that cannot be read as an int is stored as -1; the refresh flag
                        // is set only when the data is non-empty, whereas bUpdOpers is always set.
                        operatorsOnline.put(key, data.Get_int(key, -1));

                        bCntNewMess = true;
                    }
                }

                bUpdOpers = true;
            }
            else if(actiontype.equals(action_update_message_templates))
            {
                String site_id = gets.Get_str("siteID");

                if(!site_id.isEmpty())
                {
                    // The site is reported as updated whenever siteID is present, even if its
                    // template data is missing or fails to parse.
                    mTemplUpdSites.put(site_id, site_id);

                    MyJSONObject data = gets.Get_obj("data");

                    if(data != null && data.length() > 0)
                    {
                        List<UICollection.TemplCategory> list_cat = UICollection.TemplCategory.create(data.Get_obj("categories"));
                        if(list_cat != null)
                        {
                            Map<String, Map<String, List<UICollection.Template>>> map_templ = UICollection.Template.create(list_cat, data);
                            // Categories and templates are stored only as a pair, and only when
                            // the templates parse into a non-empty map.
                            if(map_templ != null && map_templ.size() > 0)
                            {
                                mMessTemplCat.put(site_id, list_cat);
                                mMessTemplates.put(site_id, map_templ);
                            }
                        }
                    }

                    bUpdMessTempl = true;
                }
            }
            else if(actiontype.equals(action_update_question_categories))
            {
                String site_id = gets.Get_str("siteID");

                if(!site_id.isEmpty())
                {
                    MyJSONArray jarray = gets.Get_arr("data");
                    if(jarray != null && jarray.length() > 0)
                    {
                        List<String> list_str = new ArrayList<String>();

                        for(int i = 0; i < jarray.length(); i++)
                        {
                            // Empty strings are dropped, and a site is stored only if at least one
                            // category remains; a later event for the same site replaces the
                            // earlier list.
                            String str = jarray.Get_str(i);
                            if(!str.isEmpty())
                            {
                                list_str.add(str);
                            }
                        }

                        if(list_str.size() > 0)
                        {
                            mQuestionCats.put(site_id, list_str);
                        }
                    }
                }
            }
            else if(actiontype.equals(action_new_authorization))
            {
                // The last token in the batch wins; an empty token is ignored when Params is
                // built.
                new_auth = gets.Get_str("token");
            }
            else if(actiontype.equals(action_edit_message))
            {
                String[] mess = new String[3];
                mess[0] = gets.Get_str("username");
                mess[1] = gets.Get_str("id");
                mess[2] = gets.Get_str("text");

                // An edit needs a username, an id and a non-empty text; an edit with empty text is
                // ignored.
                if(!mess[0].isEmpty() && !mess[1].isEmpty() && !mess[2].isEmpty())
                {
                    editMess.add(mess);

                    if(curUsername != null && curUsername.equals(mess[0]))
                    {
                        bUpdateChat = true;
                    }
                }
            }
            else if(actiontype.equals(action_delete_message))
            {
                String[] mess = new String[2];
                mess[0] = gets.Get_str("username");
                mess[1] = gets.Get_str("id");

                if(!mess[0].isEmpty() && !mess[1].isEmpty())
                {
                    delMess.add(mess);

                    if(curUsername != null && curUsername.equals(mess[0]))
                    {
                        bUpdateChat = true;
                    }
                }
            }
            else if(actiontype.equals(action_sendCoopBrowserUrlToOperator))
            {
                // Kept only when all four fields are non-empty; if several such events arrive, the
                // last one wins.
                if(!gets.Get_str("originalUrl").isEmpty() && !gets.Get_str("username").isEmpty() &&
                   !gets.Get_str("descr").isEmpty() && !gets.Get_str("url").isEmpty())
                {
                    obj_ctbrowser = gets;
                }
            }
            else if(actiontype.equals(action_change_message_status))
            {
                // Only "readed" and "delivered" are accepted, and the map is keyed by username, so
                // only the last status event per user in the batch is applied.
                if(gets.Get_str("status").equals("readed") || gets.Get_str("status").equals("delivered"))
                {
                    FileLog.d("changeMessageStatus :: status = " + gets.Get_str("status"));

                    String username = gets.Get_str("username");
                    String id = gets.Get_str("id");
                    String status = gets.Get_str("status");

                    if (!username.isEmpty() && !id.isEmpty() && !status.isEmpty())
                    {
                        m_messStatus.put(username, gets);

                        if(curUsername != null && curUsername.equals(username))
                        {
                            bUpdateChat = true;
                        }
                    }
                }
            }
            else if(actiontype.equals(action_operatorStatusChangedInAnotherApp))
            {
                // Status changes stamped "unknownToken" or this device's own token are ignored;
                // fromComet is set only when the event carries a status, and the last such event
                // wins.
                if(!gets.Get_str("token").equals("unknownToken") && !gets.Get_str("token").equals(pn.GetToken()))
                {
                    operStatus = gets.Get_int("status", -100);
                    if(operStatus != -100)
                    {
                        fromComet = true;
                    }

                    FileLog.d("In :: " + action_operatorStatusChangedInAnotherApp + " :: " + String.format("status = %s", operStatus));

                    EventLogger.Companion.add(new ArrayList<String>(Arrays.asList(new String[]{"In", action_operatorStatusChangedInAnotherApp, String.format("status = %s", operStatus)})));
                }
            }
            else if(actiontype.equals(action_allMessagesReaded) && !old)
            {
                FileLog.d("action_allMessagesReaded :: " + gets.toString());

                String username = gets.Get_str("username");

                // Users whose chat is open in Chat.curUser are not marked as unread-cleared, while
                // the close flag is checked independently of that test.
                if(!username.isEmpty() && (Chat.curUser == null || !Chat.curUser.username.equals(username)))
                {
                    l_unreaded.add(username);
                }
                if(gets.Get_int("close", 0) == 1)
                {
                    l_close.add(username);
                }
            }
            else if(actiontype.equals("snippet"))
            {
                // Image previews are passed on immediately and are not subject to the old-event
                // filter.
                ChatImageViewer.getInstance().SetPreview(gets);
            }
            else if(actiontype.equals(action_new_site_params))
            {
                // A later params object for the same siteID overwrites the earlier one.
                siteParams.Put(gets.Get_str("siteID"), gets.Get_obj("params"));
            }
        }

        // Runs once for every non-empty batch, after all events have been dispatched.
        Config.getInstance().Pong();

        // Saves the raised lastMessID together with the same reader time that was saved before the
        // loop.
        if(updMessID)
        {
            Config.getInstance().SaveTagTime(jabber, get.reader.time, lastMessID);
            updMessID = false;
        }

        UICollection.Operator my_oper = null;

        Iterator<String> keys = siteParams.keys();

        // The break leaves only the inner loop, so when several sites list this operator, the
        // match in the site iterated last wins; an entry that fails to parse does not stop the
        // search.
        while (keys.hasNext())
        {
            MyJSONObject obj = siteParams.Get_obj(keys.next());

            MyJSONArray arr = obj.Get_arr("operators");

            for(int i = 0; i < arr.length(); i++)
            {
                MyJSONObject jobj = arr.Get_jsonobj(i);

                if(jobj.Get_str("jabber").equals(jabber))
                {
                    my_oper = UICollection.Operator.create(jobj);
                    if(my_oper != null)
                    {
                        break;
                    }
                }
            }
        }

        if(my_oper != null && Main.operAuth != null)
        {
            Main.operAuth.bCanViewTyping = my_oper.bCanViewTyping;
        }

        // Params is created lazily by each section that has something to report, so it stays null
        // when no section does.
        Params ret = null;

        if(typing_text.size() > 0)
        {
            ret = new Params();
            ret.mTyping = typing_text;
        }

        // Users whose history must be fetched from the server in one request.
        MyJSONArray load_history = MyJSONArray.create();

        // Runs only when the batch contains no-answer users, and this block is also the only place
        // where the pending loadHistory users are requested.
        if(mNA.size() > 0)
        {
            for(Map.Entry<String, UICollection.UserData> na : mNA.entrySet())
            {
                UICollection.UserData user = na.getValue();

                synchronized (G.uiCollection)
                {
                    UICollection.User user_ui = G.uiCollection.GetUser(user.username);
                    if(user_ui == null)
                    {
                        user_ui = G.uiCollection.GetUserDB(user.username);
                    }

                    // A user known in memory or in the database with stored messages is notified
                    // from the last stored message as [site domain, descr, text, time]; a known
                    // user with no messages produces nothing; an unknown user is fetched from the
                    // server.
                    if(user_ui != null)
                    {
                        List<UICollection.Message> list_mess = G.uiCollection.SelectMessages(user.username);
                        if(list_mess != null && list_mess.size() > 0)
                        {
                            if(ret == null)
                            {
                                ret = new Params();
                            }

                            if(ret.notifMapNA == null)
                            {
                                ret.notifMapNA = new HashMap<>();
                            }

                            if(ret.l_pos_noans == null)
                            {
                                ret.l_pos_noans = new ArrayList<String>();
                            }

                            if(ret.m_na == null)
                            {
                                ret.m_na = new HashMap<String, List<String>>();
                            }

                            // newStatus marks the user for uiCollection.Update, and re-putting the
                            // user into mUser replaces any user collected earlier in the batch.
                            user.newStatus = true;

                            mUser.put(na.getKey(), user);

                            ret.notifMapNA.put(user.username, true);
                            ret.l_pos_noans.add(user.username);

                            List<String> list_str = new ArrayList<String>();
                            list_str.add(G.uiCollection.GetSiteDomain(user.siteid));
                            list_str.add(user.descr);
                            list_str.add(list_mess.get(list_mess.size() - 1).text);
                            list_str.add(list_mess.get(list_mess.size() - 1).time);

                            ret.m_na.put(user.username, list_str);
                        }
                    }
                    else
                    {
                        load_history.Put(user.username);
                        // Removed from loadHistory because the user has just been added to the
                        // request, which prevents a second copy from the pending map.
                        loadHistory.remove(user.username);
                    }
                }
            }

            if(loadHistory.size() > 0)
            {
                for(Map.Entry<String, Boolean> pair : loadHistory.entrySet())
                {
                    load_history.put(pair.getKey());
                }
            }

            if(load_history.length() > 0)
            {
                // Every user returned by the mass request is marked newStatus, reported as a
                // no-answer notification and subscribed once, including users that were queued
                // through loadHistory events.
                StructMassGetHistory get_mess = MassGetHistory(load_history);
                if(get_mess != null)
                {
                    if(get_mess.userdata.size() > 0)
                    {
                        if(get_mess.messages.size() > 0)
                        {
                            if(ret == null)
                            {
                                ret = new Params();
                            }

                            if(ret.notifMapNA == null)
                            {
                                ret.notifMapNA = new HashMap<>();
                            }

                            if(ret.l_pos_noans == null)
                            {
                                ret.l_pos_noans = new ArrayList<String>();
                            }

                            if(ret.m_na == null)
                            {
                                ret.m_na = new HashMap<String, List<String>>();
                            }

                            for(Map.Entry<String, UICollection.UserData> pair : get_mess.userdata.entrySet())
                            {
                                String un = pair.getKey();

                                UICollection.UserData user = pair.getValue();
                                user.newStatus = true;

                                mUser.put(pair.getKey(), user);

                                ret.notifMapNA.put(un, true);
                                ret.l_pos_noans.add(un);

                                if(subscribedUsers.get(un) == null)
                                {
                                    arr_sub_u.put(un);
                                    subscribedUsers.put(un, true);
                                }
                            }

                            for(Map.Entry<String, List<UICollection.Message>> pair : get_mess.messages.entrySet())
                            {
                                // The fetched list replaces any messages collected for the user in
                                // this batch.
                                mMessages.put(pair.getKey(), pair.getValue());

                                synchronized (G.uiCollection)
                                {
                                    // Clears the stored messages before uiCollection.Update runs,
                                    // so the fetched history replaces the old messages instead of
                                    // being merged with them.
                                    G.uiCollection.ClearMessages(pair.getKey());
                                }
                            }

                            for(Map.Entry<String, List <String>> pair : get_mess.textMessages.entrySet())
                            {
                                String un = pair.getKey();
                                List<String> mess = pair.getValue();

                                // Each list holds site domain, descr, last text and last time, in
                                // the order that MassGetHistory builds them.
                                NotifCreator.getInstance().UpdateNoAns(mess.get(0), un, mess.get(1), mess.get(2), mess.get(3));

                                ret.m_na.put(un, mess);
                            }

                            bCntNewMess = true;
                        }
                    }
                }
            }
        }
        if(ret != null)
        {
            // Ensures the flag is false unless an operator status change below sets it.
            ret.operstatusUpdateFromComet = false;
        }
        if(operStatus != -100)
        {
            if(ret == null)
            {
                ret = new Params();
            }

            ret.operStatus = operStatus;
            ret.operstatusUpdateFromComet = fromComet;
        }
        // mMessages can hold only history additions or fetched history, so cntNewMess and the
        // notification maps may be empty even when this section runs.
        if(mMessages.size() > 0)
        {
            if(ret == null)
            {
                ret = new Params();
            }

            ret.mMessages = mMessages;
            ret.m_mess = m_mess;
            ret.m_mess_descr = m_mess_descr;
            ret.l_pos_mess = l_pos_mess;
            ret.cntNewMess = cntNewMess;
            ret.notifMapMess = notif_mess;
        }
        if(m_target.size() > 0)
        {
            if(ret == null)
            {
                ret = new Params();
            }

            ret.m_target = m_target;
            ret.notifMapTarget = notif_target;
            ret.l_pos_target = l_pos_target;
        }
        if(arr_sub_u.length() > 0)
        {
            if(ret == null)
            {
                ret = new Params();
            }

            ret.subscribeOnUsers = arr_sub_u;
        }
        // Applies the read marks to the UI collection at once and forces the full refresh below.
        if(l_unreaded.size() > 0)
        {
            synchronized (G.uiCollection)
            {
                G.uiCollection.UpdateMessStatus(l_unreaded);
            }

            if(ret == null)
            {
                ret = new Params();
            }

            ret.unReaded = l_unreaded;

            bCntNewMess = true;
        }

        // The full refresh merges all accumulators, recomputes contacts and selection maps, and
        // always attaches the online operators, so a Params is returned whenever the refresh runs.
        if(bCntNewMess)
        {
            synchronized (G.uiCollection)
            {
                G.uiCollection.Update(mUser, mMessages, mMessTemplates, mMessTemplCat, mQuestionCats, operatorsOnline, jabber);

                if(curUsername != null)
                {
                    // Passes -1 for the open chat's user.
                    G.uiCollection.Update(curUsername, -1);
                }

                G.uiCollection.UpdateUsers();

                StructGetContacts strContacts = G.uiCollection.GetContacts();
                if(strContacts != null)
                {
                    // Selection maps are attached only when both the contacts and the selection
                    // maps are available; otherwise the lists of the previous result stay unset.
                    StructGetSelectMap strSelectMap = G.uiCollection.GetSelectMap(
                            strContacts.lGroupsLast, strContacts.lUsersLast,
                            strContacts.lGroupsAll, strContacts.lUsersAll);

                    if(strSelectMap != null)
                    {
                        if(ret == null)
                        {
                            ret = new Params();
                        }

                        ret.lGroupsLast = strContacts.lGroupsLast;
                        ret.lUsersLast = strContacts.lUsersLast;
                        ret.mSeletMapLast = strSelectMap.res1;

                        ret.lGroupsAll = strContacts.lGroupsAll;
                        ret.lUsersAll = strContacts.lUsersAll;
                        ret.mSelectMapAll = strSelectMap.res2;
                    }
                }

                if(ret == null)
                {
                    ret = new Params();
                }

                ret.mOnlineOpers = G.uiCollection.GetOnlineOpersOnSite();
            }
        }

        if(bUpdMessTempl)
        {
            // Templates are written even without a full refresh, so that template-only batches
            // still reach the collection.
            if(!bCntNewMess)
            {
                synchronized (G.uiCollection)
                {
                    G.uiCollection.Update(mUser, mMessages, mMessTemplates, mMessTemplCat, mQuestionCats, operatorsOnline, jabber);
                }
            }

            if(ret == null)
            {
                ret = new Params();
            }

            ret.mUpdMessTempl = mTemplUpdSites;
        }

        // Edits, then status changes, then deletions are applied after the main Update, in that
        // order; beyond bUpdateChat they report nothing in Params.
        if(editMess.size() > 0)
        {
            synchronized (G.uiCollection)
            {
                G.uiCollection.Update(editMess);
            }
        }

        if(m_messStatus.size() > 0)
        {
            synchronized (G.uiCollection)
            {
                G.uiCollection.UpdateMessagesStatus(m_messStatus);
            }
        }

        if(delMess.size() > 0)
        {
            synchronized (G.uiCollection)
            {
                G.uiCollection.Update(delMess);
            }
        }

        if(bUpdateUserInfo)
        {
            if(ret == null)
            {
                ret = new Params();
            }

            ret.bUpdateUserInfo = bUpdateUserInfo;
        }

        if(bUpdateChat)
        {
            if(ret == null)
            {
                ret = new Params();
            }

            ret.bUpdateChat = bUpdateChat;
        }

        if(!new_auth.isEmpty())
        {
            if(ret == null)
            {
                ret = new Params();
            }

            ret.token = new_auth;
        }

        if(obj_ctbrowser != null)
        {
            if(ret == null)
            {
                ret = new Params();
            }

            ret.coopbrowse = obj_ctbrowser;
        }

        if(bUpdOpers)
        {
            if(ret == null)
            {
                ret = new Params();
            }

            ret.bUpdateOpers = bUpdOpers;
            synchronized (G.uiCollection)
            {
                // A snapshot of the chat operators, taken under the collection lock.
                ret.chatOpers = G.uiCollection.GetChatOpers();
            }
        }

        if(l_pos_noans_undel.size() > 0)
        {
            if(ret == null)
            {
                ret = new Params();
            }

            ret.lUnDelNoAnsNotif = l_pos_noans_undel;
        }

        if(l_close.size() > 0)
        {
            if(ret == null)
            {
                ret = new Params();
            }

            ret.closeChats = l_close;
        }

        if(m_oper_typing.size() > 0)
        {
            if(ret == null)
            {
                ret = new Params();
            }

            ret.operatorTypingText = new HashMap<>();
            ret.typingOperator = new HashMap<>();

            for(Map.Entry<String, MyJSONObject> pair : m_oper_typing.entrySet())
            {
                String un = pair.getKey();
                MyJSONObject obj = pair.getValue();

                ret.operatorTypingText.put(un, obj.Get_str("text"));

                synchronized (G.uiCollection)
                {
                    // The operator is looked up by the login in the event's "operator" field,
                    // while the map is keyed by the typing event's username.
                    ret.typingOperator.put(un, G.uiCollection.getOperatorByLogin(obj.Get_str("operator")));
                }
            }
        }

        // Empties the event list that get.Get returned, once every event has been handled.
        events.clear();

        if(ret != null)
        {
            // Identifies the source of this result.
            ret.tag = "In :: Get";
        }

        return ret;
    }

    /**
     * Requests the history of several users in one API call and returns null for empty input, a
     * code other than 1, or empty "data" or "userdata". Example: userdata {a, b} with data {a:
     * [m1, m2], b: []} yields users {a}, messages {a: [m1, m2]} and text {a: [domain, descr, m2
     * text, m2 time]}. Users without parseable messages are removed, and messages for users
     * missing from userdata are dropped. It is synchronized on the instance.
     */
    private synchronized StructMassGetHistory MassGetHistory(MyJSONArray users)
    {
        if(users == null || users.length() == 0)
        {
            return null;
        }

        MyJSONObject obj = API.MassGetHistory(users);
        if(obj.Get_int("code", -1) == 1)
        {
            MyJSONObject data = obj.Get_obj("data");
            if(data.length() != 0)
            {
                MyJSONObject userdata = obj.Get_obj("userdata");
                if(userdata.length() != 0)
                {
                    Map<String, UICollection.UserData> dataMap = new HashMap<>();

                    Iterator<String> keys_userdata = userdata.keys();

                    while(keys_userdata.hasNext())
                    {
                        String key = keys_userdata.next();
                        if(key != null && !key.isEmpty())
                        {
                            UICollection.UserData user = UICollection.UserData.create(userdata.Get_obj(key));
                            if(user != null)
                            {
                                // Keyed by the parsed username rather than by the JSON key.
                                dataMap.put(user.username,  user);
                            }
                        }
                    }

                    Map<String, List<UICollection.Message>> messagesMap = new HashMap<>();
                    Map<String, List<String>> textMap = new HashMap<>();

                    Iterator<String> keys_data = data.keys();

                    while(keys_data.hasNext())
                    {
                        String key =  keys_data.next();
                        if(key != null && !key.isEmpty())
                        {
                            List<UICollection.Message> messages = UICollection.Message.New(key, data.Get_arr(key));
                            if(messages != null && messages.size() != 0)
                            {
                                UICollection.UserData user = dataMap.get(key);
                                if(user != null)
                                {
                                    messagesMap.put(key, messages);

                                    List<String> listtext = new ArrayList<>();

                                    synchronized (G.uiCollection)
                                    {
                                        listtext.add(G.uiCollection.GetSiteDomain(user.siteid));
                                    }

                                    listtext.add(user.descr);
                                    // textMap entries hold site domain, descr, the text and the
                                    // time of the last message (read as UpdateNoAns's arguments).
                                    listtext.add(messages.get(messages.size() - 1).text);
                                    listtext.add(messages.get(messages.size() - 1).time);
                                    textMap.put(key, listtext);
                                }
                            }
                            else
                            {
                                dataMap.remove(key);
                            }
                        }
                    }

                    return new StructMassGetHistory(dataMap, messagesMap, textMap);
                }
            }
        }

        return null;
    }

    /**
     * Stops and drops the poller, so Get and SetTime need a new Init afterwards. It also resets
     * curUsername, last_notif_target and notAddToHistory, which are static and therefore shared
     * with every other instance; pushTime and loadHistory keep their values until Init or later
     * batches change them.
     */
    public void Release()
    {
        if(get != null)
        {
            get.Release();
            get = null;
        }
        actiontype = null;
        jabber = null;
        curUsername = null;
        bCheckToken = false;
        bInit = false;
        if(subscribedUsers != null)
        {
            subscribedUsers.clear();
        }
        else
        {
            subscribedUsers = new HashMap<>();
        }
        last_notif_target = null;
        notAddToHistory.clear();
        pn = null;
        lastMessID = -1;
        updMessID = false;
    }

    /**
     * Result of one Get call: each field keeps its default unless the batch produced that kind of
     * change. The private fields are reachable only from code inside In.
     */
    public static class Params
    {
        /**
         * Contact groups and user lists from GetContacts, set only when the full refresh ran and
         * selection maps were available.
         */
        public List<UICollection.Site> lGroupsLast = null;
        public List<UICollection.Site> lGroupsAll = null;

        public List<List<UICollection.User>> lUsersLast = null;
        public List<List<UICollection.User>> lUsersAll = null;

        /**
         * Selection maps from GetSelectMap for the last and the all lists; the name spelling
         * differs between the two fields.
         */
        public Map<String, Integer[]> mSeletMapLast = null;
        public Map<String, Integer[]> mSelectMapAll = null;
        /**
         * Online operators per site, set by every full refresh.
         */
        public Map<String, List<UICollection.Operator>> mOnlineOpers = null;

        /**
         * talkID mapped to the client's typing text, filled only when this operator may view
         * typing.
         */
        public Map<String, String> mTyping = null;
        /**
         * Username mapped to the operator found by login and to that operator's typing text, both
         * built from operator_typing events.
         */
        public Map<String, UICollection.Operator> typingOperator = null;
        public Map<String, String> operatorTypingText = null;

        /**
         * siteID mapped to itself for each site whose templates changed.
         */
        public Map<String, String> mUpdMessTempl = null;

        /**
         * Username mapped to [descr, site domain] of that user's latest message.
         */
        private Map<String, String[]> m_mess_descr = null;
        public Map<String, List<UICollection.Message>> mMessages = null;
        private Map<String, List<String>> m_mess = null;
        /**
         * Username mapped to [site domain, descr, target] for target notifications.
         */
        public Map<String, List<String>> m_target = null;
        /**
         * Username mapped to [site domain, descr, last text, last time] for no-answer
         * notifications.
         */
        public Map<String, List<String>> m_na = null;

        /**
         * The l_pos lists hold usernames in the order they first appeared in the batch, for the
         * respective notification map.
         */
        private List<String> l_pos_mess = null;
        private List<String> l_pos_target = null;
        public List<String> l_pos_noans = null;

        /**
         * Users whose messages were marked read elsewhere and whose chat is not open here.
         */
        public List<String> unReaded = null;

        /**
         * Counts only message events, not history additions or fetched history.
         */
        public int cntNewMess = 0;
        /**
         * -100 means no change; operstatusUpdateFromComet is true only when a status change from
         * another app was accepted.
         */
        public int operStatus = -100;
        public boolean operstatusUpdateFromComet = false;

        /**
         * Per-username notification flags for messages, targets and no-answer users.
         */
        private Map<String, Boolean> notifMapMess = null;
        private Map<String, Boolean> notifMapTarget = null;
        private Map<String, Boolean> notifMapNA = null;

        /**
         * Users to subscribe to, each sent at most once per In instance between Releases.
         */
        public MyJSONArray subscribeOnUsers = null;

        /**
         * Empty means that no new authorization token arrived.
         */
        public String token = "";

        /**
         * The last complete coop-browser event, with originalUrl, username, descr and url all
         * present.
         */
        public MyJSONObject coopbrowse = null;

        /**
         * Set when any updateClient event with valid userdata arrived.
         */
        public boolean bUpdateUserInfo = false;

        /**
         * Set when an edit, a deletion or a status change concerns curUsername.
         */
        public boolean bUpdateChat = false;

        /**
         * Set by any operatorsOnlineUpdated event, together with chatOpers.
         */
        public boolean bUpdateOpers = false;

        /**
         * Users whose no-answer type was reset by an updateClient event.
         */
        public List<String> lUnDelNoAnsNotif = null;

        /**
         * Usernames from allMessagesReaded events with close equal to 1.
         */
        public List<String> closeChats = null;

        public StructGetChatOpers chatOpers = null;

        /**
         * Set to "In :: Get" on every non-null result.
         */
        public String tag = "";
    }
}
