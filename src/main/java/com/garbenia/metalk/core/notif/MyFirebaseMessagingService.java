/*
 * Handles Firebase Cloud Messaging token refreshes and incoming pushes. A new token goes to
 * sendRegistrationToServer. If there is no complete saved login, the token is only stored locally.
 * Otherwise the token is registered with the server, then stored locally, then recorded as the
 * operator's GCM channel, and finally the previous token is logged out. Each received message
 * takes a wake lock and then, on the UI thread, starts the push service.
 */
package com.garbenia.metalk.core.notif;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garbenia.metalk.EventCounter;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.ConnectionsManager;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.listner.PushListnerWrapper;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.core.service.PushService;
import com.garbenia.metalk.main.struct.StructAuthData;
import com.garbenia.metalk.main.struct.StructGetAuthData;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	/**
	 * Any failure before the local save, whether the server answers false or throws, returns early
	 * and leaves the stored token and preferences unchanged.
	 */
	private void sendRegistrationToServer( final String _token )
	{
		if( _token == null || _token.isEmpty() )
		{
			return;
		}

		StructAuthData prevAuth = getPrevAuth();
		// Without a saved login and password the server is not contacted and the token is only
		// kept locally.
		if( prevAuth == null || prevAuth.login == null || prevAuth.login.isEmpty() || prevAuth.pass == null || prevAuth.pass.isEmpty() )
		{
			new PushNotif( getApplicationContext() ).SaveToken( _token );
			return;
		}
		else
		{
			String old_token;
			try
			{
				old_token = new PushNotif( getApplicationContext() ).GetToken();
				boolean token_answer = API.SaveToken( _token );
				if( token_answer == false ) return;
			}
			catch( Exception _e )
			{
				return;
			}

			new PushNotif( getApplicationContext() ).SaveToken( _token );

			// The channel is stored with a "gcm_" prefix, so a token "abc" is saved as "gcm_abc".
			Config.getInstance().SavePrefAuth( prevAuth.login, "operatorChannelGCM", "gcm_" + _token );

			// log out the old token once the new one is registered
			try
			{
				if( !_token.equals( old_token ) ) API.OperatorLogout( old_token );
			}
			catch( Exception _e )
			{
			}
		}
	}

	/**
	 * Returns null when GetAuthData reports an error message or when the data's launch_main flag
	 * is false; otherwise returns the saved auth data.
	 */
	private StructAuthData getPrevAuth()
	{
		StructGetAuthData result = Config.getInstance().GetAuthData( " (NotifDump)" );
		if( !result.errMess.isEmpty() ) return null;
		StructAuthData auth = result.data;
		if( !auth.launch_main ) return null;
		return auth;
	}

	@Override
	public void onNewToken( String _token )
	{
		super.onNewToken( _token );
		sendRegistrationToServer( _token );
	}

	@Override
	public void onMessageReceived( RemoteMessage _message )
	{
		ConnectionsManager.getInstance().WakeLock();

		AndroidUtilities.runOnUIThread( () -> {
			EventCounter.Add( "MyFirebaseMessagingService - PushServiceStart" );
			// Outside Google-services-only mode a delayed reconnect is always scheduled; in that
			// mode the service starts with false and reconnects only if the push listener is
			// already connected.
			if( Config.IsGooglServiceOnly() == false )
			{
				PushService.Start();
				PushService.StartDelayedReconnect();
			}
			else
			{
				PushService.Start( false );
				if( PushListnerWrapper.isConnected() )
				{
					PushService.StartDelayedReconnect();
				}
			}
		} );
	}


}
