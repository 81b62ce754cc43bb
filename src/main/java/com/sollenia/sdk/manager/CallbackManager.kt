/*
 * Keeps pending callbacks in a map keyed by small integer ids so an asynchronous result can be
 * delivered later by id. build registers a callback and returns its id. success and fail each
 * deliver at most once and then drop the entry, while progress delivers without dropping it. Every
 * entry point locks this object, and the error helpers only pick a code for fail.
 */
package com.sollenia.sdk.manager

import android.util.SparseArray

object CallbackManager {
    interface Callback {
        fun onSuccess(result: Any?)

        fun onFailed(code: String, message: String) {}

        fun onProgress(progress: Int, code: String, message: String) {}
    }

    private val mCallbackMap = SparseArray<Callback>()
    private var mId = 0

    @Synchronized
    fun build(callback: Callback): Int {
        // Ids run from 1 to 10000 and then wrap, so 10000 is followed by 1; if id 1 is still
        // pending at that point, put replaces its callback.
        mId++
        if (mId > 10000) {
            mId = 1
        }
        mCallbackMap.put(mId, callback)
        return mId
    }

    @Synchronized
    fun success(id: Int, result: Any? = null) {
        mCallbackMap.get(id)?.onSuccess(result)
        // Removal follows delivery, so a second success or fail for the same id, or any unknown
        // id, does nothing.
        mCallbackMap.remove(id)
    }

    @Synchronized
    fun fail(id: Int, code: String = "FAILURE", message: String = "操作失败") {
        mCallbackMap.get(id)?.onFailed(code, message)
        mCallbackMap.remove(id)
    }

    @Synchronized
    fun cancel(id: Int, message: String = "用户取消") {
        // Each helper calls fail while already holding the lock, which works because the lock is
        // reentrant.
        fail(id, "CANCEL", message)
    }

    @Synchronized
    fun errBusy(id: Int, message: String = "正在忙") {
        fail(id, "ERR_BUSY", message)
    }

    @Synchronized
    fun errNotReady(id: Int, message: String = "未就绪") {
        fail(id, "ERR_NOT_READY", message)
    }

    @Synchronized
    fun errOffline(id: Int, message: String = "离线") {
        fail(id, "ERR_OFFLINE", message)
    }

    @Synchronized
    fun errSystem(id: Int, message: String = "系统错误") {
        fail(id, "ERR_SYSTEM", message)
    }

    @Synchronized
    fun errParamsInvalid(id: Int, message: String = "无效参数") {
        fail(id, "ERR_PARAMS_INVALID", message)
    }

    @Synchronized
    fun errNoPermission(id: Int, message: String = "没有权限") {
        fail(id, "ERR_NO_PERMISSION", message)
    }

    @Synchronized
    fun progress(id: Int, progress: Int, code: String, message: String) {
        // The entry stays registered, so any number of progress updates can come before the final
        // success or fail.
        mCallbackMap.get(id)?.onProgress(progress, code, message)
    }
}
