package com.garbenia.metalk.core.face.chat.main.searchtempls;

import com.garbenia.metalk.App;
import com.garbenia.metalk.Chat;
import com.garbenia.metalk.core.face.chat.main.searchtempls.struct.SearchRes;

/**
 * Searches the templates (App.searchTempls) for the text the operator types and tells Chat's
 * handler (Chat.cmd_update_search_templs) that GetSearchRes() has a new result. An empty text
 * gives an empty result, which hides the list.
 */
public class SearchTmplsProcess {
    private final App app;
    private final Chat.ChatHandler handler;
    private SearchRes res = new SearchRes();

    public SearchTmplsProcess(App app, Chat.ChatHandler handler) {
        this.app = app;
        this.handler = handler;
    }

    public void Search(String text) {
        if (app == null || handler == null) return;
        SearchRes r = new SearchRes();
        String q = text == null ? "" : text.trim().toLowerCase();
        if (!q.isEmpty()) {
            synchronized (app.searchTempls) {
                SearchTempls t = app.searchTempls;
                for (int i = 0; i < t.forSearch.size(); i++) {
                    if (t.forSearch.get(i).contains(q)) {
                        r.templsName.add(t.names.get(i));
                        r.templsText.add(t.texts.get(i));
                    }
                }
            }
        }
        synchronized (this) {
            res = r;
        }
        handler.sendEmptyMessage(Chat.cmd_update_search_templs);
    }

    public synchronized SearchRes GetSearchRes() {
        return res;
    }
}
