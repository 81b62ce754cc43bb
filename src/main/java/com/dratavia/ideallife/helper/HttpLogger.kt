/*
 * Sends each line from OkHttp's logging interceptor to the app log under OkHttpHelper's tag.
 */
package com.dratavia.ideallife.helper

import com.sollenia.sdk.util.LogUtil

import okhttp3.logging.HttpLoggingInterceptor

internal object HttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        LogUtil.i(OkHttpHelper.TAG, message)
    }
}
