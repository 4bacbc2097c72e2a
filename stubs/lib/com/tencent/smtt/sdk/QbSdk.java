// A stand-in for the X5 web view's QbSdk (com.tencent.smtt.sdk), written from its callers. There is
// no X5 core here: the web views use the platform's web view, so init reports the core step done
// and the X5 view as not loaded (false).
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Loaded);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
