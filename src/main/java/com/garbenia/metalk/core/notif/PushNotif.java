/*
 * Holds the push token for this app, caching it in memory and in the private SharedPreferences
 * file "Main". It does this for both the ordinary and the HMS token. GetToken and GetHmsToken read
 * preferences only while their cached string is empty, and the Save methods write both places.
 * GenerateToken works out a new/old pair through getRegID_onUpdate. When no real token is stored,
 * genToken supplies a generated one marked with the "faketoken_" prefix. It then stores the new
 * token, and when there was a non-empty old one it reports that to API.OperatorLogout.
 */
package com.garbenia.metalk.core.notif;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.core.notif.struct.StructTokenNewOld;
import com.garbenia.metalk.core.query.API;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Модуль PushNotif
 * Токен PUSH-уведомлений
 */
@SuppressWarnings("SameReturnValue")
public class PushNotif {

    /**
     * Static, so one generated placeholder is shared by all instances for the life of the process;
     * genFakeToken only generates while it is empty.
     */
    private static String fakeToken = "";
    private final String fake_token = "faketoken_";

    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_REG_HMS_ID = "registration_hms_id";
    private Context context;

    public PushNotif(Context context) {
        this.context = context;
    }

    /**
     * A token is treated as generated whenever the marker appears anywhere in it.
     */
    private boolean isFakeToken(String token) {
        return token.contains(fake_token);
    }
    /**
     * Определение текущего и предыдущего токена
     * @return [текущий токен, предыдущий токен] || null
     */
    private StructTokenNewOld getRegID_onUpdate() {
        String new_token = genToken();

        // Null means nothing to store; the branches below also return null when the new token is a
        // placeholder while an old one exists, or when both are equal.
        if (new_token == null || new_token.isEmpty()) {
            return null;
        }

        String old_token = GetToken();

        // With nothing stored yet, the pair is (new, "") and the caller skips the logout call.
        if (old_token.isEmpty()) {
            return new StructTokenNewOld(new_token, "");
        }
        else if (isFakeToken(new_token)) {
            return null;
        }
        else if (isFakeToken(old_token)) {
            return new StructTokenNewOld(new_token, old_token);
        }

        if (new_token.equals(old_token)) {
            return null;
        }

        return new StructTokenNewOld(new_token, old_token);
    }

    private SharedPreferences getGCMPreferences() {
        return this.context.getSharedPreferences("Main", Context.MODE_PRIVATE);
    }

    private String getToken() {
        SharedPreferences prefs = getGCMPreferences();
        return prefs != null ? prefs.getString(PROPERTY_REG_ID, "") : "";
    }

    private String getHmsToken() {
        SharedPreferences prefs = getGCMPreferences();
        return prefs != null ? prefs.getString(PROPERTY_REG_HMS_ID, "") : "";
    }

    /**
     * A missing own package is turned into a RuntimeException rather than returned as a value.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Records the app version alongside the token; exceptions from editing are ignored, so a
     * failed write leaves preferences unchanged.
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, regId);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            editor.apply();
        }
        catch (Exception e) {
        }
    }

    private void storeRegistrationHmsId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_HMS_ID, regId);
            editor.apply();
        }
        catch (Exception e) {
        }
    }

    /**
     * Hex-encodes the MD5 digest, one two-character group per byte, so for example byte 0x0A gives
     * "0a" after the padding loop. When MD5 is unavailable, the current time in milliseconds is
     * returned instead.
     */
    private String md5(String str) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) h = StrGen.G("0", h);
                hexString.append(h);
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5 = String.valueOf(System.currentTimeMillis());
        }
        return md5;
    }

    /**
     * Hashes 0 to 49 random characters with codes 32 to 127, followed by the current time. The
     * prefix, when given, is put in front of the 32-character hash, e.g. "faketoken_" plus the
     * hash.
     */
    private String random(String prefix) {
        Random rnd = new Random();
        StringBuilder rndStr = new StringBuilder();
        int l = rnd.nextInt(50);
        for (int i = 0; i < l; i++) {
            rndStr.append((char) (32 + rnd.nextInt(128 - 32)));
        }
        rndStr.append(System.currentTimeMillis());
        return prefix != null && !prefix.isEmpty() ? prefix + md5(rndStr.toString()) : md5(rndStr.toString());
    }

    private String genToken() {
        String regid = GetToken();
        // Generated on every call, but genFakeToken keeps an existing placeholder, so the value
        // changes at most once per process.
        fakeToken = genFakeToken();

        // A stored token wins; the placeholder is returned only when nothing is stored.
        if (regid != null && !regid.isEmpty()) {
            return regid;
        }
        else {
            return fakeToken;
        }
    }

    private String genFakeToken() {
        if (fakeToken.isEmpty()) {
            fakeToken = random(fake_token);
        }
        return fakeToken;
    }

    /**
     * In-memory copies; an empty string makes the getters reread preferences on each call.
     */
    private String storedToken = "";
    private String storedHmsToken = "";
    /**
     * Получение токена
     * @return String - token || "" - не сгенерирован
     */
    public String GetToken() {
        if (storedToken.isEmpty()) {
            storedToken = getToken();
        }
        return storedToken;
    }

    public String GetHmsToken() {
        if (storedHmsToken.isEmpty()) {
            storedHmsToken = getHmsToken();
        }
        return storedHmsToken;
    }

    /**
     * Сохранение токена
     * @param token - Токен
     */
    void SaveToken(String token) {
        // Writes preferences first, then the cache, so GetToken returns the new value right away.
        storeRegistrationId(token);
        storedToken = token;
    }

    public void SaveHmsToken(String token) {
        storeRegistrationHmsId(token);
        storedHmsToken = token;
    }

    /**
     * Генерация токена
     * @param operator_token - токен оператора
     * @param login - логин
     * @return token - если не пустой
     */
    public String GenerateToken(String operator_token, String login) {
        // Without both an operator token and a login, the stored token is returned unchanged and
        // nothing is generated or logged out.
        if (operator_token == null || operator_token.isEmpty() || login == null || login.isEmpty()) {
            return this.GetToken();
        }
        else {
            StructTokenNewOld s_token = getRegID_onUpdate();

            if (s_token == null) {
                return GetToken();
            }

            // The new token is persisted and cached before the old one is reported, so the
            // returned value is always the new one.
            storeRegistrationId(s_token.sNew);

            storedToken = s_token.sNew;

            // Logout is requested only for a real previous value, never for the empty old token of
            // a first registration.
            if (!s_token.sOld.isEmpty()) {
                API.OperatorLogout(s_token.sOld);
            }

            return GetToken();
        }
    }
}
