/*
 * Keeps the app's notification channels for new dialogs, messages, targets and status registered
 * with the Android NotificationManager. It also records, in a persisted map, which system channel
 * id currently backs each of the four logical keys. On construction it loads that map from Config,
 * then makes sure each channel exists, adopting or creating one as needed, and saves the map back.
 * Sound changes go through setSound, which replaces the channel under a new id and updates the
 * map. Lookups such as getSound and getChannel always take the current id from the map.
 */
package com.garbenia.metalk.core.notif;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garbenia.metalk.App;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;

import java.util.Arrays;
import java.util.List;

class NotificationsChannels {
    /**
     * These four constants are logical keys into the saved map, not necessarily the ids registered
     * with the system; the real channel id for each is read through the get…Id methods.
     */
    @NonNull
    static final String NEW_DIALOG_ID = "com.garbenia.metalk.NEW_DIALOG";
    @NonNull
    static final String MESSAGE_ID = "com.garbenia.metalk.MESSAGE";
    @NonNull
    static final String TARGET_ID = "com.garbenia.metalk.TARGET";
    @NonNull
    static final String STATUS_ID = "com.garbenia.metalk.STATUS";

    /**
     * Maps each logical key to the system channel id that backs it now; every path that changes it
     * calls SaveNotificationsChannels so the next start reads the same ids.
     */
    @NonNull
    private final MyJSONObject channels;
    private NotificationManager mManager;

    /**
     * Snapshot of the manager's channel list used only by searchChannel; checkChannels sets it
     * back to null so a later search sees channels created since.
     */
    private List<NotificationChannel> cachedChannels;

    NotificationsChannels() {
        channels = Config.getInstance().GetNotificationsChannels(
                Arrays.asList(NEW_DIALOG_ID, MESSAGE_ID, TARGET_ID, STATUS_ID)
        );
        checkChannels();
    }

    @Nullable
    private NotificationManager getManager() {
        // Fetched from the application context on first use and reused after that.
        if(mManager == null) {
            mManager = (NotificationManager) App.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /**
     * Fills the cache on the first call only; until it is cleared, channels created or deleted
     * afterwards are not reflected here.
     */
    private List<NotificationChannel> managerGetNotificationChannels() {
        if(cachedChannels == null) {
            cachedChannels = getManager().getNotificationChannels();
        }
        return cachedChannels;
    }

    /**
     * Matches on the channel description rather than its id, returning the first channel whose
     * description contains match; null when match is null, the list is empty or nothing matches.
     */
    @Nullable
    private NotificationChannel searchChannel(@Nullable String match) {
        List<NotificationChannel> channels = managerGetNotificationChannels();
        if(channels != null && !channels.isEmpty() && match != null) {
            for(NotificationChannel el : channels) {
                if(el != null && el.getDescription() != null && el.getDescription().contains(match)) {
                    return el;
                }
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private NotificationChannel copy(@NonNull String newChannelId, @NonNull NotificationChannel channel) {
        // Carries name, importance, sound, DND, badge, description, group, light colour, vibration
        // and lockscreen visibility over to a channel under newChannelId; setSound then overrides
        // the sound it copies.
        NotificationChannel newChannel = new NotificationChannel(newChannelId, channel.getName(), channel.getImportance());
        newChannel.setSound(channel.getSound(), channel.getAudioAttributes());
        newChannel.setBypassDnd(channel.canBypassDnd());
        newChannel.setShowBadge(channel.canShowBadge());
        newChannel.setDescription(channel.getDescription());
        newChannel.setGroup(channel.getGroup());
        newChannel.setLightColor(channel.getLightColor());
        newChannel.setVibrationPattern(channel.getVibrationPattern());
        newChannel.setLockscreenVisibility(channel.getLockscreenVisibility());
        return newChannel;
    }

    @Nullable
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel getNewNotificationChannel(@NonNull String id, @NonNull String channelId) {

        // The status channel is built without reading settings: low importance, no lights,
        // vibration, badge or sound.
        if(id.equals(STATUS_ID)) { // STATUS
            NotificationChannel mChannel = new NotificationChannel(channelId, "Status", NotificationManager.IMPORTANCE_LOW);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, null);
            return mChannel;
        }
        else {
            NotificationChannel mChannel;
            // Loads the settings if they are still empty, under the same lock the sound lookups
            // below use, so Get_notif_sound reads filled values.
            synchronized (Config.pref_settings) {
                if (Config.pref_settings.length() == 0) {
                    Config.FillSettings();
                }
            }


            switch (id) {
                case NEW_DIALOG_ID:
                    mChannel = new NotificationChannel(channelId
                            , LocaleController.getString("novyy_dialog", R.string.novyy_dialog)
                            , NotificationManager.IMPORTANCE_DEFAULT
                    );

                    synchronized (Config.pref_settings) {
                        mChannel.setSound(Config.pref_settings.Get_notif_sound("key_notif_sound_new_dialog"),
                                new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                        .build());
                    }

                    break;

                case MESSAGE_ID:
                    mChannel = new NotificationChannel(channelId
                            , LocaleController.getString("set_sound_mess", R.string.set_sound_mess)
                            , NotificationManager.IMPORTANCE_DEFAULT
                    );

                    synchronized (Config.pref_settings) {
                        mChannel.setSound(Config.pref_settings.Get_notif_sound("key_notif_sound_mess"),
                                new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                        .build());
                    }
                    break;

                case TARGET_ID:
                    mChannel = new NotificationChannel(channelId
                            , LocaleController.getString("novyy_celevoy_klient", R.string.novyy_celevoy_klient)
                            , NotificationManager.IMPORTANCE_DEFAULT
                    );

                    synchronized (Config.pref_settings) {
                        mChannel.setSound(Config.pref_settings.Get_notif_sound("key_notif_sound_target"), new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build());
                    }
                    break;

                // An unknown key yields null, and checkChannel then creates nothing for it.
                default:
                    return null;
            }

            // Shared by the three sound channels: lights, vibration, public lockscreen visibility
            // and badge are always on.
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setShowBadge(true);
            return mChannel;
        }
    }

    /**
     * Three outcomes in order: a channel already registered under channelId is left as is;
     * otherwise a channel whose description contains channelId is adopted and its id stored under
     * the key; otherwise a fresh channel is created under channelId itself. Only the adopt branch
     * changes the map.
     */
    private void checkChannel(String id, String channelId) {
        if (getManager().getNotificationChannel(channelId) != null) {
            return;
        }
        NotificationChannel defaultChannel = searchChannel(channelId);
        if(defaultChannel != null) {
            channels.Put(id, defaultChannel.getId());
            return;
        }
        defaultChannel = getNewNotificationChannel(id, channelId);
        if(defaultChannel == null) {
            return;
        }
        getManager().createNotificationChannel(defaultChannel);
    }

    private void checkChannels() {
        checkChannel(NEW_DIALOG_ID, getNewDialogId());
        checkChannel(MESSAGE_ID, getMessageId());
        checkChannel(TARGET_ID, getTargetId());
        checkChannel(STATUS_ID, getStatusId());

        // Cleared after the checks because they may have created channels the cached list lacks.
        this.cachedChannels = null;

        // Saved even when no entry changed.
        Config.getInstance().SaveNotificationsChannels(this.channels);
    }

    /**
     * Same check, refresh and save for one key; used by setSound when its channel is missing.
     */
    private void checkChannels(String id, String channelId) {
        checkChannel(id, channelId);
        this.cachedChannels = null;
        Config.getInstance().SaveNotificationsChannels(this.channels);
    }

    /**
     * An app cannot change the sound of a channel once it is created, so this deletes the channel
     * and registers a copy with the new sound under the id from AndroidUtilities.generateHash(id,
     * 10), then points the map at that id and saves it. A missing channel is first recreated
     * through checkChannels so there is something to copy.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void setSound(@Nullable Uri sound, @NonNull String id, String channelId) {
        NotificationChannel toSetSoundChannel = getManager().getNotificationChannel(channelId);
        if(toSetSoundChannel == null) {
            checkChannels(id, channelId);
            toSetSoundChannel = getManager().getNotificationChannel(channelId);
        }
        getManager().deleteNotificationChannel(channelId);

        NotificationChannel newNotifChannel = copy(AndroidUtilities.generateHash(id, 10), toSetSoundChannel);
        // Keeps the old audio attributes and swaps only the URI; a null sound makes the new
        // channel silent.
        newNotifChannel.setSound(sound, toSetSoundChannel.getAudioAttributes());
        getManager().createNotificationChannel(newNotifChannel);
        this.channels.Put(id, newNotifChannel.getId());

        Config.getInstance().SaveNotificationsChannels(this.channels);
    }

    /**
     * Null both when the channel is not registered and when it has no sound.
     */
    @Nullable
    private Uri getSound(String channelId) {
        @Nullable
        NotificationChannel channel = getManager().getNotificationChannel(channelId);
        return channel != null ? channel.getSound() : null;
    }

    @Nullable
    String getNewDialogId() {
        return channels.Get_str(NEW_DIALOG_ID);
    }

    @Nullable
    String getMessageId() {
        return channels.Get_str(MESSAGE_ID);
    }

    @Nullable
    String getTargetId() {
        return channels.Get_str(TARGET_ID);
    }

    @Nullable
    String getStatusId() {
        return channels.Get_str(STATUS_ID);
    }

    @TargetApi(Build.VERSION_CODES.O)
    void setNewDialogSound(@Nullable Uri sound) {
        setSound(sound, NEW_DIALOG_ID, getNewDialogId());
    }

    @TargetApi(Build.VERSION_CODES.O)
    void setMessageSound(@Nullable Uri sound) {
        setSound(sound, MESSAGE_ID, getMessageId());
    }

    @TargetApi(Build.VERSION_CODES.O)
    void setTargetSound(@Nullable Uri sound) {
        setSound(sound, TARGET_ID, getTargetId());
    }

    @Nullable
    Uri getNewDialogSound() {
        return getSound(getNewDialogId());
    }

    @Nullable
    Uri getMessageSound() {
        return getSound(getMessageId());
    }

    @Nullable
    Uri getTargetSound() {
        return getSound(getTargetId());
    }

    @Nullable
    public NotificationChannel getChannel(String id) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getManager().getNotificationChannel(id) : null;
    }
}
