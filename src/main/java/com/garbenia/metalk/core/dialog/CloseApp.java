package com.garbenia.metalk.core.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.core.service.PushService;

/**
 * Menu "Закрыть": ends the app instead of leaving it in the background. Like "Выход" the operator
 * is logged out on the server (push token "token" unregistered) and is no longer authorized here,
 * and the background service is stopped, so nothing restarts the app until the operator logs in
 * again; but no login screen opens, the process ends (Main.CloseApp). The info dialog before it
 * can be turned off ("Больше не показывать", Config.IsShowCloseAppInfo).
 */
public class CloseApp {

    private final Main activity;
    private final Context context;
    private final String jabber;
    private final String token;

    public CloseApp(Main activity, LayoutInflater inflater, ViewGroup container, Context context, String jabber, String token) {
        this.activity = activity;
        this.context = context;
        this.jabber = jabber;
        this.token = token;
    }

    public void Main() {
        if (!Config.getInstance().IsShowCloseAppInfo()) {
            close();
            return;
        }

        final CheckBox cbDontShow = new CheckBox(context);
        cbDontShow.setText(LocaleController.getString("bolyshe_ne_pokazyvaty", R.string.bolyshe_ne_pokazyvaty));

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(LocaleController.getString("mymenu_close_app", R.string.mymenu_close_app))
                .setMessage(LocaleController.getString("posle_zakrytiya_vy_ne_budete_poluchaty_uvedomleniya", R.string.posle_zakrytiya_vy_ne_budete_poluchaty_uvedomleniya))
                .setView(cbDontShow)
                .setCancelable(false)
                .setNegativeButton(LocaleController.getString("otmenity", R.string.otmenity), (d, i) -> d.cancel())
                .setPositiveButton(LocaleController.getString("mymenu_close_app", R.string.mymenu_close_app), (d, i) -> {
                    if (cbDontShow.isChecked())
                        Config.getInstance().SetShowCloseAppInfo(false);
                    close();
                });
        try { dialog.show(); } catch (Exception ignore) {}
    }

    private void close() {
        ProgressDialog progress = null;
        try {
            progress = ProgressDialog.show(context, "", StrGen.G(LocaleController.getString("podoghdite", R.string.podoghdite), "..."), true);
        } catch (Exception ignore) {}
        new Close(this, progress).execute();
    }

    private static class Close extends AsyncTask<Void, Void, Void> {
        private final CloseApp owner;
        private final ProgressDialog progress;

        private Close(CloseApp owner, ProgressDialog progress) {
            this.owner = owner;
            this.progress = progress;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // not authorized any more: PushService, boot and push receivers do not start the app
            // again. Written first, so the preference is on disk before the process exits.
            Config.getInstance().SetAuthFlag(owner.jabber);
            // the server stops sending pushes to this device; a failure does not keep the app open
            API.OperatorLogout(owner.token == null ? "" : owner.token);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try { if (progress != null) progress.dismiss(); } catch (Exception ignore) {}

            owner.context.stopService(new Intent(owner.context, PushService.class));

            owner.activity.CloseApp();
        }
    }
}
