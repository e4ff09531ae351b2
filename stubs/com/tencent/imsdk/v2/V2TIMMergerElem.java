// Stand-in for the IM SDK, which is not fetched here: a merged-messages element.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMMergerElem extends V2TIMElem {
    private String title;
    private List<String> abstractList;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public List<String> getAbstractList() { return abstractList; }
    public void setAbstractList(List<String> abstractList) { this.abstractList = abstractList; }
}
