/*
 * Hosts a tabbed home screen with a mini player bar that controls a bound `MusicService`. Three
 * tab fragments share one container: the first is created at start, the other two on their first
 * tap, and after that they are only hidden or shown. Playlists arrive as EventBus events and go to
 * the service binder, while the service reports pause and track changes back through
 * `playStateListener`, which updates the bar, spins the cover and posts `PausePlayEvent`.
 * `serviceBinder` stays null until the connection callback runs, so every `!!` use needs a live
 * connection. `initData` also asks for consent and checks for an app update.
 */
package com.music.player

import android.animation.ObjectAnimator
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentTransaction

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.model.bean.CurrentMusicEvent
import com.model.bean.MusicListResponse
import com.model.bean.MusicPlayingEvent
import com.model.bean.PausePlayEvent
import com.model.bean.PlayInfoEvent
import com.gyf.immersionbar.ImmersionBar
import com.talvitra.singing.changyin.R
import com.music.player.base.BaseActivity
import com.app.ui.mine.MineFragment
import com.app.ui.mine.RingtoneListFragment
import com.music.player.service.MusicService
import com.music.player.service.PlayerActivity
import com.music.player.wallpaper.WallpaperHomeFragment
import com.umeng.analytics.MobclickAgent

import lib.ext.ext.internals.ActivityLauncher

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import app.ui.dialog.PlaylistDialog
import musicapp.ext.util.buildPlayList
import musicapp.ext.util.runIfContextValid
import common.util.tools.MusicJsonConverter
import common.util.tools.SpUtils
import base.util.tools.VersionUtils
import base.util.tools.AppInfo
import base.widget.dialog.PromptDialog
import base.widget.dialog.UpdateDialog
import com.appdata.bean.ConfigData
import com.appdata.bean.ConfigRequest
import com.appdata.bean.VersionInfo
import com.google.gson.Gson
import com.ui.viewmodel.MainUpdateViewModel
import musicapp.ext.util.AgreementStore
import org.koin.androidx.viewmodel.ext.android.viewModel

class MusicPlayActivity : BaseActivity() {

    /**
     * Tab fragments stay null until they are created or recovered from the fragment manager; once
     * added they are hidden or shown, never removed here.
     */
    private var oneFragment: RingtoneListFragment? = null
    private var fiveFragment: MineFragment? = null
    /**
     * Starting at 0 means the first back press always shows the toast, because the current time
     * minus 0 is far over 2000.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Stays null until setupListeners runs, so the start and cancel helpers do nothing before
     * then.
     */
    private var rotateAnimator: ObjectAnimator? = null
    private val handler = Handler()
    /**
     * Set only in onServiceConnected; the event handlers and click handlers dereference it with
     * `!!`.
     */
    private var serviceBinder: MusicService.PlayerBinder? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            serviceBinder = service as MusicService.PlayerBinder
            // From here on the service's pause and track-change callbacks reach this activity.
            serviceBinder!!.addListener(playStateListener)
            
            // Fills the bar with whatever track the service already holds, instead of waiting for
            // the next track change.
            serviceBinder!!.getCurrentMusic()?.let { updateMusicInfo(it) }

            // A stored value of zero or below counts as unsaved, e.g. 0 applies 4212 while 2
            // applies 2.
            val savedMode = SpUtils.getInt("play_mode")
            // fall back to the default play mode when none is saved
            val modeToApply = if (savedMode > 0) savedMode else 4212
            serviceBinder?.setPlayMode(modeToApply)
        }

        // Android calls this when the connection is lost, not on unbindService; the field keeps
        // pointing at the old binder.
        override fun onServiceDisconnected(name: ComponentName) {
            serviceBinder?.removeListener(playStateListener)
        }
    }

    override fun getLayoutId() = R.layout.fragment_music

    /**
     * Resolved lazily through Koin on first access.
     */
    private val mainViewModel: MainUpdateViewModel by viewModel()

    override fun initData() {
        // Consent is asked until it has been given; refusing closes the app.
        if (!AgreementStore.isAgreed()) {
            val consent = PromptDialog(this, 1)
            // Confirming stores the agreement, so the dialog is skipped on later launches.
            consent.setListener(object : PromptDialog.OnPromptListener {
                override fun onConfirm() {
                    AgreementStore.setAgreed(true)
                    consent.dismiss()
                }

                override fun onCancel() {
                    consent.dismiss()
                    finish()
                }
            })
            consent.show()
        }
        // The observer is attached before the fetch and is tied to this activity's lifecycle, so
        // the result is delivered only while the activity is alive.
        mainViewModel.mainUpdate.observe(this) { showUpdate(it) }
        mainViewModel.fetchMainUpdate(ConfigRequest())
    }

    // Opens the update dialog when the app server names a newer version.
    private fun showUpdate(data: ConfigData) {
        // Any missing piece, such as a status other than 1, an empty config value, unparsable JSON
        // or a null versionId, ends the check silently.
        if (data.status != 1 || data.configValue.isNullOrEmpty()) return
        val info = Gson().fromJson(data.configValue, VersionInfo::class.java) ?: return
        val versionId = info.versionId ?: return
        // A missing body or URL becomes an empty string, and a missing mustUpdate means the update
        // is optional.
        if (VersionUtils.needUpdate(AppInfo.getVersionName(), versionId)) {
            UpdateDialog(this, versionId, info.versionBody ?: "", info.downloadUrl ?: "", info.mustUpdate ?: false).show()
        }
    }

    /**
     * onPause shows the play icon and freezes the cover. onTrackChanged treats the new track as
     * playing. Both post `PausePlayEvent` so that other subscribers can refresh. Progress ticks
     * are ignored.
     */
    val playStateListener: MusicService.PlaybackListener = object : MusicService.PlaybackListener {
        override fun onPause() {
            cancelRotateAnimation()
            findViewById<AppCompatImageView>(R.id.im_state).setImageResource(R.mipmap.play)
            EventBus.getDefault().post(PausePlayEvent())
        }

        override fun onTrackChanged(item: MusicListResponse.Data) {
            startRotateAnimation()
            findViewById<AppCompatImageView>(R.id.im_state).setImageResource(R.mipmap.stop_play)
            updateMusicInfo(item)
            EventBus.getDefault().post(PausePlayEvent())
        }

        override fun onProgress(current: Long, total: Long) {}
    }

    fun updateMusicInfo(bean: MusicListResponse.Data) {
        findViewById<AppCompatTextView>(R.id.tv_music_name).text = bean.title
        findViewById<AppCompatTextView>(R.id.tv_music_band).text = bean.singer

        // Using the application context ties the load to the app lifecycle, not to this activity.
        // The placeholder covers both loading and failure, and the circle crop matches the
        // rotating disc.
        Glide.with(applicationContext)
            .load(bean.imgurl)
            .placeholder(R.mipmap.music_start_bg)
            .error(R.mipmap.music_start_bg)
            .apply(RequestOptions().transform(CircleCrop()))
            .into(findViewById<AppCompatImageView>(R.id.im_music_image))
    }

    /**
     * Restores the last track saved as JSON under `currentMusic`. It hands the service a playlist
     * built around that track without starting playback and shows the bar. With nothing saved, the
     * bar is hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: CurrentMusicEvent) {
        val currentMusicStr = SpUtils.getString("currentMusic")
        
        if (currentMusicStr != null && currentMusicStr.isNotEmpty()) {
            val currentMusic = MusicJsonConverter.fromJson(
                currentMusicStr,
                MusicListResponse.Data::class.java
            ) as MusicListResponse.Data

            println("对象bean$currentMusicStr")

            // The returned position is the index the service treats as current within the returned
            // list.
            val playList = buildPlayList(currentMusic, info.mList)
            serviceBinder!!.setPlaylist(playList.position, playList.mList)

            findViewById<RelativeLayout>(R.id.rl_music_info).visibility = View.VISIBLE
            updateMusicInfo(currentMusic)
        } else {
            findViewById<RelativeLayout>(R.id.rl_music_info).visibility = View.GONE
        }
    }

    /**
     * When isStop is false, the event's list replaces the playlist and plays from the built
     * position. When it is true, the current track is only toggled. In both cases the bar is made
     * visible first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: PlayInfoEvent) {
        if (findViewById<RelativeLayout>(R.id.rl_music_info).visibility == View.GONE) {
            findViewById<RelativeLayout>(R.id.rl_music_info).visibility = View.VISIBLE
        }

        if (!info.isStop) {
            val playList = buildPlayList(info.current, info.musicNewList)
            serviceBinder!!.setPlaylistAndPlay(playList.position, playList.mList)
        } else {
            serviceBinder!!.togglePlayPause()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyUp(keyCode, event)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Matched by unregister in onDestroy; without it, the `@Subscribe` handlers never receive
        // events.
        EventBus.getDefault().register(this)

        // Tab fragments restored after a recreation are taken over, so none is added twice.
        oneFragment = supportFragmentManager.fragments.filterIsInstance<RingtoneListFragment>().firstOrNull()
        fiveFragment = supportFragmentManager.fragments.filterIsInstance<MineFragment>().firstOrNull()
        fourFragment = supportFragmentManager.fragments.filterIsInstance<WallpaperHomeFragment>().firstOrNull()
        // Only the first tab is created eagerly, since setupDefaultTab dereferences it with `!!`;
        // the others wait for their first tap.
        if (oneFragment == null) {
            oneFragment = RingtoneListFragment()
        }

        setupDefaultTab()
        setupTabClickListeners()
        setupListeners()
    }


    fun setupListeners() {
        // Turns the cover a full 360 degrees every 10 seconds, repeating without end. cancel
        // leaves it at its current angle, but start begins again from 0.
        rotateAnimator = ObjectAnimator.ofFloat(
            findViewById<AppCompatImageView>(R.id.im_music_image),
            "rotation",
            0f, 360f
        ).apply {
            duration = 10000
            repeatCount = ObjectAnimator.INFINITE
        }

        findViewById<RelativeLayout>(R.id.rl_music_info).setOnClickListener { view ->
            onMusicInfoClick(this, view)
        }

        findViewById<AppCompatImageView>(R.id.im_state).setOnClickListener { view ->
            onStateClick(this, view)
        }

        findViewById<AppCompatImageView>(R.id.im_list).setOnClickListener { view ->
            onListClick(this, view)
        }

        // Starting the service before binding keeps it running apart from the binding; onDestroy
        // both unbinds and stops it.
        val serviceIntent = Intent(this, MusicService::class.java)
        startService(serviceIntent)
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE)
    }


    /**
     * Opens the playlist dialog on the service's current list. Choosing an entry rebuilds the list
     * around that track, plays it, and then posts the track the service now reports as current,
     * with its play state.
     */
    private fun onListClick(activity: MusicPlayActivity, view: View) {
        activity.runIfContextValid {
            val binder = serviceBinder!!
            val playlist = serviceBinder!!.getPlaylist()
            val dialog = PlaylistDialog(this, binder, playlist)
            dialog.show()

            dialog.onItemSelected = { position, music ->
                val dialogBinder = dialog.binder!!
                val list = dialogBinder.getPlaylist()
                val playList = activity.buildPlayList(music, list)
                dialogBinder.setPlaylistAndPlay(playList.position, playList.mList)

                EventBus.getDefault().post(
                    MusicPlayingEvent(dialogBinder.getCurrentMusic()!!, dialogBinder.isPlaying())
                )
            }
        }
    }

    /**
     * The posted flag is the negation of the state before the toggle, so it announces the coming
     * state. For example, while playing, false is posted and then playback pauses.
     */
    private fun onStateClick(activity: MusicPlayActivity, view: View) {
        activity.runIfContextValid {
            EventBus.getDefault().post(
                MusicPlayingEvent(
                    serviceBinder!!.getCurrentMusic()!!,
                    !serviceBinder!!.isPlaying()
                )
            )
            serviceBinder!!.togglePlayPause()
        }
    }

    private fun onMusicInfoClick(activity: MusicPlayActivity, view: View) {
        // Opens the full player screen with no extras.
        ActivityLauncher.startActivity(
            activity,
            PlayerActivity::class.java,
            emptyArray()
        )
    }

    fun startRotateAnimation() {
        rotateAnimator?.start()
    }

    fun cancelRotateAnimation() {
        rotateAnimator?.cancel()
    }

    /**
     * Clears all three tabs to unselected, gray text and the off icons, so each click handler has
     * to highlight only its own tab.
     */
    fun resetTabs() {
        findViewById<LinearLayout>(R.id.ll_one).isSelected = false
        findViewById<LinearLayout>(R.id.ll_four).isSelected = false
        findViewById<LinearLayout>(R.id.ll_five).isSelected = false

        val normalColor = resources.getColor(R.color.gray_999)
        findViewById<TextView>(R.id.tv_one).setTextColor(normalColor)
        findViewById<TextView>(R.id.tv_four).setTextColor(normalColor)
        findViewById<TextView>(R.id.tv_five).setTextColor(normalColor)

        findViewById<ImageView>(R.id.iv_one).setImageResource(R.mipmap.tl_top_one)
        findViewById<ImageView>(R.id.iv_four).setImageResource(R.mipmap.tl_top_four)
        findViewById<ImageView>(R.id.iv_five).setImageResource(R.mipmap.tl_top_five)
    }

    /**
     * Each tap handler returns early when its tab is already selected. Otherwise it hides all
     * tabs, resets them, sets the status bar font, adds its fragment on first use or shows it,
     * highlights its tab, and commits once at the end.
     */
    companion object {
        private fun onFourClick(activity: MusicPlayActivity, view: View) {
            if (activity.findViewById<LinearLayout>(R.id.ll_four).isSelected) return

            val transaction = activity.supportFragmentManager.beginTransaction()
            activity.hideFragments(transaction)
            activity.resetTabs()

            // Only this tab asks for dark status bar text; the other two ask for light text.
            ImmersionBar.with(activity).statusBarDarkFont(true).init()

            var fourFragment = activity.fourFragment
            if (fourFragment == null) {
                fourFragment = WallpaperHomeFragment()
                activity.fourFragment = fourFragment
                transaction.add(R.id.fragment_container, fourFragment)
            } else {
                transaction.show(fourFragment)
            }

            val selectedColor = activity.resources.getColor(R.color.my_red)
            activity.findViewById<TextView>(R.id.tv_four).setTextColor(selectedColor)
            activity.findViewById<ImageView>(R.id.iv_four).setImageResource(R.mipmap.tl_top_four_on)
            activity.findViewById<LinearLayout>(R.id.ll_four).isSelected = true

            transaction.commit()
        }

        private fun onFiveClick(activity: MusicPlayActivity, view: View) {
            if (activity.findViewById<LinearLayout>(R.id.ll_five).isSelected) return

            val transaction = activity.supportFragmentManager.beginTransaction()
            activity.hideFragments(transaction)
            activity.resetTabs()

            // Records an analytics event keyed `mine` on each switch to this tab.
            MobclickAgent.onEvent(activity, "mine")

            ImmersionBar.with(activity).statusBarDarkFont(false).init()

            var fiveFragment = activity.fiveFragment
            if (fiveFragment == null) {
                fiveFragment = MineFragment()
                activity.fiveFragment = fiveFragment
                transaction.add(R.id.fragment_container, fiveFragment)
            } else {
                transaction.show(fiveFragment)
            }

            val selectedColor = activity.resources.getColor(R.color.my_red)
            activity.findViewById<TextView>(R.id.tv_five).setTextColor(selectedColor)
            activity.findViewById<ImageView>(R.id.iv_five).setImageResource(R.mipmap.tl_top_five_on)
            activity.findViewById<LinearLayout>(R.id.ll_five).isSelected = true

            transaction.commit()
        }

        private fun onOneClick(activity: MusicPlayActivity, view: View) {
            if (activity.findViewById<LinearLayout>(R.id.ll_one).isSelected) return

            val transaction = activity.supportFragmentManager.beginTransaction()
            activity.hideFragments(transaction)
            activity.resetTabs()

            // Records an analytics event keyed `tax` on each switch to this tab.
            MobclickAgent.onEvent(activity, "tax")

            ImmersionBar.with(activity).statusBarDarkFont(false).init()

            var oneFragment = activity.oneFragment
            if (oneFragment == null) {
                oneFragment = RingtoneListFragment()
                activity.oneFragment = oneFragment
                transaction.add(R.id.fragment_container, oneFragment)
            } else {
                transaction.show(oneFragment)
            }

            val selectedColor = activity.resources.getColor(R.color.my_red)
            activity.findViewById<TextView>(R.id.tv_one).setTextColor(selectedColor)
            activity.findViewById<ImageView>(R.id.iv_one).setImageResource(R.mipmap.tl_top_one_on)
            activity.findViewById<LinearLayout>(R.id.ll_one).isSelected = true

            transaction.commit()
        }
    }

    /**
     * Runs from initView after the fragment fields are recovered, so a restored first tab is
     * already added and must not be added again.
     */
    fun setupDefaultTab() {
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .init()

        val transaction = supportFragmentManager.beginTransaction()
        // A first tab restored after a recreation is shown with the other tabs hidden.
        if (oneFragment!!.isAdded) {
            hideFragments(transaction)
            transaction.show(oneFragment!!).commit()
        } else {
            transaction.add(R.id.fragment_container, oneFragment!!).commit()
        }

        // The first tab is highlighted directly, without resetTabs.
        findViewById<TextView>(R.id.tv_one).setTextColor(resources.getColor(R.color.my_red))
        findViewById<ImageView>(R.id.iv_one).setImageResource(R.mipmap.tl_top_one_on)
        findViewById<LinearLayout>(R.id.ll_one).isSelected = true
    }

    private var fourFragment: WallpaperHomeFragment? = null

    /**
     * Only fragments that exist are hidden; tabs not yet opened are null and skipped.
     */
    fun hideFragments(transaction: FragmentTransaction) {
        oneFragment?.let { transaction.hide(it) }
        fiveFragment?.let { transaction.hide(it) }
        fourFragment?.let { transaction.hide(it) }
    }

    private fun setupTabClickListeners() {
        findViewById<LinearLayout>(R.id.ll_one).setOnClickListener { view -> onOneClick(this, view) }
        findViewById<LinearLayout>(R.id.ll_four).setOnClickListener { view -> onFourClick(this, view) }
        findViewById<LinearLayout>(R.id.ll_five).setOnClickListener { view -> onFiveClick(this, view) }
    }

    override fun onBackPressed() {
        // Example: a press at 10000 ms with the last press at 0 shows the toast and stores 10000.
        // A press at 11500 ms is 1500 apart and finishes the activity. A press at 12500 ms instead
        // would be 2500 apart and show the toast again.
        val currentTime = System.currentTimeMillis()
        // a second press within two seconds exits
        if (currentTime - lastBackPressTime > 2000) {
            Toast.makeText(this, "请再按一次退出程序", Toast.LENGTH_SHORT).show()
            lastBackPressTime = currentTime
        } else {
            runIfContextValid {
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops EventBus from delivering events to this activity once it is destroyed.
        EventBus.getDefault().unregister(this)
        handler.removeCallbacksAndMessages(null)
        // Stops the endless rotation, which would otherwise keep running.
        cancelRotateAnimation()
        // Unbinding and then stopping the service ends playback together with this activity.
        // The listener is removed first, since another binding can keep the service running.
        serviceBinder?.removeListener(playStateListener)
        unbindService(serviceConnection)
        stopService(Intent(this, MusicService::class.java))
    }
}
