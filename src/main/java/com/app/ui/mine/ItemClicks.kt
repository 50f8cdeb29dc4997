package com.app.ui.mine

import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.model.bean.MusicListResponse

class HotItemClick(private val fragment: RingtoneListFragment) : OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        fragment.playRow(adapter, position, 2)
    }
}

class NewItemClick(private val fragment: RingtoneListFragment) : OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        fragment.playRow(adapter, position, 0)
    }
}

/**
 * Plays the row in the fragment's player, or stops it when it is the row playing. The row that
 * was playing is cleared through onCompletion, which still reads the old listType and index.
 */
private fun RingtoneListFragment.playRow(adapter: BaseQuickAdapter<*, *>, position: Int, type: Int) {
    val item = adapter.getItem(position) as MusicListResponse.Data
    val p = player ?: return
    val stop = item.isPlaying
    if (p.isPlaying) {
        p.stop()
        isPrepared = false
        onCompletion(p)
    }
    item.isPlaying = !stop
    adapter.notifyDataSetChanged()
    if (stop) return
    p.reset()
    p.setDataSource(item.audiourl)
    p.prepare()
    p.start()
    isPrepared = true
    listType = type
    if (type == 2) hotIndex = position else newIndex = position
    p.setOnCompletionListener(this)
}
