// Stand-in for the IM SDK, which is not fetched here: what a message quotes.
package com.tencent.imsdk.v2;

public class V2TIMMessageQuoteInfo {
    private String msgID;
    private long messageTime;
    private long messageSequence;

    public String getMsgID() { return msgID; }
    public void setMsgID(String msgID) { this.msgID = msgID; }
    public long getMessageTime() { return messageTime; }
    public void setMessageTime(long messageTime) { this.messageTime = messageTime; }
    public long getMessageSequence() { return messageSequence; }
    public void setMessageSequence(long messageSequence) { this.messageSequence = messageSequence; }
}
