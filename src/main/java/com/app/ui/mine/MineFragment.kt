package com.app.ui.mine

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.widget.dialog.PromptDialog
import base.widget.dialog.UpdateDialog
import com.app.ui.base.BaseFragment
import com.appdata.bean.ConfigRequest
import com.model.bean.MusicListResponse
import com.musicui.adapter.PlaylistAdapter
import com.talvitra.singing.changyin.R
import common.util.tools.MusicJsonConverter
import common.util.tools.StatusBarUtils
import kotlinx.coroutines.launch
import lib.ext.ext.internals.ActivityLauncher
import musicapp.ext.util.readCollectMusic
import musicapp.ext.util.readSongList
import musicapp.ext.util.runIfContextValid

class MineFragment : BaseFragment() {
    var promptDialog: PromptDialog? = null
    var updateDialog: UpdateDialog? = null
    private val adapter by lazy { PlaylistAdapter(requireActivity()) }

    override fun getLayoutId(): Int = R.layout.mine_fragment

    override fun initView() {
        StatusBarUtils.transparentStatusBar(requireActivity(), requireView().findViewById(R.id.rl_top))
        requireView().findViewById<RecyclerView>(R.id.mine_rv).let {
            it.layoutManager = LinearLayoutManager(requireActivity())
            it.adapter = adapter
        }
        adapter.setOnItemClickListener { _, _, position ->
            val list = adapter.getItem(position)
            openSongList("song", list.name ?: "", position, MusicJsonConverter.toJson(list.data))
        }
        row(R.id.mine_collect) { openSongList("collect", "我的收藏", 0, readCollectMusic()) }
        row(R.id.mine_feedback, MineAdapterStartAction(this))
        row(R.id.mine_update) { lifecycleScope.launch(block = CheckVersionTask(ConfigRequest(), this)) }
        row(R.id.mine_user, UserAgreementAction(this))
        row(R.id.mine_sdk, SdkListAgreementAction(this))
        row(R.id.mine_info, PersonalInfoAgreementAction(this))
        row(R.id.mine_playing, OpenPageAction(this))
        row(R.id.mine_withdraw, ShowDialogAction(this))
    }

    private fun row(id: Int, action: () -> Unit) =
        requireView().findViewById<View>(id).setOnClickListener { requireActivity().runIfContextValid(action) }

    private fun openSongList(type: String, title: String, index: Int, json: String) =
        ActivityLauncher.startActivity(requireActivity(), SongListActivity::class.java,
            arrayOf("type" to type, "title" to title, "index" to index, "songList" to json))

    override fun reloadData() {
        adapter.setList(MusicJsonConverter.stringToList(readSongList(), MusicListResponse::class.java))
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) reloadData()
    }

    override fun onResume() {
        super.onResume()
        reloadData()
    }
}
