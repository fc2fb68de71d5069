/*
 * Stores the chat client's local state in SQLite: users, messages, history load ranges, operators,
 * sites with their question categories and operators, template categories and templates, phone and
 * email sources, chat tabs and messengers. The constructor opens one writable connection, and the
 * object keeps it for its whole life. Writes go through private fill helpers that load a shared
 * ContentValues; the caller then inserts or updates and clears it. The where-clause builder and
 * the one-slot argument array are also shared scratch and are reset after each use. Most
 * collection updates replace a whole table by deleting every row and inserting the new set, while
 * reads rebuild maps keyed by site id or username from cursor column positions.
 */
package com.garbenia.metalk.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.metalk.Main;
import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.db.uicollection.Messenger;
import com.garbenia.metalk.core.db.uicollection.struct.StructSourcesSelect;
import com.garbenia.metalk.core.db.uicollection.struct.StructTabsSelect;
import com.garbenia.metalk.core.db.uicollection.tabs.Tab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Package-private access layer. Calls must not interleave across threads, because every write
 * shares cv, sb and q_where between its fill step and its clear step.
 */
class DB
{
	private final Map<String, Boolean> usersColumns = new HashMap<>();

	/**
	 * Kept after construction because the raw-query format strings q_mlh_select_on_username and
	 * q_m_select_lim_tsid are read from it.
	 */
	private DBHelper dbHelper;
	/**
	 * Scratch row shared by all inserts and updates. Each writer fills it, uses it, then clears it
	 * so the next call starts empty; a path that left it filled would carry its columns into the
	 * next write.
	 */
	private ContentValues cv = new ContentValues();
	/**
	 * Scratch builder for where clauses such as user=? AND s_id=?. setLength(0) after each use
	 * keeps the next clause from being appended onto the old one.
	 */
	private StringBuilder sb = new StringBuilder();
	/**
	 * One-element argument array for where clauses with a single placeholder, overwritten before
	 * each such call.
	 */
	private String[] q_where = new String[1];
	private SQLiteDatabase db;

	/**
	 * getWritableDatabase is called at once, so a failure to open the database surfaces here
	 * rather than at the first query.
	 */
	DB(Context context, String dbName) {
		Main.AddDrawLog("DB create : " + dbName);
		dbHelper = new DBHelper(context, dbName);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Reads only the column names of the users table: it runs an unfiltered query and closes the
	 * cursor without moving it, and each name maps to true. Any failure, such as a missing table,
	 * yields an empty map instead of an exception.
	 */
	public Map<String, Boolean> getUsersColumns() {

		Map<String, Boolean> usersColumns = new HashMap<>();

		try {

			Cursor cursor = db.query("users", null, null, null, null, null, null);

			String[] columnsNames = cursor.getColumnNames();

			cursor.close();

			for (String name : columnsNames)
				usersColumns.put(name, true);

		} catch (Exception ex) {

		}

		return usersColumns;
	}

	/**
	 * Copies every user field into cv for a full insert or overwrite. A null bswitch is stored as
	 * false, a null customData as an empty string, and the three boolean flags as 1 or 0. photo,
	 * messenger_opt, answerVariants and dialog are converted with toString() directly, so they
	 * must be non-null.
	 */
	private void fill(UICollection.User user) {

		cv.put("username", user.username);
		cv.put("orgid", user.orgid);
		cv.put("talkid", user.talkid);
		cv.put("type", user.type);
		cv.put("online", user.online);
		cv.put("switch", user.bswitch == null ? false : user.bswitch);
		cv.put("descr", user.descr);
		cv.put("siteid", user.siteid);
		cv.put("mess", user.mess);
		cv.put("mess_date", user.mess_date);
		cv.put("mess_notif", user.notif);
		cv.put("mess_ts", user.mess_ts);
		cv.put("phone", user.phone);
		cv.put("email", user.email);
		cv.put("last_title", user.lastTitle);
		cv.put("last_url", user.lastUrl);
		cv.put("referrer", user.referrer);
		cv.put("referrerFull", user.refererFull);
		cv.put("target", user.target);
		cv.put("ip", user.ip);
		cv.put("query", user.query);
		cv.put("browser", user.browser);
		cv.put("country", user.country);
		cv.put("city", user.city);
		cv.put("ban", user.bBan);
		cv.put("custom", user.custom);
		cv.put("category", user.category);
		cv.put("skype", user.skype);
		cv.put("load_hist", user.loadhistory);
		cv.put("custom_data", user.customData != null ? user.customData.toString() : "");
		cv.put("haveNoAnswer", user.haveNoAnswer ? 1 : 0);
		cv.put("lastMessageFromUser", user.lastMessageFromUser ? 1 : 0);
		cv.put("lastMessageSender", user.lastMessageSender);
		cv.put("photo", user.photo.toString());
		cv.put("messenger_opt", user.messenger_opt.toString());
		cv.put("cc", user.cc);
		cv.put("displayDescr", user.displayDescr);
		cv.put("deviceType", user.device_type);
		cv.put("device", user.device);
		cv.put("flag", user.flag);
		cv.put("answerVariants", user.answerVariants.toString());
		cv.put("utcTimeZone", user.utcTimeZone);
		cv.put("utm", user.utm);
		cv.put("dialog", user.dialog.toString());
		cv.put("lastReferer", user.lastReferer);
		cv.put("linkToClientInApplication", user.linkToClientInApplication);
	}

	/**
	 * Builds a partial row. username is always set, while type and mess_notif are added only when
	 * non-null, so an update with this row leaves every other column as stored. Example: type null
	 * and notif 2 write only username and mess_notif=2.
	 */
	private void fillForUpdateUserNotif(String username, Integer type, Integer notif)
	{
		cv.put("username", username);

		if (type != null)
			cv.put("type", type);
		if (notif != null)
			cv.put("mess_notif", notif);
	}

	//////////////////////////////////////////////////////////////////////

	private void fill(UICollection.Site site)
	{
		// free is stored as 1 or 0. client_data_keys is added only when the JSON holds at least
		// one entry, so a null or empty set leaves that column out of the row.
		cv.put("id", site.sId);
		cv.put("domain", site.sDomain);
		cv.put("free", site.bFree ? 1 : 0);
		cv.put("weight", site.weight);
		cv.put("crm_manual_export", site.crmManualExport);
		if (site.clientDataKeys != null && site.clientDataKeys.length() > 0)
			cv.put("client_data_keys", site.clientDataKeys.toString());
	}

	//////////////////////////////////////////////////////////////////////

	private void fillSitesQueCat(String siteId, String categoryName)
	{
		// One row per site and question category name; SitesQueCat_insert calls this once for each
		// category.
		cv.put("siteid", siteId);
		cv.put("name", categoryName);
	}

	//////////////////////////////////////////////////////////////////////

	private void fill(UICollection.TemplCategory category)
	{
		// Categories are stored flat with the site id on every row, which lets
		// SiteTemplsCat_select regroup them by site.
		cv.put("siteid", category.sSiteId);
		cv.put("id", category.sId);
		cv.put("descr", category.sDescr);
	}

	//////////////////////////////////////////////////////////////////////

	private void fill(String sSiteId, UICollection.Template tmpl)
	{
		cv.put("cat_id", tmpl.sCategoryID);
		cv.put("mess_type", tmpl.sMessageType);
		cv.put("id", tmpl.sId);
		cv.put("text", tmpl.sText);
		cv.put("system", tmpl.sSystem);
		cv.put("name", tmpl.sName);
		cv.put("block", tmpl.iBlock);
		cv.put("html", tmpl.sHtml);
		cv.put("type", tmpl.sType);

		// The site id comes from the outer map key in SitesTempls_update, not from the template. A
		// null id is stored as an empty string, and SitesTempls_select skips rows whose site id
		// column is empty.
		cv.put("siteid", sSiteId == null ? "" : sSiteId);
	}

	//////////////////////////////////////////////////////////////////////

	/////////////// Структуры для сайтов /////////////////////////////////

	//////////////////////////////////////////////////////////////////////
	private void fill(UICollection.SiteOperator op)
	{
		// One row per pairing of a site id with an operator jabber id.
		cv.put("siteid", op.sSiteID);
		cv.put("jabber", op.sJabber);
	}

	//////////////////////////////////////////////////////////////////////

	private void fill(UICollection.Operator op)
	{
		// Full operator row for insertion. canViewTyping is stored as 1 or 0, and Opers_select
		// treats 1 as true when it reads the row back.
		cv.put("jabber", op.sJabber);
		cv.put("fio", op.sFio);
		cv.put("avatar", op.sAvatar);
		cv.put("canForwardOnAllOperators", op.bCanForwardOnAllOperators);
		cv.put("online", op.status);
		cv.put("canViewTyping", op.bCanViewTyping ? 1 : 0);
	}

	//////////////////////////////////////////////////////////////////////

	private void fillOnUpdate(UICollection.Operator op)
	{
		// Omits jabber, which is the where key in Opers_update, and also canViewTyping, so an
		// update keeps the stored typing permission.
		cv.put("fio", op.sFio);
		cv.put("avatar", op.sAvatar);
		cv.put("canForwardOnAllOperators", op.bCanForwardOnAllOperators);
		cv.put("online", op.status);
	}

	//////////////////////////////////////////////////////////////////////

	private void fill(String jabber, UICollection.Message m)
	{
		// Row for a newly inserted message, including s_id, which later updates use together with
		// user as the lookup key.
		cv.put("user", jabber);
		cv.put("oper", m.operator);
		cv.put("type", m.type);

		// A non-empty filePath replaces the text for any message type. The update fillers replace
		// it only for type_out_file.
		if (m.filePath.isEmpty()) cv.put("text", m.text);
		else cv.put("text", m.filePath);
		cv.put("time", m.time);
		cv.put("date", m.date);
		cv.put("ts_l", m.ts_local);
		cv.put("ts_s", m.ts_server);
		cv.put("ts_id", m.ts_id);

		cv.put("status", m.status);
		cv.put("s_id", m.sid);
		// Each contact list is written only when it holds entries, so an empty or null list leaves
		// its column out of the insert.
		if (m.phones != null && m.phones.length() > 0) {
			cv.put("phones", m.phones.toString());
		}
		if (m.emails != null && m.emails.length() > 0) {
			cv.put("email", m.emails.toString());
		}
		if (m.links != null && m.links.length() > 0) {
			cv.put("links", m.links.toString());
		}
	}

	//////////////////////////////////////////////////////////////////////

	private void fillForUpdate(String jabber, UICollection.Message m)
	{
		// Same columns as fill(jabber, m) but without s_id. M_update matches on user and s_id, and
		// the key stays unchanged.
		cv.put("user", jabber);
		cv.put("oper", m.operator);
		cv.put("type", m.type);

		// Text is replaced by filePath only for an outgoing file that has a path. Any other type
		// keeps its text even if filePath is set.
		if (m.filePath.isEmpty() || m.type != UICollection.Message.type_out_file)
			cv.put("text", m.text);
		else
			cv.put("text", m.filePath);
		cv.put("time", m.time);
		cv.put("date", m.date);
		cv.put("ts_l", m.ts_local);
		cv.put("ts_s", m.ts_server);
		cv.put("ts_id", m.ts_id);
		cv.put("status", m.status);
		// A list left out here keeps its stored value on update instead of being cleared.
		if (m.phones != null && m.phones.length() > 0) {
			cv.put("phones", m.phones.toString());
		}
		if (m.emails != null && m.emails.length() > 0) {
			cv.put("email", m.emails.toString());
		}
		if (m.links != null && m.links.length() > 0) {
			cv.put("links", m.links.toString());
		}
	}

	//////////////////////////////////////////////////////////////////////

	private void fillForUpdateAfterSend(String jabber, UICollection.Message m)
	{
		// Used once the server has accepted a message. Unlike fillForUpdate it also writes s_id,
		// so the row found by its temporary id takes the new id from m.sid.
		cv.put("user", jabber);
		cv.put("oper", m.operator);
		cv.put("type", m.type);

		if (m.filePath.isEmpty() || m.type != UICollection.Message.type_out_file)
			cv.put("text", m.text);
		else
			cv.put("text", m.filePath);
		cv.put("time", m.time);
		cv.put("date", m.date);
		cv.put("ts_l", m.ts_local);
		cv.put("ts_s", m.ts_server);
		cv.put("ts_id", m.ts_id);

		cv.put("status", m.status);
		cv.put("s_id", m.sid);
		if (m.phones != null && m.phones.length() > 0) {
			cv.put("phones", m.phones.toString());
		}
		if (m.emails != null && m.emails.length() > 0) {
			cv.put("email", m.emails.toString());
		}
		if (m.links != null && m.links.length() > 0) {
			cv.put("links", m.links.toString());
		}

		// answer_variant_id is always written, as an empty string when there is none, so the
		// update overwrites any earlier value.
		cv.put("answer_variant_id", m.answerVariant == null ? "" : m.answerVariant);
	}

	//////////////////////////////////////////////////////////////////////

	private void fill(String usr, long f, long t, boolean fend)
	{
		// A history load range for one user: the ts_from and ts_to bounds plus the fend flag.
		cv.put("user", usr);
		cv.put("ts_from", f);
		cv.put("ts_to", t);
		cv.put("fend", fend);
	}

	//////////////////////////////////////////////////////////////////////

	private void fill(String siteId, String type, Tab tab)
	{
		// type is the tab kind label chosen by ChatTabs_update (payment, form or html).
		// ChatTabs_select reads column 4 back as that label and column 5 as the site id.
		cv.put("id", tab.id);
		cv.put("title", tab.title);
		cv.put("sum_fixed", tab.GetSumFixed());
		cv.put("sum_type", tab.GetSumType());
		cv.put("type", type);
		cv.put("siteid", siteId);
	}

	//////////////////////////////////////////////////////////////////////

	private void fill_src(String type, String[] data)
	{
		// data must hold at least two entries. s2 is written only when the second is non-null;
		// otherwise the column is left out.
		cv.put("type", type);
		cv.put("s1", data[0]);
		if (data[1] != null) cv.put("s2", data[1]);
	}

	/************************************************************************/








	void Mlh_insert(String jabber, long f, long t, boolean fend)
	{
		// Adds a range row without removing earlier ones. Several rows can exist for one user, and
		// Mlh_select_ returns the values of the last one read.
		fill(jabber, f, t, fend);
		db.insert("mess_load_hist", null, cv);
		cv.clear();
	}

	//////////////////////////////////////////////////////////////////////////

	void Mlh_delete(String jabber)
	{
		// Removes every stored range for the user.
		q_where[0] = jabber;
		db.delete("mess_load_hist", sb.append("user").append("=?").toString(), q_where);
		sb.setLength(0);
	}

	//////////////////////////////////////////////////////////////////////////

	Long[] Mlh_select_(String jabber)
	{
		// Formats the username into a helper-supplied SQL string, doubling its single quotes so
		// the value stays inside its literal. Each row overwrites r, so the result holds columns 1
		// to 3 of the last row; null means no row was found or reading failed.
		Long[] r = null;
		Cursor c = db.rawQuery(String.format(dbHelper.q_mlh_select_on_username, escapeLiteral(jabber)), null);
		try {

			if (c.moveToFirst()) {
				do {
					r = new Long[]{c.getLong(1), c.getLong(2), c.getLong(3)};
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception ignored) {
			c.close();
		}
		return r;
	}

	/**
	 * Returns false only when insert throws. cv is cleared on both paths.
	 */
	boolean M_insert(String from, UICollection.Message msg)
	{
		fill(from, msg);
		try {
			db.insert("messages", null, cv);
		} catch (Exception ex) {
			cv.clear();
			return false;
		}
		cv.clear();
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	void M_insert(String from, List<UICollection.Message> msgs){
		// Upserts each message. An update matched by user and s_id counts as success only when
		// exactly one row changed; otherwise the message is inserted. Example: an s_id already
		// stored once is updated in place, while an unseen s_id updates zero rows and gets a new
		// row.
		for (UICollection.Message message : msgs)
			if (!M_update(from, message))
					M_insert(from, message);
	}

	//////////////////////////////////////////////////////////////////////////

	boolean M_update(String from, UICollection.Message msg)
	{
		// Returns true only when exactly one row matched user and s_id; zero rows or an exception
		// give false. A fresh argument array is used because the clause has two placeholders.
		fillForUpdate(from, msg);
		int count;
		String[] where = new String[]{from, msg.sid};
		try {
			count = db.update("messages", cv, sb.append("user").append("=?").append(" AND ").append("s_id").append("=?").toString(), where);
		} catch (Exception ex) {
			sb.setLength(0);
			cv.clear();
			return false;
		}
		sb.setLength(0);
		cv.clear();

		return count == 1;
	}

	void M_update(String from, UICollection.Message msg, String tmp_id)
	{
		// Finds the row still stored under the temporary id tmp_id and rewrites it, s_id included,
		// with the sent message's values. Errors are printed and swallowed.
		fillForUpdateAfterSend(from, msg);
		String[] where = new String[]{from, tmp_id};
		try {
			db.update("messages", cv, sb.append("user").append("=?").append(" AND ").append("s_id").append("=?").toString(), where);
		} catch (Exception ex) {
			ex.printStackTrace();
			sb.setLength(0);
			cv.clear();
			return;
		}
		sb.setLength(0);
		cv.clear();
	}

	//////////////////////////////////////////////////////////////////////////

	void M_update(String from, int status){
		// Sets status on every message of the user; user is rewritten with its own value. Errors
		// are ignored.
		String[] where = new String[]{ from };
		cv.put("user", from);
		cv.put("status", status);
		try {
			db.update("messages", cv, sb.append("user").append("=?").toString(), where);
		} catch (Exception ignored) {
		}
		sb.setLength(0);
		cv.clear();
	}

	//////////////////////////////////////////////////////////////////////



	void M_update(String from, String id, int status)
	{
		// Sets the status of one message found by user and s_id, and also writes that s_id into
		// the id column.
		String[] where = new String[]{ from, id };
		cv.put("user", from);
		cv.put("id", id);
		cv.put("status", status);
		try {
			db.update("messages", cv, sb.append("user").append("=?").append(" AND ").append("s_id").append("=?").toString(), where);
			sb.setLength(0);
			cv.clear();
		} catch (Exception ex) {
			sb.setLength(0);
			cv.clear();
		}
	}

	List<UICollection.Message> M_select(int status)
	{
		// status is an int, so formatting it into the SQL needs no escaping. Rows arrive in
		// ascending ts_id order, and adding each at index 0 reverses that, so the list starts with
		// the highest ts_id. Rows for which Message.New returns null are dropped.
		Cursor c = db.rawQuery(String.format("SELECT * FROM `%s` WHERE status = %s ORDER BY %s ASC", "messages", status, "ts_id"), null);
		List<UICollection.Message> list = new ArrayList<>();
		if (c.moveToFirst())
		{
			do
			{
				UICollection.Message m = UICollection.Message.New(c);
				if (m != null) {list.add(0, m);}
			} while (c.moveToNext());
		}
		c.close();

		return list;
	}

	//////////////////////////////////////////////////////////////////////////

	List<UICollection.Message> M_select(String from, Long ts_id, Integer cnt)
	{
		// The username is escaped before formatting. ts_id and cnt format as digits, or as the
		// word null when null. As in M_select(int), add(0, m) returns the rows in reverse cursor
		// order.
		Cursor c = db.rawQuery(String.format(dbHelper.q_m_select_lim_tsid, escapeLiteral(from), ts_id, cnt), null);
		List<UICollection.Message> list = new ArrayList<>();
		if (c.moveToFirst()) {
			do {
				UICollection.Message m = UICollection.Message.New(c);
				if (m != null)
					list.add(0, m);
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}

	//////////////////////////////////////////////////////////////////////////

	int M_select_count(String jabber, String id)
	{
		// Counts rows matching the user and server id; the cursor is only used for its count.
		Cursor c = db.query("messages", null, "user=? AND s_id=?", new String[]{jabber, id}, null, null, null);
		int cnt = c.getCount();
		c.close();
		return cnt;
	}

	void M_delete(String from)
	{
		// Removes the user's whole message history; clearDeletedSites pairs this with
		// Users_delete.
		q_where[0] = from;
		db.delete("messages", sb.append("user").append("=?").toString(), q_where);
		sb.setLength(0);
	}

	void M_delete(String from, String id)
	{
		// Errors are ignored, and sb is reset either way.
		try {
			db.delete("messages", sb.append("user").append("=?").append(" AND ").append("s_id").append("=?").toString(), new String[]{from, id});
		} catch (Exception ignored) {

		}
		sb.setLength(0);
	}

	/************************************************************************/

	private void Opers_insert(UICollection.Operator oper)
	{
		// Insert errors are swallowed, and cv is cleared regardless.
		fill(oper);
		try {
			db.insert("opers", null, cv);
		} catch (Exception ignored) {
		}
		cv.clear();
	}

	//////////////////////////////////////////////////////////////////////

	void Opers_update(UICollection.Operator oper)
	{
		// Updates an operator already stored under its jabber id; an operator not in the table is
		// not added.
		fillOnUpdate(oper);
		q_where[0] = oper.sJabber;
		try {
			db.update("opers", cv, sb.append("jabber").append("=?").toString(), q_where);
		} catch (Exception ignored) {
		}
		sb.setLength(0);
		cv.clear();
	}

	//////////////////////////////////////////////////////////////////////

	void Opers_update(UICollection.OperatorAuth owner, Map<String, UICollection.Operator> opers)
	{
		// Replaces the table. All rows are deleted first, then the owner if present and every
		// non-null operator are inserted. A null or empty map leaves only the owner.
		Opers_delete();
		if (owner != null) Opers_insert(owner);
		if (opers == null || opers.size() == 0) return;
		UICollection.Operator oper;
		for (Map.Entry<String, UICollection.Operator> entry : opers.entrySet())
		{
			oper = entry.getValue();
			if (oper == null) continue;
			Opers_insert(oper);
		}
	}

	//////////////////////////////////////////////////////////////////////

	private void Opers_delete()
	{
		db.delete("opers", null, null);
	}

	Map<String, UICollection.Operator> Opers_select(){
		// Columns are read by position, so the table's column order must match these indexes.
		// Operators are keyed by jabber id, so a repeated id keeps the last row. An exception ends
		// reading and returns what was collected.
		Cursor c = db.query("opers", null, null, null, null, null, null);
		Map<String, UICollection.Operator> opers = new HashMap<>();
		try {

			if (c.moveToFirst()) {
				do {

					UICollection.Operator oper = null;
					int cols = c.getColumnCount();

					boolean canViewTyping = false;
					// With five or fewer columns there is no typing flag, and canViewTyping stays
					// false.
					if (cols > 5) {

						canViewTyping = c.getInt(5) == 1;
					}

					oper = UICollection.Operator.create(c.getString(1), c.getString(0), c.getString(2), c.getInt(3) == 1, canViewTyping, c.getInt(4));
					if (oper != null) opers.put(oper.sJabber, oper);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception ignored) {
			c.close();
		}
		return opers;
	}

	/************************************************************************/

	private void Sites_insert(UICollection.Site site)
	{
		// A null site is ignored. The row id returned by insert, or -1 on failure, goes to the
		// draw log.
		if (site == null) return;
		fill(site);
		long p = db.insert("sites", null, cv);
		cv.clear();
		Main.AddDrawLog("Sites_insert - " + p);
	}

	/**
	 * Returns the ids present in old_sites but missing from new_sites. Example: old {a, b} and new
	 * {b, c} give [a].
	 */
	private ArrayList<String> sitesNeedDelete(Map<String, UICollection.Site> old_sites, Map<String, UICollection.Site> new_sites){

		ArrayList<String> forDeleteSites = new ArrayList<>();

		for (String site_id : old_sites.keySet()){
			UICollection.Site site = new_sites.get(site_id);
			if (site == null){
				forDeleteSites.add(site_id);
			}
		}

		return forDeleteSites;
	}

	/**
	 * For each removed site, looks up its users by siteid and deletes each user row together with
	 * that user's messages, so those users and messages do not outlive the site.
	 */
	private void clearDeletedSites(ArrayList<String> deletedSites){

		if (deletedSites.isEmpty()) return;

		for (String site_id : deletedSites){

			List<String> users = Users_select(site_id);

			for (String username : users){

				Users_delete(username);

				M_delete(username);
			}
		}
	}

	void Sites_update(Map<String, UICollection.Site> sites)
	{
		// Order matters. The old site set must be read before Sites_delete empties the table, or
		// no removed site could be detected. The table is then rebuilt from the new map, and an
		// empty map treats every old site as removed and leaves the table empty.
		Map<String, UICollection.Site> old_sites = Sites_select();

		ArrayList<String> forDeleteSites = sitesNeedDelete(old_sites, sites);

		clearDeletedSites(forDeleteSites);

		Sites_delete();

		if (sites == null || sites.size() == 0) return;

		UICollection.Site site;

		for (Map.Entry<String, UICollection.Site> entry : sites.entrySet())
		{
			site = entry.getValue();
			if (site == null) continue;
			Sites_insert(site);
		}
	}

	//////////////////////////////////////////////////////////////////////
	private void Sites_delete()
	{
		int p = db.delete("sites", null, null);
		Main.AddDrawLog("Sites_delete - " + p);
	}

	//////////////////////////////////////////////////////////////////////
	Map<String, UICollection.Site> Sites_select()
	{
		// free and weight stay 0 when the table has too few columns for them. Column 2 is parsed
		// as JSON through MyJSONObject.create. Any exception ends reading and returns the sites
		// collected so far.
		Cursor c = db.query("sites", null, null, null, null, null, null);
		Map<String, UICollection.Site> list = new HashMap<>();
		int free = 0, weight = 0;
		try {

			if (c.moveToFirst()) {
				do {

					int cols = c.getColumnCount();

					if (cols > 4)
						free = c.getInt(4);
					if (cols > 5)
						weight = c.getInt(5);

					UICollection.Site site = UICollection.Site.create(c.getString(0), c.getString(1), MyJSONObject.create(c.getString(2)), c.getInt(3) == 1, free, weight);

					if (site != null) list.put(site.sId, site);
				} while (c.moveToNext());
			}
		}
		catch (Exception ignored){}
		c.close();
		return list;
	}

	/************************************************************************/

	private void SitesQueCat_insert(String sSiteId, String sCatName)
	{
		fillSitesQueCat(sSiteId, sCatName);
		db.insert("sites_qcateg", null, cv);
		cv.clear();
	}

	private void SitesQueCat_insert(String sSiteId, List<String> arrCat)
	{
		// Blank site ids and blank category names are skipped, so no empty rows are written.
		if (sSiteId == null || sSiteId.isEmpty()) return;
		if (arrCat == null || arrCat.size() == 0) return;
		for (String sCat : arrCat)
		{
			if (sCat == null || sCat.isEmpty()) continue;
			SitesQueCat_insert(sSiteId, sCat);
		}
	}

	//////////////////////////////////////////////////////////////////////

	private void SitesQueCat_delete()
	{
		db.delete("sites_qcateg", null, null);
	}

	//////////////////////////////////////////////////////////////////////

	void SitesQueCat_update(Map<String, List<String>> lhmQueCats)
	{
		// Replaces all question categories. Entries with a blank site id or no categories are
		// skipped after the table has been cleared.
		SitesQueCat_delete();
		if (lhmQueCats == null || lhmQueCats.size() == 0) return;

		String sSiteId;
		List<String> arrCat;
		for ( Map.Entry<String, List<String>> tmp : lhmQueCats.entrySet() )
		{
			sSiteId = tmp.getKey();
			arrCat = tmp.getValue();
			if (sSiteId == null || sSiteId.isEmpty()) continue;
			if (arrCat == null || arrCat.size() == 0) continue;
			SitesQueCat_insert(sSiteId, arrCat);
		}
	}

	//////////////////////////////////////////////////////////////////////

	Map<String, List<String>> SitesQueCat_select()
	{
		Cursor c = db.query("sites_qcateg", null, null, null, null, null, null);
		Map<String, List<String>> lhmQueCats = new HashMap<>();

		if (c.moveToFirst())
		{
			String sSiteId, sCat;
			List<String> arrCat;
			do
			{
				// A continue inside this do-while jumps to the moveToNext() test, so a skipped row
				// still advances the cursor. Within each site, categories keep cursor order.
				sSiteId = c.getString(0);
				sCat = c.getString(1);
				if (sSiteId == null || sSiteId.isEmpty()) continue;
				if (sCat == null || sCat.isEmpty()) continue;
				arrCat = lhmQueCats.get(sSiteId);
				if (arrCat == null)
				{
					arrCat = new ArrayList<>();
					lhmQueCats.put(sSiteId, arrCat);
				}
				arrCat.add(sCat);
			}
			while (c.moveToNext());
		}
		c.close();
		return lhmQueCats;
	}

	/************************************************************************/

	void SiteOpers_update(Map<String, List<UICollection.SiteOperator>> lhmSiteOpers)
	{
		// The map key only filters out blank sites; the stored site id comes from each
		// SiteOperator itself.
		SiteOpers_delete();
		if (lhmSiteOpers == null || lhmSiteOpers.size() == 0) return;

		String sSiteId;
		List<UICollection.SiteOperator> arrSiteOpers;
		for ( Map.Entry<String, List<UICollection.SiteOperator>> tmp : lhmSiteOpers.entrySet() )
		{
			sSiteId = tmp.getKey();
			arrSiteOpers = tmp.getValue();
			if (sSiteId == null || sSiteId.isEmpty()) continue;
			if (arrSiteOpers == null || arrSiteOpers.size() == 0) continue;
			SiteOpers_insert(arrSiteOpers);
		}
	}

	private void SiteOpers_insert(UICollection.SiteOperator op)
	{
		fill(op);
		db.insert("sites_opers", null, cv);
		cv.clear();
	}

	//////////////////////////////////////////////////////////////////////

	private void SiteOpers_insert(List<UICollection.SiteOperator> arrOps)
	{
		if (arrOps == null || arrOps.size() == 0) return;
		UICollection.SiteOperator op;
		for (UICollection.SiteOperator siteOperator : arrOps) {
			op = siteOperator;
			if (op == null) continue;
			SiteOpers_insert(op);
		}
	}

	//////////////////////////////////////////////////////////////////////

	private void SiteOpers_delete()
	{
		db.delete("sites_opers", null, null);
	}

	//////////////////////////////////////////////////////////////////////

	Map<String, List<UICollection.SiteOperator>> SitesOpers_select()
	{
		// A failing query is logged and yields an empty map. Rows for which SiteOperator.create
		// returns null are skipped through continue, which still advances the cursor.
		Map<String, List<UICollection.SiteOperator>> lhmSitesOpers = new HashMap<>();
		Cursor c;

		try {
			c = db.query("sites_opers", null, null, null, null, null, null);
		}catch (Exception ex){
			FileLog.e("my", ex);
			return lhmSitesOpers;
		}

		if (c.moveToFirst())
		{
			UICollection.SiteOperator op;
			List<UICollection.SiteOperator> arrOps;
			do
			{
				op = UICollection.SiteOperator.create(c.getString(0), c.getString(1));
				if (op == null) continue;
				arrOps = lhmSitesOpers.get(op.sSiteID);
				if (arrOps == null)
				{
					arrOps = new ArrayList<>();
					lhmSitesOpers.put(op.sSiteID, arrOps);
				}
				arrOps.add(op);
			}
			while (c.moveToNext());
		}
		c.close();
		return lhmSitesOpers;
	}

	/************************************************************************/

	Map<String, Map<String, UICollection.ChatOperator>> ChatOpers_select()
	{
		// An empty table returns a new empty map at once. Otherwise operators are grouped by site
		// id and then by jabber id, so a repeated jabber within one site keeps the last row.
		Cursor c = db.query("chat_opers", null, null, null, null, null, null);
		if (c.moveToFirst() == false)
		{
			c.close();
			return new HashMap<>();
		}
		Map<String, Map<String, UICollection.ChatOperator>> lhmChatOpers = new HashMap<>();
		UICollection.ChatOperator op;
		Map<String, UICollection.ChatOperator> arrOps;
		do
		{
			op = UICollection.ChatOperator.create(c.getString(0), c.getString(2), c.getInt(1) == 1, c.getString(3), c.getString(4), c.getInt(5), c.getLong(6));

			arrOps = lhmChatOpers.get(op.sSiteID);
			if (arrOps == null)
			{
				arrOps = new HashMap<>();
				lhmChatOpers.put(op.sSiteID, arrOps);
			}
			arrOps.put(op.sJabber, op);
		}
		while (c.moveToNext());
		c.close();
		return lhmChatOpers;
	}

	//////////////////////////////////////////////////////////////////////

	void ChatOpers_clear()
	{
		db.delete("chat_opers", null, null);
	}

	/************************************************************************/

	private void SiteTemplsCat_insert(UICollection.TemplCategory cat)
	{
		fill(cat);
		db.insert("sites_templs_cat", null, cv);
		cv.clear();
	}

	///////////////////////////////////////////////////////////////////////////

	private void SiteTemplsCat_insert(List<UICollection.TemplCategory> arrCats)
	{
		if (arrCats == null || arrCats.size() == 0) return;
		UICollection.TemplCategory cat;
		for (UICollection.TemplCategory templCategory : arrCats) {
			cat = templCategory;
			if (cat == null) continue;
			SiteTemplsCat_insert(cat);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	Map<String, List<UICollection.TemplCategory>> SiteTemplsCat_select(){
		// Regroups the flat rows by each category's site id. Null categories are skipped, and
		// per-site lists keep cursor order.
		Cursor c = db.query("sites_templs_cat", null, null, null, null, null, null);
		Map<String, List<UICollection.TemplCategory>> lhmSiteTmplCats = new HashMap<>();
		UICollection.TemplCategory cat;
		List<UICollection.TemplCategory> lstCats;
		if (c.moveToFirst())
		{
			do
			{
				cat = UICollection.TemplCategory.create(c.getString(0), c.getString(1), c.getString(2));
				if (cat == null) continue;
				lstCats = lhmSiteTmplCats.get(cat.sSiteId);
				if (lstCats == null)
				{
					lstCats = new ArrayList<>();
					lhmSiteTmplCats.put(cat.sSiteId, lstCats);
				}
				lstCats.add(cat);
			}
			while (c.moveToNext());
		}
		c.close();
		return lhmSiteTmplCats;
	}

	///////////////////////////////////////////////////////////////////////////

	void SiteTemplsCat_update(Map<String, List<UICollection.TemplCategory>> lhmSiteTemplCats)
	{
		// The map keys are not used: each category carries its own site id, which
		// fill(TemplCategory) writes into the row.
		SiteTemplsCat_delete();
		if (lhmSiteTemplCats == null || lhmSiteTemplCats.size() == 0) return;
		for (Map.Entry<String, List<UICollection.TemplCategory>> stringListEntry : lhmSiteTemplCats.entrySet()) {
			SiteTemplsCat_insert(stringListEntry.getValue());
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private void SiteTemplsCat_delete(){
		db.delete("sites_templs_cat", null, null);
	}

	/************************************************************************/

	private void SitesTempls_insert(String sSiteId, UICollection.Template tmpl)
	{
		fill(sSiteId, tmpl);
		db.insert("sites_templs", null, cv);
		cv.clear();
	}

	//////////////////////////////////////////////////////////////////////////

	Map<String, Map<String, Map<String, List<UICollection.Template>>>> SitesTempls_select()
	{
		Map<String, Map<String, Map<String, List<UICollection.Template>>>> lhmSitesTempls = new HashMap<>();
		Cursor c = db.query("sites_templs", null, null, null, null, null, null);
		if (c.moveToFirst())
		{
			UICollection.Template tmpl;
			String s = "";
			Map<String, Map<String, List<UICollection.Template>>> lhmSiteTmpl;
			Map<String, List<UICollection.Template>> lhmCategoryTmpl;
			List<UICollection.Template> arrTmpl;


			do
			{
				// Column 9 holds the site id, and rows without it are skipped. Grouping then uses
				// each template's own sCategoryID and sType, not the keys it was saved under.
				s = c.getString(9);
				if (s == null || s.isEmpty()) continue;
				tmpl = UICollection.Template.create(c.getString(0), c.getString(1), c.getString(2)
						, c.getString(3), c.getString(4), c.getString(5)
						, c.getInt(6), c.getString(7), c.getString(8));

				lhmSiteTmpl = lhmSitesTempls.get(s);
				if (lhmSiteTmpl == null)
				{
					lhmSiteTmpl = new HashMap<>();
					lhmSitesTempls.put(s, lhmSiteTmpl);
				}
				lhmCategoryTmpl = lhmSiteTmpl.get(tmpl.sCategoryID);
				if (lhmCategoryTmpl == null)
				{
					lhmCategoryTmpl = new HashMap<>();
					lhmSiteTmpl.put(tmpl.sCategoryID, lhmCategoryTmpl);
				}
				arrTmpl = lhmCategoryTmpl.get(tmpl.sType);
				if (arrTmpl == null)
				{
					arrTmpl = new ArrayList<>();
					lhmCategoryTmpl.put(tmpl.sType, arrTmpl);
				}
				arrTmpl.add(tmpl);
			}
			while (c.moveToNext());
		}
		c.close();
		return lhmSitesTempls;
	}

	//////////////////////////////////////////////////////////////////////////

	void SitesTempls_update(Map<String, Map<String, Map<String, List<UICollection.Template>>>> lhmSiteTempls)
	{
		// Flattens the three-level map into rows. Only the outer site key is stored; the category
		// and type keys are dropped because each template carries sCategoryID and sType. Blank
		// site keys, empty branches and null templates are skipped at every level.
		SitesTempls_delete();
		if (lhmSiteTempls == null || lhmSiteTempls.size() == 0) return;
		String s;
		Map<String, Map<String, List<UICollection.Template>>> lhmCategoryTmpl;
		Map<String, List<UICollection.Template>> lhmMessageTypeTmpl;
		List<UICollection.Template> arrTmpl;
		for (Map.Entry<String, Map<String, Map<String, List<UICollection.Template>>>> eEntry : lhmSiteTempls.entrySet())
		{
			s = eEntry.getKey();
			if (s == null || s.isEmpty()) continue;
			lhmCategoryTmpl = eEntry.getValue();
			if (lhmCategoryTmpl == null || lhmCategoryTmpl.size() == 0) continue;
			for (Map.Entry<String, Map<String, List<UICollection.Template>>> jEntry : lhmCategoryTmpl.entrySet())
			{
				lhmMessageTypeTmpl = jEntry.getValue();
				if (lhmMessageTypeTmpl == null || lhmMessageTypeTmpl.size() == 0) continue;
				for (Map.Entry<String, List<UICollection.Template>> kEntry : lhmMessageTypeTmpl.entrySet())
				{
					arrTmpl = kEntry.getValue();
					if (arrTmpl == null || arrTmpl.size() == 0) continue;
					for (UICollection.Template template : arrTmpl) {
						if (template == null) continue;
						SitesTempls_insert(s, template);
					}
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////

	private void SitesTempls_delete()
	{
		db.delete("sites_templs", null, null);
	}

	/************************************************************************/



	/************************************************************************/

	////////////  Таблица для телефонов и емейлов  ///////////////////////////

	/************************************************************************/

	private void Sources_insert(String type, String[] param)
	{
		fill_src(type, param);
		db.insert("sources", null, cv);
		cv.clear();
	}

	//////////////////////////////////////////////////////////////////////////

	private void Sources_insert(String type, List<String[]> param)
	{
		// A blank type writes nothing, and null entries in the list are skipped.
		if (type == null || type.isEmpty()) return;
		for (String[] aParam : param) {
			if (aParam == null) continue;
			Sources_insert(type, aParam);
		}
	}

	//////////////////////////////////////////////////////////////////////////



	//////////////////////////////////////////////////////////////////////////

	StructSourcesSelect Sources_select()
	{
		// Column 0 is the type, column 1 the first value and column 2 the second. Phone entries
		// come back as {type, value, null} whatever column 2 holds, while email entries keep it.
		// Rows of any other type, or with a blank value, are dropped.
		List<String[]> numbers = new ArrayList<>();
		List<String[]> emails = new ArrayList<>();
		Cursor c = db.query("sources", null, null, null, null, null, null);
		if (c.moveToFirst())
		{
			String t, e, n;
			do
			{
				t = c.getString(0);
				e = c.getString(1);
				n = c.getString(2);
				if (t == null || t.isEmpty() || e == null || e.isEmpty()) continue;

				if (t.equals("phone")) {
					numbers.add(new String[]{t, e, null});
				}
				if (t.equals("email")) {
					emails.add(new String[]{t, e, n});
				}

			}
			while (c.moveToNext());
		}
		c.close();
		return new StructSourcesSelect(numbers, emails);
	}

	//////////////////////////////////////////////////////////////////////////

	void Sources_update(List<String[]> numbers, List<String[]> emails)
	{
		// Replaces all sources. Entries are labelled phone or email, the same labels
		// Sources_select splits on.
		Sources_delete();
		
		if(numbers != null && numbers.size() > 0) Sources_insert("phone", numbers);
		if(emails != null && emails.size() > 0) Sources_insert("email", emails);
	}

	//////////////////////////////////////////////////////////////////////////

	private void Sources_delete()
	{
		db.delete("sources", null, null);
	}

	/************************************************************************/

	StructTabsSelect ChatTabs_select()
	{
		Map<String, List<Tab>> paymentTabs = new HashMap<>();
		Map<String, List<Tab>> formTabs = new HashMap<>();
		Map<String, List<Tab>> htmlTabs = new HashMap<>();

		Cursor c = db.query("chat_tabs", null, null, null, null, null, null);
		if (c.moveToFirst())
		{
			Tab tab;
			String t;
			String s;
			List<Tab> list = null;
			do
			{
				// Each tab's kind in column 4 picks which of the three maps receives it, keyed by
				// the site id in column 5. The default branch sets list to null, so a tab of
				// unknown kind is dropped instead of being added to the list chosen for the
				// previous row.
				tab = Tab.create(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
				if (tab == null) continue;
				t = c.getString(4);
				if (t == null || t.isEmpty()) continue;
				s = c.getString(5);
				if (s == null || s.isEmpty()) continue;

				switch (t)
				{
					case "form":
						list = formTabs.get(s);
						if (list == null)
						{
							list = new ArrayList<>();
							formTabs.put(s, list);
						}
						break;
					case "html":
						list = htmlTabs.get(s);
						if (list == null)
						{
							list = new ArrayList<>();
							htmlTabs.put(s, list);
						}
						break;
					case "payment":
						list = paymentTabs.get(s);
						if (list == null)
						{
							list = new ArrayList<>();
							paymentTabs.put(s, list);
						}
						break;
					default:
						list = null;
						break;
				}
				if (list != null) list.add(tab);
			}
			while (c.moveToNext());
		}
		c.close();
		return new StructTabsSelect(paymentTabs, formTabs, htmlTabs);
	}

	//////////////////////////////////////////////////////////////////////////

	void ChatTabs_update(Map<String, List<Tab>> payment, Map<String, List<Tab>> form, Map<String, List<Tab>> html)
	{
		// Clears all tabs, then writes each map under its kind label; that label is what later
		// routes each tab back into the same map.
		ChatTabs_delete();
		if (payment != null && payment.size() > 0) ChatTabs_insert("payment", payment);
		if (form != null && form.size() > 0) ChatTabs_insert("form", form);
		if (html != null && html.size() > 0) ChatTabs_insert("html", html);
	}

	//////////////////////////////////////////////////////////////////////////

	private void ChatTabs_insert(String type, Map<String, List<Tab>> tabs)
	{
		// Blank site ids are skipped; a null or empty tab list writes nothing.
		if (type == null || type.isEmpty()) return;
		for (Map.Entry<String, List<Tab>> listEntry : tabs.entrySet()) {
			String siteId = listEntry.getKey();

			if (siteId == null || siteId.isEmpty())
				continue;

			List<Tab> tabsOnSite = listEntry.getValue();

			ChatTabs_insert(siteId, type, tabsOnSite);
		}
	}

	//////////////////////////////////////////////////////////////////////////

	private void ChatTabs_insert(String sSiteId,String type, List<Tab> tabs)
	{
		if (tabs == null || tabs.size() == 0) return;
		for (Tab tab : tabs) {
			if (tab == null) continue;
			ChatTabs_insert(sSiteId, type, tab);
		}
	}

	//////////////////////////////////////////////////////////////////////////

	private void ChatTabs_insert(String sSiteId, String type, Tab tab)
	{
		fill(sSiteId,type, tab);
		db.insert("chat_tabs", null, cv);
		cv.clear();
	}

	//////////////////////////////////////////////////////////////////////////

	private void ChatTabs_delete()
	{
		db.delete("chat_tabs", null, null);
	}

	/************************************************************************/

	void Users_insert(UICollection.User user)
	{

		// Insert errors are logged rather than thrown.
		fill(user);

		try {

			db.insert("users", null, cv);

		} catch (Exception ex) {
			Main.AddDrawLog("Users_insert - error : " + ex.toString());
		}

		cv.clear();
	}

	//////////////////////////////////////////////////////////////////////

	void Users_update(UICollection.User user)
	{
		// Overwrites every column of the row found by username; an unknown username changes
		// nothing.
		fill(user);
		q_where[0] = user.username;
		try {
			db.update("users", cv, sb.append("username").append("=?").toString(), q_where);
		} catch (Exception ignored) {
		}
		sb.setLength(0);
		cv.clear();
	}

	void Users_update(String username, int notif) {
		// Only mess_notif changes, since username is written with its own value.
		fillForUpdateUserNotif(username, null, notif);
		q_where[0] = username;
		try {
			db.update("users", cv, sb.append("username").append("=?").toString(), q_where);
		} catch (Exception ignored) {
		}
		sb.setLength(0);
		cv.clear();
	}

	void Users_update(String username, int type, int notif) {
		// Writes type and mess_notif. This variant has no try block, so a database error reaches
		// the caller.
		fillForUpdateUserNotif(username, type, notif);
		q_where[0] = username;
		db.update("users", cv, sb.append("username").append("=?").toString(), q_where);
		sb.setLength(0);
		cv.clear();
	}

	//////////////////////////////////////////////////////////////////////

	Map<String, UICollection.User> Users_select()
	{
		// Each row is parsed in its own try block, so a row that fails to build a User is logged
		// and skipped without losing the others. The outer catch closes the cursor if iteration
		// itself fails. Users are keyed by username, so the last row wins for a repeated name.
		Cursor c = db.query("users", null, null, null, null, null, null);
		Map<String, UICollection.User> iUsers = new HashMap<>();

		try {

			if (c.moveToFirst())
			{
				do
				{
					try {
						UICollection.User user = new UICollection.User(c);
						iUsers.put(user.username, user);
					} catch (Exception ex){
						Main.AddDrawLog("Users_select - " + ex.toString());
					}
				}
				while (c.moveToNext());
			}

			c.close();
		} catch (Exception ignored) {
			c.close();
		}

		return iUsers;
	}

	/**
	 * Builds a full User for each row only to read its username; rows that fail to parse are
	 * skipped silently.
	 */
	private List<String> Users_select(String siteId){
		Cursor c = db.query("users", null, "siteid=?", new String[]{siteId}, null, null, null);
		List<String> user_list = new ArrayList<>();

		if (c.moveToFirst()) {
			do {
				try {

					UICollection.User user = new UICollection.User(c);
					user_list.add(user.username);


				} catch (Exception ignored) {
				}
			} while (c.moveToNext());
		}
		c.close();
		return user_list;
	}

	//////////////////////////////////////////////////////////////////////

	UICollection.User User_select(String jabber)
	{
		// Returns the first matching row. finally closes the cursor even when the User constructor
		// throws, and null is returned when no row matches.
		Cursor c = db.query("users", null, "username=?", new String[]{jabber}, null, null, null);
		if (c.moveToFirst())
		{
			try {
				return new UICollection.User(c);
			} finally {
				c.close();
			}
		}
		c.close();
		return null;
	}

	//////////////////////////////////////////////////////////////////////

	private static String escapeLiteral(String value)
	{
		// Doubles each single quote so a value can sit inside a quoted SQL literal: it's becomes
		// it''s. A null input stays null.
		return value == null ? null : value.replace("'", "''");
	}

	//////////////////////////////////////////////////////////////////////

	void Users_delete(String user)
	{
		// Deletes only the user row; the user's messages are removed separately with M_delete.
		q_where[0] = user;
		db.delete("users", sb.append("username").append("=?").toString(), q_where);
		sb.setLength(0);
	}

	public void Messengers_update(Map<String, Messenger> messs){

		// Replaces the messengers table: rows are deleted, then each Messenger is converted with
		// Convert() and inserted. An exception, including one from a null map, ends the loop
		// quietly, and messengers after the failing one are not stored.
		try {
			db.delete("messengers", null, null);
		} catch (Exception ignored) {}

		try {
			for (Map.Entry<String, Messenger> entry : messs.entrySet()) {
				db.insert("messengers", null, entry.getValue().Convert());
			}
		} catch (Exception ignored) {}
	}

	public Map<String, Messenger> Messenger_select()
	{
		// Keyed by each messenger's key field. An exception stops reading and returns the
		// messengers read so far; the cursor is closed outside the try so it is closed either way,
		// and the null check covers a failed query.
		Map<String, Messenger> msngrs = new HashMap<>();
		Cursor c = null;
		try {
			c = db.query("messengers", null, null, null, null, null, null);
			if (c.moveToFirst()) {
				do {
					Messenger messenger = new Messenger(c);
					msngrs.put(messenger.key, messenger);
				} while (c.moveToNext());
			}
		} catch (Exception ignored) {}
		if (c != null)
			c.close();
		return msngrs;
	}
}
