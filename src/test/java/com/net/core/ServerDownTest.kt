package com.net.core

import android.view.View
import com.music.player.MusicPlayActivity
import com.talvitra.singing.changyin.R
import musicapp.ext.util.AgreementStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import testutil.AppTest
import testutil.TestEnv

/** Each caller of the servers takes its error path when the server is not running. */
class ServerDownTest : AppTest() {
    @Test
    fun failedCallsTakeTheirErrorPaths() {
        TestEnv.stopStub()
        TestEnv.prepareMedia()
        AgreementStore.setAgreed(true)
        try {
            val activity = Robolectric.buildActivity(MusicPlayActivity::class.java).setup().get()
            // the start-up update check
            TestEnv.waitFor { ShadowToast.getTextOfLatestToast() == "检查更新失败" }
            // the home lists: a refused connection leaves the screen as it is
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.yc1).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_no_network).visibility)
            // a category tile
            activity.findViewById<View>(R.id.iv_cyy).performClick()
            TestEnv.waitFor { ShadowToast.getTextOfLatestToast() == "请检查网络是否连接!" }
        } finally {
            TestEnv.startStub()
        }
    }
}
