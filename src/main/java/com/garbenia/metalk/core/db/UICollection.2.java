package com.garbenia.metalk.core.db;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.db.uicollection.Messenger;
import com.garbenia.metalk.core.db.uicollection.tabs.Tab;
import com.garbenia.metalk.core.face.chat.ChatAdapter;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetChatOpers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UICollection
{
	public OperatorAuth oper = null;

	// Количество пользователей без ответа
	public static int cntWithoutAnswer = 0;

	private DB db = null;

	private final Map<String,User> users = new HashMap<String,User>();
	/**
	 * usersOnlineMap and usersOnline hold the same online users. UpdateUsersAll and Delete keep
	 * them in step.
	 */
	private final Map<String,User> usersOnlineMap = new HashMap<String,User>();
	private final List<User> usersOnline = new ArrayList<User>();
	private final Map<String,Site> sites = new HashMap<String, Site>();

	private final Map<String,Operator> opers = new HashMap<String, Operator>();
		// быстрый доступ к любому из моих операторов
	private final Map<String,List<String>> sitesQueCat = new HashMap<String, List<String>>();
	private final Map<String,List<SiteOperator>> sitesOpers = new HashMap<String, List<SiteOperator>>();
	private final Map<String,Map<String,ChatOperator>> chatOpers = new HashMap<String, Map<String,ChatOperator>>();
	private final Map<String,String> templsStrings = new HashMap<String, String>();

	private final Map<String, List<ChatAdapter.Item>> messages = new HashMap<String, List<ChatAdapter.Item>>();
	private final Map<String, Map<String,Boolean>> messagesIds = new HashMap<String, Map<String,Boolean>>();

	private final Map<String, List<TemplCategory>> siteTemplsCat = new HashMap<String, List<TemplCategory>>();
	private final Map<String,Map<String,Map<String,List<Template>>>> templs = new HashMap<String, Map<String,Map<String,List<Template>>>>();
		// siteid -> catid -> "private"/"shared" -> шаблоны

	private final ArrayList<String> templsText = new ArrayList<String>();
		// тексты шаблонов
	private final ArrayList<String> templsForSearch = new ArrayList<String>();
		// name + text в нижнем регистре, для поиска
	private final ArrayList<String> templsName = new ArrayList<String>();
		// имена шаблонов, в том же порядке, что и templsForSearch
	private final Map<String,List<Tab>> tabPayments = new HashMap<String,List<Tab>>();
	private final Map<String,List<Tab>> tabForms = new HashMap<String,List<Tab>>();
	private final Map<String,List<Tab>> tabHtmls = new HashMap<String,List<Tab>>();

	private final Map<String,Messenger> messengers = new HashMap<String,Messenger>();

	public MyJSONArray usersWithEmail = MyJSONArray.create();

	private final List<String[]> phoneSrc = new ArrayList<String[]>();
	private final List<String[]> emailSrc = new ArrayList<String[]>();

	private final Map<String,Long[]> messHistLoad = new HashMap<String, Long[]>();

	public static class ChatOperator extends Operator
	{
		boolean bOverall = false;
		String lastMess = "";
		String lastDate = "";
		public int notif = -1;
		long messTs = -1;

		/**
		 * Returns null when the copy did not initialise (bInit false).
		 */
		public static ChatOperator create(final Operator oper)
		{
			final ChatOperator chatOper = new ChatOperator(oper);
			if(chatOper.bInit == false)
				return  null;
			return chatOper;
		}
		// Copy of an Operator
		private ChatOperator(Operator oper)
		{
			super(oper);
		}
		public static ChatOperator create(String sSiteID, String sSiteOpID,boolean bOverall,String lastMess,String lastDate,int notif,long messTs)
		{
			return new ChatOperator(sSiteID, sSiteOpID, bOverall,lastMess, lastDate,notif,messTs);
		}
		private ChatOperator(String sSiteID, String sSiteOpID,boolean bOverall,String lastMess,String lastDate,int notif, long messTs){
			super();
			this.sSiteID = sSiteID;
			// The site operator id is kept in sJabber.
			this.sJabber = sSiteOpID;
			this.bOverall = bOverall;
			this.lastMess = lastMess;
			this.lastDate = lastDate;
			this.notif = notif;
			this.messTs = messTs;
		}
	}

	/**
	 * Returns null when db is unset or no new user without an answer arrived. Otherwise it returns
	 * {"new_noans_users": [...]}.
	 */
	public MyJSONObject Update(Map<String,UserData> mapUserData,Map<String,List<Message>> mapMessages,Map<String,Map<String,Map<String,List<Template>>>> mapTemplsTree,Map<String, List<TemplCategory>> mapTemplsCat,Map<String, List<String>> mapSitesQueCat,Map<String, Integer> mapOpersStatuses, String sCaller)
	{
		MyJSONObject ret;

		if(db == null) return null;
		final MyJSONArray aNewNoAnsUsers = MyJSONArray.create();
		if(mapUserData != null && mapUserData.size() > 0)
		{
			User user;
			for(Map.Entry<String, UserData> userData_ : mapUserData.entrySet())
			{
				user = users.get(userData_.getValue().username);
				if(user == null)
				{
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

				// Messages are written to the db before the user lookup, so messages for a user
				// not in memory are still stored. The history-load marker for the user is cleared
				// at the same time.
				db.M_insert(username,mess);
				db.Mlh_delete(username);
				messHistLoad.put(username,null);

				messItems = messages.get(username);
				// Each stored chat list ends with one blank Item, added after every batch at 157
				// and 170.
				if(messItems != null && messItems.size() != 0)
				{
					// Чат уже есть - добавляем сообщения в конец списка
					delEmptyRow(messItems);
					user = users.get(username);
					if(user == null) continue;
					List<Message> mess_ = removeViwedMessages(username,mess);
					messItems = convertMessToChatItem_addToEnd(user,mess_,messItems);
					if(messItems != null && messItems.size() > 0)
					{
						user.Update(mess_,sCaller);
						db.Users_update(user);
						messages.get(username).addAll(messItems);
						messages.get(username).add(new ChatAdapter.Item());
					}
				} else {
					// Чата ещё нет - собираем новый список
					user = users.get(username);
					if(user == null) continue;
					// A chat built from scratch starts with no remembered message ids.
					messagesIds.remove(username);
					mess = removeViwedMessages(username,mess);
					messItems = convertMessToChatItem(user,mess,null);
					if(messItems != null && messItems.size() > 0)
					{
						user.Update(mess,sCaller);
						db.Users_update(user);
						messItems.add(new ChatAdapter.Item());
						// When nothing is left after filtering, no list is stored and the chat
						// stays absent.
						messages.put(username,messItems);
					}
				}
			}
		}

		if(mapTemplsTree != null && mapTemplsTree.size() > 0)
		{
			for(Map.Entry<String,Map<String,Map<String,List<Template>>>> templs_ : mapTemplsTree.entrySet())
			{
				templs.put(templs_.getKey(),templs_.getValue());
			}
		}

		if(mapTemplsCat != null && mapTemplsCat.size() > 0)
		{
			for(Map.Entry<String, List<TemplCategory>> templs_ : mapTemplsCat.entrySet())
				siteTemplsCat.put(templs_.getKey(),templs_.getValue());
		}

		genTemplsSrings();

		if(mapSitesQueCat != null && mapSitesQueCat.size() > 0)
			for(Map.Entry<String, List<String>> cat : mapSitesQueCat.entrySet())
				sitesQueCat.put(cat.getKey(),cat.getValue());

		if(mapOpersStatuses != null && mapOpersStatuses.size() > 0)
		{
			for(Map.Entry<String, Integer> operStatus : mapOpersStatuses.entrySet())
			{
				Operator oper = opers.get(operStatus.getKey());
				if(oper != null)
				{
					oper.status = operStatus.getValue();
					db.Opers_update(oper);
				}
			}
			// Status updates for operator ids not in opers are ignored. The chat operator view is
			// rebuilt only when statuses arrived.
			updateChatOpers();
		}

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
		// The first template group only gets catid and id if its key is "private", because b_
		// starts false.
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
				// Only templates after a "private" header carry their category and id. Templates
				// after "shared" carry empty strings.
				ret.Put("catid",b_ ? templ.sCategoryID : "");
				ret.Put("id",b_ ? templ.sId : "");
				rootItems.put(ret);
			}
		}
		return rootItems;
	}
	private MyJSONObject get(String sId,Map<String,List<Template>> tempsss)
	{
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

		rootItems = MyJSONArray.create();
		if(rootItems == null) return null;

		for(TemplCategory categ : templs)
		{
			ret = get(categ.sDescr,tempsss.get(categ.sId));
			// get returns an empty object for a category with no templates, and such empty objects
			// are dropped here.
			if(ret != null && ret.length() > 0) rootItems.put(ret);
		}
		Map<String,List<Template>> e;
		// Templates filed under the empty category key are grouped under TemplCategory.emp_categ
		// and always come last.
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
		// When either map is empty the search lists keep their old contents.
		if(!(templs.size() > 0 && siteTemplsCat.size() > 0)) return;

		// These three lists are parallel: index i in each refers to the same template.
		templsForSearch.clear(); templsText.clear(); templsName.clear();
		Map<String,Map<String,List<Template>>> t;
			// templates of one site
		Map<String, Boolean> counted = new HashMap<String,Boolean>(); // Means that templ. already included in counters

		for(Map.Entry<String,List<TemplCategory>> templCat : siteTemplsCat.entrySet())
		{
			t = templs.get(templCat.getKey());
			if(t != null && t.size() > 0)
			{
				MyJSONObject ret = MyJSONObject.create();
				if(ret == null) continue;

				ret.Put("all",get(templCat.getValue(),t));
				// Entries for sites that have since disappeared are not removed from
				// templsStrings.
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

	/**
	 * Each array holds username and message sid, then an optional part. Length 2 marks the message
	 * deleted (type 4), length 3 replaces its text, and length 4 sets its status ("readed" to 3,
	 * "delivered" to 0).
	 */
	public void Update(List<String[]> incMess)
	{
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
					i_.m.type = 4;
				}
				else if(ld_.length == 4)
				{
					// Поменялся статус сообщения
					if(ld_[3].equals("readed"))
						i_.m.status = 3;
					else if(ld_[3].equals("delivered"))
						i_.m.status = 0;
				}
				// Runs for every message with that sid, even when the array length or status word
				// matched no branch.
				if(db != null) db.M_update(ld_[0],i_.m);
			}
		}
	}
	/**
	 * Statuses only move forward: for a message whose numeric sid is at or below "id", "readed"
	 * sets status 3 only from a status outside 1 to 4, and "delivered" sets 0 only from a status
	 * outside 0 to 4. For example, with id 120, sids 118 and 120 change and 121 does not. d must
	 * not be null.
	 */
	public void UpdateMessagesStatus(Map<String,MyJSONObject> d)
	{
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

	/**
	 * Does nothing without an operator and at least one site. opers_, sq and sitesOpers_ may be
	 * null, but every other map and list is passed to putAll/addAll and must be non-null.
	 */
	public void Update(OperatorAuth o,Map<String,Operator> opers_,Map<String,Site> s,Map<String, List<String>> sq,Map<String,List<SiteOperator>> sitesOpers_,Map<String,Map<String,Map<String, List<Template>>>> tt,Map<String, List<TemplCategory>> ttc,List<String[]> ps,List<String[]> em,Map<String,List<Tab>> tabPayments_,Map<String,List<Tab>> tabForms_,Map<String,List<Tab>> tabHtmls_,Map<String,Messenger> messengers_,MyJSONArray arr)
	{
		if(o == null || s == null || s.size() == 0) return;

		oper = o;
		opers.clear(); if(opers_!=null) opers.putAll(opers_);
		sites.clear(); sites.putAll(s);
		sitesQueCat.clear(); if(sq != null) sitesQueCat.putAll(sq);
		sitesOpers.clear(); if(sitesOpers_ != null) sitesOpers.putAll(sitesOpers_);
		siteTemplsCat.clear(); siteTemplsCat.putAll(ttc);
		templs.clear(); templs.putAll(tt);
		// The template maps are replaced first so the search strings are built from the new data.
		genTemplsSrings();
		phoneSrc.clear(); phoneSrc.addAll(ps);
		emailSrc.clear(); emailSrc.addAll(em);
		tabPayments.clear(); tabPayments.putAll(tabPayments_);
		tabForms.clear(); tabForms.putAll(tabForms_);
		tabHtmls.clear(); tabHtmls.putAll(tabHtmls_);
		messengers.clear(); messengers.putAll(messengers_);
		// db must be set here. The other tables are only written by DbUpdate.
		db.Messengers_update(messengers_);
		this.usersWithEmail = arr;
	}
	private void UpdateOper(Operator o)
	{
		db.Opers_update(o);
	}
	public void SaveOperAuth()
	{
		if(oper == null) return;
		UpdateOper(oper);
	}
	/**
	 * The three user collections may hold separate User objects, so bFree is copied into each of
	 * them. Users whose site is unknown keep their flag.
	 */
	public void UpdateUsers()
	{
		Site site;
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
	/**
	 * Writes every table except users, messages and messengers. db must be set.
	 */
	public void DbUpdate()
	{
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
		usersOnline.clear();
		if(usersOnline_ != null && usersOnline_.size() > 0) usersOnline.addAll(usersOnline_);
		usersOnlineMap.clear();
		if(usersOnlineMap_ != null  && usersOnlineMap_.size() > 0) usersOnlineMap.putAll(usersOnlineMap_);
	}
	public void UpdateOfflineUsers()
	{
		// With an empty online map nobody is marked offline, so an empty online list never clears
		// the online flags.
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
		if(username == null || username.isEmpty()) return;

		messages.remove(username);
		messagesIds.remove(username);
		if(users.size()>0) users.remove(username);
		if(usersOnlineMap.size()>0) usersOnlineMap.remove(username);
		// Only the first entry with this username is removed from the online list.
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

	/**
	 * Returns {login, password}, or null before any operator is set.
	 */
	public String[] GetLoginPass()
	{
		if(oper == null)
			return null;
		return new String[]{oper.sJabber,oper.sJabberPassword};
	}

	private void getContacts_add(Map<String,List<User>> usersBySite,User user,Map<String,Site> siteItemsOld)
	{
		List<User> li;
		if((li = usersBySite.get(user.siteid)) == null)
		{
			if(!getContacts_add(siteItemsOld,user.siteid)) return;
			li = new ArrayList<User>();
			usersBySite.put(user.siteid,li);
		}
		li.add(user);
	}
	/**
	 * When the site has not been seen yet, it is copied from sites with its user count reset to 0.
	 * If no copy can be made, users of that site are left out.
	 */
	private boolean getContacts_add(Map<String,Site> siteItemsOld,String sSiteId)
	{
		Site item = siteItemsOld.get(sSiteId);
		if(item == null)
		{
			item = Site.create(sites.get(sSiteId));
			if(item == null) return false;
			item.iUserCount = 0;
			siteItemsOld.put(item.sId,item);
		}
		return true;
	}
	private void getContacts_add(Map<String,List<User>> usersBySite,Site site,List<User> users,Comparator<User> sortItemByNameAndText)
	{
		if(usersBySite.size() == 0) return;
		final List<User> users_ = usersBySite.get(site.sId);
		if(users_ == null || users_.size() == 0) return;
		Collections.sort(users_,sortItemByNameAndText);
		// The count grows by the number of users in this site's group.
		site.iUserCount += users_.size();
		users.addAll(users_);
	}
	private void addSitesInfo(User user)
	{
		// This counter is static, so it is shared by every instance and is not reset here.
		if(user.haveNoAnswer) cntWithoutAnswer ++;
	}

	// Sites by weight, then by domain
	private final Comparator<Site> sortItemGroupByName = new Comparator<Site>() {
		@Override
		public int compare(Site beer1, Site beer2) {
			// Weight only decides when at least one weight is positive and the two differ, and the
			// lower weight goes first (2 before 5). Otherwise domains are compared in reverse, so
			// "b.com" goes before "a.com".
			if((beer2.weight > 0  || beer1.weight > 0) && beer2.weight != beer1.weight)
			{
				if(beer2.weight > beer1.weight)
					return -1;
				else
					return 1;
			}
			return beer2.sDomain.compareTo(beer1.sDomain);
		}
	};

	/**
	 * Sites and Opers are parallel lists: Opers.get(i) holds the operators of Sites.get(i).
	 * Returns null when no chat operators are known.
	 */
	public StructGetChatOpers GetChatOpers()
	{
		if(chatOpers.size() == 0) return null;

		final List<Site> Sites = new ArrayList<Site>();
		final List<List<Operator>> Opers = new ArrayList<List<Operator>>();

		String sitesOperKey;
		List<Operator> tmpOpersList;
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
				// Free sites get an empty operator list so the two lists stay aligned.
				Opers.add(new ArrayList<Operator>());
				continue;
			}

			siteOpers = chatOpers.get(site_.sId);
			tmpOpersList = new ArrayList<Operator>();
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
			// Online operators come before offline ones, each sorted by name. addAll copies them,
			// so the reused lists can be cleared for the next site.
			tmpOpersList.addAll(Online); tmpOpersList.addAll(Offline);
			Opers.add(tmpOpersList);
		}
		return new StructGetChatOpers(Sites,Opers);
	}
}
