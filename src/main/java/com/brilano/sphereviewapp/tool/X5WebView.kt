package com.brilano.sphereviewapp.tool

import android.content.Context
import android.util.AttributeSet
import com.tencent.smtt.sdk.WebView

/**
 * The X5 web view that layouts name as `webview`; it only uses what WebView offers.
 */
class X5WebView : WebView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
