/*
 * Reads and writes the private "app_prefs" file through AppContextHolder's context; missing keys
 * read as "", 0 or false.
 */
package common.util.tools

import android.content.Context
import android.content.SharedPreferences
import com.dkejf.ekjrkgg.AppContextHolder

/** The app's one preferences store. */
object SpUtils {
    private val prefs: SharedPreferences
        get() = AppContextHolder.getContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    @JvmStatic
    fun put(key: String, value: Any?) {
        val editor = prefs.edit()
        // Other types are stored as toString text, so a Float 1.5 becomes "1.5" and can only be
        // read back with getString.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            null -> editor.remove(key)
            else -> editor.putString(key, value.toString())
        }
        // apply saves asynchronously, though reads in this process see the change at once.
        editor.apply()
    }

    @JvmStatic
    fun getString(key: String): String = prefs.getString(key, null) ?: ""

    @JvmStatic
    fun getInt(key: String): Int = prefs.getInt(key, 0)

    @JvmStatic
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)
}
