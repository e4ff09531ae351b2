/*
 * Describes a message in the kit's own types: send status, kind, sender details, conversation,
 * read-receipt flag and a MessagePayload. revokerInfo, revokeReason and quoteInfo are mutable body
 * properties, so they can be set after construction. Being outside the constructor, they take no
 * part in the data class's equals, hashCode, copy or toString.
 */
package io.trtc.tuikit.atomicxcore.api.message

import com.tencent.imsdk.v2.V2TIMMessage
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.login.UserProfile

enum class MessageStatus {
    INIT,
    SENDING,
    SEND_SUCCESS,
    SEND_FAIL,
    DELETED,
    LOCAL_IMPORTED,
    REVOKED,
    VIOLATION,
}

enum class MessageType {
    UNKNOWN,
    TEXT,
    IMAGE,
    VIDEO,
    AUDIO,
    FILE,
    FACE,
    CUSTOM,
    TIPS,
    MERGED,
    STREAM,
}

data class MessageSenderInfo(
    val userID: String,
    val avatarURL: String? = null,
    val nickname: String? = null,
    val friendRemark: String? = null,
    val nameCard: String? = null,
)

/**
 * Identifies a quoted message by ID, time and sequence; the ID may be null.
 */
data class MessageQuoteInfo(
    val messageId: String?,
    val messageTime: Long,
    val messageSequence: Long,
)

/**
 * A message as the kit shows it. v2TIMMessage is the IM message it was converted from.
 */
data class MessageInfo(
    val messageId: String,
    val status: MessageStatus,
    val messageTime: Long,
    val messageSequence: Long,
    val sender: MessageSenderInfo,
    val conversationId: String,
    val isSelf: Boolean,
    val conversationType: ConversationType,
    val messageType: MessageType,
    val payload: MessagePayload?,
    val groupAtInfoList: List<String>?,
    val needReadReceipt: Boolean,
    val extendedData: Boolean,
    val v2TIMMessage: V2TIMMessage?,
) {
    var revokerInfo: UserProfile? = null
    var revokeReason: String? = null
    var quoteInfo: MessageQuoteInfo? = null
}
