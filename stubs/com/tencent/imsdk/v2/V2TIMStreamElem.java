// Stand-in for the IM SDK, which is not fetched here: a streamed (markdown) element, element type 11.
package com.tencent.imsdk.v2;

public class V2TIMStreamElem extends V2TIMElem {
    private String markdown;
    private byte[] data;
    private boolean streamEnded;

    public String getMarkdown() { return markdown; }
    public void setMarkdown(String markdown) { this.markdown = markdown; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public boolean isStreamEnded() { return streamEnded; }
    public void setStreamEnded(boolean streamEnded) { this.streamEnded = streamEnded; }
}
