// Stand-in for the IM SDK, which is not fetched here: a face (sticker) element.
package com.tencent.imsdk.v2;

public class V2TIMFaceElem extends V2TIMElem {
    private int index;
    private byte[] data;

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
}
