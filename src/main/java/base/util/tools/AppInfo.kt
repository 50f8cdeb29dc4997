package base.util.tools

import com.dkejf.ekjrkgg.AppContextHolder

object AppInfo {
    @JvmStatic
    fun getVersionName(): String {
        val context = AppContextHolder.getContext()
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
