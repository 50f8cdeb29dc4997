package com.music.player.wallpaper

import android.view.View
import com.music.player.base.BaseActivity
import com.talvitra.singing.changyin.R
import com.talvitra.singing.changyin.ui.wallpaper.bean.WallPaperBean
import common.image.loader.ImageLoader

/** Shows one wallpaper (the "wallpaper" extra) full screen. */
class WallpaperDetailActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.wp_activity_wallpaper_detail

    override fun initView() {
        val bean = intent.getParcelableExtra<WallPaperBean>("wallpaper")
        ImageLoader.get().load(bean?.imageUrl).into(findViewById(R.id.wp_detail_img))
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
    }
}
