/*
 * Presents the app's preference screen, stored in the private shared-preferences file "settings",
 * and keeps Config, notification channels and repeat timers in step with it. onCreate reloads
 * Config under the Config.pref_settings lock, sets a custom action bar with a back button,
 * inflates the preference XML and attaches summary, change and click handlers to single keys.
 * onResume hides the battery-optimization entry once the app is exempt and raises a static
 * visibility flag that onPause lowers. onStop reloads Config again, restarts or stops the two
 * repeat-notification timers when their interval differs from the recorded start setting, then
 * calls API.SaveToken with an empty callback.
 */
package com.garbenia.metalk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.face.SettingsActivity;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.notif.NotifCreator;
import com.garbenia.metalk.core.notif.RepeatNotificationsNewDialog;
import com.garbenia.metalk.core.notif.RepeatNotificationsNewMessage;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.core.service.PushService;

public class Settings extends SettingsActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Only assigned here, so the result set in onCreate always carries -1.
     */
    private int curId = -1;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The result is set here, because finish() on back sends it before onStop runs. It
        // returns curId under the extra "id_notif" to the caller.
        Intent result = new Intent();
        result.putExtra("id_notif", curId);
        setResult(RESULT_OK, result);

        // Holding the Config.pref_settings monitor keeps this reload from interleaving with the
        // other blocks in this class that read or refill pref_settings under the same lock.
        synchronized (Config.pref_settings) {
            Config.FillSettings();
        }

        // Adding a ActionBar:
        ActionBar bar = getSupportActionBar();
        // Title, logo and home icon are hidden so that only the custom view set below fills the
        // bar.
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayUseLogoEnabled(false);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowHomeEnabled(false);

        // Inflates the custom ActionBar view:
        LayoutInflater inflator = LayoutInflater.from(getApplicationContext());
        View v = inflator.inflate(R.layout.settings_actionbar, null);
        // MATCH_PARENT in both directions stretches the inflated settings_actionbar view across
        // the whole bar.
        bar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        Button btnBack = v.findViewById(R.id.btnBack);
        // The back button goes through onBackPressed, so the activity finishes the same way as
        // with the system back key and the result set above reaches the caller.
        btnBack.setOnClickListener(v1 -> onBackPressed());

        setContentView(R.layout.pref_act);
        // Set name
        PreferenceManager prefMgr = getPreferenceManager();
        // Name and mode are set before addPreferencesFromResource, so the inflated preferences
        // read and write the private "settings" file instead of the default shared preferences.
        prefMgr.setSharedPreferencesName("settings");
        prefMgr.setSharedPreferencesMode(MODE_PRIVATE);

        addPreferencesFromResource(R.xml.settings);

        // 0xffffffff is opaque white in ARGB.
        getListView().setBackgroundColor(0xffffffff);

        findPreference("key_notif_sound_new_dialog").setOnPreferenceChangeListener(
                (Preference preference, Object newValue) -> {
                    preference.setSummary(newValue.toString());
                    return true;
                });

        findPreference("key_notif_sound_mess").setOnPreferenceChangeListener(
                (Preference preference, Object newValue) -> {
                    preference.setSummary(newValue.toString());
                    return true;
                });

        findPreference("key_notif_sound_target").setOnPreferenceChangeListener(
                (Preference preference, Object newValue) -> {
                    preference.setSummary(newValue.toString());
                    return true;
                });

        // Lock setting changing
        Preference pref_delay_after_pong = findPreference("key_delay_after_pong");
        if (pref_delay_after_pong != null) {
            // A change listener that returns false rejects the new value, so it is not persisted.
            pref_delay_after_pong.setOnPreferenceChangeListener(
                    (Preference preference, Object newValue) -> false);
        }

        // Set battery optimization mode
        Preference pref_battery_optimization = findPreference("battery_optimization");
        if (pref_battery_optimization != null) {
            pref_battery_optimization.setOnPreferenceClickListener(
                    (Preference preference) -> {
                            // The exemption check exists only from API 23 (M); on older versions
                            // the click does nothing but is still reported as handled by returning
                            // true.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                PowerManager powerManager = (PowerManager) App.applicationContext.getSystemService(Context.POWER_SERVICE);
                                if (powerManager == null) return true;
                                boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(App.applicationContext.getPackageName());
                                // Any exception from starting either screen, such as no activity
                                // handling the intent, is swallowed so it does not propagate out
                                // of the click listener.
                                try {
                                    // An app that is already exempt is sent to its system details
                                    // screen; otherwise the system is asked directly to exempt
                                    // this package, both screens addressed by a "package:" URI.
                                    if (isIgnoringBatteryOptimizations) {
                                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        i.setData(Uri.parse("package:" + App.applicationContext.getPackageName()));
                                        startActivity(i);
                                    } else {
                                        Intent intent = new Intent();
                                        String packageName = App.applicationContext.getPackageName();
                                        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                        // The request is started from the application context
                                        // rather than this activity, and Android requires
                                        // FLAG_ACTIVITY_NEW_TASK when an activity is started from
                                        // a non-activity context.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.parse("package:" + packageName));
                                        App.applicationContext.startActivity(intent);
                                    }

                                } catch (Exception e) {
                                    //ignore
                                }

                            }
                        return true;
                    });

        }

        // Refresh status data
        Preference pref_show_status = findPreference("set_categ_show_status");
        pref_show_status.setOnPreferenceClickListener(
                (Preference preference) -> {
                    // Clicking the status category reloads Config under its lock and only then
                    // calls PushService.Start.
                    synchronized (Config.pref_settings) {
                        Config.FillSettings();
                    }
                    PushService.Start();
                    return true;
                });

        Preference pref_get_target = findPreference("key_notif_get_target");
        if (pref_get_target != null) {
            // Every change is accepted, so the preference stores the new value without further
            // handling.
            pref_get_target.setOnPreferenceChangeListener((preference, o) -> true);
        }

        Preference sound = findPreference("key_notif_sound_new_dialog");
        if (sound != null) {
            // From Android O the sound belongs to a notification channel, so the summary shows the
            // channel's current sound, with DEFAULT_NOTIFICATION_URI passed along; older versions
            // read the saved title from Config.pref_settings under its lock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sound.setSummary(AndroidUtilities.getRingtoneTitle(NotifCreator.getInstance().ChannelNewDialogGetSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI)));
            } else {
                synchronized (Config.pref_settings) {
                    sound.setSummary(Config.pref_settings.Get_notif_sound_title(sound.getKey()));
                }
            }
            sound.setOnPreferenceChangeListener(
                    (Preference preference, Object newValue) -> {
                        // The chosen value arrives as a string and is turned into a ringtone Uri,
                        // with DEFAULT_NOTIFICATION_URI as the second argument, so the summary can
                        // show its title; on O and later the same Uri is written into the
                        // new-dialog channel, and returning true lets the preference store the
                        // string.
                        Uri ringtone = AndroidUtilities.getRingtone(newValue.toString(), android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
                        preference.setSummary(AndroidUtilities.getRingtoneTitle(ringtone));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotifCreator.getInstance().ChannelNewDialogSetSound(ringtone);
                        }
                        return true;
                    });
        }

        // Same handling as the new-dialog sound, but for the message channel through
        // ChannelMessageGetSound and ChannelMessageSetSound.
        sound = findPreference("key_notif_sound_mess");
        if (sound != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sound.setSummary(AndroidUtilities.getRingtoneTitle(NotifCreator.getInstance().ChannelMessageGetSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI)));
            } else {
                synchronized (Config.pref_settings) {
                    sound.setSummary(Config.pref_settings.Get_notif_sound_title(sound.getKey()));
                }
            }
            sound.setOnPreferenceChangeListener(
                    (Preference preference, Object newValue) -> {
                        Uri ringtone = AndroidUtilities.getRingtone(newValue.toString(), android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
                        preference.setSummary(AndroidUtilities.getRingtoneTitle(ringtone));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotifCreator.getInstance().ChannelMessageSetSound(ringtone);
                        }

                        return true;
                    });
        }

        // Same handling again, for the target channel through ChannelTargetGetSound and
        // ChannelTargetSetSound.
        sound = findPreference("key_notif_sound_target");
        if (sound != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sound.setSummary(AndroidUtilities.getRingtoneTitle(NotifCreator.getInstance().ChannelTargetGetSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI)));
            } else {
                synchronized (Config.pref_settings) {
                    sound.setSummary(Config.pref_settings.Get_notif_sound_title(sound.getKey()));
                }
            }
            sound.setOnPreferenceChangeListener(
                    (Preference preference, Object newValue) -> {
                        Uri ringtone = AndroidUtilities.getRingtone(newValue.toString(), android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
                        preference.setSummary(AndroidUtilities.getRingtoneTitle(ringtone));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotifCreator.getInstance().ChannelTargetSetSound(ringtone);
                        }
                        return true;
                    });
        }

        sound = findPreference("key_new_dialog_notification_repeat");
        if (sound != null) {
            // The initial summary comes from getNotificationNewDialogRepeateDescr with an empty
            // string, while each change recomputes it through getNotificationRepeateDescr from the
            // new value.
            sound.setSummary(Config.getInstance().getNotificationNewDialogRepeateDescr(""));
            sound.setOnPreferenceChangeListener(
                (Preference preference, Object newValue) -> {
                    preference.setSummary(Config.getInstance().getNotificationRepeateDescr(newValue.toString()));
                    return true;
                });
        }

        sound = findPreference("key_new_messages_notification_repeat");
        if (sound != null) {
            // Here both the initial summary and each update use getNotificationRepeateDescr, first
            // with an empty string and then with the new value.
            sound.setSummary(Config.getInstance().getNotificationRepeateDescr(""));
            sound.setOnPreferenceChangeListener(
                (Preference preference, Object newValue) -> {
                    preference.setSummary(Config.getInstance().getNotificationRepeateDescr(newValue.toString()));
                    return true;
                });
        }

        sound = findPreference("key_notif_sound_new_dialog_additional_settings");
        if (sound != null) {
            sound.setOnPreferenceClickListener(
                (Preference preference) -> {
                    // Channel settings screens exist only from Android O; the intent names this
                    // package and the new-dialog channel ID from NotifCreator, and on older
                    // versions the click is still consumed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent i = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, App.applicationContext.getPackageName())
                            .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NotifCreator.getInstance().ChannelNewDialog());
                        startActivity(i);
                    }
                    return true;
                });
        }

        sound = findPreference("key_notif_sound_mess_additional_settings");
        if (sound != null) {
            sound.setOnPreferenceClickListener(
                (Preference preference) -> {
                    // Opens the system settings for the message channel in the same way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent i = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, App.applicationContext.getPackageName())
                            .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NotifCreator.getInstance().ChannelMessage());
                        startActivity(i);
                    }
                    return true;
                });
        }

        sound = findPreference("key_notif_sound_target_additional_settings");
        if (sound != null) {
            sound.setOnPreferenceClickListener(
                (Preference preference) -> {
                    // Opens the system settings for the target channel in the same way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent i = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, App.applicationContext.getPackageName())
                            .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NotifCreator.getInstance().ChannelTarget());
                        startActivity(i);
                    }
                    return true;
                });
        }

        Preference prefDelayAfterPong = findPreference("key_delay_after_pong");
        if ( prefDelayAfterPong != null ) {
            // The first summary is computed with an empty argument. Each change recomputes it from
            // the new value, and returning false keeps the setting locked, as above.
            prefDelayAfterPong.setSummary(Config.GetBackgroundActivityName(""));
            prefDelayAfterPong.setOnPreferenceChangeListener(
                (Preference preference, Object newValue) -> {
                    prefDelayAfterPong.setSummary(
                            Config.GetBackgroundActivityName(newValue.toString()));
                    return false;
                });
        }

        Preference report_feedback_pref = findPreference("key_report_feedback");
        if (report_feedback_pref != null){
            report_feedback_pref.setOnPreferenceClickListener(preference -> {
                // Any exception from starting OnlineChatActivity is ignored and the click still
                // counts as handled.
                try{
                    Intent intent = new Intent(Settings.this, OnlineChatActivity.class);
                    startActivity(intent);
                }
                catch (Exception ignore){}
                return true;
            });
        }

        Preference privacy_policy_pref = findPreference("key_report_privacy_policy");
        if (privacy_policy_pref != null){
            privacy_policy_pref.setOnPreferenceClickListener(preference -> {
                AndroidUtilities.openPrivacyPolicy();
                return true;
            });
        }

        Preference app_version_pref = findPreference("key_app_version");
        if (app_version_pref != null){
            // The title becomes "v" followed by G.ver, replacing any title given in the XML.
            app_version_pref.setTitle("v" + G.ver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //check optimization status
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This runs on every resume, so an exemption granted in the system screen opened from
            // the battery entry is noticed when the user comes back.
            PowerManager powerManager = (PowerManager) App.applicationContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(App.applicationContext.getPackageName());
                // Once exempt, the battery entry is removed from the screen; on later resumes
                // findPreference finds nothing, which the null check covers.
                if (isIgnoringBatteryOptimizations) {
                    Preference pref_battery_optimization = findPreference("battery_optimization");
                    if (pref_battery_optimization != null) {
                        pref_battery_optimization.setShouldDisableView(false);
                        PreferenceScreen preferenceScreen = getPreferenceScreen();
                        if (preferenceScreen != null)
                            preferenceScreen.removePreference(pref_battery_optimization);
                    }
                }
            }
        }

        // The static flag is raised after super.onResume and lowered after super.onPause, so
        // isActivityVisible is true between those two calls.
        activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Settings are reloaded first so the repeat intervals compared below match the preferences
        // as they stand when the screen stops.
        synchronized (Config.pref_settings) {
            Config.FillSettings();
        }

        {
            // The new-message timer is touched only when the interval differs from what
            // getNotificationRepeatStartSettingsNewMessage reports; an unchanged interval leaves
            // the timer alone, and zero stops it.
            int newNotificationRepeate = Config.getInstance().getNotificationNewMessageRepeate();
            if (newNotificationRepeate != Config.getInstance().getNotificationRepeatStartSettingsNewMessage()) {
                if (newNotificationRepeate == 0) {
                    RepeatNotificationsNewMessage.Companion.stop();
                } else {
                    // The interval is taken as minutes: a setting of 5 gives 5 * 60000 = 300000
                    // ms.
                    long delay = Config.getInstance().getNotificationNewMessageRepeate() * (60 * 1000L);

                    long elapsedSinceRepeatStart = Config.getInstance().getRemainingTimeBeforeRepeatingNewMessage();

                    // If the stored time value is at least the full interval, the timer starts
                    // through start() with no argument; otherwise it starts with the difference,
                    // so interval 5 and a value of 120000 give start(180000).
                    if (elapsedSinceRepeatStart >= delay) {
                        RepeatNotificationsNewMessage.Companion.start();
                    } else {
                        RepeatNotificationsNewMessage.Companion.start(delay - elapsedSinceRepeatStart);
                    }
                }
            }
        }

        {
            // The new-dialog timer follows the same rules, using its own interval, start setting
            // and stored time value.
            int newNotificationRepeate = Config.getInstance().getNotificationNewDialogRepeate();
            if (newNotificationRepeate != Config.getInstance().getNotificationRepeatStartSettingsNewDialog()) {
                if (newNotificationRepeate == 0) {
                    RepeatNotificationsNewDialog.Companion.stop();
                } else {
                    long delay = Config.getInstance().getNotificationNewDialogRepeate() * (60 * 1000L);

                    long elapsedSinceRepeatStart = Config.getInstance().getRemainingTimeBeforeRepeatingNewDialog();

                    if (elapsedSinceRepeatStart >= delay){
                        RepeatNotificationsNewDialog.Companion.start();
                    }
                    else {
                        RepeatNotificationsNewDialog.Companion.start(delay - elapsedSinceRepeatStart);
                    }
                }
            }
        }

        // Send changes
        API.SaveToken((status, result, errors) -> {
        });
    }

    /**
     * Left empty; preference changes are handled by the single-key listeners set up in onCreate.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }


    /**
     * Static, so it is shared by every instance of this activity and outlives any single instance.
     */
    private static boolean activityVisible;

    private static void activityPaused() {
        activityVisible = false;
    }

    private static void activityResumed() {
        activityVisible = true;
    }

    /**
     * Reports the flag written by activityResumed and activityPaused.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }
}
