/*
 * Robolectric tests for the wallpaper screens. home starts the launcher through TestEnv.launchMain
 * and switches to the fourth tab, where category tiles open WallpaperListActivity with the
 * category label as the wallpaper_type extra. list builds that activity directly for a label.
 * Tapping a picture passes a WallPaperBean to WallpaperDetailActivity, which loads the image from
 * the local server. The is_wall flag in SpUtils links the two screens: opening a list sets it, and
 * the launcher clears it on resume.
 */
package com.music.player.wallpaper

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.talvitra.singing.changyin.R
import com.talvitra.singing.changyin.ui.wallpaper.bean.WallPaperBean
import common.util.tools.SpUtils
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testutil.AppTest
import testutil.TestEnv

class WallpaperTest : AppTest() {
    /**
     * A getter, so the context is fetched from the application of the current test.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Builds and runs setup, returning the controller so tests can read the activity or drive its
     * lifecycle.
     */
    private fun list(type: String) = Robolectric.buildActivity(WallpaperListActivity::class.java,
        Intent(ctx, WallpaperListActivity::class.java).putExtra("wallpaper_type", type)).setup()

    /**
     * Runs the looper after the tab click so the wallpaper fragment is attached before tiles are
     * clicked.
     */
    private fun home() = TestEnv.launchMain().also {
        it.get().findViewById<View>(R.id.ll_four).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun tileOpensListWithItsLabel() {
        val a = home().get()
        a.findViewById<View>(R.id.iv_nsns).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(WallpaperListActivity::class.java.name, i.component?.className)
        assertEquals("男神女神", i.getStringExtra("wallpaper_type"))
    }

    @Test fun isWallSetByListClearedOnNextResume() {
        val c = home()
        assertFalse(SpUtils.getBoolean("is_wall")) // set in initView, cleared by the first resume
        list("花花世界")
        assertTrue(SpUtils.getBoolean("is_wall"))
        // Pausing and resuming the launcher clears the flag again.
        c.pause().resume()
        assertFalse(SpUtils.getBoolean("is_wall"))
    }

    @Test fun listShowsTitleAndTenInTwoColumnsUnknownEmptyBackCloses() {
        val a = list("日月星辰").get()
        assertEquals("日月星辰", a.findViewById<TextView>(R.id.iv_wallpaper_list_title).text)
        val rv = a.findViewById<RecyclerView>(R.id.rv_wallpaper_list)
        // A known label gives ten pictures in two columns. An unknown label gives an empty adapter
        // rather than an error.
        assertEquals(10, rv.adapter!!.itemCount)
        assertEquals(2, (rv.layoutManager as GridLayoutManager).spanCount)
        assertEquals(0, list("城市").get().findViewById<RecyclerView>(R.id.rv_wallpaper_list).adapter!!.itemCount)
        a.findViewById<View>(R.id.iv_wallpaper_list_back).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun tapOpensDetailWithBeanAndItsImageFromTheStub() {
        TestEnv.startStub()
        val a = list("卡通动漫").get()
        val rv = a.findViewById<RecyclerView>(R.id.rv_wallpaper_list)
        // The holder for position 1 exists straight after setup here, without any waitFor.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.wallpaper_list_img).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(WallpaperDetailActivity::class.java.name, i.component?.className)
        val bean = i.getParcelableExtra<WallPaperBean>("wallpaper")!!
        // Position 1 carries count 2, and its URL ends in CartoonAnimation/2.jpg, so the URL
        // follows the position plus one.
        assertEquals(2, bean.count)
        assertTrue(bean.imageUrl!!.endsWith("CartoonAnimation/2.jpg"))
        val d = Robolectric.buildActivity(WallpaperDetailActivity::class.java, i).setup().get()
        // The detail image counts as loaded once its drawable is a BitmapDrawable. This needs the
        // server started above.
        TestEnv.waitFor { d.findViewById<ImageView>(R.id.wp_detail_img).drawable is BitmapDrawable }
        d.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(d.isFinishing)
    }
}
