/*
 * Converts group tip events to and from JSON objects that carry a "type" tag naming the variant,
 * for use as a Gson type adapter. Reading first loads the whole value into a JsonElement tree,
 * then picks the variant from the tag and fills its fields by key, falling back to defaults when
 * keys are missing. Writing emits the tag and then that variant's fields, and uses the injected
 * Gson to turn nested members and member lists into trees. Both directions use the same key names,
 * so renaming a key means changing read and write together. Option enums travel as their integer
 * value.
 */
package io.trtc.tuikit.atomicxcore.hybridapi.json

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.message.GroupTipsInfo

/**
 * Holds the shared Gson instance, so nested GroupMember values are converted with whatever
 * adapters that instance has registered. The nullable type parameter lets null map to JSON null in
 * both directions.
 */
class GroupTipsInfoTypeAdapter(
    private val gson: Gson,
) : TypeAdapter<GroupTipsInfo?>() {
    /**
     * Gson's JsonElement adapter. read uses it to pull a complete value into a tree, so fields can
     * be looked up in any order. writeElement uses it to stream trees back out.
     */
    private val jsonElementAdapter: TypeAdapter<JsonElement> = gson.getAdapter(JsonElement::class.java)

    companion object {
        // Tag key written first in every object. The tag values below must match between read and
        // write. A tag that read does not recognise comes back as Unknown.
        private const val TYPE_FIELD = "type"
        private const val TYPE_JOIN_GROUP = "JoinGroup"
        private const val TYPE_INVITE_TO_GROUP = "InviteToGroup"
        private const val TYPE_QUIT_GROUP = "QuitGroup"
        private const val TYPE_KICKED_FROM_GROUP = "KickedFromGroup"
        private const val TYPE_SET_GROUP_ADMIN = "SetGroupAdmin"
        private const val TYPE_CANCEL_GROUP_ADMIN = "CancelGroupAdmin"
        private const val TYPE_CHANGE_GROUP_NAME = "ChangeGroupName"
        private const val TYPE_CHANGE_GROUP_AVATAR = "ChangeGroupAvatar"
        private const val TYPE_CHANGE_GROUP_NOTIFICATION = "ChangeGroupNotification"
        private const val TYPE_CHANGE_GROUP_INTRODUCTION = "ChangeGroupIntroduction"
        private const val TYPE_CHANGE_GROUP_OWNER = "ChangeGroupOwner"
        private const val TYPE_CHANGE_GROUP_MUTE_ALL = "ChangeGroupMuteAll"
        private const val TYPE_CHANGE_JOIN_GROUP_APPROVAL = "ChangeJoinGroupApproval"
        private const val TYPE_CHANGE_INVITE_TO_GROUP_APPROVAL = "ChangeInviteToGroupApproval"
        private const val TYPE_MUTE_GROUP_MEMBER = "MuteGroupMember"
        private const val TYPE_PIN_GROUP_MESSAGE = "PinGroupMessage"
        private const val TYPE_UNPIN_GROUP_MESSAGE = "UnpinGroupMessage"
        private const val TYPE_UNKNOWN = "Unknown"
    }

    /**
     * The default applies only when the key is absent. A non-string primitive is still converted
     * by asString, so a number 5 becomes "5".
     */
    @Suppress("USELESS_ELVIS")
    private fun JsonObject.stringOrDefault(name: String, default: String = ""): String {
        val element = get(name)
        return (element?.asString) ?: default
    }

    /**
     * An absent key gives false. For a string primitive, Gson parses it case-insensitively, so
     * "TRUE" gives true and "yes" gives false.
     */
    private fun JsonObject.booleanOrDefault(name: String, default: Boolean = false): Boolean {
        val element = get(name)
        return element?.asBoolean ?: default
    }

    /**
     * An absent key gives 0. A numeric string such as "30" is parsed to 30 by asLong.
     */
    private fun JsonObject.longOrDefault(name: String, default: Long = 0L): Long {
        val element = get(name)
        return element?.asLong ?: default
    }

    /**
     * Never returns null, so variant constructors always get a member. Any exception from Gson is
     * swallowed by runCatching. A missing key passes a null element, which makes fromJson return
     * null. Both cases fall back to GroupMember("").
     */
    private fun JsonObject.parseGroupMember(name: String): GroupMember {
        return runCatching { gson.fromJson(get(name), GroupMember::class.java) }.getOrNull()
            ?: GroupMember("")
    }

    /**
     * An absent key gives an empty list. Elements that throw during conversion, or that convert to
     * null, are dropped rather than replaced. For example, [memberA, null, memberB] yields two
     * members.
     */
    private fun JsonObject.parseGroupMemberList(name: String): List<GroupMember> {
        val array = getAsJsonArray(name) ?: return emptyList()
        return buildList {
            for (element in array) {
                val member = runCatching { gson.fromJson(element, GroupMember::class.java) }.getOrNull()
                if (member != null) add(member)
            }
        }
    }

    /**
     * Accepts a Number, a numeric String, or a JsonElement. read passes obj.get(...), so in
     * practice the input is a JsonElement or null. A JSON string primitive "2" reaches the
     * JsonElement branch, and asInt parses it to 2. Null, JsonNull or non-primitives become 0. The
     * result is the first entry whose value matches, or FORBID when none does.
     */
    private fun parseGroupJoinOption(element: Any?): GroupJoinOption {
        val value = when (element) {
            is Number -> element.toInt()
            is String -> element.toIntOrNull() ?: 0
            is JsonElement -> if (element.isJsonPrimitive) element.asInt else 0
            else -> 0
        }
        return GroupJoinOption.entries.firstOrNull { it.value == value } ?: GroupJoinOption.FORBID
    }

    /**
     * Mirrors parseGroupJoinOption for invite options, using the same coercion to an integer and
     * the same first-match lookup with FORBID as the fallback. It reads back the integer that
     * write emits from groupInviteOption.value.
     */
    private fun parseGroupInviteOption(element: Any?): GroupInviteOption {
        val value = when (element) {
            is Number -> element.toInt()
            is String -> element.toIntOrNull() ?: 0
            is JsonElement -> if (element.isJsonPrimitive) element.asInt else 0
            else -> 0
        }
        return GroupInviteOption.entries.firstOrNull { it.value == value } ?: GroupInviteOption.FORBID
    }

    /**
     * Always consumes exactly one JSON value from the reader. It returns null instead of throwing
     * when that value is JSON null or is not an object, such as an array or a bare string.
     */
    override fun read(reader: JsonReader): GroupTipsInfo? {
        val jsonElement = jsonElementAdapter.read(reader)
        if (jsonElement == null || jsonElement.isJsonNull) return null
        val obj = if (jsonElement.isJsonObject) jsonElement.asJsonObject else return null

        // A missing tag yields null and so falls to the else branch. Each branch reads the same
        // keys that write emits for that variant, and passes them to the constructor in positional
        // order.
        return when (obj.get(TYPE_FIELD)?.asString) {
            TYPE_JOIN_GROUP ->
                GroupTipsInfo.JoinGroup(
                    obj.parseGroupMember("joinMember"),
                )
            // Keys here are inviter and invitees rather than opUser. The inviter is a single
            // member object and the invitees are an array of member objects.
            TYPE_INVITE_TO_GROUP ->
                GroupTipsInfo.InviteToGroup(
                    obj.parseGroupMember("inviter"),
                    obj.parseGroupMemberList("invitees"),
                )
            TYPE_QUIT_GROUP ->
                GroupTipsInfo.QuitGroup(
                    obj.parseGroupMember("quitMember"),
                )
            TYPE_KICKED_FROM_GROUP ->
                GroupTipsInfo.KickedFromGroup(
                    obj.parseGroupMember("opUser"),
                    obj.parseGroupMemberList("kickedMembers"),
                )
            TYPE_SET_GROUP_ADMIN ->
                GroupTipsInfo.SetGroupAdmin(
                    obj.parseGroupMember("opUser"),
                    obj.parseGroupMemberList("setAdminMembers"),
                )
            TYPE_CANCEL_GROUP_ADMIN ->
                GroupTipsInfo.CancelGroupAdmin(
                    obj.parseGroupMember("opUser"),
                    obj.parseGroupMemberList("cancelAdminMembers"),
                )
            TYPE_CHANGE_GROUP_NAME ->
                GroupTipsInfo.ChangeGroupName(
                    obj.parseGroupMember("opUser"),
                    obj.stringOrDefault("groupName"),
                )
            TYPE_CHANGE_GROUP_AVATAR ->
                GroupTipsInfo.ChangeGroupAvatar(
                    obj.parseGroupMember("opUser"),
                    obj.stringOrDefault("groupAvatar"),
                )
            TYPE_CHANGE_GROUP_NOTIFICATION ->
                GroupTipsInfo.ChangeGroupNotification(
                    obj.parseGroupMember("opUser"),
                    obj.stringOrDefault("groupNotification"),
                )
            TYPE_CHANGE_GROUP_INTRODUCTION ->
                GroupTipsInfo.ChangeGroupIntroduction(
                    obj.parseGroupMember("opUser"),
                    obj.stringOrDefault("groupIntroduction"),
                )
            // groupOwner is read as a plain string, unlike the member objects used for opUser.
            TYPE_CHANGE_GROUP_OWNER ->
                GroupTipsInfo.ChangeGroupOwner(
                    obj.parseGroupMember("opUser"),
                    obj.stringOrDefault("groupOwner"),
                )
            TYPE_CHANGE_GROUP_MUTE_ALL ->
                GroupTipsInfo.ChangeGroupMuteAll(
                    obj.parseGroupMember("opUser"),
                    obj.booleanOrDefault("isMuteAll"),
                )
            // Passes the raw element, possibly null, and lets parseGroupJoinOption coerce it. A
            // missing key therefore resolves through the value-0 lookup described there.
            TYPE_CHANGE_JOIN_GROUP_APPROVAL ->
                GroupTipsInfo.ChangeJoinGroupApproval(
                    obj.parseGroupMember("opUser"),
                    parseGroupJoinOption(obj.get("groupJoinOption")),
                )
            TYPE_CHANGE_INVITE_TO_GROUP_APPROVAL ->
                GroupTipsInfo.ChangeInviteToGroupApproval(
                    obj.parseGroupMember("opUser"),
                    parseGroupInviteOption(obj.get("groupInviteOption")),
                )
            // Four positional arguments in constructor order: operator, self-muted flag, muted
            // members, then mute time. Reordering these calls would silently assign values to the
            // wrong parameters.
            TYPE_MUTE_GROUP_MEMBER ->
                GroupTipsInfo.MuteGroupMember(
                    obj.parseGroupMember("opUser"),
                    obj.booleanOrDefault("isSelfMuted"),
                    obj.parseGroupMemberList("mutedGroupMembers"),
                    obj.longOrDefault("muteTime"),
                )
            TYPE_PIN_GROUP_MESSAGE ->
                GroupTipsInfo.PinGroupMessage(
                    obj.parseGroupMember("opUser"),
                )
            TYPE_UNPIN_GROUP_MESSAGE ->
                GroupTipsInfo.UnpinGroupMessage(
                    obj.parseGroupMember("opUser"),
                )
            // Reached both for an explicit "Unknown" tag and, through else, for any unrecognised
            // or missing tag. Unrecognised input is therefore never rejected.
            TYPE_UNKNOWN -> GroupTipsInfo.Unknown
            else -> GroupTipsInfo.Unknown
        }
    }

    /**
     * Writes the key first, then converts the value with gson.toJsonTree and streams the resulting
     * tree. A list becomes a JSON array, and a GroupMember becomes whatever tree the shared Gson
     * produces for it.
     */
    private fun JsonWriter.writeElement(name: String, any: Any?) {
        this.name(name)
        jsonElementAdapter.write(this, gson.toJsonTree(any))
    }

    /**
     * A null info is written as JSON null, matching read, which returns null for JSON null.
     */
    override fun write(writer: JsonWriter, info: GroupTipsInfo?) {
        if (info == null) {
            writer.nullValue()
            return
        }

        // Every branch writes the tag before its fields. read does not depend on this order,
        // because it parses a full tree first.
        writer.beginObject()
        when (info) {
            is GroupTipsInfo.Unknown ->
                writer.name(TYPE_FIELD).value(TYPE_UNKNOWN)
            is GroupTipsInfo.JoinGroup -> {
                writer.name(TYPE_FIELD).value(TYPE_JOIN_GROUP)
                writer.writeElement("joinMember", info.joinMember)
            }
            is GroupTipsInfo.InviteToGroup -> {
                writer.name(TYPE_FIELD).value(TYPE_INVITE_TO_GROUP)
                writer.writeElement("inviter", info.inviter)
                writer.writeElement("invitees", info.invitees)
            }
            is GroupTipsInfo.QuitGroup -> {
                writer.name(TYPE_FIELD).value(TYPE_QUIT_GROUP)
                writer.writeElement("quitMember", info.quitMember)
            }
            is GroupTipsInfo.KickedFromGroup -> {
                writer.name(TYPE_FIELD).value(TYPE_KICKED_FROM_GROUP)
                writer.writeElement("opUser", info.opUser)
                writer.writeElement("kickedMembers", info.kickedMembers)
            }
            is GroupTipsInfo.SetGroupAdmin -> {
                writer.name(TYPE_FIELD).value(TYPE_SET_GROUP_ADMIN)
                writer.writeElement("opUser", info.opUser)
                writer.writeElement("setAdminMembers", info.setAdminMembers)
            }
            is GroupTipsInfo.CancelGroupAdmin -> {
                writer.name(TYPE_FIELD).value(TYPE_CANCEL_GROUP_ADMIN)
                writer.writeElement("opUser", info.opUser)
                writer.writeElement("cancelAdminMembers", info.cancelAdminMembers)
            }
            is GroupTipsInfo.ChangeGroupName -> {
                writer.name(TYPE_FIELD).value(TYPE_CHANGE_GROUP_NAME)
                writer.writeElement("opUser", info.opUser)
                // Plain strings are written directly through the writer rather than through
                // writeElement.
                writer.name("groupName").value(info.groupName)
            }
            is GroupTipsInfo.ChangeGroupAvatar -> {
                writer.name(TYPE_FIELD).value(TYPE_CHANGE_GROUP_AVATAR)
                writer.writeElement("opUser", info.opUser)
                writer.name("groupAvatar").value(info.groupAvatar)
            }
            is GroupTipsInfo.ChangeGroupNotification -> {
                writer.name(TYPE_FIELD).value(TYPE_CHANGE_GROUP_NOTIFICATION)
                writer.writeElement("opUser", info.opUser)
                writer.name("groupNotification").value(info.groupNotification)
            }
            is GroupTipsInfo.ChangeGroupIntroduction -> {
                writer.name(TYPE_FIELD).value(TYPE_CHANGE_GROUP_INTRODUCTION)
                writer.writeElement("opUser", info.opUser)
                writer.name("groupIntroduction").value(info.groupIntroduction)
            }
            is GroupTipsInfo.ChangeGroupOwner -> {
                writer.name(TYPE_FIELD).value(TYPE_CHANGE_GROUP_OWNER)
                writer.writeElement("opUser", info.opUser)
                writer.name("groupOwner").value(info.groupOwner)
            }
            is GroupTipsInfo.ChangeGroupMuteAll -> {
                writer.name(TYPE_FIELD).value(TYPE_CHANGE_GROUP_MUTE_ALL)
                writer.writeElement("opUser", info.opUser)
                writer.name("isMuteAll").value(info.isMuteAll)
            }
            is GroupTipsInfo.ChangeJoinGroupApproval -> {
                writer.name(TYPE_FIELD).value(TYPE_CHANGE_JOIN_GROUP_APPROVAL)
                writer.writeElement("opUser", info.opUser)
                // Writes the enum's integer value rather than its name. parseGroupJoinOption can
                // then match it on read: an entry with value 1 is written as 1 and read back as
                // that same entry.
                writer.name("groupJoinOption").value(info.groupJoinOption.value)
            }
            is GroupTipsInfo.ChangeInviteToGroupApproval -> {
                writer.name(TYPE_FIELD).value(TYPE_CHANGE_INVITE_TO_GROUP_APPROVAL)
                writer.writeElement("opUser", info.opUser)
                writer.name("groupInviteOption").value(info.groupInviteOption.value)
            }
            is GroupTipsInfo.MuteGroupMember -> {
                writer.name(TYPE_FIELD).value(TYPE_MUTE_GROUP_MEMBER)
                writer.writeElement("opUser", info.opUser)
                writer.name("isSelfMuted").value(info.isSelfMuted)
                writer.writeElement("mutedGroupMembers", info.mutedGroupMembers)
                // muteTime is written as a JSON number. longOrDefault reads it back with asLong.
                writer.name("muteTime").value(info.muteTime)
            }
            is GroupTipsInfo.PinGroupMessage -> {
                writer.name(TYPE_FIELD).value(TYPE_PIN_GROUP_MESSAGE)
                writer.writeElement("opUser", info.opUser)
            }
            is GroupTipsInfo.UnpinGroupMessage -> {
                writer.name(TYPE_FIELD).value(TYPE_UNPIN_GROUP_MESSAGE)
                writer.writeElement("opUser", info.opUser)
            }
        }
        // Closes the object for every variant. Unknown, for instance, produces {"type":"Unknown"},
        // which read maps back to Unknown.
        writer.endObject()
    }
}
