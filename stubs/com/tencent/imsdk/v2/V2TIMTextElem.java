// Stand-in for the IM SDK, which is not fetched here: a text element.
package com.tencent.imsdk.v2;

public class V2TIMTextElem extends V2TIMElem {
    private String text;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
