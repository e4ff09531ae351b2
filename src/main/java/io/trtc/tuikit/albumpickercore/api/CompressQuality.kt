/*
 * Output compression quality choices for the picker, with STANDARD declared.
 */
package io.trtc.tuikit.albumpickercore.api

/**
 * 输出压缩质量
 */
enum class CompressQuality {
    STANDARD,
}
