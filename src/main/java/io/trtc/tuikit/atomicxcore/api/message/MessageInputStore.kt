package io.trtc.tuikit.atomicxcore.api.message

/**
 * What a sent message may be, as the hybrid API builds it.
 */
sealed class SendMessagePayload {
    data class TextSendMessagePayload(val text: String) : SendMessagePayload()

    data class ImageSendMessagePayload(
        val imagePath: String,
        val imageWidth: Int,
        val imageHeight: Int,
    ) : SendMessagePayload()

    data class VideoSendMessagePayload(
        val videoFilePath: String,
        val videoType: String,
        val duration: Int,
        val snapshotPath: String,
        val snapshotWidth: Int,
        val snapshotHeight: Int,
    ) : SendMessagePayload()

    data class AudioSendMessagePayload(val audioFilePath: String, val duration: Int) : SendMessagePayload()

    data class FileSendMessagePayload(val filePath: String, val fileName: String, val fileSize: Int) : SendMessagePayload()

    data class FaceSendMessagePayload(val index: Int, val data: String) : SendMessagePayload()

    data class CustomSendMessagePayload(
        val data: String,
        val description: String?,
        val extensionInfo: String?,
    ) : SendMessagePayload()
}

/**
 * How a message is sent.
 */
data class SendMessageOption(
    val needReadReceipt: Boolean = false,
)

/**
 * A pending send: enqueue starts it and reports the sent message or the IM's error.
 */
fun interface SendMessageCall {
    fun enqueue(onSuccess: (MessageInfo) -> Unit, onError: (code: Int, message: String) -> Unit)
}

/**
 * Sends messages into one conversation.
 */
interface MessageInputStore {
    fun sendMessage(payload: SendMessagePayload, option: SendMessageOption? = null): SendMessageCall
}
