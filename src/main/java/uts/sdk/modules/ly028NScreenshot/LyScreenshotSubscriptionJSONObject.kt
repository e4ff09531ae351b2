/*
 * JSON-object form of a screenshot subscription, holding its id and remove callback.
 */
package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LyScreenshotSubscriptionJSONObject: UTSJSONObject() {
    
    open lateinit var id: String
    
    open lateinit var remove: UTSCallback
}
