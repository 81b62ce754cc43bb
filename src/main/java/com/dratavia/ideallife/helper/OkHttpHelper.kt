/*
 * Wraps an OkHttpClient for JSON-style requests, file transfers and a reachability check against a
 * shared base URL. fixUrl joins relative URLs passed to get, post and download(url, file, …) onto
 * the base URL. Results reach callers either through a raw OkHttp Callback or through
 * CallbackManager under a callback id. download(params, …) resolves and bounds the target path
 * first, then hands off to the overload that streams the body to disk with progress reports. The
 * companion builds one default instance lazily, using the server URL from AppConfig.
 */
package com.dratavia.ideallife.helper

import com.dratavia.ideallife.AppConfig
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.manager.SandboxManager
import com.sollenia.sdk.manager.TimerManager
import com.sollenia.sdk.util.GsonUtil
import com.google.gson.JsonObject

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class OkHttpHelper {

    private lateinit var mHttp: OkHttpClient
    /**
     * Empty means no base URL, and fixUrl then returns every URL unchanged.
     */
    private var mBaseUrl = ""

    constructor(http: OkHttpClient) {
        mHttp = http
    }

    @Synchronized
    fun setBaseUrl(url: String) {
        mBaseUrl = url
    }

    @Synchronized
    private fun fixUrl(url: String): String {
        if (mBaseUrl.isEmpty())
            return url
        if (url.isEmpty())
            return mBaseUrl
        if (!(url.startsWith("http://") || url.startsWith("https://")))
            return mBaseUrl.trimEnd('/') + "/" + url.trimStart('/')
        return url
    }

    /**
     * Joins pairs in the map's insertion order and URL-encodes each key and value, so {q: "a b",
     * n: "1"} gives "q=a+b&n=1"; a null or empty map gives an empty string.
     */
    private fun makeQueryParameter(params: LinkedHashMap<String, String>?): String {
        if (params != null) {
            val sb = StringBuilder()
            params.entries.forEach {
                val key = URLEncoder.encode(it.key)
                val value = URLEncoder.encode(it.value)
                sb.append("&$key=$value")
            }
            return sb.toString().trimStart('&')
        }
        return ""
    }

    // Polls the base URL every 500 ms until it answers, up to 5 times, and reports a timeout on the last attempt
    fun checkOnline(callbackId: Int) {
        TimerManager.loop({ index: Long, last: Boolean ->
            if (last)
                CallbackManager.fail(callbackId, "ERR_TIMEOUT", "服务器连接超时")
            else {
                val request = Request.Builder()
                        .url(mBaseUrl)
                        .get()
                        .build()
                try {
                    // Any answer counts as online, whatever its status; a thrown error leaves the
                    // loop to try again.
                    mHttp.newCall(request).execute().close()
                    CallbackManager.success(callbackId)
                    TimerManager.cancel(index)
                } catch (e: Exception) {
                }
            }
        }, 500, 5, false)
    }

    fun get(url: String, callback: Callback) {
        get(url, null, callback)
    }

    fun get(url: String, params: LinkedHashMap<String, String>?, callback: Callback) {
        val queryString = makeQueryParameter(params)

        // The separator is chosen from the caller's url, so "list?p=1" plus q=a yields
        // "…list?p=1&q=a"; with no query string nothing is appended.
        val urlFixed = fixUrl(url) + (if (queryString.isNotEmpty()) (if ('?' in url) "&" else "?") + queryString else "")

        val request = Request.Builder()
                .url(urlFixed)
                .get()
                .build()
        mHttp.newCall(request).enqueue(callback)
    }

    fun post(url: String, params: JsonObject?, callback: Callback) {
        val urlFixed = fixUrl(url)
        // Only a non-empty JsonObject is sent as a JSON body; null or {} posts a zero-length body
        // with no media type.
        if (params != null && params.size() > 0) {
            val body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), params.toString())
            val request = Request.Builder()
                    .url(urlFixed)
                    .addHeader("Content-Type", "application/json;charset:utf-8")
                    .post(body)
                    .build()
            mHttp.newCall(request).enqueue(callback)
        } else {
            val request = Request.Builder()
                    .url(urlFixed)
                    .post(RequestBody.create(null, ByteArray(0)))
                    .build()
            mHttp.newCall(request).enqueue(callback)
        }
    }

    /**
     * Reads url and path from params; a null params or a missing or empty field is reported as
     * invalid parameters before any request starts.
     */
    fun upload(params: JsonObject?, callbackId: Int) {
        val url: String
        val file: File
        val filename: String
        val mediaType: MediaType?
        try {
            if (params == null) throw Exception("参数不能为空")
            url = params.get("url").asString
            val path = params.get("path").asString

            if (url.isEmpty()) throw Exception("")
            if (path.isEmpty()) throw Exception("")

            file = File(path.replace("file://", ""))
            filename = GsonUtil.getString(params.get("fileName"), file.name)
            val mediaTypeStr = GsonUtil.getString(params.get("mediaType"))

            // MediaType.parse gives null for text it can't read, and the part is then built with
            // no media type.
            mediaType = MediaType.parse(mediaTypeStr)
        } catch (e: Exception) {
            CallbackManager.errParamsInvalid(callbackId)
            return
        }

        val requestBody = MultipartBody.Builder()
                .addFormDataPart("file", filename, RequestBody.create(mediaType, file))
                .build()

        val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()
        mHttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                CallbackManager.fail(callbackId, "ERR_NETWORK", "")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The response body text goes to success whatever the HTTP status; a missing
                    // body or a read error becomes a system error.
                    CallbackManager.success(callbackId, response.body()!!.string())
                } catch (e: Exception) {
                    CallbackManager.errSystem(callbackId, e.message.toString())
                }
            }
        })
    }

    fun download(params: JsonObject?, callbackId: Int) {
        val url: String
        val file: File
        try {
            if (params == null) throw Exception("参数不能为空")
            url = GsonUtil.getString(params.get("url"))

            if (url.isEmpty()) throw Exception("")

            val filepath = GsonUtil.getString(params.get("filepath"))
            file = if (filepath.isEmpty()) {
                val filepathDir = GsonUtil.getString(params.get("path"), "/download")
                val filepathName = GsonUtil.getString(params.get("filename"), File(url).name)
                val dir = File(SandboxManager.fillPlaceHolder(filepathDir, params))
                val target = File(dir, filepathName)
                // The filename must not climb out of dir, so a name such as "../x" is refused.
                if (!isInsideDir(dir, target)) throw Exception("")
                target
            } else File(SandboxManager.fillPlaceHolder(filepath, params))
            // The file stays inside the view's sandbox or cache folder
            val roots = listOf(SandboxManager.PLACEHOLDER_SANDBOX, SandboxManager.PLACEHOLDER_CACHE).map { GsonUtil.getString(params.get(it)) }
            // When params sets neither a sandbox root nor a cache root, every file is refused.
            if (roots.none { it.isNotEmpty() && isInsideDir(File(it), file) }) throw Exception("")
        } catch (e: Exception) {
            CallbackManager.errParamsInvalid(callbackId, e.message ?: "")
            return
        }
        download(url, file, callbackId)
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first: "/s/d/../a.txt" counts as
     * inside "/s", but the directory itself does not count as inside itself.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalFile
        var current: File? = file.canonicalFile.parentFile
        while (current != null) {
            if (current == base) return true
            current = current.parentFile
        }
        return false
    }

    fun download(url: String, file: File, callbackId: Int) {
        if (url.isEmpty()) {
            CallbackManager.errParamsInvalid(callbackId, "")
            return
        }

        val urlFixed = fixUrl(url)
        val request = Request.Builder()
                .url(urlFixed)
                .get()
                .build()
        mHttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                CallbackManager.fail(callbackId, "ERR_NETWORK", "")
            }

            override fun onResponse(call: Call, response: Response) {
                // An HTTP error status is a failed download: the file is left as it was
                if (!response.isSuccessful) {
                    response.close()
                    CallbackManager.fail(callbackId, "ERR_NETWORK", "")
                    return
                }
                var inputStream: InputStream? = null
                val buf = ByteArray(2048)
                var length: Int
                var fos: FileOutputStream? = null
                try {
                    // Parent folders are created and any old file is removed before writing, so a
                    // failed write leaves a partial or missing file, not the old one.
                    file.parentFile.mkdirs()
                    if (file.exists())
                        file.delete()
                    inputStream = response.body()!!.byteStream()
                    // contentLength is -1 when the size is unknown, which keeps progress at 0, so
                    // no progress is reported.
                    val total = response.body()!!.contentLength()

                    fos = FileOutputStream(file)
                    var sum: Long = 0
                    var progress = 0
                    while (true) {
                        length = inputStream!!.read(buf)
                        if (length < 0) break
                        fos.write(buf, 0, length)
                        sum += length
                        // Progress is reported only when the whole percent changes: with 10000
                        // bytes in total, the first 2048-byte chunk reports 20.
                        val progressNew = if (total > 0) (sum * 100f / total).toInt() else 0
                        if (progress != progressNew) {
                            CallbackManager.progress(callbackId, progressNew, "DOWNLOADING", "")
                            progress = progressNew
                        }
                    }
                    fos.flush()
                    // Success carries the absolute path of the written file.
                    CallbackManager.success(callbackId, file.absolutePath)
                } catch (e: Exception) {
                    CallbackManager.errSystem(callbackId, e.message.toString())
                } finally {
                    try {
                        // Closing the body stream also releases the response body; close errors
                        // are ignored so that both closes run.
                        inputStream?.close()
                    } catch (e: IOException) {
                    }

                    try {
                        fos?.close()
                    } catch (e: IOException) {
                    }
                }
            }
        })
    }

    companion object {
        internal val TAG = OkHttpHelper::class.java.simpleName
        /**
         * Built on first read with 6-second connect, read and write timeouts, BASIC logging
         * through HttpLogger, and the base URL from AppConfig. The field keeps the instance, so
         * later reads reuse it.
         */
        private var sDefault: OkHttpHelper? = null
                get() {
                    if (field == null) {
                        val client = OkHttpClient.Builder()
                                .connectTimeout(6, TimeUnit.SECONDS)
                                .readTimeout(6, TimeUnit.SECONDS)
                                .writeTimeout(6, TimeUnit.SECONDS)
                                .addInterceptor(HttpLoggingInterceptor(HttpLogger).setLevel(HttpLoggingInterceptor.Level.BASIC))
                                .build()
                        field = OkHttpHelper(client)
                        field!!.setBaseUrl(AppConfig.getServerUrl())
                    }
                    return field!!
                }

        /**
         * Reading sDefault runs its getter, which never returns null, so the !! here cannot fail.
         */
        fun getDefault(): OkHttpHelper {
            return sDefault!!
        }
    }
}
