/*
 * Asks, on Android 6 and later, whether to open the system request that exempts the app from
 * battery optimisation. Show checks the version, then the once-per-process flag and the Config
 * setting unless forced, then PowerManager. Only when the app is still optimised does it mark
 * itself shown and build the dialog. The positive button sends the request for the app's own
 * package. The checkbox is read when the dialog is dismissed, so it takes effect whichever button
 * closed it.
 */
package com.garbenia.metalk.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.widget.CheckBox;

import com.garbenia.metalk.R;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.LocaleController;

/**
 * Asks the operator to let the app run without battery optimisation, so the background connection
 * keeps delivering messages. "Больше не показывать" turns the question off (Config).
 */
public class BatteryOptimization {

    /**
     * Created lazily by getInstance; being static, it keeps bShown for the life of the process.
     */
    private static BatteryOptimization instance = null;

    // the question is asked once per process, not on every re-creation of the main screen
    private boolean bShown = false;

    public static synchronized BatteryOptimization getInstance() {
        if (instance == null) instance = new BatteryOptimization();
        return instance;
    }

    /**
     * @param bForce ask even if it was asked already or turned off
     */
    public void Show(final Activity activity, boolean bForce) {
        // isIgnoringBatteryOptimizations exists only from Android 6 (M), so older versions return
        // here.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (!bForce && (bShown || !Config.getInstance().IsShowBatteryOptimization())) return;

        final String packageName = activity.getPackageName();
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Already exempt means there is nothing to ask; bShown stays false, so a later call checks
        // again.
        if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(packageName)) return;

        // Set before the dialog is shown, so later calls without bForce do not ask a second time.
        bShown = true;

        final CheckBox cbDontShow = new CheckBox(activity);
        cbDontShow.setText(LocaleController.getString("bolyshe_ne_pokazyvaty", R.string.bolyshe_ne_pokazyvaty));

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(LocaleController.getString("razreshity_rabotu_v_fone", R.string.razreshity_rabotu_v_fone))
                .setMessage(LocaleController.getString("chtoby_poluchaty_soobscheniya_v_fone_otklyuchite_optimizaciyu_batarei", R.string.chtoby_poluchaty_soobscheniya_v_fone_otklyuchite_optimizaciyu_batarei))
                .setView(cbDontShow)
                .setCancelable(false)
                .setNegativeButton(LocaleController.getString("otmenity", R.string.otmenity), (d, i) -> d.cancel())
                .setPositiveButton(LocaleController.getString("razreshity_rabotu_v_fone", R.string.razreshity_rabotu_v_fone), (d, i) -> {
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        activity.startActivity(intent);
                    } catch (Exception ignore) {}
                })
                .setOnDismissListener(d -> {
                    if (cbDontShow.isChecked())
                        Config.getInstance().SetShowBatteryOptimiztaion(false);
                });
        // show can throw if the activity's window is no longer valid; the question is then
        // skipped.
        try { dialog.show(); } catch (Exception ignore) {}
    }
}
