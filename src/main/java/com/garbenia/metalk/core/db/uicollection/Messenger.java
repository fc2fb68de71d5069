/*
 * Describes one messaging channel for display: key, description, icon class and color. New turns a
 * JSON object of channels into a map keyed by lowercased key. The private constructor picks an
 * icon for each known type and, for most of them, a default color when the JSON color is empty.
 * The Cursor constructor reads key, descr, iconClass and color from columns 0 to 3, the same four
 * fields that Convert puts into ContentValues.
 */
package com.garbenia.metalk.core.db.uicollection;

import android.content.ContentValues;
import android.database.Cursor;

import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.icons.FontAwersome5BrandsIcons;
import com.garbenia.metalk.icons.FontAwersome5LightIcons;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Messenger {
    /**
     * Lowercased type. The vkgroup and vkuser variants are rewritten to "vk", while New's map
     * still files them under their own names.
     */
    public String key;
    public String descr;
    public String iconClass;
    public String color;

    /**
     * These private types are used only as switch cases in the constructor below.
     */
    private static final String type_fb = "fb";
    private static final String type_vk = "vk";
    private static final String type_ok = "ok";
    private static final String type_yandex = "yandex";
    private static final String type_api = "api";
    public static final String type_sender = "sender";
    public static final String type_avito = "avito";
    public static final String type_autoru = "autoru";
    public static final String type_youla = "youla";
    public static final String type_instagram = "instagram";
    public static final String type_viber = "viber";
    public static final String type_telegram = "telegram";
    public static final String type_whatsapp = "whatsapp";
    public static final String type_whatsappofficial = "whatsappofficial";
    public static final String type_email = "email";
    public static final String type_vkuser = "vkuser";
    public static final String type_vkgroup = "vkgroup";
    public static final String type_fbuser = "fbuser";
    public static final String type_fbgroup = "fbgroup";
    public static final String type_okgroup = "okgroup";
    public static final String type_onlinechatrest = "onlinechatrest";
    public static final String type_yandexdialogs = "yandexdialogs";

    /**
     * The child object is fetched with the original key but stored under the lowercased one. Keys
     * that differ only in case, such as "VK" and "vk", collapse into one entry, and the later one
     * in iteration order wins.
     */
    public static Map<String, Messenger> New(MyJSONObject jsMessengers) {
        Iterator<String> keys = jsMessengers.keys();
        Map<String, Messenger> retMap = new HashMap<>();
        while (keys.hasNext()){
            String rawKey = keys.next();
            String key = rawKey.toLowerCase();
            retMap.put(key, new Messenger(key, jsMessengers.Get_obj(rawKey)));
        }
        return retMap;
    }

    private Messenger(String key, MyJSONObject jsMessenger){
        this.key = key;
        descr = jsMessenger.Get_str("descr");
        switch ( this.key.toLowerCase() ) {
            case type_sender:
                iconClass = FontAwersome5LightIcons.fa_light_comment_lines.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#1abc9c";
                break;
            // For example, a "vkuser" entry ends up with key "vk", the VK brand icon and the
            // default color when none is given.
            case type_vk:
            case type_vkgroup:
            case type_vkuser:
                this.key = type_vk;
                iconClass = FontAwersome5BrandsIcons.fa_brands_vk.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#517299";
                break;

            // Plain fb gets the facebook_f icon, while fbuser and fbgroup get the messenger icon.
            // All three share the same default color.
            case type_fb:
                iconClass = FontAwersome5BrandsIcons.fa_brands_facebook_f.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#784eff";
                break;

            case type_fbuser:
            case type_fbgroup:
                iconClass = FontAwersome5BrandsIcons.fa_brands_facebook_messenger.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#784eff";
                break;

            case type_ok:
            case type_okgroup:
                iconClass = FontAwersome5BrandsIcons.fa_brands_odnoklassniki.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#ee820a";
                break;

            // Yandex and yandexdialogs have no fallback, so color stays whatever Get_str returns
            // for a missing "color".
            case type_yandex:
                iconClass = FontAwersome5BrandsIcons.fa_brands_yandex.key();
                color = jsMessenger.Get_str("color");
                break;

            case type_whatsapp:
            case type_whatsappofficial:
                iconClass = FontAwersome5BrandsIcons.fa_brands_whatsapp.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#25d566";
                break;

            case type_email:
                iconClass = FontAwersome5LightIcons.fa_light_at.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#ffc108";
                break;

            case type_api:
            case type_onlinechatrest:
                iconClass = FontAwersome5LightIcons.fa_light_cog.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#000000";
                break;

            case type_instagram:
                iconClass = FontAwersome5BrandsIcons.fa_brands_instagram.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#784eff";
                break;

            case type_viber:
                iconClass = FontAwersome5BrandsIcons.fa_brands_viber.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#665cac";
                break;

            case type_telegram:
                iconClass = FontAwersome5BrandsIcons.fa_brands_telegram.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#179cdf";
                break;

            case type_avito:
                iconClass = FontAwersome5BrandsIcons.fa_brands_shopping_basket.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#009cf0";
                break;

            case type_autoru:
                iconClass = FontAwersome5LightIcons.fa_light_car.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#db3727";
                break;

            case type_youla:
                iconClass = FontAwersome5BrandsIcons.fa_brands_ethereum.key();
                color = jsMessenger.Get_str("color");
                if ( color.isEmpty() )
                    color = "#8974fc";
                break;

            case type_yandexdialogs:
                iconClass = FontAwersome5BrandsIcons.fa_brands_yandex.key();
                color = jsMessenger.Get_str("color");
                break;

            // Unknown types take their icon from the JSON iconClass, with every "icon" substring
            // replaced by "fa": "icon-star" becomes "fa-star". No default color applies.
            default:
                iconClass = jsMessenger.Get_str("iconClass").replace("icon","fa");
                color = jsMessenger.Get_str("color");
                break;
        }
    }

    /**
     * Leaves every field null.
     */
    public Messenger(){
    }

    /**
     * Sets only the icon and color; key and descr stay null.
     */
    public Messenger(String iconClass, String color){
        this.iconClass = iconClass;
        this.color = color;
    }

    /**
     * Reads by position, so the cursor's columns must come in key, descr, iconClass, color order.
     */
    public Messenger(Cursor c){
        key = c.getString(0);
        descr = c.getString(1);
        iconClass = c.getString(2);
        color = c.getString(3);
    }

    public ContentValues Convert(){
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("descr", descr);
        cv.put("iconClass", iconClass);
        cv.put("color", color);
        return cv;
    }
}
