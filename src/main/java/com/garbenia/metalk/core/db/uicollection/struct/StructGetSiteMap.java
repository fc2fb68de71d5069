/*
 * Carries eight maps together as one value: sites, qcategories, operators, templates, template
 * categories, and payment, form and HTML tab lists.
 */
package com.garbenia.metalk.core.db.uicollection.struct;

import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.db.uicollection.tabs.Tab;

import java.util.List;
import java.util.Map;

public class StructGetSiteMap {
    public Map<String, UICollection.Site> sites;
    public Map<String, List<String>> qcategories;
    public Map<String, List<UICollection.SiteOperator>> operators;
    /**
     * Three levels of string keys end in a list of Template, so finding a template takes three
     * lookups.
     */
    public Map<String, Map<String, Map<String, List<UICollection.Template>>>> templs;
    public Map<String, List<UICollection.TemplCategory>> templsCat;
    public Map<String, List<Tab>> payments;
    public Map<String, List<Tab>> forms;
    public Map<String, List<Tab>> htmls;

    /**
     * Stores each passed reference as it is, with no copying or null checks. Later changes to a
     * caller's map show through these fields.
     */
    public StructGetSiteMap(Map<String, UICollection.Site> sites
        , Map<String, List<String>> qcategories
        , Map<String, List<UICollection.SiteOperator>> operators
        , Map<String, Map<String, Map<String, List<UICollection.Template>>>> templs
        , Map<String, List<UICollection.TemplCategory>> templsCat
        , Map<String, List<Tab>> payments
        , Map<String, List<Tab>> forms
        , Map<String, List<Tab>> htmls
        ) {
        this.sites = sites;
        this.qcategories = qcategories;
        this.operators = operators;
        this.templs = templs;
        this.templsCat = templsCat;
        this.payments = payments;
        this.forms = forms;
        this.htmls = htmls;
    }
}
