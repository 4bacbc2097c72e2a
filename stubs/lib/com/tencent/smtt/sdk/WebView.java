// A stand-in for the X5 web view's WebView (com.tencent.smtt.sdk), written from its callers:
// a FrameLayout holding a platform android.webkit.WebView that does the work.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

public class WebView extends FrameLayout {

    private final android.webkit.WebView webView;
    private final WebSettings settings;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every page loads in this system web view in the stub, whereas the X5 library runs pages
        // in its own Tencent browser core when that core is available and uses the system web view
        // only as a fallback.
        webView = new android.webkit.WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        settings = new WebSettings(webView.getSettings());
    }

    /** The platform web view that loads the pages. */
    android.webkit.WebView platformWebView() {
        return webView;
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void evaluateJavascript(String script, final ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback == null ? null : callback::onReceiveValue);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void destroy() {
        webView.destroy();
    }

    /** Key events go to the focused platform web view, so its listener is set there too. */
    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        super.setOnKeyListener(listener);
        webView.setOnKeyListener(listener);
    }

    public WebViewClient getWebViewClient() {
        return webViewClient;
    }

    public void setWebViewClient(final WebViewClient client) {
        webViewClient = client;
        webView.setWebViewClient(client == null ? new android.webkit.WebViewClient() : new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                client.onPageFinished(WebView.this, url);
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return client.shouldOverrideUrlLoading(WebView.this, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, final android.webkit.WebResourceRequest request) {
                // The request handed on carries only the url, so the client can ask it for getUrl
                // alone; the X5 request interface, like the platform one, also reports the method,
                // the headers and whether the load is a redirect, is for the main frame or comes
                // from a gesture.
                WebResourceRequest x5Request = request::getUrl;
                return client.shouldOverrideUrlLoading(WebView.this, x5Request);
            }
        });
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public void setWebChromeClient(final WebChromeClient client) {
        webChromeClient = client;
        webView.setWebChromeClient(client == null ? null : new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                client.onProgressChanged(WebView.this, newProgress);
            }

            @Override
            public void onReceivedTitle(android.webkit.WebView view, String title) {
                client.onReceivedTitle(WebView.this, title);
            }

            // The client gets a message carrying this class's WebViewTransport; when it sends the
            // message, the web view it put there is handed to the platform's transport and the
            // platform's message is sent on.
            @Override
            public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
                final android.webkit.WebView.WebViewTransport platformTransport =
                        (android.webkit.WebView.WebViewTransport) resultMsg.obj;
                final WebViewTransport transport = new WebViewTransport();
                Message message = Message.obtain(new Handler(Looper.getMainLooper()), () -> {
                    WebView child = transport.getWebView();
                    platformTransport.setWebView(child == null ? null : child.webView);
                    resultMsg.sendToTarget();
                });
                message.obj = transport;
                return client.onCreateWindow(WebView.this, isDialog, isUserGesture, message);
            }
        });
    }

    /** Carries the web view that a new window opens in (see WebChromeClient.onCreateWindow). */
    public class WebViewTransport {
        private WebView webView;

        public synchronized void setWebView(WebView webView) {
            this.webView = webView;
        }

        public synchronized WebView getWebView() {
            return webView;
        }
    }
}
