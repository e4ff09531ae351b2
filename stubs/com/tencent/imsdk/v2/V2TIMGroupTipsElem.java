// Stand-in for the IM SDK, which is not fetched here: a group-tips element with its change entries.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMGroupTipsElem extends V2TIMElem {
    private int type;
    private V2TIMGroupMemberInfo opMember = new V2TIMGroupMemberInfo();
    private List<V2TIMGroupMemberInfo> memberList;
    private List<V2TIMGroupChangeInfo> groupChangeInfoList;
    private List<V2TIMGroupMemberChangeInfo> memberChangeInfoList;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public V2TIMGroupMemberInfo getOpMember() { return opMember; }
    public void setOpMember(V2TIMGroupMemberInfo opMember) { this.opMember = opMember; }
    public List<V2TIMGroupMemberInfo> getMemberList() { return memberList; }
    public void setMemberList(List<V2TIMGroupMemberInfo> memberList) { this.memberList = memberList; }
    public List<V2TIMGroupChangeInfo> getGroupChangeInfoList() { return groupChangeInfoList; }
    public void setGroupChangeInfoList(List<V2TIMGroupChangeInfo> list) { this.groupChangeInfoList = list; }
    public List<V2TIMGroupMemberChangeInfo> getMemberChangeInfoList() { return memberChangeInfoList; }
    public void setMemberChangeInfoList(List<V2TIMGroupMemberChangeInfo> list) { this.memberChangeInfoList = list; }
}
