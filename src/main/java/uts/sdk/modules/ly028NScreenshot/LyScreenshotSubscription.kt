/*
 * Pairs a subscription id with the function that removes it.
 */
package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LyScreenshotSubscription (
    
    @JsonNotNull
    open var id: String,
    open var remove: (() -> Unit),
): UTSObject()
