/*
 * Starts cls from ctx with the given pairs as extras.
 */
package lib.ext.ext.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import java.io.Serializable

object ActivityLauncher {
    /** Starts cls with each pair as an extra. */
    @JvmStatic
    fun startActivity(ctx: Context, cls: Class<*>, params: Array<out Pair<String, Any?>> = emptyArray()) {
        val intent = Intent(ctx, cls)
        for ((key, value) in params) {
            // Values of unlisted types, and nulls, are skipped; Parcelable is tested before
            // Serializable, so a value that is both goes in as Parcelable.
            when (value) {
                is String -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Parcelable -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
            }
        }
        // Outside an activity there is no task to join, so the start needs FLAG_ACTIVITY_NEW_TASK.
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
