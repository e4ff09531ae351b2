// Stand-in for the WeChat OpenSDK, which is not fetched here: the request that opens a customer-service chat.
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class WXOpenCustomerServiceChat {
    private WXOpenCustomerServiceChat() {
    }

    public static final class Req extends BaseReq {
        public String corpId;
        public String url;

        @Override
        public void toBundle(Bundle bundle) {
            bundle.putString("corpId", corpId);
            bundle.putString("url", url);
        }
    }
}
