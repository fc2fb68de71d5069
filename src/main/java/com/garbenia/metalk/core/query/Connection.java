/*
 * Sends a text body by HTTP POST to an address built on App.getDomain() and keeps the reply for
 * the caller. The constructor already opens the link and a UTF-8 writer, and IsConnected reports
 * whether both succeeded. Send then writes the body, reads the whole reply, records the status
 * code and closes the link, and it parses jsonResponse only for a non-empty 200 reply. A
 * Controller passed to Send lets another party stop a chunked upload. When the domain uses https
 * and BuildVars.ADD_CERT is set, the static helpers build a TLS context that trusts the
 * certificate stored in the app's raw resources.
 */
package com.garbenia.metalk.core.query;

import android.content.Context;

import com.garbenia.metalk.App;
import com.garbenia.metalk.EventLogger;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.BuildVars;
import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.StrGen;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Connection {


    private HttpURLConnection connection;
    private Writer writer;
    /**
     * Stays null unless Send received status 200 with a non-empty body.
     */
    public MyJSONObject jsonResponse;
    /**
     * Trimmed reply text; null when reading failed, empty when the body had no characters.
     */
    public String response;
    /**
     * Status of the last Send, or -1 when getResponseCode threw; it stays 0 if Send returned
     * before reaching it.
     */
    public int code;
    /**
     * True only when both the connection and its output writer were created in the constructor.
     */
    private boolean connected;
    private boolean http;
    private String url;


    public Connection(String url) {
        create(url, null);
    }

    public Connection(String url, Map<String, String> headers) {
        create(url, headers);
    }


    private void create(String url, Map<String, String> headers) {
        http = !App.getDomain().contains("https://");
        // The final address is the format string returned by StrGen.G, with App.getDomain() as its
        // single argument.
        this.url = String.format(StrGen.G("%s/", url), App.getDomain());
        // All opening happens here, so a failure shows up later only as IsConnected returning
        // false.
        connected = connect(headers);
    }


    private HttpURLConnection connection(Map<String, String> headers) {
        try {
            HttpURLConnection connection;

            // The extra socket factory is applied only on the https branch and only when
            // BuildVars.ADD_CERT is set.
            if (!http) {
                connection = (HttpsURLConnection) new URL(url).openConnection();
                if (BuildVars.ADD_CERT) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(getSSLContext(App.applicationContext).getSocketFactory());
                }
            } else
                connection = (HttpURLConnection) new URL(url).openConnection();


            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Connecting and each read wait at most 15 seconds before the call fails with an
            // exception.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Output must be enabled before getOutputStream is called, and POST matches sending a
            // request body.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            return connection;
        } catch (Exception ex) {
            // Any setup error is logged and becomes null, which writer turns into a not-connected
            // result.
            FileLog.d("Connection -> connection : " + ex.toString());
        }
        return null;
    }

    private Writer writer(HttpURLConnection connection) {
        if (connection == null)
            return null;

        try {
            // Asking for the output stream starts the actual network connection, so host or TLS
            // failures surface here.
            return new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            FileLog.d("Connection -> writer: " + e.getMessage());
        }
        return null;
    }

    /**
     * connected depends only on the writer because a null connection always yields a null writer.
     */
    private boolean connect(Map<String, String> headers) {
        connection = connection(headers);
        writer = writer(connection);
        if (writer == null)
            return false;
        return true;
    }






    /**
     * Without a controller the whole body goes out in one call; with one, it is copied through a
     * 1024-character buffer and written piece by piece.
     */
    private boolean write(String Q, Controller controller) {
        try {
            if (controller == null) {
                writer.write(Q);
            }
            else {
                // Write in chunks so the upload can be stopped through controller.bNext
                int chunksSinceCheck = 0;
                int UPLOAD_CHUNK_SIZE = 1024;
                int totalSize = Q.getBytes().length;
                int progressWidth = 100;
                int bytesPerPercent = totalSize / progressWidth;
                long time = System.currentTimeMillis();
                int length = Q.length();
                char[] copy = new char[UPLOAD_CHUNK_SIZE];
                int start = 0;
                // bNext is checked before each chunk, so clearing it stops the upload between
                // chunks; the flush and close below still run and write returns true.
                while (start < length && controller.bNext) {
                    // For a 2500-character body the chunks span 0..1024, 1024..2048 and
                    // 2048..2500, and the last one writes 452 characters.
                    int end = Math.min(start + UPLOAD_CHUNK_SIZE, length);
                    Q.getChars(start, end, copy, 0);
                    writer.write(copy, 0, end - start);
                    // start can pass length after the last chunk, which only ends the loop.
                    start += UPLOAD_CHUNK_SIZE;
                    if (chunksSinceCheck > bytesPerPercent) {
                        long tm = System.currentTimeMillis() - time;
                        if (tm >= 1000) {
                            time = System.currentTimeMillis();
                        }
                        chunksSinceCheck = 0;
                    }
                    chunksSinceCheck++;
                }
            }

            // Closing the writer completes the request body, and the reply can be read only after
            // this.
            writer.flush();
            writer.close();
        } catch (Exception e) {
            EventLogger.Companion.add(new ArrayList<>(Arrays.asList("Connection","write", "error", e.toString())));
            // On a write failure the link is dropped, and Send returns early with response, code
            // and jsonResponse unchanged.
            connection.disconnect();
            return false;
        }

        return true;
    }

    /**
     * Reads the reply one character at a time until the end of the stream, then trims it.
     */
    private String read() {
        int ch;
        final StringBuilder sb = new StringBuilder();

        try {
            // getInputStream throws for error statuses such as 404 or 500, so those replies reach
            // the catch and yield null.
            InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream(), "UTF-8");

            while ((ch = inputStreamReader.read()) != -1)
                sb.append((char) ch);

            inputStreamReader.close();
        } catch (Exception e) {
            EventLogger.Companion.add(new ArrayList<>(Arrays.asList("Connection","read", "error", e.toString())));

            if (sb.length() > 0) sb.setLength(0);
            return null;
        }

        String res;
        if (sb.length() == 0)
            res = "";
        else {
            res = sb.toString().trim();
            sb.setLength(0);
        }

        return res;
    }



    /**
     * Writing, reading and taking the status happen in that order; the connection is then nulled,
     * so one instance serves a single Send.
     */
    public void Send(String JSON_String, Controller controller) {
        if (!connected)
            return;

        if (!write(JSON_String, controller))
            return;

        response = read();

        try {
            code = connection.getResponseCode();
        } catch (Exception e) {
            code = -1;
        }
        connection.disconnect();
        connection = null;

        // Non-200 statuses and empty bodies leave jsonResponse null, while response may still hold
        // text.
        if (code == HttpURLConnection.HTTP_OK
                && response != null && !response.isEmpty()) {
            jsonResponse = MyJSONObject.create(response);
        }

    }


    //////////////////////////////////
    // HTTPS
    //////////////////////////////////
    public static X509Certificate getCert(Context ctx) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // load the certificate from the resources directory (using the InputStream)
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Get certificate from /res/raw/isrgrootx1crt
        InputStream in = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.isrgrootx1crt));
        try {
            return (X509Certificate) cf.generateCertificate(in);
        } finally {
            in.close();
        }
    }


    /**
     * The key store holds only the certificate from the raw resource, so connections using this
     * factory accept only chains that lead to that certificate.
     */
    public static TrustManagerFactory getTrustManagerFactory(Context ctx) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // load the certificate from the resources directory (using the InputStream)
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Get certificate from /res/raw/isrgrootx1crt
        InputStream in = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.isrgrootx1crt));
        Certificate ca = null;
        try {
            ca = cf.generateCertificate(in);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
        } finally {
            in.close();
        }

        // create a keystore from the resource certificate
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // null is for a pw that does not protect the keystore!
        keyStore.load(null, null);
        // "ca" is just the entry name; the entry is a trusted certificate, not a private key.
        keyStore.setCertificateEntry("ca", ca);

        // create a Trust manager that trust the certificates in the keyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        return tmf;
    }

    /**
     * Builds a TLS context with no client keys and the default random source. Connection and
     * Reader take its socket factory when BuildVars.ADD_CERT is set.
     */
    public static SSLContext getSSLContext(Context ctx) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf = getTrustManagerFactory(ctx);
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext;
    }
    ///////////////////////////////////////



    public boolean IsConnected() {
        return connected;
    }



    /**
     * Shared stop flag: setting bNext to false from elsewhere ends a chunked write in Send before
     * the next chunk.
     */
    public static class Controller {
        public boolean bNext = true;
    }
}
