/*
 * Checks the two pay actions a page reaches through $jssdk. For app.callWeiXinPay, the order
 * leaves as an intent to the WeChat pay entry, and the page's promise settles only when a pay
 * answer arrives through WXPayEntryActivity. For app.callAliPay, the promise settles from the
 * status that PayTask answers with. Each test opens the main screen and sends without waiting. It
 * then lets idle() run the looper and checks the started intent, or reads the outcome through
 * Page.result.
 */
package com.dratavia.ideallife

import android.content.ComponentName
import com.alipay.sdk.app.PayTask
import com.dratavia.ideallife.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_COMM
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayTest {
    private val order = "{partnerid: 'p1', prepayid: 'wx1', noncestr: 'n1', timestamp: '1700000000', package: 'Sign=WXPay', sign: 's1'}"

    /**
     * PayTask's answer outlives a single test. Resetting it to nulls after each one gives the next
     * test the unpaid case that aliPayUnpaidRejectsThePage expects.
     */
    @After
    fun unpaid() = PayTask.setAnswer(null, null, null)

    @Test
    fun weixinPayHandsTheOrderToWechat() {
        installApp("com.tencent.mm", "com.tencent.mm.plugin.PayEntry")
        val (activity, page) = mainScreen()
        page.send("app.callWeiXinPay", order)
        idle()
        val i = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.plugin.PayEntry"), i.component)
        // The order's package field arrives as the packagevalue extra. Every other key keeps its
        // own name after the _wxapi_payreq_ prefix.
        assertEquals(listOf("p1", "wx1", "n1", "1700000000", "Sign=WXPay", "s1"),
            listOf("partnerid", "prepayid", "noncestr", "timestamp", "packagevalue", "sign").map { i.getStringExtra("_wxapi_payreq_$it") })
    }

    @Test
    fun weixinPayWithoutSignOrWechatSendsNothing() {
        val (activity, page) = mainScreen()
        page.send("app.callWeiXinPay", order)
        idle()
        // The first send ran with no WeChat installed. This one has WeChat but an order without
        // sign, and neither send starts an activity.
        installApp("com.tencent.mm", "com.tencent.mm.plugin.PayEntry")
        page.send("app.callWeiXinPay", order.replace(", sign: 's1'", ""))
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun weixinPayAnswerReachesThePage() {
        installApp("com.tencent.mm", "com.tencent.mm.plugin.PayEntry")
        val (_, page) = mainScreen()
        val paid = page.send("app.callWeiXinPay", order)
        idle()
        wechatAnswers(PayResp(), WXPayEntryActivity::class.java)
        assertTrue(page.result(paid)["ok"].asBoolean)
        val cancelled = page.send("app.callWeiXinPay", order)
        idle()
        wechatAnswers(PayResp().apply { errCode = ERR_USER_CANCEL }, WXPayEntryActivity::class.java)
        assertEquals("CANCEL", page.result(cancelled).code)
    }

    @Test
    fun weixinPayAnswerGoesToTheWebViewThatPaid() {
        mainScreen()
        val link = startLink().second
        val k = link.send("app.callWeiXinPay", order)
        idle()
        // A sign-in answer at the pay entry is not the payment's.
        wechatAnswers(SendAuth.Resp(), WXPayEntryActivity::class.java)
        // The call is still pending because a SendAuth.Resp at the pay entry does not settle a
        // payment. The following PayResp with ERR_COMM settles the link page's call as FAILURE.
        assertTrue(link.pending(k))
        wechatAnswers(PayResp().apply { errCode = ERR_COMM }, WXPayEntryActivity::class.java)
        assertEquals("FAILURE", link.result(k).code)
    }

    @Test
    fun aliPayUnpaidRejectsThePage() {
        val (_, page) = mainScreen()
        assertEquals("FAILURE", page.result(page.send("app.callAliPay", "{order: 'app_id%3D1%26sign%3Dx'}")).code)
    }

    @Test
    fun aliPayResults() {
        val (_, page) = mainScreen()
        PayTask.setAnswer("9000", "{}", "")
        assertTrue(page.result(page.send("app.callAliPay", "{order: 'o'}"))["ok"].asBoolean)
        PayTask.setAnswer("5000", "", "重复请求")
        assertEquals("FAILURE", page.result(page.send("app.callAliPay", "{order: 'o'}")).code)
        // Other statuses only tell the user.
        PayTask.setAnswer("4000", "", "系统繁忙")
        val k = page.send("app.callAliPay", "{order: 'o'}")
        // Status 4000 leaves the promise unsettled, so the test waits for the toast instead of the
        // result.
        Page.waitFor { ShadowToast.getTextOfLatestToast() == "支付失败" }
        assertTrue(page.pending(k))
    }
}
