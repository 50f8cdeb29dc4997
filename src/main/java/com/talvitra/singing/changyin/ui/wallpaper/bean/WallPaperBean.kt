/*
 * Holds an entry for the wallpaper adapters: id, count, title, image URL and a selected flag used
 * only by the UI. Values can be passed through a Parcel. The selected flag is never written, so
 * every copy rebuilt from a Parcel starts unselected.
 */
package com.talvitra.singing.changyin.ui.wallpaper.bean

import android.os.Parcel
import android.os.Parcelable

import common.list.adapter.base.model.entity.BaseEntity

/**
 * @Description: 壁纸实体
 */
class WallPaperBean(
    var id : Int = -1,
    var count : Int = 0,
    var title : String? = null,
    var imageUrl : String? = null,
    var selected : Boolean = false
): BaseEntity(), Parcelable {
    /**
     * Reads id, count, title and imageUrl in exactly the order writeToParcel writes them; changing
     * one side alone shifts every field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        selected=false
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(count)
        parcel.writeString(title)
        parcel.writeString(imageUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The default id of -1 marks an entry as a placeholder.
     */
    override fun isPlaceholder(): Boolean {
        return id == -1
    }

    /**
     * Android finds this creator through the static CREATOR field when it unmarshals a
     * WallPaperBean.
     */
    companion object CREATOR : Parcelable.Creator<WallPaperBean> {
        override fun createFromParcel(parcel: Parcel): WallPaperBean {
            return WallPaperBean(parcel)
        }

        override fun newArray(size: Int): Array<WallPaperBean?> {
            return arrayOfNulls(size)
        }
    }
}
