/*
 * Handles WeChat SDK callbacks when this activity is launched. onCreate passes the launch intent
 * to a new API instance and to the shared Constants.api, and they report back through onReq and
 * onResp. On the UI thread, a successful SendAuth response's code is checked against
 * Constants.code and then passed to MainActivity.instance for login. The activity finishes after
 * each response.
 */
package com.brilano.sphereviewapp.wxapi

import android.app.Activity
import android.os.Bundle
import com.brilano.sphereviewapp.Constants
import com.brilano.sphereviewapp.MainActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private val WX_ID = "1000"
    private var REQUEST_PAY = 100//RequestCode


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 微信登陆 sdk
        val wxAPI = WXAPIFactory.createWXAPI(this, WX_ID, false)
        // handleIntent reads the launch intent and calls onReq or onResp on this activity as the
        // handler.
        wxAPI.handleIntent(intent, this)

        Constants.api?.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {
    }

    override fun onResp(baseResp: BaseResp?) {
        if (baseResp!!.errCode != BaseResp.ErrCode.ERR_OK) {
            println("WXTest onResp Error " + baseResp.errCode + "  " + baseResp.errStr)
        } else {
            println("WXTest onResp OK")
            // Only auth responses lead to a login; other successful responses just finish the
            // activity.
            if (baseResp is SendAuth.Resp) {
                runOnUiThread {
                    val code = baseResp.code
                    println("onResp code -> $code")
                    // Skip a login already handled for the same auth code
                    if (Constants.code.isNotEmpty() && Constants.code == code) return@runOnUiThread
                    Constants.code = code
                    // The code is stored first, so if instance is null this login is skipped and
                    // the same code is never retried.
                    MainActivity.instance?.weChatLogin(Constants.code)
                }
            }
        }
        // This is reached for failed and successful responses alike.
        finish()
    }

    object RESULT {
        val LOGIN = 8790
    }
}
