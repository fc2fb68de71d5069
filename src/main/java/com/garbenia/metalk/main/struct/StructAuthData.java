/*
 * Holds what the operator app gets at sign-in: credentials, notification channels, organisation
 * id, sync timestamps and the last stored message id, plus per-site data when built from a site
 * map. Three constructors fill it from different sources. The first takes every scalar value
 * directly. The second takes only login, password, last message id, time and status, and sets the
 * other strings to empty. The third takes the site map and lists, and reads credentials, channels,
 * org and status from the operator auth record. Only the first leaves launch_main at its default
 * of true.
 */
package com.garbenia.metalk.main.struct;

import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.db.uicollection.Messenger;
import com.garbenia.metalk.core.db.uicollection.struct.StructGetSiteMap;
import com.garbenia.metalk.core.db.uicollection.tabs.Tab;
import com.garbenia.metalk.core.notif.struct.StructUserMess;

import java.util.List;
import java.util.Map;

// структура данных приложения полного функционала, получаемая при авторизации
public class StructAuthData {
    public MyJSONObject authData; 	// авторизационный пакет
    public String login;		 	// логин оператора
    public String pass;			 	// пароль оператора
    public String operatorChannel;	// канал центра уведомлений
    public String operatorChannelGCM;	// канал центра уведомлений
    public String org;					// уникальный идентификатор организации
    public String tag;					// таймштамп данных по всем сайтам
    public String time;					// время таймштампа
    public String push_tag;				// таймштамп для секции push/dialogs
    public String push_time;			// время таймштампа для секция push/dialogs
    /**
     * Passed in by the first two constructors; the third sets it to -1.
     */
    public long   last_mess_id;			// последнее сохраненное ид сообщения
    public long   diff_msec;			// УРЗ
    public int   operatorStatus;		// текущий статус оператора
    public boolean canViewReferers;
    public boolean canViewAllClients;
    public boolean canForwardOnAllOperators;
    public boolean canExportChat;
    public boolean canBan;
    /**
     * Only the first constructor sets this, so objects built by the other two keep -1.
     */
    public long local_time=-1;
    /**
     * No constructor changes this, so it starts false in every case.
     */
    public boolean auth_flag = false; // флаг первой авторизации
    public boolean launch_main = true; // флаг запуска главной формы

    /**
     * This field and the collection fields below are filled only by the third constructor and stay
     * null after the other two.
     */
    public Map<String,Messenger> messengers;
    public List<StructUserMess> missChats; // запрашиваемые чаты
    public List<String[]> phoneSources, emailSources; // источники

    public UICollection.OperatorAuth operatorAuth; // оператор
    /**
     * From sites through templs, each field holds the same map object as the matching
     * StructGetSiteMap field, so changes made through either are seen by both.
     */
    public Map<String, UICollection.Site> sites; // сайты
    public Map<String, List<String>> qcategories; // тематики
    public Map<String, List<UICollection.SiteOperator>> operators;
    public Map<String, List<Tab>> payments; // вкладка платежей
    public Map<String, List<Tab>> forms; // вкладка форм
    public Map<String, List<Tab>> htmls; // вкладка HTML
    public Map<String, List<UICollection.TemplCategory>> templsCat;
    public Map<String, Map<String, Map<String, List<UICollection.Template>>>> templs;
    public Map<String,UICollection.Operator> opers;
    public MyJSONArray usersWithEmail;



    /**
     * Fills every scalar field from its arguments and leaves the collections null.
     */
    public StructAuthData(String login, String pass, String operatorChannel,
                          String operatorChannelGCM, String org, String tag,
                          String time, String push_tag, String push_time,
                          long local_time, long last_mess_id, long diff_msec,
                          int operatorStatus) {
        this.login=login; this.pass=pass; this.operatorChannel = operatorChannel; this.operatorChannelGCM = operatorChannelGCM; this.org = org;
        this.tag = tag; this.time = time; this.push_tag = push_tag; this.push_time = push_time;
        this.local_time=local_time;this.last_mess_id = last_mess_id; this.diff_msec = diff_msec;
        this.operatorStatus = operatorStatus;
    }

    /**
     * Short form: tag, push tag, push time, org and both channels become empty strings rather than
     * null, and launch_main is turned off.
     */
    public StructAuthData(String login, String pass, long last_mess_id,
                          String time, int operatorStatus) {
        this.tag = ""; this.push_tag = ""; this.push_time = ""; this.org = "";
        this.operatorChannel = ""; this.operatorChannelGCM = "";
        this.launch_main = false;
        this.login=login; this.pass=pass;
        this.last_mess_id = last_mess_id;
        this.time = time;
        this.operatorStatus = operatorStatus;
    }



    /**
     * operatorAuth and siteMap must be non-null because their fields are read directly, while the
     * remaining arguments are stored as given, null included.
     */
    public StructAuthData(UICollection.OperatorAuth operatorAuth, StructGetSiteMap siteMap,
                          Map<String, UICollection.Operator> opers, List<StructUserMess> missChats, List<String[]> phoneSources,
                          List<String[]> emailSources, Map<String,Messenger> messengers, MyJSONArray usersWithEmail)
    {
        // Here time is blanked as well, unlike in the short constructor, which takes it as an
        // argument.
        this.tag = ""; this.time = ""; this.push_tag = ""; this.push_time = "";
        this.last_mess_id = -1;
        this.launch_main = false;

        this.operatorAuth	= operatorAuth;
        this.sites			= siteMap.sites;
        this.qcategories	= siteMap.qcategories;
        this.operators		= siteMap.operators;
        this.payments		= siteMap.payments;
        this.forms			= siteMap.forms;
        this.htmls			= siteMap.htmls;
        this.templsCat		= siteMap.templsCat;
        this.templs			= siteMap.templs;
        this.opers          = opers;
        this.missChats      = missChats;
        this.phoneSources   = phoneSources;
        this.emailSources   = emailSources;
        this.messengers     = messengers;
        this.usersWithEmail=usersWithEmail;

        // Unlike in the other constructors, these values come from the auth record instead of
        // separate arguments.
        this.login = operatorAuth.sJabber;
        this.pass = operatorAuth.sJabberPassword;
        this.operatorChannel = operatorAuth.sOperatorChannel;
        this.operatorChannelGCM = operatorAuth.sOperatorChannelGCM;
        this.org = operatorAuth.sOrg;
        this.operatorStatus = operatorAuth.status;
    }
}
