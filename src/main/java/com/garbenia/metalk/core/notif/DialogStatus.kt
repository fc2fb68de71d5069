/*
 * Tracks which users have a dialog to announce. Three JSON maps are kept as strings in
 * SharedPreferences: the last dialog id recorded per user name, when it was recorded, and the set
 * of users still flagged as new. isNew compares a user's current dialog id with the recorded one
 * and adds the user to the flagged set or removes them. update records the current id and time,
 * and needShowNewDialog reports whether anyone is flagged. Every change loads a whole map, edits
 * it and writes it back.
 */
package com.garbenia.metalk.core.notif

import android.content.Context

import com.garbenia.metalk.App
import com.garbenia.metalk.G
import com.garbenia.metalk.core.MyJSONObject

import java.util.ArrayList

/*
    usersDialogs
        {userName: dialogId} - saved dialogId for userName
    usersDialogsCreateTime
        {userName: timeStamp} - time of saving userName:dialogId
    usersNotificationsNewDialog
        {userName: true} - users with a new dialog to notify about

    records older than 24h are removed when the instance is created
*/

class DialogStatus {
    private val dialogStatusPref = App.applicationContext.getSharedPreferences("dialog_status", Context.MODE_PRIVATE)

    private fun getTimestampInSeconds() =
        System.currentTimeMillis() / 1000

    /**
     * Any exception during the write is swallowed, so the stored string keeps its earlier value.
     */
    private fun setJsonData(key: String, data: MyJSONObject) {
        try {
            val editor = dialogStatusPref.edit()
            editor.putString(key, data.toString())
            editor.apply()
        } catch (_: java.lang.Exception) {
        }
    }

    private fun setUserDialogs(data: MyJSONObject) {
        setJsonData("usersDialogs", data)
    }

    private fun setUsersDialogsCreateTime(data: MyJSONObject) {
        setJsonData("usersDialogsCreateTime", data)
    }

    private fun setUsersNotificationsNewDialog(data: MyJSONObject) {
        setJsonData("usersNotificationsNewDialog", data)
    }

    private fun getUsersDialogs() : MyJSONObject {
        return MyJSONObject.create(dialogStatusPref.getString("usersDialogs", ""))
    }

    private fun getUsersDialogsCreateTime() : MyJSONObject {
        return MyJSONObject.create(dialogStatusPref.getString("usersDialogsCreateTime", ""))
    }

    private fun getUsersNotificationsNewDialog() : MyJSONObject {
        return MyJSONObject.create(dialogStatusPref.getString("usersNotificationsNewDialog", ""))
    }

    private fun isShowNewDialog(): Boolean {
        // True while at least one user name is in the flagged set.
        return getUsersNotificationsNewDialog().length() > 0
    }

    private fun getDialogId(userName: String): Int {
        // The in-memory user is checked first, then the database copy, all under the uiCollection
        // lock. The method returns -1 when neither holds the user or the dialog has no id.
        synchronized(G.uiCollection) {
            var user = G.uiCollection.GetUser(userName)
            if (user == null)
                user = G.uiCollection.GetUserDB(userName)
            if (user == null)
                return -1
            val id = user.dialog.Get_int("id", -1)
            if (id == -1)
                return -1
            return id
        }
    }

    private fun isNewDialog(username: String): Boolean {
        val id = getDialogId(username)
        // Example: a recorded id of 5 with a current id of 7 is new, while a current id of 5 is
        // not. A user with no recorded id reads as -1, so any id of 0 or more is new. An unknown
        // user (id -1) always counts as new.
        val result = id == -1 || id > getUsersDialogs().Get_int(username, -1)
        val usersNotificationsNewDialog = getUsersNotificationsNewDialog()
        if (result)
            usersNotificationsNewDialog.Put(username, true)
        else
            usersNotificationsNewDialog.remove(username)
        // The flagged set is saved on every call, so a user found not new is dropped from it at
        // once.
        setUsersNotificationsNewDialog(usersNotificationsNewDialog)
        return result
    }

    private fun updateDialogId(username: String) {
        val usersDialogs = getUsersDialogs()
        // Whatever getDialogId returns is stored, including -1 when the user is not found.
        usersDialogs.Put(username, getDialogId(username))
        setUserDialogs(usersDialogs)
        val usersDialogsCreateTime = getUsersDialogsCreateTime()
        usersDialogsCreateTime.Put(username, getTimestampInSeconds())
        setUsersDialogsCreateTime(usersDialogsCreateTime)
    }

    private fun deleteOldUsersDialogs() {
        val usersDialogsCreateTime = getUsersDialogsCreateTime()
        val keys = usersDialogsCreateTime.keys()
        val oldUsersDialogs = ArrayList<String>()
        while (keys.hasNext()) {
            val username = keys.next()
            // A missing timestamp reads as 0, which makes the elapsed time huge, so the entry is
            // purged.
            val elapsedSeconds = getTimestampInSeconds() - usersDialogsCreateTime.Get_long(username, 0L)
            // 24 * 60 * 60 = 86400 seconds, one day.
            if (elapsedSeconds > 24 * 60 * 60)
                oldUsersDialogs.add(username)
        }
        // No writes take place when nothing has expired.
        if (oldUsersDialogs.isEmpty())
            return
        // Only the id and time maps are pruned; entries in the flagged set stay.
        val usersDialogs = getUsersDialogs()
        for (username in oldUsersDialogs) {
            usersDialogs.remove(username)
            usersDialogsCreateTime.remove(username)
        }
        setUserDialogs(usersDialogs)
        setUsersDialogsCreateTime(usersDialogsCreateTime)
    }

    init { // for every app launch
        deleteOldUsersDialogs()
    }

    companion object {
        /**
         * Made on the first call to any companion function, and that runs the one-day cleanup in
         * init.
         */
        private val instance = DialogStatus()
        fun  needShowNewDialog(): Boolean {
            return instance.isShowNewDialog()
        }

        fun isNew(username: String): Boolean {
            return instance.isNewDialog(username)
        }

        fun update(username: String) {
            return instance.updateDialogId(username)
        }
    }
}
