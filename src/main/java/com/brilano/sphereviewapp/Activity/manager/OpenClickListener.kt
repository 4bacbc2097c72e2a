package com.brilano.sphereviewapp.Activity.manager

import android.view.View

import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.MyAdapter

internal class OpenClickListener(private val adapter:MyAdapter,private val position:Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Sends the item's id rather than its position, unlike the edit and del listeners. Rows
        // not loaded yet do nothing.
        adapter.datas.getOrNull(position)?.let { adapter.listener?.invoke("open",it.id) }
    }
}
