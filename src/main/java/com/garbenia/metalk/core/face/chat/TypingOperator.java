/*
 * Sends operator typing notices no more often than once every three seconds. Send goes through a
 * lazily created singleton, and further calls are ignored while a SendTyping task is pending. The
 * task calls the API and sleeps three seconds on its background thread. It then clears the pending
 * task on the UI thread, so the next call can send again.
 */
package com.garbenia.metalk.core.face.chat;

import android.os.AsyncTask;

import com.garbenia.metalk.core.query.API;

public class TypingOperator {

    private static TypingOperator getInstance() {
        TypingOperator i = Instance;
        if (i == null) {
            synchronized (TypingOperator.class) {
                i = Instance;
                if (i == null) {
                    Instance = i = new TypingOperator();
                }

            }
        }
        return i;
    }

    public static void Send(String orgid, String siteid, String talkid, String username, String msg) {
        getInstance()._send(orgid, siteid, talkid, username, msg);
    }

    private void _send(String orgid, String siteid, String talkid, String username, String msg) {
        synchronized (sync) {
            // A pending task means a notice went out within the last three seconds or so, so this
            // text is dropped rather than queued.
            if (task != null) {
                return;
            }

            task = new SendTyping(orgid, siteid, talkid, username, msg);
            task.execute();
        }
    }

    private SendTyping task = null;
    private final Object sync = new Object();

    private class SendTyping extends AsyncTask<Void, Void, Void> {

        private String orgid, siteid, talkid, username, msg;

        private SendTyping(String orgid, String siteid, String talkid, String username, String msg) {
            this.orgid = orgid;
            this.siteid = siteid;
            this.talkid = talkid;
            this.username = username;
            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... param) {
            API.OperatorTyping(orgid, siteid, talkid, username, msg);
            try {
                // The pause keeps task set, which is what throttles later calls.
                Thread.sleep(3000);
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            synchronized (sync) {
                task = null;
            }
        }
    }

    private static TypingOperator Instance;
}
