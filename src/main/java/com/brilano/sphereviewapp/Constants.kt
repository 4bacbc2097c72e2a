/*
 * Holds process-wide settings and state for the WeChat SDK.
 */
package com.brilano.sphereviewapp

import com.tencent.mm.opensdk.openapi.IWXAPI

object Constants {
    val APP_ID = "YOUR_WECHAT_APP_ID"
    /**
     * Stays null until some caller assigns it, so readers must check it first.
     */
    var api : IWXAPI? = null
    var code = ""
}
