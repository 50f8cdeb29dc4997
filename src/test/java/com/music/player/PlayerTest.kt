/*
 * Robolectric tests for the launcher MusicPlayActivity, the player page and the MusicService
 * behind them. launch starts StubServer, accepts the agreement and waits for the home list. It
 * creates the service through prepareMedia, so bindService hands out that service's binder. A song
 * is started by posting PlayInfoEvent, as the song list page does. Frames are paused and the
 * looper is driven by hand through idle and TestEnv.waitFor, so each check sees the state after
 * queued work and a chosen span of clock time. Service fields such as currentMusic, isPlayingNow,
 * playMode and listeners are read directly to verify what clicks and events did.
 */
package com.music.player

import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.dialog.AddToPlaylistDialog
import app.ui.dialog.PlaylistDialog
import com.app.ui.mine.RingtoneListFragment
import com.model.bean.MusicListResponse.Data
import com.model.bean.MusicPlayingEvent
import com.model.bean.PlayInfoEvent
import com.music.player.service.MusicService
import com.music.player.service.PlayerActivity
import com.music.player.wallpaper.WallpaperHomeFragment
import com.talvitra.singing.changyin.R
import common.util.tools.MusicJsonConverter
import common.util.tools.SpUtils
import musicapp.ext.util.readCollectMusic
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import testutil.AppTest
import testutil.TestEnv
import java.io.IOException
import java.time.Duration

class PlayerTest : AppTest() {
    /**
     * Ids s1 to s3, with covers and audio served by the local server, so image loads and playback
     * resolve without a network.
     */
    private val songs = (1..3).map { Data("s$it", "歌$it", "手$it", "http://127.0.0.1:18080/img/cover.png", "http://127.0.0.1:18080/media/tone.wav") }

    /** Frames only as the clock moves, so the endlessly turning cover does not keep the looper busy. */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Returns the resource id that the ImageView's drawable was created from, or -1 when the
     * drawable came from elsewhere, such as a loaded bitmap.
     */
    private fun icon(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

    /**
     * First runs everything already queued, then advances the paused clock by ms and runs what
     * became due. idle(0) only flushes pending work.
     */
    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /**
     * Reads the private rotateAnimator by reflection to tell whether the cover is spinning.
     */
    private fun turning(activity: MusicPlayActivity) = (MusicPlayActivity::class.java.getDeclaredField("rotateAnimator")
        .apply { isAccessible = true }.get(activity) as ObjectAnimator).isRunning

    /**
     * Kept as a controller so tests can recreate or destroy the launcher after launch returns.
     */
    private lateinit var main: ActivityController<MusicPlayActivity>

    /** The launcher with its lists loaded and the real service bound; play: a song tapped on the song list page. */
    private fun launch(play: Data? = null): Pair<MusicPlayActivity, MusicService> {
        // The server must be up before setup, because the home lists are requested during
        // creation.
        TestEnv.startStub()
        val service = TestEnv.prepareMedia()
        musicapp.ext.util.AgreementStore.setAgreed(true)
        main = Robolectric.buildActivity(MusicPlayActivity::class.java).setup()
        val activity = main.get()
        // The new-music list fills only after its request answers, so this waits for at least one
        // row.
        TestEnv.waitFor { (activity.findViewById<RecyclerView>(R.id.rcv_new_music).adapter?.itemCount ?: 0) > 0 }
        // Optional: the event carries the tapped song and the whole list, with the flag false.
        if (play != null) EventBus.getDefault().post(PlayInfoEvent(play, false, songs))
        idle(0)
        return activity to service
    }

    /**
     * Tapping the mini bar must start PlayerActivity. That intent is then built for real, and 100
     * ms of clock lets its first updates run.
     */
    private fun openPlayer(activity: MusicPlayActivity): PlayerActivity {
        activity.findViewById<View>(R.id.rl_music_info).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get().also { idle(100) }
    }

    @Test
    fun startOpensRingtoneTabAndTabsSwitch() {
        val (activity, service) = launch()
        assertTrue(activity.findViewById<View>(R.id.ll_one).isSelected)
        assertEquals(MusicService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertTrue(shadowOf(activity.application).boundServiceConnections.isNotEmpty())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rl_music_info).visibility)
        activity.findViewById<View>(R.id.ll_four).performClick()
        idle(100)
        assertEquals(R.mipmap.tl_top_four_on, icon(activity.findViewById(R.id.iv_four)))
        assertEquals(R.mipmap.tl_top_one, icon(activity.findViewById(R.id.iv_one)))
        assertEquals(activity.getColor(R.color.my_red), activity.findViewById<TextView>(R.id.tv_four).currentTextColor)
        // A second click on the selected tab must reuse the fragment, so the count stays the same.
        val fragments = activity.supportFragmentManager.fragments.size
        activity.findViewById<View>(R.id.ll_four).performClick()
        idle(100)
        assertEquals(fragments, activity.supportFragmentManager.fragments.size)
        assertTrue(activity.supportFragmentManager.fragments.any { it is WallpaperHomeFragment && !it.isHidden })
        // The first back press only shows the exit prompt. The second finishes the activity and
        // leaves nothing playing.
        activity.onBackPressed()
        assertEquals("请再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertFalse(service.isPlayingNow)
    }

    @Test
    fun recreatedMainKeepsOneFragmentPerTab() {
        // Frames are turned back on for this test only.
        ShadowChoreographer.setPaused(false) // recreate() waits for the new window's frame
        launch()
        main.get().findViewById<View>(R.id.ll_four).performClick()
        idle(100)
        // After recreate, the restored fragments must keep their hidden states and must not be
        // added again. Switching tabs then swaps which of the two is hidden.
        main.recreate()
        idle(100)
        fun hidden() = main.get().supportFragmentManager.fragments
            .filter { it is RingtoneListFragment || it is WallpaperHomeFragment }.map { it.javaClass.simpleName to it.isHidden }
        assertEquals(listOf("RingtoneListFragment" to false, "WallpaperHomeFragment" to true), hidden())
        main.get().findViewById<View>(R.id.ll_four).performClick()
        idle(100)
        assertEquals(listOf("RingtoneListFragment" to true, "WallpaperHomeFragment" to false), hidden())
    }

    @Test
    fun closedScreensLeaveTheService() {
        val (activity, service) = launch(songs[0])
        activity.findViewById<View>(R.id.rl_music_info).performClick()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        idle(100)
        // Two listeners are registered, the launcher's and the player page's. Destroying each
        // screen removes only its own, and destroying both empties the list.
        assertEquals(2, service.listeners.size)
        player.pause().stop().destroy()
        assertEquals(listOf(activity.playStateListener), service.listeners)
        main.pause().stop().destroy()
        assertTrue(service.listeners.isEmpty())
    }

    @Test
    fun restoresSavedSongWithoutSound() {
        // A previously saved current song, with no audio URL.
        SpUtils.put("currentMusic", MusicJsonConverter.toJson(Data("1007", "星河入梦", "竹林乐坊")))
        val (activity, service) = launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rl_music_info).visibility)
        assertEquals("星河入梦", activity.findViewById<TextView>(R.id.tv_music_name).text)
        assertEquals("1007", service.currentMusic.id)
        // The service also holds 1006 and 1008, which the saved entry alone did not contain, and
        // it does not start playing.
        assertEquals(listOf("1006", "1007", "1008"), service.playlist.map { it.id })
        assertFalse(service.isPlayingNow)
    }

    @Test
    fun tapToPlayShowsMiniBarAndListPlaysTappedRow() {
        val (activity, service) = launch(songs[0])
        assertTrue(service.isPlayingNow)
        assertEquals("手1", activity.findViewById<TextView>(R.id.tv_music_band).text)
        assertEquals(R.mipmap.stop_play, icon(activity.findViewById(R.id.im_state)))
        // While playing, the state icon shows stop_play and the cover animator runs. Pausing flips
        // both.
        assertTrue(turning(activity))
        activity.findViewById<View>(R.id.im_state).performClick()
        assertFalse(service.isPlayingNow)
        assertEquals(R.mipmap.play, icon(activity.findViewById(R.id.im_state)))
        assertFalse(turning(activity))
        // With the flag true, the posted song s3 does not become current; playback resumes on s1.
        EventBus.getDefault().post(PlayInfoEvent(songs[2], true, songs))
        idle(0)
        assertTrue(service.isPlayingNow)
        assertEquals("s1", service.currentMusic.id)

        val events = mutableListOf<MusicPlayingEvent>()
        // Catches the MusicPlayingEvent that the playlist dialog's tap should post.
        val subscriber = object { @Subscribe fun on(e: MusicPlayingEvent) { events.add(e) } }
        EventBus.getDefault().register(subscriber)
        activity.findViewById<View>(R.id.im_list).performClick()
        val dialog = ShadowDialog.getLatestDialog() as PlaylistDialog
        val list = dialog.findViewById<RecyclerView>(R.id.rc_list)
        // A dialog's RecyclerView is not laid out by the looper here, so it is measured and laid
        // out by hand before holders exist. After the tap this is repeated so the rows rebind with
        // the new selection.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertEquals(3, list.adapter!!.itemCount)
        assertTrue(list.findViewHolderForAdapterPosition(0)!!.itemView.isSelected)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("s2", service.currentMusic.id)
        assertTrue(service.isPlayingNow)
        assertEquals("s2", events.single().current.id)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertTrue(list.findViewHolderForAdapterPosition(1)!!.itemView.isSelected)
        assertFalse(list.findViewHolderForAdapterPosition(0)!!.itemView.isSelected)
    }

    @Test
    fun playerPageControls() {
        val (activity, service) = launch(songs[0])
        val player = openPlayer(activity)
        idle(1000)
        assertEquals("歌曲", player.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("歌1", player.findViewById<TextView>(R.id.tv_name).text)
        // The stub's cover, not the placeholder, on the mini bar and on the player page.
        TestEnv.waitFor { listOf(activity, player).all { icon(it.findViewById(R.id.im_music_image)) == -1 } }
        // SONG_MS is 3000, which shows as "00:03" and is the seekbar maximum.
        assertEquals("00:03", player.findViewById<TextView>(R.id.total_time).text)
        assertEquals(TestEnv.SONG_MS, player.findViewById<SeekBar>(R.id.seekbar).max)
        // From s1, previous wraps to the last song, s3, and next wraps back to s1.
        player.findViewById<View>(R.id.play_pre).performClick()
        assertEquals("s3", service.currentMusic.id)
        player.findViewById<View>(R.id.play_next).performClick()
        assertEquals("s1", service.currentMusic.id)
        player.findViewById<View>(R.id.play_or_pause).performClick()
        assertFalse(service.isPlayingNow)
        assertEquals(R.mipmap.play, icon(player.findViewById(R.id.play_or_pause)))

        // Sharing opens an ACTION_VIEW intent whose data is the song's audio URL.
        player.findViewById<View>(R.id.im_share).performClick()
        val share = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, share.action)
        assertEquals(songs[0].audiourl, share.dataString)
        player.findViewById<View>(R.id.im_add).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is AddToPlaylistDialog)
        player.findViewById<View>(R.id.playing_list).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is PlaylistDialog)
    }

    @Test
    fun playModeCyclesAndIsAppliedAtNextStart() {
        val (activity, service) = launch(songs[0])
        val player = openPlayer(activity)
        val mode = player.findViewById<View>(R.id.play_mode)
        // Each click must step to the next triple, and after the fourth the cycle is back at the
        // first. Every step is also written to play_mode.
        val expected = listOf(Triple(4313, "单曲循环", R.mipmap.mode_single), Triple(4414, "随机播放", R.mipmap.mode_shuffle),
            Triple(4212, "列表循环", R.mipmap.mode_list), Triple(4313, "单曲循环", R.mipmap.mode_single))
        for ((value, toast, image) in expected) {
            mode.performClick()
            assertEquals(value, service.playMode)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertEquals(image, icon(mode))
            assertEquals(value, SpUtils.getInt("play_mode"))
        }
        // A fresh service and launcher: the launcher must hand the stored 4313 to the new service.
        val next = TestEnv.prepareMedia()
        Robolectric.buildActivity(MusicPlayActivity::class.java).setup()
        idle(100)
        assertEquals(4313, next.playMode)
    }

    @Test
    fun collectTogglesHeartAndStore() {
        val (activity, _) = launch(songs[1])
        var player = openPlayer(activity)
        player.findViewById<View>(R.id.im_collect).performClick()
        assertEquals(R.mipmap.collect_on, icon(player.findViewById(R.id.im_collect)))
        // Collecting writes s2 to the store. A reopened page still shows the heart on, and
        // uncollecting leaves an empty JSON array.
        assertTrue(readCollectMusic().contains("\"s2\""))
        player = openPlayer(activity)
        assertEquals(R.mipmap.collect_on, icon(player.findViewById(R.id.im_collect)))
        player.findViewById<View>(R.id.im_collect).performClick()
        assertEquals(R.mipmap.collect_off, icon(player.findViewById(R.id.im_collect)))
        assertEquals("[]", readCollectMusic())
    }

    @Test
    fun emptyOrUnloadableListPlaysNothing() {
        // The player page is opened without any playlist. None of the controls starts playback,
        // but mode clicks still change the service mode.
        val service = TestEnv.prepareMedia()
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        idle(100)
        player.findViewById<View>(R.id.play_next).performClick()
        player.findViewById<View>(R.id.play_or_pause).performClick()
        repeat(2) { player.findViewById<View>(R.id.play_mode).performClick() }
        // Two clicks give 4414, the same two steps as in playModeCyclesAndIsAppliedAtNextStart.
        assertEquals(4414, service.playMode)
        player.findViewById<View>(R.id.play_pre).performClick()
        player.findViewById<View>(R.id.play_next).performClick()
        assertFalse(service.isPlayingNow)
        val lost = Data("x", "无声", "手", null, "http://127.0.0.1:18080/media/lost.wav")
        // ShadowMediaPlayer throws IOException when this URI is set as the data source. The
        // service must stay stopped, and the page must not show the song's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(player, Uri.parse(lost.audiourl)), IOException("not found"))
        service.binder.setPlaylistAndPlay(0, listOf(lost))
        assertFalse(service.isPlayingNow)
        assertFalse(player.findViewById<TextView>(R.id.tv_name).text == lost.title)
    }

    @Test
    fun songEndReplaysInSingleLoopElseNext() {
        val service = TestEnv.prepareMedia()
        // Starts at index 2 (s3). One song length plus 100 ms lets the completion fire, and
        // playback moves on, wrapping to s1.
        service.binder.setPlaylistAndPlay(2, songs)
        idle(TestEnv.SONG_MS + 100L)
        assertEquals("s1", service.currentMusic.id)
        // After 4313 is set, the same wait ends s1 and starts it again, still playing.
        service.binder.setPlayMode(4313)
        idle(TestEnv.SONG_MS + 100L)
        assertEquals("s1", service.currentMusic.id)
        assertTrue(service.isPlayingNow)
        // After 4414, which song comes next is not fixed, so only membership in the list is
        // checked.
        service.binder.setPlayMode(4414)
        service.binder.playNext()
        assertTrue(service.currentMusic in songs)
    }
}
