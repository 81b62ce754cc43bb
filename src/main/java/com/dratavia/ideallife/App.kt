/*
 * Sets up state for each process of the application when it starts, and exposes that state through
 * companion accessors. onCreate runs once in every process. Only the process whose name equals the
 * package name records the Android ID, becomes the default instance, requests runtime permissions
 * and initializes the SDK, WeChat and activity-manager helpers. Every process registers itself by
 * process name and initializes the Wi-Fi helper. Reading default outside the main process, or
 * before its onCreate, throws because the lateinit field is never set there.
 */
package com.dratavia.ideallife

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import com.blankj.utilcode.util.DeviceUtils
import com.dratavia.ideallife.helper.LocationHelper
import com.dratavia.ideallife.helper.WechatHelper
import com.dratavia.ideallife.manager.MrActivityManager
import com.sollenia.sdk.MrSdk
import com.sollenia.sdk.helper.WifiHelper
import com.sollenia.sdk.util.LogUtil
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import java.util.HashMap
import kotlin.system.exitProcess

class App : Application() {
    companion object {
        val default: App
            get() = App.sDefault

        /**
         * Each process holds its own copy of the map, so only the current process's own name is
         * found and any other name gives null.
         */
        fun getInstance(processName: String): App? {
            return App.sInstances.get(processName)
        }

        /**
         * Stays an empty string until the main process's onCreate runs, and stays empty in every
         * other process.
         */
        val deviceId: String
            get() = App.sAndroidId

        public fun exit() {
            exitProcess(0)
        }

        private var sAndroidId: String = ""
        private lateinit var sDefault: App
        private val sInstances: HashMap<String, App> = HashMap<String, App>()
        const val versionCode: Int = 1
        const val versionName: String = "1.1.1"
        /**
         * Unlike the neighbouring constants, this value can be reassigned at runtime.
         */
        public var webVersionName: String = "V0.0.0"
        const val applicationId: String = "com.dratavia.devtool"
    }

    override fun onCreate() {
        super.onCreate()
        // Logging is switched on in every process, before the main-process check.
        LogUtil.setEnable(true)
        if (this.isMainProcess()) {
            App.sAndroidId = DeviceUtils.getAndroidID()
            App.sDefault = this
            // The permission result arrives later through the grant callback, so SDK setup below
            // does not wait for it.
            this.initPermission()
            MrSdk.initialize(this)
            WechatHelper.initialize(this)
            MrActivityManager.initialize(this)
        }
        // Keyed by this process's own name, for example the bare package name in the main process.
        App.sInstances.put(this.getProcessNameCompat(), this)
        WifiHelper.initialize(this)
    }

    public fun isMainProcess(): Boolean {
        // A process with a suffixed name such as package:remote returns false, and so does an
        // empty name from the pre-P lookup.
        return (this.packageName == this.getProcessNameCompat())
    }

    public fun getProcessNameCompat(): String {
        var processName: String = ""
        // From API 28 the framework reports the name directly. Earlier versions scan the running
        // processes for this pid, and the name stays empty if nothing matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName()
        } else {
            val pid: Int = android.os.Process.myPid()
            val am: ActivityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Without a break the last matching entry wins
            for (info in am.runningAppProcesses) {
                if (info.pid == pid) {
                    processName = info.processName
                }
            }
        }
        return processName
    }

    private fun initPermission() {
        val permissions: Array<String> = arrayOf<String>("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION")
        AndPermission.with(this).runtime().permission(permissions).onGranted(object : Action<List<String>> {
            override fun onAction(permissions: List<String>) {
                // Only the location grant triggers follow-up work. Storage grants and any denial
                // are not handled here.
                if (permissions.contains("android.permission.ACCESS_FINE_LOCATION")) {
                    LocationHelper.register()
                }
            }
        }).start()
    }
}
