// A stand-in for the Weibo SDK's AuthInfo (com.sina.weibo.sdk.auth), written from its callers:
// the app key, redirect url and scope that IWBAPI.registerApp is given.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    private final String appKey;
    private final String redirectUrl;
    private final String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
