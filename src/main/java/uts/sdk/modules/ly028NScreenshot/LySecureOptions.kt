package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.UTSObject

/**
 * Protection is counted per key; a null or empty key counts as "default".
 */
open class LySecureOptions (
    /**
     * 保护 key。
     */
    open var key: String? = null,
) : UTSObject() {
}
