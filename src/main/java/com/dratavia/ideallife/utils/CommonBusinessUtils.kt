/*
 * Answers whether an app with a given package name is installed, by delegating to
 * AndroidUtil.isAppInstalled.
 */
package com.dratavia.ideallife.utils

import android.content.Context
import com.sollenia.sdk.util.AndroidUtil

object CommonBusinessUtils {
    fun isApplicationAvailable(context: Context, packageName: String): Boolean = AndroidUtil.isAppInstalled(context, packageName)
}
