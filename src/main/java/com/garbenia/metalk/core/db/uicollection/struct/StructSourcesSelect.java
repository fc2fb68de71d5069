/*
 * Pairs two lists of string arrays, phoneSrc and emailSrc, storing the given lists as they are.
 */
package com.garbenia.metalk.core.db.uicollection.struct;

import java.util.List;

public class StructSourcesSelect {
    public List<String[]> phoneSrc;
    public List<String[]> emailSrc;
    public StructSourcesSelect(List<String[]> phoneSrc, List<String[]> emailSrc){
        this.phoneSrc = phoneSrc;
        this.emailSrc = emailSrc;
    }
}
