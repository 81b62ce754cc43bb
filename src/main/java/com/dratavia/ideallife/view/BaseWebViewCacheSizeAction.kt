package com.dratavia.ideallife.view

internal class BaseWebViewCacheSizeAction(
    val view: BaseWebView,
    val sessionId: Int
) : () -> Unit {

    override fun invoke() {
        // Walking the directories can take a while, so it runs off the UI thread.
        Thread(BaseWebViewCacheSizeTask(this)).start()
    }
}
