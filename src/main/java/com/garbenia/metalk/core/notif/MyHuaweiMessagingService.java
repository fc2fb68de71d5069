/*
 * Does the same job for Huawei Mobile Services push. A new HMS token is always stored with
 * SaveHmsToken. When a saved login and password exist, the server is sent the device token from
 * GetToken, not the HMS token just received. Incoming messages take a wake lock and start the push
 * service on the UI thread, with the same mode branching as the Firebase handler.
 */
package com.garbenia.metalk.core.notif;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.garbenia.metalk.EventCounter;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.ConnectionsManager;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.listner.PushListnerWrapper;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.core.service.PushService;
import com.garbenia.metalk.main.struct.StructAuthData;
import com.garbenia.metalk.main.struct.StructGetAuthData;

public class MyHuaweiMessagingService extends HmsMessageService
{
	/**
	 * Null means either GetAuthData returned an error message or launch_main is off.
	 */
	private StructAuthData getPrevAuth()
	{
		StructGetAuthData result = Config.getInstance().GetAuthData( " (NotifDump)" );
		if( !result.errMess.isEmpty() ) return null;
		StructAuthData auth = result.data;
		if( !auth.launch_main ) return null;
		return auth;
	}

	private void sendRegistrationToServer( final String _token )
	{
		if( _token == null || _token.isEmpty() ) return;

		PushNotif push = new PushNotif( getApplicationContext() );
		// The HMS token is stored before the login check, so it is kept even when no one is logged
		// in.
		push.SaveHmsToken( _token );

		StructAuthData prevAuth = getPrevAuth();
		if( prevAuth == null || prevAuth.login == null || prevAuth.login.isEmpty() || prevAuth.pass == null || prevAuth.pass.isEmpty() ) return;

		// The token sent is the one GetToken returns; if it is empty, nothing is registered.
		String devToken = push.GetToken();
		if( devToken.isEmpty() ) return;

		try
		{
			// The server's answer and any exception are ignored; the local HMS token stays saved
			// either way.
			API.SaveToken( devToken );
		}
		catch( Exception _e )
		{
		}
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
			EventCounter.Add( "MyHuaweiMessagingService - PushServiceStart" );
			if( Config.IsGooglServiceOnly() == false )
			{
				PushService.Start();
				PushService.StartDelayedReconnect();
			}
			else
			{
				// In Google-services-only mode the reconnect is scheduled only while the push
				// listener reports a connection.
				PushService.Start( false );
				if( PushListnerWrapper.isConnected() )
				{
					PushService.StartDelayedReconnect();
				}
			}
		} );
	}

}
