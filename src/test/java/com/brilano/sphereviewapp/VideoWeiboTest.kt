/*
 * Robolectric tests that drive the post-creation, post-editing and media-picker screens against a
 * stub server whose store they seed and then inspect. Helpers add users, posts and media-store
 * rows, then follow started intents. pick() runs a started picker and hands its result back to the
 * caller, and dialog() and confirm() wait for alerts. Each test logs in through a token in prefs
 * and pushes an activity through its checks in the order the screen applies them. It then asserts
 * on toasts and on the articles and files the server kept.
 */
package com.brilano.sphereviewapp

import android.app.Activity
import android.content.ContentValues
import android.os.Looper
import java.time.Duration
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import android.app.AlertDialog
import android.widget.Spinner
import com.brilano.sphereviewapp.Activity._new.EditWeiboActivity
import com.brilano.sphereviewapp.Activity._new.NewPhotoSelectActivity
import com.brilano.sphereviewapp.Activity._new.SendVideoActivity
import com.brilano.sphereviewapp.Activity._new.SendWeiboActivity
import com.brilano.sphereviewapp.Activity.manager.edit.VideoEditActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import com.brilano.sphereviewapp.Activity._new.PhonePhotoActivity
import com.brilano.sphereviewapp.Activity.manager.create.UserVideoCreateActivity
import com.brilano.sphereviewapp.Activity.manager.gallery.PhoneVideoSelectActivity
import com.brilano.sphereviewapp.Activity.manager.gallery.VideoPlayerActivity
import com.halilibo.bvpkotlin.BetterVideoPlayer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import stubserver.Store
import java.io.ByteArrayOutputStream
import java.io.File

/** Video and short posts, created and edited, and the photo and video pickers. */
class VideoWeiboTest : AppTest() {

    /**
     * Byte i holds i mod 251, so byte 251 is 0 again and byte 300 is 49; 2048 is not a multiple of
     * 251, so a copy that drops, repeats or shifts a chunk no longer equals the original.
     */
    private val videoBytes = ByteArray(2048) { (it % 251).toByte() }

    /** A fresh user of our own, logged in; returns its id. */
    private fun login(): Int {
        // The user is made here but gets its id, name and place in the store only while holding
        // the store's lock, so tests running against the same server never take the same id.
        val u = Store.User()
        synchronized(server.store) {
            u.user_id = server.store.ids.incrementAndGet()
            // The id is padded to seven digits after the 1770 prefix, so id 42 gives the name
            // 17700000042.
            u.username = "1770" + u.user_id.toString().padStart(7, '0')
            server.store.users.add(u)
        }
        // commit() writes the token synchronously before returning, so an activity built right
        // after this call finds it.
        prefs.edit().putString("TOKEN", server.tokenOf(u.username)).commit()
        return u.user_id
    }

    /** Rows of the media store at [uri], newest first; a null item is a row whose file is missing. */
    private fun media(uri: Uri, mime: String, vararg items: ByteArray?): List<Uri> = items.mapIndexed { i, bytes ->
        val row = ContentValues()
        // The extension comes from the MIME subtype, so item 0 of video/mp4 is named m0.mp4.
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "m$i." + mime.substringAfter('/'))
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime)
        // Later items get smaller timestamps (100, 99, 98 …), which is what places item 0 first.
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, 100 - i)
        // insert() hands back the row's content URI, and the list that results holds these URIs in
        // argument order.
        app.contentResolver.insert(uri, row)!!.also { u ->
            if (bytes != null) shadowOf(app.contentResolver).registerInputStreamSupplier(u) { bytes.inputStream() }
            else app.contentResolver.query(u, arrayOf("_data"), null, null, null)!!.use { it.moveToFirst(); File(it.getString(0)).delete() }
        }
    }

    /**
     * videos() and images() differ only in the collection URI and the MIME type they pass on.
     */
    private fun videos(vararg items: ByteArray?) = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", *items)
    private fun images(vararg items: ByteArray?) = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png", *items)

    /** Like waitFor, but lets the clock run so that views get laid out. */
    private fun until(done: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    /** The intent [a] started for [cls], skipping any other start. */
    private fun started(a: Activity, cls: Class<*>): Intent {
        var found: Intent? = null
        waitFor {
            // Started intents for other classes are taken off the queue and dropped; when the
            // queue runs dry the loop breaks, and found keeps its value while waitFor tries again.
            while (found == null) found = (shadowOf(a).nextStartedActivity ?: break).takeIf { it.component?.className == cls.name }
            found != null
        }
        return found!!
    }

    /**
     * Quality 100 is ignored for PNG; a blank bitmap of a given size gives the same bytes every
     * time, and two sizes give two distinct byte arrays that tests can tell apart.
     */
    private fun png(w: Int, h: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Depth-first and pre-order: the view itself is tested before its children, and the first
     * match in child order wins.
     */
    private fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it), p) }.firstOrNull() }

    /**
     * Buttons and checkbox labels are TextViews too; the text must match exactly, and a missing
     * view fails through the !!.
     */
    private fun tap(a: Activity, text: String) =
        find(a.window.decorView) { it is TextView && it.text.toString() == text }!!.performClick()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Waiting for a first child ensures that cells exist before a test indexes into them with
     * getChildAt.
     */
    private fun grid(a: Activity): RecyclerView = a.findViewById<RecyclerView>(R.id.recycle_view).also { g -> until { g.childCount > 0 } }

    /** Opens the picker [from] started, lets [choose] select, and hands its result back to [from]. */
    private fun <T : Activity> pick(from: Activity, cls: Class<T>, choose: (T) -> Unit): T {
        // The request intent comes from the caller's started queue, so extras such as Result and
        // Limit reach the picker.
        val request = started(from, cls)
        val picker = Robolectric.buildActivity(cls, request).setup().get()
        // choose must end by finishing the picker, because the result is read only after
        // isFinishing turns true.
        choose(picker)
        waitFor { picker.isFinishing }
        // Sending back the same request intent lets Robolectric pair the result with the caller's
        // original request code.
        shadowOf(from).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        return picker
    }

    /** The alert titled [title], once it shows. */
    private fun dialog(title: String): AlertDialog {
        // Only the latest alert is checked, so a matching alert that a newer one has replaced is
        // never found.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun confirm(title: String) {
        dialog(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The short settle gives the positive button's handler time to run before the test
        // asserts.
        settle(100)
    }

    /** A stored short (app_type 1) or video (type 1) post of [owner] with [covers] as full URLs. */
    private fun post(owner: Int, type: Int, content: String, vararg covers: String): Store.Article {
        val a = Store.Article()
        a.id = server.store.ids.incrementAndGet()
        a.user_id = owner
        a.title = "旧标题"
        a.summary = "旧文字"
        a.content = content
        a.type = type
        a.app_type = 1 - type
        a.type_id = 2
        // A cover "/files/upload/1/cover.png" gets full_cover_url server.url() +
        // "/files/upload/1/cover.png".
        for (c in covers) a.image_list.add(Store.Cover().also { it.cover_url = c; it.full_cover_url = server.url() + c })
        synchronized(server.store) { server.store.articles.add(a) }
        return a
    }

    /**
     * The index counts laid-out children, not adapter positions, so it matches only while every
     * row fits on screen.
     */
    private fun checkCell(picker: Activity, i: Int) = grid(picker).getChildAt(i).findViewById<CheckBox>(R.id.check_box).performClick()

    @Test
    fun createAVideoPostFromTheCreatePanel() {
        // The screen is one video and one 40×30 PNG on the device, plus a fresh user.
        val me = login()
        videos(videoBytes)
        val cover = png(40, 30)
        images(cover)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.createViewShow()
        main.findViewById<Button>(R.id.create_video_btn).performClick()
        val intent = started(main, UserVideoCreateActivity::class.java)
        val create = Robolectric.buildActivity(UserVideoCreateActivity::class.java, intent).setup().get()
        val rows = create.findViewById<LinearLayout>(R.id.linear_layout)

        // The send button checks its fields in this order: title, then type, then cover, then
        // video; each tap is refused with the first message whose field is still unset.
        tap(create, "发送")
        assertEquals("请输入标题", toast())
        (find(rows) { it is EditText } as EditText).setText("我的视频")
        tap(create, "发送")
        assertEquals("请选择视频类型", toast())
        // The tag buttons appear only once the tag list has loaded; this tag is the one that gives
        // the post its type_id 2.
        waitFor { find(create.window.decorView) { it is Button && it.text == "旅游" } != null }
        tap(create, "旅游")
        tap(create, "发送")
        assertEquals("请选择一张封面", toast())

        // The first ImageView in the rows is the cover slot, which starts the photo picker.
        find(rows) { it is ImageView }!!.performClick()
        pick(create, NewPhotoSelectActivity::class.java) { checkCell(it, 0); settle(300); tap(it, "完成") }
        // coverUrl is filled once the chosen image has been uploaded, and the server holds exactly
        // the PNG's bytes under that key.
        waitFor { create.coverUrl.isNotEmpty() }
        assertArrayEquals(cover, server.store.files[create.coverUrl]!!.bytes)
        tap(create, "发送")
        assertEquals("请选择一个视频", toast())

        // Each shown video carries one 删除 label, so the count is 1 while a video is chosen and 0
        // once it is removed.
        val videoShown = { texts(rows).count { it == "删除" } }
        create.findViewById<Button>(R.id.add_video).performClick()
        pick(create, PhoneVideoSelectActivity::class.java) { checkCell(it, 0); settle(400); tap(it, "完成") }
        settle(600)
        assertEquals(1, videoShown())
        // Removing the video brings the video check back, which shows the removal clears the
        // choice and not only the row.
        tap(create, "删除")
        assertEquals(0, videoShown())
        tap(create, "发送")
        assertEquals("请选择一个视频", toast())
        create.findViewById<Button>(R.id.add_video).performClick()
        pick(create, PhoneVideoSelectActivity::class.java) { checkCell(it, 0); settle(400); tap(it, "完成") }
        settle(600)
        assertEquals(1, videoShown())
        tap(create, "发送")
        waitFor { create.isFinishing }
        assertEquals("发送视频成功。", toast())
        val post = server.store.articles.single { it.user_id == me }
        assertEquals("我的视频", post.title)
        assertEquals(1, post.type)
        assertEquals(2, post.type_id)
        assertEquals(create.coverUrl, post.image_list.single().cover_url)
        // The stored content is the upload key of the video file, whose bytes must equal
        // videoBytes.
        assertArrayEquals(videoBytes, server.store.files[post.content]!!.bytes)
    }

    @Test
    fun pickPhotosReturnsTheCopiesInSelectionOrder() {
        val a = png(30, 20)
        val b = png(20, 30)
        // Two sizes give two distinct byte arrays, so the returned copies can be matched to their
        // sources.
        images(a, b)
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The caller starts the picker itself so that the Result extra is in the intent that
        // pick() finds.
        caller.startActivityForResult(Intent(caller, NewPhotoSelectActivity::class.java).putExtra("Result", NewPhotoSelectActivity.selectPhoto), 0)
        val picker = pick(caller, NewPhotoSelectActivity::class.java) {
            // Cell 1 is checked first and cell 0 second; the result lists b and then a, following
            // the order of checking and not the grid order.
            checkCell(it, 1); settle(300); checkCell(it, 0); settle(300); tap(it, "完成")
        }
        // The result code is the Result value the caller passed in.
        assertEquals(NewPhotoSelectActivity.selectPhoto, shadowOf(picker).resultCode)
        val images = shadowOf(picker).resultIntent.getStringArrayListExtra("images")!!
        assertEquals(listOf(b, a).map { it.toList() }, images.map { File(it).readBytes().toList() })
    }

    // The caller's limit holds, photos are read off the main thread, and one deleted after the list loaded is passed over
    @Test
    fun pickPhotosUpToTheCallersLimit() {
        val a = png(30, 20)
        // With rows newest first, cell 0 is a, cell 1 is the 20×30 PNG and cell 2 is the row whose
        // file was deleted; only the first URI is kept.
        val (first) = images(a, png(20, 30), null)
        val readOnMain = java.util.concurrent.atomic.AtomicBoolean()
        // Registering a supplier again for the first row replaces the plain one, to record whether
        // a's bytes are read on the main thread.
        shadowOf(app.contentResolver).registerInputStreamSupplier(first) {
            if (Looper.myLooper() == Looper.getMainLooper()) readOnMain.set(true)
            a.inputStream()
        }
        noCrashes {
            val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
            caller.startActivityForResult(Intent(caller, NewPhotoSelectActivity::class.java)
                .putExtra("Result", NewPhotoSelectActivity.selectPhoto).putExtra("Limit", 1), 0)
            val picker = pick(caller, NewPhotoSelectActivity::class.java) {
                // Checking the dead row leaves no pick behind, a then takes the single slot, and
                // cell 1 is turned down because of the limit of 1.
                checkCell(it, 2); settle(300); checkCell(it, 0); settle(300); checkCell(it, 1); settle(300)
                assertFalse(grid(it).getChildAt(1).findViewById<CheckBox>(R.id.check_box).isChecked)
                tap(it, "完成")
            }
            val images = shadowOf(picker).resultIntent.getStringArrayListExtra("images")!!
            assertEquals(listOf(a.toList()), images.map { File(it).readBytes().toList() })
        }
        // This is checked outside noCrashes, once the picker has finished and its copies have been
        // read.
        assertFalse("photos are read off the main thread", readOnMain.get())
    }

    @Test
    fun pickALocalVideoAndPlayIt() {
        val (clip) = videos(videoBytes)
        val picker = Robolectric.buildActivity(PhoneVideoSelectActivity::class.java).setup().get()
        val cells = grid(picker)
        // With nothing checked, 完成 only shows a toast and leaves the picker open.
        tap(picker, "完成")
        assertEquals("还没有选择内容", toast())
        assertFalse(picker.isFinishing)

        // A click on the cell itself, not its checkbox, opens the player for that clip.
        cells.getChildAt(0).performClick()
        val play = started(picker, VideoPlayerActivity::class.java)
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, play).setup()
        // BetterVideoPlayer wraps a VideoView as its first child; the shadow shows the URI it was
        // given and its playback state.
        val view = shadowOf(player.get().findViewById<BetterVideoPlayer>(R.id.player).getChildAt(0) as VideoView)
        assertEquals(clip.toString(), view.videoURIString)
        assertEquals(ShadowVideoView.START, view.currentVideoState)
        // Pausing the activity moves the view from START to PAUSE.
        player.pause()
        assertEquals(ShadowVideoView.PAUSE, view.currentVideoState)
    }

    // A video that cannot be copied is reported, and the picker stays open
    @Test
    fun aVideoThatCannotBeReadIsReported() {
        videos(null)
        val picker = Robolectric.buildActivity(PhoneVideoSelectActivity::class.java).setup().get()
        checkCell(picker, 0)
        settle(400)
        tap(picker, "完成")
        // The error arrives after the failed copy, so the test waits for the toast instead of
        // reading it at once.
        waitFor { toast() == "文件读写错误" }
        settle(600)
        assertFalse(picker.isFinishing)
    }

    // The create panel's video screen has a twin started by intent: its title is fixed, its type defaults to the first tag
    @Test
    fun sendVideoActivityPostsAVideo() {
        val me = login()
        videos(videoBytes)
        images(png(40, 30))
        val send = Robolectric.buildActivity(SendVideoActivity::class.java, Intent(app, SendVideoActivity::class.java)).setup().get()
        // The spinner's adapter is set once tags load, and the post's type_id 1 comes from its
        // default first tag.
        waitFor { send.findViewById<Spinner>(R.id.tag_spinner).adapter != null }
        tap(send, "发送")
        assertEquals("请选择一张封面", toast())
        find(send.findViewById(R.id.linear_layout)) { it is ImageView }!!.performClick()
        pick(send, NewPhotoSelectActivity::class.java) { checkCell(it, 0); settle(300); tap(it, "完成") }
        // The cover upload finishes on its own schedule, so the tap is repeated until the video
        // check, the next in order, answers.
        waitFor { tap(send, "发送"); toast() == "请选择一个视频" }
        send.findViewById<Button>(R.id.add_video).performClick()
        pick(send, PhoneVideoSelectActivity::class.java) { checkCell(it, 0); settle(400); tap(it, "完成") }
        settle(600)
        tap(send, "发送")
        waitFor { send.isFinishing }
        assertEquals("发送成功", toast())
        val post = server.store.articles.single { it.user_id == me }
        assertEquals("视频", post.title)
        assertEquals(1, post.type_id)
        assertEquals(1, post.app_type)
        assertArrayEquals(videoBytes, server.store.files[post.content]!!.bytes)
    }

    @Test
    fun editAVideoPostWithoutANewVideoKeepsTheStoredOne() {
        val me = login()
        // The post refers to files the store never holds; the edit must keep these strings rather
        // than fetch or upload them.
        val video = post(me, 1, "/files/upload/1/clip.mp4", "/files/upload/1/cover.png")
        // The file count taken here shows at the end that saving uploaded nothing.
        val files = server.store.files.size
        val edit = Robolectric.buildActivity(VideoEditActivity::class.java, Intent(app, VideoEditActivity::class.java).putExtra("id", video.id)).setup().get()
        // The title field fills in only after the post has loaded, so edits made before that would
        // be overwritten.
        waitFor { edit.getTitleEditText().text.toString() == "旧标题" }
        settle(400)
        edit.getTitleEditText().setText("新标题")
        tap(edit, "发送")
        confirm("发布成功")
        assertTrue(edit.isFinishing)
        assertEquals("新标题", video.title)
        assertEquals("/files/upload/1/clip.mp4", video.content)
        assertEquals(2, video.type_id)
        assertEquals("/files/upload/1/cover.png", video.image_list.single().cover_url)
        assertEquals(files, server.store.files.size)
    }

    // Nothing loaded is refused, and a refused save is reported as a failure
    @Test
    fun videoEditRefusesWhatItCannotSave() {
        // Started without an id, the screen has no post to save.
        val blank = Robolectric.buildActivity(VideoEditActivity::class.java).setup().get()
        tap(blank, "发送")
        assertEquals("数据错误", toast())
        // The other user is never added to the store; only its id is used, as the owner of a post
        // the logged-in user cannot save.
        val other = Store.User().also { it.user_id = server.store.ids.incrementAndGet() }
        val theirs = post(other.user_id, 1, "/files/upload/2/clip.mp4", "/files/upload/2/cover.png")
        login()
        val edit = Robolectric.buildActivity(VideoEditActivity::class.java, Intent(app, VideoEditActivity::class.java).putExtra("id", theirs.id)).setup().get()
        // article_obj becomes non-null once the post has loaded, so the tap reaches the server and
        // gets a failure dialog instead of the local refusal.
        waitFor { edit.article_obj != null }
        settle(400)
        tap(edit, "发送")
        confirm("发布失败")
        assertFalse(edit.isFinishing)
        // The stored title is unchanged, so the refused save left the post as it was.
        assertEquals("旧标题", theirs.title)
    }

    // A post without photos goes out without images; logged out it fails
    @Test
    fun aShortPostWithoutPhotosAndALoggedOutOne() {
        // With no token the send fails, and the screen stays open for another try.
        prefs.edit().remove("TOKEN").commit()
        val send = Robolectric.buildActivity(SendWeiboActivity::class.java).setup().get()
        send.findViewById<EditText>(R.id.weibo_text).setText("只有文字")
        tap(send, "发送")
        confirm("发布失败")
        assertFalse(send.isFinishing)
        val me = login()
        val again = Robolectric.buildActivity(SendWeiboActivity::class.java).setup().get()
        // Tapping before the tags load could send without a type, so the test waits for the
        // spinner's adapter.
        waitFor { again.findViewById<Spinner>(R.id.tag_spinner).adapter != null }
        again.findViewById<EditText>(R.id.weibo_text).setText("只有文字")
        tap(again, "发送")
        confirm("发布成功")
        val post = server.store.articles.single { it.user_id == me }
        assertEquals("只有文字", post.summary)
        // A post with text only is stored with an empty image list.
        assertTrue(post.image_list.isEmpty())
    }

    // Nothing loaded is refused; kept photos alone go out without an upload; a failed upload frees the screen
    @Test
    fun editAShortPostKeepingItsPhotosOrFailingToUpload() {
        // Without an id nothing loads, so 编辑 is refused before any request.
        val blank = Robolectric.buildActivity(EditWeiboActivity::class.java).setup().get()
        blank.findViewById<EditText>(R.id.weibo_text).setText("文字")
        tap(blank, "编辑")
        assertEquals("数据错误", toast())

        val me = login()
        val short = post(me, 0, "图文", "/files/upload/4/a.png")
        val open = { Robolectric.buildActivity(EditWeiboActivity::class.java, Intent(app, EditWeiboActivity::class.java).putExtra("id", short.id)).setup().get() }
        val keep = open()
        // A holder at position 0 shows that the loaded post's image list has been laid out.
        until { keep.findViewById<RecyclerView>(R.id.recycle_view).findViewHolderForAdapterPosition(0) != null }
        tap(keep, "编辑")
        waitFor { keep.isFinishing }
        assertEquals("/files/upload/4/a.png", short.image_list.single().cover_url)
        // No dialog is still showing, so the progress dialog shown while saving has been closed.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        images(png(30, 20))
        val fail = open()
        until { fail.findViewById<RecyclerView>(R.id.recycle_view).findViewHolderForAdapterPosition(0) != null }
        fail.findViewById<Button>(R.id.add_photo).performClick()
        pick(fail, NewPhotoSelectActivity::class.java) { checkCell(it, 0); settle(300); tap(it, "完成") }
        // The token is removed after the pick, so the new photo's upload is the step that fails.
        prefs.edit().remove("TOKEN").commit()
        tap(fail, "编辑")
        waitFor { toast() == "Post保存封面失败" }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // The failed upload leaves the screen open with its dialogs closed, so the user can try
        // again.
        assertFalse(fail.isFinishing)
    }

    @Test
    fun editAShortPostRemovesTheRightImages() {
        val me = login()
        // The list starts as a, b, c at positions 0, 1 and 2.
        val short = post(me, 0, "图文", "/files/upload/3/a.png", "/files/upload/3/b.png", "/files/upload/3/c.png")
        val added = png(30, 20)
        images(added)
        val edit = Robolectric.buildActivity(EditWeiboActivity::class.java, Intent(app, EditWeiboActivity::class.java).putExtra("id", short.id)).setup().get()
        val photos = edit.findViewById<RecyclerView>(R.id.recycle_view)
        until { photos.findViewHolderForAdapterPosition(2) != null }
        assertEquals("旧文字", edit.findViewById<EditText>(R.id.weibo_text).text.toString())
        // A second tap on the same delete, before the removal is laid out, removes nothing more.
        photos.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.del_btn).apply { performClick(); performClick() }
        // Once a is removed the list is b, c, so position 2 has no holder and position 1 now holds
        // c.
        until { photos.findViewHolderForAdapterPosition(2) == null }
        // Deleting position 1 removes c, which leaves b alone before the new photo is added.
        photos.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<Button>(R.id.del_btn).performClick()
        edit.findViewById<Button>(R.id.add_photo).performClick()
        pick(edit, NewPhotoSelectActivity::class.java) { checkCell(it, 0); settle(300); tap(it, "完成") }
        edit.findViewById<EditText>(R.id.weibo_text).setText("")
        tap(edit, "编辑")
        // Empty text is refused before anything is uploaded.
        assertEquals("请输入一些文字", toast())
        edit.findViewById<EditText>(R.id.weibo_text).setText("新文字")
        tap(edit, "编辑")
        waitFor { edit.isFinishing }
        assertEquals("动态发布成功", toast())
        assertEquals("新文字", short.summary)
        assertEquals("旧标题", short.title)
        // b stays first with its stored URLs, and the new photo follows it under the key of its
        // upload.
        assertEquals(server.url() + "/files/upload/3/b.png", short.image_list[0].full_cover_url)
        assertEquals("/files/upload/3/b.png", short.image_list[0].cover_url)
        assertArrayEquals(added, server.store.files[short.image_list[1].cover_url]!!.bytes)
        assertEquals(2, short.image_list.size)
    }
}
