/*
 * Shared constants for the push listener: status codes, the pong deadline, dump handlers and the
 * common sync lock.
 */
package com.garbenia.metalk.core.listner;

import com.garbenia.metalk.core.notif.NotifDump;
import com.garbenia.metalk.main.DumpMain;

interface PushListnerInterface
{
    long pongDedline = -100000;

    int status_connecting = 0;
    int status_check = 1;
    int status_connected = 2;

    DumpMain main = new DumpMain();
    NotifDump notif = new NotifDump();

    Object sync = new Object();
}
