/*
 * Builds an IM SDK message from a SendMessagePayload and sends it into one conversation, answering
 * with the sent message as a MessageInfo. Calling sendMessage does nothing by itself: the returned
 * SendMessageCall creates and sends a message only when enqueue runs. Every enqueue sends a new
 * message. The conversation ID goes out as the receiver for one-to-one chats, or as the group ID
 * for GROUP.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.SendMessageCall
import io.trtc.tuikit.atomicxcore.api.message.SendMessageOption
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.atomicxcore.impl.common.MessageConverter

/**
 * Sends into one conversation through the IM: a user (C2C) or a group, by conversationType.
 */
class MessageInputStoreImpl(
    private val conversationId: String,
    private val conversationType: ConversationType,
) : MessageInputStore {

    override fun sendMessage(payload: SendMessagePayload, option: SendMessageOption?) = SendMessageCall { onSuccess, onError ->
        val manager = V2TIMManager.getInstance()
        // Face data, custom data and custom extension text are turned into bytes with Kotlin's
        // default UTF-8 before reaching the SDK.
        val message = when (payload) {
            is SendMessagePayload.TextSendMessagePayload -> manager.createTextMessage(payload.text)
            is SendMessagePayload.ImageSendMessagePayload -> manager.createImageMessage(payload.imagePath)
            is SendMessagePayload.VideoSendMessagePayload -> manager.createVideoMessage(
                payload.videoFilePath, payload.videoType, payload.duration, payload.snapshotPath
            )
            is SendMessagePayload.AudioSendMessagePayload -> manager.createSoundMessage(payload.audioFilePath, payload.duration)
            is SendMessagePayload.FileSendMessagePayload -> manager.createFileMessage(payload.filePath, payload.fileName)
            is SendMessagePayload.FaceSendMessagePayload -> manager.createFaceMessage(payload.index, payload.data.toByteArray())
            is SendMessagePayload.CustomSendMessagePayload -> manager.createCustomMessage(
                payload.data.toByteArray(), payload.description, payload.extensionInfo?.toByteArray()
            )
        }
        // A null option sends without a read receipt.
        message.isNeedReadReceipt = option?.needReadReceipt ?: false
        val isGroup = conversationType == ConversationType.GROUP
        // Exactly one of receiver and group ID is non-null; UNKNOWN is sent like C2C, to a user.
        manager.sendMessage(
            message,
            if (isGroup) null else conversationId,
            if (isGroup) conversationId else null,
            object : V2TIMValueCallback<V2TIMMessage> {
                override fun onSuccess(sent: V2TIMMessage) {
                    // The SDK's sent message goes through MessageConverter, so callers get a
                    // MessageInfo rather than the SDK type.
                    onSuccess(MessageConverter.convertMessage(sent))
                }

                override fun onError(code: Int, desc: String) {
                    onError(code, desc)
                }
            },
        )
    }
}
