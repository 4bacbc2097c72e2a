package com.brilano.sphereviewapp.Activity.manager

import android.view.View

/**
 * 打开资讯点击事件监听器
 * @property adapter MyAdapter RecyclerView适配器
 * @property position Int 行索引
 */
internal class OpenNewsClickListener(private val adapter: NewsManageFragment.MyAdapter, private val position: Int) :
    View.OnClickListener {
    /**
     * Passes the row's id, while edit and delete pass the row index; rows not loaded yet do nothing.
     */
    override fun onClick(view: View) {
        adapter.datas.getOrNull(position)?.let { adapter.listener?.invoke("open", it.id) };
    }
}
