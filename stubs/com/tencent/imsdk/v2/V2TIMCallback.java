// Stand-in for the IM SDK, which is not fetched here: the answer to a call without a value.
package com.tencent.imsdk.v2;

public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}
