/*
 * Gives each message kind its own MessagePayload subclass, from text and media to tips, merged and
 * streamed messages. Only constructor fields take part in data-class equality. Body vars such as
 * translations, local file paths and asrText are left out, so two payloads that differ only there
 * compare equal. ImageMessagePayload instead puts every field in its constructor as a defaulted
 * var, so it can be built empty and filled in. Its local paths therefore do count for equality.
 */
package io.trtc.tuikit.atomicxcore.api.message

/**
 * The content of a received or sent message, one class per message type.
 */
sealed class MessagePayload

data class TextMessagePayload(
    val text: String,
) : MessagePayload() {
    var translatedText: Map<String, String>? = null
    var translateLanguage: String? = null
}

data class CustomMessagePayload(
    val data: String,
    val desc: String?,
    val ext: String?,
) : MessagePayload()

data class ImageMessagePayload(
    var originalImageURL: String? = null,
    var originalImagePath: String? = null,
    var originalImageSize: Int = 0,
    var originalImageWidth: Int = 0,
    var originalImageHeight: Int = 0,
    var thumbImageURL: String? = null,
    var thumbImagePath: String? = null,
    var largeImageURL: String? = null,
    var largeImagePath: String? = null,
) : MessagePayload()

data class AudioMessagePayload(
    val audioSize: Int,
    val audioDuration: Int,
    val url: String?,
) : MessagePayload() {
    var audioPath: String? = null
    var asrText: String? = null
}

data class VideoMessagePayload(
    val width: Int,
    val height: Int,
    val snapshotURL: String?,
    val videoType: String?,
    val videoSize: Int,
    val videoDuration: Int,
    val videoURL: String?,
) : MessagePayload() {
    var videoSnapshotPath: String? = null
    var videoPath: String? = null
}

data class FileMessagePayload(
    val fileName: String?,
    val fileSize: Int,
    val url: String?,
) : MessagePayload() {
    var filePath: String? = null
}

data class FaceMessagePayload(
    val faceIndex: Int,
    val faceData: String?,
) : MessagePayload()

/**
 * Keeps the tips items in order, one GroupTipsInfo variant each.
 */
data class TipsMessagePayload(
    val list: List<GroupTipsInfo>,
) : MessagePayload()

data class MergedMessagePayload(
    val title: String,
    val abstractList: List<String>?,
) : MessagePayload()

data class StreamMessagePayload(
    val markdown: String,
    val data: String,
    val isStreamEnded: Boolean,
) : MessagePayload()
