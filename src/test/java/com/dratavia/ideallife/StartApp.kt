package com.dratavia.ideallife

import com.dratavia.ideallife.helper.OkHttpHelper
import com.dratavia.ideallife.view.BaseWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.backend.Backend

/**
 * The start (README): plays the host. Starts the backend stand-in and points the app at it (the pom
 * points the reachability check at 127.0.0.1), starts App and MainActivity, runs the page side of
 * the bridge and prints its answers.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = Backend().apply { start() }
        OkHttpHelper.getDefault().setBaseUrl(backend.url())
        val (activity, page) = Page.startMain()
        println("main page: " + shadowOf(activity.findViewById<BaseWebView>(R.id._web)).lastLoadedUrl)
        println("jsbridge.environment: " + page.js("jsbridge.environment") + ", jsbridge.appId(): " + page.js("jsbridge.appId()"))
        for (action in listOf("app.version", "app.id", "app.web.type", "app.web.version", "device.os", "device.model",
                "network.type", "screen.widthPixels", "screen.heightPixels", "padding.top")) {
            println("jsbridge.send $action -> " + page.exec(action))
        }
        backend.shutdown()
    }
}
