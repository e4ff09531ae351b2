/*
 * JSON form of the blur options, which the JS wrapper copies into LyBlurOptions.
 */
package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.UTSJSONObject

open class LyBlurOptionsJSONObject : UTSJSONObject() {
    /**
     * 是否启用。
     */
    open var enabled: Boolean? = null
    /**
     * 模糊强度。
     */
    open var intensity: Number? = null
}
