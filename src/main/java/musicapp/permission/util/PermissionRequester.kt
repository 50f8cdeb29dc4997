/*
 * permissions() stores the list and returns this for chaining; request() then registers a
 * RequestMultiplePermissions launcher under a fixed key and launches it at once, passing the
 * outcome to the callback.
 */
package musicapp.permission.util

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity

class PermissionResult(val allGranted: Boolean)

/** Asks the system for permissions through the activity's result registry. */
class PermissionRequester(private val activity: FragmentActivity) {
    private var permissions: Array<out String> = emptyArray()

    fun permissions(vararg p: String): PermissionRequester {
        permissions = p
        return this
    }

    fun request(callback: (PermissionResult) -> Unit) {
        activity.activityResultRegistry.register("mine_permissions", ActivityResultContracts.RequestMultiplePermissions()) {
            // An empty result map counts as not granted.
            callback(PermissionResult(it.isNotEmpty() && it.values.all { granted -> granted }))
        }.launch(arrayOf(*permissions))
    }
}
