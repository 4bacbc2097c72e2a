package com.brilano.sphereviewapp

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brilano.sphereviewapp.fragment._new.NewUserFragment
import com.brilano.sphereviewapp.fragment._new.UserArticFragment
import com.brilano.sphereviewapp.fragment._new.news.newsFragment
import com.brilano.sphereviewapp.fragment._new.news.videoFragment
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import stubserver.Store

/** Job 27: the Me tab's 资讯 page, its article list by category chip, refresh, load more, and the video list. */
@Config(qualifiers = "w411dp-h1000dp")
class ArticleListsTest : AppTest() {

    private val store: Store get() = server.store
    private val made = mutableListOf<Any>()

    private fun article(owner: Store.User, title: String, typeId: Int, type: Int = 0) = Store.Article().apply {
        id = store.ids.incrementAndGet(); user_id = owner.user_id; this.title = title; type_id = typeId; this.type = type
        created = "2026-01-02T10:00:00"
    }.also { synchronized(store) { store.articles.add(it) }; made.add(it) }

    @After
    fun removeWhatThisTestMade() {
        synchronized(store) { store.articles.removeAll(made); store.users.removeAll(made) }
    }

    private inline fun <reified T : Fragment> fragment(main: MainActivity): T {
        frames { main.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return main.supportFragmentManager.fragments.single { it is T } as T
    }

    /** The tab's smooth page scroll does not settle under Robolectric: finish it at once. */
    private fun jump(pager: ViewPager2, page: Int) {
        frames { pager.currentItem == page }
        settle(200)
        if (pager.scrollState != ViewPager2.SCROLL_STATE_IDLE) pager.setCurrentItem(page, false)
    }

    private fun scrollDown(rv: RecyclerView) {
        rv.scrollBy(0, -100000)
        rv.scrollBy(0, 100000)
    }

    @Test
    fun chipsFilterArticlesThroughLoadMoreAndRefreshAndTheVideoTabListsVideos() {
        val me = Store.User().apply {
            user_id = store.ids.incrementAndGet(); username = "1376%07d".format(user_id); password = "123456"; nickname = "AL$user_id"
        }.also { synchronized(store) { store.users.add(it) }; made.add(it) }
        val kw = me.nickname
        val news = (1..12).map { article(me, "%s新闻%02d".format(kw, it), 1).title }.reversed()
        (1..3).forEach { article(me, "${kw}旅游$it", 2) }
        article(me, "${kw}视频", 1, type = 1)
        prefs.edit().putString("TOKEN", server.tokenOf(me.username)).commit()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.main_tab_user).performClick()
        val me_ = fragment<NewUserFragment>(main).requireView()
        me_.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        jump(me_.findViewById(R.id.view_page), 2)
        val list = fragment<newsFragment>(main)
        val shown = { list.news.map { it.title } }
        frames { shown().size == 10 }
        assertEquals("no video among the articles", 0, shown().count { it.endsWith("视频") })
        val chips = list.requireView().findViewById<LinearLayout>(R.id.list)
        frames { chips.childCount > 1 }
        (0 until chips.childCount).map { chips.getChildAt(it) as Button }.single { it.text == "新闻" }.performClick()
        frames { shown() == news.take(10) && !list.swipe_refresh.isRefreshing }
        frames { texts(list.recycle_view).contains(news[0]) }
        scrollDown(list.recycle_view)
        frames { shown().size == 12 }
        assertEquals(news, shown())

        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(list.swipe_refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        frames { shown().size == 10 && !list.swipe_refresh.isRefreshing }
        scrollDown(list.recycle_view)
        frames { shown().size == 12 }
        assertEquals(news, shown())

        val inner = fragment<UserArticFragment>(main).requireView()
        inner.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        jump(inner.findViewById(R.id.view_page), 1)
        val videos = fragment<videoFragment>(main)
        frames { videos.news.map { it.title } == listOf("${kw}视频") }
    }
}
