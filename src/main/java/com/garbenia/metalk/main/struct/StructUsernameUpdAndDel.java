/*
 * Pairs two JSON arrays, del and upd, which the constructor sets together.
 */
package com.garbenia.metalk.main.struct;

import com.garbenia.metalk.core.MyJSONArray;

public class StructUsernameUpdAndDel {
    public MyJSONArray del, upd;

    public StructUsernameUpdAndDel(MyJSONArray del, MyJSONArray upd) {
        this.del = del;
        this.upd = upd;
    }
}
