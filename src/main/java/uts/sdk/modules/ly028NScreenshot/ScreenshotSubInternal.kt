/*
 * Tracks one screenshot listener: its id, its event callback, and a native callback that takes a
 * numeric id.
 */
package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ScreenshotSubInternal (
    
    @JsonNotNull
    open var id: String,
    
    @JsonNotNull
    open var callback: ((data: LyScreenshotEvent) -> Unit),
    open var nativeCb: ((id: Number) -> Unit),
): UTSObject()
