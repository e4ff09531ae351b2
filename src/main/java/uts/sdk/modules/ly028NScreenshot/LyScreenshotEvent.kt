/*
 * Carries one screenshot event's timestamp, which is marked non-null.
 */
package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LyScreenshotEvent (
    
    @JsonNotNull
    open var timestamp: Number
): UTSObject()
