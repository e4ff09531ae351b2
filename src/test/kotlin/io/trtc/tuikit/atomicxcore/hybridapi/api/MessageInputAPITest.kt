/*
 * Drives MessageInputAPI.callAPI with JSON requests parsed by sharedGson, and checks both the JSON
 * answers and the messages actually sent. RecordingStore wraps a real MessageInputStoreImpl for
 * user bob and keeps every message it reports as sent. signIn logs alice in before each test. The
 * tests cover text sends, media paths in several forms copied into one hash-named cache file, and
 * alternative parameter keys. They also cover failure answers.
 */
package io.trtc.tuikit.atomicxcore.hybridapi.api

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import org.robolectric.RuntimeEnvironment
import com.tencent.imsdk.v2.V2TIMManager
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FaceMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.ImageMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.SendMessageCall
import io.trtc.tuikit.atomicxcore.api.message.SendMessageOption
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.VideoMessagePayload
import io.trtc.tuikit.atomicxcore.hybridapi.bridge.HybridRequest
import io.trtc.tuikit.atomicxcore.hybridapi.json.sharedGson
import io.trtc.tuikit.atomicxcore.impl.message.MessageInputStoreImpl
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageInputAPITest {
    /** Another app's files by content uri: their display name (their bytes are registered with the resolver). */
    class SharedFiles : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** Hands each send to the store and keeps the message it gives back. */
    private class RecordingStore(private val store: MessageInputStore) : MessageInputStore {
        /**
         * Only successful sends are recorded; a failure goes to onError and leaves the list alone.
         */
        val sent = mutableListOf<MessageInfo>()

        override fun sendMessage(payload: SendMessagePayload, option: SendMessageOption?) =
            SendMessageCall { onSuccess, onError ->
                store.sendMessage(payload, option).enqueue(onSuccess = { sent.add(it); onSuccess(it) }, onError = onError)
            }
    }

    private val context: Application = RuntimeEnvironment.getApplication()
    private val api by lazy { MessageInputAPI(context) }
    private val store = RecordingStore(MessageInputStoreImpl("bob", ConversationType.C2C))
    /**
     * A getter, so each access rebuilds the path; sent media are expected to be copied into
     * hybrid_media under the external cache.
     */
    private val cacheDir get() = File(context.externalCacheDir, "hybrid_media")

    @Before
    fun signIn() {
        // Results are ignored; later checks expect sender alice, and the failure test clears the
        // signed-in user itself.
        LoginStore.shared.login(context, 1400000001, "alice", "sig", onSuccess = {}, onError = { _, _ -> })
    }

    /**
     * Drains the main looper for up to 10 seconds waiting for the answer, then parses it as a
     * plain map. Gson reads JSON numbers there as Double, hence 0.0 and 6017.0 below.
     */
    private fun call(json: String): Map<*, *> {
        var answer: String? = null
        api.callAPI(store, sharedGson.fromJson(json, HybridRequest::class.java)) { answer = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return sharedGson.fromJson(answer, Map::class.java)
    }

    /**
     * Splices the option object after the payload only when one is given, e.g. params
     * {"payload":…,"option":{"needReadReceipt":true}}.
     */
    private fun send(payload: String, option: String? = null) =
        call("""{"api":"sendMessage","params":{"payload":$payload${option?.let { ",\"option\":$it" } ?: ""}}}""")

    private fun ok(answer: Map<*, *>) = assertEquals(mapOf("code" to 0.0, "message" to "success"), answer)

    /**
     * Writes bytes 0, 1, 2 and so on, wrapping as signed bytes past 127, so each test file has a
     * known length.
     */
    private fun file(name: String, bytes: Int) = File(context.filesDir, name).apply { writeBytes(ByteArray(bytes) { it.toByte() }) }

    /**
     * Expected cache file name: the upper-case hex SHA-256 of the file's bytes, 64 digits, then a
     * dot and the extension.
     */
    private fun cachedName(file: File, ext: String) =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02X".format(it) } + "." + ext

    @Test
    fun sendMessageSendsTheTextAndAnswersSuccess() {
        ok(send("""{"type":"text","text":"hello"}""", """{"needReadReceipt":true}"""))
        // The payload may also arrive as a JSON string holding the object, with its type in upper
        // case.
        ok(send("\"{\\\"type\\\":\\\"TEXT\\\",\\\"text\\\":\\\"again\\\"}\""))

        val (first, second) = store.sent
        assertEquals(TextMessagePayload("hello"), first.payload)
        assertEquals(MessageStatus.SEND_SUCCESS, first.status)
        assertEquals("bob", first.conversationId)
        assertEquals(ConversationType.C2C, first.conversationType)
        assertEquals("alice", first.sender.userID)
        assertTrue(first.isSelf && first.needReadReceipt)
        assertEquals(TextMessagePayload("again"), second.payload)
        // Successive sends into one conversation are expected to get successive sequence numbers.
        assertEquals(first.messageSequence + 1, second.messageSequence)
    }

    @Test
    fun imagesAreCopiedOnceIntoTheCacheAndSentFromThere() {
        val image = file("photo.png", 300)
        val cached = File(cacheDir, cachedName(image, "png")).absolutePath
        Robolectric.setupContentProvider(SharedFiles::class.java, "test.files")
        // The content uri serves the same bytes as the file, so it hashes to the same cache name.
        shadowOf(context.contentResolver).registerInputStreamSupplier(Uri.parse("content://test.files/photo.png")) { image.inputStream() }

        for (path in listOf(image.absolutePath, "file://${image.absolutePath}", "content://test.files/photo.png", cached)) {
            ok(send("""{"type":"image","imagePath":"$path","imageWidth":640}"""))
            val payload = store.sent.last().payload as ImageMessagePayload
            assertEquals(cached, payload.originalImagePath)
            assertEquals(300, payload.originalImageSize)
        }
        // Four sends leave one file: equal content is stored once, and sending the cached path
        // adds nothing.
        assertEquals(listOf(File(cached)), cacheDir.listFiles()!!.toList())
    }

    @Test
    fun mediaAndOtherPayloadsAreReadUnderTheirAlternativeKeys() {
        val video = file("clip.mp4", 500)
        val snapshot = file("clip.jpg", 50)
        val audio = file("voice.m4a", 80)
        val document = file("report.pdf", 120)
        // The request uses keys other than SendMessagePayload's: videoPath and videoSnapshotPath,
        // soundPath and soundDuration, desc and extension. The audio duration even arrives as the
        // string "7".
        ok(send("""{"type":"video","videoPath":"${video.absolutePath}","videoSnapshotPath":"${snapshot.absolutePath}","videoType":"mp4","videoDuration":12}"""))
        ok(send("""{"type":"audio","soundPath":"${audio.absolutePath}","soundDuration":"7"}"""))
        ok(send("""{"type":"file","filePath":"${document.absolutePath}","fileName":"report.pdf"}"""))
        ok(send("""{"type":"face","index":3,"data":"smile"}"""))
        ok(send("""{"type":"custom","data":"{\"k\":1}","desc":"card","extension":"ext"}"""))

        val (v, a, f, face, custom) = store.sent.map { it.payload }
        v as VideoMessagePayload
        assertEquals(12, v.videoDuration)
        // Sizes are the written file lengths, since the requests give none.
        assertEquals(500, v.videoSize)
        assertEquals(File(cacheDir, cachedName(video, "mp4")).absolutePath, v.videoPath)
        assertEquals(File(cacheDir, cachedName(snapshot, "jpg")).absolutePath, v.videoSnapshotPath)
        a as AudioMessagePayload
        assertEquals(7, a.audioDuration)
        assertEquals(80, a.audioSize)
        assertEquals(File(cacheDir, cachedName(audio, "m4a")).absolutePath, a.audioPath)
        f as FileMessagePayload
        assertEquals("report.pdf" to 120, f.fileName to f.fileSize)
        assertEquals(File(cacheDir, cachedName(document, "pdf")).absolutePath, f.filePath)
        assertEquals(FaceMessagePayload(3, "smile"), face)
        assertEquals(CustomMessagePayload("{\"k\":1}", "card", "ext"), custom)
    }

    @Test
    fun failuresAnswerWithTheirCodeAndMessage() {
        // Answers carry the code and message as JSON; this test expects 6017 for an unknown api, a
        // missing or unusable payload and a missing local file.
        assertEquals(mapOf("code" to 6017.0, "message" to "Unknown api: recall in MessageInput"), call("""{"api":"recall","params":{}}"""))
        assertEquals(mapOf("code" to 6017.0, "message" to "payload is empty"), call("""{"api":"sendMessage"}"""))
        assertEquals(mapOf("code" to 6017.0, "message" to "payload is invalid"), send("""{"type":"location"}"""))
        // A file payload with no fileName answers payload is invalid, not File not found.
        assertEquals(mapOf("code" to 6017.0, "message" to "payload is invalid"), send("""{"type":"file","filePath":"/a.txt"}"""))
        val missing = File(context.filesDir, "gone.png").absolutePath
        // An absolute path to an absent file is answered with that path, and nothing is sent.
        assertEquals(mapOf("code" to 6017.0, "message" to "File not found: $missing"), send("""{"type":"image","imagePath":"$missing"}"""))
        // A path that is not a local one is handed to the IM as it is, which finds no file.
        assertEquals(6022.0, send("""{"type":"image","imagePath":"gone.png"}""")["code"])

        // Clears the SDK's private loginUser field by reflection so the next send finds no
        // signed-in user; signIn logs in again before each test.
        V2TIMManager::class.java.getDeclaredField("loginUser").apply { isAccessible = true }.set(V2TIMManager.getInstance(), null)
        assertEquals(mapOf("code" to 6014.0, "message" to "not logged in"), send("""{"type":"text","text":"hi"}"""))
        assertTrue(store.sent.isEmpty())
    }
}
