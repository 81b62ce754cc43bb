/*
 * Forwards log calls to android.util.Log only while logging is enabled. It is off until
 * setEnable(true). @JvmStatic lets Java code, such as the updater's Utils, call the methods
 * statically.
 */
package com.sollenia.sdk.util

import android.util.Log

object LogUtil {

    private var mEnable = false

    @JvmStatic
    fun setEnable(enable: Boolean) {
        mEnable = enable
    }

    @JvmStatic
    fun i(tag: String?, msg: String?) {
        // Log needs a non-null message, so null is logged as the text "null".
        if (mEnable) Log.i(tag, msg ?: "null")
    }

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        if (mEnable) Log.d(tag, msg ?: "null")
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) {
        if (mEnable) Log.w(tag, msg ?: "null")
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        if (mEnable) Log.e(tag, msg ?: "null")
    }
}
