/*
 * Hides two WebSocket libraries behind one set of calls: OkHttp when BuildVars.USE_NEW_WEBSOCKET
 * is set, and the neovisionaries client otherwise. PushListnerCore calls clientInit to open a
 * socket to the comet URL, send to write text, clientCancel and clientRelease to tear it down, and
 * isInitClient to test whether a socket exists. Each operation touches whichever client field is
 * non-null, so the same calls work for either library.
 */
package com.garbenia.metalk.core.listner;

import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketState;
import com.garbenia.metalk.App;
import com.garbenia.metalk.core.BuildVars;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.query.Connection;
import com.garbenia.metalk.main.struct.StructAuthData;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.tls.CertificateChainCleaner;

class WebSocketWrapper
{
    /**
     * The OkHttp client is built once and reused; only the socket fields are cleared by
     * clientRelease.
     */
    private OkHttpClient client;
    private WebSocket webSocketClient;
    private com.neovisionaries.ws.client.WebSocket webSocketClientApi19;

    /**
     * Receive every socket event; eventOnClosed also invokes them directly to fake a close.
     */
    private WebSocketListener listener;
    private com.neovisionaries.ws.client.WebSocketListener listenerApi19;

    WebSocketWrapper(WebSocketListener listener_, com.neovisionaries.ws.client.WebSocketListener listenerApi19_)
    {
        listener = listener_;
        listenerApi19 = listenerApi19_;
    }

    /**
     * Closes without a handshake; callers follow it with clientRelease to drop the references.
     */
    void clientCancel()
    {
        if (webSocketClient != null)
        {
            webSocketClient.cancel();
        }
        if (webSocketClientApi19 != null)
        {
            webSocketClientApi19.disconnect();
        }
    }

    void clientInit()
    {
        StructAuthData authData = Config.getInstance().GetAuthData();
        // The URL carries the operator channel plus the time and tag from GetTagTime, where index
        // 1 is the time and index 0 is the tag.
        String[] tag_time = Config.getInstance().GetTagTime(authData);
        String wst = String.format(
                "%s/WS_cometListen?cid=%s&time=%s&tag=%s",
                App.getWssDomain(),
                authData.operatorChannelGCM,
                tag_time[1],
                tag_time[0]
        );

        if (BuildVars.USE_NEW_WEBSOCKET)
        {
            if (client == null)
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS);

                // Adds the app certificate as trust anchor and uses Connection's SSL context for
                // the socket factory. If setup throws, the stack trace is printed and the client
                // is built without these settings.
                if (BuildVars.ADD_CERT)
                {
                    try
                    {
                        X509TrustManager trustManager = trustManagerFor(
                                Connection.getCert(App.applicationContext)
                        );
                        builder.setSslSocketFactoryOrNull$okhttp(
                                Connection.getSSLContext(App.applicationContext)
                                        .getSocketFactory()
                        );
                        builder.setCertificateChainCleaner$okhttp(
                                CertificateChainCleaner.Companion.get(Connection.getCert(App.applicationContext))
                        );
                        builder.setX509TrustManagerOrNull$okhttp(trustManager);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                client = builder.build();
            }

            // A new socket is opened only after clientRelease has cleared the old one, so repeated
            // calls do not open parallel sockets.
            if (webSocketClient == null)
            {
                Request request = new Request.Builder()
                        .url(wst)
                        .build();
                // newWebSocket connects asynchronously; results arrive through listener.
                webSocketClient = client.newWebSocket(request, listener);

            }
        }
        else
        {
            try
            {
                WebSocketFactory factory = new WebSocketFactory();
                factory.setConnectionTimeout(30000);
                // Creates a new socket on every call. If creation fails, the error is logged
                // and the field is cleared.
                webSocketClientApi19 = factory.createSocket(wst);
                webSocketClientApi19.addListener(listenerApi19);
                webSocketClientApi19.connectAsynchronously();
            }
            catch (Exception e)
            {
                webSocketClientApi19 = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an empty in-memory key store holding the given certificates as "ca0", "ca1" and so
     * on. It returns the first X509 trust manager that the default factory creates from it, and
     * throws if there is none.
     */
    private static X509TrustManager trustManagerFor(X509Certificate... certs)
            throws GeneralSecurityException, IOException
    {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        for (int i = 0; i < certs.length; i++)
        {
            keyStore.setCertificateEntry("ca" + i, certs[i]);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
        );
        factory.init(keyStore);
        for (TrustManager tm : factory.getTrustManagers())
        {
            if (tm instanceof X509TrustManager)
            {
                return (X509TrustManager) tm;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager available");
    }

    /**
     * Writes to every client that exists; with nothing open the text is silently dropped.
     */
    void send(String text)
    {
        if (webSocketClient != null)
        {
            webSocketClient.send(text);
        }
        if (webSocketClientApi19 != null)
        {
            webSocketClientApi19.sendText(text);
        }
    }

    /**
     * Fakes a close event with code 0 so the listener's close handling starts a reconnect. The
     * OkHttp listener takes priority, and an exception from the neovisionaries callback is
     * swallowed.
     */
    void eventOnClosed()
    {
        if (listener != null)
        {
            listener.onClosed(webSocketClient, 0, "Start reconnect");
        }
        else if (listenerApi19 != null)
        {
            try
            {
                listenerApi19.onStateChanged(
                        webSocketClientApi19,
                        WebSocketState.CLOSED
                );
            }
            catch (Exception e) {}
        }
    }

    /**
     * Only forgets the sockets without closing them; the OkHttp client is kept for the next
     * clientInit.
     */
    void clientRelease()
    {
        if (webSocketClient != null)
        {
            webSocketClient = null;
        }
        if (webSocketClientApi19 != null)
        {
            webSocketClientApi19 = null;
        }
    }

    /**
     * && binds tighter than ||: true when both OkHttp objects exist, or when the neovisionaries
     * socket exists.
     */
    boolean isInitClient()
    {
        return
                client != null && webSocketClient != null ||
                        webSocketClientApi19 != null;
    }
}
