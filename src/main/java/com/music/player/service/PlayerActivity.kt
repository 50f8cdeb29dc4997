/*
 * Shows the now-playing screen and drives playback through a bound MusicService. initView binds
 * the service, and when the connection arrives the binder is stored and a PlaybackListener is
 * registered. The current track's title, artist, cover, play-mode icon and play/pause icon are
 * then filled in. From then on the listener repaints the screen on track changes, pauses and
 * progress ticks. Click handlers send commands back through the binder and post EventBus events so
 * other subscribers can follow. Favourites are a serialized list read with readCollectMusic and
 * written with saveCollectMusic; the collect button and updateCollectIcon share currentSong and
 * collected, and onDestroy removes the listener and unbinds.
 */
package com.music.player.service

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.model.bean.CollectChangedEvent
import com.model.bean.MusicListResponse
import com.model.bean.MusicPlayingEvent
import com.model.bean.PausePlayEvent
import com.talvitra.singing.changyin.R
import com.music.player.base.BaseActivity

import java.io.File

import org.greenrobot.eventbus.EventBus

import common.util.tools.ViewClickHelper
import common.util.tools.MusicJsonConverter
import common.util.tools.SpUtils
import base.util.tools.ToastUtils
import common.util.tools.StatusBarUtils
import musicapp.ext.util.buildPlayList
import musicapp.ext.util.checkActivityAndGroup
import musicapp.ext.util.readCollectMusic
import musicapp.ext.util.runIfActivityValid
import musicapp.ext.util.runIfContextValid
import musicapp.ext.util.saveCollectMusic
import app.tool.common.util.ext.TimeUtils
import app.tool.common.util.ext.ShareUtils
import app.ui.dialog.AddToPlaylistDialog
import app.ui.dialog.PlaylistDialog

class PlayerActivity : BaseActivity() {

    /**
     * Null until onServiceConnected runs; many handlers below force-unwrap it, so they assume the
     * connection has already arrived.
     */
    var serviceBinder: MusicService.PlayerBinder? = null
    /**
     * Track shown on screen; set on connection and refreshed from the binder by updateCollectIcon,
     * which also runs on every track change.
     */
    var currentSong: MusicListResponse.Data? = null
    /**
     * Whether currentSong is in the saved favourites; recomputed by updateCollectIcon and flipped
     * by the collect button.
     */
    var collected = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            name: ComponentName,
            service: IBinder
        ) {
            // The IBinder is cast straight to PlayerBinder, so a binder of any other type would
            // throw ClassCastException here.
            serviceBinder = service as MusicService.PlayerBinder
            // Registered here so that later track changes, pauses and progress updates reach this
            // screen.
            serviceBinder!!.addListener(playerListener)

            currentSong = serviceBinder!!.currentMusic

            // With no track loaded the seek bar is disabled so nothing can be sought, and the
            // labels and icons keep their layout defaults.
            if (currentSong == null) {
                findViewById<SeekBar>(R.id.seekbar).isEnabled = false
            } else {
                updateCollectIcon()
                findViewById<AppCompatTextView>(R.id.tv_name).text = currentSong?.title
                findViewById<AppCompatTextView>(R.id.tv_artist).text = currentSong?.singer
                // play modes: 4212 list loop, 4313 single loop, 4414 shuffle
                when (serviceBinder!!.playMode) {
                    4212 -> findViewById<ImageView>(R.id.play_mode).setImageResource(R.mipmap.mode_list)
                    4414 -> findViewById<ImageView>(R.id.play_mode).setImageResource(
                        R.mipmap.mode_shuffle
                    )

                    4313 -> findViewById<ImageView>(R.id.play_mode).setImageResource(
                        R.mipmap.mode_single
                    )

                    else -> findViewById<ImageView>(R.id.play_mode).setImageResource(R.mipmap.mode_list)
                }
                // The button image follows isPlaying at connection time: stop_play while playing,
                // play otherwise; onTrackChanged and onPause change it later.
                if (serviceBinder!!.isPlaying) {
                    findViewById<ImageView>(R.id.play_or_pause).setImageResource(R.mipmap.stop_play)
                } else {
                    findViewById<ImageView>(R.id.play_or_pause).setImageResource(R.mipmap.play)
                }
                // Transforms run in the given order: CenterCrop fills the view first, then
                // RoundedCorners rounds the cropped image with a 50 pixel radius.
                val options: RequestOptions = RequestOptions().transforms(
                    CenterCrop(),
                    RoundedCorners(50)
                )
                // Loading through applicationContext ties the request to the application rather
                // than this activity; the same image serves as placeholder while loading and as
                // the error image on failure.
                Glide.with(applicationContext).load(currentSong?.imgurl).placeholder(R.mipmap.music_start_bg).error(R.mipmap.music_start_bg).apply(
                    options
                )
                    .into(findViewById<AppCompatImageView>(R.id.im_music_image))
            }
        }

        // Android calls this only when the service connection is lost unexpectedly, not after
        // unbindService.
        override fun onServiceDisconnected(name: ComponentName) {
            serviceBinder!!.removeListener(playerListener)
        }
    }

    /**
     * Service callbacks that keep the screen in sync; each looks its views up with findViewById.
     */
    private val playerListener: MusicService.PlaybackListener = object : MusicService.PlaybackListener {
        override fun onTrackChanged(item: MusicListResponse.Data) {
            // updateCollectIcon reads currentMusic from the binder rather than item, so
            // currentSong and the favourite icon follow the service's current track.
            updateCollectIcon()
            findViewById<AppCompatTextView>(R.id.tv_name).text = item.title
            findViewById<AppCompatTextView>(R.id.tv_artist).text = item.singer
            findViewById<ImageView>(R.id.play_or_pause).setImageResource(R.mipmap.stop_play)
            val options: RequestOptions = RequestOptions().transforms(
                CenterCrop(),
                RoundedCorners(50)
            )
            Glide.with(applicationContext).load(item.imgurl).placeholder(R.mipmap.music_start_bg).error(R.mipmap.music_start_bg).apply(options)
                .into(
                    findViewById<AppCompatImageView>(R.id.im_music_image)
                )
            // PausePlayEvent is posted on both track change and pause, so subscribers refresh
            // their own play state in either case.
            EventBus.getDefault().post(PausePlayEvent())
        }

        override fun onPause() {
            findViewById<ImageView>(R.id.play_or_pause).setImageResource(R.mipmap.play)
            EventBus.getDefault().post(PausePlayEvent())
        }

        // The longs are cut to Int for the seek bar and passed unchanged to TimeUtils.formatTime,
        // so bar and labels share the service's unit; for example position 65000 and duration
        // 180000 give progress 65000 of max 180000.
        override fun onProgress(position: Long, duration: Long) {
            findViewById<SeekBar>(R.id.seekbar).max = duration.toInt()
            findViewById<AppCompatTextView>(R.id.total_time).text = TimeUtils.formatTime(duration)
            findViewById<AppCompatTextView>(R.id.current_time).text = TimeUtils.formatTime(position)
            // Setting progress also fires onProgressChanged below, which writes current_time again
            // from the same value.
            findViewById<SeekBar>(R.id.seekbar).progress = position.toInt()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_player
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the screen fills in only once
     * onServiceConnected arrives asynchronously.
     */
    override fun initView() {
        val rlTop = findViewById<RelativeLayout>(R.id.rl_top)
        StatusBarUtils.transparentStatusBar(this, rlTop)
        findViewById<TextView>(R.id.tv_title).text = "歌曲"
        val intent = Intent(this, MusicService::class.java)
        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
    }

    override fun initEvents(savedInstanceState: Bundle?) {
        SpUtils.put("isFirst1", true)
        SpUtils.put("isFirst2", true)

        checkActivityAndGroup(findViewById<FrameLayout>(R.id.fl_playing))

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackClick(it)
        }
        ViewClickHelper.setOnClick(findViewById<AppCompatImageView>(R.id.im_collect), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                runIfActivityValid({
                    // The state is flipped first, then the whole favourites list is rebuilt from
                    // storage, changed for currentSong, saved, and announced with
                    // CollectChangedEvent.
                    collected = !collected
                    var mList: MutableList<MusicListResponse.Data?> = ArrayList()

                    val listString: String? = readCollectMusic()

                    // A missing or empty stored string leaves mList as a new empty list, so the
                    // first favourite starts a fresh list.
                    if(listString != null && listString.length != 0) {
                        mList = MusicJsonConverter.stringToList(listString, MusicListResponse.Data::class.java)
                    }
                    if (collected) {
                        findViewById<AppCompatImageView>(R.id.im_collect)
                            .setImageResource(R.mipmap.collect_on)
                        if (currentSong != null) {
                            mList.add(currentSong)
                        }
                        ToastUtils.show("已收藏")
                    } else {
                        findViewById<AppCompatImageView>(R.id.im_collect).setImageResource(R.mipmap.collect_off)
                        // Removal matches by id, so every entry with that id goes; for example [A,
                        // B, A] with currentSong A becomes [B].
                        val newList: MutableList<MusicListResponse.Data?> = mList.filter { it?.id != currentSong?.id }.toMutableList()
                        mList = newList
                        ToastUtils.show("已取消收藏")
                    }
                    saveCollectMusic(mList)

                    EventBus.getDefault().post(CollectChangedEvent())
                })
            }
        })

        ViewClickHelper.setOnClick(findViewById<AppCompatImageView>(R.id.im_add), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
            runIfContextValid({
                // The dialog opens only while a track is loaded.
                if (currentSong != null) {
                    val addToPlaylistDialog = AddToPlaylistDialog(this@PlayerActivity, currentSong!!)
                    addToPlaylistDialog.show()
                }
            })
        }})

        ViewClickHelper.setOnClick(findViewById<AppCompatImageView>(R.id.im_share), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
            runIfActivityValid({
                // Reads currentMusic fresh from the binder, shadowing the field, so sharing uses
                // the track the service holds right now.
                val currentSong = serviceBinder!!.currentMusic

                if (currentSong != null) {
                    // Values that look like web URLs are opened as links; anything else is treated
                    // as a local path and shared as a File.
                    if (currentSong.audiourl.startsWith("http") || currentSong.audiourl.startsWith("https")) {
                        ShareUtils.openUrl(this@PlayerActivity, currentSong.audiourl)
                    } else {
                        ShareUtils.openFile(this@PlayerActivity, File(currentSong.audiourl))
                    }
                }
            })
        }})

        findViewById<ImageView>(R.id.play_mode).setOnClickListener {
            onPlayModeClick(it)
        }
        findViewById<ImageView>(R.id.play_pre).setOnClickListener {
            onPrevClick(
                    it
            )
        }
        findViewById<ImageView>(R.id.play_or_pause).setOnClickListener {
            onPlayPauseClick(it)
        }
        findViewById<ImageView>(R.id.play_next).setOnClickListener {
            onNextClick(it)
        }
        ViewClickHelper.setOnClick(findViewById<ImageView>(R.id.playing_list), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
            runIfContextValid({
                // When the binder or its playlist is null, the lambda returns early and no dialog
                // opens.
                val currentList = serviceBinder?.playlist ?: return@runIfContextValid
                val dialog = PlaylistDialog(this@PlayerActivity, serviceBinder!!, currentList)
                dialog.show()
                // The chosen item is merged into the playlist, which is then replaced. The event
                // assumes that setPlaylistAndPlay leaves a current track, since currentMusic is
                // force-unwrapped.
                dialog.onItemSelected = { position, bean ->
                    val result = buildPlayList(bean, dialog.binder!!.playlist)
                    dialog.binder!!.setPlaylistAndPlay(result.position, result.mList)
                    EventBus.getDefault().post(MusicPlayingEvent(dialog.binder!!.currentMusic!!, dialog.binder!!.isPlaying))
                }
            })
        }})

        // Dragging only updates the time label; the seek itself goes to the service when the
        // finger lifts, in onStopTrackingTouch.
        findViewById<SeekBar>(R.id.seekbar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    findViewById<AppCompatTextView>(R.id.current_time).text =
                        TimeUtils.formatTime(progress.toLong())
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // progress is in the unit of the duration last reported through onProgress,
                    // since that set the bar's max.
                    serviceBinder!!.seekTo(seekBar.progress)
                }
            })
    }

    /**
     * Cycles list loop to single loop to shuffle and back to list loop; each step sets the
     * binder's mode, swaps the icon, shows a toast and stores the new mode under "play_mode". Any
     * other value, including a null binder, changes nothing.
     */
    private fun onPlayModeClick(view: android.view.View) {
        // the callbacks passed below are empty; each mode change runs unconditionally
        when (serviceBinder?.playMode) {
            4212 -> {
                runIfContextValid({})
                serviceBinder!!.playMode = 4313
                ToastUtils.show("单曲循环")

                findViewById<ImageView>(R.id.play_mode).setImageResource(R.mipmap.mode_single)

                SpUtils.put("play_mode", 4313)
            }
            4313 -> {
                runIfContextValid({})
                serviceBinder!!.playMode = 4414
                ToastUtils.show("随机播放")

                findViewById<ImageView>(R.id.play_mode).setImageResource(R.mipmap.mode_shuffle)

                SpUtils.put("play_mode", 4414)
            }
            4414 -> {
                runIfContextValid({})
                serviceBinder!!.playMode = 4212
                ToastUtils.show("列表循环")

                findViewById<ImageView>(R.id.play_mode).setImageResource(R.mipmap.mode_list)

                SpUtils.put("play_mode", 4212)
            }
        }
    }

    private fun onPlayPauseClick(view: android.view.View) {
        runIfContextValid({
            // The event is posted before the toggle, so it carries the negated isPlaying, which is
            // the state after togglePlayPause. With no current track there is no event to post.
            serviceBinder?.currentMusic?.let { EventBus.getDefault().post(MusicPlayingEvent(it, !serviceBinder!!.isPlaying)) }
            serviceBinder?.togglePlayPause()
        })
    }

    private fun onBackClick(view: android.view.View) {
        finish()
    }

    /**
     * Previous and next are left to the service; the title, cover and icons change through
     * onTrackChanged when the service reports a new track.
     */
    private fun onPrevClick(view: android.view.View) {
        runIfContextValid({ serviceBinder?.playPrevious() })
    }

    private fun onNextClick(view: android.view.View) {
        runIfContextValid({ serviceBinder?.playNext() })
    }

    /**
     * The "isFirst" flag is stored as true each time the screen pauses, before super.onPause runs.
     */
    override fun onPause() {
        SpUtils.put("isFirst", true)
        super.onPause()
    }

    /**
     * Re-reads currentMusic from the binder into currentSong, then scans the stored favourites for
     * a matching id to set collected and the icon. The binder must already be connected. When
     * nothing is stored, collected and the icon keep their previous values.
     */
    fun updateCollectIcon() {
        currentSong = serviceBinder!!.currentMusic
        var mList: MutableList<MusicListResponse.Data?> = ArrayList()

        val listString: String? = readCollectMusic()

        if(listString != null && listString.isNotEmpty()) {
            mList = MusicJsonConverter.stringToList(listString, MusicListResponse.Data::class.java)
            collected = false

            // Any match sets collected to true, and later entries never reset it, so one matching
            // id anywhere in the list is enough.
            for (i in mList.indices) {
                if (currentSong?.id == mList[i]?.id) {
                    collected = true
                }
            }
            if (collected) {
                findViewById<AppCompatImageView>(R.id.im_collect).setImageResource(R.mipmap.collect_on)
            } else {
                findViewById<AppCompatImageView>(R.id.im_collect).setImageResource(R.mipmap.collect_off)
            }
        }
    }

    override fun onDestroy() {
        // The listener is removed and the service unbound, so the service no longer holds this
        // screen or calls back into it.
        serviceBinder?.removeListener(playerListener)
        // Pairs with bindService in initView; the listener is removed on the line above first,
        // while serviceBinder still points at the live binder.
        unbindService(serviceConnection)
        super.onDestroy()
    }
}
