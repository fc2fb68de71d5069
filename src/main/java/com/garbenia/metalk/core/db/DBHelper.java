/*
 * Defines the local SQLite database for users, messages, sites, operators, templates, chat tabs,
 * sources and messengers. It holds table and column names, column positions for reading cursors,
 * CREATE statements, and select templates whose %s slots callers fill with String.format. onCreate
 * builds the whole current schema in one pass. onUpgrade runs steps keyed on the old and new
 * version numbers, then calls checkTableColumns, which reads the live column names through
 * getColumns and runs the ALTER statement for each listed column that is missing. The constructor
 * fills those column lists, so they exist before the framework calls onUpgrade.
 */
package com.garbenia.metalk.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garbenia.metalk.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLiteOpenHelper calls onCreate when the database file has no schema yet, and onUpgrade when the
 * stored version is lower than the version passed to super.
 */
public class DBHelper extends SQLiteOpenHelper
	{
	/**
	 * These are the column names of the messengers table. The CREATE statements in onCreate and
	 * onUpgrade spell the same names as literals, so renaming a constant here does not rename the
	 * column.
	 */
	public static final String messengers_key = "key";
	public static final String messengers_descr = "descr";
	public static final String messengers_iconClass = "iconClass";
	public static final String messengers_color = "color";
	/**
	 * The positions follow the CREATE order: key, descr, iconClass, color.
	 */
	public static final int messengers_key_i = 0;
	public static final int messengers_descr_i = 1;
	public static final int messengers_iconClass_i = 2;
	public static final int messengers_color_i = 3;

	/**
	 * These tables are created in onCreate; table names are package-private.
	 */
	static final String tb_u = "users",
						tb_m = "messages",
						tb_mlh = "mess_load_hist",
						tb_sites = "sites",
						tb_sites_qcateg = "sites_qcateg",
						tb_sites_templs_cat = "sites_templs_cat",
						tb_sites_templs =  "sites_templs",
						tb_sites_opers = "sites_opers",
						tb_opers = "opers",
						tb_chat_tabs = "chat_tabs",
						tb_chatopers = "chat_opers",
						tb_sources = "sources";
	/**
	 * This is the only table name here declared public.
	 */
	public static final String tb_messengers = "messengers";

	/**
	 * These names are declared in a different order from the users CREATE statement; the u_i_
	 * positions below follow the CREATE order, not this list.
	 */
	static final String u_username = "username",
			u_talkid = "talkid",
	                    u_type = "type",
	                    u_online = "online",
	                    u_switch = "switch",
	                    u_descr = "descr",
	                    u_siteid = "siteid",
	                    u_mess = "mess",
	                    u_haveNoAnswer = "haveNoAnswer",
		            u_lastMessageFromUser = "lastMessageFromUser",
	                    u_mess_date = "mess_date",
	                    u_mess_notif = "mess_notif",
	                    u_phone = "phone",
	                    u_email = "email",
	                    u_ban = "ban",
	                    u_skype = "skype",
	                    u_last_title = "last_title",
	                    u_last_url = "last_url",
			    u_lastReferer = "lastReferer",
	                    u_referrer = "referrer",
	                    u_referrerFull = "referrerFull",
	                    u_target = "target",
	                    u_ip = "ip",
	                    u_query = "query",
	                    u_mess_ts = "mess_ts",
	                    u_browser = "browser",
	                    u_country = "country",
	                    u_city = "city",
	                    u_custom = "custom",
	                    u_custom_data = "custom_data",
			    u_linkToClientInApplication = "linkToClientInApplication",
	                    u_category = "category",
	                    u_loadhist = "load_hist",
	                    u_orgid = "orgid",
	                    u_photo = "photo",
	                    u_messenger_opt = "messenger_opt",
	                    u_cc = "cc",
	                    u_displayDescr = "displayDescr",
	                    u_flag = "flag",
	                    u_answerVariants = "answerVariants",
	                    u_utcTimeZone = "utcTimeZone",
	                    u_deviceType = "deviceType",
	                    u_device = "device",
			    u_utm = "utm",
			    u_dialog = "dialog",
			    u_lastMessageSender = "lastMessageSender";

	/**
	 * Each value is one more than the previous, giving positions in a SELECT * row of users as
	 * built by q_create_u: username is 0, cc is 34, dialog is 42 and lastMessageSender is 45.
	 * ALTER TABLE appends columns at the end of an existing table, so an upgraded database can
	 * hold columns in a different order than these positions assume.
	 */
	static final int u_i_username = 0,
			u_i_talkid = u_i_username + 1,
			u_i_type = u_i_talkid + 1,
			u_i_online = u_i_type + 1,
			u_i_switch = u_i_online + 1,
			u_i_descr = u_i_switch + 1,
			u_i_siteid = u_i_descr + 1,
			u_i_mess = u_i_siteid + 1,
			u_i_mess_date = u_i_mess + 1,
			u_i_mess_notif = u_i_mess_date + 1,
			u_i_phone = u_i_mess_notif + 1,
			u_i_email = u_i_phone + 1,
			u_i_last_title = u_i_email + 1,
			u_i_last_url = u_i_last_title + 1,
			u_i_referrer = u_i_last_url + 1,
			u_i_referrerFull = u_i_referrer + 1,
			u_i_target = u_i_referrerFull + 1,
			u_i_ip = u_i_target + 1,
			u_i_query = u_i_ip + 1,
			u_i_mess_ts = u_i_query + 1,
			u_i_browser = u_i_mess_ts + 1,
			u_i_country = u_i_browser + 1,
			u_i_city = u_i_country + 1,
			u_i_ban = u_i_city + 1,
			u_i_custom = u_i_ban + 1,
			u_i_category = u_i_custom + 1,
			u_i_skype = u_i_category + 1,
			u_i_loadhist = u_i_skype + 1,
			u_i_customdata = u_i_loadhist + 1,
			u_i_orgid = u_i_customdata + 1,
			u_i_haveNoAnswer = u_i_orgid + 1,
			u_i_lastMessageFromUser = u_i_haveNoAnswer + 1,
			u_i_photo = u_i_lastMessageFromUser + 1,
			u_i_messenger_opt = u_i_photo + 1,
			u_i_cc = u_i_messenger_opt + 1,
			u_i_displayDescr = u_i_cc + 1,
			u_i_flag = u_i_displayDescr + 1,
			u_i_answerVariants = u_i_flag + 1,
			u_i_utcTimeZone = u_i_answerVariants + 1,
			u_i_deviceType = u_i_utcTimeZone + 1,
			u_i_device = u_i_deviceType + 1,
			u_i_utm = u_i_device + 1,
			u_i_dialog = u_i_utm + 1,
			u_i_lastReferer = u_i_dialog + 1,
			u_i_linkToClientInApplication = u_i_lastReferer + 1,
			u_i_lastMessageSender = u_i_linkToClientInApplication + 1;
	            

	/**
	 * Index names on the messages table, used only by the CREATE INDEX statements below.
	 */
	static private final String m_idx_user = "m_idx_user", m_idx_tsid = "m_idx_tsid", m_idx_sid = "m_idx_sid";
	static final String m_id = "id", m_user = "user", m_oper = "oper", m_type = "type", m_text = "text",
	                    m_time = "time", m_date = "date", m_tsl = "ts_l", m_tss = "ts_s", m_tsid = "ts_id", m_status = "status", m_sid = "s_id", m_phones = "phones", m_emails = "email", m_links = "links", m_answerVariantId = "answer_variant_id";
	/**
	 * Numbering starts at 1 because column 0 is the autoincrement id, and it runs to
	 * answer_variant_id at 15. fill_m reads by the same positions.
	 */
	static final int m_i_user=1, m_i_oper=m_i_user+1, m_i_type=m_i_oper+1,
	                 m_i_text=m_i_type+1, m_i_time=m_i_text+1, m_i_date=m_i_time+1,
	                 m_i_tsl=m_i_date+1, m_i_tss=m_i_tsl+1, m_i_tsid=m_i_tss+1, m_i_status=m_i_tsid+1,
	                 m_i_sid=m_i_status+1,
	                 m_i_phones=m_i_sid+1,
	                 m_i_emails=m_i_phones+1,
	                 m_i_links=m_i_emails+1,
	m_i_answerVariantId=m_i_links+1;

	/**
	 * Columns of the load-history table, one row per user.
	 */
	static final String mlh_user = "user", mlh_tsfrom = "ts_from", mlh_tsto = "ts_to",
	                    mlh_fend = "fend";
	/**
	 * Position 0 is the user column, the primary key, so ts_from starts at 1 and fend is 3.
	 */
	static final int mlh_i_tsfrom=1, mlh_i_tsto=mlh_i_tsfrom+1, mlh_i_fend=mlh_i_tsto+1;
	static private final String mlh_idx_user = "mlh_idx_user";

	static final String opers_jabber = "jabber",
	                    opers_fio = "fio",
	                    opers_avatar = "avatar",
	                    opers_canforwardonalloperators = "canForwardOnAllOperators",
	                    opers_online = "online",
	                    opers_canViewTyping = "canViewTyping";
	/**
	 * The positions match the column order of q_create_opers.
	 */
	static final int opers_i_jabber = 0,
	                 opers_i_fio = 1,
	                 opers_i_avatar = 2,
	                 opers_i_canforwardonalloperators = 3,
	                 opers_i_online = 4,
	opers_i_canViewTyping = 5;

	/**
	 * Names of the two indexes on sites_opers, one per column.
	 */
	static private final String sites_opers_idx_jabber = "sites_opers_idx_jabber",
				    sites_opers_idx_siteid = "sites_opers_idx_siteid";
	static final String sites_opers_siteid = "siteid",
			    sites_opers_jabber = "jabber";
	/**
	 * siteid is at 0 and jabber at 1, as in q_create_sites_opers.
	 */
	static final int sites_opers_i_siteid = 0,
			 sites_opers_i_jabber = sites_opers_i_siteid+1;

	static final String sites_id = "id",
			    sites_domain = "domain",
			    sites_clientdatakeys = "client_data_keys",
			    sites_free = "free",
				sites_crm_manual_export = "crm_manual_export",
			    sites_weight = "weight";
	/**
	 * weight is 4 and crm_manual_export is 5, matching the CREATE order rather than the order of
	 * the name constants above.
	 */
	static final int sites_i_id = 0,
			 sites_i_domain = sites_i_id+1,
			 sites_i_clientdatakeys = sites_i_domain+1,
			 sites_i_free = sites_i_clientdatakeys+1,
			 sites_i_weight = sites_i_free + 1,
			sites_i_crm_manual_export = sites_i_weight + 1;

	static final String sites_qcateg_siteid = "siteid",
			    sites_qcateg_name = "name";
	/**
	 * siteid is at 0 and name at 1, as in q_create_sites_qcateg.
	 */
	static final int sites_categ_i_siteid = 0,
			 sites_categ_i_name = sites_categ_i_siteid+1;

	static final String sites_templs_cat_id = "id",
			sites_templs_cat_siteid = "siteid",
			sites_templs_cat_descr = "descr";
	/**
	 * siteid comes first at 0 and id second at 1 because q_create_sites_templs_cat creates them in
	 * that order, the reverse of the name declarations.
	 */
	static final int sites_templs_cat_i_siteid = 0,
			sites_templs_cat_i_id = 1,
			sites_templs_cat_i_descr = 2;

	static final String sites_templs_catid = "cat_id",
	        sites_templs_messtype = "mess_type",
	        sites_templs_id = "id",
	        sites_templs_text = "text",
	        sites_templs_system = "system",
	        sites_templs_name = "name",
	        sites_templs_block = "block",
	        sites_templs_html = "html",
	        sites_templs_type = "type",
	        sites_templs_siteid = "siteid";

	/**
	 * The ten positions follow q_create_sites_templs from cat_id at 0 to siteid at 9.
	 */
	static final int sites_templs_i_catid = 0,
			 sites_templs_i_messtype = 1,
			 sites_templs_i_id = 2,
			 sites_templs_i_text = 3,
			 sites_templs_i_system = 4,
			 sites_templs_i_name = 5,
			 sites_templs_i_block = 6,
			 sites_templs_i_html = 7,
			 sites_templs_i_type = 8,
			 sites_templs_i_siteid = 9;

	static final String sources_type = "type", sources_s1 = "s1", sources_s2 = "s2";
	/**
	 * The positions are type 0, s1 1 and s2 2, as in q_create_sources.
	 */
	static final int sources_i_type=0, sources_i_s1=sources_i_type+1, sources_i_s2=sources_i_s1+1;
	/**
	 * These are values stored in the sources type column, not column names.
	 */
	static final String src_type_phone = "phone", src_type_email = "email";

	/**
	 * This is passed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade on an
	 * existing file with the stored number as oldVersion and this number as newVersion.
	 */
	public static final int version = 22;
	/**
	 * The replace removes the hyphen, so the base name is metalk_; the constructor appends a
	 * suffix, giving one database file per suffix.
	 */
	static private final String db_name = "me-talk_".replace("-", "");
	static private final String tb_m2 = "messages_2";

	static final String chat_tabs_id = "id";
	static final String chat_tabs_title = "title";
	static final String chat_tabs_sum_type = "sum_type";
	static final String chat_tabs_sum_fixed = "sum_fixed";
	static final String chat_tabs_type = "type";
	static final String chat_tabs_siteid = "siteid";
	/**
	 * The positions follow q_create_chat_tabs from id at 0 to siteid at 5.
	 */
	static final int chat_tabs_i_id = 0, chat_tabs_i_title = 1, chat_tabs_i_sum_type = 2, chat_tabs_i_sum_fixed = 3, chat_tabs_i_type = 4, chat_tabs_i_siteid = 5;

	static private String chatopers_siteid    = "siteid",
		chatopers_overall   = "overall",
		chatopers_jabber    = "jabber",
		chatopers_lastmess  = "last_mess",
		chatopers_lastdate  = "last_date",
		chatopers_notif     = "notif";
	/**
	 * Column names of chat_opers, used only by q_create_chatopers.
	 */
	static private String chatopers_messts     = "mess_ts";
	/**
	 * The positions follow q_create_chatopers: siteid 0 through mess_ts 6.
	 */
	static final int chatopers_i_siteid    = 0,
		chatopers_i_overall   = 1,
		chatopers_i_jabber    = 2,
		chatopers_i_lastmess  = 3,
		chatopers_i_lastdate  = 4,
		chatopers_i_notif     = 5,
		chatopers_i_messts    = 6;

	/**
	 * The database is not opened here; SQLiteOpenHelper opens it on the first request for a
	 * readable or writable database, and that is when onCreate or onUpgrade runs. Field
	 * initializers, including the four update lists, run right after super and before this body,
	 * so the lists are non-null when filled.
	 */
	DBHelper(Context context, String sDBSuffix)
		{
		super(context, db_name + sDBSuffix, null, version);
		// Each entry is a pair: the column name that checkTableColumns looks up in the live table,
		// and the ALTER statement that adds it. These users defaults equal the ones in q_create_u,
		// so upgraded rows start with the same values as fresh ones.
		usersUpdateFields.add(Arrays.asList("cc", "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_cc + "` INTEGER DEFAULT 0"));
		usersUpdateFields.add(Arrays.asList("displayDescr", "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_displayDescr + "` TEXT NOT NULL DEFAULT ''"));
		usersUpdateFields.add(Arrays.asList("flag", "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_flag + "` TEXT NOT NULL DEFAULT ''"));
		usersUpdateFields.add(Arrays.asList("answerVariants", "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_answerVariants + "` TEXT NOT NULL DEFAULT ''"));
		usersUpdateFields.add(Arrays.asList("utcTimeZone", "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_utcTimeZone + "` INTEGER NOT NULL DEFAULT -1"));
		usersUpdateFields.add(Arrays.asList("deviceType", "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_deviceType + "` TEXT NOT NULL DEFAULT ''"));
		usersUpdateFields.add(Arrays.asList("device", "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_device + "` TEXT NOT NULL DEFAULT ''"));
		usersUpdateFields.add(Arrays.asList("utm", "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_utm + "` TEXT NOT NULL DEFAULT ''"));
		usersUpdateFields.add(Arrays.asList("dialog", "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_dialog + "` TEXT NOT NULL DEFAULT ''"));

		// The sites entries add columns that may be missing from sites tables created by older
		// schema versions.
		sitesUpdateFields.add(Arrays.asList("client_data_keys", "ALTER TABLE `" + tb_sites + "` ADD COLUMN `" + sites_clientdatakeys + "` TEXT DEFAULT ''"));
		sitesUpdateFields.add(Arrays.asList("free", "ALTER TABLE `" + tb_sites + "` ADD COLUMN `" + sites_free + "` INTEGER DEFAULT 1"));
		sitesUpdateFields.add(Arrays.asList("weight", "ALTER TABLE `" + tb_sites + "` ADD COLUMN `" + sites_weight + "` TEXT NOT NULL DEFAULT 0"));
		sitesUpdateFields.add(Arrays.asList("crm_manual_export", "ALTER TABLE `" + tb_sites + "` ADD COLUMN `" + sites_crm_manual_export + "` TEXT NOT NULL DEFAULT 0"));

		// Adds answer_variant_id to messages. It is NOT NULL here, while q_create_m declares it
		// without a default.
		messagesUpdateFields.add(Arrays.asList("answer_variant_id", "ALTER TABLE `" + tb_m + "` ADD COLUMN `" + m_answerVariantId + "` TEXT NOT NULL DEFAULT ''"));

		// New operator rows get canViewTyping 1 when the column is added by this step.
		opersUpdateFields.add(Arrays.asList("canViewTyping", "ALTER TABLE `" + tb_opers + "` ADD COLUMN `" + opers_canViewTyping + "` INTEGER NOT NULL DEFAULT 1"));
		}

	/**
	 * The primary key is the (username, talkid) pair, so one username can have several rows with
	 * different talkids, and inserting an existing pair fails.
	 */
	private final String q_create_u = new String(
		"CREATE TABLE " + tb_u + " (" +
			u_username + " TEXT NOT NULL," +
			u_talkid + " TEXT(35) NOT NULL," +
			u_type + " INTEGER NOT NULL," +
			u_online + " INTEGER NOT NULL," +
			u_switch + " INTEGER NOT NULL," +
			u_descr + " TEXT NOT NULL," +
			u_siteid + " TEXT NOT NULL," +
			u_mess + " TEXT," +
			u_mess_date + " TEXT(15)," +
			u_mess_notif + " INTEGER DEFAULT -1," +
			u_phone + " TEXT(30)," +
			u_email + " TEXT," +
			u_last_title + " TEXT," +
			u_last_url + " TEXT," +
			u_referrer + " TEXT," +
			u_referrerFull + " TEXT," +
			u_target + " TEXT," +
			u_ip + " TEXT(50)," +
			u_query + " TEXT," +
			u_mess_ts + " INTEGER," +
			u_browser + " TEXT," +
			u_country + " TEXT," +
			u_city + " TEXT," +
			u_ban + " INTEGER NOT NULL," +
			u_custom + " TEXT," +
			u_category + " TEXT," +
			u_skype + " TEXT," +
			u_loadhist + " INTEGER NOT NULL," +
			u_custom_data + " TEXT," +
			u_orgid + " TEXT DEFAULT ''," +
			 u_haveNoAnswer + " INTEGER DEFAULT 0," +
			 u_lastMessageFromUser + " INTEGER DEFAULT 0," +
			 u_photo + " TEXT DEFAULT ''," +
			 u_messenger_opt + " TEXT DEFAULT ''," +
			 u_cc + " INTEGER DEFAULT 0," +
			 u_displayDescr + " TEXT NOT NULL DEFAULT ''," +
			 u_flag + " TEXT NOT NULL DEFAULT ''," +
			 u_answerVariants + " TEXT NOT NULL DEFAULT ''," +
			 u_utcTimeZone + " INTEGER NOT NULL DEFAULT -1," +
			 u_deviceType + " TEXT NOT NULL DEFAULT ''," +
			 u_device + " TEXT NOT NULL DEFAULT ''," +
			u_utm + " TEXT NOT NULL DEFAULT ''," +
			u_dialog + " TEXT NOT NULL DEFAULT ''," +
			u_lastReferer + " TEXT NOT NULL DEFAULT ''," +
			u_linkToClientInApplication + " TEXT NOT NULL DEFAULT ''," +
			u_lastMessageSender + " TEXT NOT NULL DEFAULT ''," +
			"PRIMARY KEY (" +
			u_username + "," +
			u_talkid +
			"))" );

	/**
	 * One %s slot takes the username. The value is placed between double quotes exactly as given,
	 * with no escaping.
	 */
	final String q_u_select_on_username = new String(
		"SELECT * FROM " + tb_u +
		" WHERE " + u_username + "=\"%s\"" );

	/**
	 * One %s slot takes the site id, which is inserted between double quotes as is.
	 */
	final String q_u_select_on_siteid = new String(
		"SELECT * FROM " + tb_u +
		" WHERE " + u_siteid + "=\"%s\"" );

	/**
	 * free has no default here; the upgrade entry in sitesUpdateFields adds it with default 1.
	 */
	private final String q_create_sites = new String(
			"CREATE TABLE " + tb_sites + " (" +
					sites_id + " TEXT NOT NULL," + // siteid
					sites_domain + " TEXT NOT NULL," +
					sites_clientdatakeys + " TEXT DEFAULT ''," +
					sites_free + " INTEGER NOT NULL," +
					sites_weight + " INTEGER NOT NULL DEFAULT 0," +
					sites_crm_manual_export + " INTEGER NOT NULL DEFAULT 0" +
					")" );

	private final String q_create_sites_opers = new String(
			"CREATE TABLE " + tb_sites_opers + " (" +
					sites_opers_siteid + " TEXT NOT NULL," + // siteid
					sites_opers_jabber + " TEXT NOT NULL" +
					")" );
	/**
	 * Supports lookups of the sites for an operator by jabber.
	 */
	private final String q_create_idx_site_opers_jabber = new String(
		"CREATE INDEX " + sites_opers_idx_jabber + " on " + tb_sites_opers +
		"(" + sites_opers_jabber + ")" );
	/**
	 * Supports lookups of the operators for a site by siteid.
	 */
	private final String q_create_idx_site_opers_siteid = new String(
			"CREATE INDEX " + sites_opers_idx_siteid + " on " + tb_sites_opers +
					"(" + sites_opers_siteid + ")" );

	private final String sites_qcateg_idx_siteid = "sites_qcateg_idx_siteid";
	private final String q_create_sites_qcateg = new String(
			"CREATE TABLE " + tb_sites_qcateg + " (" +
					sites_qcateg_siteid + " TEXT NOT NULL," + // siteid
					sites_qcateg_name + " TEXT NOT NULL" +
					")" );

	/**
	 * Supports loading question categories by site.
	 */
	private final String q_create_idx_qcat_siteid = new String(
			"CREATE INDEX " + sites_qcateg_idx_siteid + " on " + tb_sites_qcateg +
					"(" + sites_qcateg_siteid + ")" );

	// templ categs
	private final String q_create_sites_templs_cat = new String(
			"CREATE TABLE " + tb_sites_templs_cat + " (" +
					sites_templs_cat_siteid + " TEXT NOT NULL," + // siteid
					sites_templs_cat_id + " TEXT NOT NULL," +
                    sites_templs_cat_descr + " TEXT NOT NULL" +
					")");
	private final String sites_templs_cat_idx_id_siteid = "sites_templs_idx_id_siteid";
	/**
	 * The composite index covers (siteid, id), the pair used to find a template category within a
	 * site.
	 */
	private final String q_create_idx_templs_cat_id_siteid = new String(
			"CREATE INDEX " + sites_templs_cat_idx_id_siteid + " on " + tb_sites_templs_cat +
					"(" + sites_templs_cat_siteid + ", " + sites_templs_cat_id + ")" );
	// templs
	private final String q_create_sites_templs = new String(
			"CREATE TABLE " + tb_sites_templs + " (" +
					sites_templs_catid + " TEXT," + // catid
                    sites_templs_messtype + " TEXT," +
					sites_templs_id + " TEXT NOT NULL," +
					sites_templs_text + " TEXT," +
					sites_templs_system + " TEXT," +
					sites_templs_name + " TEXT NOT NULL," +
					sites_templs_block + " INTEGER NOT NULL," +
					sites_templs_html + " TEXT," +
					sites_templs_type + " TEXT," +
					sites_templs_siteid + " TEXT" +
					")" );
	private final String sites_templs_idx_id_catid = "sites_templs_idx_id_catid";
	/**
	 * The composite index covers template id together with category id.
	 */
	private final String q_create_idx_templs_id_catid = new String(
			"CREATE INDEX " + sites_templs_idx_id_catid + " on " + tb_sites_templs +
					"(" + sites_templs_id + ", " + sites_templs_catid + ")" );

	/**
	 * jabber is UNIQUE, so a second operator row with the same jabber fails to insert; in SQLite,
	 * several rows with a NULL jabber are still allowed.
	 */
	private final String q_create_opers = new String(
		"CREATE TABLE " + tb_opers + " (" +
			opers_jabber + " TEXT UNIQUE," +
			opers_fio + " TEXT," +
			opers_avatar + " TEXT," +
			opers_canforwardonalloperators + " TEXT," +
			opers_online + " INTEGER," +
			opers_canViewTyping + " INTEGER" +
			")" );

	/**
	 * s_id is UNIQUE, so a message with an s_id already stored fails to insert, while rows with a
	 * NULL s_id may repeat.
	 */
	private final String q_create_m = new String(
		"CREATE TABLE " + tb_m + " (" + m_id + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			m_user + " TEXT NOT NULL," +
			m_oper + " TEXT NOT NULL," +
			m_type + " INTEGER NOT NULL," +
			m_text + " TEXT NOT NULL," +
		                m_time + " TEXT," +
		                m_date + " TEXT," +
			m_tsl + " INTEGER," +
			m_tss + " INTEGER," +
			m_tsid + " INTEGER NOT NULL," +
			m_status + " INTEGER NOT NULL," +
	                             m_sid + " TEXT UNIQUE," +
	                             m_phones + " TEXT," +
			m_emails + " TEXT," +
			m_links + " TEXT," +
			m_answerVariantId + " TEXT " +
			")" );

	private final String q_create_idx_m_user = new String(
		"CREATE INDEX " + m_idx_user + " on " + tb_m +
		"(" + m_user + ")" );

	private final String q_create_idx_m_tsid = new String(
		"CREATE INDEX " + m_idx_tsid + " on " + tb_m +
		"(" + m_tsid + ")" );

	/**
	 * The (user, s_id) index serves q_m_select_sid, which filters on both columns.
	 */
	private final String q_create_idx_m_un_sid = new String(
		"CREATE INDEX " + m_idx_sid + " on " + tb_m +
		"(" + m_user + "," + m_sid + ")" );

	/**
	 * This is also run by the oldVersion 10 and 11 upgrade steps, so databases from those versions
	 * gain the status index.
	 */
	private final String q_create_idx_m_status =
		String.format( "CREATE INDEX '%s' ON `%s` (%s)", "m_idx_status", tb_m, m_status );

	/**
	 * Two %s slots are filled in order: user, then s_id.
	 */
	final String q_m_select_sid = new String(
		"SELECT * FROM " + tb_m +
		" WHERE " + m_user + "=\"%s\" AND " + m_sid + "=\"%s\"" );

	/**
	 * Three %s slots take user, an exclusive upper bound on ts_id, and a row limit. For example,
	 * with "u1", "1000" and "20", it returns up to 20 rows of u1 with ts_id below 1000, newest
	 * ts_id first, which pages backwards through history.
	 */
	final String q_m_select_lim_tsid = new String(
		"SELECT * FROM " + tb_m +
		" WHERE " + m_user + "=\"%s\" AND " + m_tsid + "<\"%s\"" +
		" ORDER BY " + m_tsid + " DESC" +
		" LIMIT %s" );

	/**
	 * user is the primary key, so each user has at most one history range of ts_from, ts_to and
	 * fend.
	 */
	private final String q_create_mlh = new String(
		"CREATE TABLE " + tb_mlh + " (" +
			mlh_user + " TEXT PRIMARY KEY," +
			mlh_tsfrom + " INTEGER NOT NULL," +
			mlh_tsto + " INTEGER NOT NULL," +
			mlh_fend + " INTEGER NOT NULL" +
			")" );

	private final String q_create_idx_mlh_user = new String(
		"CREATE INDEX " + mlh_idx_user + " on " + tb_mlh +
		"(" + mlh_user + ")" );

	/**
	 * One %s slot takes the user; rows come ordered by ts_from.
	 */
	final String q_mlh_select_on_username = new String(
		"SELECT * FROM " + tb_mlh +
		" WHERE " + mlh_user + "=\"%s\" ORDER BY " + mlh_tsfrom );

    private final String q_create_chat_tabs = new String(
        "CREATE TABLE " + tb_chat_tabs + " (" +
            chat_tabs_id + " TEXT NOT NULL," +
            chat_tabs_title + " TEXT NOT NULL," +
            chat_tabs_sum_type + " TEXT," +
            chat_tabs_sum_fixed + " TEXT," +
            chat_tabs_type + " TEXT," +
            chat_tabs_siteid + " TEXT" +
            ")" );

	/**
	 * s1 and s2 default to empty strings; the meaning of each row depends on its type value, phone
	 * or email.
	 */
	private final String q_create_sources = new String(
		"CREATE TABLE " + tb_sources + " (" +
			sources_type + " TEXT NOT NULL," +
			sources_s1 + " TEXT DEFAULT ''," +
			sources_s2 + " TEXT DEFAULT ''" +
			")" );

	/**
	 * notif and mess_ts default to -1 when not supplied.
	 */
	private final String q_create_chatopers = new String(
		"CREATE TABLE " + tb_chatopers + " (" +
  		chatopers_siteid + " TEXT(50) NOT NULL," + // siteid
  		chatopers_overall + " INTEGER NOT NULL," + // overall
  		chatopers_jabber + " TEXT(50) DEFAULT ''," + // jabber
  		chatopers_lastmess + " TEXT(255) DEFAULT ''," + // last message
  		chatopers_lastdate + " TEXT(15) DEFAULT ''," + // last message date
              chatopers_notif + " INTEGER DEFAULT -1," +
              chatopers_messts + " INTEGER DEFAULT -1" +
			")" );

	/**
	 * The constructor fills these lists and checkTableColumns consumes them; each inner list is a
	 * column name followed by its ALTER statement.
	 */
	private final List<List<String>> usersUpdateFields = new ArrayList<>();

	private final List<List<String>> sitesUpdateFields = new ArrayList<>();

	private final List<List<String>> messagesUpdateFields = new ArrayList<>();

	private final List<List<String>> opersUpdateFields = new ArrayList<>();

	/**
	 * SQLiteOpenHelper runs this in a transaction on a new file. Each CREATE INDEX comes after the
	 * CREATE TABLE it refers to, because an index on a missing table fails.
	 */
	@Override public void onCreate( SQLiteDatabase db )
		{
		db.execSQL( q_create_u );
		db.execSQL( q_create_m );
		db.execSQL( q_create_idx_m_user );
		db.execSQL( q_create_idx_m_tsid );
		db.execSQL( q_create_idx_m_un_sid );
		db.execSQL( q_create_idx_m_status );
		db.execSQL( q_create_mlh );
		db.execSQL( q_create_idx_mlh_user );
		db.execSQL( q_create_opers );
		db.execSQL( q_create_sites_opers );
		db.execSQL( q_create_idx_site_opers_jabber );
		db.execSQL( q_create_idx_site_opers_siteid );
		db.execSQL( q_create_sites_qcateg );
		db.execSQL( q_create_idx_qcat_siteid );
		db.execSQL( q_create_sites );
		db.execSQL( q_create_sites_templs );
		db.execSQL( q_create_idx_templs_id_catid );
		db.execSQL( q_create_sites_templs_cat );
		db.execSQL( q_create_idx_templs_cat_id_siteid );
        db.execSQL( q_create_chat_tabs );
		db.execSQL( q_create_sources );
		db.execSQL( q_create_chatopers );
		// The column names are literals equal to the messengers_ constants; the same statement
		// appears in several onUpgrade branches.
		db.execSQL(
			String.format( "CREATE TABLE `%s` (%s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '')",
				tb_messengers, "key", "descr", "iconClass", "color")
		);
		}

	/**
	 * Reads positions 1 to 11 of a messages row, skipping id so the target table assigns a new
	 * one. phones, emails, links and answer_variant_id are not read, so copied rows get NULL or
	 * the column default for them.
	 */
	private ContentValues fill_m( Cursor c )
		{
		ContentValues ret = new ContentValues();

		ret.put( m_user, c.getString( 1 ) );
		ret.put( m_oper, c.getString( 2 ) );
		ret.put( m_type, c.getInt( 3 ) );
		ret.put( m_text, c.getString( 4 ) );
		ret.put( m_time, c.getString( 5 ) );
		ret.put( m_date, c.getString( 6 ) );
		ret.put( m_tsl, c.getLong( 7 ) );
		ret.put( m_tss, c.getLong( 8 ) );
		ret.put( m_tsid, c.getLong( 9 ) );
		ret.put( m_status, c.getInt( 10 ) );
		ret.put( m_sid, c.getString( 11 ) );

		return ret;
		}

	/**
	 * Copies every row of one table into another table of the same database through fill_m.
	 * SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so a row with
	 * an s_id that is already present is skipped and copying goes on.
	 */
	private void copyTo_m( SQLiteDatabase db, String from, String to )
		{
		StringBuilder sb = new StringBuilder();
		sb.append( "SELECT * FROM " );
		sb.append( from );

		final String q_tt = sb.toString();
		sb.setLength( 0 );

		Cursor c_m_old = db.rawQuery( q_tt, null );

		// When the source table is empty, moveToFirst is false and nothing is inserted.
		if (c_m_old.moveToFirst())
			{
			do
				{
				ContentValues v = fill_m( c_m_old );
				try
					{
					db.insert( to, null, v );
					}
				catch (Exception e)
					{
					}
				}
			while (c_m_old.moveToNext());
			c_m_old.close();
			}
		}

	/**
	 * Reads a users row by position, using the layout of q_create_u: positions 0 to 27 in order,
	 * then 34 to 42. Positions 43 to 45 are not read, so lastReferer, linkToClientInApplication
	 * and lastMessageSender take their defaults in the target.
	 */
	private ContentValues fill_u( Cursor c )
		{
		ContentValues ret = new ContentValues();
		ret.put( u_username, c.getString( 0 ) );
		ret.put( u_talkid, c.getString( 1 ) );
		ret.put( u_type, c.getInt( 2 ) );
		ret.put( u_online, c.getInt( 3 ) );
		ret.put( u_switch, c.getInt( 4 ) );
		ret.put( u_descr, c.getString( 5 ) );
		ret.put( u_siteid, c.getString( 6 ) );
		ret.put( u_mess, c.getString( 7 ) );
		ret.put( u_mess_date, c.getString( 8 ) );
		ret.put( u_mess_notif, c.getInt( 9 ) );
		ret.put( u_phone, c.getString( 10 ) );
		ret.put( u_email, c.getString( 11 ) );
		ret.put( u_last_title, c.getString( 12 ) );
		ret.put( u_last_url, c.getString( 13 ) );
		ret.put( u_referrer, c.getString( 14 ) );
		ret.put( u_referrerFull, c.getString( 15 ) );
		ret.put( u_target, c.getString( 16 ) );
		ret.put( u_ip, c.getString( 17 ) );
		ret.put( u_query, c.getString( 18 ) );
		ret.put( u_mess_ts, c.getInt( 19 ) );
		ret.put( u_browser, c.getString( 20 ) );
		ret.put( u_country, c.getString( 21 ) );
		ret.put( u_city, c.getString( 22 ) );
		ret.put( u_ban, c.getInt( 23 ) );
		ret.put( u_custom, c.getString( 24 ) );
		ret.put( u_category, c.getString( 25 ) );
		ret.put( u_skype, c.getString( 26 ) );
		ret.put( u_loadhist, c.getInt( 27 ) );
		// orgid is set to an empty string rather than read from position 29.
		ret.put( u_orgid, "" );
		 // Positions 28 to 33 (custom_data, orgid, haveNoAnswer, lastMessageFromUser, photo,
		 // messenger_opt) are skipped; reading resumes at u_i_cc.
		 ret.put(u_cc, c.getLong(34));
            ret.put(u_displayDescr, c.getString(35));
            ret.put(u_flag, c.getString(36));
            ret.put(u_answerVariants, c.getString(37));
            ret.put(u_utcTimeZone, c.getInt(38));
            ret.put(u_deviceType, c.getString(39));
            ret.put(u_device, c.getString(40));
		ret.put(u_utm, c.getString(41));
		ret.put(u_dialog, c.getString(42));

		return ret;
		}

	/**
	 * Copies every users row through fill_u in the same way as copyTo_m. A row whose username and
	 * talkid pair already exists in the target fails to insert and is skipped.
	 */
	private void copyTo_u( SQLiteDatabase db, String from, String to )
		{
		StringBuilder sb = new StringBuilder();
		sb.append( "SELECT * FROM " );
		sb.append( from );

		final String q_tt = sb.toString();
		sb.setLength( 0 );

		Cursor c_u_old = db.rawQuery( q_tt, null );

		if (c_u_old.moveToFirst())
			{
			do
				{
				ContentValues v = fill_u( c_u_old );
				try
					{
					db.insert( to, null, v );
					}
				catch (Exception e)
					{
					}
				}
			while (c_u_old.moveToNext());
			c_u_old.close();
			}
		}

	/**
	 * newVersion is the value given to super, the version constant. Each branch tests exact
	 * numbers and the branches do not chain, so the final checkTableColumns calls add what they
	 * miss. For example, from 10 to 22: the oldVersion 10 branch adds haveNoAnswer through cc, the
	 * status index and messengers; the version 22 branch adds three users columns;
	 * checkTableColumns then adds displayDescr through dialog, the missing sites columns,
	 * answer_variant_id and canViewTyping.
	 */
	@Override public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
		{
		// Creates sites from the full current statement when it is absent, so its column checks
		// later find every sites column present.
		if ( newVersion >= 10
			&& !isTableExist( tb_sites, db ) )
            {
            db.execSQL( q_create_sites );
            }
		// Adds the users columns introduced after schema 10. cc is added here, and
		// checkTableColumns later finds it and skips its entry.
		if ( oldVersion == 10 )
			{
			db.execSQL( "ALTER TABLE `users` ADD COLUMN " + "haveNoAnswer" + " INTEGER NOT NULL DEFAULT 0" );
			db.execSQL( "ALTER TABLE `users` ADD COLUMN " + "lastMessageFromUser" + " INTEGER NOT NULL DEFAULT 0" );
			db.execSQL( "ALTER TABLE `users` ADD COLUMN " + "photo" + " TEXT NOT NULL DEFAULT ''" );
			db.execSQL( "ALTER TABLE `users` ADD COLUMN " + "messenger_opt" + " TEXT NOT NULL DEFAULT ''" );
			db.execSQL( "ALTER TABLE `users` ADD COLUMN " + "cc" + " INTEGER DEFAULT 0" );
			db.execSQL( q_create_idx_m_status );
			db.execSQL(
				String.format( "CREATE TABLE `%s` (%s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '')",
					tb_messengers, "key", "descr", "iconClass", "color")
			);
			}
		// Starting from 11 needs only the status index, cc and the messengers table.
		if ( oldVersion == 11 )
			{
			db.execSQL( q_create_idx_m_status );
			db.execSQL( "ALTER TABLE `users` ADD COLUMN " + "cc" + " INTEGER DEFAULT 0" );
			db.execSQL(
				String.format( "CREATE TABLE `%s` (%s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '')",
					tb_messengers, "key", "descr", "iconClass", "color")
			);
			}
		if ( oldVersion == 12 )
			{
			db.execSQL( "ALTER TABLE `users` ADD COLUMN " + "cc" + " INTEGER DEFAULT 0" );
			db.execSQL(
				String.format( "CREATE TABLE `%s` (%s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '')",
					tb_messengers, "key", "descr", "iconClass", "color")
			);
			}

		if ( oldVersion == 13 )
			{
			db.execSQL(
				String.format( "CREATE TABLE `%s` (%s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '')",
					tb_messengers, "key", "descr", "iconClass", "color")
			);
			}

        // The else branch applies to any old version when the new version is 16 and the old one is
        // not 15.
        if ( oldVersion == 15 && newVersion == 16 )
            db.execSQL( "ALTER TABLE `" + tb_sites + "` ADD COLUMN `" + sites_weight + "` TEXT NOT NULL DEFAULT 0" );
        else if ( newVersion == 16 )
            {
            db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_displayDescr + "` TEXT NOT NULL DEFAULT ''" );
            db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_flag + "` TEXT NOT NULL DEFAULT ''" );
            db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_answerVariants + "` TEXT NOT NULL DEFAULT ''" );
            db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_utcTimeZone + "` INTEGER NOT NULL DEFAULT -1" );
            db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_deviceType + "` TEXT NOT NULL DEFAULT ''" );
            db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_device + "` TEXT NOT NULL DEFAULT ''" );
            db.execSQL( "ALTER TABLE `" + tb_sites + "` ADD COLUMN `" + sites_weight + "` TEXT NOT NULL DEFAULT 0" );
            }

		// When the new version is 17, starting from 15 adds the users columns and weight first;
		// answer_variant_id is added for any old version.
		if ( newVersion == 17 )
		    {
            if ( oldVersion == 15 )
                {
                db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_displayDescr + "` TEXT NOT NULL DEFAULT ''" );
                db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_flag + "` TEXT NOT NULL DEFAULT ''" );
                db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_answerVariants + "` TEXT NOT NULL DEFAULT ''" );
                db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_utcTimeZone + "` INTEGER NOT NULL DEFAULT -1" );
                db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_deviceType + "` TEXT NOT NULL DEFAULT ''" );
                db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_device + "` TEXT NOT NULL DEFAULT ''" );
                db.execSQL( "ALTER TABLE `" + tb_sites + "` ADD COLUMN `" + sites_weight + "` TEXT NOT NULL DEFAULT 0" );
                }
            db.execSQL( "ALTER TABLE `" + tb_m + "` ADD COLUMN `" + m_answerVariantId + "` TEXT NOT NULL DEFAULT ''" );
		    }

		// These three users columns are added only here; they are not in usersUpdateFields, so
		// checkTableColumns never adds them.
		if ( newVersion == 22)
			{
			db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_lastReferer + "` TEXT NOT NULL DEFAULT ''" );
			db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_linkToClientInApplication + "` TEXT NOT NULL DEFAULT ''" );
			db.execSQL( "ALTER TABLE `" + tb_u + "` ADD COLUMN `" + u_lastMessageSender + "` TEXT NOT NULL DEFAULT ''" );
			}

		// add any listed column that is still missing
		checkTableColumns(tb_u, usersUpdateFields, db);
		// Runs after the explicit steps, so it only fills in columns those steps did not add.
		checkTableColumns(tb_sites, sitesUpdateFields, db);
		checkTableColumns(tb_m, messagesUpdateFields, db);
		checkTableColumns(tb_opers, opersUpdateFields, db);
		}

	/**
	 * Looks each listed name up in the live column set and runs its ALTER only when the name is
	 * absent, so running it again on an up-to-date table changes nothing.
	 */
	private void checkTableColumns( String tableName, List<List<String>> fields, SQLiteDatabase db )
		{
		Map<String, Boolean> columns = getColumns( db, tableName );

		for ( List<String> fieldEntry : fields )
			{
			String fieldName = fieldEntry.get(0);
			String fieldAlterSql = fieldEntry.get(1);
			// Every name checked is passed to Main.AddDrawLog, and so is each ALTER statement that
			// runs.
			Main.AddDrawLog( fieldName );

			// A null lookup means the column is missing; the stored value is always true and only
			// the presence of the key matters.
			if ( columns.get( fieldName ) == null )
				{
				db.execSQL( fieldAlterSql );
				Main.AddDrawLog( fieldAlterSql );
				}
			}
		}

	/**
	 * A query with only the table name is SELECT * on that table; getColumnNames gives the header
	 * without reading any row. If the query throws, for example on a missing table, the map stays
	 * empty and every listed column counts as missing.
	 */
	public Map<String, Boolean> getColumns( SQLiteDatabase db, String tableName )
		{
		Map<String, Boolean> result = new HashMap<>();

		try
			{
			Cursor cursor = db.query( tableName, null, null, null, null, null, null);
			String[] columns = cursor.getColumnNames();
			cursor.close();
			for ( String column : columns )
				result.put( column, true );
			}
		catch ( Exception e )
			{
			}

		return result;
		}

	/**
	 * Checks sqlite_master for a table entry with the given name; the name is formatted into the
	 * quotes as is.
	 */
	private boolean isTableExist( String tableName, SQLiteDatabase db )
		{
		Cursor cursor = db.rawQuery(
			String.format( "SELECT name FROM sqlite_master WHERE type='table' AND name='%s'",
				tableName ),
			null );

		// moveToFirst is true only when a matching row exists, meaning the table is there.
		boolean res = cursor.moveToFirst();

		cursor.close();

		return res;
		}
	}
