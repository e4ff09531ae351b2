/*
 * Checks that the GroupTipsInfo variants survive a round trip through the shared Gson instance,
 * and that reading tolerates missing or malformed fields. Writing puts the variant's simple class
 * name under a "type" key, and reading through the sealed base type picks the variant from that
 * key. The same JSON must also read back through the concrete class, inside TipsMessagePayload and
 * inside a generic list.
 */
package io.trtc.tuikit.atomicxcore.hybridapi.json

import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.message.GroupTipsInfo
import io.trtc.tuikit.atomicxcore.api.message.TipsMessagePayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GroupTipsInfoJsonTest {
    /**
     * Every constructor field gets a non-default value, so a field dropped on write or read breaks
     * equality.
     */
    private val op = GroupMember("op", "Op", "Boss", "https://a/op.png", GroupMemberRole.OWNER, "remark", 99)
    /**
     * Only two arguments are given and the rest stay at their defaults, so an invitee parsed from
     * just userID and userName can equal it.
     */
    private val other = GroupMember("u2", "Two")

    /**
     * Reads through the base type, so the "type" tag alone decides which variant comes back.
     */
    private fun read(json: String) = sharedGson.fromJson(json, GroupTipsInfo::class.java)

    @Test
    fun everyVariantIsWrittenTaggedByTypeAndReadBack() {
        // One instance of each listed variant, Unknown included, so a variant that the adapter
        // can't tag or rebuild fails its own round trip.
        val all = listOf(
            GroupTipsInfo.JoinGroup(op), GroupTipsInfo.InviteToGroup(op, listOf(other)), GroupTipsInfo.QuitGroup(op),
            GroupTipsInfo.KickedFromGroup(op, listOf(other)), GroupTipsInfo.SetGroupAdmin(op, listOf(other)),
            GroupTipsInfo.CancelGroupAdmin(op, listOf(other)), GroupTipsInfo.ChangeGroupName(op, "Team"),
            GroupTipsInfo.ChangeGroupAvatar(op, "https://a/g.png"), GroupTipsInfo.ChangeGroupNotification(op, "Notice"),
            GroupTipsInfo.ChangeGroupIntroduction(op, "About"), GroupTipsInfo.ChangeGroupOwner(op, "u2"),
            GroupTipsInfo.ChangeGroupMuteAll(op, true), GroupTipsInfo.ChangeJoinGroupApproval(op, GroupJoinOption.AUTH),
            GroupTipsInfo.ChangeInviteToGroupApproval(op, GroupInviteOption.ANY),
            GroupTipsInfo.MuteGroupMember(op, true, listOf(other), 600), GroupTipsInfo.PinGroupMessage(op),
            GroupTipsInfo.UnpinGroupMessage(op), GroupTipsInfo.Unknown,
        )
        for (info in all) {
            val json = sharedGson.toJson(info)
            // The tag is the Kotlin simple class name: "QuitGroup" for GroupTipsInfo.QuitGroup,
            // and "Unknown" for the Unknown object.
            assertEquals(info::class.simpleName, JsonParser.parseString(json).asJsonObject["type"].asString)
            assertEquals(info, read(json))
            // Reading with the concrete class as the target must give the same value as reading
            // through the base type.
            assertEquals(info, sharedGson.fromJson(json, info::class.java))
        }
        // Inside another object, a list of them goes through the adapter as well.
        val payload = TipsMessagePayload(all)
        assertEquals(payload, sharedGson.fromJson(sharedGson.toJson(payload), TipsMessagePayload::class.java))
        // The TypeToken keeps the element type at runtime, so Gson reads each element as a
        // GroupTipsInfo instead of as a plain map.
        assertEquals(all, sharedGson.fromJson<List<GroupTipsInfo>>(sharedGson.toJson(all), object : TypeToken<List<GroupTipsInfo>>() {}.type))
    }

    @Test
    fun readingFallsBackOnMissingOrUnknownValues() {
        // Neither a missing type key nor a type name with no matching variant raises an error:
        // both give Unknown.
        assertEquals(GroupTipsInfo.Unknown, read("""{"opUser":{"userID":"op"}}"""))
        assertEquals(GroupTipsInfo.Unknown, read("""{"type":"Recall"}"""))
        // Input that isn't a JSON object, such as an array or JSON null, gives null rather than
        // Unknown.
        assertNull(read("[1]"))
        assertNull(read("null"))
        // A known type with no fields gets defaults: the operator becomes a member whose userID is
        // empty.
        assertEquals(GroupTipsInfo.QuitGroup(GroupMember("")), read("""{"type":"QuitGroup"}"""))
        // The invitee entry 7 isn't an object, so it is skipped and the valid entry is kept.
        assertEquals(
            GroupTipsInfo.InviteToGroup(GroupMember(""), listOf(other)),
            read("""{"type":"InviteToGroup","invitees":[{"userID":"u2","userName":"Two"},7]}"""),
        )
        // Enum fields are read from a numeric string or from a number: here "2" gives ANY and 5
        // gives FORBID.
        assertEquals(GroupTipsInfo.ChangeJoinGroupApproval(GroupMember(""), GroupJoinOption.ANY), read("""{"type":"ChangeJoinGroupApproval","groupJoinOption":"2"}"""))
        assertEquals(GroupTipsInfo.ChangeInviteToGroupApproval(GroupMember(""), GroupInviteOption.FORBID), read("""{"type":"ChangeInviteToGroupApproval","groupInviteOption":5}"""))
        // A mute tip holding nothing but its type gets false, an empty member list and a duration
        // of 0.
        assertEquals(GroupTipsInfo.MuteGroupMember(GroupMember(""), false, emptyList(), 0), read("""{"type":"MuteGroupMember"}"""))
    }
}
