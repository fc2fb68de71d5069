/*
 * Keeps a rolling event log as strings in a JSON array stored in SharedPreferences under "events".
 * add reads the array, trims the oldest entries, appends one line made of a timestamp followed by
 * each parameter after " :: ", and writes the array back. report returns the stored array.
 */
package com.garbenia.metalk

import android.content.Context
import android.content.SharedPreferences

import com.garbenia.metalk.core.MyJSONArray
import com.garbenia.metalk.core.MySimpleDateFormat

class EventLogger() {

    companion object {

        private val instance = EventLogger()

        fun add(eventParams: ArrayList<String>) {
            instance.add(eventParams)
        }

        fun report(): MyJSONArray {
            return instance.getJsonArray(key = "events")
        }

    }

    private val limit: Int = 100

    private val pref: SharedPreferences = App.applicationContext.getSharedPreferences("event_logger", Context.MODE_PRIVATE)

    private fun setJsonArray(key: String, data: MyJSONArray) {
        try {
            val editor = pref.edit()
            editor.putString(key, data.toString())
            editor.apply()
        } catch (e: Exception) {
        }
    }

    private fun getJsonArray(key: String): MyJSONArray {
        return MyJSONArray.create(pref.getString(key, ""))
    }

    private fun add(eventParams: ArrayList<String>, separator: String = " :: ") {
        val data = getJsonArray("events")
        // The oldest entries are at index 0, so trimming removes from the front. With 105 stored,
        // five are removed, leaving 100, and the append then makes 101.
        if (data.length() > limit) {
            val removeCount = data.length() - limit
            if (removeCount >= 0) {
                for (i in 0 until removeCount) {
                    data.remove(0)
                }
            }
        }
        // Example line: the timestamp, then " :: a :: b" for the parameters a and b.
        var eventString = MySimpleDateFormat().Format(System.currentTimeMillis(), MySimpleDateFormat.pattern5)
        for (param in eventParams) {
            eventString += "$separator$param"
        }
        data.Put(eventString)
        setJsonArray("events", data)
    }

}
