package com.garbenia.metalk.core.db;

import android.database.Cursor;

import com.garbenia.metalk.App;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.MySimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UICollection {

	static public class UserData {
		public String siteid, category, browser, ip;
		public String lastTitle, lastUrl, refererFull, query , target, referrer;
		public MyJSONObject customData;
		public String descr,phone,email, skype;
		
		String custom;
		public String curVisitTime;
		String allVisitTime, country;
		public String city;
		public String username;
		public String talkid;

		/**
		 * Merges newCustomData into the existing customData. Nothing happens when either side is
		 * null or empty, so this never creates customData from scratch.
		 */
		private void updateCustomData(MyJSONObject newCustomData) {

			if (newCustomData == null || newCustomData.length() == 0)
				return;

			if (customData == null || customData.length() == 0)
				return;


			Iterator<String> it = newCustomData.keys();
			while (it.hasNext()){
				String key = it.next();
				MyJSONObject obj = customData.Get_obj(key);
				// A key with no existing entry is only processed when Main.isShowNewUserInfo() is
				// true. Otherwise the key is skipped.
				if (obj == null || obj.length() == 0)
					if (!Main.isShowNewUserInfo())
						continue;
				MyJSONObject jsonTmp = newCustomData.Get_obj(key);
				if (jsonTmp == null || jsonTmp.length() == 0)
					continue;
				// Copies each field of the incoming object into the existing object as a string,
				// overwriting fields with the same name.
				Iterator<String> itt = jsonTmp.keys();
				while (itt.hasNext()){
					String i = itt.next();
					if (obj != null)
						obj.Put(i, jsonTmp.Get_str(i));

				}
				// For descr, phone, email and skype, the merged object is not written back under
				// its key.
				if (key.equals("descr") || key.equals("phone") || key.equals("email") || key.equals("skype"))
					continue;
				customData.Put(key, obj);
			}

		}

		/**
		 * A null argument keeps the current value. An empty string still overwrites it.
		 */
		public void Update(String category, String descr, String phone, String email, String skype) {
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

		/**
		 * Drops the last three digits of the millisecond clock, which is the same as whole
		 * seconds. For example, "1700000000123" becomes 1700000000.
		 */
		private int getTimeSec(){
			String ts = String.valueOf(System.currentTimeMillis());
			return Integer.parseInt(ts.substring(0, ts.length()-3));
		}
		/**
		 * Picks the largest unit that keeps the number small. For example, 45 gives 45 sek, 90
		 * gives round(1.5) = 2 min, 7200 gives 2 ch, and 200000 gives round(3333.3 / 60) = 56
		 * hours, then round(56 / 24) = 2 d.
		 */
		private String getStrTime(int sec){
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
			username = null;
			this.talkid = null;
			descr= phone = email = null;
			lastTitle = lastUrl = refererFull = referrer = query = target = ip = custom = null;
			category = siteid = browser = country = city = null;
			curVisitTime = allVisitTime = null;
		}
	}
	static public class User extends UserData {


		public int notif = -1;
		public long lastMessageID = 0;
		public boolean bFree = false, lastMessageFromUser = false;
		public String lastMessageSender = "";

		/**
		 * Returns null instead of a user whose bInit is false, so callers must check the result.
		 */
		public static User create(MyJSONObject json, List<Message> messages) {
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
			if (data == null)
				return null;
			return new User(data, messages);
		}

		public String dt = null;

		// from last message
		public String mess, mess_date;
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

		/**
		 * Reads columns by fixed index, so the query that builds the cursor must keep this column
		 * order. Column 30 is read only when the cursor has more than 30 columns.
		 */
		public User(Cursor cur) {
			super(cur);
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
		 * notif uses -1 for no counter. When sentCurve is set, the size of the list is added to a
		 * non-negative counter, or replaces -1.
		 */
		private void create(List<Message> messages, boolean sentCurve) {

			updateLastMessageID(messages);

			// With no messages, the preview becomes a placeholder text stamped with the current
			// time and today's date in dd.MM.yyyy.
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

				if (sentCurve) {
					if (notif >= 0)
						notif += messages.size();
					else
						notif = messages.size();
				}
			}

			// newStatus overrides any count with 0 and is consumed here, so it only affects one
			// call.
			if (newStatus)
				notif = 0;

			newStatus = false;

		}
		private void create(MyJSONArray messages, boolean sentCurve) {
			if (messages == null || messages.length() == 0) {
				mess = LocaleController.getString("net_soobscheniy", R.string.net_soobscheniy);
				mess_ts =System.currentTimeMillis();
				mess_date = new MySimpleDateFormat("dd.MM.yyyy").Format(System.currentTimeMillis());
			}
			else {
				// Only the last array element is used for the preview. If it does not parse, the
				// placeholder is used as for an empty array.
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
				// Recounts from scratch. Types 1, 4, 5, 6, 7 and 9 reset the counter, and each
				// type 0 message whose status is not 3 adds one. So only type 0 messages after the
				// last resetting message are counted. For example, types 0, 0, 1, 0 give 1.
				if (sentCurve) {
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
		/**
		 * Keeps at most the first 255 characters of the preview.
		 */
		private void cutMess(){
			if (mess == null || mess.isEmpty())
				return;
			if (mess.length() < 255)
				return;
			mess = mess.substring(0, 255);
		}
		/**
		 * For type 0 messages, sid must parse as a long, otherwise a NumberFormatException is
		 * thrown. lastMessageID only grows. For type 0 the sender is cleared; for other types the
		 * sender is the message's operator.
		 */
		private void updateLastMessageID(Message m){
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


		public User(long dt, String siteId, String talkid, String username, int category, boolean offline, boolean bSw, String curVisitTime
				, String mess, String mess_date, long mess_ts, int notif
				, String allVisitTime, String country, String region, String agent, String lastTitle, String lastUrl, String refererFull, String referrer, String query, String target, String ip, String custom, String descr, boolean visiting
				, String browser, String charset, String city, int firstvisit, String fio, String comment, MyJSONObject customData, boolean novisit, boolean lastMessageFromUser, MyJSONObject vt, MyJSONObject action, String username_site, String blackPageDetect, MyJSONArray warning, int geomode, String scenario, MyJSONObject projectOptions
				, String phrases, String refererSSid, String lastMessageSender) {
			super(dt, siteId, talkid, username, category, offline, curVisitTime, allVisitTime, country, region, agent, lastTitle, lastUrl, refererFull, referrer, query, target, ip, custom, descr, visiting
					, browser, charset, city, firstvisit, fio, comment, customData, novisit, vt, action, username_site, blackPageDetect, warning, geomode, scenario, projectOptions, phrases, refererSSid);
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

		/**
		 * Joins country and city with ", ", skipping values that are empty or the literal strings
		 * "null" or "false". For example, country "X" with city "null" gives "X".
		 */
		public String GetAdress(){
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

		/**
		 * The parameter username shadows the field. The preview text and date always come from the
		 * last message, but mess_ts and notif change only when that message's operator equals this
		 * parameter.
		 */
		public void Update(List<Message> messages, String username) {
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

		/**
		 * Works like the JSON-array create, except that type 9 does not reset the counter. A type
		 * 0 message is counted only when no login is set or the login equals the message's
		 * operator.
		 */
		public void Update(MyJSONArray messages, boolean notif) {							// update from messages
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
						// The else binds to the innermost if, so it only chooses between
						// incrementing the counter and starting it at 1.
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

		/**
		 * Preview text, date and timestamp are always taken from the last message. The
		 * notification counter changes only when haveNoAnswer is false.
		 */
		public void Update(List<Message> messages, boolean notif) {							// update from messages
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
				
				// This if has no braces, so it governs the whole if/else that follows.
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

	static public class Template {
		public static String type_private = "private";
		final static String type_shared = "shared";
		
		public static Template create(String templType, MyJSONObject json) {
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
		
		/**
		 * Non-text templates carry their HTML behind the %html% marker. %block% is added when
		 * iBlock is non-zero.
		 */
		private String GetText() {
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
		
		/**
		 * A template without an id gets bInit false, and create then returns null for it. A
		 * missing category becomes "", and a system value of the literal string "null" is cleared.
		 */
		private Template(String templateType, MyJSONObject json) {
			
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
		
		/**
		 * Builds categoryId -> (type -> templates), with type being private or shared. Categories
		 * that end up with no templates are left out. Templates without a category are kept under
		 * the "" key. Categories are visited from last to first.
		 */
		public static Map<String, Map<String, List<Template>>> create(List<TemplCategory> categories, MyJSONObject json) {
			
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
		
		/**
		 * Groups valid templates by category id and keeps their order in the array. Entries that
		 * fail to build are skipped.
		 */
		public static Map<String, List<Template>> create(String tType, MyJSONArray json) {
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

	static public class TemplCategory {

		/**
		 * Resolved once when the class is first loaded, so later locale changes do not affect it.
		 */
		final static String emp_categ = LocaleController.getString("vne_kategoriy", R.string.vne_kategoriy);
		
		/**
		 * Builds one category from each value in the object and drops those missing id, descr or
		 * siteID.
		 */
		public static List<TemplCategory> create(MyJSONObject json) {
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
		
		/**
		 * On invalid input the fields stay null and bInit is false, and create returns null.
		 */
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
}
