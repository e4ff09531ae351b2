/*
 * Media-type filter choices for the album picker, with ALL declared.
 */
package io.trtc.tuikit.atomicx.albumpicker

/**
 * 媒体类型过滤
 */
enum class AlbumPickerMediaFilter {
    ALL,
}
