package com.brilano.sphereviewapp.Activity.manager

import android.view.View

/**
 * 删除资讯行点击事件监听器
 * @property adapter MyAdapter RecyclerView适配器
 * @property position Int 行索引
 */
internal class DeleteNewsClickListener(private val adapter: NewsManageFragment.MyAdapter, private val position: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // Passes the row index captured at bind time, not the item id.
        adapter.listener?.invoke("del", position);
    }
}
