/*
 * Reports a click to the adapter's listener as the action "del" with the row position fixed at
 * construction; does nothing without a listener.
 */
package com.brilano.sphereviewapp.Activity.manager

import android.view.View

import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.MyAdapter

internal class DeleteClickListener(private val adapter:MyAdapter,private val position:Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.listener?.invoke("del",position)
    }
}
