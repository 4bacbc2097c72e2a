// A stand-in for the Weibo SDK's WBAPIFactory (com.sina.weibo.sdk.openapi), written from its
// callers. No Weibo client is installed here, so a share cannot be made: shareMessage keeps that
// the share failed, and the next doResultIntent reports it to its WbShareCallback as onError.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

public class WBAPIFactory {

    public static IWBAPI createWBAPI(Context context) {
        return new NoClientWBAPI();
    }

    private static class NoClientWBAPI implements IWBAPI {

        private AuthInfo authInfo;
        private volatile boolean failurePending;

        @Override
        public void registerApp(Context context, AuthInfo authInfo) {
            this.authInfo = authInfo;
        }

        @Override
        public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
            failurePending = true;
        }

        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            if (failurePending && callback != null) {
                failurePending = false;
                callback.onError(new UiError(-1, "no Weibo client is installed"));
            }
        }
    }
}
