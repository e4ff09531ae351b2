/*
 * Detects screenshots and screen recording on Android, and lets the caller block capture with
 * FLAG_SECURE. Screenshots come from a MediaStore image observer: each change is debounced,
 * checked for recency and matched against name and folder keywords, and a match sends a timestamp
 * to every screenshot callback. Recording state comes from a monitor that combines audio recording
 * configurations, a MediaStore video observer and a one-second poll, and sends true or false to
 * the capture callbacks. Registration, flag changes and monitor start and stop are posted to the
 * main looper, so they run there in the order they were called.
 */
package uts.sdk.modules.ly028NScreenshot

import android.app.Activity
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.WindowManager

import io.dcloud.uts.console

import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.JvmStatic

object Bridge {
    private const val TAG = "ly028-NScreenshot"
    /**
     * The public register, unregister, flag and monitor methods post their work through this
     * handler. Observers and audio callbacks are also bound to it, so their onChange and config
     * callbacks run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Copy-on-write lists let callbacks be added or removed from any thread while an emit iterates
     * over a stable snapshot.
     */
    private val screenshotCallbacks = CopyOnWriteArrayList<(Long) -> Unit>()
    private var imageObserver: ContentObserver? = null
    private var imageObserverRegistered = false
    /**
     * Wall-clock milliseconds of the last screenshot sent out. The initial 0 lets the first
     * matching change pass the 800 ms debounce.
     */
    private val lastEmitAt = AtomicLong(0L)

    private val captureCallbacks = CopyOnWriteArrayList<(Boolean) -> Unit>()
    private var videoObserver: ContentObserver? = null
    private var videoObserverRegistered = false
    private var audioRecordingCallback: AudioManager.AudioRecordingCallback? = null
    private var captureActivity: Activity? = null
    /**
     * Last capture state sent to listeners. refreshCaptureState compares against it so that only
     * changes go out, and addCaptureCallback replays it to each new listener.
     */
    private var lastCaptured = false
    private var capturePollRunnable: Runnable? = null
    /**
     * Wall-clock milliseconds of the last recording-like video. While it is 0, now minus 0 is far
     * outside the 1..5000 window, so the video fallback never reports recording.
     */
    private val lastVideoCaptureAt = AtomicLong(0L)

    @JvmStatic
    fun applySecureFlag(activity: Activity, enabled: Boolean) {
        // Window flags are changed on the main thread, and a failure is only logged, never thrown
        // back to the caller.
        mainHandler.post {
            try {
                if (enabled) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
                console.log("[$TAG] FLAG_SECURE enabled=$enabled")
            } catch (e: Exception) {
                console.log("[$TAG] applySecureFlag failed: ${e.message}")
            }
        }
    }

    @JvmStatic
    fun addScreenshotCallback(callback: (Long) -> Unit) {
        screenshotCallbacks.add(callback)
    }

    @JvmStatic
    fun removeScreenshotCallback(callback: (Long) -> Unit) {
        screenshotCallbacks.remove(callback)
    }

    @JvmStatic
    fun clearScreenshotCallbacks() {
        screenshotCallbacks.clear()
    }

    @JvmStatic
    fun registerScreenshotObserver(activity: Activity) {
        mainHandler.post {
            // A repeated register is a no-op while an observer is held, so each image change is
            // handled once.
            if (imageObserverRegistered) return@post
            val observer = object : ContentObserver(mainHandler) {
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    super.onChange(selfChange, uri)
                    handleImageChange(activity, uri)
                }

                // The single-argument onChange passes a null uri, so looksLikeScreenshot falls
                // back to the newest image in the collection.
                override fun onChange(selfChange: Boolean) {
                    super.onChange(selfChange)
                    handleImageChange(activity, null)
                }
            }
            try {
                activity.contentResolver.registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true,
                    observer
                )
                imageObserver = observer
                imageObserverRegistered = true
                console.log("[$TAG] ScreenshotObserver registered")
            } catch (e: Exception) {
                console.log("[$TAG] ScreenshotObserver register failed: ${e.message}")
            }
        }
    }

    @JvmStatic
    fun unregisterScreenshotObserver(activity: Activity) {
        mainHandler.post {
            // With no observer this does nothing. The fields are reset even if unregistering
            // throws, so a later register can proceed.
            val observer = imageObserver ?: return@post
            try {
                activity.contentResolver.unregisterContentObserver(observer)
            } catch (_: Exception) {
            }
            imageObserver = null
            imageObserverRegistered = false
            console.log("[$TAG] ScreenshotObserver unregistered")
        }
    }

    @JvmStatic
    fun addCaptureCallback(callback: (Boolean) -> Unit) {
        captureCallbacks.add(callback)
        // Replays the current state asynchronously, so a new listener learns it without waiting
        // for the next change.
        dispatchCaptureCallback(callback, lastCaptured)
    }

    @JvmStatic
    fun removeCaptureCallback(callback: (Boolean) -> Unit) {
        captureCallbacks.remove(callback)
    }

    @JvmStatic
    fun clearCaptureCallbacks() {
        captureCallbacks.clear()
    }

    @JvmStatic
    fun isCaptureMonitorSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    @JvmStatic
    fun startCaptureMonitor(activity: Activity) {
        mainHandler.post {
            // Starting again with the same activity while polling is a no-op. Starting with a
            // different activity first tears down the old audio callback, poll and video observer,
            // so nothing is registered twice.
            if (captureActivity === activity && capturePollRunnable != null) return@post
            stopCaptureMonitorInternal()
            captureActivity = activity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val callback = object : AudioManager.AudioRecordingCallback() {
                    override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                        // Any configuration change triggers a full re-evaluation instead of
                        // reading the passed list.
                        refreshCaptureState(activity)
                    }
                }
                audioRecordingCallback = callback
                try {
                    audioManager.registerAudioRecordingCallback(callback, mainHandler)
                } catch (e: Exception) {
                    console.log("[$TAG] AudioRecordingCallback failed: ${e.message}")
                }
            }
            registerVideoCaptureObserver(activity)
            capturePollRunnable = object : Runnable {
                override fun run() {
                    val current = captureActivity
                    // Stops the monitor without rescheduling once it is stopped or no capture
                    // callbacks remain, so a later start polls again from false.
                    if (current == null || captureCallbacks.isEmpty()) {
                        stopCaptureMonitorInternal()
                        return
                    }
                    refreshCaptureState(current)
                    mainHandler.postDelayed(this, 1000L)
                }
            }
            // The first poll only runs once the current message finishes, so the refresh below
            // evaluates the state right away.
            mainHandler.post(capturePollRunnable!!)
            refreshCaptureState(activity)
            console.log("[$TAG] CaptureMonitor started API ${Build.VERSION.SDK_INT}")
        }
    }

    @JvmStatic
    fun stopCaptureMonitor() {
        mainHandler.post {
            stopCaptureMonitorInternal()
        }
    }

    /**
     * Must run on the main thread. It resets lastCaptured to false without emitting, so after a
     * restart listeners hear true only when recording is detected again.
     */
    private fun stopCaptureMonitorInternal() {
        val activity = captureActivity
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audioRecordingCallback?.let { callback ->
                try {
                    val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioManager.unregisterAudioRecordingCallback(callback)
                } catch (_: Exception) {
                }
            }
        }
        audioRecordingCallback = null
        capturePollRunnable?.let { mainHandler.removeCallbacks(it) }
        capturePollRunnable = null
        if (activity != null && videoObserverRegistered) {
            videoObserver?.let { observer ->
                try {
                    activity.contentResolver.unregisterContentObserver(observer)
                } catch (_: Exception) {
                }
            }
            videoObserver = null
            videoObserverRegistered = false
        }
        captureActivity = null
        lastCaptured = false
    }

    private fun registerVideoCaptureObserver(activity: Activity) {
        if (videoObserverRegistered) return
        val observer = object : ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)
                // Only a recent video whose name or path suggests a recording counts. Its time
                // feeds the 5 s fallback in refreshCaptureState, which keeps the state true until
                // the poll finds it older than 5000 ms.
                if (uri != null && looksLikeScreenRecordingMedia(activity, uri)) {
                    lastVideoCaptureAt.set(System.currentTimeMillis())
                    emitCapture(true)
                }
            }
        }
        try {
            activity.contentResolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true,
                observer
            )
            videoObserver = observer
            videoObserverRegistered = true
        } catch (e: Exception) {
            console.log("[$TAG] VideoCaptureObserver failed: ${e.message}")
        }
    }

    private fun refreshCaptureState(activity: Activity) {
        var recording = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Recording is assumed if any active client records with the source checked in
            // isLikelyScreenRecording.
            recording = audioManager.activeRecordingConfigurations.any { config ->
                isLikelyScreenRecording(config)
            }
        }
        // 音频录制未显示录屏时，回退为「近期录屏媒体」状态。
        if (!recording) {
            val sinceVideo = System.currentTimeMillis() - lastVideoCaptureAt.get()
            // For example, a recording-like video seen 3000 ms ago gives 3000, which is in range
            // and reads as recording. At 6000 ms the range fails, and the next poll emits false.
            recording = sinceVideo in 1..5000
        }
        // Emits only on a change, so the one-second poll does not repeat the same state to
        // listeners.
        if (recording != lastCaptured) {
            console.log("[$TAG] capture state -> $recording")
            emitCapture(recording)
        }
    }

    private fun isLikelyScreenRecording(config: AudioRecordingConfiguration): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false
        return try {
            // Treats a capture of the device's own output as a sign of screen recording; calls
            // and camera videos are not. Any exception reading the config counts as not recording.
            when (config.clientAudioSource) {
                MediaRecorder.AudioSource.REMOTE_SUBMIX -> true
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun looksLikeScreenRecordingMedia(activity: Activity, uri: Uri): Boolean {
        var cursor: Cursor? = null
        return try {
            val projection = arrayOf(
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q },
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_ADDED
            ).filterNotNull().toTypedArray()
            cursor = activity.contentResolver.query(uri, projection, null, null, null)
            if (cursor == null || !cursor.moveToFirst()) {
                return false
            }
            val nameIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            val pathIdx = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
            val dataIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            val dateIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
            // A missing column gives index -1 and a null value becomes empty, so the concatenation
            // below never contains "null".
            val name = if (nameIdx >= 0) cursor.getString(nameIdx) ?: "" else ""
            val path = if (pathIdx >= 0) cursor.getString(pathIdx) ?: "" else ""
            val data = if (dataIdx >= 0) cursor.getString(dataIdx) ?: "" else ""
            if (dateIdx >= 0) {
                val dateAdded = cursor.getLong(dateIdx)
                val nowSec = System.currentTimeMillis() / 1000
                // DATE_ADDED is in seconds. For example, dateAdded 100 with nowSec 120 gives 20 >
                // 15, so the video is treated as old and ignored. Without that column, no age
                // check is made.
                if (nowSec - dateAdded > 15) return false
            }
            // Locale.ROOT keeps lowercasing independent of the device language, so keyword matches
            // behave the same under every locale.
            val combined = (name + path + data).lowercase(Locale.ROOT)
            combined.contains("screen") ||
                combined.contains("record") ||
                combined.contains("capture") ||
                combined.contains("录屏") ||
                combined.contains("screencast") ||
                combined.contains("screenrecorder")
        } catch (_: Exception) {
            false
        } finally {
            cursor?.close()
        }
    }

    private fun emitCapture(captured: Boolean) {
        // The state is stored before posting, so a refresh that runs before the callbacks sees the
        // new value and does not emit it twice.
        lastCaptured = captured
        captureCallbacks.forEach { callback ->
            dispatchCaptureCallback(callback, captured)
        }
    }

    private fun dispatchCaptureCallback(callback: (Boolean) -> Unit, captured: Boolean) {
        mainHandler.post {
            try {
                // Each callback is posted and guarded on its own, so one throwing listener does
                // not stop the others.
                callback.invoke(captured)
            } catch (e: Exception) {
                console.log("[$TAG] capture callback failed: ${e.message}")
            }
        }
    }

    private fun emitScreenshot(timestamp: Long) {
        // The same timestamp goes to every listener, each in its own posted, exception-guarded
        // call.
        screenshotCallbacks.forEach { callback ->
            mainHandler.post {
                try {
                    callback.invoke(timestamp)
                } catch (e: Exception) {
                    console.log("[$TAG] screenshot callback failed: ${e.message}")
                }
            }
        }
    }

    private fun handleImageChange(activity: Activity, uri: Uri?) {
        // Skips the MediaStore query entirely when nobody listens.
        if (screenshotCallbacks.isEmpty()) return
        val now = System.currentTimeMillis()
        // Debounce measured from the last emitted screenshot. For example, after an emit at 10000
        // ms, a change at 10500 is dropped (500 < 800), while one at 10900 is examined.
        if (now - lastEmitAt.get() < 800) return
        if (!looksLikeScreenshot(activity, uri, now)) {
            console.log("[$TAG] media change ignored uri=$uri")
            return
        }
        // Set only after a match, so ignored media changes do not open a new 800 ms window.
        lastEmitAt.set(now)
        console.log("[$TAG] screenshot detected uri=$uri")
        emitScreenshot(now)
    }

    private fun looksLikeScreenshot(activity: Activity, uri: Uri?, nowMs: Long): Boolean {
        var cursor: Cursor? = null
        return try {
            val projection = arrayOf(
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.RELATIVE_PATH.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q },
                MediaStore.MediaColumns.DATE_ADDED
            ).filterNotNull().toTypedArray()
            // Without a uri, it queries the whole external image collection newest first and
            // judges only the first row.
            cursor = if (uri != null) {
                activity.contentResolver.query(uri, projection, null, null, null)
            } else {
                activity.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    "${MediaStore.MediaColumns.DATE_ADDED} DESC"
                )
            }
            if (cursor == null || !cursor.moveToFirst()) {
                return false
            }
            val nameIdx = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
            val dataIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            val pathIdx = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)
            val dateIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
            val name = if (nameIdx >= 0) cursor.getString(nameIdx) ?: "" else ""
            val data = if (dataIdx >= 0) cursor.getString(dataIdx) ?: "" else ""
            val path = if (pathIdx >= 0) cursor.getString(pathIdx) ?: "" else ""
            val combined = (name + data + path).lowercase(Locale.ROOT)
            if (dateIdx >= 0) {
                val dateAdded = cursor.getLong(dateIdx)
                val nowSec = nowMs / 1000
                // For example, an image added at 1000 s, checked at nowMs 1013000 (1013 s), is 13
                // s old, over 12, so it is rejected as not a fresh screenshot.
                if (nowSec - dateAdded > 12) return false
            }
            // A fresh image counts if either a screenshot keyword or a screenshot folder appears
            // anywhere in its name, file path or relative path.
            containsScreenshotKeyword(combined) || isScreenshotDirectory(combined)
        } catch (e: Exception) {
            console.log("[$TAG] screenshot query failed: ${e.message}")
            false
        } finally {
            cursor?.close()
        }
    }

    private fun containsScreenshotKeyword(text: String): Boolean {
        return text.contains("screenshot") ||
            text.contains("screen_shot") ||
            text.contains("screencapture") ||
            text.contains("截屏") ||
            text.contains("截图")
    }

    private fun isScreenshotDirectory(text: String): Boolean {
        // Both separator styles are checked. Matching is on the lowercased concatenation, so
        // "/Pictures/Screenshots/x.png" matches "/screenshots".
        return text.contains("/screenshots") ||
            text.contains("\\screenshots") ||
            text.contains("/screen_shots") ||
            text.contains("picture/screenshot")
    }
}
