package app.tool.common.util.ext

import java.util.Locale

object TimeUtils {
    /** Milliseconds as mm:ss. */
    @JvmStatic
    fun formatTime(ms: Long): String {
        val seconds = ms / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
