/*
 * Error contract for a failed customer service chat, exposing a numeric errCode.
 */
package uts.sdk.modules.omnWeixinOpenmp

import io.dcloud.uniapp.IUniError

interface OpenCustomerServiceChatFail : IUniError {
    override var errCode: Number
}
