// A stand-in for the Weibo SDK's WeiboMultiMessage (com.sina.weibo.sdk.api), written from its
// callers: the text and the web page of one share.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public WebpageObject mediaObject;
}
