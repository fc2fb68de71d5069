/*
 * Drives the chat screen for the signed-in operator (Main.operAuth). It shows one client's message
 * list, an input box with send, edit and extra-action buttons, a template panel with in-line
 * template search, and typing rows for client and operator. Most state is held in static fields:
 * the open user, the message items, saved scroll positions and drafts, and the template and
 * history flags. That lets the state outlive re-creation of the view and be shared with the nested
 * AsyncTask classes. Those tasks hold the fragment through a weak reference, do network or
 * collection work off the UI thread under a lock on G.uiCollection, and touch views in
 * onPostExecute only while the fragment still exists. LoadMessages(user) is what sets curUser, so
 * sending, editing and every per-client action do nothing until it has run. ResetStatic puts the
 * shared state back to its start values.
 */
package com.garbenia.metalk;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valbedex.magiclist.ReordableListViewFragmentMy;
import com.hb.views.PinnedSectionListView;
import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.garbenia.metalk.core.Avatar;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MessagesSender;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.RealPathUtil;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.db.uicollection.struct.StructLoadHistory;
import com.garbenia.metalk.core.db.uicollection.tabs.Tab;
import com.garbenia.metalk.core.dialog.AlertDialogMaster;
import com.garbenia.metalk.core.dialog.AlertDialogMasterCopy;
import com.garbenia.metalk.core.dialog.AlertDialogMasterEmailSend;
import com.garbenia.metalk.core.dialog.AlertDialogMasterLink;
import com.garbenia.metalk.core.dialog.AlertDialogMasterMenuCopy;
import com.garbenia.metalk.core.dialog.AlertDialogMasterMenuLink;
import com.garbenia.metalk.core.dialog.AlertDialogMasterMenuPhone;
import com.garbenia.metalk.core.dialog.AlertDialogMasterPhoneCall;
import com.garbenia.metalk.core.dialog.AlertDialogMasterPhoneSms;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.face.chat.ChatAdapter;
import com.garbenia.metalk.core.face.chat.ChatImageViewer;
import com.garbenia.metalk.core.face.chat.TypingOperator;
import com.garbenia.metalk.core.face.chat.main.searchtempls.Adapter;
import com.garbenia.metalk.core.face.chat.main.searchtempls.SearchTmplsProcess;
import com.garbenia.metalk.core.face.chat.main.searchtempls.anim.HideSearchResult;
import com.garbenia.metalk.core.face.chat.main.searchtempls.anim.ShowSearchResult;
import com.garbenia.metalk.core.face.chat.main.searchtempls.struct.SearchRes;
import com.garbenia.metalk.core.face.chat.struct.StructEditMessage;
import com.garbenia.metalk.core.face.chat.users.search.AdapterSpWhithHint;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetSelectMap;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.core.query.get.In;
import com.garbenia.metalk.icons.FontAwersome5LightIcons;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Fragment that also receives the PickiT callbacks; PickiTonCompleteListener is the last step when
 * onActivityResult cannot turn a picked uri into a readable path by itself.
 */
public class Chat extends Fragment implements PickiTCallbacks {

    /**
     * Message code that ChatHandler answers by showing the latest results from searchTempls; code
     * 0 is handled instead by appending the message's text to the input field.
     */
    public static final int cmd_update_search_templs = 1;

    /**
     * Request codes passed to startActivityForResult and also the permission kind passed to
     * AndroidUtilities.CheckAppPermission; onActivityResult does not look at the request code, so
     * a photo and a file come back through the same path.
     */
    static final int send_file =0;
    static final int send_photo =1;

    /**
     * Each of these three formats is a localized prefix followed by " «%s»". String.format puts
     * the chosen tab title between the quotes, e.g. the title Delivery gives the prefix plus "
     * «Delivery»". The result becomes the message text SendTab stores in the local chat,
     * templ_payment for payments, templ_form for data forms and templ_html for info tabs.
     */
    private final String templ_payment = StrGen.G(LocaleController.getString("otpravlena_forma_oplaty", R.string.otpravlena_forma_oplaty), " «%s»");
    private final String templ_form = StrGen.G(LocaleController.getString("otpravlena_forma_sbora_dannyh", R.string.otpravlena_forma_sbora_dannyh), " «%s»");
    private final String templ_html = StrGen.G(LocaleController.getString("otpravlena_vkladka", R.string.otpravlena_vkladka), " «%s»");

    /**
     * Dialog kinds for showProcDialog; the value chooses how the views are prepared and, later,
     * which task the positive button starts. Any other value makes showProcDialog return without
     * showing anything.
     */
    private final int procq_sendsms = 0;
    private final int procq_sendemail = 1;
    private final int procq_addcomment = 2;

    /**
     * Pending task that hides both typing rows. It is kept static so the next delayedResetTyping
     * call can cancel the task scheduled before it, even from another fragment instance.
     */
    private static Runnable delayedResetTyping = null;
    private static final Object syncDelayedResetTyping = new Object();

    /**
     * Client whose chat is open, or null when none is. LoadMessages sets it (after SavePosition
     * has nulled the previous one). HideChat, DeleteUser and ResetStatic clear it, and the
     * background tasks read it directly.
     */
    public static UICollection.User curUser = null;
    /**
     * Message items of the open chat, shared with the adapter and with every background task.
     * Wherever the code reassigns it, it does so from G.uiCollection.GetMessages inside a lock on
     * G.uiCollection.
     */
    private static List<ChatAdapter.Item> items = null;

    /**
     * Becomes true when the user touches the list and is needed before older history is fetched.
     * The scroll listener clears it when the last row is visible, and SavePosition clears it on a
     * chat switch.
     */
    private static boolean bTouch = false;
    /**
     * Saved scroll state per username as {first visible list position, top offset of that row in
     * px}. A null value, stored by ResetPosiion and after history reloads, makes setSelection and
     * IsScrollBottom treat the chat as one to show from the bottom.
     */
    private static final Map<String, Integer[]> mapPositions = new HashMap<>();
    /**
     * Unsent draft text per username, stored by SavePosition when leaving a chat and put back by
     * SetSave when the chat is opened again.
     */
    private static Map<String, String> mapTexts = new HashMap<>();
    /**
     * Marks users whose history the full LoadMessages path has already fetched in this session. A
     * missing entry sends LoadMessages(user) down the full path with the refresh spinner.
     */
    private static Map<String, Boolean> mapLh = new HashMap<>();
    /**
     * Edit-mode state shared by the input, the buttons and EditMessage. A non-empty username means
     * a message is being edited, and vh points at the row whose text will be replaced.
     */
    private static final StructEditMessage editing = new StructEditMessage();

    /**
     * Set the first time the input gains focus while templates are open. From then on, focusing
     * the input no longer hides templates until ResetStatic clears it.
     */
    private static boolean bEtMessFocused = false;
    /**
     * Static copies of whether a chat is visible and whether the template panel is open, so that a
     * re-created view can be put back into the same state by onCreateView.
     */
    static boolean bShowChat = false;
    static boolean bShowTempl = false; // показывать шаблоны
    static boolean isFirstOpenChat = true;

    private LinearLayout chatView;
    private LinearLayout llViewTempl;
    LinearLayout root = null;
    private Button btnSend;
    private Button btnSendOther;
    private ViewGroup mContainer;
    private LayoutInflater mInflater = null;
    private RelativeLayout rlChatMain = null;
    private RelativeLayout rlChatLoadingMain = null;
    private RelativeLayout rlNothigIsSelected = null;
    private ReordableListViewFragmentMy templs = null; // фрагмент с шаблонами
    private HListView lvTempls = null; // шаблоны при поиске
    private Adapter mAdapter = null; // адаптер для шаблонов при поиске

    private Button btnSendEditMessage;
    private Button btnCancleEditMessage;

    public ChatAdapter adapter;
    private App app = null;
    private SearchTmplsProcess searchTempls = null;
    private SwipyRefreshLayout refresh = null;
    private PinnedSectionListView lv;
    private ProgressBar lvPg;

    /**
     * Handler given to the template fragment and to the search process. It reaches the fragment
     * only through a weak reference, so a queued message does not keep a destroyed fragment in
     * memory.
     */
    private final ChatHandler chatHandler = new ChatHandler(this);
    public static class ChatHandler extends Handler {

        private final WeakReference<Chat> mFrag;

        private ChatHandler(Chat frag){
            mFrag = new WeakReference<Chat>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment has been collected are dropped.
            Chat frag = mFrag.get();
            if(frag==null) return;

            // Code 0 carries text to add: msg.obj is appended to the current input, e.g. "Hello "
            // plus "thanks" gives "Hello thanks". The cursor moves to the end, then the template
            // panel closes and its data set is rebuilt with null.
            if(msg.what == 0){
                String newMess = frag.etMessageText.getText().toString() + msg.obj.toString();
                frag.etMessageText.setText(newMess);
                frag.etMessageText.setSelection(frag.etMessageText.getText().length());
                frag.ShowTempls(false);
                frag.templs.GenerateDataSet(null);
            }else if(msg.what == cmd_update_search_templs){
                // These views and helpers are created in onCreateView; until then, search results
                // are ignored.
                if( frag.searchTempls == null ||
                        frag.mAdapter==null ||
                        frag.llViewTempl == null ||
                        frag.lvTempls == null) return;
                SearchRes r = frag.searchTempls.GetSearchRes();
                // A null name list means there is nothing to change. An empty list collapses the
                // result strip with a 100 ms hide animation, and a non-empty one shows it and
                // scrolls it to the first result.
                if(r.templsName != null){
                    frag.mAdapter.Update(r.templsName);
                    if(r.templsName.size()>0){
                        frag.lvTempls.setSelection(0);
                        // templsText is indexed like the result rows, so text i is what a tap on
                        // row i puts into the input. It is refilled under the same lock the click
                        // listener uses.
                        synchronized(frag.templsText){
                            frag.templsText.clear();
                            frag.templsText.addAll(r.templsText);
                        }
                        // A new show animation starts only when none is attached or the last
                        // ShowSearchResult has completed, so results arriving during the animation
                        // don't restart it. The target height comes from getHeight.
                        Animation animation = frag.llViewTempl.getAnimation();
                        if (animation == null || !(animation instanceof ShowSearchResult)) {
                            ShowSearchResult anim = new ShowSearchResult(frag.llViewTempl, 200, frag.getHeight());
                            frag.llViewTempl.startAnimation(anim);
                        } else {
                            if (((ShowSearchResult) animation).isCompleted()) {
                                ShowSearchResult anim = new ShowSearchResult(frag.llViewTempl, 200, frag.getHeight());
                                frag.llViewTempl.startAnimation(anim);
                            }
                        }
                    } else{
                        HideSearchResult anim = new HideSearchResult(frag.llViewTempl, 100);
                        frag.llViewTempl.startAnimation(anim);
                    }
                }

            }
        }
    }


    /**
     * Full texts of the current search results, in the same order as the rows of lvTempls, guarded
     * by synchronizing on the list itself.
     */
    private final List<String> templsText = new ArrayList<>();
    /**
     * Set just before the code itself changes the input. The TextWatcher then skips the
     * Enter-to-send check and the template search for that one change, and clears the flag at its
     * end.
     */
    private boolean bSearchTemplClick = false;
    /**
     * Shared string helper used to build menu labels and checkbox texts.
     */
    private final StrGen sg = new StrGen();

    /**
     * Single progress dialog, created on first use by showPrcessDialog and only hidden, never
     * recreated, by hideProcessDialog.
     */
    private ProgressDialog dialog;

    boolean bHideTempls = true;

    /**
     * Last client typing text, used to redraw the footer in onCreateView and in UpdateChat(false).
     * ShowFooter sets it to null when it hides the client row.
     */
    private static String clientTyping = "";
    private RelativeLayout typingOperatorRow;
    private TextView typingOperatorText;
    private TextView typingOperatorName;
    private ImageView typingOperatorAvatar;

    private LinearLayout typingClientRow;
    private TextView typingClientText;

    private EditText etMessageText;

    /**
     * Operator typing text and the operator it belongs to, kept static for the same redraws as
     * clientTyping. ShowFooter clears both when the operator row is hidden.
     */
    private static String operatorTyping = "";
    private static UICollection.Operator typingOperator = null;

    public Chat() {
        super();
    }

    /**
     * Localized typing text followed by "..." and an icon token in braces.
     */
    private static final String chat_mess_send_proc = String.format("%s%s", LocaleController.getString("pishet", R.string.pishet), "...{fa-light-pencil}");

    /**
     * Builds the chat view and wires all listeners, then hands the static state (items, templates
     * flag, typing text, scroll position) back to the new views. The loading header and typing
     * footer are added before setAdapter, which older Android versions require for header views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // PickiT is created on every view creation; onActivityResult falls back to it when none of
        // the RealPathUtil resolvers yields a usable path.
        pickiT = new PickiT(Main.Instance, this, Main.Instance);
        isFirstOpenChat = true;

        mInflater = inflater;
        mContainer = container;

        View v = inflater.inflate(R.layout.chat, container, false);
        rlChatMain = v.findViewById(R.id.rlChatMain);
        rlChatLoadingMain = v.findViewById(R.id.rlChatLoadingMain);

        llViewTempl = v.findViewById(R.id.llViewTempl);
        lvTempls = v.findViewById(R.id.tempListView);
        // Tapping a search result replaces the input with that template's full text.
        // bSearchTemplClick stops this setText from starting a new search or a newline send, and
        // the bounds check skips positions the text list no longer has.
        lvTempls.setOnItemClickListener((arg0, arg1, position, arg3) -> {
            synchronized (templsText){
                if(position < templsText.size() ){
                    bSearchTemplClick = true;
                    etMessageText.setText(templsText.get(position));
                }
            }
        });

        mAdapter = new Adapter(getContext(), R.layout.chat_searchtempls_item, R.id.templName);
        lvTempls.setAdapter(mAdapter);

        rlNothigIsSelected = v.findViewById(R.id.rlNothigIsSelected);
        // Re-applies the static bShowChat, so a re-created view shows either the open chat or the
        // nothing-selected placeholder as before.
        ShowChat(bShowChat);

        btnSendEditMessage = v.findViewById(R.id.btnSendEditMessage);
        int color = AndroidUtilities.getMainColorResource();
        btnSendEditMessage.setTextColor(color);
        // The button text is an icon key wrapped in braces rather than a word.
        btnSendEditMessage.setText(String.format("{%s}", FontAwersome5LightIcons.fa_light_check.key()) );
        // Confirms an edit: the trimmed input becomes the new text of the message kept in
        // editing.vh, sent with its sid. EditMessage changes the row and leaves edit mode only
        // when the server answers with code "1".
        btnSendEditMessage.setOnClickListener(v12 -> {
            if(etMessageText != null){
                showPrcessDialog();
                new EditMessage(getInstance(), editing.vh
                        , editing.vh.item.m.sid
                        , etMessageText.getText().toString().trim()).execute();
            }
        });
        btnCancleEditMessage = v.findViewById(R.id.btnCancleEditMessage);
        btnCancleEditMessage.setOnClickListener(v13 -> CancelEditingMessage());

        btnSend = v.findViewById(R.id.btnSend);
        btnSend.setTextColor(color);
        // Plain send from the input. A null answer variant lets sendMessage first show the
        // answer-variant menu when the client has variants.
        btnSend.setOnClickListener(v1 -> sendMessage(null, null) );

        btnSendOther = v.findViewById(R.id.btnSendOther);
        btnSendOther.setOnClickListener(v14 -> onClick(v14));

        // The template list is a child fragment defined in the layout; the same reference can
        // later be replaced through SetTempls.
        templs = (ReordableListViewFragmentMy) getChildFragmentManager().findFragmentById(R.id.frag_templs);
        Button btnTempls = v.findViewById(R.id.btnTempls);
        // Toggles the template panel; free accounts get the paid-feature dialog instead. It calls
        // NewShowTempls directly, so unlike ShowTempls it does not regenerate the template data
        // set. bShowTempl is flipped afterwards because NewShowTempls reads the old value.
        btnTempls.setOnClickListener(v12 -> {
            if(curUser == null) return;
            if(curUser.bFree) {
                Main.hCmd(Main.cmd_show_paid_dialog);
            } else {
                if (bShowTempl) {
                    NewShowTempls(false);
                } else {
                    NewShowTempls(true);
                }
                bShowTempl = !bShowTempl;
            }
        });
        ShowTempls(bShowTempl);

        etMessageText = v.findViewById(R.id.edSend);
        // Tapping the input clears the notifications of the open client.
        etMessageText.setOnClickListener(v15 -> {
            if(curUser != null)
                Main.hCmd(Main.cmd_delete_notif, 0, 0, new String[]{ curUser.username });
        });
        // Only the first focus while templates are open matters: the panel is hidden and the
        // client's notifications are cleared; later focus changes do nothing here.
        etMessageText.setOnFocusChangeListener((v16, hasFocus) -> {
            if (!bEtMessFocused && bShowTempl) {
                bEtMessFocused = true;
                ShowTempls(false);
                if(curUser != null)
                    Main.hCmd(Main.cmd_delete_notif, 0, 0, new String[]{ curUser.username });
            }
        });



            // Reacts to every change of the input in afterTextChanged. It handles Enter-to-send,
            // the template search, the switch between send and extra-actions buttons, and the
            // typing notice for the open conversation.
            etMessageText.addTextChangedListener(new TextWatcher() {

                private String nl = System.getProperty("line.separator");
                private int before_len = 0;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Length before the change, compared in afterTextChanged to tell whether text
                    // was added.
                    before_len = s.toString().length();
                }

                @Override
                public void afterTextChanged(Editable text_e) {
                    String text = text_e.toString();
                    int cur_len = text.length();

                    if (cur_len > before_len && !bSearchTemplClick) // добавили
                    {
                        // The tail past the old length is what was added at the end. Typing one
                        // line separator after "Hi" gives length 3 against 2 and tail "\n", which
                        // matches nl.
                        String key = text.substring(before_len);

                        // перевод строки отправляет сообщение, если это включено в настройках
                        if(key.length()==1 && key.equals(nl) ){
                            // With the key_chat_enter setting on, the send is posted 100 ms later
                            // rather than run inside the watcher. The rest of the handler (search,
                            // button switch, typing notice) is skipped for this change.
                            synchronized (Config.pref_settings){
                                if( Config.pref_settings.Get_bool("key_chat_enter", false) ) {
                                    AndroidUtilities.runOnUIThread(() -> sendMessage(null, null), 100);
                                    return;
                                }
                            }
                        }
                    }

                    // With the key_chat_search_templs setting on, the whole current text is
                    // searched; the results arrive later through ChatHandler with
                    // cmd_update_search_templs.
                    if(!bSearchTemplClick){
                        synchronized (Config.pref_settings) {
                            if ( Config.pref_settings.Get_bool("key_chat_search_templs", false) ) {
                                if(llViewTempl != null && searchTempls != null )
                                    searchTempls.Search(text);
                            }
                        }
                    }

                    // Any text shows the send button, an empty field shows the extra-actions
                    // button. In edit mode showSendButton keeps the confirm and cancel buttons
                    // whatever the length.
                    showSendButton(cur_len > 0);
                    // Cleared here so that only the one programmatic change it was set for is
                    // exempt.
                    bSearchTemplClick = false;

                    // Passes the current text with the open conversation's org, site, talk and
                    // user ids to TypingOperator.Send on every change.
                    if ( curUser != null ) {
                        TypingOperator.Send(curUser.orgid, curUser.siteid, curUser.talkid, curUser.username, text);
                    }
                }
            });


        // Clipboard used by every copy action in the menus; it stays null when no activity is
        // attached.
        if( getActivity() != null )
            clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        adapter = new ChatAdapter(getActivity(), null);

        lv = v.findViewById(R.id.listMessages);
        // Header row holding the progress bar for older history. It is added as non-selectable and
        // takes list position 0 ahead of the messages.
        View loadingHeaderView = mInflater.inflate( R.layout.chat_loading, container, false );
        lvPg = loadingHeaderView.findViewById(R.id.progressBar);
        lv.addHeaderView(loadingHeaderView, null, false);

        // Footer with the client and operator typing rows, filled from the static typing state
        // before it is attached.
        View vTyping = mInflater.inflate( R.layout.chat_row_typing, container, false );

        typingClientRow = vTyping.findViewById(R.id.llUserTyping);
        typingClientText = vTyping.findViewById(R.id.tvMessageText);

        typingOperatorRow = vTyping.findViewById(R.id.llOperatorTyping);
        typingOperatorText = vTyping.findViewById(R.id.tvMessage);
        typingOperatorName = vTyping.findViewById(R.id.tvOper);
        typingOperatorAvatar = vTyping.findViewById(R.id.ivUser);


        ShowFooter(clientTyping, typingOperator, operatorTyping);
        lv.addFooterView(vTyping, null, false);

        refresh = v.findViewById(R.id.refresh);

        if( refresh != null ) {
            // Pulling from the bottom empties the list and reloads history from the server through
            // UpdateHistory.
            refresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
            refresh.setColorSchemeResources(AndroidUtilities.getRefreshColor());
            refresh.setOnRefreshListener(direction -> {
                clearChat();
                UpdateHistory();
            });
        }

        lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        lv.setOverscrollFooter(null);
        // Any touch marks the list as moved by the user, which loading older history needs, and
        // closes the templates. Returning false leaves the touch for the list to handle.
        lv.setOnTouchListener((v15, event) -> {
            bTouch = true;
            ShowTempls(false);
            return false;
        } );

        lv.setOnScrollListener( new AbsListView.OnScrollListener() {

            private boolean bLoading = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Reaching the last row clears bTouch, so after scrolling down the user must touch
                // again before older history loads.
                if(firstVisibleItem + visibleItemCount == totalItemCount) bTouch = false;

                if(curUser == null) return;

                // догрузка истории при прокрутке к началу списка
                if( (firstVisibleItem == 0) && (!bLoading) && bTouch && LoadHistory.needLoadHistory){
                    // bLoading blocks further requests while the first row stays visible; the
                    // header spinner is shown and LoadHistory starts for the open user.
                    bLoading = true;
                    View v = lv.getChildAt(0);
                    String index = String.valueOf(lv.getFirstVisiblePosition());
                    String top = v == null ? "0" : String.valueOf(v.getTop());
                    lvPg.setVisibility(View.VISIBLE);
                    (new LoadHistory(getInstance())).execute(new String[]{ curUser.username, index, top });
                }

                // Once the first row scrolls away, a new request may start and the spinner is
                // hidden.
                if(bLoading && firstVisibleItem != 0){
                    bLoading = false;
                    lvPg.setVisibility(View.GONE);
                }
            }
        });

        lv.setAdapter(adapter);
        lv.setVerticalFadingEdgeEnabled(false);
        lv.setShadowVisible(false);

        // Cached image views are dropped before the static items go back to the adapter, so a
        // re-created view shows the same messages.
        if(curUser != null)
            ChatImageViewer.getInstance().ClearPoolView(curUser.username);
        adapter.Update(items);

        if(templs != null) templs.hIface = chatHandler;

        initApp();

        // The loading status label is handed to App only on phones or in portrait orientation.
        if ( !AndroidUtilities.isTablet() || AndroidUtilities.isPort()) {
            TextView tvLoadingStatus = v.findViewById(R.id.tvLoadingStatus);
            if(tvLoadingStatus != null && app != null) {
                app.tvLoadingStatus = tvLoadingStatus;
            }
        }

        // Search results for the input come back through chatHandler with
        // cmd_update_search_templs.
        searchTempls = new SearchTmplsProcess(app, chatHandler);

        chatView = v.findViewById(R.id.chat_layout);



        // With an open chat and loaded items, the saved scroll position is restored, or the list
        // goes to the bottom.
        if(curUser != null && items != null)
            setSelection( curUser.username );

        return v;
    }

    /**
     * Restores the position saved for tabid 100 ms later, once the list can be laid out, e.g. {12,
     * -30} puts row 12 with its top 30 px above the list top. On API level 21 and lower, or with
     * no saved entry, it scrolls to the bottom instead.
     */
    private void setSelection(String tabid){
        Integer[] i = mapPositions.get(tabid);
        if(i != null){
            if( android.os.Build.VERSION.SDK_INT > 21 ){
                AndroidUtilities.runOnUIThread(() -> {
                    if(lv != null) {
                        lv.setSelectionFromTop(i[0], i[1]);
                    }
                }, 100);
            } else {
                ScrollBottom();
            }
        } else{
            ScrollBottom();
        }
    }

    ////////////////////////////// редактирование сообщений //////////////////////////////////////

    void CancelEditingMessage(){
        // Edit state is reset before the text is cleared, so the TextWatcher's showSendButton call
        // already sees normal mode and brings back the send buttons.
        editing.Reset();
        etMessageText.setText("");
    }

    boolean IsEditingMessage(){
        // Edit mode is keyed on editing.username alone; an empty string means not editing.
        if(editing.username.isEmpty()){
            return false;
        } else{
            return true;
        }
    }

    /**
     * Chooses which buttons show. In edit mode only confirm and cancel are visible. Otherwise
     * bShowSend true shows send and false shows the extra-actions button, and the edit buttons are
     * hidden.
     */
    private void showSendButton(boolean bShowSend){

        if(editing.username.isEmpty()){
            // режим редактирования сообщения сброшен
            // или же мы не в режиме редактирования сообщения

            if(bShowSend){ // отображаем кнопку отправки
                if(btnSend != null)        btnSend.setVisibility(View.VISIBLE);
                if(btnSendOther != null)   btnSendOther.setVisibility(View.GONE);
            }else { // отображаем вторую кнопку - Показать доп. опции
                if(btnSend != null)        btnSend.setVisibility(View.GONE);
                if(btnSendOther != null)   btnSendOther.setVisibility(View.VISIBLE);
            }

            // убираем кнопки редактирования

            if(btnSendEditMessage != null)    btnSendEditMessage.setVisibility(View.GONE);
            if(btnCancleEditMessage != null)  btnCancleEditMessage.setVisibility(View.GONE);

        } else{

            // убираем кнопки отправки
            if(btnSend != null)       btnSend.setVisibility(View.GONE);
            if(btnSendOther != null)  btnSendOther.setVisibility(View.GONE);

            // отображаем кнопки редактирования
            if(btnSendEditMessage != null)    btnSendEditMessage.setVisibility(View.VISIBLE);
            if(btnCancleEditMessage != null)  btnCancleEditMessage.setVisibility(View.VISIBLE);

        }

    }


    /**
     * Returns the message just added: the last item, or the one before it when the list ends with
     * a type_emp_row filler. The list must hold at least one item, and two when the last one is
     * such a filler.
     */
    private ChatAdapter.Item getLastItem(List<ChatAdapter.Item> items) {

        ChatAdapter.Item iLast = items.get(items.size()-1);
        if( iLast.type == ChatAdapter.Item.type_emp_row){ // последний элемент типа 5 пропускаем, берем предпоследний
            iLast = items.get(items.size()-2);
        }

        return iLast;
    }


    /**
     * Path of the file waiting for an answer-variant choice, so the menu's click can send that
     * file; empty when text is being sent.
     */
    private String answerVariantsFilename = "";

    /**
     * Builds a popup anchored to the send button with one item per answer variant, titled by its
     * descr. It returns null when no chat is open or the client has no variants. The map goes from
     * title to id, with the literal text "null" turned into an empty id; two variants with the
     * same descr both send the id of the later one.
     */
    private PopupMenu getAnswerVariantsMenu(){
        if( curUser == null ||
                curUser.answerVariants.length() == 0)
            return null;
        
        PopupMenu menu = new PopupMenu(Main.Instance, btnSend);
        Map<String, String> ansVar = new HashMap<>();

        for (int i = 0; i < curUser.answerVariants.length(); i++) {
            MyJSONObject j = curUser.answerVariants.Get_jsonobj(i);
            menu.getMenu().add(j.Get_str("descr"));
            String ans = j.Get_str("id", "");
            if(ans.equals("null"))
                ans = "";
            ansVar.put(j.Get_str("descr"), ans);
        }

        // The click calls sendMessage with a non-null id, possibly empty, so that second pass
        // skips this menu and sends.
        menu.setOnMenuItemClickListener( item -> {
            String ans = ansVar.get( item.getTitle().toString() );
            sendMessage(null, answerVariantsFilename, ans);
            return true;
        } );
        return menu;
    }

    // в форму или вкладку
    private void showAnswerVariantDialog(UICollection.User u, String id, String type, String sumType, String sum, String showType, String message, String payComment) {

        // Lets the operator pick an answer variant before a form, info tab or payment goes out.
        // The dialog's item index is used directly as the index into u.answerVariants, so the list
        // must be filled in that order.
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.Instance);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(Main.Instance, android.R.layout.simple_list_item_1);
        builder.setTitle(LocaleController.getString("sposoby_otpravki_otveta", R.string.sposoby_otpravki_otveta));

        for (int i = 0; i < u.answerVariants.length(); i++) {
            MyJSONObject j = u.answerVariants.Get_jsonobj(i);
            arrayAdapter.add(j.Get_str("descr"));
        }

        // The chosen variant id, with "null" mapped to empty, is sent together with the tab
        // parameters the caller collected.
        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            MyJSONObject j = u.answerVariants.Get_jsonobj(which);
            String ans = j.Get_str("id", "");
            if(ans.equals("null"))
                ans = "";

            showPrcessDialog();
            new SendTab(getInstance(), u.username, id, type, sumType, sum, showType, message, payComment,  ans).execute();


        });

        builder.show();
    }

    // без файла
    private void sendMessage(ChatAdapter.Item itm, String ansVariantId){
        // An empty filename means the message text comes from the input.
        sendMessage(itm, "", ansVariantId);
    }

    // отправка нового или повторная отправка существующего сообщения
    private void sendMessage(ChatAdapter.Item item, String filename, String ansVariantId){
        // A null item means a new message from the input or a picked file; a non-null item is an
        // existing message being sent again.
        if(item == null){
            String newMessText = etMessageText.getText().toString().trim();

            // Nothing to send when both the trimmed text and the filename are empty.
            if( newMessText.isEmpty() && filename.isEmpty() ) return;

            if(curUser == null || Main.operAuth == null ) return;

            // A file picked while one client's chat was open is refused if another chat is open
            // when it comes back. usernameNeedSendFile is set when the picker opens and cleared
            // right after this check.
            if( !usernameNeedSendFile.isEmpty() &&
                    !filename.isEmpty() &&
                    !curUser.username.equals(usernameNeedSendFile)){
                showDialog( LocaleController.getString("chat_message", R.string.chat_message)
                        , LocaleController.getString("fayl_ne_otpravlen_poprobuyte_povtorit_otpravku", R.string.fayl_ne_otpravlen_poprobuyte_povtorit_otpravku) );
                return;
            }
            usernameNeedSendFile = "";

            synchronized(G.uiCollection) {
                // curUser is checked again inside the lock before it is used.
                if(curUser == null) return;

                PopupMenu menu = getAnswerVariantsMenu();
                // First pass for a client with variants: the menu opens and sending waits for a
                // choice, with the filename kept for that choice.
                if(menu != null && ansVariantId == null){
                    // показываем меню вариантов ответа
                    answerVariantsFilename = filename;
                    menu.show();
                    return;
                }

                // Text and files use different NewMessages overloads; a file is added as
                // type_out_file with its path as the content.
                if(filename.isEmpty())
                    G.uiCollection.NewMessages(curUser.username, curUser, Main.operAuth.sJabber, newMessText, ansVariantId);
                else
                    G.uiCollection.NewMessages(curUser.username, curUser, Main.operAuth.sJabber, filename, UICollection.Message.type_out_file, ansVariantId);
                // The shared items are re-read so the adapter shows the new message, and the
                // message found by getLastItem is the one MessagesSender will send.
                items = G.uiCollection.GetMessages(curUser.username);
                item = getLastItem(items);
                ChatImageViewer.getInstance().ClearPoolView(curUser.username);
                adapter.Update( items );
                lv.setSelection(items.size() - 1);
            }

            // The input is cleared only for text, so sending a file keeps whatever draft was
            // typed.
            if(filename.isEmpty())
                etMessageText.setText("");

        } else { // повторная отправка существующего сообщения
            // Resend path: the message is put back into the in-process state and redrawn before it
            // is queued again.
            item.m.status = UICollection.Message.status_process;
            adapter.notifyDataSetChanged();
        }
        // The variant id is stored on the message on both paths, so a later resend from the error
        // menu reuses it.
        item.m.answerVariant = ansVariantId;
        MessagesSender.Start(item);
    }

    // отмена сообщения
    private void cancleMessage(ChatAdapter.Item item){
        // Removes the message from the collection and the list first, then scrolls and tells
        // MessagesSender to stop it.
        synchronized(G.uiCollection) {
            G.uiCollection.Delete(item.m);
            ChatImageViewer.getInstance().ClearPoolView(curUser.username);
            adapter.Update( G.uiCollection.GetMessages(curUser.username) );
        }
        ScrollBottom();
        MessagesSender.Cancle(item.m);

    }

    ///////////////////////// развернуть скрыть клавиатуру //////////////////////////////////

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When a hardware keyboard becomes available, the list jumps to the newest message.
        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
            ScrollBottom();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    void ScrollBottom(){
        // Selects the index of the last item twice, after 100 ms and after 1 s, each time only if
        // the list view still exists. The index is fixed at call time, e.g. 40 items gives 39.
        if( lv != null && items != null && items.size()>0 ){
            final int i = items.size()-1;
            AndroidUtilities.runOnUIThread(() -> {
                if(lv != null)
                    lv.setSelection(i);
            }, 100);

            AndroidUtilities.runOnUIThread(() -> {
                if(lv != null)
                    lv.setSelection(i);
            }, 1000);
        }
    }

    /**
     * Replaces the template fragment and points it at chatHandler, so template picks keep reaching
     * this chat.
     */
    void SetTempls(ReordableListViewFragmentMy templs){
        this.templs = templs;
        if (templs != null)
            this.templs.hIface = chatHandler;
    }

    /**
     * Hides the loading overlay and re-applies the chat-or-placeholder state.
     */
    void EndLoading(){
        rlChatLoadingMain.setVisibility(View.GONE);
        ShowChat(bShowChat);
    }

    /**
     * Shows the chat or the nothing-selected placeholder, never both, and records the choice in
     * the static bShowChat.
     */
    private void ShowChat(boolean bShow){
        if(bShow){
            rlChatMain.setVisibility(View.VISIBLE);
            rlNothigIsSelected.setVisibility(View.GONE);
        } else{
            rlNothigIsSelected.setVisibility(View.VISIBLE);
            rlChatMain.setVisibility(View.GONE);
        }
        bShowChat = bShow;
    }

    /**
     * Height reserved for the template panel: the last soft-keyboard height App recorded for the
     * current orientation when positive, otherwise the templ_size dimension. The panel thus takes
     * the place the keyboard would use.
     */
    private int getTemplsHeight() {
        int templsHeight = -1;
        if(app != null){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                if(app.keyHeightShowLand > 0){
                    templsHeight = app.keyHeightShowLand;
                }
            } else {
                if(app.keyHeightShowPort > 0){
                    templsHeight = app.keyHeightShowPort;
                }
            }
        }
        if(templsHeight<0)
            return (int) getResources().getDimension(R.dimen.templ_size);
        return templsHeight;
    }

    /**
     * Root height App recorded for the current orientation, or -1 when App is not available.
     */
    private int getFullHeight() {
        int fullHeight = -1;
        if(app != null){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                fullHeight = app.rootHeightLand;
            } else {
                fullHeight = app.rootHeightPort;
            }
        }
        return fullHeight;
    }

    /**
     * Makes room for templates by resizing chatView. If the keyboard is down and the panel closed,
     * chat height = full height minus panel height, e.g. 1800 - 700 = 1100 px. If the keyboard is
     * up, chat takes root's current height and the keyboard is hidden. Hiding restores
     * MATCH_PARENT.
     */
    private void NewShowTempls(boolean bShow){
        if(bShow) { // показываем шаблоны
            if( !app.bKeyboardShow && !bShowTempl ){ // клавиатура не поднята, показываем в нужном месте
                if(chatView != null){
                    ViewGroup.LayoutParams lp = chatView.getLayoutParams();
                    lp.height = getFullHeight() - getTemplsHeight();
                    chatView.setLayoutParams(lp);
                }
            }
            else if(app.bKeyboardShow) {
                if(chatView != null) {
                    chatView.getLayoutParams().height = root.getHeight();
                    HideSoftKeyboard();
                }
            }

        } else{ // прячем шаблоны, окно чата растягиваем на всю высоту
            ViewGroup.LayoutParams lp = chatView.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            chatView.setLayoutParams(lp);
        }
    }

    void ShowTempls(boolean bShow){
        ShowTempls(bShow, true);
    }

    void ShowTempls(boolean bShow, boolean bGen){
        // Nothing is done when the panel is already in the requested state.
        if(bShow == bShowTempl) return;
        if(bShow){

            // bGen false keeps the current template data set instead of rebuilding it.
            if( bGen )
                templs.GenerateDataSet(null);
            NewShowTempls(true);
            bShowTempl = true;
        } else{
            NewShowTempls(false);
            bShowTempl = false;
        }
    }

    /**
     * Runs off the UI thread for UpdateHistory and LoadMessUpdateHistory. It resets the user's
     * stored messages, asks the collection for server load parameters (from dt when given),
     * fetches that range and rebuilds the shared items. It returns early when iLoadCnt is non-zero
     * or no username comes back, leaving items unchanged.
     */
    private void updateHistory(String username, String dt){
        Main.hCmd(Main.cmd_smenu_show_content);
        StructLoadHistory lh;
        synchronized(G.uiCollection) {
            G.uiCollection.resetMessages(username);
            lh = G.uiCollection.getParamsLoadHistoryServer(username, dt);
        }
        if(lh.iLoadCnt != 0 ) return;

        if(lh.username == null || lh.username.isEmpty()) return;

        // The network request runs outside the lock, so the collection is not held while waiting.
        MyJSONObject result = API.GetHistory(lh.username, lh.dtFrom, lh.dtTo, lh.limit);
        synchronized(G.uiCollection) {
            // The shared list is emptied in place, since the adapter may still hold the same list
            // object.
            if(items != null && items.size()>0) items.clear();
            G.uiCollection.LoadHistoryServer(username, result);
            items = G.uiCollection.GetMessages(username);
        }
        Main.hListner(0, null);
    }

    /**
     * Empties the shared list in place and the adapter, and clears cached image views with a null
     * username.
     */
    public void clearChat() {
        synchronized(G.uiCollection) {
            if(items != null && items.size()>0) items.clear();
        }
        ChatImageViewer.getInstance().ClearPoolView(null);
        adapter.Update(null);
    }

    /**
     * Full reload for the open chat. Older-history loading is re-enabled, keyboard and templates
     * close, the spinner starts and the task runs with the username and curUser.dt. dt is nulled
     * afterwards so that opening this user again does not start another reload.
     */
    public void UpdateHistory(){
        if(curUser == null ) return;
        LoadHistory.needLoadHistory = true;
        LoadHistory.prevLoadHistoryResult = 0;
        HideSoftKeyboard();
        ShowTempls(false);
        chatLoading(true);
        String [] param = new String[2];
        param[0] = curUser.username;
        param[1] = curUser.dt;

        (new UpdateHistory(this)).execute(param);
        curUser.dt = null;
    }

    /**
     * The spinner change is posted 100 ms later on the UI thread.
     */
    private void chatLoading(boolean v){
        AndroidUtilities.runOnUIThread( () -> {
            if(refresh!=null) refresh.setRefreshing(v);
        }, 100);
    }

    /**
     * Re-reads the open user's messages into the adapter after Update(username, -1). With bScTo it
     * scrolls to the bottom and hides both typing rows; without it the rows are redrawn from the
     * static typing state. Exceptions during the refresh are swallowed.
     */
    void UpdateChat( boolean bScTo ){

        if (curUser==null) return;
        synchronized(G.uiCollection) {
            if(curUser!=null) {
                try {
                    G.uiCollection.Update(curUser.username, -1);
                    items = G.uiCollection.GetMessages(curUser.username);
                    ChatImageViewer.getInstance().ClearPoolView(curUser.username);
                    adapter.Update(items);
                    if (bScTo) {
                        ScrollBottom();
                    }
                } catch (Exception ignore) {
                }
            }
        }
        if ( bScTo ) {
            ShowFooter("", null,"");
        } else{
            ShowFooter(clientTyping, typingOperator, operatorTyping);
        }

    }

    /**
     * Sends the stored templates of siteid to the template fragment under the collection lock.
     */
    void UpdateTemplates(String siteid){
        synchronized(G.uiCollection) {
            if(templs!=null)
                templs.Update(G.uiCollection.GetTempl(siteid));
        }
    }

    /**
     * Switches the screen to user. SavePosition first stores the previous chat's scroll and draft
     * and nulls curUser. Then the new draft is restored, read status sent, and templates and
     * search data set up; only after that does curUser become user. One of four loads follows.
     */
    void LoadMessages(UICollection.User user){

        SavePosition();
        HideSearchResTempls();

        SetSave(user);
        ShowFooter("", null,"");
        ShowChat(true);
        List<String> tt, ts, tn;

        synchronized(G.uiCollection) {
            UICollection.User u =  G.uiCollection.GetUser(user.username);
            // The last message id is reported as read only when it is positive.
            if( u !=null && adapter != null && u.lastMessageID > 0 )
                adapter.SetMessageReadStatus(u.orgid, u.siteid, u.talkid, u.username, String.valueOf(u.lastMessageID));

            if(templs!=null) {
                String t = G.uiCollection.GetTempl(user.siteid);
                // An empty string instead of null goes to the template fragment when the site has
                // no templates.
                templs.GenerateDataSet(t == null ? "" : t);
            }

            tt = G.uiCollection.GetTemplsText();
            ts = G.uiCollection.GetTemplsForSearch();
            tn = G.uiCollection.GetTemplsName();
        }
        if(app!=null){
            // Search data is initialised under its own lock with the template texts, search
            // strings and names read from the collection.
            synchronized(app.searchTempls){
                app.searchTempls.Init(tt, ts, tn);
            }
        }

        curUser = user;

        // A non-empty curUser.dt sends the user through UpdateHistory, which passes dt on for the
        // server range.
        if(curUser.dt !=null && !curUser.dt.isEmpty() ) {
            clearChat();
            UpdateHistory();
            return;
        }
        // lh_server marks history that must come from the server. The flag goes back to lh_null
        // before the task starts, so it acts once.
        if(curUser.loadhistory == UICollection.UserData.lh_server){
            chatLoading(true);
            curUser.loadhistory = UICollection.UserData.lh_null;
            clearChat();
            (new LoadMessUpdateHistory(this)).execute(new String[]{ curUser.username });
            return;
        }

        List<ChatAdapter.Item> loaded;
        synchronized (G.uiCollection) {
            loaded = G.uiCollection.GetMessages(user.username);
            items = loaded;
        }
        // More than 30 cached messages are shown with the short load and no spinner, e.g. 31 items
        // runs LoadMessages with "1".
        if(loaded !=null && loaded.size()>30){
            (new LoadMessages(this)).execute(new String[]{ user.username, "1" });
            return;
        }

        // A user not yet in mapLh gets the full load with the spinner on an empty list.
        if(mapLh.get(user.username) == null){
            chatLoading(true);
            clearChat();
            (new LoadMessages(this)).execute(new String[]{ user.username, ""});
            return;
        }

        // Otherwise the list is cleared and the short load runs.
        clearChat();
        (new LoadMessages(this)).execute(new String[]{ user.username, "1"});

    }

    /**
     * Closes the open chat. Sender views are reset, cached images dropped, curUser nulled, history
     * loading re-enabled, the adapter emptied and the placeholder shown.
     */
    void HideChat(){
        MessagesSender.ResetView();
        if(curUser != null)
            ChatImageViewer.getInstance().ClearPoolView(curUser.username);
        curUser = null;
        LoadHistory.needLoadHistory = true;
        LoadHistory.prevLoadHistoryResult = 0;
        if(adapter!=null)   adapter.Update(null);
        ShowChat(false);
    }

    /**
     * Closes the chat when username is the open one; returns whether it was.
     */
    boolean DeleteUser(String username){
        if( curUser != null && curUser.username.equals(username)) {
            HideChat();
            return true;
        }else
            return false;
    }

    /**
     * Closes the chat if any of usernames is open. Unlike the single-name version it does not
     * reset MessagesSender or the history-loading flags.
     */
    boolean DeleteUser(String[] usernames){
        if(curUser == null) return false;
        String cu = curUser.username;
        for(String username : usernames){
            if( cu.equals( username )) {

                ChatImageViewer.getInstance().ClearPoolView(username);
                adapter.Update(null);
                curUser = null;
                ShowChat(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the outgoing chat's first visible list position, that row's top offset (0 when no row
     * is laid out) and its draft text, then clears curUser. bTouch is reset so the next chat needs
     * a fresh touch before older history loads.
     */
    private void SavePosition(){

        if( curUser != null){
            View v = lv.getChildAt(0);
            mapPositions.put(curUser.username, new Integer[]{ lv.getFirstVisiblePosition(), v == null ? 0 : v.getTop() });
            mapTexts.put(curUser.username, etMessageText.getText().toString());
            curUser = null;
        }
        bTouch = false;
    }

    /**
     * Hides the search result strip and collapses its height to 1 px.
     */
    private void HideSearchResTempls(){
        if(llViewTempl != null){
            llViewTempl.setVisibility(View.GONE);
            if(llViewTempl.getLayoutParams() != null){
                llViewTempl.getLayoutParams().height = 1;
            }
        }
    }

    /**
     * bSearchTemplClick is set before the draft is put back, so restoring it neither triggers a
     * search nor sends on a trailing line break.
     */
    private void SetSave(UICollection.User user){

        if(user == null) return;

        String mess = mapTexts.get(user.username);
        bSearchTemplClick = true;
        if(mess != null)
            etMessageText.setText(mess);
        else
            etMessageText.setText("");

    }

    /**
     * Stores null rather than removing the key, which reads the same: the next open of this user
     * scrolls to the bottom.
     */
    public static void ResetPosiion(String username){
        mapPositions.put(username, null);
    }

    /**
     * Needs an attached activity; without one the keyboard is left as it is.
     */
    void HideSoftKeyboard() {

        FragmentActivity act = getActivity();
        if(act == null) return;
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(etMessageText.getApplicationWindowToken(), 0);

    }

    /**
     * Background half of UpdateHistory(): params are the username and an optional dt.
     * doInBackground returns the static items, without loading anything if the fragment is already
     * gone.
     */
    @SuppressWarnings({"ConstantConditions"})
    private static class UpdateHistory extends AsyncTask<String, Void, List<ChatAdapter.Item>> {
        private final WeakReference<Chat> mFrag;
        private String p_username, p_dt = null;

        private UpdateHistory(Chat frag) {
            mFrag = new WeakReference<Chat>(frag);
        }

        @Override
        protected List<ChatAdapter.Item> doInBackground(String... params) {
            Chat frag = mFrag.get();
            if(frag == null) return items;
            p_username = params[0];
            // dt is read only when exactly two params are passed.
            if (params.length == 2) p_dt = params[1];
            frag.updateHistory(p_username, p_dt);
            return items;
        }

        @Override
        protected void onPostExecute(List<ChatAdapter.Item> result) {
            Chat frag = mFrag.get();
            if(frag == null) return;

            // Forgets the saved position so this chat is shown from the bottom, stops the spinner,
            // and sends cmd_smenu_show_content again 100 ms later.
            mapPositions.put(p_username, null);
            ChatImageViewer.getInstance().ClearPoolView(p_username);
            frag.adapter.Update(result);
            if(result != null) frag.ScrollBottom();

            frag.chatLoading(false);
            AndroidUtilities.runOnUIThread(() -> Main.hCmd(Main.cmd_smenu_show_content), 100);
        }
    }

    /**
     * Index of categ in values, or 0 when values is null, empty or lacks it. For example,
     * ["a","b"] with "b" gives 1, with "c" gives 0.
     */
    private int getPos(String categ, String[] values) {
        if(values == null || values.length == 0) return 0;
        for(int i=0; i<values.length; i++){
            if(values[i].equals(categ)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Dialog to edit a template's category, name and text; SaveTempl treats a null or empty id as
     * adding a new template. values[0] holds the category names for the spinner, values[1] their
     * ids, and the spinner starts at categ's index.
     */
    void ShowTemplEdit(final String categ, final String id, final String name, String contentTexst) {
        Context context = getContext();
        if(context == null) return;

        if(curUser == null) return;
        Object[] values;
        Spinner spTempCateg;

        synchronized(G.uiCollection) {
            if(curUser == null) return;
            values = G.uiCollection.GetTemplsCateg(curUser.siteid);
        }
        if(values == null || values.length == 0) return;

        View dlgView  = mInflater.inflate( R.layout.dialog_templ_edit, mContainer, false);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, (String[]) values[0]);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spTempCateg = dlgView.findViewById(R.id.spTempCateg);
        spTempCateg.setAdapter(adapter);
        spTempCateg.setSelection( getPos(categ, (String[]) values[1]) );

        EditText etName = dlgView.findViewById(R.id.edName);
        EditText etContentTexst = dlgView.findViewById(R.id.edText);

        etName.setText(name);
        etContentTexst.setText(contentTexst);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setView(dlgView);
        dialog.setTitle(LocaleController.getString("redaktirovanie_shablona", R.string.redaktirovanie_shablona));


        final Object[] vals = values;
        dialog.setCancelable(false)
                .setNegativeButton(LocaleController.getString("otmenity", R.string.otmenity), (d,i) -> {} )
                .setPositiveButton(LocaleController.getString("sohranity", R.string.sohranity), (d,i) -> {
                    String templName = etName.getText().toString();
                    String templContent = etContentTexst.getText().toString();
                    String[] categIds = (String[]) vals[1];
                    int selected = spTempCateg.getSelectedItemPosition();
                    // A selected position equal to the number of ids maps to an empty category id;
                    // any other position takes the id at the same index.
                    String categId = selected == categIds.length ? "" : categIds[selected];

                    // Name, text and a signed-in open chat are checked in that order; only when
                    // all pass does SaveTempl run.
                    if (templName.isEmpty()) {
                        showDialog( Main.logout_title_1, LocaleController.getString("vvedite_imya_shablona", R.string.vvedite_imya_shablona) );

                    } else if (templContent.isEmpty()) {
                        showDialog( Main.logout_title_1, LocaleController.getString("vvedite_tekst_shablona", R.string.vvedite_tekst_shablona) );

                    } else if (curUser == null || Main.operAuth == null) {
                        showDialog( Main.logout_title_2, LocaleController.getString("oshibka_poprobuyte_povtority", R.string.oshibka_poprobuyte_povtority) );

                    } else {
                        showPrcessDialog();
                        new SaveTempl(getInstance(), curUser.siteid, categId, id, templName, templContent).execute();
                    }
                });
        bHideTempls = false;

        // Errors from show() are ignored, so in that case no dialog appears.
        try{ dialog.show(); }catch (Exception ignore){}
    }

    /**
     * Asks for confirmation before RemoveTempl deletes the template on the server and in the
     * collection.
     */
    void RemoveTempl(final String id, final String categ){
        if(curUser == null) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle( LocaleController.getString("trebuetsya_podtverghdenie", R.string.trebuetsya_podtverghdenie) );
        dialog.setMessage( LocaleController.getString("vy_uvereny_chto_hotite_udality_etot_shablon", R.string.vy_uvereny_chto_hotite_udality_etot_shablon) );
        dialog.setCancelable(false)
                .setNegativeButton( LocaleController.getString("otmenity", R.string.otmenity), (d,i) -> d.cancel() )
                .setPositiveButton( LocaleController.getString("prodolghity", R.string.prodolghity), (d,i) -> {
                    if(curUser == null || Main.operAuth == null){
                        showDialog( Main.logout_title_2, LocaleController.getString("oshibka_poprobuyte_povtority", R.string.oshibka_poprobuyte_povtority) );
                    } else {
                        showPrcessDialog();
                        new RemoveTempl(getInstance(), curUser.siteid, id, categ).execute();
                    }
                    d.cancel();
                });
        try{ dialog.show(); }catch (Exception ignore){}
    }

    /**
     * Updates the typing rows. For each side, null leaves the row as it is, empty hides it and
     * clears the static copy, and text shows it and schedules a 5 s reset. Operator typing scrolls
     * to the bottom at once and returns. Client typing alone scrolls at the end, e.g. ("typing",
     * null, null) shows the client row and then scrolls.
     */
    @SuppressWarnings("SameParameterValue")
    void ShowFooter(String clientTyping, UICollection.Operator operator, String operatorTyping){
        boolean bMustScrollToNewValues = false;

        if(clientTyping != null) {
            if (!clientTyping.isEmpty()) {
                typingClientText.setText(clientTyping);
                typingClientRow.setVisibility(View.VISIBLE);
                Chat.clientTyping = clientTyping;
                bMustScrollToNewValues = true;
                delayedResetTyping();
            } else {
                typingClientRow.setVisibility(View.GONE);
                Chat.clientTyping = null;
            }
        }
        if(operatorTyping != null) {
            if (!operatorTyping.isEmpty()) {
                typingOperatorText.setText(operatorTyping);
                // operator must not be null whenever operatorTyping is non-empty.
                typingOperatorName.setText(operator.sFio);
                Avatar.Set(operator, typingOperatorAvatar);
                typingOperatorRow.setVisibility(View.VISIBLE);
                Chat.operatorTyping = operatorTyping;
                typingOperator = operator;
                delayedResetTyping();
                ScrollBottom();
                return;
            } else {
                typingOperatorRow.setVisibility(View.GONE);
                Chat.operatorTyping = null;
                typingOperator = null;
            }
        }
        if(bMustScrollToNewValues) ScrollBottom();
    }

    /**
     * Cancels the pending reset, if any, and forgets it; errors from the cancel are ignored.
     */
    public void stopDelayedResetTyping() {
        if(delayedResetTyping != null) {
            try {
                AndroidUtilities.cancelRunOnUIThread(delayedResetTyping);
            } catch (Exception ignored) {
            }
            delayedResetTyping = null;
        }
    }

    /**
     * Restarts the 5 s timer. The pending reset is cancelled first, so the rows stay visible until
     * 5 s after the latest typing update.
     */
    public void delayedResetTyping(){
        stopDelayedResetTyping();
        try {
            delayedResetTyping = () -> ShowFooter("", null, "");
            AndroidUtilities.runOnUIThread( delayedResetTyping, 5000L );
        }catch (Exception ignored){}
    }

    // 0 - отпр. аутентичные SMS
    // 1 - отпр. аутентичное еmail
    // 2 - комментарий по клиенту
    private void showProcDialog(int dialogType, String title, List<String[]> src, String mess, String username, boolean showCmnt) {

        // Builds one dialog for all three kinds. The views are prepared per kind, and the positive
        // button checks the kind again to validate the text and start SendSms, SendEmail or
        // SendComment. showCmnt false hides the finish checkbox.
        View dlgView  = mInflater.inflate( R.layout.dialog_proc_question, mContainer, false);
        Spinner spList = dlgView.findViewById(R.id.spList);
        EditText edText = dlgView.findViewById(R.id.edText);
        LinearLayout llMessage = dlgView.findViewById(R.id.llMessage);
        CheckBox cbFinsh = dlgView.findViewById(R.id.checkbox);
        CheckBox cbSendDialogEmail = dlgView.findViewById(R.id.checkboxSendDialog);

        // For e-mail, ticking the extra checkbox fills edText with a letter that ShowProcEmail
        // builds for curUser; unticking clears the field.
        if (dialogType == procq_sendemail) {
            cbSendDialogEmail.setVisibility(View.VISIBLE);
            cbSendDialogEmail.setOnClickListener( v -> {
                if(cbSendDialogEmail.isChecked()){
                    showPrcessDialog();
                    (new ShowProcEmail(this, new StrGen().g( LocaleController.getString("otpravka_pisyma_na", R.string.otpravka_pisyma_na), " ", curUser.email ), curUser.siteid
                            , curUser.username, curUser.haveNoAnswer, edText))
                            .execute(curUser.username, Main.operAuth.sOperatorChannel, Main.operAuth.sJabber, Main.operAuth.sJabberPassword);

                } else{
                    edText.setText("");
                }
            });
        } else{
            cbSendDialogEmail.setVisibility(View.GONE);
        }

        // Without showCmnt the finish checkbox is hidden, so it stays unticked and finish is sent
        // as 0.
        if(!showCmnt) cbFinsh.setVisibility(View.GONE);

        Context context = getContext();
        if(context == null) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(dlgView);
        dialog.setTitle(title);

        // SMS and e-mail need sender sources; with null src an error is shown and no dialog opens.
        if (dialogType == procq_sendsms ) {
            if (src == null) {
                showDialog(Main.logout_title_1, LocaleController.getString("net_dostupnogo_imeni_otpravitelya", R.string.net_dostupnogo_imeni_otpravitelya) );
                return;
            }
            edText.setHint(LocaleController.getString("vvedite_tekst_smssoobscheniya", R.string.vvedite_tekst_smssoobscheniya));
            edText.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) { }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

            // The spinner lists the first field of each source, e.g. {"Shop"} shows "Shop".
            String[] items = new String[src.size()];
            int index = 0;
            for (String[] item : src) {
                items[index] = item[0];
                index++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spList.setAdapter(adapter);
            spList.setSelection(0);

            // A kind-specific phrase is appended to the finish checkbox label.
            cbFinsh.setText(sg.g( cbFinsh.getText().toString(), LocaleController.getString("posle_otpravki_sms", R.string.posle_otpravki_sms) ));

        } else if (dialogType == procq_sendemail) {
            if (src == null) {
                showDialog(Main.logout_title_1, LocaleController.getString("net_dostupnogo_imeni_otpravitelya", R.string.net_dostupnogo_imeni_otpravitelya) );
                return;
            }
            StrGen sg = new StrGen();
            String[] items = new String[src.size()];
            int index = 0;
            for (String[] item : src) {
                // E-mail sources are shown as "first, second", e.g. {"A","B"} gives "A, B"; only
                // the first field is sent as the source.
                items[index] = sg.g( item[0], ", ", item[1] );
                index++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spList.setAdapter(adapter);
            spList.setSelection(0);

            // Holds the prefilled letter from ShowProcEmail in a smaller font with up to 10 lines.
            edText.setText(mess);
            edText.setTextSize(12);
            edText.setMaxLines(10);

            cbFinsh.setText(sg.g( cbFinsh.getText().toString(), LocaleController.getString("posle_otpravki_pisyma", R.string.posle_otpravki_pisyma) ));
            llMessage.setVisibility(View.GONE);

        } else if (dialogType == procq_addcomment) {
            // Comments have no source list, so the spinner is hidden.
            edText.setHint(LocaleController.getString("vvedite_tekst_kommentariya", R.string.vvedite_tekst_kommentariya));
            cbFinsh.setText(sg.g( cbFinsh.getText().toString(), LocaleController.getString("posle_otpravki_kommentariya", R.string.posle_otpravki_kommentariya) ));
            llMessage.setVisibility(View.GONE);
            spList.setVisibility(View.GONE);
        } else {
            return;
        }

        dialog.setCancelable(false)
                .setNegativeButton( LocaleController.getString("otmenity", R.string.otmenity), (d,i) -> d.cancel() )
                .setPositiveButton( LocaleController.getString("otpravity", R.string.otpravity), (d,i) -> {

                    String messText;
                    String jabber;

                    if (dialogType == procq_sendsms) {
                        messText = edText.getText().toString().trim();
                        if (messText.isEmpty()) {
                            showDialog( Main.logout_title_1, LocaleController.getString("vvedite_tekst_soobscheniya", R.string.vvedite_tekst_soobscheniya) );
                        }else{
                            if (Main.operAuth != null) {

                                showPrcessDialog();

                                // The chosen spinner position is looked up in src; an out-of-range
                                // position or an empty entry sends an empty source.
                                int pos = spList.getSelectedItemPosition();

                                jabber = "";
                                if (pos >= 0 && src.size() > pos ) {
                                    String[] jAccount = src.get(pos);
                                    if (jAccount != null && jAccount.length > 0) {
                                        jabber =  jAccount[0];
                                    }
                                }
                                new SendSms(getInstance(), username, cbFinsh.isChecked() ? 1 : 0, jabber, messText ).execute();
                            }
                        }
                    } else if (dialogType == procq_sendemail) {
                        messText = edText.getText().toString().trim();
                        if (messText.isEmpty()) {
                            showDialog( Main.logout_title_1, LocaleController.getString("vvedite_tekst_soobscheniya", R.string.vvedite_tekst_soobscheniya) );
                        } else{
                            if (Main.operAuth != null) {

                                showPrcessDialog();

                                jabber = "";
                                if ( src.size() > spList.getSelectedItemPosition() ) {
                                    String[] jAccount = src.get(spList.getSelectedItemPosition() );
                                    if (jAccount != null && jAccount.length > 0) {
                                        jabber =  jAccount[0];
                                    }
                                }
                                new SendEmail(getInstance(), username, cbFinsh.isChecked() ? 1 : 0, jabber, messText).execute();
                            }
                        }
                    } else if (dialogType == procq_addcomment) {
                        messText = edText.getText().toString().trim();
                        if (messText.isEmpty()) {
                            showDialog( Main.logout_title_1, LocaleController.getString("vvedite_tekst_kommentariya", R.string.vvedite_tekst_kommentariya) );
                        } else {
                            if (Main.operAuth != null) {
                                showPrcessDialog();
                                // With finish ticked, the comment also becomes a local chat
                                // message: the text, a newline, then the localized closing line.
                                // Unticked gives "", and SendComment then adds nothing to the
                                // chat.
                                String messAuthomatic = (cbFinsh.isChecked()) ? String.format("%s\n%s", messText, LocaleController.getString("vopros_zavershen", R.string.vopros_zavershen)) : "";
                                (new SendComment(getInstance(), username, cbFinsh.isChecked() ? 1 : 0, messText, messAuthomatic)).execute();
                            }
                        }
                    }

                    // The dialog closes even when validation failed and an error dialog was
                    // opened.
                    d.cancel();
                });

        try{ dialog.show(); }catch (Exception ignore){}

    }

    void ShowSendSMS(UICollection.User user) {
        // A null user means the open chat's client.
        user = getCurUser(user);
        if(user == null) return;
        List<String[]> mainSrc;

        synchronized(G.uiCollection) {
            mainSrc = G.uiCollection.GetPhoneSrc();
        }
        showProcDialog(procq_sendsms, new StrGen().g(LocaleController.getString("otpravka_sms_na_nomer", R.string.otpravka_sms_na_nomer), " ", user.phone ), mainSrc, "", user.username, user.haveNoAnswer);
    }

    void SendEmail(UICollection.User user) {
        user = getCurUser(user);
        if(user == null) return;
        List<String[]> mailSrc;
        synchronized(G.uiCollection) {
            mailSrc = G.uiCollection.GetEmailSrc();
        }

        // Plain e-mail dialog with an empty text; ShowEmailSend instead first builds a letter from
        // the chat history.
        showProcDialog(procq_sendemail, StrGen.G(LocaleController.getString("otpravka_pisyma_na", R.string.otpravka_pisyma_na), " ", user.email), mailSrc, "", user.username, user.haveNoAnswer);

    }

    void ShowEmailSend(UICollection.User user) {
        if (Main.operAuth == null) return;

        user = getCurUser(user);
        if(user == null) return;

        // ShowProcEmail is given no field, so when the letter is ready it opens the e-mail dialog
        // with it.
        showPrcessDialog();
        (new ShowProcEmail(this, new StrGen().g( LocaleController.getString("otpravka_pisyma_na", R.string.otpravka_pisyma_na), " ", user.email )
                , user.siteid, user.username, user.haveNoAnswer, null))
                .execute(user.username, Main.operAuth.sOperatorChannel, Main.operAuth.sJabber, Main.operAuth.sJabberPassword);

    }

    void ShowMarkSend(UICollection.User user) {
        user = getCurUser(user);
        if(user == null) return;

        // Comment dialog without sources.
        showProcDialog(procq_addcomment, LocaleController.getString("ostavity_kommentariy_po_etomu_klientu", R.string.ostavity_kommentariy_po_etomu_klientu), null, "", user.username, user.haveNoAnswer);
    }

    void ShowCompleteQSend( UICollection.User user ){
        if (Main.operAuth == null) return;
        user = getCurUser( user );
        if(user == null) return;
        showPrcessDialog();
        // Finishes the question of one client; FinishNotAnswered refreshes the contact lists on
        // success.
        new FinishNotAnswered(this,  user.username ).execute();
    }

    void ShowCompleteQAll(){
        if (Main.operAuth == null) return;

        showPrcessDialog();
        // Finishes the questions of all unanswered clients.
        new FinishAllNotAnswered( this ).execute();
    }

    void SendToCrm(){
        if( curUser == null ) return;

        showPrcessDialog();
        // The CRM request only shows and hides the progress dialog; its response is not checked.
        new SendToCrm(this, curUser.username).execute();
    }

    public void setDialogButtonsColor(AlertDialog dialog, Context context) {
        // Colors the negative and positive buttons. A button that does not exist yet, as before
        // show(), is null and skipped, which is why CreateRemind calls this after show().
        setDialogButtonsColor(context, dialog.getButton(AlertDialog.BUTTON_NEGATIVE), dialog.getButton(AlertDialog.BUTTON_POSITIVE));

    }

    public void setDialogButtonsColor(androidx.appcompat.app.AlertDialog dialog, Context context) {
        setDialogButtonsColor(context, dialog.getButton(AlertDialog.BUTTON_NEGATIVE), dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private void setDialogButtonsColor(Context context, Button... buttons) {
        for (Button button : buttons) {
            if (button != null) {
                button.setTextColor(context.getResources().getColor(R.color.dialogButton));
            }
        }
    }


    void CreateRemind(){
        // Reminder dialog for the open client; free accounts get the paid-feature dialog instead.
        // The date and time fields start at the current moment, cannot be typed into and open
        // pickers. The two Calendars keep the picked values between openings.
        if(curUser == null) {
            return;
        } else if(curUser.bFree) {
            Main.hCmd(Main.cmd_show_paid_dialog);
            return;
        }

        View dlgView  = mInflater.inflate( R.layout.dialog_create_remind, mContainer, false);
        TextView titleDatePicker = dlgView.findViewById(R.id.titleDatePicker);
        EditText textDatePicker = dlgView.findViewById(R.id.textDatePicker);
        TextView titleTimePicker = dlgView.findViewById(R.id.titleTimePicker);
        EditText textTimePicker = dlgView.findViewById(R.id.textTimePicker);

        final Calendar myCalendar = Calendar.getInstance();
        String myFormatD = "dd.MM.yyyy";
        // Locale.US keeps the digits and the dd.MM.yyyy layout fixed whatever the device language.
        SimpleDateFormat sdfD = new SimpleDateFormat(myFormatD, Locale.US);
        textDatePicker.setText(sdfD.format(myCalendar.getTime()));

        DatePickerDialog.OnDateSetListener onDateSet = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            String myFormatD1 = "dd.MM.yyyy";
            SimpleDateFormat sdfD1 = new SimpleDateFormat(myFormatD1, Locale.US);
            textDatePicker.setText(sdfD1.format(myCalendar.getTime()));

        };

        final Calendar myCalendarTimePicker = Calendar.getInstance(TimeZone.getDefault());
        TimePickerDialog.OnTimeSetListener onTimeSet = (view, hourOfDay, minute) -> {
            myCalendarTimePicker.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendarTimePicker.set(Calendar.MINUTE, minute);
            String myFormatT = "HH:mm";
            SimpleDateFormat sdfT = new SimpleDateFormat(myFormatT, Locale.US);
            textTimePicker.setText(sdfT.format(myCalendarTimePicker.getTime()));
        };
        String myFormatT = "HH:mm";
        SimpleDateFormat sdfT = new SimpleDateFormat(myFormatT, Locale.US);
        textTimePicker.setText(sdfT.format(myCalendarTimePicker.getTime()));


        final DatePickerDialog dateP = new DatePickerDialog(Main.Instance, onDateSet, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));

        // true picks 24-hour mode, matching the HH:mm field.
        final TimePickerDialog timeP = new TimePickerDialog(Main.Instance, onTimeSet, myCalendarTimePicker.get(Calendar.HOUR_OF_DAY),
                myCalendarTimePicker.get(Calendar.MINUTE), true);


        View.OnClickListener lDate = v -> {
            dateP.show();
            setDialogButtonsColor(dateP, Main.Instance);
        };
        View.OnClickListener lTime = v -> {
            timeP.show();
            setDialogButtonsColor(timeP, Main.Instance);
        };

        titleDatePicker.setOnClickListener(lDate);
        textDatePicker.setOnClickListener(lDate);
        // The fields are not focusable by touch, so a tap opens the picker instead of the
        // keyboard.
        textDatePicker.setFocusableInTouchMode(false);

        titleTimePicker.setOnClickListener(lTime);
        textTimePicker.setOnClickListener(lTime);
        textTimePicker.setFocusableInTouchMode(false);

        EditText textRemind = dlgView.findViewById(R.id.textRemind);

        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        dlg.setView(dlgView);
        dlg.setTitle( LocaleController.getString("sozdat_sebe_napominaniye", R.string.sozdat_sebe_napominaniye) );
        dlg.setCancelable(true)
                .setNegativeButton(LocaleController.getString("otmenity", R.string.otmenity), (d,i) -> d.cancel())
                .setPositiveButton(LocaleController.getString("sozdat", R.string.sozdat), (d,i) -> {

                    String hours = "";
                    String minutes = "";

                    // "09:30" splits into hours "09" and minutes "30"; text without ":" sends both
                    // as empty strings.
                    String[] time_parts = textTimePicker.getText().toString().split(":");

                    if(time_parts.length > 1){
                        hours = time_parts[0];
                        minutes = time_parts[1];
                    }

                    showPrcessDialog();
                    API.CreateNotification(curUser.username, textDatePicker.getText().toString(), hours, minutes, textRemind.getText().toString(),
                            String.valueOf(TimeZone.getDefault().getRawOffset() / 3600000 ),
                            (res, descr, response1) -> AndroidUtilities.runOnUIThread( () -> {
                                hideProcessDialog();
                                // Code 1 counts as success; the server's descr is shown in either
                                // case, under a different title.
                                if(res!=1)  showDialog( LocaleController.getString("oshibka", R.string.oshibka) , descr);
                                else        showDialog( LocaleController.getString("chat_message", R.string.chat_message) , descr);
                            }) );
                    d.cancel();
                });

        try{ dlg.show(); }catch (Exception ignore){}
    }

    void CloseDialog(){
        showPrcessDialog();
        // Asks the server to close the open client's dialog and shows its answer.
        API.CloseDialog( curUser.username, (res, descr, response) -> AndroidUtilities.runOnUIThread( () -> {
            hideProcessDialog();
            if(res!=1)  showDialog( LocaleController.getString("oshibka", R.string.oshibka) , descr);
            else        showDialog( LocaleController.getString("chat_message", R.string.chat_message) , descr);
        }) );
    }

    void ShareDialog(){
        // Shares the client's link as plain text through the system chooser; nothing happens
        // without an open chat or with an empty link.
        if (curUser == null || curUser.linkToClientInApplication.isEmpty()) {
            return;
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, curUser.linkToClientInApplication);
        startActivity(Intent.createChooser(sendIntent, LocaleController.getString("podelitsya", R.string.podelitsya) ));
    }

    public void RitoricQuestion(){
        // Sends the request for the open user and shows an error only when the server reports one.
        showPrcessDialog();
        new RitoricQuestion(this).execute();
    }

    ////////////// отправка файла ////////////////////////////


    private String checkFile(String path){
        // Returns an empty string when the file exists, is readable and is at most 10485760 bytes
        // (10 × 1024 × 1024). Otherwise it returns a localized reason, or the exception text if
        // File access throws.
        try {
            File f = new File(path);
            if (!f.exists()) {
                return LocaleController.getString("fail_ne_sushestvuet", R.string.fail_ne_sushestvuet);
            } else if (!f.canRead()) {
                return LocaleController.getString("ne_udayetsya_prochitat_fayl", R.string.ne_udayetsya_prochitat_fayl);
            } else if ( f.length() > 10485760L ) {
                return LocaleController.getString("razmer_fayla_ne_dolzhen_prevyshat_10_mb", R.string.razmer_fayla_ne_dolzhen_prevyshat_10_mb);
            }
        }catch (Exception ex){
            return String.format("%s : %s", LocaleController.getString("net_dostupa_k_faylu", R.string.net_dostupa_k_faylu), ex.toString() );
        }

        return "";
    }


    // по очереди пробуем разные способы получения пути к файлу, в конце - через PickiT
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // path1 holds the candidate path from each resolver in turn.
        String path1 = "";

        // -1 is Activity.RESULT_OK; a cancelled pick or missing data does nothing.
        if(resultCode == -1 && data != null) {
            Uri uri = data.getData();
            if(uri == null) return;

            // Each resolver is tried in turn: an exception is logged, a null result counts as
            // empty, and the first path that passes checkFile and is scheduled by sendFile ends
            // the method.
            try {
                path1 = RealPathUtil.getRealPath1(App.applicationContext, uri);
            }catch (Exception ex){FileLog.e(ex.toString());}

            if (path1 == null) path1 = "";

            if (!path1.isEmpty()){
                if(checkFile(path1).isEmpty()){
                    // isException false, so a failure here is only logged while the next resolver
                    // gets its turn.
                    if(sendFile(path1, false))
                        return;
                }
            }

            try {
                path1 = RealPathUtil.getRealPath2(App.applicationContext, uri);
            }catch (Exception ex){FileLog.e(ex.toString());}

            if (path1 == null) path1 = "";

            if (!path1.isEmpty()){
                if(checkFile(path1).isEmpty()){
                    if(sendFile(path1, false))
                        return;
                }
            }

            try {
                path1 = RealPathUtil.getRealPath3(uri);
            }catch (Exception ex){FileLog.e(ex.toString());}

            if (path1 == null) path1 = "";

            if (!path1.isEmpty()){
                if(checkFile(path1).isEmpty()){
                    if(sendFile(path1, false))
                        return;
                }
            }

            try {
                path1 = RealPathUtil.getRealPath4(uri);
            }catch (Exception ex){FileLog.e(ex.toString());}

            if (path1 == null) path1 = "";

            if (!path1.isEmpty()){
                if(checkFile(path1).isEmpty()){
                    if(sendFile(path1, false))
                        return;
                }
            }

            try {
                path1 = RealPathUtil.getRealPathFromURI(App.applicationContext, uri);
            }catch (Exception ex){FileLog.e(ex.toString());}

            if (path1 == null) path1 = "";

            if (!path1.isEmpty()){
                if(checkFile(path1).isEmpty()){
                    if(sendFile(path1, false))
                        return;
                }
            }

            // Last resort: PickiT reports back through PickiTonCompleteListener, where failures
            // are shown to the user.
            pickiT.getPath(uri, Build.VERSION.SDK_INT);

        }
    }

    /**
     * Checks path again and posts the send 100 ms later on the UI thread; true means the send was
     * scheduled. Failures go to a dialog when isException is true, as for PickiT's result, and are
     * only logged otherwise.
     */
    private boolean sendFile(final String path, final boolean isException) {

        try {
            if (path != null && !path.isEmpty()) {
                String msgErr = checkFile(path);
                if(msgErr.isEmpty()){
                    // No answer variant is passed, so a client with variants first gets the menu,
                    // which keeps path in answerVariantsFilename.
                    AndroidUtilities.runOnUIThread(() -> sendMessage(null, path, null), 100);

                    return true;
                } else if(isException){
                    AndroidUtilities.runOnUIThread(() -> showDialog( LocaleController.getString("oshibka", R.string.oshibka) , String.format("%s\n\n%s", msgErr, path) ), 100);
                } else{
                    FileLog.e(String.format( "%s : %s", msgErr, path) );
                }

            } else if(isException){
                AndroidUtilities.runOnUIThread(() -> showDialog( LocaleController.getString("oshibka", R.string.oshibka) , String.format("%s : %s : %s", LocaleController.getString("net_dostupa_k_faylu", R.string.net_dostupa_k_faylu), "path != null && !path.isEmpty()", path ) ), 100);
            } else{
                FileLog.e(String.format( "%s : %s : %s", LocaleController.getString("net_dostupa_k_faylu", R.string.net_dostupa_k_faylu), "path.isEmpty()", path) );
            }

        } catch (final Exception ex) {

            if (isException)
                AndroidUtilities.runOnUIThread(() -> showDialog( LocaleController.getString("oshibka", R.string.oshibka)
                        , String.format("%s\n\n%s\n\n%s", LocaleController.getString("net_dostupa_k_faylu", R.string.net_dostupa_k_faylu), ex.toString(), path)), 100);
            else
                FileLog.e(String.format("%s : %s : %s", LocaleController.getString("net_dostupa_k_faylu", R.string.net_dostupa_k_faylu), ex.toString(), path));

        }

        return false;

    }



    /**
     * Client the picker was opened for; sendMessage refuses a file arriving while another chat is
     * open, then clears it.
     */
    public static String usernameNeedSendFile = "";

    void SendPhoto() {

        // Opens the document picker for images after the permission check, recording the client
        // the photo is meant for.
        if (AndroidUtilities.CheckAppPermission(send_photo)) {

            try {

                if (curUser == null) return;

                Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                photoPickerIntent.setType("image/*");

                usernameNeedSendFile = curUser.username;
                startActivityForResult(photoPickerIntent, send_photo);

            } catch (Exception ex) {
                AndroidUtilities.runOnUIThread(() -> showDialog(LocaleController.getString("oshibka", R.string.oshibka), String.format("SendPhoto: %s", ex.toString())), 100);
            }
        } else{
            AndroidUtilities.runOnUIThread(() -> showDialog( LocaleController.getString("oshibka", R.string.oshibka), "Нет доступа к файловому хранилищу"), 100);
        }
    }

    void SendFile() {

        // Same as SendPhoto for any file type; an exception is only logged.
        if (AndroidUtilities.CheckAppPermission(send_file)) {

            try {

                Intent filePickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                filePickerIntent.setType("*/*");

                usernameNeedSendFile = curUser.username;
                startActivityForResult(filePickerIntent, send_file);

            } catch (Exception ex) {
                FileLog.e(ex);
            }
        }
    }

    ///////////////////////////////////////////////////////

    public void SendRate(){
        // Free accounts get the paid-feature dialog, and the request is still sent afterwards when
        // operAuth exists.
        if(curUser == null) return;

        if(curUser.bFree) Main.hCmd(Main.cmd_show_paid_dialog);

        if (Main.operAuth == null) return;

        showPrcessDialog();
        new SendRate(this, curUser.username).execute();
    }

    /**
     * Dialog to send a data form (category_is_form) or an info tab from the site's lists. The
     * spinner holds the tab titles plus a placeholder title at the end. A tab counts as chosen
     * only after its selection has been copied into curTab, which the positive button checks
     * through bInit.
     */
    private void ShowTab( final UICollection.User curUser, boolean category_is_form ) {

        if(curUser == null) return;
        if(Chat.curUser.bFree) {
            Main.hCmd(Main.cmd_show_paid_dialog);
        }

        List<Tab> tabs;
        synchronized(G.uiCollection) {
            if( category_is_form )
                tabs = G.uiCollection.GetForms(curUser.siteid);
            else
                tabs = G.uiCollection.GetHtmls(curUser.siteid);
        }

        if(tabs == null || tabs.size() == 0) return;

        View dlgView  = mInflater.inflate( R.layout.chat_dialog_tabs, null);
        final Tab curTab = new Tab();

        Spinner spForm = dlgView.findViewById(R.id.spForm);
        spForm.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {

                // Positions past the tab list, such as the placeholder, leave curTab as it was.
                if(tabs.size() <= position ) return;
                Tab t = tabs.get(position);
                if(t == null ) return;
                curTab.Update(t);
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) { }
        });

        Spinner spViewType = dlgView.findViewById(R.id.spViewType);
        Context context = getContext();
        if(context == null) return;

        spViewType.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                new String[]{ LocaleController.getString("srazu_otkryty", R.string.srazu_otkryty),
                              LocaleController.getString("otobrazity_knopku_v_chate", R.string.otobrazity_knopku_v_chate) }));

        // strings has len + 1 entries: titles at 0 to len - 1 and the placeholder at len, e.g. 2
        // tabs give ["A", "B", placeholder].
        int len = tabs.size();
        String[] strings = new String[len+1];
        if(category_is_form) {
            strings[len] = LocaleController.getString("forma_sbora_dannyh", R.string.forma_sbora_dannyh);
        }else{
            strings[len] = LocaleController.getString("informacionnaya_vkladka", R.string.informacionnaya_vkladka);
        }
        for(int i=0; i<tabs.size(); i++){
            strings[i] = tabs.get(i).title;
        }

        AdapterSpWhithHint dataAdapter = new AdapterSpWhithHint(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, "");
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dataAdapter.Update(strings);
        spForm.setAdapter(dataAdapter);
        // The first selection is the position equal to the adapter's count.
        spForm.setSelection(dataAdapter.getCount());

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setView(dlgView);

        if(category_is_form)
            dialog.setTitle( LocaleController.getString("otpravka_formy_sbora_dannyh", R.string.otpravka_formy_sbora_dannyh));
        else
            dialog.setTitle( LocaleController.getString("otpravka_informacionnoy_vkladki", R.string.otpravka_informacionnoy_vkladki));

        dialog.setCancelable(false)
                .setNegativeButton( LocaleController.getString("otmenity", R.string.otmenity), (d,i) -> d.cancel() )
                .setPositiveButton( LocaleController.getString("otpravity", R.string.otpravity), (d,i) -> {

                    if(!curTab.bInit) {
                        if( category_is_form )
                            showDialog( Main.logout_title_1, LocaleController.getString("ukaghite_formu_sbora_dannyh", R.string.ukaghite_formu_sbora_dannyh) );
                        else
                            showDialog(Main.logout_title_1, LocaleController.getString("ukaghite_informacionnuyu_vkladku", R.string.ukaghite_informacionnuyu_vkladku));
                        return;

                    } else if(Main.operAuth == null) return;

                    String id = curTab.id;
                    String type = category_is_form ? "form" : "html";
                    // View-type position 0 sends "show" and position 1 sends "button".
                    String pos = spViewType.getSelectedItemPosition() == 0 ? "show" : "button";
                    String mess = String.format( category_is_form ? templ_form : templ_html
                            , curTab.title);

                    // With answer variants the variant dialog takes over sending, so this dialog
                    // is not cancelled here.
                    if(curUser.answerVariants.length() > 0){
                        showAnswerVariantDialog(curUser, id, type, "", "", pos, mess, "");
                    } else {
                        showPrcessDialog();
                        new SendTab(getInstance(), curUser.username, id, type, "", "", pos, mess, "", null).execute();
                        d.cancel();
                    }

                });

        try{ dialog.show(); }catch (Exception ignore){}

    }

    /**
     * Payment dialog with payment form, sum mode, optional sum, view type and comment. The sum
     * field's visibility follows the chosen form and sum mode, and the form spinner uses the same
     * placeholder scheme as ShowTab.
     */
    private void ShowPayment( final UICollection.User cur_user ) {

        if(cur_user == null) return;
        Context context = getContext();
        if(context == null) return;

        if(curUser.bFree) {
            Main.hCmd(Main.cmd_show_paid_dialog);
        }

        List<Tab> tabs;
        synchronized(G.uiCollection) {
            tabs = G.uiCollection.GetPayments(cur_user.siteid);
        }

        if(tabs == null || tabs.size() == 0) return;

        View dlgView  = mInflater.inflate( R.layout.chat_dialog_payment, null);

        Spinner spPaySumm = dlgView.findViewById(R.id.spPaySumm);
        EditText edSumm = dlgView.findViewById(R.id.edSumm);
        Spinner spPayForm = dlgView.findViewById(R.id.spPayForm);
        EditText edComment = dlgView.findViewById(R.id.edComment);

        final Tab curTab = new Tab();

        // Picking a form copies it into curTab and replaces the sum-mode choices with the form's
        // GetSumPay list. The sum field then shows when IsStOperator is true.
        spPayForm.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if(tabs.size() <= position ) return;
                Tab t = tabs.get(position);
                if(t == null ) return;
                curTab.Update( t );
                if(context == null) return;

                String[] aSumPay = t.GetSumPay();
                if(aSumPay == null) return;

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_dropdown_item, aSumPay);
                spPaySumm.setAdapter(dataAdapter);
                edSumm.setVisibility( t.IsStOperator() ? View.VISIBLE : View.GONE );
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {

            }
        });

        // Before a form is chosen, only position 1 of the two default choices shows the sum field.
        // After that, 0 follows IsStOperator, 1 shows it and any other position hides it.
        spPaySumm.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if(!curTab.bInit) {
                    edSumm.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                } else{
                    if(position == 0){
                        edSumm.setVisibility( curTab.IsStOperator() ? View.VISIBLE : View.GONE);
                    } else if(position == 1) {
                        edSumm.setVisibility( View.VISIBLE );
                    } else{
                        edSumm.setVisibility( View.GONE );
                    }
                }
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        // The sum field starts hidden until a form or sum mode asks for it.
        edSumm.setVisibility(View.GONE);

        Spinner spViewType = dlgView.findViewById(R.id.spViewType);

        ArrayAdapter<String> aStSumms = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                new String[]{ LocaleController.getString("summu_zadaet_klient", R.string.summu_zadaet_klient),
                              LocaleController.getString("ukazaty_summu_scheta_samostoyatelyno", R.string.ukazaty_summu_scheta_samostoyatelyno)});

        ArrayAdapter<String> aStViewPress = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                new String[]{ LocaleController.getString("srazu_otkryty", R.string.srazu_otkryty),
                              LocaleController.getString("otobrazity_knopku_v_chate", R.string.otobrazity_knopku_v_chate)});

        spPaySumm.setAdapter(aStSumms);
        spViewType.setAdapter(aStViewPress);

        int len = tabs.size();

        String[] strings = new String[len+1];
        strings[len] = LocaleController.getString("forma_oplaty", R.string.forma_oplaty);
        for(int i=0; i<tabs.size(); i++){
            strings[i] = tabs.get(i).title;
        }

        AdapterSpWhithHint dataAdapter = new AdapterSpWhithHint(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, "");
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dataAdapter.Update(strings);
        spPayForm.setAdapter(dataAdapter);
        spPayForm.setSelection(dataAdapter.getCount());


        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setView(dlgView);
        dialog.setTitle( LocaleController.getString("mymenu_payment", R.string.mymenu_payment) );

        dialog.setCancelable(false)
                .setNegativeButton( LocaleController.getString("otmenity", R.string.otmenity), (d,i) -> d.cancel() )
                .setPositiveButton( LocaleController.getString("otpravity", R.string.otpravity), (d,i) -> {

                    if(!curTab.bInit) {
                        showDialog( Main.logout_title_1, LocaleController.getString("ukaghite_formu_oplaty", R.string.ukaghite_formu_oplaty) );
                        return;
                    }else
                        if(edSumm.getText().toString().isEmpty() &&
                                ( curTab.IsStOperator() || spPaySumm.getSelectedItemPosition() == 1) ){
                            showDialog( Main.logout_title_1, LocaleController.getString("ne_peredana_summa_plategha", R.string.ne_peredana_summa_plategha));
                            return;
                        } else if(Main.operAuth == null) return;

                    String id = curTab.id;
                    // The sum type is taken from the chosen form for the selected sum-mode
                    // position.
                    String sumType = curTab.GetSumType(spPaySumm.getSelectedItemPosition());
                    String sum = edSumm.getText().toString();
                    String pos = spViewType.getSelectedItemPosition() == 0 ? "show" : "button";
                    String mess = String.format( templ_payment, curTab.title);
                    String payComment = edComment.getText().toString();

                    if(cur_user.answerVariants.length() > 0){
                        showAnswerVariantDialog(cur_user, id, "payment", sumType, sum, pos, mess, payComment);
                    } else {
                        showPrcessDialog();
                        new SendTab(getInstance(), cur_user.username, id, "payment", sumType, sum, pos, mess, payComment, null).execute();
                        d.cancel();
                    }

                });

        try{ dialog.show(); }catch (Exception ignore){}

    }

    /**
     * Question-handling menu for user. Entries depend on phone, e-mail and the unanswered count,
     * so a click is matched by its text rather than its index.
     */
    void ShowProcUser(UICollection.User user) {
        if(user == null) return;
        Context context = getContext();
        if(context == null) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        if( !user.phone.isEmpty() ) arrayAdapter.add(LocaleController.getString("mymenu_handle_q_sms", R.string.mymenu_handle_q_sms));
        if( !user.email.isEmpty() ) arrayAdapter.add(LocaleController.getString("otpravity_email", R.string.otpravity_email));
        arrayAdapter.add(LocaleController.getString("mymenu_handle_q_mark", R.string.mymenu_handle_q_mark));
        arrayAdapter.add(LocaleController.getString("mymenu_handmymenu_handle_q_curle_q_cur", R.string.mymenu_handmymenu_handle_q_curle_q_cur));
        // The finish-all entry appears only with more than one unanswered client.
        if (UICollection.cntWithoutAnswer > 1) arrayAdapter.add(LocaleController.getString("mymenu_handle_q_all", R.string.mymenu_handle_q_all));
        dialog.setTitle(LocaleController.getString("mymenu_handle_q", R.string.mymenu_handle_q));
        dialog.setAdapter(arrayAdapter, (d,which) -> {

            String option = arrayAdapter.getItem(which);
            if(option==null) return;

            if (option.equals(LocaleController.getString("mymenu_handle_q_sms", R.string.mymenu_handle_q_sms))) {
                ShowSendSMS(user);
            } else if (option.equals(LocaleController.getString("otpravity_email", R.string.otpravity_email))) {
                ShowEmailSend(user);
            } else if (option.equals(LocaleController.getString("mymenu_handle_q_mark", R.string.mymenu_handle_q_mark))) {
                showProcDialog(procq_addcomment, LocaleController.getString("ostavity_kommentariy_po_etomu_klientu", R.string.ostavity_kommentariy_po_etomu_klientu), null, "", user.username, user.haveNoAnswer);
            } else if (option.equals(LocaleController.getString("mymenu_handmymenu_handle_q_curle_q_cur", R.string.mymenu_handmymenu_handle_q_curle_q_cur))) {
                if (Main.operAuth == null) return;
                showPrcessDialog();
                new FinishNotAnswered(getInstance(), user.username).execute();
            } else if (option.equals(LocaleController.getString("mymenu_handle_q_all", R.string.mymenu_handle_q_all))) {
                if (Main.operAuth == null) return;
                showPrcessDialog();
                new FinishAllNotAnswered(getInstance()).execute();
            }

        });
        dialog.show();
    }

    /**
     * Offers cancellation only for messages still in process or uploading; for any other status no
     * dialog shows.
     */
    void ShowCancleDialog(final ChatAdapter.ViewHolder vh){
        Context context = getContext();
        if(context == null) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        if(vh.item.m.status != UICollection.Message.status_process && vh.item.m.status != UICollection.Message.status_upload)
            return;
        arrayAdapter.add(LocaleController.getString("otmena", R.string.otmena));
        dialog.setTitle(vh.tvMessage.getText());
        dialog.setAdapter(arrayAdapter, (d,which) ->
                cancleMessage(vh.item) );
        dialog.show();
    }

    private ClipboardManager clipboard;

    /**
     * Row menu. An error row gets send and copy, then phones and e-mails. Other rows (none while
     * in process) get copy, edit, delete, then links, phones and e-mails. lst holds the extra
     * entries in the same order, so which - 3 indexes it; with 2 links and 1 phone, which 5 is the
     * phone.
     */
    void ShowMenu(final ChatAdapter.ViewHolder vh){
        Context context = getContext();
        if(context == null) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);

        final List<String[]> lst = new ArrayList<>();

        if(vh.item.m.status == UICollection.Message.status_error){
            arrayAdapter.add( LocaleController.getString("otpravity", R.string.otpravity) );
            arrayAdapter.add( LocaleController.getString("kopirovaty", R.string.kopirovaty) );
        } else {
            if(vh.item.m.status == UICollection.Message.status_process) return;
            arrayAdapter.add( LocaleController.getString("kopirovaty", R.string.kopirovaty) );
            arrayAdapter.add( LocaleController.getString("izmenity", R.string.izmenity) );
            arrayAdapter.add( LocaleController.getString("udality", R.string.udality) );

            for(String s: vh.tvMessage.getLinks()){
                String[] line = new String[3];
                line[0] = s;
                line[1] = "link";
                line[2] = sg.g( LocaleController.getString("ssylka", R.string.ssylka), " ", s);
                arrayAdapter.add(line[2]);
                lst.add(line);
            }
        }

        List<String> mPhones = vh.tvMessage.getPhones();
        if(mPhones.size() > 0){
            for(int i=0; i<mPhones.size(); i++){
                String phone = mPhones.get(i);
                // Empty phones are skipped in both the menu and lst, so their indexes stay
                // aligned.
                if(phone.isEmpty()) continue;
                String[] line = new String[3];
                line[0] = phone;
                line[1] = "phone";
                line[2] = sg.g( LocaleController.getString("chat_info_user_phone", R.string.chat_info_user_phone), " ", phone);
                arrayAdapter.add(line[2]);
                lst.add(line);
            }
        }

        List<String> mEmails = vh.tvMessage.getEmails();
        if(mEmails.size() > 0){
            for(int i=0; i<mEmails.size(); i++){
                String email = mEmails.get(i);
                if(email.isEmpty()) continue;
                String[] line = new String[3];
                line[0] = email;
                line[1] = "email";
                line[2] = sg.g( "Email ", email);
                arrayAdapter.add(line[2]);
                lst.add(line);
            }
        }

        final CharSequence mess = vh.tvMessage.getText();
        dialog.setTitle(mess);
        dialog.setAdapter(arrayAdapter, (d,which) -> {

            if(vh.item.m.status == UICollection.Message.status_error && which == 1){
                ClipData clip = ClipData.newPlainText( LocaleController.getString("chat_message", R.string.chat_message), mess);
                clipboard.setPrimaryClip(clip);
            } else if(vh.item.m.status == UICollection.Message.status_error){
                // остальные пункты повторно отправляют сообщение
                sendMessage(vh.item, vh.item.m.answerVariant);
            } else if(which == 0){
                ClipData clip = ClipData.newPlainText( LocaleController.getString("chat_message", R.string.chat_message), mess);
                clipboard.setPrimaryClip(clip);
            } else if(which == 1){
                showEditMess(vh);
            } else if(which == 2){
                showDeleteMessDialog(vh);
            } else{
                // Position 0 of lst is the fourth menu entry, after copy, edit and delete.
                int pos = which - 3;
                if(pos < lst.size()){
                    String[] val = lst.get(pos);
                    showValuesProc(val[2], val[1], val[0]);
                }
            }

        });

        dialog.show();
    }

    /**
     * Actions for one extracted value: copy at 0, then open for a link. Phones and e-mails get
     * save at 1, and phones also call at 2. Save sends proc as the field key and val as the value
     * to UpdateUserData for the open client.
     */
    private void showValuesProc(String title, final String proc, final String val){
        Context context = getContext();
        if(context == null) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);

        arrayAdapter.add( LocaleController.getString("kopirovaty", R.string.kopirovaty) );

        if(!proc.equals("link")) {
            arrayAdapter.add(LocaleController.getString("sohranity", R.string.sohranity));
            if(proc.equals("phone")){
                arrayAdapter.add(LocaleController.getString("pozvonit", R.string.pozvonit));
            }
        } else{
            arrayAdapter.add(LocaleController.getString("otkryty", R.string.otkryty));
        }

        dialog.setTitle(title);
        dialog.setAdapter(arrayAdapter, (d,which) -> {

            if (which == 0) {

                ClipData clip = ClipData.newPlainText(LocaleController.getString("chat_message", R.string.chat_message), val);
                clipboard.setPrimaryClip(clip);

            } else if (!proc.equals("link")) {

                if (which==2 && proc.equals("phone")) {
                    AndroidUtilities.Call(val);
                } else {
                    showPrcessDialog();

                    if(Main.operAuth == null) return;
                    if(curUser == null) return;

                    (new UpdateUserData(getInstance(), curUser.username, proc, val)).execute();
                }

            } else{
                try{ AndroidUtilities.OpenBrowser(val); }catch (Exception ignore){}
            }

        });

        dialog.show();
    }

    /**
     * Enters edit mode: the input gets the row's text and editing records the client and the row.
     * setText runs the watcher before editing is filled in, so the closing showSendButton call is
     * what switches to the confirm and cancel buttons.
     */
    private void showEditMess(ChatAdapter.ViewHolder vh){
        if(etMessageText == null) return;
        etMessageText.setText( vh.item.GetText() );
        editing.username = vh.item.u.username;
        editing.vh = vh;
        showSendButton(true);
    }

    /**
     * Confirms, then deletes through DeleteMessage with jabber, password, sid and username as
     * params 0 to 3. Without operAuth or an open chat the dialog simply stays open.
     */
    private void showDeleteMessDialog(final ChatAdapter.ViewHolder vh){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        final String sid = vh.item.m.sid;
        dialog.setMessage(LocaleController.getString("vy_uvereny_chto_hotite_udality_eto_soobschenie", R.string.vy_uvereny_chto_hotite_udality_eto_soobschenie));
        dialog.setCancelable(false).setPositiveButton(LocaleController.getString("da", R.string.da), (d,i) -> {


            if(Main.operAuth != null && curUser != null){
                showPrcessDialog();
                (new DeleteMessage(getInstance(), vh)).execute(
                        Main.operAuth.sJabber
                        ,Main.operAuth.sJabberPassword
                        ,sid
                        ,curUser.username );
                d.cancel();
            }
        }).setNegativeButton(LocaleController.getString("otmenity", R.string.otmenity), (d,i) -> d.cancel());
        try{ dialog.show(); }catch (Exception ignore){}
    }

    ////////////////////////// okno proccmsg ////////////////////////////////////

    private void showPrcessDialog() {

        // The progress dialog is created once and only re-shown afterwards; an activity is
        // required.
        FragmentActivity activity = getActivity();
        if(activity == null) return;

        if(dialog == null) {
            dialog = ProgressDialog.show(activity, "", StrGen.G(LocaleController.getString("podoghdite", R.string.podoghdite), "..."), true);
        } else{
            dialog.show();
        }
    }

    private void hideProcessDialog(){
        if (dialog != null) {
            dialog.hide();
        }
    }

    /**
     * Simple message box with an Ok button; any error while building or showing it is ignored,
     * e.g. when no context is attached.
     */
    @SuppressWarnings("SameParameterValue")
    private void showDialog(final String title, final String message) {

        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
            dlg.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton("Ok", (d, i) -> d.cancel());
            dlg.show();
        }catch (Exception ignore){}
    }

    ////////////////////////////// menu ////////////////////////////////////

    void ShowMenu(final String mess, List<String> mLinks, List<String> mPhones, List<String> mEmails, boolean bCopy){
        // Builds a menu from AlertDialogMaster entries, with copy always first. When the whole
        // message is one link, phone or e-mail (its length equals that value's), direct actions
        // are added; otherwise there is one entry per value found.
        Context context = getContext();

        if(context == null || mess.isEmpty()) return;

        AlertDialogMaster dlg = new AlertDialogMaster(context);

        dlg.add( new AlertDialogMasterCopy(context, mess) );

        // For example, a message "example.org" with links ["example.org"] and nothing else gives
        // copy plus open link.
        if(mLinks.size() == 1 && mPhones.isEmpty() && mEmails.isEmpty() && mess.length() == mLinks.get(0).length() ){
            dlg.add( new AlertDialogMasterLink(context, mess) );
        } else if( mPhones.size() == 1 && mLinks.isEmpty() && mEmails.isEmpty() && mess.length() == mPhones.get(0).length() ){
            dlg.add( new AlertDialogMasterPhoneCall (context, mess) );
            // bCopy decides whether SMS or e-mail sending is offered for a lone phone or address.
            if(bCopy)
                dlg.add( new AlertDialogMasterPhoneSms(context) );
        } else if( mEmails.size() == 1 && mLinks.isEmpty() && mPhones.isEmpty() && mess.length() == mEmails.get(0).length() ){
            if(bCopy)
                dlg.add( new AlertDialogMasterEmailSend(context) );
        } else{
            for (String l : mLinks) {
                dlg.add(new AlertDialogMasterMenuLink(context, l));
            }
            for (String p: mPhones) {
                dlg.add(new AlertDialogMasterMenuPhone(context, p));
            }
            for (String e: mEmails) {
                dlg.add(new AlertDialogMasterMenuCopy(context, e));
            }
        }

        dlg.show();

    }

    /**
     * Two entries per link, copy then open, e.g. two links give four entries.
     */
    void ShowMenuLinks(final List<String> mLinks){

        Context context = getContext();
        if(context == null) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);

        for(String s: mLinks){
            arrayAdapter.add(String.format("%s%s%s", LocaleController.getString("kopirovaty", R.string.kopirovaty), " ", s) );
            arrayAdapter.add(String.format("%s%s%s", LocaleController.getString("otkryty", R.string.otkryty), " ", s) );
        }

        dialog.setAdapter(arrayAdapter, (d,which) -> {

            // pos = which / 2, with even positions copying and odd ones opening; which 3 opens
            // link 1.
            int pos = (int) Math.floor((double)which/2);

            if(pos >= mLinks.size()) return;

            // чётные пункты - копировать, нечётные - открыть
            if (which != 0 && which%2 != 0 ) {
                try{ AndroidUtilities.OpenBrowser(mLinks.get(pos)); }catch (Exception ignore){}
            } else {
                ClipData clip = ClipData.newPlainText("", mLinks.get(pos));
                clipboard.setPrimaryClip(clip);
            }

        });

        dialog.show();
    }

    /**
     * Message menu with copy at 0, then phones, e-mails and links; which - 1 indexes lst in that
     * same order.
     */
    void ShowMenu(final ChatAdapter.Item item, final ChatAdapter.ViewHolder vh){

        Context context = getContext();
        if(context == null) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);

        arrayAdapter.add( LocaleController.getString("kopirovaty", R.string.kopirovaty));

        StrGen gen = new StrGen();
        List<String[]> lst = new ArrayList<>();

        List<String> mPhones = vh.tvMessage.getPhones();
        if(mPhones.size() > 0){
            for(int i=0; i<mPhones.size(); i++){
                String phone = mPhones.get(i);
                if(phone.isEmpty()) continue;
                String[] line = new String[3];
                line[0] = phone;
                line[1] = "phone";
                line[2] = gen.g( LocaleController.getString("chat_info_user_phone", R.string.chat_info_user_phone), " ", phone);
                arrayAdapter.add(line[2]);
                lst.add(line);
            }
        }

        List<String> mEmails = vh.tvMessage.getEmails();
        if(mEmails.size() > 0){
            for(int i=0; i<mEmails.size(); i++){
                String email = mEmails.get(i);
                if(email.isEmpty()) continue;
                String[] line = new String[3];
                line[0] = email;
                line[1] = "email";
                line[2] = gen.g( "Email ", email);
                arrayAdapter.add(line[2]);
                lst.add(line);
            }
        }

        for(String s: vh.tvMessage.getLinks()){
            String[] line = new String[3];
            line[0] = s;
            line[1] = "link";
            line[2] = gen.g( LocaleController.getString("ssylka", R.string.ssylka), " ", s);
            arrayAdapter.add(line[2]);
            lst.add(line);
        }

        final String mess = item.GetText();
        dialog.setTitle(mess);
        dialog.setAdapter(arrayAdapter, (d,which) -> {
            if (which == 0) {
                ClipData clip = ClipData.newPlainText(LocaleController.getString("chat_message", R.string.chat_message), mess);
                clipboard.setPrimaryClip(clip);
            } else {
                which--;
                if(which < lst.size()){
                    String[] l = lst.get(which);
                    showValuesProc(l[2], l[1], l[0]);
                }
            }
        });

        dialog.setOnCancelListener(dialog1 -> FileLog.d("OnCancelListener"));

        dialog.show();
    }

    /**
     * Menu with a single copy entry; the message becomes the title only when bAddTitle is true.
     */
    void ShowMenu(final String mess, boolean bAddTitle){

        Context context = getContext();
        if(context == null) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);

        arrayAdapter.add(LocaleController.getString("kopirovaty", R.string.kopirovaty));

        if(bAddTitle)
            dialog.setTitle(mess);
        dialog.setAdapter(arrayAdapter, (d,which) -> {

            ClipData clip = ClipData.newPlainText( LocaleController.getString("chat_message", R.string.chat_message), mess);
            clipboard.setPrimaryClip(clip);
        });
        dialog.show();
    }

    /**
     * Returns this fragment for the tasks started from listeners and lambdas.
     */
    private Chat getInstance(){
        return this;
    }

    /**
     * Falls back to the open chat's client when u is null.
     */
    private UICollection.User getCurUser(UICollection.User u){
        if( u == null  ) return curUser;
        return u;
    }

    /**
     * Casts the application context to App; if that fails app stays null, and the height and
     * search code that checks it is skipped.
     */
    private void initApp(){
        try {
            app = (App) App.applicationContext;
        }catch (Exception ignored){
            app = null;
        }
    }

    /**
     * Height for the search result strip: the srHeight dimension in px, or 40 when it cannot be
     * read.
     */
    private int getHeight(){
        try{
            return (int) getResources().getDimension(R.dimen.srHeight);
        }catch (Exception ignore){}

        return 40;
    }

    /**
     * Returns all shared static state to its start values. mapPositions is cleared in place
     * because it is final, while the draft and history maps are replaced.
     */
    static void ResetStatic() {
        curUser= null;
        items = null;
        bTouch = false;
        mapPositions.clear();
        mapTexts = new HashMap<>();
        mapLh = new HashMap<>();
        bShowTempl = false;
        bShowChat = false;
        bEtMessFocused = false;
        clientTyping = "";
        operatorTyping = "";
        typingOperator = null;
        ReordableListViewFragmentMy.lastPos = -1;
        LoadHistory.needLoadHistory = true;
        LoadHistory.prevLoadHistoryResult = 0;
    }

    boolean IsScrollBottom(){
        // True when a chat is open, has messages and no saved position, i.e. it should be shown
        // from the bottom.
        if( curUser != null &&
                mapPositions.get(curUser.username) == null &&
                items != null && items.size() != 0){
            return true;
        }
        return false;

    }

    ////////////////////////////////////////////////////////////////

    private static class RitoricQuestion extends AsyncTask<Void, Void, MyJSONObject> {
        /**
         * Held weakly so the task does not keep a closed fragment alive; every task below follows
         * the same pattern.
         */
        private final WeakReference<Chat> mFrag;

        private RitoricQuestion(Chat frag){
            this.mFrag = new WeakReference<>(frag);
        }

        @Override
        protected MyJSONObject doInBackground(Void... v) {
            // Reads the static curUser when it runs; nothing is sent if no chat is open by then.
            if(curUser == null) return null;
            return API.RitoricQuestion(curUser.username);
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {

            Chat frag = this.mFrag.get();
            if(frag == null) return;
            frag.hideProcessDialog();

            if(res == null) return;

            // Only a failure is reported; success shows nothing beyond hiding the progress dialog.
            if(!res.Get_str("code").equals("1")) {
                frag.showDialog( Main.logout_title_2, res.Get_str("descr"));
            }

        }
    }

    /**
     * Saves a template on the server, then mirrors it in the collection. A null or empty id adds
     * the template built from the response's "template" object; any other id updates it in place.
     * The search strings are regenerated either way.
     */
    private static class SaveTempl extends AsyncTask<Void, Void, MyJSONObject> {
        private final WeakReference<Chat> mFrag;
        private boolean isFirstInCat = false;

        private String siteid;
        private String catid;
        private String id;
        private String name;
        private String text;

        private SaveTempl( Chat frag, String p_siteid, String p_catid, String p_id, String p_name, String p_text ){
            this.mFrag = new WeakReference<>(frag);
            this.siteid = p_siteid;
            this.catid = p_catid;
            this.id = p_id;
            this.name = p_name;
            this.text = p_text;
        }

        @Override
        protected MyJSONObject doInBackground(Void... v) {

            MyJSONObject res = API.SaveMessageTemplate(siteid, id, catid, name, text);

            if(res == null || !res.Get_str("code").equals("1")) return res;

            synchronized(G.uiCollection) {
                if(id == null || id.isEmpty()){ // add

                    UICollection.Template tmp = UICollection.Template.create(UICollection.Template.type_private, res.Get_obj("template"));
                    if(tmp==null) return res;

                    // Checked before AddTempls, since after adding the template is already in its
                    // category.
                    isFirstInCat = G.uiCollection.IsFirstInCat(siteid, tmp);
                    G.uiCollection.AddTempls(siteid, tmp);
                } else {
                    G.uiCollection.UpdateTempl(siteid, catid, id, name, text);
                }
                G.uiCollection.genTemplsSrings();
            }
            return res;
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;
            frag.hideProcessDialog();
            if(res == null) {
                frag.showDialog( Main.logout_title_2, LocaleController.getString("shablon_ne_sohranen", R.string.shablon_ne_sohranen));
                return;
            }
            if(!res.Get_str("code").equals("1")) {
                frag.showDialog( Main.logout_title_2, res.Get_str("descr"));
                return;
            }
            // A template in a new category needs the whole data set rebuilt; otherwise
            // UpdateTemplates is enough.
            if(isFirstInCat){
                synchronized(G.uiCollection) {
                    if(frag.templs!=null) {
                        frag.templs.GenerateDataSet(G.uiCollection.GetTempl(siteid));
                    }
                }
            } else{
                frag.UpdateTemplates(siteid);
            }
        }
    }

    /**
     * Removes a template on the server and, on code "1", from the collection before regenerating
     * the search strings.
     */
    private static class RemoveTempl extends AsyncTask<Void, Void, MyJSONObject> {
        private final WeakReference<Chat> mFrag;
        private String siteid;
        private String id;
        private String catid;

        private RemoveTempl( Chat frag, String p_siteid, String p_id, String p_catid){
            this.mFrag = new WeakReference<>(frag);
            this.siteid = p_siteid;
            this.id = p_id;
            this.catid = p_catid;
        }

        @Override
        protected MyJSONObject doInBackground(Void... v) {

            MyJSONObject res = API.RemoveMessageTemplate(siteid, id);

            if(res == null || !res.Get_str("code").equals("1")) return res;

            synchronized(G.uiCollection) {
                G.uiCollection.RemoveTempl(siteid, catid, id);
                G.uiCollection.genTemplsSrings();
            }

            return res;
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;
            frag.hideProcessDialog();
            if(res == null) {
                frag.showDialog( Main.logout_title_2, LocaleController.getString("shablon_ne_udalen", R.string.shablon_ne_udalen));
                return;
            }
            if(!res.Get_str("code").equals("1")) {
                frag.showDialog( Main.logout_title_2, res.Get_str("descr"));
                return;
            }

            frag.UpdateTemplates(siteid);
        }
    }

    /**
     * Sends the client to the CRM; onPostExecute only hides the progress dialog.
     */
    private static class SendToCrm extends AsyncTask<Void, Void, MyJSONObject> {
        private String username;
        private final WeakReference<Chat> mFrag;

        private SendToCrm( Chat frag, String p_username){
            this.mFrag = new WeakReference<>(frag);
            this.username = p_username;
        }

        @Override
        protected MyJSONObject doInBackground(Void... v) {
            return API.SendToCrm(username);
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;
            frag.hideProcessDialog();
        }
    }

    /**
     * Changes a message's text on the server. On code "1" the row view and the message model get
     * the new text and edit mode ends; clearing the input then brings back the send buttons
     * through the watcher.
     */
    private static class EditMessage extends AsyncTask<String, Void, MyJSONObject> {

        private final WeakReference<Chat> mFrag;
        private ChatAdapter.ViewHolder vh;

        private String id, text;

        private EditMessage( Chat frag, ChatAdapter.ViewHolder p_vh, String p_id, String p_text ){
            this.mFrag = new WeakReference<>(frag);
            this.vh = p_vh;
            this.id = p_id;
            this.text = p_text;
        }

        @Override
        protected MyJSONObject doInBackground(String... params) {
            return API.EditMessage(id, text);
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {

            Chat frag = this.mFrag.get();
            if(frag == null) return;
            frag.hideProcessDialog();
            if(res!=null){
                if(!res.Get_str("code").equals("1")){
                    frag.showDialog( Main.logout_title_2, res.Get_str("descr"));
                } else {
                    vh.tvMessage.setText(text);

                    vh.item.m.text = text;
                    editing.Reset();
                    if(frag.etMessageText != null) frag.etMessageText.setText("");

                }
            }else{
                frag.showDialog( Main.logout_title_2, LocaleController.getString("ne_udalosy_izmenity_soobschenie", R.string.ne_udalosy_izmenity_soobschenie));
            }
        }
    }

    /**
     * params[2] is the message sid and params[3] the username. On success the message stays in the
     * list as a comment: its text becomes del_mess_text, the time label gets mt_comment_text
     * appended, the type turns to type_out_comment and the collection is updated.
     */
    private static class DeleteMessage extends AsyncTask<String, Void, MyJSONObject> {
        private String username = " ";

        private final WeakReference<Chat> mFrag;
        private final ChatAdapter.ViewHolder vh;

        private DeleteMessage(Chat frag, ChatAdapter.ViewHolder vh){
            this.mFrag = new WeakReference<>(frag);
            this.vh = vh;
        }

        @Override
        protected MyJSONObject doInBackground(String... params) {
            username = params[3];
            return API.DeleteMessage(params[2], username);
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;
            frag.hideProcessDialog();
            if(res!=null){
                if(!res.Get_str("code").equals("1")){
                    frag.showDialog( Main.logout_title_2, res.Get_str("descr"));
                } else{
                    if(vh.tvMessage != null) vh.tvMessage.setText(UICollection.Message.del_mess_text);
                    if(vh.tvTime != null) vh.tvTime.setText(new StrGen().g( vh.tvTime.getText().toString(), " ", UICollection.Message.mt_comment_text));

                    if(vh.item != null && vh.item.m != null){
                        vh.item.m.text = UICollection.Message.del_mess_text;
                        vh.item.m.type = UICollection.Message.type_out_comment;
                    }
                    synchronized(G.uiCollection) {
                        G.uiCollection.UpdateMess(username, vh.item.m, vh.item.m.sid);
                    }
                }
            }else{
                frag.showDialog( Main.logout_title_2, LocaleController.getString("ne_udalosy_izmenity_soobschenie", R.string.ne_udalosy_izmenity_soobschenie));
            }
        }
    }

    /**
     * Sends an SMS; finish goes as "1" or "0". On success the client's notifications are cleared
     * with arguments 1, 1.
     */
    private static class SendSms extends AsyncTask<Void, Void, MyJSONObject> {
        private final WeakReference<Chat> mFrag;
        private String username;
        private int finish;
        private String source, text;

        private SendSms(Chat frag, String p_user, int p_finish, String p_source, String p_text){
            this.mFrag = new WeakReference<>(frag);
            this.username = p_user;
            this.finish = p_finish;
            this.source = p_source;
            this.text = p_text;
        }

        @Override
        protected MyJSONObject doInBackground(Void... v) {
            return API.SendSms(username, String.valueOf(finish), source, text);
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {

            Chat frag = this.mFrag.get();
            if(frag == null) return;

            frag.hideProcessDialog();
            if(res!=null){
                if(!res.Get_str("code").equals("1")){
                    frag.showDialog( Main.logout_title_2, res.Get_str("descr"));

                } else {
                    Main.hCmd( Main.cmd_delete_notif, 1, 1, new String[]{ username });
                }
            }else{
                frag.showDialog( Main.logout_title_2, LocaleController.getString("ne_udalosy_otpravity_soobschenie", R.string.ne_udalosy_otpravity_soobschenie));
            }
        }
    }

    /**
     * Marks one client's question finished on the server. On code "1" the user type is changed
     * locally and an In.Params snapshot of the contact lists and select maps is built under the
     * lock for Main.hListner. Missing contacts or maps leave inParams null, and then only
     * notifications are cleared.
     */
    private static class FinishNotAnswered extends AsyncTask<Void, Void, MyJSONObject> {
        private String username;
        private final WeakReference<Chat> mFrag;
        private In.Params inParams = null;

        private FinishNotAnswered( Chat frag, String p_username){
            this.mFrag = new WeakReference<>(frag);
            this.username = p_username;
        }

        @Override
        protected MyJSONObject doInBackground(Void... v) {

            MyJSONObject res = API.FinishNotAnswered(username);

            if(res == null || !res.Get_str("code").equals("1")) return res;

            synchronized( G.uiCollection) {

                G.uiCollection.UpdateUser_setTypeAuto(username, -1);

                StructGetContacts tmpStructData = G.uiCollection.GetContacts();
                if(tmpStructData == null) return res;

                StructGetSelectMap rs = G.uiCollection.GetSelectMap(
                        tmpStructData.lGroupsLast,
                        tmpStructData.lUsersLast,
                        tmpStructData.lGroupsAll,
                        tmpStructData.lUsersAll );
                if(rs == null) return res;

                inParams = new In.Params();
                inParams.lGroupsLast = tmpStructData.lGroupsLast;
                inParams.lUsersLast = tmpStructData.lUsersLast;
                inParams.mSeletMapLast = rs.res1;
                inParams.lGroupsAll = tmpStructData.lGroupsAll;
                inParams.lUsersAll = tmpStructData.lUsersAll;
                inParams.mSelectMapAll = rs.res2;
            }
            return res;
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {

            Chat frag = this.mFrag.get();
            if(frag == null) return;
            frag.hideProcessDialog();
            if(res==null){
                frag.showDialog( Main.logout_title_2, LocaleController.getString("vopros_ne_zavershen", R.string.vopros_ne_zavershen));
                return;
            }
            if(!res.Get_str("code").equals("1")){
                frag.showDialog( Main.logout_title_2, res.Get_str("descr"));
                return;
            }
            if(inParams!=null)
                Main.hListner(0, inParams);
            Main.hCmd( Main.cmd_delete_notif, 0, 0, new String[]{ username });
        }
    }

    /**
     * Finishes all unanswered questions. The usernames returned by UpdateUser_allNoAns are copied
     * into an array so their notifications can be cleared. The local update runs for any non-null
     * response, while the code is checked only in onPostExecute.
     */
    private static class FinishAllNotAnswered extends AsyncTask<Void, Void, MyJSONObject> {
        private final WeakReference<Chat> mFrag;
        private String[] unNoAns = null;
        private In.Params inParams = null;

        private FinishAllNotAnswered( Chat frag){
            this.mFrag = new WeakReference<>(frag);
        }

        @Override
        protected MyJSONObject doInBackground(Void... v) {

            MyJSONObject res = API.FinishAllNotAnswered();
            if(res == null) return null;

            synchronized( G.uiCollection ) {

                List<String> ss = G.uiCollection.UpdateUser_allNoAns();
                if(ss!=null && ss.size()>0){
                    unNoAns = new String[ss.size()];
                    for(int i=0; i<unNoAns.length; i++){
                        unNoAns[i] = ss.get(i);
                    }
                }

                StructGetContacts tmpStructData = G.uiCollection.GetContacts();
                if(tmpStructData == null) return res;

                StructGetSelectMap rs = G.uiCollection.GetSelectMap(
                        tmpStructData.lGroupsLast,
                        tmpStructData.lUsersLast,
                        tmpStructData.lGroupsAll,
                        tmpStructData.lUsersAll );

                if(rs == null) return res;
                inParams = new In.Params();
                inParams.lGroupsLast = tmpStructData.lGroupsLast;
                inParams.lUsersLast = tmpStructData.lUsersLast;
                inParams.mSeletMapLast = rs.res1;
                inParams.lGroupsAll = tmpStructData.lGroupsAll;
                inParams.lUsersAll = tmpStructData.lUsersAll;
                inParams.mSelectMapAll = rs.res2;
            }
            return res;
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;

            frag.hideProcessDialog();
            if(res==null){
                frag.showDialog( Main.logout_title_2, LocaleController.getString("voprosy_ne_zaversheny", R.string.voprosy_ne_zaversheny));
            } else if(!res.Get_str("code").equals("1")){
                frag.showDialog( Main.logout_title_2, res.Get_str("descr"));
            } else {
                if(inParams!=null)
                    Main.hListner(0, inParams);
                if(unNoAns!=null && unNoAns.length>0)
                    Main.hCmd( Main.cmd_delete_notif, unNoAns );
            }
        }
    }

    /**
     * params[0] is the username. params[1] "" is the full load: history is fetched, the spinner
     * stops and the list scrolls to the bottom when it has messages. "1" is the short load: cached
     * messages are shown, history is fetched only when there are none, and the saved position is
     * restored.
     */
    private static class LoadMessages extends AsyncTask<String, Void, List<ChatAdapter.Item>> {

        private final WeakReference<Chat> mFrag;
        private String p_username;
        private boolean bInEnd = false, bshort = false;

        private LoadMessages(Chat frag){
            this.mFrag = new WeakReference<>(frag);
        }

        /**
         * Tries the local store first; a non-zero iLoadCnt means local messages were loaded and
         * the server is skipped. Otherwise the range from lh is fetched and replaces the user's
         * messages.
         */
        private void loadHistory(String username){
            StructLoadHistory lh;
            synchronized(G.uiCollection) {
                lh = G.uiCollection.LoadHistoryLocal(username);
            }
            if(lh.iLoadCnt != 0) return;

            if(lh.username == null || lh.username.isEmpty()) return;

            Main.hCmd(Main.cmd_smenu_show_content);
            MyJSONObject result = API.GetHistory(lh.username, lh.dtFrom, lh.dtTo, lh.limit);

            synchronized(G.uiCollection) {
                G.uiCollection.ClearMessages(username);
                G.uiCollection.LoadHistoryServer(username, result);
            }
        }

        @Override
        protected List<ChatAdapter.Item> doInBackground(String... params) {

            Chat frag = this.mFrag.get();
            // With the fragment gone items is made non-null, so the result is never null.
            if(frag == null){
                if(items == null) items = new ArrayList<>();
                return items;
            }

            p_username = params[0];

            synchronized(G.uiCollection) {
                // The user's data is refreshed with Update(username, -1) before the messages are
                // read.
                G.uiCollection.Update(params[0], -1);
                items = G.uiCollection.GetMessages(params[0]);
            }

            if(params[1].isEmpty()){

                loadHistory(p_username);

                if(items == null){
                    synchronized(G.uiCollection) {
                        items = G.uiCollection.GetMessages(params[0]);
                    }
                }

                mapLh.put(p_username, true);
                // Only a full load that found messages scrolls to the bottom; an empty result
                // restores the saved position instead.
                if(items != null && items.size()>0) bInEnd = true;

            } else{
                bshort = true;
                if(items == null){
                    loadHistory(p_username);
                    synchronized(G.uiCollection) {
                        items = G.uiCollection.GetMessages(params[0]);
                    }
                    mapLh.put(p_username, true);
                }
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<ChatAdapter.Item> result) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;

            ChatImageViewer.getInstance().ClearPoolView(p_username);
            frag.adapter.Update( result );
            if(bInEnd) frag.ScrollBottom();
            else frag.setSelection( p_username );
            // Only the full path started the spinner, so only it stops it here.
            if(!bshort)
                frag.chatLoading( false );

            synchronized( G.uiCollection ) {
                UICollection.User u =  G.uiCollection.GetUser(p_username);
                if( u !=null && frag.adapter != null && u.lastMessageID > 0 )
                    frag.adapter.SetMessageReadStatus(u.orgid, u.siteid, u.talkid, u.username, String.valueOf(u.lastMessageID));
            }

            AndroidUtilities.runOnUIThread(() -> Main.hCmd(Main.cmd_smenu_show_content), 100);
        }
    }

    /**
     * Loads older messages when the list is scrolled to the top. needLoadHistory and
     * prevLoadHistoryResult are static, shared by all loads, and reset by UpdateHistory, HideChat
     * and ResetStatic.
     */
    private static class LoadHistory extends AsyncTask<String[], Void, List<ChatAdapter.Item>> {
        private final WeakReference<Chat> mFrag;
        private String username = "";
        private static boolean needLoadHistory = true;
        private static int prevLoadHistoryResult = 0;

        private int icnt = 0;

        private LoadHistory(Chat frag){
            this.mFrag = new WeakReference<>(frag);
        }

        /**
         * Returns iLoadCnt from the local store, or from the server load when the local one gave
         * 0; without a username it returns the local count.
         */
        private int loadHistory(String username){
            StructLoadHistory lh;
            synchronized(G.uiCollection) {
                lh = G.uiCollection.LoadHistoryLocal(username);
            }
            if(lh.iLoadCnt != 0){
                return lh.iLoadCnt;
            }

            if(lh.username == null || lh.username.isEmpty()){
                return lh.iLoadCnt;
            }
            MyJSONObject result = API.GetHistory(lh.username, lh.dtFrom, lh.dtTo, lh.limit);

            synchronized(G.uiCollection) {
                lh = G.uiCollection.LoadHistoryServer(username, result);
            }

            return lh.iLoadCnt;
        }

        @Override
        protected List<ChatAdapter.Item> doInBackground(String[]... params) {
            username = params[0][0];
            icnt = loadHistory(username);
            synchronized(G.uiCollection) {
                items = G.uiCollection.GetMessages(params[0][0]);
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<ChatAdapter.Item> result) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;

            // если количество сообщений не изменилось, история загружена полностью
            if(items != null) {
                // For example, 120 items after one load and 120 after the next stops further
                // loads; the first load (previous count 0) never does.
                if (prevLoadHistoryResult > 0 && items.size() == prevLoadHistoryResult){
                    needLoadHistory = false;
                }
                prevLoadHistoryResult = items.size();
            }

            ChatImageViewer.getInstance().ClearPoolView(username);
            frag.adapter.Update(result);
            frag.lvPg.setVisibility(View.GONE);
            // Position 0 is the loading header, so messages start at 1; the list is placed at icnt
            // + 1 when the load returned a positive count.
            if( icnt > 0 )
                frag.lv.setSelection( icnt+1 );
        }
    }

    /**
     * Server reload for a user flagged lh_server: the flag is stored as lh_null, history is
     * rebuilt by updateHistory without dt, and the list is shown from the bottom.
     */
    private static class LoadMessUpdateHistory extends AsyncTask<String, Void, List<ChatAdapter.Item>> {

        private final WeakReference<Chat> mFrag;
        private String p_username;

        private LoadMessUpdateHistory( Chat frag){
            this.mFrag = new WeakReference<>(frag);
        }

        @Override
        protected List<ChatAdapter.Item> doInBackground(String... params) {

            Chat frag = this.mFrag.get();
            if(frag == null) return items;

            p_username = params[0];

            synchronized(G.uiCollection) {
                G.uiCollection.Update(params[0], -1, UICollection.UserData.lh_null);
            }
            frag.updateHistory(params[0], null);

            return items;
        }

        @Override
        protected void onPostExecute(List<ChatAdapter.Item> result) {
            Chat frag = this.mFrag.get();

            if(frag == null) return;
            mapPositions.put(p_username, null);
            ChatImageViewer.getInstance().ClearPoolView(p_username);
            frag.adapter.Update(result);
            frag.ScrollBottom();
            frag.chatLoading( false );
        }
    }

    /**
     * Changes one client field on the server (key "phone" or "email" from showValuesProc), then in
     * the collection and in curUser. The result is null on success, "" when there was no response,
     * or the server's descr.
     */
    private static class UpdateUserData extends AsyncTask<Void, String, String> {

        private final WeakReference<Chat> mFrag;
        private final String username, key, val;

        private UpdateUserData( Chat frag, String p_username, String p_proc, String p_val){
            this.mFrag = new WeakReference<>(frag);
            this.username = p_username;
            this.key = p_proc;
            this.val = p_val;
        }

        @Override
        protected String doInBackground(Void... v) {

            String res = "";

            MyJSONObject r = API.ChangeClientDescrByOperator(username, key, val);

            if(r == null) return res;
            if(!r.Get_str("code").equals("1"))
                return r.Get_str("descr");


            String phone = null;
            String email;
            // Only the changed field is non-null; any other key leaves both null.
            if (key.equals("phone")) {
                phone = val;
                email = null;
            } else if (key.equals("email")) {
                email = val;
                phone = null;
            } else {
                email = null;
            }

            synchronized(G.uiCollection) {
                G.uiCollection.UpdateUser(username, null, null, phone, email, null);
            }
            if(curUser != null)
                curUser.Update(null, null, phone, email, null);

            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;

            frag.hideProcessDialog();
            // null means success, so the client info is refreshed; otherwise a message explains
            // the failure.
            if(result == null){
                Main.hCmd(Main.cmd_update_userinfo);
            } else if(result.isEmpty()){
                frag.showDialog( Main.logout_title_2, LocaleController.getString("dannye_polyzovatelya_ne_sohraneny", R.string.dannye_polyzovatelya_ne_sohraneny));
            } else{
                frag.showDialog( Main.logout_title_2, result);
            }
        }
    }

    /**
     * Asks the client for a rating; only failures are shown.
     */
    private static class SendRate extends AsyncTask<Void, Void, MyJSONObject> {
        private final String username;
        private final WeakReference<Chat> mFrag;

        private SendRate( Chat frag, String p_username){
            this.mFrag = new WeakReference<>(frag);
            this.username = p_username;
        }

        @Override
        protected MyJSONObject doInBackground(Void... v) {
            return API.RequestRateFromUser(username);
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;

            frag.hideProcessDialog();
            if(res==null){
                frag.showDialog( Main.logout_title_2, LocaleController.getString("predloghenie_na_otzyv_ne_otpravleno", R.string.predloghenie_na_otzyv_ne_otpravleno));
                return;
            }
            if(!res.Get_str("code").equals("1")){
                frag.showDialog( Main.logout_title_2, res.Get_str("descr"));
            }
        }
    }

    /**
     * Sends an e-mail to the client; finish goes as "1" or "0", and success clears the client's
     * notifications.
     */
    private static class SendEmail extends AsyncTask<Void, Void, MyJSONObject> {
        private final WeakReference<Chat> mFrag;
        private String username;
        private int finish;
        private String source, text;
        private String nl = System.getProperty("line.separator");

        private SendEmail(Chat frag, String p_user, int p_finish, String p_source, String p_text){
            this.mFrag = new WeakReference<>(frag);
            this.username = p_user;
            this.finish = p_finish;
            this.source = p_source;
            this.text = p_text;
        }

        @Override
        protected MyJSONObject doInBackground(Void... v) {
            // Each line break gains an HTML break after it, e.g. "a\nb" becomes "a\n<br>b".
            text = text.replace(nl, nl + "<br>");
            return API.SendEmail(username, String.valueOf(finish), source, text);
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;

            frag.hideProcessDialog();
            if(res == null) {
                frag.showDialog( Main.logout_title_2, LocaleController.getString("ne_udalosy_otpravity_soobschenie", R.string.ne_udalosy_otpravity_soobschenie));
            } else if(!res.Get_str("code").equals("1")) {
                frag.showDialog( Main.logout_title_2, res.Get_str("descr"));
            } else {
                Main.hCmd( Main.cmd_delete_notif, 1, 1, new String[]{ username });
            }
        }
    }

    /**
     * Stores a comment on the client. On success with an id and a non-empty message, the id goes
     * into In.notAddToHistory with the current time, and the message is added locally as
     * type_out_comment. The list is refreshed only if that client's chat is open.
     */
    private static class SendComment extends AsyncTask<Void, Void, MyJSONObject> {
        private final WeakReference<Chat> mFrag;
        private String username;
        private int finish;
        private String text, message;

        private SendComment(Chat frag, String p_user, int p_finish, String p_text, String p_message){
            this.mFrag = new WeakReference<>(frag);
            this.username = p_user;
            this.finish = p_finish;
            this.text = p_text;
            this.message = p_message;
        }

        @Override
        protected MyJSONObject doInBackground(Void... v) {

            MyJSONObject res = API.SendComment(username, String.valueOf(finish), text);


            if(res == null || !res.Get_str("code").equals("1")) return res;
            if(res.Get_str("id").length() == 0) return res;
            if(message.isEmpty()) return res;

            synchronized(In.notAddToHistory) {
                In.notAddToHistory.put( res.Get_str("id"), System.currentTimeMillis() );
            }

            return res;

        }

        @Override
        protected void onPostExecute(MyJSONObject res) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;

            frag.hideProcessDialog();
            if(res == null) {
                frag.showDialog( Main.logout_title_2, LocaleController.getString("ne_udalosy_otpravity_kommentariy", R.string.ne_udalosy_otpravity_kommentariy));
            } else if(!res.Get_str("code").equals("1")) {
                frag.showDialog( Main.logout_title_2, res.Get_str("descr"));
            } else {
                if(res.Get_str("id").length() > 0 && !message.isEmpty()){

                    ChatAdapter.Item justInserted = null;

                    synchronized(G.uiCollection) {
                        justInserted = G.uiCollection.NewMessages(username, Main.operAuth.sJabber
                                                                        , message, UICollection.Message.type_out_comment, res.Get_str("id"),  "");
                        if(justInserted != null && curUser != null && curUser.username.equals(username)){
                            items = G.uiCollection.GetMessages(curUser.username);
                            if(frag.adapter != null){
                                ChatImageViewer.getInstance().ClearPoolView(curUser.username);
                                frag.adapter.Update( items );
                            }
                        }
                    }

                    if(justInserted != null) frag.ScrollBottom();
                }

                Main.hCmd( Main.cmd_delete_notif, 1, 1, new String[]{ username });
            }
        }
    }

    /**
     * Builds a draft letter from the last 15 messages: a greeting with the site domain in bold, a
     * bold reply heading followed by empty lines for the answer, a bold quote heading, then each
     * in or out message with its speaker label. It returns null for no username, no response or no
     * messages.
     */
    private static class ShowProcEmail extends AsyncTask<String, Void, String> {

        private final WeakReference<Chat> mFrag;
        private String username, siteid;
        private List<String[]> src;
        private String title;
        private final String s_title = LocaleController.getString("zdravstvuyte_vy_ostavlyali_vopros_na_sayte", R.string.zdravstvuyte_vy_ostavlyali_vopros_na_sayte)
                         , s_title_1 = StrGen.G(LocaleController.getString("otvet_administracii", R.string.otvet_administracii), ":")
                         , templ_bold = "<b>%s</b>"
                         , s_title_2 = StrGen.G(LocaleController.getString("citata_iz_chata", R.string.citata_iz_chata), ":");
        private boolean bNoAnswer;
        private EditText edText;

        private ShowProcEmail(Chat frag, String t, String siteId, String username, boolean bnoans, EditText et){
            this.mFrag = new WeakReference<>(frag);
            this.title = t;
            this.siteid = siteId;
            this.username = username;
            this.bNoAnswer = bnoans;
            this.edText = et;
        }

        @Override
        protected String doInBackground(String... params) {

            if( params[0] == null || params[0].isEmpty() ) return null;

            MyJSONObject res = API.GetHistory(params[0], "", "", 15);
            if(res == null) return null;

            // This local title shadows the field: the local value is the site domain inside the
            // letter, while the field is the dialog title.
            String title = "";
            synchronized(G.uiCollection) {
                src = G.uiCollection.GetEmailSrc();
                UICollection.Site s = G.uiCollection.GetSite(siteid);
                if(s != null) title = s.sDomain;
            }

            List< UICollection.Message > tmpItems = UICollection.Message.New(username, res.Get_arr("data"));
            if (tmpItems == null || tmpItems.size() == 0) return null;

            StringBuilder mess = new StringBuilder();
            String nl = System.getProperty("line.separator");

            mess.append(s_title).append(" ").append(String.format(templ_bold, title)).append(nl);
            mess.append(String.format(templ_bold, s_title_1)).append(nl).append(nl).append(nl);
            mess.append(String.format(templ_bold, s_title_2)).append(nl);

            for (UICollection.Message m : tmpItems) {

                // в письмо попадают только сообщения типов 0 и 1
                if (m.type != UICollection.Message.type_out && m.type != UICollection.Message.type_in)
                    continue;

                // Incoming messages get the "vy" label and outgoing ones the "operator" label,
                // each on its own line before the text.
                if (m.type == UICollection.Message.type_in) {
                    mess.append(LocaleController.getString("vy", R.string.vy)).append(":");
                } else {
                    mess.append(LocaleController.getString("operator", R.string.operator)).append(":");
                }

                mess.append(nl);
                mess.append(m.text);
                mess.append(nl).append(nl);
            }

            return mess.toString();
        }

        @Override
        protected void onPostExecute(String res) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;

            frag.hideProcessDialog();
            // With no target field a new e-mail dialog opens holding the letter; otherwise the
            // letter replaces that field's text.
            if(edText == null)
                frag.showProcDialog(frag.procq_sendemail, title, src, res, username, bNoAnswer);
            else
                edText.setText(res);
        }
    }

    /**
     * Sends a form, info tab or payment. On success with an id, the id goes into
     * In.notAddToHistory with the current time, and message is added for curUser as type_out_tab
     * together with the answer variant.
     */
    private static class SendTab extends AsyncTask<Void, Void, MyJSONObject> {
        private final WeakReference<Chat> mFrag;
        String username, id, type, sumtype, sum,  showType, message, payComment, answerVariant;

        private SendTab(Chat frag, String p_user, String p_id, String p_type, String p_sumtype, String p_sum, String p_showType,
                String p_message, String p_payComment, String p_answerVariant){
            this.mFrag = new WeakReference<>(frag);
            this.username = p_user;
            this.id = p_id;
            this.type = p_type;
            this.sumtype = p_sumtype;
            this.sum = p_sum;
            this.showType = p_showType;
            this.message = p_message;
            this.payComment = p_payComment;
            this.answerVariant = p_answerVariant;
        }

        @Override
        protected MyJSONObject doInBackground(Void... v) {
            MyJSONObject res = API.SendTabByOperator(id, type, username, sumtype, sum, showType, payComment, answerVariant);
            if(res == null || !res.Get_str("code").equals("1")) return res;
            if(res.Get_str("id").length() == 0) return res;
            synchronized( In.notAddToHistory ) {
                In.notAddToHistory.put( res.Get_str("id"), System.currentTimeMillis() );
            }
            return res;
        }

        @Override
        protected void onPostExecute(MyJSONObject res) {
            Chat frag = this.mFrag.get();
            if(frag == null) return;

            frag.hideProcessDialog();
            if(res == null) {
                frag.showDialog( Main.logout_title_2, LocaleController.getString("forma_ne_otpravlena", R.string.forma_ne_otpravlena));
            } else if(!res.Get_str("code").equals("1")) {
                frag.showDialog( Main.logout_title_2, res.Get_str("descr") );
            } else {
                if(res.Get_str("id").length() > 0){

                    ChatAdapter.Item justInserted = null;

                    synchronized(G.uiCollection) {
                        justInserted = G.uiCollection.NewMessages(curUser.username, Main.operAuth.sJabber
                                , message, UICollection.Message.type_out_tab, res.Get_str("id"), answerVariant);
                        if(justInserted != null){
                            items = G.uiCollection.GetMessages(curUser.username);
                            ChatImageViewer.getInstance().ClearPoolView(curUser.username);
                            if(frag.adapter != null)
                                frag.adapter.Update( items );
                        }
                    }

                    if(justInserted != null) frag.ScrollBottom();
                }
            }
        }
    }

    @Override
    public void PickiTonStartListener() {

    }

    @Override
    public void PickiTonProgressUpdate(int progress) {

    }

    /**
     * Final path from PickiT; isException true makes any failure show up in a dialog.
     */
    @Override
    public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String Reason) {
        sendFile(path, true);
    }

    @Override
    public void PickiTonUriReturned() {

    }

    PickiT pickiT;


    /**
     * Built on the first onClick and reused; the visibility of its items is refreshed every time
     * it opens.
     */
    private PopupMenu btnOtherPopup = null;
    private MenuItem miPayment = null, miForm = null, miHtml = null;

    /**
     * Extra-actions popup for the open client. The first call inflates the menu and sets the click
     * handler. Every call shows e-mail and SMS only when the client has that contact, and payment,
     * form and info items only when the site has such tabs.
     */
    private void onClick(View v) {
        if(curUser == null ) return;
        boolean[] visibleSettings;

        synchronized(G.uiCollection) {
            visibleSettings = G.uiCollection.GetVisibleMiTab( curUser.siteid );
        }

        if(btnOtherPopup == null){

            btnOtherPopup = new PopupMenu(getContext(), btnSendOther);
            btnOtherPopup.getMenuInflater().inflate(R.menu.menu_other_send, btnOtherPopup.getMenu());
            if (miPayment != null)
                miPayment = btnOtherPopup.getMenu().findItem(R.id.payment);
            if (miForm != null)
                miForm = btnOtherPopup.getMenu().findItem(R.id.form);
            if (miHtml != null)
                miHtml = btnOtherPopup.getMenu().findItem(R.id.html);

            if(miPayment != null){
                miPayment.setVisible( visibleSettings[0] );
            }
            if(miForm != null){
                miForm.setVisible( visibleSettings[1] );
            }
            if(miHtml != null){
                miHtml.setVisible( visibleSettings[2] );
            }
            btnOtherPopup.setOnMenuItemClickListener( item -> {

                // Each action reads curUser at the time of the click.
                switch (item.getItemId()) {
                    case R.id.itemRate:
                        SendRate();
                        break;

                    case R.id.itemSendEmail:
                        SendEmail(curUser);
                        break;

                    case R.id.itemSendSms:
                        ShowSendSMS(curUser);
                        break;

                    case R.id.payment:
                        ShowPayment(curUser);
                        break;

                    case R.id.form:
                        ShowTab(curUser, true);
                        break;

                    case R.id.html:
                        ShowTab(curUser, false);
                        break;

                    case R.id.send_photo:
                        SendPhoto();
                        break;

                    case R.id.send_file:
                        SendFile();
                        break;
                }

                return true;
            } );
        }

        // E-mail and SMS items are hidden for a null or empty address or phone.
        btnOtherPopup.getMenu().findItem(R.id.itemSendEmail).setVisible(curUser.email != null && !curUser.email.isEmpty());
        btnOtherPopup.getMenu().findItem(R.id.itemSendSms).setVisible(curUser.phone != null && !curUser.phone.isEmpty());

        MenuItem miPayment = btnOtherPopup.getMenu().findItem(R.id.payment);
        synchronized(G.uiCollection) {
            List<Tab> tabs = G.uiCollection.GetPayments(curUser.siteid);
            // Items are shown only when the site has at least one tab of that kind.
            miPayment.setVisible( tabs != null && !tabs.isEmpty() );
        }

        MenuItem miForm = btnOtherPopup.getMenu().findItem(R.id.form);
        synchronized(G.uiCollection) {
            List<Tab> tabs = G.uiCollection.GetForms(curUser.siteid);
            miForm.setVisible( tabs != null && !tabs.isEmpty() );
        }

        MenuItem miHtml = btnOtherPopup.getMenu().findItem(R.id.html);
        synchronized(G.uiCollection) {
            List<Tab> tabs1 = G.uiCollection.GetHtmls(curUser.siteid);
            miHtml.setVisible( tabs1 != null && !tabs1.isEmpty() );
        }

        btnOtherPopup.show();

    }

}
