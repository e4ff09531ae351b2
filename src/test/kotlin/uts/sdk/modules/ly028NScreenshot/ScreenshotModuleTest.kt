/*
 * Drives the screenshot module's JS-facing functions under Robolectric: secure-flag keys on the
 * host Activity, screenshot detection from MediaStore image rows, recording detection from audio
 * sources and video rows, permission helpers and log switching. A fake MediaStore serves the rows
 * that mediaChange() inserts and announces, and the tests idle the main looper so the module's
 * observers and timers run on the shared clock. Because the module keeps state between tests,
 * setUp moves the clock forward further each time, and tearDown releases keys, drops subscriptions
 * and restores logging and the Activity.
 */
package uts.sdk.modules.ly028NScreenshot

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystem
import org.robolectric.util.ReflectionHelpers

// The module's package is instrumented so that its clock is Robolectric's, which the looper advances.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["uts.sdk.modules.ly028NScreenshot"])
class ScreenshotModuleTest {
    /** The device's MediaStore: serves the rows that a test puts in, by their content uri. */
    class FakeMediaStore : ContentProvider() {
        override fun onCreate() = true

        /**
         * Serves only rows a test has added; any other uri gives null.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
            val row = rows[uri] ?: return null
            // Below Android 10 the table has no relative path column, and asking for it fails as in SQLite.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && projection.orEmpty().contains(MediaStore.MediaColumns.RELATIVE_PATH)) {
                throw IllegalArgumentException("no such column: relative_path")
            }
            // Returns that single row in the fixed column order, whatever projection was asked
            // for.
            return MatrixCursor(COLUMNS).apply { addRow(row) }
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Rows from mediaChange follow this order: name, relative path, full data path, and
             * date added in seconds.
             */
            val COLUMNS = arrayOf(
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_ADDED,
            )
            /**
             * Shared by every provider instance and every test, keyed by content uri; tearDown
             * empties it.
             */
            val rows = HashMap<Uri, Array<Any>>()
        }
    }

    private lateinit var activity: Activity
    /**
     * Re-read on each use, so it refers to the current main looper shadow.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    /**
     * Gives each inserted row its own id, so each change is announced under a new uri.
     */
    private var nextRowId = 1L

    @Before
    fun setUp() {
        // The module keeps its last detection times across tests: each test starts later than the last.
        runs++
        looper.idleFor(Duration.ofHours(runs))
        // A fresh Activity per test becomes the host, so flag changes land on its window.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        // Registered under the MediaStore authority, so the module's queries reach the fake.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun tearDown() {
        // Releases every key and every subscription, then idles so the posted window and observer
        // changes finish before the Activity is detached.
        resetAllSecureByJs()
        offScreenshotByJs(null)
        offCaptureStateChangeByJs(null)
        looper.idle()
        setLogEnabledByJs(true)
        UTSAndroid.setUniActivity(null)
        FakeMediaStore.rows.clear()
    }

    /**
     * Options whose key is the given value; null and "" are expected to mean the default key.
     */
    private fun key(key: String?) = LySecureOptionsJSONObject().apply { this.key = key }

    /**
     * Reads the window's current flags; changes the module posts to the main thread only show
     * after the looper is idled.
     */
    private fun flagSecure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    /**
     * Grants only READ_MEDIA_IMAGES, which the image observer needs before it is registered.
     */
    private fun grantRead() = shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

    private fun observers(uri: Uri) = shadowOf(activity.contentResolver).getContentObservers(uri)

    /** Puts a row into MediaStore, added ageSec seconds ago, and tells the observers of it. */
    private fun mediaChange(base: Uri, name: String, path: String, ageSec: Long = 0) {
        val uri = ContentUris.withAppendedId(base, nextRowId++)
        // date_added is in seconds, so the clock's milliseconds are divided by 1000 before the age
        // is taken off.
        FakeMediaStore.rows[uri] = arrayOf(name, path, "/storage/emulated/0/$path$name", ShadowSystem.currentTimeMillis() / 1000 - ageSec)
        // Idling runs the observer callbacks before the test asserts.
        activity.contentResolver.notifyChange(uri, null)
        looper.idle()
    }

    /**
     * Stores a value picked from the callback's first argument.
     */
    private fun <T> collect(into: MutableList<T>, pick: (Any?) -> T) = UTSCallback { args -> into.add(pick(args[0])) }

    @Test
    fun enableAndDisableSetAndClearFlagSecure() {
        // The call reports ok at once, but the window flag appears only after the looper runs.
        assertTrue(enableSecureByJs(key("payment")).ok)
        looper.idle()
        assertTrue(flagSecure())
        assertTrue(isSecureEnabledByJs("payment"))

        assertTrue(disableSecureByJs(key("payment")).ok)
        looper.idle()
        assertFalse(flagSecure())
        assertFalse(isSecureEnabledByJs("payment"))
    }

    @Test
    fun keysAreCountedAndTheFlagStaysWhileAnyIsHeld() {
        enableSecureByJs(key("a"))
        // Setting "a" to true counts as a second enable of the same key.
        setSecureEnabledByJs(true, key("a"))
        // The sync variant with null options enables the default key, which null, "" and "default"
        // all name.
        enableSecureSyncByJs(null)
        looper.idle()
        assertTrue(isSecureEnabledByJs("default"))
        assertTrue(isSecureEnabledByJs(null))
        assertTrue(isSecureEnabledByJs(""))

        // An empty key is the default key.
        disableSecureSyncByJs(key(""))
        assertFalse(isSecureEnabledByJs("default"))
        // "a" was enabled twice: one disable keeps it, and the flag with it.
        disableSecureByJs(key("a"))
        looper.idle()
        assertTrue(isSecureEnabledByJs("a"))
        assertTrue(flagSecure())
        // A key never enabled changes nothing.
        disableSecureByJs(key("b"))
        assertTrue(isSecureEnabledByJs("a"))
        // Setting "a" to false releases its last hold, so no key is held and the flag clears.
        setSecureEnabledByJs(false, key("a"))
        looper.idle()
        assertFalse(isSecureEnabledByJs(null))
        assertFalse(flagSecure())

        enableSecureByJs(key("a"))
        enableSecureByJs(key("c"))
        // Reset drops every key at once, however many holds each one has.
        assertTrue(resetAllSecureByJs().ok)
        looper.idle()
        assertFalse(isSecureEnabledByJs(null))
        assertFalse(flagSecure())
    }

    @Test
    fun recentScreenshotReachesTheSubscriberUntilRemoved() {
        grantRead()
        val events = mutableListOf<Number>()
        // The event carries a timestamp in milliseconds taken from the clock.
        val subscription = onScreenshotByJs(collect(events) { (it as LyScreenshotEvent).timestamp })
        looper.idle()
        // Subscribing registers exactly one observer on the external images uri.
        assertEquals(1, observers(images).size)

        mediaChange(images, "Screenshot_20261217.png", "Pictures/")
        // The timestamp equals the current clock in milliseconds, not the row's date_added in
        // seconds.
        assertEquals(listOf<Number>(ShadowSystem.currentTimeMillis()), events)

        // Removing the only subscription unregisters the observer.
        subscription.remove()
        looper.idle()
        assertTrue(observers(images).isEmpty())
    }

    @Test
    fun screenshotRowsAreFilteredByAgeKeywordsAndDebounce() {
        grantRead()
        val first = mutableListOf<Number>()
        val second = mutableListOf<Number>()
        val subscription = onScreenshotByJs(collect(first) { (it as LyScreenshotEvent).timestamp })
        // A second subscriber shares the same observer and gets each event too.
        onScreenshotByJs(collect(second) { (it as LyScreenshotEvent).timestamp })
        looper.idle()

        // A screenshot row 13 seconds old is too old, and a camera photo has no screenshot
        // keyword, so neither is reported.
        mediaChange(images, "Screenshot_old.png", "Pictures/", ageSec = 13)
        mediaChange(images, "IMG_0001.jpg", "DCIM/Camera/")
        assertTrue(first.isEmpty())
        // A screenshot folder is enough, whatever the name.
        mediaChange(images, "IMG_0002.png", "Pictures/Screenshots/")
        assertEquals(1, first.size)
        // Within 800 ms of a detection a change is dropped; after it, it is examined again.
        looper.idleFor(Duration.ofMillis(700))
        mediaChange(images, "screenshot_2.png", "Pictures/")
        assertEquals(1, first.size)
        // Another 200 ms makes 900 ms since the first detection, past the 800 ms window; the
        // change dropped at 700 ms did not restart it.
        looper.idleFor(Duration.ofMillis(200))
        // A name with the keyword in another language counts as well, here in DCIM/.
        mediaChange(images, "截屏_3.png", "DCIM/")
        assertEquals(2, first.size)
        assertEquals(2, second.size)

        // Unsubscribing one keeps the other and the observer; unsubscribing all stops the observer.
        offScreenshotByJs(LyScreenshotSubscriptionJSONObject().apply {
            id = subscription.id
            remove = UTSCallback { }
        })
        // One second puts the next screenshot well past the debounce window.
        looper.idleFor(Duration.ofSeconds(1))
        mediaChange(images, "Screenshot_4.png", "Pictures/")
        assertEquals(2, first.size)
        assertEquals(3, second.size)
        // Null removes all remaining subscribers.
        offScreenshotByJs(null)
        looper.idle()
        assertTrue(observers(images).isEmpty())
    }

    @Test
    fun withoutReadPermissionNoObserverIsRegistered() {
        // With READ_MEDIA_IMAGES not granted, subscribing registers no observer.
        onScreenshotByJs(UTSCallback { })
        looper.idle()
        assertTrue(observers(images).isEmpty())
    }

    @Test
    fun recordingStateFollowsAudioSourcesAndReachesSubscribers() {
        // The shadow AudioManager lets the test choose which recordings are active.
        val audio = shadowOf(activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val states = mutableListOf<Boolean>()
        onCaptureStateChangeByJs(collect(states) { (it as LyCaptureStateEvent).captured })
        looper.idle()
        // A new subscriber is told the current state at once, here false.
        assertEquals(listOf(false), states)

        // Neither a microphone recording, a call nor a camera video is screen recording.
        val sources = listOf(MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.CAMCORDER)
        // The false leaves recording callbacks unnotified, so only the module's polling can see
        // these, and the one-second idle gives it time to poll.
        audio.setActiveRecordingConfigurations(sources.map { audio.createActiveRecordingConfiguration(it, it, "app") }, false)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(false), states)
        // A REMOTE_SUBMIX source counts as screen recording, so the state turns true.
        audio.setActiveRecordingConfigurations(listOf(audio.createActiveRecordingConfiguration(2, MediaRecorder.AudioSource.REMOTE_SUBMIX, "app")), false)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(false, true), states)
        // Here the callbacks are notified, so the state turns false after a plain idle that does
        // not advance the clock.
        audio.setActiveRecordingConfigurations(emptyList(), true)
        looper.idle()
        assertEquals(listOf(false, true, false), states)

        offCaptureStateChangeByJs(null)
        looper.idle()
        // With no subscriber left, no observer stays on the video uri.
        assertTrue(observers(videos).isEmpty())
        audio.setActiveRecordingConfigurations(listOf(audio.createActiveRecordingConfiguration(3, MediaRecorder.AudioSource.REMOTE_SUBMIX, "app")), true)
        looper.idleFor(Duration.ofSeconds(2))
        // After unsubscribing, even a notified screen recording reports nothing more.
        assertEquals(3, states.size)
    }

    @Test
    fun recordingLikeVideoCountsForFiveSeconds() {
        val states = mutableListOf<Boolean>()
        val subscription = onCaptureStateChangeByJs(collect(states) { (it as LyCaptureStateEvent).captured })
        looper.idle()

        // A camera video and a recording-like name 16 seconds old do not count.
        mediaChange(videos, "VID_0001.mp4", "DCIM/Camera/")
        mediaChange(videos, "Screenrecorder_old.mp4", "Movies/", ageSec = 16)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(false), states)

        // A fresh Screenrecorder video counts as recording.
        mediaChange(videos, "Screenrecorder_0001.mp4", "Movies/")
        // Four seconds later the state is still true.
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals(listOf(false, true), states)
        // Six seconds after the video, the state has fallen back to false, so the five-second hold
        // is over.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(false, true, false), states)

        // Removing the subscription unregisters the video observer.
        subscription.remove()
        looper.idle()
        assertTrue(observers(videos).isEmpty())
    }

    @Test
    fun captureMonitorStartsAgainAfterItsPollingEnded() {
        // The last subscriber leaves while the host has no Activity, so only the polling ends it.
        val first = onCaptureStateChangeByJs(UTSCallback { })
        looper.idle()
        UTSAndroid.setUniActivity(null)
        first.remove()
        looper.idleFor(Duration.ofSeconds(1))
        UTSAndroid.setUniActivity(activity)

        val states = mutableListOf<Boolean>()
        // This subscriber must start the monitor again; false, true, false shows that it runs and
        // still ends the recording state after the hold.
        onCaptureStateChangeByJs(collect(states) { (it as LyCaptureStateEvent).captured })
        looper.idle()
        mediaChange(videos, "Screenrecorder_0002.mp4", "Movies/")
        looper.idleFor(Duration.ofSeconds(6))
        assertEquals(listOf(false, true, false), states)
    }

    @Test
    fun screenshotsAndRecordingsAreFoundBelowAndroid10() {
        val sdk = Build.VERSION.SDK_INT
        // Pretends to run on Android 9, where the fake provider rejects the relative path column;
        // finally restores the real level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            grantRead()
            val shots = mutableListOf<Number>()
            val states = mutableListOf<Boolean>()
            onScreenshotByJs(collect(shots) { (it as LyScreenshotEvent).timestamp })
            onCaptureStateChangeByJs(collect(states) { (it as LyCaptureStateEvent).captured })
            looper.idle()
            mediaChange(images, "Screenshot_20261217.png", "Pictures/")
            mediaChange(videos, "Screenrecorder_0001.mp4", "Movies/")
            assertEquals(1, shots.size)
            // Both detections still work from the remaining columns.
            assertEquals(listOf(false, true), states)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun screenshotPermissionIsCheckedNamedAndOpened() {
        // At the test's SDK level the permission named is READ_MEDIA_IMAGES.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, getScreenshotListenPermissionNameByJs())
        assertFalse(hasScreenshotListenPermissionByJs())
        grantRead()
        assertTrue(hasScreenshotListenPermissionByJs())

        assertTrue(openScreenshotPermissionSettingsByJs().ok)
        // The settings intent opens this app's details page through a package: uri.
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.fromParts("package", activity.packageName, null), intent.data)

        UTSAndroid.setUniActivity(null)
        // Without an Activity the settings can't be opened, and the permission name given becomes
        // READ_EXTERNAL_STORAGE.
        assertFalse(openScreenshotPermissionSettingsByJs().ok)
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, getScreenshotListenPermissionNameByJs())
    }

    @Test
    fun appSwitcherProtectionFailsAndLogsCanBeSwitchedOff() {
        // App-switcher protection reports failure when asked to enable it.
        assertFalse(setAppSwitcherProtectionByJs(LyBlurOptionsJSONObject().apply { enabled = true }).ok)

        // Counts the module's console lines for enableSecure.
        fun moduleLines() = ShadowLog.getLogsForTag("console").count { it.msg.startsWith("[ly028-NScreenshot] enableSecure") }
        setLogEnabledByJs(false)
        assertFalse(isLogEnabledByJs())
        enableSecureByJs(null)
        // With logging off, the call writes nothing.
        assertEquals(0, moduleLines())
        setLogEnabledByJs(true)
        assertTrue(isLogEnabledByJs())
        enableSecureByJs(null)
        // With logging back on, the call writes exactly one line, and the earlier call had added
        // none.
        assertEquals(1, moduleLines())
    }

    companion object {
        /**
         * Counts tests run in this process for setUp's clock shift; being static, it outlives each
         * test instance.
         */
        private var runs = 0L
    }
}
