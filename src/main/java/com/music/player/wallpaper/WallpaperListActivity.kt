/*
 * Shows a two-column grid of wallpapers for one category taken from the launching intent, and
 * opens a tapped wallpaper through WallpaperNavigator. initView sets up the title, back button and
 * an empty adapter. refreshWallpapers then fills that adapter from buildWallpapers. Both depend on
 * wallpaperType, which initView assigns first.
 */
package com.music.player.wallpaper

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import musicapp.ext.util.checkActivityAndGroup
import musicapp.ext.util.runIfContextValid
import common.util.tools.StatusBarUtils
import common.util.tools.SpUtils
import com.talvitra.singing.changyin.R
import com.talvitra.singing.changyin.ui.wallpaper.adapter.WallpaperListAdapter
import com.talvitra.singing.changyin.ui.wallpaper.bean.WallPaperBean
import com.music.player.base.BaseActivity

class WallpaperListActivity : BaseActivity() {

    /**
     * Placeholder category; initView overwrites it from the intent before any list is built.
     */
    private var wallpaperType: String = "城市风光"

    private var adapter: WallpaperListAdapter? = null


    override fun getLayoutId(): Int = R.layout.activity_wallpaper_list


    override fun initView(savedInstanceState: Bundle?) {

        findViewById<FrameLayout>(R.id.fy_more).let { checkActivityAndGroup(it) }

        SpUtils.put("is_wall", true)
        StatusBarUtils.transparentStatusBar(this, findViewById<RelativeLayout>(R.id.rl_wallpaper_list_top))

        StatusBarUtils.setLightStatusBar(this, true)


        // A missing extra becomes the text "null" here, which matches no category in
        // buildWallpapers and so yields an empty list.
        wallpaperType = intent.getStringExtra("wallpaper_type").toString()

        findViewById<TextView>(R.id.iv_wallpaper_list_title).setText(wallpaperType)

        findViewById<ImageView>(R.id.iv_wallpaper_list_back).setOnClickListener { view -> onBackClick(view) }

        findViewById<RecyclerView>(R.id.rv_wallpaper_list)?.layoutManager = GridLayoutManager(this, 2)
        adapter = WallpaperListAdapter()
        // Each item click hands the tapped bean to WallpaperNavigator.open with this activity as
        // context.
        adapter?.listener = { wallpaper ->
            runIfContextValid {}
            WallpaperNavigator.open(this, wallpaper)
        }
        findViewById<RecyclerView>(R.id.rv_wallpaper_list)?.adapter = adapter
    }

    private fun onBackClick(view: View) {
        finish()
    }

    override fun refreshWallpapers() {
        // Replaces the adapter's whole data set with a freshly built list rather than appending to
        // it.
        adapter?.setNewData(buildWallpapers())
    }

    /**
     * Maps the category to a folder index and name, then builds ten beans numbered 1 to 10 whose
     * URL joins host, folder and number; for example index 2, item 3 points to
     * GeometricAbstraction/3.jpg under the host. Any other category returns an empty list.
     */
    fun buildWallpapers(): MutableList<WallPaperBean> {
        val list = mutableListOf<WallPaperBean>()
        val host = getString(R.string.wallpaper_host_url)
        when (wallpaperType) {
            "日月星辰" -> {
                for (i in 1..10) {
                    list.add(WallPaperBean(0, i, "", "$host/wallpaper-20250401/SunMoonandStars/$i.jpg"))
                }
            }

            "花花世界" -> {
                for (i in 1..10) {
                    list.add(WallPaperBean(1, i, "", "$host/wallpaper-20250401/HuahuaWorld/$i.jpg"))
                }
            }

            "几何抽象" -> {
                for (i in 1..10) {
                    list.add(WallPaperBean(2, i, "", "$host/wallpaper-20250401/GeometricAbstraction/$i.jpg"))
                }
            }

            "摆件静物" -> {
                for (i in 1..10) {
                    list.add(WallPaperBean(3, i, "", "$host/wallpaper-20250401/StillLife/$i.jpg"))
                }
            }

            "男神女神" -> {
                for (i in 1..10) {
                    list.add(WallPaperBean(4, i, "", "$host/wallpaper-20250401/GodsGoddesses/$i.jpg"))
                }
            }

            "卡通动漫" -> {
                for (i in 1..10) {
                    list.add(WallPaperBean(5, i, "", "$host/wallpaper-20250401/CartoonAnimation/$i.jpg"))
                }
            }
        }
        return list
    }

    override fun onPause() {
        super.onPause()
        SpUtils.put("isFirst", true)
    }
}
