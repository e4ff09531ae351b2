// Stand-in for the IM SDK, which is not fetched here: the base of a message's elements.
package com.tencent.imsdk.v2;

public class V2TIMElem {
}
