/*
 * Covers the panorama manager, project creation from photo picking through upload, the article and
 * video managers, and the article editor and creator, all against the shared stub server. Each
 * test logs in a new user whose id is recorded, so the @After hook can delete that user's
 * panoramas and articles and leave other classes' counts intact. Helpers walk view trees for
 * texts, hints and rows, wait for dialogs showing a given text, and fake the phone's media store
 * so the photo picker sees temporary JPEG files. Some tests hold the store's monitor so the
 * server's replies wait until on-screen checks finish. One adds a Fuel request interceptor that
 * captures one request body and fails another request.
 */
package com.brilano.sphereviewapp

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.*
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brilano.sphereviewapp.Activity.*
import com.brilano.sphereviewapp.Activity._new.*
import com.brilano.sphereviewapp.Activity.manager.*
import com.brilano.sphereviewapp.Activity.manager.edit.NewsEditActivity
import com.brilano.sphereviewapp.Activity.manager.edit.VideoEditActivity
import com.brilano.sphereviewapp.fragment.Constraint
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Store
import java.io.File
import java.io.FileInputStream

/** Manage panoramas, create a panorama project, manage, edit and create articles. */
class ManageCreateTest : AppTest() {

    /**
     * A getter, so each use reads server.store afresh.
     */
    private val store get() = server.store
    /**
     * The ids of the users made by this test, which are the ids the cleanup matches on.
     */
    private val users = mutableListOf<Int>()

    /** Other classes share the server: what these tests made goes again. */
    @After
    fun forget() {
        // Deletes only the panoramas and articles, under the store's lock; the users themselves
        // are left in the store.
        synchronized(store) { store.panos.removeIf { it.user_id in users }; store.articles.removeIf { it.user_id in users } }
    }

    private fun login(): Store.User {
        val u = Store.User()
        synchronized(store) {
            u.user_id = store.ids.incrementAndGet()
            // The username is 1990 followed by the id padded to seven digits, so id 42 gives
            // 19900000042, eleven digits long.
            u.username = "1990" + u.user_id.toString().padStart(7, '0')
            store.users.add(u)
            users.add(u.user_id)
        }
        prefs.edit().putString("TOKEN", server.tokenOf(u.username)).commit()
        return u
    }

    private fun pano(u: Store.User, name: String, cate: Int) = Store.Pano().apply {
        user_id = u.user_id; pano_name = name; cate_id = cate; icon_src = "/files/gen/64x32/336699.png"
        // The id is assigned and the panorama added in one locked block, so server threads using
        // the same counter and list cannot interleave.
        synchronized(store) { pano_id = store.ids.incrementAndGet(); store.panos.add(this) }
    }

    private fun article(u: Store.User, title: String, type: Int, typeId: Int, content: String = "<p>$title</p>") = Store.Article().apply {
        user_id = u.user_id; this.title = title; this.type = type; type_id = typeId; this.content = content
        created = "2025-06-10T08:00:00"
        // Every article gets one cover; the edit test expects this same cover URL to survive a
        // save.
        image_list.add(Store.Cover().apply { cover_url = "/files/gen/80x60/cc3333.png" })
        synchronized(store) { id = store.ids.incrementAndGet(); store.articles.add(this) }
    }

    /**
     * Collects matches depth-first, root before children. For example, asking for TextView under a
     * layout with a TextView and an EditText returns both, because EditText is a TextView.
     */
    private fun <T : View> all(root: View, cls: Class<T>): List<T> =
        (if (cls.isInstance(root)) listOf(cls.cast(root)) else listOf()) +
            (if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it), cls) } else listOf())

    /**
     * Trims both sides before comparing, and throws NoSuchElementException when nothing matches.
     */
    private fun text(root: View, t: String): TextView = all(root, TextView::class.java).first { it.text.toString().trim() == t.trim() }

    /**
     * Takes the last match in tree order, so after a paragraph field is added the newest field
     * with that hint is chosen.
     */
    private fun edit(root: View, hint: String) = all(root, EditText::class.java).last { it.hint?.toString() == hint }

    /**
     * Throws if the position is not bound; shows below returns false instead, so it can be polled
     * in waitFor.
     */
    private fun row(rv: RecyclerView, i: Int): View = rv.findViewHolderForAdapterPosition(i)!!.itemView

    private fun shows(rv: RecyclerView, i: Int, t: String) = rv.findViewHolderForAdapterPosition(i)?.let { t in texts(it.itemView) } == true

    private fun articles(u: Store.User) = synchronized(store) { store.articles.filter { it.user_id == u.user_id } }

    /**
     * The reified type lets the wait match a fragment class; it passes only once that fragment has
     * created its view.
     */
    private inline fun <reified T : Fragment> view(a: FragmentActivity): View {
        waitFor { a.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return a.supportFragmentManager.fragments.first { it is T }.requireView()
    }

    /**
     * Consumes the next started intent and checks its target class before returning it.
     */
    private fun started(a: Activity, cls: Class<*>): Intent = shadowOf(a).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    private fun dialog(text: String): Dialog {
        var found: Dialog? = null
        // Each poll reassigns found to the last showing dialog whose window contains the text, so
        // the loop ends on the first match.
        waitFor { found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && text in texts(it.window!!.decorView) }; found != null }
        return found!!
    }

    private fun confirm(d: Dialog) {
        ((d as? android.app.AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)
            ?: (d as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick()
        settle(100)
    }

    private fun jpeg(w: Int, h: Int): File = File.createTempFile("photo", ".jpg").also {
        // Writes a blank RGB JPEG of the given size. The picker accepts 2400x1200 (2:1, height
        // over 1000) and rejects 1200x1200.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
    }

    /** The phone's media store holding these photo files, as PhonePhotoActivity queries and opens them. */
    private fun mediaStore(vararg files: File) {
        // Content URIs ending 1, 2 and so on, one per file, matching the _ID values the provider
        // returns.
        val uris = files.indices.map { Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${it + 1}") }
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            // Ignores projection, selection and order, and returns one _ID row per file counting
            // from 1.
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
                MatrixCursor(arrayOf(MediaStore.Images.Media._ID)).apply { files.indices.forEach { addRow(arrayOf<Any>(it + 1L)) } }
            override fun getType(uri: Uri) = "image/jpeg"
            override fun insert(uri: Uri, v: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // Each URI opens a fresh stream on its own file whenever the picker reads it.
        files.forEachIndexed { i, f -> shadowOf(app.contentResolver).registerInputStreamSupplier(uris[i]) { FileInputStream(f) } }
    }

    @Test
    fun managingPanoramasFiltersLoadsMoreOfTheSameQueryDeletesAndOpens() {
        val me = login()
        // Twenty-two panoramas in category 2 and three in category 3, enough to span two pages of
        // 20.
        repeat(22) { pano(me, "湖景$it", 2) }
        repeat(3) { pano(me, "山景$it", 3) }
        val a = Robolectric.buildActivity(ManagerActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.recycle_view)
        val spinner = a.findViewById<Spinner>(R.id.type_spinner)
        // The first page shows 20 rows, and the spinner's 5 entries show that the categories
        // arrived.
        waitFor { rv.adapter!!.itemCount == 20 && spinner.adapter?.count == 5 }

        // Spinner position 3 filters to the three category-3 panoramas; position 2 with the
        // keyword finds the 22 lake panoramas.
        spinner.setSelection(3)
        a.findViewById<View>(R.id.search_btn).performClick()
        waitFor { rv.adapter!!.itemCount == 3 }
        a.findViewById<EditText>(R.id.search_edit_text).setText("湖")
        spinner.setSelection(2)
        a.findViewById<View>(R.id.search_btn).performClick()
        waitFor { rv.adapter!!.itemCount == 20 }
        rv.scrollBy(0, 100000)
        // Scrolling past the end loads page 2. The settle that follows makes sure no further page
        // is appended and the total stays 22.
        waitFor { rv.adapter!!.itemCount >= 22 }
        settle(500)
        assertEquals("load more keeps keyword and category", 22, rv.adapter!!.itemCount)

        rv.scrollToPosition(0)
        settle(100)
        // Row 0 is the newest lake panorama, 湖景21. After the delete, the refreshed first page
        // starts with 湖景20.
        row(rv, 0).findViewById<View>(R.id.del_button).performClick()
        confirm(dialog("删除此项目？"))
        waitFor { synchronized(store) { store.panos.none { it.pano_name == "湖景21" && it.user_id == me.user_id } } && toast() == "已删除该项目。" }
        waitFor { rv.adapter!!.itemCount == 20 && "湖景20" in texts(row(rv, 0)) }

        val id = synchronized(store) { store.panos.first { it.pano_name == "湖景20" && it.user_id == me.user_id }.pano_id }
        row(rv, 0).findViewById<View>(R.id.imageView).performClick()
        // Tapping the image opens the viewer with Constraint.panoUrl followed by that panorama's
        // id.
        assertEquals(Constraint.panoUrl + id, started(a, SphereWebViewActivity::class.java).getStringExtra("url"))
        rv.scrollBy(0, 100000)
        waitFor { rv.adapter!!.itemCount == 21 } // after the delete's new first page, load more asks for page 2 again
    }

    @Test
    fun searchingPanoramasBeforeAnyCategoryLoadedSearchesAllOfThem() {
        val a = Robolectric.buildActivity(ManagerActivity::class.java).setup().get()
        // Before the categories load there is no selection; the search still runs, and the list is
        // read right after the click.
        assertEquals(Spinner.INVALID_POSITION, a.findViewById<Spinner>(R.id.type_spinner).selectedItemPosition)
        a.findViewById<View>(R.id.search_btn).performClick()
        assertEquals(0, a.findViewById<RecyclerView>(R.id.recycle_view).adapter!!.itemCount)
    }

    @Test
    fun creatingAPanoramaProjectPicksTwoToOnePhotosUploadsAndPublishes() {
        val me = login()
        // The first photo is meant to be rejected for its size and the second to be accepted.
        mediaStore(jpeg(1200, 1200), jpeg(2400, 1200))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { home.findViewById<View>(R.id.create_new_btn)?.isShown == true }
        home.findViewById<View>(R.id.create_new_btn).performClick()
        val create = Robolectric.buildActivity(CreateNewProjectActivity::class.java, started(home, CreateNewProjectActivity::class.java)).setup().get()
        val submit = text(create.findViewById(R.id.title_bar), "提交")
        submit.performClick()
        // Submitting with no photo chosen is refused with a toast, before any screen is started.
        assertEquals("没有选择照片", toast())

        create.findViewById<View>(R.id.pick_photos).performClick()
        val pickIntent = shadowOf(create).nextStartedActivity
        val picker = Robolectric.buildActivity(PhonePhotoActivity::class.java, pickIntent).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.recycle_view)
        waitFor { grid.adapter!!.itemCount == 2 && grid.findViewHolderForAdapterPosition(1) != null }
        row(grid, 0).findViewById<View>(R.id.sel_btn).performClick()
        // Selecting the square photo gives the size-rule toast and leaves it unselected.
        waitFor { toast() == "图片的尺寸不合规范，宽高比须为2:1,高需要大于1000" }
        row(grid, 1).findViewById<View>(R.id.sel_btn).performClick()
        // Only index 1, the 2400x1200 photo, is selected.
        waitFor { (grid.adapter as PhonePhotoActivity.MyAdapter).selectedIndexList == listOf(1) }
        text(picker.findViewById(R.id.title_bar), "返回").performClick()
        assertEquals(1, shadowOf(picker).resultIntent.getStringArrayListExtra("images")!!.size)
        // The picker's result is handed to the create screen by hand, because separately built
        // Robolectric activities do not pass results to each other.
        shadowOf(create).receiveResult(pickIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val photos = create.findViewById<RecyclerView>(R.id.recycle_view)
        waitFor { photos.adapter!!.itemCount == 1 }

        submit.performClick()
        // With a photo but no project name, submit is refused with a different toast.
        assertEquals("没有输入项目名", toast())
        val name = "湖畔全景${me.user_id}"
        create.findViewById<EditText>(R.id.editText).setText(name)
        submit.performClick()
        val infoIntent = started(create, ProjectionInfosEditActivity::class.java)

        val info = Robolectric.buildActivity(ProjectionInfosEditActivity::class.java, infoIntent).setup().get()
        // Waits until all three spinners are filled from the server before the project is created.
        waitFor { listOf(R.id.spinner_style, R.id.spinner_kind, R.id.spinner_type).all { (info.findViewById<Spinner>(it).adapter?.count ?: 0) > 0 } }
        text(info.findViewById(R.id.title_bar), "新建项目").performClick()
        // Started for a result, so the upload screen's result can be fed back to the info screen
        // later.
        val uploadIntent = shadowOf(info).nextStartedActivityForResult.intent
        val upload = Robolectric.buildActivity(UploadActivity::class.java, uploadIntent).setup().get()
        val shown = texts(upload.window.decorView)
        assertTrue("当前项目: $name" in shown)
        // The row holding the total shows exactly one photo and a not-yet-uploaded status.
        assertEquals(listOf("总共: 1张", "未上传"), texts(upload.findViewById<View>(R.id.total).parent as View))
        upload.findViewById<View>(R.id.upload_btn).performClick()
        confirm(dialog("发布项目成功"))
        assertTrue(upload.isFinishing)
        val project = synchronized(store) { store.panos.single { it.user_id == me.user_id } }
        // The project carries the entered name and exactly one image.
        assertEquals(name to 1, project.pano_name to project.images.size)
        // The image's file entry in the store records the upload action used for panorama photos.
        assertEquals("image.user.pano", synchronized(store) { store.files[project.images[0].pic_url]!!.action })
        shadowOf(info).receiveResult(uploadIntent, shadowOf(upload).resultCode, shadowOf(upload).resultIntent)
        // The info screen finishes once it receives the upload screen's result.
        assertTrue(info.isFinishing)
    }

    @Test
    fun publishingAProjectSendsWellFormedJsonAndReportsALostConnection() {
        login()
        var batch = ""
        // Saves the body of the batch temp request as JSON and throws IOException for the
        // walk-pano request, so publishing fails after the batch has been sent.
        val offline: ((Request) -> Request) -> ((Request) -> Request) = { next -> { req ->
            if ("batchuploadpanotemps" in req.url.toString()) batch = req.body.asString("application/json")
            if ("userwalkpano" in req.url.toString()) throw java.io.IOException("offline")
            next(req)
        } }
        FuelManager.instance.addRequestInterceptor(offline)
        try {
            val upload = Robolectric.buildActivity(UploadActivity::class.java, Intent(app, UploadActivity::class.java)
                .putStringArrayListExtra("photo_paths", arrayListOf(jpeg(2400, 1200).path))
                .putStringArrayListExtra("photo_names", arrayListOf("湖.jpg")).putExtra("project_name", "断网的项目")).setup().get()
            val button = upload.findViewById<View>(R.id.upload_btn)
            button.performClick()
            confirm(dialog("发布项目失败"))
            // After the failure the button is enabled again and the screen stays open, so the user
            // can retry.
            assertTrue(button.isEnabled && !upload.isFinishing)
            // Parsing with Gson shows the captured body is valid JSON; the first element's title
            // must be 00.
            assertEquals("00", Gson().getAdapter(JsonElement::class.java).fromJson(batch).asJsonArray[0].asJsonObject["title"].asString)
        } finally {
            // FuelManager.instance is global, so the interceptor is removed even when an assertion
            // fails, or it would break later tests.
            FuelManager.instance.removeRequestInterceptor(offline)
        }
    }

    @Test
    fun managingArticlesAndVideosPagesATagToItsLastRowAndShowsUnloadedRowsEmpty() {
        val me = login()
        // Eleven articles of tag 2 and three of tag 3, then the same for videos (type 1), so one
        // tag spans two pages.
        repeat(11) { article(me, "旅游文$it", 0, 2) }
        repeat(3) { article(me, "美食文$it", 0, 3) }
        repeat(11) { article(me, "旅游视频$it", 1, 2) }
        repeat(3) { article(me, "美食视频$it", 1, 3) }
        val a = Robolectric.buildActivity(ArticleManagerActivity::class.java).setup().get()
        // Eleven of the tag: the eleventh comes with the second page of the same tag, and until
        // then its row shows nothing of a row recycled for it.
        fun lastOfTag(v: View, title: String) {
            val rv = v.findViewById<RecyclerView>(R.id.recyclerview)
            // All 14 of this type are listed, and the tag bar holds five entries.
            waitFor { rv.adapter!!.itemCount == 14 && v.findViewById<LinearLayout>(R.id.list).childCount == 5 }
            text(v.findViewById(R.id.list), "旅游").performClick()
            // Eleven rows appear while only the first page of the tag is loaded; the newest,
            // numbered 10, comes first.
            waitFor { rv.adapter!!.itemCount == 11 && shows(rv, 0, "${title}10") }
            synchronized(store) { // the next page is answered only after these checks
                rv.scrollBy(0, 100000)
                // Runs frames until row 10 is bound while the lock still blocks the server's
                // reply.
                frames { rv.findViewHolderForAdapterPosition(10) != null }
                assertTrue(texts(row(rv, 10)).none { title in it })
            }
            // Once the lock is released, the second page fills row 10 with the oldest article,
            // numbered 0.
            waitFor { shows(rv, 10, "${title}0") }
            assertEquals(11, rv.adapter!!.itemCount)
            text(v.findViewById(R.id.list), "旅游").performClick() // the tag again: its paging starts over
            waitFor { rv.adapter!!.itemCount == 11 && shows(rv, 0, "${title}10") }
            // A next page that fails is asked for again when the user scrolls again.
            val f = a.supportFragmentManager.fragments.first { it.view == v }
            val loading = f.javaClass.getDeclaredField("isLoadingMore").apply { isAccessible = true }
            serverDown {
                rv.scrollBy(0, 100000)
                // Right after the scroll the flag is still false, and it must turn true while the
                // server stays down.
                assertEquals(false, loading.get(f))
                frames { loading.get(f) == true }
            }
            // Scrolling up and then down again fires a new scroll event, which asks again for the
            // page that failed.
            rv.scrollBy(0, -100)
            rv.scrollBy(0, 100000)
            waitFor { shows(rv, 10, "${title}0") }
        }
        lastOfTag(view<NewsManageFragment>(a), "旅游文")
        // Selecting the second tab moves the same checks to the videos fragment.
        a.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        lastOfTag(view<VideosManageFragment>(a), "旅游视频")
    }

    @Test
    fun managingArticlesAndVideosByTagRefreshLoadMoreOpenEditDelete() {
        val me = login()
        repeat(3) { article(me, "美食$it", 0, 3) }
        repeat(12) { article(me, "旅游$it", 0, 2) }
        // Two videos, so the videos tab lists exactly these while the article tab lists the 15
        // articles.
        val videos = (0..1).map { article(me, "视频$it", 1, 2) }
        val a = Robolectric.buildActivity(ArticleManagerActivity::class.java).setup().get()
        val v = view<NewsManageFragment>(a)
        val rv = v.findViewById<RecyclerView>(R.id.recyclerview)
        val tags = v.findViewById<LinearLayout>(R.id.list)
        waitFor { rv.adapter!!.itemCount == 15 && tags.childCount == 5 }
        // Labels are trimmed, because the tag views may pad their text.
        assertEquals(listOf("全部", "新闻", "旅游", "美食", "文化"), texts(tags).map { it.trim() })

        text(tags, "旅游").performClick()
        waitFor { rv.adapter!!.itemCount == 12 && shows(rv, 0, "旅游11") }
        rv.scrollBy(0, 100000)
        waitFor { shows(rv, 11, "旅游0") }
        // Load more kept the tag filter: still 12 rows, with no duplicates and none of the food
        // articles.
        assertEquals("load more keeps the tag", 12, rv.adapter!!.itemCount)

        val fresh = article(me, "旅游新", 0, 2)
        val swipe = v.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh brings the new article to the top, making 13 rows.
        waitFor { rv.adapter!!.itemCount == 13 && shows(rv, 0, "旅游新") }

        row(rv, 0).performClick()
        // The preview URL ends with /news/ and the article id.
        assertTrue(started(a, NewNewsPreviewActivity::class.java).getStringExtra("url")!!.endsWith("/news/${fresh.id}"))
        row(rv, 0).findViewById<View>(R.id.edit_btn).performClick()
        assertEquals(fresh.id, started(a, NewsEditActivity::class.java).getIntExtra("id", -1))
        row(rv, 0).findViewById<View>(R.id.del_btn).performClick()
        confirm(dialog("确定要删除此项目？"))
        waitFor { articles(me).none { it.id == fresh.id } }
        // After the delete, the list returns to the same 12 rows with 旅游11 first.
        waitFor { rv.adapter!!.itemCount == 12 && shows(rv, 0, "旅游11") }

        a.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val vrv = view<VideosManageFragment>(a).findViewById<RecyclerView>(R.id.recyclerview)
        // Videos are listed newest first, so 视频1 is row 0.
        waitFor { vrv.adapter!!.itemCount == 2 && shows(vrv, 0, "视频1") }
        row(vrv, 0).performClick()
        assertTrue(started(a, NewNewsPreviewActivity::class.java).getStringExtra("url")!!.endsWith("/news/${videos[1].id}"))
        row(vrv, 0).findViewById<View>(R.id.edit_btn).performClick()
        assertEquals(videos[1].id, started(a, VideoEditActivity::class.java).getIntExtra("id", -1))
        row(vrv, 0).findViewById<View>(R.id.del_btn).performClick()
        confirm(dialog("确定要删除此项目？"))
        waitFor { articles(me).none { it.id == videos[1].id } }
        waitFor { vrv.adapter!!.itemCount == 1 && shows(vrv, 0, "视频0") }
    }

    @Test
    fun editingAnArticleLoadsItPreviewsTheChangesAndSavesThem() {
        val me = login()
        val art = article(me, "原标题", 0, 2, "<p>第一段</p>")
        val ed = Robolectric.buildActivity(NewsEditActivity::class.java, Intent(app, NewsEditActivity::class.java).putExtra("id", art.id)).setup().get()
        val root = ed.findViewById<LinearLayout>(R.id.linear_layout)
        // Waits until the existing paragraph is in an edit field and the type spinner exists.
        waitFor { all(root, EditText::class.java).any { it.text.toString() == "第一段" } && all(root, Spinner::class.java).isNotEmpty() }
        val title = edit(root, "请在这里输入文章标题")
        assertEquals("原标题", title.text.toString())
        val send = text(ed.findViewById(R.id.title_bar), "发送")
        title.setText("")
        send.performClick()
        assertEquals("请输入标题", toast())
        title.setText("新标题")
        // Adds a paragraph field below the existing one; edit picks this newest field by its
        // shared hint.
        ed.findViewById<View>(R.id.add_text).performClick()
        edit(root, "请在这里输入文字,形成自然段。").setText("第二段")

        ed.findViewById<View>(R.id.preview).performClick()
        val preview = started(ed, CreateArticPreviewActivity::class.java)
        val html = preview.getStringExtra("htmlString")!!
        // The first paragraph's index must lie before the second's, so both are present and in
        // order.
        assertTrue(html.indexOf("<p>第一段</p>") in 0 until html.indexOf("<p>第二段</p>"))
        val p = Robolectric.buildActivity(CreateArticPreviewActivity::class.java, preview).setup().get()
        val web = p.findViewById<WebView>(R.id.web_view)
        // The preview loads exactly the HTML it was given, through loadDataWithBaseURL.
        assertEquals(html, shadowOf(web).lastLoadDataWithBaseURL.data)
        shadowOf(web).webChromeClient!!.onProgressChanged(web, 100)
        // Progress 100 hides the progress bar.
        waitFor { p.findViewById<ProgressBar>(R.id.progress_bar).visibility == View.INVISIBLE }
        closeBeforeThePageFinishes(Robolectric.buildActivity(CreateArticPreviewActivity::class.java, preview).setup())

        send.performClick()
        confirm(dialog("发布成功"))
        assertTrue(ed.isFinishing)
        // single shows the save updated the article in place rather than adding a second one.
        val saved = articles(me).single()
        assertEquals("新标题", saved.title)
        assertTrue(saved.content.contains("<p>第一段</p>") && saved.content.contains("<p>第二段</p>"))
        // The type id and cover are kept from the loaded article.
        assertEquals(2, saved.type_id)
        assertEquals("/files/gen/80x60/cc3333.png", saved.image_list.single().cover_url)
    }

    @Test
    fun editingAnArticleThatDidNotLoadSendsNothing() {
        val me = login()
        // Id 987654 is not in the store, so the article never loads.
        val ed = Robolectric.buildActivity(NewsEditActivity::class.java, Intent(app, NewsEditActivity::class.java).putExtra("id", 987654)).setup().get()
        settle(1000)
        edit(ed.findViewById(R.id.linear_layout), "请在这里输入文章标题").setText("标题")
        text(ed.findViewById(R.id.title_bar), "发送").performClick()
        // Sending is refused with a toast, and nothing reaches the store.
        assertEquals("数据错误", toast())
        settle(500)
        assertTrue(articles(me).isEmpty())
    }

    @Test
    fun creatingAnArticleChecksTitleTypeCoverTextThenPreviewsAndPosts() {
        val me = login()
        val c = Robolectric.buildActivity(CreateArticActivity::class.java, Intent(app, CreateArticActivity::class.java))
        val a = c.get()
        lateinit var root: LinearLayout
        lateinit var send: TextView
        synchronized(store) { // the server answers the types only after these checks
            c.setup()
            root = a.findViewById(R.id.linear_layout)
            send = text(a.findViewById(R.id.title_bar), "发送")
            send.performClick()
            assertEquals("请输入标题", toast())
            edit(root, "请在这里输入文章标题").setText("我的新文章${me.user_id}")
            send.performClick()
            assertEquals("请选择文章类型", toast())
        }
        // The type spinner appears only after the lock is released and the server sends the types.
        waitFor { all(root, Spinner::class.java).isNotEmpty() }
        send.performClick()
        assertEquals("请选择一张封面", toast())

        all(root, ImageView::class.java).first().performClick()
        val pick = started(a, NewPhotoSelectActivity::class.java)
        // Returns one 800x600 photo with the selectCover result code, which makes the screen
        // upload it as the cover.
        shadowOf(a).receiveResult(pick, NewPhotoSelectActivity.selectCover, Intent().putStringArrayListExtra("images", arrayListOf(jpeg(800, 600).path)))
        // Waits until the cover's file entry is recorded for this user and no dialog is still
        // showing.
        waitFor { synchronized(store) { store.files.values.any { it.user_id == me.user_id && it.action == "user.image.new.conver" } } && ShadowDialog.getShownDialogs().none { it.isShowing } }
        settle(100)
        send.performClick()
        assertEquals("请输入一些文字或者图片", toast())

        a.findViewById<View>(R.id.add_text).performClick()
        edit(root, "请在这里输入文字,形成自然段。").setText("正文第一段")
        a.findViewById<View>(R.id.preview).performClick()
        // The preview HTML already contains the typed paragraph as a <p> element.
        assertTrue(shadowOf(a).nextStartedActivity.getStringExtra("htmlString")!!.contains("<p>正文第一段</p>"))
        send.performClick()
        // Only waits for the success dialog; it is not confirmed, because the article is checked
        // in the store.
        dialog("发表成功")
        val posted = articles(me).single()
        assertEquals("我的新文章${me.user_id}", posted.title)
        // The post carries type_id 1, although the test never changed the spinner.
        assertEquals(1, posted.type_id)
        assertEquals("<p>正文第一段</p>", posted.content)
        // The cover URL refers to the file uploaded with the cover action.
        assertTrue(store.files[posted.image_list.single().cover_url]!!.action == "user.image.new.conver")
    }
}
