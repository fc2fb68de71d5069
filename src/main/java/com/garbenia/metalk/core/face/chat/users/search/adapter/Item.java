package com.garbenia.metalk.core.face.chat.users.search.adapter;

import com.garbenia.metalk.core.db.UICollection;

import java.util.List;

/**
 * One found chat: the visitor and the chat's messages in blocks (HTML), transports[i] telling who
 * wrote block i (0 the visitor, 1 operators).
 */
public class Item {
    public UICollection.User u;
    public List<String> messages;
    public List<Integer> transports;

    public Item(UICollection.User u, List<String> messages, List<Integer> transports) {
        this.u = u;
        this.messages = messages;
        this.transports = transports;
    }
}
