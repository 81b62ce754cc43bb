package com.dratavia.ideallife

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper.getMainLooper
import com.dratavia.ideallife.activity.LinkActivity
import com.dratavia.ideallife.activity.MainActivity
import com.dratavia.ideallife.helper.OkHttpHelper
import com.dratavia.ideallife.wxapi.WXEntryActivity
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.security.MessageDigest
import java.time.Duration

val JsonObject.code: String get() = this["error"].asJsonObject["code"].asString

val app get() = RuntimeEnvironment.getApplication()

fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Installs a package; the WeChat app also gets its signature (the SDK checks it) and, if given, its pay entry. */
fun installApp(pkg: String, payEntry: String? = null) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
    packageName = pkg
    applicationInfo = ApplicationInfo().apply { packageName = pkg; metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", payEntry) } }
    if (pkg == "com.tencent.mm") signatures = arrayOf(Signature(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
        .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String))
})

/** Plays the WeChat app answering the app through [entry], its WXEntryActivity or WXPayEntryActivity. */
fun wechatAnswers(resp: BaseResp, entry: Class<out Activity> = WXEntryActivity::class.java) {
    val pkg = "com.tencent.mm"
    val version = 638058496
    val sum = MessageDigest.getInstance("MD5").digest("$version${pkg}mMcShCsTr".substring(1, 9).toByteArray())
        .joinToString("") { "%02x".format(it) }
    Robolectric.buildActivity(entry, Intent(app, entry)
        .putExtras(Bundle().also { resp.toBundle(it) }).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        .putExtra("_mmessage_appPackage", pkg).putExtra("_mmessage_sdkVersion", version).putExtra("_mmessage_checksum", sum.toByteArray())).setup()
}

/** Page.startMain, with the activities started on the way (the permission request) set aside. */
fun mainScreen() = Page.startMain().also { shadowOf(app).clearNextStartedActivities() }

/** Page.launchMain with the updater's check going to a closed local port, so it ends at once. */
internal fun startOffline(intent: Intent? = null): Pair<ActivityController<MainActivity>, Page> {
    OkHttpHelper.getDefault().setBaseUrl("http://127.0.0.1:1")
    return Page.launchMain(intent)
}

internal fun startLink(): Pair<Activity, Page> {
    val i = Intent(app, LinkActivity::class.java).putExtra("EXTRA_PARAMS", """{"url":"http://127.0.0.1/","title":"t"}""")
    val a = Robolectric.buildActivity(LinkActivity::class.java, i).setup().get()
    return a to Page.of(a.findViewById(R.id._web)).init()
}
