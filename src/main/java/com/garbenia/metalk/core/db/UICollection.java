package com.garbenia.metalk.core.db;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import com.garbenia.metalk.App;
import com.garbenia.metalk.G;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.MySimpleDateFormat;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.db.uicollection.Messenger;
import com.garbenia.metalk.core.db.uicollection.struct.StructGetSiteMap;
import com.garbenia.metalk.core.db.uicollection.struct.StructLoadHistory;
import com.garbenia.metalk.core.db.uicollection.struct.StructSourcesSelect;
import com.garbenia.metalk.core.db.uicollection.struct.StructTabsSelect;
import com.garbenia.metalk.core.db.uicollection.tabs.Tab;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.face.chat.ChatAdapter;
import com.garbenia.metalk.core.face.chat.ChatAdapter.Item;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetChatOpers;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetSelectMap;
import com.garbenia.metalk.icons.FontAwersome5SolidIcons;
import com.garbenia.metalk.main.struct.StructUsernameUpdAndDel;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.TimeZone;

public class UICollection {

    /**
     * Operator entry shown in a site's chat-operator list, with last-message fields added to the
     * copied Operator data. The copying factory returns null when the source lacks a jabber or a
     * name, because the copy constructor chain checks the source's Init().
     */
    public static class ChatOperator extends Operator {

        boolean bOverall = false;
        String lastMess = "";
        String lastDate = "";
        /**
         * -1 means no counter; in this class only the seven-argument constructor sets another
         * value.
         */
        public int notif = -1;
        long messTs = -1;

        private ChatOperator(Operator toCopy) {
            super(toCopy);
        }
        /**
         * Runs Operator's no-argument constructor, so bInit stays true and sFio stays null; the
         * seven-argument create therefore never returns null.
         */
        private ChatOperator(String sSiteID_, String sJabber_, boolean bOverall_, String lastMess_, String lastDate_, int notif_, long messTs_) {
            sSiteID = sSiteID_;
            sJabber = sJabber_;
            bOverall = bOverall_;
            lastMess = lastMess_;
            lastDate = lastDate_;
            notif = notif_;
            messTs = messTs_;
        }
        public static ChatOperator create(Operator toCopy) {
            ChatOperator co = new ChatOperator(toCopy);
            if (!co.bInit) {
                return null;
            }
            return co;
        }
        public static ChatOperator create(String sSiteID_, String sJabber_, boolean bOverall_, String lastMess_, String lastDate_, int notif_, long messTs_) {
            return new ChatOperator(sSiteID_, sJabber_, bOverall_, lastMess_, lastDate_, notif_, messTs_);
        }
    }

    /**
     * Page size for local history: loadHistory_l asks the database for at most this many messages
     * per call and treats a shorter page as the end of the stored history.
     */
    public static final int basic_lim = 30;
    /**
     * Page size for server history requests built by getParamsLoadHistoryServer; loadHistory_s
     * marks the history meta as complete when a server page holds fewer messages than this.
     */
    private static final int mlh_lim = 50;
    private static final String str_empty = "";
    private static final String str_nline = "\n";
    private static final String str_null = "null";
    private static final String str_false = "false";
    private static final String templ_fb_referrer = "https://www.facebook.com/%s";
    private static final String templ_vk_referrer = "https://vk.com/club%s";
    private static final String templ_telegram_referrer = "@%s (%s)";
    private static final String templ_telegram_referrerFull = "https://telegram.me/%s";

    /**
     * Per-site custom-data key sets, looked up by siteid. fill() adds each site's keys to a
     * client's customData, so a key the client lacks still appears with an empty value.
     * Every Site constructor that passes its id and domain checks adds an entry here, keyed by
     * site id. A later site with the same id replaces the earlier entry. Nothing in this class
     * removes entries, so sites that GetSitesMap drops for lack of operators stay here.
     */
    public final static Map<String, MyJSONObject> sitesClientDataKeys = new HashMap<>();
    // Количество пользователей без ответа
    public static int cntWithoutAnswer = 0;
    /**
     * Orders template categories by sDescr. GetSitesMap sorts each site's category list with it
     * before the templates are built, so the category order in the template JSON and in
     * GetTemplsCateg follows the descriptions.
     */
    private static final Comparator<TemplCategory> sortTemplsCategByName = new Comparator<TemplCategory>() {
        // case-insensitive order, ties broken by exact order
        private int compareNames(String name1, String name2) {
            // Example: Alpha and alpha tie case-insensitively, then compareTo places Alpha first
            // because A sorts before a.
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
    /**
     * Authorized operator of this session; null until initOperAuth or the full Update sets it, and
     * convertMessToChatItem produces no items while it is null. Its own entry is kept out of
     * opers.
     */
    public OperatorAuth oper = null;
    /**
     * Extra user that getParamsLoadHistoryServer and loadHistory_s fall back to when a username is
     * neither stored nor online.
     */
    public User searchResUser = null;
    private DB db = null;
    /**
     * Stored contacts by username; new entries are inserted into the database and changed ones
     * updated, while ResetUsers clears only this map.
     */
    private final Map<String, User> users = new HashMap<>();
    /**
     * Online visitors by username and as a list; UpdateUsersAll replaces both, and nothing here
     * writes them to the database.
     */
    private final Map<String, User> usersOnlineMap = new HashMap<>();
    private final List<User> usersOnline = new ArrayList<>();
    private final Map<String, Site> sites = new HashMap<>();
    /**
     * Other operators keyed by jabber, loaded from the database or replaced by the full Update;
     * initOperAuth removes the authorized operator's own jabber from it.
     */
    private final Map<String, Operator> opers = new HashMap<>();
        // быстрый доступ к любому из моих операторов
    private final Map<String, Operator> tempOpers = new HashMap<>();
    /**
     * Question category names per site id, as parsed by GetSitesMap and returned by GetCategories.
     */
    private final Map<String, List<String>> sitesQueCat = new HashMap<>();
    /**
     * Site id to the operators listed for that site; the input of updateChatOpers and of the
     * forwarding lists.
     */
    private final Map<String, List<SiteOperator>> sitesOpers = new HashMap<>();
    /**
     * Site id to jabber to ChatOperator; rebuilt from opers and sitesOpers by updateChatOpers and
     * read by GetChatOpers.
     */
    private final Map<String, Map<String, ChatOperator>> chatOpers = new HashMap<>();
    /**
     * Site id to the JSON template tree string produced by genTemplsSrings and returned by
     * GetTempl.
     */
    private final Map<String, String> templsStrings = new HashMap<>();
    /**
     * Username to rendered chat items. A list opens with a date separator, groups messages under
     * separators and ends with one empty row item; every append first removes that row with
     * delEmptyRow and adds it back afterwards.
     */
    private final Map<String, List<ChatAdapter.Item>> messages = new HashMap<>();
    /**
     * Username to the set of message sids already turned into chat items; removeViwedMessages uses
     * it to drop repeats.
     */
    private final Map<String, Map<String, Boolean>> messagesIds = new HashMap<>();
    private final Map<String, List<TemplCategory>> siteTemplsCat = new HashMap<>();
    private final Map<String, Map<String, Map<String, List<Template>>>> templs = new HashMap<>();
        // siteid -> catid -> "private"/"shared" -> шаблоны
    private final ArrayList<String> templsText = new ArrayList<>();
        // тексты шаблонов
    private final ArrayList<String> templsForSearch = new ArrayList<>();
        // name + text в нижнем регистре, для поиска
    private final ArrayList<String> templsName = new ArrayList<>();
        // имена шаблонов, в том же порядке, что и templsForSearch
    private final Map<String, List<Tab>> tabPayments = new HashMap<>();
    private final Map<String, List<Tab>> tabForms = new HashMap<>();
    private final Map<String, List<Tab>> tabHtmls = new HashMap<>();
    /**
     * Messenger settings by key, read by GetMessenger; the full Update saves a new set to the
     * database at once.
     */
    private final Map<String, Messenger> messengers = new HashMap<>();
    /**
     * Replaced by the full Update with the array it receives.
     */
    public MyJSONArray usersWithEmail = MyJSONArray.create();
    /**
     * Phone and email source rows as string arrays, copied out by GetPhoneSrc and GetEmailSrc and
     * saved by DbUpdate.
     */
    private final List<String[]> phoneSrc = new ArrayList<>();
    private final List<String[]> emailSrc = new ArrayList<>();
    private final Map<String, Boolean> mess_end_l = new HashMap<>(); //был ли конец при подгрузке
    private final Map<String, Long[]> messHistLoad = new HashMap<>(); //данные о периоде истории сообщений, загруженные с локальной бд
    /**
     * Organisation id passed to InitDB; init() resets it to empty.
     */
    public String orgID = str_empty;
    /**
     * InitDB sets bInitDB once the database is open and the maps are loaded; bInitOperAuth records
     * whether an authorized operator could be built.
     */
    public boolean bInitDB = false;
    public boolean bInitOperAuth = false;
    // newest message first
    private final Comparator<User> sortByTS = new Comparator<User>() {
        @Override
        public int compare(User user1, User user2) {
            // Used by GetContacts and GetUsernameUpdAndDel; the larger mess_ts sorts first.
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
     * Ascending curVisitTimeSec, so visitors with the shortest current visit come first in each
     * site's online list; example: 40 s sorts before 300 s.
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
            // Otherwise the lower weight comes first: weights 2 and 5 put the weight-2 site first,
            // and weight 0 sorts before weight 3. Sites with weights 0 and -1 fall under the
            // domain rule, so domain b sorts before domain a.
            if ((site2.weight <= 0 && site1.weight <= 0) || site2.weight == site1.weight) {
                return site2.sDomain.compareTo(site1.sDomain);
            }
            return site2.weight > site1.weight ? -1 : 1;
        }
    };
    /**
     * Sorts chat operators by sFio within the online and offline groups of GetChatOpers.
     */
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

    /**
     * Starts with empty maps and no database; InitDB or the full Update must follow before data is
     * available.
     */
    public UICollection() {
        Create();
    }

    public Messenger GetMessenger(String key) {
        return messengers.get(key);
    }

    /**
     * Empties only the in-memory user collections; stored rows remain, and GetContacts reloads
     * users from the database when the map is empty.
     */
    public void ResetUsers() {
        users.clear();
        usersOnlineMap.clear();
        usersOnline.clear();
    }

    /**
     * Returns to the logged-out state. users, usersOnline, chatOpers, tempOpers, messagesIds, the
     * tab maps, messengers and db are not touched here, so InitDB or the full Update has to
     * replace them.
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
        // crmManualExport comes from the site's crm.manualExport JSON value; unknown sites give
        // false.
        Site site = sites.get(siteId);
        return site != null && site.crmManualExport == 1;
    }

    public boolean isSingleSite() {
        return sites.size() == 1;
    }

    public void Create() {
        init();
    }

    public void InitDB(Context context, String jabber, String pass, String channel, String orgId, String channelGCM, int status) {
        // Order matters: db must exist before initMain loads the maps, and initOperAuth needs the
        // operators that initMain loaded. If the stored operators lack this jabber or a credential
        // is blank, bInitOperAuth ends up false.
        db = new DB(context, jabber);
        initMain();
        bInitDB = true;
        bInitOperAuth = initOperAuth(jabber, pass, channel, orgId, channelGCM, status);
        orgID = orgId;
    }

    private void initUsers() {
        // Replaces users with the stored rows, or leaves it empty when there is no database.
        users.clear();
        if (db == null) {
            return;
        }
        users.putAll(db.Users_select());
    }
    private boolean initOperAuth(String jabber, String pass, String channel, String orgId, String channelGCM, int status) {
        // Succeeds only when the jabber has a stored operator record with a name and
        // OperatorAuth.create accepts the password, channel and organisation, each of which must
        // be non-empty.
        if (opers.size() == 0) {
            return false;
        }
        Operator oper0 = opers.get(jabber);
        if (oper0 == null || !oper0.Init()) {
            return false;
        }
        oper = OperatorAuth.create(oper0, pass, channel, orgId, channelGCM, status);
        if (oper == null) {
            return false;
        }
        // the authorized operator is kept apart from the other operators
        Iterator it = opers.entrySet().iterator();
        // Removal goes through the iterator so the map can change while it is walked; afterwards
        // every list built from opers leaves out the logged-in operator.
        while (it.hasNext()) {
            Map.Entry<String, Operator> pair = (Map.Entry<String, Operator>)it.next();
            if (pair.getKey().equals(jabber)) {
                it.remove();
            }
        }
        return true;
    }
    /**
     * Like the other init loaders below, leaves the map alone without a database and otherwise
     * replaces its whole content with the database selection.
     */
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
    private void clearChatOpers() {
        // When no site has operators but chat operators are cached, the stored chat-operator rows
        // are cleared in the database; the in-memory chatOpers map is not emptied here.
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
    private void updateChatOpers() {
        // Brings chatOpers up to date with opers and sitesOpers. For every site and listed jabber
        // present in opers, a new ChatOperator copy is added, or the existing one takes the
        // operator's name, avatar, status and flags through Update. Jabbers missing from opers are
        // skipped, and chat operators no longer listed stay in the map.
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
            // A site seen for the first time gets an empty operator map, so a site whose listed
            // operators are all unknown still has an entry in chatOpers.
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
                    // A copy without a jabber or name comes back null and is left out.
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
        templs.clear();
        templs.putAll(db.SitesTempls_select());
        // Every site with templates but no category list gets an empty list, because
        // genTemplsSrings walks siteTemplsCat and would otherwise skip that site's templates.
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

        // Rebuilds the JSON strings and search lists now that both template maps are loaded.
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
    private void initMain() {
        // Loading order: operators, site operators and stored chat operators come before
        // updateChatOpers, which merges them, and template categories come before initTempls,
        // which fills missing category lists and then builds the template strings.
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
        // db is used without a null check here; InitDB assigns it before calling initMain.
        Map<String, Messenger> messengers = db.Messenger_select();
        this.messengers.putAll(messengers);
    }
    public Operator getOperatorByLogin(String loginName) {
        // Returns a copy, so callers cannot change the cached operator; an unknown login gives a
        // copy of the placeholder whose name is the login.
        Operator oper = getOperator(loginName);
        if (oper == null) {
            return null;
        }
        return new Operator(oper);
    }
    public String getOperatorNameByLogin(String loginName) {
        // The logged-in operator's own login maps to a localized string rather than its name.
        if (oper != null && oper.sJabber != null && oper.sJabber.equals(loginName)) {
            return LocaleController.getString("vy", R.string.vy);
        }
        // Example: an unknown login op7 gets a placeholder named op7, so op7 is returned.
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
        // Builds one display item from copies of the message and user. The shown operator is the
        // logged-in one for its own outgoing messages, none for incoming messages under its login,
        // and the cached or placeholder operator otherwise. Any type above zero except
        // type_in_comment is drawn as outgoing; inMess true selects the continuation variant of
        // either side. Status is shown only for outgoing messages that are still sending or
        // failed.
        if (oper == null) {
            return null;
        }
        Message m = new Message(mess);
        Operator oper = null;
        if (this.oper.sJabber.equals(m.operator)) {
            if (m.type == Message.type_in || m.type == Message.type_in_comment) {
                oper = null;
            } else {
                oper = this.oper;
            }
        } else {
            oper = getOperator(m.operator);
        }
        int type;
        boolean bShowStatus;
        if (m.type > 0 && m.type != Message.type_in_comment) {
            type = ChatAdapter.Item.type_out;
            if (inMess != null && inMess == true) {
                type = ChatAdapter.Item.type_out_sec;
            }
            bShowStatus = m.IsShowStatus();
        } else {
            type = ChatAdapter.Item.type_in;
            if (inMess != null && inMess == true) {
                type = ChatAdapter.Item.type_in_sec;
            }
            bShowStatus = false;
        }
        return new ChatAdapter.Item(type, m, oper, mess, new User(user), bShowStatus);
    }

    private List<ChatAdapter.Item> messToChatItems(User user, List<Message> list) {
        // Turns a chronological message list into display items. A date separator goes in whenever
        // the date changes, and inMess remembers the direction of the previous message so runs get
        // continuation types; it resets on each new date or operator. Example on one date: in, in,
        // out by op1, out by op1 gives separator, in, in_sec, out, out_sec.
        if (list == null || list.size() == 0) {
            return null;
        }
        List<ChatAdapter.Item> chatMessages = new ArrayList<>();
        String date = null;
        Boolean inMess = null;
        int dateLastIndex = -1;
        String operLastLogin = null;
        for (int i = 0; i < list.size(); i++) {
            Message mess = list.get(i);
            if (date == null || !date.equals(mess.date)) {
                // Before a new date starts, the last item of the previous date shows its status
                // when it is outgoing.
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
            if (mess.type > 0 && mess.type != Message.type_in_comment) {
                // For outgoing items the flag is inverted: after an incoming message (true) the
                // item gets the primary type, after an outgoing one (false) the continuation type.
                item = convertMessToChatItem(user, inMess == null ? null : !inMess, mess);
                inMess = false;
            } else {
                item = convertMessToChatItem(user, inMess, mess);
                inMess = true;
            }
            // Items are null and skipped when no operator is logged in.
            if (item == null) {
                continue;
            }
            if (dateLastIndex > -1) {
                ChatAdapter.Item itemLast = chatMessages.get(dateLastIndex);
                // An item that carries its own status or starts an incoming run makes the previous
                // outgoing item show its status, so a status footer ends each outgoing run.
                if ((item.IsIndividualStatus() || item.IsFirstIn()) && !itemLast.IsSepDate() && !itemLast.IsIn()) {
                    itemLast.bShowStatus = true;
                }
            }
            chatMessages.add(item);
            dateLastIndex = chatMessages.size() - 1;
        }

        // The very last item shows its status when it is outgoing.
        if (dateLastIndex > -1) {
            ChatAdapter.Item item = chatMessages.get(dateLastIndex);
            if (!item.IsIn()) {
                item.bShowStatus = true;
            }
        }
        return chatMessages;
    }

    private List<Message> removeViwedMessages(String sid, List<Message> list) {
        // Filters list in place to messages whose sid has not been seen for this username and
        // records the new sids. When no chat list is cached at all, every seen set is cleared
        // first; an empty or null list forgets this user's set. Example: seen {10} and sids 10,
        // 11, 11 keep only the first 11, leaving seen {10, 11}.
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
        // The same list object is refilled and returned, so callers holding the original list see
        // the filtered content.
        list.clear();
        list.addAll(list1);
        return list;
    }
    private List<ChatAdapter.Item> convertMessToChatItemAddDown(User user, List<Message> messagesFromServer, List<ChatAdapter.Item> messages) {
        // Converts newer messages for appending after an existing list, which is read but not
        // changed. If the new block opens with a separator for the same date as the old last item,
        // the separator is dropped and the first new item is retyped against the old last one:
        // incoming after incoming becomes a continuation, and outgoing after outgoing becomes a
        // continuation only for the same operator.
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
                firstNew.type = ChatAdapter.Item.type_in_sec;
            } else if (!firstNew.IsIn() && !lastOld.IsIn()) {
                // A missing operator on either side falls back to the continuation type.
                try {
                    if (firstNew.m.operator.equals(lastOld.m.operator)) {
                        firstNew.type = ChatAdapter.Item.type_out_sec;
                    } else {
                        firstNew.type = ChatAdapter.Item.type_out;
                    }
                } catch (Exception e) {
                    firstNew.type = ChatAdapter.Item.type_out_sec;
                }
            }
        }
        // Only the end of an outgoing run shows its status, unless the old item has an individual
        // status.
        if (!lastOld.IsSepDate() && !lastOld.IsIn() && !firstNew.IsIn()) {
            if (!lastOld.IsIndividualStatus()) {
                lastOld.bShowStatus = false;
            }
        }
        return newList;
    }
    private List<ChatAdapter.Item> convertMessToChatItem(User user, List<Message> messagesFromServer, List<ChatAdapter.Item> messages) {
        // Converts older messages for placing before an existing list. When the existing list
        // opens with a separator for the same date as the last converted item, that separator is
        // removed from the existing list itself and its first message is retyped against the last
        // new one; outgoing pairs become continuations without an operator check. Callers prepend
        // the returned items.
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
                firstOld.type = ChatAdapter.Item.type_in_sec;
            } else if (!firstOld.IsIn() && !lastNew.IsIn()) {
                firstOld.type = ChatAdapter.Item.type_out_sec;
            }
        }
        // Same seam rule: the last new outgoing item hides its status when the old list continues
        // the outgoing run.
        if (!lastNew.IsSepDate() && !lastNew.IsIn() && !firstOld.IsIn()) {
            if (!lastNew.IsIndividualStatus()) {
                lastNew.bShowStatus = false;
            }
        }
        return newList;
    }
    private List<ChatAdapter.Item> convertMessToChatItem_addToEnd(User user, List<Message> messagesFromServer, List<ChatAdapter.Item> messages) {
        // Same merge as convertMessToChatItemAddDown for appending, but it never returns null: no
        // input gives an empty list, which callers add directly. A first outgoing item from a
        // different operator keeps its converted type.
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
            if (newList.size() == 0) {
                return newList;
            }
            firstNew = newList.get(0);
            if (firstNew.IsIn() && lastOld.IsIn()) {
                firstNew.type = ChatAdapter.Item.type_in_sec;
            } else if (!firstNew.IsIn() && !lastOld.IsIn()) {
                if (firstNew.m.operator.equals(lastOld.m.operator)) {
                    firstNew.type = ChatAdapter.Item.type_out_sec;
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
        // Returns a separate copy of the logged-in operator, or null when there is none, since the
        // copy constructor rejects a null or incomplete source.
        return OperatorAuth.create(oper);
    }

    public MyJSONObject Update(Map<String, User> usersNew) {
        // Stores each given user in the cache, replacing any existing object, inserts new users
        // into the database and updates existing rows. Returns null for empty input or without a
        // database.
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

    private static List<Message> filtredMess(List<Message> messIn, int type_) {
        // Keeps non-null messages of exactly the given type; null for null or empty input.
        // User.Update uses it with type 0 to count incoming messages.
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

    public void ClearMessages(String sid) {
        // Deletes the user's stored messages, empties the cached list in place so views holding it
        // see no items, and resets the end flag and history meta to null so the next load starts
        // from the database again. Needs db.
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
        // Inserts one by one through Insert, so a failing message does not stop the rest.
        if (messagesFromServer == null || messagesFromServer.size() == 0) {
            return;
        }
        Iterator it = messagesFromServer.iterator();
        while (it.hasNext()) {
            Message mess = (Message) it.next();
            Insert(sid, mess);
        }
    }
    public void Insert(String sid, Message mess) {
        if (mess == null) {
            return;
        }
        // Every insert changes the stored range, so the history meta row is deleted and its cached
        // copy dropped; exceptions are swallowed.
        try {
            db.M_insert(sid, mess);
            db.Mlh_delete(sid);
            messHistLoad.put(sid, null);
        } catch (Exception e) {
        }
    }

	public MyJSONObject Update(Map<String,UserData> mapUserData,Map<String,List<Message>> mapMessages,Map<String,Map<String,Map<String,List<Template>>>> mapTemplsTree,Map<String, List<TemplCategory>> mapTemplsCat,Map<String, List<String>> mapSitesQueCat,Map<String, Integer> mapOpersStatuses, String sCaller)
	{
		// Merges one server sync batch in this order: user data, messages, template trees and
		// categories, question categories, operator statuses. Users come first because messages
		// for usernames missing from users are stored but not shown. Returns an object whose
		// new_noans_users array lists newly created users that have no answer, or null when there
		// are none or no database.
		MyJSONObject ret;

		if(db == null) return null;
		final MyJSONArray aNewNoAnsUsers = MyJSONArray.create();
		if(mapUserData != null && mapUserData.size() > 0)
		{
			User user;
			for(Map.Entry<String, UserData> userData_ : mapUserData.entrySet())
			{
				// Looks up by the username inside the data, not by the map key.
				user = users.get(userData_.getValue().username);
				if(user == null)
				{
					// filtredMess(null, 0) yields null, so the new User gets the no-messages
					// preview and the current time.
					user = new User(userData_.getValue(),filtredMess(null,0));
					users.put(user.username,user);
					db.Users_insert(user);
					if(user.haveNoAnswer)
						aNewNoAnsUsers.put(user.username);
				} else {
					user.Update(userData_.getValue());
					db.Users_update(user);
				}
			}
		}

		if(mapMessages != null && mapMessages.size() > 0)
		{
			String username;
			User user;
			List<Message> mess;
			List<ChatAdapter.Item> messItems;
			for(Map.Entry<String,List<Message>> messages_ : mapMessages.entrySet())
			{
				username = messages_.getKey();
				mess = messages_.getValue();

				// Every batch is written to the database and invalidates the history meta, even
				// when the user is unknown or has no open chat.
				db.M_insert(username,mess);
				db.Mlh_delete(username);
				messHistLoad.put(username,null);

				messItems = messages.get(username);
				if(messItems != null && messItems.size() != 0)
				{
					// Чат уже есть - добавляем сообщения в конец списка
					delEmptyRow(messItems);
					user = users.get(username);
					if(user == null) continue;
					// Drops already shown sids; mess_ is the same list object as mess, filtered in
					// place.
					List<Message> mess_ = removeViwedMessages(username,mess);
					messItems = convertMessToChatItem_addToEnd(user,mess_,messItems);
					if(messItems != null && messItems.size() > 0)
					{
						// Refreshes the preview; unread incoming messages are added to notif only
						// when the last message's operator equals sCaller.
						user.Update(mess_,sCaller);
						db.Users_update(user);
						// messItems now holds only the new items; they are appended to the cached
						// list, which then gets its empty row back.
						messages.get(username).addAll(messItems);
						messages.get(username).add(new ChatAdapter.Item());
					}
				} else {
					// Чата ещё нет - собираем новый список
					user = users.get(username);
					if(user == null) continue;
					// No list is cached, so the seen sids for the user are forgotten before a
					// fresh list is built.
					messagesIds.remove(username);
					mess = removeViwedMessages(username,mess);
					// A null existing list makes the converter return the new items unchanged.
					messItems = convertMessToChatItem(user,mess,null);
					if(messItems != null && messItems.size() > 0)
					{
						user.Update(mess,sCaller);
						db.Users_update(user);
						messItems.add(new ChatAdapter.Item());
						messages.put(username,messItems);
					}
				}
			}
		}

		if(mapTemplsTree != null && mapTemplsTree.size() > 0)
		{
			for(Map.Entry<String,Map<String,Map<String,List<Template>>>> templs_ : mapTemplsTree.entrySet())
			{
				// Each site's tree is replaced whole; sites absent from the batch keep theirs.
				templs.put(templs_.getKey(),templs_.getValue());
			}
		}

		if(mapTemplsCat != null && mapTemplsCat.size() > 0)
		{
			for(Map.Entry<String, List<TemplCategory>> templs_ : mapTemplsCat.entrySet())
				siteTemplsCat.put(templs_.getKey(),templs_.getValue());
		}

		// Runs even without template changes and returns early unless both template maps have
		// content.
		genTemplsSrings();

		if(mapSitesQueCat != null && mapSitesQueCat.size() > 0)
			for(Map.Entry<String, List<String>> cat : mapSitesQueCat.entrySet())
				sitesQueCat.put(cat.getKey(),cat.getValue());

		if(mapOpersStatuses != null && mapOpersStatuses.size() > 0)
		{
			// Only operators present in opers get a new status, which leaves out the logged-in
			// operator; the chat-operator view is rebuilt afterwards.
			for(Map.Entry<String, Integer> operStatus : mapOpersStatuses.entrySet())
			{
				Operator oper = opers.get(operStatus.getKey());
				if(oper != null)
				{
					oper.status = operStatus.getValue();
					db.Opers_update(oper);
				}
			}
			updateChatOpers();
		}

		// ret is assigned inside the condition and used only when the array has entries.
		if(aNewNoAnsUsers == null || aNewNoAnsUsers.length() == 0 || (ret = MyJSONObject.create()) == null)
			return null;
		ret.Put("new_noans_users",aNewNoAnsUsers);

		return ret;
	}
	private MyJSONArray get(Map<String,List<Template>> tempsss)
	{
		MyJSONObject ret;
		MyJSONArray rootItems;

		rootItems = MyJSONArray.create();
		if(rootItems == null) return null;

		Template templ;
		// Carries over to following groups until a "private" or "shared" header resets it
		boolean b_ = false;
		for(Map.Entry<String,List<Template>> templates : tempsss.entrySet())
		{
			String key = templates.getKey();
			if(key.equals("private"))
			{
				ret = MyJSONObject.create();
				if(ret != null)
				{
					ret.Put("title",LocaleController.getString("lichnye_shablony",R.string.lichnye_shablony));
					ret.Put("children", MyJSONArray.create());
					ret.Put("text","");
					ret.Put("type","1");
					ret.Put("catid","");
					ret.Put("id","");
					rootItems.put(ret);
					b_ = true;
				}
			} else if(key.equals("shared")){
				ret = MyJSONObject.create();
				if(ret != null)
				{
					ret.Put("title",LocaleController.getString("obschie_shablony",R.string.obschie_shablony));
					ret.Put("children", MyJSONArray.create());
					ret.Put("text","");
					ret.Put("type","1");
					ret.Put("catid","");
					ret.Put("id","");
					rootItems.put(ret);
					b_ = false;
				}
			}
			for(int j=0;j<templates.getValue().size();j++)
			{
				templ = templates.getValue().get(j);

				ret = MyJSONObject.create();
				if(ret == null) continue;
				ret.Put("title",templ.sName);
				ret.Put("children", MyJSONArray.create());
				ret.Put("text",templ.GetText());
				ret.Put("type","");
				// Only templates after a private header carry their category id and template id;
				// the others get empty strings.
				ret.Put("catid",b_ ? templ.sCategoryID : "");
				ret.Put("id",b_ ? templ.sId : "");
				rootItems.put(ret);
			}
		}
		return rootItems;
	}
	private MyJSONObject get(String sId,Map<String,List<Template>> tempsss)
	{
		// Wraps one category's groups in a node titled by the category; a null or empty group map
		// gives an object with no keys, which the caller skips.
		MyJSONObject ret = MyJSONObject.create();
		if(ret == null) return null;

		if(tempsss != null && tempsss.size() > 0)
		{
			ret.Put("title",sId);
			ret.Put("children",get(tempsss));
			ret.Put("text","");
			ret.Put("type","");
			ret.Put("catid","");
			ret.Put("id","");
		}
		return ret;
	}
	private MyJSONArray get(List<TemplCategory> templs,Map<String,Map<String,List<Template>>> tempsss)
	{
		MyJSONObject ret;
		MyJSONArray rootItems;

		// One node per category in list order, categories without templates left out, then a node
		// titled TemplCategory.emp_categ for templates stored under the empty category key.
		rootItems = MyJSONArray.create();
		if(rootItems == null) return null;

		for(TemplCategory categ : templs)
		{
			ret = get(categ.sDescr,tempsss.get(categ.sId));
			if(ret != null && ret.length() > 0) rootItems.put(ret);
		}
		Map<String,List<Template>> e;
		e = tempsss.get("");
		if(e != null && e.size() > 0)
		{
			ret = get(TemplCategory.emp_categ,e);
			rootItems.put(ret);
		}

		return rootItems;
	}

	public void genTemplsSrings()
	{
		// Leaves the previous strings and lists untouched unless both template maps have entries.
		if(!(templs.size() > 0 && siteTemplsCat.size() > 0)) return;

		templsForSearch.clear(); templsText.clear(); templsName.clear();
		Map<String,Map<String,List<Template>>> t;
			// templates of one site
		Map<String, Boolean> counted = new HashMap<String,Boolean>(); // Means that templ. already included in counters

		// For each site with a category list and templates, its {"all": tree} string is stored by
		// site id, and every template id not yet counted adds its text, its name and text
		// lowercased and joined by a space, and its name at the same index of the three lists.
		// Example: name Hello, text Hi There adds hello hi there. Entries of sites that disappear
		// stay in templsStrings.
		for(Map.Entry<String,List<TemplCategory>> templCat : siteTemplsCat.entrySet())
		{
			t = templs.get(templCat.getKey());
			if(t != null && t.size() > 0)
			{
				MyJSONObject ret = MyJSONObject.create();
				if(ret == null) continue;

				ret.Put("all",get(templCat.getValue(),t));
				templsStrings.put(templCat.getKey(),ret.toString());

				StrGen strGen = new StrGen();
				for(Map.Entry<String,Map<String,List<Template>>> mme : t.entrySet()) // by category
					for(Map.Entry<String,List<Template>> mmd : mme.getValue().entrySet()) // by group
						for(Template tt : mmd.getValue())
							if(counted.get(tt.sId) == null)
							{
								counted.put(tt.sId, true);
								templsText.add(tt.GetText());
								templsForSearch.add(strGen.g(tt.sName," ",tt.GetText()).toLowerCase());
								templsName.add(tt.sName);
							}
			}
		}
	}

	public void Update(List<String[]> incMess)
	{
		// Applies per-message changes to cached items and saves each changed item. The array
		// length picks the change: [user, sid] marks the message deleted with a placeholder text
		// and the out_comment type, [user, sid, text] replaces the text, and a four-element array
		// sets status 3 for readed or 0 for delivered from its fourth value. Every cached item
		// with that sid is changed.
		if(incMess == null || incMess.size() == 0) return;

		List<ChatAdapter.Item> itms;
		for(String[] ld_ : incMess)
		{
			itms = messages.get(ld_[0]);
			if(itms == null || itms.size() == 0) continue;
			for(ChatAdapter.Item i_ : itms)
			{
				if(i_  == null || i_.m == null || !i_.m.sid.equals(ld_[1])) continue;
				if(ld_.length == 3)
					// Сообщение поменяло текст
					i_.m.text = ld_[2];
				else if(ld_.length == 2)
				{
					// Сообщение удалено
					i_.m.text = Message.del_mess_text;
					i_.m.type = Message.type_out_comment;
				}
				else if(ld_.length == 4)
				{
					// Поменялся статус сообщения
					if(ld_[3].equals("readed"))
						i_.m.status = 3;
					else if(ld_[3].equals("delivered"))
						i_.m.status = 0;
				}
				if(db != null) db.M_update(ld_[0],i_.m);
			}
		}
	}
	public void UpdateMessagesStatus(Map<String,MyJSONObject> d)
	{
		// For each user, applies {id, status} to every cached message whose numeric sid is at most
		// id. readed sets 3 only from statuses outside 1 to 4, so delivered 0 becomes 3; delivered
		// sets 0 only from statuses outside 0 to 4. Example: id 120 with readed turns sid 118 from
		// 0 to 3 and leaves sid 121. Items whose sid is not a number, such as generated fakeid_
		// sids, throw in parseInt and are skipped.
		if(d.isEmpty()) return;
		for(Map.Entry<String,MyJSONObject> i_ : d.entrySet())
		{
			String key = i_.getKey();
			MyJSONObject value_ = i_.getValue();
			List<ChatAdapter.Item> mess_ = messages.get(key);
			if(mess_ == null || mess_.isEmpty()) continue;
			for(ChatAdapter.Item i__ : mess_)
			{
				if(i__ == null || i__.m == null) continue;
				try{
					int id_ = Integer.parseInt(value_.Get_str("id"));
					String status_ = value_.Get_str("status");
					if(Integer.parseInt(i__.m.sid) > id_) continue;
					else if(status_.equals("readed") && i__.m.status != 3 && i__.m.status != 1 && i__.m.status != 4 && i__.m.status != 2)
						i__.m.status = 3;
					else if(status_.equals("delivered") && i__.m.status != 0 && i__.m.status != 3 && i__.m.status != 1 && i__.m.status != 4 && i__.m.status != 2)
						i__.m.status = 0;
					else continue;
					if(db != null)
						db.M_update(key,i__.m);
				}catch(Exception e){}
			}
		}
	}

	public void Update(OperatorAuth o,Map<String,Operator> opers_,Map<String,Site> s,Map<String, List<String>> sq,Map<String,List<SiteOperator>> sitesOpers_,Map<String,Map<String,Map<String, List<Template>>>> tt,Map<String, List<TemplCategory>> ttc,List<String[]> ps,List<String[]> em,Map<String,List<Tab>> tabPayments_,Map<String,List<Tab>> tabForms_,Map<String,List<Tab>> tabHtmls_,Map<String,Messenger> messengers_,MyJSONArray arr)
	{
		// Replaces session data from a full server load: operator, operators, sites, categories,
		// site operators, templates, sources, tabs and messengers. Does nothing without an
		// operator or with no sites. ttc, tt, ps, em, the tab maps and messengers_ go to putAll or
		// addAll and must not be null. Messengers are saved at once, the rest later by DbUpdate,
		// and chatOpers is not rebuilt here.
		if(o == null || s == null || s.size() == 0) return;

		oper = o;
		opers.clear(); if(opers_!=null) opers.putAll(opers_);
		sites.clear(); sites.putAll(s);
		sitesQueCat.clear(); if(sq != null) sitesQueCat.putAll(sq);
		sitesOpers.clear(); if(sitesOpers_ != null) sitesOpers.putAll(sitesOpers_);
		siteTemplsCat.clear(); siteTemplsCat.putAll(ttc);
		templs.clear(); templs.putAll(tt);
		// Runs after both template maps are replaced, so the strings match the new trees.
		genTemplsSrings();
		phoneSrc.clear(); phoneSrc.addAll(ps);
		emailSrc.clear(); emailSrc.addAll(em);
		tabPayments.clear(); tabPayments.putAll(tabPayments_);
		tabForms.clear(); tabForms.putAll(tabForms_);
		tabHtmls.clear(); tabHtmls.putAll(tabHtmls_);
		messengers.clear(); messengers.putAll(messengers_);
		db.Messengers_update(messengers_);
		this.usersWithEmail = arr;
	}
	private void UpdateOper(Operator o)
	{
		db.Opers_update(o);
	}
	public void SaveOperAuth()
	{
		// Saves the logged-in operator through the same Opers_update used for other operators;
		// nothing happens without one.
		if(oper == null) return;
		UpdateOper(oper);
	}
	public void UpdateUsers()
	{
		Site site;
		// Copies each site's bFree flag onto users in all three user collections; users whose site
		// is unknown keep their flag.
		if(users.size() > 0)
			for(Map.Entry<String,User> user : users.entrySet())
			{
				site = sites.get(user.getValue().siteid);
				if(site != null)
					user.getValue().bFree = site.bFree;
			}
		if(usersOnlineMap.size() > 0)
			for(Map.Entry<String,User> user : usersOnlineMap.entrySet())
			{
				site = sites.get(user.getValue().siteid);
				if(site != null)
					user.getValue().bFree = site.bFree;
			}
		if(usersOnline.size() > 0)
			for(User user : usersOnline)
			{
				site = sites.get(user.siteid);
				if(site != null)
					user.bFree = site.bFree;
			}
	}
	public void UsersPut(String s,User u)
	{
		// Cache only; no database write.
		if(u == null) return;
		users.put(s,u);
	}
	public void DbMInsert(String s,List<Message> l)
	{
		if(l == null || l.size() == 0) return;
		db.M_insert(s,l);
	}
	public void DbUsersInsert(User u)
	{
		if(u == null) return;
		db.Users_insert(u);
	}
	public void DbUsersUpdate(User u)
	{
		if(u == null) return;
		db.Users_update(u);
	}
	public void DbUpdate()
	{
		// Writes every cached session map to the database; needs db.
		db.Opers_update(oper,opers);
		db.SiteOpers_update(sitesOpers);
		db.Sites_update(sites);
		db.SitesQueCat_update(sitesQueCat);
		db.SiteTemplsCat_update(siteTemplsCat);
		db.SitesTempls_update(templs);
		db.ChatTabs_update(tabPayments,tabForms,tabHtmls);
		db.Sources_update(phoneSrc,emailSrc);
	}
	public void UpdateUsersAll(List<User> usersOnline_,Map<String,User> usersOnlineMap_)
	{
		// Replaces both online collections; null or empty input leaves them empty.
		usersOnline.clear();
		if(usersOnline_ != null && usersOnline_.size() > 0) usersOnline.addAll(usersOnline_);
		usersOnlineMap.clear();
		if(usersOnlineMap_ != null  && usersOnlineMap_.size() > 0) usersOnlineMap.putAll(usersOnlineMap_);
	}
	public void UpdateOfflineUsers()
	{
		// Stored users still marked online but absent from the online map are set offline and
		// saved. Nothing changes while the online map is empty, so with no visitors online the
		// stored flags stay as they are.
		if(usersOnlineMap.size()==0||users.size()==0) return;
		for(Map.Entry<String,User> user : users.entrySet())
			if(user.getValue() != null && user.getValue().online && usersOnlineMap.get(user.getValue().username) == null)
			{
				user.getValue().online = false;
				users.put(user.getValue().username,user.getValue());
				db.Users_update(user.getValue());
			}
	}
	public void Update(String username,int notif)
	{
		// Sets the unread counter of a stored user and saves the row; unknown users are ignored.
		if(db == null) return;
		User user = users.get(username);
		if(user == null) return;
		user.notif = notif;
		db.Users_update(user);
	}
	public void Update(String username,int notif,int loadhistory)
	{
		if(db == null) return;
		User user = users.get(username);
		if(user == null) return;
		user.notif = notif;
		user.loadhistory = loadhistory;
		db.Users_update(user);
	}
	public void Delete(String username)
	{
		// Removes the user from the message cache, the seen sids, all three user collections and,
		// with a database, its stored messages and row. Only the first matching entry in
		// usersOnline is removed.
		if(username == null || username.isEmpty()) return;

		messages.remove(username);
		messagesIds.remove(username);
		if(users.size()>0) users.remove(username);
		if(usersOnlineMap.size()>0) usersOnlineMap.remove(username);
		if(usersOnline.size()>0)
			for(int i=0;i<usersOnline.size();i++)
				if(usersOnline.get(i).username.equals(username))
				{
					usersOnline.remove(i);
					break;
				}
		if(db != null) { db.M_delete(username); db.Users_delete(username); }
	}

	public void DeleteUsersAndMess(MyJSONArray users_)
	{
		if(users_ == null || users_.length() == 0) return;
		for(int i=0;i<users_.length();i++)
			Delete(users_.Get_str(i));
	}

	public String[] GetLoginPass()
	{
		// Jabber and password of the logged-in operator, or null without one.
		if(oper == null)
			return null;
		return new String[]{oper.sJabber,oper.sJabberPassword};
	}

	private void getContacts_add(Map<String,List<User>> usersBySite,User user,Map<String,Site> siteItemsOld)
	{
		// Adds the user to its site's list in one bucket. The first time a site appears in any
		// bucket, a Site copy with iUserCount 0 is registered in siteItemsOld, the site map shared
		// by all buckets; users of sites missing from sites are dropped.
		List<User> li;
		if((li = usersBySite.get(user.siteid)) == null)
		{
			if(!getContacts_add(siteItemsOld,user.siteid)) return;
			li = new ArrayList<User>();
			usersBySite.put(user.siteid,li);
		}
		li.add(user);
	}
	private boolean getContacts_add(Map<String,Site> siteItemsOld,String sSiteId)
	{
		Site item = siteItemsOld.get(sSiteId);
		if(item == null)
		{
			// Site.create(null) returns null, so unknown site ids give false.
			item = Site.create(sites.get(sSiteId));
			if(item == null) return false;
			item.iUserCount = 0;
			siteItemsOld.put(item.sId,item);
		}
		return true;
	}
	private void getContacts_add(Map<String,List<User>> usersBySite,Site site,List<User> users,Comparator<User> sortItemByNameAndText)
	{
		// Appends one bucket's users of a site to the site's contact list, sorted with the given
		// comparator, and adds their number to the site's iUserCount.
		if(usersBySite.size() == 0) return;
		final List<User> users_ = usersBySite.get(site.sId);
		if(users_ == null || users_.size() == 0) return;
		Collections.sort(users_,sortItemByNameAndText);
		site.iUserCount += users_.size();
		users.addAll(users_);
	}
	private void addSitesInfo(User user)
	{
		if(user.haveNoAnswer) cntWithoutAnswer ++;
	}

	public StructGetChatOpers GetChatOpers()
	{
		// Returns the chat-operator view: known sites that have chat operators, sorted by
		// sortItemGroupByName, and a parallel list of operator lists. Free sites get an empty
		// list; other sites list online operators, then offline ones, each by name. IsOnline
		// treats any status other than offline as online, so invisible (-1) and depart (2) count
		// as online. Null when chatOpers is empty.
		if(chatOpers.size() == 0) return null;

		final List<Site> Sites = new ArrayList<Site>();
		final List<List<ChatOperator>> Opers = new ArrayList<List<ChatOperator>>();

		String sitesOperKey;
		List<ChatOperator> tmpOpersList;
		Map<String,ChatOperator> siteOpers;
		final List<ChatOperator> Online = new ArrayList<ChatOperator>();
		final List<ChatOperator> Offline = new ArrayList<ChatOperator>();

		for(Map.Entry<String,Map<String,ChatOperator>> sitesOper : chatOpers.entrySet())
		{
			sitesOperKey = sitesOper.getKey();

			Site site = sites.get(sitesOperKey);
			if(site == null) continue;

			siteOpers = sitesOper.getValue();
			if(siteOpers == null || siteOpers.size() == 0) continue;

			Sites.add(site);

		}
		Collections.sort(Sites,sortItemGroupByName);
		for(Site site_ : Sites)
		{
			if(site_.bFree)
			{
				Opers.add(new ArrayList<ChatOperator>());
				continue;
			}

			siteOpers = chatOpers.get(site_.sId);
			tmpOpersList = new ArrayList<ChatOperator>();
			// Online and Offline are reused per site; their contents are copied into tmpOpersList
			// before the next clear.
			Online.clear(); Offline.clear();

			if(siteOpers!=null)
			for(Map.Entry<String,ChatOperator> siteOper : siteOpers.entrySet())
			{
				final ChatOperator item = siteOper.getValue();
				if(item == null) continue;
				if(!item.IsOnline())
					Offline.add(item);
				else
					Online.add(item);
			}
			Collections.sort(Online,sortOperByName);
			Collections.sort(Offline, sortOperByName);
			tmpOpersList.addAll(Online); tmpOpersList.addAll(Offline);
			Opers.add(tmpOpersList);
		}
		return new StructGetChatOpers(Sites,Opers);
	}

	public StructGetContacts GetContacts() {
		// Builds two grouped views. The contacts view lists stored users per site in six buckets:
		// online without answer, offline without answer, online with a counter, offline with a
		// counter, online default, offline default, each newest first. The online view lists per
		// site the stored online users that are not hidden, then visitors from usersOnline not yet
		// listed, sorted by visit time, plus every remaining known site with an empty list.
		// cntWithoutAnswer is recounted along the way.
		List<List<User>> contactsUsers = new ArrayList<List<User>>();
		List<List<User>> onlineUsers = new ArrayList<List<User>>();
		List<Site> contactsSites = new ArrayList<Site>();
		List<Site> onlineSites = new ArrayList<Site>();
		Map<String, Site> sites = new HashMap<String, Site>();
		Map<String, List<User>> sitesOfUsers = new HashMap<String, List<User>>();
		HashMap<String, List<User>> onlineDef = new HashMap<String, List<User>>();
		HashMap<String, List<User>> offlineDef = new HashMap<String, List<User>>();
		HashMap<String, List<User>> offlineNoAns = new HashMap<String, List<User>>();
		HashMap<String, List<User>> onlineNoAns = new HashMap<String, List<User>>();
		HashMap<String, List<User>> onlineNotif = new HashMap<String, List<User>>();
		HashMap<String, List<User>> offlineNotif = new HashMap<String, List<User>>();

		Map<String, Map<String, Boolean>> watch = new HashMap<String, Map<String,
				Boolean>>();

		List<User> contacts;
		List<User> topContacts;
		Map<String, Boolean> inWatch;

		resetSitesInfo();
		// An empty cache is reloaded from the database before grouping.
		if (users.size() == 0 && db != null)
			users.putAll(db.Users_select());

		for (final Entry<String, User> one : users.entrySet()) {
			// Stored users are copied into the views; visitors from usersOnline are added as they
			// are.
			User curUsr = new User(one.getValue());
			addSitesInfo(curUsr);
			if (curUsr.online) {
				if (!curUsr.haveNoAnswer) {
					// A notif of -1 means no counter, which puts the user in the default bucket.
					if (curUsr.notif == -1)
						getContacts_add(onlineDef, curUsr, sites);
					else
						getContacts_add(onlineNotif, curUsr, sites);
				} else
					getContacts_add(onlineNoAns, curUsr, sites);
			} else {
				if (!curUsr.haveNoAnswer) {
					if (curUsr.notif == -1)
						getContacts_add(offlineDef, curUsr, sites);
					else
						getContacts_add(offlineNotif, curUsr, sites);
				} else
					getContacts_add(offlineNoAns, curUsr, sites);
			}

			// Only online, visible users enter the online view; watch records them per site so the
			// usersOnline pass does not add them twice.
			if (!curUsr.online) continue;
			if (Config.getInstance().UserIsHidden(curUsr)) continue;


			topContacts = sitesOfUsers.get(curUsr.siteid);
			if (topContacts == null) {
				// Site.create returns a copy, or null for unknown sites, whose users are left out.
				Site siteInd = Site.create(this.sites.get(curUsr.siteid));
				if (siteInd == null) continue;
				onlineSites.add(siteInd);
				topContacts = new ArrayList<User>();
				sitesOfUsers.put(curUsr.siteid, topContacts);
			}
			inWatch = watch.get(curUsr.siteid);
			if (inWatch == null) {
				inWatch = new HashMap<>();
				watch.put(curUsr.siteid, inWatch);
			}
			inWatch.put(curUsr.username, true);
			topContacts.add(curUsr);
		}


		for (Entry<String, Site> one: sites.entrySet())
			contactsSites.add(one.getValue());
		Collections.sort(contactsSites, sortItemGroupByName);

		for (Site itSite: contactsSites) {
			contacts = new ArrayList<User>();

			// Bucket order sets the priority within a site: users without an answer first, then
			// users with a counter, then the rest.
			getContacts_add(onlineNoAns, itSite, contacts, sortByTS);
			getContacts_add(offlineNoAns, itSite, contacts, sortByTS);
			getContacts_add(onlineNotif, itSite, contacts, sortByTS);
			getContacts_add(offlineNotif, itSite, contacts, sortByTS);
			getContacts_add(onlineDef, itSite, contacts, sortByTS);
			getContacts_add(offlineDef, itSite, contacts, sortByTS);

			if (contacts.size() > 0)
				contactsUsers.add(contacts);
		}
		if (usersOnline.size() > 0)
			for (User curUsr: usersOnline) {
				topContacts = sitesOfUsers.get(curUsr.siteid);
				if (topContacts == null) {
					Site siteInd = Site.create(this.sites.get(curUsr.siteid));
					if (siteInd == null) continue;
					onlineSites.add(siteInd);
					topContacts = new ArrayList<User>();
					sitesOfUsers.put(curUsr.siteid, topContacts);
				}
				inWatch = watch.get(curUsr.siteid);
				if ((inWatch == null || inWatch.get(curUsr.username) == null) &&
						!Config.getInstance().UserIsHidden(curUsr))
					topContacts.add(curUsr);
			}
		// Sites without online users are added as the cached Site objects, so the count set below
		// is written into them.
		for (Entry<String, Site> one: this.sites.entrySet()) {
			Site site = one.getValue();
			if (sitesOfUsers.get(site.sId) != null) continue;
			onlineSites.add(site);
			sitesOfUsers.put(site.sId, new ArrayList<User>());
		}

		watch.clear();

		Collections.sort(onlineSites, sortItemGroupByName);

		for (Site one: onlineSites) {
			topContacts = sitesOfUsers.get(one.sId);
			// iUserCount becomes the number of users in the site's online list.
			one.iUserCount = (topContacts == null ? 0 : topContacts.size());
			if (topContacts != null)
				Collections.sort(topContacts, sortByTimeOnSite);
			onlineUsers.add(topContacts);
		}

		return new StructGetContacts(contactsSites, contactsUsers, onlineSites,
				onlineUsers);
	}

	public void UpdateUserNotif(String username, final int notif) {
		// Updates the cached counter when the user is cached and always writes the counter to the
		// database, which must be open.
		User usr = users.get(username);
		if (usr != null) usr.notif = notif;
		db.Users_update(username, notif);
	}
	public void UpdateUserBan(String username, final boolean bBan) {
		if (username == null || username.isEmpty() || db == null) return;
		User usr = users.get(username);
		if (usr != null) {
			usr.bBan = bBan;
			db.Users_update(usr);
		}
	}
	public void InsertUserDB(User usr) {
		db.Users_insert(usr);
	}
	public void UpdateUserDB(User usr) {
		db.Users_update(usr);
	}
	public void UpdateUser(String username, String sUserName,
			String sLastName, String sPatronName, String email, String sPhone) {
		// The five values are passed in order to UserData.Update, which assigns them to category,
		// descr, phone, email and skype; a null leaves its field unchanged. Unknown users are
		// ignored.
		if (username == null || username.isEmpty() || db == null) return;
		User usr = users.get(username);
		if (usr != null) {
			usr.Update(sUserName,sLastName,sPatronName,email,sPhone);
			db.Users_update(usr);
		}
	}
	public List<String> UpdateUser_allNoAns() {
		// Collects users that have no answer and resets each through UpdateUser_setTypeAuto with a
		// counter of -1; haveNoAnswer itself is not changed. Null when no users are cached.
		if (users.size() == 0) return null;

		List<String> noans = new ArrayList<String>();

		for (Entry<String, User> entry : users.entrySet()) {
			User usr = entry.getValue();
			if (usr == null) continue;
			if (usr.haveNoAnswer) {
				noans.add(usr.username);
				UpdateUser_setTypeAuto(usr.username, -1);
			}
		}
		return noans;
	}

	public void UpdateUser_setTypeAuto(String username, final int notif) {
		if (username == null || username.isEmpty() || db == null) return;
		User usr = users.get(username);
		if (usr != null) {
			// Type follows the rule UserData.fill uses without messenger options: 0 without a
			// target, 1 with one; type and counter are saved together.
			if (usr.target == null || usr.target.isEmpty()) usr.type = 0;
			else usr.type = 1;
			usr.notif = notif;
			db.Users_update(username, usr.type, notif);
		}
	}
	public StructUsernameUpdAndDel GetUsernameUpdAndDel() {
		// Splits cached users into names to delete and to keep. All but the 50 newest by mess_ts
		// are marked for deletion. Then each user silent for more than 43200000 ms goes to the
		// delete list when the set_categ_delete_old setting is on and to the keep list otherwise,
		// while recent users are kept. Null without users or database.
		if (users.size() == 0 || db == null) return null;
		MyJSONArray toDel = MyJSONArray.create();
		MyJSONArray toKeep = MyJSONArray.create();
		final int maxUsers = 50;

		if (users.size() > maxUsers) {
			List<User> sortUsr = new ArrayList<User>();
			for (Entry<String, User> one: users.entrySet())
				sortUsr.add(one.getValue());
			// Example: with 60 users, newest-first sorting puts indices 50 to 59, the ten with the
			// oldest mess_ts, into toDel.
			Collections.sort(sortUsr, sortByTS);
			for (int i = maxUsers; i < sortUsr.size(); ++i) {
				User usr = sortUsr.get(i);
				toDel.put(usr.username);
			}
		}
		long curts = System.currentTimeMillis();
		boolean bDelOldSess;
		// The settings object is read under its own lock.
		synchronized (Config.pref_settings) {
			bDelOldSess = Config.pref_settings.Get_bool("set_categ_delete_old",
					false);
		}

		// users silent for more than 12 hours
		for (Entry<String, User> one : users.entrySet()) {
			User usr = one.getValue();
			if (curts - usr.mess_ts > 43200000L) {
				if (bDelOldSess)
					toDel.put(usr.username);
				else {
					toKeep.put(usr.username);
				}
			} else {
				toKeep.put(usr.username);
			}
		}

		return new StructUsernameUpdAndDel(toDel, toKeep);
	}

	private boolean isOnlyOnlineUser(String username) {
		// True for a visitor known only as online, with no stored record.
		return username != null && !username.isEmpty() &&
				users.get(username) == null &&
				usersOnlineMap.get(username) != null;
	}
	public User GetUser(String username) {
		if (username == null || username.isEmpty() || users.size() == 0)
			return null;
		return users.get(username);
	}
	public User GetUserDB(String username) {
		if (db == null) return null;
		return db.User_select(username);
	}
	public StructGetSelectMap GetSelectMap(final List<Site> msite,
										   final List<List<User>> muser,
										   final List<Site> usite,
										   final List<List<User>> uuser) {
		// Links users present in both grouped views. msite[i] goes with muser[i] and usite[g] with
		// uuser[g]; for each user in matching sites, muserpos gets its position [g, j] in the
		// second view and uuserpos its position [i, f] in the first. Example: u1 at muser[0][2]
		// and uuser[3][0] gives muserpos u1 = [3, 0] and uuserpos u1 = [0, 2]. Empty maps when an
		// input is missing or empty.
		Map<String, Integer[]> muserpos = new HashMap<String, Integer[]>();
		Map<String, Integer[]> uuserpos = new HashMap<String, Integer[]>();

		if (muser == null || muser.size() == 0 || msite == null ||
				msite.size() == 0 || usite == null || usite.size() == 0)
			return new StructGetSelectMap(muserpos, uuserpos);

		for (int i = 0; i < msite.size(); ++i) {
			List<User> mus = muser.get(i);
			Site ms = msite.get(i);
			for (int g = 0; g < usite.size(); ++g) {
				List<User> uus = uuser.get(g);
				Site us = usite.get(g);
				if (!ms.sId.equals(us.sId)) continue;
				if (mus == null || mus.size() == 0 || uus == null ||
						uus.size() == 0) continue;
				for (int f = 0; f < mus.size(); ++f) {
					User mu = mus.get(f);
					if (mu == null) continue;
					for (int j = 0; j < uus.size(); ++j) {
						User uu = uus.get(j);
						if (uu == null) continue;
						if (mu.username.equals(uu.username)) {
							muserpos.put(mu.username, new Integer[]{g, j});
							uuserpos.put(mu.username, new Integer[]{i, f});
						}
					}
				}
			}
		}

		return new StructGetSelectMap(muserpos, uuserpos);
	}
	public User GetSubscribeUser(String username) {
		return users.get(username);
	}
	public int GetCountUsersWhithNotify() {
		// Counts users whose notif is 0 or more, that is users with a counter; without cached
		// users the stored rows are counted.
		if (users.size() > 0) return GetCountUsersWhithNotify(users);
		if (db == null) return 0;
		Map<String, User> allUsers = db.Users_select();
		return GetCountUsersWhithNotify(allUsers);
	}
	private int GetCountUsersWhithNotify(final Map<String, User> allUsers) {
		int ncount = 0;
		for (Entry<String, User> entry : allUsers.entrySet()) {
			if (entry.getValue().notif > -1)
				ncount++;
		}
		return ncount;
	}
	public User Get(String username) {
		// Stored users take precedence over online visitors with the same name.
		User usr = users.get(username);
		if (usr != null) return usr;
		return usersOnlineMap.get(username);
	}
	public Site GetSite(String siteid) {
		return sites.get(siteid);
	}
	public String GetSiteDomain(String siteid) {
		Site site = sites.get(siteid);
		if (site == null) return "";
		return site.sDomain;
	}

	public void RemoveTempl(String siteId, String sCateg, String sId) {
		// Removes the template with this id from every group of the category, the first match in
		// each, and saves the whole tree only when something was removed. The search lists and
		// JSON strings are not rebuilt here.
		if (templs.size() == 0) return;
		Map<String,Map<String, List<Template>>> tmpsSit = templs.get(siteId);
		if (tmpsSit == null || tmpsSit.size() == 0) return;
		Map<String, List<Template>> tmpsCat = tmpsSit.get(sCateg);
		if (tmpsCat == null || tmpsCat.size() == 0) return;
		int index;
		boolean needupdate = false;
		for (Entry<String, List<Template>> entry: tmpsCat.entrySet()) {
			List<Template> templs = entry.getValue();
			if (templs == null || templs.size() == 0) continue;
			index = -1;
			for (int i = 0; i < templs.size(); ++i) {
				Template templ = templs.get(i);
				if (templ == null || templ.sId == null) continue;
				if (!templ.sId.equals(sId)) continue;
				needupdate = true;
				index = i;
				break;
			}
			if (index > -1) templs.remove(index);
		}

		if (needupdate) db.SitesTempls_update(this.templs);
	}

	public boolean IsFirstInCat(String siteid, final Template templ) {
		// True when the category has no templates in any group or a lookup along the way finds
		// nothing, so the given template would be its first.
		if (siteid == null || templ == null || templ.sCategoryID == null)
			return true;

		if (templs.size() == 0) return true;

		Map<String, Map<String, List<Template>>> tmpsSit = this.templs.get(siteid);
		if (tmpsSit == null || tmpsSit.size() == 0) return true;
		Map<String, List<Template>> categ = tmpsSit.get(templ.sCategoryID);
		if (categ == null || categ.size() == 0) return true;
		int tcount = 0;
		for (Entry<String, List<Template>> en: categ.entrySet()) {
			List<Template> tmp = en.getValue();
			if (tmp == null) continue;
			tcount += tmp.size();
		}
		return tcount == 0;
	}
	public void AddTempls(String siteid, final Template templ) {
		// Adds the template to the private group of its category, creating the site, category and
		// group maps as needed; a template whose id is already there is not added twice. The whole
		// tree is saved on every call, and templ must not be null.
		Map<String, Map<String, List<Template>>> tmpsSit = templs.get(siteid);
		if (tmpsSit == null) {
			tmpsSit = new HashMap<>();
			templs.put(siteid, tmpsSit);
		}
		Map<String, List<Template>> tmpsCat = tmpsSit.get(templ.sCategoryID);
		if (tmpsCat == null) {
			tmpsCat = new HashMap<>();
			tmpsSit.put(templ.sCategoryID, tmpsCat);
		}
		List<Template> tmpLst = tmpsCat.get(Template.type_private);
		if (tmpLst == null) {
			tmpLst = new ArrayList<>();
			tmpsCat.put(Template.type_private, tmpLst);
		}
		if (tmpLst.size() != 0) {
			boolean needUpd = false;
			Template tmpl;
			for (int i = 0; i < tmpLst.size(); ++i) {
				tmpl = tmpLst.get(i);
				if (tmpl == null || tmpl.sId == null) continue;
				if (tmpl.sId.equals(templ.sId)) {
					needUpd = true;
					break;
				}
			}
			if (!needUpd) tmpLst.add(templ);
		} else tmpLst.add(templ);

		db.SitesTempls_update(this.templs);
	}
	public void UpdateTempl(String siteId, String sCateg, String sId,
							String sName, String sText) {
		// Sets name and text of the first template with this id in each group of the category, and
		// saves the tree only when one was found.
		if (templs.size() == 0) return;
		Map<String,Map<String, List<Template>>> tmpsSit = templs.get(siteId);
		if (tmpsSit == null || tmpsSit.size() == 0) return;
		Map<String, List<Template>> tmpsCat = tmpsSit.get(sCateg);
		if (tmpsCat == null || tmpsCat.size() == 0) return;
		boolean found = false;
		for (Entry<String, List<Template>> entry: tmpsCat.entrySet()) {
			List<Template> templs = entry.getValue();
			if (templs == null || templs.size() == 0) continue;
			Template templ;
			for (int i = 0; i < templs.size(); ++i) {
				templ = templs.get(i);
				if (templ == null || templ.sId == null) continue;
				if (!templ.sId.equals(sId)) continue;
				found = true;
				templ.sName = sName;
				templ.sText = sText;
				templs.set(i, templ);
				break;
			}
		}

		if (found) db.SitesTempls_update(this.templs);
	}
	public String GetTempl(String sTempl) {
		// The key is a site id; the value is the JSON tree built by genTemplsSrings.
		return templsStrings.get(sTempl);
	}
	public List<String> GetTemplsText() {
		// These three getters return copies whose indexes line up, since genTemplsSrings fills the
		// lists together.
		return new ArrayList<String>(templsText);
	}
	public List<String> GetTemplsName() {
		return new ArrayList<String>(templsName);
	}
	public List<String> GetTemplsForSearch() {
		return new ArrayList<String>(templsForSearch);
	}

	public Object[] GetTemplsCateg(String siteid) {
		// Returns {descriptions, ids} as parallel arrays with one extra last slot for templates
		// without category, whose id is empty. Example: two categories give arrays of length 3.
		// Null when the site has no category list.
		if (siteid == null || siteid.isEmpty()) return null;

		List<TemplCategory> categories = siteTemplsCat.get(siteid);
		if (categories == null) return null;
		String[] descr = new String[categories.size() + 1];
		String[] id = new String[categories.size() + 1];
		TemplCategory tmpCat;
		for (int i = 0; i < categories.size(); ++i) {
			tmpCat = categories.get(i);
			descr[i] = tmpCat.sDescr;
			id[i] = tmpCat.sId;
		}
		descr[categories.size()] = TemplCategory.emp_categ;
		id[categories.size()] = "";
		return new Object[] { descr, id };
	}

	public List<String> GetCategories(String siteid) {
		return sitesQueCat.get(siteid) != null ? sitesQueCat.get(siteid) :
				new ArrayList<String>();
	}

	public List<Operator> GetOpersOnSwitch(String siteid) {
		// Loads site operators from the database when none are cached, then returns the site's
		// operators that are not offline and may forward; null when the site lists no operators.
		if (sitesOpers.isEmpty()) initSitesOpers();
		List<SiteOperator> opersOnSite = sitesOpers.get(siteid);
		if (opersOnSite == null || opersOnSite.size() == 0) return null;
		List<Operator> allOpers = new ArrayList<Operator>();
		Operator tempOp;
		for (SiteOperator opsite: opersOnSite) {
			tempOp = this.opers.get(opsite.sJabber);
			if (tempOp != null && tempOp.status != 0 &&
					tempOp.bCanForwardOnAllOperators) allOpers.add(tempOp);
		}

		return allOpers;
	}

	public boolean[] GetVisibleMiTab(String siteid) {
		// Flags for payment, form and html tabs, in that order.
		if (siteid == null || siteid.isEmpty())
			return new boolean[] { false, false, false } ;
		List<Tab> payTmp = tabPayments.get(siteid);
		boolean bVisP = payTmp != null && payTmp.size() > 0;
		List<Tab> formTmp = tabForms.get(siteid);
		boolean bVisF = formTmp != null && formTmp.size() > 0;
		List<Tab> htmlTmp = tabHtmls.get(siteid);
		boolean bVisH = htmlTmp != null && htmlTmp.size() > 0;
		return new boolean[] { bVisP, bVisF, bVisH };
	}

	public List<Tab> GetPayments(String siteid) {
		// Returns a copy, or null for no site id or no tabs; the two getters below work the same
		// way.
		if (siteid == null || siteid.isEmpty()) return null;
		List<Tab> payTmp = tabPayments.get(siteid);
		if (payTmp == null || payTmp.size() == 0) return null;
		return new ArrayList<Tab>(payTmp);
	}

	public List<Tab> GetForms(String siteid) {
		if (siteid == null || siteid.isEmpty()) return null;
		List<Tab> frmTmp = tabForms.get(siteid);
		if (frmTmp == null || frmTmp.size() == 0) return null;
		return new ArrayList<Tab>(frmTmp);
	}

	public List<Tab> GetHtmls(String siteid) {
		if (siteid == null || siteid.isEmpty()) return null;
		List<Tab> htmlTmp = tabHtmls.get(siteid);
		if (htmlTmp == null || htmlTmp.size() == 0) return null;
		return new ArrayList<Tab>(htmlTmp);
	}

	private List<Operator> GetOnlineOpers(List<SiteOperator> opersOnSite) {
		// Same filter as GetOpersOnSwitch, also skipping null entries.
		if (opersOnSite == null || opersOnSite.size() == 0) return null;

		Operator tmpOper;
		List<Operator> allOpers = new ArrayList<Operator>();
		for (SiteOperator opsite: opersOnSite) {
			if (opsite == null) continue;
			tmpOper = this.opers.get(opsite.sJabber);
			if (tmpOper == null || tmpOper.status == 0 ||
					!tmpOper.bCanForwardOnAllOperators) continue;
			allOpers.add(tmpOper);
		}
		return allOpers;
	}
	public Map<String, List<Operator>> GetOnlineOpersOnSite() {
		// Every site in sitesOpers gets an entry, an empty list when none of its operators
		// qualifies.
		Map<String, List<Operator>> retData = new HashMap<String, List<Operator>>();
		for (Entry<String, List<SiteOperator>> entry : sitesOpers.entrySet()) {
			String siteid = entry.getKey();
			List<Operator> opers = GetOnlineOpers(entry.getValue());
			if (opers == null)
				opers = new ArrayList<Operator>();
			retData.put(siteid, opers);
		}
		return retData;
	}

	public MyJSONArray GetSites() {
		// Array of {id, domain} objects, or null with no sites.
		if (sites.size() == 0) return null;
		MyJSONArray asites = MyJSONArray.create();
		if (asites == null) return null;

		Site tmpsite;
		MyJSONObject jns;
		for (Entry<String, Site> siteEntry : sites.entrySet()) {
			tmpsite = siteEntry.getValue();
			if (tmpsite == null) continue;
			jns = MyJSONObject.create();
			if (jns == null) continue;
			jns.Put("id", tmpsite.sId);
			jns.Put("domain", tmpsite.sDomain);
			asites.put(jns);
		}
		return asites;
	}

	public String GetOperFio(String jabber) {
		// Name for a jabber, with the logged-in operator checked first; unknown jabbers give an
		// empty string, unlike getOperatorNameByLogin, which returns the login.
		if (jabber == null || jabber.isEmpty()) return "";
		if (oper != null && jabber.equals(oper.sJabber))
			return oper.sFio;
		if (opers.size() == 0)
			return "";
		Operator oper = opers.get(jabber);
		if (oper == null) return "";
		return oper.sFio;
	}

	public MyJSONObject GetSiteOpers() {
		MyJSONObject retRes = MyJSONObject.create();
		// An empty object, not null, when no site has operators.
		if (sitesOpers.size() == 0) return retRes;

		Operator tmpOper;
		for (Entry<String, List<SiteOperator>> siteop : sitesOpers.entrySet()) {
			// Each site's array starts with the logged-in operator, if any, followed by that
			// site's operators found in the map.
			MyJSONArray siteopers = MyJSONArray.create();
			if (oper != null)
				siteopers.put(MyJSONObject.create().Put("jabber", oper.sJabber).
					Put("fio", oper.sFio));
			for (SiteOperator one : siteop.getValue()) {
				tmpOper = opers.get(one.sJabber);
				if (tmpOper == null) continue;
				siteopers.put(MyJSONObject.create().Put("jabber", tmpOper.sJabber).
						Put("fio", tmpOper.sFio));
			}
			retRes.Put(siteop.getKey(), siteopers);
		}

		return retRes;
	}

	public MyJSONArray GetOpers1() {
		MyJSONArray retOper = MyJSONArray.create();
		// The logged-in operator first, then every other operator, without regard to site.
		if (oper == null) return retOper;

		MyJSONObject jobj = MyJSONObject.create();
		if (jobj != null) {
			jobj.Put("jabber", oper.sJabber);
			jobj.Put("fio", oper.sFio);
			retOper.put(jobj);
		}

		Operator tmpOper;

		for (Entry<String, Operator> operat : opers.entrySet()) {
			tmpOper = operat.getValue();
			if (tmpOper == null) continue;
			jobj = MyJSONObject.create();
			if (jobj == null) continue;
			jobj.Put("jabber", tmpOper.sJabber);
			jobj.Put("fio", tmpOper.sFio);
			retOper.put(jobj);
		}

		return retOper;
	}

	private List<String[]> copy(final List<String[]> src) {
		// A new list holding the same array objects, so changes to the list do not reach the cache
		// but changes inside an array do.
		List<String[]> cp = new ArrayList<String[]>();
		cp.addAll(src);
		return cp;
	}

	
//-------------------------------------------------  get-set
	public List<String[]> GetEmailSrc(){
		return copy(emailSrc);
	}

	public List<String[]> GetPhoneSrc(){
		return copy(phoneSrc);
	}

	
//--------------------------------
	private Long[] getMlh(String user){
		// History meta for a user as {first ts_server, last ts_server, complete flag}. A cached
		// value is returned as is; a null entry means unknown, so the database row is read and
		// cached. Null when neither exists.
		if(db==null) return null;

		Long[] mlh = messHistLoad.get(user);
		if(mlh==null) {
			mlh = db.Mlh_select_(user);
			if(mlh==null) return null;

			messHistLoad.put(user, mlh);
		}
		return mlh;
	}

	public void resetMessages(String user) {
		// Like ClearMessages, but also deletes the history meta row and leaves the end flag alone;
		// does nothing without a database.
		if(db==null) return;
		
		db.M_delete(user);
		db.Mlh_delete(user);

		List<Item> messages_ = messages.get(user);
		if(messages_!=null && messages_.size()>0)
			messages_.clear();  //чистим список сообщений

		messHistLoad.put(user, null);
	}

	public void UpdateMessStatusDB(List<String> listUsers) {

		// Database only: resets each user's counter to -1 and marks all stored messages status 3;
		// cached users and items are not touched.
		if(listUsers==null || listUsers.size()==0 || db==null) return;

		for(String user:listUsers){
			if(user.isEmpty()) continue;

			db.Users_update(user, -1);  // статус получения
			db.M_update(user, 3);

		}
	}

	public void UpdateMessStatus(List<String> listUsers) {

		// Resets counters of cached users and marks cached items as read; an item's new status is
		// saved only when Item.SetStatus(3) reports a change.
		if(listUsers==null || listUsers.size()==0 || db==null) return;

		for(String user:listUsers){
			if(user.isEmpty()) continue;

			User user_ = users.get(user);
			if(user_!=null){
				user_.notif = -1;
				db.Users_update(user, -1);  // статус получения
			}

			List<Item> messages_ = messages.get(user);
			if(messages_==null || messages_.size()==0) continue;

			for (Item m:messages_) {
				if(m==null) continue;

				if(m.SetStatus(3)){  //считается прочитанным
					db.M_update(user, m.origM.sid, 3);
				}
			}
		}
	}

	public StructLoadHistory LoadHistoryLocal(String user){
		// Loads a page of older history from the database or returns parameters for a server
		// request. Without history meta a local page is loaded, and a visitor known only as online
		// with nothing stored gets server parameters. With meta, a page is loaded unless local
		// history has ended, and zero loaded items switch to server parameters. Otherwise the
		// result carries the number of items loaded.
		int cnt = 0;


		if(getMlh(user)==null){  //отсутствует мета-информация - мет сохраненной истории
			cnt = loadHistory_l(user);
			if(cnt==0) {

				if(isOnlyOnlineUser(user)) { // пользователь online и история в локальной бд отсутствует
					return getParamsLoadHistoryServer(user,null);
				}
			}
		}else {
			Boolean mess_end = mess_end_l.get(user);
			cnt = ((mess_end==null || !mess_end)? loadHistory_l(user):0);
			if(cnt==0) {
				return getParamsLoadHistoryServer(user,null);
			}
		}

		return new StructLoadHistory(cnt);
	}


	public StructLoadHistory LoadHistoryServer(String user,MyJSONObject j){
		return new StructLoadHistory(loadHistory_s(user,j));
	}

	public StructLoadHistory getParamsLoadHistoryServer(String user, String ts_server_l) {

		// Resolves the user from stored users, then online visitors, then searchResUser; unknown
		// users give a count of 0. With a loaded chat the request covers messages before the first
		// shown message, from a fixed early time up to one second before its ts_server, limited to
		// 50. With ts_server_l it covers everything from that time on, with limit 0. Otherwise it
		// asks for the last 50.
		User user_ = users.get(user);
		if(user_==null && usersOnlineMap.size()>0){
			user_ = usersOnlineMap.get(user);
		}
		if(user_==null && searchResUser!=null && searchResUser.username!=null && searchResUser.username.equals(user)){
			user_ = searchResUser;
		}
		if(user_==null){
			return new StructLoadHistory(0);
		}


		List<Item> messages_ = messages.get(user);
		if(messages_!=null && messages_.size()>0){
			MySimpleDateFormat sdf = new MySimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Index 1 is used because the list opens with a date separator; subtracting 1000 ms
			// keeps that message itself out of the range.
			String ts_server_ = sdf.Format(messages_.get(1).m.ts_server-1000L);  //ts_server второго элемента списка

			return new StructLoadHistory(user,"2010-01-01 00:00:00",ts_server_,mlh_lim);  //сообщения, предшевствующие ts_server из элемента выборки messages_
		}

		if(ts_server_l!=null && !ts_server_l.isEmpty())
			return new StructLoadHistory(user,ts_server_l,"2030-01-01 00:00:00",0);  //все сообщения, в том числе и новые offline


		return new StructLoadHistory(user,"","",mlh_lim);  //последнии 50 сообщений
	}



	private int loadHistory_s(String user_, MyJSONObject jResponse) {
		// Handles a server history response: the data array is parsed into messages, the history
		// meta is stored, the messages are saved, and their items go before the cached list, which
		// gets its empty row back. Returns the number of new items; 0 with no user, no response or
		// no database.
		if(db==null) return 0;

		User user = users.get(user_);
		if(user==null && usersOnlineMap.size()>0){
			user = usersOnlineMap.get(user_);
		}
		if(user==null && searchResUser!=null && searchResUser.username!=null && searchResUser.username.equals(user_)){
			user = searchResUser;
		}
		if(user==null) return 0; // данные не заполнены

		int cnt = 0;

		List<Item> messages_ = messages.get(user_);
		if(messages_==null){
			messages_ = new ArrayList<>();
		}
		// An empty chat marks local history as ended, so the next LoadHistoryLocal goes to the
		// server.
		if(messages_.size()==0){
			mess_end_l.put(user_, true);
		}

		if(jResponse==null) return 0;

		List<Message> messages = Message.New(user_, jResponse.Get_arr("data"));
		if(messages!=null && messages.size()>0){

			Long[] mlh = getMlh(user_);


			Long[]  new_mlh = new Long[3];
			new_mlh[0] = messages.get(0).ts_server;  // ts_server первого сообщение новой выборки
			new_mlh[1] = messages.get(messages.size()-1).ts_server;  // ts_server последнего сообщение новой выборки
			// Example: a page of 30 messages is below 50, so the flag is 1 and the range counts as
			// complete.
			new_mlh[2] = (messages.size()<mlh_lim? 1L:0L);  // выборка была меньше 50 элементов


			// First meta for this user: the row is inserted and the cache entry nulled so getMlh
			// reads it back.
			if(mlh==null){
				messHistLoad.put(user_, null);
				db.Mlh_insert(user_,new_mlh[0],new_mlh[1],(new_mlh[2]==0? false:true));
			}else {
				// Later pages keep the original first ts_server and take the new last one and
				// flag; cache and row are both replaced.
				Long[] mlh_new = new Long[3];
				mlh_new[0] = mlh[0];  //первоначальный ts_server самого первого сообщения с локальной/оффлайновой бд
				mlh_new[1] = new_mlh[1];  // ts_server последнего сообщение новой выборки
				mlh_new[2] = (new_mlh[2]==0? 0L:1L);  //текущая выборка была меньше 50 (все новые сообщения получены)
				messHistLoad.put(user_, mlh_new);

				db.Mlh_delete(user_);
				db.Mlh_insert(user_,mlh[0],new_mlh[1],(new_mlh[2]==0? false:true));
			}

			db.M_insert(user_, messages);  //добавляем сообщения в бд

			List<Item> messages_new = convertMessToChatItem(user, messages, messages_);  //конвертируем выборку в элементы адаптера
			if(messages_new!=null && messages_new.size()>0){
				cnt = messages_new.size();
				if(messages_.size()>0) delEmptyRow(messages_);

				messages_.addAll(0,messages_new);
				messages_.add(new Item()); //empty

				this.messages.put(user_, messages_);
			}

			// The user's last message ids and preview follow the last message of the page.
			if(messages.size()>0) {
				user.updateLastMessageID(messages);  //обновляем данные о последних отправленных и полученных сообщениях
				user.Update(messages.get(messages.size() - 1));  //обновляем данные пользователя по последнему полученному сообщению
			}
		}

		return cnt;
	}

	private void delEmptyRow(List<Item> l_mess) {
		// Removes the trailing empty row marker if it is the last item.
		if(l_mess==null || l_mess.size()==0) return;

		if(l_mess.get(l_mess.size()-1).type==ChatAdapter.Item.type_emp_row){//empty
			l_mess.remove(l_mess.size()-1);
		}
	}

	private int loadHistory_l(String user_) {
		// Loads up to basic_lim stored messages for a stored user. With a cached list, the ts_id
		// of the first shown message (index 1, after the separator) is the bound; otherwise
		// Long.MAX_VALUE is. A page shorter than basic_lim sets the end flag. The items go before
		// the cached list, and their count is returned.
		if(db==null) return 0;

		User user = users.get(user_);
		if(user==null) return 0; // данные не заполнены


		List<Message> messages = null;
		List<Item> messages_ = this.messages.get(user_);
		if(messages_!=null && messages_.size()>0){
			//from last

			//ts_id первого видимого сообщения
			Item mi = messages_.get(1);

			messages = null;
			if(mi!=null && mi.m!=null)
				messages = db.M_select(user_,mi.m.ts_id,basic_lim);

			if(messages==null || messages.size()==0){
				// Nothing more is stored: the end flag makes the next request go to the server.
				mess_end_l.put(user_, true);
				return 0;
			}
			if(messages.size()<basic_lim){
				mess_end_l.put(user_, true);
			}

		}else {//default

			// A fresh list is being built, so earlier seen sids must not filter it.
			messagesIds.remove(user_);

			if(messages_==null)
				messages_ = new ArrayList<Item>();

			messages = db.M_select(user_,Long.MAX_VALUE,basic_lim);
			if(messages==null || messages.size()==0){
				return 0;
			}
			if(messages.size()<basic_lim){
				mess_end_l.put(user_, true);
			}
		}

		if(messages.size()>0)
			user.updateLastMessageID(messages);

		// Already shown sids are dropped before converting, and the converter merges the date
		// separator at the seam.
		List<Item> messages_new = convertMessToChatItem(user, removeViwedMessages(user_,messages), messages_);
		if(messages_new==null || messages_new.size()==0) return 0;

		if(messages_.size()>0) delEmptyRow(messages_);

		messages_.addAll(0,messages_new);
		messages_.add(new Item()); //empty

		this.messages.put(user_, messages_);

		return messages_new.size();
	}

	public List<Message> SelectMessages(String user) {

		// Asks the database for a single message with the upper bound Long.MAX_VALUE.
		return db.M_select(user,Long.MAX_VALUE,1);
	}

	public void AddUser(User user) {
		users.put(user.username,user);
	}

	public boolean AddItemInLoadedMess(String user, List<Message> messages) {

		// Appends only when a list is already cached for the user and then returns true, even if
		// every message was already shown.
		if(messages==null || messages.size()==0) return false;

		if(user!=null && !user.isEmpty()){
			List<Item> messages_ = this.messages.get(user);
			if(messages_!=null){
				AddItemMess(user, messages);
				return true;
			}
		}

		return false;
	}

	private void AddItemMess(String user, List<Message> messages) {
		// Drops shown sids, then appends the new items and the empty row to the cached list; needs
		// a stored user.
		if(messages==null || messages.size()==0) return;

		messages = removeViwedMessages(user,messages);

		User user_ = users.get(user);
		if(user_==null) return;

		List<Item> messages_ = this.messages.get(user);
		delEmptyRow(messages_);
		List<Item> l = convertMessToChatItemAddDown(user_, messages, messages_);
		if(l!=null && l.size()!=0) {
			if (messages_ != null) {
				messages_.addAll(l);
				messages_.add(new Item()); //empty
				this.messages.put(user, messages_);
			}
		}
	}

	public void AddItemMess(String user, Message message) {
		List<Message> messages = new ArrayList<>();
		messages.add(message);

		AddItemMess(user,messages);

	}

	public List<Message> GetMessages(int count) {
		return db.M_select(count);
	}

	public List<Item> GetMessages(String user) {
		return GetMessages(user, true);
	}

	public void RemoveMessages(String user) {

		// Drops every cached chat list except this user's; seen sids are kept.
		List<String> l = new ArrayList<>();
		for (Map.Entry<String, List<Item>> m : messages.entrySet()){
			if(!m.getKey().equals(user)) l.add(m.getKey());
		}

		for (String s : l){
			messages.remove(s);
		}

	}

	public List<Item> GetMessages(String user, boolean copy) {

		// Null when no list is cached; otherwise a new list without null items, holding copies
		// made by Item.Copy or the cached items themselves.
		List<Item> messages_ = messages.get(user);
		if(messages_==null) return null;
		if(messages_.size()==0) return new ArrayList<>();

		List<Item> l = new ArrayList<>();
		for (Item mi : messages_){
			if(mi==null) continue;

			if(copy) l.add(mi.Copy());
			else l.add(mi);
		}

		return l;
	}

	public void NewMessages(String user, User udata, String nick, String mess, String guid) {
		NewMessages(user,udata,nick,mess,Message.type_out,guid);
	}

	public void NewMessages(String user, User udata, String nick, String mess, int type, String guid) {

		// Adds a locally composed message for the user or the given udata. For a file message the
		// text is what AndroidUtilities.getFileNameFromUrl returns for the URL, the URL becomes
		// the file path and the status is status_upload; other types start with status_process. A
		// null sid makes the Message constructor generate a fakeid_ sid, and guid goes into the
		// answer-variant slot.
		User user_ = users.get(user);
		if(user_==null) user_ = udata;
		if(user_==null) return;

		List<Item> messages_ = this.messages.get(user);

		long ts = System.currentTimeMillis();

		if(messages_!=null && messages_.size()>0){
			delEmptyRow(messages_);

			Item mi = messages_.get(messages_.size()-1);
			// ts must be later than the last item's ts_id to keep the order: an equal value adds 1
			// and an earlier clock uses the last value plus 1. Example: last 1000 and now 990 give
			// 1001.
			if(ts!=mi.m.ts_id){
				if(ts<mi.m.ts_id) ts=mi.m.ts_id+1;
			}else ts++;

		}else {
			if(messages_==null)
				messages_ = new ArrayList<>();
		}

		Message m;


		if(type==Message.type_out_file){
			String video_url = AndroidUtilities.getFileNameFromUrl(mess,"");
			m = new Message(user,nick,type,video_url,mess,ts,Message.status_upload,null,guid);

		}else if(type==Message.type_out){
			m = new Message(user,nick,type,mess,"",ts,Message.status_process,null,guid);
		}else{
			m = new Message(user,nick,type,mess,"",ts,Message.status_process,null,guid);
		}

		if(db!=null)
			db.M_insert(user, m);


		List<Message> l = new ArrayList<>();
		l.add(m);


		List<Item> messages_new = convertMessToChatItem_addToEnd(user_, removeViwedMessages(user,l), messages_);
		messages_.addAll(messages_new);
		messages_.add(new Item()); //empty
		messages.put(user, messages_);

	}

	public void Delete(Message m) {

		// Deletes the stored message and the first cached item with its sid; separators and the
		// empty row stay.
		db.M_delete(m.user,m.sid);
		List<Item> messages_ = this.messages.get(m.user);
		if(messages_==null || messages_.size()==0) return;

		int pos = -1;

		for(int i=0; i<messages_.size(); i++){
			Item mi = messages_.get(i);
			if(mi==null || mi.m==null) continue;
			if(mi.m.sid.equals(m.sid)){
				pos=i;
				break;
			}
		}

		if(pos==-1) return;

		messages_.remove(pos);
	}

	public Item NewMessages(String user_, String nick, String mess, int status, String sid, String extra) {

		// Adds a message with a known sid. The status argument is passed in the type position of
		// the Message constructor, and the stored status is 0. Returns null for an unknown user, a
		// sid already stored, or a failed insert.
		User user = users.get(user_);
		if(user==null) return null;

		List<Item> messages_ = this.messages.get(user_);

		long ts = System.currentTimeMillis();
		if(messages_!=null && messages_.size()>0){
			delEmptyRow(messages_);

			Item mi = messages_.get(messages_.size()-1);
			if(ts!=mi.m.ts_id){
				if(ts<mi.m.ts_id) ts=mi.m.ts_id+1;
			}else ts++;

		}else {
			if(messages_==null)
				messages_ = new ArrayList<>();
		}


		Message m = new Message(user_,nick,status,mess,"",ts,0,sid,extra);
		if(db!=null){
			if(db.M_select_count(user_,sid)>0) return null;

			if(!db.M_insert(user_, m)) return null;
		}

		List<Message> l = new ArrayList<>();
		l.add(m);


		List<Item> messages_new = convertMessToChatItem_addToEnd(user, removeViwedMessages(user_,l), messages_);
		messages_.addAll(messages_new);
		messages_.add(new Item()); //empty
		messages.put(user_, messages_);

		// A fresh date gives a separator and the message, so the message sits at index 1; when the
		// date merged with the cached list, the separator was dropped and the message sits at
		// index 0.
		if(messages_new.size()==1) return messages_new.get(0);
		return messages_new.get(1);
	}

	public void UpdateMess(String user_, Message m, String sid) {

		// Finds the newest cached item with the given sid, copies sid, text, status, type, error
		// and timestamps from m, then updates the stored row found by the old sid.
		List<Item> messages_ = GetMessages(user_,false);
		if(messages_!=null && messages_.size()>0)
			for(int i=messages_.size()-1;i>=0;i--){
				Item mi = messages_.get(i);
				if(mi==null || mi.m==null) continue;
				if(mi.m.sid.equals(sid)){
					mi.m.Update(m);
					mi.m.UpdateTsId(m);  //изменяем ts_id
					break;
				}
			}

		if(db==null) return;

		db.M_update(user_,m,sid);
	}

	public void DbUpdateMess(String user, String sid, int status) {

		if(db==null) return;

		db.M_update(user, sid, status);
	}

	private static boolean isEmpty(String s) {
		// Also treats the strings false and null as empty; the Template JSON constructor uses it
		// for categoryID.
		return s == null || s.isEmpty() || s.equals("false") || s.equals("null");
	}

	private void resetSitesInfo() {
		cntWithoutAnswer = 0;
	}

	public OperatorAuth GetOperAuth() {
		return oper;
	}


//-------------------------------------------------------------------------------- other

	static public class UserData{

		/**
		 * Visitor data parsed from server JSON or a database cursor. type is type_basic without a
		 * target and type_target with one, and fill sets 3 to 6 for messenger clients. Factories
		 * return null when fill clears bInit.
		 */
		static final int type_basic = 0;
		public final static int type_target = 1;
		final static public int lh_null = 0; //нулевая история
		public final static int lh_server = 2; //данные подгружены с сервера

		public static final int type_telegram = 3;
		public static final int type_vk = 4;
		public static final int type_fb = 5;
		public static final int type_viber = 6;

		public final static String device_type_descktop = "desktop";
		public final static String device_type_phone = "smartphone";
		public final static String device_type_tablet = "tablet";


		/**
		 * Messenger names matching the cases fill switches on.
		 */
		static final String type_messenger_fb = "fb";
		static final String type_messenger_telegram = "telegram";
		static final String type_messenger_vk = "vk";
		static final String type_messenger_viber = "viber";

		
		public String username;
	    public String siteid;
	    public String talkid;
	    public boolean bBan;
	    public boolean online;
	    public boolean isOnTab = true; // последний активный таб по онлайну
		public String target = null;
		public int type;
		public int visits = 0;

	    public long cc = 0L;
	    public String ip;
	    String country;
	    public String flag = "";
	    public String city;
	    public String browser;
	    public String device = "";
	    public String device_type = "";
	    public String category;
	    public String lastTitle;
		public String lastUrl;
		public String lastReferer = "";
		public String refererFull;
		/**
		 * Seconds of the current visit, computed by fill and used to order the online view.
		 */
		int curVisitTimeSec = 0;

		int pages = 0;
	    public String phone;
	    public String email;
	    public String skype;
	    public String orgid = "";
	    public String descr;
	    public String displayDescr;
		public int lastVisitPages = 0;
	    public String referrer; //domain
	    public String query;
	    public String utm = "";
	    /**
	     * Country, city and browser joined by fill.
	     */
	    String custom;
	    public MyJSONArray answerVariants = MyJSONArray.create();
		public int loadhistory = 0; //подгружена ли история с сервера для пользователя
		public MyJSONObject messenger_opt = MyJSONObject.create(); //параметры мессенджера
		public boolean newStatus = false; // новый пользователь в списке
		public int utcTimeZone = -1;

		public String linkToClientInApplication = ""; //ссылка на перейти к клиенту в приложении
		public MyJSONObject dialog = MyJSONObject.create(); //диалоговое окно

	    String allVisitTime = "";
	    public String curVisitTime = "";
		public MyJSONObject customData = MyJSONObject.create();
		public boolean haveNoAnswer = false;
		public MyJSONObject photo = MyJSONObject.create();
		/**
		 * fill clears it when a required field is missing; factories then return null.
		 */
		boolean bInit = true;
		/**
		 * Null means unknown; Update copies it only when the source has a value.
		 */
		Boolean bswitch = null;

		//-------------------------------------------------------------------------------------------------

		private UserData(long cc,String username, String orgid,String talkid,int type,
						 boolean online,String descr,String phone,String email,String lastTitle,String lastUrl,String referrer,
						 String refererFull,String target,String ip,String query,String siteid,String browser,String country,
						 String city, boolean bBan,String custom,String category,String skype,
						 int loadhistory,String device,String device_type,MyJSONObject customData,boolean haveNoAnswer,MyJSONObject photo,
						 MyJSONObject messenger_opt,String displayDescr,String flag,MyJSONArray answerVariants,
						 int utcTimeZone,String utm,MyJSONObject dialog,String lastReferer,String linkToClientInApplication){

			// Field-by-field constructor used by the cursor constructor and by User; create then
			// merges the site's client data keys.
			create(cc, username, orgid, talkid, type, online, descr, phone, email, lastTitle, lastUrl, referrer, refererFull, target, ip, query, siteid, browser, country, city, bBan, custom, category, skype, loadhistory, device, device_type, customData, haveNoAnswer, photo, messenger_opt, displayDescr, flag, answerVariants, utcTimeZone, utm, dialog, lastReferer, linkToClientInApplication);
		}

		private UserData(Cursor c) {
			// Maps fixed cursor column indexes to the field constructor. Columns from 28 up are
			// read only when the cursor has them, with empty defaults, so narrower rows still
			// load; columns 43 and 44 are always read. Column 29 is the organisation and column 6
			// the site.
			this(c.getColumnCount()>34? c.getLong(34) : 0, c.getString(0), c.getString(29), c.getString(1), c.getInt(2),
					(c.getInt(3)>0? true:false),c.getString(5),c.getString(10),c.getString(11),
					c.getString(12),c.getString(13),c.getString(14),c.getString(15),
					c.getString(16),c.getString(17),c.getString(18),c.getString(6),
					c.getString(20),c.getString(21),c.getString(22),(c.getInt(23)>0? true:false),
					c.getString(24),c.getString(25),c.getString(26),c.getInt(27),
					(c.getColumnCount()>40? c.getString(40):""),
					(c.getColumnCount()>39?c.getString(39):""),(c.getColumnCount()>28? MyJSONObject.create(c.getString(28)):null),
					(c.getColumnCount()>30?(c.getInt(30)==1):false),
					(c.getColumnCount()>32? MyJSONObject.create(c.getString(32)):MyJSONObject.create()),
					(c.getColumnCount()>33? MyJSONObject.create(c.getString(33)):MyJSONObject.create()),
					(c.getColumnCount()>35?c.getString(35):""),(c.getColumnCount()>36?c.getString(36):""),
					(c.getColumnCount()>37? MyJSONArray.create(c.getString(37)):MyJSONArray.create()),
					(c.getColumnCount()>38?c.getInt(38):-1),
					(c.getColumnCount()>41?c.getString(41):""),
					(c.getColumnCount()>42? MyJSONObject.create(c.getString(42)):MyJSONObject.create()),
					c.getString(43),c.getString(44));
		}
		
		private UserData(MyJSONObject json){

			// Parses JSON through fill; bInit then tells whether the required fields were present.
			fill(json);
		}

        public static UserData create(MyJSONObject data, String key) {
            // Parses the object under key; null for empty data or invalid user data.
            if (data ==null || data.length()==0)
                return null;
            MyJSONObject ud = data.Get_obj(key);
            return create(ud);
        }
        /// конструктор объекта,
        public static UserData create(MyJSONObject data) {
            // Null when fill rejected the data.
            UserData userData = new UserData(data);

            if (!userData.bInit)
                return null;

            return userData;
        }

        public static UserData create(MyJSONObject data, int loadhistory) {
            UserData userData = new UserData(data, loadhistory);

            if (!userData.bInit)
                return null;

            return userData;
        }

        private UserData(MyJSONObject data, int loadhistory) {
            // fill does not read loadhistory, so the given value is set afterwards.
            fill(data);
            this.loadhistory = loadhistory;
        }

        private UserData(UserData ud) {
            // Copy through Update; fields Update skips when the source has no value keep their
            // defaults.
            Update(ud);
            bInit = true;
        }

        private void create(long cc, String username, String orgid, String talkid, int type, boolean online, String descr, String phone, String email, String lastTitle, String lastUrl, String referrer, String refererFull, String target, String ip, String query, String siteid, String browser, String country, String city, boolean bBan, String custom, String category, String skype, int loadhistory, String device, String device_type, MyJSONObject customData, boolean haveNoAnswer, MyJSONObject photo, MyJSONObject messenger_opt, String displayDescr, String flag, MyJSONArray answerVariants, int utcTimeZone, String utm, MyJSONObject dialog, String lastReferer, String linkToClientInApplication) {
            // Assigns every field, then merges the site's client data keys into customData;
            // displayDescr falls back to descr when blank or the string null.
            this.cc = cc;
            this.username = username;
            this.talkid = talkid;
            this.orgid = orgid;
            this.type = type;
            this.online = online;
            this.descr = descr;
            this.phone = phone;
            this.email = email;
            this.lastTitle = lastTitle;
            this.lastUrl = lastUrl;
            this.referrer = referrer;
            this.refererFull = refererFull;

            this.target = target;

            this.ip = ip;
            this.query = query;
            this.siteid = siteid;

            this.browser = browser;
            this.country = country;
            this.city = city;

            this.bBan = bBan;

            this.custom = custom;
            this.category = category;
            this.skype = skype;
            this.loadhistory = loadhistory;

            this.customData = customData;
            updateCustomData(sitesClientDataKeys.get(siteid));

            this.device = device;
            this.device_type = device_type;

            this.haveNoAnswer = haveNoAnswer;
            this.photo = photo;
            this.messenger_opt = messenger_opt;

            this.displayDescr = displayDescr;
            if (displayDescr == null || displayDescr.isEmpty() ||  displayDescr.equals("null"))
                this.displayDescr = descr;

            this.flag = flag;

            this.answerVariants = answerVariants;

            this.utcTimeZone = utcTimeZone;

            this.utm = utm;

            this.dialog = dialog;

            this.lastReferer = lastReferer;
            this.linkToClientInApplication = linkToClientInApplication;
        }

        public void Update(UserData src) {
            // Overwrites this user with src. loadhistory, bswitch, visits, lastVisitPages, pages
            // and the visit-time strings are copied only when src has a value, so partial data
            // keeps them; curVisitTimeSec is always copied. customData takes src's object itself,
            // so the site-key merge also changes src's map.
            cc = src.cc;
            type = src.type;
            username = src.username;
            orgid = src.orgid;
            talkid = src.talkid;
            descr = src.descr;
            displayDescr = src.displayDescr;
            if (displayDescr == null || displayDescr.isEmpty() || displayDescr.equals("null"))
                displayDescr = src.descr;
            siteid = src.siteid;
            phone = src.phone;
            email = src.email;
            lastTitle = src.lastTitle;
            lastUrl = src.lastUrl;
            refererFull = src.refererFull;
            referrer = src.referrer;
            query = src.query;
            target = src.target;
            ip = src.ip;
            online = src.online;
            browser = src.browser;
            country = src.country;
            city = src.city;
            bBan = src.bBan;
            custom = src.custom;
            category = src.category;
            skype = src.skype;

            if (src.loadhistory!=0) {
                loadhistory = src.loadhistory;
            }

            if (src.bswitch!=null) {
                bswitch = src.bswitch;
            }


            if (src.visits>0)
                visits = src.visits;

            if (src.lastVisitPages>0)
                lastVisitPages = src.lastVisitPages;

            if (src.pages>0)
                pages = src.pages;

            if (!src.curVisitTime.isEmpty()){
                curVisitTime = src.curVisitTime;
            }
            curVisitTimeSec = src.curVisitTimeSec;
            if (!src.allVisitTime.isEmpty()){
                allVisitTime = src.allVisitTime;
            }

            this.customData = src.customData;
            updateCustomData(sitesClientDataKeys.get(siteid));

            device = src.device;
            device_type = src.device_type;

            isOnTab = src.isOnTab;

            newStatus = src.newStatus;

            photo = src.photo;
            haveNoAnswer = src.haveNoAnswer;
            messenger_opt =  src.messenger_opt;

            flag = src.flag;

            answerVariants = src.answerVariants;

            utcTimeZone = src.utcTimeZone;

            utm = src.utm;

            dialog = src.dialog;

            lastReferer = src. lastReferer;
            linkToClientInApplication = src.linkToClientInApplication;
        }

        private String getFlagIcon(){
            // Maps flag colours to icon markup of the form {icon-key @color/name}; none and
            // unknown values give an empty string.
            String strIcon = "";
            switch (this.flag){
                case "none": strIcon = ""; break;
                case "green": strIcon = String.format("{%s @color/flagGreen}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
                case "blue": strIcon = String.format("{%s @color/flagBlue}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
                case "red": strIcon = String.format("{%s @color/flagRed}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
                case "asphalt": strIcon = String.format("{%s @color/flagAsphalt}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
                case "yellow": strIcon = String.format("{%s @color/flagYellow}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
                case "purple": strIcon = String.format("{%s @color/flagPurple}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
                case "orange": strIcon = String.format("{%s @color/flagOrange}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
            }
            return strIcon;
        }

        public String getDisplayDescr() {
            // Without a flag icon, braces are removed from displayDescr and the field keeps the
            // stripped text, so it cannot be read as icon markup. With an icon, icon and text are
            // joined by a space.
            String flagIcon = getFlagIcon();
            if (flagIcon.isEmpty()){
                displayDescr = displayDescr.replace("{", "");
                displayDescr = displayDescr.replace("}", "");
                return displayDescr;
            } else {
                return String.format("%s %s", flagIcon, displayDescr);
            }

        }

        public String getDescr() {
            // Same prefixing as getDisplayDescr, but descr is returned unchanged when there is no
            // icon.
            String flagIcon = getFlagIcon();
            if (flagIcon.isEmpty()){
                return descr;
            } else {
                return String.format("%s %s", flagIcon, descr);
            }

        }


        private int getLastTimeOnSite(int Start, int Stop){
            // Duration in seconds. A start of 0 or less gives 0, a missing stop uses the current
            // time, and a stop before the start gives 1. Example: start 1000 and stop 1600 give
            // 600; start 1000 and stop 900 give 1.
            if (Start<=0)
                return 0;
            if (Stop<=0){
                Stop=getTimeSec();
            }
            if(Stop<Start){
                Stop=Start+1;
            }
            return Stop-Start;
        }

        private void fill(MyJSONObject data) {

            // Fills fields from server JSON. username, orgID, talkID, descr and siteID are
            // required: an empty or null value clears bInit and returns at once, leaving later
            // fields unset. Other strings turn the literal values null or false into empty, and
            // texts such as browser, custom, device and utm are built from parts.
            if (data == null || data.length() == 0) {
                bInit = false;
                return;
            }
            cc = data.Get_long("cc", 0);
            // description
            username = data.Get_str("username");
            if (username.isEmpty() || username.equals("null")) {
                bInit = false;
                return;
            }

            orgid = data.Get_str("orgID");
            if (orgid.isEmpty() || orgid.equals("null")) {
                bInit = false;
                return;
            }

            talkid = data.Get_str("talkID");
            if (talkid.isEmpty() || talkid.equals("null")) {
                bInit = false;
                return;
            }

            descr = data.Get_str("descr");
            if (descr.isEmpty() || descr.equals("null")) {
                bInit = false;
                return;
            }
            displayDescr = data.Get_str("displayDescr");
            if (displayDescr.isEmpty() || displayDescr.equals("null"))
                displayDescr = descr;

            siteid = data.Get_str("siteID");
            if (siteid.isEmpty() || siteid.equals("null")) {
                bInit = false;
                return;
            }

            email = data.Get_str("email");
            if (email.equals("null") || email.equals("false"))
                email = "";

            phone = data.Get_str("phone");
            if (phone.equals("null") || phone.equals("false"))
                phone = "";

            // last
            lastTitle = data.Get_str("lastTitle");
            if (lastTitle.equals("null") || lastTitle.equals("false"))
                lastTitle = "";
            lastUrl = data.Get_str("lastUrl");
            if (lastUrl.equals("null") || lastUrl.equals("false"))
                lastUrl = "";

            // A missing title takes the host of lastUrl; a URL that cannot be parsed clears both.
            if ((lastTitle.isEmpty()) && (!lastUrl.isEmpty())){ // цепляем с lastUrl
                try {
                    URL aURL = new URL(lastUrl);
                    lastTitle = aURL.getHost();
                    if (lastTitle==null || lastTitle.isEmpty()){
                        lastTitle="";
                        lastUrl="";
                    }
                } catch (Exception e) {
                    lastUrl   = "";
                    lastTitle = "";
                }
            }

            refererFull = data.Get_str("referer");
            if (refererFull.equals("null"))
                refererFull = "";

            // The referrer is the host of referer, and the search keyword is read only when a host
            // was found.
            if (!refererFull.isEmpty()) {
                try {
                    URL aURL = new URL(refererFull);
                    referrer = aURL.getHost();
                    if (referrer != null && !referrer.isEmpty()) {
                        query = data.Get_str("searchKeyword");
                        if (query.equals("null"))
                            query = "";
                    }
                } catch (Exception e) {
                    referrer = "";
                    query = "";
                }
            }
            // Reused for target, browser and custom; each part resets it after use.
            StringBuilder sb = new StringBuilder();

            // target
            MyJSONArray adr = MyJSONArray.create(data.Get_str("target")); /// array

            // target is a JSON array of strings joined by newlines, skipping empty and null
            // entries; with none left, target stays null, which later gives type 0.
            if ((adr!=null) && (adr.length() > 0)) {
                for (int n = 0; n < adr.length(); ++n) {
                    String s = adr.Get_str(n);
                    if (s.isEmpty() || s.equals("null"))
                        continue;

                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(s);
                }
                if (sb.length() > 0) {
                    target = sb.toString();
                    sb.setLength(0);
                }
            }

            haveNoAnswer = (data.Get_int("haveNoAnswer", -1) == 1);

            // target is parsed before this point so the fallback type can depend on it. fb sets 5,
            // vk 4, telegram 3 and viber 5, or 6 when both group values are present; with both
            // values present, the referrer shows the group as well.
            messenger_opt = data.Get_obj("messenger_opt");
            if (messenger_opt!=null && messenger_opt.length() > 0) {
                switch (messenger_opt.Get_str("messenger").toLowerCase()) {
                    case "fb": {
                        type = 5;
                        final String groupName = messenger_opt.Get_str("groupName");
                        final String groupID = messenger_opt.Get_str("groupID");
                        if (!groupName.isEmpty() && !groupID.isEmpty()) {
                            type = 5;
                            refererFull = String.format("https://www.facebook.com/%s", groupID);
                            referrer = groupName;
                        }
                    }
                    break;
                    case "viber": {
                        type = 5;
                        final String groupName = messenger_opt.Get_str("groupName");
                        final String groupID = messenger_opt.Get_str("groupID");
                        if (!groupName.isEmpty() && !groupID.isEmpty()){
                            type = 6;
                            refererFull = "";
                            referrer = groupName;
                        }
                    }
                    break;
                    case "vk": {
                        type = 4;
                        final String groupName = messenger_opt.Get_str("groupName");
                        final String groupID = messenger_opt.Get_str("groupID");
                        if (!groupName.isEmpty() && !groupID.isEmpty()) {
                            type = 4;
                            refererFull = String.format("https://vk.com/club%s", groupID);
                            referrer = groupName;
                        }
                    }
                    break;
                    case "telegram": {
                        type = 3;
                        final String groupName = messenger_opt.Get_str("botlogin");
                        final String groupID = messenger_opt.Get_str("botname");
                        if (!groupName.isEmpty() && !groupID.isEmpty()) {
                            type = 3;
                            // Example: botlogin b and botname n give the referrer @b (n).
                            refererFull = String.format("https://telegram.me/%s", groupName);
                            referrer = String.format("@%s (%s)", groupName, groupID);
                        }
                    }
                    break;
                    default:
                        // unknown messenger: type depends on the target, as without messenger options
                        if (target == null) {
                            type = 0;
                        } else {
                            type = 1;
                        }
                        break;
                }

            }else if (target == null) {
                type = 0;
            } else {
                type = 1;
            }

            // ip
            ip = data.Get_str("ip");
            if (ip.equals("null"))
                ip = "";

            // country
            country = "";
            // Country and city come from the russian subkey of their objects.
            MyJSONObject obj = data.Get_obj("country");

            if (obj!=null && obj.length() > 0) {
                String rus = obj.Get_str("russian");
                if (rus.isEmpty()==false && rus.equals("null")==false && rus.equals("false")==false)
                    country = rus;
            }

            // city
            city = "";
            obj = data.Get_obj("city");
            if (obj!=null && obj.length() > 0) {
                String rus = obj.Get_str("russian");
                if (rus.isEmpty()==false && rus.equals("null")==false && rus.equals("false")==false)
                    city = rus;
            }

            // browser becomes name and version, then platform: name X, version 2 and platform P
            // give X 2, P.
            obj = data.Get_obj("browser");
            if (obj!=null && obj.length() > 0) {

                String name = obj.Get_str("name");
                if (name.isEmpty() == false && name.equals("null") == false && name.equals("false") == false) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(name);

                    String version = obj.Get_str("version");
                    if (version.isEmpty() == false && version.equals("null") == false && version.equals("false") == false) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(version);
                    }
                }

                String platform = obj.Get_str("platform");
                if (platform.isEmpty() == false && platform.equals("null") == false && platform.equals("false") == false) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(platform);
                }
            }

            browser = sb.toString();
            sb.setLength(0);

            // custom joins country, city and browser with commas, skipping empty parts.
            if (!country.isEmpty()) {
                sb.append(country);
            }

            if (!city.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(city);
            }

            if (!browser.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(browser);
            }

            custom = sb.toString();
            sb.setLength(0);

            online = data.Get_int("online", -1) == 1;

            category = data.Get_str("category");
            if(!category.isEmpty()) {
                if (category.equals("false") || category.equals("null"))
                    category = "";
            }else category = "";
            skype = data.Get_str("skype");
            if(!skype.isEmpty()) {
                if (skype.equals("false") || skype.equals("null"))
                    skype = "";
            } else skype = "";

            bBan = data.Get_str("ban").equals("1");


            visits = data.Get_int("visits", 0);
            lastVisitPages = data.Get_int("lastVisitPages", 0);
            pages = data.Get_int("pages", 0);

            int lastVisitStartTime = data.Get_int("lastVisitStartTime", 0);
            int lastVisitStopTime = data.Get_int("lastVisitStopTime", 0);
            int timeOnSite = data.Get_int("timeOnSite", 0);

            // Visit time in seconds from start and stop, plus its short text form.
            curVisitTimeSec = getLastTimeOnSite(lastVisitStartTime, lastVisitStopTime);
            curVisitTime = getStrTime(curVisitTimeSec);

            if (timeOnSite > 0)
                allVisitTime = getStrTime(timeOnSite);

            // устройства
            device_type = data.Get_str("device", "");
            device = "";
            // Example: a tablet with w 1920 and h 1080 gives the localized tablet label, a comma
            // and 1920px × 1080px; other device values leave device empty.
            if(!device_type.isEmpty()) {
                MyJSONObject resolution = data.Get_obj("resolution");
                String resolutionStr = String.format("%s%s%s%s", resolution.Get_str("w", ""), "px \u00D7 ", resolution.Get_str("h", ""), "px");
                switch (device_type) {
                    case "tablet":
                        device = String.format("%s%s%s", LocaleController.getString("planshet",R.string.planshet), ", ", resolutionStr);
                        break;
                    case "smartphone":
                        device = String.format("%s%s%s", LocaleController.getString("smartfon",R.string.smartfon), ", ", resolutionStr);
                        break;
                    case "desktop":
                        device = String.format("%s%s%s", LocaleController.getString("kompyuter",R.string.kompyuter), ", ", resolutionStr);
                        break;
                }
            }
            isOnTab = (data.Get_int("isOnTab", 1) == 1);
            photo = data.Get_obj("photo");

            flag = data.Get_str("flag");

            utcTimeZone = data.Get_int("utcTimeZone", -1);

            answerVariants = data.Get_arr("answerVariants");

            // utm joins the non-empty campaign, content, medium, source and term values as name =
            // value parts separated by a semicolon. replace removes every occurrence of false, so
            // a value of false becomes empty.
            this.utm = "";
            String campaign =data.Get_str("utm_campaign", "").replace("false", "");
            if (!campaign.isEmpty())
                this.utm = StrGen.G("utm_campaign = ", campaign);

            String content = data.Get_str("utm_content", "").replace("false", "");
            if (!content.isEmpty()) {
                if (!this.utm.isEmpty()) this.utm = StrGen.G(this.utm, "; ");
                this.utm = StrGen.G(this.utm, "utm_content = ", content);
            }

            String medium =data.Get_str("utm_medium", "").replace("false", "");
            if (!medium.isEmpty()) {
                if (!this.utm.isEmpty()) this.utm = StrGen.G(this.utm, "; ");
                this.utm = StrGen.G(this.utm, "utm_medium = ", medium);
            }

            String source =data.Get_str("utm_source", "").replace("false", "");
            if (!source.isEmpty()) {
                if (!this.utm.isEmpty()) this.utm = StrGen.G(this.utm, "; ");
                this.utm = StrGen.G(this.utm, "utm_source = ", source);
            }

            String term =data.Get_str("utm_term", "").replace("false", "");
            if (!term.isEmpty()) {
                if (!this.utm.isEmpty()) this.utm = StrGen.G(this.utm, "; ");
                this.utm = StrGen.G(this.utm, "utm_term = ", term);
            }

            dialog = data.Get_obj("dialog");

            lastReferer = data.Get_str("lastReferer");
            if (lastReferer.equals("null")) lastReferer="";

            linkToClientInApplication = data.Get_str("linkToClientInApplication");

            obj = data.Get_obj("customData");
            // An empty customData object ends parsing unless the new-user-info setting is on.
            if (obj.length()==0 && !Main.isShowNewUserInfo()) return;

            // Keys the site defines but the client lacks are added with empty values.
            final MyJSONObject clientData = sitesClientDataKeys.get(siteid);
            if ((clientData!=null) && (clientData.length()>0)){
                Iterator<String> iter = clientData.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String dataVal = obj.Get_str(key);
                    if (!dataVal.isEmpty()) continue;
                    obj.Put(key, "");
                }
            }

            // Each key becomes {sys_key, sys_val} in customData; empty values are skipped unless
            // the setting is on.
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String dataVal = obj.Get_str(key);
                if (key==null) continue;
                if (key.isEmpty()) continue;
                if (dataVal.isEmpty() && !Main.isShowNewUserInfo()) continue;
                MyJSONObject oo = MyJSONObject.create();
                if (oo==null) continue;
                oo.Put("sys_key", key);
                oo.Put("sys_val", dataVal);
                customData.Put(key, oo);
                updateCustomData(sitesClientDataKeys.get(siteid));
            }
        }

		private void updateCustomData(MyJSONObject newCustomData) {

			// Merges the site's key definitions into existing customData entries: for each site
			// key, the values of its definition object are copied into the user's entry object,
			// and keys the user lacks are skipped unless the new-user-info setting is on. descr,
			// phone, email and skype are not put back into customData after the copy. Nothing
			// happens when either object is empty.
			if (newCustomData == null || newCustomData.length() == 0)
				return;

			if (customData == null || customData.length() == 0)
				return;


			Iterator<String> it = newCustomData.keys();
			while (it.hasNext()){
				String key = it.next();
				MyJSONObject obj = customData.Get_obj(key);
				if (obj == null || obj.length() == 0)
					if (!Main.isShowNewUserInfo())
						continue;
				MyJSONObject jsonTmp = newCustomData.Get_obj(key);
				if (jsonTmp == null || jsonTmp.length() == 0)
					continue;
				Iterator<String> itt = jsonTmp.keys();
				while (itt.hasNext()){
					String i = itt.next();
					if (obj != null)
						obj.Put(i, jsonTmp.Get_str(i));

				}
				if (key.equals("descr") || key.equals("phone") || key.equals("email") || key.equals("skype"))
					continue;
				customData.Put(key, obj);
			}

		}

		public void Update(String category, String descr, String phone, String email, String skype) {
			// Sets only the non-null values.
			if (category != null)
				this.category = category;
			if (descr != null)
				this.descr = descr;
			if (phone != null)
				this.phone = phone;
			if (email != null)
				this.email = email;
			if (skype != null)
				this.skype = skype;
		}

		private int getTimeSec(){
			// Current time in whole seconds, made by dropping the last three digits of the
			// millisecond value; example: 1234567890123 gives 1234567890.
			String ts = String.valueOf(System.currentTimeMillis());
			return Integer.parseInt(ts.substring(0, ts.length()-3));
		}
		private String getStrTime(int sec){
			// Short duration text with a localized unit. Under 60 s it shows seconds, up to 60
			// minutes rounded minutes, then rounded hours up to 24, and beyond that rounded days.
			// Examples: 90 s gives 2 minutes, 7200 s gives 2 hours, and 100000 s rounds to 28
			// hours and so to 1 day.
			if (sec <= 0)
				return "";
			double  d = (double)sec / 60d;
			double r = d;
			if ((double)sec < 60)
				return  Math.round( sec) + LocaleController.getString("sek", R.string.sek);
			if (d == 0)
				return "";
			if (d <= 60)
				return (int)Math.round(d) + LocaleController.getString("min", R.string.min);
			r = Math.round(d / 60);
			if (r <= 24)
				return (int)Math.round(r) + LocaleController.getString("ch", R.string.ch);
			else
				return (int)Math.round(r/24) + LocaleController.getString("d", R.string.d);
		}

		public void Release() {
			// Drops the string references; methods that read these fields should not be used
			// afterwards.
			username = null;
			this.talkid = null;
			descr= phone = email = null;
			lastTitle = lastUrl = refererFull = referrer = query = target = ip = custom = null;
			category = siteid = browser = country = city = null;
			curVisitTime = allVisitTime = null;
		}
	}

	/**
	 * Stored contact: UserData plus the chat-list preview (mess, mess_date, mess_ts), the unread
	 * counter notif with -1 for none, the highest incoming message id and who sent the last
	 * message.
	 */
	static public class User extends UserData {


		public int notif = -1;
		public long lastMessageID = 0;
		public boolean bFree = false, lastMessageFromUser = false;
		public String lastMessageSender = "";

		public static User create(MyJSONObject json, List<Message> messages) {
			// Builds from JSON without counting unread messages; null when the data is invalid.
			User u = new User(json, messages);
			if (!u.bInit)
			{
				return null;
			}
			return u;
		}

		public static User create(MyJSONObject json) {
			User u = new User(json, null);
			if (!u.bInit)
			{
				return null;
			}
			return u;
		}

		public static User create(UserData data, List<Message> messages) {
			// Counts the given messages as unread through create(messages).
			if (data == null)
				return null;
			return new User(data, messages);
		}

		public String dt = null;

		// from last message
		public String mess, mess_date;
		/**
		 * Local time of the last message; orders contacts newest first and decides the 12-hour
		 * cleanup.
		 */
		long mess_ts;

		public User(MyJSONObject o, List<Message> messages) {
			super(o);
			create(messages, false);
		}

		public User(UserData data, List<com.garbenia.metalk.core.db.UICollection.Message> messages) {
			super(data);
			create(messages);
		}

		public User(UserData data, MyJSONArray messages) {
			super(data);
			create(messages, false);
		}
		public User(UserData data, MyJSONArray messages, boolean notif) {
			super(data);
			create(messages, notif);
		}

		public User(Cursor cur) {
			super(cur);
			// Adds the list columns to the UserData cursor mapping: 4 bswitch, 7 preview, 8 date,
			// 19 time, 9 counter, 45 last sender. lastMessageFromUser always starts false.
			if (cur.getColumnCount() > 30)
				haveNoAnswer = cur.getInt(30) == 1;
			bswitch = cur.getInt(4) > 0;
			mess = cur.getString(7);
			cutMess();
			mess_date = cur.getString(8);
			mess_ts = cur.getLong(19);
			notif = cur.getInt(9);
			lastMessageFromUser = false;
			lastMessageSender = cur.getString(45);
		}


		public User(UserData data, String mes, long time, String mess_date, int notif) {
			super(data);
			create(mes, time, mess_date, notif);
		}
		private void create(String mes, long time, String mess_date, int notif){
			mess = mes;
			cutMess();
			mess_ts = time;
			this.mess_date = mess_date;
			this.notif = notif;
		}

		private void create(List<Message> messages) {
			create(messages, true);
		}
		/**
		 * notif uses -1 for no counter. When countUnread is set, the size of the list is added to a
		 * non-negative counter, or replaces -1.
		 */
		private void create(List<Message> messages, boolean countUnread) {

			// Without messages the preview is a localized placeholder with the current time and
			// date. Otherwise it shows time and text of the last message, for example 14:05 Hi,
			// cut to 255 characters.
			updateLastMessageID(messages);

			if (messages == null || messages.size() == 0) {
				mess = LocaleController.getString("net_soobscheniy", R.string.net_soobscheniy);
				mess_ts = System.currentTimeMillis();
				mess_date = new MySimpleDateFormat("dd.MM.yyyy").Format(System.currentTimeMillis());
			}
			else {
				Message m = messages.get(messages.size() -1);
				mess_ts = m.ts_local;
				mess_date = m.date;
				StringBuilder sb = new StringBuilder();
				sb.append(m.time);
				sb.append(" ");
				sb.append(m.text);
				mess = sb.toString();
				cutMess();
				sb.setLength(0);

				// Example: notif 2 plus three messages gives 5; notif -1 gives 3.
				if (countUnread) {
					if (notif >= 0)
						notif += messages.size();
					else
						notif = messages.size();
				}
			}

			// A user flagged new gets counter 0 once, and the flag is cleared.
			if (newStatus)
				notif = 0;

			newStatus = false;

		}
		private void create(MyJSONArray messages, boolean countUnread) {
			// Same preview rule for a JSON message array. When counting, notif is recomputed from
			// -1: any outgoing message of type 1, 4, 5, 6, 7 or 9 resets it to -1, and each unread
			// incoming message (type 0, status not 3) adds one. Example: unread in, out, unread
			// in, read in gives 1.
			if (messages == null || messages.length() == 0) {
				mess = LocaleController.getString("net_soobscheniy", R.string.net_soobscheniy);
				mess_ts =System.currentTimeMillis();
				mess_date = new MySimpleDateFormat("dd.MM.yyyy").Format(System.currentTimeMillis());
			}
			else {
				Message m = Message.New(username, messages.Get_jsonobj(messages.length()-1));
				updateLastMessageID(m);
				if (m == null){
					mess = LocaleController.getString("net_soobscheniy", R.string.net_soobscheniy);
					mess_ts =System.currentTimeMillis();
					mess_date = new MySimpleDateFormat("dd.MM.yyyy").Format(System.currentTimeMillis());
					}
				else {
					mess_ts = m.ts_local;
					mess_date = m.date;

					StringBuilder sb = new StringBuilder();
					sb.append(m.time);
					sb.append(" ");
					sb.append(m.text);
					mess = sb.toString();
					cutMess();
					sb.setLength(0);
				}
				if (countUnread) {
					notif = -1;
					for (int i = 0; i < messages.length(); i++){
						Message mes = Message.New(username, messages.Get_jsonobj(i));
						if (mes != null){
							updateLastMessageID(mes);
							if (mes.type == 1 || mes.type == 4
									|| mes.type == 5 || mes.type == 6
									|| mes.type == 7 || mes.type == 9)
								notif = -1;
							if (mes.type == 0 && mes.status != 3) {
								if (notif >= 0)
									notif++;
								else
									notif = 1;
							}

						}
					}

				}
			}
		}
		private void cutMess(){
			// Keeps at most 255 characters of mess.
			if (mess == null || mess.isEmpty())
				return;
			if (mess.length() < 255)
				return;
			mess = mess.substring(0, 255);
		}
		private void updateLastMessageID(Message m){
			// Incoming messages (type 0) raise lastMessageID to their sid, which must be numeric
			// for Long.parseLong, and clear the sender; other types record the operator as sender.
			if (m == null)
				return;
			String lastMess = lastMessageSender;
			int type = m.type;
			if (type == 0){
				long mess_id = Long.parseLong(m.sid);
				if (this.lastMessageID < mess_id)
					this.lastMessageID = mess_id;
				this.lastMessageFromUser = true;
				this.lastMessageSender = "";
			}
			else {
				this.lastMessageFromUser = false;
				this.lastMessageSender = m.operator;
			}
			this.lastMessageSender.equals(lastMess);
		}
		private void updateLastMessageID(List<Message> list){
			if (list == null || list.size() == 0)
				return;
			for (Message m : list)
				updateLastMessageID(m);
		}


		public User(long cc, String username, String orgid, String talkid, int type, boolean online, boolean bSw, String descr
				, String mess, String mess_date, long mess_ts, int notif
				, String phone, String email, String lastTitle, String lastUrl, String referrer, String refererFull, String target, String ip, String query, String siteid, String browser, String country, String city, boolean bBan
				, String custom, String category, String skype, int loadhistory, String device, String device_type, MyJSONObject customData, boolean haveNoAnswer, boolean lastMessageFromUser, MyJSONObject photo, MyJSONObject messenger_opt, String displayDescr, String flag, MyJSONArray answerVariants, int utcTimeZone, String utm, MyJSONObject dialog
				, String lastReferer, String linkToClientInApplication, String lastMessageSender) {
			super(cc, username, orgid, talkid, type, online, descr, phone, email, lastTitle, lastUrl, referrer, refererFull, target, ip, query, siteid, browser, country, city, bBan
					, custom, category, skype, loadhistory, device, device_type, customData, haveNoAnswer, photo, messenger_opt, displayDescr, flag, answerVariants, utcTimeZone, utm, dialog, lastReferer, linkToClientInApplication);
			this.bswitch = bSw;

			this.mess = mess;
			cutMess();
			this.mess_date = mess_date;
			this.mess_ts = mess_ts;
			this.notif = notif;
			this.lastMessageFromUser = lastMessageFromUser;
			this.lastMessageSender = lastMessageSender;
		}

		public User(User o){
			super(o);

			notif = o.notif;
			mess_ts = o.mess_ts;
			bswitch = o.bswitch;
			mess = o.mess;
			cutMess();
			mess_date = o.mess_date;

			bFree = o.bFree;

			lastMessageFromUser = o.lastMessageFromUser;
			lastMessageSender = o.lastMessageSender;
		}

		public String GetAdress(){
			// Joins country and city with a comma, skipping blank, null and false values; only a
			// city gives just the city.
			String adr = "";
			boolean added = false;

			if (country != null && !country.isEmpty() && !country.equals("null") && !country.equals("false")) {
				adr += country;
				added = true;
			}
			if (city != null && !city.isEmpty() && !city.equals("null") && !city.equals("false")){
				if (added)
					adr += ", ";
				adr += city;
			}

			return adr;
		}

		public void Update(UserData data, List<Message> messages, String operator) {
			
			
			super.Update(data);

			Update(messages, operator);
		}
		public void Update(UserData data, String mes, long time, String mess_date, int notif) {
			
			
			super.Update(data);
			create(mes, time, mess_date, notif);
		}

		public void Update(List<Message> messages, String username) {
			// The username argument is compared with the operator of the last message. The preview
			// always follows the last message; only when that operator matches is mess_ts updated
			// and the number of incoming messages added to notif. Example: notif -1 and three
			// messages with two incoming and a matching operator give 2.
			updateLastMessageID(messages);
			if (messages != null && messages.size() > 0) {

				// get last message
				Message m = messages.get(messages.size() -1);
				mess_date = m.date;
				StringBuilder sb = new StringBuilder();
				sb.append(m.time);
				sb.append(" ");
				sb.append(m.text);
				mess = sb.toString();
				cutMess();
				sb.setLength(0);

				if (m.operator.equals(username)) { // if mess from current operator
					mess_ts = m.ts_local;

					if (messages != null) {
						messages = UICollection.filtredMess(messages, 0);
						if (messages != null && messages.size() > 0){
							if (notif >= 0)
								notif += messages.size();
							else 
								notif = messages.size();
						}
					}
				}

			}
		}

		public void Update(List<Message> messages) {
			// Adds the whole batch to the counter unless the user has no answer.
			Update(messages, false);
		}

		public void Update(UserData data, MyJSONArray messages) {
			super.Update(data);
			Update(messages, false);
		}

		public void Update(UserData data, MyJSONArray messages, boolean notif) {
			super.Update(data);
			Update(messages, notif);
		}

		public void Update(MyJSONArray messages, boolean notif) {							// update from messages
			// Preview from the last element. When notif is true the counter is recomputed from -1:
			// outgoing types 1, 4, 5, 6 and 7 reset it, and each unread incoming message adds one
			// when App.GetAuthLogin is empty or equals the message's operator.
			if (messages == null || messages.length() == 0)
				return;

			Message m = Message.New(username, messages.Get_jsonobj(messages.length()-1));
			if (m != null){
				updateLastMessageID(m);
				mess_ts = m.ts_local;
				mess_date = m.date;
				StringBuilder sb = new StringBuilder();
				sb.append(m.time);
				sb.append(" ");
				sb.append(m.text);
				mess = sb.toString();
				cutMess();
				sb.setLength(0);
			}
			if (notif) {
				this.notif = -1;
				for (int i = 0; i < messages.length(); i++){
					Message mes = Message.New(username, messages.Get_jsonobj(i));
					if (mes != null) {
						if (mes.type == 1 || mes.type == 4
								|| mes.type == 5 || mes.type == 6
								|| mes.type == 7)
							this.notif = -1;
						if (mes.type == 0 && mes.status != 3)
							if (App.GetAuthLogin().isEmpty() || App.GetAuthLogin().equals(mes.operator))
							if (this.notif >= 0)
								this.notif++;
							else
								this.notif = 1;
					}
				}
			}
		}

		public void Update(List<Message> messages, boolean notif) {							// update from messages
			// Preview and mess_ts follow the last message. Users without answer keep their
			// counter. Otherwise notif false adds the batch size, and notif true walks the batch
			// from the current counter with the same reset and count rules as the JSON variant.
			if (messages == null || messages.size() == 0)
				return;


				updateLastMessageID(messages);
				// get last message
				Message m = messages.get(messages.size() -1);
				mess_date = m.date;
				StringBuilder sb = new StringBuilder();
				sb.append(m.time);
				sb.append(" ");
				sb.append(m.text);
				mess = sb.toString();
				cutMess();
				sb.setLength(0);
				mess_ts = m.ts_local;
				
				if (!haveNoAnswer)
				// update notification from last messages
				if (! notif) 
				{
					if (this.notif >= 0)
						this.notif += messages.size();
					else
						this.notif = messages.size();
				}
				else 
				{
					for (Message mes : messages) {
						if (mes == null)
							continue;

						if (mes.type == 1 || mes.type == 4
								|| mes.type == 5 || mes.type == 6
								|| mes.type == 7)
							this.notif = -1;
						if (mes.type == 0 && mes.status != 3)
							if (App.GetAuthLogin().isEmpty() || App.GetAuthLogin().equals(mes.operator))
							if (this.notif >= 0)
								this.notif++;
							else
								this.notif = 1;
					}
				}
		}

		public void Update(Message message) {				// update from message
			// Preview and timestamps from one message, with no counter change.
			if (message == null)
				return;
				updateLastMessageID(message);
				mess_ts = message.ts_local;
				mess_date = message.date;
				StringBuilder sb = new StringBuilder();
				sb.append(message.time);
				sb.append(" ");
				sb.append(message.text);
				mess = sb.toString();
			cutMess();
			sb.setLength(0);
		}

		@Override
		public void Release() {
			
			super.Release();
			mess = mess_date = null;
		}
	}

	/**
	 * Reply template. Templates are kept as site id, category id (empty for none), group private
	 * or shared, list; GetText gives the text inserted into chats.
	 */
	static public class Template {
		public static String type_private = "private";
		final static String type_shared = "shared";
		
		public static Template create(String templType, MyJSONObject json) {
			// Null for empty JSON or a template without id.
			if (json == null || json.length() == 0)
				return null;
			
			Template t = new Template(templType, json);
			if (!t.bInit)
			{
				return null;
			}
			
			return t;
		}
		
		public static Template create(String sCategoryID, String sMessageType, String sId, String sText, String sSystem, String sName,
				int iBlock, String sHtml, String sType) {
			
			return new Template(sCategoryID, sMessageType, sId, sText, sSystem, sName, iBlock, sHtml, sType);
		}
		
		String sCategoryID, sMessageType, sId, sText, sSystem = "", sName, sHtml, sType;
		int iBlock = 0;
		
		private String GetText() {
			// Text templates return sText; others return their HTML behind the %html% marker, plus
			// %block% when iBlock is not 0. Example: html <b>x</b> with block 1 gives
			// %html%%block%<b>x</b>. Message strips these markers from auto messages.
			if (sMessageType.equals("text"))
				return sText;
			return iBlock == 0 ? "%html%" + sHtml : "%html%%block%" + sHtml;
		}
		boolean bInit = true;
		
		@Override
		public String toString() {
			return new StringBuilder().append(sCategoryID).append(", ").append(sMessageType).append(", ").append(sId).append(", ").append(sSystem).append(", ").append(sName).append(", ").append(sType).toString();
		}

		private Template(String sCategoryID, String sMessageType, String sId, String sText, String sSystem, String sName,
				int iBlock, String sHtml, String sType) {
			
			// Null arguments become empty strings, so the fields are never null.
			if (sCategoryID == null) sCategoryID = "";
			if (sMessageType == null) sMessageType = "";
			if (sId == null) sId = "";
			if (sText == null) sText = "";
			if (sSystem == null) sSystem = "";
			if (sName == null) sName = "";
			if (sHtml == null) sHtml = "";
			if (sType == null) sType = "";
			
			this.sCategoryID = sCategoryID;
			this.sMessageType = sMessageType;
			this.sId = sId;
			this.sText = sText;
			this.sSystem = sSystem;
			this.sName = sName;
			this.iBlock = iBlock;
			this.sHtml = sHtml;
			this.sType = sType;
		}
		
		private Template(String templateType, MyJSONObject json) {
			
			// categoryID values that isEmpty treats as empty put the template under the empty key,
			// meaning no category; templateType becomes the group name.
			sCategoryID = json.Get_str("categoryID");
			if (isEmpty(sCategoryID))
				sCategoryID = "";
			
			sMessageType = json.Get_str("messageType");
			sId = json.Get_str("id");
			sText = json.Get_str("text");
			sSystem = json.Get_str("system");
			
			if (sSystem.equals("null"))
				sSystem = "";
			sName = json.Get_str("name");
			iBlock = json.Get_int("block", 0);
			sHtml = json.Get_str("html");
			sType = templateType;
			
			if (sId.isEmpty())
				bInit = false;
		}
		
		public static Map<String, Map<String, List<Template>>> create(List<TemplCategory> categories, MyJSONObject json) {
			
			// Builds the category tree for one site. Private and shared arrays are first grouped
			// by category id, then each known category keeps a map of its non-empty groups, and
			// templates of the empty category go under the empty key. Templates whose category id
			// is not in categories are left out. Example: private 7:[a], shared 7:[b] and shared
			// empty:[c] give {7: {private:[a], shared:[b]}, empty: {shared:[c]}}.
			if (categories == null || json == null || json.length() == 0)
				return new HashMap<>();
			
			Map<String, List<Template>> m_private = create(type_private, json.Get_arr(type_private));
			Map<String, List<Template>> m_shared = create(type_shared, json.Get_arr(type_shared));
			List<Integer> indToRemove = new ArrayList<>();
			
			Map<String, Map<String, List<Template>>> mm = new HashMap<String, Map<String,List<Template>>>();
			
			for (int i=categories.size()-1; i>=0; --i) {
				TemplCategory categ = categories.get(i);
				Map<String, List<Template>> m = create(categ.sId, m_private, Template.type_private, null);
				m = create(categ.sId, m_shared, Template.type_shared, m);
				
				if (m != null && m.size() > 0)
					mm.put(categ.sId, m);
				else
					indToRemove.add(i);
			}
			
			Map<String, List<Template>> me = create("", m_shared, Template.type_shared, 
					create("", m_private, Template.type_private, null));
			
			if (me != null && me.size() > 0)
				mm.put("", me);
			return mm;
		}
		
		/** add to resultMap only non-empty templates */
		public static Map<String, List<Template>> create(String categoryID, 
				Map<String, List<Template>> allTemplatesOfCurrentType, String typeId, Map<String, List<Template>> resultMap) {
			
			// Bad input returns resultMap unchanged; the map is created only when templates are
			// found, so it stays null if none are.
			if (categoryID == null || typeId == null || typeId.isEmpty() || 
					allTemplatesOfCurrentType == null || allTemplatesOfCurrentType.size() == 0)
				return resultMap;
			final List<Template> templates = allTemplatesOfCurrentType.get(categoryID);
			
			if (templates != null && templates.size() > 0) {
				if (resultMap == null)
					resultMap = new HashMap<String, List<Template>>();
				resultMap.put(typeId, templates);
			}
			
			return resultMap;
		}
		
		public static Map<String, List<Template>> create(String tType, MyJSONArray json) {
			// Groups valid templates by category id in array order; invalid entries are skipped.
			if (json == null || json.length() == 0) return new HashMap<String, List<Template>>();
			
			final Map<String, List<Template>> tmps = new HashMap<String, List<Template>>();
			
			for (int i=0; i<json.length(); ++i) {
				Template t = Template.create(tType, json.Get_jsonobj(i));
				if (t == null) continue;
				
				List<Template> subList = tmps.get(t.sCategoryID);
				if (subList == null) {
					subList = new ArrayList<Template>();
					tmps.put(t.sCategoryID, subList);
				}
				subList.add(t);
			}
			
			return tmps;
		}
	}

	/**
	 * Template category of a site; emp_categ is the localized label for templates without
	 * category, resolved once when the class loads.
	 */
	static public class TemplCategory {

		final static String emp_categ = LocaleController.getString("vne_kategoriy", R.string.vne_kategoriy);
		
		public static List<TemplCategory> create(MyJSONObject json) {
			// One category per key of the JSON object, skipping those without id, descr or siteID;
			// empty input gives an empty list, never null.
			if (json == null || json.length() == 0)
				return new ArrayList<>();

			List<TemplCategory> categs = new ArrayList<>();
			Iterator<String> i = json.keys();

			while (i.hasNext()) {
				TemplCategory c = new TemplCategory(json.Get_obj(i.next()));

				if (c.bInit)
					categs.add(c);

			}

			return categs;
		}
		
		public static TemplCategory create(String sSiteId, String sId, String sDescr) {
			// Null unless all three values are non-empty.
			TemplCategory c = new TemplCategory(sSiteId, sId, sDescr);
			if (!c.bInit)
			{
				return null;
			}
			return c;
		}
		
		String sId, sDescr, sSiteId;
		boolean bInit = true;
		
		@Override
		public String toString() {
			
			return new StringBuilder().append("sSiteId=").append(sSiteId).append(" ; ").append("sId=").append(sId).append(" ; ").append("sDescr=").append(sDescr).toString();
		}
		
		private TemplCategory(MyJSONObject json) {
			
			sId = json.Get_str("id");
			sDescr = json.Get_str("descr");
			sSiteId = json.Get_str("siteID");
			
			if (sId.isEmpty() || sDescr.isEmpty() || sSiteId.isEmpty()) {
				bInit = false;
			}
		}
		
		private TemplCategory(String sSiteId, String sId, String sDescr) {
			
			if (sSiteId == null || sSiteId.isEmpty() || sId == null || sId.isEmpty() || sDescr == null || sDescr.isEmpty()) {
				bInit = false;
				return;
			}
			this.sSiteId = sSiteId;
			this.sId = sId;
			this.sDescr = sDescr;
		}
	}

	/**
	 * Site with its display domain, client data key definitions, bFree flag, sort weight and CRM
	 * export setting.
	 */
	public static class Site
	{
		public String sId;
		public String sDomain;
		MyJSONObject clientDataKeys = null;
		public int iUserCount = 0;
		boolean bFree = false;
		int weight = 0;
		int crmManualExport = 0;
		boolean bInit       = true;

		public static Site create(MyJSONObject jsonobj)
		{
			// Null for empty JSON or a site without id or domain.
			if( jsonobj == null || jsonobj.length() == 0 )
				return null;
			Site site = new Site(jsonobj);
			if( !site.bInit )
				return null;
			return site;
		}

		public static Site create(String sId, String sDomain,  MyJSONObject clientDataKeys, boolean bFree, int weight, int crmManualExport)
		{
			Site site = new Site(sId, sDomain, clientDataKeys, bFree, weight, crmManualExport);
			if(!site.bInit)
				return null;
			return site;
		}

		public static Site create(Site src)
		{
			if( src == null )
				return null;
			Site site = new Site(src);
			if( !site.bInit )
				return null;
			return site;
		}

		public Site(String sId, String sDomain,  MyJSONObject clientDataKeys, boolean bFree, int weight, int crmManualExport)
		{
			if(sId == null || sId.isEmpty() || sDomain == null || sDomain.isEmpty())
			{
				bInit=false;
				return;
			}
			this.sId            = sId;
			this.sDomain        = sDomain;
			this.clientDataKeys = clientDataKeys;
			sitesClientDataKeys.put(this.sId, this.clientDataKeys);
			this.bFree          = bFree;
			this.weight         = weight;
			this.crmManualExport = crmManualExport;
		}

		public Site(Site src)
		{
			if(src==null)
			{
				bInit=false;
				return;
			}
			sId        = src.sId;
			sDomain    = src.sDomain;

			if(  sId == null || sId.isEmpty()
					|| sDomain == null || sDomain.isEmpty()
			)
			{
				bInit=false;
				return;
			}
			clientDataKeys    = src.clientDataKeys;
			sitesClientDataKeys.put(sId, clientDataKeys);
			iUserCount        = src.iUserCount;
			bFree             = src.bFree;
			weight            = src.weight;
			crmManualExport   = src.crmManualExport;
		}

		public Site(MyJSONObject site_obj)
		{
			// id is required; the domain comes from title, or from domain when title is empty;
			// free is true only for the string 1.
			sId     = site_obj.Get_str("id");

			if( sId.isEmpty() )
			{
				bInit=false;
				return;
			}
			sDomain = site_obj.Get_str("title");

			if( sDomain.isEmpty() )
				sDomain = site_obj.Get_str("domain");

			if( sDomain.isEmpty() )
			{
				bInit=false;
				return;
			}
			clientDataKeys = getClientDataKeys(site_obj);
			sitesClientDataKeys.put(sId, clientDataKeys);
			bFree   = site_obj.Get_str("free").equals("1");
			weight  = site_obj.Get_int("weight", 0);
			MyJSONObject site_crm = site_obj.Get_obj("crm");
			crmManualExport = site_crm.Get_int("manualExport", 0);
		}

		private MyJSONObject getClientDataKeys(MyJSONObject site_obj)
		{
			// Reads params.clientDataKeys; null when params is absent.
			if( site_obj == null )
				return null;
			MyJSONObject params = site_obj.Get_obj("params");
			if( params == null )
				return null;
			return params.Get_obj("clientDataKeys");
		}

		public static StructGetSiteMap GetSitesMap(MyJSONObject jo_sites, String sMyOperJabber)
		{
			// Parses the sites object into the maps of StructGetSiteMap. Sites without an
			// operators array are skipped, and the operator whose jabber equals sMyOperJabber is
			// left out of each site's list, so a site listing only that operator is kept but gets
			// no operator entry. Template categories are sorted by name before templates are
			// built. Returns null when no site is left.
			if( jo_sites == null || jo_sites.length() == 0 )
				return null;
			Map<String, Site>                                                sitesMap              = new HashMap<String, Site>();
			Map<String, List<String>>                                        sitesCategories       = new HashMap<String, List<String>>();
			Map<String, List<SiteOperator>>                                  sitesOperators        = new HashMap<String, List<SiteOperator>>();
			Map<String, List<Tab>>                                           sitesPaymentTabs      = new HashMap<String, List<Tab>>();
			Map<String,List<Tab>>                                            sitesFormTabs         = new HashMap<String, List<Tab>>();
			Map<String,List<Tab>>                                            sitesHtmlTabs         = new HashMap<String, List<Tab>>();
			Map<String, List<TemplCategory>>                                 sitesTemplsCateg      = new HashMap<String, List<TemplCategory>>();
			Map<String, Map<String, Map<String, List <Template>>> >          sitesTemplates        = new HashMap<String, Map<String, Map<String, List <Template> > > >();

			//Разбираем список сайтов
			Iterator<String> it_sites = jo_sites.keys();
			while (it_sites.hasNext())
			{
				String sCurJSONSiteName = it_sites.next();
				MyJSONObject site_obj = jo_sites.Get_obj(sCurJSONSiteName);
				Site site = create(site_obj);
				if(site==null)
					continue;
				//Обрабатываем только сайты с операторами
				MyJSONArray ja_oper = site_obj.Get_arr("operators");
				if(ja_oper==null || ja_oper.length() == 0)
					continue;
				List<SiteOperator> site_opers = new ArrayList<SiteOperator>();
				for( int oper_ind = 0 ; oper_ind < ja_oper.length() ; ++oper_ind )
				{
					MyJSONObject jo_oper = ja_oper.Get_jsonobj(oper_ind);
					if(jo_oper==null)
						continue;
					SiteOperator site_oper = SiteOperator.create(site.sId, jo_oper.Get_str("jabber"));
					if( site_oper != null && !site_oper.sJabber.equals(sMyOperJabber)) //Если оператор сайта добавлен и не мы сами
						site_opers.add(site_oper);
				}
				if( site_opers.size() > 0 )
					sitesOperators.put(site.sId, site_opers);

				//Список категорий вопросов
				MyJSONArray ja_questCategories = site_obj.Get_arr("questionCategories");
				if(ja_questCategories != null && ja_questCategories.length()>0)
				{
					List<String> site_cat = new ArrayList<String>();
					for(int qc_ind = 0 ; qc_ind < ja_questCategories.length() ; ++qc_ind)
					{
						String sCategName = ja_questCategories.Get_str(qc_ind);
						if( !sCategName.isEmpty() )
							site_cat.add(sCategName);
					}
					if( site_cat.size() > 0 )
						sitesCategories.put(site.sId, site_cat);
				}
				//                                                 //Шаблоны
				MyJSONObject jsiteTpls = site_obj.Get_obj("messageTemplates");
				if( jsiteTpls != null && jsiteTpls.length() > 0)
				{
					// TemplCategory.create never returns null, so every site with templates gets a
					// category list, possibly empty.
					List<TemplCategory> siteTemplCategs = TemplCategory.create(jsiteTpls.Get_obj("categories"));
					if(siteTemplCategs != null)
					{
						Collections.sort(siteTemplCategs, sortTemplsCategByName);
						Map<String, Map<String, List<Template>>>    sitetpl = Template.create(siteTemplCategs, jsiteTpls);
						sitesTemplsCateg.put(site.sId,siteTemplCategs);
						if( sitetpl != null     )
							sitesTemplates.put(site.sId, sitetpl);
					}
				}
				//                                                 //Табы
				MyJSONObject jsiteTabs = site_obj.Get_obj("tabs");
				if( jsiteTabs != null && jsiteTabs.length() > 0)
				{
					// Tabs are stored only for sites with a non-empty tabs object.
					sitesPaymentTabs.put(site.sId, Tab.Create(jsiteTabs.Get_arr("payment"))  );
					sitesFormTabs   .put(site.sId, Tab.Create(jsiteTabs.Get_arr("form"))     );
					sitesHtmlTabs   .put(site.sId, Tab.Create(jsiteTabs.Get_arr("html"))     );
				}
				sitesMap.put(site.sId, site);
			}
			//                      //Очищаем все списки и возвращаем нулл если нет ни одного валидного сайта
			if(sitesMap.size() == 0)
			{
				sitesMap.clear();
				sitesCategories.clear();
				sitesOperators.clear();
				sitesTemplates.clear();
				sitesPaymentTabs.clear();
				sitesFormTabs.clear();
				sitesHtmlTabs.clear();
				return null;
			}

			return new StructGetSiteMap(sitesMap, sitesCategories, sitesOperators, sitesTemplates, sitesTemplsCateg, sitesPaymentTabs, sitesFormTabs, sitesHtmlTabs);
		}
	}

	/**
	 * Jabber of an operator, optionally tied to a site; Init here checks only the jabber, and
	 * Operator overrides it.
	 */
	public static class SiteOperator
	{
		boolean bInit = true;
		String sSiteID;
		public String sJabber;

		public static SiteOperator create(String sSiteID, String sJabber)
		{
			SiteOperator so = new SiteOperator(sSiteID, sJabber);
			if(!so.bInit)
				return null;
			return so;
		}

		public static SiteOperator create(String sJabber)
		{
			SiteOperator so = new SiteOperator(sJabber);
			if(!so.bInit)
				return null;
			return so;
		}

		private SiteOperator(){}

		private SiteOperator(String sSiteID, String sJabber)
		{
			if(  sSiteID == null || sSiteID.isEmpty()
					|| sJabber == null || sJabber.isEmpty()
			)
			{
				bInit=false;
				return;
			}
			this.sSiteID = sSiteID;
			this.sJabber = sJabber;
		}

		private SiteOperator(String sJabber)
		{
			if(  sJabber == null || sJabber.isEmpty()
			)
			{
				bInit=false;
				return;
			}
			this.sJabber = sJabber;
		}

		private SiteOperator(SiteOperator src)
		{
			// Used by the Operator copy constructor; src.Init() runs the source's own override, so
			// an Operator source also needs a name and an OperatorAuth source its credentials.
			if(src==null || !src.Init())
			{
				bInit=false;
				return;
			}
			sSiteID = src.sSiteID;
			sJabber = src.sJabber;
		}

		public boolean Init()
		{
			return (sJabber != null && !sJabber.isEmpty());
		}

	}//SiteOperator

	/**
	 * Operator with name, avatar, status and permissions; IsOnline treats every status other than
	 * status_offline as online.
	 */
	public static class Operator extends SiteOperator
	{
		public static final int status_invis  = -1;
		public static final int status_offline = 0;
		public static final int status_online  = 1;
		public static final int status_depart  = 2;
		public int status = status_offline;
		public String sFio;
		public String sAvatar=""; //Но мы убедимся, что null тут не будет
		boolean bCanForwardOnAllOperators;
		public boolean bCanViewTyping = true;


		public static Operator create(MyJSONObject jsonobj)
		{
			// Null for empty JSON or a missing jabber or fio.
			if( jsonobj == null || jsonobj.length() == 0 )
				return null;
			Operator o = new Operator(jsonobj);
			if(!o.bInit)
				return null;
			return o;
		}

		public static Operator create(String sFio, String sJabber, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping, String sSiteID)
		{
			Operator o = new Operator(sFio, sJabber, sAvatar, bCanForwardOnAllOperators, bCanViewTyping, sSiteID);
			if(!o.bInit)
				return null;
			return o;
		}

		public static Operator create(String sFio, String sJabber, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping, int status)
		{
			Operator o = new Operator(sFio, sJabber, sAvatar, bCanForwardOnAllOperators, bCanViewTyping, status);
			if(!o.bInit)
				return null;
			return o;
		}

		public static Operator create(String sJabber, int status)
		{
			// Null for an empty jabber.
			if( sJabber == null || sJabber.isEmpty() )
				return null;
			Operator o = new Operator(sJabber, status);
			if(!o.bInit)
				return null;
			return o;
		}

		/**
		 * Leaves bInit true with null fields; getOperator builds placeholders with it.
		 */
		public Operator(){}

		public Operator(MyJSONObject jsonobj)
		{
			// The jabber is checked by the SiteOperator constructor and again by init.
			super(jsonobj.Get_str("jabber"));
			init(jsonobj);
		}

		public Operator(Operator src)
		{
			super(src);
			if(!bInit)
				return;
			sFio             = src.sFio;
			sAvatar          = src.sAvatar;
			status           = src.status;
			bCanForwardOnAllOperators = src.bCanForwardOnAllOperators;
			bCanViewTyping            = src.bCanViewTyping;
		}

		public Operator(String sJabber, int status)
		{
			super(sJabber);
			this.status = status;
		}

		public Operator(String sSiteID, String sJabber)
		{
			super(sSiteID, sJabber);
		}

		public Operator(String sFio, String sJabber, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping)
		{
			super(sJabber);
			init(sFio, sAvatar, bCanForwardOnAllOperators, bCanViewTyping);
		}

		public Operator(String sFio, String sJabber, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping, String sSiteID)
		{
			super(sSiteID, sJabber);
			init(sFio, sAvatar, bCanForwardOnAllOperators, bCanViewTyping);
			// A non-empty site id is also required.
			if( sSiteID == null || sSiteID.isEmpty() )
			{
				bInit = false;
				return;
			}
		}

		public Operator(String sFio, String sJabber, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping, int status)
		{
			super(sJabber);
			init(sFio, sAvatar, bCanForwardOnAllOperators, bCanViewTyping);
			this.status = status;
		}

		public Operator(String sFio, String sJabber, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping, String sSiteID, int status)
		{
			super(sJabber);
			init(sFio, sAvatar, bCanForwardOnAllOperators, bCanViewTyping);
			if( sSiteID == null || sSiteID.isEmpty() )
			{
				bInit = false;
				return;
			}
			this.status = status;
		}

		private void init(String sFio, String sAvatar, boolean bCanForwardOnAllOperators, boolean bCanViewTyping)
		{
			// A name is required; a null avatar becomes empty.
			if( sFio == null || sFio.isEmpty() )
			{
				bInit = false;
				return;
			}
			this.sFio              = sFio;
			this.sAvatar           = sAvatar;
			if(this.sAvatar == null)
				this.sAvatar = "";
			this.bCanForwardOnAllOperators = bCanForwardOnAllOperators;
			this.bCanViewTyping            = bCanViewTyping;
		}

		private void init(MyJSONObject jsonobj)
		{
			// canForwardOnAllOperators counts only when 1, status comes from online with offline
			// as default, and canViewTyping is true unless a value other than 1 is given.
			if( jsonobj == null || jsonobj.length() == 0 )
			{
				bInit = false;
				return;
			}
			sFio = jsonobj.Get_str("fio");
			if( sFio.isEmpty() )
			{
				bInit = false;
				return;
			}
			sJabber = jsonobj.Get_str("jabber");
			if( sJabber.isEmpty() )
			{
				bInit = false;
				return;
			}
			sAvatar = jsonobj.Get_str("avatar");
			if( sAvatar.equals("null") )
				this.sAvatar = "";
			bCanForwardOnAllOperators = jsonobj.Get_int("canForwardOnAllOperators", -1) == 1;
			status                    = jsonobj.Get_int("online", status_offline);
			bCanViewTyping =  jsonobj.Get_int("canViewTyping", 1) == 1;
		}

		public static Map<String, Operator> GetOpersMap(MyJSONObject jSite, String sMeJabber)
		{
			// Parses operators, skipping the key sMeJabber and invalid entries, and stores each
			// under its parsed jabber. Returns null only when nothing was parsed and sMeJabber was
			// absent, so an empty map means only the own operator was listed.
			Iterator<String> it_ok = jSite.keys();
			Map<String, Operator> opers = new HashMap<String, Operator>();
			boolean bMeFound = false;
			while (it_ok.hasNext()) //Разбираем список операторов
			{
				String sCurJSONOperKey = it_ok.next();

				if(sCurJSONOperKey.equals(sMeJabber))
				{
					bMeFound = true;
					continue;
				}
				MyJSONObject joCurOper = jSite.Get_obj(sCurJSONOperKey);
				Operator o = create(joCurOper);
				if(o==null)
					continue;
				opers.put(o.sJabber, o);
			}//while (it_ok.hasNext())
			if(opers.size() == 0 && !bMeFound)
				return null;
			return opers;
		}

		/**
		 * An operator is valid only with both jabber and name.
		 */
		@Override
		public boolean Init()
		{
			return (sJabber != null && !sJabber.isEmpty() && sFio != null && !sFio.isEmpty() );
		}

		public void Update(Operator newInfo)
		{
			// Copies display fields and permissions; jabber and site stay unchanged.
			this.sFio                      = newInfo.sFio;
			this.sAvatar                   = newInfo.sAvatar;
			this.status                    = newInfo.status;
			this.bCanForwardOnAllOperators = newInfo.bCanForwardOnAllOperators;
			this.bCanViewTyping            = newInfo.bCanViewTyping;
		}

		boolean IsOnline()
		{
			return status != status_offline ? true : false;
		}
	}//Operator

	/**
	 * The logged-in operator with credentials, channels and organisation.
	 */
	public static class OperatorAuth extends Operator
	{
		public String sJabberPassword;
		public String sOperatorChannel;
		public String sOperatorChannelGCM = "";
		public String sOrg;

		public  static OperatorAuth create(OperatorAuth src)
		{
			// Null when src is null or lacks a required credential.
			OperatorAuth oa = new OperatorAuth(src);
			if(!oa.bInit)
				return null;
			return oa;
		}

		public  static OperatorAuth create(Operator oper, String sJabberPassword, String sOperatorChannel, String sOrg, String sOperatorChannelGCM, int status)
		{
			OperatorAuth oa = new OperatorAuth(oper, sJabberPassword, sOperatorChannel, sOrg, sOperatorChannelGCM, status);
			if(!oa.bInit)
				return null;
			return oa;
		}

		public  static OperatorAuth create(MyJSONObject jo)
		{
			OperatorAuth o = new OperatorAuth(jo);
			if(!o.bInit)
				return null;
			return o;
		}

		public static OperatorAuth create(String sFio, String sJabber, String sJabberPassword, String sAvatar, boolean bCanForwardOnAllOperators, String sOperatorChannel, String sOrg, String sOperatorChannelGCM, int status, boolean bCanViewTyping)
		{
			OperatorAuth o = new OperatorAuth(sFio, sJabber, sJabberPassword, sAvatar, bCanForwardOnAllOperators, sOperatorChannel, sOrg, sOperatorChannelGCM, status, bCanViewTyping);
			if(!o.bInit)
				return null;
			return o;
		}

		private OperatorAuth(String sFio, String sJabber, String sJabberPassword, String sAvatar, boolean bCanForwardOnAllOperators, String sOperatorChannel, String sOrg, String sOperatorChannelGCM, int status, boolean bCanViewTyping)
		{
			// Password and organisation are required; the channel is not checked here.
			super(sFio, sJabber, sAvatar, bCanForwardOnAllOperators, bCanViewTyping);
			this.sJabberPassword   = sJabberPassword;
			this.sOrg              = sOrg;
			if(  sJabberPassword == null || sJabberPassword.isEmpty()
					|| sOrg == null || sOrg.isEmpty()
			)
			{
				bInit = false;
				return;
			}
			this.sOperatorChannel     = sOperatorChannel;
			this.sOperatorChannelGCM  = sOperatorChannelGCM;
			this.status               = status;
		}

		private OperatorAuth(OperatorAuth src)
		{
			super(src);
			if(!bInit)
				return;
			if(!src.Init())
			{
				bInit = false;
				return;
			}
			sJabberPassword   = src.sJabberPassword;
			sOperatorChannel  = src.sOperatorChannel;
			sOperatorChannelGCM = src.sOperatorChannelGCM;
			sOrg              = src.sOrg;
			status            = src.status;
		}//private OperatorAuth(OperatorAuth src)

		private OperatorAuth(Operator oper, String sJabberPassword, String sOperatorChannel, String sOrg, String sOperatorChannelGCM, int status)
		{
			// Password, organisation and channel are required; the GCM channel may be empty.
			super(oper);
			if(!bInit)
				return;

			if(  sJabberPassword == null || sJabberPassword.isEmpty()
					|| sOrg == null || sOrg.isEmpty()
					|| sOperatorChannel == null || sOperatorChannel.isEmpty()
			)
			{
				bInit = false;
				return;
			}
			this.sJabberPassword   = sJabberPassword;
			this.sOperatorChannel  = sOperatorChannel;
			this.sOperatorChannelGCM  = sOperatorChannelGCM;
			this.sOrg              = sOrg;
			this.status            = status;
		}

		private OperatorAuth(MyJSONObject jo)
		{
			// Requires operatorChannel, jabberPassword and orgID; an empty orgID clears bInit, but
			// parsing continues.
			super(jo);
			if(!bInit)
				return;
			sOperatorChannel = jo.Get_str("operatorChannel");
			if(sOperatorChannel.isEmpty())
			{
				bInit=false;
				return;
			}
			sOperatorChannelGCM = jo.Get_str("operatorChannelGCM");
			sJabberPassword        = jo.Get_str("jabberPassword");
			if(sJabberPassword.isEmpty())
			{
				bInit=false;
				return;
			}
			sOrg = jo.Get_str("orgID");
			if(sOrg.isEmpty())
			{
				bInit=false;
			}
			bCanViewTyping = jo.Get_int("canViewTyping", 1) == 1;
		}//OperatorAuth   jo

		/**
		 * Requires password, organisation and channel on top of jabber and name.
		 */
		@Override
		public boolean Init()
		{
			return    super.Init()
					&& sJabberPassword  != null   && !sJabberPassword.isEmpty()
					&& sOrg != null && !sOrg.isEmpty()
					&& sOperatorChannel != null && !sOperatorChannel.isEmpty();
		}

	}//class OperatorAuth

	/**
	 * Chat message from server JSON, a database cursor or local composition, with three
	 * timestamps: ts_server from the server, ts_local for display and ts_id for ordering.
	 */
	public static class Message {

		private static final String basic_pattern = "dd.MM.yyyy HH:mm";
		private static final String regular_space = "\\s+";
		public static final String basic_pattern_2 = "yyyy-MM-dd HH:mm:ss";
		public static final String mt_comment_text = LocaleController.getString("sistemnyy_kommentariy",
				R.string.sistemnyy_kommentariy);
		public static final String mt_operatorComment_text = LocaleController
				.getString("kommentariy_operatora", R.string.kommentariy_operatora);
		public static final String del_mess_text = LocaleController.getString("soobschenie_bylo_udaleno",
				R.string.soobschenie_bylo_udaleno);
		private static final String mt_auto = "autoMessage";
		private static final String mt_comment = "comment";
		private static final String mt_operatorComment = "operatorComment";
		private static final String mt_tab = "tab";
		private static final String mt_forward = "forward";
		private static final String mt_email = "email";
		private static final String mt_sms = "sms";
		private static final String mt_simulated = "simulated";
		/**
		 * Shared by every message parsed in the process: SetTsId uses them to keep consecutive
		 * equal server times distinct.
		 */
		private static long last_ts = 0;
		private static int inc_ts = 0;

		/**
		 * Types 0 and 10 are client-side and every other type is operator-side;
		 * convertMessToChatItem draws any type above 0 except 10 as outgoing.
		 */
		final static int type_in_comment = 10;
		final static int type_out_auto = 2;
		public final static int type_out_simulated = 3;
		public final static int type_out_comment = 4;
		public final static int type_out_tab = 7;
		public final static int type_in = 0;
		public final static int type_out = 1;
		final static int type_out_email = 5;
		final static int type_out_sms = 6;
		final static int type_out_forward = 9;
		public final static int type_out_operatorComment = 11;
		public final static int type_out_file = 8;

		/**
		 * Statuses 1 and 2 make IsShowStatus true; -1 means unknown.
		 */
		public final static int status_delivered = 0;
		public final static int status_process = 1;
		public final static int status_error = 2;
		public final static int status_readed = 3;
		public final static int status_upload = 4;

		public int status = -1;
		public String text;
		public String time;
		public String date;
		public String user;
		public String operator;
		public String sid = "";
		public int type;
		long ts_local;
		long ts_id;
		public long ts_server;
		public String filePath = "";
		public String errorMessage = "";
		public String answerVariant = "";

		public MyJSONArray phones = null;
		public MyJSONArray emails = null;
		MyJSONArray links = null;

		boolean bInit = true;

		public String getCutMessage() {
			// First 50 characters of the text, or an empty string.
			if (text == null || text.isEmpty()) return "";

			return text.length() < 50 ? text : text.substring(0, 50);
		}

		public String GetType() {
			// Label for special message types; other types show the error message when sending
			// failed, else nothing.
			switch (type) {
			case type_out_tab:
				return LocaleController.getString("otpravka_dopolnitelynoy_vkladki", R.string.otpravka_dopolnitelynoy_vkladki);
			case type_out_forward:
				return LocaleController.getString("pereklyucheniye_na_drugogo_operatora", R.string.pereklyucheniye_na_drugogo_operatora);
			case type_out_comment:
			case type_in_comment:
				return LocaleController.getString("sistemnyy_kommentariy", R.string.sistemnyy_kommentariy);
			case type_out_email:
				return "Email";
			case type_out_sms:
				return "SMS";
			case type_out_auto:
				return LocaleController.getString("avtomaticheskoe_privetstvie", R.string.avtomaticheskoe_privetstvie);
			case type_out_operatorComment:
				return LocaleController.getString("kommentariy_operatora", R.string.kommentariy_operatora);
			case type_out_simulated:
				return LocaleController.getString("imitaciya_razgovora", R.string.imitaciya_razgovora);
			}
			if (status == status_error && !errorMessage.isEmpty()) return errorMessage;
			return "";
		}

		String GetStatus() {
			switch (status) {
			case status_delivered:
				return LocaleController.getString("dostavleno", R.string.dostavleno);
			case status_readed:
				return LocaleController.getString("prochitano", R.string.prochitano);
			case status_process:
				return StrGen.G(LocaleController.getString("otpravka", R.string.otpravka), "...");
			case status_error:
				return LocaleController.getString("oshibka", R.string.oshibka);
			}
			return "";
		}

		public static List<Message> New(MyJSONObject json, String sUser) {

			// Messages in the array stored under the user's key.
			if (json == null || json.length() == 0) return null;

			return New(sUser, json.Get_arr(sUser));
		}

		public static List<Message> New(String sUser, MyJSONArray arr) {
			return New(sUser, arr, false);
		}

		public static List<Message> New(String sUser, MyJSONArray arr, boolean bOnlyClient) {
			// Invalid entries are skipped; with bOnlyClient, a batch without any incoming message
			// gives null.
			if (arr == null || arr.length() == 0) return null;

			MySimpleDateFormat format = new MySimpleDateFormat(Message.basic_pattern_2);
			List<Message> list = new ArrayList<>();
			boolean bIn = false;
			for (int i = 0; i < arr.length(); i++) {
				Message mess = New(sUser, arr.Get_jsonobj(i), format);
				if (mess != null) {
					if (mess.type == Message.type_in) bIn = true;
					list.add(mess);
				}
			}
			if (bOnlyClient && !bIn) return null;
			return list;
		}

		public static Message New(String user, MyJSONObject json, MySimpleDateFormat format) {
			Message mess = new Message(user, json, format);
			return mess.bInit ? mess : null;
		}

		public static Message New(String user, MyJSONObject json) {
			MySimpleDateFormat format = new MySimpleDateFormat(Message.basic_pattern_2);
			Message mess = new Message(user, json, format);
			return mess.bInit ? mess : null;
		}

		public static Message New(Cursor c) {
			// Column 4 holds the text, except for file messages, where it is the URL and the text
			// becomes what getFileNameFromUrl returns for it. Other columns: 1 user, 2 operator, 3
			// type, 5 time, 6 date, 7 to 9 timestamps, 10 status, 11 sid, 12 to 14 JSON arrays, 15
			// answer variant.
			int type = c.getInt(3);
			String filepath = c.getString(4);
			String filename;
			if (type == type_out_file) {
				filename = AndroidUtilities.getFileNameFromUrl(filepath, "");
			} else {
				filename = filepath;
				filepath = "";
			}
			return New(c.getString(1), c.getInt(3), filename, filepath, c.getString(5), c.getString(6), c.getString(2),
					c.getLong(7), c.getLong(8), c.getLong(9), c.getInt(10), c.getString(11),
					MyJSONArray.create(c.getString(12)), MyJSONArray.create(c.getString(13)),
					MyJSONArray.create(c.getString(14)), c.getString(15));
		}

		public static Message New(String sUser, int type, String filename, String filepath, String time, String date,
				String operator, long ts_local, long ts_server, long ts_id, int status, String sid, MyJSONArray phones,
				MyJSONArray emails, MyJSONArray links, String sAnswerVariant) {
			Message mess = new Message(sUser, type, filename, filepath, time, date, operator, ts_local, ts_server,
					ts_id, status, sid, phones, emails, links, sAnswerVariant);
			return mess.bInit ? mess : null;
		}

		public Message(String sUser, int nType, String sFile, String filepath, String sTime, String sData,
				String sOperator, long ts_local, long ts_server, long ts_id, int status, String sid,
				MyJSONArray phones, MyJSONArray emails, MyJSONArray links, String sAnswerVariant) {
			// Negative types are invalid. Client-side types and types from 7 up need time and
			// date, while types 1 to 6 accept missing ones as empty. Text, operator and sid are
			// required, and auto messages lose their HTML markers.
			this.type = nType;
			if (isBadType(nType)) {
				bInit = false;
				return;
			}
			this.text = sFile;
			this.filePath = filepath;
			this.time = sTime;
			this.date = sData;
			if (this.type < type_out || this.type >= type_out_tab) {
				if (sTime == null || sTime.isEmpty()) {
					bInit = false;
					return;
				}
				if (this.date == null || this.date.isEmpty()) {
					bInit = false;
					return;
				}
			}
			else {
				if (sTime == null) {
					this.time = "";
				}
				if (sData == null) {
					this.date = "";
				}
			}
			this.operator = sOperator;
			this.user = sUser;
			if (sFile == null || sFile.isEmpty() || sOperator == null || sOperator.isEmpty()) {
				bInit = false;
				return;
			}
			if (sid == null || sid.isEmpty()) {
				bInit = false;
				return;
			}
			this.sid = sid;
			this.ts_local = ts_local;
			this.ts_server = ts_server;
			this.ts_id = ts_id;
			this.status = status;
			this.phones = phones;
			this.emails = emails;
			this.links = links;
			this.answerVariant = sAnswerVariant;
			cutHtmlBlockAutoMessage();
		}

		public Message(String sPatern) {
			date = sPatern;
		}

		public Message() {
		}

		public Message(Message holder) {
			// Copy with null phone, email and link arrays replaced by empty ones.
			this.type = holder.type;
			this.text = holder.text;
			this.filePath = holder.filePath;
			this.time = holder.time;
			this.date = holder.date;
			this.operator = holder.operator;
			this.user = holder.user;
			this.ts_local = holder.ts_local;
			this.ts_server = holder.ts_server;
			this.ts_id = holder.ts_id;
			this.status = holder.status;
			this.sid = holder.sid;
			this.phones = holder.phones;
			this.emails = holder.emails;
			this.links = holder.links;
			if (phones == null) this.phones = MyJSONArray.create();
			if (emails == null) this.emails = MyJSONArray.create();
			if (links == null) this.links = MyJSONArray.create();
			this.answerVariant = holder.answerVariant;
			this.errorMessage = holder.errorMessage;
		}

		public Message(String pUser, MyJSONObject object, MySimpleDateFormat format) {
			// Parses one JSON message; operator, text and id are required. whoSend operator or
			// client sets the side, an unknown value invalidates the message, and an empty one
			// leaves type 0. Outgoing messages are refined by messageType, and other.act equal to
			// 0 makes a comment of either side, except operator comments. Status is 0 for
			// delivered, 3 for readed, else -1.
			if (object == null || object.length() == 0) {
				bInit = false;
				return;
			}
			this.operator = object.Get_str("operator");
			if (operator.isEmpty()) {
				bInit = false;
				return;
			}
			this.text = object.Get_str("text");
			if (this.text.isEmpty()) {
				bInit = false;
				return;
			}
			this.user = pUser;
			String sType = object.Get_str("whoSend");
			if (!sType.isEmpty())
				switch (sType) {
				case "operator":
					type = type_out;
					break;
				case "client":
					type = type_in;
					break;
				default:
					bInit = false;
				}
			if (type == type_out) {
				switch (object.Get_str("messageType")) {
				case mt_comment:
					type = type_out_comment;
					break;
				case mt_operatorComment:
					type = type_out_operatorComment;
					break;
				case mt_tab:
					type = type_out_tab;
					break;
				case mt_sms:
					type = type_out_sms;
					break;
				case mt_email:
					type = type_out_email;
					break;
				case mt_auto:
					type = type_out_auto;
					break;
				case mt_forward:
					type = type_out_forward;
					break;
				case mt_simulated:
					type = type_out_simulated;
					break;
				}

				MyJSONObject jOther = object.Get_obj("other");

				if (jOther != null && type != type_out_operatorComment && jOther.Get_int("act", -1) == 0) type = type_out_comment;
			}
			else {
				if (mt_comment.equals(object.Get_str("messageType"))) {
					type = type_in_comment;
				}

				MyJSONObject jOther = object.Get_obj("other");

				if (jOther != null && jOther.Get_int("act", -1) == 0) type = type_in_comment;
			}

			// Timestamps are set from dt before the sid check, so ts_id, date and time exist even
			// for rejected messages.
			SetTsId(object.Get_str("dt"), format);
			this.sid = object.Get_str("id");
			if (this.sid.isEmpty()) {
				bInit = false;
				return;
			}

			MyJSONObject other = object.Get_obj("other");

			if (other != null) {
				this.phones = other.Get_arr("phoneList");
				this.emails = other.Get_arr("emailList");
				this.links = other.Get_arr("linkList");
			}

			String status = object.Get_str("status");

			if (status.equals("delivered"))
				this.status = status_delivered;
			else if (status.equals("readed")) this.status = status_readed;

			cutHtmlBlockAutoMessage();
		}

		public void SetTsId(String pTimeServer, MySimpleDateFormat format) {
			// Parses dt in the yyyy-MM-dd HH:mm:ss pattern into ts_id.
			this.ts_id = format.Parse(pTimeServer, basic_pattern_2);
			SetTsId(ts_id, format, pTimeServer);
		}

		private void SetTsId(long pId, MySimpleDateFormat format, String pTimeServer) {
			// ts_server takes the parsed value. The server time is read as GMT+03:00 and
			// reformatted in the formatter's zone to get ts_local; if that fails, ts_local is
			// ts_id plus G.diffMSec cut to whole seconds and capped at the current time. date and
			// time are then taken from ts_local.
			this.ts_id = pId;

			this.ts_server = ts_id;

			SimpleDateFormat serverFormat = new SimpleDateFormat(basic_pattern_2);
			serverFormat.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));

			String sTime = "";

			try {
				Date newDate = serverFormat.parse(pTimeServer);
				TimeZone tz = format.getTimeZone();
				SimpleDateFormat localFormat = new SimpleDateFormat(basic_pattern_2);
				localFormat.setTimeZone(tz);
				sTime = localFormat.format(newDate);
			} catch (Exception e) {
			}
			if (sTime.isEmpty()) {
				ts_local = Long.valueOf(String.format("%s%s", String.valueOf(this.ts_id + G.diffMSec).substring(0, 10),
						"000"));
				if (ts_local > System.currentTimeMillis()) ts_local = System.currentTimeMillis();
			}
			else ts_local = format.Parse(sTime, basic_pattern_2);

			// Equal consecutive times get increasing offsets: three messages at time T become T,
			// T+1 and T+2, and a different time resets the counter.
			if (this.ts_id == last_ts) {
				inc_ts++;
				this.ts_id = last_ts + inc_ts;
			}
			else {
				last_ts = this.ts_id;
				inc_ts = 0;
			}

			String sDateTime = format.Format(ts_local, basic_pattern);

			// The dd.MM.yyyy HH:mm text splits at the space into date and time.
			String array[] = sDateTime.split(regular_space);

			this.date = array[0];
			this.time = array[1];
		}

		private void cutHtmlBlockAutoMessage() {
			// Only auto messages: when the text has %html% or %block% markers they are removed,
			// the HTML is reduced to plain text and trimmed, and a text that ends up empty
			// invalidates the message.
			if (type != type_out_auto || text == null || text.isEmpty()) return;

			if (text.contains("%html%") || text.contains("%block%")) {

				text = text.replace("%html%", "");
				text = text.replace("%block%", "");

				text = stripHtml(text);

				text = text.trim();

				if (text.isEmpty()) bInit = false;
			}
		}

		private String stripHtml(String html) {
			// Uses the flag-taking Html.fromHtml from API level N and the older overload below it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
			}
			else {
				return Html.fromHtml(html).toString();
			}
		}

		private String md5(String s) {
			// Lowercase hex MD5 of the string's default-charset bytes, two digits per byte; the
			// current time in milliseconds if MD5 is unavailable.
			try {

				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(s.getBytes());
				byte messageDigest[] = digest.digest();

				StringBuilder hexString = new StringBuilder();
				for (byte aMessageDigest : messageDigest) {
					String h = Integer.toHexString(0xFF & aMessageDigest);
					while (h.length() < 2)
						h = String.format("%s%s", "0", h);
					hexString.append(h);
				}
				return hexString.toString();

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return String.valueOf(System.currentTimeMillis());
		}

		private String generateFakeId() {
			// fakeid_ followed by the MD5 of up to nine random characters with codes 32 to 127 and
			// the current milliseconds. Such sids are not numeric, so UpdateMessagesStatus skips
			// them.
			Random r = new Random();
			StringBuilder stringBuilder = new StringBuilder();
			int i = r.nextInt(10);
			for (int j = 0; j < i; j++) {
				stringBuilder.append((char) (32 + r.nextInt(96)));
			}
			stringBuilder.append(System.currentTimeMillis());
			return String.format("%s%s", "fakeid_", md5(stringBuilder.toString()));
		}

		public Message(String sUser, String sOperator, int nType, String sText, String sFile, long ts_id, int status,
				String sid, String sAnswerVariant) {
			// Locally composed message: ts_local is now cut to whole seconds, date and time are
			// formatted from it, ts_server is ts_local minus G.diffMSec, and a missing sid gets a
			// generated fakeid_ value.
			this.type = nType;
			this.operator = sOperator;
			this.user = sUser;
			this.text = sText;
			this.filePath = sFile;
			this.time = "";
			this.ts_local = Long.valueOf(String.format("%s%s", String.valueOf(System.currentTimeMillis()).substring(0, 10),
					"000"));
			this.date = new MySimpleDateFormat("dd.MM.yyyy").Format(this.ts_local);
			this.time = new MySimpleDateFormat("HH:mm").Format(this.ts_local);
			this.ts_server = this.ts_local - G.diffMSec;
			this.ts_id = ts_id;
			this.status = status;
			if (sid == null || sid.isEmpty())
				this.sid = generateFakeId();
			else
				this.sid = sid;
			this.answerVariant = sAnswerVariant;
		}

		public void Update(Message newMess) {
			// Takes sid, text, status, type and error message from the newer copy.
			this.sid = newMess.sid;
			this.text = newMess.text;
			this.status = newMess.status;
			this.type = newMess.type;
			this.errorMessage = newMess.errorMessage;
		}

		void UpdateTsId(Message newMess) {
			// ts_server is set from the new message's ts_id, like ts_id itself.
			this.ts_id = newMess.ts_id;
			this.ts_server = newMess.ts_id;
			this.ts_local = newMess.ts_local;
			this.date = newMess.date;
			this.time = newMess.time;
			this.errorMessage = newMess.errorMessage;
		}

		@Override
		public String toString() {
			return this.user + " ; " + GetType() + " ; " + this.operator + " ; " + this.text + " ; " + GetStatus()
					+ " ; " + this.links + " ; " + this.phones + " ; " + this.emails;
		}

		private boolean isBadType(int nType) {
			return nType < 0;
		}

		public boolean IsShowStatus() {
			// Status shows while sending or after an error.
			return status == status_process || status == status_error;
		}
	}
}
