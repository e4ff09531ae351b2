// Stand-in for the IM SDK, which is not fetched here: one change of a group's profile.
package com.tencent.imsdk.v2;

public class V2TIMGroupChangeInfo {
    private int type;
    private String value;
    private boolean boolValue;
    private int intValue;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public boolean getBoolValue() { return boolValue; }
    public void setBoolValue(boolean boolValue) { this.boolValue = boolValue; }
    public int getIntValue() { return intValue; }
    public void setIntValue(int intValue) { this.intValue = intValue; }
}
