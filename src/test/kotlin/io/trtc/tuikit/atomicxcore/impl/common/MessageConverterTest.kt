/*
 * Feeds hand-built IM SDK messages through MessageConverter.convertMessage and checks the
 * converted fields: status, conversation id and type, each payload kind, group tips, revoke info
 * and quote info. message() sets the element, the sender "alice" and the peer "bob" before running
 * the test's own block, so a block can override any of them. The login before each test makes
 * "alice" the signed-in user, and the mute-tips test relies on that. The media tests create files
 * under the app's files directory, where the converter looks for downloaded media.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import android.app.Application
import com.tencent.imsdk.v2.V2TIMCustomElem
import com.tencent.imsdk.v2.V2TIMElem
import com.tencent.imsdk.v2.V2TIMFaceElem
import com.tencent.imsdk.v2.V2TIMFileElem
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberChangeInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMGroupTipsElem
import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMergerElem
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMMessageQuoteInfo
import com.tencent.imsdk.v2.V2TIMSoundElem
import com.tencent.imsdk.v2.V2TIMStreamElem
import com.tencent.imsdk.v2.V2TIMTextElem
import com.tencent.imsdk.v2.V2TIMUserInfo
import com.tencent.imsdk.v2.V2TIMVideoElem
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
import io.trtc.tuikit.atomicxcore.api.message.MessageQuoteInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.StreamMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TipsMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.VideoMessagePayload
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageConverterTest {
    /**
     * Robolectric's application, used for the login and as the root of the local media folder.
     */
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        // Signs in as "alice" before each test; the callbacks are empty, so the login result
        // itself is never checked.
        LoginStore.shared.login(context, 1400000001, "alice", "sig", onSuccess = {}, onError = { _, _ -> })
    }

    /**
     * setElem runs first and the caller's block last, so a block can replace the sender, the
     * userID or any other field set here.
     */
    private fun message(elemType: Int, elem: V2TIMElem?, block: V2TIMMessage.() -> Unit = {}) = V2TIMMessage().apply {
        setElem(elemType, elem)
        sender = "alice"
        userID = "bob"
        block()
    }

    private fun convert(elemType: Int, elem: V2TIMElem?, block: V2TIMMessage.() -> Unit = {}) =
        MessageConverter.convertMessage(message(elemType, elem, block))

    private fun text(value: String = "hi") = V2TIMTextElem().apply { text = value }

    /** A file where the converter looks for downloaded media. */
    private fun localMedia(path: String) = File(context.filesDir, "atomicx_core_data/$path").apply {
        // Creates the folders and writes content so that the file exists; calling it again for the
        // same path returns the same absolute path, which the assertions use as the expected
        // value.
        parentFile!!.mkdirs()
        writeText("x")
    }

    /**
     * The nickName is derived from the id, so converted(id) can state the expected result without
     * repeating it.
     */
    private fun member(id: String) = V2TIMGroupMemberInfo().apply { userID = id; nickName = "n-$id" }

    /**
     * Expected conversion of member(id): the same userID and the "n-" nickName, every other field
     * at its default.
     */
    private fun converted(id: String) = GroupMember(id, "n-$id")

    private fun tips(type: Int, block: V2TIMGroupTipsElem.() -> Unit = {}) =
        (convert(9, V2TIMGroupTipsElem().apply { this.type = type; opMember = member("op"); block() }).payload as TipsMessagePayload?)?.list

    /**
     * Arguments not given stay null, 0 and false, so each entry carries only the value the test
     * cares about.
     */
    private fun change(type: Int, value: String? = null, intValue: Int = 0, boolValue: Boolean = false) =
        V2TIMGroupChangeInfo().apply { this.type = type; this.value = value; this.intValue = intValue; this.boolValue = boolValue }

    @Test
    fun statusPutsRiskContentFirstThenFollowsTheCode() {
        // Status codes 1 to 6 and 0 each map to exactly one status.
        val expected = mapOf(
            1 to MessageStatus.SENDING, 2 to MessageStatus.SEND_SUCCESS, 3 to MessageStatus.SEND_FAIL,
            4 to MessageStatus.DELETED, 5 to MessageStatus.LOCAL_IMPORTED, 6 to MessageStatus.REVOKED, 0 to MessageStatus.INIT,
        )
        for ((code, status) in expected) {
            assertEquals(status, convert(1, text()) { this.status = code }.status)
        }
        // The risk flag wins over the code: status 2 alone gives SEND_SUCCESS, but with risk
        // content it becomes VIOLATION.
        assertEquals(MessageStatus.VIOLATION, convert(1, text()) { status = 2; setRiskContent(true) }.status)
    }

    @Test
    fun conversationIdPrefersTheUserAndTypePrefersTheGroup() {
        // With both a userID and a groupID, the id comes from userID ("bob") while the type is
        // GROUP.
        val both = convert(1, text()) { groupID = "g1" }
        assertEquals("bob" to ConversationType.GROUP, both.conversationId to both.conversationType)
        // Only with userID null does the group id become the conversation id.
        val group = convert(1, text()) { userID = null; groupID = "g1" }
        assertEquals("g1" to ConversationType.GROUP, group.conversationId to group.conversationType)
        val c2c = convert(1, text())
        assertEquals("bob" to ConversationType.C2C, c2c.conversationId to c2c.conversationType)
        // An empty userID and no group give an empty id and UNKNOWN, so C2C needs a non-empty
        // userID.
        val none = convert(1, text()) { userID = "" }
        assertEquals("" to ConversationType.UNKNOWN, none.conversationId to none.conversationType)
    }

    @Test
    fun textAndCustomPayloadsWithTranslationFromLocalData() {
        // localCustomData is JSON: the map under text_translation becomes translatedText with each
        // value turned into a string, so the number 1 reads back as "1".
        val translated = convert(1, text("hello")) {
            localCustomData = """{"text_translation":{"fr":"bonjour","n":1},"text_translation_language":"fr"}"""
        }.payload as TextMessagePayload
        assertEquals(mapOf("fr" to "bonjour", "n" to "1"), translated.translatedText)
        assertEquals("fr", translated.translateLanguage)
        // Unparsable local data leaves the translation empty instead of failing the conversion.
        val malformed = convert(1, text("hello")) { localCustomData = "{not json" }.payload as TextMessagePayload
        // The elvis chain passes only when both fields are null.
        assertNull(malformed.translatedText ?: malformed.translateLanguage)

        // With only a description set, the first field comes out as an empty string and the last
        // as null.
        assertEquals(CustomMessagePayload("", "card", null), convert(2, V2TIMCustomElem().apply { description = "card" }).payload)
        // The declared type decides: no element of it, or an unknown type, gives no payload.
        assertNull(convert(2, null).payload)
        // Code 99 matches no message type, so the text element is ignored and there is no payload.
        val unknown = convert(99, text())
        assertEquals(MessageType.UNKNOWN to null, unknown.messageType to unknown.payload)
    }

    @Test
    fun mediaPayloadsTakeLocalPathsOnlyWhereTheFileExists() {
        V2TIMManager.getInstance().initSDK(context, 1400000001)
        // Only the thumbnail entry (image type 1, uuid i1) has a local file, named thumb_<uuid>
        // under image/.
        localMedia("image/thumb_i1")
        val image = V2TIMImageElem().apply {
            imageList.add(V2TIMImageElem.V2TIMImage().apply { type = 0; uuid = "i0"; url = "https://o"; size = 9; width = 30; height = 20 })
            imageList.add(V2TIMImageElem.V2TIMImage().apply { type = 1; uuid = "i1"; url = "https://t" })
            imageList.add(V2TIMImageElem.V2TIMImage().apply { type = 2; uuid = "i2"; url = "https://l" })
        }
        // Type 0 supplies the url, size, width and height, type 1 the thumbnail url and path, and
        // type 2 the third url; the other two paths stay null because no files exist for i0 or i2.
        assertEquals(
            ImageMessagePayload("https://o", null, 9, 30, 20, "https://t", localMedia("image/thumb_i1").absolutePath, "https://l", null),
            convert(3, image).payload,
        )

        // Voice files are looked up as voice/<uuid>.
        val voice = localMedia("voice/s1")
        val audio = convert(4, V2TIMSoundElem().apply { uuid = "s1"; dataSize = 80; duration = 7 }) {
            // The voice_to_text entry in the local data becomes the payload's asrText.
            localCustomData = """{"voice_to_text":"hello"}"""
        }.payload as AudioMessagePayload
        // The constructor fields are compared here, and the local path and the recognised text are
        // checked on their own.
        assertEquals(AudioMessagePayload(80, 7, null), audio)
        assertEquals(voice.absolutePath to "hello", audio.audioPath to audio.asrText)

        // The element's own snapshotPath is used because that file exists, even though it lies
        // outside the media folder; the video path stays null until video/v1 exists.
        val snapshot = File(context.cacheDir, "snap.jpg").apply { writeText("x") }
        val video = convert(5, V2TIMVideoElem().apply {
            snapshotPath = snapshot.absolutePath; videoUUID = "v1"; videoType = "mp4"; snapshotWidth = 4; snapshotHeight = 3; videoSize = 100; duration = 12
        }).payload as VideoMessagePayload
        assertEquals(VideoMessagePayload(4, 3, null, "mp4", 100, 12, null), video)
        assertEquals(snapshot.absolutePath to null, video.videoSnapshotPath to video.videoPath)
        localMedia("video/v1")
        // Once video/<uuid> exists, a new conversion picks it up, so paths are resolved at
        // conversion time and not cached.
        assertEquals(localMedia("video/v1").absolutePath, (convert(5, V2TIMVideoElem().apply { videoUUID = "v1" }).payload as VideoMessagePayload).videoPath)

        // File payloads are looked up as file/<uuid><fileName> with nothing in between: f1 and
        // a.pdf give f1a.pdf.
        localMedia("file/f1a.pdf")
        val file = convert(6, V2TIMFileElem().apply { uuid = "f1"; fileName = "a.pdf"; fileSize = 5 }).payload as FileMessagePayload
        assertEquals(FileMessagePayload("a.pdf", 5, null), file)
        assertEquals(localMedia("file/f1a.pdf").absolutePath, file.filePath)
    }

    @Test
    fun faceMergedAndStreamPayloads() {
        // The face element's data bytes come back as a string.
        assertEquals(FaceMessagePayload(4, "wink"), convert(8, V2TIMFaceElem().apply { index = 4; data = "wink".toByteArray() }).payload)
        // Only the abstract list is set, and the payload's first field comes out empty.
        assertEquals(MergedMessagePayload("", listOf("a: hi")), convert(10, V2TIMMergerElem().apply { abstractList = listOf("a: hi") }).payload)
        // Both markdown and the data bytes carry over as strings, and isStreamEnded becomes the
        // last field.
        val stream = convert(11, V2TIMStreamElem().apply { markdown = "# t"; data = "d".toByteArray(); isStreamEnded = true })
        assertEquals(MessageType.STREAM, stream.messageType)
        assertEquals(StreamMessagePayload("# t", "d", true), stream.payload)
    }

    @Test
    fun groupTipsGiveOneItemPerChange() {
        val op = converted("op")
        val members = listOf(converted("m1"), converted("m2"))
        // With no member list, a join tip gives a single JoinGroup for the operator.
        assertEquals(listOf(GroupTipsInfo.JoinGroup(op)), tips(1))
        // With members, there is one JoinGroup per joined member and none for the operator.
        assertEquals(members.map { GroupTipsInfo.JoinGroup(it) }, tips(1) { memberList = listOf(member("m1"), member("m2")) })
        // Invite and kick tips keep the whole member list in a single item.
        assertEquals(listOf(GroupTipsInfo.InviteToGroup(op, members)), tips(2) { memberList = listOf(member("m1"), member("m2")) })
        assertEquals(listOf(GroupTipsInfo.QuitGroup(op)), tips(3))
        assertEquals(listOf(GroupTipsInfo.KickedFromGroup(op, members)), tips(4) { memberList = listOf(member("m1"), member("m2")) })
        // Admin tips with no members still give an item, with an empty list.
        assertEquals(listOf(GroupTipsInfo.SetGroupAdmin(op, emptyList())), tips(5))
        assertEquals(listOf(GroupTipsInfo.CancelGroupAdmin(op, emptyList())), tips(6))
        assertEquals(listOf(GroupTipsInfo.PinGroupMessage(op)), tips(10))
        assertEquals(listOf(GroupTipsInfo.UnpinGroupMessage(op)), tips(11))
        // Tips type 9 gives no payload at all, not an empty list.
        assertNull(tips(9))

        // Each change entry becomes its own item in order; the empty name and the unmatched type
        // 99 give none, while the notification change with a null value gives "".
        val changes = tips(7) {
            groupChangeInfoList = listOf(
                change(1, ""), change(1, "Team"), change(2, "About"), change(3), change(4, "https://a"), change(5, "carol"),
                change(8, boolValue = true), change(11, intValue = 1), change(11, intValue = 7), change(12, intValue = 2),
                change(12, intValue = 9), change(99, "x"),
            )
        }
        // The test expects join approval values 1 and 7 to give AUTH and ANY, and invite approval
        // values 2 and 9 to give ANY and FORBID.
        assertEquals(listOf(
            GroupTipsInfo.ChangeGroupName(op, "Team"), GroupTipsInfo.ChangeGroupIntroduction(op, "About"),
            GroupTipsInfo.ChangeGroupNotification(op, ""), GroupTipsInfo.ChangeGroupAvatar(op, "https://a"),
            GroupTipsInfo.ChangeGroupOwner(op, "carol"), GroupTipsInfo.ChangeGroupMuteAll(op, true),
            GroupTipsInfo.ChangeJoinGroupApproval(op, GroupJoinOption.AUTH), GroupTipsInfo.ChangeJoinGroupApproval(op, GroupJoinOption.ANY),
            GroupTipsInfo.ChangeInviteToGroupApproval(op, GroupInviteOption.ANY), GroupTipsInfo.ChangeInviteToGroupApproval(op, GroupInviteOption.FORBID),
        ), changes)
        // A change tip with no change list gives an empty list, neither null nor Unknown.
        assertEquals(emptyList<GroupTipsInfo>(), tips(7))
    }

    @Test
    fun muteTipsKnowTheSignedInUserAndFullMemberInfo() {
        // The full member info's nameCard, role, friendRemark and muteUntil all carry into the
        // converted member, and role 300 is expected to come out as ADMIN.
        val alice = V2TIMGroupMemberFullInfo().apply { userID = "alice"; nameCard = "Al"; role = 300; friendRemark = "me"; muteUntil = 1234 }
        // The signed-in user "alice" has full info in memberList; the expected item carries true,
        // her details and the 60 from muteTime.
        val mute = tips(8) {
            memberList = listOf(alice)
            memberChangeInfoList = listOf(V2TIMGroupMemberChangeInfo().apply { userID = "alice"; muteTime = 60 })
        }
        val expected = GroupMember("alice", null, "Al", null, GroupMemberRole.ADMIN, "me", 1234)
        assertEquals(listOf(GroupTipsInfo.MuteGroupMember(converted("op"), true, listOf(expected), 60)), mute)

        // "carol" has no entry in memberList, so she is built from her userID alone with an empty
        // name, and the item carries false and 0.
        val other = tips(8) { memberChangeInfoList = listOf(V2TIMGroupMemberChangeInfo().apply { userID = "carol" }) }
        assertEquals(listOf(GroupTipsInfo.MuteGroupMember(converted("op"), false, listOf(GroupMember("carol", "")), 0)), other)
        // A mute tip with no change entries gives Unknown, unlike a change tip, which gives an
        // empty list.
        assertEquals(listOf(GroupTipsInfo.Unknown), tips(8))
    }

    @Test
    fun revokeAndQuoteInfo() {
        // Status 6 marks the message revoked; a revoker with a userID is converted as given, its
        // birthday included as a Long.
        val revoked = convert(1, text()) {
            status = 6
            nickName = "Alice"
            revokerInfo = V2TIMUserInfo().apply { userID = "admin"; nickName = "Boss"; birthday = 19900101 }
        }
        assertEquals(UserProfile("admin", "Boss"), revoked.revokerInfo)
        assertEquals(19900101L, revoked.revokerInfo!!.birthday)
        // A revoker with no userID falls back to the sender and the message's nickName.
        val bySender = convert(1, text()) { status = 6; nickName = "Alice"; revokerInfo = V2TIMUserInfo() }
        assertEquals(UserProfile("alice", "Alice"), bySender.revokerInfo)
        // Without status 6, revokerInfo is ignored even when it is present.
        assertNull(convert(1, text()) { revokerInfo = V2TIMUserInfo().apply { userID = "admin" } }.revokerInfo)

        val quote = V2TIMMessageQuoteInfo().apply { msgID = "q1"; messageTime = 10; messageSequence = 3 }
        assertEquals(MessageQuoteInfo("q1", 10, 3), convert(1, text()) { messageQuoteInfo = quote }.quoteInfo)
        // A quote whose msgID is empty counts as no quote.
        assertNull(convert(1, text()) { messageQuoteInfo = V2TIMMessageQuoteInfo().apply { msgID = "" } }.quoteInfo)
    }
}
