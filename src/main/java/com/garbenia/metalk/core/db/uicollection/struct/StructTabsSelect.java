/*
 * Groups three string-keyed maps of Tab lists, for payments, forms and HTML, into one value. The
 * constructor keeps the passed map references without copying them.
 */
package com.garbenia.metalk.core.db.uicollection.struct;

import com.garbenia.metalk.core.db.uicollection.tabs.Tab;

import java.util.List;
import java.util.Map;

public class StructTabsSelect {
    public Map<String, List<Tab>> tabPayments;
    public Map<String, List<Tab>> tabForms;
    public Map<String, List<Tab>> tabHtmls;

    public StructTabsSelect(Map<String, List<Tab>> tabPayments, Map<String, List<Tab>> tabForms, Map<String, List<Tab>> tabHtmls) {
        this.tabPayments = tabPayments;
        this.tabForms = tabForms;
        this.tabHtmls = tabHtmls;
    }
}
