/*
 * Reads the device's ANDROID_ID from secure settings, giving an empty string when it is null.
 */
package common.lib.util

import android.provider.Settings
import com.dkejf.ekjrkgg.AppContextHolder

object DeviceUtil {
    @JvmStatic
    fun getDeviceId(): String =
        Settings.Secure.getString(AppContextHolder.getContext().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
