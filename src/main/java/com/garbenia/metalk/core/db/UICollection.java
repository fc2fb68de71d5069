package com.garbenia.metalk.core.db;

import android.content.Context;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.db.uicollection.Messenger;
import com.garbenia.metalk.core.db.uicollection.struct.StructSourcesSelect;
import com.garbenia.metalk.core.db.uicollection.struct.StructTabsSelect;
import com.garbenia.metalk.core.db.uicollection.tabs.Tab;
import com.garbenia.metalk.core.face.chat.ChatAdapter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UICollection {

    public static class ChatOperator extends Operator {

        boolean bOverall = false;
        String lastMess = "";
        String lastDate = "";
        public int notif = -1;
        long messTs = -1;

        private ChatOperator(Operator toCopy) {
            super(toCopy);
        }
        private ChatOperator(String sSiteID_, String sJabber_, boolean bOverall_, String lastMess_, String lastDate_, int notif_, long messTs_) {
            sSiteID = sSiteID_;
            sJabber = sJabber_;
            bOverall = bOverall_;
            lastMess = lastMess_;
            lastDate = lastDate_;
            notif = notif_;
            messTs = messTs_;
        }
        /**
         * Returns null when the copied operator is not initialized. Callers skip such operators.
         */
        public static ChatOperator create(Operator toCopy) {
            ChatOperator co = new ChatOperator(toCopy);
            if (!co.bInit) {
                return null;
            }
            return co;
        }
        public static ChatOperator create(String sSiteID_, String sJabber_, boolean bOverall_, String lastMess_, String lastDate_, int notif_, long messTs_) {
            ChatOperator co = new ChatOperator(sSiteID_, sJabber_, bOverall_, lastMess_, lastDate_, notif_, messTs_);
            return co;
        }
    }

    public static final int basic_lim = 30;
    private static final int mlh_lim = 50;
    private static final String str_empty = "";
    private static final String str_nline = "\n";
    private static final String str_null = "null";
    private static final String str_false = "false";
    private static final String templ_fb_referrer = "https://www.facebook.com/%s";
    private static final String templ_vk_referrer = "https://vk.com/club%s";
    private static final String templ_telegram_referrer = "@%s (%s)";
    private static final String templ_telegram_referrerFull = "https://telegram.me/%s";

    public final static Map<String, MyJSONObject> sitesClientDataKeys = new HashMap<>();
    public static int cntWithoutAnswer = 0;
    private static final Comparator<TemplCategory> sortTemplsCategByName = new Comparator<TemplCategory>() {
        // case-insensitive order, ties broken by exact order
        private int compareNames(String name1, String name2) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
            if (res == 0) {
                return name1.compareTo(name2);
            }
            return res;
        }

        @Override
        public int compare(TemplCategory categ1, TemplCategory categ2) {
            return compareNames(categ1.sDescr, categ2.sDescr);
        }
    };
    public OperatorAuth oper = null;
    public User searchResUser = null;
    private DB db = null;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> usersOnlineMap = new HashMap<>();
    private final List<User> usersOnline = new ArrayList<>();
    private final Map<String, Site> sites = new HashMap<>();
    private final Map<String, Operator> opers = new HashMap<>();
    private final Map<String, Operator> tempOpers = new HashMap<>();
    private final Map<String, List<String>> sitesQueCat = new HashMap<>();
    private final Map<String, List<SiteOperator>> sitesOpers = new HashMap<>();
    private final Map<String, Map<String, ChatOperator>> chatOpers = new HashMap<>();
    private final Map<String, String> templsStrings = new HashMap<>();
    private final Map<String, List<ChatAdapter.Item>> messages = new HashMap<>();
    private final Map<String, Map<String, Boolean>> messagesIds = new HashMap<>();
    private final Map<String, List<TemplCategory>> siteTemplsCat = new HashMap<>();
    private final Map<String, Map<String, Map<String, List<Template>>>> templs = new HashMap<>();
    private final ArrayList<String> templsText = new ArrayList<>();
    private final ArrayList<String> templsForSearch = new ArrayList<>();
    private final ArrayList<String> templsName = new ArrayList<>();
    private final Map<String, List<Tab>> tabPayments = new HashMap<>();
    private final Map<String, List<Tab>> tabForms = new HashMap<>();
    private final Map<String, List<Tab>> tabHtmls = new HashMap<>();
    private final Map<String, Messenger> messengers = new HashMap<>();
    public MyJSONArray usersWithEmail = MyJSONArray.create();
    private final List<String[]> phoneSrc = new ArrayList<>();
    private final List<String[]> emailSrc = new ArrayList<>();
    private final Map<String, Boolean> mess_end_l = new HashMap<>();
    private final Map<String, Long[]> messHistLoad = new HashMap<>();
    public String orgID = str_empty;
    public boolean bInitDB = false;
    public boolean bInitOperAuth = false;
    // newest message first
    private final Comparator<User> sortByTS = new Comparator<User>() {
        @Override
        public int compare(User user1, User user2) {
            if (user1.mess_ts > user2.mess_ts) {
                return -1;
            }
            if (user1.mess_ts < user2.mess_ts) {
                return 1;
            }
            return 0;
        }
    };
    /**
     * Shortest current visit first.
     */
    private final Comparator<User> sortByTimeOnSite = new Comparator<User>() {
        @Override
        public int compare(User user1, User user2) {
            if (user1.curVisitTimeSec < user2.curVisitTimeSec) {
                return -1;
            }
            if (user1.curVisitTimeSec > user2.curVisitTimeSec) {
                return 1;
            }
            return 0;
        }
    };
    // sites without weight or with equal weight are ordered by domain (descending)
    private final Comparator<Site> sortItemGroupByName = new Comparator<Site>() {
        @Override
        public int compare(Site site1, Site site2) {
            if ((site2.weight <= 0 && site1.weight <= 0) || site2.weight == site1.weight) {
                return site2.sDomain.compareTo(site1.sDomain);
            }
            return site2.weight > site1.weight ? -1 : 1;
        }
    };
    private final Comparator<ChatOperator> sortOperByName = new Comparator<ChatOperator>() {
        // case-insensitive order, ties broken by exact order
        private int compareNames(String name1, String name2) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
            if (res == 0) {
                return name1.compareTo(name2);
            }
            return res;
        }

        @Override
        public int compare(ChatOperator oper1, ChatOperator oper2) {
            return compareNames(oper1.sFio, oper2.sFio);
        }
    };

    public UICollection() {
        Create();
    }

    public Messenger GetMessenger(String jabber) {
        return messengers.get(jabber);
    }

    public void ResetUsers() {
        users.clear();
        usersOnlineMap.clear();
    }

    /**
     * Users, chat operators, tabs, messengers, tempOpers and bInitOperAuth are not reset here.
     * ResetUsers clears the users.
     */
    private void init() {
        sites.clear();
        opers.clear();
        sitesQueCat.clear();
        sitesOpers.clear();
        templsStrings.clear();
        messages.clear();
        siteTemplsCat.clear();
        templs.clear();

        templsText.clear();
        templsForSearch.clear();
        templsName.clear();

        phoneSrc.clear();
        emailSrc.clear();

        mess_end_l.clear();
        oper = null;
        messHistLoad.clear();
        orgID = str_empty;
        bInitDB = false;
    }

    public boolean IsShowBtnSendToCrm(String siteId) {
        Site site = sites.get(siteId);
        // Shown only when the site exists and crmManualExport is exactly 1.
        return site != null && site.crmManualExport == 1;
    }

    public boolean isSingleSite() {
        return sites.size() == 1;
    }

    public void Create() {
        init();
    }

    /**
     * bInitDB is set even when operator authorization fails. Because initMain runs first, the
     * authorized operator is still in opers when chat operators are merged.
     */
    public void InitDB(Context context, String jabber, String pass, String email, String uid, String hash, int cntSites) {
        db = new DB(context, jabber);
        initMain();
        bInitDB = true;
        bInitOperAuth = initOperAuth(jabber, pass, email, uid, hash, cntSites);
        orgID = uid;
    }

    private void initUsers() {
        users.clear();
        if (db == null) {
            return;
        }
        users.putAll(db.Users_select());
    }
    /**
     * Returns false when no operators are loaded, when the login is unknown or fails Init, or when
     * OperatorAuth.create gives null. In each of these cases opers is left untouched.
     */
    private boolean initOperAuth(String jabber, String pass, String email, String uid, String hash, int cntSites) {
        if (opers.size() == 0) {
            return false;
        }
        Operator oper0 = opers.get(jabber);
        if (oper0 == null || !oper0.Init()) {
            return false;
        }
        oper = OperatorAuth.create(oper0, pass, email, uid, hash, cntSites);
        if (oper == null) {
            return false;
        }
        // the authorized operator is kept apart from the other operators
        Iterator it = opers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Operator> pair = (Map.Entry<String, Operator>)it.next();
            if (pair.getKey().equals(jabber)) {
                it.remove();
            }
        }
        return true;
    }
    private void initOpers() {
        if (db == null) {
            return;
        }
        opers.clear();
        opers.putAll(db.Opers_select());
    }
    private void initSites() {
        if (db == null) {
            return;
        }
        sites.clear();
        sites.putAll(db.Sites_select());
    }
    private void initSitesOpers() {
        if (db == null) {
            return;
        }
        sitesOpers.clear();
        sitesOpers.putAll(db.SitesOpers_select());
    }
    private void initChatOpers() {
        if (db == null) {
            return;
        }
        chatOpers.clear();
        chatOpers.putAll(db.ChatOpers_select());
    }
    /**
     * With no site operators at all, stored chat operators are cleared in the database only. The
     * in-memory map is left as it is.
     */
    private void clearChatOpers() {
        if (sitesOpers.size() == 0) {
            if (chatOpers.size() > 0) {
                if (db != null) {
                    db.ChatOpers_clear();
                }
            }
            return;
        }
        if (chatOpers.size() == 0) {
            return;
        }
        for (Map.Entry<String, List<SiteOperator>> pair : sitesOpers.entrySet()) {
            String siteID = pair.getKey();
            if (siteID == null || siteID.isEmpty()) {
                continue;
            }
            List<SiteOperator> opers = pair.getValue();
            Map<String, ChatOperator> chatOpers = this.chatOpers.get(siteID);
            if (opers == null || opers.size() == 0 || chatOpers == null || chatOpers.size() == 0) {
                continue;
            }
            for (SiteOperator siterOperator : opers) {
                if (siterOperator == null) {
                    continue;
                }
                ChatOperator chatOperator = chatOpers.get(siterOperator.sJabber);
                if (chatOperator != null) {
                    continue;
                }
                if (chatOpers.size() != 1) {
                    continue;
                }
                break;
            }
        }
    }
    /**
     * For each site, adds a ChatOperator for every site operator found in opers and updates the
     * ones already present. Site operators with no loaded Operator are skipped. Entries are never
     * removed here.
     */
    private void updateChatOpers() {
        clearChatOpers();
        if (opers.size() == 0 || sitesOpers.size() == 0) {
            return;
        }
        for (Map.Entry<String, List<SiteOperator>> pair : sitesOpers.entrySet()) {
            String siteID = pair.getKey();
            if (siteID == null || siteID.isEmpty()) {
                continue;
            }
            List<SiteOperator> opers = pair.getValue();
            if (opers == null || opers.size() == 0) {
                continue;
            }
            Map<String, ChatOperator> chatOpers = this.chatOpers.get(siteID);
            if (chatOpers == null) {
                chatOpers = new HashMap<>();
                this.chatOpers.put(siteID, chatOpers);
            }
            for (SiteOperator siterOperator : opers) {
                if (siterOperator == null) {
                    continue;
                }
                Operator newOper = this.opers.get(siterOperator.sJabber);
                if (newOper == null) {
                    continue;
                }
                ChatOperator chatOperator = chatOpers.get(newOper.sJabber);
                if (chatOperator == null) {
                    chatOperator = ChatOperator.create(newOper);
                    if (chatOperator == null) {
                        continue;
                    }
                    chatOpers.put(newOper.sJabber, chatOperator);
                    continue;
                }
                chatOperator.Update(newOper);
            }
        }
    }
    private void initSitesQueCat() {
        if (db == null) {
            return;
        }
        sitesQueCat.clear();
        sitesQueCat.putAll(db.SitesQueCat_select());
    }
    private void initSiteTemplsCat() {
        if (db == null) {
            return;
        }
        siteTemplsCat.clear();
        siteTemplsCat.putAll(db.SiteTemplsCat_select());
    }
    private void initTempls() {
        if (db == null) {
            return;
        }
        // Any site that has templates but no category list gets an empty one, so category lookups
        // for it are not null.
        templs.clear();
        templs.putAll(db.SitesTempls_select());
        if (templs.size() > 0) {
            for (Map.Entry<String, Map<String, Map<String, List<Template>>>> pair : templs.entrySet()) {
                String siteID = pair.getKey();
                List<TemplCategory> siteTC = siteTemplsCat.get(siteID);
                if (siteTC != null) {
                    continue;
                }
                siteTemplsCat.put(siteID, new ArrayList<TemplCategory>());
            }
        }

        genTemplsSrings();
    }

    private void initSources() {
        if (db == null) {
            return;
        }
        StructSourcesSelect src = db.Sources_select();
        phoneSrc.clear();
        phoneSrc.addAll(src.phoneSrc);
        emailSrc.clear();
        emailSrc.addAll(src.emailSrc);
    }

    private void initTabs() {
        if (db == null) {
            return;
        }
        StructTabsSelect src = db.ChatTabs_select();
        tabPayments.clear();
        tabPayments.putAll(src.tabPayments);
        tabForms.clear();
        tabForms.putAll(src.tabForms);
        tabHtmls.clear();
        tabHtmls.putAll(src.tabHtmls);
    }
    /**
     * Order matters. Chat operators are merged only after operators, site operators and stored
     * chat operators are loaded, and templates are loaded after template categories so that sites
     * with templates but no categories get an empty category list. db must already be set, because
     * the messenger step does not check it for null.
     */
    private void initMain() {
        initUsers();
        initOpers();
        initSites();
        initSitesOpers();
        initChatOpers();
        updateChatOpers();
        initSitesQueCat();
        initSiteTemplsCat();
        initTempls();
        initSources();
        initTabs();
        messengers.clear();
        Map<String, Messenger> messengers = db.Messenger_select();
        this.messengers.putAll(messengers);
    }
    /**
     * Returns a copy, so changes made by the caller do not reach the cached operator.
     */
    public Operator getOperatorByLogin(String loginName) {
        Operator oper = getOperator(loginName);
        if (oper == null) {
            return null;
        }
        return new Operator(oper);
    }
    public String getOperatorNameByLogin(String loginName) {
        // The authorized operator is shown with a localized string rather than its stored name.
        if (oper != null && oper.sJabber != null && oper.sJabber.equals(loginName)) {
            return LocaleController.getString("vy", R.string.vy);
        }
        Operator oper = getOperatorByLogin(loginName);
        if (oper == null) {
            return loginName;
        }
        return oper.sFio;
    }
    // unknown logins get a cached placeholder operator named by the login
    private Operator getOperator(String sJabber) {
        Operator oper1 = opers.get(sJabber);
        if (oper1 != null) {
            return oper1;
        }
        oper1 = tempOpers.get(sJabber);
        if (oper1 != null) {
            return oper1;
        }
        oper1 = new Operator();
        oper1.sJabber = sJabber;
        oper1.sFio = sJabber;
        oper1.sSiteID = "";
        oper1.sAvatar = "";
        tempOpers.put(oper1.sJabber, oper1);
        return oper1;
    }
    private ChatAdapter.Item convertMessToChatItem(User user, Boolean inMess, Message mess) {
        if (oper == null) {
            return null;
        }
        Message m = new Message(mess);
        Operator oper = null;
        if (this.oper.sJabber.equals(m.operator)) {
            // Types 0 and 10 are treated as incoming even when the operator field is the
            // authorized operator, so no operator is attached to them.
            if (m.type == 0 || m.type == 10) {
                oper = null;
            } else {
                oper = this.oper;
            }
        } else {
            oper = getOperator(m.operator);
        }
        int type;
        boolean bShowStatus;
        // Any type above 0 other than 10 is outgoing. inMess == true here means the message
        // continues a run, giving 3 for outgoing or 2 for incoming.
        if (m.type > 0 && m.type != 10) {
            type = 1;
            if (inMess != null && inMess == true) {
                type = 3;
            }
            bShowStatus = m.IsShowStatus();
        } else {
            type = 0;
            if (inMess != null && inMess == true) {
                type = 2;
            }
            bShowStatus = false;
        }
        ChatAdapter.Item item = new ChatAdapter.Item(type, m, oper, mess, new User(user), bShowStatus);
        return item;
    }

    /**
     * Builds the display list for one chat. A date separator item is inserted whenever the date
     * changes, and each real message gets type 0 or 2 if it is incoming, or 1 or 3 if it is
     * outgoing. Types 2 and 3 mark a message that continues a run from the same side, and 0 and 1
     * mark the first message of a run.
     */
    private List<ChatAdapter.Item> messToChatItems(User user, List<Message> list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        List<ChatAdapter.Item> chatMessages = new ArrayList<>();
        String date = null;
        // inMess holds the direction of the previous message in the current run: null means no
        // run, true means incoming and false means outgoing. It is reset by a date change or an
        // operator change, so the next message always starts a new run.
        Boolean inMess = null;
        int dateLastIndex = -1;
        String operLastLogin = null;
        for (int i = 0; i < list.size(); i++) {
            Message mess = list.get(i);
            if (date == null || !date.equals(mess.date)) {
                // Before a new date separator, the last item of the previous day shows its status
                // if that item is outgoing.
                if (dateLastIndex > -1) {
                    ChatAdapter.Item item = chatMessages.get(dateLastIndex);
                    if (!item.IsIn()) {
                        item.bShowStatus = true;
                    }
                }
                ChatAdapter.Item item = new ChatAdapter.Item(mess.date);
                chatMessages.add(item);
                dateLastIndex = chatMessages.size() - 1;
                date = mess.date;
                inMess = null;
            }
            if (operLastLogin == null || !operLastLogin.equals(mess.operator)) {
                operLastLogin = mess.operator;
                inMess = null;
            }
            ChatAdapter.Item item;
            if (mess.type > 0 && mess.type != 10) {
                // The flag is inverted for outgoing messages. If the previous message was also
                // outgoing (inMess false), true is passed, which yields type 3, a continuation.
                item = convertMessToChatItem(user, inMess == null ? null : !inMess, mess);
                inMess = false;
            } else {
                item = convertMessToChatItem(user, inMess, mess);
                inMess = true;
            }
            if (item == null) {
                continue;
            }
            if (dateLastIndex > -1) {
                ChatAdapter.Item itemLast = chatMessages.get(dateLastIndex);
                // The previous outgoing item shows its status when the next item starts a new
                // incoming run or carries its own status.
                if ((item.IsIndividualStatus() || item.IsFirstIn()) && !itemLast.IsSepDate() && !itemLast.IsIn()) {
                    itemLast.bShowStatus = true;
                }
            }
            chatMessages.add(item);
            dateLastIndex = chatMessages.size() - 1;
        }

        // The last outgoing item of the whole list always shows its status.
        if (dateLastIndex > -1) {
            ChatAdapter.Item item = chatMessages.get(dateLastIndex);
            if (!item.IsIn()) {
                item.bShowStatus = true;
            }
        }
        return chatMessages;
    }

    /**
     * Drops messages whose sid was already seen for this chat and records the new ones. The given
     * list is rewritten in place and also returned. An empty or null list forgets the seen ids for
     * the chat, and an empty message cache forgets them for all chats.
     */
    private List<Message> removeViwedMessages(String sid, List<Message> list) {
        if (messages.size() == 0) {
            messagesIds.clear();
        }
        if (list == null || list.size() == 0) {
            messagesIds.remove(sid);
            return list;
        }
        Map<String, Boolean> messIds = messagesIds.get(sid);
        if (messIds == null) {
            messIds = new HashMap<>();
            messagesIds.put(sid, messIds);
        }
        List<Message> list1 = new ArrayList<>();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Message mess = (Message) it.next();
            Boolean id = messIds.get(mess.sid);
            if (id != null) continue;
            list1.add(mess);
            messIds.put(mess.sid, true);
        }
        list.clear();
        list.addAll(list1);
        return list;
    }
    /**
     * Appends newer messages after the existing list. If the first new item is a separator for the
     * same date as the last old item, the separator is dropped and the first new message is
     * re-typed as a continuation of the old run.
     */
    private List<ChatAdapter.Item> convertMessToChatItemAddDown(User user, List<Message> messagesFromServer, List<ChatAdapter.Item> messages) {
        if (messagesFromServer == null || messagesFromServer.size() == 0) {
            return null;
        }
        List<ChatAdapter.Item> newList = messToChatItems(user, messagesFromServer);
        if (newList == null || newList.size() == 0 || messages == null || messages.size() == 0) {
            return newList;
        }
        ChatAdapter.Item lastOld = messages.get(messages.size() - 1);
        ChatAdapter.Item firstNew = newList.get(0);
        if (firstNew.IsSepDate() && lastOld.GetDate().equals(firstNew.GetDate())) {
            newList.remove(0);
            if (newList.size() == 0) {
                return newList;
            }
            firstNew = newList.get(0);
            if (firstNew.IsIn() && lastOld.IsIn()) {
                firstNew.type = 2;
            } else if (!firstNew.IsIn() && !lastOld.IsIn()) {
                // If either operator is null, the exception path treats the message as a
                // continuation (type 3).
                try {
                    if (firstNew.m.operator.equals(lastOld.m.operator)) {
                        firstNew.type = 3;
                    } else {
                        firstNew.type = 1;
                    }
                } catch (Exception e) {
                    firstNew.type = 3;
                }
            }
        }
        // When two outgoing items meet across the boundary, the old one stops showing status
        // unless its status is individual.
        if (!lastOld.IsSepDate() && !lastOld.IsIn() && !firstNew.IsIn()) {
            if (!lastOld.IsIndividualStatus()) {
                lastOld.bShowStatus = false;
            }
        }
        return newList;
    }
    /**
     * Prepends older messages before the existing list. Unlike the append variants, this one
     * removes a duplicate date separator from the existing list, so the caller's list is modified.
     */
    private List<ChatAdapter.Item> convertMessToChatItem(User user, List<Message> messagesFromServer, List<ChatAdapter.Item> messages) {
        if (messagesFromServer == null || messagesFromServer.size() == 0) {
            return null;
        }
        List<ChatAdapter.Item> newList = messToChatItems(user, messagesFromServer);
        if (newList == null || newList.size() == 0 || messages == null || messages.size() == 0) {
            return newList;
        }
        ChatAdapter.Item lastNew = newList.get(newList.size() - 1);
        ChatAdapter.Item firstOld = messages.get(0);
        if (firstOld.IsSepDate() && lastNew.GetDate().equals(firstOld.GetDate())) {
            messages.remove(0);
            firstOld = messages.get(0);
            if (firstOld.IsIn() && lastNew.IsIn()) {
                firstOld.type = 2;
            } else if (!firstOld.IsIn() && !lastNew.IsIn()) {
                firstOld.type = 3;
            }
        }
        if (!lastNew.IsSepDate() && !lastNew.IsIn() && !firstOld.IsIn()) {
            if (!lastNew.IsIndividualStatus()) {
                lastNew.bShowStatus = false;
            }
        }
        return newList;
    }
    /**
     * Same merge as the append variant, except that an empty input yields an empty list instead of
     * null. Outgoing items from different operators keep the type they were built with.
     */
    private List<ChatAdapter.Item> convertMessToChatItem_addToEnd(User user, List<Message> messagesFromServer, List<ChatAdapter.Item> messages) {
        if (messagesFromServer == null || messagesFromServer.size() == 0) {
            return new ArrayList<>();
        }
        List<ChatAdapter.Item> newList = messToChatItems(user, messagesFromServer);
        if (newList.size() == 0 || messages == null || messages.size() == 0) {
            return newList;
        }
        ChatAdapter.Item lastOld = messages.get(messages.size() - 1);
        ChatAdapter.Item firstNew = newList.get(0);
        if (firstNew.IsSepDate() && lastOld.GetDate().equals(firstNew.GetDate())) {
            newList.remove(0);
            firstNew = newList.get(0);
            if (firstNew.IsIn() && lastOld.IsIn()) {
                firstNew.type = 2;
            } else if (!firstNew.IsIn() && !lastOld.IsIn()) {
                if (firstNew.m.operator.equals(lastOld.m.operator)) {
                    firstNew.type = 3;
                }
            }
        }
        if (!lastOld.IsSepDate() && !lastOld.IsIn() && !firstNew.IsIn()) {
            if (!lastOld.IsIndividualStatus()) {
                lastOld.bShowStatus = false;
            }
        }
        return newList;
    }

    public OperatorAuth CloneOperAuth() {
        return OperatorAuth.create(oper);
    }

    /**
     * Every given user replaces the in-memory entry. Unknown ids are inserted into the database
     * and known ones are updated there. Returns null for empty input or when no database is open.
     */
    public MyJSONObject Update(Map<String, User> usersNew) {
        if (usersNew == null || usersNew.size() == 0) {
            return null;
        }
        if (db == null) {
            return null;
        }
        MyJSONArray news = MyJSONArray.create();
        Iterator it = usersNew.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, User> pair = (Map.Entry<String, User>) it.next();
            String userID = pair.getKey();
            User user = users.get(userID);
            User value = pair.getValue();
            users.put(userID, value);
            boolean bNew = user == null;
            if (bNew) {
                db.Users_insert(pair.getValue());
                if (news != null) {
                    news.put(userID);
                }
            } else {
                db.Users_update(value);
            }
        }
        // a non-null result signals that new users were added
        if (news != null && news.length() > 0) {
            MyJSONObject json = MyJSONObject.create();
            if (json != null) {
                return json;
            }
        }
        return null;
    }

    /**
     * Returns null for null or empty input. Otherwise it returns a new list of the non-null
     * messages of exactly the given type, which may be empty.
     */
    private static List<Message> filtredMess(List<Message> messIn, int type_) {
        if (messIn == null || messIn.size() == 0) {
            return null;
        }
        List<Message> messOut = new ArrayList<>();
        Iterator it = messIn.iterator();
        while (it.hasNext()) {
            Message mess = (Message) it.next();
            if (mess == null) {
                continue;
            }
            if (mess.type != type_) {
                continue;
            }
            messOut.add(mess);
        }
        return messOut;
    }

    /**
     * The per-chat markers are set to null rather than removed. The cached item list keeps its
     * identity and is only emptied.
     */
    public void ClearMessages(String sid) {
        db.M_delete(sid);
        mess_end_l.put(sid, null);
        messHistLoad.put(sid, null);

        List<ChatAdapter.Item> messFromServer = messages.get(sid);
        if (messFromServer == null || messFromServer.size() <= 0) {
            return;
        }
        messFromServer.clear();
    }
    public void InsertMessages(String sid, List<Message> messagesFromServer) {
        if (messagesFromServer == null || messagesFromServer.size() == 0) {
            return;
        }
        Iterator it = messagesFromServer.iterator();
        while (it.hasNext()) {
            Message mess = (Message) it.next();
            Insert(sid, mess);
        }
    }
    /**
     * A stored message invalidates the chat's history-load record, both in the database and in
     * memory. Failures are swallowed, so InsertMessages continues with the remaining messages.
     */
    public void Insert(String sid, Message mess) {
        if (mess == null) {
            return;
        }
        try {
            db.M_insert(sid, mess);
            db.Mlh_delete(sid);
            messHistLoad.put(sid, null);
        } catch (Exception e) {
        }
    }
}
