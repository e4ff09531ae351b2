// Stand-in for the IM SDK, which is not fetched here: one change of a group member (a mute).
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberChangeInfo {
    private String userID;
    private long muteTime;

    public String getUserID() { return userID; }
    public void setUserID(String userID) { this.userID = userID; }
    public long getMuteTime() { return muteTime; }
    public void setMuteTime(long muteTime) { this.muteTime = muteTime; }
}
