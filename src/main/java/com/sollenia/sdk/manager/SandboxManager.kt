/*
 * Creates directories and file paths under the app's internal cache folder. It also resolves path
 * templates that carry sandbox or cache placeholders, using a JSON parameter object.
 * buildNewCacheFilePath names each new file from the current time plus a read-and-increment
 * counter. fillPlaceHolder substitutes a placeholder value or places a plain relative path under
 * the cache directory.
 */
package com.sollenia.sdk.manager

import com.blankj.utilcode.util.PathUtils
import com.google.gson.JsonObject
import com.sollenia.sdk.util.GsonUtil

import java.io.File

object SandboxManager {
    // Returns the current count, then increments it
    private var mCount = 0
        get() = run {
            field++
            field - 1
        }

    const val LOCALHOST_SANDBOX = "http://sandbox.localhost"

    const val LOCALHOST_CACHE = "http://cache.localhost"

    const val PLACEHOLDER_SANDBOX = "{SANDBOX}"

    const val PLACEHOLDER_CACHE = "{CACHE}"

    fun getCacheDir(dirName: String = ""): String {
        var path = PathUtils.getInternalAppCachePath() + "/SandboxManager/"
        if (dirName.isNotEmpty()) {
            // Leading slashes and backslashes are trimmed. The doubled separator left after the
            // base path's trailing "/" is collapsed by File, so "/img" ends in
            // ".../SandboxManager/img".
            path += File.separator + dirName.trimStart('/', '\\')
        }
        val dir = File(path)
        // mkdirs runs on every call and its result is ignored, so an existing directory is fine.
        dir.mkdirs()
        return dir.absolutePath
    }

    fun buildNewCacheFilePath(extension: String): String {
        val dir = getCacheDir()
        // Each read of mCount advances it, so two paths built in the same millisecond T become
        // "T-0" and "T-1".
        var target = dir + String.format("/%d-%d", System.currentTimeMillis(), mCount)
        if (extension.isNotEmpty()) {
            // Both "png" and ".png" produce a name ending in ".png".
            if (!extension.startsWith(".")) {
                target += "."
            }
            target += extension
        }
        return target
    }

    fun fillPlaceHolder(path: String, params: JsonObject?): String {
        var result = path
        params?.let {
            val sandbox = GsonUtil.getString(it.get(PLACEHOLDER_SANDBOX))
            // The sandbox value wins only when it is non-empty and the path contains its
            // placeholder; in every other case the cache branch is tried.
            if (sandbox.isNotEmpty() && result.contains(PLACEHOLDER_SANDBOX)) {
                result = result.replace(PLACEHOLDER_SANDBOX, sandbox)
            } else {
                val cache = GsonUtil.getString(it.get(PLACEHOLDER_CACHE))
                if (cache.isNotEmpty()) {
                    result = if (result.contains(PLACEHOLDER_CACHE)) {
                        result.replace(PLACEHOLDER_CACHE, cache)
                    } else {
                        // With no cache placeholder, the path is treated as relative to the cache
                        // value, so "a.jpg" becomes "<cache>/a.jpg". Null params, or an empty
                        // cache value, returns the path unchanged.
                        File(cache, result).absolutePath
                    }
                }
            }
        }
        return result
    }
}
