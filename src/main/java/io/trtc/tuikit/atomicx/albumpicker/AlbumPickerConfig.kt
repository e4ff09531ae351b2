package io.trtc.tuikit.atomicx.albumpicker

import io.trtc.tuikit.albumpickercore.api.AlbumPickerCoreLanguage
import io.trtc.tuikit.albumpickercore.api.CompressQuality

/**
 * 媒体选择器配置类
 *
 */
data class AlbumPickerConfig(
    var mediaFilter: AlbumPickerMediaFilter = AlbumPickerMediaFilter.ALL,
    var maxSelectionCount: Int? = null,
    var itemsPerRow: Int? = null,
    var showsCameraItem: Boolean = false,
    var style: AlbumPickerStyle = AlbumPickerStyle.LIKE_WECHAT,
    var language: AlbumPickerCoreLanguage.Language? = null,
    var compressQuality: CompressQuality = CompressQuality.STANDARD,
    var maxVideoDurationInSeconds: Int = 600,
    var maxOutputFileSizeInMB: Int = 100
)
