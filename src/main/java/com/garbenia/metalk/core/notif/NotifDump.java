/*
 * Applies push payloads to the shared chat store G.uiCollection and to notification state, and
 * carries out the actions chosen from the latest notification. Main is the entry point: it loads
 * settings if needed, sets the server time offset, initialises the store with operator
 * credentials, saves the push cursor and then dispatches on the payload's "action". Every store
 * change happens inside synchronized(G.uiCollection), and Main.bUpdate is raised whenever
 * Main.bCreate is true. Operator credentials are resolved lazily and cached in authOper:
 * Main.operAuth is tried first, then the saved previous auth data.
 */
package com.garbenia.metalk.core.notif;

import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import com.garbenia.metalk.App;
import com.garbenia.metalk.Chat;
import com.garbenia.metalk.EventCounter;
import com.garbenia.metalk.G;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.MessagesSender;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.MySimpleDateFormat;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.face.chat.ChatAdapter;
import com.garbenia.metalk.core.notif.struct.StructUserMess;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.main.struct.StructAuthData;
import com.garbenia.metalk.main.struct.StructAuthOper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotifDump
{
	public String notifTag = "";
	private NotificationManager nm = null;
	/**
	 * sdf parses the server's "dt" field, and sdfTime formats the shifted result as hours and
	 * minutes for no-answer notifications.
	 */
	private MySimpleDateFormat sdf = new MySimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	private MySimpleDateFormat sdfTime = new MySimpleDateFormat( "HH:mm" );
	/**
	 * Loaded at most once by getAuthOper, the first time it is needed.
	 */
	private StructAuthData authData = null;
	/**
	 * Cached operator credentials; filled by initDB or GetAuthOper and reused by Main when saving
	 * the cursor and filling missing operator fields.
	 */
	private StructAuthOper authOper = null;

	/**
	 * Quick reply from the latest notification. The user is looked up in memory first and in the
	 * DB second. An outgoing message is stored in status_process, handed to MessagesSender, and
	 * the chat is then marked read. If the username is empty or the user is unknown, the chat is
	 * only marked read.
	 */
	public void sendMessageFromLastNotification( String _message )
	{
		String username = NotifCreator.getInstance().GetLastMessUn();
		if( username.isEmpty() )
		{
			setReadedStatusForLastNotification();
			return;
		}

		UICollection.User u = null;
		synchronized( G.uiCollection )
		{
			// The in-memory user is preferred; the DB copy is used only when the user is not
			// cached.
			u = ( G.uiCollection.GetUser( username ) == null ? G.uiCollection.GetUserDB( username ) : G.uiCollection.GetUser( username ) );
		}

		if( Main.bCreate ) Main.bUpdate = true;

		if( u == null )
		{
			setReadedStatusForLastNotification();
			return;
		}

		String _messText = _message.trim();
		// A reply that is blank after trimming returns without marking the chat read, so the
		// notification stays.
		if( _messText.isEmpty() ) return;

		// The sender login comes from Main.operAuth.sJabber when that is set, otherwise from the
		// resolved operator login, and is empty if neither exists.
		String login = "";
		if( Main.operAuth == null )
		{
			StructAuthOper auth = GetAuthOper();
			if( auth != null ) login = auth.login;
		}
		else login = Main.operAuth.sJabber;

		UICollection.Message m = new UICollection.Message( username, login, UICollection.Message.type_out, _messText, "", System.currentTimeMillis(), UICollection.Message.status_process, null, "" );
		synchronized( G.uiCollection )
		{
			u.Update( m );
			G.uiCollection.UpdateUserDB( u );

			G.uiCollection.Insert( username, m );

			List<ChatAdapter.Item> l = G.uiCollection.GetMessages( username );
			// The message is added to the item list only when that list already holds entries; a
			// missing or empty list is left for a later load.
			if( l != null && l.size() > 0 ) G.uiCollection.AddItemMess( username, m );
		}

		Chat.ResetPosiion( username );

		if( Main.bCreate ) Main.bUpdate = true;

		// Sending starts only after the message and user are stored.
		MessagesSender.Start( m );

		setReadedStatusForLastNotification();
	}

	/**
	 * Sends RitoricQuestion for the last notified user on a background thread, then marks that
	 * chat read. If the username is empty, it only refreshes notifications after 500 ms.
	 */
	public void setRitoricForLastNotification()
	{
		String username = NotifCreator.getInstance().GetLastMessUn();
		if( username.isEmpty() )
		{
			FileLog.d( "setRitoricForLastNotification - username.isEmpty()" );
			AndroidUtilities.runOnUIThread( () -> NotifCreator.getInstance().Notify( false ), 500L );
			return;
		}

		AndroidUtilities.runOnBackgroundThread( () ->
												{
													API.RitoricQuestion( username );
												} );
		setReadedStatusForLastNotification();
	}

	/**
	 * Marks the last notified chat read locally, removes its notification, and reports "readed" to
	 * the server with the user's lastMessageID. Notifications are rebuilt on the UI thread 500 ms
	 * later in every case.
	 */
	public void setReadedStatusForLastNotification()
	{
		String username = NotifCreator.getInstance().GetLastMessUn();
		if( username.isEmpty() )
		{
			FileLog.d( "setReadedStatusForLastNotification - username.isEmpty()" );
			AndroidUtilities.runOnUIThread( () -> NotifCreator.getInstance().Notify( false ), 500L );
			return;
		}

		List<String> list = new ArrayList<>();
		list.add( username );

		UICollection.User u = null;
		synchronized( G.uiCollection )
		{
			// A cached user's status is updated in memory; otherwise the status is updated through
			// the DB and the user is read from there.
			if( G.uiCollection.GetUser( username ) != null )
			{
				u = G.uiCollection.GetUser( username );
				G.uiCollection.UpdateMessStatus( list );
			}
			else
			{
				u = G.uiCollection.GetUserDB( username );
				G.uiCollection.UpdateMessStatusDB( list );
			}
		}

		if( Main.bCreate ) Main.bUpdate = true;

		NotifCreator.getInstance().DeleteNotif( list );

		if( u != null )
		{
			// Copied into a final local for the lambda. The server call runs off the calling
			// thread with lastMessageID sent as text.
			final UICollection.User user = u;
			AndroidUtilities.runOnBackgroundThread( () -> API.SetChatMessageStatus( user.orgid, user.siteid, user.talkid, user.username, String.valueOf( user.lastMessageID ), "readed", "0" ) );
		}

		FileLog.d( "setReadedStatusForLastNotification - updateNotifications" );
		AndroidUtilities.runOnUIThread( () -> NotifCreator.getInstance().Notify( false ), 500L );
	}

	public void Main( MyJSONObject _data ) throws Settings.SettingNotFoundException
	{
		try
		{
			synchronized( Config.pref_settings )
			{
				// Settings are filled only when empty. Any failure is swallowed so the push is
				// still processed.
				if( Config.pref_settings.length() == 0 ) Config.FillSettings();
			}
		}
		catch( Exception _e )
		{
		}

		// Sets the offset that the newClientHaveNoAnswer case later applies through G.diffMSec.
		G.setTimeDiff( _data.Get_str( "dtServer" ) );

		initDB();

		if( nm == null ) nm = (NotificationManager) App.applicationContext.getSystemService( Context.NOTIFICATION_SERVICE );

		// The cursor is saved before dispatch, using time, tag and messID with a default of -1; it
		// is skipped when no operator is resolved.
		if( this.authOper != null ) Config.getInstance().Save( this.authOper.login, _data.Get_str( "time" ), _data.Get_str( "tag" ), _data.Get_long( "messID", -1 ) );

		String action = _data.Get_str( "action" );
		switch( action )
		{
			case "addToHistory":
				// skip messages that were sent from this device
				if( _data.Get_str( "senderToken" ).equals( new PushNotif( App.applicationContext ).GetToken() ) == false )
				{
					addToHistory( _data.Get_str( "username" ), UICollection.Message.New( _data.Get_str( "username" ), _data ) );
				}
				break;

			case "allMessagesReaded":
				// Only close == 1 also removes the chat; a missing value defaults to 0, which
				// means false.
				allMessagesReaded( _data.Get_str( "username" ), _data.Get_int( "close", 0 ) == 1 );
				break;

			case "clientHaveNoAnswerSolved":
				clientHaveNoAnswerSolved( _data.Get_str( "username" ) );
				break;

			case "editMessage":
				editMessage( _data.Get_str( "username" ), _data.Get_str( "text" ), _data.Get_str( "id" ) );
				break;

			case "loadHistory":
				loadHistory( UICollection.User.create( _data.Get_obj( "userdata" ) ) );
				break;

			case "newClientHaveNoAnswer":
				UICollection.User mess_user = UICollection.User.create( _data.Get_obj( "userdata" ) );
				if( mess_user != null )
				{
					// "dt" is parsed, shifted by G.diffMSec and shown as HH:mm; for example,
					// 10:15:00 with diffMSec 3600000 becomes "11:15".
					newClientNoAns( mess_user, _data.Get_str( "text" ), _data.Get_str( "sitedomain" ), sdfTime.Format( sdf.Parse( _data.Get_str( "dt" ) ) + G.diffMSec ) );
				}
				break;

			case "message":
				// When "operator" is empty it is filled from "operatorLogin" or, failing that, the
				// cached operator login. "whoSend" is set to "client" before the message is built.
				if( _data.Get_str( "operator" ).isEmpty() )
				{
					if( _data.Get_str( "operatorLogin" ).isEmpty() )
					{
						if( authOper != null ) _data.Put( "operator", authOper.login );
					}
					else
						_data.Put( "operator", _data.Get_str( "operatorLogin" ) );
				}

				message( UICollection.User.create( _data.Get_obj( "userdata" ) ),
						 UICollection.Message.New( _data.Get_str( "username" ), _data.Put( "whoSend", "client" ) ), _data.Get_str( "sitedomain" ), _data.Get_str( "connectionId" ) );
				break;

			case "newTargetClient":
				newTargetClient( UICollection.User.create( _data.Get_obj( "userdata" ) ), _data.Get_str( "sitedomain" ), _data.Get_str( "text" ) );
				break;

			case "updateClient":
				updateClient( UICollection.User.create( _data.Get_obj( "userdata" ) ) );
				break;

			default:
				// Unknown actions are only logged.
				FileLog.e( "unknown action in push listner: " + action );
		}
	}

	/**
	 * Does nothing for users already known in memory or the DB. Otherwise it fetches up to 10
	 * history messages, stores the user in both places and replaces the message list.
	 */
	private void loadHistory( UICollection.User _user )
	{
		if( _user == null ) return;
		synchronized( G.uiCollection )
		{
			if( G.uiCollection.GetUser( _user.username ) != null ||
					G.uiCollection.GetUserDB( _user.username ) != null ) return;

			// The network request runs while holding the G.uiCollection lock, so other store users
			// wait for it.
			StructUserMess uu = MassGetHistory( _user.username );
			if( uu != null )
			{
				G.uiCollection.InsertUserDB( uu.u );

				G.uiCollection.AddUser( uu.u );
				G.uiCollection.ClearMessages( uu.u.username );
				G.uiCollection.InsertMessages( uu.u.username, uu.ms );

				if( Main.bCreate ) Main.bUpdate = true;
			}
		}
	}

	/**
	 * The history refresh is skipped only for a known user already flagged haveNoAnswer. The
	 * no-answer notification is updated and shown in every case.
	 */
	private void newClientNoAns( UICollection.User _user, String _txt, String _siteDomain, String _time )
	{
		synchronized( G.uiCollection )
		{
			UICollection.User cacheUser = G.uiCollection.GetUser( _user.username );
			if( cacheUser == null ) cacheUser = G.uiCollection.GetUserDB( _user.username );
			if( cacheUser == null || !cacheUser.haveNoAnswer )
			{
				StructUserMess uu = MassGetHistory( _user.username );
				if( uu != null )
				{
					if( cacheUser != null )
					{
						cacheUser.Update( _user );
						// The last fetched message, at index size - 1, updates the cached user's
						// latest message data.
						if( uu.ms != null && uu.ms.size() > 0 ) cacheUser.Update( uu.ms.get( uu.ms.size() - 1 ) );
						G.uiCollection.UpdateUserDB( cacheUser );
					}
					else
					{
						G.uiCollection.InsertUserDB( uu.u );
						G.uiCollection.AddUser( uu.u );
					}
					G.uiCollection.ClearMessages( uu.u.username );
					G.uiCollection.InsertMessages( uu.u.username, uu.ms );
					if( Main.bCreate ) Main.bUpdate = true;
				}
			}
		}

		NotifCreator.getInstance().UpdateNoAns( _siteDomain, _user.username, _user.descr, _txt, _time );
		NotifCreator.getInstance().Notify();
	}

	/**
	 * Marks the chat read in memory when Main is created and in the DB otherwise, then deletes its
	 * notification with the true flag.
	 */
	private void clientHaveNoAnswerSolved( String _un )
	{
		List<String> list = new ArrayList<>();
		list.add( _un );

		synchronized( G.uiCollection )
		{
			if( Main.bCreate )
				G.uiCollection.UpdateMessStatus( list );
			else
				G.uiCollection.UpdateMessStatusDB( list );
		}

		if( Main.bCreate ) Main.bUpdate = true;

		NotifCreator.getInstance().DeleteNotif( new String[]{ _un }, true );
		NotifCreator.getInstance().Notify( false );
	}

	private void updateClient( UICollection.User _user )
	{
		if( _user == null ) return;

		synchronized( G.uiCollection )
		{
			// The payload user is refreshed from stored messages. Its data is copied onto the
			// cached user if one exists, and the payload user is written to the DB.
			_user.Update( G.uiCollection.SelectMessages( _user.username ) );

			UICollection.User u = G.uiCollection.GetUser( _user.username );
			if( u != null ) u.Update( _user );
			G.uiCollection.UpdateUserDB( _user );
		}

		if( Main.bCreate ) Main.bUpdate = true;
	}

	private void newTargetClient( UICollection.User _user, String _siteDomain, String _text )
	{
		if( _user == null ) return;

		synchronized( Config.pref_settings )
		{
			// "key_notif_get_target" defaults to true; when it is false the event is dropped
			// entirely.
			if( !Config.pref_settings.Get_bool( "key_notif_get_target", true ) ) return;
		}

		synchronized( G.uiCollection )
		{
			// Only unknown users are stored. They are added to memory only when Main is created,
			// but the target notification is updated either way.
			if( G.uiCollection.GetUser( _user.username ) == null && G.uiCollection.GetUserDB( _user.username ) == null )
			{
				G.uiCollection.InsertUserDB( _user );
				if( Main.bCreate )
				{
					G.uiCollection.AddUser( _user );
					Main.bUpdate = true;
				}
			}
		}

		NotifCreator.getInstance().UpdateTarget( _siteDomain, _user.username, _user.descr, _text );
		NotifCreator.getInstance().Notify();
	}

	/**
	 * Appends a message to an existing chat; messages for unknown users are dropped.
	 */
	private void addToHistory( String _username, UICollection.Message _mess )
	{
		if( _username == null || _username.isEmpty() || _mess == null ) return;

		synchronized( G.uiCollection )
		{
			UICollection.User u = G.uiCollection.GetUser( _username );
			if( u == null ) u = G.uiCollection.GetUserDB( _username );
			if( u == null ) return;

			u.Update( _mess );
			G.uiCollection.UpdateUserDB( u );

			G.uiCollection.Insert( _username, _mess );

			List<ChatAdapter.Item> l = G.uiCollection.GetMessages( _username );
			if( l != null && l.size() > 0 ) G.uiCollection.AddItemMess( _username, _mess );
		}

		Chat.ResetPosiion( _username );

		if( Main.bCreate ) Main.bUpdate = true;
	}

	/**
	 * Handles an incoming client message. It subscribes to the user and reports the message
	 * "delivered", both before locking. It then merges the user into the store, bumps the unread
	 * counter, stores the message and shows a notification.
	 */
	private void message( UICollection.User _user, UICollection.Message _mess, String _siteDomain, String _connectionId )
	{
		if( _user == null || _mess == null || _siteDomain == null || _siteDomain.isEmpty() )
		{
			EventCounter.Add( "NotifDump - message - action without user params" );
			return;
		}

		API.SubscribeOnUsers( MyJSONArray.create().Put( _user.username ) );

		API.SetChatMessageStatus( _user.orgid, _user.siteid, _user.talkid, _user.username, _mess.sid, "delivered", "0" );

		_user.Update( _mess );
		// This value is kept when the user is new and inserted as is.
		_user.notif = 1;

		synchronized( G.uiCollection )
		{
			UICollection.User u = G.uiCollection.GetUser( _user.username );
			if( u == null )
			{
				u = G.uiCollection.GetUserDB( _user.username );
			}
			if( u != null )
			{
				u.Update( _user );
				u.Update( _mess );
				// An existing counter increments, e.g. 2 becomes 3; zero or less resets to 1. New
				// users start at 1.
				if( u.notif > 0 ) u.notif++;
				else u.notif = 1;
			}

			if( u == null )
			{
				G.uiCollection.InsertUserDB( _user );

				G.uiCollection.AddUser( _user );
			}
			else
			{
				G.uiCollection.UpdateUserDB( u );
			}

			G.uiCollection.Insert( _user.username, _mess );

			List<ChatAdapter.Item> l = G.uiCollection.GetMessages( _user.username );
			if( l != null && l.size() > 0 ) G.uiCollection.AddItemMess( _user.username, _mess );
		}

		Chat.ResetPosiion( _user.username );

		if( Main.bCreate ) Main.bUpdate = true;

		NotifCreator.getInstance().UpdateMess( _siteDomain, _user.username, _user.descr, _mess.text, _mess.time );
		NotifCreator.getInstance().Notify();
	}

	private void allMessagesReaded( String _un, boolean _isClose )
	{
		List<String> list = new ArrayList<>();
		list.add( _un );

		synchronized( G.uiCollection )
		{
			if( G.uiCollection.GetUser( _un ) != null )
				G.uiCollection.UpdateMessStatus( list );
			else
				G.uiCollection.UpdateMessStatusDB( list );
		}

		if( Main.bCreate ) Main.bUpdate = true;

		NotifCreator.getInstance().DeleteNotif( list );
		NotifCreator.getInstance().Notify( false );

		// The local removal runs only for a close whose Main.RemoveUsers call, given the username
		// and "", returns false. It deletes the chat, unsubscribes from the user and hides the
		// chat.
		if( _isClose && !Main.RemoveUsers( Arrays.asList( _un, "" ) ) )
		{
			synchronized( G.uiCollection )
			{
				G.uiCollection.Delete( _un );
			}

			API.UnsubscribeFromUsers( MyJSONArray.create().Put( _un ) );

			Main.HideChat( _un );
		}
	}

	private void editMessage( String _un, String _txt, String _id )
	{
		synchronized( G.uiCollection )
		{
			List<String[]> list = new ArrayList<>();
			// Each entry is ordered as {username, message id, new text}.
			list.add( new String[]{ _un, _id, _txt } );
			G.uiCollection.Update( list );
		}

		if( Main.bCreate ) Main.bUpdate = true;
	}

	/**
	 * The store is initialised once with operator credentials. If it was already initialised with
	 * an empty orgID, only the orgID is filled. Main.operAuth is set from the store when it is
	 * null.
	 */
	private void initDB()
	{
		if( authOper == null ) authOper = getAuthOper();
		if( authOper != null )
		{
			synchronized( G.uiCollection )
			{
				if( !G.uiCollection.bInitDB )
				{
					G.uiCollection.InitDB( App.applicationContext, authOper.login, authOper.pass, authOper.channel, authOper.orgId, authOper.gcmChannel, authOper.status );
				}
				else if( G.uiCollection.orgID == null || G.uiCollection.orgID.isEmpty() )
					G.uiCollection.orgID = authOper.orgId;
			}
		}

		if( Main.operAuth == null )
			synchronized( G.uiCollection )
			{
				Main.operAuth = G.uiCollection.CloneOperAuth();
			}
	}

	/**
	 * Sends one batched request: massGetHistory for one username with limit 10, plus
	 * subscribeOnUsers. It returns null when the response has no history object or no user can be
	 * built; a null message list becomes empty.
	 */
	private StructUserMess MassGetHistory( final String _username )
	{
		API api = new API( MyJSONObject.create() );
		api.AddMethod( "massGetHistory", MyJSONObject.create()
				.Put( "usernames", MyJSONArray.create().Put( _username ) )
				.Put( "limit", 10 ) );
		api.AddMethod( "subscribeOnUsers", MyJSONObject.create().Put( "users", MyJSONArray.create().Put( _username ) ) );
		api.Send();
		MyJSONObject data = api.data.Get_obj( "massGetHistory" );
		if( data.length() == 0 ) return null;

		List<UICollection.Message> messages = UICollection.Message.New( data.Get_obj( "data" ), _username );
		if( messages == null ) messages = new ArrayList<>();
		UICollection.User _user = UICollection.User.create( UICollection.UserData.create( data.Get_obj( "userdata" ), _username ), messages );
		if( _user == null ) return null;

		return new StructUserMess( _user, messages );
	}

	public StructAuthOper GetAuthOper()
	{
		// initDB runs first and may already set authOper; the direct lookup is only a fallback.
		initDB();
		if( authOper == null ) authOper = getAuthOper();
		return authOper;
	}

	/**
	 * Prefers Main.operAuth, taking orgID and status from the store, and falls back to the saved
	 * previous auth data. Only credentials passing IsInit are returned; otherwise it returns null.
	 */
	private StructAuthOper getAuthOper()
	{
		if( Main.operAuth != null )
		{
			String orgID = "";
			int status = 0;
			synchronized( G.uiCollection )
			{
				orgID = G.uiCollection.orgID;
				status = G.uiCollection.oper.status;
			}

			StructAuthOper authOper = new StructAuthOper( Main.operAuth.sJabber, Main.operAuth.sJabberPassword,
					Main.operAuth.sOperatorChannel, orgID,
					Main.operAuth.sOperatorChannelGCM, status );
			if( authOper.IsInit() ) return authOper;
		}

		if( authData == null ) authData = Config.getInstance().GetPrevAuthData();
		if( authData != null )
		{
			StructAuthOper authOper = new StructAuthOper( authData.login, authData.pass, authData.operatorChannel,
					authData.org, authData.operatorChannelGCM, authData.operatorStatus );
			if( authOper.IsInit() ) return authOper;
		}
		return null;
	}
}
