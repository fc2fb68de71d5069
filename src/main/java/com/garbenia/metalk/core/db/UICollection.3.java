package com.garbenia.metalk.core.db;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.db.uicollection.tabs.Tab;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetSelectMap;
import com.garbenia.metalk.main.struct.StructUsernameUpdAndDel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class UICollection {
	public OperatorAuth oper = null;

	private DB db = null;

	private final Map<String,User> users = new HashMap<String,User>();
	private final Map<String,User> usersOnlineMap = new HashMap<String, User>();
	private final List<User> usersOnline = new ArrayList<User>();

	private final Map<String,Site> sites = new HashMap<String, Site>();
	private final Map<String,Operator> opers = new HashMap<String, Operator>();
	private final Map<String,List<String>> sitesQueCat = new HashMap<String, List<String>>();
	private final Map<String,List<SiteOperator>> sitesOpers = new HashMap<String, List<SiteOperator>>();
	private final Map<String, String> templsStrings = new HashMap<String, String>();
	private final Map<String,List<TemplCategory>> siteTemplsCat = new HashMap<String, List<TemplCategory>>();
	/**
	 * Nested by site id, then category id, then template type, e.g. Template.type_private.
	 */
	private final Map<String, Map<String,Map<String, List<Template>>>> templs =
			new HashMap<String, Map<String,Map<String, List<Template>>>>();
	private final ArrayList<String> templsText = new ArrayList<String>();
	private final ArrayList<String> templsForSearch = new ArrayList<String>();
	private final ArrayList<String> templsName = new ArrayList<String>();

	private final Map<String, List<Tab>> tabPayments = new HashMap<String, List<Tab>>();
	private final Map<String, List<Tab>> tabForms = new HashMap<String, List<Tab>>();
	private final Map<String, List<Tab>> tabHtmls = new HashMap<String, List<Tab>>();

	/**
	 * Newest message first: a larger mess_ts sorts earlier.
	 */
	private final Comparator<User> sortByTS = new Comparator<User>() {
		@Override
		public int compare(final User o1, final User o2) {
			if (o1.mess_ts > o2.mess_ts) {
				return -1;
			} else if (o1.mess_ts < o2.mess_ts) {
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
		public int compare(final User o1, final User o2) {
			if (o1.curVisitTimeSec < o2.curVisitTimeSec) {
				return -1;
			} else if (o1.curVisitTimeSec > o2.curVisitTimeSec) {
				return 1;
			}
			return 0;
		}
	};

	/**
	 * Orders by weight ascending whenever either side has a positive weight and the weights
	 * differ; otherwise by domain in reverse alphabetical order, since o2 is compared to o1.
	 */
	private final Comparator<Site> sortItemGroupByName =
			new Comparator<Site>() {
				@Override
				public int compare(final Site o1, final Site o2) {
					if (o1.weight > 0 || o2.weight > 0) {
						if (o1.weight != o2.weight) {
							return o2.weight > o1.weight ? -1 : 1;
						}
					}
					return o2.sDomain.compareTo(o1.sDomain);
				}
			};

	/**
	 * Builds two views. The contacts view has one list per site with at least one user, grouped by
	 * state. The online view has one list per site, including sites with nobody online.
	 * onlineUsers.get(i) always belongs to onlineSites.get(i).
	 */
	public StructGetContacts GetContacts() {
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
		// Lazy load: the user cache is filled from the database only when it is empty and a
		// database is attached.
		if (users.size() == 0 && db != null)
			users.putAll(db.Users_select());

		for (final Entry<String, User> one : users.entrySet()) {
			// Works on a new User built from the cached one, not the cached instance itself.
			User curUsr = new User(one.getValue());
			addSitesInfo(curUsr);
			// Each user goes into exactly one of six buckets: online or offline, combined with no
			// answer, notified (notif other than -1), or default (notif == -1).
			if (curUsr.online) {
				if (!curUsr.haveNoAnswer) {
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

			// Only online, non-hidden users reach the per-site online lists.
			if (!curUsr.online) continue;
			if (Config.getInstance().UserIsHidden(curUsr)) continue;


			topContacts = sitesOfUsers.get(curUsr.siteid);
			if (topContacts == null) {
				Site siteInd = Site.create(this.sites.get(curUsr.siteid));
				// Users whose site cannot be built are left out of the online view.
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

			// The fixed call order sets the display order: unanswered first, then users with
			// notifications, then the rest. Online comes before offline in each group, and each
			// group is sorted newest message first.
			getContacts_add(onlineNoAns, itSite, contacts, sortByTS);
			getContacts_add(offlineNoAns, itSite, contacts, sortByTS);
			getContacts_add(onlineNotif, itSite, contacts, sortByTS);
			getContacts_add(offlineNotif, itSite, contacts, sortByTS);
			getContacts_add(onlineDef, itSite, contacts, sortByTS);
			getContacts_add(offlineDef, itSite, contacts, sortByTS);

			if (contacts.size() > 0)
				contactsUsers.add(contacts);
		}
		// Adds users known only as online, skipping anyone already placed in the loop above
		// (tracked in watch) and hidden users.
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
		// Every known site gets an entry, even with no online users, so the online view lists all
		// sites.
		for (Entry<String, Site> one: this.sites.entrySet()) {
			Site site = one.getValue();
			if (sitesOfUsers.get(site.sId) != null) continue;
			onlineSites.add(site);
			sitesOfUsers.put(site.sId, new ArrayList<User>());
		}

		watch.clear();

		Collections.sort(onlineSites, sortItemGroupByName);

		// Sets each site's iUserCount from its list and sorts that list by time on site.
		for (Site one: onlineSites) {
			topContacts = sitesOfUsers.get(one.sId);
			one.iUserCount = (topContacts == null ? 0 : topContacts.size());
			if (topContacts != null)
				Collections.sort(topContacts, sortByTimeOnSite);
			onlineUsers.add(topContacts);
		}

		return new StructGetContacts(contactsSites, contactsUsers, onlineSites,
				onlineUsers);
	}

	/**
	 * Writes to the database even when the user is not in the cache.
	 */
	public void UpdateUserNotif(String username, final int notif) {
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
		if (username == null || username.isEmpty() || db == null) return;
		User usr = users.get(username);
		if (usr != null) {
			usr.Update(sUserName,sLastName,sPatronName,email,sPhone);
			db.Users_update(usr);
		}
	}
	/**
	 * Returns null, not an empty list, when the cache is empty. Otherwise resets every unanswered
	 * user to notif -1 and returns their usernames.
	 */
	public List<String> UpdateUser_allNoAns() {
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
			// Type 0 means the user has no target; type 1 means a target is set.
			if (usr.target == null || usr.target.isEmpty()) usr.type = 0;
			else usr.type = 1;
			usr.notif = notif;
			db.Users_update(username, usr.type, notif);
		}
	}
	/**
	 * Returns null when the cache is empty or no database is attached.
	 */
	public StructUsernameUpdAndDel GetUsernameUpdAndDel() {
		if (users.size() == 0 || db == null) return null;
		MyJSONArray toDel = MyJSONArray.create();
		MyJSONArray toKeep = MyJSONArray.create();
		final int maxUsers = 50;

		// Over the cap of 50, users are sorted newest first and everyone from index 50 onward is
		// queued for deletion.
		if (users.size() > maxUsers) {
			List<User> sortUsr = new ArrayList<User>();
			for (Entry<String, User> one: users.entrySet())
				sortUsr.add(one.getValue());
			Collections.sort(sortUsr, sortByTS);
			for (int i = maxUsers; i < sortUsr.size(); ++i) {
				User usr = sortUsr.get(i);
				toDel.put(usr.username);
			}
		}
		long curts = System.currentTimeMillis();
		boolean bDelOldSess;
		// The preference is read while holding the lock on Config.pref_settings.
		synchronized (Config.pref_settings) {
			bDelOldSess = Config.pref_settings.Get_bool("set_categ_delete_old",
					false);
		}

		// users silent for more than 12 hours
		for (Entry<String, User> one : users.entrySet()) {
			User usr = one.getValue();
			// 43200000 ms is 12 hours (12 * 3600 * 1000) since the user's last message.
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
	/**
	 * Returns empty maps when any of muser, msite or usite is null or empty. Site i of msite pairs
	 * with muser.get(i), and site g of usite pairs with uuser.get(g).
	 */
	public StructGetSelectMap GetSelectMap(final List<Site> msite,
										   final List<List<User>> muser,
										   final List<Site> usite,
										   final List<List<User>> uuser) {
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
						// A username found in both trees maps to its position in the other tree.
						// For example, "a" at msite 0, slot 2 and at usite 1, slot 0 gives
						// muserpos a={1,0} and uuserpos a={0,2}.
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
	/**
	 * Counts users with notif above -1. Falls back to a database read, which is not cached, when
	 * the cache is empty.
	 */
	public int GetCountUsersWhithNotify() {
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
	/**
	 * The full user cache takes precedence over users known only as online.
	 */
	public User Get(String username) {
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

	/**
	 * Removes the first template with the given id from every type list of the category. The local
	 * templs shadows the field, so the whole tree is saved through this.templs, and only when
	 * something was removed.
	 */
	public void RemoveTempl(String siteId, String sCateg, String sId) {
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

	/**
	 * True when the arguments are incomplete or the category has no templates across all its type
	 * lists.
	 */
	public boolean IsFirstInCat(String siteid, final Template templ) {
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
	/**
	 * New templates always go into the private type list. A template whose id is already present
	 * there is kept as is, not replaced.
	 */
	public void AddTempls(String siteid, final Template templ) {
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

		// Persists the whole template tree even when nothing was added.
		db.SitesTempls_update(this.templs);
	}
	/**
	 * Edits in place the first template with the given id in each type list of the category, and
	 * saves only when one was found.
	 */
	public void UpdateTempl(String siteId, String sCateg, String sId,
							String sName, String sText) {
		if (templs.size() == 0) return;
		Map<String,Map<String, List<Template>>> tmpsSit = templs.get(siteId);
		if (tmpsSit == null || tmpsSit.size() == 0) return;
		Map<String, List<Template>> tmpsCat = tmpsSit.get(sCateg);
		if (tmpsCat == null || tmpsCat.size() == 0) return;
		boolean needworkit = false;
		for (Entry<String, List<Template>> entry: tmpsCat.entrySet()) {
			List<Template> templs = entry.getValue();
			if (templs == null || templs.size() == 0) continue;
			Template templ;
			for (int i = 0; i < templs.size(); ++i) {
				templ = templs.get(i);
				if (templ == null || templ.sId == null) continue;
				if (!templ.sId.equals(sId)) continue;
				needworkit = true;
				templ.sName = sName;
				templ.sText = sText;
				templs.set(i, templ);
				break;
			}
		}

		if (needworkit) db.SitesTempls_update(this.templs);
	}
	public String GetTempl(String sTempl) {
		return templsStrings.get(sTempl);
	}
	/**
	 * Returns copies so callers cannot change the cached lists.
	 */
	public List<String> GetTemplsText() {
		return new ArrayList<String>(templsText);
	}
	public List<String> GetTemplsName() {
		return new ArrayList<String>(templsName);
	}
	public List<String> GetTemplsForSearch() {
		return new ArrayList<String>(templsForSearch);
	}

	/**
	 * Returns two arrays of equal length, descriptions and ids, with one extra last slot for the
	 * empty category whose id is "". For example, 2 categories give arrays of length 3, and index
	 * 2 holds emp_categ and "". Returns null for an unknown site.
	 */
	public Object[] GetTemplsCateg(String siteid) {
		if (siteid == null || siteid.isEmpty()) return null;

		List<TemplCategory> categlisInit = siteTemplsCat.get(siteid);
		if (categlisInit == null) return null;
		String[] descr = new String[categlisInit.size() + 1];
		String[] id = new String[categlisInit.size() + 1];
		TemplCategory tmpCat;
		for (int i = 0; i < categlisInit.size(); ++i) {
			tmpCat = categlisInit.get(i);
			descr[i] = tmpCat.sDescr;
			id[i] = tmpCat.sId;
		}
		descr[categlisInit.size()] = TemplCategory.emp_categ;
		id[categlisInit.size()] = "";
		return new Object[] { descr, id };
	}

	/**
	 * Returns the cached list itself, so changes by the caller reach the cache. An unknown site
	 * gets a new empty list.
	 */
	public List<String> GetCategories(String siteid) {
		return sitesQueCat.get(siteid) != null ? sitesQueCat.get(siteid) :
				new ArrayList<String>();
	}

	/**
	 * The site-operator map is loaded on first use. Returns null when the site has no operators.
	 * Otherwise returns only operators with a non-zero status that may take forwards, which can be
	 * an empty list.
	 */
	public List<Operator> GetOpersOnSwitch(String siteid) {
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

	/**
	 * Flags in fixed order: payments, forms, html tabs. All are false for a missing site id.
	 */
	public boolean[] GetVisibleMiTab(String siteid) {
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

	/**
	 * Returns a copy, or null when the site has no payment tabs.
	 */
	public List<Tab> GetPayments(String siteid) {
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
	/**
	 * Every site key gets a list, empty rather than null when no operator qualifies.
	 */
	public Map<String, List<Operator>> GetOnlineOpersOnSite() {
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

	/**
	 * Returns null when no sites are loaded.
	 */
	public MyJSONArray GetSites() {
		if (sites.size() == 0) return null;
		MyJSONArray asites = MyJSONArray.create();
		if (asites == null) return null;

		Site tmpsite;
		MyJSONObject jns;
		for (Entry<String, Site> users : sites.entrySet()) {
			tmpsite = users.getValue();
			if (tmpsite == null) continue;
			jns = MyJSONObject.create();
			if (jns == null) continue;
			jns.Put("id", tmpsite.sId);
			jns.Put("domain", tmpsite.sDomain);
			asites.put(jns);
		}
		return asites;
	}

	/**
	 * The logged-in operator is checked before the operator map. An unknown jabber gives "".
	 */
	public String GetOperFio(String jabber) {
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
		if (sitesOpers.size() == 0) return retRes;

		Operator tmpOper;
		for (Entry<String, List<SiteOperator>> siteop : sitesOpers.entrySet()) {
			// Each site's array starts with the logged-in operator, followed by that site's
			// operators found in the map.
			MyJSONArray siteopers = MyJSONArray.create();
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

	/**
	 * The logged-in operator comes first, then every operator in the map. Returns an empty array
	 * when no operator is logged in.
	 */
	public MyJSONArray GetOpers1() {
		MyJSONArray retOper = MyJSONArray.create();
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
		List<String[]> cp = new ArrayList<String[]>();
		cp.addAll(src);
		return cp;
	}

}
