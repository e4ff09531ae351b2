/*
 * Builds an H.264 (AVC) encoder MediaFormat from the aligned width, height and bitrate in
 * VideoConfig, then adjusts it to what the device reports. buildFormat first sets a fixed frame
 * rate, color format and key-frame interval. It then takes the capabilities of the first AVC
 * encoder in MediaCodecList to choose complexity, profile/level and bitrate mode. On Android M and
 * later it rebuilds capabilities from the profile and level it wrote, read back through
 * readProfileLevel. With those it clamps the bitrate, then in turn shrinks to the upper size,
 * grows to the lower size and floors to the required alignment, each step reading the size the
 * previous one wrote.
 */
package app.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.util.Range;

/**
 * 构建H.264编码用的MediaFormat，并根据编码器能力调整参数
 */
public final class VideoFormatBuilder {
    /**
     * Encoder whose own lower size bounds are merged into the minimum-size step; when null, only
     * the profile/level bounds apply there.
     */
    public final MediaCodec codec;
    /**
     * Supplies the aligned width, height and bitrate that seed the format.
     */
    public final VideoConfig config;

    public VideoFormatBuilder(MediaCodec codec, VideoConfig config) {
        this.codec = codec;
        this.config = config;
    }

    /**
     * Returns null when width, height or bitrate in the config is zero; otherwise it returns the
     * format, with size, bitrate, complexity, profile, level and bitrate mode possibly adjusted.
     */
    public MediaFormat buildFormat() {
        String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        int srcWidth = config.alignVideoWidth;
        int srcHeight = config.alignVideoHeight;
        int bitrate = config.videoBitrate;

        MediaFormat format = null;
        if (srcWidth != 0 && srcHeight != 0 && bitrate != 0) {
            format = MediaFormat.createVideoFormat(mimeType, srcWidth, srcHeight);
            if (format != null) {
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                // Frame rate is fixed at 30 and a key frame is requested every 3 seconds;
                // COLOR_FormatSurface means input frames arrive through a Surface rather than byte
                // buffers.
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
            }
        }
        if (format == null) {
            return null;
        }

        MediaCodecInfo.CodecCapabilities codecCapabilities = null;
        // query max complexity
        int codecCount = MediaCodecList.getCodecCount();
        // Labeled so the inner match can leave both loops: the search stops at the first encoder,
        // in list order, that lists the AVC type. If none matches, codecCapabilities stays null
        // and the complexity, profile/level and bitrate-mode steps are all skipped.
        codecSearch:
        for (int iCodec = 0; iCodec < codecCount; iCodec++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(iCodec);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    codecCapabilities = codecInfo.getCapabilitiesForType(mimeType);
                    break codecSearch;
                }
            }
        }

        if (codecCapabilities != null) {
            MediaCodecInfo.EncoderCapabilities encoderCapabilities = codecCapabilities.getEncoderCapabilities();
            if (encoderCapabilities != null) {
                Range<Integer> complexityRange = encoderCapabilities.getComplexityRange();
                if (complexityRange != null) {
                    // Takes the upper end of the encoder's complexity range.
                    int maxComplexity = complexityRange.getUpper();
                    format.setInteger(MediaFormat.KEY_COMPLEXITY, maxComplexity);
                }
            }
        }

        // query max profileLevel
        if (codecCapabilities != null) {
            // Only entries with a level of at least AVCLevel31 and a profile constant not above
            // AVCProfileHigh count; the larger profile constant wins, then the larger level.
            // Example: (Baseline, 3.1), (High, 4), (High, 5.2) give High with level min(5.2, 5.1)
            // = 5.1. If no entry qualifies, profile and level stay 0 and that 0 is still written.
            final int maxLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel51;

            int profile = 0;
            int level = 0;
            for (MediaCodecInfo.CodecProfileLevel pLevel : codecCapabilities.profileLevels) {
                if (pLevel.level < MediaCodecInfo.CodecProfileLevel.AVCLevel31) {
                    continue;
                }
                if (pLevel.profile > MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                    continue;
                }
                if (pLevel.profile > profile
                    || (pLevel.profile == profile
                        && pLevel.level > level))
                {
                    profile = pLevel.profile;
                    // The stored level never exceeds maxLevel.
                    level = Math.min(pLevel.level, maxLevel);
                }
            }
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            // KEY_LEVEL is written only on M and later; below that only the profile is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                format.setInteger(MediaFormat.KEY_LEVEL, level);
            }
        }

        // query bitrate mode
        if (codecCapabilities != null) {
            MediaCodecInfo.EncoderCapabilities encoderCapabilities = codecCapabilities.getEncoderCapabilities();
            if (encoderCapabilities != null) {
                // Variable bitrate is preferred and CBR is the fallback; if neither is supported,
                // the mode key is left unset.
                if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                }
            }
        }

        // clamp bitrate to the supported range
        {
            MediaCodecInfo.CodecCapabilities codecCapForBitrate;

            // createFromProfileLevel is only called on M and later, so below M the first encoder's
            // capabilities are used. On M and later, the capabilities implied by the chosen
            // profile and level replace them whenever the call returns non-null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                codecCapForBitrate = null;
            } else {
                // If no AVC encoder was found, KEY_PROFILE was never set, and readProfileLevel
                // then yields 0 for both values.
                Pair<Integer, Integer> profileLevel = VideoFormatBuilder.readProfileLevel(format);
                int profile = profileLevel.first;
                int level = profileLevel.second;
                codecCapForBitrate = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(mimeType, profile, level);
            }
            if (codecCapForBitrate != null) {
                codecCapabilities = codecCapForBitrate;
            }

            MediaCodecInfo.VideoCapabilities videoCapabilities = null;

            if (codecCapabilities != null) {
                videoCapabilities = codecCapabilities.getVideoCapabilities();
            }

            if (videoCapabilities != null) {
                Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
                int currentBitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                // Range.clamp keeps the bitrate inside the lower and upper bounds; e.g. a
                // requested 50000000 against (1, 20000000) becomes 20000000. The key is rewritten
                // only when the value changed.
                int clampedBitrate = bitrateRange.clamp(currentBitrate);
                Log.i("AlbumPicker", String.format("bitrateRange=(%d, %d), bitrate=%d, clampBitrate=%d", bitrateRange.getLower(), bitrateRange.getUpper(), currentBitrate, clampedBitrate));
                if (currentBitrate != clampedBitrate) {
                    format.setInteger(MediaFormat.KEY_BIT_RATE, clampedBitrate);
                }
            }
        }

        // The three size blocks below each rebuild capabilities from the same profile and level,
        // and run in order: cap to the upper size, raise to the lower size, then floor to the
        // alignment. Below M the size stays as built from the config.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Pair<Integer, Integer> profileLevel = VideoFormatBuilder.readProfileLevel(format);
            int profile = profileLevel.first;
            int level = profileLevel.second;

            // 检查现有的配置，必要时调整videoWidth和videoHeight
            {
                // When createFromProfileLevel returns null for this pair, the upper-size check is
                // skipped.
                codecCapabilities = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(mimeType, profile, level);
                MediaCodecInfo.VideoCapabilities videoCapabilities = null;
                if (codecCapabilities != null) {
                    videoCapabilities = codecCapabilities.getVideoCapabilities();
                }
                if (videoCapabilities != null) {
                    Range<Integer> supportedWidths = videoCapabilities.getSupportedWidths();
                    Range<Integer> supportedHeights = videoCapabilities.getSupportedHeights();

                    if (supportedWidths != null && supportedHeights != null) {
                        Integer upperWidth = supportedWidths.getUpper();
                        Integer upperHeight = supportedHeights.getUpper();

                        int videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                        int videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                        // A landscape frame against portrait bounds, or the reverse, swaps the
                        // bounds first; e.g. a 2160x3840 frame against 4096x2304 bounds is checked
                        // against 2304x4096 and fits unchanged. Square frames never swap.
                        if ( (videoWidth > videoHeight
                                && upperWidth < upperHeight)
                                ||
                             (videoWidth < videoHeight
                                && upperWidth > upperHeight)) {
                            // 调换upperWidth和upperHeight的值，使得对齐旋转方向
                            Integer tmp = upperWidth;
                            upperWidth = upperHeight;
                            upperHeight = tmp;
                        }

                        if (upperWidth >= videoWidth && upperHeight >= videoHeight) {
                            // ignore
                        } else  {
                            // Scales both sides by the smaller ratio so the aspect ratio is kept
                            // and both fit. E.g. 4000x2000 with bounds 1920x1080 gives ratios 0.48
                            // and 0.54, so 0.48 yields 1920x960. The int cast truncates and can
                            // give an odd size, which the alignment block floors later.
                            float widthScaling = (float) upperWidth / videoWidth;
                            float heightScaling = (float) upperHeight / videoHeight;
                            float minScaling = Math.min(widthScaling, heightScaling);
                            // fit upperWidth and upperHeight
                            format.setInteger(MediaFormat.KEY_WIDTH, (int) (minScaling * videoWidth));
                            format.setInteger(MediaFormat.KEY_HEIGHT, (int) (minScaling * videoHeight));
                            Log.i("AlbumPicker", String.format("updateMediaFormatToUpperSize: srcWidth=%d, srcHeight=%d, upperW=%d, upperH=%d", videoWidth, videoHeight, upperWidth, upperHeight));
                        }
                    }
                }
            }

            // 检查视频编码支持的最小size，调整videoWidth和videoHeight
            {
                codecCapabilities = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(mimeType, profile, level);
                MediaCodecInfo.VideoCapabilities videoCapabilities = null;
                if (codecCapabilities != null) {
                    videoCapabilities = codecCapabilities.getVideoCapabilities();
                }
                if (videoCapabilities != null) {
                    Range<Integer> supportedWidths = videoCapabilities.getSupportedWidths();
                    Range<Integer> supportedHeights = videoCapabilities.getSupportedHeights();

                    if (supportedWidths != null && supportedHeights != null) {
                        Integer lowerWidth = supportedWidths.getLower();
                        Integer lowerHeight = supportedHeights.getLower();

                        // Starts from the profile/level minimums; each is raised to the actual
                        // encoder's minimum when that one is larger.
                        int updateTargetWidth = lowerWidth;
                        int updateTargetHeight = lowerHeight;

                        // 同时考虑当前编码器支持的最小尺寸
                        MediaCodecInfo.VideoCapabilities codecVideoCapabilities = null;
                        if (codec != null) {
                            MediaCodecInfo codecInfo = codec.getCodecInfo();
                            MediaCodecInfo.CodecCapabilities capabilitiesForType = codecInfo.getCapabilitiesForType(mimeType);
                            if (capabilitiesForType != null) {
                                codecVideoCapabilities = capabilitiesForType.getVideoCapabilities();
                            }
                        }

                        if (codecVideoCapabilities != null) {
                            Range<Integer> codecSupportedWidths = codecVideoCapabilities.getSupportedWidths();
                            Range<Integer> codecSupportedHeights = codecVideoCapabilities.getSupportedHeights();
                            if (codecSupportedWidths != null && codecSupportedHeights != null) {
                                Integer codecLowerWidth = codecSupportedWidths.getLower();
                                Integer codecLowerHeight = codecSupportedHeights.getLower();

                                updateTargetWidth = Math.max(updateTargetWidth, codecLowerWidth);
                                updateTargetHeight = Math.max(updateTargetHeight, codecLowerHeight);
                            }
                        }

                        if (updateTargetWidth >= 0 && updateTargetHeight >= 0) {
                            int videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                            int videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                            // If either side is below its minimum, both are scaled up by the
                            // larger ratio, keeping the aspect ratio. E.g. 96x64 with minimum
                            // 128x128 gives ratios 1.33 and 2, so 2 yields 192x128.
                            if (updateTargetWidth > videoWidth || updateTargetHeight > videoHeight) {
                                float widthScaling = (float) updateTargetWidth / videoWidth;
                                float heightScaling = (float) updateTargetHeight / videoHeight;
                                float maxScaling = Math.max(widthScaling, heightScaling);

                                videoWidth = (int) (videoWidth * maxScaling);
                                videoHeight = (int) (videoHeight * maxScaling);

                                format.setInteger(MediaFormat.KEY_WIDTH, videoWidth);
                                format.setInteger(MediaFormat.KEY_HEIGHT, videoHeight);
                                Log.i("AlbumPicker", String.format("updateMediaFormatToLowerSize: lowerW=%d, lowerH=%d", updateTargetWidth, updateTargetHeight));
                            }
                        }
                    }
                }
            }

            // 检查视频编码要求的widthAlignment和heightAlignment
            {
                codecCapabilities = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(mimeType, profile, level);
                MediaCodecInfo.VideoCapabilities videoCapabilities = null;
                if (codecCapabilities != null) {
                    videoCapabilities = codecCapabilities.getVideoCapabilities();
                }
                if (videoCapabilities != null) {
                    // An alignment below 2, or an odd one, ends the method early and returns the
                    // format without rounding.
                    final int minAlignmentSize = 2;
                    int widthAlignment = videoCapabilities.getWidthAlignment();
                    int heightAlignment = videoCapabilities.getHeightAlignment();

                    Log.i("AlbumPicker", String.format("widthAlignment=%d, heightAlignment=%d", widthAlignment, heightAlignment));

                    if (widthAlignment < minAlignmentSize
                        || heightAlignment < minAlignmentSize
                        || widthAlignment % minAlignmentSize != 0
                        || heightAlignment % minAlignmentSize != 0) {
                        return format;
                    }

                    int videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    int videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    // Integer division floors each side to a multiple of its alignment; e.g. with
                    // alignment 16, 1450 becomes 1440 and 1088 stays 1088.
                    int finalVideoWidth = (videoWidth / widthAlignment) * widthAlignment;
                    int finalVideoHeight = (videoHeight / heightAlignment) * heightAlignment;
                    if (videoWidth != finalVideoWidth || videoHeight != finalVideoHeight) {
                        format.setInteger(MediaFormat.KEY_WIDTH, finalVideoWidth);
                        format.setInteger(MediaFormat.KEY_HEIGHT, finalVideoHeight);

                        Log.i("AlbumPicker", String.format(
                            "updateMediaFormatWithAlignment: srcSize=(%d x %d), fixSize=(%d x %d), widthAlignment=%d, heightAlignment=%d",
                            videoWidth, videoHeight,
                            finalVideoWidth, finalVideoHeight,
                            widthAlignment, heightAlignment));
                    }
                }
            }
        }

        return format;
    }

    /**
     * Reads the profile and level back from a format; MediaFormat.getInteger throws for a missing
     * key, which is caught and logged, leaving 0 for that value. buildFormat depends on this when
     * no AVC encoder was found and neither key was written.
     */
    public static Pair<Integer, Integer> readProfileLevel(MediaFormat mediaFormat) {
        Integer profile = 0;
        Integer level = 0;
        try {
            profile = mediaFormat.getInteger(MediaFormat.KEY_PROFILE);
        } catch (Throwable e) {
            Log.i("AlbumPicker", "get profile fail: " + e.getMessage());
        }
        try {
            level = mediaFormat.getInteger(MediaFormat.KEY_LEVEL);
        } catch (Throwable e) {
            Log.i("AlbumPicker", "get level fail: " + e.getMessage());
        }
        return new Pair<>(profile, level);
    }
}
