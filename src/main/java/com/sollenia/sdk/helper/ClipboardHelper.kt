/*
 * Reads and writes plain text on the system clipboard through a ClipboardManager looked up once
 * from the application context. Until initialize runs, get returns "" and set and clear do
 * nothing.
 */
package com.sollenia.sdk.helper

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build

object ClipboardHelper {

    private var mManager: ClipboardManager? = null

    fun initialize(context: Context) {
        // Uses the application context, so the stored manager does not keep an activity alive.
        mManager = context.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * Reads only the first clip item. A clip with no text, such as a URI-only item, gives "".
     */
    fun get(): String {
        val clip = mManager?.primaryClip
        if (clip == null || clip.itemCount == 0) return ""
        return clip.getItemAt(0).text?.toString() ?: ""
    }

    fun set(text: String) {
        mManager?.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    /**
     * On Android P and later the clip is removed. Older versions replace it with an empty text
     * clip.
     */
    fun clear() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mManager?.clearPrimaryClip()
        } else {
            set("")
        }
    }
}
