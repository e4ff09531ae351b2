package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 录屏状态事件。
 */
open class LyCaptureStateEvent (
    /**
     * true 为正在录屏/投屏，false 为停止录屏/投屏。
     */
    @JsonNotNull open var captured: Boolean = false,
) : UTSObject() {
}
