// A stand-in for the Weibo SDK's WebpageObject (com.sina.weibo.sdk.api), written from its callers:
// the web page of a share.
package com.sina.weibo.sdk.api;

public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public String defaultText;
    public byte[] thumbData;
}
