/*
 * Runs one pass through several modules inside a Robolectric activity, printing each result
 * instead of asserting. It turns on capture protection under the key payment and reads it back. It
 * subscribes to screenshot and capture-state events, then removes both subscriptions. It launches
 * a mini program with success, fail and complete callbacks, and prints the format
 * VideoFormatBuilder builds for 1920x1080 at 4 Mbit/s with no codec. Finally it signs in and sends
 * a text and an image through MessageInputAPI.
 */
package example

import android.app.Activity
import android.os.Looper
import app.video.VideoConfig
import app.video.VideoFormatBuilder
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.hybridapi.api.MessageInputAPI
import io.trtc.tuikit.atomicxcore.hybridapi.bridge.HybridRequest
import io.trtc.tuikit.atomicxcore.hybridapi.json.sharedGson
import io.trtc.tuikit.atomicxcore.impl.message.MessageInputStoreImpl
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.ly028NScreenshot.LyCaptureStateEvent
import uts.sdk.modules.ly028NScreenshot.LyScreenshotEvent
import uts.sdk.modules.ly028NScreenshot.LySecureOptionsJSONObject
import uts.sdk.modules.ly028NScreenshot.enableSecureByJs
import uts.sdk.modules.ly028NScreenshot.isSecureEnabledByJs
import uts.sdk.modules.ly028NScreenshot.onCaptureStateChangeByJs
import uts.sdk.modules.ly028NScreenshot.onScreenshotByJs
import uts.sdk.modules.omnWeixinOpenmp.LaunchMiniProgramFail
import uts.sdk.modules.omnWeixinOpenmp.LaunchMiniProgramOptionsJSONObject
import uts.sdk.modules.omnWeixinOpenmp.LaunchMiniProgramResult
import uts.sdk.modules.omnWeixinOpenmp.launchMiniProgramByJs

/**
 * The start: plays the host program and the script side. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Runs every task queued on the main looper, so work posted by a call has happened before the
     * next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Done before every module call below, none of which is given an activity of its own.
        UTSAndroid.setUniActivity(activity)

        val secure = enableSecureByJs(LySecureOptionsJSONObject().apply { key = "payment" })
        // Drained before the state is printed and read back.
        idle()
        println("enableSecureByJs(payment) -> ok=${secure.ok} errMsg=${secure.errMsg}")
        println("isSecureEnabledByJs(payment) -> ${isSecureEnabledByJs("payment")}")

        val shot = onScreenshotByJs(UTSCallback { args ->
            println("screenshot at ${(args[0] as LyScreenshotEvent).timestamp}")
        })
        println("onScreenshotByJs -> subscription ${shot.id}")
        val capture = onCaptureStateChangeByJs(UTSCallback { args ->
            println("capture state -> captured=${(args[0] as LyCaptureStateEvent).captured}")
        })
        // Drained while both subscriptions are live, so anything they posted runs before they are
        // removed.
        idle()
        println("onCaptureStateChangeByJs -> subscription ${capture.id}")
        capture.remove()
        shot.remove()

        launchMiniProgramByJs(LaunchMiniProgramOptionsJSONObject().apply {
            appId = "wx0123456789abcdef"
            userName = "gh_0123456789ab"
            path = "pages/index/index"
            success = UTSCallback { args -> println("launchMiniProgram success=${(args[0] as LaunchMiniProgramResult).success}") }
            fail = UTSCallback { args ->
                val error = args[0] as LaunchMiniProgramFail
                println("launchMiniProgram fail ${error.errCode} ${error.errMsg} (${error.errSubject})")
            }
            complete = UTSCallback { println("launchMiniProgram complete") }
        })

        val config = VideoConfig().apply {
            alignVideoWidth = 1920
            alignVideoHeight = 1080
            videoBitrate = 4_000_000
        }
        println("buildFormat -> ${VideoFormatBuilder(null, config).buildFormat()}")

        // The sign-in result is only printed; the sends below do not wait for onSuccess.
        LoginStore.shared.login(activity, 1400000001, "alice", "alice-sig",
            onSuccess = { println("login -> ${LoginStore.shared.loginState.loginUserInfo.value}") },
            onError = { code, message -> println("login failed $code $message") })
        val store = MessageInputStoreImpl("bob", ConversationType.C2C)
        val api = MessageInputAPI(activity)
        // A 64-byte file of bytes 0 to 63 gives the image send a real local path.
        val image = File(activity.filesDir, "photo.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        for (payload in listOf("""{"type":"text","text":"hello"}""", """{"type":"image","imagePath":"${image.absolutePath}"}""")) {
            // Wraps each payload as sendMessage params and parses the JSON into a HybridRequest
            // with sharedGson.
            val request = sharedGson.fromJson("""{"api":"sendMessage","params":{"payload":$payload}}""", HybridRequest::class.java)
            var answer: String? = null
            api.callAPI(store, request) { answer = it }
            // callAPI answers through its callback, so this loop drains the main looper and sleeps
            // until an answer arrives, with no timeout.
            while (answer == null) {
                idle()
                Thread.sleep(10)
            }
            println("sendMessage $payload -> $answer")
        }
    }
}
