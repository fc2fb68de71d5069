/*
 * Holds either a username, a dtFrom/dtTo pair and a limit, or an iLoadCnt alone. The fields a
 * constructor does not take are set to empty strings or zero.
 */
package com.garbenia.metalk.core.db.uicollection.struct;

public class StructLoadHistory {
    public String username;
    public String dtFrom;
    public String dtTo;
    public int limit;
    public int iLoadCnt;

    public StructLoadHistory(String username, String dtFrom, String dtTo, int limit){
        init(username, dtFrom, dtTo, limit, 0);
    }

    public StructLoadHistory(int iLoadCnt){
        init("", "", "", 0, iLoadCnt);
    }

    /**
     * Both constructors go through here, so the range form always sets iLoadCnt to 0.
     */
    private void init(String username, String dtFrom, String dtTo, int limit, int iLoadCnt){
        this.username = username;
        this.dtFrom = dtFrom;
        this.dtTo = dtTo;
        this.limit = limit;
        this.iLoadCnt = iLoadCnt;
    }
}
