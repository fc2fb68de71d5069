package com.garbenia.metalk.core.face.chat.main.searchtempls;

import java.util.ArrayList;
import java.util.List;

/**
 * The templates searched under the chat input (App.searchTempls, also the lock for them): three
 * parallel lists, index i of each is the same template.
 */
public class SearchTempls {
    final List<String> texts = new ArrayList<>();      // text put into the input
    final List<String> forSearch = new ArrayList<>();  // "name text" in lower case
    final List<String> names = new ArrayList<>();      // shown in the result list

    public void Init(List<String> texts, List<String> forSearch, List<String> names) {
        this.texts.clear();
        this.forSearch.clear();
        this.names.clear();
        if (texts == null || forSearch == null || names == null) return;
        if (texts.size() != forSearch.size() || texts.size() != names.size()) return;
        this.texts.addAll(texts);
        this.forSearch.addAll(forSearch);
        this.names.addAll(names);
    }
}
