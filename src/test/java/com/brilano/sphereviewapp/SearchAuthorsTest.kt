/*
 * Exercises the panorama search screens, the nearby list, author search and both author detail
 * screens against the server's in-memory Store. Each test fills the Store directly through user,
 * pano and article. Every record made is kept in made, and removeWhatThisTestMade deletes those
 * records after each test, along with any follows that involve this test's users. Keywords come
 * from word(), so a search matches only what the current test added. Several tests hold the
 * Store's monitor with synchronized(store) so that server replies cannot land until the screen has
 * moved on or closed. They then check that results, paging and teardown still behave.
 */
package com.brilano.sphereviewapp

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brilano.sphereviewapp.Activity.AuthorDetailActivity
import com.brilano.sphereviewapp.Activity.SearchActivity
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.Activity._new.NewAuthorDetailActivity
import com.brilano.sphereviewapp.Activity._new.NewSearchActivity
import com.brilano.sphereviewapp.Activity.search.AuthorSearchFragment
import com.brilano.sphereviewapp.Activity.search.NewStyleSearchActivity
import com.brilano.sphereviewapp.Activity.search.PanoSearchFragment
import com.brilano.sphereviewapp.fragment.AuthorFragment
import com.brilano.sphereviewapp.fragment._new.author.AuthorArtcleFragment
import com.brilano.sphereviewapp.fragment._new.author.AuthorPanoFragment
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.Store

/** Search panoramas, nearby panoramas, authors, an author's page, follow. */
class SearchAuthorsTest : AppTest() {

    /**
     * The server's own Store: rows added here are what its replies return, and every change made
     * by this class is done inside synchronized(store).
     */
    private val store: Store get() = server.store
    private val made = mutableListOf<Any>()

    /**
     * "zq" plus six digits taken from the current microseconds. For example, nanoTime
     * 123456789012345 becomes 123456789012 after /1000, and 789012 after % 1000000, giving
     * "zq789012". Tests run at different moments therefore search different words.
     */
    private fun word() = "zq" + (System.nanoTime() / 1000 % 1000000)

    private fun user(nick: String): Store.User = Store.User().apply {
        // The id comes from the counter shared by all record kinds. The username is "1375" plus
        // the id zero-padded to seven digits, so id 42 gives "13750000042", and the password is
        // fixed; server.tokenOf takes this username.
        user_id = store.ids.incrementAndGet(); username = "1375%07d".format(user_id); password = "123456"; nickname = nick
    }.also { synchronized(store) { store.users.add(it) }; made.add(it) }

    /**
     * By default a panorama has no views, no praises and owner 0. A null lat and lng mean no
     * position, so only panoramas given both can take part in distance ordering.
     */
    private fun pano(name: String, see: Int = 0, praise: Int = 0, owner: Int = 0, lat: Double? = null, lng: Double? = null) =
        Store.Pano().apply {
            // Same shared id counter as users, so ids across kinds never collide and later records
            // always have larger ids.
            pano_id = store.ids.incrementAndGet(); user_id = owner; pano_name = name; seecount = see; praisecount = praise
            icon_src = "/files/gen/256x128/3b7dd8.png"; this.lat = lat; this.lng = lng
        }.also { synchronized(store) { store.panos.add(it) }; made.add(it) }

    /** [n] panoramas "<kw>-01".."<kw>-n", each seen as often as its number: "-n" comes first, "-01" last. */
    private fun panos(kw: String, n: Int, owner: Int = 0) = (1..n).map { pano("%s-%02d".format(kw, it), see = it, owner = owner) }

    private fun article(title: String, owner: Int) = Store.Article().apply {
        // Articles draw their id from the same counter and share one app_type and one creation
        // stamp.
        id = store.ids.incrementAndGet(); user_id = owner; this.title = title; app_type = 1; created = "2026-01-02T10:00:00"
    }.also { synchronized(store) { store.articles.add(it) }; made.add(it) }

    @After
    fun removeWhatThisTestMade() {
        // User ids are collected first so that a follow is removed whether this test's user was
        // the follower or the one followed.
        val ids = made.filterIsInstance<Store.User>().map { it.user_id }
        synchronized(store) {
            // The lists are changed under the Store's monitor, like every other write in this
            // class.
            store.panos.removeAll(made); store.articles.removeAll(made); store.users.removeAll(made)
            store.follows.removeIf { it.user_id in ids || it.fk_user_id in ids }
        }
    }

    private inline fun <reified T : Fragment> frag(a: FragmentActivity): T {
        // Waits until a fragment of type T exists and has a view, because callers go straight to
        // requireView(), which throws before the view is created.
        waitFor { a.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return a.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /**
     * Sets the text, then sends only an ENTER key-down; the screens that search from the keyboard
     * react to this rather than to a button.
     */
    private fun enter(edit: EditText, text: String) {
        edit.setText(text)
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    /**
     * Reads the text view with the given id in each laid-out row, sorted by adapter position
     * because child order can differ from adapter order after recycling. Only rows on screen now
     * are read.
     */
    private fun titles(rv: RecyclerView, id: Int = R.id.title): List<String> =
        (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { rv.getChildAdapterPosition(it) }
            .map { it.findViewById<TextView>(id).text.toString() }

    /** Scrolls down the way a user pages on, until [title] is shown (it is on the last page). */
    private fun scrollUntilShown(rv: RecyclerView, title: String, id: Int = R.id.title) = waitFor(30000) {
        // Each pass first scrolls up 100 and then down 5000, so the list moves even when it
        // already sits at the bottom. The wait gives up after 30000 ms.
        rv.scrollBy(0, -100); rv.scrollBy(0, 5000); title in titles(rv, id)
    }

    /** The second search button of the home feed's first panorama opens NewStyleSearchActivity. */
    private fun styleSearchFromHome(main: MainActivity): NewStyleSearchActivity {
        // The feed fills in after launch, so the click waits until the button is on screen.
        waitFor { main.findViewById<View>(R.id.search_btn2)?.isShown == true }
        main.findViewById<View>(R.id.search_btn2).performClick()
        // Robolectric queues the intent instead of starting the activity, so the test builds the
        // activity from that intent itself.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(NewStyleSearchActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(NewStyleSearchActivity::class.java, next).setup().get()
    }

    /**
     * Builds and sets up the given screen with only a userID extra.
     */
    private fun <T : android.app.Activity> open(cls: Class<T>, userID: Int) =
        Robolectric.buildActivity(cls, Intent(app, cls).putExtra("userID", userID)).setup().get()

    @Test
    fun searchFromTheHomeFeedFindsPanoramasByKeywordAndOpensOne() {
        val kw = word()
        val found = panos(kw, 3)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.findViewById<View>(R.id.search_btn)?.isShown == true }
        main.findViewById<View>(R.id.search_btn).performClick()
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        search.findViewById<EditText>(R.id.search_edit_text).setText(kw)
        search.findViewById<View>(R.id.search_button).performClick()
        val grid = search.findViewById<RecyclerView>(R.id.search_recycle_view)
        // Results come most-viewed first: -03 was seen 3 times, so the order is -03, -02, -01, and
        // position 2 is -01, which is found[0].
        waitFor { grid.isShown && titles(grid) == listOf("$kw-03", "$kw-02", "$kw-01") }
        grid.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.imageView).performClick()
        val viewer = shadowOf(search).nextStartedActivity
        assertEquals(SphereWebViewActivity::class.java.name, viewer.component!!.className)
        // The viewer URL ends with the tapped panorama's id.
        assertTrue(viewer.getStringExtra("url")!!.endsWith("/" + found[0].pano_id))
    }

    @Test
    fun keywordResultsPagePastPageTwoAndANewKeywordStartsAtPageOne() {
        val kw = word()
        // 45 and 25 matches. With pages of 20, the first keyword needs three pages and the second
        // two, so the second search must restart at page one rather than go on from page three.
        panos("${kw}a", 45)
        panos("${kw}b", 25)
        val old = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val box = old.findViewById<EditText>(R.id.search_edit_text)
        val grid = old.findViewById<RecyclerView>(R.id.search_recycle_view)
        for ((k, n) in listOf("${kw}a" to 45, "${kw}b" to 25)) {
            box.setText(k)
            old.findViewById<View>(R.id.search_button).performClick()
            // "-45" is the most-viewed row and so comes first; reaching "-01" needs every page.
            waitFor { "%s-%02d".format(k, n) in titles(grid) }
            scrollUntilShown(grid, "$k-01")
        }
        // The same paging check on the newer screen's results list, which searches on ENTER
        // instead of a button.
        val style = Robolectric.buildActivity(NewStyleSearchActivity::class.java).setup().get()
        val tab = frag<PanoSearchFragment>(style).requireView()
        val results = tab.findViewById<RecyclerView>(R.id.search_recycle_view2)
        for ((k, n) in listOf("${kw}a" to 45, "${kw}b" to 25)) {
            enter(tab.findViewById(R.id.search_edit_text), k)
            waitFor { results.isShown && "%s-%02d".format(k, n) in titles(results) }
            scrollUntilShown(results, "$k-01")
        }
    }

    @Test
    fun aSearchWithNoMatchHidesTheResultsGridOnEachSearchScreen() {
        val kw = word()
        pano("$kw-01")
        val old = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val oldGrid = old.findViewById<RecyclerView>(R.id.search_recycle_view)
        // On the older screen, a match must show the grid and a miss must hide it as INVISIBLE.
        for ((text, shown) in listOf(kw to View.VISIBLE, "${kw}none" to View.INVISIBLE)) {
            old.findViewById<EditText>(R.id.search_edit_text).setText(text)
            old.findViewById<View>(R.id.search_button).performClick()
            waitFor { oldGrid.visibility == shown && (shown != View.VISIBLE || "$kw-01" in titles(oldGrid)) }
        }

        val mid = Robolectric.buildActivity(NewSearchActivity::class.java).setup().get()
        val midGrid = mid.findViewById<RecyclerView>(R.id.search_recycle_view)
        enter(mid.findViewById(R.id.search_edit_text), kw)
        waitFor { midGrid.isShown && "$kw-01" in titles(midGrid) }
        enter(mid.findViewById(R.id.search_edit_text), "${kw}none")
        waitFor { midGrid.visibility == View.INVISIBLE }
        // The middle screen also shows this toast when nothing matches.
        assertEquals("无匹配结果", ShadowToast.getTextOfLatestToast())

        val style = Robolectric.buildActivity(NewStyleSearchActivity::class.java).setup().get()
        val tab = frag<PanoSearchFragment>(style).requireView()
        val picks = tab.findViewById<RecyclerView>(R.id.search_recycle_view)
        val results = tab.findViewById<RecyclerView>(R.id.search_recycle_view2)
        val box = tab.findViewById<EditText>(R.id.search_edit_text)
        // Waits until the nearby picks have rows, so the check at the end can show that a miss
        // leaves them alone.
        waitFor { picks.childCount > 0 }
        enter(box, kw)
        waitFor { results.isShown && "$kw-01" in titles(results) }
        // Clears the last toast so that the wait below can only succeed on a toast from this
        // search.
        ShadowToast.reset()
        enter(box, "${kw}none")
        waitFor { ShadowToast.getTextOfLatestToast() == "无匹配结果" }
        assertEquals(View.INVISIBLE, results.visibility)
        assertTrue("the nearby picks stay", picks.isShown)
        enter(box, kw)
        waitFor { results.isShown }
        // Clearing the box hides the results at once, with no search and no wait.
        box.setText("")
        assertEquals(View.INVISIBLE, results.visibility)
        assertTrue(picks.isShown)
    }

    @Test
    fun aLocationFromThePlatformOrdersNearbyPanoramasByDistance() {
        val kw = word()
        // "-near" lies 0.01° north of the fix below and "-far" 0.05° south. At about 111.2 km per
        // degree of latitude, these give the 1.11km and 5.56km labels asserted later.
        pano("$kw-near", lat = 45.01, lng = 90.0)
        pano("$kw-far", lat = 44.95, lng = 90.0)
        val perms = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Granted so that the main screen can take the simulated fix and cache it.
        shadowOf(app as Application).grantPermissions(*perms)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 45.0; longitude = 90.0; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // The position is cached as strings in prefs, so 45.0 is stored as "45.0".
        waitFor { prefs.getString("Cache_Lat", null) == "45.0" }
        assertEquals("90.0", prefs.getString("Cache_Lng", null))

        // The permissions are denied before the nearby list opens, so the distances it shows are
        // worked out from the position cached above.
        shadowOf(app as Application).denyPermissions(*perms)
        val style = styleSearchFromHome(main)
        val tab = frag<PanoSearchFragment>(style).requireView()
        val picks = tab.findViewById<RecyclerView>(R.id.search_recycle_view)
        waitFor { titles(picks).take(2) == listOf("$kw-near", "$kw-far") }
        assertEquals(listOf("1.11km", "5.56km"), titles(picks, R.id.lable5).take(2))

        val results = tab.findViewById<RecyclerView>(R.id.search_recycle_view2)
        enter(tab.findViewById(R.id.search_edit_text), kw)
        // Both keyword results carry distance labels; only which labels appear is checked, not
        // their order.
        waitFor { results.isShown && titles(results).size == 2 }
        assertEquals(setOf("1.11km", "5.56km"), titles(results, R.id.lable5).toSet())
    }

    @Test
    fun authorsAreListedSearchedByNicknameAndOpened() {
        val nick = "n" + word()
        val author = user(nick)
        val style = styleSearchFromHome(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        style.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val tab = frag<AuthorSearchFragment>(style).requireView()
        val list = tab.findViewById<RecyclerView>(R.id.search_recycle_view)
        // Waits for the list's initial content, recognised by a fixed heading text, before any
        // search.
        waitFor { "全景达人" in titles(list, R.id.main_title) }
        enter(tab.findViewById(R.id.search_edit_text), nick)
        // The nickname is unique to this test, so exactly one author row must match.
        waitFor { titles(list, R.id.main_title) == listOf(nick) }
        list.getChildAt(0).findViewById<View>(R.id.cell_card).performClick()
        val next = shadowOf(style).nextStartedActivity
        assertEquals(NewAuthorDetailActivity::class.java.name, next.component!!.className)
        assertEquals(author.user_id, next.getIntExtra("userID", 0))
        // The tapped row still gets its image once loading finishes.
        waitFor { list.getChildAt(0).findViewById<ImageView>(R.id.image_view).drawable != null }
        enter(tab.findViewById(R.id.search_edit_text), "${nick}none")
        waitFor { list.childCount == 0 }
    }

    @Test
    fun anAuthorsPageShowsWorksInOrderSearchesThemAndListsArticles() {
        val kw = word()
        val author = user("n$kw")
        // The view and praise numbers are chosen so that each of the three orders below gives a
        // different first two.
        pano("$kw-海", see = 30, praise = 1, owner = author.user_id)
        pano("$kw-城", see = 10, praise = 50, owner = author.user_id)
        pano("$kw-山", see = 20, praise = 20, owner = author.user_id)
        article("$kw-文", author.user_id)
        // A second user is signed in as the viewer, so the page shows a follow button for an
        // author other than the viewer.
        prefs.edit().putString("TOKEN", server.tokenOf(user("v$kw").username)).commit()
        val page = open(NewAuthorDetailActivity::class.java, author.user_id)
        waitFor { page.findViewById<Button>(R.id.follow_btn).isShown }
        assertEquals("n$kw", page.findViewById<TextView>(R.id.user_name_textview).text)
        // 3 works; views 30+10+20 = 60; praises 1+50+20 = 71.
        assertEquals("作品数:3 ｜ 浏览数:60 | 点赞数:71", page.findViewById<TextView>(R.id.user_infos_textview).text)
        val works = frag<AuthorPanoFragment>(page).requireView().findViewById<RecyclerView>(R.id.recyclerview)
        // By default the newest comes first: 山 has the largest id, then 城.
        waitFor { titles(works).take(2) == listOf("$kw-山", "$kw-城") }
        page.findViewById<View>(R.id.work_type_collection).performClick()
        // work_type_collection orders by praises: 城 (50) comes before 山 (20).
        waitFor { titles(works).take(2) == listOf("$kw-城", "$kw-山") }
        page.findViewById<View>(R.id.work_type_work).performClick()
        // work_type_work orders by views: 海 (30) comes before 山 (20).
        waitFor { titles(works).take(2) == listOf("$kw-海", "$kw-山") }
        // A one-character search keeps only the work whose name contains it; the next search
        // matches nothing and empties the list.
        enter(page.findViewById(R.id.search_edit_text), "山")
        waitFor { titles(works) == listOf("$kw-山") }
        enter(page.findViewById(R.id.search_edit_text), "无")
        waitFor { works.childCount == 0 }

        page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val articles = frag<AuthorArtcleFragment>(page).requireView().findViewById<RecyclerView>(R.id.recyclerview)
        waitFor { titles(articles, R.id.main_title) == listOf("$kw-文") }
    }

    @Test
    fun searchingOrRefreshingAnAuthorsPageStartsPagingAgain() {
        val kw = word()
        val author = user("n$kw")
        // 45 works and 25 articles, so both lists need more than one page of 20.
        val works45 = panos(kw, 45, author.user_id)
        val articles25 = (1..25).map { article("%s-文%02d".format(kw, it), author.user_id) }
        prefs.edit().putString("TOKEN", server.tokenOf(author.username)).commit()
        val page = open(NewAuthorDetailActivity::class.java, author.user_id)
        val works = frag<AuthorPanoFragment>(page).requireView().findViewById<RecyclerView>(R.id.recyclerview)
        waitFor { titles(works).firstOrNull() == "$kw-45" }
        scrollUntilShown(works, "$kw-01")
        // The names are changed in the Store only after every page has loaded, so the "x" names
        // can appear only if the search fetches again from page one.
        works45.forEach { it.pano_name = it.pano_name.replace(kw, "${kw}x") }
        enter(page.findViewById(R.id.search_edit_text), "")
        // scrollToPosition(0) runs inside the wait because the list was left at the bottom and the
        // first row must be on screen to be read.
        waitFor { works.scrollToPosition(0); titles(works).firstOrNull() == "${kw}x-45" }
        scrollUntilShown(works, "${kw}x-01")

        page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val tab = frag<AuthorArtcleFragment>(page).requireView()
        val articles = tab.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor { titles(articles, R.id.main_title).firstOrNull() == "$kw-文25" }
        scrollUntilShown(articles, "$kw-文01", R.id.main_title)
        articles25.forEach { it.title = it.title.replace(kw, "${kw}x") }
        // SwipeRefreshLayout offers no public way to fire its listener, so its private mListener
        // field is read by reflection and onRefresh is called as a pull would call it.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(tab.findViewById(R.id.swipe_refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { articles.scrollToPosition(0); titles(articles, R.id.main_title).firstOrNull() == "${kw}x-文25" }
        scrollUntilShown(articles, "${kw}x-文01", R.id.main_title)
    }

    @Test
    fun followingAnAuthorTogglesOnTheServerAndNeedsALogin() {
        val author = user("n" + word())
        val fan = user("f" + word())
        fun follows() = synchronized(store) { store.follows.count { it.fk_user_id == author.user_id } }
        val page = open(NewAuthorDetailActivity::class.java, author.user_id)
        val button = page.findViewById<Button>(R.id.follow_btn)
        waitFor { button.isShown }
        button.performClick()
        // Logged out, the click waits 1500 ms; no follow may reach the Store and the button text
        // must not change.
        settle(1500)
        assertEquals("logged out, nothing is followed", 0, follows())
        assertEquals("关注", button.text)

        prefs.edit().putString("TOKEN", server.tokenOf(fan.username)).commit()
        button.performClick()
        // With a token stored, the same button follows the author on the server and changes its
        // text.
        waitFor { button.text == "已关注" }
        assertTrue(synchronized(store) { store.follows.any { it.user_id == fan.user_id && it.fk_user_id == author.user_id } })
        assertEquals("此作者已经关注", ShadowToast.getTextOfLatestToast())
        // A fresh page for the same author reads the follow state from the server and starts out
        // followed.
        val again = open(NewAuthorDetailActivity::class.java, author.user_id).findViewById<Button>(R.id.follow_btn)
        waitFor { again.isShown && again.text == "已关注" }
        // Clicking the first page's button again unfollows, leaving no follow row for the author.
        button.performClick()
        waitFor { button.text == "关注" }
        assertEquals(0, follows())
        assertEquals("此作者已经取消关注", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theOlderAuthorPageShowsWorksBySearchAndOrder() {
        val kw = word()
        val author = user("n$kw")
        // 海 has fewer views but more praises than 城, and 城 is newer, so each order below tells
        // them apart.
        pano("$kw-海", see = 10, praise = 50, owner = author.user_id)
        pano("$kw-城", see = 30, praise = 1, owner = author.user_id)
        val page = open(AuthorDetailActivity::class.java, author.user_id)
        val works = page.findViewById<RecyclerView>(R.id.recycle_view)
        // Default order: 城 first, as the newer work with more views.
        waitFor { titles(works) == listOf("$kw-城", "$kw-海") }
        assertEquals("n$kw", page.findViewById<TextView>(R.id.user_name_textview).text)
        // Ordered by praises, 海 (50) comes before 城 (1); switching back to works restores view
        // order.
        page.findViewById<View>(R.id.work_type_collection).performClick()
        waitFor { titles(works) == listOf("$kw-海", "$kw-城") }
        page.findViewById<View>(R.id.work_type_work).performClick()
        waitFor { titles(works) == listOf("$kw-城", "$kw-海") }
        // The older page searches on its button, not on ENTER.
        page.findViewById<EditText>(R.id.search_edit_text).setText("城")
        page.findViewById<View>(R.id.search_button).performClick()
        waitFor { titles(works) == listOf("$kw-城") }
    }

    /** Scrolls down until rows past the first page of 20 are laid out: each is blank, and a tap on it opens nothing. */
    private fun rowsPastPageOneAreBlank(screen: android.app.Activity, grid: RecyclerView, tap: Int) {
        // A lambda, so the laid-out rows are read afresh on each call as scrolling changes them.
        val past = { (0 until grid.childCount).map { grid.getChildAt(it) }.filter { grid.getChildAdapterPosition(it) >= 20 } }
        waitFor { grid.scrollBy(0, 100); past().isNotEmpty() }
        // The expected list holds one blank per row past position 20, so every such row must have
        // an empty title.
        assertEquals(past().map { "" }, past().map { it.findViewById<TextView>(R.id.title).text.toString() })
        past().forEach { it.findViewById<View>(tap).performClick() }
        // Taps on those blank rows must start no screen.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun resultRowsPastTheLoadedPageAreBlankAndOpenNothing() {
        val kw = word()
        // 45 matches, so rows past position 20 exist while only page one has loaded.
        panos(kw, 45)
        val old = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val oldGrid = old.findViewById<RecyclerView>(R.id.search_recycle_view)
        old.findViewById<EditText>(R.id.search_edit_text).setText(kw)
        old.findViewById<View>(R.id.search_button).performClick()
        waitFor { "$kw-45" in titles(oldGrid) }
        rowsPastPageOneAreBlank(old, oldGrid, R.id.imageView)

        val mid = Robolectric.buildActivity(NewSearchActivity::class.java).setup().get()
        val midGrid = mid.findViewById<RecyclerView>(R.id.search_recycle_view)
        enter(mid.findViewById(R.id.search_edit_text), kw)
        waitFor { "$kw-45" in titles(midGrid) }
        rowsPastPageOneAreBlank(mid, midGrid, R.id.imageView)

        val style = Robolectric.buildActivity(NewStyleSearchActivity::class.java).setup().get()
        val tab = frag<PanoSearchFragment>(style).requireView()
        val results = tab.findViewById<RecyclerView>(R.id.search_recycle_view2)
        enter(tab.findViewById(R.id.search_edit_text), kw)
        waitFor { results.isShown && "$kw-45" in titles(results) }
        // On the newer screen, a row's tap target is content_view rather than imageView.
        rowsPastPageOneAreBlank(style, results, R.id.content_view)
    }

    @Test
    fun aLaunchKeywordIsSearchedOnceSoResumingKeepsTheUsersOwnSearch() {
        val kw = word()
        pano("${kw}a-01")
        pano("${kw}b-01")
        // Both screens are launched with a "text" extra, which is searched on launch.
        val old = Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java).putExtra("text", "${kw}a")).setup()
        val mid = Robolectric.buildActivity(NewSearchActivity::class.java, Intent(app, NewSearchActivity::class.java).putExtra("text", "${kw}a")).setup()
        // The older screen searches on its button and the middle one on ENTER; otherwise the check
        // is the same for both.
        for ((screen, search) in listOf(old to { box: EditText -> old.get().findViewById<View>(R.id.search_button).performClick() },
                mid to { box: EditText -> enter(box, box.text.toString()) })) {
            val box = screen.get().findViewById<EditText>(R.id.search_edit_text)
            val grid = screen.get().findViewById<RecyclerView>(R.id.search_recycle_view)
            waitFor { titles(grid) == listOf("${kw}a-01") }
            box.setText("${kw}b")
            search(box)
            waitFor { titles(grid) == listOf("${kw}b-01") }
            // Pausing and resuming must not run the launch keyword again over the user's own
            // search.
            screen.pause().resume()
            assertEquals("${kw}b", box.text.toString())
            assertEquals(listOf("${kw}b-01"), titles(grid))
        }
    }

    @Test
    fun aNewAuthorSearchEmptiesTheListAtOnceAndShowsOnlyTheLatestReply() {
        val kw = word()
        (1..21).forEach { user("a$kw-%02d".format(it)) }
        val b = user("b$kw").nickname
        val style = Robolectric.buildActivity(NewStyleSearchActivity::class.java).setup().get()
        style.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val tab = frag<AuthorSearchFragment>(style).requireView()
        val list = tab.findViewById<RecyclerView>(R.id.search_recycle_view)
        val box = tab.findViewById<EditText>(R.id.search_edit_text)
        val spinner = tab.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        enter(box, "a$kw")
        // The first page has landed and the spinner has stopped.
        waitFor { list.adapter!!.itemCount == 20 && !spinner.isRefreshing }
        // Scrolling before the new search's reply finds the emptied list, not the old rows.
        enter(box, "a$kw")
        list.scrollBy(0, 3000)
        waitFor { list.adapter!!.itemCount == 20 && !spinner.isRefreshing }
        // Of two searches under way, only the later one's reply is shown.
        synchronized(store) {
            // While the monitor is held, the replies to both searches wait, so both are in flight
            // together and b's search is the later one.
            enter(box, "a$kw")
            enter(box, b)
        }
        waitFor { titles(list, R.id.main_title) == listOf(b) && !spinner.isRefreshing }
        // One more second in which the earlier reply may still arrive; the list must still show
        // only b.
        settle(1000)
        assertEquals(listOf(b), titles(list, R.id.main_title))
    }

    @Test
    fun leavingTheSearchScreenWhileItsRepliesAreOnTheWayIsQuiet() {
        val screen = Robolectric.buildActivity(NewStyleSearchActivity::class.java).setup()
        val panos = frag<PanoSearchFragment>(screen.get()).requireView()
        // The pano search and the author tab's first load are both started while the monitor is
        // held, and the screen is destroyed before either reply can land.
        synchronized(store) {
            enter(panos.findViewById(R.id.search_edit_text), word())
            screen.get().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
            frag<AuthorSearchFragment>(screen.get())
            screen.pause().stop().destroy()
        }
        // After the lock is released, the pending replies arrive for a screen that is gone; the
        // test passes if none of them throws.
        settle(1500)
    }

    @Test
    fun theNearbyTabsLocationRequestsEndWithItsViewAndStartAgainWithTheNext() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val platform = shadowOf(app.getSystemService(LocationManager::class.java))
        platform.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val style = Robolectric.buildActivity(NewStyleSearchActivity::class.java).setup().get()
        val tab = frag<PanoSearchFragment>(style)
        // While the nearby tab has a view, exactly one location listener is registered.
        waitFor { platform.locationUpdateListeners.size == 1 }
        // Detaching destroys the view, and the listener must go with it; attaching registers it
        // again.
        style.supportFragmentManager.beginTransaction().detach(tab).commitNow()
        assertEquals(0, platform.locationUpdateListeners.size)
        style.supportFragmentManager.beginTransaction().attach(tab).commitNow()
        waitFor { platform.locationUpdateListeners.size == 1 }
        // Once the reload after attach has finished, there must still be just one listener and not
        // two.
        waitFor { !tab.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing }
        assertEquals(1, platform.locationUpdateListeners.size)
    }

    /** Cells at and past [from] by adapter position, the ones shown now. */
    private fun cellsFrom(rv: RecyclerView, from: Int): List<View> =
        (0 until rv.childCount).map { rv.getChildAt(it) }.filter { rv.getChildAdapterPosition(it) >= from }

    /** Waits for the page a last scroll asked for: the screen's load-more gate opens when it lands. */
    private fun pagesLanded(owner: Any) =
        waitFor { owner.javaClass.getDeclaredField("isLoadingMore").apply { isAccessible = true }.getBoolean(owner) }

    @Test
    fun theOlderAuthorPagePagesEachSearchAndOrderFromPageOne() {
        val kw = word()
        val author = user("n$kw")
        (1..25).forEach { pano("%s-城-%02d".format(kw, it), see = it, praise = 26 - it, owner = author.user_id) }
        // The 45 海 works are added later and so are newer; by default "-海-45" comes first.
        panos("$kw-海", 45, author.user_id)
        val page = open(AuthorDetailActivity::class.java, author.user_id)
        val works = page.findViewById<RecyclerView>(R.id.recycle_view)
        waitFor { titles(works).firstOrNull() == "$kw-海-45" }
        // A failed page opens the gate again, and the next scroll asks for that page once more.
        serverDown { works.scrollBy(0, 100000); pagesLanded(page) }
        // Scrolling up and then down again asks once more for the page that failed.
        works.scrollBy(0, -100)
        works.scrollBy(0, 100000)
        // Rows at or past the number of loaded items, page.datas.size, have no data yet, and their
        // titles must be blank.
        val unloaded = cellsFrom(works, page.datas.size)
        assertTrue(unloaded.isNotEmpty())
        assertEquals("cells not loaded yet are empty", setOf(""), unloaded.map { it.findViewById<TextView>(R.id.title).text.toString() }.toSet())
        scrollUntilShown(works, "$kw-城-01")
        pagesLanded(page)
        // All 25 + 45 = 70 names are present once paging has reached the end.
        assertEquals(70, page.datas.map { it.pano_name }.toSet().size)

        // A cell from the old results, kept so that it can be tapped after the new search has
        // started.
        val stale = works.getChildAt(0).findViewById<View>(R.id.imageView)
        page.findViewById<EditText>(R.id.search_edit_text).setText("城")
        page.findViewById<View>(R.id.search_button).performClick()
        stale.performClick()
        waitFor { titles(works).firstOrNull() == "$kw-城-25" }
        scrollUntilShown(works, "$kw-城-01")
        pagesLanded(page)
        // The search restarts at page one; newest first and most viewed agree here, giving 25 down
        // to 01.
        assertEquals((25 downTo 1).map { "%s-城-%02d".format(kw, it) }, page.datas.map { it.pano_name })

        page.findViewById<View>(R.id.work_type_collection).performClick()
        // The praise order puts -城-01 first, and the list is scrolled back to the top to see it.
        waitFor { works.scrollToPosition(0); titles(works).firstOrNull() == "$kw-城-01" }
        scrollUntilShown(works, "$kw-城-25")
        pagesLanded(page)
        assertEquals((1..25).map { "%s-城-%02d".format(kw, it) }, page.datas.map { it.pano_name })
        // The stale tap above started no screen.
        assertEquals(null, shadowOf(page).nextStartedActivity)
    }

    @Test
    fun leavingAnAuthorPageBeforeItsRepliesLandIsQuiet() {
        val author = user("n" + word())
        pano("${author.nickname}-景", owner = author.user_id)
        // The server answers only once the store is free again, after the page is gone.
        val old = synchronized(store) {
            Robolectric.buildActivity(AuthorDetailActivity::class.java,
                Intent(app, AuthorDetailActivity::class.java).putExtra("userID", author.user_id)).setup().pause().stop().destroy()
        }
        // Even after destroy, the older page takes in the late reply: one work and the author's
        // name.
        waitFor { old.get().datas.size == 1 && old.get().findViewById<TextView>(R.id.user_name_textview).text == author.nickname }
        // The same check for the newer author page, which must set the name from its late reply.
        val new = synchronized(store) {
            Robolectric.buildActivity(NewAuthorDetailActivity::class.java,
                Intent(app, NewAuthorDetailActivity::class.java).putExtra("userID", author.user_id)).setup().pause().stop().destroy()
        }
        waitFor { new.get().findViewById<TextView>(R.id.user_name_textview).text == author.nickname }
    }

    @Test
    fun anAuthorsWorksAndArticlesPageOnAfterAFailedPageUpToTheLastItem() {
        val kw = word()
        val author = user("n$kw")
        // 41 works and 41 articles: pages of 20, 20 and 1, so the last page holds a single item.
        panos(kw, 41, author.user_id)
        (1..41).forEach { article("%s-文%02d".format(kw, it), author.user_id) }
        prefs.edit().putString("TOKEN", server.tokenOf(author.username)).commit()
        val page = open(NewAuthorDetailActivity::class.java, author.user_id)
        val tab = frag<AuthorPanoFragment>(page).requireView()
        val works = tab.findViewById<RecyclerView>(R.id.recyclerview)
        val spinner = tab.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        waitFor { titles(works).firstOrNull() == "$kw-41" && !spinner.isRefreshing }
        // A work with a null background is added once page one is shown; the next page is asked
        // for while it is in the Store.
        val broken = pano("$kw-坏", owner = author.user_id).apply { background = null }
        works.scrollBy(0, 5000)
        assertTrue("page 2 is asked for", spinner.isRefreshing)
        assertEquals(setOf(""), cellsFrom(works, 20).map { it.findViewById<TextView>(R.id.title).text.toString() }.toSet())
        waitFor { !spinner.isRefreshing }
        // Once the bad work is removed, scrolling on must still page through to "-01", the last
        // item.
        synchronized(store) { store.panos.remove(broken) }
        waitFor { works.scrollBy(0, -100); works.scrollBy(0, 5000); titles(works).lastOrNull() == "$kw-01" }

        page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val tab2 = frag<AuthorArtcleFragment>(page).requireView()
        val articles = tab2.findViewById<RecyclerView>(R.id.recyclerview)
        val pull = tab2.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        waitFor { titles(articles, R.id.main_title).firstOrNull() == "$kw-文41" && !pull.isRefreshing }
        // The same for articles, using an article with a null image_list.
        val bad = article("$kw-坏", author.user_id).apply { image_list = null }
        pull.isRefreshing = true
        articles.scrollBy(0, 100000)
        val unloaded = cellsFrom(articles, 20)
        assertEquals(setOf(""), unloaded.map { it.findViewById<TextView>(R.id.main_title).text.toString() }.toSet())
        // Tapping a row that has not loaded yet opens nothing.
        unloaded.first().performClick()
        assertEquals(null, shadowOf(page).nextStartedActivity)
        waitFor { !pull.isRefreshing }
        synchronized(store) { store.articles.remove(bad) }
        // Fires the pull-to-refresh listener through reflection, as in the paging test above.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { !pull.isRefreshing && titles(articles, R.id.main_title).isNotEmpty() }
        waitFor { articles.scrollBy(0, -100); articles.scrollBy(0, 5000); titles(articles, R.id.main_title).lastOrNull() == "$kw-文01" }
    }

    @Test
    fun anAuthorsPageKeepsItsAuthorWhenTheSystemRecreatesIt() {
        val kw = word()
        val author = user("n$kw")
        pano("$kw-景", owner = author.user_id)
        article("$kw-文", author.user_id)
        prefs.edit().putString("TOKEN", server.tokenOf(author.username)).commit()
        val ctl = Robolectric.buildActivity(NewAuthorDetailActivity::class.java,
            Intent(app, NewAuthorDetailActivity::class.java).putExtra("userID", author.user_id)).setup()
        // Round 2 runs on the activity that recreate() built, which must still show the same
        // author's works, articles and name.
        for (round in 1..2) {
            val page = ctl.get()
            page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.select()
            val works = frag<AuthorPanoFragment>(page).requireView().findViewById<RecyclerView>(R.id.recyclerview)
            waitFor { titles(works) == listOf("$kw-景") }
            page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
            val articles = frag<AuthorArtcleFragment>(page).requireView().findViewById<RecyclerView>(R.id.recyclerview)
            waitFor { titles(articles, R.id.main_title) == listOf("$kw-文") }
            waitFor { page.findViewById<TextView>(R.id.user_name_textview).text == "n$kw" }
            if (round == 1) ctl.recreate()
        }
    }

    @Test
    fun theAuthorGridShowsEveryAuthorAfterMorePagesLoad() {
        val kw = "n" + word()
        (1..25).forEach { user("%s-%02d".format(kw, it)) }
        // A plain FragmentActivity hosts the fragment on its own; commitNow gives it a view at
        // once.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val tab = AuthorFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        val grid = tab.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for the grid's initial content before searching.
        waitFor { (grid.adapter?.itemCount ?: 0) > 0 }
        tab.requireView().findViewById<EditText>(R.id.search_edit_text).setText(kw)
        tab.requireView().findViewById<View>(R.id.search_button).performClick()
        waitFor { "$kw-01" in titles(grid) }
        scrollUntilShown(grid, "$kw-25")
        pagesLanded(tab)
        val hidden = mutableSetOf<String>()
        // Scrolls back up 150 px at a time, thirty times, and collects the title of any laid-out
        // cell below position 25 that is not VISIBLE.
        repeat(30) {
            grid.scrollBy(0, -150)
            hidden += cellsFrom(grid, 0).filter { grid.getChildAdapterPosition(it) < 25 && it.visibility != View.VISIBLE }
                .map { it.findViewById<TextView>(R.id.title).text.toString() }
        }
        assertEquals("authors shown once the trailing cell's holder is reused", setOf<String>(), hidden)
    }
}
