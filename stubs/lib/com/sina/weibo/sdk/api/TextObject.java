// A stand-in for the Weibo SDK's TextObject (com.sina.weibo.sdk.api), written from its callers:
// the text of a share.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
