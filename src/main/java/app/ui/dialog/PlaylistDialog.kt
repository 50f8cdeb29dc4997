/*
 * Bottom dialog listing a song queue through SongAdapter, which also receives the player binder.
 * Row taps go to onItemSelected with their position and song. initView registers the dialog with
 * EventBus and dismissal unregisters it, so while it is open each PausePlayEvent redraws the rows
 * on the main thread.
 */
package app.ui.dialog

import android.animation.AnimatorSet
import android.content.Context
import android.view.Gravity
import androidx.recyclerview.widget.LinearLayoutManager
import com.musicui.adapter.SongAdapter
import com.model.bean.MusicListResponse
import com.model.bean.PausePlayEvent
import com.talvitra.singing.changyin.R
import com.music.player.service.MusicService
import kotlinx.android.synthetic.main.dlg_music_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PlaylistDialog(
    var mContext: Context,
    var binder: MusicService.PlayerBinder?,
    var musicList: MutableList<MusicListResponse.Data>
) : BaseDialog(mContext) {
    override val dimAmount: Float
        get() = 1f
    override val layoutId: Int
        get() = R.layout.dlg_music_list

    override val enterAnimator: AnimatorSet?
        get() = null
    override val exitAnimator: AnimatorSet?
        get() = null

    /**
     * The caller sets this before a tap; while it is null, row taps do nothing.
     */
    var onItemSelected: ((Int, MusicListResponse.Data) -> Unit)? = null

    var songAdapter: SongAdapter? = null

    override fun initView() {
        EventBus.getDefault().register(this)
        window?.setGravity(Gravity.BOTTOM)
        setCanceledOnTouchOutside(true)

        rc_list.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        songAdapter = SongAdapter(mContext, binder)
        rc_list.adapter = songAdapter
        songAdapter?.setData(musicList)
        songAdapter?.setOnSongItemListener(object : SongAdapter.OnSongItemListener{
            override fun onItemClick(position: Int, bean: MusicListResponse.Data) {
                onItemSelected?.invoke(position, bean)
            }

            // Row action taps are ignored in this dialog.
            override fun onItemAction(position: Int, bean: MusicListResponse.Data) {
            }
        })
        // The tv_empty view only closes the dialog.
        tv_empty.setOnClickListener{
            dismiss()
        }
        // Pairs with the register call above, so the bus stops delivering events to this dialog
        // once it is dismissed.
        setOnDismissListener {
            EventBus.getDefault().unregister(this)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: PausePlayEvent) {
        // Rebinds every row whenever playback is paused or resumed.
        songAdapter?.notifyDataSetChanged()
    }


}
