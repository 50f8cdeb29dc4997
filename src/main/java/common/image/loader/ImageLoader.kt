/*
 * Returns a Glide RequestManager for the application context, so its loads follow no activity
 * lifecycle.
 */
package common.image.loader

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.dkejf.ekjrkgg.AppContextHolder

object ImageLoader {
    @JvmStatic
    fun get(): RequestManager = Glide.with(AppContextHolder.getContext())
}
