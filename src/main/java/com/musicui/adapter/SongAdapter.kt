package com.musicui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.model.bean.MusicListResponse
import com.music.player.service.MusicService
import com.talvitra.singing.changyin.R

/** Rows of the service's playlist; the binder's current song is marked. */
class SongAdapter(
    private val context: Context,
    private val binder: MusicService.PlayerBinder?
) : RecyclerView.Adapter<SongAdapter.Holder>() {
    private var list: List<MusicListResponse.Data> = emptyList()
    private var listener: OnSongItemListener? = null

    interface OnSongItemListener {
        fun onItemClick(position: Int, bean: MusicListResponse.Data)
        fun onItemAction(position: Int, bean: MusicListResponse.Data)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_song_title)
        val singer: TextView = view.findViewById(R.id.tv_song_singer)
    }

    fun setData(data: List<MusicListResponse.Data>) {
        list = data
        notifyDataSetChanged()
    }

    fun setOnSongItemListener(listener: OnSongItemListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_playing_song, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list[position]
        holder.title.text = bean.title
        holder.singer.text = bean.singer
        val current = binder?.currentMusic?.id == bean.id
        holder.title.setTextColor(ContextCompat.getColor(context, if (current) R.color.my_red else R.color.text_main))
        holder.itemView.isSelected = current
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.adapterPosition, bean) }
    }
}
