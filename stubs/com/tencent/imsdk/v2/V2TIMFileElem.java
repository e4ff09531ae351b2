// Stand-in for the IM SDK, which is not fetched here: a file element.
package com.tencent.imsdk.v2;

public class V2TIMFileElem extends V2TIMElem {
    private String path;
    private String uuid;
    private String fileName;
    private int fileSize;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getUUID() { return uuid; }
    public void setUUID(String uuid) { this.uuid = uuid; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public int getFileSize() { return fileSize; }
    public void setFileSize(int fileSize) { this.fileSize = fileSize; }
}
