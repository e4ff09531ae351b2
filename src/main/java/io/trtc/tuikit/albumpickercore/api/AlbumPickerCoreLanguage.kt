/*
 * Wraps the Language enum that selects the picker's interface language.
 */
package io.trtc.tuikit.albumpickercore.api

/**
 * 选择器界面语言；null 表示跟随系统
 */
object AlbumPickerCoreLanguage {
    enum class Language
}
