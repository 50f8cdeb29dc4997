package common.util.tools

import android.app.Activity
import android.view.View
import com.gyf.immersionbar.ImmersionBar

object StatusBarUtils {
    /** Draws under a transparent status bar, padding topView by the status bar's height. */
    @JvmStatic
    fun transparentStatusBar(activity: Activity, topView: View?) {
        ImmersionBar.with(activity).transparentStatusBar().init()
        if (topView != null) ImmersionBar.setTitleBar(activity, topView)
    }

    /** light: dark icons for a light background. */
    @JvmStatic
    fun setLightStatusBar(activity: Activity, light: Boolean) {
        ImmersionBar.with(activity).statusBarDarkFont(light).init()
    }
}
