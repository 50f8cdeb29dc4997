package com.musicui.adapter

import android.app.Activity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.model.bean.MusicListResponse
import com.talvitra.singing.changyin.R

class PlaylistAdapter(activity: Activity) :
    BaseQuickAdapter<MusicListResponse, BaseViewHolder>(R.layout.mine_item_playlist) {
    override fun convert(holder: BaseViewHolder, item: MusicListResponse) {
        holder.setText(R.id.tv_title, item.name).setText(R.id.mine_count, "${item.data?.size ?: 0}首")
    }
}
