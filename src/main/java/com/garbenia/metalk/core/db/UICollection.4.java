package com.garbenia.metalk.core.db;
import android.database.Cursor;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.MySimpleDateFormat;
import com.garbenia.metalk.core.db.uicollection.struct.StructLoadHistory;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.face.chat.ChatAdapter.Item;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UICollection {
	
//-------------------------------------------------  vars
	public OperatorAuth oper = null;
	public User searchResUser = null;

	private DB db = null;
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, User> usersOnlineMap = new HashMap<>();
	private final Map<String,List<Item>> messages = new HashMap<>();
	private final Map<String, Map<String,Boolean>> messagesIds = new HashMap<>();
	private final List<String[]> phoneSrc = new ArrayList<>();
	private final List<String[]> emailSrc = new ArrayList<>();
	private final Map<String,Boolean> mess_end_l = new HashMap<>(); //был ли конец при подгрузке
	private final Map<String,Long[]> messHistLoad = new HashMap<>(); //данные о периоде истории сообщений, загруженные с локальной бд
	
	public static int cntWithoutAnswer = 0;
	
//-------------------------------------------------  get-set
	public List<String[]> GetEmailSrc(){
		return copy(emailSrc);
	}

	public List<String[]> GetPhoneSrc(){
		return copy(phoneSrc);
	}

	
//--------------------------------
	private Long[] getMlh(String user){
		if(db==null) return null;

		Long[] mlh = messHistLoad.get(user);
		if(mlh==null) {
			// A null from the database is not cached, so each call queries again until a row
			// exists.
			mlh = db.Mlh_select_(user);
			if(mlh==null) return null;

			messHistLoad.put(user, mlh);
		}
		return mlh;
	}

	public void resetMessages(String user) {
		if(db==null) return;
		
		db.M_delete(user);
		db.Mlh_delete(user);

		List<Item> messages_ = messages.get(user);
		if(messages_!=null && messages_.size()>0)
			messages_.clear();  //чистим список сообщений

		// A null entry counts as missing in getMlh, which then re-reads the database row just
		// deleted.
		messHistLoad.put(user, null);
	}

	public void UpdateMessStatusDB(List<String> listUsers) {

		if(listUsers==null || listUsers.size()==0 || db==null) return;

		for(String user:listUsers){
			if(user.isEmpty()) continue;

			// Updates the database only. Items already loaded in memory keep their status.
			db.Users_update(user, -1);  // статус получения
			db.M_update(user, 3);

		}
	}

	public void UpdateMessStatus(List<String> listUsers) {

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

				// Only messages whose status actually changes to 3 are written back.
				if(m.SetStatus(3)){  //считается прочитанным
					db.M_update(user, m.origM.sid, 3);
				}
			}
		}
	}

	public StructLoadHistory LoadHistoryLocal(String user){
		int cnt = 0;


		// With no stored period data, local history is tried first. An empty result falls back to
		// the server only for a user found solely in the online map.
		if(getMlh(user)==null){  //отсутствует мета-информация - мет сохраненной истории
			cnt = loadHistory_l(user);
			if(cnt==0) {

				if(isOnlyOnlineUser(user)) { // пользователь online и история в локальной бд отсутствует
					return getParamsLoadHistoryServer(user,null);
				}
			}
		}else {
			Boolean mess_end = mess_end_l.get(user);
			// Once local history is marked exhausted, loading skips the database and asks the
			// server.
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

		User user_ = users.get(user);
		// A user is looked up in the known users, then the online map, then the search result. An
		// unknown user gets a zero count and no request parameters.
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

			// The request window ends one second before that message's server time, so the message
			// already on screen falls outside it. For example, a ts_server of 1700000000000 gives
			// an upper bound formatted from 1699999999000.
			String ts_server_ = sdf.Format(messages_.get(1).m.ts_server-1000L);  //ts_server второго элемента списка

			return new StructLoadHistory(user,"2010-01-01 00:00:00",ts_server_,50);  //сообщения, предшевствующие ts_server из элемента выборки messages_
		}

		// With a start time given and nothing loaded, everything from that time up to a far future
		// bound is requested.
		if(ts_server_l!=null && !ts_server_l.isEmpty())
			return new StructLoadHistory(user,ts_server_l,"2030-01-01 00:00:00",0);  //все сообщения, в том числе и новые offline


		return new StructLoadHistory(user,"","",50);  //последнии 50 сообщений
	}



	private int loadHistory_s(String user_, MyJSONObject jResponse) {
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
		if(messages_.size()==0){
			// An empty list marks local history as exhausted, so later loads fall through to the
			// server.
			mess_end_l.put(user_, true);
		}

		if(jResponse==null) return 0;

		List<Message> messages = Message.New(user_, jResponse.Get_arr("data"));
		if(messages!=null && messages.size()>0){

			Long[] mlh = getMlh(user_);


			// Slot 0 is the first server time, slot 1 the last, and slot 2 is 1 when fewer than 50
			// messages came back.
			Long[]  new_mlh = new Long[3];
			new_mlh[0] = messages.get(0).ts_server;  // ts_server первого сообщение новой выборки
			new_mlh[1] = messages.get(messages.size()-1).ts_server;  // ts_server последнего сообщение новой выборки
			new_mlh[2] = (messages.size()<50? 1L:0L);  // выборка была меньше 50 элементов


			if(mlh==null){
				// The null entry makes the next getMlh read the freshly inserted row from the
				// database.
				messHistLoad.put(user_, null);
				db.Mlh_insert(user_,new_mlh[0],new_mlh[1],(new_mlh[2]==0? false:true));
			}else {
				// The start of the loaded period is kept and only its end moves forward. The
				// stored row is replaced by delete then insert.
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

				// The loaded batch is older history, so it goes in front of the existing items.
				messages_.addAll(0,messages_new);
				messages_.add(new Item()); //empty

				this.messages.put(user_, messages_);
			}

			if(messages.size()>0) {
				user.updateLastMessageID(messages);  //обновляем данные о последних отправленных и полученных сообщениях
				user.Update(messages.get(messages.size() - 1));  //обновляем данные пользователя по последнему полученному сообщению
			}
		}

		return cnt;
	}

	private void delEmptyRow(List<Item> l_mess) {
		if(l_mess==null || l_mess.size()==0) return;

		// Type 5 marks the blank placeholder kept as the last item of every loaded list. Each
		// append removes it first and adds a new one after, so at most one sits at the end.
		if(l_mess.get(l_mess.size()-1).type==5){//empty
			l_mess.remove(l_mess.size()-1);
		}
	}

	private int loadHistory_l(String user_) {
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
				messages = db.M_select(user_,mi.m.ts_id,30);

			if(messages==null || messages.size()==0){
				mess_end_l.put(user_, true);
				return 0;
			}
			// A page shorter than 30 means the local store has no older messages left.
			if(messages.size()<30){
				mess_end_l.put(user_, true);
			}

		}else {//default

			// The first local load starts fresh, so the per-user id map is dropped.
			messagesIds.remove(user_);

			if(messages_==null)
				messages_ = new ArrayList<Item>();

			// Long.MAX_VALUE as the bound selects the newest 30 messages.
			messages = db.M_select(user_,Long.MAX_VALUE,30);
			if(messages==null || messages.size()==0){
				return 0;
			}
			if(messages.size()<30){
				mess_end_l.put(user_, true);
			}
		}

		if(messages.size()>0)
			user.updateLastMessageID(messages);

		List<Item> messages_new = convertMessToChatItem(user, removeViwedMessages(user_,messages), messages_);
		if(messages_new==null || messages_new.size()==0) return 0;

		if(messages_.size()>0) delEmptyRow(messages_);

		messages_.addAll(0,messages_new);
		messages_.add(new Item()); //empty

		this.messages.put(user_, messages_);

		return messages_new.size();
	}

	public List<Message> SelectMessages(String user) {

		return db.M_select(user,Long.MAX_VALUE,1);
	}

	public void AddUser(User user) {
		users.put(user.username,user);
	}

	public boolean AddItemInLoadedMess(String user, List<Message> messages) {

		if(messages==null || messages.size()==0) return false;

		if(user!=null && !user.isEmpty()){
			List<Item> messages_ = this.messages.get(user);
			// Messages are appended only to a list already loaded. Returns false when there is
			// none, so the caller knows nothing was shown.
			if(messages_!=null){
				AddItemMess(user, messages);
				return true;
			}
		}

		return false;
	}

	private void AddItemMess(String user, List<Message> messages) {
		if(messages==null || messages.size()==0) return;

		messages = removeViwedMessages(user,messages);

		User user_ = users.get(user);
		if(user_==null) return;

		List<Item> messages_ = this.messages.get(user);
		// The placeholder is removed before appending and added again afterwards, so it stays
		// last.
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

		List<String> l = new ArrayList<>();
		// Keys are collected first because removing entries while iterating entrySet would throw
		// ConcurrentModificationException.
		for (Map.Entry<String, List<Item>> m : messages.entrySet()){
			// Every cached list except the given user's is dropped.
			if(!m.getKey().equals(user)) l.add(m.getKey());
		}

		for (String s : l){
			messages.remove(s);
		}

	}

	public List<Item> GetMessages(String user, boolean copy) {

		List<Item> messages_ = messages.get(user);
		// Null means the user's history was never loaded, and an empty list means it was loaded
		// with no items. Null items are skipped in the copy.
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
		NewMessages(user,udata,nick,mess,1,guid);
	}

	public void NewMessages(String user, User udata, String nick, String mess, int type, String guid) {

		User user_ = users.get(user);
		if(user_==null) user_ = udata;
		if(user_==null) return;

		List<Item> messages_ = this.messages.get(user);

		long ts = System.currentTimeMillis();

		if(messages_!=null && messages_.size()>0){
			// The placeholder is dropped before the last item is read, so the comparison below
			// uses the last real message.
			delEmptyRow(messages_);

			Item mi = messages_.get(messages_.size()-1);
			// Keeps ts_id strictly increasing within the list. If the last ts_id is 1000 and the
			// clock reads 998 or 1000, the new message gets 1001.
			if(ts!=mi.m.ts_id){
				if(ts<mi.m.ts_id) ts=mi.m.ts_id+1;
			}else ts++;

		}else {
			if(messages_==null)
				messages_ = new ArrayList<>();
		}

		Message m;


		if(type==8){
			// Type 8 stores the file name taken from the URL along with the full text and starts
			// in status 4. All other types start in status 1.
			String video_url = AndroidUtilities.getFileNameFromUrl(mess,"");
			m = new Message(user,nick,type,video_url,mess,ts,4,null,guid);

		}else if(type==1){
			m = new Message(user,nick,type,mess,"",ts,1,null,guid);
		}else{
			m = new Message(user,nick,type,mess,"",ts,1,null,guid);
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

		// The database row is deleted even when the message is not in the loaded list. Only the
		// first item with a matching sid is removed from memory.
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

		User user = users.get(user_);
		if(user==null) return null;

		List<Item> messages_ = this.messages.get(user_);

		long ts = System.currentTimeMillis();
		if(messages_!=null && messages_.size()>0){
			delEmptyRow(messages_);

			Item mi = messages_.get(messages_.size()-1);
			// Same strictly increasing ts_id rule as in the other NewMessages overload.
			if(ts!=mi.m.ts_id){
				if(ts<mi.m.ts_id) ts=mi.m.ts_id+1;
			}else ts++;

		}else {
			if(messages_==null)
				messages_ = new ArrayList<>();
		}


		Message m = new Message(user_,nick,status,mess,"",ts,0,sid,extra);
		if(db!=null){
			// A sid already stored, or a failed insert, yields null and leaves the in-memory list
			// untouched.
			if(db.M_select_count(user_,sid)>0) return null;

			if(!db.M_insert(user_, m)) return null;
		}

		List<Message> l = new ArrayList<>();
		l.add(m);


		List<Item> messages_new = convertMessToChatItem_addToEnd(user, removeViwedMessages(user_,l), messages_);
		messages_.addAll(messages_new);
		messages_.add(new Item()); //empty
		messages.put(user_, messages_);

		if(messages_new.size()==1) return messages_new.get(0);
		return messages_new.get(1);
	}

	public void UpdateMess(String user_, Message m, String sid) {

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
		// The strings "false" and "null" count as empty, as well as null and "".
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


		static final String type_messenger_fb = "fb";
		static final String type_messenger_telegram = "telegram";
		static final String type_messenger_vk = "vk";
		static final String type_messenger_viber = "viber";

		
		public String username;
	    public String siteid;
	    public String talkid;
	    public boolean bBan;
	    public boolean online;
	    /**
	     * Whether this was the last tab active while online.
	     */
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
		int curVisitTimeSec = 0;

		int pages = 0;
	    public String phone;
	    public String email;
	    public String skype;
	    public String orgid = "";
	    public String descr;
	    public String displayDescr;
		public int lastVisitPages = 0;
	    public String referrer;
	    public String query;
	    public String utm = "";
	    String custom;
	    public MyJSONArray answerVariants = MyJSONArray.create();
		/**
		 * Holds lh_null or lh_server.
		 */
		public int loadhistory = 0; //подгружена ли история с сервера для пользователя
		public MyJSONObject messenger_opt = MyJSONObject.create(); //параметры мессенджера
		public boolean newStatus = false;
		public int utcTimeZone = -1;

		public String linkToClientInApplication = ""; //ссылка на перейти к клиенту в приложении
		public MyJSONObject dialog = MyJSONObject.create(); //диалоговое окно

	    String allVisitTime = "";
	    public String curVisitTime = "";
		public MyJSONObject customData = MyJSONObject.create();
		public boolean haveNoAnswer = false;
		public MyJSONObject photo = MyJSONObject.create();
		boolean bInit = true;
		Boolean bswitch = null;

		//-------------------------------------------------------------------------------------------------

		private UserData(long cc,String user, String siteid,String talkid,int type,
						 boolean bBan,String email,String phone,String city,String category,String ip,String browser,
						 String device,String descr,String curUrl,String curTitle,String referrerFull,String query,String skype,
						 String displayDescr, boolean online,String country,String custom,String lastUrl,
						 int lastPages,String utm,String flag,MyJSONObject jvars,boolean newStatus,MyJSONObject photo,
						 MyJSONObject messenger_opt,String referrer,String device_type,MyJSONArray answerVariants,
						 int utcTimeZone,String curVisitTime,MyJSONObject dialog,String allVisitTime,String orgid){

			create(cc, user, siteid, talkid, type, bBan, email, phone, city, category, ip, browser, device, descr, curUrl, curTitle, referrerFull, query, skype, displayDescr, online, country, custom, lastUrl, lastPages, utm, flag, jvars, newStatus, photo, messenger_opt, referrer, device_type, answerVariants, utcTimeZone, curVisitTime, dialog, allVisitTime, orgid);
		}

		private UserData(Cursor c) {
			// Columns past 28 are read only when the cursor has them, with defaults otherwise, so
			// rows with fewer columns still load. Column 34 feeds cc, or 0 when absent.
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

			fill(json);
		}
	}

}
