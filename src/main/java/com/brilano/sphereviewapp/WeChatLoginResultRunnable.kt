/*
 * Applies a WeChat login result on the UI thread. With a token present, it toasts success and
 * stores the token in the activity's TOKEN. It then walks the fragments currently held by
 * supportFragmentManager, refreshing each NewUserFragment and hiding each LoginFragment.
 */
package com.brilano.sphereviewapp

import com.brilano.sphereviewapp.Activity._new.NewToast
import com.brilano.sphereviewapp.fragment.LoginFragment
import com.brilano.sphereviewapp.fragment._new.NewUserFragment

class WeChatLoginResultRunnable(
    val owner: WeChatLoginResponse,
    val json: MainActivity.WechatLogin
): Runnable {
    override fun run() {
        // A missing data object or a null or empty access_token shows the error toast.
        if(
            json.data != null && !json.data?.access_token.isNullOrEmpty()
        ){
            Tools.NewToast(owner.activity, "已使用微信登录")
            // The check above ensures the token is non-null, so the !! holds unless data changes
            // in between.
            owner.activity.TOKEN = json.data?.access_token!!
            val fragments = owner.activity.supportFragmentManager.fragments
            // Each fragment is tested against both types separately, so every matching fragment is
            // handled.
            for(m in fragments){
                if(m is NewUserFragment){
                    m.freshUserData()
                }
                if(m is LoginFragment){
                    owner.activity.hideCard(m)
                }
            }
        }
        else{
            Tools.NewToast(owner.activity, "微信登录出错")
        }
    }

}
