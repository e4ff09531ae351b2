// Stand-in for the IM SDK, which is not fetched here: a user's profile.
package com.tencent.imsdk.v2;

public class V2TIMUserInfo {
    private String userID;
    private String nickName;
    private String faceUrl;
    private long birthday;

    public String getUserID() { return userID; }
    public void setUserID(String userID) { this.userID = userID; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getFaceUrl() { return faceUrl; }
    public void setFaceUrl(String faceUrl) { this.faceUrl = faceUrl; }
    public long getBirthday() { return birthday; }
    public void setBirthday(long birthday) { this.birthday = birthday; }
}
