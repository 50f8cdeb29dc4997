/*
 * Shows a list of songs passed in as JSON through the intent, lets the user play or delete
 * entries, and keeps the playing highlight in step with player events. initView reads the extras,
 * fills the shared songs list that backs the adapter, and wires the play and delete listeners.
 * Playing a song posts a PlayInfoEvent and opens PlayerActivity. Deletions are written back to
 * stored collection or song-list data, chosen by type. The EventBus registration made in initView
 * is undone in onDestroy, and both onEvent handlers update songs and refresh the adapter.
 */
package com.app.ui.mine

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.song.adapter.SongListAdapter
import com.model.bean.CollectChangedEvent
import com.model.bean.MusicListResponse
import com.model.bean.MusicPlayingEvent
import com.model.bean.PlayInfoEvent
import com.talvitra.singing.changyin.R
import com.music.player.base.BaseActivity
import com.music.player.service.PlayerActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import common.util.tools.MusicJsonConverter
import common.util.tools.SpUtils
import common.util.tools.StatusBarUtils
import musicapp.ext.util.checkActivityAndGroup
import musicapp.ext.util.readCollectMusic
import musicapp.ext.util.readSongList
import musicapp.ext.util.runIfContextValid
import musicapp.ext.util.saveCollectMusic
import musicapp.ext.util.saveSongList
import lib.ext.ext.internals.ActivityLauncher

class SongListActivity : BaseActivity() {
    override fun getLayoutId(): Int
        = R.layout.activity_song_list
    override fun initData() {
    }

    private var songAdapter: SongListAdapter? = null
    /**
     * Decides where deletions are saved: "collect" rewrites the collection and "song" rewrites one
     * saved song list. Any other value keeps deletions in memory only.
     */
    var type: String = ""
    public override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initView(savedInstanceState: Bundle?) {
        SpUtils.put("isFirst3", true)
        val fl: FrameLayout = findViewById<FrameLayout>(R.id.fl_songdetail)
        checkActivityAndGroup(fl)


        //透明状态栏
        val statusbar = findViewById<View>(R.id.rl_top)
        StatusBarUtils.transparentStatusBar(this, statusbar)
        StatusBarUtils.setLightStatusBar(this, false)

        // The two @Subscribe handlers below receive events only after this call, and onDestroy
        // unregisters to match.
        EventBus.getDefault().register(this)

        var title = intent.getStringExtra("title");
        var tv_title: TextView = findViewById<TextView>(R.id.tv_title)
        tv_title.setText(title)

        type = intent.getStringExtra("type") ?: ""
        // Defaults to 0 and selects which entry of the saved song lists a deletion rewrites.
        var index = intent.getIntExtra("index", 0)
        songs = MusicJsonConverter.stringToList(intent.getStringExtra("songList"), MusicListResponse.Data::class.java)
        // An empty list shows the fy_empty placeholder instead of the RecyclerView.
        if (songs.size == 0) {
            findViewById<RelativeLayout>(R.id.fy_empty).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_song_list).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.fy_empty).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rv_song_list).visibility = View.VISIBLE

        }

        findViewById<RecyclerView>(R.id.rv_song_list)!!.layoutManager = LinearLayoutManager(this)
        songAdapter = SongListAdapter(this)
        findViewById<RecyclerView>(R.id.rv_song_list)!!.adapter = songAdapter
        // Clears any isPlaying flags carried in the JSON, so no row is highlighted until a
        // MusicPlayingEvent arrives.
        for (i in songs.indices) {
            songs[i].isPlaying = false
        }
        songAdapter?.setList(songs)
        songAdapter!!.setPlayListener(object : SongListAdapter.OnPlayListener {
            override fun onPlay(position: Int, bean: MusicListResponse.Data, isCollect: Boolean) {
                runIfContextValid {
                    val playMusic = songs.get(position)
                    // Only a song that is not already marked playing resets the flags and posts a
                    // PlayInfoEvent with the whole list. Tapping the song already playing just
                    // reopens PlayerActivity.
                    if (!playMusic.isPlaying) {
                        for (i in songs.indices) {
                            songs[i].isPlaying = false
                        }
                        songs[position].isPlaying = true
                        songAdapter?.notifyDataSetChanged()
                        EventBus.getDefault().post(PlayInfoEvent(playMusic, false, songs))
                    }
                    ActivityLauncher.startActivity(this@SongListActivity, PlayerActivity::class.java)
                }
            }
        })
        // A child-view click deletes that row from the adapter and from songs, then persists the
        // result according to type.
        songAdapter?.setOnItemChildClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            val data = adapter.getItem(position) as MusicListResponse.Data
            songAdapter?.remove(data)
            songs.remove(data)
            if (type == "collect") {
                runIfContextValid { saveCollectMusic(songs) }
            } else if (type == "song") {
                runIfContextValid {
                    val music = readSongList()
                    if (music != null && !music.isNullOrEmpty()) {
                        // The saved value is a JSON array of MusicListResponse. The entry at index
                        // gets its data replaced with the remaining songs. For example, deleting
                        // one song from the three-song list at index 2 stores a two-song list at
                        // position 2.
                        var list = MusicJsonConverter.stringToList(music, MusicListResponse::class.java)
                        list.get(index).data = songs
                        saveSongList(list)
                    }
                }
            }
        }
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
    }
    private var songs: MutableList<MusicListResponse.Data> = ArrayList()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: MusicPlayingEvent) {
        // Every row is cleared first, and only rows whose id matches the current song take
        // info.isPlaying. A pause therefore leaves no row highlighted.
        for (entity in songs) {
            entity.isPlaying = false
            if (info.current.id == entity.id) {
                entity.isPlaying = info.isPlaying
            }
        }
        songAdapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        SpUtils.put("isFirst", true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: CollectChangedEvent) {
        // Only the collection view reloads. It replaces the songs reference, so later deletions
        // and play taps work on the reloaded list. An empty or missing stored value leaves the
        // current list unchanged.
        if (type == "collect") {
            val music = readCollectMusic()
            if (music != null && !music.isNullOrEmpty()) {
                songs = MusicJsonConverter.stringToList(music, MusicListResponse.Data::class.java)
                songAdapter?.setList(songs)
            }
        }
    }
}
