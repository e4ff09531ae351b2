/*
 * Models each kind of group-tips item as its own data class under one sealed parent, so a when
 * over GroupTipsInfo can be exhaustive. Most variants pair the acting member, opUser, with what
 * changed. That is the affected members, a new name, avatar, notification, introduction or owner,
 * a mute flag, or an approval option. JoinGroup and QuitGroup carry only the member concerned, and
 * Unknown is a singleton carrying nothing.
 */
package io.trtc.tuikit.atomicxcore.api.message

import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.atomicxcore.api.group.GroupMember

/**
 * One item of a group-tips message.
 */
sealed class GroupTipsInfo {
    data class JoinGroup(val joinMember: GroupMember) : GroupTipsInfo()
    data class InviteToGroup(val inviter: GroupMember, val invitees: List<GroupMember>) : GroupTipsInfo()
    data class QuitGroup(val quitMember: GroupMember) : GroupTipsInfo()
    data class KickedFromGroup(val opUser: GroupMember, val kickedMembers: List<GroupMember>) : GroupTipsInfo()
    data class SetGroupAdmin(val opUser: GroupMember, val setAdminMembers: List<GroupMember>) : GroupTipsInfo()
    data class CancelGroupAdmin(val opUser: GroupMember, val cancelAdminMembers: List<GroupMember>) : GroupTipsInfo()
    data class ChangeGroupName(val opUser: GroupMember, val groupName: String) : GroupTipsInfo()
    data class ChangeGroupAvatar(val opUser: GroupMember, val groupAvatar: String) : GroupTipsInfo()
    data class ChangeGroupNotification(val opUser: GroupMember, val groupNotification: String) : GroupTipsInfo()
    data class ChangeGroupIntroduction(val opUser: GroupMember, val groupIntroduction: String) : GroupTipsInfo()
    /**
     * groupOwner is a plain String rather than a GroupMember, unlike the other member-valued
     * fields here.
     */
    data class ChangeGroupOwner(val opUser: GroupMember, val groupOwner: String) : GroupTipsInfo()
    data class ChangeGroupMuteAll(val opUser: GroupMember, val isMuteAll: Boolean) : GroupTipsInfo()
    data class ChangeJoinGroupApproval(val opUser: GroupMember, val groupJoinOption: GroupJoinOption) : GroupTipsInfo()
    /**
     * The option enums' Int values run from 0 to 2; GroupInviteOption.parse maps any other number
     * to FORBID.
     */
    data class ChangeInviteToGroupApproval(val opUser: GroupMember, val groupInviteOption: GroupInviteOption) : GroupTipsInfo()
    data class MuteGroupMember(
        val opUser: GroupMember,
        val isSelfMuted: Boolean,
        val mutedGroupMembers: List<GroupMember>,
        val muteTime: Long,
    ) : GroupTipsInfo()
    data class PinGroupMessage(val opUser: GroupMember) : GroupTipsInfo()
    data class UnpinGroupMessage(val opUser: GroupMember) : GroupTipsInfo()
    object Unknown : GroupTipsInfo()
}
