// A stand-in for the X5 web view's WebViewClient (com.tencent.smtt.sdk), written from its callers;
// WebView forwards the platform web view's client calls to it.
package com.tencent.smtt.sdk;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

public class WebViewClient {

    public void onPageFinished(WebView view, String url) {
    }

    /** Returns true when the app handles the url itself; false lets the web view load it. */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }
}
