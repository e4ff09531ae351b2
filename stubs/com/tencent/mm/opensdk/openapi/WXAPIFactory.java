// Stand-in for the WeChat OpenSDK, which is not fetched here. The bridge looks for the WeChat app
// (package com.tencent.mm) on the device and starts it with an Intent that carries the request.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WXAPIFactory() {
    }

    /**
     * checkSignature is ignored here; the OpenSDK uses it to decide whether to verify the WeChat
     * app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Bridge(context, appId);
    }

    private static final class Bridge implements IWXAPI {
        private final Context context;
        private String appId;

        Bridge(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        private PackageInfo wechat() {
            try {
                return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @Override
        public boolean isWXAppInstalled() {
            return wechat() != null;
        }

        @Override
        public int getWXAppSupportAPI() {
            PackageInfo info = wechat();
            return info == null ? 0 : (int) info.getLongVersionCode();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Unlike the OpenSDK, which rejects a request whose checkArgs fails, this stub sends
            // any request.
            if (!isWXAppInstalled()) {
                return false;
            }
            Bundle extras = new Bundle();
            extras.putString("appId", appId);
            req.toBundle(extras);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setPackage(WECHAT_PACKAGE)
                .putExtras(extras)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
    }
}
