/*
 * Exercises the Me tab, the older UserFragment page, both follow lists and the avatar screen under
 * Robolectric against the stub server's Store. The helpers seed users, follows, panoramas and
 * collects straight into the shared store, and log in by writing a token to prefs. Seeding and
 * login must come before an activity is built, because the tests expect the screens to load on
 * setup. Some checks run inside synchronized(store), so any server code that also locks the store
 * waits until the block ends. That lets a test see rows before their page arrives.
 */
package com.brilano.sphereviewapp

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brilano.sphereviewapp.Activity._new.ChangeAvatorActivity
import com.brilano.sphereviewapp.Activity._new.FollowMeActivity
import com.brilano.sphereviewapp.Activity._new.MyFollowActivity
import com.brilano.sphereviewapp.Activity._new.NewPhotoSelectActivity
import com.brilano.sphereviewapp.fragment.LoginFragment
import com.brilano.sphereviewapp.fragment.UserFragment
import com.brilano.sphereviewapp.fragment._new.NewUserFragment
import com.brilano.sphereviewapp.fragment._new.UserCollectionFragment
import com.brilano.sphereviewapp.fragment._new.UserProjectFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Store
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The Me tab, its lists, the avatar and both follow lists. */
@Config(qualifiers = "w411dp-h1000dp")
class MeTabTest : AppTest() {

    /**
     * Reads server.store again on each access instead of keeping its own reference.
     */
    private val store get() = server.store

    /**
     * Ids come from the store's shared counter, so each user gets a distinct username and
     * nickname. For example, id 7 gives username "13901000007" and nickname nick + "7". The same
     * instance goes into store.users, so changes the server makes to it show up on the returned
     * object.
     */
    private fun newUser(nick: String): Store.User = Store.User().also {
        it.user_id = store.ids.incrementAndGet()
        it.username = "1390" + (1000000 + it.user_id)
        it.password = "123456"
        it.nickname = nick + it.user_id
        synchronized(store) { store.users.add(it) }
    }

    /**
     * Each repetition adds a separate Follow with a fresh id, so times = 45 gives 45 rows for the
     * same pair. That is how the paging tests get 41 or 45 entries from one other user. All rows
     * are added under a single hold of the lock.
     */
    private fun follow(from: Store.User, to: Store.User, times: Int = 1) = synchronized(store) {
        repeat(times) {
            store.follows.add(Store.Follow().also { f ->
                f.id = store.ids.incrementAndGet(); f.user_id = from.user_id; f.fk_user_id = to.user_id
                f.created = "2024-05-06T07:08:09"
            })
        }
    }

    /**
     * Each panorama takes a higher id than the ones before it, so the newest-first order the tests
     * expect is the reverse of creation order.
     */
    private fun pano(owner: Store.User, name: String): Store.Pano = Store.Pano().also {
        it.pano_id = store.ids.incrementAndGet(); it.user_id = owner.user_id; it.pano_name = name
        it.is_show_pano = 0
        synchronized(store) { store.panos.add(it) }
    }

    private fun collect(u: Store.User, p: Store.Pano) = synchronized(store) {
        store.collects.add(Store.Mark().also { it.user_id = u.user_id; it.pano_id = p.pano_id })
    }

    /**
     * commit() writes synchronously, so the token is already in prefs when the next activity is
     * built and reads it.
     */
    private fun login(u: Store.User) = prefs.edit().putString("TOKEN", server.tokenOf(u.username)).commit()

    /**
     * single() throws unless exactly one NewUserFragment exists, which also catches a tab that was
     * added twice.
     */
    private fun meTab(): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.main_tab_user).performClick()
        settle(100)
        return main to main.supportFragmentManager.fragments.single { it is NewUserFragment }.requireView()
    }

    /** A page of the Me tab, once its pager has created it (they live in the activity's manager). */
    private inline fun <reified T> fragment(main: MainActivity): T {
        // Pager pages are created lazily, so this waits for the page first; single() then fails if
        // two pages of the same type exist.
        frames(50) { main.supportFragmentManager.fragments.any { it is T } }
        return main.supportFragmentManager.fragments.single { it is T } as T
    }

    /** Scrolls to the top, then down to the end: the scroll that asks for the next page. */
    private fun scrollDown(rv: RecyclerView) {
        // Both offsets exceed the height of any list here. Going to the top first makes sure the
        // second call is a real downward scroll that reaches the end.
        rv.scrollBy(0, -100000)
        rv.scrollBy(0, 100000)
    }

    private fun pull(layout: SwipeRefreshLayout) {
        // Invokes the private listener directly, bypassing the drag gesture and the layout's own
        // refresh animation. It throws if the field is not named mListener.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The older Me page, which no screen hosts now, put over the main screen. */
    private fun oldMePage(): Pair<ActivityController<MainActivity>, UserFragment> {
        // commitNow makes the page's view exist on return. The controller is returned so a test
        // can drive the activity's lifecycle.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = UserFragment()
        main.get().supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        return main to page
    }

    private fun works(page: UserFragment) = page.requireView().findViewById<RecyclerView>(R.id.user_works_recyclerview)

    @Test
    fun meTabShowsProfileCountsAndMyPanoramas() {
        val me = newUser("MeTab甲").also { it.packagename = "MeTab套餐" }
        val other = newUser("MeTab乙")
        // Gives the user two followers and one followee, which the count buttons must show.
        follow(me, other); follow(other, me); follow(newUser("MeTab丙"), me)
        val mine = pano(me, "MeTab我的全景")
        login(me)
        val (_, v) = meTab()
        waitFor { v.findViewById<Button>(R.id.follow_you_count_btn).text == "粉丝: 2" }
        assertEquals("关注: 1", v.findViewById<Button>(R.id.follow_count_btn).text)
        assertEquals("MeTab套餐", v.findViewById<TextView>(R.id.user_infos_textview).text)
        frames(50) { texts(v).contains(mine.pano_name) }
    }

    @Test
    fun loggedOutMeTabOffersLoginAndLoadsMyListsAfterIt() {
        val me = newUser("MeTab登")
        val mine = pano(me, "MeTab登全景").also { collect(me, it) }
        val (main, v) = meTab()
        waitFor { main.supportFragmentManager.fragments.any { it is LoginFragment } }
        // Drains already-queued intents so the null check after the click only sees a start caused
        // by the click.
        while (shadowOf(main).nextStartedActivity != null) continue
        v.findViewById<View>(R.id.user_head_imageview).performClick()
        settle(200)
        assertNull(shadowOf(main).nextStartedActivity)
        val projects = fragment<UserProjectFragment>(main)
        assertFalse("the spinner stops without a token", projects.swipe_refresh.isRefreshing)
        // Selecting the second tab creates the collection page before login, so the test can check
        // that an already-existing page reloads afterwards.
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val kept = fragment<UserCollectionFragment>(main)

        main.findViewById<android.widget.EditText>(R.id.login_phone_edit_text).setText(me.username)
        main.findViewById<android.widget.EditText>(R.id.login_pw_edit_text).setText(me.password)
        main.findViewById<Button>(R.id.login_btn).performClick()
        frames(50) { kept.userSphereDatas.map { it.pano_name } == listOf(mine.pano_name) }
        frames(50) { projects.userSphereDatas.map { it.pano_name } == listOf(mine.pano_name) }
    }

    @Test
    fun refreshThenLoadMoreGetsPageTwoAndTheLastRowInPanoramasAndCollections() {
        val me = newUser("MeTab页")
        // 41 panoramas, each also collected. Pages of 20 give 20 rows, then 40, then a lone 41st
        // row on page three.
        val all = (1..41).map { pano(me, "MeTab页%02d".format(it)).also { p -> collect(me, p) } }
        val newestFirst = all.reversed().map { it.pano_name }
        login(me)
        val (main, _) = meTab()
        val projects = fragment<UserProjectFragment>(main)
        check(main, newestFirst, projects.recyclerView, projects.swipe_refresh) { projects.userSphereDatas.map { it.pano_name } }
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val kept = fragment<UserCollectionFragment>(main)
        check(main, newestFirst, kept.recyclerView, kept.swipe_refresh) { kept.userSphereDatas.map { it.pano_name } }
    }

    private fun check(main: MainActivity, expected: List<String>, rv: RecyclerView, swipe: SwipeRefreshLayout, shown: () -> List<String>) {
        // Loads page one, scrolls to get page two, then pulls. A pull must drop back to 20 rows
        // and stop the spinner. The next scroll must fetch page two again rather than page three,
        // so after settling the first 40 rows must match newest-first exactly.
        frames(50) { shown().size == 20 }
        scrollDown(rv)
        frames(50) { shown().size == 40 }
        pull(swipe)
        frames(50) { shown().size == 20 && !swipe.isRefreshing }
        scrollDown(rv)
        frames(50) { shown().size > 20 }
        settle(300)
        assertEquals(expected.take(40), shown())
        // The last row, alone on page 3, shows and opens nothing of a recycled row until its page lands.
        synchronized(store) {
            scrollDown(rv)
            frames { rv.findViewHolderForAdapterPosition(40) != null }
            val last = rv.findViewHolderForAdapterPosition(40)!!.itemView
            // Adapter position 40 is the 41st row. A recycled holder must not keep an earlier
            // panorama's name there.
            assertTrue(texts(last).none { "MeTab页" in it })
            while (shadowOf(main).nextStartedActivity != null) continue
            last.findViewById<View>(R.id.content_view).performClick()
            settle(400)
            assertNull(shadowOf(main).nextStartedActivity)
        }
        // Once the lock is released, page three arrives and the full 41-row list must be in
        // newest-first order.
        frames(50) { shown() == expected }
    }

    @Test
    fun refreshWithNothingLeftEmptiesMyPanoramasAndCollections() {
        val me = newUser("MeTab空")
        val mine = pano(me, "MeTab空全景")
        // The collected panorama belongs to another user, so removing this user's own panorama
        // does not empty the collection list.
        val kept = pano(newUser("MeTab空他"), "MeTab空收藏").also { collect(me, it) }
        login(me)
        val (main, _) = meTab()
        val projects = fragment<UserProjectFragment>(main)
        frames(50) { texts(projects.recyclerView).contains(mine.pano_name) }
        // After the store loses its only panorama, a pull must empty the adapter, not keep the
        // stale row.
        synchronized(store) { store.panos.remove(mine) }
        pull(projects.swipe_refresh)
        frames(50) { !projects.swipe_refresh.isRefreshing && projects.recyclerView.adapter!!.itemCount == 0 }
        frames(50) { !texts(projects.recyclerView).contains(mine.pano_name) }

        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val collections = fragment<UserCollectionFragment>(main)
        frames(50) { collections.userSphereDatas.map { it.pano_name } == listOf(kept.pano_name) && !collections.swipe_refresh.isRefreshing }
        synchronized(store) { store.collects.removeIf { it.user_id == me.user_id } }
        pull(collections.swipe_refresh)
        frames(50) { !collections.swipe_refresh.isRefreshing && collections.recyclerView.adapter!!.itemCount == 0 }
        settle()
    }

    @Test
    fun oldMePageChecksTheLoginOnTheUiThreadAndNotAfterItIsGone() = noCrashes {
        val (main, _) = oldMePage()
        main.pause().stop().destroy()
        settle(800)
    }

    @Test
    fun oldMePageRefreshClearsItsRowsAtOnceAndPagesFromPageTwoAgain() {
        val me = newUser("MeTab旧")
        // 45 panoramas, so three pages exist. Only 40 should be shown after the refresh and one
        // further scroll.
        val all = (1..45).map { pano(me, "MeTab旧%02d".format(it)) }
        login(me)
        val (_, page) = oldMePage()
        val rv = works(page)
        val shown = { (rv.adapter as UserFragment.MyAdapter).datas.map { it.pano_name } }
        frames(50) { shown().size == 20 }
        settle()
        scrollDown(rv)
        frames(50) { shown().size == 40 }
        // The refresh takes the old rows off at once, not when a reply happens to redraw them.
        prefs.edit().remove("phone").commit()
        synchronized(store) {
            // With the store locked, no reply can be served, so an empty RecyclerView here proves
            // the refresh itself cleared the rows.
            page.freshUserData()
            frames(50) { rv.childCount == 0 }
        }
        frames(50) { shown().size == 20 && prefs.contains("phone") }
        scrollDown(rv)
        frames(50) { shown().size > 20 }
        settle(300)
        // Exactly the newest 40 means paging restarted at page two after the refresh instead of
        // continuing from page three.
        assertEquals(all.reversed().map { it.pano_name }.take(40), shown())
    }

    @Test
    fun oldMePageRowTappedAfterTheListIsSwappedOpensNothing() {
        val me = newUser("MeTab换")
        val mine = pano(me, "MeTab换全景").also { collect(me, it) }
        login(me)
        val (main, page) = oldMePage()
        val rv = works(page)
        frames(50) { texts(rv).contains(mine.pano_name) }
        settle()
        while (shadowOf(main.get()).nextStartedActivity != null) continue
        // The row is captured while it still shows the works list. It is then tapped after the
        // collection radio button has swapped in different data.
        val row = rv.getChildAt(0)
        page.requireView().findViewById<RadioButton>(R.id.work_type_collection).performClick()
        row.findViewById<View>(R.id.imageView).performClick()
        settle(300)
        assertNull(shadowOf(main.get()).nextStartedActivity)
        // The user collected their own panorama, so the collection list holds one row.
        frames(50) { (rv.adapter as UserFragment.MyAdapter).datas.size == 1 }
    }

    @Test
    fun myFollowListUnfollowsOnTheServer() {
        val me = newUser("MeTab关")
        val a = newUser("MeTab作者A")
        val b = newUser("MeTab作者B")
        follow(me, a); follow(me, b)
        login(me)
        val (main, v) = meTab()
        waitFor { v.findViewById<Button>(R.id.follow_count_btn).text == "关注: 2" }
        v.findViewById<Button>(R.id.follow_count_btn).performClick()
        // The intent from the count button is reused to build MyFollowActivity, so the screen sees
        // whatever extras the Me tab sent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MyFollowActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(MyFollowActivity::class.java, intent).setup().get()
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerview)
        frames(50) { texts(rv).containsAll(listOf(a.nickname, b.nickname)) }
        // The row is found by nickname because row order is not asserted; single() fails if the
        // name appears on more than one visible row.
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.main_title).text == a.nickname }
        row.findViewById<Button>(R.id.follow_btn).performClick()
        settle(100)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(100)
        waitFor { ShadowToast.getTextOfLatestToast() == "此作者已经取消关注" }
        // The follow must be gone from the store itself, while the second followee's follow stays.
        assertFalse(store.follows.any { it.user_id == me.user_id && it.fk_user_id == a.user_id })
        assertTrue(store.follows.any { it.user_id == me.user_id && it.fk_user_id == b.user_id })
        frames(50) { !texts(rv).contains(a.nickname) }
        assertEquals(listOf(b.nickname), screen.lists.map { it.nickname })
    }

    @Test
    fun bothFollowListsPagePastPageTwo() {
        val me = newUser("MeTab多")
        val other = newUser("MeTab他")
        // 45 follows in each direction, so each list pages 20, 40, then 45.
        follow(me, other, 45); follow(other, me, 45)
        login(me)
        // Built without an intent, so the screen must rely on the stored token alone.
        val mine = Robolectric.buildActivity(MyFollowActivity::class.java).setup().get()
        pageToEnd(mine.findViewById(R.id.recyclerview)) { mine.lists.size }
        val fans = Robolectric.buildActivity(FollowMeActivity::class.java).setup().get()
        assertTrue(texts(fans.window.decorView).contains("我的粉丝"))
        pageToEnd(fans.findViewById(R.id.recyclerview)) { fans.lists.size }
    }

    /**
     * The final count of 45 is fixed to match the follows made in bothFollowListsPagePastPageTwo.
     */
    private fun pageToEnd(rv: RecyclerView, loaded: () -> Int) {
        frames(50) { loaded() == 20 }
        scrollDown(rv)
        frames(50) { loaded() == 40 }
        scrollDown(rv)
        frames(50) { loaded() == 45 }
    }

    @Test
    fun changeAvatarUploadsThePickedPhotoAndSetsIt() {
        val me = newUser("MeTab像")
        login(me)
        val (main, v) = meTab()
        v.findViewById<View>(R.id.user_head_imageview).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ChangeAvatorActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(ChangeAvatorActivity::class.java, intent).setup().get()
        val ok = screen.findViewById<Button>(R.id.ok_btn)
        screen.findViewById<Button>(R.id.album_btn).performClick()
        val pick = shadowOf(screen).nextStartedActivity
        assertEquals(NewPhotoSelectActivity::class.java.name, pick.component!!.className)
        // The value the screen put in its "Result" extra is sent back as the result code for both
        // replies.
        val code = pick.getIntExtra("Result", 0)
        // An empty selection must leave the OK button hidden.
        shadowOf(screen).receiveResult(pick, code, Intent().putStringArrayListExtra("images", arrayListOf()))
        settle(100)
        assertTrue("nothing picked, nothing to send", ok.visibility != View.VISIBLE)

        val photo = File(app.cacheDir, "metab-photo.jpg")
        // Writes a real 300x200 JPEG into the cache dir so the screen has a readable image to
        // upload.
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        shadowOf(screen).receiveResult(pick, code, Intent().putStringArrayListExtra("images", arrayListOf(photo.path)))
        settle(100)
        assertEquals(View.VISIBLE, ok.visibility)
        ok.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "头像已经更新" }
        // me is the instance held in store.users, so the avatar the server set is visible here.
        // The part from "/files/" onward is the key into store.files.
        val path = me.avatar.substring(me.avatar.indexOf("/files/"))
        assertEquals("image.user.avatar", store.files[path]!!.action)
        assertEquals(me.user_id, store.files[path]!!.user_id)
    }

    @Test
    fun unfollowingTwoRowsInTurnUnfollowsThoseTwo() {
        val me = newUser("MeTab连")
        val (a, b, c) = listOf("A", "B", "C").map { newUser("MeTab连$it") }
        follow(me, a); follow(me, b); follow(me, c)
        login(me)
        val screen = Robolectric.buildActivity(MyFollowActivity::class.java).setup().get()
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerview)
        frames(50) { texts(rv).containsAll(listOf(a.nickname, b.nickname, c.nickname)) }
        // Unfollows c, then b. Rows are looked up again on each pass because the list changes
        // after each removal.
        for (gone in listOf(c, b)) {
            val row = (0 until rv.childCount).map { rv.getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.main_title).text == gone.nickname }
            row.findViewById<Button>(R.id.follow_btn).performClick()
            settle(100)
            (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            frames(50) { screen.lists.none { it.fk_user_id == gone.user_id } }
        }
        // Read under the lock so the server cannot change the follows during the filter.
        assertEquals(listOf(a.user_id), synchronized(store) { store.follows.filter { it.user_id == me.user_id }.map { it.fk_user_id } })
        assertEquals(listOf(a.nickname), screen.lists.map { it.nickname })
    }

    @Test
    fun followListsShowRowsNotLoadedYetEmptyAndPageOnAfterAFailedPageAndARefresh() {
        val me = newUser("MeTab败")
        val other = newUser("MeTab败他")
        // 41 in each direction, so after the refresh the lists page 20, 40, then 41.
        follow(me, other, 41); follow(other, me, 41)
        login(me)
        val mine = Robolectric.buildActivity(MyFollowActivity::class.java).setup().get()
        failThenRefresh(mine.recyclerview, mine.swipe_refresh, other) { mine.lists.size }
        // The tap on a not-yet-loaded row made in failThenRefresh must not raise a confirm dialog.
        assertNull("a row not loaded yet asks nothing", ShadowAlertDialog.getLatestDialog())
        val fans = Robolectric.buildActivity(FollowMeActivity::class.java).setup().get()
        failThenRefresh(fans.recyclerview, fans.swipe_refresh, other) { fans.lists.size }
    }

    /** Page 2 fails (the server cannot answer for [other]), a pull starts over, and paging reaches the last row. */
    private fun failThenRefresh(rv: RecyclerView, swipe: SwipeRefreshLayout, other: Store.User, loaded: () -> Int) {
        frames(50) { loaded() == 20 && !swipe.isRefreshing }
        try {
            // The spinner is set on by hand before the failing page, so the later wait only passes
            // if the failed load turns it off.
            other.avatar = null
            swipe.isRefreshing = true
            scrollDown(rv)
            val unloaded = (0 until rv.childCount).map { rv.getChildAt(it) }.filter { rv.getChildAdapterPosition(it) >= 20 }
            assertTrue(unloaded.isNotEmpty())
            // Every row past position 20 is a placeholder with an empty title while its page is
            // pending.
            assertEquals(setOf(""), unloaded.map { it.findViewById<TextView>(R.id.main_title).text.toString() }.toSet())
            unloaded.first().findViewById<Button>(R.id.follow_btn).performClick()
            frames(50) { !swipe.isRefreshing }
        } finally {
            // Restored in finally so the server can answer for this user again even if an
            // assertion above throws.
            other.avatar = ""
        }
        // The failed page must add nothing to the 20 already loaded.
        assertEquals(20, loaded())
        pull(swipe)
        frames(50) { loaded() == 20 && !swipe.isRefreshing }
        scrollDown(rv)
        frames(50) { loaded() == 40 }
        scrollDown(rv)
        frames(50) { loaded() == 41 }
    }
}
