/*
 * A parcelable image or video entry; @Parcelize builds parceling from the primary-constructor
 * properties, and the secondary constructor sets only path and isCache, leaving the other
 * defaults.
 */
package com.landanor.linkservice.view.imageselector

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
class GridImgBean(
    var path:String="",
    var isCache:Boolean=false,
    var name:String="",
    var isFromNet:Boolean=false,
    var isShowDelPic:Boolean=true,
    var isVideo:Boolean=false,
    var imageId:String=""
) :Parcelable {

    constructor(path: String, isCache: Boolean) : this() {
        this.path = path
        this.isCache = isCache
    }
}
