/*
 * getPrefs opens the named private file on each call and wraps it in Prefs, which reads booleans
 * with a caller default and writes them with apply.
 */
package musicapp.data.util

import android.content.Context
import android.content.SharedPreferences
import com.dkejf.ekjrkgg.AppContextHolder

/** Named preference files, kept apart from the app's main store. */
object PrefsProvider {
    fun getPrefs(name: String) = Prefs(AppContextHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE))

    class Prefs(private val prefs: SharedPreferences) {
        fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)

        fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    }
}
