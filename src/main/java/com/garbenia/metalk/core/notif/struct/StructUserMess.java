/*
 * Bundles one user with a list of messages and the flag bWasIn; the two-argument constructor
 * leaves bWasIn true, while the three-argument one sets it explicitly.
 */
package com.garbenia.metalk.core.notif.struct;

import com.garbenia.metalk.core.db.UICollection;

import java.util.List;

public class StructUserMess {
    public UICollection.User u;
    public List<UICollection.Message> ms;
    public boolean bWasIn = true;

    public StructUserMess(UICollection.User user, List<UICollection.Message> messages) {
        this.u = user;
        this.ms = messages;
    }

    public StructUserMess(UICollection.User user, List<UICollection.Message> messages, boolean bWasIn) {
        this.u = user;
        this.ms = messages;
        this.bWasIn = bWasIn;
    }
}
