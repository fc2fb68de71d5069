/*
 * Bundles the three results of a bulk history fetch, keyed by string: user data, message lists and
 * plain-text message lists. The constructor replaces the empty default maps with the ones passed
 * in, so passing a null leaves that field null.
 */
package com.garbenia.metalk.core.query.get.struct;

import com.garbenia.metalk.core.db.UICollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructMassGetHistory {
    public Map<String, UICollection.UserData> userdata = new HashMap<>();
    public Map<String, List<UICollection.Message>> messages = new HashMap<>();
    public Map<String, List<String>> textMessages = new HashMap<>();

    public StructMassGetHistory(Map<String, UICollection.UserData> userdata, Map<String, List<UICollection.Message>> messages, Map<String, List<String>> textMessages) {
        this.userdata = userdata;
        this.messages = messages;
        this.textMessages = textMessages;
    }
}
