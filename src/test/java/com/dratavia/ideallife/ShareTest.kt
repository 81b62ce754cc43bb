/*
 * Sends the share.* bridge calls from a main-screen page and inspects the intent each one starts.
 * Before every test, mainScreen() supplies a new activity and page. Valid calls end in an
 * ACTION_SEND intent whose extras carry the scene, subject, text, stream and thumbnail;
 * share.picker first opens a dialog and sends only after an item is chosen, while invalid
 * parameters return an error and start nothing.
 */
package com.dratavia.ideallife

import android.content.Intent
import android.net.Uri
import com.dratavia.ideallife.activity.MainActivity
import com.umeng.socialize.ShareAction.EXTRA_SCENE
import com.umeng.socialize.ShareAction.EXTRA_THUMB
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private lateinit var activity: MainActivity
    private lateinit var page: Page
    /**
     * Each read takes the next started intent off the activity's shadow queue, so two reads give
     * two different intents, or null when nothing was started.
     */
    private val sent get() = shadowOf(activity).nextStartedActivity

    @Before
    fun start() {
        mainScreen().let { activity = it.first; page = it.second }
    }

    @Test
    fun friendsGetTheLinkInWechat() {
        // Content and url are joined by a newline as the text; the title becomes the subject and
        // the thumb url travels as its own extra.
        page.data("share.wechat.friends", "{type: 'link', url: 'https://a.test/p', title: 'T', content: 'C', thumb: 'https://a.test/t.png'}")
        sent.run {
            assertEquals(listOf(Intent.ACTION_SEND, "com.tencent.mm", "friends", "T", "C\nhttps://a.test/p", "https://a.test/t.png"),
                listOf(action, `package`, getStringExtra(EXTRA_SCENE), getStringExtra(Intent.EXTRA_SUBJECT), getStringExtra(Intent.EXTRA_TEXT), getStringExtra(EXTRA_THUMB)))
        }
    }

    @Test
    fun timelineImageAndFavoriteLinkWithoutThumb() {
        page.data("share.wechat.timeline", "{type: 'image', url: 'file:///sdcard/a.png', title: 'S', content: 'X'}")
        sent.run {
            assertEquals(listOf("timeline", "S", "X"), listOf(getStringExtra(EXTRA_SCENE), getStringExtra(Intent.EXTRA_SUBJECT), getStringExtra(Intent.EXTRA_TEXT)))
            // An image share sends the file url as EXTRA_STREAM, while content still fills the
            // text.
            assertEquals(Uri.parse("file:///sdcard/a.png"), getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        page.data("share.wechat.favorite", "{type: 'link', url: 'https://a.test/p'}")
        sent.run {
            assertEquals("favorite", getStringExtra(EXTRA_SCENE))
            // No thumb given means no thumb extra at all, not an empty one.
            assertFalse(hasExtra(EXTRA_THUMB))
        }
    }

    @Test
    fun pickerSharesToTheChosenScene() {
        page.data("share.picker", "{type: 'link', url: 'https://a.test/p'}")
        // Nothing is sent before an item is chosen; item 1 of the dialog is the timeline scene.
        assertNull(sent)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("timeline", sent.getStringExtra(EXTRA_SCENE))
    }

    @Test
    fun invalidParamsShareNothing() {
        // A link without url, an image without url, an undefined argument and an unsupported type
        // are each paired by zip with the message they must return.
        for ((call, message) in listOf("share.wechat.friends" to "{type: 'link', title: 'no url'}", "share.wechat.timeline" to "{type: 'image'}",
                "share.wechat.favorite" to "undefined", "share.picker" to "{type: 'video', url: 'https://a.test/v'}").zip(listOf("无效参数", "无效参数", "无效参数", "不支持该type"))) {
            val r = page.exec(call.first, call.second)
            assertEquals("ERR_PARAMS_INVALID" to message, r.code to r["error"].asJsonObject["message"].asString)
        }
        // Neither an intent nor a picker dialog came from any of the four calls.
        assertNull(sent)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
