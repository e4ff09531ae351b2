package io.trtc.tuikit.atomicxcore.api.group

/**
 * Every field has a default, so Gson builds a member through the no-argument constructor.
 */
data class GroupMember(
    val userID: String = "",
    val userName: String? = null,
    val nameCard: String? = null,
    val avatarURL: String? = null,
    var role: GroupMemberRole = GroupMemberRole.MEMBER,
    var friendRemark: String? = null,
    var muteUntil: Long = 0L,
)

/**
 * The IM's role values: 200 member, 300 admin, 400 owner.
 */
enum class GroupMemberRole(val value: Int) {
    MEMBER(200),
    ADMIN(300),
    OWNER(400);

    companion object {
        fun parse(value: Int): GroupMemberRole = entries.firstOrNull { it.value == value } ?: MEMBER
    }
}

enum class GroupJoinOption(val value: Int) {
    FORBID(0),
    AUTH(1),
    ANY(2),
}

enum class GroupInviteOption(val value: Int) {
    FORBID(0),
    AUTH(1),
    ANY(2);

    companion object {
        fun parse(value: Int): GroupInviteOption = entries.firstOrNull { it.value == value } ?: FORBID
    }
}
