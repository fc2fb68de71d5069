/*
 * Wraps a Reader and turns one poll's body into JSON objects, one per line. Get returns null for a
 * null or empty body or when no line parses. It calls SetTagTime only after a successful parse, so
 * the next poll starts from the reply's Last-Modified value.
 */
package com.garbenia.metalk.core.query.get;

import com.garbenia.metalk.core.MyJSONObject;

import java.util.List;

class SenderGET {

    Reader reader;

    SenderGET(String channel, String source, String time) {
        reader = new Reader(channel, source, time);
    }


    void SetTime(String time) {
        this.reader.SetTime(time);
    }

    public List<MyJSONObject> Get(int connectTimeout, int readTimeout) {

        String res = reader.Get(connectTimeout, readTimeout);

        if (res == null || res.isEmpty())
            return null;

        List<MyJSONObject> jsonObjectList = MyJSONObject.GetJSONObjects(res.split("\n"));
        if (jsonObjectList == null || jsonObjectList.size() == 0)
            return null;

        reader.SetTagTime();
        return jsonObjectList;
    }



    public void Release() {
        this.reader.Release();
        this.reader = null;
    }

}
