/*
 * Holds a pair of strings, sNew and sOld, set by the constructor.
 */
package com.garbenia.metalk.core.notif.struct;

public class StructTokenNewOld {
    public String sNew, sOld;

    public StructTokenNewOld(String new_, String old_) {
        this.sNew = new_;
        this.sOld = old_;
    }
}
