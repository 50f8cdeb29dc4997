package com.model.bean

/** A page of songs from the content server, and also a stored playlist (name, data = its songs). */
class MusicListResponse(
    var data: MutableList<Data>? = null,
    var name: String? = null,
    var msg: String? = null,
    var imgurl: String? = null,
    var code: Int = 0,
    var desc: String? = null,
    var id: String? = null,
    var createTime: Long = 0
) {
    class Data(
        var id: String? = null,
        var title: String? = null,
        var singer: String? = null,
        var imgurl: String? = null,
        var audiourl: String = "",
        var isPlaying: Boolean = false
    )
}
