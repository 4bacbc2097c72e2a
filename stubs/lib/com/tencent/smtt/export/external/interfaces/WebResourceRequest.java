// A stand-in for the X5 web view's WebResourceRequest
// (com.tencent.smtt.export.external.interfaces), written from its callers; WebView builds it from
// the platform's android.webkit.WebResourceRequest.
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

public interface WebResourceRequest {
    Uri getUrl();
}
