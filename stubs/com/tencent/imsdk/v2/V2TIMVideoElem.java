// Stand-in for the IM SDK, which is not fetched here: a video element with its snapshot.
package com.tencent.imsdk.v2;

public class V2TIMVideoElem extends V2TIMElem {
    private String videoPath;
    private String videoUUID;
    private String videoType;
    private int videoSize;
    private int duration;
    private String snapshotPath;
    private String snapshotUUID;
    private int snapshotWidth;
    private int snapshotHeight;

    public String getVideoPath() { return videoPath; }
    public void setVideoPath(String videoPath) { this.videoPath = videoPath; }
    public String getVideoUUID() { return videoUUID; }
    public void setVideoUUID(String videoUUID) { this.videoUUID = videoUUID; }
    public String getVideoType() { return videoType; }
    public void setVideoType(String videoType) { this.videoType = videoType; }
    public int getVideoSize() { return videoSize; }
    public void setVideoSize(int videoSize) { this.videoSize = videoSize; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public String getSnapshotPath() { return snapshotPath; }
    public void setSnapshotPath(String snapshotPath) { this.snapshotPath = snapshotPath; }
    public String getSnapshotUUID() { return snapshotUUID; }
    public void setSnapshotUUID(String snapshotUUID) { this.snapshotUUID = snapshotUUID; }
    public int getSnapshotWidth() { return snapshotWidth; }
    public void setSnapshotWidth(int snapshotWidth) { this.snapshotWidth = snapshotWidth; }
    public int getSnapshotHeight() { return snapshotHeight; }
    public void setSnapshotHeight(int snapshotHeight) { this.snapshotHeight = snapshotHeight; }
}
