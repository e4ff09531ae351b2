/*
 * Turns IM SDK messages into the kit's MessageInfo model. convertMessage reads the sender, maps
 * the SDK status and element type, then builds a payload from the element that matches that type.
 * Media payloads call resolveLocalMediaPath to find a copy on disk. Text and audio payloads read
 * translation and speech-to-text results from the message's local custom data JSON. Group tips
 * become GroupTipsInfo items through convertGroupMember, and revoked messages get a revoker
 * profile through convertUserProfile.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import com.tencent.imsdk.common.IMContext
import com.tencent.imsdk.v2.V2TIMElem
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMUserInfo

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.login.UserProfile
import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FaceMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.GroupTipsInfo
import io.trtc.tuikit.atomicxcore.api.message.ImageMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MergedMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageQuoteInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageSenderInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.StreamMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TipsMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.VideoMessagePayload

import java.io.File

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * Holds no fields, so every method depends only on its arguments, the application context and the
 * login store it reads.
 */
internal object MessageConverter {
    /**
     * The result keeps the SDK message in v2TIMMessage. Its payload is null when the element for
     * the type is absent or the element type is not handled.
     */
    fun convertMessage(imMessage: V2TIMMessage): MessageInfo {
        val sender = MessageSenderInfo(
            imMessage.sender ?: "",
            imMessage.faceUrl,
            imMessage.nickName,
            imMessage.friendRemark,
            imMessage.nameCard,
        )

        // Risk content is checked first, so a flagged message is VIOLATION whatever its send
        // status. Status values not listed become INIT.
        val status = when {
            imMessage.hasRiskContent() -> MessageStatus.VIOLATION
            imMessage.status == V2TIMMessage.V2TIM_MSG_STATUS_SENDING -> MessageStatus.SENDING
            imMessage.status == V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC -> MessageStatus.SEND_SUCCESS
            imMessage.status == V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL -> MessageStatus.SEND_FAIL
            imMessage.status == V2TIMMessage.V2TIM_MSG_STATUS_HAS_DELETED -> MessageStatus.DELETED
            imMessage.status == V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_IMPORTED -> MessageStatus.LOCAL_IMPORTED
            imMessage.status == V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED -> MessageStatus.REVOKED
            else -> MessageStatus.INIT
        }

        // A message with only groupID "g1" gets conversationId "g1" and type GROUP. With neither
        // ID set, it gets "" and UNKNOWN.
        val conversationId = when {
            imMessage.userID.isNullOrEmpty().not() -> imMessage.userID ?: ""
            imMessage.groupID.isNullOrEmpty().not() -> imMessage.groupID ?: ""
            else -> ""
        }
        val conversationType = when {
            imMessage.groupID.isNullOrEmpty().not() -> ConversationType.GROUP
            imMessage.userID.isNullOrEmpty().not() -> ConversationType.C2C
            else -> ConversationType.UNKNOWN
        }
        val messageType = mapMessageType(imMessage.elemType)

        // Each run branch returns null through return@run when the SDK message has no element of
        // the expected kind, so callers must handle a null payload.
        val messagePayload: MessagePayload? = when (imMessage.elemType) {
            V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> {
                val text = imMessage.textElem?.text ?: ""
                val payload = TextMessagePayload(text = text)
                // The translation map and language are set only when the local custom data carries
                // them, so the payload defaults stay in place otherwise.
                parseTextTranslation(imMessage)?.let { payload.translatedText = it }
                parseTextTranslationLanguage(imMessage)?.let { payload.translateLanguage = it }
                payload
            }

            V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> run {
                val customElem = imMessage.customElem ?: return@run null
                // Custom data bytes are decoded as UTF-8. Null data becomes an empty string, while
                // a null extension stays null.
                val data = customElem.data?.toString(Charsets.UTF_8) ?: ""
                val desc = customElem.description
                val ext = customElem.extension?.toString(Charsets.UTF_8)
                CustomMessagePayload(data, desc, ext)
            }

            V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> run {
                val imageElem = imMessage.imageElem ?: return@run null
                var payload =
                    ImageMessagePayload()
                // Each entry fills one slot by its type: 0 is original, 1 is thumb, 2 is large.
                // The same type picks the file-name prefix, so a thumb with uuid "u1" is looked up
                // as ".../image/thumb_u1" when the SDK path is not a file.
                imageElem.imageList.forEach { image ->
                    var isLocalExist = false
                    // The callback runs before resolveLocalMediaPath returns, so isLocalExist is
                    // already set when it is checked below. The URL is stored even when no local
                    // file exists.
                    var localPath = resolveLocalMediaPath(
                        MessageType.IMAGE, imageElem.path, image.uuid,
                        when (image.type) {
                            0 -> "origin_"
                            1 -> "thumb_"
                            2 -> "large_"
                            else -> ""
                        }
                    ) { exist -> isLocalExist = exist }
                    if (image.type == 0) {
                        payload.originalImageURL = image.url
                        if (isLocalExist) {
                            payload.originalImagePath = localPath
                        }
                        // Only the original image carries size, width and height.
                        payload.originalImageSize = image.size
                        payload.originalImageWidth = image.width
                        payload.originalImageHeight = image.height
                    } else if (image.type == 1) {
                        payload.thumbImageURL = image.url
                        if (isLocalExist) {
                            payload.thumbImagePath = localPath
                        }
                    } else if (image.type == 2) {
                        payload.largeImageURL = image.url
                        if (isLocalExist) {
                            payload.largeImagePath = localPath
                        }
                    }
                }
                payload
            }

            V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> run {
                val soundElem = imMessage.soundElem ?: return@run null
                // The URL getter is read by reflection, trying getUrl and then getURL, and the
                // first non-empty result is used.
                var payload = AudioMessagePayload(
                    audioSize = soundElem.dataSize,
                    audioDuration = soundElem.duration,
                    url = getFirstNonEmptyStringByReflection(soundElem, "getUrl", "getURL")
                )
                var isLocalExist = false
                // Audio passes no suffix, so the fallback path is the voice directory plus the
                // uuid with no extension.
                var localPath = resolveLocalMediaPath(
                    MessageType.AUDIO, soundElem.path, soundElem.uuid,
                    null,
                ) { exist -> isLocalExist = exist }
                if (isLocalExist) {
                    payload.audioPath = localPath
                }
                // Speech-to-text output comes from the "voice_to_text" key of the local custom
                // data.
                parseAudioAsrText(imMessage)?.let { payload.asrText = it }
                payload
            }

            V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> run {
                val videoElem = imMessage.videoElem ?: return@run null
                // Snapshot URL, video type and video URL each try several getter names in order. A
                // field is null when none of them gives a non-empty string.
                var payload = VideoMessagePayload(
                    width = videoElem.snapshotWidth,
                    height = videoElem.snapshotHeight,
                    snapshotURL = getFirstNonEmptyStringByReflection(videoElem, "getSnapshotUrl", "getSnapshotURL"),
                    videoType = getFirstNonEmptyStringByReflection(videoElem, "getVideoType", "getType"),
                    videoSize = videoElem.videoSize,
                    videoDuration = videoElem.duration,
                    videoURL = getFirstNonEmptyStringByReflection(videoElem, "getVideoUrl", "getVideoURL", "getUrl", "getURL")
                )
                // The snapshot and the video file are probed separately, each with its own flag.
                // localPath is reused for the second probe after the snapshot path has been
                // stored.
                var isSnapshotExist = false
                var localPath = resolveLocalMediaPath(
                    MessageType.VIDEO, videoElem.snapshotPath, videoElem.snapshotUUID,
                    null,
                ) { exist -> isSnapshotExist = exist }
                if (isSnapshotExist) {
                    payload.videoSnapshotPath = localPath
                }

                var isLocalExist = false
                localPath = resolveLocalMediaPath(
                    MessageType.VIDEO, videoElem.videoPath, videoElem.videoUUID,
                    null,
                ) { exist -> isLocalExist = exist }
                if (isLocalExist) {
                    payload.videoPath = localPath
                }
                payload
            }

            V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> run {
                val fileElem = imMessage.fileElem ?: return@run null
                var payload = FileMessagePayload(
                    fileName = fileElem.fileName,
                    fileSize = fileElem.fileSize,
                    url = getFirstNonEmptyStringByReflection(fileElem, "getUrl", "getURL")
                )
                var isLocalExist = false
                // The file name is appended straight after the uuid with no separator. For uuid
                // "u1" and name "a.pdf" the fallback is ".../file/u1a.pdf".
                var localPath = resolveLocalMediaPath(
                    MessageType.FILE, fileElem.path, fileElem.uuid,
                    fileElem.fileName,
                ) { exist -> isLocalExist = exist }
                if (isLocalExist) {
                    payload.filePath = localPath
                }
                payload
            }

            V2TIMMessage.V2TIM_ELEM_TYPE_FACE -> run {
                val faceElem = imMessage.faceElem ?: return@run null
                val faceIndex = faceElem.index
                val faceData = faceElem.data?.toString(Charsets.UTF_8)
                // Face data bytes are decoded as UTF-8. The index is passed through unchanged.
                FaceMessagePayload(faceIndex = faceIndex, faceData = faceData)
            }

            V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS -> run {
                // Tips of any other type give no payload
                val tipsElem = imMessage.groupTipsElem
                    ?.takeIf { it.type in 1..8 || it.type == 10 || it.type == 11 } ?: return@run null
                // The operator is converted even for tips whose items do not use it, and a null
                // member list counts as empty.
                val opMember = convertGroupMember(tipsElem.opMember)
                val members = (tipsElem.memberList ?: emptyList()).map { convertGroupMember(it) }
                val changeInfoType = tipsElem.type
                var tipsItems: List<GroupTipsInfo> = when (changeInfoType) {
                    // Type 1 gives one JoinGroup per listed member. When the list is empty, the
                    // operator is treated as the one who joined.
                    1 -> (if (members.isEmpty()) listOf(opMember) else members).map { GroupTipsInfo.JoinGroup(it) }
                    2 -> listOf(GroupTipsInfo.InviteToGroup(opMember, members))
                    3 -> listOf(GroupTipsInfo.QuitGroup(opMember))
                    4 -> listOf(GroupTipsInfo.KickedFromGroup(opMember, members))
                    5 -> listOf(GroupTipsInfo.SetGroupAdmin(opMember, members))
                    6 -> listOf(GroupTipsInfo.CancelGroupAdmin(opMember, members))
                    // One tips message can yield several items, one per change entry, in the order
                    // the SDK lists them. Entry types not matched are dropped, and a null list
                    // gives an empty item list.
                    7 -> {
                        var infoList = ArrayList<GroupTipsInfo>()
                        tipsElem.groupChangeInfoList?.forEach { change ->
                            when (change.type) {
                                3 -> {
                                    infoList.add(GroupTipsInfo.ChangeGroupNotification(opMember, change.value ?: ""))
                                }
                                1 -> {
                                    // Empty or null names and introductions add no item.
                                    // Notification, avatar and owner changes instead use "" for a
                                    // null value.
                                    change.value?.takeIf { it.isNotEmpty() }?.let { name ->
                                        infoList.add(GroupTipsInfo.ChangeGroupName(opMember, name))
                                    }
                                }
                                2 -> {
                                    change.value?.takeIf { it.isNotEmpty() }?.let { intro ->
                                        infoList.add(GroupTipsInfo.ChangeGroupIntroduction(opMember, intro))
                                    }
                                }
                                4 -> {
                                    infoList.add(GroupTipsInfo.ChangeGroupAvatar(opMember, change.value ?: ""))
                                }
                                8 -> {
                                    infoList.add(GroupTipsInfo.ChangeGroupMuteAll(opMember, change.boolValue))
                                }
                                5 -> {
                                    infoList.add(GroupTipsInfo.ChangeGroupOwner(opMember, change.value ?: ""))
                                }
                                11 -> {
                                    // An intValue of 0 maps to FORBID and 1 maps to AUTH. Any
                                    // other value maps to ANY.
                                    val option = when (change.intValue) {
                                        0 -> GroupJoinOption.FORBID
                                        1 -> GroupJoinOption.AUTH
                                        else -> GroupJoinOption.ANY
                                    }
                                    infoList.add(GroupTipsInfo.ChangeJoinGroupApproval(opMember, option))
                                }
                                12 -> {
                                    infoList.add(GroupTipsInfo.ChangeInviteToGroupApproval(opMember, GroupInviteOption.parse(change.intValue)))
                                }
                                else -> {}
                            }
                        }
                        infoList
                    }
                    8 -> {
                        // Only the first member change entry is read. Without one, the result is a
                        // single Unknown item.
                        val changeInfo = tipsElem.memberChangeInfoList?.firstOrNull()
                        if (changeInfo == null) {
                            listOf(GroupTipsInfo.Unknown)
                        } else {
                            val changedUserID = changeInfo.userID
                            val currentLoginUserID = LoginStore.shared.loginState.loginUserInfo.value?.userID
                            // Marks whether the logged-in user, as stored in LoginStore, is the
                            // one whose mute changed.
                            val isMuteLoginUser = changedUserID == currentLoginUserID
                            // Picks the converted members whose ID matches the changed user. If
                            // none match, a single GroupMember is built from the changed user ID.
                            val changedMembers = members
                                .filter { it.userID == changedUserID }
                                .ifEmpty {
                                    listOf(
                                        GroupMember(
                                            userID = changedUserID ?: "",
                                            userName = changedUserID?.let { uid ->
                                                tipsElem.memberList?.find { it.userID == uid }?.let { member ->
                                                    member.nameCard?.ifEmpty { null } ?: member.nickName?.ifEmpty { null } ?: member.userID
                                                } ?: ""
                                            } ?: ""
                                        )
                                    )
                                }
                            // The mute time from the change entry is passed through unchanged.
                            listOf(GroupTipsInfo.MuteGroupMember(opMember, isMuteLoginUser, changedMembers, changeInfo.muteTime))
                        }
                    }
                    10 -> listOf(GroupTipsInfo.PinGroupMessage(opMember))
                    11 -> listOf(GroupTipsInfo.UnpinGroupMessage(opMember))
                    else -> listOf(GroupTipsInfo.Unknown)
                }
                TipsMessagePayload(tipsItems)
            }

            V2TIMMessage.V2TIM_ELEM_TYPE_MERGER -> run {
                val mergerElem = imMessage.mergerElem ?: return@run null
                MergedMessagePayload(
                    title = mergerElem.title ?: "",
                    abstractList = mergerElem.abstractList
                )
            }

            // The raw element type 11 is handled as a stream element. mapMessageType maps the same
            // value to STREAM, so the two must change together.
            11 -> run {
                val streamElem = imMessage.streamElem ?: return@run null
                StreamMessagePayload(
                    streamElem.markdown ?: "",
                    streamElem.data?.toString(Charsets.UTF_8) ?: "",
                    streamElem.isStreamEnded
                )
            }

            else -> null
        }

        // extendedData is taken from the SDK's message-extension support flag, and the at-user
        // list is passed through as given.
        var messageInfo = MessageInfo(
            messageId = imMessage.msgID ?: "",
            status = status,
            messageTime = imMessage.timestamp,
            messageSequence = imMessage.seq,
            sender = sender,
            conversationId = conversationId,
            isSelf = imMessage.isSelf,
            conversationType = conversationType,
            messageType = messageType,
            payload = messagePayload,
            groupAtInfoList = imMessage.groupAtUserList,
            needReadReceipt = imMessage.isNeedReadReceipt,
            extendedData = imMessage.isSupportMessageExtension,
            v2TIMMessage = imMessage
        )
        // The SDK revoker is used only when it has a non-empty user ID. Otherwise the sender's ID,
        // nickname and face URL stand in as the revoker, and the reason is always cleared.
        if (messageInfo.status == MessageStatus.REVOKED) {
            val revokerUserInfo = imMessage.revokerInfo
            val revoker = if (revokerUserInfo?.userID.isNullOrEmpty().not()) revokerUserInfo
                          else null
            messageInfo.revokerInfo = if (revoker != null) convertUserProfile(revoker) 
                                      else UserProfile(imMessage.sender ?: "", imMessage.nickName, imMessage.faceUrl)
            messageInfo.revokeReason = null
        }
        val quoteMessageInfo = imMessage.messageQuoteInfo
        // A quote is attached only when the quoted message ID is non-empty. Otherwise quoteInfo is
        // set to null.
        messageInfo.quoteInfo = quoteMessageInfo
            ?.takeIf { it.msgID?.isNotEmpty() == true }
            ?.let {
                MessageQuoteInfo(
                    messageId = it.msgID,
                    messageTime = it.messageTime,
                    messageSequence = it.messageSequence
                )
            }
        return messageInfo
    }

    /**
     * Reads localCustomData as JSON and turns the "text_translation" object into a map. For
     * example {"text_translation":{"en":"hi"}} gives {en=hi}. A missing or empty object, or data
     * that is not valid JSON, returns null.
     */
    private fun parseTextTranslation(imMessage: V2TIMMessage): Map<String, String>? {
        val localData = imMessage.localCustomData ?: return null
        return try {
            val json = JSONObject(localData)
            val translationJson = json.optJSONObject("text_translation")
            if (translationJson != null && translationJson.length() > 0) {
                val translations = mutableMapOf<String, String>()
                // optString turns non-string values into their text form, so every key yields a
                // string.
                translationJson.keys().forEach { key ->
                    translations[key] = translationJson.optString(key, "")
                }
                translations
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the "text_translation_language" value, or null when it is missing, empty or the data
     * is not valid JSON.
     */
    private fun parseTextTranslationLanguage(imMessage: V2TIMMessage): String? {
        val localData = imMessage.localCustomData ?: return null
        return try {
            val json = JSONObject(localData)
            val language = json.optString("text_translation_language", "")
            if (language.isNotEmpty()) language else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the "voice_to_text" value, or null when it is missing, empty or the data is not
     * valid JSON.
     */
    private fun parseAudioAsrText(imMessage: V2TIMMessage): String? {
        val localData = imMessage.localCustomData ?: return null
        return try {
            val json = JSONObject(localData)
            val asrText = json.optString("voice_to_text", "")
            if (asrText.isNotEmpty()) asrText else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the SDK path when it names an existing regular file. Otherwise it builds a candidate
     * path under the app's files directory and returns it even if nothing is there. The callback
     * is called exactly once before returning, so callers trust the path only when it reports
     * true.
     */
    fun resolveLocalMediaPath(messageType: MessageType, sdkPath: String?, uuid: String?, suffix: String?, isLocalExistRef: (Boolean) -> Unit): String {
        val baseContext = IMContext.getInstance().getApplicationContext()
        val basePath = "${baseContext?.filesDir?.absolutePath}/atomicx_core_data"
        // Types other than image, video, audio and file share the file directory.
        val dir = when (messageType) {
            MessageType.IMAGE -> basePath + "/image/"
            MessageType.VIDEO -> basePath + "/video/"
            MessageType.AUDIO -> basePath + "/voice/"
            MessageType.FILE -> basePath + "/file/"
            else -> basePath + "/file/"
        }
        // A path that exists but is a directory is not accepted and falls through to the built
        // path.
        if (sdkPath != null && sdkPath.isNotEmpty()) {
            val file = File(sdkPath)
            if (file.exists() && file.isFile) {
                isLocalExistRef(true)
                return sdkPath
            }
        }
        val path = when (messageType) {
            // Images use suffix then uuid, e.g. "large_u1". Video and audio use uuid then
            // ".suffix" when a suffix is given. Files use uuid then the suffix as is. Any other
            // type gives "", which makes the callback report false.
            MessageType.IMAGE -> dir + (suffix ?: "") + (uuid ?: "")
            MessageType.VIDEO, MessageType.AUDIO -> dir + (uuid ?: "") + (suffix?.let { ".$it" } ?: "")
            MessageType.FILE -> dir + (uuid ?: "") + (suffix ?: "")
            else -> ""
        }
        val localFile = File(path)
        isLocalExistRef(localFile.exists() && localFile.isFile)
        return path
    }

    /**
     * Maps the SDK element type to the kit's MessageType. Values not listed become UNKNOWN, and
     * the convertMessage branch for such a type also yields a null payload.
     */
    private fun mapMessageType(elemType: Int): MessageType {
        return when (elemType) {
            V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> MessageType.TEXT
            V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> MessageType.IMAGE
            V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> MessageType.VIDEO
            V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> MessageType.AUDIO
            V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> MessageType.FILE
            V2TIMMessage.V2TIM_ELEM_TYPE_FACE -> MessageType.FACE
            V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> MessageType.CUSTOM
            V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS -> MessageType.TIPS
            V2TIMMessage.V2TIM_ELEM_TYPE_MERGER -> MessageType.MERGED
            11 -> MessageType.STREAM
            else -> MessageType.UNKNOWN
        }
    }

    /**
     * Calls each public no-argument getter in the given order and returns the first non-empty
     * String. Missing methods, non-String results and exceptions thrown by a getter are skipped.
     * The result is null when no getter succeeds.
     */
    private fun getFirstNonEmptyStringByReflection(elem: V2TIMElem, vararg methodNames: String): String? {
        val elemClass = elem.javaClass
        for (methodName in methodNames) {
            try {
                val method = elemClass.getMethod(methodName)
                val value = method.invoke(elem) as? String
                if (value != null && value.isNotEmpty()) {
                    return value
                }
            } catch (e: Throwable) { }
        }
        return null
    }

    /**
     * Full member info also sets role, friend remark and mute end time. Basic member info gets
     * role MEMBER. userName comes from the nickname, and the name card is kept separately.
     */
    fun convertGroupMember(v2Member: V2TIMGroupMemberInfo): GroupMember {
        val groupMember = GroupMember(
            userID = v2Member.userID,
            userName = v2Member.nickName,
            nameCard = v2Member.nameCard,
            avatarURL = v2Member.faceUrl
        )
        if (v2Member is V2TIMGroupMemberFullInfo) {
            groupMember.role = GroupMemberRole.parse(v2Member.role)
            groupMember.friendRemark = v2Member.friendRemark
            groupMember.muteUntil = v2Member.muteUntil
        } else {
            groupMember.role = GroupMemberRole.MEMBER
        }
        return groupMember
    }

    /**
     * A null user ID becomes "". Only nickname, face URL and birthday are copied besides the ID.
     */
    fun convertUserProfile(v2UserInfo: V2TIMUserInfo): UserProfile {
        val userProfile = UserProfile(v2UserInfo.userID ?: "", v2UserInfo.nickName, v2UserInfo.faceUrl)
        userProfile.birthday = v2UserInfo.birthday
        return userProfile
    }
}
