/*
 * Typed options for app-switcher protection: an optional enabled flag and a blur intensity.
 */
package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.UTSObject

open class LyBlurOptions (
    /**
     * 是否启用。
     */
    open var enabled: Boolean? = null,
    /**
     * 模糊强度。
     */
    open var intensity: Number? = null,
) : UTSObject() {
}
