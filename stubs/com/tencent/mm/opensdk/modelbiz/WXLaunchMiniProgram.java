// Stand-in for the WeChat OpenSDK, which is not fetched here: the request that opens a mini program.
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class WXLaunchMiniProgram {
    private WXLaunchMiniProgram() {
    }

    public static final class Req extends BaseReq {
        public String userName;
        public String path;
        public int miniprogramType;

        @Override
        public void toBundle(Bundle bundle) {
            bundle.putString("userName", userName);
            if (path != null) {
                bundle.putString("path", path);
            }
            bundle.putInt("miniprogramType", miniprogramType);
        }
    }
}
