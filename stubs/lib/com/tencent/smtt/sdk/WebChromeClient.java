// A stand-in for the X5 web view's WebChromeClient (com.tencent.smtt.sdk), written from its callers;
// WebView forwards the platform web view's chrome client calls to it.
package com.tencent.smtt.sdk;

import android.os.Message;

public class WebChromeClient {

    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }

    /** Returns true when the client opens the new window by sending resultMsg. */
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return false;
    }
}
