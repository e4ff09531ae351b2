/*
 * Result holding an ok flag, false by default, and an optional error message.
 */
package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LySecureResult (
    
    @JsonNotNull
    open var ok: Boolean = false,
    open var errMsg: String? = null,
): UTSObject()
