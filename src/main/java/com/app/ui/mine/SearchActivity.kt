package com.app.ui.mine

import android.view.View
import android.widget.EditText

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import base.util.tools.ToastUtils
import com.model.bean.MusicListResponse
import com.music.player.base.BaseActivity
import com.net.core.ApiService
import com.net.core.RetrofitManager
import com.talvitra.singing.changyin.R
import common.util.tools.MusicJsonConverter
import kotlinx.coroutines.launch
import lib.ext.ext.internals.ActivityLauncher

/** Loads songs from the content server, then opens the song list page with them. */
fun FragmentActivity.openSongs(title: String, type: String, load: suspend ApiService.() -> MusicListResponse) {
    lifecycleScope.launch {
        try {
            val songs = RetrofitManager(2).apiService.load().data ?: mutableListOf()
            ActivityLauncher.startActivity(this@openSongs, SongListActivity::class.java,
                arrayOf("title" to title, "type" to type, "songList" to MusicJsonConverter.toJson(songs)))
        } catch (e: Exception) {
            ToastUtils.show("请检查网络是否连接!")
        }
    }
}

class SearchAction(private val fragment: RingtoneListFragment) : () -> Unit {
    override fun invoke() = ActivityLauncher.startActivity(fragment.requireActivity(), SearchActivity::class.java)
}

class SearchActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.ring_activity_search

    override fun initView() {
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_search_go).setOnClickListener {
            val keyword = findViewById<EditText>(R.id.et_keyword).text.toString().trim()
            if (keyword.isEmpty()) {
                ToastUtils.show("请输入搜索内容")
            } else {
                openSongs(keyword, "search") { searchMusic(hashMapOf("keyword" to keyword, "px" to 0, "ps" to 50)) }
            }
        }
    }
}
