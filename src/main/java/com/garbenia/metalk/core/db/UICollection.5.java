package com.garbenia.metalk.core.db;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.LocaleController;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.StrGen;
import com.garbenia.metalk.icons.FontAwersome5SolidIcons;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UICollection {
    /**
     * Per-site custom-data key sets, looked up by siteid. fill() adds each site's keys to a
     * client's customData, so a key the client lacks still appears with an empty value.
     */
    public static final Map<String, MyJSONObject> sitesClientDataKeys = new HashMap<>();

    /**
     * One client entry, built from a server JSON object. Scalar fields are copied in, while the
     * JSON objects and arrays are kept by reference.
     */
    public static class UserData {
        Boolean bswitch = null;

        /// приватные зона
        boolean bInit = true;
        String country;
        String city;
        String custom;

        /// публичные поля

        // Системные поля Оператор, описание клиента
        public String displayDescr;
        public String descr;
        public String username;
        public int type;
        public String orgid = "";
        public String talkid;
        public String siteid;

        // System.Browser
        public String browser;
        public String query;

        public String skype;
        public String phone;
        public String email;
        public int loadhistory = 0;
        public int lastVisitPages = 0;
        public int visits = 0;
        int pages = 0;
        public boolean bBan;
        public boolean online;
        public String lastTitle;
        public String lastUrl;
        public String target = null;
        public String referrer; //domain
        public String refererFull;
        public String ip;
        public String category;
        public long cc = 0L;

        public String curVisitTime = "";
        int curVisitTimeSec = 0;
        String allVisitTime = "";

        public String device = "";
        public String device_type = "";

        public MyJSONObject customData = MyJSONObject.create();

        public boolean haveNoAnswer = false;
        public MyJSONObject photo = MyJSONObject.create();
        public MyJSONObject messenger_opt = MyJSONObject.create();

        public String flag="";

        public MyJSONArray answerVariants = MyJSONArray.create();

        public int utcTimeZone=-1;

        public String utm = "";

        public MyJSONObject dialog = MyJSONObject.create();

        public String lastReferer = "";
        public String linkToClientInApplication = "";

        public boolean newStatus = false; // новый пользователь в списке

        // UI param
        public boolean isOnTab = true;
        /////////////////////////////

        public static UserData create(MyJSONObject data, String key) {
            // Empty or null data yields null at once. An absent key gives Get_obj's result to
            // create(), and fill() then rejects it if it is null or empty.
            if (data ==null || data.length()==0)
                return null;
            MyJSONObject ud = data.Get_obj(key);
            return create(ud);
        }
        /// конструктор объекта,
        public static UserData create(MyJSONObject data) {
            // Callers get null rather than a half-filled object when fill() cleared bInit because
            // a required field was missing.
            UserData userData = new UserData(data);

            if (!userData.bInit)
                return null;

            return userData;
        }

        public static UserData create(MyJSONObject data, int loadhistory) {
            // loadhistory is set after fill(), so the argument wins over anything fill() would
            // set.
            UserData userData = new UserData(data, loadhistory);

            if (!userData.bInit)
                return null;

            return userData;
        }

        private UserData(MyJSONObject data, int loadhistory) {
            fill(data);
            this.loadhistory = loadhistory;
        }

        private UserData(UserData ud) {
            // bInit is forced true because a copy of an existing entry is taken as already valid.
            Update(ud);
            bInit = true;
        }

        private void create(long cc, String username, String orgid, String talkid, int type, boolean online, String descr, String phone, String email, String lastTitle, String lastUrl, String referrer, String refererFull, String target, String ip, String query, String siteid, String browser, String country, String city, boolean bBan, String custom, String category, String skype, int loadhistory, String device, String device_type, MyJSONObject customData, boolean haveNoAnswer, MyJSONObject photo, MyJSONObject messenger_opt, String displayDescr, String flag, MyJSONArray answerVariants, int utcTimeZone, String utm, MyJSONObject dialog, String lastReferer, String linkToClientInApplication) {
            this.cc = cc;
            this.username = username;
            this.talkid = talkid;
            this.orgid = orgid;
            this.type = type;
            this.online = online;
            this.descr = descr;
            this.phone = phone;
            this.email = email;
            this.lastTitle = lastTitle;
            this.lastUrl = lastUrl;
            this.referrer = referrer;
            this.refererFull = refererFull;

            this.target = target;

            this.ip = ip;
            this.query = query;
            this.siteid = siteid;

            this.browser = browser;
            this.country = country;
            this.city = city;

            this.bBan = bBan;

            this.custom = custom;
            this.category = category;
            this.skype = skype;
            this.loadhistory = loadhistory;

            this.customData = customData;
            updateCustomData(sitesClientDataKeys.get(siteid));

            this.device = device;
            this.device_type = device_type;

            this.haveNoAnswer = haveNoAnswer;
            this.photo = photo;
            this.messenger_opt = messenger_opt;

            this.displayDescr = displayDescr;
            // The strings "null" and "" count as absent, so the plain description is shown
            // instead.
            if (displayDescr == null || displayDescr.isEmpty() ||  displayDescr.equals("null"))
                this.displayDescr = descr;

            this.flag = flag;

            this.answerVariants = answerVariants;

            this.utcTimeZone = utcTimeZone;

            this.utm = utm;

            this.dialog = dialog;

            this.lastReferer = lastReferer;
            this.linkToClientInApplication = linkToClientInApplication;
        }

        /**
         * Merges a fresh snapshot into this entry. Counters, visit-time strings, loadhistory and
         * bswitch are overwritten only when the source holds a real value, so a sparser update
         * does not wipe them.
         */
        public void Update(UserData src) {
            cc = src.cc;
            type = src.type;
            username = src.username;
            orgid = src.orgid;
            talkid = src.talkid;
            descr = src.descr;
            displayDescr = src.displayDescr;
            // The fallback reads src.descr. descr was already copied above, so the result is the
            // same.
            if (displayDescr == null || displayDescr.isEmpty() || displayDescr.equals("null"))
                displayDescr = src.descr;
            siteid = src.siteid;
            phone = src.phone;
            email = src.email;
            lastTitle = src.lastTitle;
            lastUrl = src.lastUrl;
            refererFull = src.refererFull;
            referrer = src.referrer;
            query = src.query;
            target = src.target;
            ip = src.ip;
            online = src.online;
            browser = src.browser;
            country = src.country;
            city = src.city;
            bBan = src.bBan;
            custom = src.custom;
            category = src.category;
            skype = src.skype;

            // 0 means "not given" here, so an update without it keeps the current history setting.
            if (src.loadhistory!=0) {
                loadhistory = src.loadhistory;
            }

            if (src.bswitch!=null) {
                bswitch = src.bswitch;
            }


            if (src.visits>0)
                visits = src.visits;

            if (src.lastVisitPages>0)
                lastVisitPages = src.lastVisitPages;

            if (src.pages>0)
                pages = src.pages;

            if (!src.curVisitTime.isEmpty()){
                curVisitTime = src.curVisitTime;
            }
            // Unlike the visit-time strings, the seconds counter is always copied, even when it is
            // 0.
            curVisitTimeSec = src.curVisitTimeSec;
            if (!src.allVisitTime.isEmpty()){
                allVisitTime = src.allVisitTime;
            }

            // Assignment shares the source's object. Any later change through either entry is seen
            // by both.
            this.customData = src.customData;
            updateCustomData(sitesClientDataKeys.get(siteid));

            device = src.device;
            device_type = src.device_type;

            isOnTab = src.isOnTab;

            newStatus = src.newStatus;

            photo = src.photo;
            haveNoAnswer = src.haveNoAnswer;
            messenger_opt =  src.messenger_opt;

            flag = src.flag;

            answerVariants = src.answerVariants;

            utcTimeZone = src.utcTimeZone;

            utm = src.utm;

            dialog = src.dialog;

            lastReferer = src. lastReferer;
            linkToClientInApplication = src.linkToClientInApplication;
        }

        /**
         * Only the listed colour names give an icon. "none" and any other value give an empty
         * string.
         */
        private String getFlagIcon(){
            String strIcon = "";
            switch (this.flag){
                case "none": strIcon = ""; break;
                case "green": strIcon = String.format("{%s @color/flagGreen}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
                case "blue": strIcon = String.format("{%s @color/flagBlue}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
                case "red": strIcon = String.format("{%s @color/flagRed}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
                case "asphalt": strIcon = String.format("{%s @color/flagAsphalt}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
                case "yellow": strIcon = String.format("{%s @color/flagYellow}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
                case "purple": strIcon = String.format("{%s @color/flagPurple}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
                case "orange": strIcon = String.format("{%s @color/flagOrange}", FontAwersome5SolidIcons.fa_solid_flag.key()); break;
            }
            return strIcon;
        }

        public String getDisplayDescr() {
            String flagIcon = getFlagIcon();
            if (flagIcon.isEmpty()){
                // This rewrites the stored field, so later calls also see the text without braces.
                // Braces are kept only when a flag icon is put in front.
                displayDescr = displayDescr.replace("{", "");
                displayDescr = displayDescr.replace("}", "");
                return displayDescr;
            } else {
                // Example: flag "red" gives "{<flag key> @color/flagRed} <displayDescr>".
                return String.format("%s %s", flagIcon, displayDescr);
            }

        }

        public String getDescr() {
            String flagIcon = getFlagIcon();
            if (flagIcon.isEmpty()){
                return descr;
            } else {
                return String.format("%s %s", flagIcon, descr);
            }

        }


        /**
         * Gives seconds between visit start and stop. A missing start gives 0, and a missing stop
         * means "still running", measured against getTimeSec().
         */
        private int getLastTimeOnSite(int Start, int Stop){
            if (Start<=0)
                return 0;
            if (Stop<=0){
                Stop=getTimeSec();
            }
            if(Stop<Start){
                // A stop earlier than the start is clamped, so the result is 1 second and never
                // negative.
                Stop=Start+1;
            }
            return Stop-Start;
        }

        /**
         * Fills every field from server JSON. Missing or "null" username, orgID, talkID, descr or
         * siteID clears bInit and returns early, leaving the later fields unset.
         */
        private void fill(MyJSONObject data) {

            if (data == null || data.length() == 0) {
                bInit = false;
                return;
            }
            cc = data.Get_long("cc", 0);
            // description
            username = data.Get_str("username");
            if (username.isEmpty() || username.equals("null")) {
                bInit = false;
                return;
            }

            orgid = data.Get_str("orgID");
            if (orgid.isEmpty() || orgid.equals("null")) {
                bInit = false;
                return;
            }

            talkid = data.Get_str("talkID");
            if (talkid.isEmpty() || talkid.equals("null")) {
                bInit = false;
                return;
            }

            descr = data.Get_str("descr");
            if (descr.isEmpty() || descr.equals("null")) {
                bInit = false;
                return;
            }
            displayDescr = data.Get_str("displayDescr");
            if (displayDescr.isEmpty() || displayDescr.equals("null"))
                displayDescr = descr;

            siteid = data.Get_str("siteID");
            if (siteid.isEmpty() || siteid.equals("null")) {
                bInit = false;
                return;
            }

            email = data.Get_str("email");
            if (email.equals("null") || email.equals("false"))
                email = "";

            phone = data.Get_str("phone");
            if (phone.equals("null") || phone.equals("false"))
                phone = "";

            // last
            lastTitle = data.Get_str("lastTitle");
            if (lastTitle.equals("null") || lastTitle.equals("false"))
                lastTitle = "";
            lastUrl = data.Get_str("lastUrl");
            if (lastUrl.equals("null") || lastUrl.equals("false"))
                lastUrl = "";

            if ((lastTitle.isEmpty()) && (!lastUrl.isEmpty())){ // цепляем с lastUrl
                try {
                    URL aURL = new URL(lastUrl);
                    lastTitle = aURL.getHost();
                    if (lastTitle==null || lastTitle.isEmpty()){
                        lastTitle="";
                        lastUrl="";
                    }
                } catch (Exception e) {
                    lastUrl   = "";
                    lastTitle = "";
                }
            }

            refererFull = data.Get_str("referer");
            if (refererFull.equals("null"))
                refererFull = "";

            // referrer stays null when no referer is given. searchKeyword is read only when the
            // referer has a host, and a malformed referer clears both referrer and query.
            if (!refererFull.isEmpty()) {
                try {
                    URL aURL = new URL(refererFull);
                    referrer = aURL.getHost();
                    if (referrer != null && !referrer.isEmpty()) {
                        query = data.Get_str("searchKeyword");
                        if (query.equals("null"))
                            query = "";
                    }
                } catch (Exception e) {
                    referrer = "";
                    query = "";
                }
            }
            StringBuilder sb = new StringBuilder();

            // target
            MyJSONArray adr = MyJSONArray.create(data.Get_str("target")); /// array

            if ((adr!=null) && (adr.length() > 0)) {
                for (int n = 0; n < adr.length(); ++n) {
                    String s = adr.Get_str(n);
                    if (s.isEmpty() || s.equals("null"))
                        continue;

                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(s);
                }
                if (sb.length() > 0) {
                    target = sb.toString();
                    // sb is reused below for the browser text, so it must be empty here.
                    sb.setLength(0);
                }
            }

            // Only the exact value 1 counts. A missing key (-1) or any other number means false.
            haveNoAnswer = (data.Get_int("haveNoAnswer", -1) == 1);

            // This runs after the referer parsing on purpose. A recognised messenger with both
            // group fields replaces refererFull and referrer.
            messenger_opt = data.Get_obj("messenger_opt");
            if (messenger_opt!=null && messenger_opt.length() > 0) {
                switch (messenger_opt.Get_str("messenger").toLowerCase()) {
                    case "fb": {
                        type = 5;
                        final String groupName = messenger_opt.Get_str("groupName");
                        final String groupID = messenger_opt.Get_str("groupID");
                        if (!groupName.isEmpty() && !groupID.isEmpty()) {
                            type = 5;
                            refererFull = String.format("https://www.facebook.com/%s", groupID);
                            referrer = groupName;
                        }
                    }
                    break;
                    case "viber": {
                        // Viber is type 5 by default and type 6 only when groupName and groupID
                        // are both present. The other messengers keep one type either way.
                        type = 5;
                        final String groupName = messenger_opt.Get_str("groupName");
                        final String groupID = messenger_opt.Get_str("groupID");
                        if (!groupName.isEmpty() && !groupID.isEmpty()){
                            type = 6;
                            refererFull = "";
                            referrer = groupName;
                        }
                    }
                    break;
                    case "vk": {
                        type = 4;
                        final String groupName = messenger_opt.Get_str("groupName");
                        final String groupID = messenger_opt.Get_str("groupID");
                        if (!groupName.isEmpty() && !groupID.isEmpty()) {
                            type = 4;
                            refererFull = String.format("https://vk.com/club%s", groupID);
                            referrer = groupName;
                        }
                    }
                    break;
                    case "telegram": {
                        type = 3;
                        // Telegram reads botlogin and botname instead of the group keys. Example:
                        // botlogin "shopbot", botname "Shop" gives referrer "@shopbot (Shop)".
                        final String groupName = messenger_opt.Get_str("botlogin");
                        final String groupID = messenger_opt.Get_str("botname");
                        if (!groupName.isEmpty() && !groupID.isEmpty()) {
                            type = 3;
                            refererFull = String.format("https://telegram.me/%s", groupName);
                            referrer = String.format("@%s (%s)", groupName, groupID);
                        }
                    }
                    break;
                    default:
                        // unknown messenger: type depends on the target, as without messenger options
                        if (target == null) {
                            type = 0;
                        } else {
                            type = 1;
                        }
                        break;
                }

            }else if (target == null) {
                type = 0;
            } else {
                type = 1;
            }

            // ip
            ip = data.Get_str("ip");
            if (ip.equals("null"))
                ip = "";

            // country
            country = "";
            // Only the "russian" name is used. "", "null" and "false" leave the value empty.
            MyJSONObject obj = data.Get_obj("country");

            if (obj!=null && obj.length() > 0) {
                String rus = obj.Get_str("russian");
                if (rus.isEmpty()==false && rus.equals("null")==false && rus.equals("false")==false)
                    country = rus;
            }

            // city
            city = "";
            obj = data.Get_obj("city");
            if (obj!=null && obj.length() > 0) {
                String rus = obj.Get_str("russian");
                if (rus.isEmpty()==false && rus.equals("null")==false && rus.equals("false")==false)
                    city = rus;
            }

            // Builds "name version, platform", skipping empty parts. Example: Chrome, 90, Win32
            // gives "Chrome 90, Win32"; with no name it is just "Win32".
            obj = data.Get_obj("browser");
            if (obj!=null && obj.length() > 0) {

                String name = obj.Get_str("name");
                if (name.isEmpty() == false && name.equals("null") == false && name.equals("false") == false) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(name);

                    String version = obj.Get_str("version");
                    if (version.isEmpty() == false && version.equals("null") == false && version.equals("false") == false) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(version);
                    }
                }

                String platform = obj.Get_str("platform");
                if (platform.isEmpty() == false && platform.equals("null") == false && platform.equals("false") == false) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(platform);
                }
            }

            browser = sb.toString();
            sb.setLength(0);

            // custom joins country, city and browser with ", " and skips empty parts, e.g.
            // "Россия, Chrome 90".
            if (!country.isEmpty()) {
                sb.append(country);
            }

            if (!city.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(city);
            }

            if (!browser.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(browser);
            }

            custom = sb.toString();
            sb.setLength(0);

            online = data.Get_int("online", -1) == 1;

            category = data.Get_str("category");
            if(!category.isEmpty()) {
                if (category.equals("false") || category.equals("null"))
                    category = "";
            }else category = "";
            skype = data.Get_str("skype");
            if(!skype.isEmpty()) {
                if (skype.equals("false") || skype.equals("null"))
                    skype = "";
            } else skype = "";

            // Only the string "1" bans the client. Any other value, or none, means not banned.
            bBan = data.Get_str("ban").equals("1");


            visits = data.Get_int("visits", 0);
            lastVisitPages = data.Get_int("lastVisitPages", 0);
            pages = data.Get_int("pages", 0);

            int lastVisitStartTime = data.Get_int("lastVisitStartTime", 0);
            int lastVisitStopTime = data.Get_int("lastVisitStopTime", 0);
            int timeOnSite = data.Get_int("timeOnSite", 0);

            curVisitTimeSec = getLastTimeOnSite(lastVisitStartTime, lastVisitStopTime);
            curVisitTime = getStrTime(curVisitTimeSec);

            // allVisitTime stays "" when no total time is given, which lets Update() keep an
            // earlier value.
            if (timeOnSite > 0)
                allVisitTime = getStrTime(timeOnSite);

            // устройства
            device_type = data.Get_str("device", "");
            device = "";
            // Only tablet, smartphone and desktop get a label. Any other type leaves device "".
            // Example: tablet, w 768, h 1024 gives "<tablet label>, 768px × 1024px".
            if(!device_type.isEmpty()) {
                MyJSONObject resolution = data.Get_obj("resolution");
                String resolutionStr = String.format("%s%s%s%s", resolution.Get_str("w", ""), "px \u00D7 ", resolution.Get_str("h", ""), "px");
                switch (device_type) {
                    case "tablet":
                        device = String.format("%s%s%s", LocaleController.getString("planshet",R.string.planshet), ", ", resolutionStr);
                        break;
                    case "smartphone":
                        device = String.format("%s%s%s", LocaleController.getString("smartfon",R.string.smartfon), ", ", resolutionStr);
                        break;
                    case "desktop":
                        device = String.format("%s%s%s", LocaleController.getString("kompyuter",R.string.kompyuter), ", ", resolutionStr);
                        break;
                }
            }
            // A missing isOnTab key counts as 1, so the entry is on the tab by default.
            isOnTab = (data.Get_int("isOnTab", 1) == 1);
            photo = data.Get_obj("photo");

            flag = data.Get_str("flag");

            utcTimeZone = data.Get_int("utcTimeZone", -1);

            answerVariants = data.Get_arr("answerVariants");

            // Joined in the fixed order campaign, content, medium, source, term. Example: campaign
            // "spring" and source "mail" give "utm_campaign = spring; utm_source = mail".
            this.utm = "";
            String campaign =data.Get_str("utm_campaign", "").replace("false", "");
            if (!campaign.isEmpty())
                this.utm = StrGen.G("utm_campaign = ", campaign);

            String content = data.Get_str("utm_content", "").replace("false", "");
            if (!content.isEmpty()) {
                if (!this.utm.isEmpty()) this.utm = StrGen.G(this.utm, "; ");
                this.utm = StrGen.G(this.utm, "utm_content = ", content);
            }

            String medium =data.Get_str("utm_medium", "").replace("false", "");
            if (!medium.isEmpty()) {
                if (!this.utm.isEmpty()) this.utm = StrGen.G(this.utm, "; ");
                this.utm = StrGen.G(this.utm, "utm_medium = ", medium);
            }

            String source =data.Get_str("utm_source", "").replace("false", "");
            if (!source.isEmpty()) {
                if (!this.utm.isEmpty()) this.utm = StrGen.G(this.utm, "; ");
                this.utm = StrGen.G(this.utm, "utm_source = ", source);
            }

            String term =data.Get_str("utm_term", "").replace("false", "");
            if (!term.isEmpty()) {
                if (!this.utm.isEmpty()) this.utm = StrGen.G(this.utm, "; ");
                this.utm = StrGen.G(this.utm, "utm_term = ", term);
            }

            dialog = data.Get_obj("dialog");

            lastReferer = data.Get_str("lastReferer");
            if (lastReferer.equals("null")) lastReferer="";

            linkToClientInApplication = data.Get_str("linkToClientInApplication");

            obj = data.Get_obj("customData");
            // With no custom data and the new-user-info display off, customData stays the empty
            // object it started as.
            if (obj.length()==0 && !Main.isShowNewUserInfo()) return;

            final MyJSONObject clientData = sitesClientDataKeys.get(siteid);
            // Every key configured for this site is added with "" when the client lacks it. These
            // become visible placeholders only when Main.isShowNewUserInfo() is on.
            if ((clientData!=null) && (clientData.length()>0)){
                Iterator<String> iter = clientData.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String dataVal = obj.Get_str(key);
                    if (!dataVal.isEmpty()) continue;
                    obj.Put(key, "");
                }
            }

            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String dataVal = obj.Get_str(key);
                if (key==null) continue;
                if (key.isEmpty()) continue;
                // Empty values are dropped unless new-user-info display is on.
                if (dataVal.isEmpty() && !Main.isShowNewUserInfo()) continue;
                MyJSONObject oo = MyJSONObject.create();
                if (oo==null) continue;
                // Each entry is stored as {sys_key, sys_val} under its own key, so a repeated key
                // replaces the earlier entry.
                oo.Put("sys_key", key);
                oo.Put("sys_val", dataVal);
                customData.Put(key, oo);
                updateCustomData(sitesClientDataKeys.get(siteid));
            }
        }
    }
}
