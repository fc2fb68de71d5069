/*
 * Keeps per-user "load history" flags in SharedPreferences, checks whether the current user's chat
 * items are out of order, and holds an in-memory "show chat pressed" flag. Callers go through the
 * companion, which forwards to one private singleton. needLoadHistory sets a flag that
 * isNeedLoadHistory reads once and clears, and remove can drop several flags at once.
 * loadHistoryIfNeed reads the current user's messages under a lock on G.uiCollection, tests their
 * order with isNeedLoadHistoryByItems, and if they are out of order schedules
 * Main.Instance.chat.UpdateHistory on the UI thread.
 */
package com.garbenia.metalk

import android.content.Context
import android.content.SharedPreferences

import com.garbenia.metalk.core.MyJSONArray
import com.garbenia.metalk.core.MyJSONObject
import com.garbenia.metalk.core.MySimpleDateFormat
import com.garbenia.metalk.core.face.chat.AndroidUtilities
import com.garbenia.metalk.core.face.chat.ChatAdapter

/*
 Хранит отметки о пользователях, для которых нужно загрузить историю, проверяет порядок
 сообщений в чате текущего пользователя и запоминает нажатие кнопки показа чата.
 */
class CheckLoadHistory() {

    /**
     * Static entry points. The singleton is built when the class is first used, so
     * App.applicationContext must already be set by then.
     */
    companion object {

        private val instance = CheckLoadHistory()

        fun needLoadHistory(username: String) {
            instance.needLoadHistory(username)
        }

        fun isNeedLoadHistory(username: String): Boolean {
            return instance.isNeedLoadHistory(username)
        }

        fun remove(usernames: MyJSONArray) {
            instance.remove(usernames)
        }

        fun isShowChatPress(): Boolean {
            return instance.isShowChatPress()
        }

        fun showChatWasPressed() {
            instance.showChatWasPressed()
        }

        fun isNeedLoadHistoryByItems(items: List<ChatAdapter.Item>): Boolean {
            return instance.isNeedLoadHistoryByItems(items)
        }

        fun loadHistoryIfNeed(): Boolean {
            return instance.loadHistoryIfNeed()
        }

    }

    /**
     * Returns true as soon as one rule is broken, scanning once in list order. Messages are
     * compared with the previous message only, and separators with the previous separator only.
     */
    private fun isNeedLoadHistoryByItems(items: List<ChatAdapter.Item>): Boolean {
        //если нет сообщений, то выход
        if (items.size == 0) {
            return false
        }
        //проходим по элементам чата и ищем нарушение порядка: два разделителя подряд
        //или дату разделителя/сообщения меньше предыдущей.
        val sdf_T1 = MySimpleDateFormat(MySimpleDateFormat.pattern3)
        val sdf_T2 = MySimpleDateFormat(MySimpleDateFormat.pattern8)
        var lastMess = true
        var lastSeparatorDate: Long = 0 // Время последнего разделителя
        var lastMessageDate: Long = 0 // Время последнего сообщения
        var lastDelim: Long = -1 // Индекс последнего разделителя
        for (i in items.indices) {
            val item = items[i]
            if (item.type == ChatAdapter.Item.type_sep_date) {
                // lastDelim >= 0 means a separator was already seen. lastMess starts true, so the
                // first separator passes, and messages before it are allowed.
                if (lastDelim < 0 == false && lastMess == false) {
                    //разделитель повторяется и между ними не было сообщений
                    return true
                }
                val itemDate = sdf_T1.Parse(item.GetDate())
                // Zero means no separator has been seen yet. The check is strict, so equal dates
                // pass: parsed values 200 then 100 return true, and 200 then 200 do not.
                if (lastSeparatorDate > 0 && lastSeparatorDate > itemDate) {
                    //дата разделителя меньше предыдущей
                    return true
                }
                lastSeparatorDate = itemDate
                lastDelim = i.toLong()
                lastMess = false // отмечаем, что после разделителя ещё не было сообщений
            } else if (item.type == ChatAdapter.Item.type_in ||
                item.type == ChatAdapter.Item.type_in_sec ||
                item.type == ChatAdapter.Item.type_out ||
                item.type == ChatAdapter.Item.type_out_sec) {
                //тут мы нашли сообщение. оно должно быть новее предыдущего
                val itemDate = sdf_T2.Parse("${item.GetDate()} ${item.GetTime()}")
                // Date and time are joined with a space before parsing. Parsed values 500 then 400
                // return true.
                if (lastMessageDate > 0 && lastMessageDate > itemDate) {
                    //дата сообщения меньше предыдущей
                    return true
                }
                lastMessageDate = itemDate
                lastMess = true // отмечаем, что после разделителя было сообщение
            }
        }
        return false
    }

    /**
     * All flags live under the single key "loadHistoryByClient" as one JSON object keyed by
     * username.
     */
    private val pref: SharedPreferences = App.applicationContext.getSharedPreferences("check_load_history", Context.MODE_PRIVATE)

    /**
     * apply() updates memory at once and writes to disk later. Any exception is swallowed, so a
     * failed save is silent.
     */
    private fun setJsonData(key: String, data: MyJSONObject) {
        try {
            val editor = pref.edit()
            editor.putString(key, data.toString())
            editor.apply()
        } catch (e: Exception) {
        }
    }

    private fun getJsonData(key: String): MyJSONObject {
        return MyJSONObject.create(pref.getString(key, ""))
    }

    private fun needLoadHistory(username: String) {
        val data = getJsonData("loadHistoryByClient")
        data.Put(username, true)
        setJsonData("loadHistoryByClient", data)
    }

    /**
     * The flag is read once: a true result also deletes the entry and saves, so the next call for
     * the same user returns false.
     */
    private fun isNeedLoadHistory(username: String): Boolean {
        val data = getJsonData("loadHistoryByClient")
        val result = data.Get_bool(username, false)
        if (result) {
            data.remove(username)
            setJsonData("loadHistoryByClient", data)
        }
        return result
    }



    /**
     * Returns true only when an update has been scheduled, not once it has finished.
     */
    private fun loadHistoryIfNeed(): Boolean {
        if ( ( Main.Instance != null) && (Main.Instance.chat != null) ) {
            if (Chat.curUser != null) {
                synchronized(G.uiCollection) {

                    // Chat.curUser is checked again inside the lock because it may have changed
                    // while waiting for G.uiCollection.
                    if (Chat.curUser != null) {
                        // Если требуется обновить историю то так и сделаем
                        val items: List<ChatAdapter.Item>? = G.uiCollection.GetMessages(Chat.curUser.username, true)
                        if (items != null) {
                            if (isNeedLoadHistoryByItems(items) == true) {
                                // Main.Instance and its chat are checked again inside the
                                // runnable, because they may be gone by the time the call with
                                // delay argument 300 runs.
                                AndroidUtilities.runOnUIThread({
                                    if ( ( Main.Instance != null) && (Main.Instance.chat != null) ) {
                                        Main.Instance.chat.UpdateHistory()
                                    }
                                }, 300)
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * An empty stored object returns early, skipping the write.
     */
    private fun remove(usernames: MyJSONArray) {
        val data = getJsonData("loadHistoryByClient")
        if (data.length() == 0) {
            return
        }
        val len = usernames.length()
        for (i in 0 until len) {
            data.remove(usernames.Get_str(i))
        }
        setJsonData("loadHistoryByClient", data)
    }

    private var isShowChatPress: Boolean = false

    /**
     * The flag is read once: a true result also resets it, so each press is reported a single
     * time.
     */
    private fun isShowChatPress(): Boolean {
        if (isShowChatPress) {
            isShowChatPress = false
            return true
        }
        return false
    }

    private fun showChatWasPressed() {
        isShowChatPress = true
    }
}
