/*
 * Reacts to any broadcast it receives by working on a background thread. Only when a network type
 * is reported does it reset the connection tag timer, run a connection check labelled with that
 * type, and then start the push service on the UI thread.
 */
package com.garbenia.metalk.core.notif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.metalk.core.ConnectionsManager;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.core.service.PushService;

public class NetworkChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context _context, Intent _intent )
	{
		AndroidUtilities.runOnBackgroundThread( () -> {
			if( !ConnectionsManager.getInstance().getNetworkType().isEmpty() )
			{
				// Zeroed immediately before CheckConnection runs with the network-type label.
				API.timeUpdateConnectionTag = 0;
				API.CheckConnection( "BackgroundWebSocket::" + ConnectionsManager.getInstance().getNetworkType() );
				AndroidUtilities.runOnUIThread( PushService::Start );
			}
		} );
	}
}
