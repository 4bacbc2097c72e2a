// A stand-in for the X5 web view's ValueCallback (com.tencent.smtt.sdk), written from its callers.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
