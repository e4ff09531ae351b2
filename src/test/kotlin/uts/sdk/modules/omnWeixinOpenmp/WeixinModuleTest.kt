/*
 * Robolectric tests for the JS entry points launchMiniProgramByJs, openCustomerServiceChatByJs and
 * isWXAppInstalledByJs. Before each test, setUp builds a live activity and hands it to UTSAndroid.
 * Tests that need the target app register a package named com.tencent.mm in the shadow package
 * manager. launch and openChat call an entry point and record every callback in calls. The tests
 * then check the callback order, and startedWeChat reads the extras of the intent that was
 * started. failure reads back a rejected call's error code and message.
 */
package uts.sdk.modules.omnWeixinOpenmp

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import io.dcloud.uniapp.IUniError
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeixinModuleTest {
    private lateinit var activity: Activity
    /**
     * Holds each callback's name and first argument, in call order. launch and openChat clear it
     * first, so it only ever holds one call's callbacks.
     */
    private val calls = mutableListOf<Pair<String, Any?>>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The module reads its activity from UTSAndroid. tearDown sets it back to null so that no
        // test sees another test's activity.
        UTSAndroid.setUniActivity(activity)
    }

    @After
    fun tearDown() = UTSAndroid.setUniActivity(null)

    /**
     * The default version code is one above 0x28000739, which the customer-service test shows is
     * refused with 9010008, so the default passes that version check.
     */
    private fun installWeChat(versionCode: Long = 0x2800073aL) {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            longVersionCode = versionCode
        })
    }

    /**
     * args[0] is the callback's single value: a result object on success, or an IUniError on fail
     * and complete.
     */
    private fun record(name: String) = UTSCallback { args -> calls.add(name to args[0]) }

    private fun launch(appId: String, userName: String?, path: String? = null, type: Number? = null) {
        calls.clear()
        launchMiniProgramByJs(LaunchMiniProgramOptionsJSONObject().apply {
            this.appId = appId
            this.userName = userName
            this.path = path
            this.miniprogramType = type
            success = record("success")
            fail = record("fail")
            complete = record("complete")
        })
    }

    private fun openChat(appId: String?, corpId: String, url: String) {
        calls.clear()
        openCustomerServiceChatByJs(OpenCustomerServiceChatOptionsJSONObject().apply {
            this.appId = appId
            this.corpId = corpId
            this.url = url
            success = record("success")
            fail = record("fail")
            complete = record("complete")
        })
    }

    /** The one fail, then complete with the same error: its code and message. */
    private fun failure(): Pair<Number, String> {
        assertEquals(listOf("fail", "complete"), calls.map { it.first })
        // Uses assertSame, not assertEquals: complete must receive the very object that fail
        // received.
        assertSame(calls[0].second, calls[1].second)
        val error = calls[0].second as IUniError
        assertEquals("omn-weixin-openmp", error.errSubject)
        return error.errCode to error.errMsg
    }

    private fun startedWeChat(): Intent {
        // Pops the oldest started intent. If nothing was started it is null, and reading its
        // package throws.
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals("com.tencent.mm", intent.`package`)
        return intent
    }

    @Test
    fun launchMiniProgramStartsWeChatWithTheRequest() {
        installWeChat()
        // The spaces around appId and userName are trimmed, so the extras carry gh_abc, not "
        // gh_abc ".
        launch(" wx0123 ", " gh_abc ", "pages/index?id=1", 2)
        assertEquals(listOf("success", "complete"), calls.map { it.first })
        assertEquals(true, (calls[0].second as LaunchMiniProgramResult).success)
        val extras = startedWeChat().extras!!
        assertEquals("gh_abc", extras.getString("userName"))
        assertEquals("pages/index?id=1", extras.getString("path"))
        assertEquals(2, extras.getInt("miniprogramType"))
    }

    @Test
    fun launchChecksItsFieldsInOrderAndTakesMessagesFromTheTable() {
        // Each call fixes one more field. The codes therefore show the order of the checks: appId
        // (blank counts as empty), then userName, then whether the package is installed, then the
        // SDK call.
        launch("  ", "")
        assertEquals(9010001 to "移动应用 AppID 不能为空", failure())
        launch("wx0123", " ")
        assertEquals(9010002 to "小程序原始 ID 不能为空", failure())
        launch("wx0123", "gh_abc")
        assertEquals(9010003 to "未安装微信客户端", failure())

        installWeChat()
        // With the package installed but no activity, the call passes every earlier check and
        // fails at the SDK call with 9010005.
        UTSAndroid.setUniActivity(null)
        launch("wx0123", "gh_abc")
        assertEquals(9010005 to "微信 SDK 调用异常", failure())
    }

    @Test
    fun launchSendsOnlyTypesOneAndTwoAndNoEmptyPath() {
        installWeChat()
        // Pairs of the type passed and the extra expected. Type 1 is kept, while 3, the fraction
        // 1.5 and null all give 0. getInt also returns 0 for a missing key, so 0 here does not
        // tell the two cases apart.
        for ((type, sent) in listOf(1 to 1, 3 to 0, 1.5 to 0, null to 0)) {
            launch("wx0123", "gh_abc", "", type)
            val extras = startedWeChat().extras!!
            assertEquals(sent, extras.getInt("miniprogramType"))
            // An empty path is left out of the extras rather than sent as an empty string.
            assertFalse(extras.containsKey("path"))
        }
    }

    @Test
    fun openCustomerServiceChatStartsWeChatWithCorpIdAndUrl() {
        installWeChat()
        openChat("wx0123", " ww0001 ", "https://work.weixin.qq.com/kfid/kf01")
        assertEquals(listOf("success", "complete"), calls.map { it.first })
        assertEquals(true, (calls[0].second as OpenCustomerServiceChatResult).success)
        val extras = startedWeChat().extras!!
        assertEquals("ww0001", extras.getString("corpId"))
        assertEquals("https://work.weixin.qq.com/kfid/kf01", extras.getString("url"))
    }

    @Test
    fun customerServiceChatChecksFieldsWeChatAndItsVersion() {
        // The checks run in this order: appId (null counts as empty), corpId, url, whether the
        // package is installed, then the version.
        openChat(null, "", "")
        assertEquals(9010001 to "移动应用 AppID 不能为空", failure())
        openChat("wx0123", " ", "")
        assertEquals(9010006 to "企业 ID 不能为空", failure())
        openChat("wx0123", "ww0001", " ")
        assertEquals(9010007 to "客服链接不能为空", failure())
        openChat("wx0123", "ww0001", "https://kf")
        assertEquals(9010003 to "未安装微信客户端", failure())

        installWeChat(0x28000739L)
        openChat("wx0123", "ww0001", "https://kf")
        assertEquals(9010008 to "当前微信版本不支持打开客服", failure())
        // The version check refuses the call before any intent starts, so nothing is waiting to be
        // popped.
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun isWXAppInstalledNeedsAnAppIdAndWeChat() {
        assertFalse(isWXAppInstalledByJs("wx0123"))
        installWeChat()
        assertTrue(isWXAppInstalledByJs("wx0123"))
        // An empty appId gives false even when the package is installed.
        assertFalse(isWXAppInstalledByJs(""))
    }
}
