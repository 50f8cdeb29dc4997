/*
 * Shows two short lists of music items from a network API, a "hot" list and a "new" list, with
 * pull-to-refresh and load-more paging and a MediaPlayer whose play state is reflected in the
 * items. Loading is a chain: reloadData or a retry calls updateNetworkStatus, which calls
 * loadConfig, which fills the column ids and then calls loadMusicList to run two independent
 * requests. Refresh and load more go through updateNetworkView instead, which skips the config
 * request once hotColumnId is known. The shared state is page, the two item lists and the player.
 * MusicPlayingEvent messages and the lifecycle callbacks keep each item's isPlaying flag in step
 * with playback.
 */
package com.app.ui.mine

import android.graphics.Paint
import android.media.MediaPlayer
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.ads.core.loadGroup
import musicapp.ext.util.runIfContextValid
import com.app.ui.base.BaseFragment
import common.util.tools.StatusBarUtils
import com.common.core.LogUtil
import com.common.core.NetworkUtil
import common.util.tools.SpUtils
import common.util.tools.ViewClickHelper
import com.talvitra.singing.changyin.R
import com.model.bean.CurrentMusicEvent
import com.model.bean.MusicListResponse
import com.model.bean.MusicPlayingEvent
import com.net.core.RetrofitManager
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.widget.adapter.HotMusicAdapter
import com.widget.adapter.NewMusicAdapter

import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.TimeoutException

import javax.net.ssl.SSLHandshakeException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * onCompletion is also called directly from onHiddenChanged and onPause, to clear the playing flag
 * after a forced pause.
 */
class RingtoneListFragment : BaseFragment(), MediaPlayer.OnCompletionListener {

    /**
     * Set by loadConfig from the column config. Only hotColumnId and newColumnId are sent as
     * request ids. The other three are only stored, and each holds the matched column id itself.
     */
    private var newColumnId: String? = null
    private var categoryId: String? = null
    private var hotColumnId: String? = null
    private var columnTitle: String? = null
    private var title: String? = null

    /**
     * Created in initView. The nullable calls below do nothing until initView has run.
     */
    private var hotAdapter: HotMusicAdapter? = null
    private var newAdapter: NewMusicAdapter? = null

    /**
     * hotList is replaced whole on every load. newList is replaced on page 0 and extended on later
     * pages. onEvent and onCompletion both change isPlaying flags on these objects.
     */
    private var hotList: MutableList<MusicListResponse.Data> = mutableListOf()
    private var newList: MutableList<MusicListResponse.Data> = mutableListOf()
    /**
     * Both start at -1. onCompletion uses them as indexes into newList or hotList, depending on
     * listType.
     */
    var hotIndex = -1
    var newIndex = -1

    // True until the first page of the new list has been posted
    private var isFirstLoad = true
    /**
     * Zero-based page sent as "px". Refresh resets it to 0 and load more increments it before the
     * request. Its value when a response arrives decides between finishRefresh and finishLoadMore.
     */
    private var page = 0
    /**
     * When true, onPause leaves playback running.
     */
    private var isUserPaused = false
    /**
     * Created in initView, and released and set to null in onDestroyView.
     */
    var player: MediaPlayer? = null
    /**
     * Read only by onCompletion: 0 selects the new list, 2 the hot list, and any other value
     * changes nothing.
     */
    var listType = 0
    /**
     * pausePlayer does nothing until this is true, even if the player reports that it is playing.
     */
    var isPrepared = false

    override fun getLayoutId(): Int = R.layout.ud_fragment

    override fun initView() {
        // Arms the one-time loadGroup call in the next onResume, which then resets the flag.
        SpUtils.put("isFirst1", true)
        StatusBarUtils.transparentStatusBar(requireActivity(), requireView().findViewById<View>(R.id.rl_home_top) as RelativeLayout)
        // Registered here and unregistered in onDestroyView, so each view creation pairs one
        // register with one unregister.
        EventBus.getDefault().register(this)
        player = MediaPlayer()

        hotAdapter = HotMusicAdapter()
        requireView().findViewById<RecyclerView>(R.id.rcv_hot_music).adapter = hotAdapter

        newAdapter = NewMusicAdapter(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.rcv_new_music).adapter = newAdapter

        ViewClickHelper.setOnClick(requireView().findViewById<View>(R.id.tv_search) as TextView, object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                // Every click handler goes through runIfContextValid with an action object that
                // holds this fragment.
                requireActivity().runIfContextValid(SearchAction(this@RingtoneListFragment))
            }
        })

        ViewClickHelper.setOnClick(requireView().findViewById<View>(R.id.iv_wllx) as ImageView, object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid(WllxAction(this@RingtoneListFragment))
            }
        })

        ViewClickHelper.setOnClick(requireView().findViewById<View>(R.id.iv_hjlg) as ImageView, object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid(HjlgAction(this@RingtoneListFragment))
            }
        })

        ViewClickHelper.setOnClick(requireView().findViewById<View>(R.id.iv_cyy) as ImageView, object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid(CyyAction(this@RingtoneListFragment))
            }
        })

        ViewClickHelper.setOnClick(requireView().findViewById<View>(R.id.tv_hot_more) as TextView, object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid(HotMoreAction(this@RingtoneListFragment))
            }
        })

        ViewClickHelper.setOnClick(requireView().findViewById<View>(R.id.tv_new_more) as TextView, object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid(NewMoreAction(this@RingtoneListFragment))
            }
        })

        val refreshLayout = requireView().findViewById<SmartRefreshLayout>(R.id.yc1)
        // Refresh restarts at page 0 and turns load more back on, because a short last page turns
        // it off. Load more moves to the next page. Both then reload through updateNetworkView.
        refreshLayout?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                requireActivity().runIfContextValid(RefreshAction)
                page = 0
                refreshLayout.setEnableLoadMore(true)
                // Playback is paused before the lists are replaced.
                if (isMusicPlaying()) {
                    pausePlayer()
                }
                updateNetworkView()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                requireActivity().runIfContextValid(LoadMoreAction)
                page++
                updateNetworkView()
            }
        })

        ViewClickHelper.setOnClick(requireView().findViewById<View>(R.id.tv_try_again) as TextView, object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                // The only caller that passes true, so a retry while offline also shows a toast.
                updateNetworkStatus(true)
            }
        })

        requireView().findViewById<TextView>(R.id.tv_home_bah).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        ViewClickHelper.setOnClick(requireView().findViewById<View>(R.id.tv_home_bah) as TextView, object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid(HomeBahAction(this@RingtoneListFragment))
            }
        })
    }

    override fun reloadData() {
        // Uses the default toast value of false, so an automatic reload while offline only swaps
        // the views.
        updateNetworkStatus()
    }

    /**
     * Shows either the list area or the no-network layout. When online, it always starts from the
     * config request, even if column ids are already known. toast is only read when offline.
     */
    private fun updateNetworkStatus(toast: Boolean? = false) {
        if (NetworkUtil.isNetworkAvailable()) {
            requireView().findViewById<SmartRefreshLayout>(R.id.yc1).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility = View.GONE
            loadConfig()
        } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.yc1).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility = View.VISIBLE
            if (toast!!){
                Toast.makeText(requireContext(), "请检查网络是否连接!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun handleError(e: Exception) {
        // Only timeouts and SSL handshake failures switch to the no-network view. Any other error
        // leaves the screen as it is.
        // A request can fail after the view is gone, and then there is nothing to switch.
        if (e is TimeoutException || e is SocketTimeoutException || e is SSLHandshakeException) {
            view?.findViewById<SmartRefreshLayout>(R.id.yc1)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.ll_no_network)?.visibility = View.VISIBLE
        }
    }

    private fun loadConfig() {
        // Each call launches in a new scope that is not tied to the fragment, so the result can
        // arrive after the view is gone. The view lookups in the catch block use view?. for that
        // reason.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val map = hashMapOf<String, Any>().apply {
                    put("a", SpUtils.getString("callshow_key"))
                    put("id", "324821")
                    // The config request asks for page 0 with up to 20 columns.
                    put("px", 0)
                    put("ps", 20)
                    // A random UUID such as 123e4567-e89b-12d3-a456-426614174000 is 36 characters
                    // long. With its four dashes removed it becomes a 32-character hex string, and
                    // every request gets a new one.
                    put("tc", UUID.randomUUID().toString().replace("-", ""))
                }
                val response = RetrofitManager(2).apiService.getConfig(map)
                // If cols is null, nothing else happens: the refresh spinner is not finished here
                // and no list request starts.
                if (response.data?.cols != null) {
                    // Column ids of the lists shown on this page, the banner column is skipped
                    response.data?.cols?.filter { it.name != "轮播图" }?.forEach { col ->
                        when (col.id) {
                            "310301" -> newColumnId = col.id
                            "315497" -> hotColumnId = col.id
                            "317137" -> title = col.id
                            "317141" -> categoryId = col.id
                            "317157" -> columnTitle = col.id
                        }
                    }
                    // Runs only when the config returned columns. If hotColumnId or newColumnId
                    // was not set, the !! in loadMusicList throws inside its try and that list
                    // stays unchanged.
                    loadMusicList()
                }
            } catch (e: Exception) {
                // Ends any pull-to-refresh animation started before the config request failed.
                view?.findViewById<SmartRefreshLayout>(R.id.yc1)?.finishRefresh()
                handleError(e)
            }
        }
    }

    /**
     * Two independent requests with page size 3: the hot list by hotColumnId and the new list by
     * newColumnId. The hot list is always replaced, whatever the page.
     */
    private fun loadMusicList() {
        // The hot request never touches the refresh layout. Only the new-list request ends the
        // refresh or load-more animation.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val map = hashMapOf<String, Any>().apply {
                    put("a", SpUtils.getString("callshow_key"))
                    put("id", hotColumnId!!)
                    put("px", page)
                    put("ps", 3)
                    put("tc", UUID.randomUUID().toString().replace("-", ""))
                }
                val response = RetrofitManager(2).apiService.getVideoList(map)
                // A null data field leaves the current hot list and adapter unchanged.
                response.data?.let {
                    hotList = it
                    hotAdapter?.setList(hotList)
                    // The click listener is set again after every load, so each load attaches a
                    // new HotItemClick instance.
                    hotAdapter!!.setOnItemClickListener(HotItemClick(this@RingtoneListFragment))
                }
            } catch (e: Exception) {
                handleError(e)
            }
        }
        // The new-list request is launched right after the hot one, and either may finish first.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val map = hashMapOf<String, Any>().apply {
                    put("a", SpUtils.getString("callshow_key"))
                    put("id", newColumnId!!)
                    put("px", page)
                    put("ps", 3)
                    put("tc", UUID.randomUUID().toString().replace("-", ""))
                }
                val response = RetrofitManager(2).apiService.getVideoList(map)
                // page is read when the response arrives, not when the request was launched.
                if (page == 0) {
                    view?.findViewById<SmartRefreshLayout>(R.id.yc1)?.finishRefresh()
                } else {
                    view?.findViewById<SmartRefreshLayout>(R.id.yc1)?.finishLoadMore()
                }
                response.data?.let {
                    // A response shorter than the page size of 3 is the last page and turns off
                    // load more.
                    if (it.size < 3) {
                        view?.findViewById<SmartRefreshLayout>(R.id.yc1)?.setEnableLoadMore(false)
                    }
                    if (page == 0) {
                        // Keeps the response list itself, so later pages append to that object.
                        newList = it
                        newAdapter?.setList(newList)
                    } else {
                        newList.addAll(it)
                        newAdapter?.setList(newList)
                    }
                    if (isFirstLoad) {
                        isFirstLoad = false
                        // Posted once per fragment instance, with the newList object current at
                        // that moment. A later refresh assigns a new object to newList, while load
                        // more appends to the current one.
                        EventBus.getDefault().post(CurrentMusicEvent(newList))
                    }
                    newAdapter?.setOnItemClickListener(NewItemClick(this@RingtoneListFragment))
                }
            } catch (e: Exception) {
                // A failed request still ends the animation, so the spinner does not stay visible.
                if (page == 0) {
                    view?.findViewById<SmartRefreshLayout>(R.id.yc1)?.finishRefresh()
                } else {
                    view?.findViewById<SmartRefreshLayout>(R.id.yc1)?.finishLoadMore()
                }
                handleError(e)
            }
        }
    }

    /**
     * Differs from updateNetworkStatus in two ways: when offline it ends the running refresh or
     * load-more animation, and when online it skips the config request once hotColumnId is set.
     */
    private fun updateNetworkView(toast: Boolean? = false) {
        if (NetworkUtil.isNetworkAvailable()) {
            requireView().findViewById<SmartRefreshLayout>(R.id.yc1).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility = View.GONE
            // With no column id resolved yet, the column config has to be loaded first. Otherwise
            // the lists load directly.
            if (hotColumnId.isNullOrEmpty()) {
                updateNetworkStatus()
            } else {
                loadMusicList()
            }
        } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.yc1).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility = View.VISIBLE
            // page tells which animation is running: 0 means pull-to-refresh, above 0 means load
            // more.
            if (page == 0) {
                view?.findViewById<SmartRefreshLayout>(R.id.yc1)?.finishRefresh()
            } else {
                view?.findViewById<SmartRefreshLayout>(R.id.yc1)?.finishLoadMore()
            }
            if (toast!!){
                Toast.makeText(requireContext(), "请检查网络是否连接!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Needs both isPrepared and an active playback before it pauses. It does not change
     * isUserPaused or any item's isPlaying flag.
     */
    fun pausePlayer() {
        if (!isPlayerReady()) return
        if (!isMusicPlaying()) return
        player?.apply {
            pause()
        }
    }

    private fun isPlayerReady(): Boolean {
        return player != null && isPrepared
    }

    private fun isMusicPlaying(): Boolean {
        // With no player, this counts as not playing.
        return player?.isPlaying ?: false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: MusicPlayingEvent) {
        println("收到刷新通知----------")
        hotList.forEach {
            it.isPlaying = false
            if (info.current.id == it.id) {
                it.isPlaying = info.isPlaying
            }
        }
        hotAdapter?.notifyDataSetChanged()
        newList.forEach {
            it.isPlaying = false
            if (info.current.id == it.id) {
                it.isPlaying = info.isPlaying
            }
        }
        newAdapter?.notifyDataSetChanged()
    }

    /**
     * Clears the playing flag of the item at the index selected by listType and redraws that list.
     * Nothing is done to the player here.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        LogUtil.d("MediaPlayer onCompletion")
        when (listType) {
            0 -> {
                newList[newIndex].isPlaying = false
                newAdapter?.notifyDataSetChanged()
            }
            2 -> {
                hotList[hotIndex].isPlaying = false
                hotAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // True only after initView has set it. The first onResume after each view creation calls
        // loadGroup into the frame container, and later resumes skip it.
        if (SpUtils.getBoolean("isFirst1")) {
            SpUtils.put("isFirst1", false)
            requireActivity().loadGroup(requireView().findViewById<View>(R.id.fl_a_container) as FrameLayout)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        LogUtil.d("ringFragment onHiddenChanged $hidden")
        // Hiding the fragment pauses playback and clears the item's playing flag through
        // onCompletion. Showing it again does not resume playback.
        if (hidden) {
            if (isMusicPlaying()) {
                pausePlayer()
                onCompletion(player)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        LogUtil.d("ringFragment onPause")
        // Playback is paused and the item flag cleared unless isUserPaused is set.
        if (isMusicPlaying() && !isUserPaused) {
            pausePlayer()
            onCompletion(player)
        }
    }

    override fun onDestroyView() {
        // The player is paused if it was playing, then released; initView makes a new one.
        if (isMusicPlaying()) {
            pausePlayer()
        }
        player?.release()
        player = null
        super.onDestroyView()
        // Unregistered after super.onDestroyView, so events stop only at the end of view teardown.
        EventBus.getDefault().unregister(this)
    }
}
