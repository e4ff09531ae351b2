/*
 * Typed options for opening a customer service chat: corpId and url have no defaults, the appId,
 * link and message-card fields are optional, and the callbacks report the result or the error.
 */
package uts.sdk.modules.omnWeixinOpenmp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenCustomerServiceChatOptions (
    open var appId: String? = null,
    @JsonNotNull
    open var corpId: String,
    @JsonNotNull
    open var url: String,
    open var universalLink: String? = null,
    open var showMessageCard: Boolean? = null,
    open var sendMessageTitle: String? = null,
    open var sendMessagePath: String? = null,
    open var sendMessageImg: String? = null,
    open var success: ((result: OpenCustomerServiceChatResult) -> Unit)? = null,
    open var fail: ((error: OpenCustomerServiceChatFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject() {
}
