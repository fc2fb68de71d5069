/*
 * Holder grouping a numeric code, a description and JSON data.
 */
package com.garbenia.metalk.core.query;

import com.garbenia.metalk.core.MyJSONObject;

public class ApiResult {
    public int code;
    public String descr;
    public MyJSONObject data;
}
