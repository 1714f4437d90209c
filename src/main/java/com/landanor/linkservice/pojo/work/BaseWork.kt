/*
 * Base record for a work item: who posted it, company, content, location and timestamps. LitePal
 * can persist it and it is Serializable. Every constructor field has a default, so subclasses call
 * BaseWork() with no arguments. Images stay as one raw JSON string until getImagesData parses them
 * into ImageData objects.
 */
package com.landanor.linkservice.pojo.work

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.litepal.crud.DataSupport
import java.io.Serializable

 open class BaseWork(val userId: Int = 0,
                     val attention: Boolean = false,
                     val companyId: Int = 0,
                     val deleted: Int = 0,
                     val createBy: Int = 0,
                     var commentNum: Int = 0,
                     val content: String = "",
                     val userAvatar: String = "",
                     private val imagesData: String = "",
                     val location: String = "",
                     val userName: String = "",
                     val latitude: Double = 0.0,
                     val longitude: Double = 0.0,
                     val createTime: Long = 0) : DataSupport(), Serializable {
    // imagesData holds a JSON array of images
    fun getImagesData(): ArrayList<ImageData> {
        // An empty string skips Gson and returns a new empty list.
        if (imagesData.isNotEmpty()) {
            // A new list is parsed on every call, so edits to the result never reach imagesData.
            return Gson().fromJson<java.util.ArrayList<ImageData>>(imagesData, object : TypeToken<java.util.ArrayList<ImageData>>() {}.type)
        }
        return arrayListOf()
    }
}
