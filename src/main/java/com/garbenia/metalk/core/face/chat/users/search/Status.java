package com.garbenia.metalk.core.face.chat.users.search;

import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.MySimpleDateFormat;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * State of the search form (and its paging), saved as JSON between views of SearchFragment.
 */
public class Status {
    public MyJSONArray jarrSites;
    public MyJSONArray jarrOpers;
    public MyJSONObject jSiteOpers;
    /** spinner positions, -1 = not chosen yet */
    public int spForPos = -1, spOperPos = -1, spSitePos = -1;
    public String btnDateStart, btnDateEnd;
    public String searchText = "";
    public String selectedUser = "";
    /** the list was touched since it last reached its end */
    public boolean bTouch = false;
    /** the last page was full, so another one may be loaded */
    public boolean bNextLoad = false;
    /** [page, page size] sent as getLastChats "limit" */
    public MyJSONArray limit = MyJSONArray.create(0, 10);
    /** username -> full time of the chat's first message */
    public Map<String, String> mapDt = new HashMap<>();

    public Status() {
        // Период по умолчанию - сегодня
        btnDateStart = btnDateEnd = new MySimpleDateFormat(MySimpleDateFormat.pattern4).Format(System.currentTimeMillis());
    }

    public Status(String json) throws JSONException {
        MyJSONObject js = new MyJSONObject(json);
        jarrSites = js.Get_arr("sites");
        jarrOpers = js.Get_arr("opers");
        jSiteOpers = js.Get_obj("siteOpers");
        spForPos = js.Get_int("spForPos", -1);
        spOperPos = js.Get_int("spOperPos", -1);
        spSitePos = js.Get_int("spSitePos", -1);
        btnDateStart = js.Get_str("dateStart");
        btnDateEnd = js.Get_str("dateEnd");
        searchText = js.Get_str("searchText");
        selectedUser = js.Get_str("selectedUser");
        bNextLoad = js.Get_bool("nextLoad", false);
        MyJSONArray l = js.Get_arr("limit");
        if (l.length() > 0) limit = l;
        MyJSONObject dt = js.Get_obj("mapDt");
        for (Iterator<String> it = dt.keys(); it.hasNext(); ) {
            String key = it.next();
            mapDt.put(key, dt.Get_str(key));
        }
    }

    public String GetJson() {
        MyJSONObject dt = MyJSONObject.create();
        if (mapDt != null)
            for (Map.Entry<String, String> e : mapDt.entrySet()) dt.Put(e.getKey(), e.getValue());
        return MyJSONObject.create()
                .Put("sites", jarrSites)
                .Put("opers", jarrOpers)
                .Put("siteOpers", jSiteOpers)
                .Put("spForPos", spForPos)
                .Put("spOperPos", spOperPos)
                .Put("spSitePos", spSitePos)
                .Put("dateStart", btnDateStart)
                .Put("dateEnd", btnDateEnd)
                .Put("searchText", searchText)
                .Put("selectedUser", selectedUser)
                .Put("nextLoad", bNextLoad)
                .Put("limit", limit)
                .Put("mapDt", dt)
                .toString();
    }
}
