package common.util.tools

import android.os.SystemClock
import android.view.View

object ViewClickHelper {
    private const val INTERVAL = 500L

    interface OnClickCallback {
        fun onClick()
    }

    /** A click that comes within INTERVAL ms of the last one that passed is ignored. */
    @JvmStatic
    fun setOnClick(view: View, callback: OnClickCallback) {
        var last = -INTERVAL
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (now - last >= INTERVAL) {
                last = now
                callback.onClick()
            }
        }
    }
}
