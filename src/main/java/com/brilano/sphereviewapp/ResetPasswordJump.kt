/*
 * Posted to the UI thread by ResetPasswordTask. It opens ResetPasswordActivity from the task's
 * MainActivity through Tools.startActivityForResult, passing false.
 */
package com.brilano.sphereviewapp

import android.content.Intent
import com.brilano.sphereviewapp.Activity.ResetPasswordActivity

class ResetPasswordJump(
    val owner: ResetPasswordTask
): Runnable {
    override fun run() {
        val intent = Intent(owner.activity, ResetPasswordActivity::class.java)
        Tools.startActivityForResult(false, owner.activity, intent)
    }
}
