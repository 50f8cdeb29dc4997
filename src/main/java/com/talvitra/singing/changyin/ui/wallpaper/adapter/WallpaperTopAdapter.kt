/*
 * Binds category titles for a row of tabs and styles each one by its selected flag. Selected
 * entries get 18sp bold text in transparent_white over shape_cate_normal_bg. Other entries get
 * 16sp regular text in colorTextWhiteAlpha with no background. The list owner changes selected and
 * rebinds for the new style to appear.
 */
package com.talvitra.singing.changyin.ui.wallpaper.adapter

import android.graphics.Typeface
import android.text.TextUtils
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talvitra.singing.changyin.R
import com.talvitra.singing.changyin.ui.wallpaper.bean.WallPaperBean

class WallpaperTopAdapter : BaseQuickAdapter<WallPaperBean, BaseViewHolder>(R.layout.item_square_top){
    override fun convert(holder: BaseViewHolder, item: WallPaperBean) {
        // A null or empty title skips all binding, so a recycled row keeps the text and style of
        // its previous item.
        if (!TextUtils.isEmpty(item.title)) {
            holder.setText(R.id.cate_name_tv, item.title)
            if (item.selected) {
                holder.getView<TextView>(R.id.cate_name_tv).textSize = 18f
                holder.getView<TextView>(R.id.cate_name_tv).typeface = Typeface.DEFAULT_BOLD //加粗
                holder.setTextColor(
                    R.id.cate_name_tv,
                    context.resources.getColor(R.color.transparent_white)
                )
                holder.setBackgroundResource(R.id.cate_name_tv, R.drawable.shape_cate_normal_bg)
            } else {
                holder.getView<TextView>(R.id.cate_name_tv).textSize = 16f
                holder.getView<TextView>(R.id.cate_name_tv).typeface = Typeface.DEFAULT
                holder.setTextColor(
                    R.id.cate_name_tv,
                    context.resources.getColor(R.color.colorTextWhiteAlpha)
                )
                // Resource 0 clears the background that the selected branch may have set.
                holder.setBackgroundResource(R.id.cate_name_tv, 0)
            }
        }
    }
}
