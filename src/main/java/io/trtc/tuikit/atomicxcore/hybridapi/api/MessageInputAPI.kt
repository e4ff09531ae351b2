/*
 * Routes requests from a hybrid bridge to a MessageInputStore, turning loosely typed map or JSON
 * payloads into typed SendMessagePayload objects and answering each request through a string
 * callback. callAPI dispatches on the api name, and sendMessage and sendPayloadMessage validate
 * the payload before launching on the main scope. There, media payloads are first copied on the IO
 * dispatcher into a "hybrid_media" cache folder, with each file named by the SHA-256 of its
 * content, and only then handed to the store. Concurrent copies of the same path share one
 * Deferred through copyingMap, so one coroutine reads the source while the others await its
 * result. Failures before the store is called come back as code 6017.
 */
package io.trtc.tuikit.atomicxcore.hybridapi.api

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.SendMessageOption
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.atomicxcore.hybridapi.bridge.HybridRequest
import io.trtc.tuikit.atomicxcore.hybridapi.bridge.chatFailure
import io.trtc.tuikit.atomicxcore.hybridapi.bridge.chatSuccess
import io.trtc.tuikit.atomicxcore.hybridapi.json.sharedGson
import java.io.File
import java.io.InputStream
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The Context supplies the cache directories and the ContentResolver used to read content URIs and
 * their display names and MIME types.
 */
class MessageInputAPI(
    private val context: Context,
) {

    /**
     * Because of the SupervisorJob, one failing send coroutine does not cancel the other sends
     * launched from this scope.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun callAPI(
        store: MessageInputStore,
        request: HybridRequest,
        callback: (String) -> Unit,
    ) {
        // Only "sendMessage" is handled. Any other api name is answered at once with failure code
        // 6017.
        when (request.api) {
            "sendMessage" -> sendMessage(store, request, callback)
            else -> callback(
                request.chatFailure(
                    code = 6017,
                    message = "Unknown api: ${request.api} in MessageInput"
                )
            )
        }
    }

    private fun sendMessage(
        store: MessageInputStore,
        request: HybridRequest,
        callback: (String) -> Unit,
    ) {
        // A null params map and a missing "payload" key both take this branch.
        val payloadAny = request.params?.get("payload")
        if (payloadAny == null) {
            callback(request.chatFailure(6017, "payload is empty"))
            return
        }

        sendPayloadMessage(store, request, callback, payloadAny)
    }

    private fun sendPayloadMessage(
        store: MessageInputStore,
        request: HybridRequest,
        callback: (String) -> Unit,
        payloadAny: Any,
    ) {
        // Parsing runs synchronously on the caller's thread, so an invalid payload is answered
        // before any coroutine is launched.
        val payload = parseSendMessagePayload(payloadAny)
        if (payload == null) {
            callback(request.chatFailure(6017, "payload is invalid"))
            return
        }

        mainScope.launch {
            try {
                // The option is parsed inside the try, so malformed option JSON, which makes Gson
                // throw a runtime exception, becomes a failure callback instead of an uncaught
                // error.
                val option = parseSendMessageOption(request.params?.get("option"))
                // Suspends while files are copied on Dispatchers.IO, then resumes on Main before
                // the store is called.
                val preparedPayload = preparePayloadForSend(payload)
                store.sendMessage(payload = preparedPayload, option = option).enqueue(
                    onSuccess = { callback(request.chatSuccess()) },
                    onError = { code, message ->
                        callback(request.chatFailure(code, message))
                    }
                )
            } catch (e: Exception) {
                // Copy failures from the cache logic, such as a missing file or an unsupported
                // path, arrive here with their exception message.
                callback(request.chatFailure(6017, e.message ?: "prepare send payload failed"))
            }
        }
    }

    /**
     * Maps the lowercase wire value of the payload's "type" field to the parser that builds the
     * matching payload subclass.
     */
    enum class SendMessagePayloadType(val type: String) {
        TEXT("text"),
        IMAGE("image"),
        VIDEO("video"),
        AUDIO("audio"),
        FILE("file"),
        FACE("face"),
        CUSTOM("custom");

        companion object {
            fun parse(value: Any?): SendMessagePayloadType? {
                // A value that is not a String, or is blank after trimming, gives null through the
                // non-local return. For example, " Image " becomes "image" and matches IMAGE.
                val key = (value as? String)?.trim()?.lowercase()?.ifEmpty { return null } ?: return null
                return entries.firstOrNull { it.type == key }
            }
        }
    }

    /**
     * A null or unsupported value yields a null option. A Map is serialized back to JSON so Gson's
     * single class deserializer handles both input forms.
     */
    private fun parseSendMessageOption(value: Any?): SendMessageOption? {
        return when (value) {
            null -> null
            is Map<*, *> -> sharedGson.fromJson(sharedGson.toJson(value), SendMessageOption::class.java)
            is String -> sharedGson.fromJson(value, SendMessageOption::class.java)
            else -> null
        }
    }

    /**
     * Returns null when the value is not a map or JSON object, when the type is unknown, or when
     * the type's required fields are missing. The caller reports all of these as "payload is
     * invalid".
     */
    private fun parseSendMessagePayload(value: Any?): SendMessagePayload? {
        val map = parseAnyMap(value) ?: return null
        val type = SendMessagePayloadType.parse(map["type"]) ?: return null
        return when (type) {
            SendMessagePayloadType.TEXT -> parseTextPayload(map)
            SendMessagePayloadType.IMAGE -> parseImagePayload(map)
            SendMessagePayloadType.VIDEO -> parseVideoPayload(map)
            SendMessagePayloadType.AUDIO -> parseAudioPayload(map)
            SendMessagePayloadType.FILE -> parseFilePayload(map)
            SendMessagePayloadType.FACE -> parseFacePayload(map)
            SendMessagePayloadType.CUSTOM -> parseCustomPayload(map)
        }
    }

    /**
     * Map keys are stringified with toString. A String is parsed as a JSON object, where Gson
     * turns numbers into Doubles, which is why toIntOrDefault accepts any Number. Malformed JSON
     * gives null.
     */
    private fun parseAnyMap(value: Any?): Map<String, Any?>? {
        return when (value) {
            null -> null
            is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
            is String -> {
                val type: Type = object : TypeToken<Map<String, Any?>>() {}.type
                try { sharedGson.fromJson(value, type) } catch (_: JsonParseException) { null }
            }
            else -> null
        }
    }

    /**
     * A Number is truncated, so 12.7 gives 12. A String must be an integer literal: "12" gives 12,
     * but "12.0" or "" gives defaultValue.
     */
    private fun Any?.toIntOrDefault(defaultValue: Int = 0): Int {
        return when (this) {
            is Number -> this.toInt()
            is String -> this.toIntOrNull() ?: defaultValue
            else -> defaultValue
        }
    }

    private fun parseTextPayload(map: Map<String, Any?>): SendMessagePayload.TextSendMessagePayload? {
        // Any non-null value is accepted through toString, so a numeric text such as 5 becomes
        // "5".
        val text = map["text"]?.toString() ?: return null
        return SendMessagePayload.TextSendMessagePayload(text = text)
    }

    private fun parseImagePayload(map: Map<String, Any?>): SendMessagePayload.ImageSendMessagePayload? {
        // "imagePath" wins over "originalImagePath". A missing width or height becomes 0.
        val imagePath = map["imagePath"]?.toString()
            ?: map["originalImagePath"]?.toString()
            ?: return null
        return SendMessagePayload.ImageSendMessagePayload(
            imagePath = imagePath,
            imageWidth = map["imageWidth"].toIntOrDefault(),
            imageHeight = map["imageHeight"].toIntOrDefault()
        )
    }

    private fun parseVideoPayload(map: Map<String, Any?>): SendMessagePayload.VideoSendMessagePayload? {
        // Both the video path and the snapshot path are required. Each is read from its primary
        // key first, then its alias.
        val videoFilePath = (map["videoFilePath"] ?: map["videoPath"])?.toString() ?: return null
        val snapshotPath = (map["snapshotPath"] ?: map["videoSnapshotPath"])?.toString() ?: return null
        return SendMessagePayload.VideoSendMessagePayload(
            videoFilePath = videoFilePath,
            videoType = map["videoType"]?.toString().orEmpty(),
            duration = (map["duration"] ?: map["videoDuration"]).toIntOrDefault(),
            snapshotPath = snapshotPath,
            snapshotWidth = (map["snapshotWidth"] ?: map["videoSnapshotWidth"]).toIntOrDefault(),
            snapshotHeight = (map["snapshotHeight"] ?: map["videoSnapshotHeight"]).toIntOrDefault()
        )
    }

    private fun parseAudioPayload(map: Map<String, Any?>): SendMessagePayload.AudioSendMessagePayload? {
        // The keys are tried in order: audioFilePath, then audioPath, then soundPath.
        val audioFilePath = (map["audioFilePath"] ?: map["audioPath"] ?: map["soundPath"])?.toString()
            ?: return null
        return SendMessagePayload.AudioSendMessagePayload(
            audioFilePath = audioFilePath,
            duration = (map["duration"] ?: map["soundDuration"]).toIntOrDefault()
        )
    }

    private fun parseFilePayload(map: Map<String, Any?>): SendMessagePayload.FileSendMessagePayload? {
        // The path and the name are both required. A missing or non-numeric fileSize becomes 0.
        val filePath = map["filePath"]?.toString() ?: return null
        val fileName = map["fileName"]?.toString() ?: return null
        return SendMessagePayload.FileSendMessagePayload(
            filePath = filePath,
            fileName = fileName,
            fileSize = map["fileSize"].toIntOrDefault()
        )
    }

    private fun parseFacePayload(map: Map<String, Any?>): SendMessagePayload.FaceSendMessagePayload? {
        // A missing index silently becomes 0, while a missing data field rejects the payload.
        val index = map["index"].toIntOrDefault()
        val data = map["data"]?.toString() ?: return null
        return SendMessagePayload.FaceSendMessagePayload(index = index, data = data)
    }

    private fun parseCustomPayload(map: Map<String, Any?>): SendMessagePayload.CustomSendMessagePayload? {
        // "customData" takes precedence over "data". The description and extension fields stay
        // null when absent.
        val data = (map["customData"] ?: map["data"])?.toString() ?: return null
        return SendMessagePayload.CustomSendMessagePayload(
            data = data,
            description = (map["description"] ?: map["desc"])?.toString(),
            extensionInfo = (map["extensionInfo"] ?: map["extension"])?.toString()
        )
    }

    // --- 文件缓存逻辑 ---

    private val copyingMap = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.Deferred<String>>()

    /**
     * Only payloads that carry local files are rewritten to cached copies. Text, face and custom
     * payloads are returned unchanged without leaving the current dispatcher.
     */
    private suspend fun preparePayloadForSend(payload: SendMessagePayload): SendMessagePayload {
        when (payload) {
            is SendMessagePayload.ImageSendMessagePayload,
            is SendMessagePayload.AudioSendMessagePayload,
            is SendMessagePayload.VideoSendMessagePayload,
            is SendMessagePayload.FileSendMessagePayload -> {
                return kotlinx.coroutines.withContext(Dispatchers.IO) {
                    // externalCacheDir can be null, for example when external storage is
                    // unavailable, so the internal cache directory is the fallback.
                    val cacheRoot = context.externalCacheDir ?: context.cacheDir
                    val outputDir = File(cacheRoot, "hybrid_media")
                    
                    if (!outputDir.exists()) {
                        // mkdirs returns false when the directory was created by someone else in
                        // the meantime, so isDirectory is checked before failing.
                        if (!outputDir.mkdirs() && !outputDir.isDirectory) {
                            throw IllegalStateException("Failed to create cache dir")
                        }
                    }
                    
                    // copyToCacheIfNeeded returns null only for a null path, and the elvis then
                    // keeps the original path.
                    when (payload) {
                        is SendMessagePayload.ImageSendMessagePayload -> {
                            val path = copyToCacheIfNeeded(outputDir, payload.imagePath)
                            payload.copy(imagePath = path ?: payload.imagePath)
                        }
                        is SendMessagePayload.AudioSendMessagePayload -> {
                            val path = copyToCacheIfNeeded(outputDir, payload.audioFilePath)
                            payload.copy(audioFilePath = path ?: payload.audioFilePath)
                        }
                        is SendMessagePayload.FileSendMessagePayload -> {
                            val path = copyToCacheIfNeeded(outputDir, payload.filePath)
                            payload.copy(filePath = path ?: payload.filePath)
                        }
                        is SendMessagePayload.VideoSendMessagePayload -> {
                            // The video and its snapshot are copied one after the other. A failure
                            // in either aborts the whole send.
                            val videoPath = copyToCacheIfNeeded(outputDir, payload.videoFilePath) ?: payload.videoFilePath
                            val snapshotPath = copyToCacheIfNeeded(outputDir, payload.snapshotPath) ?: payload.snapshotPath
                            payload.copy(videoFilePath = videoPath, snapshotPath = snapshotPath)
                        }
                        else -> payload
                    }
                }
            }
            else -> return payload
        }
    }

    /**
     * Returns a path to use instead of rawPath. A null input gives null, and a blank input is
     * returned untouched.
     */
    private suspend fun copyToCacheIfNeeded(outputDir: File, rawPath: String?): String? {
        if (rawPath == null) return null
        // The key is the trimmed path, so " /a.jpg" and "/a.jpg" share one copy.
        val normalized = rawPath.trim().ifEmpty { return rawPath }

        // Deduplicate concurrent copies for the same file
        val existing = copyingMap[normalized]
        // Fast path: another coroutine is already copying this path, so its result or exception is
        // awaited.
        if (existing != null) {
            return existing.await()
        }

        val newDeferred = kotlinx.coroutines.CompletableDeferred<String>()
        // putIfAbsent is atomic, so exactly one of several racing callers inserts its Deferred and
        // performs the copy.
        val raceWinner = copyingMap.putIfAbsent(normalized, newDeferred)
        if (raceWinner == null) {
            try {
                val resultPath = copyToCacheInternal(outputDir, normalized)
                newDeferred.complete(resultPath)
                return resultPath
            } catch (e: Exception) {
                // Completing exceptionally makes every awaiting caller rethrow the same failure.
                newDeferred.completeExceptionally(e)
                throw e
            } finally {
                // The two-argument remove clears only this coroutine's own entry, so a later send
                // of the same path copies again. That second copy then hits the cached path check
                // or the hash match.
                copyingMap.remove(normalized, newDeferred)
            }
        } else {
            return raceWinner.await()
        }
    }

    /**
     * Returns the absolute path of a hash-named copy in outputDir, or rawPath itself for a
     * relative, scheme-less string.
     */
    private fun copyToCacheInternal(outputDir: File, rawPath: String): String {
        val cachedPath = tryResolveCachedPath(outputDir, rawPath)
        // A file already inside the cache directory is reused as is, not copied into itself again.
        if (cachedPath != null) return cachedPath

        val uri = Uri.parse(rawPath)
        val scheme = uri.scheme
        val isLocalPath = rawPath.startsWith("/") || File(rawPath).isAbsolute
        // A relative string with no scheme, such as "photo.jpg", is passed through unchanged for
        // the store to handle.
        if (scheme.isNullOrBlank() && !isLocalPath) return rawPath

        val sourceName = resolveSourceFileName(rawPath, uri)
        val fileExtension = resolveFileExtension(sourceName, uri)
        
        // 先流式写入临时文件，边计算 hash 边写入
        val tempFile = File.createTempFile("tmp_", ".tmp", outputDir)
        // The hash is computed while streaming, so the source is read only once.
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        
        try {
            openInputStream(rawPath, uri).use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var read: Int
                    // read returns -1 at end of stream, which ends the loop.
                    while (input.read(buffer).also { read = it } > 0) {
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            
            // The 32-byte SHA-256 digest becomes 64 uppercase hex characters, so identical content
            // always maps to the same file name.
            val hash = digest.digest().toHexString()
            val outputName = buildFinalFileName(hash, fileExtension)
            val outputFile = File(outputDir, outputName)
            
            // Because the name is the content hash, an existing file of equal length is treated as
            // the same content and the temp copy is discarded. A file of a different length is
            // replaced.
            if (outputFile.exists()) {
                if (outputFile.length() == tempFile.length()) {
                    tempFile.delete()
                    return outputFile.absolutePath
                }
                outputFile.delete()
            }
            
            // 重命名临时文件为最终文件
            if (!tempFile.renameTo(outputFile)) {
                // 如果重命名失败，回退为拷贝
                tempFile.inputStream().use { input ->
                    outputFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // Reached only when the rename failed and the bytes were copied instead, so the
                // temp file is now redundant.
                tempFile.delete()
            }
            
            return outputFile.absolutePath
        } catch (e: Exception) {
            // Removes the partial temp file on any failure, then rethrows so copyToCacheIfNeeded
            // can fail its Deferred.
            tempFile.delete()
            throw e
        }
    }

    /**
     * The name serves only to find an extension. It may be null, for example when a content
     * provider has no display name.
     */
    private fun resolveSourceFileName(rawPath: String, uri: Uri): String? {
        if (rawPath.startsWith("/")) return File(rawPath).name

        if (uri.scheme.equals("file", ignoreCase = true)) {
            val path = uri.path ?: return null
            return File(path).name
        }

        if (uri.scheme.equals("content", ignoreCase = true)) {
            // A content URI's path rarely holds the real file name, so the provider's DISPLAY_NAME
            // is used instead.
            return queryContentDisplayName(uri)
        }

        return File(rawPath).name
    }

    private fun queryContentDisplayName(uri: Uri): String? {
        val cursor = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        ) ?: return null
        cursor.use {
            val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // Returns null when the provider lacks the column or the cursor has no rows.
            if (index < 0) return null
            if (!it.moveToFirst()) return null
            return it.getString(index)
        }
    }

    /**
     * The extension from the name wins. A content URI's MIME type is the fallback, and null means
     * the cached file gets no extension.
     */
    private fun resolveFileExtension(sourceName: String?, uri: Uri): String? {
        val extractedFromName = sourceName?.let(::extractExtension)
        if (!extractedFromName.isNullOrBlank()) return extractedFromName

        val guessedFromMime = guessExtensionFromMimeType(uri)
        if (!guessedFromMime.isNullOrBlank()) return guessedFromMime

        return null
    }

    private fun extractExtension(fileName: String): String? {
        val dotIndex = fileName.lastIndexOf('.')
        // Rejects names without a dot, dot-files such as ".nomedia", and names ending in a dot.
        // For "a.tar.gz", only "gz" is returned.
        if (dotIndex <= 0 || dotIndex == fileName.lastIndex) return null
        val ext = fileName.substring(dotIndex + 1)
        // Extensions that are longer than 12 characters or contain any non-alphanumeric character
        // are discarded, so "img.jp g" yields null.
        if (ext.isBlank() || ext.length > 12 || !ext.all { it.isLetterOrDigit() }) return null
        return ext
    }

    /**
     * file and plain paths have no provider to ask, so only content URIs get a MIME-based guess.
     */
    private fun guessExtensionFromMimeType(uri: Uri): String? {
        if (!uri.scheme.equals("content", ignoreCase = true)) return null
        val mimeType = context.contentResolver.getType(uri) ?: return null
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
    }

    private fun buildFinalFileName(
        hash: String,
        extension: String?,
    ): String {
        // For example, a hash "3F…A0" with " jpg " gives "3F…A0.jpg", while a null or blank
        // extension leaves just the hash.
        val ext = extension?.trim()?.takeIf { it.isNotEmpty() }
        return ext?.let { "$hash.$it" } ?: hash
    }

    /**
     * Checks the cases in the same order as resolveSourceFileName. It throws instead of returning
     * null, so every failure surfaces as an exception with a message.
     */
    private fun openInputStream(rawPath: String, uri: Uri): InputStream {
        if (rawPath.startsWith("/")) {
            val file = File(rawPath)
            if (!file.exists() || !file.canRead()) {
                throw IllegalArgumentException("File not found: ${file.absolutePath}")
            }
            return file.inputStream()
        }

        if (uri.scheme.equals("file", ignoreCase = true)) {
            val path = uri.path?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("Invalid file uri: $rawPath")
            val file = File(path)
            if (!file.exists() || !file.canRead()) {
                throw IllegalArgumentException("File not found: ${file.absolutePath}")
            }
            return file.inputStream()
        }

        if (uri.scheme.equals("content", ignoreCase = true)) {
            return context.contentResolver.openInputStream(uri)
                ?: throw IllegalArgumentException("Cannot open content uri: $uri")
        }

        val file = File(rawPath)
        // Schemes other than file and content, such as http, end here. They fail because the
        // string is not an absolute path.
        if (!file.isAbsolute) throw IllegalArgumentException("Unsupported path: $rawPath")
        if (!file.exists() || !file.canRead()) {
            throw IllegalArgumentException("File not found: ${file.absolutePath}")
        }
        return file.inputStream()
    }

    /**
     * Returns a canonical path only when the readable file already lies inside outputDir.
     * Otherwise it returns null so the caller performs a fresh copy.
     */
    private fun tryResolveCachedPath(outputDir: File, rawPath: String): String? {
        val outputDirPath = outputDir.absolutePath
        val file = when {
            rawPath.startsWith(outputDirPath) -> File(rawPath)
            rawPath.startsWith("/") -> File(rawPath)
            else -> {
                val uri = Uri.parse(rawPath)
                if (!uri.scheme.equals("file", ignoreCase = true)) return null
                val path = uri.path?.takeIf { it.isNotBlank() } ?: return null
                File(path)
            }
        }
        if (!file.exists() || !file.canRead()) return null
        val canonicalDir = outputDir.canonicalFile.absolutePath
        val canonicalFile = file.canonicalFile.absolutePath
        // Adding the separator stops a sibling folder such as "hybrid_media2" from matching the
        // prefix "hybrid_media".
        if (canonicalFile == canonicalDir || canonicalFile.startsWith(canonicalDir.trimEnd(File.separatorChar) + File.separator)) {
            return canonicalFile
        }
        return null
    }

    companion object {
        /**
         * Gives uppercase hex file names.
         */
        private val HEX_CHARS = "0123456789ABCDEF".toCharArray()
    }

    private fun ByteArray.toHexString(): String {
        val hexChars = CharArray(size * 2)
        for (i in indices) {
            // Masks the signed byte to 0..255 before splitting it into nibbles. For example, the
            // byte -1 becomes 255, which is written as "FF".
            val v = this[i].toInt() and 0xFF
            hexChars[i * 2] = HEX_CHARS[v ushr 4]
            hexChars[i * 2 + 1] = HEX_CHARS[v and 0x0F]
        }
        return String(hexChars)
    }
}
