/*
 * Checks sign-in through the bridge: the page sends wechat.auth or qq.auth, the test plays the
 * other app's answer, and the result the page gets is compared. wechatAnswers delivers a WeChat
 * response object, while qqAnswers feeds an activity result back for the intent the login started.
 * The tests cover success data, the mapping of error codes, refusing a second QQ login while one
 * is pending, the timeout when QQ's answer is lost, and refusing QQ login outside the main screen.
 */
package com.dratavia.ideallife

import android.app.Activity
import android.content.Intent
import com.dratavia.ideallife.activity.LinkActivity
import com.dratavia.ideallife.activity.MainActivity
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.*
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.tauth.Tencent
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var activity: MainActivity
    private lateinit var page: Page

    @Before
    fun start() {
        mainScreen().let { activity = it.first; page = it.second }
    }

    /** Plays the QQ app returning to the login it was started for. */
    private fun qqAnswers(result: Int, data: Intent?) {
        // Lets pending main-looper work run so the login has started its activity before it is
        // read.
        idle()
        val req = shadowOf(activity).nextStartedActivityForResult
        // The login must have been started for a result, with request code 11101, in the QQ
        // package.
        assertEquals(11101 to "com.tencent.mobileqq", req.requestCode to req.intent.`package`)
        shadowOf(activity).receiveResult(req.intent, result, data)
    }

    /**
     * Answers for id "1" carry openid O1 and access_token T1, which the page sees as openId and
     * accessToken.
     */
    private fun qqOk(id: String) = Intent().putExtra("openid", "O$id").putExtra("access_token", "T$id")

    @Test
    fun wechatAuthGivesThePageTheCode() {
        installApp("com.tencent.mm")
        val k = page.send("wechat.auth")
        idle()
        shadowOf(app).nextStartedActivity.run {
            // The request must name the scope snsapi_userinfo and the state STATE.
            assertEquals(listOf("com.tencent.mm", "snsapi_userinfo", "STATE"),
                listOf(component!!.packageName, getStringExtra("_wxapi_sendauth_req_scope"), getStringExtra("_wxapi_sendauth_req_state")))
        }
        wechatAnswers(SendAuth.Resp().apply { code = "C1"; state = "STATE"; country = "CN"; lang = "zh_CN" })
        // All four response fields reach the page's data unchanged.
        assertEquals(JsonParser.parseString("{code: 'C1', state: 'STATE', country: 'CN', lang: 'zh_CN'}"), page.result(k)["data"])
    }

    @Test
    fun wechatAuthErrors() {
        val k = page.send("wechat.auth")
        idle()
        // A share's answer is not the sign-in's.
        wechatAnswers(SendMessageToWX.Resp().apply { errCode = ERR_USER_CANCEL })
        // The request stays open after that answer.
        assertTrue(page.pending(k))
        for ((err, code) in listOf(ERR_AUTH_DENIED to "ERR_NOT_AUTH", ERR_USER_CANCEL to "CANCEL", ERR_SENT_FAILED to "FAILURE",
                ERR_UNSUPPORT to "ERR_NONSUPPORT", ERR_COMM to "ERR_SDK", -99 to "ERR_UNKNOWN")) {
            // The denied case answers the still-open k; every later case sends a new request
            // first.
            val a = if (err == ERR_AUTH_DENIED) k else page.send("wechat.auth").also { idle() }
            wechatAnswers(SendAuth.Resp().apply { errCode = err })
            assertEquals(code, page.result(a).code)
        }
    }

    @Test
    fun qqAuthGivesThePageTheToken() {
        installApp("com.tencent.mobileqq")
        val k = page.send("qq.auth")
        qqAnswers(Activity.RESULT_OK, qqOk("1"))
        assertEquals(JsonParser.parseString("{openId: 'O1', accessToken: 'T1'}"), page.result(k)["data"])
    }

    @Test
    fun qqAuthOneAtATime() {
        assertEquals("ERR_SDK", page.exec("qq.auth").code) // no QQ app
        installApp("com.tencent.mobileqq")
        val a = page.send("qq.auth")
        // A second login while the first is open is refused at once with ERR_BUSY.
        assertEquals("ERR_BUSY", page.exec("qq.auth").code)
        qqAnswers(Activity.RESULT_CANCELED, null)
        assertEquals("CANCEL", page.result(a).code)
        val b = page.send("qq.auth")
        // RESULT_OK carrying error fields still ends as ERR_SDK.
        qqAnswers(Activity.RESULT_OK, Intent().putExtra("error", "denied").putExtra("error_code", 100))
        assertEquals("ERR_SDK", page.result(b).code)
    }

    @Test
    fun qqAuthTimesOutOnlyWithoutAnAnswer() {
        installApp("com.tencent.mobileqq")
        page.send("qq.auth")
        qqAnswers(Activity.RESULT_CANCELED, null)
        // A new login right after a cancel is not ended by the cancelled one's timer.
        val k = page.send("qq.auth")
        idle()
        // Real time passes, with the looper run on both sides, so any timer left by the cancelled
        // login can fire before k is checked.
        Thread.sleep(5500)
        idle()
        assertTrue(page.pending(k))
        // QQ returns, but the SDK has lost the login (as after the process was recreated): no answer within 5 s.
        Tencent::class.java.getDeclaredField("sLoginListener").apply { isAccessible = true }.set(null, null)
        qqAnswers(Activity.RESULT_OK, qqOk("2"))
        // The wait given here is longer than the login's timeout.
        assertEquals("ERR_TIMEOUT", page.result(k, 8000).code)
    }

    @Test
    fun qqAuthNeedsTheMainScreen() {
        page.send("nav.link", "{url: 'https://a.test/'}")
        idle()
        // Opens the LinkActivity that nav.link started, using the same intent.
        val link = Robolectric.buildActivity(LinkActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // A page in a link screen gets ERR_NO_PERMISSION for qq.auth.
        assertEquals("ERR_NO_PERMISSION", Page.of(link.findViewById(R.id._web)).init().exec("qq.auth").code)
    }
}
