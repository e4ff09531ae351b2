/*
 * Checks, under Robolectric, how VideoFormatBuilder turns a VideoConfig and the codecs registered
 * with ShadowMediaCodecList into an H.264 MediaFormat. addEncoder always registers the same AVC
 * encoder with a 0-10 complexity range and chosen bitrate modes. build wraps width, height and
 * bitrate in a config and calls buildFormat. The tests expect fixed keys, no format for zero
 * inputs, and profile, level and bitrate mode taken from the encoder. They also expect size and
 * bitrate to be fitted to that level and to a codec's size range.
 */
package app.video

import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecInfo.EncoderCapabilities
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class VideoFormatBuilderTest {
    private val high = CodecProfileLevel.AVCProfileHigh

    /** Registers a codec of the device, with its profile-levels and its own format capabilities. */
    private fun addCodec(name: String, encoder: Boolean, levels: List<Pair<Int, Int>>, caps: Map<String, String> = emptyMap()) {
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
            caps.forEach { (key, value) -> setString(key, value) }
        }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(encoder)
            .setProfileLevels(levels.map { (p, l) -> CodecProfileLevel().apply { profile = p; level = l } }.toTypedArray())
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(capabilities).build())
    }

    /**
     * Every call uses one codec name; sizes, when given, adds a size-range such as
     * 320x240-1920x1088.
     */
    private fun addEncoder(vararg levels: Pair<Int, Int>, modes: String = "VBR,CBR", sizes: String? = null) =
        addCodec("c2.test.avc.encoder", true, levels.toList(),
            mapOf("complexity-range" to "0-10", "feature-bitrate-modes" to modes) + (sizes?.let { mapOf("size-range" to it) } ?: emptyMap()))

    /**
     * codec stays null unless a test passes one, which only sizeBelowTheCodecMinimumIsScaledUp
     * does.
     */
    private fun build(width: Int, height: Int, bitrate: Int, codec: MediaCodec? = null) = VideoFormatBuilder(codec, VideoConfig().apply {
        alignVideoWidth = width
        alignVideoHeight = height
        videoBitrate = bitrate
    }).buildFormat()

    private fun MediaFormat.size() = getInteger(MediaFormat.KEY_WIDTH) to getInteger(MediaFormat.KEY_HEIGHT)

    @Test
    fun buildsTheH264FormatFromTheFirstAvcEncoder() {
        // The decoder offers High at 5.2, yet level 4 is expected, so only the encoder's
        // profile-levels may count.
        addCodec("c2.test.avc.decoder", false, listOf(high to CodecProfileLevel.AVCLevel52))
        addEncoder(CodecProfileLevel.AVCProfileMain to CodecProfileLevel.AVCLevel31, high to CodecProfileLevel.AVCLevel4)

        val format = build(1280, 720, 4_000_000)!!
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME))
        assertEquals(1280 to 720, format.size())
        assertEquals(4_000_000, format.getInteger(MediaFormat.KEY_BIT_RATE))
        assertEquals(30, format.getInteger(MediaFormat.KEY_FRAME_RATE))
        assertEquals(CodecCapabilities.COLOR_FormatSurface, format.getInteger(MediaFormat.KEY_COLOR_FORMAT))
        assertEquals(3, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL))
        // Expected complexity 10 is the top of the 0-10 complexity-range the encoder advertises.
        assertEquals(10, format.getInteger(MediaFormat.KEY_COMPLEXITY))
        assertEquals(high to CodecProfileLevel.AVCLevel4, format.getInteger(MediaFormat.KEY_PROFILE) to format.getInteger(MediaFormat.KEY_LEVEL))
        // With VBR and CBR both advertised, VBR is expected.
        assertEquals(EncoderCapabilities.BITRATE_MODE_VBR, format.getInteger(MediaFormat.KEY_BITRATE_MODE))
    }

    @Test
    fun zeroWidthHeightOrBitrateGivesNoFormat() {
        // Setting any one of the three inputs to zero gives null; no codec is registered here.
        assertNull(build(0, 720, 4_000_000))
        assertNull(build(1280, 0, 4_000_000))
        assertNull(build(1280, 720, 0))
    }

    @Test
    fun profileUpToHighThenLevelFromThreeOneUpCappedAtFiveOne() {
        // Main is below High and High444 above it, so High is kept; its 5.2 entry is expected to
        // come out capped at 5.1.
        addEncoder(
            CodecProfileLevel.AVCProfileMain to CodecProfileLevel.AVCLevel51,
            high to CodecProfileLevel.AVCLevel3,
            CodecProfileLevel.AVCProfileHigh444 to CodecProfileLevel.AVCLevel51,
            high to CodecProfileLevel.AVCLevel52,
            modes = "CBR",
        )
        val format = build(1280, 720, 4_000_000)!!
        assertEquals(high to CodecProfileLevel.AVCLevel51, format.getInteger(MediaFormat.KEY_PROFILE) to format.getInteger(MediaFormat.KEY_LEVEL))
        // Only CBR is advertised here, so CBR is expected.
        assertEquals(EncoderCapabilities.BITRATE_MODE_CBR, format.getInteger(MediaFormat.KEY_BITRATE_MODE))
    }

    @Test
    fun withoutAnEncoderOnlyTheFixedKeysAreSet() {
        // With no encoder registered, the odd 1281x721 size passes unchanged and no codec-derived
        // key is set.
        val format = build(1281, 721, 4_000_000)!!
        assertEquals(1281 to 721, format.size())
        for (key in listOf(MediaFormat.KEY_COMPLEXITY, MediaFormat.KEY_PROFILE, MediaFormat.KEY_LEVEL, MediaFormat.KEY_BITRATE_MODE)) {
            assertFalse(key, format.containsKey(key))
        }
    }

    @Test
    fun bitrateAndSizeAreFittedToTheProfileLevel() {
        addEncoder(high to CodecProfileLevel.AVCLevel4)
        // High at level 4 allows 25 Mbit/s and 4096 pixels a side.
        val large = build(5000, 2001, 100_000_000)!!
        assertEquals(25_000_000, large.getInteger(MediaFormat.KEY_BIT_RATE))
        // The long side is cut to 4096 and the short side scaled with it: 2001 × 4096 / 5000 =
        // 1639.2, kept as 1639.
        assertEquals(4096 to 1639, large.size())
        // Swapping the sides swaps the result, so the 4096 cap falls on whichever side is longer.
        assertEquals(1639 to 4096, build(2001, 5000, 4_000_000)!!.size())
        // The AVC limits ask for no alignment of 2 or more, so an odd size stays as it is.
        assertEquals(1281 to 721, build(1281, 721, 4_000_000)!!.size())
    }

    @Test
    fun sizeBelowTheCodecMinimumIsScaledUp() {
        addEncoder(high to CodecProfileLevel.AVCLevel4, sizes = "320x240-1920x1088")
        val codec = MediaCodec.createByCodecName("c2.test.avc.encoder")
        // With the codec passed, 100x50 keeps its 2:1 shape while the height rises to the 240
        // minimum: 100 × 240 / 50 = 480.
        assertEquals(480 to 240, build(100, 50, 4_000_000, codec)!!.size())
        // Without a codec instance the size range is not applied and the size stays 100x50.
        assertEquals(100 to 50, build(100, 50, 4_000_000)!!.size())
    }
}
