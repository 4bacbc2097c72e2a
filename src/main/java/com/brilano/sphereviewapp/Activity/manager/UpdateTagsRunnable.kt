/*
 * On the UI thread, replaces the fragment's tags with the response list sorted by sort, then
 * rebuilds the tag views through initTagsList.
 */
package com.brilano.sphereviewapp.Activity.manager

/**
 * 刷新标签列表线程
 * @property handler GetTagsHandler 获取标签列表请求结果处理器
 * @property tagsRes TagsRes 标签列表请求返回结果
 */
internal class UpdateTagsRunnable(private val handler: GetTagsHandler, private val tagsRes: NewsManageFragment.TagsRes) :
    Runnable {
    override fun run() {
        handler.fragment.tags.clear();
        val list = tagsRes.data.list;
        // A single tag needs no sorting. sortWith reorders the response list in place, so addAll
        // appends the tags in sorted order.
        if (list.size > 1)
            list.sortWith(TagSortComparator());
        handler.fragment.tags.addAll(tagsRes.data.list);
        handler.fragment.initTagsList();
    }
}
