/*
 * Turns server JSON responses into app state for the operator session. GetAuthData checks the
 * login response step by step and packs the operator, sites, operators, missed chats and contact
 * sources into a StructAuthData, which UpdateAuth then pushes into the shared G.uiCollection and
 * its database. GetMissingChats collects users with unseen messages from two JSON sources, and
 * UpdateMissingChats stores the qualifying ones and records the highest message ID in Config.
 * UpdateMassGetHistory merges bulk history, and SaveOperStatus spreads a new status across Config,
 * Main and the collection. Every use of G.uiCollection in this class happens inside synchronized
 * (G.uiCollection).
 */
package com.garbenia.metalk.main;

import android.content.Context;

import com.garbenia.metalk.G;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.db.UICollection.Message;
import com.garbenia.metalk.core.db.UICollection.Operator;
import com.garbenia.metalk.core.db.UICollection.OperatorAuth;
import com.garbenia.metalk.core.db.UICollection.Site;
import com.garbenia.metalk.core.db.UICollection.User;
import com.garbenia.metalk.core.db.UICollection.UserData;
import com.garbenia.metalk.core.db.uicollection.Messenger;
import com.garbenia.metalk.core.db.uicollection.struct.StructGetSiteMap;
import com.garbenia.metalk.core.face.ForegroundDetector;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetSelectMap;
import com.garbenia.metalk.core.notif.struct.StructUserMess;
import com.garbenia.metalk.core.query.get.In;
import com.garbenia.metalk.main.struct.StructAuthData;
import com.garbenia.metalk.main.struct.StructGetAuthData;
import com.garbenia.metalk.main.struct.StructUpdateMissingChats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DumpMain{
	/**
	 * Localized message with one placeholder; UpdateAuth formats it with an empty string when no
	 * Context is passed.
	 */
	private final String err_msg_context_null = StrGen.G( LocaleController.getString("obyekt_context_raven_null",  R.string.obyekt_context_raven_null), "%s" );

	/**
	 * Parses each message sid as a long and returns the larger of the incoming lMessID and the
	 * highest parsed sid, e.g. lMessID 5 with sids "3", "9" and "abc" gives 9, since an unparsable
	 * sid is skipped. A null or empty list returns -1 instead of lMessID, so callers pass
	 * non-empty lists, as UpdateMissingChats does.
	 */
	private long getMaxMessID(long lMessID, List<Message> messages){
		if (messages == null || messages.size() == 0)
			return -1;

		for (Message m: messages) {
			if (m == null)
				continue;

			try {
				long lMessIDNew = Long.valueOf(m.sid);
				if (lMessIDNew > lMessID)
					lMessID = lMessIDNew;
			} catch (Exception ex2) {
			}
		}
		return lMessID;
	}
	/**
	 * True as soon as one non-null message has type 0; the result becomes the bWasIn flag of
	 * StructUserMess, which UpdateMissingChats uses to decide whether a chat is stored.
	 */
	private boolean isWasIn(List<Message> messages){
		if (messages==null || messages.size()==0)
			return false;

		for (Message m: messages) {
			if (m == null || m.type != 0)
				continue;

			return true;
		}
		return false;
	}
/**
 * Builds one pair per non-empty string in the array, with the second slot left null; a null or
 * empty array gives an empty list, never null.
 */
private List<String[]> getPhoneSources(MyJSONArray array){
	if (array!=null && array.length()!=0){
		List<String[]> listPhones = new ArrayList<>();
		String phone;
		for(int i=0; i<array.length(); i++){
			phone = array.Get_str(i);
			if (!phone.isEmpty())
				listPhones.add(new String[]{ phone, null });
		}
		return listPhones;
	}
	return new ArrayList<>();
}
/**
 * Each element is itself an array read as name at index 0 and address at index 1; pairs where
 * either part is empty are dropped, so [["Sales","a@b"],["","x"]] yields one entry. A null or
 * empty array gives an empty list.
 */
private List<String[]> getEmailSources(MyJSONArray array){
	if (array!=null && array.length()!=0){
		List<String[]> listEmails = new ArrayList<>();
		MyJSONArray child;
		String name, addr;
		for(int i=0; i<array.length(); i++){
			child = array.Get_arr(i);
			if (child!=null && child.length() > 0){
				name = child.Get_str(0);
				addr = child.Get_str(1);
				if (name.isEmpty() || addr.isEmpty())
					continue;

				listEmails.add(new String[]{ name, addr });
			}
		}
		return listEmails;
	}
	return new ArrayList<>();
}
	/**
	 * Returns the text after the last slash, or an empty string when there is no slash:
	 * "a/b/c.txt" gives "c.txt", while "c.txt" gives "".
	 */
	private String getFileName(String path){
		int lastSlash = path.lastIndexOf("/");
		if (lastSlash < 0)
			return "";

		return path.substring(lastSlash + 1);
	}

	/**
	 * Builds the parameters for an interface update from one consistent snapshot, since contacts,
	 * the select map derived from them and the online operators are all read under a single lock.
	 * Returns null if either the contacts or the select map is unavailable.
	 */
	public In.Params GetParamsForUpdIface(String tag){
		synchronized (G.uiCollection) {
			StructGetContacts structContacts = G.uiCollection.GetContacts();
			if (structContacts==null)
				return null;

			// The select map is computed from the same four lists that are copied into the params
			// below; res1 pairs with the Last lists and res2 with the All lists.
			StructGetSelectMap structSelectMap = G.uiCollection.GetSelectMap(structContacts.lGroupsLast, structContacts.lUsersLast, structContacts.lGroupsAll, structContacts.lUsersAll);
			if (structSelectMap==null)
				return null;

			In.Params ce = new In.Params();
			ce.lGroupsLast = structContacts.lGroupsLast;
			ce.lUsersLast  = structContacts.lUsersLast;
			ce.mSeletMapLast = structSelectMap.res1;

			ce.lGroupsAll = structContacts.lGroupsAll;
			ce.lUsersAll  = structContacts.lUsersAll;
			ce.mSelectMapAll = structSelectMap.res2;
			ce.mOnlineOpers = G.uiCollection.GetOnlineOpersOnSite();
			ce.tag = tag;
			return ce;
		}
	}

	/**
	 * Merges a bulk history response with code "1": for each user key in userdata, refreshes a
	 * user already in the collection and inserts that user's messages taken from data under the
	 * same key.
	 */
	public void UpdateMassGetHistory(MyJSONObject json){
		if (json == null || !json.Get_str("code").equals("1"))
			return;

		MyJSONObject data = json.Get_obj("data");
		MyJSONObject userdata = json.Get_obj("userdata");
		Iterator<String> it;

		if (userdata == null || userdata.length() == 0)
			return;

		// A missing data object is replaced with an empty one so user records still update when no
		// messages came back; the null check after it covers create failing.
		if (data == null)
			data = MyJSONObject.create();

		if (data == null)
			return;

		String username;
		UserData tmpUserData;
		MyJSONArray messages;
		UICollection.User userNew = null;

		it = userdata.keys();
		while(it.hasNext()){
			username = it.next();

			tmpUserData = UserData.create(userdata.Get_obj(username));
			if (tmpUserData == null)
				continue;

			// Messages are looked up by the userdata key, which is also the key DbMInsert stores
			// under, while GetUser and Message.New use the username parsed from the record.
			messages = data.Get_arr(username);

			List<Message> listMess;
			
			// The lock is taken per user, so other threads can use the collection between users.
			// Users not already in the collection are not created here, yet their messages are
			// still inserted.
			synchronized (G.uiCollection){
				userNew = G.uiCollection.GetUser(tmpUserData.username);
				if (userNew!=null){
					userNew.Update(tmpUserData, messages, true);
					G.uiCollection.DbUsersUpdate(userNew);
				}

				listMess = Message.New(tmpUserData.username, messages);
				G.uiCollection.DbMInsert(username, listMess);
			}
		}
	}

	/**
	 * Checks the login response in a fixed order and returns at the first failure with a null
	 * payload and a localized message that includes callerTag; success returns the assembled data
	 * with an empty message. json_OperTimeline must be non-null, and userDataJO is handed to
	 * GetMissingChats.
	 */
	public StructGetAuthData GetAuthData(String callerTag, MyJSONObject json, MyJSONObject json_OperTimeline, MyJSONObject jobj, MyJSONObject userDataJO){
		String err_msg_ne_udalosy_podklyuchitysya_k_serveru  = StrGen.G( LocaleController.getString("ne_udalosy_podklyuchitysya_k_serveru",  R.string.ne_udalosy_podklyuchitysya_k_serveru), "%s" );
		String err_msg_na_servere_proizoshla_oshibka         = StrGen.G( LocaleController.getString("na_servere_proizoshla_oshibka",  R.string.na_servere_proizoshla_oshibka), "%s" );
		// This format takes descr first and then the caller tag.
		String err_msg_server_vernul_oshibku                 = StrGen.G( LocaleController.getString("server_vernul_oshibku",  R.string.server_vernul_oshibku), ": %s%s" );
		String err_msg_server_ne_vernul_dannye               = StrGen.G( LocaleController.getString("server_ne_vernul_dannye",  R.string.server_ne_vernul_dannye), "%s" );
		String err_msg_oshibka_ne_udalosy_inicializirovaty_dannye_operatora = StrGen.G( LocaleController.getString("oshibka_ne_udalosy_inicializirovaty_dannye_operatora",  R.string.oshibka_ne_udalosy_inicializirovaty_dannye_operatora), "%s" );
		String err_msg_operator_ne_dobavlen_ni_na_odin_iz_vashih_saytov = StrGen.G( LocaleController.getString("operator_ne_dobavlen_ni_na_odin_iz_vashih_saytov",  R.string.operator_ne_dobavlen_ni_na_odin_iz_vashih_saytov), "%s" );
		// The first placeholder receives the error code digit and the second the caller tag; codes
		// 1, 2 and 3 below separate a failed site map, an empty operators object and a failed
		// operator map.
		String err_msg_polucheny_nevernye_dannye_ot_servera_errcode = StrGen.G( LocaleController.getString("polucheny_nevernye_dannye_ot_servera_errcode",  R.string.polucheny_nevernye_dannye_ot_servera_errcode), " : ErrCode%s%s" );

		if (json == null || json.length() == 0)
			return new StructGetAuthData(null, String.format(err_msg_ne_udalosy_podklyuchitysya_k_serveru, callerTag));

		// Server time is applied before the result code is checked, so even an error response
		// updates the time difference.
		G.setTimeDiff(json.Get_str("dtServer"));

		// Any code other than "1" is an error; the server's descr text goes into the message when
		// present, placed before the caller tag.
		if (!json.Get_str("code").equals("1"))
			if (json.Get_str("descr").isEmpty())
				return new StructGetAuthData(null, String.format(err_msg_na_servere_proizoshla_oshibka, callerTag));
			else
				return new StructGetAuthData(null, String.format(err_msg_server_vernul_oshibku, json.Get_str("descr"), callerTag));

		MyJSONObject data = json.Get_obj("data");
		if (data.length() == 0)
			return new StructGetAuthData(null, String.format(err_msg_server_ne_vernul_dannye, callerTag));

		OperatorAuth operAuth = OperatorAuth.create(data);
		if (operAuth == null)
			return new StructGetAuthData(null, String.format(err_msg_oshibka_ne_udalosy_inicializirovaty_dannye_operatora, callerTag));

		StructGetSiteMap structSiteMap;
		MyJSONObject sites = data.Get_obj("sites");
		if (sites == null || sites.length() == 0)
			return new StructGetAuthData(null, String.format(err_msg_operator_ne_dobavlen_ni_na_odin_iz_vashih_saytov, callerTag));
		else {
			
			structSiteMap = Site.GetSitesMap(sites, operAuth.sJabber);
			if (structSiteMap == null)
				return new StructGetAuthData(null, String.format(err_msg_polucheny_nevernye_dannye_ot_servera_errcode, "1", callerTag));
		}

		Map<String, Operator> opersMap;
		MyJSONObject operators = data.Get_obj("operators");
		if (operators == null || operators.length() == 0)
			return new StructGetAuthData(null, String.format(err_msg_polucheny_nevernye_dannye_ot_servera_errcode, "2", callerTag));
		else {
			
			opersMap = Operator.GetOpersMap(operators, operAuth.sJabber);
			if (opersMap == null)
				return new StructGetAuthData(null, String.format(err_msg_polucheny_nevernye_dannye_ot_servera_errcode, "3", callerTag));
		}

		// Missed chats are gathered here so they travel with the auth data to the caller.
		List<StructUserMess> missingChats = GetMissingChats(json_OperTimeline.Get_obj("clientsWithNewMessages"), userDataJO);

		StructAuthData structAuthData = new StructAuthData(
				operAuth,
				structSiteMap,
				opersMap,
				missingChats,
				getPhoneSources(data.Get_arr("sources")),
				getEmailSources(data.Get_arr("emailSources")),
				Messenger.New(data.Get_obj("messengers")),
				data.Get_arr("usersWithEmail"));

		return new StructGetAuthData(structAuthData, "");
	}

	/**
	 * Collects users with unread messages from two sources in turn: clientsWithNewMessages entries
	 * with a non-empty newMessages.data array, then userdata entries with messages stored under
	 * their username in jobj's data. mapChats keeps each username once, so a user found in both
	 * sources keeps its first entry. jobj must be non-null; if its data or userdata is empty, only
	 * the first source's results come back.
	 */
	public List<StructUserMess> GetMissingChats(MyJSONObject clientsWithNewMessagesJO, MyJSONObject jobj){
		List<StructUserMess> missingChats = new ArrayList<>();
		Map<String, Boolean> mapChats = new HashMap<>();

		User tmpUser;
		MyJSONObject newMessages;
		List<Message> tmpListMess;
		Iterator<String> it;
		if (clientsWithNewMessagesJO!=null && clientsWithNewMessagesJO.length() > 0){
			it = clientsWithNewMessagesJO.keys();
			while(it.hasNext()){
				MyJSONObject tmpJO = clientsWithNewMessagesJO.Get_obj(it.next());

				tmpUser = User.create(tmpJO);
				if (tmpUser==null)
					continue;

				newMessages = tmpJO.Get_obj("newMessages");
				if (newMessages==null || newMessages.length()==0)
					continue;

				tmpListMess = Message.New(tmpUser.username, newMessages.Get_arr("data"));
				if (tmpListMess==null || tmpListMess.size()==0)
					continue;

				mapChats.put(tmpUser.username, true);
				missingChats.add(new StructUserMess(tmpUser, tmpListMess, isWasIn(tmpListMess)));
			}

		}

		MyJSONObject data = jobj.Get_obj("data");
		if (data.length() == 0)
			return missingChats;

		MyJSONObject userdata = jobj.Get_obj("userdata");
		if (userdata.length() == 0)
			return missingChats;

		String userkey;
		it = userdata.keys();
		while(it.hasNext()){
			userkey = it.next();
			if (userkey == null || userkey.isEmpty())
				continue;

			tmpUser = User.create(userdata.Get_obj(userkey));
			if (tmpUser==null)
				continue;

			// Second-source users are added only when unknown both in memory and in the database,
			// checked under the lock.
			if (mapChats.get(tmpUser.username)==null) {
				// skip users that are already known locally or in the database
				synchronized (G.uiCollection) {
					if (G.uiCollection.GetUser(tmpUser.username) != null
							|| G.uiCollection.GetUserDB(tmpUser.username) != null)
						continue;
				}

				tmpListMess = Message.New(tmpUser.username, data.Get_arr(tmpUser.username));
				if (tmpListMess==null || tmpListMess.size()==0)
					continue;

				mapChats.put(tmpUser.username, true);
				missingChats.add(new StructUserMess(tmpUser, tmpListMess, isWasIn(tmpListMess)));
			}
		}


		return missingChats;
	}
	/**
	 * Stores the qualifying missed chats and reports which users were stored and which loaded
	 * conversations changed. A null or empty list returns a result with both maps null.
	 */
	public StructUpdateMissingChats UpdateMissingChats(List<StructUserMess> missingChat, String sJabber){
		if (missingChat == null || missingChat.size() == 0)
				return new StructUpdateMissingChats(null, null);

		StructUpdateMissingChats structUpdateMissingChats = new StructUpdateMissingChats(null, null);

		User user;
		ArrayList<Message> messages;
		long lMessIDMax = -1;
		for (StructUserMess structUserMess: missingChat) {
			user = structUserMess.u;
			if (user == null || structUserMess.ms == null || structUserMess.ms.size() == 0)
				continue;

			// The copy is shared by the database insert, the loaded-message list and
			// mapChatsOnUpdate, while user.Update below receives the original list.
			messages = new ArrayList<>(structUserMess.ms);
			// The maximum is taken before the filter below, so skipped chats still count toward
			// the saved last message ID: sids 10 and 12 in a skipped chat and 7 in a stored one
			// save 12.
			lMessIDMax = getMaxMessID(lMessIDMax, messages);

			// Only chats holding a type 0 message (bWasIn) or whose user has haveNoAnswer set are
			// persisted.
			if (!structUserMess.bWasIn && !structUserMess.u.haveNoAnswer)
				continue;

			structUpdateMissingChats.mapMissChats.put(user.username, true);

			synchronized (G.uiCollection) {
				G.uiCollection.DbMInsert(user.username, messages);

				// mapChatsOnUpdate is created lazily and holds only users whose loaded messages
				// accepted the new ones, so it stays null when none did.
				if (G.uiCollection.AddItemInLoadedMess(user.username, messages)) {
					if (structUpdateMissingChats.mapChatsOnUpdate == null)
						structUpdateMissingChats.mapChatsOnUpdate = new HashMap<>();

					structUpdateMissingChats.mapChatsOnUpdate.put(user.username, messages);
				}
			}

			// The user is updated outside the lock; the next block inserts it into the database
			// when it is not yet in the in-memory collection, otherwise updates it, and then puts
			// it in memory.
			user.Update(structUserMess.ms, true);

			synchronized (G.uiCollection) {
				if (G.uiCollection.GetUser(user.username) == null)
					G.uiCollection.DbUsersInsert(user);
				else
					G.uiCollection.DbUsersUpdate(user);

				G.uiCollection.UsersPut(user.username, user);
			}
		}
		// The last message ID is saved only for a non-empty jabber ID and a positive maximum, so
		// the -1 start value never reaches Config.
		if (sJabber!=null && !sJabber.isEmpty() && lMessIDMax > 0)
			Config.getInstance().SaveLastMessID(sJabber, lMessIDMax);

		return structUpdateMissingChats;
	}




	/**
	 * Pushes the auth data into the collection, then refreshes users, then persists, each step
	 * under its own lock so other threads may take it between steps. Returns an empty string on
	 * success or the formatted context error; structAuthData must be non-null.
	 */
	public String UpdateAuth(Context context, StructAuthData structAuthData){
		if (context==null)
			return String.format(err_msg_context_null, "");

		synchronized (G.uiCollection){
			G.uiCollection.Update(
					structAuthData.operatorAuth,
					structAuthData.opers,
					structAuthData.sites,
					structAuthData.qcategories,
					structAuthData.operators,
					structAuthData.templs,
					structAuthData.templsCat,
					structAuthData.phoneSources,
					structAuthData.emailSources,
					structAuthData.payments,
					structAuthData.forms,
					structAuthData.htmls,
					structAuthData.messengers,
					structAuthData.usersWithEmail);
		}


		synchronized (G.uiCollection) {
			G.uiCollection.UpdateUsers();
		}

		synchronized (G.uiCollection) {
			G.uiCollection.DbUpdate();
		}

		return "";
	}

	/**
	 * Spreads a new operator status: Config first, then Main's static fields and, in the
	 * foreground, the UI; finally the collection's operator record, which is then saved.
	 */
	public void SaveOperStatus(int status, String tag){
		Config.getInstance().SaveOperStatus(status);

		if (Main.operAuth!=null) {
			Main.operAuth.status = status;
			Main.operStatus = status;

			if (!ForegroundDetector.isBackground() && Main.Instance!=null)
				AndroidUtilities.runOnUIThread(() -> Main.Instance.setOperStatus(Main.operStatus, tag));
		}

		// The collection is updated even when Main.operAuth is null, as long as it holds an
		// operator.
		synchronized (G.uiCollection){
			if (G.uiCollection.oper != null){
				G.uiCollection.oper.status = status;
				G.uiCollection.SaveOperAuth();
			}
		}
	}
}
