/*
 * Runs the operator's main screen after login: a sliding menu holds the client lists and the
 * client profile around the chat, under a custom action bar that switches between a tab header and
 * a chat header. On the first creation in a process, the OnCreate task loads stored auth data and
 * the local database. A FirstInit task on a single-thread executor then authenticates, subscribes
 * to clients and fetches history, while a Listner task polls the comet channel on a scheduled
 * executor. Background work reaches the views by posting to three Handlers on the main looper:
 * ListnerHandler applies list and chat snapshots, UsersHandler opens a client and CmdHandler runs
 * numbered commands. Static fields such as bInit, operAuth, curUser and operStatus outlive a
 * recreated activity, most reads and writes of G.uiCollection are wrapped in blocks synchronized
 * on it, and resetstatic clears the session on logout or close.
 */
package com.garbenia.metalk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.astuetz.PagerSlidingTabStrip;
import com.bumptech.glide.Glide;
import com.valbedex.magiclist.ReordableListViewFragmentMy;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;
import com.garbenia.metalk.core.Avatar;
import com.garbenia.metalk.core.BuildVars;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MessagesSender;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.MySimpleDateFormat;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.Typefaces;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.dialog.BatteryOptimization;
import com.garbenia.metalk.core.dialog.CloseApp;
import com.garbenia.metalk.core.face.ForegroundDetector;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.face.chat.ChatAdapter;
import com.garbenia.metalk.core.face.chat.users.UsersAllFragment;
import com.garbenia.metalk.core.face.chat.users.UsersLastFragment;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.metalk.core.face.chat.users.struct.StructGetSelectMap;
import com.garbenia.metalk.core.notif.NotifCreator;
import com.garbenia.metalk.core.notif.PushNotif;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.core.query.get.In;
import com.garbenia.metalk.core.service.PushService;
import com.garbenia.metalk.icons.FontAwersome5BrandsModule;
import com.garbenia.metalk.icons.FontAwersome5LightIcons;
import com.garbenia.metalk.icons.FontAwersome5LightModule;
import com.garbenia.metalk.icons.FontAwersome5SolidModule;
import com.garbenia.metalk.main.DumpMain;
import com.garbenia.metalk.main.struct.StructAuthData;
import com.garbenia.metalk.main.struct.StructGetAuthData;
import com.garbenia.metalk.main.struct.StructPrefFields;
import com.garbenia.metalk.main.struct.StructUpdateMissingChats;
import com.garbenia.metalk.main.struct.StructUsernameUpdAndDel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The static Instance, set in onCreate, onStart and onResume, lets services and other classes
 * reach the live activity through the static helpers below.
 */
public class Main extends AppCompatActivity {

    /**
     * Command codes for CmdHandler's message.what. CmdHandler also matches the bare numbers 1, 3,
     * 4 and 7 to 12, so a new constant must avoid both sets; 0 is cmd_smenu_show_content here,
     * while ListnerHandler ignores what altogether.
     */
    public final static int cmd_smenu_show_content = 0;
    public final static int cmd_show_copy_dialog = 6;
    public final static int cmd_show_copy_dialog_no_title = 16;
    public final static int cmd_show_copy_dialog_no_title_links = 34;
    public final static int cmd_show_email_send = 14;
    public final static int cmd_show_phone_send = 15;
    public final static int cmd_show_procmess_dialog = 5;
    public final static int cmd_update_load_text = 28;
    public final static int cmd_show_toast = 29;
    public final static int cmd_update_userinfo = 30;
    public final static int cmd_init_proc = 31;
    public final static int cmd_show_paid_dialog = 17;
    public final static int cmd_show_context_menu_hide_user = 35;
    public final static int cmd_update_users = 36;
    public final static int cmd_expand_collapse_online_users = 37;


    /**
     * Posted by FirstInit when its second request fails on iteration 3 or later; CmdHandler then
     * shows a dialog whose Retry button resubmits the FirstInit carried in the payload.
     */
    public final static int cmd_show_first_init_dialog = 33;

    public final static int cmd_show_add_templ = 18;
    public final static int cmd_remove_templ = 19;
    public final static int cmd_notif_click = 20;
    public final static int cmd_show_proc_user = 21;
    public final static int cmd_delete_notif = 22;
    public final static int cmd_update_action_bar = 23;
    public final static int cmd_show_visitpages = 24;
    public final static int cmd_show_content = 26;
    public final static int cmd_chat_adapter_update_del_notif = 38;
    public final static int cmd_show_cancle_dialog = 39;
    public final static int cmd_show_send_email = 40;

    public static final List<String> drawLog = new ArrayList<>();

    // Для внешних классов
    public static volatile Main Instance = null;

    /**
     * Posts obj to ListnerHandler as what 1; the what argument is not forwarded, and
     * ListnerHandler reads only obj. A null obj makes the handler build its snapshot with
     * main.GetParamsForUpdIface, which is how the search tasks refresh the lists. Like each static
     * helper here, it does nothing until an activity has set Instance.
     */
    public static void hListner(int what, Object obj) {
        if (Instance == null) return;
        Instance.handlerSendMessage(Instance.hListner, 1, obj);
    }

    /**
     * The payload must be a UICollection.User: UsersHandler casts obj and opens that client's
     * chat, and it drops messages whose obj is null.
     */
    public static void hUsers(Object obj) {
        if (Instance == null) return;
        Instance.handlerSendMessage(Instance.hUsers, 1, obj);
    }

    /**
     * The hCmd overloads map onto the Handler.obtainMessage variants, so background threads can
     * queue a command that CmdHandler then runs on the looper of the thread that built the
     * activity.
     */
    public static void hCmd(int what) {
        if (Instance == null) return;
        Instance.handlerSendMessage(Instance.hCmd, what);
    }

    /**
     * arg1 carries small flags; for example, cmd_expand_collapse_online_users passes it straight
     * to Users.ExpandCollapasAll. arg2 becomes 0.
     */
    public static void hCmd(int what, int arg1) {
        if (Instance == null) return;
        Instance.handlerSendMessage(Instance.hCmd, what, arg1);
    }

    public static void hCmd(int what, Object obj) {
        if (Instance == null) return;
        Instance.handlerSendMessage(Instance.hCmd, what, obj);
    }

    /**
     * This full form is used when a command needs both a flag and a payload: cmd_delete_notif
     * reads arg1 == 1 as the second argument of DeleteNotif and obj as the username array.
     */
    public static void hCmd(int what, int arg1, int arg2, Object obj) {
        if (Instance == null) return;
        Instance.handlerSendMessage(Instance.hCmd, what, arg1, arg2, obj);
    }

    /**
     * Unlike the handler helpers, this calls the Users fragment directly on the caller's thread;
     * it returns false only when no activity instance exists.
     */
    public static boolean RemoveUsers(List<String> mapList) {
        if (Instance == null) return false;

        Instance.users.RemoveUsers(mapList);

        return true;
    }

    public static void HideChat() {
        Main.HideChat("");
    }

    /**
     * Hides the open chat when username is null or empty, or when it equals the client in
     * Chat.curUser; calls from other threads are first re-posted to the UI thread. For example,
     * HideChat("u1") while Chat.curUser is "u2" does nothing. On tablets the chat header is
     * cleared; on phones onBack is used to return to the lists.
     */
    public static void HideChat(String username) {
        if (!AndroidUtilities.isOnMainThread()) {
            AndroidUtilities.runOnUIThread(() -> {
                Main.HideChat(username);
            });
            return;
        }

        if (username == null || username.isEmpty() || (Chat.curUser != null && Chat.curUser.username.equals(username))) {
            if (Instance == null) return;

            // Если табляет, то скрываем чат и все
            if (AndroidUtilities.isTablet())
                Instance.showActionBarChatElements(null);
            else {
                // Если на мобиле, то возвращаемся назад
                if (Instance.onBack())
                    Instance.onBack();
            }
        }
    }

    /**
     * These wrappers take messages from Handler.obtainMessage, which reuses pooled Message objects
     * rather than allocating one per command.
     */
    private void handlerSendMessage(Handler handler, int what) {
        handler.sendMessage(handler.obtainMessage(what));
    }

    private void handlerSendMessage(Handler handler, int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    /**
     * arg2 is always 0 in this form.
     */
    private void handlerSendMessage(Handler handler, int what, int arg1) {
        handler.sendMessage(handler.obtainMessage(what, arg1, 0));
    }

    private void handlerSendMessage(Handler handler, int what, int arg1, int arg2, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
    }

    /**
     * Views of the custom action bar. barTabs, with its bottom line barTabsBm, is the list-mode
     * header and barContent is the chat-mode header; most code toggles them together, one visible
     * while the other is hidden.
     */
    private PagerSlidingTabStrip barTabs;
    private View barTabsBm;
    private RelativeLayout barContent;
    private TextView barTvUserName;
    private TextView barTvUserSite;
    private ImageView barIvUser;
    /**
     * Badge on the back button with the number of clients that have notifications;
     * showGeneralNotif fills it.
     */
    private TextView barTvBackBtnNotif;

    /**
     * Back arrow in the chat header; it runs onBack and is hidden in the tablet landscape layout.
     */
    Button barBtnBack;

    /**
     * Clickable header block with the client's name and site. It opens the per-client popup menu
     * and is made INVISIBLE rather than GONE when no client is open, so the header keeps its
     * layout.
     */
    private LinearLayout llUserName;
    private TextView barTvUserMenuArrow;

    /**
     * A single ProgressDialog, created by the first showPrcessDialog call and afterwards only
     * shown and hidden.
     */
    private ProgressDialog dialog;
    /**
     * Set at the end of OnCreate.doInBackground and cleared only by resetstatic, so a recreated
     * activity skips the loading sequence and restores from the static state.
     */
    private static boolean bInit = false;              // Была ли произведена какая-то инициализация чата
    /**
     * Cleared by stop(), so the next onStart restarts PushService and reapplies the operator
     * status.
     */
    private static boolean bLaunchIn = false;           // Была ли произведена инициализация канала push-сообщений в данном запуске приложения
    /**
     * True from onSaveInstanceState until the next onResume; onKeyUp skips onBackPressed while it
     * is set.
     */
    private static boolean bOnSaveInstance = false;
    /**
     * Besides the three values listed, the code uses 2 for the depart status. The server is sent 0
     * in its place (SetOperOnline, FirstInit, the status restore in OnCreate), and a 0 arriving
     * from the listener is shown as 2 in ListnerHandler.
     */
    public static int operStatus = 1;     // 1 - онлайн, 0 - оффлайн, -1 - невидимка
    /**
     * Set together with bInit when the loading task finishes, and cleared by resetstatic.
     */
    public static boolean bCreate = false;             // Вызван ли метод OnCreate
    /**
     * Read and cleared in onResume, which then starts UpdateUsersList to reload both lists from
     * the database.
     */
    public static boolean bUpdate = false;             // Затребовал ли комет обновить список пользователей приложению
    /**
     * Set in onPause. The next Listner cycle consumes it and runs checkToken when at least six
     * minutes have passed since stopTime.
     */
    static boolean bCheckToken = false;
    private static boolean activityVisible = false;    // видима ли активность пользователю
    /**
     * Height difference in pixels between the window's root view and the root layout while the
     * keyboard is hidden; it stays -1 until the layout listener has calibrated it.
     */
    public static int keyDiff = -1;
    /**
     * Number of distinct height differences seen during calibration.
     */
    public static int changeCount = 0;
    /**
     * 0 on a fresh start, where two changes are needed before keyboard tracking begins; 1 when the
     * activity is recreated after init, where one change is enough. onCreate sets it from bInit.
     */
    public static int changeRootMode = -1;

    private Button btnUserMenuSwitch;                  // Показ меню открытия чатов операторов на сайтах
    /**
     * Shown only while the open client has haveNoAnswer set; see updateProcQueBtn.
     */
    private Button btnUserMenuFinishQuestion;
    /**
     * The popup menus are built on first tap and then kept; the visibility of their items is
     * refreshed on every tap.
     */
    private PopupMenu userMenuSwitch;
    private PopupMenu userMenuFinishQuestion;
    private PopupMenu userMenu;

    /**
     * Loading texts resolved once when the activity object is built; they are sent through
     * cmd_update_load_text while the background tasks run.
     */
    final String proc_auth_update = LocaleController.getString("obnovlenie_dannyh", R.string.obnovlenie_dannyh);
    final String proc_new_clients = LocaleController.getString("dobavlenie_klientov", R.string.dobavlenie_klientov);
    /**
     * Shown when the push token reported by the comet differs from this device's token; see
     * ListnerHandler.
     */
    public static final String logout_mess_1 = LocaleController.getString("soedinenie_bylo_razorvano_po_prichine_vhoda_s_drugogo_ustroystva", R.string.soedinenie_bylo_razorvano_po_prichine_vhoda_s_drugogo_ustroystva);
    public static final String logout_title_1 = LocaleController.getString("chat_message", R.string.chat_message);
    public static final String logout_title_2 = LocaleController.getString("oshibka", R.string.oshibka);
    /**
     * Time in milliseconds of the last stop(). The Listner checks the token only if at least 6 ×
     * 60 × 1000 = 360000 ms have passed since then. A value of 0, set by resetstatic or by an
     * unreadable saved value, makes the next check due at once.
     */
    private static long stopTime = 0;
    /**
     * Fragments looked up in onCreate: users holds the two client lists, and userInfo or
     * newUserInfo holds the client profile. Only one of the two profile fragments is bound,
     * depending on isShowNewUserInfo.
     */
    private Users users = null;
    private UserInfo userInfo = null;
    private NewUserInfo newUserInfo = null;

    /**
     * Chat fragment in the sliding menu's content area; onCreate binds it before any branch that
     * returns early.
     */
    public Chat chat = null;

    public static UICollection.OperatorAuth operAuth = null;    // данные авторизации оператора
    /**
     * Client whose chat is open, or null in list mode. It is static so a recreated activity can
     * reopen the same chat. It is separate from Chat.curUser, which several checks read instead.
     */
    private static UICollection.User curUser = null;

    /**
     * On phones and portrait tablets it runs in LEFT_RIGHT mode, with the users list on the left,
     * the client profile on the right and the chat as content. On landscape tablets only the right
     * profile menu exists.
     */
    private SlidingMenu smenu = null;

    static Menu mymenu = null;

    // Listner
    private Listner listner = null;
    /**
     * The FirstInit currently queued or running. stop() cancels it, and cmd_init_proc clears the
     * reference before resubmitting a retry.
     */
    FirstInit fi = null;
    /**
     * sf and listnerExecutor are non-null while the Listner is scheduled. startListner creates
     * them only when sf is null, and stopListner tears both down.
     */
    private ScheduledFuture sf = null;
    private ScheduledExecutorService listnerExecutor = null;
    /**
     * One thread, so a FirstInit and its retries run one after another in submission order.
     * onDestroy shuts it down, after which submitFirstInit drops tasks.
     */
    private ExecutorService es = Executors.newFixedThreadPool(1);

    private String curTalkID = null;            // текущий talkid выбранный (в чате что-то происходит)
    private String curUsername = null;          // ник текущего клиента

    /**
     * Name of whichever of onPause or onSaveInstanceState ran last; onStop clears it.
     */
    private String sPrevMethod = "";
    /**
     * Set in onPause and cleared in onSaveInstanceState; onDestroy restarts PushService only when
     * it is set and no logout happened.
     */
    private boolean bBackExit = false;
    /**
     * Set by operLogout before stop(). It keeps onStop and onDestroy from restarting PushService,
     * and FirstInit.Stop receives it so a cancelled login also ends its server session.
     */
    private boolean bLogout = false;

    /**
     * Options menu items, null until onCreateOptionsMenu runs. setOperStatus does nothing while
     * any status item is null, and onCreateOptionsMenu reapplies the status once they exist.
     */
    MenuItem miStatus = null;
    MenuItem miOnline = null;
    MenuItem miDepart = null;
    MenuItem miInvis = null;
    MenuItem miOperName = null;
    MenuItem miCheckInRunnable = null;
    MenuItem miMainOther = null;

    /**
     * Operator jabber ids in popup order: item id i of the switch menu refers to
     * switchOpers.get(i).
     */
    final List<String> switchOpers = new ArrayList<>();

    /**
     * Cached by getApp.
     */
    private App app = null;

    /**
     * Each handler holds only a weak reference to the activity and drops messages once the
     * activity has been collected.
     */
    private final ListnerHandler hListner = new ListnerHandler(this);
    private final UsersHandler hUsers = new UsersHandler(this);
    private final CmdHandler hCmd = new CmdHandler(this);
    /**
     * Helper that turns server responses into database updates and builds the In.Params snapshots
     * passed to ListnerHandler.
     */
    final DumpMain main = new DumpMain();

    /**
     * Payload of cmd_init_proc and cmd_show_first_init_dialog. A null fi marks a fatal error that
     * ends in logout with the message; a non-null fi is the retry task to resubmit. Empty title
     * and message are used for silent retries.
     */
    private class StructFirstInitDialog {
        public String title;
        public String message;
        private FirstInit fi;

        private StructFirstInitDialog(String title, String message, FirstInit fi) {
            this.title = title;
            this.message = message;
            this.fi = fi;
        }
    }

    /**
     * The package looked up is this app's own, so NameNotFoundException is not expected here; it
     * is rethrown unchecked.
     */
    private String getAppVer() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private int getAppVerCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package code: " + e);
        }
    }

    /**
     * Returns the cached App, or casts App.applicationContext once. If the cast fails, the
     * exception is swallowed and null is returned; a null result is not cached, so later calls try
     * again.
     */
    private App getApp() {
        if (this.app != null)
            return this.app;

        try {
            return this.app = ((App) App.applicationContext);
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Builds the custom action bar and the sliding menu, binds the fragments, then takes one of
     * two paths. Without bInit it hides the bar, disables sliding and starts the OnCreate loading
     * task. With bInit it restores the header and chat from the static state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventCounter.Save();

        Main.Instance = this;

        AndroidUtilities.CheckAppPermission(1);

        // Icon fonts are registered once per process; looking up a known key shows whether an
        // earlier creation already did it.
        if (Iconify.findIconForKey("fa-light-reply") == null) {
            Iconify.with(new FontAwersome5LightModule()).with(new FontAwersome5SolidModule()).with(new FontAwersome5BrandsModule());
        }

        BatteryOptimization.getInstance().Show(this, false);

        // Started here and again in onStart, onResume and onStop, so the service is requested at
        // each visibility change.
        PushService.Start();

        // Если только создаем, то поменяем режим на инициализацию
        if (bInit) changeRootMode = 1;
        else changeRootMode = 0;

        // Version name and code are copied to G for other classes; getAppVer rethrows if the
        // package lookup fails.
        G.ver = getAppVer();
        G.verCode = getAppVerCode();

        // The keyboard starts hidden and the window resizes for it. The global layout listener
        // below relies on this resizing to detect the keyboard from height changes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        try {
            G.curDir = getPackageManager().getPackageInfo(this.getPackageName(), 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        ActionBar actionBar = getSupportActionBar();

        // Кастомный actionbar
        LayoutInflater inflator = LayoutInflater.from(getApplicationContext());
        // vg is null at this point, so the inflated action bar view has no parent; setCustomView
        // below attaches it.
        View v = inflator.inflate(R.layout.main_actionbar, vg);
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            // MATCH_PARENT lets the custom view take the whole bar, since the default title, logo
            // and home views are all switched off above.
            actionBar.setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Инициализация
        barTabs = v.findViewById(R.id.tabs);
        // Tab text and indicator use the app's main color resource.
        int resId = AndroidUtilities.getMainColorResource();
        barTabs.setActivateTextColor(resId);
        barTabs.setIndicatorColor(resId);
        barTabsBm = v.findViewById(R.id.tabsBottomLine);

        barContent = v.findViewById(R.id.content);

        barBtnBack = v.findViewById(R.id.btnBack);
        barBtnBack.setOnClickListener(view -> onBack());

        barTvBackBtnNotif = v.findViewById(R.id.tvBackBtnNotif);

        // Если есть чат, то скроем табы и покажем чат
        if (AndroidUtilities.isTablet()) {
            // On tablets the header starts in chat mode when a client was already open before
            // recreation.
            if (curUser != null) {
                barTabs.setVisibility(View.GONE);
                barContent.setVisibility(View.VISIBLE);
                barTabsBm.setVisibility(View.GONE);
            } else {
                barTabs.setVisibility(View.VISIBLE);
                barTabsBm.setVisibility(View.VISIBLE);
            }
        }

        barIvUser = v.findViewById(R.id.ivUser);
        barTvUserName = v.findViewById(R.id.tvUserName);
        barTvUserSite = v.findViewById(R.id.tvUserSite);
        barTvUserSite.setTextColor(AndroidUtilities.getMainColorResource());
        barTvUserMenuArrow = v.findViewById(R.id.tvUserMenuArrow);
        barTvUserMenuArrow.setTextColor(AndroidUtilities.getMainColorResource());
        llUserName = v.findViewById(R.id.llUserName);
        // The menu is built on first tap. Its listener dispatches to chat and profile actions,
        // several of which rely on chat and newUserInfo having been bound in onCreate.
        llUserName.setOnClickListener(view -> {
            if (userMenu == null) {
                final ContextThemeWrapper CONTEXT_MENU = new ContextThemeWrapper(getApplicationContext(), R.style.MyPopupMenu);
                userMenu = new PopupMenu(CONTEXT_MENU, barTvUserMenuArrow);
                userMenu.getMenuInflater().inflate(R.menu.user_menu, userMenu.getMenu());
                userMenu.setOnMenuItemClickListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.itemShowUserInfo:
                            // Toggles the right-hand profile menu; the keyboard and the template
                            // panel are closed so they do not stay over the chat.
                            if (smenu.isSecondaryMenuShowing())
                                smenu.showContent();
                            else
                                smenu.showSecondaryMenu();
                            if (chat != null) {
                                chat.HideSoftKeyboard();
                                chat.ShowTempls(false);
                            }
                            break;
                        case R.id.itemBan:
                            // SetBan takes "1" to ban and "0" to unban.
                            newUserInfo.SetBan("1", this);
                            break;
                        case R.id.itemUnBan:
                            newUserInfo.SetBan("0", this);
                            break;
                        case R.id.itemShareDialog:
                            chat.ShareDialog();
                            break;
                        case R.id.itemLoadHist:
                            // Reloads the history from scratch: the content is shown, the chat
                            // cleared and the history requested again.
                            if (smenu == null) break;
                            smenu.showContent();
                            if (chat == null) break;
                            chat.clearChat();
                            chat.UpdateHistory();
                            break;
                        case R.id.itemRitoric:
                            chat.RitoricQuestion();
                            break;
                        case R.id.itemCreateRemind:
                            chat.CreateRemind();
                            break;
                        case R.id.mark:
                            chat.ShowMarkSend(curUser);
                            break;
                        case R.id.itemCloseDialog:
                            chat.CloseDialog();
                            break;
                        case R.id.itemVisitPages:
                            showVisitPages();
                            break;
                        case R.id.itemMakeCall:
                            if (curUser != null && curUser.phone != null && !curUser.phone.isEmpty())
                                AndroidUtilities.Call(curUser.phone);
                            break;
                        case R.id.itemSendToCrm:
                            chat.SendToCrm();
                            break;
                        case R.id.itemSendChat:
                            if (userInfo != null)
                                userInfo.ShowSendChat(this);
                            else if (newUserInfo != null)
                                newUserInfo.ShowSendChat(this);
                            break;
                    }
                    return true;
                });
            }

            // Item visibility is recomputed from curUser on every tap. Ban and unban are mutually
            // exclusive, closing a dialog needs a non-empty dialog id, visit pages appear only
            // when messenger_opt is empty, and calling needs a phone number.
            if (Main.curUser != null) {
                MenuItem btnBan = userMenu.getMenu().findItem(R.id.itemBan);
                MenuItem btnUnBan = userMenu.getMenu().findItem(R.id.itemUnBan);
                btnBan.setVisible(!Main.curUser.bBan);
                btnUnBan.setVisible(Main.curUser.bBan);
                MenuItem miCloseDialog = userMenu.getMenu().findItem(R.id.itemCloseDialog);
                miCloseDialog.setVisible(curUser != null && curUser.dialog != null && curUser.dialog.length() > 0);
                userMenu.getMenu().findItem(R.id.itemVisitPages).setVisible(Main.curUser.messenger_opt.length() == 0);
                userMenu.getMenu().findItem(R.id.itemMakeCall).setVisible(Main.curUser.phone != null && !Main.curUser.phone.isEmpty());
            }
            userMenu.show();
        });

        btnUserMenuSwitch = v.findViewById(R.id.btnSwitchUser);

        // The switch menu is rebuilt on each tap from the operators available on the client's
        // site; each item id is that operator's index in switchOpers.
        btnUserMenuSwitch.setOnClickListener(view -> {
            if (curUser == null) return;

            if (userMenuSwitch == null) {
                final ContextThemeWrapper CONTEXT_MENU = new ContextThemeWrapper(getApplicationContext(), R.style.MyPopupMenu);
                userMenuSwitch = new PopupMenu(CONTEXT_MENU, btnUserMenuSwitch);
            }

            Menu menu = userMenuSwitch.getMenu();
            menu.clear();

            // Получаем операторов на текущем сайте
            List<UICollection.Operator> list;
            // The list comes from the shared database object, so it is read under that object's
            // lock, like most accesses here that can race with the background tasks.
            synchronized (G.uiCollection) {
                list = G.uiCollection.GetOpersOnSwitch(curUser.siteid);
            }

            // With no operators to switch to, the menu is not shown at all.
            if (list == null || list.isEmpty()) return;

            switchOpers.clear();
            for (int i = 0; i < list.size(); i++) {
                UICollection.Operator oper = list.get(i);

                switchOpers.add(oper.sJabber);

                menu.add(0, i, 0, oper.sFio);
            }

            userMenuSwitch.setOnMenuItemClickListener(item -> {
                // The ids are indices into switchOpers, which updateMiSwitch can clear or refill
                // while the popup is open, so out-of-range ids are ignored.
                if (switchOpers.size() == 0) return true;
                if (item.getItemId() >= switchOpers.size()) return true;

                if (userInfo != null)
                    userInfo.SwitchUser(this, switchOpers.get(item.getItemId()));
                else if (newUserInfo != null) {
                    newUserInfo.SwitchUser(this, switchOpers.get(item.getItemId()));
                }
                return true;
            });

            userMenuSwitch.show();
        });

        btnUserMenuFinishQuestion = v.findViewById(R.id.btnFinishQuestion);
        // Menu for finishing work with the current client; the popup and its listener are created
        // once and reused.
        btnUserMenuFinishQuestion.setOnClickListener(view -> {
            if (curUser == null) return;

            if (userMenuFinishQuestion == null) {
                final ContextThemeWrapper CONTEXT_MENU = new ContextThemeWrapper(getApplicationContext(), R.style.MyPopupMenu);
                userMenuFinishQuestion = new PopupMenu(CONTEXT_MENU, btnUserMenuFinishQuestion);
                userMenuFinishQuestion.getMenuInflater().inflate(R.menu.user_menu_finish_question, userMenuFinishQuestion.getMenu());
                userMenuFinishQuestion.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        // Закрываем все
                        case R.id.itemHandleAll:
                            if (chat == null) break;
                            chat.ShowCompleteQAll();
                            break;
                        // Закрываем текущий
                        case R.id.itemHandleCur:
                            if (chat == null) break;
                            chat.ShowCompleteQSend(curUser);
                            break;
                        case R.id.itemHandleEmail:
                            if (chat == null) break;
                            chat.ShowEmailSend(curUser);
                            break;
                        case R.id.itemHandleMark:
                            if (chat == null) break;
                            chat.ShowMarkSend(curUser);
                            break;
                        case R.id.itemHandleSms:
                            if (chat == null) break;
                            chat.ShowSendSMS(curUser);
                            break;
                    }
                    return true;
                });
            }

            Menu menu = userMenuFinishQuestion.getMenu();
            // SMS needs a phone number and email needs an address. "Handle all" appears only when
            // more than one client awaits an answer; for example, a cntWithoutAnswer of 1 hides
            // it.
            menu.findItem(R.id.itemHandleSms).setVisible(!curUser.phone.isEmpty());
            menu.findItem(R.id.itemHandleEmail).setVisible(!curUser.email.isEmpty());
            menu.findItem(R.id.itemHandleAll).setVisible(UICollection.cntWithoutAnswer > 1);

            userMenuFinishQuestion.show();
        });

        // The content view is set after the action bar is built, and the fragments below can be
        // looked up only once it exists.
        setContentView(R.layout.main);

        users = (Users) getSupportFragmentManager().findFragmentById(R.id.frag_users);

        // меню чатов клиентов и вопросов
        this.smenu = findViewById(R.id.slidingmenulayout);
        // главный LinearLayout
        this.root = findViewById(R.id.rootLayout);

        // Sets G.bigHdpi from the screen density before the layouts are filled.
        setDpi();

        // Прослушиваем закрытие и открытие клавиатуры
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Keyboard tracking: heightDiff is the root view's height minus the root layout's
            // height. A null getApp() stops the listener before any of the App fields below are
            // touched.
            if (getApp() == null) return;

            int rootViewHeight;
            int currentDiffKey;

            rootViewHeight = root.getRootView().getHeight();
            int heightDiff = rootViewHeight - root.getHeight();
            currentDiffKey = heightDiff;

            // Calibration: while keyDiff is unset, or fewer than two (fresh start) or one
            // (recreation) distinct differences have been seen, each new difference only becomes
            // the baseline. For example, on a fresh start with the counter at 0, diffs of 150 and
            // then 160 are stored with changeCount 1 and 2. From the next pass on, 160 is the
            // baseline, and repeated equal values do not count.
            if (keyDiff < 0 || changeRootMode == 0 && changeCount < 2 || changeRootMode == 1 && changeCount < 1) {
                if (keyDiff != currentDiffKey) {
                    keyDiff = currentDiffKey;
                    changeCount++;
                }
                return;
            }

            // Скрыли клавиатуру
            if (currentDiffKey <= keyDiff) {

                // A difference at or below the baseline means the keyboard is hidden. The template
                // panel is reopened only while bHideTempls is false, which is then set so later
                // layout passes leave it alone. The hidden-keyboard difference and the root height
                // are saved for the current orientation.
                getApp().bKeyboardShow = false;

                if (!chat.bHideTempls) {
                    chat.ShowTempls(true, false);
                    chat.bHideTempls = true;
                }

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getApp().keyHeightHideLand = currentDiffKey;
                    getApp().rootHeightLand = root.getHeight();
                } else {
                    getApp().keyHeightHidePort = currentDiffKey;
                    getApp().rootHeightPort = root.getHeight();
                }

                return;
            }

            // Показали клавиатуру
            if (!getApp().bKeyboardShow)
                chat.ScrollBottom();

            // A larger difference means the keyboard is shown. The chat scrolls to the bottom only
            // on the hidden-to-shown transition, and the template panel is closed.
            getApp().bKeyboardShow = true;

            chat.ShowTempls(false);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Keyboard height is the current difference minus the saved hidden difference:
                // with 950 px now and 150 px saved for portrait, keyHeightShowPort becomes 800.
                // The root height with the keyboard is stored only the first time, while it is
                // still 0.
                getApp().keyHeightShowLand = currentDiffKey - getApp().keyHeightHideLand;
                if (getApp().rootHeightWithKeyLand == 0)
                    getApp().rootHeightWithKeyLand = root.getHeight();
            } else {
                getApp().keyHeightShowPort = currentDiffKey - getApp().keyHeightHidePort;
                if (getApp().rootHeightWithKeyPort == 0)
                    getApp().rootHeightWithKeyPort = root.getHeight();
            }
        });

        // Tablet in landscape: only the right profile menu slides, and sliding is enabled only
        // when Chat.bShowChat is set. The header keeps the tabs visible and hides the back button.
        if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort()) {
            smenu.setMode(SlidingMenu.RIGHT);
            if (!isShowNewUserInfo())
                smenu.setMenu(R.layout.frag_user_info);
            else
                smenu.setMenu(R.layout.frag_new_user_info);
            smenu.setShadowDrawable(R.drawable.shadow);
            smenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            smenu.setSlidingEnabled(Chat.bShowChat);

            barTabs.setVisibility(View.VISIBLE);
            barTabsBm.setVisibility(View.GONE);
            barBtnBack.setVisibility(View.GONE);

            if (curUser != null)
                barContent.setVisibility(View.VISIBLE);
            else
                barContent.setVisibility(View.INVISIBLE);

            // This layout has the loading status view; App holds it so cmd_update_load_text can
            // reach it from any handler message.
            TextView tvLoadingStatus = findViewById(R.id.tvLoadingStatus);

            if (tvLoadingStatus != null && getApp() != null)
                getApp().tvLoadingStatus = tvLoadingStatus;
        } else {
            // Phone or portrait tablet: users list on the left, profile on the right, chat as
            // content.
            smenu.setMode(SlidingMenu.LEFT_RIGHT);
            smenu.setMenu(R.layout.frag_users);
            // The users fragment is looked up again in case it was not found before setMenu
            // attached the list layout.
            if (users == null)
                users = (Users) getSupportFragmentManager().findFragmentById(R.id.frag_users);
            smenu.setShadowDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (!isShowNewUserInfo())
                smenu.setSecondaryMenu(R.layout.frag_user_info);
            else
                smenu.setSecondaryMenu(R.layout.frag_new_user_info);
            smenu.setSecondaryShadowDrawable(R.drawable.shadowright);

            // The left and right menus use different behind offsets, so each sets its own offset
            // as it starts opening.
            smenu.setOnOpenListener(
                    () ->
                            smenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_left)
            );

            smenu.setOnOpenSecondaryListener(
                    () ->
                            smenu.setBehindOffsetRes(R.dimen.slidingmenu_offset)
            );

            // After any menu has opened, the header mode is recomputed from the actual menu state.
            smenu.setOnOpenedListener(
                    () ->
                            updateActionBar(null)
            );

            // Once all menus are closed the chat is showing, so the header switches to chat mode.
            smenu.setOnClosedListener(
                    () -> {
                        barTabs.setVisibility(View.GONE);
                        barTabsBm.setVisibility(View.GONE);
                        barContent.setVisibility(View.VISIBLE);
                    }
            );
        }

        if (users == null)
            users = (Users) getSupportFragmentManager().findFragmentById(R.id.frag_users);

        // isShowNewUserInfo returns true, so NewUserInfo is the fragment bound here and userInfo
        // stays null.
        if (!isShowNewUserInfo()) {
            userInfo = (UserInfo) getSupportFragmentManager().findFragmentById(R.id.frag_user_info);
            userInfo.hMain = hCmd;
            if (curUser != null) userInfo.Update(curUser);
        } else {
            newUserInfo = (NewUserInfo) getSupportFragmentManager().findFragmentById(R.id.frag_new_user_info);
            if (curUser != null) newUserInfo.Update(curUser);
        }

        // The chat fragment is the sliding menu's content; it can be found only after setContent
        // inflates it.
        smenu.setContent(R.layout.frag_chat);

        // chat.root receives the same layout the keyboard listener measures.
        chat = (Chat) getSupportFragmentManager().findFragmentById(R.id.frag_chat);
        chat.root = root;

        // Without an open client the chat area is hidden.
        if (curUser == null) chat.HideChat();

        // The reorderable template list is a child fragment of the chat and is handed to it here.
        ReordableListViewFragmentMy frag = (ReordableListViewFragmentMy) chat.getChildFragmentManager().findFragmentById(R.id.frag_templs);

        this.chat.SetTempls(frag);

        // Свайп слайдбара по всему экрану
        smenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // Тень слайдбара
        smenu.setShadowWidthRes(R.dimen.shadow_width);

        // Прозрачность слайдбара
        smenu.setFadeDegree(0.35f);

        // Логика инициализации чата
        if (!bInit) {
            // First creation in this process: the bar stays hidden and sliding disabled until the
            // loading task's onPostExecute restores them. bLaunchIn is set so onStart does not
            // start PushService and reapply the status a second time.
            actionBarHide();
            smenu.setSlidingEnabled(false);

            // Первый запуск
            bLaunchIn = true;
            StructAuthData data = null;
            // Auth data handed over in Config.data is used first, and onPostExecute clears it;
            // otherwise the data is read back from storage.
            if (Config.getInstance().data != null) {
                data = Config.getInstance().data;
            }

            if (data == null) {
                StructGetAuthData res = Config.getInstance().GetAuthData(" (Main)");

                // A read error sends the operator back to the login screen with the error;
                // launch_main false sends them back without a message.
                if (!res.errMess.isEmpty()) {
                    operLogout(logout_title_2, res.errMess);
                    return;
                }

                data = res.data;

                // если далее запуск Auth - Activity, то просто завершаем работу Main - Activity
                if (!data.launch_main) {
                    operLogout(null, null);
                    return;
                }
            }

            // The return keeps the restore path below from running; the task reports its progress
            // through hCmd.
            initTask = new OnCreate(this, data);
            initTask.execute();
            return;
        }

        // Показываем уведомления
        showGeneralNotif();

        // Restore path: operAuth is static but may have been cleared, so it is cloned back from
        // the database.
        if (operAuth == null) {
            synchronized (G.uiCollection) {
                operAuth = G.uiCollection.CloneOperAuth();
            }
        }

        // Reopens the header for the client that was open before recreation.
        if (curUser != null) {
            // Открываем чат
            curUsername = curUser.username;
            barTvUserName.setText(curUser.getDescr());
            barTvUserSite.setText(getDomain(curUser));
            updateIcon(curUser);

            if (!AndroidUtilities.isTablet()) {
                barTabs.setVisibility(View.GONE);
                barTabsBm.setVisibility(View.GONE);
                barContent.setVisibility(View.VISIBLE);
            } else {
                if (AndroidUtilities.isPort())
                    barTabs.setVisibility(View.GONE);
                else
                    barTabs.setVisibility(View.VISIBLE);

                barTabsBm.setVisibility(View.GONE);
                barContent.setVisibility(View.VISIBLE);
            }
        }
        // The chat's loading state ends here; the loading task does the same in its onPostExecute.
        chat.EndLoading();

        // восстанавливаем профиль пользователя
        if (userInfo != null && userInfo.rlUserInfo != null)
            userInfo.rlUserInfo.setVisibility(View.VISIBLE);

        // On tablets the main views are made visible, and with no client open cmd_show_content
        // closes any open menu.
        if (AndroidUtilities.isTablet()) {
            showTabMainLoading();

            if (curUser == null)
                hCmd.sendMessage(hCmd.obtainMessage(cmd_show_content));
        } else if (!AndroidUtilities.isTablet() || AndroidUtilities.isPort()) {
            // Если нет чата
            if (curUser == null)
                barContent.setVisibility(View.GONE);
            else {
                // Phone with an open chat: only the chat header is shown.
                barTabs.setVisibility(View.GONE);
                barTabsBm.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Root layout measured by the keyboard listener.
     */
    LinearLayout root = null;
    ViewGroup vg = null;

    OnCreate initTask;

    /**
     * Loading task started on the first creation. doInBackground runs off the main thread and
     * reports progress only through hCmd. It returns true on success, null with errMess set on
     * failure, and false only when the activity is gone, a case onPostExecute also ignores. The
     * owner is held weakly so the task does not keep a finished activity alive.
     */
    private static class OnCreate extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<Main> mFrag;
        private StructAuthData data = null;
        private String errMess;
        private In.Params params;
        private StructUsernameUpdAndDel usersUpdAndDel;
        private StructUpdateMissingChats mapMissChats = null;
        private String login;
        private String pass;
        private String channel;
        private String channelGCM;
        private String org;
        private String time;
        private long lastMessID;
        private int pOperStatus;
        private long local_time;
        private boolean bAuth;

        /**
         * The server time correction is applied as soon as the task is built, before any request.
         * The other fields are copies of the auth data used by doInBackground and onPostExecute.
         */
        private OnCreate(Main owner, StructAuthData data) {
            mFrag = new WeakReference<>(owner);
            this.data = data;
            G.setTimeDiff((int) data.diff_msec);  // Коррекция времени
            this.login = data.login;
            this.pass = data.pass;
            this.channel = data.operatorChannel;
            this.channelGCM = data.operatorChannelGCM;
            this.org = data.org;
            this.time = data.time;
            this.lastMessID = data.last_mess_id;
            this.pOperStatus = data.operatorStatus;
            this.local_time = data.local_time;
            this.bAuth = data.auth_flag;
        }

        @Override
        protected Boolean doInBackground(Void... params1) {
            Main owner = mFrag.get();

            if (owner == null)
                return false;

            // An empty text hides the loading status line; see cmd_update_load_text.
            owner.hCmd.sendMessage(owner.hCmd.obtainMessage(cmd_update_load_text, ""));

            // Подготавливаем данные
            boolean auth = false;
            // Settings are read under the lock of Config.pref_settings.
            synchronized (Config.pref_settings) {
                Config.FillSettings();
            }

            // The database is opened only once per process (bInitDB); the stored operator-auth
            // flag is read in the same locked block.
            synchronized (G.uiCollection) {
                // Инициализация канала
                if (!G.uiCollection.bInitDB) {
                    G.uiCollection.ResetUsers();
                    G.uiCollection.InitDB(owner.getApplicationContext(), login, pass, channel, org, channelGCM, pOperStatus);
                }
                auth = G.uiCollection.bInitOperAuth;
            }

            // auth_flag set: the operator has just logged in, so current data is fetched from the
            // server. The cursor comes from Auth.lastMessID and App.time; with neither set,
            // clientsWithNewMessages stays an empty object and no request is made for it.
            if (bAuth) {
                String time = "";
                if (!App.time.isEmpty()) {
                    MySimpleDateFormat mySimpleDateFormat = new MySimpleDateFormat(MySimpleDateFormat.pattern5);
                    // App.time holds milliseconds as a string and is formatted with pattern5 for
                    // the server.
                    time = mySimpleDateFormat.Format(Long.parseLong(App.time), true);
                }

                MyJSONObject clientsWithNewMessages = MyJSONObject.create();
                if (Auth.lastMessID > 0 || !time.isEmpty()) {
                    owner.hCmd.sendMessage(owner.hCmd.obtainMessage(cmd_update_load_text, LocaleController.getString("obnovleniye_poslednikh_dialogov", R.string.obnovleniye_poslednikh_dialogov)));
                    clientsWithNewMessages = API.ClientsWithNewMessages(Auth.lastMessID, time);
                }

                owner.hCmd.sendMessage(owner.hCmd.obtainMessage(cmd_update_load_text, LocaleController.getString("obnovleniye_kliyentov_ozhidayushchikh_otveta", R.string.obnovleniye_kliyentov_ozhidayushchikh_otveta)));
                MyJSONObject massGetHistory = API.MassGetHistory(1, 10);

                // GetAuthData combines the saved auth data with the two responses; an empty
                // errMess means success.
                StructGetAuthData res = owner.main.GetAuthData(" (Main Load)",
                        data.authData, clientsWithNewMessages, MyJSONObject.create(), massGetHistory);
                if (!res.errMess.isEmpty()) {
                    errMess = res.errMess;
                    return null;
                }
                data = res.data;

                owner.hCmd.sendMessage(owner.hCmd.obtainMessage(cmd_update_load_text, owner.proc_auth_update));

                // operAuth is first taken from the response and used to compute the missing chats.
                // After UpdateAuth it is replaced with the database copy, so the static value
                // matches what was stored.
                operAuth = data.operatorAuth;

                mapMissChats = owner.main.UpdateMissingChats(data.missChats, operAuth.sJabber);

                errMess = owner.main.UpdateAuth(owner.getApplicationContext(), data);
                if (!errMess.isEmpty()) return null;

                synchronized (G.uiCollection) {
                    operAuth = G.uiCollection.CloneOperAuth();
                }

                // Marks the login as completed and not logged out, under the operator's jabber id.
                Config.getInstance().SavePrefAuth(operAuth.sJabber, "auth_flag", true, "main_logout", false);
            } else {
                // auth_flag not set: the data must already be in the database. ErrCode 6 means the
                // database holds no operator auth; ErrCode 7 means it could not be turned into an
                // OperatorAuth.
                if (!auth) {
                    errMess = StrGen.G(LocaleController.getString("ne_udalosy_inicializirovaty_dannye_operatora", R.string.ne_udalosy_inicializirovaty_dannye_operatora), " (ErrCode 6).");
                    return null;
                }

                synchronized (G.uiCollection) {
                    operAuth = UICollection.OperatorAuth.create(G.uiCollection.GetOperAuth());
                }

                if (operAuth == null) {
                    errMess = StrGen.G(LocaleController.getString("ne_udalosy_inicializirovaty_dannye_operatora", R.string.ne_udalosy_inicializirovaty_dannye_operatora), " (ErrCode 7).");
                    return null;
                }

                Config.getInstance().SavePrefAuth(operAuth.sJabber, G.key_cur_auth, false);
            }

            // Данные пользователей, которые были удалены
            synchronized (G.uiCollection) {
                // Users marked for deletion are removed from the database with their messages, and
                // their last notifications are deleted.
                usersUpdAndDel = G.uiCollection.GetUsernameUpdAndDel();
            }
            if (usersUpdAndDel != null) {
                synchronized (G.uiCollection) {
                    G.uiCollection.DeleteUsersAndMess(usersUpdAndDel.del);
                }

                // Удаляем уведомления
                if (usersUpdAndDel.del != null && usersUpdAndDel.del.length() > 0)
                    NotifCreator.getInstance().DeleteLast(usersUpdAndDel.del);
            }

            // Получаем список пользователей и чатов
            params = owner.main.GetParamsForUpdIface("OnCreate :: AsyncTask");

            // Скрытые чаты
            Config.getInstance().FillHiddenUsers(operAuth.sJabber);

            // Фильтры и статус оператора
            StructPrefFields prefFields = Config.getInstance().GetPrefFields(operAuth.sJabber);
            // Per-operator saved settings: the filter conditions of both list tabs, the operator
            // status and stopTime. An unparsable stopTime becomes 0, so the Listner's next token
            // check is due immediately.
            if (prefFields != null) {
                if (prefFields.jsonGCULast != null && prefFields.jsonGCULast.length() > 0)
                    UsersLastFragment.groupsCondition = prefFields.jsonGCULast;

                if (prefFields.jsonGCUAll != null && prefFields.jsonGCUAll.length() > 0)
                    UsersAllFragment.groupsCondition = prefFields.jsonGCUAll;

                operStatus = prefFields.operStatus;
                pOperStatus = prefFields.operStatus;

                try {
                    stopTime = Long.parseLong(prefFields.stopTime);
                } catch (Exception ex) {
                    stopTime = 0;
                }

                // After a fresh login the saved status is sent to the server, with 2 sent as 0.
                if (bAuth) {
                    API.SetOperatorStatus(operStatus == 2 ? 0 : operStatus);
                }
            }

            // Инициализация листнера
            if (!G.in.bInit) G.in.Init(channel, data.push_time, local_time,
                    login, lastMessID);
            // Fallback in case neither branch above left operAuth set.
            if (operAuth == null)
                synchronized (G.uiCollection) {
                    operAuth = G.uiCollection.CloneOperAuth();
                }

            // заваливаем кеш
            if (BuildVars.IMAGE_PREVIEW) {
                // Glide's clearDiskCache has to run off the main thread, and doInBackground does.
                Glide.get(App.applicationContext).clearDiskCache();
            }

            // From here on, a recreated activity takes the restore path in onCreate.
            bInit = true;
            bCreate = true;

            return true;
        }

        /**
         * Runs on the main thread. Config.data is consumed and the loading text hidden; on failure
         * the operator is logged out with errMess or Auth.msg_error.
         */
        @Override
        protected void onPostExecute(Boolean bOpen) {
            Main owner = mFrag.get();
            if (owner == null)
                return;


            Config.getInstance().data = null;
            if (owner.getApp() != null && owner.getApp().tvLoadingStatus != null) {
                owner.getApp().tvLoadingStatus.setVisibility(View.GONE);
            }

            if (bOpen == null) {
                owner.operLogout(logout_title_2, this.errMess.isEmpty() ? Auth.msg_error : this.errMess);
                return;
            }

            // Tablet in landscape: loading ends and the main views and bar appear. Elsewhere
            // sliding is enabled, and the users menu opens unless the launching intent names an
            // existing notification client, in which case the bar is shown and that chat opens.
            if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort()) {
                owner.chat.EndLoading();
                owner.showTabMainLoading();
                owner.actionBarShow();
            } else {
                owner.smenu.setSlidingEnabled(true);

                if (!owner.isShowChat()) {
                    owner.smenuShowMenu();
                } else {
                    if (owner.actionBarIsShow())
                        owner.showClickChat("");
                    else {
                        owner.actionBarShow();
                        owner.showClickChat("");
                    }
                }
            }

            // Fills both lists from the snapshot built in the background; Update replaces missing
            // parts with empty collections.
            owner.Update(params);

            // Does nothing if the options menu is not inflated yet; if the menu is created later,
            // onCreateOptionsMenu applies the status because bInit is now true.
            owner.setOperStatus(operStatus, "OnCreate Runnable");

            if (bAuth)
                PushService.Start();

            // Инициализация дополнительныйх каналов
            MyJSONArray users_upd = null;
            MyJSONArray users_del = null;
            // The update and delete lists from the database are handed to FirstInit, which
            // subscribes to and unsubscribes from those users on the server.
            if (usersUpdAndDel != null) {
                users_upd = usersUpdAndDel.upd;
                users_del = usersUpdAndDel.del;

                // Удаляем уведомления
                if (users_del != null && users_del.length() > 0)
                    NotifCreator.getInstance().Notify(false);
            }

            owner.showGeneralNotif();

            // Подписываемся на обновления
            owner.fi = owner.initFirstInit(this.bAuth, users_upd, users_del, mapMissChats, this.time, this.lastMessID);
            // FirstInit is queued on the single-thread executor before the Listner starts; it is
            // kept in fi so stop() can cancel it.
            owner.submitFirstInit(owner.fi);

            owner.startListner();
        }
    }

    /**
     * G.bigHdpi becomes true at 480 dpi and above, and at 320 to 479 dpi only on API level 23. For
     * example, 420 dpi on API 24 leaves it unchanged. Errors reading the metrics are ignored.
     */
    private void setDpi() {
        try {
            int densityDpi = getResources().getDisplayMetrics().densityDpi;
            if (densityDpi >= 320 && densityDpi < 480 && Build.VERSION.SDK_INT == 23)
                G.bigHdpi = true;
            if (densityDpi >= 480 && densityDpi < 640)
                G.bigHdpi = true;
            if (densityDpi >= 640)
                G.bigHdpi = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * The first attempt starts at iteration 0; retries carry higher iteration numbers, up to the
     * limits checked in FirstInit.run.
     */
    private FirstInit initFirstInit(boolean bAuth, MyJSONArray upd, MyJSONArray del, StructUpdateMissingChats missChats, String time, long lastMessID) {
        return new FirstInit(0, bAuth, upd, del, missChats, time, lastMessID);
    }

    /**
     * Only the first grant result is checked; when it is granted, the file or photo send that
     * asked for the permission runs again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case Chat.send_file:
                    chat.SendFile();
                    break;
                case Chat.send_photo:
                    chat.SendPhoto();
                    break;
            }
        }
    }

    /**
     * Deletes PickiT's temporary copy; failures are ignored because this runs during stop and
     * memory trimming.
     */
    public void deleteTemporaryFileInPickiT() {
        try {
            if (chat != null && chat.pickiT != null)
                chat.pickiT.deleteTemporaryFile(Instance);
        } catch (Exception ignore) {
        }
    }

    /**
     * Pauses the session when the activity stops or the session ends. The running FirstInit is
     * cancelled (with server logout when bLogout is set), polling stops, the status is saved,
     * stopTime is set to now, and image caches and temporary files are dropped.
     */
    private void stop() {
        drawLog.clear();

        bLaunchIn = false;

        if (fi != null) {
            fi.Stop(bLogout);
            fi = null;
        }
        stopListner();

        // The operator status is saved under the jabber id, or under an empty id when no auth is
        // loaded.
        Config.getInstance().Save(operAuth == null ? "" : operAuth.sJabber, operStatus);

        // Starts the six-minute window after which a resumed Listner checks the token again.
        stopTime = System.currentTimeMillis();

        Avatar.Clear();
        if (BuildVars.IMAGE_PREVIEW) {
            try {
                Glide.get(App.applicationContext).clearMemory();
            } catch (Exception ignored) {
            }
        }
        deleteTemporaryFileInPickiT();
    }

    /**
     * Inflates the menu and keeps its items. Status items are applied only after init, because
     * they use operAuth for the avatar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mymenu, menu);
        miStatus = menu.findItem(R.id.itemStatus);
        miOnline = menu.findItem(R.id.itemSetOnline);
        miDepart = menu.findItem(R.id.itemSetDepart);
        miInvis = menu.findItem(R.id.itemSetInvis);
        miOperName = menu.findItem(R.id.itemOperName);
        miCheckInRunnable = menu.findItem(R.id.itemCheckInRunnable);
        miMainOther = menu.findItem(R.id.itemMainOther);

        // The overflow item uses a 28 dp font icon, tinted, at alpha 210 of 255.
        IconDrawable moreIcon = new IconDrawable(getApplicationContext(), FontAwersome5LightIcons.fa_light_ellipsis_v)
                .alpha(210)
                .color(getResources().getColor(R.color.prefItemSec));
        moreIcon.sizeDp(28);
        miMainOther.setIcon(moreIcon);

        if (bInit) {
            updateMi(curUser);
            updateProcQueBtn(curUser);
            setOperStatus(operStatus, "Main : onCreateOptionsMenu");
        }

        // Пока обрабатываем так
        mymenu = menu;

        return true;
    }

    /**
     * Closes the app completely. Search state and notifications are reset, the session stopped,
     * the static state and database collection rebuilt, and the process ended with System.exit(0).
     */
    public void CloseApp() {
        if (getApp() != null) {
            getApp().sr.Reset();
            getApp().sf_p = null;
            getApp().bResetSearchResult = true;
        }
        NotifCreator.getInstance().CancleAllNotifications();
        stop();
        resetstatic(false);
        finish();
        System.exit(0);
    }

    @Override
    public void onTrimMemory(final int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            Trim();
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            // Очищаем кеш аватар
            Avatar.Clear();
            if (BuildVars.IMAGE_PREVIEW) {
                try {
                    Glide.get(App.applicationContext).clearMemory();
                } catch (Exception ignored) {
                }
            }
            deleteTemporaryFileInPickiT();
        }
    }

    /**
     * Status changes are optimistic: the shared database object and the UI switch first, and
     * SetOperOnline reverts to the previous status if the server refuses. For example, going from
     * online to depart sets status 2 locally, sends 0 to the server, and restores 1 on failure.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemSearch:
                showSearchDialog();
                break;
            case R.id.itemExit:
                // Отключаем оператора
                if (miStatus == null || operAuth == null) break;
                showPrcessDialog(StrGen.G(LocaleController.getString("podoghdite", R.string.podoghdite), "..."));
                new OperatorLogout(this).execute(new String[]{operAuth.sJabber, operAuth.sJabberPassword, getToken()});
                break;
            case R.id.itemClose:
                if (operAuth == null) break;
                // CloseApp shows the close dialog and receives the jabber id and push token.
                new CloseApp(this, getLayoutInflater(), null, this, operAuth.sJabber, getToken()).Main();
                break;
            case R.id.itemSettings:
                // Tells the lists to rebuild fully when the operator returns from the settings
                // screen.
                Users.bUpdateAll = true;
                Intent settings = new Intent(this, Settings.class);
                startActivity(settings);
                break;
            case R.id.itemSetInvis:
                if (miStatus == null || operAuth == null) break;

                synchronized (G.uiCollection) {
                    G.uiCollection.oper.status = -1;
                }

                int status = operStatus;
                setOperStatus(-1, "Main : onOptionsItemSelected");
                new SetOperOnline(this, -1, status).execute(new String[]{});
                break;
            case R.id.itemSetDepart:
                if (miStatus == null || operAuth == null) break;

                synchronized (G.uiCollection) {
                    G.uiCollection.oper.status = 2;
                }

                status = operStatus;
                setOperStatus(2, "Main : onOptionsItemSelected");
                new SetOperOnline(this, 0, status).execute(new String[]{});
                break;
            case R.id.itemSetOnline:
                if (miStatus == null || operAuth == null) break;

                synchronized (G.uiCollection) {
                    G.uiCollection.oper.status = 1;
                }

                status = operStatus;
                setOperStatus(1, "Main : onOptionsItemSelected");
                new SetOperOnline(this, 1, status).execute(new String[]{});
                break;
            case R.id.itemCheckInRunnable:
                CheckInRunnable();
                break;
            case R.id.itemShowDrawLog:
                ShowDrawLog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Searches for a client by the tag typed into the dialog; SearchByHashTag opens the chat or
     * reports the error.
     */
    private void showSearchDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.search_by_tag, null);
        final EditText edTag = view.findViewById(R.id.edHashtag);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(LocaleController.getString("search_btn", R.string.search_btn)
                        , (dialog, which) -> {
                            // Search. Открываем чат
                            showPrcessDialog(StrGen.G(LocaleController.getString("podoghdite", R.string.podoghdite), "..."));

                            // Поиск по тегу
                            new SearchByHashTag(Instance, edTag.getText().toString()).execute();
                        }).create();

        try {
            alertDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing until the options menu exists. It then writes the status to operStatus,
     * operAuth and the database object and refreshes the chat. The menu item for the current
     * status is hidden: Online for 1, Depart for 0 and 2, Invisible for -1. Other values change
     * the state but not the menu.
     */
    public void setOperStatus(int status, String tag) {
        if (miStatus == null || miOnline == null || miInvis == null || miDepart == null)
            return;

        // Each call is logged with the status and the caller's tag.
        EventLogger.Companion.add(new ArrayList<>(Arrays.asList("Main", "setOperStatus", String.format("status = %s", status), String.format("tag = %s", tag))));

        operStatus = status;

        if (operAuth != null) {
            operAuth.status = status;

            if (miOperName != null)
                miStatus.setTitle(operAuth.sFio);
        }

        synchronized (G.uiCollection) {
            if (G.uiCollection.oper != null)
                G.uiCollection.oper.status = status;
        }

        if (chat != null) chat.UpdateChat(false);

        switch (status) {
            case 1:
                Avatar.Set(operAuth, miStatus);
                miOnline.setVisible(false);
                miInvis.setVisible(true);
                miDepart.setVisible(true);
                break;
            case 0:
                Avatar.Set(operAuth, miStatus);
                miOnline.setVisible(true);
                miInvis.setVisible(true);
                miDepart.setVisible(false);
                break;
            case 2:
                Avatar.Set(operAuth, miStatus);
                miOnline.setVisible(true);
                miInvis.setVisible(true);
                miDepart.setVisible(false);
                break;
            case -1:
                Avatar.Set(operAuth, miStatus);
                miOnline.setVisible(true);
                miInvis.setVisible(false);
                miDepart.setVisible(true);
                break;
        }
    }

    /**
     * Only an initialized session is reset; resetstatic(true) keeps the database collection so the
     * next start can restore from it.
     */
    public void Trim() {
        if (bInit) {
            resetstatic(true);
            finish();
        }
    }

    /**
     * The executor is shut down, so no further FirstInit is accepted. PushService restarts only
     * when the activity was left without saving state (bBackExit) and without a logout.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        es.shutdown();

        if (bBackExit && !bLogout)
            PushService.Start();
    }

    /**
     * Clears the static session state shared across activity instances. With bDB false, as on
     * logout and close, it also rebuilds the database collection and clears the unanswered counter
     * and site keys; with bDB true, as used by Trim, those are kept.
     */
    public static void resetstatic(boolean bDB) {
        drawLog.clear();

        bInit = false;
        bCreate = false;
        bLaunchIn = false;
        operStatus = 1;
        operAuth = null;
        curUser = null;

        Users.ResetStatic();
        Chat.ResetStatic();

        G.in.bCheckToken = false;
        G.in.Release();
        G.curDir = "";

        Avatar.Clear();
        if (BuildVars.IMAGE_PREVIEW) {
            try {
                Glide.get(App.applicationContext).clearMemory();
            } catch (Exception ignored) {
            }
        }

        bCheckToken = false;

        Typefaces.reset();

        stopTime = 0;

        if (!bDB) {
            G.uiCollection.Create();
            UICollection.cntWithoutAnswer = 0;
            UICollection.sitesClientDataKeys.clear();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Instance is refreshed because a new activity may exist. If stop() cleared bLaunchIn,
     * PushService is started and the status reapplied once; the Listner is then scheduled again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Main.Instance = this;
        bLogout = false;

        if (!bLaunchIn) {
            PushService.Start();
            bLaunchIn = true;
            setOperStatus(operStatus, "Main : onStart");
        }

        startListner();
    }

    /**
     * PushService is started unless a logout is under way, and stop() then halts polling.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (!bLogout) PushService.Start();

        stop();

        sPrevMethod = "";
    }

    /**
     * Reloads both lists from the database when bUpdate was set. The background part reads
     * contacts, selection maps and online operators under the database lock. onPostExecute fills
     * the fragments, ends loading, shows the bar, and opens either a notification chat or the
     * users menu.
     */
    private static class UpdateUsersList extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<Main> mFrag;

        private List<UICollection.Site> sites = new ArrayList<>();
        private List<List<UICollection.User>> sitesUsers = new ArrayList<>();
        private List<UICollection.Site> sitesTalks = new ArrayList<>();
        private List<List<UICollection.User>> talks = new ArrayList<>();
        private Map<String, Integer[]> selectedForAll = new HashMap<>();
        private Map<String, Integer[]> selectedForLast = new HashMap<>();
        private Map<String, List<UICollection.Operator>> onlineOpers = new HashMap<>();

        private UpdateUsersList(Main owner) {
            mFrag = new WeakReference<>(owner);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Main owner = mFrag.get();

            // A collected activity yields true; onPostExecute checks the reference again and
            // stops.
            if (owner == null)
                return true;

            owner.hCmd.sendMessage(owner.hCmd.obtainMessage(cmd_update_load_text, owner.proc_new_clients));

            StructGetSelectMap sst;

            synchronized (G.uiCollection) {
                // Получим данные из базы
                StructGetContacts contacts = G.uiCollection.GetContacts();

                // Null contacts leave the lists empty, and GetSelectMap still runs on the empty
                // lists.
                if (contacts != null) {
                    sitesTalks = contacts.lGroupsLast;
                    talks = contacts.lUsersLast;
                    sites = contacts.lGroupsAll;
                    sitesUsers = contacts.lUsersAll;
                }

                // Получим выбор
                sst = G.uiCollection.GetSelectMap(sitesTalks, talks, sites, sitesUsers);

                onlineOpers = G.uiCollection.GetOnlineOpersOnSite();
            }

            if (sst != null) {
                selectedForLast = sst.res1;
                selectedForAll = sst.res2;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            Main owner = mFrag.get();
            if (owner == null)
                return;

            owner.Update(sitesTalks, talks, selectedForLast, sites, sitesUsers, selectedForAll, onlineOpers);

            if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort()) {
                owner.chat.EndLoading();
                owner.showTabMainLoading();
            } else {
                owner.smenu.setSlidingEnabled(true);
                owner.chat.EndLoading();
            }

            owner.actionBarShow();

            // When no notification chat opens and Chat.curUser is null, the users menu is shown.
            if (!owner.showClickChat(""))
                if (Chat.curUser == null)
                    owner.smenuShowMenu();

            owner.chat.UpdateChat(owner.chat.IsScrollBottom());

            // The open client's last notification is removed and the notification area rebuilt.
            if (owner.curUsername != null && !owner.curUsername.isEmpty()) {
                NotifCreator.getInstance().DeleteLast(owner.curUsername);
                NotifCreator.getInstance().Notify(false);
            }

            owner.showGeneralNotif();
        }
    }

    /**
     * bCheckToken asks the next Listner cycle to verify the token. bBackExit is set here and
     * cleared again if onSaveInstanceState follows. An open template list is closed.
     */
    @Override
    protected void onPause() {

        super.onPause();
        activityPaused();

        bCheckToken = true;

        // Если открыт список шаблонов, то закроем
        if (chat != null && Chat.bShowTempl)
            chat.ShowTempls(false);

        if (sPrevMethod.equals("onSaveInstanceState")) {
        }
        bBackExit = true;
        sPrevMethod = "onPause";
    }

    /**
     * Refreshes Instance and starts PushService and the Listner. After init, a pending bUpdate
     * starts UpdateUsersList; otherwise the chat named by the launching notification opens, or the
     * users menu if no chat is open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityResumed();
        Main.Instance = this;
        PushService.Start();

        if (!bLaunchIn) {
            bLaunchIn = true;
        }

        startListner();

        bOnSaveInstance = false;

        if (bInit) {
            // Если требуется обновление списка пользователей
            if (bUpdate) {
                bUpdate = false;
                new UpdateUsersList(this).execute();
            } else {
                // Если есть открытый чат
                if (!isShowChat()) {
                    if (curUser == null)
                        smenuShowMenu();
                } else {
                    showClickChat("");
                }
            }

            // curTalkID is restored so ListnerHandler can match typing events to the open chat.
            if (curUser != null)
                curTalkID = curUser.talkid;
        } else {
            // Если только создаем
            if (bCreate) {
                // Ничего не открываем
                if (!isShowChat()) {
                    if (curUser == null)
                        smenuShowMenu();
                }
            }
        }
    }

    /**
     * Marks the state as saved, so onKeyUp stops calling onBackPressed until the next onResume.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        bOnSaveInstance = true;
        bBackExit = false;
        sPrevMethod = "onSaveInstanceState";
    }

    /**
     * Back key priority: cancel message editing, then close templates, then layout navigation. On
     * landscape tablets an open profile closes, otherwise default back runs. Elsewhere onBack
     * moves between chat and lists, and default back runs only when onBack returns false. Default
     * back is skipped after the state is saved, and the key is always consumed.
     */
    @Override
    public boolean onKeyUp(int Key, KeyEvent event) {
        if (Key == KeyEvent.KEYCODE_BACK) {
            if (chat != null) {
                if (chat.IsEditingMessage()) {
                    chat.CancelEditingMessage();
                    return true;
                }

                if (Chat.bShowTempl) {
                    chat.ShowTempls(false);
                    return true;
                }
            }

            if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort()) {
                if (smenu.isSecondaryMenuShowing())
                    smenu.showContent();
                else
                    if (!bOnSaveInstance)
                        onBackPressed();
            } else
                if (!onBack())
                    if (!bOnSaveInstance)
                        onBackPressed();

            return true;
        }

        return super.onKeyUp(Key, event);
    }

    /**
     * Returns true when it consumed the key: either an open profile closes, or, on phones and
     * portrait tablets with no menu open, the users menu opens. With the users menu already open,
     * or on a landscape tablet, it returns false and the caller falls back to default back.
     */
    private boolean onBack() {
        boolean bM = smenu.isMenuShowing();
        boolean bSM = smenu.isSecondaryMenuShowing();
        if (bM || bSM) {

            // Если открыто второе меню, то скрываем
            if (bSM) {
                smenu.showContent();
                return true;
            }

            return false;
        }

        if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort())
            return false;

        smenu.showMenu();

        return true;
    }

    /**
     * A new PushNotif is created per call; ListnerHandler compares this token with the one from
     * the comet.
     */
    private String getToken() {
        return new PushNotif(getApplicationContext()).GetToken();
    }

    /**
     * Ends the session and returns to the login screen. bLogout is set before stop() so an
     * in-flight FirstInit also logs out on the server, and resetstatic(false) rebuilds the
     * database collection. NEW_TASK with CLEAR_TASK starts Auth in a fresh task and removes this
     * one. The message extras are added only when title and mess are both non-empty.
     */
    private void operLogout(String title, String mess) {
        if (getApp() != null) {
            getApp().sr.Reset();
            getApp().sf_p = null;
            getApp().bResetSearchResult = true;
        }
        NotifCreator.getInstance().ResetAll();
        NotifCreator.getInstance().CancleAllNotifications();
        NotifCreator.getInstance().Save();

        Config.getInstance().SetAuthFlag(operAuth == null ? "" : operAuth.sJabber);

        operStatus = 1;
        bLogout = true;

        stop();

        resetstatic(false);

        // возвращаемся на форму залогинки
        Intent auth = new Intent(getApplicationContext(), Auth.class);
        auth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (mess != null && !mess.isEmpty() && title != null && !title.isEmpty()) {
            auth.putExtra("mess", mess);
            auth.putExtra("title", title);
        }

        startActivity(auth);

        finish();
    }

    /**
     * Site label for the header: the messenger group name first, then the messenger source
     * description, then the site domain from the database.
     */
    private String getDomain(UICollection.User user) {
        if (!user.messenger_opt.Get_str("groupName").isEmpty())
            return user.messenger_opt.Get_str("groupName");
        else if (!user.messenger_opt.Get_obj("source").Get_str("descr").isEmpty())
            return user.messenger_opt.Get_obj("source").Get_str("descr");
        else
            synchronized (G.uiCollection) {
                return G.uiCollection.GetSiteDomain(user.siteid);
            }
    }

    private boolean actionBarIsShow() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return false;
        return actionBar.isShowing();
    }

    /**
     * Exceptions from showing the dialog, such as while the activity is finishing, are ignored.
     */
    public void showPrcessDialog(String mess) {
        try {
            if (dialog == null)
                dialog = ProgressDialog.show(this, "", mess, true);
            else
                dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * hide keeps the instance for the next showPrcessDialog.
     */
    public void hideProcessDialog() {
        if (dialog != null)
            dialog.hide();
    }

    /**
     * Opens the users menu without animation, switching the header to list mode first, and repeats
     * after a 100 ms pause until the menu reports it is showing. Landscape tablets have no left
     * menu, so the method returns at once there.
     */
    private void smenuShowMenu() {
        if (smenu == null || smenu.isMenuShowing()) return;
        if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort()) return;

        while (!smenu.isMenuShowing()) {
            if (!AndroidUtilities.isTablet() || AndroidUtilities.isPort()) {
                updateActionBar(true);
                smenu.showMenu(false);
            }

            try {
                Thread.sleep(100);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * True when either side menu is open, meaning the content must be shown to reveal the chat.
     */
    private boolean isNeedShowContent() {
        return smenu != null && (smenu.isMenuShowing() || smenu.isSecondaryMenuShowing());
    }

    /**
     * Repeats showContent after a 100 ms pause until neither menu reports showing. Without
     * animation the header switches to chat mode here; with animation the onClosed listener does
     * it.
     */
    private void smenuShowContent(boolean animate) {
        if (!isNeedShowContent()) return;

        while (smenu.isMenuShowing() || smenu.isSecondaryMenuShowing()) {
            if (!animate)
                updateActionBar(false);

            smenu.showContent(animate);

            try {
                Thread.sleep(100);
            } catch (Exception ignored) {
            }
        }
    }

    private void actionBarHide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;

        actionBar.hide();
    }

    private void actionBarShow() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;

        actionBar.show();
    }

    /**
     * Both the loading view and the main view are made visible; either may be missing from the
     * layout.
     */
    private void showTabMainLoading() {
        View view = findViewById(R.id.mainLoading);
        if (view != null)
            view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.mainView);
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the avatar's space in the header.
     */
    private void updateIcon(UICollection.User user) {
        if (user == null) {
            barIvUser.setVisibility(View.INVISIBLE);
            return;
        }

        barIvUser.setVisibility(View.VISIBLE);
        Avatar.Set(user, barIvUser);
    }

    /**
     * A null snapshot or missing parts become empty collections, so the fragments get no null
     * lists from here.
     */
    private void Update(In.Params params) {

        if (params == null) {
            Update(
                    new ArrayList<>(),
                    new ArrayList<>(),
                    new HashMap<>(),
                    new ArrayList<>(),
                    new ArrayList<>(),
                    new HashMap<>(),
                    new HashMap<>()
            );
            return;
        }

        Update(
                params.lGroupsLast != null ? params.lGroupsLast : new ArrayList<>(),
                params.lUsersLast != null ? params.lUsersLast : new ArrayList<>(),
                params.mSeletMapLast != null ? params.mSeletMapLast : new HashMap<>(),
                params.lGroupsAll != null ? params.lGroupsAll : new ArrayList<>(),
                params.lUsersAll != null ? params.lUsersAll : new ArrayList<>(),
                params.mSelectMapAll != null ? params.mSelectMapAll : new HashMap<>(),
                params.mOnlineOpers != null ? params.mOnlineOpers : new HashMap<>()
        );
    }

    /**
     * Both lists share the online operator map. Nothing happens when the users fragment is not
     * bound.
     */
    private void Update(List<UICollection.Site> groupsLast, List<List<UICollection.User>> usersLast,
                        Map<String, Integer[]> selectLast, List<UICollection.Site> groupsAll,
                        List<List<UICollection.User>> usersAll, Map<String, Integer[]> selectAll,
                        Map<String, List<UICollection.Operator>> mapOnlineOpers) {
        if (users == null) return;
        users.UpdateLast(groupsLast, usersLast, selectLast, mapOnlineOpers);
        users.UpdateAll(groupsAll, usersAll, selectAll, mapOnlineOpers);
    }

    /**
     * Puts the header in the mode that matches the menus. null reads the real menu state; true or
     * false stand for the left menu only, never the profile. Content showing: chat header. Profile
     * open: chat header, with keyboard and templates closed. Users menu open: list header, with
     * the option items visible.
     */
    private void updateActionBar(Boolean bShowMenu) {
        boolean bSMenu = false;
        boolean bSecondSMenu = false;
        boolean bVisibleMenu = false;

        if (bShowMenu == null) {
            bSMenu = smenu.isMenuShowing();
            bSecondSMenu = smenu.isSecondaryMenuShowing();
        } else
            bSMenu = bShowMenu;

        if (!bSMenu && !bSecondSMenu) {
            barTabs.setVisibility(View.GONE);
            barTabsBm.setVisibility(View.GONE);
            barContent.setVisibility(View.VISIBLE);
        } else {

            // Было открыто второе меню
            if (bSecondSMenu) {
                barTabs.setVisibility(View.GONE);
                barTabsBm.setVisibility(View.GONE);
                barContent.setVisibility(View.VISIBLE);

                if (chat != null) {
                    chat.HideSoftKeyboard();
                    chat.ShowTempls(false);
                }
            } else {
                // Показываем списки, пункты меню оператора видны
                bVisibleMenu = true;

                // A hidden bar means this is the first menu opening after loading. The bar is
                // shown, and if the intent names a notification chat, that chat opens and the
                // header returns to chat mode.
                if (!actionBarIsShow()) {
                    actionBarShow();
                    chat.EndLoading();

                    // Если показали, то чат
                    if (showClickChat("")) {
                        // Только чат
                        barContent.setVisibility(View.VISIBLE);
                        barTabs.setVisibility(View.GONE);
                        barTabsBm.setVisibility(View.GONE);
                        bVisibleMenu = false;
                    } else {
                        barContent.setVisibility(View.GONE);
                        barTabs.setVisibility(View.VISIBLE);
                        barTabsBm.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Opening the list leaves the chat, so the current client is cleared here and
                    // in In.curUsername, and ListnerHandler no longer matches typing or messages
                    // to it.
                    barContent.setVisibility(View.GONE);
                    barTabs.setVisibility(View.VISIBLE);
                    barTabsBm.setVisibility(View.VISIBLE);

                    if (chat != null) {
                        chat.HideSoftKeyboard();
                        chat.ShowTempls(false);
                    }

                    curUser = null;
                    In.curUsername = curTalkID = curUsername = null;
                }

                if (btnUserMenuSwitch != null)
                    btnUserMenuSwitch.setVisibility(View.GONE);

                if (btnUserMenuFinishQuestion != null)
                    btnUserMenuFinishQuestion.setVisibility(View.GONE);

                // onCreate reads Chat.bShowChat to enable sliding on landscape tablets.
                Chat.bShowChat = false;
            }
        }

        // The status and overflow items are visible only in list mode.
        if (miStatus != null)
            miStatus.setVisible(bVisibleMenu);

        if (miMainOther != null)
            miMainOther.setVisible(bVisibleMenu);
    }

    /**
     * Landscape tablets always show the status and overflow items; elsewhere they are hidden while
     * a chat is open.
     */
    private void updateMi(UICollection.User user) {
        updateMiSwitch(user);

        if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort()) {
            if (miStatus != null)
                miStatus.setVisible(true);

            if (miMainOther != null)
                miMainOther.setVisible(true);
        } else {
            if (user != null) {
                if (miStatus != null)
                    miStatus.setVisible(false);

                if (miMainOther != null)
                    miMainOther.setVisible(false);
            } else {
                if (miStatus != null)
                    miStatus.setVisible(true);

                if (miMainOther != null)
                    miMainOther.setVisible(true);
            }
        }
    }

    /**
     * Refills switchOpers and shows the switch button only when the client's site has operators to
     * switch to; the popup rebuilds its own list on tap.
     */
    private void updateMiSwitch(UICollection.User user) {
        switchOpers.clear();

        if (btnUserMenuSwitch == null)
            return;

        // Только чат
        if (user == null) {
            btnUserMenuSwitch.setVisibility(View.GONE);
            return;
        }

        // Получаем операторов на текущем сайте
        List<UICollection.Operator> list;
        synchronized (G.uiCollection) {
            list = G.uiCollection.GetOpersOnSwitch(user.siteid);
        }

        if (list == null || list.size() == 0) {
            btnUserMenuSwitch.setVisibility(View.GONE);
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            UICollection.Operator oper = list.get(i);

            switchOpers.add(oper.sJabber);
        }

        btnUserMenuSwitch.setVisibility(View.VISIBLE);
    }

    /**
     * null switches to lists only: sliding is disabled and the current client fields cleared.
     * Otherwise the header and menus are set for the layout and sliding enabled. The profile is
     * updated, the client is stored in curTalkID, curUser, curUsername and In.curUsername, and its
     * messages are loaded.
     */
    private void showChat(UICollection.User user, boolean animate) {
        CheckLoadHistory.Companion.showChatWasPressed();

        updateProcQueBtn(user);
        showActionBarChatElements(user);

        if (user == null) {
            // Только списки
            smenu.setSlidingEnabled(false);
            curTalkID = null;
            curUser = null;
            curUsername = In.curUsername = null;
            return;
        }


        if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort()) {
            if (curUser == null) {
                barContent.setVisibility(View.VISIBLE);
                barTabs.setVisibility(View.VISIBLE);
                barTabsBm.setVisibility(View.GONE);
            }
        } else {
            // On phones the menus are closed here only without animation or on the first chat
            // opening; otherwise this method does not close them.
            if (!animate || Chat.isFirstOpenChat) {
                Chat.isFirstOpenChat = false;
                smenuShowContent(animate);
            }

            // If the header was still in list mode, it switches to chat mode.
            if (barTabs != null) {
                if (barContent.getVisibility() == View.GONE) {
                    barContent.setVisibility(View.VISIBLE);
                    barTabs.setVisibility(View.GONE);
                    barTabsBm.setVisibility(View.GONE);
                }
            }
        }


        smenu.setSlidingEnabled(true);
        if (userInfo != null) {
            userInfo.Update(user);
            if (userInfo != null) {
                userInfo.rlUserInfo.setVisibility(View.VISIBLE);
            }
        } else if (newUserInfo != null)
            newUserInfo.Update(user);
        curTalkID = user.talkid;
        curUser = user;
        curUsername = user.username;
        In.curUsername = curUsername;

        // Загружаем сообщения
        chat.LoadMessages(user);
    }

    /**
     * Shows or clears the client name, site and avatar in the header. Clearing also closes the
     * profile menu, the keyboard and the templates.
     */
    private void showActionBarChatElements(UICollection.User user) {
        updateMi(user);

        if (user != null) {
            llUserName.setVisibility(View.VISIBLE);
            barTvUserName.setText(user.getDescr());
            barTvUserSite.setText(getDomain(user));
            updateIcon(user);
        } else {
            llUserName.setVisibility(View.INVISIBLE);
            barTvUserName.setText("");
            barTvUserSite.setText("");
            updateIcon(null);

            if (smenu.isSecondaryMenuShowing())
                smenu.showContent();

            if (chat != null) {
                chat.HideSoftKeyboard();
                chat.ShowTempls(false);
            }
        }
    }

    /**
     * One count of clients with notifications feeds both the tab badge and the back-button badge;
     * 0 hides them. The launcher badge is refreshed last.
     */
    private void showGeneralNotif() {
        int total = 0;

        synchronized (G.uiCollection) {
            total = G.uiCollection.GetCountUsersWhithNotify();
        }

        if (users != null && users.tvTabNotif != null) {
            if (total > 0) {
                users.tvTabNotif.setText(String.valueOf(total));
                users.tvTabNotif.setVisibility(View.VISIBLE);
            } else
                users.tvTabNotif.setVisibility(View.GONE);
        }

        if (barTvBackBtnNotif != null) {
            if (total > 0) {
                barTvBackBtnNotif.setText(String.valueOf(total));
                barTvBackBtnNotif.setVisibility(View.VISIBLE);
            } else {
                barTvBackBtnNotif.setVisibility(View.GONE);
            }
        }

        NotifCreator.getInstance().UpdateNotifBadge();
    }

    /**
     * Needs loaded auth and an open client; the operator's credentials and the client's username
     * go to VisitPages as extras.
     */
    private void showVisitPages() {
        if (operAuth == null) return;
        if (curUsername == null || curUsername.isEmpty()) return;

        Intent intent = new Intent(this, VisitPages.class);
        intent.putExtra("login", operAuth.sJabber);
        intent.putExtra("pass", operAuth.sJabberPassword);
        intent.putExtra("un", curUsername);
        startActivity(intent);
    }

    /**
     * Shown when the server logout failed: Yes logs out locally anyway, No keeps the session.
     */
    private void showDialogOnLogout(String mess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(LocaleController.getString("oshibka", R.string.oshibka))
                .setMessage(mess)
                .setCancelable(false)
                .setNegativeButton(LocaleController.getString("net", R.string.net),
                        (dialog, id1) -> dialog.cancel()
                ).setPositiveButton(LocaleController.getString("da", R.string.da),
                (dialog, id1) -> {
                    operLogout(null, null);
                    dialog.cancel();
                }
        );

        try {
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Empty title or button labels are left out; both buttons only close the dialog.
     */
    private void showDialog(String title, String mess, String negativeBtn, String positiveBtn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (!title.isEmpty())
            builder.setTitle(title);

        builder.setMessage(mess)
                .setCancelable(true);

        if (!negativeBtn.isEmpty())
            builder.setNegativeButton(negativeBtn,
                    (dialog, id1) -> dialog.cancel()
            );

        if (!positiveBtn.isEmpty())
            builder.setPositiveButton(positiveBtn,
                    (dialog, id1) -> dialog.cancel()
            );

        try {
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends a status change chosen from the menu. Success requires response code "1"; the task
     * then saves the status already set in operStatus, plus the operator auth. On failure
     * onPostExecute restores prevstatus and shows a toast; on success PushService is started.
     */
    private static class SetOperOnline extends AsyncTask<String, Void, Boolean> {
        private WeakReference<Main> mFrag;
        private int newstatus;
        private int prevstatus;

        private SetOperOnline(Main owner, int newstatus, int prevstatus) {
            mFrag = new WeakReference<>(owner);
            this.newstatus = newstatus;
            this.prevstatus = prevstatus;
        }

        @Override
        protected Boolean doInBackground(String... params1) {
            Main owner = mFrag.get();
            if (owner == null)
                return false;

            // Callers already send 0 for depart; 2 is mapped to 0 here as well.
            MyJSONObject result = API.SetOperatorStatus(newstatus == 2 ? 0 : newstatus);

            if (result != null && result.Get_str("code").equals("1")) {
                Config.getInstance().Save(operAuth == null ? "" : operAuth.sJabber, operStatus);
                synchronized (G.uiCollection) {
                    G.uiCollection.SaveOperAuth();
                }

                return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean bResult) {

            Main owner = mFrag.get();
            if (owner == null)
                return;

            if (!bResult) {
                owner.setOperStatus(prevstatus, "SetOperOnline Task");
                Toast.makeText(owner.getBaseContext(),
                        LocaleController.getString("ne_udalosy_izmenity_status", R.string.ne_udalosy_izmenity_status),
                        Toast.LENGTH_LONG).show();
            } else {
                PushService.Start();
            }

        }
    }

    /**
     * Opens a client found on the server by tag. The client is stored in the database, marked to
     * load its history from the server. On failure the response's descr is kept, or a generic text
     * is shown.
     */
    private static class SearchByHashTag extends AsyncTask<Void, Void, UICollection.User> {
        private WeakReference<Main> mFrag;
        private String cc;
        private String errMessage = "";

        private SearchByHashTag(Main owner, String cc) {
            mFrag = new WeakReference<>(owner);
            this.cc = cc;
        }

        @Override
        protected UICollection.User doInBackground(Void... params) {
            MyJSONObject res = API.OpenClientByCc(this.cc);

            // create yields null when the response has no usable userdata.
            UICollection.User user = UICollection.User.create(res.Get_obj("userdata"));

            if (user != null) {
                user.loadhistory = UICollection.UserData.lh_server;
                // Добавляем это в базу
                Map<String, UICollection.User> map = new HashMap<>();
                map.put(user.username, user);
                synchronized (G.uiCollection) {
                    G.uiCollection.Update(map);
                }
            } else {
                errMessage = res.Get_str("descr");
            }

            return user;
        }

        @Override
        protected void onPostExecute(UICollection.User user) {

            Main owner = mFrag.get();
            if (owner == null) return;

            owner.hideProcessDialog();

            if (user == null) {
                if (errMessage.isEmpty())
                    errMessage = LocaleController.getString("obyekt_ne_nayden_vozmozhno_on_uzhe_byl_udalon", R.string.obyekt_ne_nayden_vozmozhno_on_uzhe_byl_udalon);
                owner.showDialog(LocaleController.getString("soobshcheniye_sistemy", R.string.soobshcheniye_sistemy),
                        errMessage,
                        LocaleController.getString("mymenu_close_app", R.string.mymenu_close_app),
                        "");

                return;
            }

            // A null payload makes ListnerHandler build a snapshot with GetParamsForUpdIface, so
            // the lists refresh; the chat opens 500 ms later on the UI thread.
            Main.hListner(0, null);

            // Показываем чат с задержкой
            AndroidUtilities.runOnUIThread(() -> {
                owner.showChat(user, true);
            }, 500);
        }
    }

    /**
     * Same flow as SearchByHashTag, but looked up by username; started from openClientByUsername.
     */
    private static class SearchByUsername extends AsyncTask<Void, Void, UICollection.User> {
        private WeakReference<Main> mFrag;
        private String username;
        private String errMessage = "";

        private SearchByUsername(Main owner, String un) {
            mFrag = new WeakReference<>(owner);
            this.username = un;
        }

        @Override
        protected UICollection.User doInBackground(Void... params) {
            MyJSONObject res = API.OpenClientByUsername(this.username);

            UICollection.User user = UICollection.User.create(res.Get_obj("userdata"));

            if (user != null) {
                user.loadhistory = UICollection.UserData.lh_server;
                // Добавляем это в базу
                Map<String, UICollection.User> map = new HashMap<>();
                map.put(user.username, user);
                synchronized (G.uiCollection) {
                    G.uiCollection.Update(map);
                }
            } else {
                errMessage = res.Get_str("descr");
            }

            return user;
        }

        @Override
        protected void onPostExecute(UICollection.User user) {

            Main owner = mFrag.get();
            if (owner == null) return;

            owner.hideProcessDialog();

            if (user == null) {
                if (errMessage.isEmpty())
                    errMessage = LocaleController.getString("obyekt_ne_nayden_vozmozhno_on_uzhe_byl_udalon", R.string.obyekt_ne_nayden_vozmozhno_on_uzhe_byl_udalon);
                owner.showDialog(LocaleController.getString("soobshcheniye_sistemy", R.string.soobshcheniye_sistemy),
                        errMessage,
                        LocaleController.getString("mymenu_close_app", R.string.mymenu_close_app),
                        "");

                return;
            }

            Main.hListner(0, null);

            // Показываем чат с задержкой
            AndroidUtilities.runOnUIThread(() -> {
                owner.showChat(user, true);
            }, 500);
        }
    }

    /**
     * After onDestroy has shut the executor down, tasks are dropped silently.
     */
    private void submitFirstInit(FirstInit fi) {
        if (!es.isShutdown())
            es.submit(fi);
    }

    /**
     * Retry resubmits the given FirstInit; Cancel closes the dialog and leaves init unfinished.
     */
    private void showFirstInitDialog(String title, String mess, FirstInit fi) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title)
                .setMessage(mess)
                .setCancelable(false)
                .setPositiveButton(LocaleController.getString("povtority", R.string.povtority),
                        (dialog, whichButton) -> {
                            dialog.cancel();

                            submitFirstInit(fi);
                        }
                )
                .setNegativeButton(LocaleController.getString("otmena", R.string.otmena),
                        (dialog, whichButton) -> dialog.cancel()
                );
        try {
            alert.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Logs the operator out on the server using the push token at params[2]. It returns true on
     * code "1" and null in every other case.
     */
    private static class OperatorLogout extends AsyncTask<String, Void, Boolean> {
        private WeakReference<Main> mFrag;

        private OperatorLogout(Main owner) {
            mFrag = new WeakReference<>(owner);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            MyJSONObject operatorLogout = API.OperatorLogout(params[2]);
            if (operatorLogout != null) {
                if (operatorLogout.Get_str("code").equals("1"))
                    return true;
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {

            Main owner = mFrag.get();
            if (owner == null)
                return;

            owner.hideProcessDialog();

            if (bSuccess != null && bSuccess) {
                owner.operLogout(null, null);
                return;
            }

            owner.showDialogOnLogout(LocaleController.getString("ne_udalosy_otregistrirovatysya_na_servere_prodolghity", R.string.ne_udalosy_otregistrirovatysya_na_servere_prodolghity));
        }
    }

    /**
     * The finish button appears only when a client is open and has haveNoAnswer set.
     */
    private void updateProcQueBtn(UICollection.User user) {
        if (btnUserMenuFinishQuestion == null) return;

        if (user == null || !user.haveNoAnswer) {
            btnUserMenuFinishQuestion.setVisibility(View.GONE);
        } else {
            btnUserMenuFinishQuestion.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a client picked in the lists: badges are refreshed, that client's notification
     * removed, the templates closed and the chat opened with animation.
     */
    private static class UsersHandler extends Handler {
        private final WeakReference<Main> mFrag;

        private UsersHandler(Main owner) {
            mFrag = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            if (message == null) return;
            if (message.obj == null) return;

            UICollection.User user = (UICollection.User) message.obj;

            Main owner = mFrag.get();
            if (owner == null)
                return;

            owner.showGeneralNotif();

            // Убираем уведомление
            NotifCreator.getInstance().DeleteLast(user.username);
            NotifCreator.getInstance().Notify(false);

            // показываем чат
            owner.chat.ShowTempls(false);

            // Чат
            owner.showChat(user, true);
        }
    }

    /**
     * Applies an In.Params snapshot to the UI on the main thread. Snapshots come from each Listner
     * cycle, FirstInit, checkToken and the search tasks; a null payload is replaced by one from
     * GetParamsForUpdIface. The steps run in order: operators, token check (which may log out and
     * stop), status, typing, messages, lists, notifications, profile, chat, templates, read
     * markers, closed chats and badges.
     */
    private static class ListnerHandler extends Handler {
        private final WeakReference<Main> mFrag;

        private ListnerHandler(Main owner) {
            mFrag = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message message) {

            Main owner = mFrag.get();
            if (owner == null)
                return;

            In.Params params = null;
            if (message.obj != null) params = (In.Params) message.obj;
            else
                params = owner.main.GetParamsForUpdIface("ListnerHandler");

            // null means GetParamsForUpdIface had nothing to build.
            if (params == null) return;

            // The operator set changed, so the switch button and the chat operators in the lists
            // are refreshed.
            if (params.bUpdateOpers) {
                owner.updateMiSwitch(curUser);

                if (owner.users != null)
                    owner.users.UpdateChatOpers(params.chatOpers);
            }

            // Если получили ошибку о невалидности токена, разлогиниваемся
            if (!params.token.isEmpty() && !params.token.equals(owner.getToken())) {
                // A comet token that differs from this device's ends the session with
                // logout_mess_1; an empty token skips the check.
                owner.operLogout(Main.logout_title_1, Main.logout_mess_1);
                return;
            }

            // Если получили статус, изменяем его на экране
            if (params.operStatus != -100) {
                // -100 means the snapshot carries no status. A 0 from the server is shown as 2,
                // the depart status, and PushService is started after the change.
                if (params.operStatus == 0)
                    owner.setOperStatus(2, params.tag + " :: ListnerHandler : 1");
                else
                    owner.setOperStatus(params.operStatus, params.tag + " :: ListnerHandler : 2");
                PushService.Start();
            }

            // Typing state is looked up by curTalkID for the client and by curUsername for
            // operators; missing entries reach ShowFooter as null values.
            if (owner.users != null) {
                // Получаем текущую строку состояния
                String sStatus = null, sOperText = null;
                UICollection.Operator typingOperator = null;
                if (params.mTyping != null && owner.curTalkID != null && !owner.curTalkID.isEmpty())
                    sStatus = params.mTyping.get(owner.curTalkID);
                if (params.typingOperator != null && params.typingOperator.size() > 0)
                    typingOperator = params.typingOperator.get(owner.curUsername);
                if (params.operatorTypingText != null && params.operatorTypingText.size() > 0)
                    sOperText = params.operatorTypingText.get(owner.curUsername);

                // Показываем, кто печатает
                owner.chat.ShowFooter(sStatus, typingOperator, sOperText);

                // The chat is refreshed and scrolled only when the open client received messages.
                if (params.mMessages != null && owner.curUsername != null && !owner.curUsername.isEmpty()) {
                    if (params.mMessages.get(owner.curUsername) != null) {

                        if (params.mMessages.get(owner.curUsername) != null)
                            owner.chat.UpdateChat(true);

                        owner.users.Update();
                    }
                }

                // The saved chat position of each client with new messages is reset.
                if (params.mMessages != null) {
                    if (params.mMessages.size() > 0) {
                        for (Map.Entry<String, List<UICollection.Message>> mess : params.mMessages.entrySet()) {
                            String un = mess.getKey();

                            List<UICollection.Message> messages = params.mMessages.get(un);
                            if (messages == null || messages.size() <= 0) continue;

                            // Сбрасываем позицию чата
                            Chat.ResetPosiion(un);
                        }
                    }
                }

                // обновляем элементы пользователей в таблицах
                if (params.lGroupsLast != null) {
                    // The lists are refreshed only when the snapshot carries the last-groups list;
                    // the other parts are passed as they are.
                    owner.users.UpdateLast(params.lGroupsLast, params.lUsersLast, params.mSeletMapLast, params.mOnlineOpers);
                    owner.users.UpdateAll(params.lGroupsAll, params.lUsersAll, params.mSelectMapAll, params.mOnlineOpers);
                }

                // New messages, target events or no-answer events refresh the notifications. If
                // the open client is among l_pos_noans, its finish button and header are refreshed
                // from the database.
                if (params.cntNewMess > 0 || (params.m_target != null && params.m_target.size() > 0) || (params.m_na != null && params.m_na.size() > 0)) {
                    NotifCreator.getInstance().Notify();

                    // если текущий клиент есть в списке ожидающих, то обновляем кнопку завершения работы с клиентом
                    if (params.l_pos_noans != null && params.l_pos_noans.size() > 0) {
                        String curUsername = owner.curUsername;
                        if (curUsername != null && !curUsername.isEmpty()) {
                            UICollection.User user = null;
                            for (String un : params.l_pos_noans) {
                                if (!curUsername.equals(un)) continue;

                                synchronized (G.uiCollection) {
                                    user = G.uiCollection.Get(curUsername);
                                }

                                break;
                            }

                            // Показываем снизу кнопку "Завершить работу с текущим пользователем"
                            if (user != null) {
                                owner.updateProcQueBtn(user);
                                owner.showActionBarChatElements(user);
                            }
                        }
                    }
                }

                // Обновляем данные о текущем клиенте
                if (params.bUpdateUserInfo && curUser != null) {
                    // When the snapshot says the open client's data changed, the record is
                    // reloaded from the database and the header and profile are redrawn.
                    synchronized (G.uiCollection) {
                        UICollection.User user = G.uiCollection.Get(curUser.username);
                        if (user != null)
                            curUser = user;
                    }

                    owner.updateProcQueBtn(curUser);

                    owner.barTvUserName.setText(curUser.getDescr());
                    owner.barTvUserSite.setText(owner.getDomain(curUser));
                    owner.updateIcon(curUser);

                    if (!isShowNewUserInfo()) {
                        if (owner.userInfo != null)
                            owner.userInfo.Update(curUser);
                    } else {
                        if (owner.newUserInfo != null)
                            owner.newUserInfo.Update(curUser);
                    }
                }

                // Обновляем чат, он внутри обновит адаптер
                if (params.bUpdateChat)
                    owner.chat.UpdateChat(false);

                // Обновляем шаблоны
                if (params.mUpdMessTempl != null && params.mUpdMessTempl.size() > 0 && curUser != null) {
                    // Templates are reloaded once when any changed site id equals the open
                    // client's site.
                    String siteid = curUser.siteid;
                    for (Map.Entry<String, String> entry : params.mUpdMessTempl.entrySet()) {
                        String it_siteid = entry.getKey();
                        if (!siteid.equals(it_siteid)) continue;

                        owner.chat.UpdateTemplates(siteid);
                        break;
                    }
                }

                // Удаляем уведомление от отвеченных чатов
                if (params.lUnDelNoAnsNotif != null && params.lUnDelNoAnsNotif.size() > 0) {
                    // Answered chats lose their notifications, and the open client's header is
                    // refreshed if it is one of them. The list in the snapshot is cleared after
                    // use.
                    NotifCreator.getInstance().DeleteNotif(params.lUnDelNoAnsNotif);
                    NotifCreator.getInstance().Notify(false);

                    String curUsername = owner.curUsername;

                    if (curUsername != null && !curUsername.isEmpty()) {
                        UICollection.User user = null;
                        for (String un : params.lUnDelNoAnsNotif) {
                            if (!curUsername.equals(un)) continue;

                            synchronized (G.uiCollection) {
                                user = G.uiCollection.Get(curUsername);
                            }

                            break;
                        }

                        // Показываем снизу кнопку "Завершить работу с текущим пользователем"
                        if (user != null) {
                            owner.updateProcQueBtn(user);
                            owner.showActionBarChatElements(user);
                        }
                    }

                    params.lUnDelNoAnsNotif.clear();
                }

                // Read chats lose their notifications and the lists are refreshed.
                if (params.unReaded != null && params.unReaded.size() > 0) {
                    NotifCreator.getInstance().DeleteNotif(params.unReaded);
                    NotifCreator.getInstance().Notify(false);

                    owner.users.Update();
                }
            }

            // Если нужно удалить, то удаляем
            if (params.closeChats != null && params.closeChats.size() > 0) {
                // Closed chats are removed from the lists.
                if (owner.users != null)
                    owner.users.RemoveUsers(params.closeChats);
            }

            // Badges are refreshed at the end of every snapshot.
            owner.showGeneralNotif();
        }
    }


    /**
     * Runs numbered commands on the main thread. Several codes are bare numbers (1, 3, 4, 7 to 12)
     * rather than constants, and each branch casts obj to the type its sender uses.
     */
    private static class CmdHandler extends Handler {
        private final WeakReference<Main> mFrag;

        private CmdHandler(Main owner) {
            mFrag = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            Main owner = mFrag.get();

            if (owner == null)
                return;

            // Shows the content only when a menu is open; cmd_show_content does it
            // unconditionally.
            if (message.what == cmd_smenu_show_content) {
                if (owner.isNeedShowContent())
                    owner.smenuShowContent(true);
            } else if (message.what == 1) {
                // Code 1 opens editing in the older profile fragment only.
                if (owner.userInfo != null)
                    owner.userInfo.ShowEdit(owner);
            } else if (message.what == cmd_show_content) {
                owner.smenuShowContent(true);
            } else if (message.what == 3) {
                // Codes 3 and 4 ban and unban through whichever profile fragment is bound.
                if (owner.userInfo != null)
                    owner.userInfo.SetBan("1", owner);
                else if (owner.newUserInfo != null)
                    owner.newUserInfo.SetBan("1", owner);
            } else if (message.what == 4) {
                if (owner.userInfo != null)
                    owner.userInfo.SetBan("0", owner);
                else if (owner.newUserInfo != null)
                    owner.newUserInfo.SetBan("0", owner);
            } else if (message.what == cmd_show_procmess_dialog) {
                // Both commands expect a ChatAdapter.ViewHolder payload.
                owner.chat.ShowMenu((ChatAdapter.ViewHolder) message.obj);
            } else if (message.what == cmd_show_cancle_dialog) {
                owner.chat.ShowCancleDialog((ChatAdapter.ViewHolder) message.obj);
            } else if (message.what == cmd_show_copy_dialog) {

                // A String payload shows a copy menu with a title; a ViewHolder payload shows the
                // menu for its item.
                if (message.obj instanceof String) {
                    owner.chat.ShowMenu(message.obj.toString(), true);
                } else if (message.obj instanceof ChatAdapter.Item) {

                } else if (message.obj instanceof ChatAdapter.ViewHolder) {
                    ChatAdapter.ViewHolder vh = (ChatAdapter.ViewHolder) message.obj;
                    owner.chat.ShowMenu(vh.item, vh);
                }
            } else if (message.what == cmd_show_copy_dialog_no_title) {
                // Same menu without a title; cmd_show_copy_dialog_no_title_links expects a List of
                // links.
                owner.chat.ShowMenu(message.obj.toString(), false);
            } else if (message.what == cmd_show_copy_dialog_no_title_links) {
                List links = (List) message.obj;
                owner.chat.ShowMenuLinks(links);
            } else if (message.what == 7) {
                FileLog.e("this code not work 2");
            } else if (message.what == 8) {
                // The code 8 payload is Object[6] with ints at 0, 1 and 4 and strings at 2, 3 and
                // 5. They are passed in that order, with the jabber id inserted after the first
                // two ints.
                if (operAuth == null) return;

                Object[] params = (Object[]) message.obj;

                owner.users.ShowMenuLastUsers(owner,
                        (int) params[0], (int) params[1], operAuth.sJabber, (String) params[2], (String) params[3], (int) params[4], (String) params[5]);
            } else if (message.what == 9) {
                if (operAuth == null) return;

                Object[] params = (Object[]) message.obj;

                // Code 9 carries the site domain at 0, a user list at 1 and the site id at 2.
                List users = (List) params[1];
                String siteDomain = (String) params[0];
                owner.users.ShowMenuLastUsers(owner, siteDomain, users, operAuth.sJabber, (String) params[2]);
            } else if (message.what == 10) {
                // На планшете удаляем клиента из чата и скрываем чат
                if (AndroidUtilities.isTablet() && message.obj != null
                        && (message.obj instanceof String
                        ? owner.chat.DeleteUser((String) message.obj)
                        : owner.chat.DeleteUser((String[]) message.obj)))
                    owner.showChat(null, true);

                // The code 10 payload is one username or a username array; both forms reach
                // DeleteNotif with arg1 == 1 as its flag. On tablets a successful DeleteUser also
                // closes the chat.
                if (message.obj instanceof String)
                    NotifCreator.getInstance().DeleteNotif(new String[]{(String) message.obj}, message.arg1 == 1);
                else
                    NotifCreator.getInstance().DeleteNotif((String[]) message.obj, message.arg1 == 1);
                NotifCreator.getInstance().Notify(false);
            } else if (message.what == 11) {
                // Codes 11 and 12 open the processing menu and the send-chat dialog for the open
                // client.
                owner.chat.ShowProcUser(curUser);
            } else if (message.what == 12) {
                if (owner.userInfo != null)
                    owner.userInfo.ShowSendChat(owner);
                if (owner.newUserInfo != null)
                    owner.newUserInfo.ShowSendChat(owner);
            } else if (message.what == cmd_show_phone_send) {
                // These three commands act on the static curUser and expect a chat to be open.
                owner.chat.ShowSendSMS(curUser);
            } else if (message.what == cmd_show_email_send) {
                owner.chat.ShowEmailSend(curUser);
            } else if (message.what == cmd_show_send_email) {
                owner.chat.SendEmail(Main.curUser);
            } else if (message.what == cmd_show_paid_dialog) {
                if (owner.userInfo != null)
                    owner.userInfo.ShowPaidVersionAdvertiseDialog(owner);
                else if (owner.newUserInfo != null)
                    owner.newUserInfo.ShowPaidVersionAdvertiseDialog(owner);
            } else if (message.what == cmd_remove_templ) {
                // The payload is String[]{categId, templId}; RemoveTempl takes them in the reverse
                // order. Without a payload both are empty.
                String categId = "";
                String templid = "";
                if (message.obj != null) {
                    String[] params = (String[]) message.obj;
                    categId = params[0];
                    templid = params[1];
                }

                owner.chat.RemoveTempl(templid, categId);
            } else if (message.what == cmd_show_add_templ) {
                // The payload is String[]{categId, templId, name, text}; without one the editor
                // opens with empty fields.
                String categId = "";
                String templId = "";
                String templName = "";
                String templText = "";
                if (message.obj != null) {
                    String[] params = (String[]) message.obj;
                    categId = params[0];
                    templId = params[1];
                    templName = params[2];
                    templText = params[3];
                }

                owner.chat.ShowTemplEdit(categId, templId, templName, templText);
            } else if (message.what == cmd_show_visitpages) {
                owner.showVisitPages();
            } else if (message.what == cmd_update_action_bar) {
                // Redraws the finish button and the header for the open client.
                if (curUser != null) {
                    owner.updateProcQueBtn(curUser);
                    owner.showActionBarChatElements(curUser);
                }
            } else if (message.what == cmd_delete_notif) {
                // Notifications of the given usernames are deleted, with arg1 == 1 as the flag. If
                // the open client is among them, its header and finish button are refreshed from
                // the database.
                String[] params = (String[]) message.obj;

                if (params == null || params.length <= 0) return;

                NotifCreator.getInstance().DeleteNotif(params, message.arg1 == 1);
                NotifCreator.getInstance().Notify(false);

                String curUsername = owner.curUsername;
                if (curUsername == null || curUsername.isEmpty()) return;

                UICollection.User user = null;
                for (String un : params) {
                    if (!curUsername.equals(un)) continue;

                    synchronized (G.uiCollection) {
                        user = G.uiCollection.Get(curUsername);
                    }

                    break;
                }

                // Показываем снизу кнопку "Завершить работу с текущим пользователем"
                if (user == null) return;

                owner.updateProcQueBtn(user);
                owner.showActionBarChatElements(user);
            } else if (message.what == cmd_show_proc_user) {
                // Показыаем меню обработки пользователя
                if (message.obj != null)
                    owner.chat.ShowProcUser((UICollection.User) message.obj);
            } else if (message.what == cmd_notif_click) {
                // Если не указан, то открываем чат по действию уведомления
                String action = message.obj == null ? "" : message.obj.toString();
                // An empty action makes showClickChat read and consume the intent's action.
                owner.showClickChat(action);
            } else if (message.what == cmd_show_toast) {
                //  Проверка на невидимость апп
                if (ForegroundDetector.isShowToast())
                    Toast.makeText(owner.getBaseContext(), message.obj.toString(),
                            Toast.LENGTH_LONG).show();
            } else if (message.what == cmd_update_load_text) {
                // A non-empty text shows the loading status line and an empty one hides it;
                // nothing happens when the line is not in the layout.
                if (owner.getApp() == null || owner.getApp().tvLoadingStatus == null) return;

                String status = message.obj.toString();

                if (!status.isEmpty()) {
                    owner.getApp().tvLoadingStatus.setVisibility(View.VISIBLE);
                    owner.getApp().tvLoadingStatus.setText(status);
                } else {
                    owner.getApp().tvLoadingStatus.setVisibility(View.GONE);
                }
            } else if (message.what == cmd_update_userinfo) {
                if (owner.userInfo != null) {
                    if (curUser != null)
                        owner.userInfo.Update(curUser);
                } else if (owner.newUserInfo != null) {
                    if (curUser != null)
                        owner.newUserInfo.Update(curUser);
                }
            } else if (message.what == cmd_init_proc) {
                // FirstInit reports through here. fi is cleared first; a null task then means a
                // fatal error and logout with the message or Auth.msg_error, while a non-null task
                // is a retry resubmitted to the executor.
                if (message.obj == null) return;

                owner.fi = null;

                StructFirstInitDialog res = (StructFirstInitDialog) message.obj;

                if (res.fi == null) {
                    // Ошибка
                    owner.operLogout(logout_title_2, res.message.isEmpty() ? Auth.msg_error : res.message);
                } else {
                    owner.submitFirstInit(res.fi);
                }
            } else if (message.what == cmd_show_first_init_dialog) {
                if (message.obj == null) return;

                StructFirstInitDialog res = (StructFirstInitDialog) message.obj;

                // Dialog for a second-step failure; its Retry resubmits res.fi.
                owner.showFirstInitDialog(res.title, res.message, res.fi);
            } else if (message.what == cmd_show_context_menu_hide_user) {
                if (message.obj == null) return;

                Main.AddDrawLog("ShowMenuOnlineUser - 1");

                owner.users.ShowMenuOnlineUser((UICollection.User) message.obj);
            } else if (message.what == cmd_update_users) {
                Main.AddDrawLog("UpdateAllForce - 1");

                owner.users.UpdateAllForce();
            } else if (message.what == cmd_expand_collapse_online_users) {
                // arg1 goes to ExpandCollapasAll unchanged.
                owner.users.ExpandCollapasAll(message.arg1);
            } else if (message.what == cmd_chat_adapter_update_del_notif) {
                // Works like cmd_delete_notif, then redraws the chat adapter and scrolls to the
                // bottom so newly loaded history appears.
                String[] params = ((String[]) message.obj);
                if (params != null && params.length > 0) {

                    // Если пользователя уже нет в мапе, то только в уведомления
                    NotifCreator.getInstance().DeleteNotif(params, message.arg1 == 1);
                    NotifCreator.getInstance().Notify(false);

                    String curUsername = owner.curUsername;

                    if (curUsername != null && !curUsername.isEmpty()) {
                        UICollection.User user = null;

                        for (String un : params) {
                            if (!curUsername.equals(un)) continue;

                            synchronized (G.uiCollection) {
                                user = G.uiCollection.Get(curUsername);
                            }

                            break;
                        }

                        // Показываем снизу кнопку "Завершить работу с текущим пользователем"
                        if (user != null) {
                            owner.updateProcQueBtn(user);
                            owner.showActionBarChatElements(user);
                        }
                    }
                }

                // Обновляем элементы адаптера, если загрузилась история
                if (owner.chat.adapter != null) {
                    owner.chat.adapter.notifyDataSetChanged();
                    owner.chat.ScrollBottom();
                }
            }
        }
    }

    /**
     * Checks, without consuming the intent, whether its notification action names a client present
     * in the database. If not, that client's notification is removed so it does not lead to a
     * missing chat.
     */
    private boolean isShowChat() {
        boolean res = false;
        String action = getAction(false);

        String un = "";
        if (!action.isEmpty()) {
            switch (action) {
                case "com.garbenia.metalk.NOTIF_STATUS_PRESS":
                    un = curUsername == null ? "" : curUsername;
                    break;
                case "com.garbenia.metalk.NOTIF_MESS_OPEN":
                    un = NotifCreator.getInstance().GetLastMessUn();
                    break;
                case "com.garbenia.metalk.NOTIF_NOANS_OPEN":
                    un = NotifCreator.getInstance().GetLastNoAnsUn();
                    break;
                case "com.garbenia.metalk.NOTIF_TARGET_OPEN":
                    un = NotifCreator.getInstance().GetLastTargetUn();
                    break;
            }

            if (!un.isEmpty()) {
                UICollection.User user = null;
                synchronized (G.uiCollection) {
                    user = G.uiCollection.Get(un);
                }
                res = user != null;
            }
        }

        // Если не смогли открыть, то убираем соответствующий пуш
        if (!res && !un.isEmpty()) {
            NotifCreator.getInstance().DeleteLast(un);
            NotifCreator.getInstance().Notify(false);
        }

        return res;
    }

    /**
     * Opens the chat named by a notification action, reading and clearing the intent's action when
     * none is given, so a later resume does not reopen it. The action selects the client: the open
     * one, or the one from the last message, no-answer or target notification. Returns false and
     * shows the users menu when nothing can be opened.
     */
    private boolean showClickChat(String action) {
        if (action == null || action.isEmpty())
            action = getAction(true);
        if (action.isEmpty()) {
            if (Chat.curUser == null)
                smenuShowMenu();
            return false;
        }

        String un = "";
        switch (action) {
            case "com.garbenia.metalk.NOTIF_STATUS_PRESS":
                un = curUsername == null ? "" : curUsername;
                break;
            case "com.garbenia.metalk.NOTIF_MESS_OPEN":
                un = NotifCreator.getInstance().GetLastMessUn();
                break;
            case "com.garbenia.metalk.NOTIF_NOANS_OPEN":
                un = NotifCreator.getInstance().GetLastNoAnsUn();
                break;
            case "com.garbenia.metalk.NOTIF_TARGET_OPEN":
                un = NotifCreator.getInstance().GetLastTargetUn();
                break;
        }

        if (un.isEmpty()) {
            smenuShowMenu();
            return false;
        }

        UICollection.User user = null;
        synchronized (G.uiCollection) {
            user = G.uiCollection.Get(un);
        }

        // проверка существования пользователя
        if (user == null) {
            // Убираем уведомление бывшего пользователя
            NotifCreator.getInstance().DeleteLast(un);
            NotifCreator.getInstance().Notify(false);

            smenuShowMenu();
            return false;
        }

        // Сбрасываем уведомления пользователя и готовим списки
        In.Params params = null;
        // In one locked block the client's notification mark is reset to -1 and a fresh snapshot
        // of both lists is built, so the lists show the change.
        synchronized (G.uiCollection) {
            user.notif = -1;
            G.uiCollection.UpdateUserNotif(user.username, user.notif);

            StructGetContacts res1;
            res1 = G.uiCollection.GetContacts();
            if (res1 != null) {

                StructGetSelectMap structGetSelectMap = G.uiCollection.GetSelectMap(
                        res1.lGroupsLast, res1.lUsersLast, res1.lGroupsAll, res1.lUsersAll);
                if (structGetSelectMap != null) {
                    params = new In.Params();
                    params.lGroupsLast = res1.lGroupsLast;
                    params.lUsersLast = res1.lUsersLast;
                    params.mSeletMapLast = structGetSelectMap.res1;
                    params.lGroupsAll = res1.lGroupsAll;
                    params.lUsersAll = res1.lUsersAll;
                    params.mSelectMapAll = structGetSelectMap.res2;
                    params.mOnlineOpers = G.uiCollection.GetOnlineOpersOnSite();
                }
            }
        }

        if (params != null && this.users != null) {
            // Чтобы подсветило в списке
            this.users.SelectRow(user.username);
            this.users.UpdateLast(params.lGroupsLast, params.lUsersLast, params.mSeletMapLast, params.mOnlineOpers);
            this.users.UpdateAll(params.lGroupsAll, params.lUsersAll, params.mSelectMapAll, params.mOnlineOpers);
        }

        showGeneralNotif();

        // Убираем уведомление
        NotifCreator.getInstance().DeleteLast(un);
        NotifCreator.getInstance().Notify(false);

        // показываем чат
        this.chat.ShowTempls(false);

        // Чат
        showChat(user, false);

        // true means a chat was opened.
        return true;
    }

    /**
     * With bReset the action is set to "", so the next call returns "" and a notification is
     * handled only once.
     */
    private String getAction(boolean bReset) {
        Intent intent = getIntent();
        if (intent == null) return "";
        String action = intent.getAction();
        if (action == null) return "";
        if (bReset) intent.setAction("");
        return action;
    }

    /**
     * A pending username is handled first. The Listner is reused and its cancel flag cleared; it
     * is scheduled only when sf is null, starting at once, with a 1000 ms gap after each finished
     * run. Each run also sleeps 1000 ms, or 100 ms when nothing came, so after an empty read the
     * next read starts about 1.1 s later.
     */
    private void startListner() {

        openClientByUsername();

        if (listner == null)
            listner = new Listner();

        listner.bCancle = false;

        if (sf == null) {
            listnerExecutor = Executors.newSingleThreadScheduledExecutor();
            sf = listnerExecutor.scheduleWithFixedDelay(listner, 0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A username another class asks to open; startListner consumes it once.
     */
    public static String openClientByUsername = "";

    /**
     * The search starts 2 s later on the UI thread, with the progress dialog showing.
     */
    private void openClientByUsername() {
        if (openClientByUsername.isEmpty()) return;

        String un = Main.openClientByUsername;
        Main.openClientByUsername = "";

        AndroidUtilities.runOnUIThread(() -> {
            // Показываем ожидание
            showPrcessDialog(StrGen.G(LocaleController.getString("podoghdite", R.string.podoghdite), "..."));

            // Поиск по UN
            new SearchByUsername(Main.Instance, un).execute();
        }, 2000);
    }

    static public void AddDrawLog(String name) {
    }

    public void ShowDrawLog() {
        startActivity(new Intent(this, ReadLog.class));
    }

    /**
     * Debug dialog listing the Listner's recent events.
     */
    public void CheckInRunnable() {
        showDialog(
                "Check Listner",
                listner != null ? "listner != null\n" + listner.getEvents() : "listner == null",
                "", "");
    }

    /**
     * Sets the cancel flag, cancels the scheduled future with interrupt and shuts the executor
     * down; startListner builds new ones.
     */
    private void stopListner() {
        if (listner != null) {
            listner.cancle();
            listner = null;
        }

        if (sf != null) {
            sf.cancel(true);
            sf = null;
        }

        if (listnerExecutor != null) {
            listnerExecutor.shutdownNow();
            listnerExecutor = null;
        }
    }

    /**
     * Runs one polling cycle per run on the scheduled executor thread. Queued messages are sent,
     * history may be loaded for the open chat on phones, the token is checked when due, a pong is
     * sent, and the comet channel is read with the result posted to ListnerHandler. A failed
     * checkToken or updateUsers request is kept and resent on later cycles.
     */
    private class Listner implements Runnable {

        private boolean bCancle = false;
        private boolean bFirst = true;
        private API checkToken = null;
        private API updateUsers = null;
        /**
         * -100 means none; a status received by checkToken waits here for the next comet read.
         */
        private int storedStatus = -100;
        /**
         * Recent events for CheckInRunnable. Consecutive duplicates are stored once, so "Listner
         * working" repeated every cycle is a single entry until another event arrives.
         */
        private final List<String> lastEvents = new ArrayList<>();

        private void addEvent(String event) {
            synchronized (lastEvents) {
                if (lastEvents.isEmpty() || !lastEvents.get(lastEvents.size() - 1).equals(event))
                    lastEvents.add(event);
            }
        }

        public String getEvents() {
            String res = "";
            synchronized (lastEvents) {
                for (String event : lastEvents)
                    res += event + "\n";
            }
            return res;
        }

        /**
         * Returns false only when the server answered and checkToken's code was not 1, which makes
         * the caller log out. A network error returns true and keeps the request for resending,
         * but only while ForegroundDetector reports the app not in background or another activity
         * launching. One batch requests the token check, clients with new messages, and history of
         * unanswered clients.
         */
        private boolean checkToken() {
            API api = null;

            // Before a new request is built, users marked as deleted are removed and the lists
            // refreshed.
            if (!isRepeatApiSend()) {
                // Данные пользователей, которые были удалены
                StructUsernameUpdAndDel sUnDel = null;
                synchronized (G.uiCollection) {
                    sUnDel = G.uiCollection.GetUsernameUpdAndDel();
                }
                if (sUnDel != null) {
                    if (sUnDel.del != null && sUnDel.del.length() > 0) {
                        synchronized (G.uiCollection) {
                            G.uiCollection.DeleteUsersAndMess(sUnDel.del);
                        }
                        if (sUnDel.del != null && sUnDel.del.length() > 0) {
                            NotifCreator.getInstance().DeleteLast(sUnDel.del);
                        }
                        hListner.sendMessage(hListner.obtainMessage(0, main.GetParamsForUpdIface("checkToken :: 1")));
                    }
                }

                api = new API(MyJSONObject.create());
                api.AddMethod("checkToken", MyJSONObject.create()
                        .Put("avatars_size", Avatar.Size())
                );

                String lastModified = Config.getInstance().GetLastModified(getApplicationContext(), operAuth.sJabber);
                long Lid = Config.getInstance().GetLastMessID(getApplicationContext(), operAuth.sJabber);

                MyJSONObject request = MyJSONObject.create();
                // The last message ID is the preferred cursor, then the last-modified time; with
                // ID 0 and an empty time, clientsWithNewMessages is sent with an empty request.
                if (Lid > 0)
                    request.Put("lastReceiveID", Lid);
                else if (!lastModified.isEmpty())
                    request.Put("dtFrom", new MySimpleDateFormat(MySimpleDateFormat.pattern5).Format(Long.parseLong(lastModified), true));

                api.AddMethod("clientsWithNewMessages", request);

                api.AddMethod("massGetHistory", MyJSONObject.create()
                        .Put("haveNoAnswer", 1)
                        .Put("limit", 10)
                );
            } else {
                // повторная отправка checkToken
                if (checkToken == null) return true;
                // Resend: the stored request is sent again unchanged.
                api = checkToken;
            }

            api.Send();

            if (api.WasError()) {
                if (!ForegroundDetector.isBackground() || ForegroundDetector.isLaunchOtherActivity())
                    checkToken = api;
                return true;
            }

            // Данные пользователей, которые были удалены
            StructUsernameUpdAndDel sUnDel = null;
            synchronized (G.uiCollection) {
                sUnDel = G.uiCollection.GetUsernameUpdAndDel();
            }

            // The stored request is dropped once a send succeeds, whatever the answer.
            checkToken = null;

            MyJSONObject tokenObj = api.data.Get_obj("checkToken");

            if (tokenObj == null || tokenObj.length() <= 0 || tokenObj.Get_int("code", 0) != 1)
                return false;

            MyJSONObject comet = tokenObj.Get_obj("comet");

            // The comet time moves forward only on a fresh request, not on a resend.
            if (G.in.bInit && !isRepeatApiSend() && !comet.Get_str("time").isEmpty())
                G.in.SetTime(comet.Get_str("time"));

            // Если статус пришел, то сохраняем его
            this.storedStatus = tokenObj.Get_int("storedOperatorStatus", -100);
            // The stored status is taken from the response, with 2 mapped to 0, and ListnerHandler
            // shows 0 as 2. For example, a stored 2 arrives here as 0 and appears as depart again.
            tokenObj.Put("storedOperatorStatus", -100);
            this.storedStatus = this.storedStatus == 2 ? 0 : this.storedStatus;

            // Обновлем сообщения от новых пользователей
            MyJSONObject h_clientsWithNewMessages = api.data.Get_obj("clientsWithNewMessages");
            MyJSONObject h_clientsWithNewMessages2 = h_clientsWithNewMessages.Get_obj("clientsWithNewMessages");
            // Chats with missed messages are derived from both responses. Their usernames form
            // upd, and FilterUnique filters the pending update list against them.
            StructUpdateMissingChats res = main.UpdateMissingChats(
                    main.GetMissingChats(h_clientsWithNewMessages2, api.data.Get_obj("massGetHistory")), operAuth.sJabber);
            final MyJSONArray upd = MyJSONArray.create(res.mapMissChats);
            MyJSONArray usernameUpdAndDel = MyJSONArray.create();

            if (sUnDel != null && sUnDel.upd != null && sUnDel.upd.length() > 0) {
                usernameUpdAndDel = sUnDel.upd.FilterUnique(res.mapMissChats);
            }

            // The lists refresh only when there are missed chats. If the open client is among
            // them, its messages are attached so the chat updates in the same pass.
            if (upd.length() > 0) {
                In.Params params = main.GetParamsForUpdIface("checkToken :: 2");
                // обновляем сообщения текущего чата в текущем же обновлении
                if (curUser != null && res.mapMissChats.get(curUser.username) != null && res.mapChatsOnUpdate != null)
                    params.mMessages = res.mapChatsOnUpdate;
                hListner.sendMessage(hListner.obtainMessage(0, params));
            }

            // update users.
            updateUsers(upd, usernameUpdAndDel);

            return true;
        }

        /**
         * Subscribes to the missed-chat users and fetches the last 2 messages of updated users.
         * Nothing is sent when neither list has entries; a failed request is kept for resending,
         * and a successful one is parsed and posted to ListnerHandler.
         */
        private void updateUsers(MyJSONArray upd, MyJSONArray usernameUpdAndDel) {

            API api = null;

            if (!isRepeatApiSend()) {
                api = new API(MyJSONObject.create());

                if (upd.length() > 0) {
                    api.AddMethod("subscribeOnUsers", MyJSONObject.create()
                            .Put("users",
                                    upd
                            )
                    );
                }

                if (usernameUpdAndDel.length() > 0)
                    api.AddMethod("massGetHistory", MyJSONObject.create()
                            .Put("usernames", usernameUpdAndDel)
                            .Put("limit", 2)
                    );

            } else {
                // Повторяем неудавшуюся отправку
                if (updateUsers == null) return;

                api = updateUsers;
            }

            if (!api.WillBeSending()) return;

            api.Send();

            if (api.WasError()) {
                updateUsers = api;
                return;
            }

            main.UpdateMassGetHistory(api.data.Get_obj("massGetHistory"));
            updateUsers = null;

            hListner.sendMessage(hListner.obtainMessage(0, main.GetParamsForUpdIface("ListnerRunnable :: updateHistory")));
        }

        /**
         * Exceptions are caught so the scheduled executor keeps running the task; an uncaught one
         * would stop further runs.
         */
        private void main() {
            try {
                // Отправка сообщений из очереди
                MessagesSender.Start();

                // Если это телефон
                if (!AndroidUtilities.isTablet()) {
                    // Если есть чат и он открыт
                    if (Chat.curUser != null && !isNeedShowContent()) {
                        // Если сменился клиент, сбрасываем счетчик попыток загрузки истории
                        if (!Objects.equals(lastUsernameCheckLoadHistory, Chat.curUser.username)) {
                            // When a different client is open, the attempt counter starts over.
                            lastUsernameCheckLoadHistory = Chat.curUser.username;
                            countCheckLoadHistoryByLastUsername = 0;
                        }

                        // History is tried while the counter is at most 5, so up to six attempts
                        // per client; success sets the counter to 10 to end the attempts. For
                        // example, six failures take it from 0 to 6, and then it stops.
                        if (countCheckLoadHistoryByLastUsername <= 5) // пытаемся загрузить историю с текущим никнеймом
                            // если все таки загрузили, присваиваем максимальное значение - countCheckLoadHistoryByLastUsername
                            if (CheckLoadHistory.Companion.loadHistoryIfNeed())
                                countCheckLoadHistoryByLastUsername = 10;
                            else // увеличиваем счетчик
                                countCheckLoadHistoryByLastUsername++;
                    }
                }

                // если все настройки не были заполнины
                if (!G.in.bInit) {
                    // Nothing else runs until the loading task has initialized G.in.
                    addEvent("!G.in.bInit : notInit");
                    return;
                }

                // Runs when auth is loaded and bCheckToken was set, or when a request waits to be
                // resent. The flag is consumed even if the six-minute window has not passed, so a
                // resume after 2 minutes skips the check and one after 7 minutes runs it.
                if (operAuth != null && bCheckToken || isRepeatApiSend()) {
                    bCheckToken = false;

                    if (System.currentTimeMillis() - Main.stopTime >= 6 * 60 * 1000 || isRepeatApiSend()) {
                        if (!checkToken()) {
                            addEvent("operLogout");
                            AndroidUtilities.runOnUIThread(() -> operLogout(logout_title_2, LocaleController.getString("vash_token_nedeystvitelen", R.string.vash_token_nedeystvitelen)));
                            return;
                        }

                        // A failed check leaves a stored request; updateUsers then resends any
                        // stored update request instead of building a new one.
                        if (checkToken != null)
                            updateUsers(MyJSONArray.create(), MyJSONArray.create());
                    }
                }

                // The first cycle sends a plain pong; later cycles pass the delay and the jabber
                // id from Config.
                if (bFirst)
                    Config.getInstance().Pong();
                else
                    Config.getInstance().Pong(Config.getInstance().GetDelayMsecAfterPong(), operAuth == null ? null : operAuth.sJabber);

                // считываем события ч/з комет
                In.Params params = G.in.Get(5000, 15000);
                bFirst = false;

                // Pause inside the run: 1000 ms normally, 100 ms when the read returned nothing,
                // on top of the scheduler's fixed 1000 ms delay.
                long delay = 1000;

                if (params == null) delay = 100;

                // Передаем сохраненный статус оператора
                if (storedStatus != -100) {
                    // -100 means no stored status. A held status is attached to this cycle's
                    // params once, creating empty params if the read returned none, so
                    // ListnerHandler updates the status menu; then it is cleared.
                    if (params == null) params = new In.Params();
                    params.tag += " :: storedStatus = " + storedStatus + " :: ";
                    params.operStatus = storedStatus;
                    storedStatus = -100;
                }

                // A cancelled cycle drops its results without posting them; the flag is reset
                // here, and startListner clears it too.
                if (bCancle) {
                    bCancle = false;
                    addEvent("wasCanceled");
                    return;
                }

                // Добавляем всех пользователей в листенер для получения событий
                if (params != null && params.subscribeOnUsers != null && params.subscribeOnUsers.length() > 0 && operAuth != null)
                    API.SubscribeOnUsers(params.subscribeOnUsers);

                // A null snapshot is posted as well; ListnerHandler then builds one with
                // GetParamsForUpdIface, so the UI refreshes every cycle.
                hListner.sendMessage(hListner.obtainMessage(0, params));

                addEvent("Listner working");

                try {
                    Thread.sleep(delay);
                } catch (Exception ignore) {
                }
            } catch (Exception ex) {
                addEvent(ex.toString());
                ex.printStackTrace();
            }
        }

        @Override
        public void run() {
            main();
        }

        private String lastUsernameCheckLoadHistory = "";
        private int countCheckLoadHistoryByLastUsername = 0;

        private void cancle() {
            bCancle = true;
        }

        /**
         * While this is true, the next cycles resend stored requests instead of building new ones,
         * and the token check runs regardless of bCheckToken.
         */
        private boolean isRepeatApiSend() {
            return checkToken != null || updateUsers != null;
        }
    }

    /**
     * Logs in to the server and syncs, running on the single-thread executor. Step one, skipped
     * when bAuth is true, authenticates, sets the status, fetches new messages and history, and
     * subscribes or unsubscribes users. Step two subscribes to missed-chat users and fetches their
     * history. Failures go back through CmdHandler as a new FirstInit with a higher iteration:
     * step one gives up with logout after iteration 2, and step two shows a retry dialog from
     * iteration 3.
     */
    private class FirstInit implements Runnable {

        private boolean bAuth = false; // если я авторизовываюсь
        private long lastMessID = -1; // последнее сообщение, которое получил оператор
        private String time = "";
        private MyJSONArray usersUpd;
        private MyJSONArray usersDel;
        private String errMess;
        private StructUpdateMissingChats structUpdateMissingChats;
        private boolean bCancle = false;
        private boolean bLogout = false;
        private int iteration = 0;

        /**
         * A null update list becomes empty and null missed chats become an empty structure, so run
         * can use both without checks.
         */
        private FirstInit(int iter, boolean bAuth, MyJSONArray upd, MyJSONArray del, StructUpdateMissingChats missChats, String time, long lastMessID) {

            this.usersUpd = upd;
            if (this.usersUpd == null)
                this.usersUpd = MyJSONArray.create();
            this.usersDel = del;
            this.bAuth = bAuth;
            this.errMess = "";
            this.structUpdateMissingChats = missChats;
            if (this.structUpdateMissingChats == null)
                this.structUpdateMissingChats = new StructUpdateMissingChats(null, null);
            this.time = time;
            this.lastMessID = lastMessID;
            this.iteration = iter;
        }

        @Override
        public void run() {

            // A Stop before the task starts makes it do nothing.
            if (bCancle) return;

            // Токен
            UICollection.OperatorAuth sOperAuth;
            synchronized (G.uiCollection) {
                sOperAuth = G.uiCollection.CloneOperAuth();
            }
            // Without operator auth in the database, the task ends without reporting.
            if (sOperAuth == null) return;
            // The push token is derived from the jabber credentials and sent with the login.
            String token = new PushNotif(getApplicationContext()).GenerateToken(sOperAuth.sJabber, sOperAuth.sJabberPassword);
            API api = new API(MyJSONObject.create()
                    .Put("login", sOperAuth.sJabber)
                    .Put("password", sOperAuth.sJabberPassword)
                    .Put("token", token));

            if (!this.bAuth) {

                // проверяем, что соединение с сервером есть
                API.CheckConnection();

                // CheckConnection runs first; the batch then starts with operatorAuth.
                api.AddMethod("operatorAuth", MyJSONObject.create());

                // 2 is sent as 0.
                int status = operStatus == 2 ? 0 : operStatus;
                api.AddMethod("setOperatorStatus", MyJSONObject.create().Put("status", status));

                MyJSONObject request = MyJSONObject.create();
                // lastMessID is preferred over time, and clientsInActiveChats is added only
                // together with a cursor.
                if (lastMessID > 0)
                    request.Put("lastReceiveID", lastMessID);
                else if (!time.isEmpty()) {
                    MySimpleDateFormat mySimpleDateFormat = new MySimpleDateFormat(MySimpleDateFormat.pattern5);
                    request.Put("dtFrom", mySimpleDateFormat.Format(Long.parseLong(time), true));
                }

                if (request.length() > 0) {
                    request.Put("clientsInActiveChats", usersUpd);
                    api.AddMethod("clientsWithNewMessages", request);
                }

                if (usersUpd != null && usersUpd.length() > 0) {
                    api.AddMethod("subscribeOnUsers", MyJSONObject.create()
                            .Put("users", usersUpd)
                    );
                }

                if (usersDel != null && usersDel.length() > 0) {
                    api.AddMethod("unsubscribeFromUsers", MyJSONObject.create()
                            .Put("users", usersDel)
                    );
                }

                api.AddMethod("massGetHistory", MyJSONObject.create()
                        .Put("haveNoAnswer", 1)
                        .Put("limit", 10)
                );
            }

            if (!bAuth) {

                api.Send();

                if (api.WasError()) {
                    // Starting at 0, failures move to iterations 1 and 2; a failure at 2 posts a
                    // null task, which logs out with the message. Step one is therefore tried
                    // three times.
                    if (iteration >= 2)
                        hCmd.sendMessage(hCmd.obtainMessage(cmd_init_proc, new StructFirstInitDialog(logout_title_2, LocaleController.getString("ne_udalos_avtorizovatsya", R.string.ne_udalos_avtorizovatsya), null)));
                    else
                        hCmd.sendMessage(hCmd.obtainMessage(cmd_init_proc, new StructFirstInitDialog("", "", new FirstInit(++iteration, false, usersUpd, usersDel, structUpdateMissingChats, time, lastMessID))));
                    return;
                }

                // Clears the logout mark before the response is processed.
                Config.getInstance().SavePrefAuth(operAuth.sJabber, "main_logout", false);
                StructGetAuthData res = main.GetAuthData(" (Main)",
                        api.data.Get_obj("operatorAuth"), api.data.Get_obj("clientsWithNewMessages"),
                        api.data.Get_obj("clientsInActiveChats"), api.data.Get_obj("massGetHistory"));

                if (!res.errMess.isEmpty()) {
                    hCmd.sendMessage(hCmd.obtainMessage(cmd_init_proc, new StructFirstInitDialog(logout_title_2, res.errMess, null)));
                    return;
                }

                // Cancellation is checked between steps; a cancel caused by logout also logs out
                // the session this request opened.
                if (bCancle) {
                    if (bLogout) API.OperatorLogout(token);

                    return;
                }

                StructAuthData data = res.data;
                structUpdateMissingChats = main.UpdateMissingChats(data.missChats, sOperAuth.sJabber);

                UICollection.OperatorAuth operatorAuth = data.operatorAuth;

                if (bCancle) {
                    if (bLogout) API.OperatorLogout(token);
                    return;
                }

                // Saves the operator's channels and organisation and marks the current auth.
                Config.getInstance().SavePrefAuth(operatorAuth.sJabber, "operatorChannel", operatorAuth.sOperatorChannel, "operatorChannelGCM", operatorAuth.sOperatorChannelGCM, "org", operatorAuth.sOrg, G.key_cur_auth, true);

                if (bCancle) {
                    if (bLogout) API.OperatorLogout(token);
                    return;
                }

                // operAuth is static and is set here from this background thread.
                operAuth = operatorAuth;

                errMess = main.UpdateAuth(getApplicationContext(), data);
                if (!errMess.isEmpty()) {
                    hCmd.sendMessage(hCmd.obtainMessage(cmd_init_proc, new StructFirstInitDialog(logout_title_2, errMess, null)));
                    return;
                }

                // The lists are refreshed early only when missed chats were found.
                if (structUpdateMissingChats.mapMissChats.size() > 0)
                    hListner.sendMessage(hListner.obtainMessage(0, main.GetParamsForUpdIface("FirstInit Runnable")));
            }

            if (bCancle) return;

            // подписки и история
            api = new API(MyJSONObject.create());
            // When step one was skipped, its subscriptions are sent here instead.
            if (bAuth) {
                if (usersUpd != null && usersUpd.length() > 0) {
                    api.AddMethod("subscribeOnUsers", MyJSONObject.create()
                            .Put("users", usersUpd)
                    );
                }

                if (usersDel != null && usersDel.length() > 0) {
                    api.AddMethod("unsubscribeFromUsers", MyJSONObject.create()
                            .Put("users", usersDel)
                    );
                }
            }

            // подписываемся на клиентов с пропущенными сообщениями
            MyJSONArray missUsers = MyJSONArray.create(structUpdateMissingChats.mapMissChats);
            // A second subscription for missed-chat users goes into the same batch under the name
            // subscribeOnUsers2.
            if (missUsers.length() > 0) {
                api.AddMethod("subscribeOnUsers", MyJSONObject.create()
                        .Put("users", missUsers),
                        "subscribeOnUsers2"
                );
            }

            // History usernames are the update list filtered against the missed chats, or the
            // missed-chat update list when that filter leaves nothing.
            MyJSONArray usernameUpdAndDel = usersUpd.FilterUnique(structUpdateMissingChats.mapMissChats);
            if (usernameUpdAndDel.length() == 0 && structUpdateMissingChats.update != null && structUpdateMissingChats.update.length() > 0)
                usernameUpdAndDel = structUpdateMissingChats.update;

            if (usernameUpdAndDel.length() > 0) {
                api.AddMethod("massGetHistory", MyJSONObject.create()
                        .Put("usernames", usernameUpdAndDel)
                        .Put("limit", 2)
                );
            }

            api.Send();

            // Retries skip step one and drop the cursor. Below iteration 3 they are silent; from 3
            // on, a dialog offers a retry with empty update and delete lists. For example, if step
            // one succeeds at 0 and step two keeps failing, retries run at 1, 2 and 3, and a
            // failure at 3 shows the dialog.
            if (api.WasError()) {
                if (iteration >= 3)
                    hCmd.sendMessage(hCmd.obtainMessage(cmd_show_first_init_dialog, new StructFirstInitDialog(
                            logout_title_2
                            , LocaleController.getString("ne_udalos_peredat_informatsiyu_na_server", R.string.ne_udalos_peredat_informatsiyu_na_server)
                            , new FirstInit(++iteration, true, MyJSONArray.create(), MyJSONArray.create(), structUpdateMissingChats, "", -1)
                    )));
                else
                    hCmd.sendMessage(hCmd.obtainMessage(cmd_init_proc, new StructFirstInitDialog("", "", new FirstInit(++iteration, true, usersUpd, usersDel, structUpdateMissingChats, "", -1))));
                return;
            }

            // The history response is stored and a fresh snapshot posted to ListnerHandler.
            main.UpdateMassGetHistory(api.data.Get_obj("massGetHistory"));

            hListner.sendMessage(hListner.obtainMessage(0, main.GetParamsForUpdIface("FirstInit Runnable :: run")));
        }

        /**
         * Only sets flags; run checks them between steps, and a logout cancel also ends the server
         * session.
         */
        private void Stop(boolean bLogout) {
            this.bLogout = bLogout;
            this.bCancle = true;
        }
    }

    /**
     * Always true, so NewUserInfo is the bound profile fragment.
     */
    static public boolean isShowNewUserInfo() {
        return true;
    }

    /**
     * Visibility flag for other classes: set in onResume, cleared in onPause, read through
     * isActivityVisible.
     */
    private static void activityResumed() {
        activityVisible = true;
    }


    private static void activityPaused() {
        activityVisible = false;
    }


    public static boolean isActivityVisible() {
        return activityVisible;
    }
}
