/*
 * Adds to the song row a shown delete icon, routed to the adapter's child-click listener, and a
 * play button that reports position, item and isCollect false to OnPlayListener.
 */
package com.song.adapter

import android.app.Activity
import android.view.View

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.model.bean.MusicListResponse
import com.talvitra.singing.changyin.R
import com.widget.adapter.HotMusicAdapter

/** Song rows with a play button and a delete icon (a child click of the adapter). */
class SongListAdapter(activity: Activity) : HotMusicAdapter() {
    private var listener: OnPlayListener? = null

    init {
        addChildClickViewIds(R.id.iv_delete)
    }

    fun setPlayListener(listener: OnPlayListener) {
        this.listener = listener
    }

    override fun convert(holder: BaseViewHolder, item: MusicListResponse.Data) {
        super.convert(holder, item)
        holder.setGone(R.id.iv_delete, false)
        holder.getView<View>(R.id.iv_play).setOnClickListener {
            // Position comes from the item at tap time, so moved rows report their current index;
            // without a listener the tap is ignored.
            listener?.onPlay(getItemPosition(item), item, false)
        }
    }

    interface OnPlayListener {
        fun onPlay(position: Int, bean: MusicListResponse.Data, isCollect: Boolean)
    }
}
