package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.UTSJSONObject

/**
 * JS-side form of LySecureOptions, copied into it before use.
 */
open class LySecureOptionsJSONObject : UTSJSONObject() {
    /**
     * 保护 key。
     */
    open var key: String? = null
}
