/*
 * Binds each WallPaperBean into an item_wallpaper row. It loads the bean's imageUrl into the image
 * view through ImageLoader, with ImageTransformation(8) applied, and resets the row container's
 * margins. It also sends taps on the image to the public listener, which callers assign after
 * creating the adapter.
 */
package com.talvitra.singing.changyin.ui.wallpaper.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talvitra.singing.changyin.R
import com.talvitra.singing.changyin.ui.wallpaper.bean.WallPaperBean

import common.image.loader.ImageLoader
import common.transform.image.ImageTransformation
import common.util.tools.ViewClickHelper
import common.view.util.dpToPx

class WallpaperAdapter : BaseQuickAdapter<WallPaperBean, BaseViewHolder>(R.layout.item_wallpaper) {

    /**
     * While this is null, taps on images do nothing.
     */
    var listener: ((WallPaperBean) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: WallPaperBean) {
        val imageView = holder.getView<ImageView>(R.id.wallpaper_img)

        val request = ImageLoader.get().load(item.imageUrl)
        request.transform(ImageTransformation(8))
        request.into(imageView)

        val rl = holder.getView<View>(R.id.wallpaper_rl)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // New params are built on every bind: 5 dp left and right, 10 dp on top and none at the
        // bottom.
        params.setMargins(5f.dpToPx(), 10f.dpToPx(), 5f.dpToPx(), 0f.dpToPx())
        rl.layoutParams = params

        ViewClickHelper.setOnClick(imageView, object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                // The item is looked up by the holder's current position at tap time, so the
                // callback gets what the row shows even if the list changed after binding.
                listener?.invoke(getItem(holder.adapterPosition))
            }
        })
    }
}
