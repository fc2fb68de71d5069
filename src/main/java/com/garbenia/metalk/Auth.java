/*
 * Runs the login screen and decides whether it can be skipped. onCreate registers the icon fonts,
 * stores the app version in G and shows any alert passed in the "mess" and "title" extras. It then
 * asks Config for stored auth data: with launch_main set it opens Main straight away, otherwise it
 * stops the push service and shows the login form, filled from stored data or from values kept in
 * onSaveInstanceState. checkAuth starts AuthTask, which logs in through API in the background,
 * parses and saves the result and fills in per-account sync values. On the UI thread AuthTask then
 * shows the error or puts the data in Config and opens Main; release, called from onStop, cancels
 * the task and drops the view references.
 */
package com.garbenia.metalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.Iconify;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.face.auth.EnableAuthButton;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.notif.PushNotif;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.core.service.PushService;
import com.garbenia.metalk.icons.FontAwersome5BrandsModule;
import com.garbenia.metalk.icons.FontAwersome5LightModule;
import com.garbenia.metalk.icons.FontAwersome5SolidModule;
import com.garbenia.metalk.main.DumpMain;
import com.garbenia.metalk.main.struct.StructAuthData;
import com.garbenia.metalk.main.struct.StructGetAuthData;

import java.lang.ref.WeakReference;

public class Auth extends Activity {
    /**
     * Resolved once, when the class is initialised; AuthTask returns it when Config refuses to
     * save the new auth data.
     */
    public static final String msg_error = LocaleController.getString("oshibka_poghaluysta_poprobuyte_povtority", R.string.oshibka_poghaluysta_poprobuyte_povtority);

    /**
     * Holds {login, pass}, written by onSaveInstanceState and read once by the next onCreate. It
     * is static so it outlives the activity instance that saved it.
     */
    private static String[] auth = null;
    static long lastMessID = -1L;

    /**
     * Set in onCreate and cleared in onDestroy; AuthTask uses it as the context for its error
     * dialog.
     */
    private static volatile Auth Instance = null;

    Button btnAuth = null;
    private EditText edLogin = null, edPass = null;
    private ProgressDialog dialog;
    private EnableAuthButton enableAuthButton = null;
    private AuthTask authProcess = null;
    private PushNotif pn = null;
    private final DumpMain main = new DumpMain();

    /**
     * A missing package info is turned into a RuntimeException, so onCreate fails instead of going
     * on without a version.
     */
    private String getAppVer(){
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

    private void setContentView(){ setContentView(R.layout.auth_talkme); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Auth.Instance = this;
         /* Включаем иконочный шрифт */
        Iconify.with(new FontAwersome5LightModule()).
                with(new FontAwersome5SolidModule()).
                with(new FontAwersome5BrandsModule());

        /* Установим версию приложения */
        G.ver = getAppVer();
        G.verCode = getAppVerCode();

        /* Обработаем переданные параметры */
        Intent i = getIntent();
        if ( i != null ) {
            // The alert is shown only when both extras are present and non-empty.
            String mess = i.getStringExtra("mess"), title = i.getStringExtra("title");
            if (mess != null && !mess.isEmpty() && title != null && !title.isEmpty())
                showDialog(this, title, mess, false);
            // Blanking the extras on this intent means the check above finds them empty if it
            // reads the same intent again.
            i.putExtra("mess", "");
            i.putExtra("title", "");
        }

        /* Объект пуш-уведомлений */
        if ( pn == null ) pn = new PushNotif(getApplicationContext());

        /* Проверим данные для авторизации */
        StructGetAuthData AuthData = Config.getInstance().GetAuthData(" (Auth)");
        // An empty errMess means stored data was read; launch_main then chooses between opening
        // Main and showing the form.
        if ( AuthData.errMess.isEmpty() ) {
            if (AuthData.data.launch_main) {
                // Cancels any running login and closes the progress dialog before Main starts.
                release();
                Config.getInstance().data = AuthData.data;
                startActivity(new Intent(getApplicationContext(), Main.class));
            } else {
                /* Закрываем пуш-сервис */
                PushService.Stop();
                /* Активация экрана аутентификации */
                setContentView();
                // The keyboard starts hidden, and the window resizes when it does appear so the
                // fields stay visible.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                btnAuth = findViewById(R.id.btnAuth);
                edLogin = findViewById(R.id.edLogin);
                edPass = findViewById(R.id.edPass);

                // Done on the password field runs checkAuth with the window's decor view, which
                // checkAuth needs to be non-null. Returning false leaves the default Done handling
                // in place.
                edPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                        if (id == EditorInfo.IME_ACTION_DONE) {
                            Window window = getWindow();
                            if (window == null) return false;
                            View decorView = window.getDecorView();
                            if (decorView == null) return false;
                            checkAuth(decorView);
                        }
                        return false;

                    }
                });

                lastMessID = AuthData.data.last_mess_id;
                App.time = AuthData.data.time;

                // Text kept across a recreation takes priority over the stored credentials and is
                // cleared, so it is applied only once.
                if (Auth.auth == null) {
                    edLogin.setText(AuthData.data.login);
                    edPass.setText(AuthData.data.pass);
                } else {
                    edLogin.setText(Auth.auth[0]);
                    edPass.setText(Auth.auth[1]);
                    Auth.auth = null;
                }
            }
        } else {
            // When stored data can't be read, the form is shown empty with the same Done handling.
            setContentView();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            btnAuth = findViewById(R.id.btnAuth);
            edLogin = findViewById(R.id.edLogin);
            edPass = findViewById(R.id.edPass);

            edPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                    if (id == EditorInfo.IME_ACTION_DONE) {
                        Window window = getWindow();
                        if (window == null) return false;
                        View decorView = window.getDecorView();
                        if (decorView == null) return false;
                        checkAuth(decorView);
                    }
                    return false;

                }
            });
            // Returning here skips the deep-link handling below.
            return;
        }

        /* Ссылка на открытие клиента по имени пользователя */
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Only hierarchical URIs are read; the username is left in Main.openClientByUsername for
        // Main, with "" standing in for null.
        if (uri != null && uri.isHierarchical()) {
            Main.openClientByUsername = getOpenClientUsername(getIntent().getDataString());
            if (Main.openClientByUsername == null) {
                Main.openClientByUsername = "";
            }
        }
    }

    private String getOpenClientUsername(String userProfile) {
        if (userProfile == null) {
            return "";
        }
        String hostMarker = "open-client";
        String paramMarker = "username";
        if (!userProfile.contains(hostMarker) || !userProfile.contains(paramMarker)) {
            return "";
        }
        String prefix = "onlinechat://open-client/?username=";
        userProfile = userProfile.replace(prefix, "");

        return userProfile;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen cancels a login in progress and nulls the fields; checkAuth looks
        // them up again when needed.
        release();
    }

    @Override
    protected void onDestroy() {
        // The check stops an older instance being destroyed late from clearing a newer one.
        if (Auth.Instance == this) Auth.Instance = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( authProcess != null ) {
            authProcess.cancel(true);
            authProcess = null;
        }
        // If either field is gone (for example after release), auth becomes null and the next
        // onCreate falls back to stored data.
        if ( auth == null ) auth = new String[2];
        if ( edLogin == null || edPass == null ) auth = null;
        else {
            auth[0] = edLogin.getText().toString();
            auth[1] = edPass.getText().toString();
        }
    }

    /**
     * Reuses the existing dialog when there is one; any exception from showing it is ignored.
     */
    private void showPrcessDialog(){
        try {
            if ( dialog == null ) {
                dialog = ProgressDialog.show(this, "",
                        String.format("%s...", LocaleController.getString("vypolnyaetsya_vhod", R.string.vypolnyaetsya_vhod)), true);
            } else dialog.show();
        } catch (Exception e) {}
    }
    /**
     * hide keeps the dialog object for the next showPrcessDialog; clearProcessDialog dismisses it
     * and drops it, and release uses that.
     */
    private void hideProcessDialog(){
        if ( dialog != null ) {
            dialog.hide();
        }
    }
    private void clearProcessDialog(){
        if ( dialog != null ) {
            if (dialog.isShowing())
                dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Static so that AuthTask can show it on whichever Auth is current; exceptions from show are
     * ignored.
     */
    private static void showDialog(Context Context, String Title, String Message, boolean Cancelable) {
        // Создаем диалог
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Context);
        // Инициализируем заголовок
        alertDialogBuilder.setTitle(Title);
        // Выставляем сообщение
        alertDialogBuilder.setMessage(Message).setCancelable(Cancelable);
        alertDialogBuilder.setNegativeButton("Ok", (dialog, id) -> {
            dialog.cancel();
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        if (alertDialog == null) return;
        try {
            alertDialog.show();
        } catch (Exception e) {}
    }

    private void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }

    /**
     * Returns silently, with no dialog, when the view, the login or the password is empty.
     * Otherwise it hides the keyboard, shows the progress dialog and starts AuthTask with the
     * login and password.
     */
    public void checkAuth(View v) {
        if (v == null) return;

        // The fields are looked up again because release nulls them.
        if (edLogin == null) edLogin = findViewById(R.id.edLogin);
        if (edPass == null) edPass = findViewById(R.id.edPass);

        String login = edLogin.getText().toString();
        if (login.isEmpty()) return;

        String pass = edPass.getText().toString();
        if (pass.isEmpty()) return;

        hideSoftKeyboard(v);
        showPrcessDialog();

        authProcess = new AuthTask(this);
        if (edLogin == null || edPass == null)
            return;
        login = edLogin.getText().toString();
        pass = edPass.getText().toString();
        authProcess.execute(login, pass);
    }

    /**
     * The weak reference keeps a pending task from holding the activity. data is written in
     * doInBackground and read in onPostExecute.
     */
    private static class AuthTask extends AsyncTask<String, Void, String> {
        private final WeakReference<Auth> mFrag;
        StructAuthData data;
        private AuthTask(Auth frag) {
            mFrag = new WeakReference<Auth>(frag);
        }

        @Override
        protected String doInBackground(String... param) {
            FileLog.d("Auth - 0");
            Auth frag = mFrag.get();
            if (frag == null) return null;
            FileLog.d("Auth - 11");
            API.CheckConnection();
            FileLog.d("Auth - 22");
            // param[0] is the login and param[1] the password, in the order checkAuth passes them;
            // the push token is built from both.
            MyJSONObject jData = API.OperatorAuth(param[0], param[1], frag.pn.GenerateToken(param[0], param[1]));
            FileLog.d("Auth - 33");
            StructGetAuthData res0 = frag.main.GetAuthData(" (Auth)", jData, MyJSONObject.create(), MyJSONObject.create(), MyJSONObject.create());

            if (!res0.errMess.isEmpty()) return res0.errMess;
            res0.data.authData = jData;
            data = res0.data;
            if (!Config.getInstance().SaveAuthData(data)) return msg_error;

            data.auth_flag = true;
            // Sync values are stored per account under operatorAuth.sJabber. When a value is
            // missing, tag falls back to "0" and local_time and last_mess_id fall back to -1.
            final MyJSONObject jTags = Config.getInstance().GetTagTime();
            final MyJSONObject jt = jTags.Get_obj(data.operatorAuth.sJabber);
            data.tag = jt.Get_str("tag", "0");
            data.time = jt.Get_str("time");
            data.push_tag = jt.Get_str("push_tag");
            data.push_time = jt.Get_str("push_time");
            data.local_time = jt.Get_long("local_time", -1);
            data.last_mess_id = jt.Get_long("last_mess_id", -1);
            // This is -1 if the server time offset was never set.
            data.diff_msec = G.diffMSec;
            return "";
        }

        @Override
        protected void onPostExecute(String msg) {
            Auth frag = mFrag.get();
            if (frag == null) return;

            // Error path: the alert goes on the current Instance, or a Toast is used when there is
            // none. Nothing is shown if the task was cancelled, and the progress dialog is hidden
            // either way.
            if (!msg.isEmpty()) {
                if (!isCancelled())
                    if (Instance != null) showDialog(Instance, LocaleController.getString("oshibka", R.string.oshibka), msg, true);
                    else Toast.makeText(frag.getBaseContext(), msg, Toast.LENGTH_LONG).show();
                frag.hideProcessDialog();
                return;
            }

            // Main reads the new data from Config, so it is set before Main starts.
            if (!isCancelled()) {
                Config.getInstance().data = data;
                frag.startActivity(new Intent(frag.getApplicationContext(), Main.class));
            }
            frag.hideProcessDialog();
        }
    }

    public void openPrivacyPolicy(View v) {
        AndroidUtilities.openPrivacyPolicy();
    }

    /**
     * Called from onStop and before opening Main. The field lookups in checkAuth depend on the
     * references being nulled here.
     */
    private void release(){
        if ( authProcess != null ) {
            authProcess.cancel(true);
            authProcess = null;
        }
        if ( enableAuthButton != null ) {
            enableAuthButton.Release();
            enableAuthButton = null;
        }
        clearProcessDialog();
        edLogin = null;
        edPass = null;
        btnAuth = null;
    }

}
