/*
 * Robolectric tests for the Mine tab of MusicPlayActivity and the screens it opens: collections,
 * playlists, feedback, agreements, consent, update checks and downloads, storage permissions and
 * adding a song to a playlist. mine() launches the main activity through TestEnv, selects the tab
 * and waits for MineFragment and the start-up UpdateDialog before a test uses them. Started
 * activities come from the main activity's shadow and are built with Robolectric when their views
 * are checked. Tests that replace the HTTP backend call TestEnv.stopStub and later startStub.
 */
package com.app.ui.mine

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.download.manager.DownloadTaskManager
import app.ui.dialog.AddToPlaylistDialog
import base.util.tools.VersionUtils
import base.web.ui.AgreementActivity
import base.widget.dialog.PromptDialog
import base.widget.dialog.UpdateDialog
import com.model.bean.MusicListResponse
import com.music.player.MusicPlayActivity
import com.music.player.activity.FeedbackActivity
import com.music.player.service.PlayerActivity
import com.sun.net.httpserver.HttpServer
import com.talvitra.singing.changyin.R
import common.util.tools.MusicJsonConverter
import musicapp.ext.util.AgreementStore
import musicapp.ext.util.readSongList
import musicapp.ext.util.requestPermissions
import musicapp.ext.util.saveCollectMusic
import musicapp.ext.util.saveSongList
import musicapp.ext.util.storagePermissions
import musicapp.ui.util.AppSettingsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import testutil.AppTest
import testutil.TestEnv
import java.io.File
import java.net.InetSocketAddress

class MineTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val song = MusicListResponse.Data("s1", "Song", "Singer")
    private val server get() = app.getString(R.string.app_server_url)
    /**
     * Set by mine(); next() reads from it, so mine() must run first.
     */
    private lateinit var main: MusicPlayActivity

    private fun mine(): MineFragment {
        main = TestEnv.launchMain().get()
        main.findViewById<View>(R.id.ll_five).performClick()
        var f: MineFragment? = null
        // Waits for a MineFragment whose view exists, since requireView() is clicked next.
        TestEnv.waitFor { f = main.supportFragmentManager.fragments.firstOrNull { it is MineFragment && it.view != null } as MineFragment?; f != null }
        // the start-up update check (stub: 9.9.0) has answered before the tab is used
        TestEnv.waitFor { ShadowDialog.getLatestDialog() is UpdateDialog }
        return f!!
    }

    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * nextStartedActivity consumes the intent, so each call returns the following launch, or null.
     */
    private fun next(): Intent = shadowOf(main).nextStartedActivity
    private fun toast(text: String) = TestEnv.waitFor { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Looks in whichever dialog was shown last, so it follows each new dialog in a flow.
     */
    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    @Test
    fun collectionOpensSongList() {
        saveCollectMusic(listOf(song))
        mine().requireView().click(R.id.mine_collect)
        val i = next()
        assertEquals(SongListActivity::class.java.name, i.component!!.className)
        assertEquals("collect", i.getStringExtra("type"))
        // songList carries the songs as JSON; decoding it must give back the stored id.
        assertEquals("s1", MusicJsonConverter.stringToList(i.getStringExtra("songList"), MusicListResponse.Data::class.java)[0].id)
    }

    @Test
    fun playlistsShowAndRefresh() {
        // One playlist with one song, so its row's count reads 1首.
        saveSongList(listOf(MusicListResponse(mutableListOf(song), "P1")))
        val f = mine()
        val rv = f.requireView().findViewById<RecyclerView>(R.id.mine_rv)
        TestEnv.waitFor { rv.findViewHolderForAdapterPosition(0) != null }
        assertEquals("1首", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.mine_count).text)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val i = next()
        assertEquals("song", i.getStringExtra("type"))
        assertEquals("P1", i.getStringExtra("title"))
        // A second, empty playlist is stored while the tab is up; switching to ll_one and back
        // must reload two rows.
        saveSongList(listOf(MusicListResponse(mutableListOf(song), "P1"), MusicListResponse(mutableListOf(), "P2")))
        main.findViewById<View>(R.id.ll_one).performClick()
        main.findViewById<View>(R.id.ll_five).performClick()
        TestEnv.waitFor { rv.adapter!!.itemCount == 2 }
    }

    private fun feedback(): FeedbackActivity {
        mine().requireView().click(R.id.mine_feedback)
        // Built from the intent the tab started, since Robolectric does not launch it.
        return Robolectric.buildActivity(FeedbackActivity::class.java, next()).setup().get()
    }

    private fun FeedbackActivity.submit(phone: String, text: String) {
        findViewById<EditText>(R.id.et_phone).setText(phone)
        findViewById<EditText>(R.id.et_idea).setText(text)
        findViewById<View>(R.id.tv_commit).performClick()
    }

    @Test
    fun feedbackSubmits() {
        val a = feedback()
        assertEquals("意见反馈", a.findViewById<TextView>(R.id.tv_title).text)
        // rb_gz sets feedbackType 3 and takes the checked color while rb_jy shows the normal one.
        a.findViewById<View>(R.id.rb_gz).performClick()
        assertEquals(3, a.feedbackType)
        assertEquals(a.getColor(R.color.feedback_option_checked), a.findViewById<TextView>(R.id.rb_gz).currentTextColor)
        assertEquals(a.getColor(R.color.feedback_option_normal), a.findViewById<TextView>(R.id.rb_jy).currentTextColor)
        a.submit("13800000000", " 很好用 ")
        // Only the toast's prefix is checked, then the screen must close.
        TestEnv.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("反馈已收到") == true }
        assertTrue(a.isFinishing)
    }

    @Test
    fun feedbackValidationOrder() {
        val a = feedback()
        // Both fields empty gives the phone message, so the phone is checked before the content.
        a.submit("", "")
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        // Content made only of spaces counts as empty.
        a.submit("13800000000", "   ")
        assertEquals("反馈内容或者联系人不能为空", ShadowToast.getTextOfLatestToast())
        // 200 characters trigger the limit toast while typing, before any commit.
        a.findViewById<EditText>(R.id.et_idea).setText("字".repeat(200))
        assertEquals("已达到最大输入限制", ShadowToast.getTextOfLatestToast())
        // With the backend stopped the submission fails, yet the screen still closes with a
        // non-empty toast.
        TestEnv.stopStub()
        a.submit("13800000000", "x")
        TestEnv.waitFor { a.isFinishing }
        assertFalse(ShadowToast.getTextOfLatestToast().isNullOrEmpty())
        TestEnv.startStub()
    }

    @Test
    fun contactDialogCopiesAndCloses() {
        val a = feedback()
        a.findViewById<View>(R.id.tv_lxkf).performClick()
        a.dialog!!.window!!.decorView.click(R.id.tv_copy)
        // Copy puts the contact text on the clipboard and toasts success; iv_close then hides the
        // dialog.
        assertEquals("000000000", (a.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text)
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        a.dialog!!.window!!.decorView.click(R.id.iv_close)
        assertFalse(a.dialog!!.isShowing)
    }

    @Test
    fun agreementsAndPlayingOpen() {
        val v = mine().requireView()
        for ((id, key, title) in listOf(Triple(R.id.mine_user, "user_agreement", "用户协议"),
                Triple(R.id.mine_sdk, "sdk_list_agreement", "第三方SDK列表"), Triple(R.id.mine_info, "detailed_list_agreement", "收集个人信息明示清单"))) {
            v.click(id)
            val a = Robolectric.buildActivity(AgreementActivity::class.java, next()).setup().get()
            assertEquals(title, a.findViewById<TextView>(R.id.tv_title).text)
            // Each page loads the server base followed by agreement?key= and the row's key.
            assertEquals("${server}agreement?key=$key", shadowOf(a.findViewById<WebView>(R.id.mine_web)).lastLoadedUrl)
        }
        v.click(R.id.mine_playing)
        assertEquals(PlayerActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun withdrawConsent() {
        val f = mine()
        f.requireView().click(R.id.mine_withdraw)
        // Cancel closes the prompt and keeps consent.
        dialogView().click(R.id.tv_cancel)
        assertFalse(f.promptDialog!!.isShowing)
        assertTrue(AgreementStore.isAgreed())
        f.requireView().click(R.id.mine_withdraw)
        // The second prompt cannot be cancelled; confirming clears consent and finishes the main
        // activity.
        assertTrue(ShadowDialog.getLatestDialog() is PromptDialog && !shadowOf(f.promptDialog).isCancelable)
        dialogView().click(R.id.mine_ok)
        assertFalse(AgreementStore.isAgreed())
        assertTrue(main.isFinishing)
    }

    @Test
    fun updateDownloadsAndOpens() {
        val f = mine()
        f.requireView().click(R.id.mine_update)
        TestEnv.waitFor { f.updateDialog?.isShowing == true }
        assertEquals("发现新版本 9.9.0", dialogView().findViewById<TextView>(R.id.tv_title).text)
        // The later button is shown here, unlike the mustUpdate dialog tested below.
        assertEquals(View.VISIBLE, dialogView().findViewById<View>(R.id.tv_cancel).visibility)
        // Gives the shadow environment an external sdcard directory before downloading.
        ShadowEnvironment.addExternalDir("sdcard")
        // no all-files access yet: the settings page, and the download once it is granted there
        fun allFiles(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
        allFiles(AppOpsManager.MODE_ERRORED)
        // The first tap accepts the update; the second confirms the dialog shown next, which must
        // open the all-files access settings page.
        dialogView().click(R.id.mine_ok)
        dialogView().click(R.id.mine_ok)
        val settings = next()
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, settings.action)
        // Access is granted before the settings result is delivered to the main activity.
        allFiles(AppOpsManager.MODE_ALLOWED)
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null)
        val url = "${server}download/update.apk"
        // The task is looked up by its URL until downloadStatus is 1, the value the manager test
        // stores once the size is complete.
        TestEnv.waitFor { DownloadTaskManager(app).findTask(url)?.downloadStatus == 1 }
        val task = DownloadTaskManager(app).findTask(url)
        assertEquals(File("stubs/data/download/update.apk").length(), task.completedSize)
        // Received bytes equal the served file's length, and the saved file's length equals
        // totalSize.
        assertEquals(task.totalSize, File(task.saveDirPath, task.fileName).length())
        TestEnv.waitFor { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
    }

    @Test
    fun permissionRequestBranch() {
        mine()
        // Records whether the callback runs; after a denial it must not.
        var ran = false
        main.requestPermissions(storagePermissions, 1) { ran = true }
        val prompt = ShadowDialog.getLatestDialog()
        // The last system request supplies the code and permissions answered below.
        val req = shadowOf(main).lastRequestedPermission
        assertTrue(prompt.isShowing)
        // -1 is PERMISSION_DENIED for both entries, which must bring up AppSettingsDialog; its OK
        // opens app details and the explaining prompt closes.
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(-1, -1))
        assertTrue(ShadowDialog.getLatestDialog() is AppSettingsDialog)
        dialogView().click(R.id.mine_ok)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().action)
        TestEnv.waitFor { !prompt.isShowing }
        assertFalse(ran)
        // A CAMERA-only request asks for just that; granting it with 0 runs the callback.
        main.requestPermissions(arrayOf(Manifest.permission.CAMERA), 1) { ran = true }
        val req2 = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), req2.requestedPermissions.toList())
        main.onRequestPermissionsResult(req2.requestCode, req2.requestedPermissions, intArrayOf(0))
        assertTrue(ran)
    }

    /** Runs a check for updates against a server that answers every call with [body]. */
    private fun checkWith(body: String, answer: String = "您已是最新版本") {
        val f = mine()
        TestEnv.stopStub()
        // Listens on loopback at the port of app_server_url and answers every path with status 200
        // and body.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", Uri.parse(server).port), 0)
        s.createContext("/") { ex -> val b = body.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        s.start()
        try {
            // Cleared so a leftover toast with the same text cannot pass the wait.
            ShadowToast.reset()
            f.requireView().click(R.id.mine_update)
            toast(answer)
            assertEquals(null, f.updateDialog)
        } finally {
            // Runs even when an assertion fails, freeing the port for the next checkWith and
            // restoring the backend.
            s.stop(0)
            TestEnv.startStub()
        }
    }

    /**
     * configValue holds value as an escaped string: config(1, "") gives "configValue":"" with
     * "status":1.
     */
    private fun config(status: Int, value: String) =
        """{"code":200,"msg":"ok","data":{"configKey":"version_info","configValue":"$value","status":$status}}"""

    @Test
    fun checkVersionBranches() {
        // Each answer must end in its toast with no dialog: status 0 with version 9.9.0, status 1
        // with an empty value, code 500, and non-JSON text, which toasts 检查更新失败.
        checkWith(config(0, """{\"versionId\":\"9.9.0\",\"versionBody\":\"b\",\"downloadUrl\":\"u\",\"mustUpdate\":true}"""))
        checkWith(config(1, ""))
        checkWith("""{"code":500,"msg":"x","data":null}""")
        checkWith("not json", "检查更新失败")
    }

    @Test
    fun mustUpdateHasNoLaterButton() {
        // mustUpdate true hides the later button and makes the dialog uncancellable.
        val d = UpdateDialog(TestEnv.launchMain().get(), "9.9.0", "notes", "u", true)
        d.show()
        assertEquals(View.GONE, d.findViewById<View>(R.id.tv_cancel).visibility)
        assertFalse(shadowOf(d).isCancelable)
    }

    @Test
    fun versionComparison() {
        // needUpdate is true only when the second version is newer: segments compare as numbers,
        // so 1.10 beats 1.2, and 1.0.0 is not newer than 1.0.
        assertTrue(VersionUtils.needUpdate("1.0", "1.0.1"))
        assertFalse(VersionUtils.needUpdate("1.0.1", "1.0"))
        assertTrue(VersionUtils.needUpdate("1.2", "1.10"))
        assertFalse(VersionUtils.needUpdate("1.0", "1.0.0"))
        assertFalse(VersionUtils.needUpdate("2.0", "1.9.9"))
    }

    @Test
    fun addToPlaylistRefusesDuplicateAndCreates() {
        // P1 already holds the song, so adding it there must be refused and leave the stored text
        // unchanged.
        saveSongList(listOf(MusicListResponse(mutableListOf(song), "P1")))
        mine()
        val stored = readSongList()
        val d = AddToPlaylistDialog(main, song).apply { show() }
        val rv = d.findViewById<RecyclerView>(R.id.rv_song_list)
        TestEnv.waitFor { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("该歌曲已在歌单中", ShadowToast.getTextOfLatestToast())
        assertEquals(stored, readSongList())
        // rl_add opens a name dialog; confirming P2 adds a second row, and tapping it stores the
        // song at playlist index 1.
        d.findViewById<View>(R.id.rl_add).performClick()
        dialogView().findViewById<EditText>(R.id.mine_name).setText("P2")
        dialogView().click(R.id.mine_ok)
        assertEquals(2, rv.adapter!!.itemCount)
        TestEnv.waitFor { rv.findViewHolderForAdapterPosition(1) != null }
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast())
        assertEquals("s1", MusicJsonConverter.stringToList(readSongList(), MusicListResponse::class.java)[1].data!![0].id)
    }

    @Test
    fun consentAtStart() {
        TestEnv.launchMain()
        for (agree in listOf(true, false)) {
            // Each pass clears consent and builds a fresh activity, so the consent PromptDialog
            // shows at start; declining finishes it.
            AgreementStore.setAgreed(false)
            val a = Robolectric.buildActivity(MusicPlayActivity::class.java).setup().get()
            val consent = ShadowDialog.getShownDialogs().last { it is PromptDialog }
            consent.window!!.decorView.click(if (agree) R.id.mine_ok else R.id.tv_cancel)
            assertEquals(agree, AgreementStore.isAgreed())
            assertEquals(!agree, a.isFinishing)
        }
    }
}
