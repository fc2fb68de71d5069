/*
 * Queues message status updates and sends them to the server one at a time on a single background
 * thread, in the order they were queued. Send appends to buf and starts ProcSendMessageStatus if
 * it is not already running. The worker takes entries from the front until buf is empty. When the
 * API call succeeds, the message is marked read in the shared UI collection.
 */
package com.garbenia.metalk.core.face.chat;

import com.garbenia.metalk.G;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.query.API;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SendMessageStatus {

    private final List<Struct> buf = new ArrayList<>();
    private final ExecutorService es = Executors.newFixedThreadPool(1);
    private final ProcSendMessageStatus proc = new ProcSendMessageStatus();

    public void Send(
            String orgid,
            String siteid,
            String talkid,
            String username,
            String messid,
            String status,
			String crossoperchat
    ) {
        // isWork is set under the same lock getStruct uses to clear it, so each entry is either
        // taken by the running worker or starts a new one.
        synchronized (buf) {
            buf.add(new Struct(
                    orgid,
                    siteid,
                    talkid,
                    username,
                    messid,
                    status,
					crossoperchat
            ));
            if (!proc.isWork) {
                proc.isWork = true;
                es.submit(proc);
            }
        }
    }

    /**
     * Holds one pending update's arguments until the worker sends them.
     */
    private class Struct {
        String orgid,
                siteid,
                talkid,
                username,
                messid,
                status,
        		crossoperchat;

        Struct(String orgid, String siteid, String talkid, String username, String messid, String status, String crossoperchat) {
            this.orgid = orgid;
            this.siteid = siteid;
            this.talkid = talkid;
            this.username = username;
            this.messid = messid;
            this.status = status;
            this.crossoperchat = crossoperchat;
        }
    }

    private class ProcSendMessageStatus implements Runnable {

        boolean isWork = false;

        private Struct getStruct() {
            synchronized (buf) {
                if (buf.size() == 0) {
                    isWork = false;
                    return null; // cursor end
                }

                Struct obj = buf.get(0); // get first
                buf.remove(0); // remove first

                return obj;
            }
        }

        @Override
        public void run() {
            while (true) {
                Struct obj = getStruct();
                if (obj == null) {
                    break; // cursor end
                }
                // Exceptions are swallowed so one failed request does not stop the rest of the
                // queue; an entry whose call fails or returns false is dropped without retry.
                try {
                    if (API.SetChatMessageStatus(
                            obj.orgid,
                            obj.siteid,
                            obj.talkid,
                            obj.username,
                            obj.messid,
                            obj.status,
							obj.crossoperchat
                    )) {
                        // On success the stored message is set to status_readed, whatever status
                        // was sent.
                        synchronized (G.uiCollection) {
                            G.uiCollection.DbUpdateMess(obj.username, obj.messid, UICollection.Message.status_readed);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
