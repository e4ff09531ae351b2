/*
 * Holds a capture-state subscription as a JSON object: its id and remove callback.
 */
package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LyCaptureStateSubscriptionJSONObject: UTSJSONObject() {
    
    open lateinit var id: String
    
    open lateinit var remove: UTSCallback
}
