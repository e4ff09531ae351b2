/*
 * Builds the customer-service-chat failure error in the same way as the launch failure.
 */
package uts.sdk.modules.omnWeixinOpenmp

import io.dcloud.uniapp.UniError

class OpenCustomerServiceChatFailImpl(errCode: Number, errMsg: String? = null) : UniError(), OpenCustomerServiceChatFail {
    override lateinit var errCode: Number

    init{
        errSubject = uniErrorSubject
        this.errCode = errCode
        // A message from the caller takes precedence, then the openCustomerServiceChatUniErrors
        // entry for the code, then an empty string.
        this.errMsg = errMsg ?: openCustomerServiceChatUniErrors.get(errCode) ?: "";
    }
}
