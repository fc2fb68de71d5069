/*
 * Shows the pages one visitor has visited as a two-line list and opens a page in the browser when
 * its row is tapped. onCreate reads the visitor from the intent and starts Load, which asks
 * API.GetVisitedPages off the main thread and passes the reply to show. show turns the reply into
 * rows in pages and gives them to the list adapter, and the click listener reads pages by
 * position.
 */
package com.garbenia.metalk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.query.API;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages the visitor (extra "un") has visited on the site, newest first as the server sends them:
 * API.GetVisitedPages answers {code:"1", data:[{url, title, dt}]}. A tap opens the page.
 */
public class VisitPages extends AppCompatActivity {

    /**
     * Sent with 0 in the array that Load passes to API.GetVisitedPages.
     */
    private static final int limit = 100;

    private ListView lv;
    private TextView tvEmpty;
    /**
     * Rows for the adapter, each with the keys url, title and info; show clears and refills it.
     */
    private final List<Map<String, String>> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(LocaleController.getString("poseschennye_stranicy", R.string.poseschennye_stranicy));

        // tvEmpty sits over the list in the frame; once show calls setEmptyView, only one of the
        // two is visible.
        FrameLayout root = new FrameLayout(this);
        lv = new ListView(this);
        tvEmpty = new TextView(this);
        tvEmpty.setGravity(Gravity.CENTER);
        root.addView(lv);
        root.addView(tvEmpty);
        setContentView(root);

        lv.setOnItemClickListener((parent, view, position, id) -> {
            // A position past the end of the rows is ignored rather than indexing out of range.
            if (position >= pages.size()) return;
            try { AndroidUtilities.OpenBrowser(pages.get(position).get("url")); } catch (Exception ignore) {}
        });

        String username = getIntent().getStringExtra("un");
        // With no visitor there is nothing to request, so the screen closes before any load
        // starts.
        if (username == null || username.isEmpty()) {
            finish();
            return;
        }
        // Shown while loading, because the list has no adapter yet.
        tvEmpty.setText(LocaleController.getString("podoghdite", R.string.podoghdite) + "...");
        new Load(this, username).execute();
    }

    /**
     * Sets tvEmpty's text for each outcome: a null reply gives the connection error, a code other
     * than "1" gives the server's descr, and a good reply gives "net_dannyh", which is seen only
     * if no row has a url.
     */
    private void show(MyJSONObject res) {
        // Cleared first, so a repeat call does not add the rows twice.
        pages.clear();
        if (res == null) {
            tvEmpty.setText(LocaleController.getString("oshibka_soedineniya_s_serverom", R.string.oshibka_soedineniya_s_serverom));
        } else if (!res.Get_str("code").equals("1")) {
            tvEmpty.setText(res.Get_str("descr"));
        } else {
            MyJSONArray data = res.Get_arr("data");
            for (int i = 0; i < data.length(); i++) {
                MyJSONObject p = data.Get_jsonobj(i);
                String url = p.Get_str("url");
                // A row without a url could not be opened, so it is left out.
                if (url.isEmpty()) continue;
                Map<String, String> m = new HashMap<>();
                m.put("url", url);
                m.put("title", p.Get_str("title").isEmpty() ? url : p.Get_str("title"));
                // With dt "X" and url "Y", info is "X  Y" with two spaces; with no dt it is only
                // the url.
                m.put("info", p.Get_str("dt").isEmpty() ? url : p.Get_str("dt") + "  " + url);
                pages.add(m);
            }
            tvEmpty.setText(LocaleController.getString("net_dannyh", R.string.net_dannyh));
        }
        lv.setAdapter(new SimpleAdapter(this, pages, android.R.layout.simple_list_item_2,
                new String[]{ "title", "info" }, new int[]{ android.R.id.text1, android.R.id.text2 }));
        lv.setEmptyView(tvEmpty);
    }

    private static class Load extends AsyncTask<Void, Void, MyJSONObject> {
        private final WeakReference<VisitPages> mAct;
        private final String username;

        private Load(VisitPages act, String username) {
            mAct = new WeakReference<>(act);
            this.username = username;
        }

        @Override
        protected MyJSONObject doInBackground(Void... voids) {
            // show treats a null result as a connection error.
            return API.GetVisitedPages(username, MyJSONArray.create(0, limit));
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {
            VisitPages act = mAct.get();
            // The activity may have been collected or may be closing; its views are then not
            // updated.
            if (act == null || act.isFinishing()) return;
            act.show(res);
        }
    }
}
