/*
 * Pairs two string-keyed maps of integer arrays, storing the passed references unchanged.
 */
package com.garbenia.metalk.core.face.chat.users.struct;

import java.util.Map;

public class StructGetSelectMap
{
    public Map<String, Integer[]> res1;
    public Map<String, Integer[]> res2;

    public StructGetSelectMap(Map<String, Integer[]> Res1, Map<String, Integer[]> Res2){
        res1 = Res1;
        res2 = Res2;
    }
}
