// Stand-in for the IM SDK, which is not fetched here: a sound element.
package com.tencent.imsdk.v2;

public class V2TIMSoundElem extends V2TIMElem {
    private String path;
    private String uuid;
    private int dataSize;
    private int duration;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getUUID() { return uuid; }
    public void setUUID(String uuid) { this.uuid = uuid; }
    public int getDataSize() { return dataSize; }
    public void setDataSize(int dataSize) { this.dataSize = dataSize; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
}
