// A stand-in for the Weibo SDK's WbShareCallback (com.sina.weibo.sdk.share), written from its
// callers: how IWBAPI.doResultIntent reports a share.
package com.sina.weibo.sdk.share;

import com.sina.weibo.sdk.common.UiError;

public interface WbShareCallback {
    void onComplete();

    void onError(UiError error);

    void onCancel();
}
