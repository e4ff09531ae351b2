// Stand-in for the IM SDK, which is not fetched here: a group member with role, remark and mute deadline.
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberFullInfo extends V2TIMGroupMemberInfo {
    private int role;
    private String friendRemark;
    private long muteUntil;

    public int getRole() { return role; }
    public void setRole(int role) { this.role = role; }
    public String getFriendRemark() { return friendRemark; }
    public void setFriendRemark(String friendRemark) { this.friendRemark = friendRemark; }
    public long getMuteUntil() { return muteUntil; }
    public void setMuteUntil(long muteUntil) { this.muteUntil = muteUntil; }
}
