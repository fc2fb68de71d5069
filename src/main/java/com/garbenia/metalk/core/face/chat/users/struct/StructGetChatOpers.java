/*
 * Holds a list of sites and a nested list of chat operators, keeping both references exactly as
 * they are passed to the constructor.
 */
package com.garbenia.metalk.core.face.chat.users.struct;

import com.garbenia.metalk.core.db.UICollection;

import java.util.List;

public class StructGetChatOpers {
    public List<UICollection.Site> sites;
    public List<List<UICollection.ChatOperator>> chatOpers;

    public StructGetChatOpers(List<UICollection.Site> lSites, List<List<UICollection.ChatOperator>> lChatOpers){
        sites = lSites;
        chatOpers = lChatOpers;
    }
}
