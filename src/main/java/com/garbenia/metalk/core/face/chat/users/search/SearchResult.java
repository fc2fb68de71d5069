package com.garbenia.metalk.core.face.chat.users.search;

import com.garbenia.metalk.core.face.chat.users.search.adapter.Item;

import java.util.List;
import java.util.Map;

/**
 * Search results kept in App (App.sr) while the search tab's view is gone: the loaded pages and,
 * per username, the full time of the chat's first message. Callers lock on the object itself.
 */
public class SearchResult {
    public List<Item> items = null;
    public Map<String, String> mapDt = null;

    public synchronized void Reset() {
        items = null;
        mapDt = null;
    }
}
