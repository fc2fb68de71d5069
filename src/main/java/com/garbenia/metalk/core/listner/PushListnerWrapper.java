/*
 * Static entry point that forwards Start, Reconnect, Pause, Stop, Status and GetStat to
 * PushListner or PushListnerApi19, depending on BuildVars.USE_NEW_WEBSOCKET. Every method except
 * GetStat is synchronized on the class, so start, stop and reconnect requests from different
 * threads run one at a time.
 */
package com.garbenia.metalk.core.listner;

import com.garbenia.metalk.core.BuildVars;
import com.garbenia.metalk.core.service.PushService;

import java.util.List;

public class PushListnerWrapper
{
    public static synchronized boolean IsInit()
    {
        // Asks both implementations, not only the one the build flag selects.
        return PushListner.IsInit() || PushListnerApi19.IsInit();
    }

    public synchronized static void Start(PushService.Listener externalListener)
    {
        if (BuildVars.USE_NEW_WEBSOCKET)
        {
            PushListner.Start(externalListener);
        }
        else
        {
            PushListnerApi19.Start(externalListener);
        }
    }

    public synchronized static void Reconnect(final PushService.Listener externalListener)
    {
        if (BuildVars.USE_NEW_WEBSOCKET)
        {
            PushListner.Reconnect(externalListener);
        }
        else
        {
            PushListnerApi19.Reconnect(externalListener);
        }
    }

    public synchronized static void Pause()
    {
        if (BuildVars.USE_NEW_WEBSOCKET)
        {
            PushListner.Pause();
        }
        else
        {
            PushListnerApi19.Pause();
        }
    }
    public synchronized static void Stop()
    {
        if (BuildVars.USE_NEW_WEBSOCKET)
        {
            PushListner.Stop();
        }
        else
        {
            PushListnerApi19.Stop();
        }
    }

    public synchronized static boolean isConnected()
    {
        // True if either implementation reports a connection.
        return PushListner.isConnected() || PushListnerApi19.isConnected();
    }

    public synchronized static int Status()
    {
        if (BuildVars.USE_NEW_WEBSOCKET)
        {
            return PushListner.Status();
        }
        else
        {
            return PushListnerApi19.Status();
        }
    }

    public static List<String> GetStat()
    {
        if (BuildVars.USE_NEW_WEBSOCKET)
        {
            return PushListner.GetStat();
        }
        else
        {
            return PushListnerApi19.GetStat();
        }
    }

}
