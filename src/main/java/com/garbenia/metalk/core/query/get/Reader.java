/*
 * Performs one long-poll GET to cometListen on App.getDomain(), passing the stored time in the
 * query string and the channel in a request header. Get opens the link and copies the first
 * non-empty Last-Modified header into tmp_time. It then returns the trimmed body for status 200,
 * "" for any other status, and null if the link could not be set up. The time used by the next
 * request changes only when SetTagTime copies tmp_time into it or SetTime sets it directly, so a
 * caller can check the body before advancing.
 */
package com.garbenia.metalk.core.query.get;

import com.garbenia.metalk.App;
import com.garbenia.metalk.core.BuildVars;
import com.garbenia.metalk.core.query.Connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Reader {

    private HttpURLConnection connection = null;

    private final String charset = "UTF-8";
    BufferedReader in = null;
    private StringBuilder sb = new StringBuilder();
    int lastChar;
    private Map<String, List<String>> responseHeader = null;


    public String channel;
    public String time;
    /**
     * Last-Modified value from the latest response, held until SetTagTime makes it the time of the
     * next request.
     */
    public String tmp_time;



    public Reader(String channel, String source, String time) {
        super();
        this.channel = channel;

        this.time = this.tmp_time = time;
    }





    private boolean connect(int connectTimeout, int readTimeout) {
        try {
            // The address is rebuilt from the current time on every call, so updating time changes
            // the next request.
            URL url = new URL(String.format("%s/cometListen?time=%s", App.getDomain(), time));

            if (App.getDomain().contains("https://")) {
                this.connection = (HttpsURLConnection) url.openConnection();
                if (BuildVars.ADD_CERT) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(Connection.getSSLContext(App.applicationContext).getSocketFactory());
                }
            } else
                this.connection = (HttpURLConnection) url.openConnection();


            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("X-Who-Knows", channel);
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Returns the first header value that is neither null nor empty, or "" when there is none; for
     * [null, "", "x"] it returns "x".
     */
    private String getResponseHeaderParam(List<String> data) {
        if (data == null || data.size() == 0)
            return "";

        for (String str: data) {
            if (!(str == null || str.isEmpty()))
                return str;
        }

        return "";
    }


    private void setTagTime() {
        // Reading the header fields sends the request and waits for the reply.
        this.responseHeader = connection.getHeaderFields();
        if (this.responseHeader == null || this.responseHeader.size() == 0)
            return;

        String param = getResponseHeaderParam(this.responseHeader.get("Last-Modified"));
        if (param == null || param.isEmpty())
            return;

        if (this.responseHeader.get("Last-Modified") != null)
            this.tmp_time = param;

        this.responseHeader = null;
    }


    /**
     * Any IOException while getting the status counts as a failed response.
     */
    private boolean isResponseOk() {
        try {
            int statusServer = this.connection.getResponseCode();
            if (statusServer == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (IOException ioException) {
        }

        return false;
    }

    private void disconnect() {
        this.connection.disconnect();
        this.connection = null;
    }

    /**
     * A read error keeps whatever characters arrived before it, so a cut-off body is returned
     * trimmed rather than null.
     */
    private String read() {

        try {
            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));

            while ((lastChar = in.read()) != -1) {
                sb.append((char) lastChar);
            }
            in.close();

        } catch (IOException ioException) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioException) {
                }
            }
            in = null;
        }


        String res;
        if (sb.length() == 0)
            res = "";
        else {
            res = sb.toString().trim();
            // The shared builder is emptied for the next Get.
            sb.delete(0, sb.length());
        }

        return res;
    }



    /**
     * A 200 body is returned without calling disconnect; only non-200 replies disconnect here.
     */
    public String Get(int connectTimeout, int readTimeout) {

        if (!connect(connectTimeout, readTimeout)) {
            return null;
        }
        setTagTime();

        if (!isResponseOk()) {
            disconnect();
            return "";
        }

        return read();
    }


    /**
     * Get must not run after Release, since read appends to the nulled sb.
     */
    public void Release() {
        this.sb = null;
        this.channel = null;
        this.time = null;
    }



    public void SetTagTime() {
        this.time = this.tmp_time;
    }

    public void SetTime(String time) { this.time = time; }
}
