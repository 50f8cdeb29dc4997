package base.util.tools

object VersionUtils {
    /** Compares dotted numbers part by part; a missing or non-numeric part counts as 0. */
    @JvmStatic
    fun needUpdate(current: String, remote: String): Boolean {
        val local = current.split(".")
        val server = remote.split(".")
        for (i in 0 until maxOf(local.size, server.size)) {
            val a = local.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val b = server.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (a != b) return b > a
        }
        return false
    }
}
