// Stand-in for the IM SDK, which is not fetched here: holds the application context that the program handed
// to the SDK when it started it (V2TIMManager.initSDK).
package com.tencent.imsdk.common;

import android.content.Context;

public final class IMContext {
    private static final IMContext INSTANCE = new IMContext();
    private Context applicationContext;

    public static IMContext getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
