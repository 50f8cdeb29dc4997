/*
 * Binds MusicListResponse.Data into ring_item_song rows: HotMusicAdapter sets title, singer and a
 * stop or play icon, and NewMusicAdapter adds nothing to it. The icon reflects isPlaying only at
 * bind time, so a changed flag shows once the row is bound again.
 */
package com.widget.adapter

import android.app.Activity

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.model.bean.MusicListResponse
import com.talvitra.singing.changyin.R

/** A song row: title, singer, and a play or stop icon by isPlaying. */
open class HotMusicAdapter : BaseQuickAdapter<MusicListResponse.Data, BaseViewHolder>(R.layout.ring_item_song) {
    override fun convert(holder: BaseViewHolder, item: MusicListResponse.Data) {
        holder.setText(R.id.tv_name, item.title)
            .setText(R.id.tv_singer, item.singer)
            .setImageResource(R.id.iv_play, if (item.isPlaying) R.mipmap.stop_play else R.mipmap.play)
    }
}

class NewMusicAdapter(activity: Activity) : HotMusicAdapter()
