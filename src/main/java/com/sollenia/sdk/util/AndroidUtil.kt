/*
 * Reports whether a package with the given name appears among the installed packages.
 */
package com.sollenia.sdk.util

import android.content.Context

object AndroidUtil {

    /**
     * 判断APP是否安装
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        try {
            val packages = context.packageManager.getInstalledPackages(0)
            packages.forEach {
                // Names compare case-insensitively, and any exception from the package query ends
                // in false.
                if(it.packageName.equals(packageName, true)) {
                    return true
                }
            }
        } catch (e: Exception) { }
        return false
    }

}
