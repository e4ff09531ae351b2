// Stand-in for the WeChat OpenSDK, which is not fetched here: a request handed to the WeChat app.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    /** Writes the request's fields into the extras of the Intent that starts WeChat. */
    public abstract void toBundle(Bundle bundle);
}
