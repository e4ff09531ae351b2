/*
 * Holds one capture-state subscription: its id, the caller's callback, and the wrapper registered
 * with Bridge, which is needed again for removal.
 */
package uts.sdk.modules.ly028NScreenshot

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CaptureSubInternal (
    /**
     * 订阅 ID。
     */
    @JsonNotNull var id: String,
    /**
     * 用户回调。
     */
    @JsonNotNull var callback: (LyCaptureStateEvent) -> Unit,
    /**
     * 原生桥接层回调引用，移除时需使用同一个引用。
     */
    var nativeCb: (Boolean) -> Unit,
) : UTSObject() {
}
