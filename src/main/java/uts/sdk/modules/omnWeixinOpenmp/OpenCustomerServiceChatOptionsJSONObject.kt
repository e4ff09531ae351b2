/*
 * JSON-object form of the customer service chat options, holding callbacks as UTSCallback.
 */
package uts.sdk.modules.omnWeixinOpenmp

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class OpenCustomerServiceChatOptionsJSONObject (
) : UTSJSONObject() {
    open var appId: String? = null
    /**
     * corpId and url are lateinit, so reading either one before it is assigned throws instead of
     * returning null.
     */
    open lateinit var corpId: String
    open lateinit var url: String
    open var universalLink: String? = null
    open var showMessageCard: Boolean? = null
    open var sendMessageTitle: String? = null
    open var sendMessagePath: String? = null
    open var sendMessageImg: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
