/*
 * Builds a chat-history search screen. A form of site, operator, period and text filters sits as
 * the header of a result list. Each search runs a Search task that calls API.GetLastChats and
 * turns each chat's messages into HTML blocks for the list adapter. Results grow page by page:
 * touching and then scrolling to the list end requests the next page, and when app is set each
 * page is prepended with earlier pages kept in app.sr, so the adapter gets the whole list. Form
 * state lives in p, which is serialized to JSON into app.sf_p or the saved-instance bundle and
 * restored in onCreateView.
 */
package com.garbenia.metalk.core.face.chat.users.search;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garbenia.metalk.App;
import com.garbenia.metalk.G;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.MySimpleDateFormat;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.face.chat.users.search.adapter.Adapter;
import com.garbenia.metalk.core.face.chat.users.search.adapter.Item;
import com.garbenia.metalk.core.query.API;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends Fragment {
    /**
     * Used by the Search task, which fills it with a message's time; the grey font tag marks the
     * timestamp placed before each message text.
     */
    final private String tmpl_time = "<font color=\"#ADADAD\">%s</font>";
    /**
     * Used only by Search. It wraps an operator's full name in bold white with a trailing line
     * break, at the start of each operator block or wherever the writing operator changes.
     */
    final private String tmpl_oper_fio = "<font color=\"#FFFFFF\"><b>%s</b></font><br>";

    private AdapterSpWhithHint       adapterSite = null;
    private AdapterSpWhithHint       adapterOper = null;
    private Spinner                  spSite      = null;
    private Spinner                  spOper      = null;
    private Spinner                  spFor       = null;
    private Button                   btnDateStart = null;
    private Button                   btnDateEnd   = null;
    private Button                   btnStartSearch = null;
    private LinearLayout             llPeriod = null;
    private EditText                 edSearch = null;
    private ListView                 lvSearchResult = null;
    private App                      app = null;
    /**
     * Holds the form state and paging data (limit, bNextLoad, bTouch, mapDt, the site and operator
     * lists). When init leaves it null, onCreateView returns the list view with no adapter or
     * listeners, and most methods return early.
     */
    private Status                   p = null;
    private StrGen                   sg = new StrGen();
    private Adapter                  adapter = null;
    /**
     * The task most recently started; updateSearch will not start another while this one still
     * reports IsWork().
     */
    private Search                   searchTask = null;
    /**
     * Formats the date bounds sent in the request's date range for the fixed today, week and month
     * choices.
     */
    private MySimpleDateFormat       sdf = new MySimpleDateFormat(MySimpleDateFormat.pattern4);
    private ProgressBar              pbLoading = null;
    private ProgressBar              lvPg = null;
    /**
     * Reset to false in each onCreateView; onDestroyView skips storing state into app.sf_p while
     * it is true.
     */
    private boolean                  bSaveInstance = false;
    /**
     * When true, onSaveInstanceState stores an empty status, so a later init builds a fresh Status
     * instead of restoring the form.
     */
    private boolean                  bClearSave = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bSaveInstance = false;
        // Two layouts are inflated: vForm later becomes the list's header view, and vMain, which
        // holds the list, is what this method returns.
        View vForm = inflater.inflate(R.layout.search_form, null);
        View vMain = inflater.inflate(R.layout.search_main, null);
        adapterSite = new AdapterSpWhithHint(getActivity(), android.R.layout.simple_spinner_dropdown_item, "sites");
        adapterSite.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterOper = new AdapterSpWhithHint(getActivity(), android.R.layout.simple_spinner_dropdown_item, "opers");
        adapterOper.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Period choices in the order today, week, month, custom period, then a blank entry. Other
        // code tests these by position: 3 is the custom period, and updateSearch puts no dates
        // into the range for position 4.
        AdapterSpWhithHint adapterFor = new AdapterSpWhithHint(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{
                LocaleController.getString("segodnya", R.string.segodnya),
                LocaleController.getString("nedelyu", R.string.nedelyu),
                LocaleController.getString("mesyac", R.string.mesyac),
                LocaleController.getString("period", R.string.period),
                ""});
        adapterFor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spSite = vForm.findViewById(R.id.spSite);
        spSite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // A change of site rebuilds the operator spinner for that site. When getSiteId
                // yields an empty id, the operator list holds only the all-operators entry and the
                // placeholder.
                if (pos < spSite.getCount()) {
                    updateSpOper(getArOpers(getSiteId()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spOper = vForm.findViewById(R.id.spOper);

        spFor = vForm.findViewById(R.id.spFor);
        spFor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // llPeriod is looked up only after this listener and its adapter are set, so a
                // call that comes before that returns here; the lines after the lookup apply the
                // starting visibility themselves.
                if (llPeriod == null) {
                    return;
                }
                if (pos == 3) {
                    llPeriod.setVisibility(View.VISIBLE);
                } else {
                    llPeriod.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spFor.setAdapter(adapterFor);

        llPeriod = vForm.findViewById(R.id.llPeriod);

        // Applies the starting visibility directly, covering a restored selection even if the
        // listener has not yet run.
        if (spFor.getSelectedItemPosition() == 3) {
            llPeriod.setVisibility(View.VISIBLE);
        } else {
            llPeriod.setVisibility(View.GONE);
        }

        btnDateStart = vForm.findViewById(R.id.btnDateStart);
        btnDateEnd   = vForm.findViewById(R.id.btnDateEnd);

        btnDateStart.setBackgroundResource(R.drawable.spinner_background_ab_metalk);
        btnDateEnd.setBackgroundResource(R.drawable.spinner_background_ab_metalk);

        btnDateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // parse returns day, zero-based month and year, which are passed in the year,
                // month, day order that DatePickerDialog's constructor takes; a label that cannot
                // be parsed yields zeros.
                int[] ardt = parse(btnDateStart.getText().toString());
                // No date-set listener is given; the positive button set below reads the picker
                // itself and writes the chosen date onto this button as its text.
                final DatePickerDialog tpd = new DatePickerDialog(Main.Instance, null, ardt[2], ardt[1], ardt[0]);
                tpd.setTitle(LocaleController.getString("ukaghite_datu", R.string.ukaghite_datu));
                tpd.getDatePicker().setCalendarViewShown(false);
                tpd.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.getString("gotovo", R.string.gotovo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (btnDateStart == null) {
                            return;
                        }
                        int day = tpd.getDatePicker().getDayOfMonth();
                        // DatePicker months are zero-based, so one is added before getDate pads
                        // month and day, e.g. month 3 and day 9 become "03" and "09".
                        int month = tpd.getDatePicker().getMonth() + 1;
                        int year = tpd.getDatePicker().getYear();
                        btnDateStart.setText(getDate(year, month, day));
                    }
                });
                // Buttons are coloured only after show(), since an AlertDialog has no button views
                // before it is created and getButton would return null, which the helper skips.
                tpd.show();
                setDialogButtonsColor(tpd, Main.Instance);
            }
        });

        btnDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the start date, reading and writing the end-date button instead.
                int[] ardt = parse(btnDateEnd.getText().toString());
                final DatePickerDialog tpd = new DatePickerDialog(Main.Instance, null, ardt[2], ardt[1], ardt[0]);
                tpd.setTitle(LocaleController.getString("ukaghite_datu", R.string.ukaghite_datu));
                tpd.getDatePicker().setCalendarViewShown(false);
                tpd.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.getString("gotovo", R.string.gotovo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (btnDateEnd == null) {
                            return;
                        }
                        int day = tpd.getDatePicker().getDayOfMonth();
                        int month = tpd.getDatePicker().getMonth() + 1;
                        int year = tpd.getDatePicker().getYear();
                        btnDateEnd.setText(getDate(year, month, day));
                    }
                });
                tpd.show();
                setDialogButtonsColor(tpd, Main.Instance);
            }
        });

        btnStartSearch = vForm.findViewById(R.id.btnStarSearch);
        btnStartSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true starts a new search from the first page and drops earlier results; the
                // scroll listener calls updateSearch with false to append the next page.
                updateSearch(true);
            }
        });
        // Removes the transformation so the label is shown exactly as written, not altered, e.g.
        // into capitals by a theme.
        btnStartSearch.setTransformationMethod(null);
        edSearch = vForm.findViewById(R.id.edSearch);
        pbLoading = vForm.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);

        initApp();

        // A pending reset drops any stored form state so the form starts fresh; the flag is
        // consumed here.
        if (app.bResetSearchResult) {
            app.sf_p = null;
            app.bResetSearchResult = false;
        }

        // State comes from app.sf_p first, which onDestroyView writes, and only otherwise from the
        // bundle written by onSaveInstanceState; app.sf_p is cleared after use so it is read once.
        if (app.sf_p == null || app.sf_p.isEmpty()) {
            if (savedInstanceState != null) {
                p = init(savedInstanceState.getString("status"));
            } else {
                p = init(null);
            }
        } else {
            p = init(app.sf_p);
            app.sf_p = null;
        }

        // A status that fails to parse leaves p null; the view is then returned without an adapter
        // or list listeners.
        if (p == null)
            return vMain;

        // If either list is missing, sites, operators and the site-to-operators map are all
        // reloaded together under the G.uiCollection lock.
        if (p.jarrOpers == null || p.jarrOpers.length() == 0 || p.jarrSites == null || p.jarrSites.length() == 0) {
            synchronized (G.uiCollection) {
                p.jarrSites = G.uiCollection.GetSites();
                p.jarrOpers = G.uiCollection.GetOpers1();
                p.jSiteOpers = G.uiCollection.GetSiteOpers();
            }
        }

        // The period is selected before UpdateSpin, which fills the site spinner before the
        // operator spinner because the operator list depends on the selected site.
        if (p.spForPos > -1) {
            spFor.setSelection(p.spForPos);
        }
        btnDateStart.setText(p.btnDateStart);
        btnDateEnd.setText(p.btnDateEnd);
        edSearch.setText(p.searchText);
        UpdateSpin();


        lvSearchResult = vMain.findViewById(R.id.lvSearch);

        View vPg = inflater.inflate(R.layout.chat_loading_w, null);
        lvPg = vPg.findViewById(R.id.progressBar);

        // Records that the user touched the list, so the scroll listener loads more only after a
        // gesture and not when the list merely fills to its end; returning false keeps normal
        // touch handling.
        lvSearchResult.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (p != null) {
                    p.bTouch = true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return false;
            }
        });

        lvSearchResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // totalItemCount includes the header form and the footer, so the sum reaches it when
            // the footer comes into view, e.g. first 5 plus 7 visible equals 12 of 12. bNextLoad
            // is cleared before updateSearch so later scroll events cannot request the same page
            // twice; Search sets it again from the page size. bTouch is reset at the end, so
            // another page needs another touch.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (p == null) {
                    return;
                }
                int lastVisibleItem = firstVisibleItem + visibleItemCount;

                if (lastVisibleItem == totalItemCount && p.bTouch) {
                    if (p.bNextLoad) {
                        p.bNextLoad = false;
                        updateSearch(false);
                    }
                }
                if (lastVisibleItem == totalItemCount) {
                    p.bTouch = false;
                }

            }
        });

        // The footer holds lvPg, shown while a next page loads; header and footer are added before
        // setAdapter, as older ListView versions require.
        lvSearchResult.addFooterView(vPg, null, false);
        lvSearchResult.addHeaderView(vForm);

        adapter = new Adapter(getActivity());
        // The user selected before the view was rebuilt stays marked in the new adapter.
        adapter.selected = p.selectedUser;

        lvSearchResult.setAdapter(adapter);

        lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header form, so the adapter index is one less than the list
                // position.
                Item item = adapter.getItem(position-1);
                if (item == null) {
                    return;
                }
                adapter.selected = item.u.username;
                view.setSelected(true);
                // Uses the pattern5 time of the chat's first message, stored by Search in mapDt,
                // in place of the user's own dt value when one is recorded.
                if (p != null && p.mapDt != null && p.mapDt.size() > 0) {
                    String olddt = p.mapDt.get(item.u.username);
                    if (olddt != null && !olddt.isEmpty()) {
                        item.u.dt = olddt;
                    }
                }
                // The chosen user is stored under the G.uiCollection lock before Main.hUsers is
                // called with it.
                synchronized (G.uiCollection) {
                    G.uiCollection.searchResUser = item.u;
                }
                Main.hUsers(item.u);
                HideSoftKeyboard();
            }
        });


        vForm.setVisibility(View.VISIBLE);

        // Results kept in app.sr from an earlier view are shown again at once, together with their
        // date map, without a new request.
        synchronized (app.sr) {
            if (app.sr.items != null && app.sr.items.size() > 0) {
                adapter.Update(app.sr.items);
                p.mapDt = app.sr.mapDt;
            }
        }

        return vMain;
    }

    /**
     * Colours the negative and positive buttons of an androidx AlertDialog; null buttons are
     * skipped by the helper.
     */
    public void setDialogButtonsColor(AlertDialog dg, Context context) {
        Button bCancel = dg.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button bOk = dg.getButton(AlertDialog.BUTTON_POSITIVE);

        setDialogButtonsColor(context, bCancel, bOk);
    }

    /**
     * Overload for platform dialogs such as DatePickerDialog; the BUTTON_ constants come from
     * DialogInterface, so they match for both dialog types.
     */
    public void setDialogButtonsColor(android.app.AlertDialog dg, Context context) {
        Button bCancel = dg.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button bOk = dg.getButton(AlertDialog.BUTTON_POSITIVE);

        setDialogButtonsColor(context, bCancel, bOk);
    }

    private void setDialogButtonsColor(Context context, Button... buttons) {
        for (Button b : buttons) {
            if (b != null) {
                b.setTextColor(context.getResources().getColor(R.color.dialogButton));
            }
        }
    }

    /**
     * Loads one page. doInBackground calls the API and builds Items off the main thread;
     * onPostExecute merges them into app.sr, the adapter and p. The fragment is held weakly, so
     * once it has been collected each step returns without work. bWork stays true until
     * onPostExecute runs or Cancel is called; after either, IsWork lets updateSearch start a new
     * task.
     */
    private static class Search extends AsyncTask<Void, Void, Void> {
        private WeakReference<SearchFragment> mFrag;
        private String                        operJabber;
        private String                        search;
        private String                        siteId;
        private MyJSONArray                   daterange;
        private MyJSONArray                   limit;
        private String                        cErMess = "";
        /**
         * Maps a username to the pattern5 time of that chat's first message; merged into app.sr
         * and p.mapDt when the page is applied.
         */
        private List<Item>                    items = new ArrayList<>();
        private Map<String, String>           mapDt = new HashMap<>();
        private boolean                       bWork = true;

        private Search(SearchFragment Frag, String operJabber, String search, String siteId, MyJSONArray limit, MyJSONArray daterange) {
            mFrag = new WeakReference<>(Frag);
            this.operJabber = operJabber;
            if (this.operJabber == null) this.operJabber = "";
            this.search = search;
            this.siteId = siteId;
            this.limit = limit;
            this.daterange = daterange;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SearchFragment f = mFrag.get();
            if (f == null) {
                return null;
            }
            // Any code other than "1" keeps the server's descr text, which onPostExecute shows as
            // a toast.
            MyJSONObject jobj = API.GetLastChats(operJabber, search, siteId, limit, daterange);
            if (!jobj.Get_str("code").equals("1")) {
                cErMess = jobj.Get_str("descr");
                return null;
            }

            // Cancellation is checked after the request returns, so a cancelled task drops the
            // response before parsing it.
            if (!bWork) {
                return null;
            }

            MyJSONArray jchats = jobj.Get_arr("data");
            if (jchats == null || jchats.length() == 0) {
                return null;
            }

            if (f.app == null) {
                return null;
            }
            // Chats without a usable user or without messages are skipped, so a page can hold
            // fewer Items than chats returned, and onPostExecute compares only the kept count with
            // 10.
            for (int i = 0; i < jchats.length(); i++) {
                MyJSONObject jchat = jchats.Get_jsonobj(i);
                if (jchat == null) continue;
                UICollection.User user = UICollection.User.create(jchat);
                if (user == null) continue;
                List<UICollection.Message> messages = UICollection.Message.New(user.username, jchat.Get_arr("messages"));
                if (messages == null || messages.size() == 0) continue;
                // Messages are grouped into runs from one side: transports gets 0 for an incoming
                // run and 1 for an outgoing one, and strMessages gets each run's HTML when the
                // next run starts, with the last run added after the loop. For in, in, out by A,
                // out by B, in the result is transports [0, 1, 0] and three strings, the middle
                // one holding A's name and text, a line break, then B's name and text.
                List<String> strMessages = new ArrayList<>();
                String strMessage = "";
                String oper = "";
                List<Integer> transports = new ArrayList<>();
                for (int j = 0; j < messages.size(); j++) {
                    UICollection.Message m = messages.get(j);
                    // The first message's server time gives the user's mess_date (pattern3) and
                    // the mapDt value (pattern5).
                    if (j == 0) {
                        MySimpleDateFormat sdf = new MySimpleDateFormat();
                        user.mess_date = sdf.Format(m.ts_server, MySimpleDateFormat.pattern3);
                        mapDt.put(user.username, sdf.Format(m.ts_server, MySimpleDateFormat.pattern5));
                    }
                    if (m == null) continue;
                    m.text = cutString(m.text);
                    // Within an incoming run, messages are joined by line breaks; coming after an
                    // outgoing run, the current block is closed and a new one started.
                    if (m.type == UICollection.Message.type_in) {
                        if (transports.size() == 0) {
                            transports.add(0);
                            strMessage = f.sg.g(String.format(f.tmpl_time, m.time), " ", m.text);
                        } else {
                            if (transports.get(transports.size() - 1) == 0) {
                                strMessage = f.sg.g(strMessage, "<br>", String.format(f.tmpl_time, m.time), " ", m.text);
                            } else {
                                strMessages.add(strMessage);
                                transports.add(0);
                                strMessage = f.sg.g(String.format(f.tmpl_time, m.time), " ", m.text);
                            }
                        }
                    } else {
                        // An outgoing run starts with the operator's full name when GetOperFio
                        // returns a non-empty one, and remembers the operator so a change can be
                        // detected later in the run.
                        if (transports.size() == 0) {
                            transports.add(1);
                            oper = m.operator;
                            String operName = "";
                            synchronized (G.uiCollection) {
                                operName = G.uiCollection.GetOperFio(m.operator);
                            }
                            if (!operName.isEmpty()) {
                                strMessage = f.sg.g(String.format(f.tmpl_oper_fio, operName));
                            }
                            strMessage = f.sg.g(strMessage, String.format(f.tmpl_time, m.time), " ", m.text);
                        } else {
                            if (transports.get(transports.size() - 1) == 0) {
                                strMessages.add(strMessage);
                                strMessage = "";
                                transports.add(1);
                                oper = m.operator;
                                String operName = "";
                                synchronized (G.uiCollection) {
                                    operName = G.uiCollection.GetOperFio(m.operator);
                                }
                                if (!operName.isEmpty()) {
                                    strMessage = f.sg.g(String.format(f.tmpl_oper_fio, operName));
                                }
                                strMessage = f.sg.g(strMessage, String.format(f.tmpl_time, m.time), " ", m.text);
                            } else {
                                // Within an outgoing run, a different operator adds a line break
                                // and the new operator's name; the same operator only adds a line
                                // break before the next time and text.
                                if (!oper.equals(m.operator)) {
                                    strMessage = f.sg.g(strMessage, "<br>");
                                    oper = m.operator;
                                    String operName = "";
                                    synchronized (G.uiCollection) {
                                        operName = G.uiCollection.GetOperFio(m.operator);
                                    }
                                    if (!operName.isEmpty()) {
                                        strMessage = f.sg.g(strMessage, String.format(f.tmpl_oper_fio, operName));
                                    }
                                    strMessage = f.sg.g(strMessage, String.format(f.tmpl_time, m.time), " ", m.text);
                                } else {
                                    strMessage = f.sg.g(strMessage, "<br>", String.format(f.tmpl_time, m.time), " ", m.text);
                                }
                            }
                        }
                    }
                }
                strMessages.add(strMessage);
                items.add(new Item(user, strMessages, transports));
            }
            return null;
        }

        /**
         * Texts over 50 characters keep their first 50 and are passed with "..." to sg.g; if the
         * fragment is gone, the text is returned as it is.
         */
        private String cutString(String text) {
            SearchFragment f = mFrag.get();
            if (f == null) {
                return text;
            }
            if (text.length() > 50) {
                return f.sg.g(text.substring(0, 50), "...");
            }
            return text;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Progress bars are hidden before the bWork check, so a cancelled task still removes
            // its loading indicator.
            SearchFragment f = mFrag.get();
            if (f == null) {
                return;
            }
            if (f.pbLoading != null) {
                f.pbLoading.setVisibility(View.GONE);
            }
            if (f.lvPg != null) {
                f.lvPg.setVisibility(View.GONE);
            }

            if (!bWork) {
                return;
            }
            // Clearing bWork here makes IsWork() false, which lets updateSearch start the next
            // task.
            bWork = false;
            if (f.p == null) {
                return;
            }
            if (!cErMess.isEmpty()) {
                Toast.makeText(f.getActivity(), cErMess, Toast.LENGTH_LONG).show();
            }
            // An empty page, including one that follows an error, stops further scroll loading
            // until a new search.
            if (items == null || items.size() == 0) {
                f.p.bNextLoad = false;
                return;
            }
            if (f.adapter == null) {
                items.clear();
                return;
            }
            // Ten or more Items are taken to mean more may follow. limit[0] is then advanced: 0
            // after a new search becomes 1 once the first page arrives, so the next scroll request
            // sends 1; a missing value reads as -1 and becomes 0.
            f.p.bNextLoad = items.size() >= 10;
            f.p.limit.Put(0, f.p.limit.Get_int(0, -1) + 1);
            if (f.app != null) {
                // Earlier pages go before this one, so app.sr and the adapter get the whole list
                // in order; for the same user, a mapDt value already in app.sr wins because it is
                // put last.
                synchronized (f.app.sr) {
                    if (f.app.sr.items != null) {
                        items.addAll(0, f.app.sr.items);
                    }
                    if (f.app.sr.mapDt != null) {
                        mapDt.putAll(f.app.sr.mapDt);
                    }
                    f.app.sr.items = items;
                    f.app.sr.mapDt = mapDt;
                }
            }
            f.adapter.Update(items);
            f.p.mapDt = mapDt;
        }

        /**
         * Marks the task stopped: a running doInBackground drops its response after the API call,
         * and onPostExecute only hides progress bars.
         */
        private void Cancel() {
            bWork = false;
        }

        private boolean IsWork() {
            return bWork;
        }
    }

    /**
     * Starts a search from the current form. bClear true starts at page 0 and empties kept
     * results, while false requests the next page with the footer progress bar showing. Nothing
     * happens while Main.operAuth is null, a view or p is missing, no site is chosen, or the
     * previous task still runs.
     */
    private void updateSearch(boolean bClear) {
        if (Main.operAuth == null) return;
        if (spSite == null)
            return;
        if (spOper == null)
            return;
        if (btnDateStart == null)
            return;
        if (btnDateEnd == null)
            return;
        if (p == null)
            return;
        if (edSearch == null)
            return;
        if (spFor == null)
            return;

        String search = edSearch.getText().toString();
        String siteId = getSiteId();
        if (siteId.isEmpty()) {
            return;
        }
        // One is subtracted because entry 0 of the operator spinner is the all-operators choice,
        // so spinner entry i maps to index i - 1 in the site's operator array.
        int spOperPos = spOper.getSelectedItemPosition()-1;
        String jabber = "";
        if (spOperPos < spOper.getCount()) {
            jabber = getOperJabber(spOperPos);
        }

        MyJSONArray daterange = MyJSONArray.create();
        if (daterange == null) return;

        // Only one search runs at a time; a click or scroll during a running search is ignored.
        if (searchTask != null) {
            if (searchTask.IsWork())
                return;
        }

        // Fixed ranges end now and start 0, 7 or 30 days earlier at 86400000 ms per day, so the
        // week start is 604800000 ms back; position 3 sends the two button texts, and position 4
        // sends an empty range.
        int selectedPosition = spFor.getSelectedItemPosition();
        if (selectedPosition == 0) {
            daterange.put(sdf.Format(System.currentTimeMillis()));
            daterange.put(sdf.Format(System.currentTimeMillis()));
        } else if (selectedPosition == 1) {
            daterange.put(sdf.Format(System.currentTimeMillis()-(86400000L*7)));
            daterange.put(sdf.Format(System.currentTimeMillis()));
        } else if (selectedPosition == 2) {
            daterange.put(sdf.Format(System.currentTimeMillis()-(86400000L*30)));
            daterange.put(sdf.Format(System.currentTimeMillis()));
        } else if (selectedPosition == 3) {
            daterange.put(btnDateStart.getText().toString());
            daterange.put(btnDateEnd.getText().toString());
        }

        // A new search resets the page index, shows the main progress bar and drops the results
        // kept in app.sr, notifying the adapter when there were any.
        if (bClear) {
            HideSoftKeyboard();
            p.limit.Put(0, 0);
            if (pbLoading != null)
                pbLoading.setVisibility(View.VISIBLE);
            if (app != null) {
                synchronized (app.sr) {
                    if (app.sr.items != null && app.sr.items.size() > 0) {
                        app.sr.items.clear();
                        app.sr.items = null;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    if (app.sr.mapDt != null && app.sr.mapDt.size() > 0) {
                        app.sr.mapDt.clear();
                        app.sr.mapDt = null;
                    }
                }
            }
        } else {
            // A next-page load shows the progress bar in the list footer instead.
            lvPg.setVisibility(View.VISIBLE);
        }

        // p.limit is passed as the same object whose page index onPostExecute advances.
        searchTask = new Search(this, jabber, search, siteId, p.limit, daterange);
        searchTask.execute();
    }

    /**
     * Hides the keyboard using the search field's window token; without an activity or the field
     * there is nothing to do.
     */
    public void HideSoftKeyboard() {
        FragmentActivity a = getActivity();
        if (a == null || edSearch == null)
            return;
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(edSearch.getApplicationWindowToken(),0);
    }

    /**
     * Site spinner first, since the operator list is built from the selected site.
     */
    public void UpdateSpin() {
        updateSpSite(getArSites());
        updateSpOper(getArOpers(getSiteId()));
    }


    //[0] - day
    //[1] - month
    //[2] - year
    private int[] parse(String date) {
        // Expects year-month-day joined by hyphens, the form getDate writes. Day and month are
        // read first; if either fails, e.g. for a label without hyphens, the values read so far
        // are returned with the rest 0. A bad year alone gives year 0. Month is made zero-based
        // for DatePicker.
        String[] ardt = date.split("\\-");

        int day   = 0;
        int month = 0;
        int year  = 0;

        try {
            day = Integer.parseInt(ardt[2]);
            month = Integer.parseInt(ardt[1]) - 1;
        } catch (Exception ex) {
            return new int[]{day, month, year};
        }

        try {
            year = Integer.parseInt(ardt[0]);
        } catch (Exception ex) {}

        return new int[]{day, month, year};
    }

    /**
     * Writes year-month-day, prefixing a 0 to month and day below 10, e.g. 5 and 12 give "05" and
     * "12"; month must already be one-based.
     */
    private String getDate(int year, int month, int day) {
        return sg.g(year, "-", (month >= 10 ? month : sg.g(0, month)), "-", (day >= 10 ? day : sg.g(0, day)));
    }

    /**
     * Copies current widget values into p before it is serialized; a null view leaves the older
     * value in place.
     */
    private void setP() {
        if (btnDateStart != null) {
            p.btnDateStart = btnDateStart.getText().toString();
        }
        if (btnDateEnd != null) {
            p.btnDateEnd = btnDateEnd.getText().toString();
        }
        if (spOper != null) {
            p.spOperPos = spOper.getSelectedItemPosition();
        }
        if (spSite != null) {
            p.spSitePos = spSite.getSelectedItemPosition();
        }
        if (spFor != null) {
            p.spForPos = spFor.getSelectedItemPosition();
        }
        if (edSearch != null) {
            p.searchText = edSearch.getText().toString();
        }
        if (adapter != null) {
            p.selectedUser = adapter.selected;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // p is stored as JSON under "status", which onCreateView reads when app.sf_p holds
        // nothing.
        if (p == null) {
            return;
        }
        setP();
        if (bClearSave) {
            outState.putString("status", "");
        } else {
            outState.putString("status", p.GetJson());
        }
        // A page still loading is cancelled, so its result is discarded; its loading indicator
        // still clears in onPostExecute.
        if (searchTask != null) {
            searchTask.Cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (p == null)
            return;
        // While bSaveInstance is set, the state is not copied into app.sf_p.
        if (bSaveInstance) {
            return;
        }
        setP();
        // State goes to app.sf_p for the next onCreateView unless a reset was requested, in which
        // case the stored state and the flag are both cleared.
        if (app != null) {
            if (app.bResetSearchResult == false) {
                app.sf_p = p.GetJson();
            } else {
                app.sf_p = null;
                app.bResetSearchResult = false;
            }
        }
    }

    /**
     * Returns a fresh Status for null or empty input and a parsed one otherwise; a parse failure
     * gives null, and onCreateView then skips the list setup.
     */
    private Status init(String strStatus) {
        try {
            if (strStatus == null || strStatus.isEmpty()) {
                return new Status();
            } else {
                return new Status(strStatus);
            }
        } catch (Exception ex) {}

        return null;
    }

    /**
     * Site domains in array order, then the placeholder as the last entry, so positions 0 to n-1
     * match p.jarrSites indexes; e.g. two sites give three entries. A null site object gives an
     * empty label.
     */
    private String[] getArSites() {
        if (p == null || p.jarrSites == null || p.jarrSites.length() == 0) {
            return new String[]{LocaleController.getString("sayt", R.string.sayt)};
        }

        String[] ar = new String[p.jarrSites.length()+1];
        for (int i = 0; i < p.jarrSites.length(); i++) {
            MyJSONObject jo = p.jarrSites.Get_jsonobj(i);
            if (jo == null) {
                ar[i] = "";
            } else {
                ar[i] = jo.Get_str("domain");
            }
        }
        ar[ar.length-1] = LocaleController.getString("sayt", R.string.sayt);
        return ar;
    }

    /**
     * Without a site only the all-operators entry and the placeholder are offered; with one, the
     * site's operator names sit between them, e.g. three operators give five entries with names at
     * 1 to 3.
     */
    private String[] getArOpers(String siteId) {
        if (p == null || p.jarrOpers == null || p.jarrOpers.length() == 0) {
            return new String[]{LocaleController.getString("operator", R.string.operator)};
        }

        MyJSONArray oa;
        String[] ar;
        if (siteId.isEmpty()) {

            oa = p.jarrOpers;
            ar = new String[2];

        } else {

            oa = p.jSiteOpers.Get_arr(siteId);

            ar = new String[oa.length()+2];

        }

        ar[0] = LocaleController.getString("vse_operatory", R.string.vse_operatory);

        if (!siteId.isEmpty()) {

            for (int i = 0; i < oa.length(); i++) {
                MyJSONObject jo = oa.Get_jsonobj(i);
                if (jo == null) {
                    ar[i + 1] = "";
                } else {
                    ar[i + 1] = jo.Get_str("fio");
                }
            }

        }

        ar[ar.length-1] = LocaleController.getString("operator", R.string.operator);

        return ar;
    }

    /**
     * Returns the jabber value of the object at operPos in the selected site's operator array, or
     * an empty string when there is no map, no site or no object there.
     */
    private String getOperJabber(int operPos) {

        if (p == null || p.jSiteOpers == null || p.jSiteOpers.length() == 0) {
            return "";
        }

        String siteId = getSiteId();
        if (siteId.length() == 0)
            return "";

        MyJSONArray opers = p.jSiteOpers.Get_arr(siteId);
        if (opers.length() == 0)
            return "";

        MyJSONObject operObj = opers.Get_jsonobj(operPos);
        if (operObj == null)
            return "";

        return operObj.Get_str("jabber");
    }

    /**
     * Reads p.jarrSites at sitePos; getSiteId() passes the spinner position, since site labels
     * share those indexes.
     */
    private String getSiteId(int sitePos) {
        if (p == null || p.jarrSites == null || p.jarrSites.length() == 0) {
            return "";
        }
        MyJSONObject jso = p.jarrSites.Get_jsonobj(sitePos);
        if (jso == null) {
            return "";
        }
        return jso.Get_str("id");
    }

    private String getSiteId() {
        // A selected position equal to getCount() is read as the placeholder, meaning no site.
        if (spSite == null || spSite.getSelectedItemPosition() == spSite.getCount()) {
            return "";
        }
        return getSiteId(spSite.getSelectedItemPosition());
    }

    /**
     * A failed cast leaves app null, which the Search task and onDestroyView check.
     */
    private void initApp() {
        try {
            app = (App) App.applicationContext;
        } catch (Exception ex) {
            app = null;
        }
    }

    /**
     * Reuses adapterOper with new labels; a saved position is restored when it is not above
     * getCount(), otherwise the position equal to getCount() is selected.
     */
    private void updateSpOper(String[] ar) {
        adapterOper.Update(ar);
        spOper.setAdapter(adapterOper);
        if (p != null) {
            if (p.spOperPos != -1 && p.spOperPos <= adapterOper.getCount()) {
                spOper.setSelection(p.spOperPos);
            } else {
                spOper.setSelection(adapterOper.getCount());
            }
        } else {
            spOper.setSelection(adapterOper.getCount());
        }
    }

    /**
     * Restores the saved site position whenever one was stored, with -1 meaning none; otherwise
     * selects position getCount(), which getSiteId reads as no site.
     */
    private void updateSpSite(String[] ar) {
        adapterSite.Update(ar);
        spSite.setAdapter(adapterSite);
        if (p != null) {
            if (p.spSitePos != -1) {
                spSite.setSelection(p.spSitePos);
            } else {
                spSite.setSelection(adapterSite.getCount());
            }
        } else {
            spSite.setSelection(adapterSite.getCount());
        }
    }
}
