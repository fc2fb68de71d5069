/*
 * Holds one signed-in operator's login, password, channels, organisation id and status, and IsInit
 * says whether they are usable.
 */
package com.garbenia.metalk.main.struct;

// структура данных авторизованного оператора
public class StructAuthOper {
    public String login;
    public String pass;
    public String channel;
    public String gcmChannel;
    public String orgId;
    public int status;

    public StructAuthOper(String login, String pass, String channel, String orgId, String gcmChannel, int status) {
        this.login = login;
        this.pass = pass;
        this.channel = channel;
        this.orgId = orgId;
        this.gcmChannel = gcmChannel;
        this.status = status;
    }

    /**
     * True only if all five strings are non-null and non-empty and status is at least -1; status
     * -1 passes, -2 fails.
     */
    public boolean IsInit(){
        if (login==null||login.isEmpty()||
                pass==null||pass.isEmpty()||
                channel==null||channel.isEmpty()||
                orgId==null||orgId.isEmpty()||
                gcmChannel==null||gcmChannel.isEmpty()||status<-1) {
            return false;
        }
        return true;
    }
}
