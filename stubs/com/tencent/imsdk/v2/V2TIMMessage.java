// Stand-in for the IM SDK, which is not fetched here: a message, its one element and the fields
// that sending fills in.
package com.tencent.imsdk.v2;

import java.util.List;

/**
 * A plain holder in which every field can be set from outside: the fields that sending fills in
 * have public setters, and setElem pairs any element with any type. The SDK's own message has no
 * public setters for fields such as msgID, sender or timestamp, and it gets its element from the
 * message manager's create calls.
 */
public class V2TIMMessage {
    public static final int V2TIM_ELEM_TYPE_TEXT = 1;
    public static final int V2TIM_ELEM_TYPE_CUSTOM = 2;
    public static final int V2TIM_ELEM_TYPE_IMAGE = 3;
    public static final int V2TIM_ELEM_TYPE_SOUND = 4;
    public static final int V2TIM_ELEM_TYPE_VIDEO = 5;
    public static final int V2TIM_ELEM_TYPE_FILE = 6;
    public static final int V2TIM_ELEM_TYPE_FACE = 8;
    public static final int V2TIM_ELEM_TYPE_GROUP_TIPS = 9;
    public static final int V2TIM_ELEM_TYPE_MERGER = 10;

    public static final int V2TIM_MSG_STATUS_SENDING = 1;
    public static final int V2TIM_MSG_STATUS_SEND_SUCC = 2;
    public static final int V2TIM_MSG_STATUS_SEND_FAIL = 3;
    public static final int V2TIM_MSG_STATUS_HAS_DELETED = 4;
    public static final int V2TIM_MSG_STATUS_LOCAL_IMPORTED = 5;
    public static final int V2TIM_MSG_STATUS_LOCAL_REVOKED = 6;

    private String msgID;
    private long timestamp;
    private long seq;
    private String sender;
    private String nickName;
    private String faceUrl;
    private String friendRemark;
    private String nameCard;
    private String userID;
    private String groupID;
    private boolean self;
    private int status;
    private boolean riskContent;
    private int elemType;
    private V2TIMElem elem;
    private List<String> groupAtUserList;
    private boolean needReadReceipt;
    private boolean supportMessageExtension;
    private V2TIMUserInfo revokerInfo;
    private V2TIMMessageQuoteInfo messageQuoteInfo;
    private String localCustomData;

    public String getMsgID() { return msgID; }
    public void setMsgID(String msgID) { this.msgID = msgID; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public long getSeq() { return seq; }
    public void setSeq(long seq) { this.seq = seq; }
    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getFaceUrl() { return faceUrl; }
    public void setFaceUrl(String faceUrl) { this.faceUrl = faceUrl; }
    public String getFriendRemark() { return friendRemark; }
    public void setFriendRemark(String friendRemark) { this.friendRemark = friendRemark; }
    public String getNameCard() { return nameCard; }
    public void setNameCard(String nameCard) { this.nameCard = nameCard; }
    public String getUserID() { return userID; }
    public void setUserID(String userID) { this.userID = userID; }
    public String getGroupID() { return groupID; }
    public void setGroupID(String groupID) { this.groupID = groupID; }
    public boolean isSelf() { return self; }
    public void setSelf(boolean self) { this.self = self; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public boolean hasRiskContent() { return riskContent; }
    public void setRiskContent(boolean riskContent) { this.riskContent = riskContent; }
    public int getElemType() { return elemType; }

    /** Sets the message's element and its type (the type may name another element, or none). */
    public void setElem(int elemType, V2TIMElem elem) {
        this.elemType = elemType;
        this.elem = elem;
    }

    V2TIMElem getElem() { return elem; }
    public V2TIMTextElem getTextElem() { return elem instanceof V2TIMTextElem ? (V2TIMTextElem) elem : null; }
    public V2TIMCustomElem getCustomElem() { return elem instanceof V2TIMCustomElem ? (V2TIMCustomElem) elem : null; }
    public V2TIMImageElem getImageElem() { return elem instanceof V2TIMImageElem ? (V2TIMImageElem) elem : null; }
    public V2TIMSoundElem getSoundElem() { return elem instanceof V2TIMSoundElem ? (V2TIMSoundElem) elem : null; }
    public V2TIMVideoElem getVideoElem() { return elem instanceof V2TIMVideoElem ? (V2TIMVideoElem) elem : null; }
    public V2TIMFileElem getFileElem() { return elem instanceof V2TIMFileElem ? (V2TIMFileElem) elem : null; }
    public V2TIMFaceElem getFaceElem() { return elem instanceof V2TIMFaceElem ? (V2TIMFaceElem) elem : null; }
    public V2TIMGroupTipsElem getGroupTipsElem() { return elem instanceof V2TIMGroupTipsElem ? (V2TIMGroupTipsElem) elem : null; }
    public V2TIMMergerElem getMergerElem() { return elem instanceof V2TIMMergerElem ? (V2TIMMergerElem) elem : null; }
    public V2TIMStreamElem getStreamElem() { return elem instanceof V2TIMStreamElem ? (V2TIMStreamElem) elem : null; }

    public List<String> getGroupAtUserList() { return groupAtUserList; }
    public void setGroupAtUserList(List<String> groupAtUserList) { this.groupAtUserList = groupAtUserList; }
    public boolean isNeedReadReceipt() { return needReadReceipt; }
    public void setNeedReadReceipt(boolean needReadReceipt) { this.needReadReceipt = needReadReceipt; }
    public boolean isSupportMessageExtension() { return supportMessageExtension; }
    public void setSupportMessageExtension(boolean support) { this.supportMessageExtension = support; }
    public V2TIMUserInfo getRevokerInfo() { return revokerInfo; }
    public void setRevokerInfo(V2TIMUserInfo revokerInfo) { this.revokerInfo = revokerInfo; }
    public V2TIMMessageQuoteInfo getMessageQuoteInfo() { return messageQuoteInfo; }
    public void setMessageQuoteInfo(V2TIMMessageQuoteInfo quoteInfo) { this.messageQuoteInfo = quoteInfo; }
    public String getLocalCustomData() { return localCustomData; }
    public void setLocalCustomData(String localCustomData) { this.localCustomData = localCustomData; }
}
