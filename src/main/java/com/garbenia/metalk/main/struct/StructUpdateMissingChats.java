package com.garbenia.metalk.main.struct;

import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.db.UICollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// данные для апдейта недостающих диалогов:
// пакет на запрос недостающих данных по чатам;
// список недостающих чатов;
// список возвращаемых значений
public class StructUpdateMissingChats {
    public Map<String,Boolean> mapMissChats; // карта недостающих диалогов
    public Map<String, List<UICollection.Message>> mapChatsOnUpdate; // список возвращаемых значений
    public MyJSONArray update = null;

    /**
     * A null argument is replaced with an empty HashMap, so neither map is null after
     * construction. update stays null until assigned.
     */
    public StructUpdateMissingChats(Map<String, Boolean> mapMissChats, Map<String, List<UICollection.Message>> mapChatsOnUpdate) {
        this.mapMissChats = mapMissChats;
        this.mapChatsOnUpdate = mapChatsOnUpdate;

        if (mapMissChats==null) this.mapMissChats = new HashMap<>();
        if (mapChatsOnUpdate==null) this.mapChatsOnUpdate = new HashMap<>();
    }
}
