package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 录屏订阅句柄。
 */
open class LyCaptureStateSubscription (
    /**
     * 订阅 ID，可用于调试或日志追踪。
     */
    @JsonNotNull open var id: String,
    /**
     * 移除当前录屏监听回调。
     */
    open var remove: () -> Unit,
) : UTSObject() {
}
