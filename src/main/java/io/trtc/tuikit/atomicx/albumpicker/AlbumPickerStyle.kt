/*
 * Interface style choices for the album picker, with LIKE_WECHAT declared.
 */
package io.trtc.tuikit.atomicx.albumpicker

/**
 * 选择器界面风格
 */
enum class AlbumPickerStyle {
    LIKE_WECHAT,
}
