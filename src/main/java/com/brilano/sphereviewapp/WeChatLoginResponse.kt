/*
 * Handles the WeChat login HTTP response and prints the request and the response. If no parsed
 * body came back or there was an error, it shows an error toast. Otherwise it posts a
 * WeChatLoginResultRunnable carrying the parsed WechatLogin to the UI thread.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity._new.NewToast

class WeChatLoginResponse(val activity: MainActivity): (Request, Response, Result<MainActivity.WechatLogin, FuelError>) -> Unit{
    override fun invoke(req: Request, res: Response, result: Result<MainActivity.WechatLogin, FuelError>) {
        val (json, e) = result
        println(req)
        println(res)
        if(json == null || e != null){
            Tools.NewToast(activity, "微信登录中出现了错误")
            // Returning here keeps the UI-thread step from ever receiving a null json.
            return
        }
        activity.runOnUiThread(
            WeChatLoginResultRunnable(this, json)
        )
    }
}
