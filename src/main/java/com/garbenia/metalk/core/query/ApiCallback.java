/*
 * Receives a numeric code, a description text and a JSON object.
 */
package com.garbenia.metalk.core.query;

import com.garbenia.metalk.core.MyJSONObject;

// Callback with response
public interface ApiCallback {
    void callback(int code, String descr, MyJSONObject json);
}
