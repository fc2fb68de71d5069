/*
 * Bundles four contact lists: two lists of groups and two nested lists of users, each in an all
 * and a last variant. The constructor stores the references it is given.
 */
package com.garbenia.metalk.core.face.chat.users.struct;

import com.garbenia.metalk.core.db.UICollection;

import java.util.ArrayList;
import java.util.List;

public class StructGetContacts
{
    public List<List<UICollection.User>> lUsersAll = new ArrayList<>();
    public List<List<UICollection.User>> lUsersLast = new ArrayList<>();
    public List<UICollection.Site> lGroupsAll = new ArrayList<>();
    public List<UICollection.Site> lGroupsLast = new ArrayList<>() ;
    /**
     * The parameters come in a different order from the field declarations, and every field
     * initializer is overwritten here, so a null argument leaves its field null.
     */
    public StructGetContacts(List<UICollection.Site> xGroupsLast, List<List<UICollection.User>> xUsersLast, List<UICollection.Site> xGroupsAll, List<List<UICollection.User>> xUsersAll)
    {
        lGroupsLast = xGroupsLast;
        lUsersLast = xUsersLast;
        lGroupsAll = xGroupsAll;
        lUsersAll = xUsersAll;
    }
}
