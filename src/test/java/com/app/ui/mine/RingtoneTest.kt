/*
 * Robolectric tests for RingtoneListFragment inside MusicPlayActivity: paging and refresh of the
 * hot and new lists, in-place playback and when it stops, row marking from playing events, the
 * tiles and more links, search, and behaviour offline or when a request times out after its screen
 * is gone. loaded() launches the main activity through TestEnv and waits until both lists hold
 * three rows from the backend's first page. Helpers look lists up by view id and read the bound
 * songs through HotMusicAdapter.
 */
package com.app.ui.mine

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.model.bean.MusicListResponse
import com.model.bean.MusicPlayingEvent
import com.music.player.MusicPlayActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.talvitra.singing.changyin.R
import com.widget.adapter.HotMusicAdapter
import common.util.tools.MusicJsonConverter
import musicapp.ext.util.AgreementStore
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import testutil.AppTest
import testutil.TestEnv
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

class RingtoneTest : AppTest() {
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Shadow of the connectivity service; setting its active network to null makes the app see no
     * connection.
     */
    private val cm get() = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))

    private fun frag(a: MusicPlayActivity) =
        a.supportFragmentManager.fragments.first { it is RingtoneListFragment } as RingtoneListFragment

    private fun rv(f: RingtoneListFragment, id: Int) = f.requireView().findViewById<RecyclerView>(id)
    private fun rows(f: RingtoneListFragment, id: Int) = rv(f, id).adapter!!.itemCount
    /**
     * Both lists' adapters are read as HotMusicAdapter, which NewMusicAdapter extends.
     */
    private fun item(f: RingtoneListFragment, id: Int, i: Int) =
        (rv(f, id).adapter as HotMusicAdapter).getItem(i)
    private fun click(f: RingtoneListFragment, id: Int, i: Int) {
        // A row's holder exists only once it is laid out, so the click waits for it.
        TestEnv.waitFor { rv(f, id).findViewHolderForAdapterPosition(i) != null }
        rv(f, id).findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    /**
     * Kept from loaded() so a test can drive pause, stop and destroy on the same activity.
     */
    private var c: ActivityController<MusicPlayActivity>? = null

    private fun loaded(): Pair<MusicPlayActivity, RingtoneListFragment> {
        val a = TestEnv.launchMain().also { c = it }.get()
        val f = frag(a)
        TestEnv.waitFor { rows(f, R.id.rcv_hot_music) == 3 && rows(f, R.id.rcv_new_music) == 3 }
        return a to f
    }

    @Test fun loadsHotAndNewThreeRowsAndPagesNewList() {
        val (_, f) = loaded()
        assertEquals("晨光小调", item(f, R.id.rcv_hot_music, 0).title)
        assertEquals("城市霓虹", item(f, R.id.rcv_new_music, 0).title)
        val srl = f.requireView().findViewById<SmartRefreshLayout>(R.id.yc1)
        // Reads SmartRefreshLayout's private fields by reflection, so the tests can call its
        // listeners without drag gestures.
        fun listener(name: String) = SmartRefreshLayout::class.java.getDeclaredField(name).apply { isAccessible = true }.get(srl)
        assertEquals(true, listener("mEnableLoadMore")) // a full page of 3 keeps load more on
        (listener("mLoadMoreListener") as OnLoadMoreListener).onLoadMore(srl)
        // Pages of three add up: 3, then 6, then 7 once the second load returns a single row.
        TestEnv.waitFor { rows(f, R.id.rcv_new_music) == 6 }
        // Row 3 is the first song of the second page.
        assertEquals("外婆的蒲扇", item(f, R.id.rcv_new_music, 3).title)
        (listener("mLoadMoreListener") as OnLoadMoreListener).onLoadMore(srl)
        TestEnv.waitFor { rows(f, R.id.rcv_new_music) == 7 }
        assertEquals(false, listener("mEnableLoadMore")) // the short last page turns it off
        (listener("mRefreshListener") as OnRefreshListener).onRefresh(srl)
        // Refresh goes back to the first page only.
        TestEnv.waitFor { rows(f, R.id.rcv_new_music) == 3 }
        cm.setActiveNetworkInfo(null) // pulled while offline: the no-network view
        (listener("mRefreshListener") as OnRefreshListener).onRefresh(srl)
        // The no-network view shows at once, without waiting.
        assertEquals(View.VISIBLE, f.requireView().findViewById<View>(R.id.ll_no_network).visibility)
    }

    @Test fun tapPlaysInPlaceAndClearsOnEndHideAndPause() {
        val (a, f) = loaded()
        click(f, R.id.rcv_hot_music, 0)
        // Tapping a hot row starts the fragment's player and flags that row, with listType 2 for
        // the hot list.
        assertTrue(f.player!!.isPlaying && item(f, R.id.rcv_hot_music, 0).isPlaying)
        assertEquals(2, f.listType)
        click(f, R.id.rcv_hot_music, 0) // the playing row stops
        assertFalse(f.player!!.isPlaying || item(f, R.id.rcv_hot_music, 0).isPlaying)
        // A new-list tap gives listType 0 and records the row in newIndex.
        click(f, R.id.rcv_new_music, 1)
        assertEquals(0, f.listType); assertEquals(1, f.newIndex)
        // Firing the completion listener clears the row's flag.
        shadowOf(f.player).invokeCompletionListener()
        assertFalse(item(f, R.id.rcv_new_music, 1).isPlaying)
        click(f, R.id.rcv_new_music, 2)
        // Hiding the fragment stops playback and clears the row's flag.
        a.supportFragmentManager.beginTransaction().hide(f).commitNow()
        assertFalse(f.player!!.isPlaying || item(f, R.id.rcv_new_music, 2).isPlaying)
        a.supportFragmentManager.beginTransaction().show(f).commitNow()
        click(f, R.id.rcv_hot_music, 1)
        // Pausing the activity stops playback the same way.
        c!!.pause()
        assertFalse(f.player!!.isPlaying || item(f, R.id.rcv_hot_music, 1).isPlaying)
        val player = f.player!!
        c!!.stop().destroy() // the paused player is released with the view
        // END is the MediaPlayer state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test fun playingEventMarksMatchingRows() {
        val (_, f) = loaded()
        // Only rows whose id matches the event's song are flagged; the hot list's first row stays
        // clear.
        EventBus.getDefault().post(MusicPlayingEvent(MusicListResponse.Data(id = "1006"), true))
        assertTrue(item(f, R.id.rcv_new_music, 0).isPlaying)
        assertFalse(item(f, R.id.rcv_hot_music, 0).isPlaying)
    }

    @Test fun tilesAndMoreOpenSongListOfTheirColumn() {
        val (a, f) = loaded()
        // Each tile or more link must open SongListActivity with its column title and song count:
        // three per tile, five for hot and seven for new.
        for ((id, title, n) in listOf(Triple(R.id.iv_wllx, "网络流行", 3), Triple(R.id.iv_hjlg, "怀旧老歌", 3),
            Triple(R.id.iv_cyy, "纯音乐", 3), Triple(R.id.tv_hot_more, "热门", 5), Triple(R.id.tv_new_more, "最新", 7))) {
            f.requireView().findViewById<View>(id).performClick()
            var i: Intent? = null
            // Waits until an intent is started and captures it.
            TestEnv.waitFor { shadowOf(a).nextStartedActivity?.also { i = it } != null }
            assertEquals(SongListActivity::class.java.name, i!!.component!!.className)
            assertEquals(title, i!!.getStringExtra("title"))
            assertEquals(n, MusicJsonConverter.stringToList(i!!.getStringExtra("songList"), MusicListResponse.Data::class.java).size)
        }
    }

    @Test fun searchRefusesEmptyAndOpensMatches() {
        val (a, f) = loaded()
        f.requireView().findViewById<View>(R.id.tv_search).performClick()
        val s = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // An empty keyword only toasts.
        s.findViewById<View>(R.id.tv_search_go).performClick()
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast())
        // A keyword opens a song list titled with it, holding the two matches.
        s.findViewById<EditText>(R.id.et_keyword).setText("阿凯")
        s.findViewById<View>(R.id.tv_search_go).performClick()
        var i: Intent? = null
        TestEnv.waitFor { shadowOf(s).nextStartedActivity?.also { i = it } != null }
        assertEquals("阿凯", i!!.getStringExtra("title"))
        assertEquals(2, MusicJsonConverter.stringToList(i!!.getStringExtra("songList"), MusicListResponse.Data::class.java).size)
    }

    @Test fun filingLineOpensFilingSite() {
        val (a, f) = loaded()
        // The filing line opens the filing site through ACTION_VIEW.
        f.requireView().findViewById<View>(R.id.tv_home_bah).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://beian.miit.gov.cn/", i.dataString)
    }

    @Test fun requestFailingAfterItsViewIsGoneLeavesTheAppRunning() {
        TestEnv.stopStub()
        var crash: Throwable? = null
        // The thread's handler is swapped to catch any uncaught exception, and put back in
        // finally.
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        // a server that takes connections and never answers: each call ends in a read timeout
        try {
            // The socket never calls accept, so connections wait in its backlog of 50 and the
            // app's reads time out.
            ServerSocket(18080, 50, InetAddress.getLoopbackAddress()).use {
                TestEnv.prepareMedia()
                AgreementStore.setAgreed(true)
                // This first screen is destroyed while its request is still pending.
                Robolectric.buildActivity(MusicPlayActivity::class.java).setup().pause().stop().destroy()
                val f = frag(Robolectric.buildActivity(MusicPlayActivity::class.java).setup().get())
                // the live screen's timeout comes after the closed one's
                TestEnv.waitFor(20000) { f.requireView().findViewById<View>(R.id.ll_no_network).visibility == View.VISIBLE }
            }
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
            TestEnv.startStub()
        }
        // No exception may escape from the destroyed screen's failed request.
        assertNull(crash)
    }

    @Test fun offlineShowsNoNetworkAndTryAgainLoadsOnceOnline() {
        // Saved so the connection can be restored later in the test.
        val online = ctx.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        cm.setActiveNetworkInfo(null)
        val f = frag(TestEnv.launchMain().get())
        val v = f.requireView()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.ll_no_network).visibility)
        // Offline, the refresh layout yc1 is hidden behind the no-network view.
        assertEquals(View.GONE, v.findViewById<View>(R.id.yc1).visibility)
        v.findViewById<View>(R.id.tv_try_again).performClick()
        // Retrying while still offline only toasts.
        assertEquals("请检查网络是否连接!", ShadowToast.getTextOfLatestToast())
        cm.setActiveNetworkInfo(online)
        // Advances the main looper a second so pending work runs before the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        v.findViewById<View>(R.id.tv_try_again).performClick()
        // Once online, the retry loads the first page and hides the no-network view.
        TestEnv.waitFor { rows(f, R.id.rcv_new_music) == 3 }
        assertEquals(View.GONE, v.findViewById<View>(R.id.ll_no_network).visibility)
    }
}
