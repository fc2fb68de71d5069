/*
 * Plain holder of three public strings, jabber, password and channel. The constructor assigns them
 * exactly as given, with no checks.
 */
package com.garbenia.metalk.core.query.struct;

public class StructAuthOperator {
    public String jabber;
    public String password;
    public String channel;

    public StructAuthOperator(String jabber, String password, String channel) {
        this.jabber = jabber;
        this.password = password;
        this.channel = channel;
    }
}
