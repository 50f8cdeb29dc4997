/*
 * Shows a bottom dialog that adds the given song to one of the saved playlists, or creates a new
 * empty playlist. initView reads the saved playlist JSON into playlists and shows it in the
 * adapter. Tapping a row appends the song unless one with the same id is already there, then saves
 * every playlist and closes. The add row opens a name dialog whose callback reloads storage,
 * appends the new playlist, then saves and shows it. Because the click handler writes back by row
 * position, playlists must stay in the same order as the adapter rows.
 */
package app.ui.dialog

import android.animation.AnimatorSet
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import androidx.recyclerview.widget.LinearLayoutManager
import com.musicui.adapter.PlaylistAdapter
import com.model.bean.MusicListResponse
import com.talvitra.singing.changyin.R
import kotlinx.android.synthetic.main.dialog_add_to_playlist.*
import common.util.tools.MusicJsonConverter
import base.util.tools.ToastUtils
import musicapp.ext.util.readSongList
import musicapp.ext.util.saveSongList

class AddToPlaylistDialog(val activity: Activity, val data: MusicListResponse.Data) :
    BaseDialog(activity) {
    var adapter: PlaylistAdapter? = null
    /**
     * Row positions index into this list, so it is always the same list last given to the adapter;
     * it stays empty when nothing is saved.
     */
    var playlists: MutableList<MusicListResponse> = ArrayList()

    override val layoutId: Int
        get() = R.layout.dialog_add_to_playlist

    override val enterAnimator: AnimatorSet?
        get() = null
    override val exitAnimator: AnimatorSet?
        get() = null
    override val dimAmount: Float
        get() = 1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setGravity(Gravity.BOTTOM)
    }

    override fun initView() {
        rv_song_list.layoutManager = LinearLayoutManager(activity)
        adapter = PlaylistAdapter(activity)
        rv_song_list.adapter = adapter

        val songListJson = readSongList()
        // With no saved JSON the list and adapter stay empty, so only the add row and cancel do
        // anything.
        if (!songListJson.isNullOrEmpty()) {
            this.playlists =
                MusicJsonConverter.stringToList(
                    songListJson,
                    MusicListResponse::class.java
                )
            adapter?.setList(this.playlists)

        }

        adapter?.setOnItemClickListener { adapter, view, position ->
            val playlist = adapter.getItem(position) as MusicListResponse
            val list = playlist.data as MutableList<MusicListResponse.Data>
            // Songs are matched by id; on a match the labelled return leaves only this lambda, so
            // nothing is added, saved or dismissed and the dialog stays open.
            list.forEach {
                if (data.id == it.id) {
                    ToastUtils.show("该歌曲已在歌单中")
                    return@setOnItemClickListener
                }
            }
            list.add(data)
            playlist.data = list
            // Storage holds all playlists as one list, so the changed playlist is put back at its
            // row and the whole list is saved again.
            playlists[position] = playlist
            saveSongList(playlists)
            ToastUtils.show("添加成功")
            dismiss()
        }

        tv_cancel.setOnClickListener {
            dismiss()
        }

        rl_add.setOnClickListener {
            val playlistDialog = CreatePlaylistDialog(activity)
            playlistDialog.setOnPlaylistNameListener(object :
                CreatePlaylistDialog.OnPlaylistNameListener {
                override fun onName(name: String) {
                    val playlist =
                        MusicListResponse(mutableListOf(), name, "", "", 0,"", "", System.currentTimeMillis())
                    val songListJson = readSongList()
                    // Reloads storage first, so the new playlist is appended to the latest saved
                    // list and not only to the copy in memory; this dialog then stays open showing
                    // the new row.
                    if (!songListJson.isNullOrEmpty()) {
                        this@AddToPlaylistDialog.playlists =
                            MusicJsonConverter.stringToList(
                                songListJson,
                                MusicListResponse::class.java
                            )

                    }
                    this@AddToPlaylistDialog.playlists.add(playlist)
                    saveSongList(this@AddToPlaylistDialog.playlists)
                    adapter?.setList(this@AddToPlaylistDialog.playlists)

                }
            })
            playlistDialog.show()
        }
    }

}
