package com.music.player.wallpaper

import android.app.Activity
import android.content.Intent
import com.talvitra.singing.changyin.ui.wallpaper.bean.WallPaperBean

object WallpaperNavigator {
    fun open(activity: Activity, bean: WallPaperBean) {
        activity.startActivity(Intent(activity, WallpaperDetailActivity::class.java).putExtra("wallpaper", bean))
    }
}
