/*
 * Sets up app-wide services at startup: onCreate first starts the X5 web kernel setup, then
 * regToWx creates the WeChat API handle, registers the app id, and listens for WeChat's refresh
 * broadcast so it can register again.
 */
package com.brilano.sphereviewapp

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.brilano.sphereviewapp.fragment.Constraint
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.QbSdk

class MyApplication : Application(){
    /**
     * Stays null until regToWx runs in onCreate, so every use goes through a safe call.
     */
    var api:IWXAPI? = null
    override fun onCreate() {
        super.onCreate()
        initX5()
        regToWx()
    }

    private fun regToWx() {
        api = WXAPIFactory.createWXAPI(this, Constraint.WX_ID, true);
        api?.registerApp(Constraint.WX_ID);
        // 将应用的appId注册到微信
        // 监听微信启动广播，重新注册到微信
        registerReceiver(object: BroadcastReceiver() {

            // Runs each time WeChat sends the refresh broadcast, registering the same app id again
            // on the shared api handle.
            override fun onReceive(context:Context, intent:Intent) {

                // 将该app注册到微信

                api?.registerApp(Constraint.WX_ID);

            }

        }, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    private fun initX5() {
        val cb = object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(isX5Loaded: Boolean) {
                // x5內核初始化完成的回调，为true表示x5内核加载成功
            }

            override fun onCoreInitFinished() {
            }
        }
//x5内核初始化接口
        QbSdk.initX5Environment(this, cb)
    }
}
