package com.app.ui.mine

import app.tool.common.util.ext.ShareUtils

/** Opens the song list page with the songs of one content column. */
private fun RingtoneListFragment.openColumn(id: String, name: String) =
    requireActivity().openSongs(name, "column") { getVideoList(hashMapOf("id" to id, "px" to 0, "ps" to 50)) }

class WllxAction(private val fragment: RingtoneListFragment) : () -> Unit {
    override fun invoke() = fragment.openColumn("317137", "网络流行")
}

class HjlgAction(private val fragment: RingtoneListFragment) : () -> Unit {
    override fun invoke() = fragment.openColumn("317141", "怀旧老歌")
}

class CyyAction(private val fragment: RingtoneListFragment) : () -> Unit {
    override fun invoke() = fragment.openColumn("317157", "纯音乐")
}

class HotMoreAction(private val fragment: RingtoneListFragment) : () -> Unit {
    override fun invoke() = fragment.openColumn("315497", "热门")
}

class NewMoreAction(private val fragment: RingtoneListFragment) : () -> Unit {
    override fun invoke() = fragment.openColumn("310301", "最新")
}

class HomeBahAction(private val fragment: RingtoneListFragment) : () -> Unit {
    override fun invoke() = ShareUtils.openUrl(fragment.requireActivity(), "https://beian.miit.gov.cn/")
}

object RefreshAction : () -> Unit {
    override fun invoke() {}
}

object LoadMoreAction : () -> Unit {
    override fun invoke() {}
}
