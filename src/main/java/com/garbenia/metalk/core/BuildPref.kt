/*
 * Stores one boolean, whether to use an alternative URL, in the private "build_pref"
 * SharedPreferences file. The companion's functions hand each call to one shared instance that is
 * created on first use.
 */
package com.garbenia.metalk.core

import android.content.Context

import com.garbenia.metalk.App

/**
 * Shared prefences for build options
 */
class BuildPref() {
    private val buildPref = App.applicationContext.getSharedPreferences("build_pref", Context.MODE_PRIVATE)

    private fun needUseAlternativeUrl(value: Boolean) {
        try {
            val editor = buildPref.edit()
            editor.putBoolean("needUseAlternativeUrl", value)
            editor.apply()
        } catch (_: java.lang.Exception) {
        }
    }

    /**
     * Returns false until a value has been written.
     */
    private fun isNeedUseAlternativeUrl(): Boolean {
        return buildPref.getBoolean("needUseAlternativeUrl", false)
    }

    companion object {
        /**
         * Creating the instance reads App.applicationContext, so that context must be usable on
         * the first companion call.
         */
        private val instance = BuildPref()
        fun needUseAlternativeUrl(value: Boolean) {
            return instance.needUseAlternativeUrl(value)
        }
        fun isNeedUseAlternativeUrl(): Boolean {
            return instance.isNeedUseAlternativeUrl()
        }
    }
}
