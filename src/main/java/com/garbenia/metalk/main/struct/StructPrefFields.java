/*
 * Bundles the operator status, the jsonGCULast and jsonGCUAll objects and the time inactivity
 * began, all set once by the single constructor.
 */
package com.garbenia.metalk.main.struct;

import com.garbenia.metalk.core.MyJSONObject;

// структура данных локальных переменных
public class StructPrefFields {
    public MyJSONObject jsonGCULast;
    public MyJSONObject jsonGCUAll;
    public String stopTime; // время начала неактивности
    public int operStatus;

    public StructPrefFields(int operStatus, MyJSONObject jsonGCULast, MyJSONObject jsonGCUAll, String stopTime) {
        this.operStatus = operStatus;
        this.jsonGCULast = jsonGCULast;
        this.jsonGCUAll = jsonGCUAll;
        this.stopTime = stopTime;
    }
}
