package com.garbenia.metalk.main.struct;

import com.garbenia.metalk.core.MyJSONArray;

public class StructUpdateAndSubscribe {
    // пакет на подписку
    public MyJSONArray subscribe;
    // обновления ранее запрошенных данных в формате GetUpdates
    public MyJSONArray update;

    /**
     * Both arrays are stored by reference, and either may be null.
     */
    public StructUpdateAndSubscribe(MyJSONArray subscribe, MyJSONArray update) {
        this.subscribe = subscribe;
        this.update = update;
    }
}
